/*
 * Stand-in for weblogic.security.URLCallbackHandler, a callback handler that answers the name and
 * password callbacks of a login with the user name and password it was made with. The password
 * bytes are read with the platform's default charset, the one the callers encode them with.
 */
package weblogic.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class URLCallbackHandler implements CallbackHandler {

    private final String username;
    private final byte[] password;

    public URLCallbackHandler(String username, byte[] password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password == null ? null : new String(password).toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
