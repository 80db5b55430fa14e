/*
 * Stand-in for oracle.security.jps.service.credstore.CredentialNotFoundException: the credential
 * or credential map asked for is not in the store.
 */
package oracle.security.jps.service.credstore;

public class CredentialNotFoundException extends CredStoreException {

    private static final long serialVersionUID = 1L;

    public CredentialNotFoundException(String message) {
        super(message);
    }
}
