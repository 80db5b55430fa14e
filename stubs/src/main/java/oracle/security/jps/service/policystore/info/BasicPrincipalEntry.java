/*
 * Stand-in for oracle.security.jps.service.policystore.info.BasicPrincipalEntry, a principal entry
 * given by the principal's class name and name. Two entries are equal when both match.
 */
package oracle.security.jps.service.policystore.info;

import java.security.Principal;
import java.util.Objects;

public class BasicPrincipalEntry implements PrincipalEntry {

    private final String className;
    private final String name;

    public BasicPrincipalEntry(String className, String name) {
        this.className = className;
        this.name = name;
    }

    @Override
    public String getType() {
        return className;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * Builds the principal through the class's constructor taking the name.
     */
    @Override
    public Principal getPrincipal() {
        try {
            return (Principal) Class.forName(className).getConstructor(String.class).newInstance(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build a principal of class " + className, e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BasicPrincipalEntry
                && Objects.equals(className, ((BasicPrincipalEntry) other).className)
                && Objects.equals(name, ((BasicPrincipalEntry) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, name);
    }
}
