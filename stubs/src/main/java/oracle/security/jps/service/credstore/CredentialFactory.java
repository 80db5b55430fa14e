/*
 * Stand-in for oracle.security.jps.service.credstore.CredentialFactory, which builds credentials to
 * be put into the credential store.
 */
package oracle.security.jps.service.credstore;

public final class CredentialFactory {

    private CredentialFactory() {
    }

    /**
     * The credential keeps the array it is given.
     */
    public static PasswordCredential newPasswordCredential(String name, char[] password) {
        return new PasswordCredential(name, password);
    }
}
