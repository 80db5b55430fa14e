/*
 * Stand-in for weblogic.security.Security: the Subject of the caller on this thread. It is taken
 * from the host through JACC (the "javax.security.auth.Subject.container" context) and returned as a
 * copy whose host user and group principals (org.glassfish.security.common.PrincipalImpl and
 * Group) are turned into the WLSUser and WLSGroup principals the code looks for; other principals
 * are copied as they are. Credentials are not copied.
 */
package weblogic.security;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;

import org.glassfish.security.common.Group;
import org.glassfish.security.common.PrincipalImpl;

import weblogic.security.principal.PrincipalFactory;

public final class Security {

    private static final String SUBJECT_CONTEXT = "javax.security.auth.Subject.container";

    private Security() {
    }

    /**
     * The caller's Subject, or null when the host serves none (outside the host, no JACC handler).
     */
    public static Subject getCurrentSubject() {
        Subject hostSubject;
        try {
            hostSubject = (Subject) PolicyContext.getContext(SUBJECT_CONTEXT);
        } catch (PolicyContextException | IllegalArgumentException e) {
            return null;
        }
        if (hostSubject == null) {
            return null;
        }
        Subject subject = new Subject();
        for (Principal principal : hostSubject.getPrincipals()) {
            if (principal instanceof Group) {
                subject.getPrincipals().add(PrincipalFactory.getInstance().createWLSGroup(principal.getName(), null, null));
            } else if (principal instanceof PrincipalImpl) {
                subject.getPrincipals().add(PrincipalFactory.getInstance().createWLSUser(principal.getName(), null, null));
            } else {
                subject.getPrincipals().add(principal);
            }
        }
        return subject;
    }
}
