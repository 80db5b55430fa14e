/*
 * Stand-in for oracle.igf.ids.EntityNotFoundException: the user or group searched for is not in the
 * identity directory.
 */
package oracle.igf.ids;

public class EntityNotFoundException extends IDSException {

    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String message) {
        super(message);
    }
}
