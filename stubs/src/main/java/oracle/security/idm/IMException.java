/*
 * Stand-in for oracle.security.idm.IMException, a failure of the identity management (user and
 * role) API.
 */
package oracle.security.idm;

public class IMException extends Exception {

    private static final long serialVersionUID = 1L;

    public IMException(String message) {
        super(message);
    }
}
