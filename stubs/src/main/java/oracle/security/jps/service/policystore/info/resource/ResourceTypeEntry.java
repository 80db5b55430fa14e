/*
 * Stand-in for oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry, a resource
 * type of an application policy, known by its name.
 */
package oracle.security.jps.service.policystore.info.resource;

public class ResourceTypeEntry {

    private final String name;

    public ResourceTypeEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
