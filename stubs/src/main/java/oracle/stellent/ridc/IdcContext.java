/*
 * Stand-in for oracle.stellent.ridc.IdcContext, the user and password a content server request
 * runs as. The folder stand-in (IdcClient) does not authenticate, so they are only carried.
 */
package oracle.stellent.ridc;

public class IdcContext {

    private final String user;
    private final String password;

    public IdcContext(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
