/*
 * Stand-in for oracle.security.jps.service.policystore.ApplicationPolicy, the policy of one
 * application, kept in memory by PolicyStore: its application roles and their members, its
 * resource types, its resources (by type and name) and its grants. A grant is what one grant call
 * gave: the permissions given together to one grantee. Each operation holds the policy's lock.
 */
package oracle.security.jps.service.policystore;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import oracle.security.jps.service.policystore.entitymanager.AppRoleManager;
import oracle.security.jps.service.policystore.entitymanager.GrantManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.GranteeEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;
import oracle.security.jps.service.policystore.search.GrantSearchQuery;

import weblogic.security.principal.PrincipalFactory;

/**
 * Changes made through this policy stay only in this JVM's memory and are lost when the process
 * stops. The OPSS ApplicationPolicy this imitates instead writes its roles, resources and grants
 * through to the configured policy repository, such as an XML file, an LDAP directory or a
 * database, so they outlast the process.
 */
public class ApplicationPolicy {

    private final String name;
    private final Map<String, Set<Principal>> appRoles = new LinkedHashMap<String, Set<Principal>>();
    private final Map<String, ResourceTypeEntry> resourceTypes = new HashMap<String, ResourceTypeEntry>();
    private final Map<String, Map<String, ResourceEntry>> resources = new HashMap<String, Map<String, ResourceEntry>>();
    private final List<GrantEntry> grants = new ArrayList<GrantEntry>();

    private final ResourceManager resourceManager = new Resources();
    private final ResourceTypeManager resourceTypeManager = new ResourceTypes();
    private final AppRoleManager appRoleManager = new AppRoles();
    private final GrantManager grantManager = new Grants();

    /**
     * A policy with one application role per group, named like the group and holding it as member.
     */
    ApplicationPolicy(String name, Set<String> groups) {
        this.name = name;
        for (String group : groups) {
            Set<Principal> members = new LinkedHashSet<Principal>();
            members.add(PrincipalFactory.getInstance().createWLSGroup(group, null, null));
            appRoles.put(group, members);
        }
    }

    public String getApplicationName() {
        return name;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ResourceTypeManager getResourceTypeManager() {
        return resourceTypeManager;
    }

    public AppRoleManager getAppRoleManager() {
        return appRoleManager;
    }

    /**
     * The policy's manager of the given type (GrantManager, ResourceManager, ResourceTypeManager or
     * AppRoleManager).
     */
    public <T> T getEntityManager(Class<T> type) {
        for (Object manager : new Object[] { grantManager, resourceManager, resourceTypeManager, appRoleManager }) {
            if (type.isInstance(manager)) {
                return type.cast(manager);
            }
        }
        throw new IllegalArgumentException("No policy entity manager of type " + type.getName());
    }

    /**
     * The role's members; a missing role raises PolicyObjectNotFoundException.
     */
    public synchronized List<Principal> getAppRolesMembers(String appRoleName) throws PolicyStoreException {
        return new ArrayList<Principal>(members(appRoleName));
    }

    public synchronized boolean containsPrincipalAsMember(String appRoleName, Principal principal)
            throws PolicyStoreException {
        return members(appRoleName).contains(principal);
    }

    /**
     * Adds the member; one the role already holds raises PolicyObjectAlreadyExistsException.
     */
    public synchronized void addPrincipalToAppRole(Principal principal, String appRoleName) throws PolicyStoreException {
        if (!members(appRoleName).add(principal)) {
            throw new PolicyObjectAlreadyExistsException(principal.getName() + " is already a member of " + appRoleName);
        }
    }

    /**
     * The roles that have the principal as a member.
     */
    public synchronized List<AppRoleEntry> getAllGrantedAppRoleEntries(Principal principal) {
        List<AppRoleEntry> entries = new ArrayList<AppRoleEntry>();
        for (Map.Entry<String, Set<Principal>> role : appRoles.entrySet()) {
            if (role.getValue().contains(principal)) {
                entries.add(new AppRoleEntry(role.getKey(), name));
            }
        }
        return entries;
    }

    /**
     * Grants Java permissions to the principals, entered by class and name as InfoFactory enters them.
     */
    public void grant(Principal[] principals, CodeSource codeSource, Permission[] permissions) throws PolicyStoreException {
        List<PrincipalEntry> principalEntries = new ArrayList<PrincipalEntry>();
        for (Principal principal : principals) {
            principalEntries.add(InfoFactory.newPrincipalEntry(principal.getClass().getName(), principal.getName()));
        }
        List<PermissionEntry> permissionEntries = new ArrayList<PermissionEntry>();
        for (Permission permission : permissions) {
            permissionEntries.add(new PermissionEntry(permission));
        }
        grant(principalEntries, codeSource, permissionEntries);
    }

    /**
     * Adds one grant of the permissions to the grantee made of these principals. A permission the
     * grantee already holds raises PolicyObjectAlreadyExistsException and nothing is granted. The
     * code source (callers pass null) is not kept: grants here hold for any code.
     */
    public synchronized void grant(List<PrincipalEntry> principals, CodeSource codeSource,
            List<PermissionEntry> permissions) throws PolicyStoreException {
        GranteeEntry grantee = new GranteeEntry(principals);
        for (PermissionEntry permission : permissions) {
            if (isGranted(grantee, permission)) {
                throw new PolicyObjectAlreadyExistsException("Permission " + permission.getTargetName()
                        + " (" + permission.getActions() + ") is already granted");
            }
        }
        grants.add(new GrantEntry(grantee, permissions));
    }

    /**
     * Takes the permissions from the grantee made of these principals, dropping grants left empty.
     * A permission the grantee does not hold raises PolicyObjectNotFoundException and nothing is
     * revoked.
     */
    public synchronized void revoke(List<PrincipalEntry> principals, CodeSource codeSource,
            List<PermissionEntry> permissions) throws PolicyStoreException {
        GranteeEntry grantee = new GranteeEntry(principals);
        for (PermissionEntry permission : permissions) {
            if (!isGranted(grantee, permission)) {
                throw new PolicyObjectNotFoundException("Permission " + permission.getTargetName()
                        + " (" + permission.getActions() + ") is not granted");
            }
        }
        removePermissions(grant -> grant.getGranteeEntry().equals(grantee), permissions::contains);
    }

    private Set<Principal> members(String appRoleName) throws PolicyObjectNotFoundException {
        Set<Principal> members = appRoles.get(appRoleName);
        if (members == null) {
            throw new PolicyObjectNotFoundException("No application role " + appRoleName + " in " + name);
        }
        return members;
    }

    private boolean isGranted(GranteeEntry grantee, PermissionEntry permission) {
        for (GrantEntry grant : grants) {
            if (grant.getGranteeEntry().equals(grantee) && grant.getPermissionEntries().contains(permission)) {
                return true;
            }
        }
        return false;
    }

    private void removePermissions(Predicate<GrantEntry> whichGrants, Predicate<PermissionEntry> whichPermissions) {
        ListIterator<GrantEntry> it = grants.listIterator();
        while (it.hasNext()) {
            GrantEntry grant = it.next();
            if (!whichGrants.test(grant)) {
                continue;
            }
            List<PermissionEntry> kept = new ArrayList<PermissionEntry>();
            for (PermissionEntry permission : grant.getPermissionEntries()) {
                if (!whichPermissions.test(permission)) {
                    kept.add(permission);
                }
            }
            if (kept.isEmpty()) {
                it.remove();
            } else if (kept.size() != grant.getPermissionEntries().size()) {
                it.set(new GrantEntry(grant.getGranteeEntry(), kept));
            }
        }
    }

    private static ResourceEntry copy(ResourceEntry resource) {
        return new ResourceEntry(resource.getName(), resource.getDisplayName(), resource.getDescription(),
                resource.getResourceTypeName());
    }

    private final class Resources implements ResourceManager {

        @Override
        public ResourceEntry getResource(String resourceTypeName, String resourceName) throws PolicyStoreException {
            synchronized (ApplicationPolicy.this) {
                Map<String, ResourceEntry> ofType = resources.get(resourceTypeName);
                ResourceEntry resource = ofType == null ? null : ofType.get(resourceName);
                if (resource == null) {
                    throw new PolicyObjectNotFoundException("No resource " + resourceName + " of type " + resourceTypeName);
                }
                return copy(resource);
            }
        }

        @Override
        public ResourceEntry createResource(String resourceName, String displayName, String description,
                ResourceTypeEntry resourceType, List<?> attributes) throws PolicyStoreException {
            synchronized (ApplicationPolicy.this) {
                Map<String, ResourceEntry> ofType = resources.computeIfAbsent(resourceType.getName(),
                        t -> new HashMap<String, ResourceEntry>());
                if (ofType.containsKey(resourceName)) {
                    throw new PolicyObjectAlreadyExistsException("Resource " + resourceName + " of type "
                            + resourceType.getName() + " already exists");
                }
                ResourceEntry resource = new ResourceEntry(resourceName, displayName, description, resourceType.getName());
                ofType.put(resourceName, resource);
                return copy(resource);
            }
        }

        @Override
        public void modifyResource(ResourceEntry resource) throws PolicyStoreException {
            synchronized (ApplicationPolicy.this) {
                Map<String, ResourceEntry> ofType = resources.get(resource.getResourceTypeName());
                if (ofType == null || !ofType.containsKey(resource.getName())) {
                    throw new PolicyObjectNotFoundException("No resource " + resource.getName() + " of type "
                            + resource.getResourceTypeName());
                }
                ofType.put(resource.getName(), copy(resource));
            }
        }

        @Override
        public void deleteResource(String resourceTypeName, String resourceName, boolean cascade)
                throws PolicyStoreException {
            synchronized (ApplicationPolicy.this) {
                Map<String, ResourceEntry> ofType = resources.get(resourceTypeName);
                if (ofType == null || ofType.remove(resourceName) == null) {
                    throw new PolicyObjectNotFoundException("No resource " + resourceName + " of type " + resourceTypeName);
                }
                if (cascade) {
                    removePermissions(grant -> true, permission -> resourceTypeName.equals(permission.getResourceTypeName())
                            && resourceName.equals(permission.getTargetName()));
                }
            }
        }
    }

    private final class ResourceTypes implements ResourceTypeManager {

        @Override
        public ResourceTypeEntry getResourceType(String typeName) throws PolicyStoreException {
            synchronized (ApplicationPolicy.this) {
                ResourceTypeEntry type = resourceTypes.get(typeName);
                if (type == null) {
                    throw new PolicyObjectNotFoundException("No resource type " + typeName);
                }
                return type;
            }
        }

        @Override
        public ResourceTypeEntry createResourceType(String typeName, String displayName, String description,
                List<String> actions, String providerName, String actionsDelimiter, String matcherClass)
                throws PolicyStoreException {
            synchronized (ApplicationPolicy.this) {
                if (resourceTypes.containsKey(typeName)) {
                    throw new PolicyObjectAlreadyExistsException("Resource type " + typeName + " already exists");
                }
                ResourceTypeEntry type = new ResourceTypeEntry(typeName);
                resourceTypes.put(typeName, type);
                return type;
            }
        }
    }

    private final class AppRoles implements AppRoleManager {

        @Override
        public AppRoleEntry getAppRole(String appRoleName) throws PolicyStoreException {
            synchronized (ApplicationPolicy.this) {
                members(appRoleName);
                return new AppRoleEntry(appRoleName, name);
            }
        }
    }

    private final class Grants implements GrantManager {

        @Override
        public List<GrantEntry> getGrants(GrantSearchQuery query) {
            synchronized (ApplicationPolicy.this) {
                List<GrantEntry> found = new ArrayList<GrantEntry>();
                for (GrantEntry grant : grants) {
                    if (query.test(grant)) {
                        found.add(grant);
                    }
                }
                return found;
            }
        }
    }
}
