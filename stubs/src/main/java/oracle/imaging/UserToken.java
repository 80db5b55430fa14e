/*
 * Stand-in for oracle.imaging.UserToken, the credentials ServicesFactory.login signs in with.
 */
package oracle.imaging;

public interface UserToken {

    /**
     * @return the user the session runs as
     */
    String getUserName();
}
