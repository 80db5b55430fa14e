/*
 * Exposes a stateless EJB facade that capture clients call to create, lock, load and delete
 * batches, items, documents and pages, to manage capture profiles, and to define and run database
 * searches. Most methods hand their arguments straight to one of four injected manager beans.
 * Profile creation, cloning and deletion also keep a matching CaptureObject resource in the OPSS
 * policy store. Database-search and schema calls first pass through requireWorkspaceAccess, which
 * weighs the administrative remote caller check, the workspace manager role, workspace grants and
 * granted active profiles; on denial it logs the caller and the public operation before throwing.
 * Workspace and profile listings are driven by the current user's OPSS grants and are logged at
 * INFO with the caller's principal name.
 */
package oracle.oddc.session;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.jws.WebParam;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.data.DBSearchResults;
import oracle.odc.data.SessionInfo;
import oracle.odc.dbsearchmanager.DBSearchManagerSession;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.security.AdministrativeAccessUtil;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.DBUtil;
import oracle.odc.util.logger.LoggerUtil;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.oddc.data.Profile;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.util.SubjectUtil;

/**
 * Batch, item, document and lock methods pass their batch lock IDs and entities to the batch
 * manager as given, while the database-search and schema methods run the private access and JNDI
 * validation helpers before delegating.
 */
@Stateless(name="ODDCSessionBean",
           mappedName="ODDCSessionBean",
           description="Session Bean for Document Capture Clients")
public class ODDCSessionBean implements ODDCSession, ODDCSessionRemote {

    /**
     * Shared logger for the INFO listing lines and the WARNING written on every denied access.
     */
    private static final Logger LOGGER = LoggerUtil.CORE_LOGGER;
    /**
     * Joins an id and a name in log entries, e.g. workspace w1 named Accounts is logged as
     * "w1=::=Accounts".
     */
    private static final String LOG_FIELD_SEPARATOR = "=::=";
    /**
     * Supplies the display text for the key metric event in createBatch; it is loaded at class
     * initialisation, so a missing bundle makes the class fail to load.
     */
    private static final ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    /**
     * The only key read from this bundle is the access-denied message used by
     * throwAccessViolation.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");
    private static final String DMS_BASE = "/DC";
    /**
     * Combined with DMS_BASE this yields the noun path "/DC/Core/KeyMetrics".
     */
    private static final String DMS_KEY_BASE = DMS_BASE + "/Core/KeyMetrics";
    private static final String DC_KEY_METRICS = "DC_KeyMetrics";

    /**
     * Product key passed with the Profile class name on every profile lookup, listing and creation
     * here, so all of them must use the same value to see the same profiles.
     */
    public static final String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c79";  
    /**
     * Process identifier passed when creating, locking and deleting batches.
     */
    public static final String PROCESS_ID = "CLIENT";  
    /**
     * Role checked both for the captureAdmin flag in getUserSessionInfo and for write and
     * privileged access in requireWorkspaceAccess.
     */
    public static final String ROLE_MANAGER = "CaptureWorkspaceManager";

    /**
     * Stores, loads and deletes profiles as capture objects.
     */
    @EJB
    private CaptureObjectManagerSession       coms;

    @EJB
    private BatchManagerSession            batchManagerSession;

    /**
     * Used for workspace lookups, index definitions, document types and deleting extension
     * profiles.
     */
    @EJB
    private WorkspaceManagerSession      wsms;
    
    /**
     * Holds the database search definitions, their fields, schema browsing and search execution.
     */
    @EJB
    private DBSearchManagerSession       dbsms;

    /**
     * Provides the caller principal for logging and session info, and is handed to the
     * administrative remote caller check.
     */
    @Resource
    private SessionContext               sessionContext;


    /**
     * Resolves the profile's batch prefix, creates the batch with retries, then records one
     * totalClientBatches DMS event; the event fires only after a create succeeds.
     */
    @Override
    public BatchLockEntity createBatch(String workstationID, String profileID, String workspaceID, String batchName)
        throws BatchLockException, CaptureException {

        String prefix = "";

        // A null profile leaves the prefix empty; a failing lookup throws from findProfileByID
        // before any creation attempt.
        Profile profile = findProfileByID(profileID);
        if (profile != null) {
            prefix = profile.getBatchPrefix();
        }
        
        BatchLockEntity ble = null;
        int retries = 0;

        //
        // Retry batch creation immediately on failure; give up after 19
        // failed attempts.
        //
        while (true) {

            try {

                ble = batchManagerSession.createBatch(PROCESS_ID, workstationID, profileID, prefix, workspaceID, batchName);
                break;

            }
            catch (Throwable t) {
                // Pre-increment makes the first failure set retries to 1 and the 19th set it to 19
                // and throw, so creation is attempted 19 times in all and only the last Throwable
                // is kept as the cause; a BatchLockException is retried as well and ends wrapped
                // in CaptureException.
                if (++retries >= 19) {
                    throw new CaptureException(t);
                }
            }

        }

        // Noun and Event are created on every call; the event description comes from the DMS
        // literal bundle.
        Noun metrics = Noun.create(DMS_KEY_BASE, DC_KEY_METRICS);
        Event clientBatchesKeyMetric = Event.create(metrics, "totalClientBatches", DMS_LITERALS.getString("KEY_TOTAL_CLIENT_BATCHES"));
        clientBatchesKeyMetric.deriveMetric(511);
        // Records exactly one occurrence per created batch.
        clientBatchesKeyMetric.occurred();
        
        return ble;

    }


    /**
     * Reads the stored profile entity by product key, class name and id only to get its batch
     * prefix; any Throwable from lookup, conversion or naming becomes CaptureException.
     */
    @Override
    public String createBatchName(String profileID) throws CaptureException {

        try {

            CaptureObjectEntity coe = coms.findCaptureObjectEntityByID(PRODUCT_ID, Profile.class.getName(), profileID);
            Profile profile = (Profile)CaptureObjectEntity.captureEntityToObject(coe);
            return this.batchManagerSession.createBatchName(profileID, profile.getBatchPrefix());

        }
        catch (Throwable t) {
            throw new CaptureException(t);
        }

    }

    @Override
    public BatchItemEntity createItem(String batchLockID) throws BatchLockException, CaptureException {

        BatchItemEntity itemEntity = null;
        // Lock IDs here and in the other batch mutations come from createBatch or lockBatch, not
        // batch IDs.
        itemEntity = this.batchManagerSession.createBatchItem(batchLockID);
        return itemEntity;

    }

    @Override
    public void deleteBatch(String batchLockID) throws BatchLockException, CaptureException {

        this.batchManagerSession.deleteBatch(batchLockID);

    }

    @Override
    public void deleteBatchItem(String batchLockID, String itemID) throws BatchLockException, CaptureException {

        this.batchManagerSession.deleteBatchItem(batchLockID, itemID);

    }

    @Override
    public void deleteDocument(String batchLockID, String documentID) throws BatchLockException, CaptureException {

        this.batchManagerSession.deleteDocument(batchLockID, documentID);

    }

    /**
     * Runs three steps in order: delete the stored object, remove its policy resource, then delete
     * extension profiles.
     */
    @Override
    public void deleteProfile(String profileID) throws CaptureException {

        // An exception from this call propagates unwrapped and the policy and extension steps do
        // not run.
        this.coms.deleteCaptureObjectEntityByID(profileID);
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        
        try {
            
            // If this throws, the stored profile object is already gone and the extension profiles
            // are left in place.
            opss.deleteCaptureResource(
                    "CaptureObject",
                    profileID, 
                    true    
            );

        }
        catch (Throwable e) {
            throw new CaptureException(e);
        }
        	
        //
        // Delete any Extension Profiles for this Profile
        //
        this.wsms.deleteExtensionProfiles(profileID);

    }

    @Override
    public BatchEntity findBatchByID(String id) throws CaptureException {

        return this.batchManagerSession.findBatchByID(id);

    }

    /**
     * Casts whatever the capture object manager loads to Profile, so an id of some other object
     * type fails with ClassCastException, which is wrapped like any other Exception; a null load
     * result is returned as null.
     */
    @Override
    public Profile findProfileByID(String id) throws CaptureException {

        Profile profile = null;

        try {
            profile = (Profile) coms.loadCaptureObject(id);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new CaptureException(ex);
        }

        return profile;

    }

    @Override
    public Collection<BatchItemEntity> loadBatchItems(String batchID) throws CaptureException {

        return this.batchManagerSession.loadBatchItems(batchID);

    }

    @Override
    public List<BatchEntity> loadBatches(String workspaceID, Integer maxBatches,
            Integer stateFlag) throws CaptureException {

        return this.batchManagerSession.loadBatches(workspaceID, maxBatches, stateFlag);

    }

    @Override
    public List<BatchEntity> loadBatchesByUser(String workspaceID, Integer maxBatches,
            Integer stateFlag) throws CaptureException {

        return this.batchManagerSession.loadBatchesByUser(workspaceID, maxBatches, stateFlag);

    }

    @Override
    public List<BatchEntity> loadBatchesByUserAndWorkstation(String workspaceID, String workstationID,
            Integer maxBatches, Integer stateFlag) throws CaptureException {

        return this.batchManagerSession.loadBatchesByUserAndWorkstation(workspaceID, workstationID,
                maxBatches, stateFlag);

    }

    @Override
    public List<DBSearchFieldEntity> loadDBSearchFields(String searchID) throws CaptureException {

        // The id-based check loads the search profile to find its workspace before any field is
        // read.
        requireDBSearchAccess(searchID, "read");
        return this.dbsms.loadDBSearchFields(searchID);

    }

    @Override
    public DBSearchEntity loadDBSearchProfile(String searchID) throws CaptureException {

        // Loaded before the check because the check needs the entity's workspace; a missing search
        // is denied rather than returned as null.
        DBSearchEntity search = this.dbsms.loadDBSearchProfile(searchID);
        requireDBSearchAccess(search, "read");
        return search;

    }

    @Override
    public List<DBSearchEntity> loadDBSearchProfiles(String workspaceID) throws CaptureException {

        // Read access on the workspace suffices; a non-manager passes with a workspace read grant
        // or an active granted profile in it.
        requireWorkspaceAccess(workspaceID, "read", false);
        return this.dbsms.loadDBSearchProfiles(workspaceID);

    }

    @Override
    public List<DocumentPageEntity> loadDocumentPages(String documentID) throws CaptureException {

        return this.batchManagerSession.loadDocumentPages(documentID);

    }

    @Override
    public List<DocumentEntity> loadDocuments(String batchID) throws CaptureException {

        return this.batchManagerSession.loadDocuments(batchID);

    }

    @Override
    public List<CaptureWorkspaceEntity> loadWorkspaces() throws CaptureException {

        // Combines granted workspaces with those reached through granted active profiles, and logs
        // each as id=::=name.
        List<CaptureWorkspaceEntity> workspaces = loadVisibleWorkspacesForClient();
        List<String> workspaceNames = new ArrayList<String>();
        for (CaptureWorkspaceEntity workspace : workspaces) {
            workspaceNames.add(workspace.getWorkspaceID() + LOG_FIELD_SEPARATOR + workspace.getWorkspaceName());
        }
        LOGGER.log(Level.INFO, "ODDC loadWorkspaces principal=[{0}] returnedWorkspaces=[{1}]",
                new Object[] { getCallerPrincipalName(), workspaceNames });
        return workspaces;

    }

    @Override
    public CaptureWorkspaceEntity loadWorkspace(String workspaceID) throws CaptureException {

        // Returns the workspace manager's result unchanged, null included, after logging it as
        // id=::=name or the word null.
        CaptureWorkspaceEntity workspace = this.wsms.loadWorkspace(workspaceID);
        LOGGER.log(Level.INFO,
                "ODDC loadWorkspace principal=[{0}] requestedWorkspaceID=[{1}] returnedWorkspace=[{2}]",
                new Object[] {
                        getCallerPrincipalName(),
                        workspaceID,
                        workspace == null ? "null" : workspace.getWorkspaceID() + LOG_FIELD_SEPARATOR
                                + workspace.getWorkspaceName() });
        return workspace;

    }

    @Override
    public List<IndexDefinitionEntity> loadIndexDefinitions(String workspaceID) throws CaptureException {

        return this.wsms.loadIndexDefinitions(workspaceID);

    }

    @Override
    public List<BatchLockEntity> loadLockedBatchesByComputerName(String computerName) throws CaptureException {

        // The computer name is passed on as the workstation id.
        return this.batchManagerSession.loadLockedBatchesByWorkstation(computerName);

    }

    @Override
    public List<BatchLockEntity> loadLockedBatchesByUser() throws CaptureException {

        return this.batchManagerSession.loadLockedBatchesByUser();

    }

    @Override
    public List<BatchLockEntity> loadLockedBatchesByUserAndComputerName(String computerName)
        throws CaptureException {

        return this.batchManagerSession.loadLockedBatchesByUserAndWorkstation(computerName);

    }

    @Override
    public List<BatchEntity> loadSelectedBatches(List<String> batchIDs) throws CaptureException {

        return this.batchManagerSession.loadSelectedBatches(batchIDs);

    }

    @Override
    public List<String> loadProfileDescriptors() throws CaptureException {

        // Builds descriptors "profileID|profileName|workspaceName" for stored profiles whose
        // workspace name matches a workspace the manager lists.
        ArrayList<String> userProfiles = new ArrayList<String>();
        
        // Uses only the workspace manager's list, not the profile-derived workspaces that
        // loadWorkspaces adds.
        List<CaptureWorkspaceEntity> workspaces = wsms.loadWorkspaces();
        List<String> workspaceNames = new ArrayList<String>();
        for (CaptureWorkspaceEntity workspace : workspaces) {
            workspaceNames.add(workspace.getWorkspaceID() + LOG_FIELD_SEPARATOR + workspace.getWorkspaceName());
        }
        // Loads every profile entity under the product key; grants and active status are not
        // consulted in this method.
        List<CaptureObjectEntity> entities = coms.loadCaptureObjectEntities(PRODUCT_ID, Profile.class.getName());
        LOGGER.log(Level.INFO,
                "ODDC loadProfileDescriptors principal=[{0}] visibleWorkspaces=[{1}] configuredProfileEntityCount=[{2}]",
                new Object[] { getCallerPrincipalName(), workspaceNames, entities.size() });

        for (CaptureObjectEntity entity : entities) {
            try {

                Profile profile = (Profile)CaptureObjectEntity.captureEntityToObject(entity);

                for (CaptureWorkspaceEntity fc : workspaces) {

                    // Matching is by workspace name, not id: a profile p1 named Invoices in
                    // workspace AP yields "p1|Invoices|AP" when a listed workspace is named AP,
                    // and the break keeps each profile to one descriptor even if names repeat.
                    if (fc.getWorkspaceName().equals(profile.getWorkspaceName())) {
                        // Include workspace name in the descriptor
                        userProfiles.add(profile.getProfileID() + "|" +
                            profile.getProfileName() + "|" + profile.getWorkspaceName());
                        break;
                    }

                }
            } catch (Throwable t) {
                // One entity that fails to convert aborts the whole call.
                throw new CaptureException(t);
            }
        }

        LOGGER.log(Level.INFO,
                "ODDC loadProfileDescriptors principal=[{0}] returnedProfileDescriptors=[{1}]",
                new Object[] { getCallerPrincipalName(), userProfiles });
        return userProfiles;

    }

    @Override
    public List<Profile> loadProfiles() throws CaptureException {

        // Resource names of granted CaptureObject grants are used directly as profile ids.
        List<String> resourceList = loadGrantedObjectResourceIDs();
        LOGGER.log(Level.INFO, "ODDC loadProfiles principal=[{0}] grantedObjectResourceCount=[{1}] targetObjectIDs=[{2}]",
                new Object[] { getCallerPrincipalName(), resourceList.size(), resourceList });
        // Returns a fresh empty list without asking the capture object manager when no grants
        // exist.
        if (resourceList.isEmpty()) {
            LOGGER.log(Level.INFO, "ODDC loadProfiles principal=[{0}] no profile object grants were found",
                    new Object[] { getCallerPrincipalName() });
            return new ArrayList<Profile>();
        }

        // Only profiles whose status is true remain.
        List<Profile> userProfiles = loadGrantedActiveProfiles(resourceList);
        List<String> loadedProfiles = new ArrayList<String>();
        for (Profile profile : userProfiles) {
            loadedProfiles.add(profile.getProfileID() + LOG_FIELD_SEPARATOR + profile.getWorkspaceID()
                    + LOG_FIELD_SEPARATOR + profile.getProfileName());
        }
        LOGGER.log(Level.INFO, "ODDC loadProfiles principal=[{0}] loadedActiveProfiles=[{1}]",
                new Object[] { getCallerPrincipalName(), loadedProfiles });
        return userProfiles;

    }

    /**
     * Never throws, because it runs inside logging and access-denial paths; a null context, a null
     * or blank name, or any Throwable all give "unknown".
     */
    private String getCallerPrincipalName() {
        if (sessionContext == null) {
            return "unknown";
        }
        try {
            Principal principal = sessionContext.getCallerPrincipal();
            if (principal == null || principal.getName() == null || principal.getName().trim().length() == 0) {
                return "unknown";
            }
            return principal.getName();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * Example: granted workspaces w1 and w2 plus active profiles in w2 and w3 give w1, w2, w3,
     * with only w3 loaded separately.
     */
    protected List<CaptureWorkspaceEntity> loadVisibleWorkspacesForClient() throws CaptureException {
        List<CaptureWorkspaceEntity> grantedWorkspaces = wsms.loadWorkspaces();
        Map<String, CaptureWorkspaceEntity> visibleWorkspaces = new LinkedHashMap<String, CaptureWorkspaceEntity>();
        for (CaptureWorkspaceEntity workspace : grantedWorkspaces) {
            if (workspace != null && workspace.getWorkspaceID() != null) {
                // Keyed by id so duplicates collapse; LinkedHashMap keeps first-seen order, and a
                // repeated id replaces the value while keeping its position.
                visibleWorkspaces.put(workspace.getWorkspaceID(), workspace);
            }
        }
        for (Profile profile : loadGrantedActiveProfiles()) {
            String workspaceID = profile.getWorkspaceID();
            // Blank profile workspace ids are skipped, as are ids for which the workspace manager
            // returns null.
            if (workspaceID != null && workspaceID.length() != 0 && !visibleWorkspaces.containsKey(workspaceID)) {
                CaptureWorkspaceEntity workspace = wsms.loadWorkspace(workspaceID);
                if (workspace != null) {
                    visibleWorkspaces.put(workspaceID, workspace);
                }
            }
        }
        return new ArrayList<CaptureWorkspaceEntity>(visibleWorkspaces.values());
    }

    /**
     * Shared by loadVisibleWorkspacesForClient and the read fallback in requireWorkspaceAccess, so
     * each call reads the grants from OPSS again.
     */
    protected List<Profile> loadGrantedActiveProfiles() throws CaptureException {
        return loadGrantedActiveProfiles(loadGrantedObjectResourceIDs());
    }

    /**
     * Loads profiles for the granted ids and removes inactive ones from that list in place; an
     * empty id list yields an empty list without calling the capture object manager.
     */
    private List<Profile> loadGrantedActiveProfiles(List<String> resourceList) throws CaptureException {
        List<Profile> userProfiles = new ArrayList<Profile>();
        try {
            if (!resourceList.isEmpty()) {
                userProfiles = coms.loadWorkspaceObjectsByID(resourceList);
                Iterator<Profile> itr = userProfiles.iterator();
                while (itr.hasNext()) {
                    Profile profile = itr.next();
                    if (!profile.getProfileStatus()) {
                        itr.remove();
                    }
                }
            }
            return userProfiles;
        } catch (CaptureException e) {
            // Logs, then wraps again, so the caller gets a CaptureException whose cause is the
            // manager's exception.
            LOGGER.log(Level.SEVERE, "Error loading profiles for current user.", e);
            throw new CaptureException(e);
        }
    }

    /**
     * Collects the names of every CaptureObject resource granted to the current user, passing null
     * as the resource filter; only the two policy store exceptions are logged and wrapped, other
     * runtime failures propagate as they are.
     */
    private List<String> loadGrantedObjectResourceIDs() throws CaptureException {
        try {
            CaptureOPSS opss = CaptureOPSS.getInstance();
            Set<ResourceActionsEntry> resources = opss.findCurrentUserGrantedResources("CaptureObject", null);
            List<String> resourceList = new ArrayList<String>();
            for (ResourceActionsEntry rae : resources) {
                // Entries without a resource entry or name are skipped rather than failing the
                // listing.
                if (rae.getResourceEntry() != null && rae.getResourceEntry().getName() != null) {
                    resourceList.add(rae.getResourceEntry().getName());
                }
            }
            return resourceList;
        }
        catch (PolicyObjectNotFoundException e) {
            LOGGER.log(Level.SEVERE, "Error loading object grants for current user.", e);
            throw new CaptureException(e);
        }
        catch (PolicyStoreException e) {
            LOGGER.log(Level.SEVERE, "Error loading object grants for current user.", e);
            throw new CaptureException(e);
        }
    }

    @Override
    public BatchLockEntity lockBatch(String batchID, String computerName)
        throws BatchLockException, CaptureException {

        // Uses the same PROCESS_ID as createBatch and deleteBatches.
        return this.batchManagerSession.lockBatch(PROCESS_ID, batchID, computerName);

    }

    @Override
    public void persistBatch(String batchLockID, BatchEntity be)
        throws BatchLockException, CaptureException {

        this.batchManagerSession.persistBatch(batchLockID, be);

    }

    @Override
    public BatchItemEntity persistBatchItem(String batchLockID, BatchItemEntity entity)
        throws BatchLockException, CaptureException {

        return this.batchManagerSession.persistBatchItem(batchLockID, entity);

    }

    @Override
    public void unlinkDocumentPage(String batchLockID, String documentPageID)
        throws BatchLockException, CaptureException {

        this.batchManagerSession.unlinkDocumentPage(batchLockID, documentPageID);

    }

    @Override
    public DBSearchEntity persistDBSearchProfile(DBSearchEntity entity, String workspaceID)
        throws CaptureException {

        requireWorkspaceAccess(workspaceID, "update", false);
        // A null search id means a new search, so only the target workspace is checked; for an
        // existing search stored in w1 and saved with workspaceID w2, the caller needs update on
        // both w2 and w1.
        DBSearchEntity stored =
            entity.getSearchID() == null ? null : this.dbsms.loadDBSearchProfile(entity.getSearchID());
        if (stored != null) {
            requireDBSearchAccess(stored, "update");
        }
        return this.dbsms.persistDBSearchProfile(entity, workspaceID);

    }

    @Override
    public void deleteDBSearchEntity(String id) throws CaptureException {

        // Deletion needs the delete action on the search's workspace; a missing search is denied,
        // not ignored.
        requireDBSearchAccess(id, "delete");
        this.dbsms.deleteDBSearchProfile(id);

    }

    @Override
    public List<String> loadDBSchemas(String jndiSource) throws CaptureException {

        // The privilege check comes first, so an unprivileged caller is denied before any JNDI
        // validation error could be reported.
        requirePrivilegedCaller();
        validateJDBCSource(jndiSource);
        return this.dbsms.loadDBSchemas(jndiSource);

    }

    @Override
    public List<String> loadDBTableFields(String jndiSource, String schema, String table)
        throws CaptureException {

        requirePrivilegedCaller();
        validateJDBCSource(jndiSource);
        return this.dbsms.loadDBTableFields(jndiSource, schema, table);

    }

    @Override
    public List<String> loadDBTables(String jndiSource, String schemaName)
        throws CaptureException {

        requirePrivilegedCaller();
        validateJDBCSource(jndiSource);
        return this.dbsms.loadDBTables(jndiSource, schemaName);

    }

    @Override
    public void persistDocument(String batchLockID, DocumentEntity document)
        throws CaptureException {

        // The caller's document object is changed in place, so it reaches the batch manager with
        // commit results set to null whatever the client sent.
        document.setCommitResults(null);
        this.batchManagerSession.persistDocument(batchLockID, document);

    }

    @Override
    public void createDBSearchField(DBSearchFieldEntity field, String dbSearchID) throws CaptureException {

        // Creating search or return fields needs update on the owning search's workspace.
        requireDBSearchAccess(dbSearchID, "update");
        this.dbsms.createDBSearchField(field, dbSearchID);

    }

    @Override
    public void createDBReturnField(DBReturnFieldEntity field, String dbSearchID, @WebParam(name="dbSearchFieldName") String dbSearchFieldName) throws CaptureException {

        requireDBSearchAccess(dbSearchID, "update");
        this.dbsms.createDBReturnField(field, dbSearchID, dbSearchFieldName);

    }

    @Override
    public String createDBSearchProfile(DBSearchEntity search, String workspaceID) throws CaptureException {

        // Checks create on the target workspace, then the connection's JNDI name; only the new
        // search id is returned to the client.
        requireWorkspaceAccess(workspaceID, "create", false);
        validateDBSearchConnection(search);
        return this.dbsms.createDBSearchProfile(search, workspaceID).getSearchID();

    }

    @Override
    public List<DBReturnFieldEntity> loadDBReturnFields(String searchID, String searchFieldName) throws CaptureException {

        requireDBSearchAccess(searchID, "read");
        return this.dbsms.loadDBReturnFields(searchID, searchFieldName);

    }

    @Override
    public void deleteDBSearchField(String searchID, String fieldName) throws CaptureException {

        requireDBSearchAccess(searchID, "update");
        this.dbsms.deleteDBSearchField(searchID, fieldName);

    }

    @Override
    public void deleteDBReturnField(String searchID, String searchFieldName, String returnFieldName) throws CaptureException {

        requireDBSearchAccess(searchID, "update");
        this.dbsms.deleteDBReturnField(searchID, searchFieldName, returnFieldName);

    }

    @Override
    public DBSearchFieldEntity persistDBSearchField(DBSearchFieldEntity entity, String dbSearchID) throws CaptureException {

        requireDBSearchAccess(dbSearchID, "update");
        return this.dbsms.persistDBSearchField(entity, dbSearchID);

    }

    @Override
    public DBReturnFieldEntity persistDBReturnField(DBReturnFieldEntity entity, String dbSearchID, String dbSearchFieldName) throws CaptureException {

        requireDBSearchAccess(dbSearchID, "update");
        return this.dbsms.persistDBReturnField(entity, dbSearchID, dbSearchFieldName);

    }

    @Override
    public DBSearchResults execDBSearch(String searchID, String fieldID, String value, Boolean exactMatch, String primarySortField, Integer primarySortOrder, String secondarySortField, Integer secondarySortOrder, Integer maxRows) throws CaptureException {
    	
        // Running a search needs only read on its workspace, so a non-manager with a workspace
        // read grant or an active profile there may execute it.
        requireDBSearchAccess(searchID, "read");
        return this.dbsms.execDBSearch(searchID, fieldID, value, exactMatch, primarySortField, primarySortOrder, secondarySortField, secondarySortOrder, maxRows);
    	
    }
    
    @Override
    public void testLock(String batchLockID) throws BatchLockException, CaptureException {

        this.batchManagerSession.testLock(batchLockID);

    }

    @Override
    public SessionInfo getUserSessionInfo() throws CaptureException {

        try {
            SessionInfo info = new SessionInfo();
            Principal userInfo = sessionContext.getCallerPrincipal();
            info.setPrincipalName(userInfo.getName());

            // Null when the system property is not set.
            info.setSystemID(System.getProperty("oracle.odc.systemid"));
	    // The flag is only ever set to true here, and only for holders of the manager role.
	    if (CaptureOPSS.getInstance().isSubjectInRole(oracle.security.jps.util.SubjectUtil.getCurrentSubject(), ROLE_MANAGER) ) { 
	        info.setCaptureAdmin(true);
	    }
            // Example: "30" gives 30, blank or unset leaves the value unset, and "abc" throws
            // NumberFormatException, which the catch turns into CaptureException.
            final String daysToRetainBatches = System.getProperty("oracle.odc.days_to_retain_batches");
            if (daysToRetainBatches != null && !daysToRetainBatches.trim().isEmpty()) {
                info.setDaysToRetainBatches(Integer.parseInt(daysToRetainBatches));
            }

            return info;
        }
        catch (Throwable t) {
            throw new CaptureException(t);
        }

    }

    @Override
    public List<String> deleteBatches(String computerName, List<String> batches) throws CaptureException {

        // Deletes under PROCESS_ID and the computer name and returns the batch manager's result
        // list.
        return this.batchManagerSession.deleteBatches(PROCESS_ID, computerName, batches);

    }

    @Override
    public List<DocumentTypeEntity> loadDocumentTypes(String workspaceID) throws CaptureException {

        // Document type text follows the server's default locale, not the client's.
        return this.wsms.loadDocumentTypes(workspaceID, Locale.getDefault());

    }

    @Override
    public List<IndexDefinitionEntity> loadDocumentTypeIndexDefinitions(String workspaceID, String documentTypeID) throws CaptureException {

        return this.wsms.loadDocumentTypeIndexDefinitions(workspaceID, documentTypeID);

    }


    @Override
    public Profile createProfile(String workspaceID, String profileName, String profileDescription) throws CaptureException {

        Profile profile = new Profile();
        
        try {

            // Loaded to fail early on an unknown workspace and to copy its name; the
            // CaptureException thrown here is caught below and wrapped a second time.
            CaptureWorkspaceEntity cwe = this.wsms.loadWorkspace(workspaceID);
            if (cwe == null) {
                throw new CaptureException("Failed to locate workspace");
            }

            // A random UUID becomes both the stored object id and the policy resource id.
            profile.setProfileID(UUID.randomUUID().toString());
            profile.setWorkspaceID(workspaceID);
            profile.setProfileName(profileName);
            profile.setProfileDesc(profileDescription);
            profile.setWorkspaceName(cwe.getWorkspaceName());

            // The copy returned by the manager replaces the local one, and the update that follows
            // writes that copy back under the same id.
            profile = this.coms.createWorkspaceObject(
                    profile.getWorkspaceID(),
                    PRODUCT_ID,
                    profile.getProfileID(),
                    profile);

            this.coms.updateWorkspaceObject(profile.getProfileID(), profile);

            CaptureOPSS opss = CaptureOPSS.getInstance();

            // Registers the profile id as a CaptureObject resource, which
            // loadGrantedObjectResourceIDs later reads back as profile ids; if this throws, the
            // profile object already exists.
            opss.createCaptureResource(
                null, // resourceContext
                profile.getProfileID(),
                profile.getProfileName(),
                profile.getProfileDesc(),
                "CaptureObject"
            );

            return profile;

        }
        catch (Throwable t) {
            throw new CaptureException(t);
        }

    }

    @Override
    public Profile cloneProfile(String sourceID, String profileName, String profileDescription)
        throws CaptureException {

        try {

            CaptureObjectEntity profileEntity = coms.findCaptureObjectEntityByID(PRODUCT_ID, Profile.class.getName(), sourceID);

            // Everything except id, name and description, including workspace id and workspace
            // name, carries over from the source profile.
            Profile sourceProfile = (Profile)CaptureObjectEntity.captureEntityToObject(profileEntity);

            // the freshly loaded source profile becomes the new profile; reset its properties
            Profile newProfile = sourceProfile;
            newProfile.setProfileID(UUID.randomUUID().toString());
            newProfile.setProfileName(profileName);
            newProfile.setProfileDesc(profileDescription);

            // Unlike createProfile by workspace id, no update follows this create.
            Profile profile = coms.createWorkspaceObject(
                    newProfile.getWorkspaceID(),
                    PRODUCT_ID,
                    newProfile.getProfileID(),
                    newProfile);


            CaptureOPSS opss = CaptureOPSS.getInstance();

            opss.createCaptureResource(
                null, // resourceContext
                profile.getProfileID(),
                profile.getProfileName(),
                profile.getProfileDesc(),
                "CaptureObject"
            );

            return profile;

        }
        catch (Throwable t) {
            throw new CaptureException(t);
        }

    }


    @Override
    public Profile createProfile(Profile profile) throws CaptureException {

        try {

            // find and set a fresh copy of the workspace
            CaptureWorkspaceEntity cwe = this.wsms.loadWorkspace(profile.getWorkspaceID());
            if (cwe == null) {
                throw new CaptureException("Failed to locate workspace");
            }

            // for new profiles, overwrite anything in profile id and assign a new uuid
            profile.setProfileID(UUID.randomUUID().toString());
            // Any profile id the client sent is replaced, and the workspace name is taken from the
            // freshly loaded workspace rather than from the client.
            profile.setWorkspaceName(cwe.getWorkspaceName());

            profile = this.coms.createWorkspaceObject(
                    profile.getWorkspaceID(),
                    PRODUCT_ID,
                    profile.getProfileID(),
                    profile);

            CaptureOPSS opss = CaptureOPSS.getInstance();

            opss.createCaptureResource(
                null, // resourceContext
                profile.getProfileID(),
                profile.getProfileName(),
                profile.getProfileDesc(),
                "CaptureObject"
            );

            return profile;

        }
        catch (Throwable t) {
            throw new CaptureException(t);
        }

    }

    @Override
    public void updateProfile(Profile profile) throws CaptureException {


        try {

            // Writes over the stored object with the profile's own id; the policy store resource
            // created with the profile is not touched.
            this.coms.updateWorkspaceObject(profile.getProfileID(), profile);

        }
        catch (CaptureException ex) {
            throw ex;
        }

    }


    @Override
    public List<Profile> loadWorkspaceProfiles(String workspaceID) throws CaptureException {

        try {

            // Lists every profile object in the workspace under the product key, active or not,
            // without consulting grants.
            return coms.loadWorkspaceObjects(workspaceID, PRODUCT_ID, Profile.class.getName());

        }
        catch (CaptureException e) {
            throw e;
        }

    }


    @Override
    public BatchLockEntity findBatchLock(String batchID) throws CaptureException {

        BatchLockEntity lock = null;

        try {

            lock = this.batchManagerSession.findBatchLock(batchID);

            return lock;

        }
        catch (CaptureException e) {
            throw e;
        }

    }

    @Override
    public void unlockBatch(String batchID) throws CaptureException {

        try {

            // Unlocking is delegated to the batch manager's resetBatch with the batch id, not a
            // lock id.
            this.batchManagerSession.resetBatch(batchID);

        }
        catch (CaptureException e) {
            throw e;
        }

    }

    private void requireDBSearchAccess(String searchID, String action) throws CaptureException {

        // Loading by id lets the search's owning workspace decide access.
        DBSearchEntity search = this.dbsms.loadDBSearchProfile(searchID);
        requireDBSearchAccess(search, action);

    }

    private void requireDBSearchAccess(DBSearchEntity search, String action) throws CaptureException {

        // throwAccessViolation always throws, so the workspace lookup below only runs for a search
        // that has a workspace.
        if (search == null || search.getWorkspaceEntity() == null) {
            throwAccessViolation();
        }
        requireWorkspaceAccess(search.getWorkspaceEntity().getWorkspaceID(), action, false);

    }

    /**
     * Passes no workspace or action; with privilegedOnly set, requireWorkspaceAccess returns right
     * after the role check.
     */
    private void requirePrivilegedCaller() throws CaptureException {

        //
        // Only administrative remote callers or workspace managers may pass.
        //
        requireWorkspaceAccess(null, null, true);

    }

    /**
     * Returns normally to allow and throws to deny; read needs a matching grant or an active
     * granted profile, any other action also needs the manager role, and privilegedOnly needs only
     * that role.
     */
    private void requireWorkspaceAccess(
        String workspaceID,
        String action,
        boolean privilegedOnly
    ) throws CaptureException {

        CaptureOPSS opss = CaptureOPSS.getInstance();

        // Administrative remote callers bypass every other rule, workspace grants included.
        if (AdministrativeAccessUtil.isAdministrativeRemoteCaller(sessionContext, LOGGER)) {
            return;
        }

        boolean workspaceManager = opss.isSubjectInRole(
            SubjectUtil.getCurrentSubject(),
            ROLE_MANAGER
        );
        // Example: a non-manager asking for update is denied here, while a manager asking for
        // update still needs an update grant on that workspace below.
        if ((privilegedOnly || !"read".equals(action)) && !workspaceManager) {
            throwAccessViolation();
        }
        // Privileged-only checks ignore workspace and action entirely.
        if (privilegedOnly) {
            return;
        }

        // A null or blank workspace id is denied before the policy store is queried.
        if (workspaceID == null || workspaceID.trim().length() == 0) {
            throwAccessViolation();
        }

        Set<ResourceActionsEntry> resources;
        try {
            // A failing grant lookup is wrapped as CaptureException, not turned into an access
            // denial.
            resources = opss.findCurrentUserGrantedResources("CaptureWorkspace", workspaceID);
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
        for (ResourceActionsEntry resource : resources) {
            // A grant counts only when its name equals the id and it allows all actions or lists
            // this exact action, e.g. a read-only grant on w1 passes read but fails update.
            if (resource.getResourceEntry() != null
                    && resource.getResourceEntry().getName() != null
                    && workspaceID.equals(resource.getResourceEntry().getName())) {
                Set<String> actions = resource.getActions();
                if (resource.isAllAction() || (actions != null && actions.contains(action))) {
                    return;
                }
            }
        }
        // Only read falls back to an active granted profile in the workspace; create, update and
        // delete never do.
        if ("read".equals(action)
                && opss.hasGrantedActiveProfileInWorkspace(loadGrantedActiveProfiles(), workspaceID)) {
            return;
        }
        throwAccessViolation();

    }

    private void validateDBSearchConnection(DBSearchEntity search) throws CaptureException {

        // A null search is reported as an access violation rather than as a validation error.
        if (search == null) {
            throwAccessViolation();
        }
        validateJDBCSource(search.getConnectionJNDI());

    }

    /**
     * Any failure from DBUtil, checked or unchecked, surfaces as CaptureException.
     */
    private void validateJDBCSource(String jndiSource) throws CaptureException {

        try {
            DBUtil.validateJDBCSourceName(jndiSource);
        } catch (Throwable t) {
            throw new CaptureException(t);
        }

    }

    /**
     * Always throws, after a WARNING naming the caller and the public operation; the client sees
     * only the message text from the bundle.
     */
    private void throwAccessViolation() throws CaptureException {

        LOGGER.log(Level.WARNING, "ODDC access denied principal=[{0}] operation=[{1}]",
                new Object[] { getCallerPrincipalName(), getDeniedOperation() });
        throw new CaptureException(RESOURCES.getString("CAPTURE-10144"));

    }

    // Name of the public bean method on the current call stack, skipping the access-check helpers.
    private String getDeniedOperation() {
        // Frames run innermost first, so the first frame of this class outside the helper list is
        // the public method, e.g. loadDBSchemas when requirePrivilegedCaller denies; a new helper
        // that can reach throwAccessViolation must join this list or it is reported instead.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (ODDCSessionBean.class.getName().equals(frame.getClassName())) {
                String method = frame.getMethodName();
                if (!"throwAccessViolation".equals(method)
                        && !"getDeniedOperation".equals(method)
                        && !"requireDBSearchAccess".equals(method)
                        && !"requirePrivilegedCaller".equals(method)
                        && !"requireWorkspaceAccess".equals(method)
                        && !"validateDBSearchConnection".equals(method)
                        && !"validateJDBCSource".equals(method)) {
                    return method;
                }
            }
        }
        // Reached when no frame of this class outside the helpers is found.
        return "unknown";
    }

}
