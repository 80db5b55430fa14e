/*
 * Stand-in for oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry, the
 * actions granted on one resource. Two entries are equal when they name the same resource (type
 * and name) and the same actions.
 */
package oracle.security.jps.service.policystore.info.resource;

import java.util.Objects;
import java.util.Set;

public class ResourceActionsEntry {

    private final ResourceEntry resourceEntry;
    private final Set<String> actions;

    public ResourceActionsEntry(ResourceEntry resourceEntry, Set<String> actions) {
        this.resourceEntry = resourceEntry;
        this.actions = actions;
    }

    public ResourceEntry getResourceEntry() {
        return resourceEntry;
    }

    /**
     * The granted actions; null when the entry stands for all actions of the resource.
     */
    public Set<String> getActions() {
        return actions;
    }

    public boolean isAllAction() {
        return actions == null;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ResourceActionsEntry)) {
            return false;
        }
        ResourceEntry otherResource = ((ResourceActionsEntry) other).resourceEntry;
        return Objects.equals(resourceEntry.getResourceTypeName(), otherResource.getResourceTypeName())
                && Objects.equals(resourceEntry.getName(), otherResource.getName())
                && Objects.equals(actions, ((ResourceActionsEntry) other).actions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceEntry.getResourceTypeName(), resourceEntry.getName(), actions);
    }
}
