/*
 * Stand-in for oracle.security.jps.callback.IdentityCallback, the callback through which a
 * callback handler names the user whose identity is asserted.
 */
package oracle.security.jps.callback;

import javax.security.auth.callback.Callback;

public class IdentityCallback implements Callback {

    private String identity;

    public void setIdentity(String identity) {
        this.identity = identity;
    }
}
