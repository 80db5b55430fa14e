/*
 * Stand-in for weblogic.security.services.Authentication: checks a user name and password against
 * the host's security realm ("file", which the launcher fills from capture-users.properties)
 * through the host's programmatic login. The Subject returned is the logged-in user's, as
 * weblogic.security.Security gives it, and carries the name and password as a private
 * java.net.PasswordAuthentication credential so that ServletAuthentication.runAs can log the
 * request in. The check leaves the thread logged out again.
 */
package weblogic.security.services;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import com.sun.enterprise.security.ee.auth.login.ProgrammaticLogin;

import weblogic.security.Security;

public final class Authentication {

    private static final String REALM = "file";

    private Authentication() {
    }

    /**
     * A rejected user name or password raises FailedLoginException; a handler that cannot answer
     * the name and password callbacks raises LoginException.
     */
    public static Subject login(CallbackHandler handler) throws LoginException {
        NameCallback name = new NameCallback("username: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try {
            handler.handle(new Callback[] { name, password });
        } catch (IOException | UnsupportedCallbackException e) {
            LoginException le = new LoginException(e.getMessage());
            le.initCause(e);
            throw le;
        }
        ProgrammaticLogin login = new ProgrammaticLogin();
        try {
            login.login(name.getName(), password.getPassword(), REALM, true);
        } catch (Exception e) {
            FailedLoginException fle = new FailedLoginException(e.getMessage());
            fle.initCause(e);
            throw fle;
        }
        try {
            Subject subject = Security.getCurrentSubject();
            subject.getPrivateCredentials().add(new PasswordAuthentication(name.getName(), password.getPassword()));
            return subject;
        } finally {
            login.logout();
        }
    }
}
