/*
 * Stand-in for oracle.security.jps.service.policystore.entitymanager.ResourceManager, the resources
 * of an application policy, each known by resource type and name.
 */
package oracle.security.jps.service.policystore.entitymanager;

import java.util.List;

import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public interface ResourceManager {

    /**
     * A copy of the resource; a missing one raises PolicyObjectNotFoundException.
     */
    ResourceEntry getResource(String resourceTypeName, String name) throws PolicyStoreException;

    /**
     * Creates the resource; one of the same type and name raises PolicyObjectAlreadyExistsException.
     * The attributes (callers pass null) are not kept.
     */
    ResourceEntry createResource(String name, String displayName, String description, ResourceTypeEntry resourceType,
            List<?> attributes) throws PolicyStoreException;

    /**
     * Stores the entry's display name and description on the resource it names.
     */
    void modifyResource(ResourceEntry resource) throws PolicyStoreException;

    /**
     * Deletes the resource; with cascade, the permissions granted on it are revoked as well.
     */
    void deleteResource(String resourceTypeName, String name, boolean cascade) throws PolicyStoreException;
}
