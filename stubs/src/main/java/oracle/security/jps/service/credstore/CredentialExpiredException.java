/*
 * Stand-in for oracle.security.jps.service.credstore.CredentialExpiredException: the credential
 * has expired. The in-memory store keeps no expiry, so it never raises it.
 */
package oracle.security.jps.service.credstore;

public class CredentialExpiredException extends CredStoreException {

    private static final long serialVersionUID = 1L;

    public CredentialExpiredException(String message) {
        super(message);
    }
}
