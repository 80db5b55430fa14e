/*
 * Stand-in for weblogic.servlet.security.ServletAuthentication: binds a Subject from
 * weblogic.security.services.Authentication.login to the request (and its session) through the
 * host's programmatic web login in the realm "file", and renews the session id after login.
 */
package weblogic.servlet.security;

import java.net.PasswordAuthentication;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.sun.enterprise.security.ee.auth.login.ProgrammaticLogin;

public final class ServletAuthentication {

    private static final String REALM = "file";

    private ServletAuthentication() {
    }

    /**
     * Logs the request in as the Subject's user, with the name and password it carries; the host
     * keeps the login on the session when there is one. A login the host refuses raises
     * SecurityException.
     */
    public static void runAs(Subject subject, HttpServletRequest request) {
        PasswordAuthentication credential = subject.getPrivateCredentials(PasswordAuthentication.class).iterator().next();
        try {
            new ProgrammaticLogin().login(credential.getUserName(), credential.getPassword(), REALM, request, null, true);
        } catch (Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    /**
     * Gives the request's session, when there is one, a new id; its attributes and login stay.
     */
    public static void generateNewSessionID(HttpServletRequest request) {
        if (request.getSession(false) != null) {
            request.changeSessionId();
        }
    }

    /**
     * The host keeps the request that a form login interrupted out of the session's reach, so there
     * is no target to give: always null, which the callers answer with their default page.
     */
    public static String getTargetURIForFormAuthentication(HttpSession session) {
        return null;
    }
}
