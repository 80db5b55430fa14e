/*
 * Decides whether a caller or a Subject counts as administrative for Capture. It returns true on
 * the first check that passes and returns false, rather than throwing, when a lookup fails. A
 * Subject qualifies by holding a WebLogic group principal with one of a fixed set of names, or by
 * membership in a CaptureOPSS role. A remote caller is judged through its SessionContext when one
 * is given, and otherwise through the current OPSS subject and then the current WebLogic subject.
 */
package oracle.odc.security;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.SessionContext;
import javax.security.auth.Subject;

import oracle.security.jps.util.SubjectUtil;

import weblogic.security.Security;
import weblogic.security.spi.WLSGroup;

public final class AdministrativeAccessUtil {

    private static final String WLS_ADMINISTRATORS_GROUP = "Administrators";
    private static final String WLS_ADMINISTRATOR_USER = "weblogic";

    private AdministrativeAccessUtil() {
    }

    /**
     * A null Subject yields false. Group principals are checked before the CaptureOPSS lookup, so
     * a member of Administrators never reaches the role service.
     */
    public static boolean isAdministrativeSubject(Subject subject) {
        if (subject == null) {
            return false;
        }
        if (hasAdministrativePrincipal(subject)) {
            return true;
        }
        return CaptureOPSS.getInstance().isSubjectInRole(subject, "CaptureAdministrator", "CaptureWorkspaceManager");
    }

    /**
     * With a context, a caller passes by principal name or by any of four EJB role names, singular
     * or plural. A null context falls back to the thread's current subjects instead.
     */
    public static boolean isAdministrativeRemoteCaller(SessionContext sessionContext, Logger logger) {
        if (sessionContext != null) {
            return isCurrentWebLogicAdministratorPrincipal(sessionContext) || isAdministrativeSessionCaller(sessionContext, logger);
        }
        return isAdministrativeSubject(SubjectUtil.getCurrentSubject()) || isCurrentWebLogicAdmin(logger);
    }

    private static boolean hasAdministrativePrincipal(Subject subject) {
        for (Principal p : subject.getPrincipals()) {
            if (isAdministrativeGroup(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only WLSGroup principals count, so a user principal named Administrators is rejected. Names
     * are compared case-sensitively.
     */
    private static boolean isAdministrativeGroup(Principal p) {
        if (!(p instanceof WLSGroup)) {
            return false;
        }
        String name = p.getName();
        return WLS_ADMINISTRATORS_GROUP.equals(name) || "CaptureAdministrators".equals(name) || "CaptureWorkspaceManagers".equals(name);
    }

    /**
     * Any Throwable from the WebLogic lookup, errors included, becomes false, and it is logged at
     * FINEST only when a logger is given.
     */
    private static boolean isCurrentWebLogicAdmin(Logger logger) {
        try {
            Subject subject = Security.getCurrentSubject();
            if (subject == null) {
                return false;
            }
            return hasAdministrativePrincipal(subject);
        } catch (Throwable t) {
            if (logger != null) {
                logger.log(Level.FINEST, "Unable to determine WebLogic administrative group membership.", t);
            }
            return false;
        }
    }

    private static boolean isCurrentWebLogicAdministratorPrincipal(SessionContext sessionContext) {
        // Matches the caller's name exactly against WLS_ADMINISTRATOR_USER. A null context or a
        // null principal gives false.
        Principal callerPrincipal = sessionContext == null ? null : sessionContext.getCallerPrincipal();
        return callerPrincipal != null && WLS_ADMINISTRATOR_USER.equals(callerPrincipal.getName());
    }

    private static boolean isAdministrativeSessionCaller(SessionContext sessionContext, Logger logger) {
        try {
            // Roles are tried in order and the first true ends the check. Any Throwable from these
            // calls yields false.
            return sessionContext.isCallerInRole("CaptureAdministrator") || sessionContext.isCallerInRole("CaptureWorkspaceManager") || sessionContext.isCallerInRole("CaptureAdministrators") || sessionContext.isCallerInRole("CaptureWorkspaceManagers");
        } catch (Throwable t) {
            if (logger != null) {
                logger.log(Level.FINEST, "Unable to determine EJB caller role membership.", t);
            }
            return false;
        }
    }
}
