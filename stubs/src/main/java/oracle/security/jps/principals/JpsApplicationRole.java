/*
 * Stand-in for oracle.security.jps.principals.JpsApplicationRole, the principal of an application
 * role, scoped to the application whose policy defines it.
 */
package oracle.security.jps.principals;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

public class JpsApplicationRole implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String appID;

    public JpsApplicationRole(String name, String appID) {
        this.name = name;
        this.appID = appID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JpsApplicationRole && name.equals(((JpsApplicationRole) other).name)
                && Objects.equals(appID, ((JpsApplicationRole) other).appID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, appID);
    }

    @Override
    public String toString() {
        return name;
    }
}
