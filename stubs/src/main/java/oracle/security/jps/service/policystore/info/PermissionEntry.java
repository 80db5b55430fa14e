/*
 * Stand-in for oracle.security.jps.service.policystore.info.PermissionEntry, a permission in a
 * grant: the permission class, the resource type it applies to (none for a plain Java
 * permission), the target name and the actions string. Two entries are equal when all four match.
 */
package oracle.security.jps.service.policystore.info;

import java.security.Permission;
import java.util.Objects;

public class PermissionEntry {

    private final String className;
    private final String resourceTypeName;
    private final String targetName;
    private final String actions;
    private final Permission permission;

    /**
     * An entry for a resource permission, as InfoFactory builds it.
     */
    PermissionEntry(String resourceTypeName, String className, String targetName, String actions) {
        this.className = className;
        this.resourceTypeName = resourceTypeName;
        this.targetName = targetName;
        this.actions = actions;
        this.permission = new ResourcePermission(targetName, actions);
    }

    /**
     * An entry for a Java permission granted as such; it belongs to no resource type.
     */
    public PermissionEntry(Permission permission) {
        this.className = permission.getClass().getName();
        this.resourceTypeName = null;
        this.targetName = permission.getName();
        this.actions = permission.getActions();
        this.permission = permission;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getActions() {
        return actions;
    }

    /**
     * The permission itself; for a resource permission, one with the target as name and the same
     * actions (the permission class is only named, not loaded).
     */
    public Permission getPermission() {
        return permission;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PermissionEntry)) {
            return false;
        }
        PermissionEntry entry = (PermissionEntry) other;
        return Objects.equals(className, entry.className) && Objects.equals(resourceTypeName, entry.resourceTypeName)
                && Objects.equals(targetName, entry.targetName) && Objects.equals(actions, entry.actions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, resourceTypeName, targetName, actions);
    }

    /**
     * The permission of a resource entry: its name is the resource name, its actions the granted
     * actions string; it implies only an equal permission.
     */
    private static final class ResourcePermission extends Permission {

        private static final long serialVersionUID = 1L;

        private final String actions;

        ResourcePermission(String name, String actions) {
            super(name);
            this.actions = actions;
        }

        @Override
        public boolean implies(Permission other) {
            return equals(other);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ResourcePermission && Objects.equals(getName(), ((ResourcePermission) other).getName())
                    && Objects.equals(actions, ((ResourcePermission) other).actions);
        }

        @Override
        public int hashCode() {
            return Objects.hash(getName(), actions);
        }

        @Override
        public String getActions() {
            return actions;
        }
    }
}
