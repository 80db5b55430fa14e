/*
 * Stand-in for oracle.imaging.BasicUserToken, a user name and password sent as basic
 * authentication. The folder stand-in of the imaging server does not check the password.
 */
package oracle.imaging;

public class BasicUserToken implements UserToken {

    private final String userName;

    public BasicUserToken(String userName, String password) {
        this.userName = userName;
    }

    @Override
    public String getUserName() {
        return userName;
    }
}
