/*
 * Stand-in for oracle.security.jps.service.policystore.info.AppRoleEntry, an application role of
 * an application policy, usable as a principal entry (its principal is the JpsApplicationRole).
 */
package oracle.security.jps.service.policystore.info;

import oracle.security.jps.principals.JpsApplicationRole;

public class AppRoleEntry implements PrincipalEntry {

    private final String name;
    private final String applicationName;

    public AppRoleEntry(String name, String applicationName) {
        this.name = name;
        this.applicationName = applicationName;
    }

    @Override
    public String getType() {
        return JpsApplicationRole.class.getName();
    }

    @Override
    public String getClassName() {
        return JpsApplicationRole.class.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public JpsApplicationRole getPrincipal() {
        return new JpsApplicationRole(name, applicationName);
    }
}
