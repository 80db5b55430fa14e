/*
 * Stand-in for oracle.security.jps.service.credstore.PasswordCredential, a user name with its
 * password. getPassword hands out a copy, so a caller that blanks the array it got (as
 * CaptureCSF.createPasswordCredential does with the array passed to it) leaves the stored
 * credential intact.
 */
package oracle.security.jps.service.credstore;

public class PasswordCredential implements Credential {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final char[] password;

    PasswordCredential(String name, char[] password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public char[] getPassword() {
        return password == null ? null : password.clone();
    }
}
