/*
 * Stand-in for oracle.igf.ids.IDSException, a failure of the identity directory.
 */
package oracle.igf.ids;

public class IDSException extends Exception {

    private static final long serialVersionUID = 1L;

    public IDSException(String message) {
        super(message);
    }
}
