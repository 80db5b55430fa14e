/*
 * Stand-in for oracle.security.jps.util.JpsAuth: the application roles a Subject holds, read from
 * the in-memory policy store.
 */
package oracle.security.jps.util;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.AppRoleEntry;

public final class JpsAuth {

    private JpsAuth() {
    }

    /**
     * Returns the roles, within the named applications' policies, that have one of the subject's
     * principals as a member.
     */
    public static Set<JpsApplicationRole> getAllGrantedAppRoles(Subject subject, Set<String> applications)
            throws PolicyStoreException {
        Set<JpsApplicationRole> roles = new HashSet<JpsApplicationRole>();
        PolicyStore store = new PolicyStore();
        for (String application : applications) {
            ApplicationPolicy policy = store.getApplicationPolicy(application);
            for (Principal principal : subject.getPrincipals()) {
                for (AppRoleEntry role : policy.getAllGrantedAppRoleEntries(principal)) {
                    roles.add(role.getPrincipal());
                }
            }
        }
        return roles;
    }
}
