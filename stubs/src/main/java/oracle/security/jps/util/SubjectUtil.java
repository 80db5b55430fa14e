/*
 * Stand-in for oracle.security.jps.util.SubjectUtil: the current caller's Subject, and whether a
 * Subject holds an application role. The Subject comes from the host (see
 * weblogic.security.Security.getCurrentSubject), with user and group principals of the WLSUser and
 * WLSGroup kinds. Role membership is read from the in-memory policy store.
 */
package oracle.security.jps.util;

import java.security.Principal;
import java.util.List;

import javax.security.auth.Subject;

import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreException;

import weblogic.security.Security;

public final class SubjectUtil {

    private SubjectUtil() {
    }

    /**
     * The Subject of the caller on this thread, or null when the host has none (outside the host).
     */
    public static Subject getCurrentSubject() {
        return Security.getCurrentSubject();
    }

    /**
     * True when one of the subject's principals is a member of an application role of this name in
     * any application policy of the store (a server process holds the one application's policy).
     * A null subject holds no role.
     */
    public static boolean isUserInAppRole(Subject subject, String appRoleName) {
        if (subject == null) {
            return false;
        }
        PolicyStore store = new PolicyStore();
        for (String application : store.getApplicationPolicyNames()) {
            List<Principal> members;
            try {
                members = store.getApplicationPolicy(application).getAppRolesMembers(appRoleName);
            } catch (PolicyStoreException e) {
                // the application has no role of this name
                continue;
            }
            for (Principal principal : subject.getPrincipals()) {
                if (members.contains(principal)) {
                    return true;
                }
            }
        }
        return false;
    }
}
