/*
 * Stand-in for oracle.adf.controller.security.TaskFlowPermission, the Java permission to use an
 * ADF task flow: its name is the task flow's document path and id ("/WEB-INF/x.xml#x"), its
 * actions a comma-separated list such as "view". It implies a permission of the same name whose
 * actions are all among its own.
 */
package oracle.adf.controller.security;

import java.security.Permission;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TaskFlowPermission extends Permission {

    private static final long serialVersionUID = 1L;

    private final Set<String> actions = new LinkedHashSet<String>();

    public TaskFlowPermission(String name, String actions) {
        super(name);
        for (String action : actions.split(",")) {
            if (!action.trim().isEmpty()) {
                this.actions.add(action.trim());
            }
        }
    }

    @Override
    public boolean implies(Permission permission) {
        return permission instanceof TaskFlowPermission && getName().equals(permission.getName())
                && actions.containsAll(((TaskFlowPermission) permission).actions);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TaskFlowPermission && getName().equals(((TaskFlowPermission) other).getName())
                && actions.equals(((TaskFlowPermission) other).actions);
    }

    @Override
    public int hashCode() {
        return getName().hashCode() ^ actions.hashCode();
    }

    @Override
    public String getActions() {
        return String.join(",", actions);
    }
}
