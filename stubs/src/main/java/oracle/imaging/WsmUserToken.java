/*
 * Stand-in for oracle.imaging.WsmUserToken, a user name and password sent as a web service
 * security token under a client policy. The folder stand-in of the imaging server checks neither
 * the password nor the policy.
 */
package oracle.imaging;

public class WsmUserToken implements UserToken {

    private final String userName;
    private String clientPolicy;

    public WsmUserToken(String userName, String password) {
        this.userName = userName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * @param clientPolicy the policy URI, e.g. "policy:oracle/wss_username_token_client_policy"
     */
    public void setClientPolicy(String clientPolicy) {
        this.clientPolicy = clientPolicy;
    }
}
