/*
 * Stand-in for oracle.security.jps.service.credstore.CredentialInvalidException: the credential is
 * not valid for the operation. The in-memory store never raises it.
 */
package oracle.security.jps.service.credstore;

public class CredentialInvalidException extends CredStoreException {

    private static final long serialVersionUID = 1L;

    public CredentialInvalidException(String message) {
        super(message);
    }
}
