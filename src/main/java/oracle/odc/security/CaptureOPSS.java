/*
 * Manages the "capture" application policy in the platform security policy store. It creates
 * resource types and resources, grants and revokes comma-joined action permissions on them to user
 * and group principals, searches the members of application roles, and builds a Subject for a
 * named user from the identity store. getInstance hands out one shared instance and refreshes its
 * policyStore field from the current security context on every call, so every other method depends
 * on that lookup having succeeded. Most policy store calls run inside
 * AccessController.doPrivileged; the checked exception raised inside is unwrapped from
 * PrivilegedActionException and either rethrown as its own type or wrapped in CaptureException.
 */
package oracle.odc.security;

import java.io.IOException;
import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.adf.controller.security.TaskFlowPermission;
import oracle.igf.ids.EntityNotFoundException;
import oracle.igf.ids.Group;
import oracle.igf.ids.IDSException;
import oracle.igf.ids.IdentityDirectory;
import oracle.igf.ids.ReadOptions;
import oracle.igf.ids.ResultSet;
import oracle.igf.ids.SearchOptions;
import oracle.igf.ids.User;
import oracle.igf.ids.UserManager;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.util.WildCardStringFinder;
import oracle.odc.util.logger.LoggerUtil;
import oracle.oddc.data.Profile;
import oracle.security.idm.IMException;
import oracle.security.idm.IdentityStore;
import oracle.security.idm.providers.stdldap.LDRolePrincipal;
import oracle.security.idm.providers.stdldap.LDUserPrincipal;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.callback.IdentityCallback;
import oracle.security.jps.ee.JpsPlatformFactory;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.principals.JpsPrincipalType;
import oracle.security.jps.search.SearchQuery;
import oracle.security.jps.service.idstore.IdentityStoreService;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.PolicyStoreType;
import oracle.security.jps.service.policystore.entitymanager.GrantManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.BasicPrincipalEntry;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;
import oracle.security.jps.service.policystore.search.ComparatorType;
import oracle.security.jps.service.policystore.search.GrantSearchQuery;
import oracle.security.jps.util.JpsAuth;
import oracle.security.jps.util.SubjectUtil;

import weblogic.security.principal.PrincipalFactory;
import weblogic.security.principal.WLSPrincipal;
import weblogic.security.spi.WLSGroup;
import weblogic.security.spi.WLSUser;

/**
 * Singleton facade over the "capture" application policy; its state is the policy store reference
 * set by init and the identity service reference set by getUserSubject.
 */
public class CaptureOPSS 
{
	//Security Type constants
    public static final Integer SECURITY_TYPE_USER = 0;
    public static final Integer SECURITY_TYPE_GROUP = 1;
    
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_READ = "read";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_DELETE = "delete";
    /**
     * Holds all four actions in create, read, update, delete order; it is the action set of both
     * resource types and the default grant given to a new resource's owner. Arrays.asList gives a
     * fixed-size list, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> ACTIONS_ALL = Arrays.asList(new String[]{ACTION_CREATE, ACTION_READ, ACTION_UPDATE, ACTION_DELETE});

    /**
     * Resource type names that initializeCaptureSecurity registers and that callers pass as
     * resourceTypeName.
     */
    public static final String RESOURCE_TYPE_WORKSPACE = "CaptureWorkspace";
    public static final String RESOURCE_TYPE_OBJECT = "CaptureObject";
	
	/**
	 * Every policy lookup in this class reads the application policy stored under this name.
	 */
	private static final String POLICY_NAME = "capture";
	private static final Logger LOGGER = LoggerUtil.CORE_LOGGER;
	/**
	 * Created when the class loads; the constructor does nothing, so the policy store is only
	 * filled in when getInstance calls init.
	 */
	private static final CaptureOPSS INSTANCE = new CaptureOPSS();
	/**
	 * Reassigned on each getInstance call; it stays null if the first init fails.
	 */
	private PolicyStore policyStore;
	/**
	 * Assigned afresh by every getUserSubject call rather than cached.
	 */
	private IdentityStoreService identityService;
	private IdentityStore identityStore;
	/**
	 * Cache for inJEEContainer, which only queries the platform while this field is null.
	 */
	private Boolean inContainer = null; 

	
	/**
	 * init runs on every call and is not synchronized, so concurrent callers may each reassign
	 * policyStore; each reassignment reads the same context factory.
	 */
	public static CaptureOPSS getInstance() {
		INSTANCE.init();
		return INSTANCE;
	}

	//private to prevent instantiation
	private CaptureOPSS()
	{}
	
	/**
	 * Failures are logged and not thrown, so policyStore keeps its previous value (null on the
	 * first call). Later callers then hit the explicit "policy store was not found" checks in the
	 * role searches, or a NullPointerException elsewhere.
	 */
	private void init() {
		try {
			    JpsContextFactory ctxFact = JpsContextFactory.getContextFactory();
				JpsContext ctx = ctxFact.getContext();		
				policyStore = (PolicyStore) ctx.getServiceInstance(PolicyStore.class);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns true at the first role the subject holds, checked in argument order; with no roles
	 * given it returns false.
	 */
	public boolean isSubjectInRole(Subject subject, String... roles) {
		for (String role : roles) {
			if (SubjectUtil.isUserInAppRole(subject, role)) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * Returns the resource entry, or null when it does not exist. Any other failure inside the
     * privileged lookup is wrapped in CaptureException. A failure to read the application policy
     * itself is only logged, and null is returned as well, so callers cannot tell the two null
     * cases apart.
     */
    public ResourceEntry findResource(final String resourceTypeName, final String resourceID) 
            throws PolicyObjectNotFoundException, CaptureException
    {
        ResourceEntry re = null;
        
        try {
            final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);
            
            // The resource read runs with this class's own permissions rather than those of the
            // calling code.
            re = AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceEntry>() {
                public ResourceEntry run() throws PolicyStoreException, PolicyObjectNotFoundException {
                    return capturePolicy.getResourceManager().getResource(resourceTypeName, resourceID);
                }
            });
        } catch (PrivilegedActionException e) {
            Exception internalException = e.getException();        
            //PolicyObjectNotFoundException is expected when the resource does not exist
            if (internalException instanceof PolicyObjectNotFoundException) { return null; }
            // Only unexpected failures reach this point, since the not-found case has already
            // returned.
            LOGGER.log(Level.FINEST, e.getMessage(), e);
            throw new CaptureException(internalException);
        } catch (InvalidArgumentException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } catch (PolicyStoreException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return re;
    }
    
    /**
     * Returns every grant whose permission targets this resource, using exact matching on the
     * resource name. Both the ordinary and the XML branch use the same GrantManager entity
     * manager; only the query differs.
     */
    public List<GrantEntry> findResourceGrants(ResourceEntry resource)
        throws CaptureException
    {
        try {
            ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);
            
            GrantSearchQuery resourceQuery = new GrantSearchQuery(
                    GrantSearchQuery.SEARCH_PROPERTY.RESOURCE_NAME, false,
                    ComparatorType.EQUALITY, 
                    resource.getName(), 
                    SearchQuery.MATCHER.EXACT);
            
            List<GrantEntry> grantEntries;
            
            // For an XML policy store only the resource name is queried; otherwise the resource type is queried as well.
            if (hasXmlPolicyStore()) {
                grantEntries = (
                        ( GrantManager ) capturePolicy.getEntityManager( GrantManager.class )
                        ).getGrants( resourceQuery );
            } else {
                // Exact match on the resource type name, so that grants are restricted to the
                // resource's type and not just its name.
                GrantSearchQuery resourceTypeQuery = new GrantSearchQuery(
                        GrantSearchQuery.SEARCH_PROPERTY.RESOURCETYPE_NAME, false,
                        ComparatorType.EQUALITY, 
                        resource.getResourceTypeName(), 
                        SearchQuery.MATCHER.EXACT);
                
                // The two queries are combined into one query that is run in place of the
                // name-only query.
                GrantSearchQuery combinedQuery = new GrantSearchQuery(
                        Arrays.asList(resourceQuery, resourceTypeQuery), 
                        false, 
                        false);
                
                grantEntries = ( 
                        ( GrantManager ) capturePolicy.getEntityManager( GrantManager.class )
                        ).getGrants( combinedQuery );
            }
            return grantEntries;
        } catch (PolicyStoreException e) {
            throw new CaptureException(e);
        }
    }
    
    /**
     * Unlike findResource, a missing resource type is rethrown as PolicyObjectNotFoundException
     * instead of becoming null. A failure to read the application policy is logged as a warning
     * and null is returned.
     */
    public ResourceTypeEntry findResourceTypeEntry(final String resourceTypeName) throws PolicyObjectNotFoundException, CaptureException
    {   
        ResourceTypeEntry rte= null;
        
        try {
            final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);
            rte = AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceTypeEntry>() {
                public ResourceTypeEntry run() throws InvalidArgumentException, PolicyObjectNotFoundException, PolicyStoreException {
                    return capturePolicy.getResourceTypeManager().getResourceType(resourceTypeName);
                }
            });
        } catch (PrivilegedActionException e) {
            LOGGER.log(Level.FINEST, e.getMessage(), e);
            Exception internalException = e.getException(); 
            if (internalException instanceof PolicyObjectNotFoundException) { throw ((PolicyObjectNotFoundException)internalException); }
            throw new CaptureException(internalException);
        } catch (InvalidArgumentException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        } catch (PolicyStoreException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        
        return rte;
    }
	
	/**
	 * Lists the group members of an application role whose names match the search pattern. A blank
	 * or null search is replaced by "*". Each match becomes a CaptureRole, with the group name
	 * passed as both constructor arguments.
	 */
	public List<CaptureIdentity> groupSearchInRole(String roleName, String searchString) throws CaptureException, IMException
	{
		// Checking first means that a missing store gives a CaptureException rather than a
		// NullPointerException on the next line.
		if (policyStore == null) {
			LOGGER.log(Level.SEVERE, "A policy store was not found");
			throw new CaptureException("A policy store was not found.");			
		} 
		
		if (searchString == null || searchString.trim().isEmpty()) {
			searchString = "*";
		}
		
		List<CaptureIdentity> identities = new ArrayList<CaptureIdentity>();
		try {
			ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);	
			
            List<java.security.Principal> members = capturePolicy.getAppRolesMembers(roleName);  
            for (Principal principal : members) {
                // Both text and pattern are lowercased, so matching ignores case; for example,
                // member "Admins" is compared as "admins". Only WLSGroup principals pass; users
                // and other principal kinds are skipped.
                if (principal instanceof WLSGroup && wildCardMatch(principal.getName().toLowerCase(), searchString.toLowerCase())) {
                    identities.add(new CaptureRole(principal.getName(), principal.getName()));
                }
            }
		} catch (InvalidArgumentException e) {
			throw new CaptureException(e);
		} catch (PolicyObjectNotFoundException e) {
			throw new CaptureException(e);
		} catch (PolicyStoreException e) {
			throw new CaptureException(e);
		}
		return identities;
	}
	
	/**
	 * Same as groupSearchInRole, but it keeps WLSUser members and wraps each one in a CaptureUser
	 * whose two constructor arguments are both the user name.
	 */
	public List<CaptureIdentity> userSearchInRole(String roleName, String searchString) throws CaptureException, IMException
	{
		if (policyStore == null) {
			LOGGER.log(Level.SEVERE, "A policy store was not found");
			throw new CaptureException("A policy store was not found.");			
		} 
		
		if (searchString == null || searchString.trim().isEmpty()) {
			searchString = "*";
		}
		
		List<CaptureIdentity> identities = new ArrayList<CaptureIdentity>();
		try {
			ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);	
			List<Principal> members = capturePolicy.getAppRolesMembers(roleName);
			for (Principal principal : members) {
			    // Lowercasing both sides makes the pattern case-insensitive, just as in the group
			    // search.
			    if (principal instanceof WLSUser && wildCardMatch(principal.getName().toLowerCase(), searchString.toLowerCase())) {
	                identities.add(new CaptureUser(principal.getName(), principal.getName()));
			    }
			}
		} catch (InvalidArgumentException e) {
			throw new CaptureException(e);
		} catch (PolicyObjectNotFoundException e) {
			throw new CaptureException(e);
		} catch (PolicyStoreException e) {
			throw new CaptureException(e);
		}
		return identities;
	}
	

	/**
	 * Collects every permission of the given resource type that is granted directly to any
	 * principal of the current subject, that is, the user and each group principal it carries. One
	 * grant query runs per principal. The HashSet merges entries that several principals share, as
	 * far as ResourceActionsEntry equality allows.
	 */
	public Set<ResourceActionsEntry> findCurrentUserGrantedResources(String resourceTypeName, String resourceName) 
        throws CaptureException, InvalidArgumentException, PolicyObjectNotFoundException, PolicyStoreException
	{
        Subject subject = SubjectUtil.getCurrentSubject();
        
        ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);        
        
        Set<ResourceActionsEntry> resourceActions = new HashSet<ResourceActionsEntry>();
		        
        for (Principal principal : subject.getPrincipals()) {
            
            GrantSearchQuery query = null;
            
            // Exact match on this principal's name; the principal class is not part of the query.
            GrantSearchQuery q1 = new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.PRINCIPAL_NAME,
                    false, ComparatorType.EQUALITY, principal.getName(), SearchQuery.MATCHER.EXACT);
            
            // The optional name filter uses BEGINS_WITH, so a resourceName of "ws1" also matches
            // grants on "ws10"; a null or blank name returns all of the principal's grants.
            if (resourceName != null && !resourceName.trim().isEmpty()) {
                GrantSearchQuery q2 = new GrantSearchQuery(
                        GrantSearchQuery.SEARCH_PROPERTY.RESOURCE_NAME, false,
                        ComparatorType.EQUALITY, resourceName, SearchQuery.MATCHER.BEGINS_WITH);
            
                List<GrantSearchQuery> queries = new ArrayList<GrantSearchQuery>();
                queries.add(q1); queries.add(q2);
                
                query = new GrantSearchQuery(queries, false, false);
            } else {
                query = q1;
            }
            
            try {
                List<GrantEntry> grants = ((GrantManager) capturePolicy.getEntityManager(GrantManager.class)).getGrants(query);
                
                for (GrantEntry grant : grants) {
                    for (PermissionEntry perm : grant.getPermissionEntries()) {
                        // Permissions with no type or a different type are skipped, so a single
                        // grant can add only some of its permissions.
                        if (perm.getResourceTypeName() == null || !perm.getResourceTypeName().equals(resourceTypeName)) {
                            continue;
                        }
            
                        ResourceActionsEntry resourceActionsEntry = InfoFactory.newResourceActionsEntry(
                                perm.getResourceTypeName(), 
                                perm.getTargetName(), 
                                toActionsSet(perm.getActions()),
                                capturePolicy.getApplicationName());
            
                        resourceActions.add(resourceActionsEntry);
                    }
                }
            } catch (Throwable e) {
                throw new CaptureException(e);
            }
        }
        
        return resourceActions;
	}
	
	/**
	 * Finds out whether the current user has been granted at least one CaptureObject resource that
	 * deserializes to an active Profile in the given workspace. It first gathers the granted
	 * resource names, then loads those stored objects through a named query, keeps only the
	 * Profile ones, and delegates the final test. Missing arguments return false before any
	 * lookup.
	 */
	public boolean hasCurrentUserGrantedActiveProfileInWorkspace(EntityManager entityManager, String workspaceID)
	    throws CaptureException
	{
	    if (entityManager == null || workspaceID == null || workspaceID.trim().length() == 0) { return false; }
	    
        Set<ResourceActionsEntry> resources;
        
        try {
            // A null name means every granted object resource is collected, with no prefix filter.
            resources = findCurrentUserGrantedResources(RESOURCE_TYPE_OBJECT, null);
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
        
	    List<String> profileIDs = new ArrayList<String>();

        for (ResourceActionsEntry resource : resources) {
            // Entries without a resource entry or name cannot be matched to stored objects, so
            // they are left out.
            if (resource.getResourceEntry() != null && resource.getResourceEntry().getName() != null) {
                profileIDs.add(resource.getResourceEntry().getName());
            }
        }
        
        // With no granted resource names, false is returned without running the query.
        if (profileIDs.isEmpty()) { return false; }
        
        Query query = entityManager.createNamedQuery("CaptureObjectEntity.loadObjectsByID");
        
        // The whole list of resource names is bound as positional parameter 1 of the named query.
        query.setParameter(1, profileIDs);
        
        List<CaptureObjectEntity> entities = query.getResultList();
        List<Profile> profiles = new ArrayList<Profile>();
        
        for (CaptureObjectEntity entity : entities) {
            // Only stored objects whose recorded class name is Profile are deserialized; other
            // captured object kinds are ignored.
            if (!Profile.class.getName().equals(entity.getClassName())) { continue; }
            try {
                // A deserialization failure aborts the whole check with a CaptureException rather
                // than skipping that profile.
                profiles.add((Profile) CaptureObjectEntity.captureEntityToObject(entity));
            } catch (IOException e) {
                throw new CaptureException(e);
            } catch (ClassNotFoundException e) {
                throw new CaptureException(e);
            }
        }
	    
	    return hasGrantedActiveProfileInWorkspace(profiles, workspaceID);
	}

	/**
	 * Returns true when any non-null profile has a true status and a workspace ID equal to
	 * workspaceID. For example, with "W1" a profile that is active in "W1" matches, while one in
	 * "w1" does not, because equals is case-sensitive.
	 */
	public boolean hasGrantedActiveProfileInWorkspace(Collection<Profile> profiles, 
	        String workspaceID)
	{
	    if (profiles == null || workspaceID == null || workspaceID.trim().length() == 0) { return false; }
	    
	    for (Profile profile : profiles) {
            if (profile != null && profile.getProfileStatus() && workspaceID.equals(profile.getWorkspaceID())) { return true; }
        }
	    return false;
	}
	
    /**
     * Registers the workspace and object resource types, each with all four actions. Both are
     * created only when the workspace type is missing, so once it exists a repeated call creates
     * nothing.
     */
    public void initializeCaptureSecurity() throws PolicyObjectNotFoundException, PolicyStoreException, PrivilegedActionException, CaptureException {
        //Initialize resource types
        ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);
        
        if (!resourceTypeExists(capturePolicy, RESOURCE_TYPE_WORKSPACE)) {
            ResourceTypeEntry createResourceTypeEntry = createCaptureResourceType(
                    RESOURCE_TYPE_WORKSPACE, "Capture Workspace", "Capture Workspace", ACTIONS_ALL);
            
            //Create the resource type for capture objects
            createResourceTypeEntry = createCaptureResourceType(RESOURCE_TYPE_OBJECT, "Capture Profile", "Capture Profile", ACTIONS_ALL);
        }
    }
	

	/**
	 * Returns the resource under resourceID, creating it first if it is absent, and then grants
	 * all four actions to the given principal. The resource type must already exist; otherwise
	 * findResourceTypeEntry throws PolicyObjectNotFoundException.
	 */
	public ResourceEntry createCaptureResource(Principal principal, String resourceID, String resourceName, String resourceDescription, String resourceType) 
	    throws PrivilegedActionException, PolicyStoreException, CaptureException
	{        
		final ResourceTypeEntry resourceTypeEntry = findResourceTypeEntry(resourceType);
		
        ResourceEntry re = AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceEntry>() {
            // This field initializer runs when the anonymous action is constructed, which happens
            // in the caller's context before doPrivileged starts.
            final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);
            
            public ResourceEntry run() throws InvalidArgumentException, PolicyStoreException, CaptureException {
                ResourceEntry re = findResource(resourceTypeEntry.getName(), resourceID);
                // An existing resource is returned unchanged, so repeating the call does not fail
                // on a duplicate create.
                if (re == null) {
                    ResourceManager rm = capturePolicy.getResourceManager();
                    re = rm.createResource(resourceID, resourceName, resourceDescription, resourceTypeEntry, null);
                }
                return re;
            }
        });
		
		ResourceEntry resource = findResource(resourceTypeEntry.getName(), resourceID);
		// removeGrants with removeAll false revokes only grants held by a single user or group
		// principal, which clears older owner grants before the new one is added.
		if (resource != null) { removeGrants(re, false); }
		
        // With a null principal the resource ends up with no new grant.
        if (principal != null) {
            grantAccess(re, ACTIONS_ALL, principal);
        }
        
		return re;
	}
	
	/**
	 * Writes a new description and display name to an existing resource. resourceName becomes the
	 * display name and not the resource's name, so grants, which are keyed by name, are
	 * unaffected. A missing resource raises CaptureException; policy store failures before the
	 * privileged step are logged and raised as CaptureException.
	 */
	public void updateCaptureResource(String resourceID, String resourceTypeName, String resourceName, String resourceDescription) 
	    throws CaptureException, PolicyObjectNotFoundException
	{
		final ResourceEntry resourceEntry = findResource(resourceTypeName, resourceID);
		
		if (resourceEntry == null) { throw new CaptureException("Failed to find resource " + resourceID); }
		
		// The entry is changed locally first, and only the modifyResource call below persists the
		// change.
		resourceEntry.setDescription(resourceDescription);
		resourceEntry.setDisplayName(resourceName);
		
		try {
			final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);
		    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
		        public Object run() throws InvalidArgumentException, PolicyStoreException {
		            capturePolicy.getResourceManager().modifyResource(resourceEntry);
                    return null;
		        }
		    });
		} catch (PrivilegedActionException e) {
		    LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // The wrapped inner exception is passed on, not the PrivilegedActionException itself.
            throw new CaptureException(e.getException());
		} catch (InvalidArgumentException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new CaptureException(e);
		} catch (PolicyStoreException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new CaptureException(e);
		}
	}
	
	/**
	 * Revokes the resource's single-principal grants and then deletes the resource. A missing
	 * resource skips the revocation step but still reaches the delete call. Wrapped exceptions are
	 * rethrown as their original policy store types.
	 */
	public void deleteCaptureResource(String resourceTypeName, final String resourceID, boolean cascade) 
	    throws PolicyObjectNotFoundException, Throwable
	{
	    try {
	        final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);              
	        
	        ResourceEntry resource = findResource(resourceTypeName, resourceID);
	        
	        if (resource != null) {
	            // Grants are revoked while the resource still exists, since findResourceGrants
	            // queries them by the resource's name.
	            removeGrants(resource, false);
	            if (LOGGER.isLoggable(Level.FINEST)) { LOGGER.finest("Deleted Resource Grants: " + resourceID); }
	        }
	        
	        //With an XML policy store the resource is always deleted without cascade
	        if (cascade && hasXmlPolicyStore()) {
	            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
	                public Object run() throws InvalidArgumentException, PolicyObjectNotFoundException, PolicyStoreException {
	                    capturePolicy.getResourceManager().deleteResource(resourceTypeName, resourceID, false);
	                    return null;
	                }
	            });
	        } else {	        
	            // Stores that are not XML receive the caller's cascade flag unchanged.
	            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
	            	public Object run() throws InvalidArgumentException, PolicyObjectNotFoundException, PolicyStoreException {
	            		capturePolicy.getResourceManager().deleteResource(resourceTypeName, resourceID, cascade);
	            		return null;
	            	}
	            });
	        }
	        if (LOGGER.isLoggable(Level.FINEST)) { LOGGER.finest("Deleted Resource: " + resourceID); }
		} catch (PrivilegedActionException e) {
		    LOGGER.log(Level.SEVERE, e.getMessage(), e);
		    Exception internalException = e.getException();
		    if (internalException instanceof InvalidArgumentException) {
		        throw(InvalidArgumentException) internalException;
		    } else if (internalException instanceof PolicyObjectNotFoundException)  {
		        throw(PolicyObjectNotFoundException) internalException;
		    } else {
		        // The privileged actions declare only three checked exception types, so any
		        // remaining wrapped exception is treated as a PolicyStoreException.
		        throw(PolicyStoreException) internalException;
		    }
		}
	}

	/**
	 * Grants the listed actions on a resource found by type and ID to one principal. The
	 * permission targets the resource's name, and its actions are comma-joined; for example,
	 * [read, update] becomes "read,update". Exceptions rethrown from the privileged grant leave
	 * the inner try and reach the outer JpsException handler, so callers only ever see
	 * CaptureException.
	 */
	public void grantAccess(String resourceTypeName, String resourceID, List<String> actions, Principal principal) throws CaptureException {
		try {
			final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);		

			ResourceEntry re = findResource(resourceTypeName, resourceID);
			
			if (re == null) { 
			    LOGGER.log(Level.FINEST, "Resource not found");
			    throw new CaptureException("Resource not found");
			}
				
			// The principal entry records the principal's runtime class name and its name, which
			// is the form securityMemberType later compares against.
			final PrincipalEntry principalEntry = getPrincipalEntry(principal);
			
			if (principalEntry == null) {
				LOGGER.log(Level.SEVERE, "Principal entry not found for " + principal.getName());
				throw new CaptureException("Principal entry not found for " + principal.getName());
			}
			
			final PermissionEntry permEntry =  InfoFactory.newPermissionEntry(resourceTypeName, 
				ResourceConstants.RESOURCE_PERM_CLASS, re.getName(), actionsToString(actions));  

			if (permEntry == null) {
				LOGGER.log(Level.SEVERE, "Permission entry not found for " + re.getName());
				throw new CaptureException("Permission entry not found for " + re.getName());
			}		

			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
		            public Object run() throws PolicyObjectAlreadyExistsException, PolicyStoreException {
		            	// Exactly one principal and one permission are granted, with no code
		            	// source (null).
		            	capturePolicy.grant(Arrays.asList(principalEntry), null, Arrays.asList(permEntry));
		                return null;
		            }
				});
			 } catch (PrivilegedActionException e) {
		            LOGGER.log(Level.SEVERE, "Failed to grant permission "
		                    + permEntry.getPermission().getName() + 
		                    " on resource " + re.getName() + 
		                    " to user " + principal.getName());
		            LOGGER.log(Level.SEVERE, e.getMessage(), e);
		            Exception internalException = e.getException();
		            if (internalException instanceof PolicyObjectAlreadyExistsException) {
		                throw (PolicyObjectAlreadyExistsException) internalException;
		            }
		            throw (PolicyStoreException) internalException;
		        } catch (Exception e) {
		            LOGGER.log(Level.SEVERE, "Failed to grant permission "
		                    + permEntry.getPermission().getName() + 
		                    " on resource " + re.getName() + 
		                    " to user " + principal.getName());
		            LOGGER.log(Level.SEVERE, e.getMessage(), e);
		            throw new CaptureException(e);
		    }
			
		} catch ( JpsException e) {
			throw new CaptureException(e);
		}
	}
	
	/**
	 * Same grant as the overload above, but it takes the resource entry directly. That skips the
	 * lookup and takes the permission type from the entry's own resource type name.
	 */
	public void grantAccess(final ResourceEntry re, List<String> actions, Principal principal) throws CaptureException {
		try {
			final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);		

			final PrincipalEntry principalEntry = getPrincipalEntry(principal);
			
			if (principalEntry == null) {
				LOGGER.log(Level.SEVERE, "Principal entry not found for " + principal.getName());
				throw new CaptureException("Principal entry not found for " + principal.getName());
			}
			
			// The permission is built from the entry's type name and name, so it matches what
			// findResourceGrants later finds by name.
			final PermissionEntry permEntry =  InfoFactory.newPermissionEntry(re.getResourceTypeName(), 
				ResourceConstants.RESOURCE_PERM_CLASS, re.getName(), actionsToString(actions));  

			if (permEntry == null) {
				LOGGER.log(Level.SEVERE, "Permission entry not found for " + re.getName());
				throw new CaptureException("Permission entry not found for " + re.getName());
			}		

			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
		            public Object run() throws PolicyObjectAlreadyExistsException, PolicyStoreException {
		            	capturePolicy.grant(Arrays.asList(principalEntry), null, Arrays.asList(permEntry));
		                return null;
		            }
				});
			 } catch (PrivilegedActionException e) {
		            LOGGER.log(Level.SEVERE, "Failed to grant permission "
		                    + permEntry.getPermission().getName() + 
		                    " on resource " + re.getName() + 
		                    " to user " + principal.getName());
		            LOGGER.log(Level.SEVERE, e.getMessage(), e);
		            Exception internalException = e.getException();
		            if (internalException instanceof PolicyObjectAlreadyExistsException) {
		                throw (PolicyObjectAlreadyExistsException) internalException;
		            }
		            throw (PolicyStoreException) internalException;
		        } catch (Exception e) {
		            LOGGER.log(Level.SEVERE, "Failed to grant permission "
		                    + permEntry.getPermission().getName() + 
		                    " on resource " + re.getName() + 
		                    " to user " + principal.getName());
		            LOGGER.log(Level.SEVERE, e.getMessage(), e);
		            throw new CaptureException(e);
		    }
			
		} catch ( JpsException e) {
			throw new CaptureException(e);
		}		
	}
	
    /**
     * Builds the same principal and permission entries that grantAccess would build for these
     * arguments and hands them to revoke. A missing resource raises CaptureException; policy store
     * errors from revoke are wrapped the same way.
     */
    public void revokeAccess(String resourceTypeName, String resourceID, List<String> actions, Principal principal) throws CaptureException {
        try {
        	ResourceEntry re = findResource(resourceTypeName, resourceID);
            
            if (re == null) { 
                LOGGER.log(Level.FINEST, "Resource not found");
                throw new CaptureException("Resource not found");
            }
            
            PrincipalEntry principalEntry = getPrincipalEntry(principal);
            
            PermissionEntry permEntry =  InfoFactory.newPermissionEntry(resourceTypeName, 
                ResourceConstants.RESOURCE_PERM_CLASS, re.getName(), actionsToString(actions));  

            revoke(principalEntry, Arrays.asList(permEntry));
         } catch ( JpsException e) {
            throw new CaptureException(e);
        }
    }
	
    /**
     * Revokes the given permissions from one principal with no code source. Wrapped failures are
     * rethrown as PolicyObjectAlreadyExistsException when they are of that type, and otherwise as
     * PolicyStoreException.
     */
    public void revoke(final PrincipalEntry principalEntry, final List<PermissionEntry> permissionEntries) throws PolicyObjectAlreadyExistsException, PolicyStoreException {
        try {
            final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);   
                AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws PolicyObjectAlreadyExistsException, PolicyStoreException {
                        capturePolicy.revoke(Arrays.asList(principalEntry), null, permissionEntries);
                        return null;
                    }
                });
        } catch (PrivilegedActionException e) {
            Exception internalException = e.getException();
            if (internalException instanceof PolicyObjectAlreadyExistsException) {
                throw (PolicyObjectAlreadyExistsException) internalException;
            }
            throw (PolicyStoreException) internalException;
        }   	
    }
    
    /**
     * Reads an application policy from the store passed as an argument, not the policyStore field,
     * using this class's privileges. Known policy exceptions are unwrapped to their own types; any
     * other wrapped exception is rethrown as the original PrivilegedActionException.
     */
    public ApplicationPolicy findApplicationPolicy(final PolicyStore policyStore, final String appId) throws InvalidArgumentException, PolicyObjectNotFoundException, 
                                                                          PolicyStoreException, PrivilegedActionException
    {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<ApplicationPolicy>() {
                public ApplicationPolicy run() throws InvalidArgumentException, PolicyObjectNotFoundException, PolicyStoreException {
                    return policyStore.getApplicationPolicy(appId);
                }
            });
        } catch (PrivilegedActionException e) {
            LOGGER.log(Level.FINEST, e.getMessage(), e);
            Exception internalException =  e.getException();
            if (internalException instanceof InvalidArgumentException) {
                throw (InvalidArgumentException) internalException;
            } else if (internalException instanceof PolicyObjectNotFoundException) {
                throw (PolicyObjectNotFoundException) internalException;
            } else if (internalException instanceof PolicyStoreException) {
                throw (PolicyStoreException) internalException;
            }
            throw e;
        }    
    }
    
    /**
     * Creates a resource type whose actions are split with "," as the delimiter, which matches the
     * format that actionsToString and toActionsList use. A privileged failure raises
     * CaptureException, whereas a failure to read the application policy is only logged and null
     * is returned.
     */
    public ResourceTypeEntry createCaptureResourceType(final String name, final String displayName, final String description, final List<String> actions) 
            throws CaptureException {	

		ResourceTypeEntry resourceTypeEntry = null;
		try {
			final ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);
			
			resourceTypeEntry = AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceTypeEntry>() {
				public ResourceTypeEntry run() throws InvalidArgumentException, PolicyStoreException {
					return capturePolicy.getResourceTypeManager().createResourceType(
							name, displayName, description, actions, null, ",",
							ResourceConstants.RESOURCE_PERM_CLASS);
				}
			});
		} catch (PrivilegedActionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new CaptureException(e);
		} catch (InvalidArgumentException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} catch (PolicyObjectNotFoundException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} catch (PolicyStoreException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return resourceTypeEntry;
	}
    
    /**
     * Reports FALSE for any checked failure in the lookup, the missing-type case included, and
     * TRUE when the lookup returns without throwing; the entry it returns is not inspected.
     */
    protected Boolean resourceTypeExists(ApplicationPolicy policy, String resourceTypeName) {
        final ApplicationPolicy pol = policy;
        final String name = resourceTypeName;
        
        try {
            ResourceTypeEntry rte = AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceTypeEntry>() {
                public ResourceTypeEntry run() throws InvalidArgumentException, PolicyStoreException {
                    return pol.getResourceTypeManager().getResourceType(name);
                }
            });            
        } catch (PrivilegedActionException e) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

	/**
	 * The entry's type is the principal's runtime class name, so a WLSUserImpl principal yields an
	 * entry that securityMemberType classifies as a user.
	 */
	public PrincipalEntry getPrincipalEntry(Principal principal)
	    throws CaptureException
	{
	    try {
	        return InfoFactory.newPrincipalEntry(principal.getClass().getName(), principal.getName());
	    } catch (JpsException e) {
	        throw new CaptureException(e);
	    }
	}

    /**
     * Builds a WLS user principal from a bare name without consulting the identity store, so the
     * user need not exist.
     */
    public Principal getPrincipalForUser(String userName) {
        PrincipalEntry pe = new BasicPrincipalEntry("weblogic.security.principal.WLSUserImpl",userName);
        return pe.getPrincipal();
    }

    /**
     * Builds a WLS group principal from a bare name, again without consulting the identity store.
     */
    public Principal getPrincipalForGroup(String groupName) {
        PrincipalEntry pe = new BasicPrincipalEntry("weblogic.security.principal.WLSGroupImpl", groupName);
        return pe.getPrincipal();
    }
	
	/**
	 * Joins actions with commas and no spaces; for example, [create, read] gives "create,read",
	 * and an empty list gives "". There is no escaping, so an action containing a comma splits
	 * into two on the way back through toActionsList.
	 */
	public String actionsToString(List<String> actions) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (String action : actions) {
			if (!first) {
				builder.append(",");
			} else {
				first = false;
			}
			builder.append(action);
		}
		return builder.toString();
	}
	
	/**
	 * Revokes grants on the resource. With removeAll false, only grants with exactly one principal
	 * of a recognised user or group type are revoked. With removeAll true, every grant is revoked,
	 * but only for its first principal.
	 */
	public void removeGrants(ResourceEntry resource, boolean removeAll) throws CaptureException, PolicyStoreException {
	    try  {
	        List<GrantEntry> grantEntries = findResourceGrants(resource);
    	    for (GrantEntry grantEntry : grantEntries) {
	            if (removeAll || grantEntry.getGranteeEntry().getPrincipalEntries().size() == 1) {
    	            // securityMemberType throws for an unrecognised principal type, which stops
    	            // the loop and leaves later grants in place.
    	            PrincipalEntry principalEntry = grantEntry.getGranteeEntry().getPrincipalEntries().get(0);
	                Integer type = securityMemberType(principalEntry);
	                if (removeAll || type != null) {
	                    revoke(principalEntry, grantEntry.getPermissionEntries());
	                }
	            }
    	    }
	    } catch (PolicyStoreException e) {
	        throw new CaptureException(e);
	    }
	}
	
	/**
	 * Classifies a principal entry from its type string or class name. Group-like types are tested
	 * first: WLS group, enterprise role, or LDAP role principal. User types follow: WLS user, JPS
	 * user, or LDAP user principal. A null type and any other type both raise CaptureException, so
	 * a successful call never returns null.
	 */
	public Integer securityMemberType(PrincipalEntry pe)
	    throws CaptureException
	{		
		String pt = pe.getType();
		Integer type = null;
		if (pt == null) { throw new CaptureException("The principal type is null"); }
		
		if (pt.equals("weblogic.security.principal.WLSGroupImpl")
		    || pt.equals(JpsPrincipalType.JPS_ENTERPRISE_ROLE.toString())
            || pe.getClassName().equals(LDRolePrincipal.class.getName())) {
		    type = SECURITY_TYPE_GROUP;
		} else if (pt.equals("weblogic.security.principal.WLSUserImpl") 
                || pt.equals(JpsPrincipalType.JPS_USER.toString())
                || pe.getClassName().equals(LDUserPrincipal.class.getName())) {
		    type = SECURITY_TYPE_USER;
		} else {
		    throw new CaptureException("Invalid principal type");
		}
		
		return type;
	}
	
	/**
	 * Any failure, including a null policyStore, is wrapped in CaptureException.
	 */
	protected boolean hasXmlPolicyStore() throws CaptureException {
	    try {
	        return policyStore.getPolicyStoreType().equals(PolicyStoreType.XML);
	    } catch (Throwable e) {
	        throw new CaptureException(e);
	    }
	}

    /**
     * Synchronized on the class so that only one thread at a time can query the platform and set
     * the cached value.
     */
    protected Boolean inJEEContainer()
        throws CaptureException
    {
        synchronized (CaptureOPSS.class) {
            if (inContainer == null)  {
                try {
                    // The platform factory is obtained before the static container query.
                    JpsPlatformFactory.getPlatformFactory();
                    inContainer = JpsPlatformFactory.inJEEContainer();
                } catch (JpsException e) {
                    throw new CaptureException(e);
                }
            }
        }
        return inContainer;
    }

	/**
	 * Splits a comma-joined action string without trimming: "create,read" gives [create, read],
	 * "read" gives [read], and "create, read" gives [create, " read"]. String.split drops trailing
	 * empty strings, so "read," gives [read]. A null argument throws NullPointerException, and the
	 * fixed-size result cannot be resized.
	 */
	public static List<String> toActionsList(String actions) {
		List<String> actionList = null;
		if (actions.contains(",")) {
			String[] actionArr = actions.split("\\,");
			actionList = Arrays.asList(actionArr);
		} else {
			actionList = Arrays.asList(new String[] { actions });
		}
		return actionList;
	}
	
	/**
	 * Duplicates are collapsed; for example, "read,read" gives {read}.
	 */
	public static Set<String> toActionsSet(String actions) { return new HashSet<String>(toActionsList(actions)); }
	
	/**
	 * Returns the names of the capture application roles granted to the named user, as the subject
	 * built by getUserSubject resolves them. A user who is not found is rethrown after a warning.
	 * Other identity or policy failures are only logged, and the list collected so far, usually
	 * empty, is returned.
	 */
	public List<String> loadUserRoles(String userName) throws EntityNotFoundException
	{
		List<String> returnList = new ArrayList<String>();
		
		try {
		    Subject aSubject = getUserSubject(userName);
	
		    Set<String> applications = new HashSet<String>();
	        applications.add(POLICY_NAME);
	        // Only roles of the "capture" application are requested.
	        Set<JpsApplicationRole> result = JpsAuth.getAllGrantedAppRoles(aSubject, applications);
	        Iterator<JpsApplicationRole> it = result.iterator();
	        while (it.hasNext()) {
	            JpsApplicationRole appRole = it.next();
	            returnList.add(appRole.getName());
	        }
		} catch (InvalidArgumentException e) {
			LOGGER.warning(e.getMessage());		    
        } catch (JpsException e) {
            LOGGER.warning(e.getMessage());         
        } catch (EntityNotFoundException e) {
            LOGGER.warning(e.getMessage()); 
            throw e;
        } catch (IDSException e) {
            LOGGER.warning(e.getMessage()); 
        }
		return returnList; 
	}
	
	/**
	 * Treats roleName as a WLS group and lists the capture application roles granted to it. Any
	 * policy store failure is logged as a warning and gives an empty list.
	 */
	public List<String> loadRoleRoles(String roleName)
    {
        List<String> returnList = new ArrayList<String>();
        
        try {
            ApplicationPolicy capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);  
            
            PrincipalEntry pe = new BasicPrincipalEntry("weblogic.security.principal.WLSGroupImpl",roleName);             
            List<AppRoleEntry> appRoles = capturePolicy.getAllGrantedAppRoleEntries(pe.getPrincipal());
            for (AppRoleEntry appRole : appRoles) {
                returnList.add(appRole.getName());
            }
            
        } catch (InvalidArgumentException e) {
            LOGGER.warning(e.getMessage());         
        } catch (PolicyObjectNotFoundException e) {
            LOGGER.warning(e.getMessage()); 
        } catch (PolicyStoreException e) {
            LOGGER.warning(e.getMessage()); 
        }
        return returnList; 
    }
	    
    /* With an XML policy store, this method adds the weblogic user
     * to the CaptureWorkspaceManager and CaptureUser application roles
     */
    public void initDefaultUser()
        throws IMException, InvalidArgumentException, PolicyObjectNotFoundException, 
                PolicyStoreException, PrivilegedActionException
    {
        // Tries up to 60 times, one second apart, which is roughly a one-minute wait, to read the
        // application policy; it returns null if every attempt fails.
        ApplicationPolicy capturePolicy = AccessController.doPrivileged(new PrivilegedExceptionAction<ApplicationPolicy>() {
            public ApplicationPolicy run() throws PolicyStoreException, PolicyObjectNotFoundException, IMException, PrivilegedActionException {
                //Get Policy Store
            	
            	ApplicationPolicy appPolicy = null;
            	
        		// retry up to 60 times, one second apart, until the application policy can be read
            	int count = 0;
        		while (count <= 59) 
        		{
        			System.out.println("Attempt: " + (count + 1) + " to get application policy " + POLICY_NAME);
        		    
	        		try 
	        		{
	        			//get the application policy..
	        			//
	        			appPolicy = policyStore.getApplicationPolicy(POLICY_NAME);
	        			
	        			//it didn't fail - success, so exit loop..
	        			//
	        			break;       			
	        		}
	        		catch (Exception e)
	        		{
	                	// The stack trace is printed only for the last failed attempt.
	                	if (count >= 59) { e.printStackTrace(); }
	
	                	// wait before retry
	                	try
	                	{
	            			// An interrupted sleep is logged and the loop carries on; the thread's
	            			// interrupt status is left cleared.
	            			Thread.sleep(1000); 
	            		}
	            		catch (InterruptedException f)
	            		{
	            			LOGGER.warning(f.getMessage());
	            		}
	        		}
	        		
	        		// increment the count after a failed attempt..
	        		//
	        		count++;
        		}
            	return appPolicy;
            }
        });
        
        // A null policy after all retries ends the method with a warning, with no exception.
        if (capturePolicy == null) {
            LOGGER.warning("Capture policy could not be acquired and default user could not be accessed.");
            return;
        }
                        
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            // The action is typed Object while run is declared to return Subject; it always
            // returns null.
            public Subject run() throws PolicyStoreException, PolicyObjectNotFoundException, IMException, PrivilegedActionException {
                //Add principal to role
                AppRoleEntry workspaceManagerRole = capturePolicy.getAppRoleManager().getAppRole("CaptureWorkspaceManager");
                // Both roles must already exist in the policy, since their names are read directly
                // from the returned entries.
                AppRoleEntry usersRole = capturePolicy.getAppRoleManager().getAppRole("CaptureUser");
                
                try {
        			if (hasXmlPolicyStore()) {
                		// The principal for the user "weblogic" is built locally and not looked up
                		// in the identity store.
                		Principal weblogicPrincipal = getPrincipalForUser("weblogic");

    					// Membership is checked before adding, so running this at every start does
    					// not add the user twice.
    					if (!capturePolicy.containsPrincipalAsMember(workspaceManagerRole.getName(), weblogicPrincipal)) {
    			            capturePolicy.addPrincipalToAppRole(weblogicPrincipal, workspaceManagerRole.getName());
    		            }
    					if (!capturePolicy.containsPrincipalAsMember(usersRole.getName(), weblogicPrincipal)) {
    			            capturePolicy.addPrincipalToAppRole(weblogicPrincipal, usersRole.getName());
    		            }
        			}
                } catch (CaptureException ce) {
                	// A failure to determine the store type is logged at FINEST and swallowed, so
                	// no roles are added in that case.
                	LOGGER.finest( ce.getMessage() );
                }
                return null;
            }
        });
    }

	 /**
	  * Pattern syntax and matching rules come entirely from WildCardStringFinder; a new finder is
	  * created for each call.
	  */
	 public static boolean wildCardMatch(String text, String pattern)
	 {
		 WildCardStringFinder finder = new WildCardStringFinder();
		 return finder.isStringMatching(text,pattern);
	 }
	 
	 /**
	  * Builds a Subject holding a WLS user principal for the named user, plus one WLS group
	  * principal for each group returned by getMemberOfGroups. Principals are filled from the
	  * identity store's name, guid and uniquename attributes. EntityNotFoundException from the
	  * search propagates to the caller; other search failures are printed and then thrown.
	  */
	 public Subject getUserSubject(String userName) throws JpsException, IDSException
	 {
		Subject subject = new Subject();
		JpsContextFactory ctxFact = JpsContextFactory.getContextFactory();
		JpsContext ctx = ctxFact.getContext();
		// Reassigns the shared identityService field on every call.
		identityService = (IdentityStoreService) ctx.getServiceInstance(IdentityStoreService.class);	
		IdentityDirectory id = identityService.getIdentityStore();
		UserManager uMgr = id.getUserManager();
		
		User user = null;
		
		try {
			ReadOptions readOpts = new ReadOptions();
			// The user is found by exact lookup on the "name" attribute.
			user = uMgr.searchUser("name", userName  , readOpts);
								
	        LOGGER.log(Level.FINEST, "user " + userName + " was found in the ID store");
            LOGGER.log(Level.FINEST, "user.name = " + ( String ) user.getAttributeValue( "name" ));
            LOGGER.log(Level.FINEST, "user.guid = " + ( String ) user.getAttributeValue( "guid" ));          
            LOGGER.log(Level.FINEST, "user.uniquename = " + ( String ) user.getAttributeValue( "uniquename" ));
           
		} catch (EntityNotFoundException e) {
			throw e;
		}
		catch (Exception e)
		{			
			System.out.println( e.getMessage() );
			e.printStackTrace();
			if (e instanceof IDSException) { throw (IDSException) e; }
			throw new JpsException(e.getMessage());
		}
		
	    // The principal factory builds user and group principals from the directory's name, guid
	    // and uniquename attributes.
	    WLSPrincipal principal = (WLSPrincipal) PrincipalFactory.getInstance().createWLSUser(
	            ( String ) user.getAttributeValue( "name" ), 
	            ( String ) user.getAttributeValue( "guid" ), 	            
	            ( String ) user.getAttributeValue( "uniquename" ) );
        
        subject.getPrincipals().add( principal );
        SearchOptions searchOpts = new SearchOptions();
		// Results are requested with a page size of 10; the loop below reads them with getNext for
		// as long as hasMore reports more.
		searchOpts.setPageSize( 10 );
		int nLevels = 0;
		ResultSet<Group> rs = user.getMemberOfGroups(nLevels, null, searchOpts);

		while (rs != null && rs.hasMore())
		{
			Group group = (Group)rs.getNext();
	        WLSPrincipal principal1 = (WLSPrincipal) PrincipalFactory.getInstance().createWLSGroup(
		            ( String ) group.getAttributeValue( "name" ), 
		            ( String ) group.getAttributeValue( "guid" ), 	            
		            ( String ) group.getAttributeValue( "uniquename" ) );
	        subject.getPrincipals().add( principal1 );
		}

		return subject;
	}
	
	/**
	 * Returns whatever the last init assigned, which is null if no init has succeeded.
	 */
	public PolicyStore getPolicyStore()
	{
		return policyStore;
	}	
	
	/**
	 * Waits for the capture policy using the same 60-attempt, one-second retry as initDefaultUser.
	 * It then grants the "view" task flow permission for each upgraded task flow to the
	 * CaptureWorkspaceManager application role. Grants that already exist are skipped at FINEST,
	 * so the method can run on every start.
	 */
	public void checkUpgradePermissions() 
	    throws CaptureException
	{
	    try {
            ApplicationPolicy appPolicy = AccessController.doPrivileged(new PrivilegedExceptionAction<ApplicationPolicy>() {
                public ApplicationPolicy run() throws PolicyStoreException, PolicyObjectNotFoundException, IMException, PrivilegedActionException {
                    ApplicationPolicy capturePolicy = null;
                    
                    int count = 0;
                    
                    while (count <= 59) {
                        System.out.println("CheckUpgradePermissions: Attempt: " + (count + 1) + " to get application policy " + POLICY_NAME);
                        
                        try {
                            capturePolicy = policyStore.getApplicationPolicy(POLICY_NAME);
                            break;                          
                        } catch (Exception e) {                     
                            if (count >= 59) { e.printStackTrace(); }

                            // wait before retry
                            try {
                                Thread.sleep(1000); 
                            } catch (InterruptedException f) {
                                LOGGER.warning(f.getMessage());
                            }
                        }
                        
                        count++;
                    }
                    
                    return capturePolicy;
                }
            });
            
            if (appPolicy == null) {
                LOGGER.warning("CheckUpgradePermissions: Capture policy could not be acquired and default user could not be accessed.");
                return;
            }
            
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Subject run() throws PolicyStoreException, PolicyObjectNotFoundException, IMException, PrivilegedActionException {
                    // The application role entry is used as a principal entry, and its principal
                    // becomes the grantee.
                    PrincipalEntry pe = appPolicy.getAppRoleManager().getAppRole("CaptureWorkspaceManager");
                    final ApplicationPolicy capturePolicy = appPolicy;
                    final Principal[] appRole = new Principal[] { pe.getPrincipal() };
                    
                    List<String> upgradedTaskFlows = getUpgradedTaskFlows();
                    
                    for (final String taskflow : upgradedTaskFlows) {
                        final Permission[] permissions = new Permission[] { new TaskFlowPermission(taskflow, "view") };
                        
                        try {
                            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                                public Object run() throws PolicyObjectAlreadyExistsException, PolicyStoreException {
                                    // Grants the single view permission to the role principal,
                                    // with no code source.
                                    capturePolicy.grant(appRole, null, permissions);
                                    return null;
                                }
                            });
                        } catch (PrivilegedActionException e) {
                            Exception internalException = e.getException(); 
                            if (internalException instanceof PolicyObjectAlreadyExistsException) {
                                //Permission already exists
                                LOGGER.log(Level.FINEST, e.getMessage(), e);
                            } else {
                                LOGGER.log(Level.SEVERE, "Failed to grant permissions for " + taskflow + " to app role " + "CaptureWorkspaceManager");
                                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                                // Rethrowing here leaves run, so the outer doPrivileged wraps the
                                // error and the method reports it as a CaptureException; later
                                // task flows are not processed.
                                throw (PolicyStoreException) internalException;
                            }
                        }catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Failed to grant permissions for " + taskflow + " to app role " + "CaptureWorkspaceManager");
                            LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            throw new CaptureException(e);
        }
	}
	
	/**
	 * Each entry is a task flow document path, followed by "#" and the task flow definition id
	 * within it.
	 */
	private List<String> getUpgradedTaskFlows() {
	    List<String> taskflows = new ArrayList<String>();
	    
	    taskflows.add("/WEB-INF/dc-edit-commit-docs-tfdef.xml#dc-edit-commit-docs-tfdef");
	    taskflows.add("/WEB-INF/dc-view-xsltransformationjob.xml#dc-view-xsltransformationjob");
	    taskflows.add("/WEB-INF/dc-edit-xsltransformationjob.xml#dc-edit-xsltransformationjob");
	    
	    return taskflows;
	}
	
	/**
	 * Callback handler that answers every IdentityCallback with the user name it was built with.
	 */
	private static class AssertionCallbackHandler implements CallbackHandler 
	{
	
		// name of the user for which we will fetch the identity
		private String mName = null;
	
		/** 
		 * constructor that takes in the name of the user to be asserted as the argument.
		 * 
		 * @param name the name of the user to assert
		 */
		public AssertionCallbackHandler(String name) 
		{
			mName = name;
		}
	
		/**
		 * Sets the user name on every IdentityCallback passed in.
		 *
		 * @param callbacks the array of callbacks
		 */
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException 
		{
			// Callbacks of other types are skipped silently, without raising
			// UnsupportedCallbackException.
			for (int i = 0; i < callbacks.length; i++) 
			{
				if (callbacks[i] instanceof IdentityCallback) 
				{
					IdentityCallback idcb = (IdentityCallback)callbacks[i];
					
					// set the user name
					idcb.setIdentity(mName); 
				}			
			}
		}
	}
}
