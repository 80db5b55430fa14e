/*
 * An email account name with its password, as the admin pages list, edit and store it. A stored
 * account comes from a password credential of the job's credential map, whose name is the account.
 * For OAuth accounts the password holds the account's token as JSON.
 */
package oracle.odc.importprocessor.email;

import java.io.Serializable;

import oracle.security.jps.service.credstore.PasswordCredential;

public class EmailAccountCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private String account;
    private char[] password;

    public EmailAccountCredentials() {
    }

    public EmailAccountCredentials(String account, char[] password) {
        this.account = account;
        this.password = password;
    }

    /**
     * Takes the credential's name as the account and its password.
     */
    public EmailAccountCredentials(PasswordCredential credential) {
        this(credential.getName(), credential.getPassword());
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }
}
