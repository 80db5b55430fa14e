/*
 * Stand-in for oracle.security.jps.service.policystore.info.resource.ResourceEntry, a resource of
 * an application policy: its name (the key within its resource type), display name, description
 * and resource type. An entry read from the store is a copy; changes reach the store through
 * ResourceManager.modifyResource.
 */
package oracle.security.jps.service.policystore.info.resource;

public class ResourceEntry {

    private final String name;
    private final String resourceTypeName;
    private String displayName;
    private String description;

    public ResourceEntry(String name, String displayName, String description, String resourceTypeName) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.resourceTypeName = resourceTypeName;
    }

    public String getName() {
        return name;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
