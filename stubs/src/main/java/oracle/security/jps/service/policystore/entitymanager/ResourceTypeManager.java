/*
 * Stand-in for oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager, the
 * resource types of an application policy, each known by name.
 */
package oracle.security.jps.service.policystore.entitymanager;

import java.util.List;

import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public interface ResourceTypeManager {

    /**
     * The resource type; a missing one raises PolicyObjectNotFoundException.
     */
    ResourceTypeEntry getResourceType(String name) throws PolicyStoreException;

    /**
     * Creates the resource type; one of the same name raises PolicyObjectAlreadyExistsException.
     * Only the name is kept: the store checks no action against its type.
     */
    ResourceTypeEntry createResourceType(String name, String displayName, String description, List<String> actions,
            String providerName, String actionsDelimiter, String matcherClass) throws PolicyStoreException;
}
