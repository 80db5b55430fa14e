package oracle.odc.workspacemanager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.commit.TextFileCommitConfiguration;
import oracle.odc.commit.TextFileCommitDriver;
import oracle.odc.commit.cs.ContentCommitConfiguration;
import oracle.odc.commit.cs.ContentCommitDriver;
import oracle.odc.commit.docs.DocsCommitConfiguration;
import oracle.odc.commit.ipm.IPMCommitConfiguration;
import oracle.odc.commit.ipm.IPMCommitDriver;
import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ExtensionProfileEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListLinkEntity;
import oracle.odc.entity.PickListLinkProfileEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.export.PDFSearchable;
import oracle.odc.export.PDFSearchableConfiguration;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportSource;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;
import oracle.odc.picklistdrivers.CapturePickListDriver;
import oracle.odc.picklistdrivers.PickListDriver;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.security.CaptureCSF;
import oracle.odc.security.CaptureIdentity;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.security.CaptureRole;
import oracle.odc.security.CaptureUser;
import oracle.odc.util.BlobManager;
import oracle.odc.util.DateUtil;
import oracle.odc.util.SerializationUtil;
import oracle.odc.util.ServiceProviderRegistry;
import oracle.odc.xsltransformation.XslTransformationJob;
import oracle.oddc.data.Profile;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialMap;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import static oracle.security.jps.util.SubjectUtil.getCurrentSubject;

/**
 * Stateless bean exposed through both the local and the remote interface; the container injects
 * the entity manager, the session context and the two collaborating session beans, so the only
 * per-instance state is the three phase events set up in postConstruct.
 */
@Stateless(name = "WorkspaceManagerSessionBean", mappedName = "WorkspaceManagerSessionBean")
public class WorkspaceManagerSessionBean implements WorkspaceManagerSession, 
    WorkspaceManagerSessionRemote
{
    /**
     * Root of the DMS noun path; DMS_WORKSPACE_BASE appends the simple class name, giving
     * "/DC/WorkspaceManagerSessionBean" as the noun under which all three phase events are
     * created.
     */
    private final static String DMSBASE = "/DC";
    private final static String DMS_WORKSPACE_BASE = DMSBASE + "/" + WorkspaceManagerSessionBean.class.getSimpleName();
    /**
     * Role checked through CaptureOPSS.isSubjectInRole before every public change;
     * createDeepCopyOfWorkspace and cloneWorkspaceFromFile also require this exact name in the
     * list that loadUserRoles returns for the caller.
     */
    private final static String CAPTURE_WORKSPACE_MNG_ROLE = "CaptureWorkspaceManager";
    /**
     * Second role, accepted only by the two login-for-viewing methods through
     * assertWorkspaceManagerOrViewer and reported by getCallerRoleSummary; no other method in this
     * bean lets it through.
     */
    private final static String CAPTURE_WORKSPACE_VIEWER_ROLE = "CaptureWorkspaceViewer";
    private final static String POLICY_NAME = "capture";
    /**
     * Product identifier passed with every load and create call to the capture object manager, so
     * workspace objects are stored and looked up under this one product.
     */
    private final static String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c79";
    
    /**
     * Phase events for the three timed load paths; each timed method takes a token from start()
     * and hands it to stop() in a finally block, so a failed or early-returning load still closes
     * its measurement.
     */
    private PhaseEvent loadWorkspacesPhase;
    private PhaseEvent loadDocumentTypesPhase;
    private PhaseEvent loadMetadataPhase;
    
    /**
     * Logger whose resource bundle holds the CAPTURE-nnnnn message keys; the same bundle is read
     * through getResourceBundle() to build the text of every role-check exception.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkspaceManagerSessionBean.class.getName(), "oracle.odc.resources.messages.ODCMessages");
    /**
     * Bundle for the phase-event descriptions read in initDMS; the extension-profile methods also
     * take their log messages from it rather than from the logger's bundle.
     */
    private static final ResourceBundle DMSLITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    /**
     * Classes whose objects getObjectProperty and setObjectProperty may address; any other name is
     * rejected. The order is relied on: createDeepCopyOfWorkspace switches on the index, so 0 is
     * Profile, 1 RecognitionJob, 2 ImportJob, 3 DocConverterJob and 5 XslTransformationJob, while
     * 4, the commit profile entity, falls to the default case because commit profiles are copied
     * there as entities.
     */
    private static final String[] VALID_UPDATABLE_CLASSES = {
        Profile.class.getName(),
        RecognitionJob.class.getName(),
        ImportJob.class.getName(),
        DocConverterJob.class.getName(),
        CommitProfileEntity.class.getName(),
        XslTransformationJob.class.getName()
    };
    /**
     * Container-managed entity manager for the capture-ds unit; flush() is called where a
     * generated ID must be readable or a database failure must surface before the next step runs.
     */
    @PersistenceContext(unitName = "capture-ds")
    EntityManager em;
    /**
     * Supplies the caller principal for ownership fields and resource creation, and lets
     * createDeepCopyOfWorkspace mark the transaction for rollback.
     */
    @Resource
    SessionContext sessionContext;
    /**
     * Stores and loads the serialized workspace objects (profiles and jobs) that are kept as
     * capture objects rather than as entities of their own.
     */
    @EJB
    private CaptureObjectManagerSession coms;
    /**
     * Used only by createDeepCopyOfWorkspace, to list the picklist drivers and to read the
     * picklists, items and link-profile links of the source workspace.
     */
    @EJB
    private PickListManagerSession plm;
	
  /**
   * Runs once per bean instance after injection and before any business method, so the phase
   * events are always set when a load method starts one.
   */
  @PostConstruct
  private void postConstruct()
  {
	  initDMS();
	  }
  
    /**
     * Creates one DMS noun and the three phase events under it, each with a short name and a
     * description looked up in DMSLITERALS; every event gets the same deriveMetric argument. A
     * missing description key throws MissingResourceException here, during bean construction.
     */
    private void initDMS()
        {
        Noun workspaceBase = Noun.create(DMS_WORKSPACE_BASE,  "DC_Workspace");
        loadWorkspacesPhase = PhaseEvent.create(workspaceBase, "loadWorkspaces", DMSLITERALS.getString("LOAD_WORKSPACES_PHASE"));
        loadWorkspacesPhase.deriveMetric(511);
        loadMetadataPhase = PhaseEvent.create(workspaceBase, "loadMetadata", DMSLITERALS.getString("LOAD_METADATA_PHASE"));
        loadMetadataPhase.deriveMetric(511);
        loadDocumentTypesPhase = PhaseEvent.create(workspaceBase, "loadDocumentTypes",        DMSLITERALS.getString("LOAD_DOCUMENTTYPES_PHASE"));
        loadDocumentTypesPhase.deriveMetric(511);        
        }
  
    /**
     * Creates a workspace row and a matching CaptureWorkspace policy resource owned by the caller;
     * persist and flush come first because the resource is keyed by the workspace ID, which is
     * only readable after the insert. Any failure past the role check is logged and rethrown
     * wrapped.
     */
    public CaptureWorkspaceEntity createWorkspace(String name, String description) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        // Declared outside the try so the populated entity can be returned after it.
        CaptureWorkspaceEntity workspace = null;
        try {
            workspace = new CaptureWorkspaceEntity();

            Principal caller = sessionContext.getCallerPrincipal();
            // The name is stored trimmed, e.g. "  Claims " becomes "Claims"; a null name throws
            // here and ends up as a wrapped CaptureException.
            workspace.setWorkspaceName(name.trim());
            workspace.setDescription(description);
            // Creator and last modifier are both the caller's principal name, and the two dates
            // come from two Date objects created one after the other.
            workspace.setCreatedBy(sessionContext.getCallerPrincipal().getName());
            workspace.setDateCreated(new Date());
            workspace.setDateLastModified(new Date());
            workspace.setLastModifiedBy(caller.getName());
            em.persist(workspace);
            // Flushing forces the insert now so the generated workspace ID can be read on the
            // following lines and any constraint error surfaces inside this try.
            em.flush();
            CaptureOPSS opss = CaptureOPSS.getInstance();
            
            // The resource is registered under the workspace ID, the same key that findResource,
            // updateCaptureResource and deleteCaptureResource use elsewhere in this bean, with the
            // entity's name and description for display.
            opss.createCaptureResource(caller, workspace.getWorkspaceID(), workspace.getWorkspaceName(),
                    workspace.getDescription(), "CaptureWorkspace");
        } catch (Exception e) {
            // Every exception, from the insert or from the policy store, is logged under one
            // message key and rethrown wrapped.
            LOGGER.log(Level.SEVERE, "CAPTURE-10003", e);
            throw new CaptureException(e);
        }

        return workspace;
    }
    
    /**
     * Looks a workspace up by its numeric key; an unknown ID returns null, while a non-numeric
     * string fails in parseInt and is logged and rethrown wrapped. No role or grant check is made
     * here.
     */
    public CaptureWorkspaceEntity loadWorkspace(String workspaceID) throws CaptureException {
        CaptureWorkspaceEntity cwse = null;
        try {
            cwse = em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10006", e);
            throw new CaptureException(e);
        }

        return cwse;
    }
    
    /**
     * Same as loadWorkspaces(name) with no name filter, i.e. every workspace the caller may see.
     */
    public List<CaptureWorkspaceEntity> loadWorkspaces() throws CaptureException {
        return loadWorkspaces(null);
    }

    /**
     * Returns the workspaces visible to the caller, each re-read from the database. A caller whose
     * principal name is "<anonymous>" gets every workspace and the name filter is ignored; any
     * other caller gets only workspaces whose IDs appear among the CaptureWorkspace resources
     * granted to them, further narrowed by the name pattern.
     */
    public List<CaptureWorkspaceEntity> loadWorkspaces(String name) throws CaptureException {
            long token = loadWorkspacesPhase.start();
        Query qry = null;
        List<CaptureWorkspaceEntity> workspaces = new ArrayList<CaptureWorkspaceEntity>();
        try {
            // The comparison is on the exact principal name string "<anonymous>"; only that name
            // selects the unfiltered named query.
            if(sessionContext.getCallerPrincipal().getName().equals("<anonymous>"))
                qry = em.createNamedQuery("CaptureWorkspaceEntity.loadWorkspaces");
            else {
                CaptureOPSS opss = CaptureOPSS.getInstance();
                // Collects the names of all CaptureWorkspace resources granted to the current
                // user; these names are workspace IDs and become the list bound as the second
                // query parameter.
                Set<ResourceActionsEntry> resources = opss.findCurrentUserGrantedResources("CaptureWorkspace", null);
                List<String> resourceList = new ArrayList<String>();
                for (ResourceActionsEntry rae : resources)
                    resourceList.add(rae.getResourceEntry().getName());
                // With no grants the empty list returns at once, so the query never runs with an
                // empty ID list; the finally block still stops the phase.
                if(resourceList.size() == 0)
                    return workspaces;

                // Turns the name into a pattern with a trailing "%": "Acc" becomes "Acc%", and a
                // null or empty name becomes the bare "%".
                if((name == null) || name.isEmpty()) {
                    name = "%";
                } else 
                    name = name.concat("%");
                qry = em.createNamedQuery("CaptureWorkspaceEntity.loadWorkspacesByID");
                qry.setParameter(1, name);
                qry.setParameter(2, resourceList);
            }
            
            // The unchecked cast relies on the named query selecting workspace entities.
            workspaces = (List<CaptureWorkspaceEntity>) qry.getResultList();
            for (CaptureWorkspaceEntity workspace : workspaces) {
                // Each result is refreshed from the database so values changed outside this
                // persistence context are seen rather than the cached state.
                em.refresh(workspace);
            }

        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions come back as a logged
            // CaptureException.
            LOGGER.log(Level.SEVERE, "CAPTURE-10006", t);
            throw new CaptureException(t);
            } finally
            {
            loadWorkspacesPhase.stop(token);
            }
        
        return workspaces;
    }

    /**
     * Merges the caller's copy into the persistence context and updates the policy resource's name
     * and description to match, so grant listings show current values. The argument itself stays
     * detached; merge works on a managed copy.
     */
    public void updateWorkspace(CaptureWorkspaceEntity workspace) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            em.merge(workspace);
            
            CaptureOPSS opss = CaptureOPSS.getInstance();
            
            // The resource is found by the workspace ID; if the policy update fails the exception
            // is logged and wrapped like a database error.
            opss.updateCaptureResource(workspace.getWorkspaceID(), "CaptureWorkspace",
                    workspace.getWorkspaceName(), workspace.getDescription());
            
            
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10004", e);
            throw new CaptureException(e);
        }
    }

    /**
     * Deletes a workspace and what hangs off it in a fixed order: Profile object resources, batch
     * locks, batches, then the workspace row, flushed; only after that flush succeeds are the
     * workspace's credential maps and its CaptureWorkspace resource removed. An unknown ID does
     * nothing.
     */
    public void deleteWorkspace(String workspaceID) throws CaptureException {
        boolean removed = false;
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        
        // This lookup sits outside the try, so a non-numeric ID throws NumberFormatException
        // directly instead of a logged CaptureException.
        CaptureWorkspaceEntity workspace = em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));
        
        try {
            if (workspace != null) {
                // The getters' results are not used: calling them loads these relationships while
                // the entity is managed, so the removal below works on loaded collections.
                workspace.getDocumentTypes();
                workspace.getCommitProfiles();
                workspace.getStatuses();
                workspace.getDbSearches();
                workspace.getIndexDefinitions();
                List<PickListSourceEntity> pickListSourceEntityList = workspace.getPicklistSources();
                if (pickListSourceEntityList != null) {
                    for(PickListSourceEntity plse : pickListSourceEntityList) {
                        // Each picklist source, and below it each picklist, is refreshed from the
                        // database before its children are read, so the removal sees the current
                        // lists and items.
                        em.refresh(plse);
                        List<PickListEntity> pickListEntityList = plse.getPickListEntities();
                        if (pickListEntityList != null) {
                            for(PickListEntity ple : pickListEntityList) {
                                em.refresh(ple);
                                ple.getPickListItemEntities();
                            }
                        }
                    }
                }
                workspace.getPicklistLinkProfiles();
                workspace.getImportHATokens();
                // Capture objects are read here only to find the Profiles whose policy resources
                // must go; the objects themselves are not removed by this loop.
                List<CaptureObjectEntity> objects = workspace.getCaptureObjects();
                if (objects != null) {
                    for (CaptureObjectEntity coe : objects) {
                        // Only capture objects holding a Profile have their own CaptureObject
                        // policy resource to drop; a resource that is missing or fails to delete
                        // is logged at info level and the loop goes on.
                        if (coe.getClassName().equals(Profile.class.getName())) {
                            try {
                                opss.deleteCaptureResource("CaptureObject", coe.getObjectID(), true);
                            } catch(PolicyObjectNotFoundException ex) {
                                LOGGER.info(ex.getMessage());
                            } catch(Exception ex) {
                                LOGGER.info(ex.getMessage());
                            }
                            
                        }
                    }
                }

                // Batch locks for the workspace go first through a bulk delete, then the batches
                // one by one through deleteBatches, before the workspace row itself is removed.
                Query qry = em.createNamedQuery("BatchLockEntity.deleteAllLocks");
                qry.setParameter(1, Integer.parseInt(workspaceID));
                qry.executeUpdate();
                
                deleteBatches(workspaceID);

                em.remove(workspace);
                // a failure of the delete shows here, before the grants and credentials go
                em.flush();
                // Set only after the flush, so the cleanup in finally runs only when the database
                // delete has gone through.
                removed = true;
            }

        } catch (Throwable t) {
            // A failure here skips the cleanup, because removed is still false, and reaches the
            // caller logged and wrapped.
            LOGGER.log(Level.SEVERE, "CAPTURE-10005", t);
            throw new CaptureException(t);

        } finally {
            // Credential maps and the workspace resource are removed after the row is gone; each
            // step has its own catch, so a failure is logged and neither stops the other step nor
            // reaches the caller.
            if (workspace != null && removed) {
                try {
                    CaptureCSF csf = CaptureCSF.getInstance();
                    csf.deleteWorkspaceMaps(workspace.getWorkspaceID());
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "CAPTURE-10005", t);
                }

                try {
                    opss.deleteCaptureResource("CaptureWorkspace", workspace.getWorkspaceID(), true);
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "CAPTURE-10005", t);
                }
            }
        }
    }
    
    /**
     * Deletes each listed ID through deleteWorkspace, which repeats the role check; the first
     * failure stops the loop and is rethrown wrapped, and IDs before it have already been
     * processed.
     */
    public void deleteWorkspaces(List<String> workspaces) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));

        try {
            for (String workspace : workspaces) {
                deleteWorkspace(workspace);
            }
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
    }
    
    /**
     * Copies an existing workspace into a new one with the given name and description through
     * createDeepCopyOfWorkspace, reading picklists and workspace objects from the live services
     * rather than from a file.
     */
    public CaptureWorkspaceEntity cloneWorkspace(String sourceID, String workspaceName, String description)
            throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
                
        // Integer.valueOf runs outside any try, so a non-numeric source ID throws
        // NumberFormatException instead of CaptureException.
        CaptureWorkspaceEntity sourcews = em.find(CaptureWorkspaceEntity.class, Integer.valueOf(sourceID));

        if (sourcews == null)
            throw new CaptureException(
                "Unable to copy the workspace. The source workspace was not found or an invalid source workspace " +
                "id was provided.");
        
        CaptureWorkspaceEntity destws = createDeepCopyOfWorkspace(sourcews, workspaceName, description, false);
        
        return destws;
    }

    /**
     * Adds a field definition to an existing workspace under a fresh random UUID; the entity is
     * persisted but not flushed. A missing workspace throws inside the try and comes back wrapped
     * in a second CaptureException.
     */
    public IndexDefinitionEntity createIndexDefinition(String workspaceID, String fieldName, Integer dataType,
            Boolean required) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            CaptureWorkspaceEntity cwe = em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));

            if (cwe == null)
                throw new CaptureException("Failed to create index definition. Workspace " + workspaceID +
                    " was not found");

            IndexDefinitionEntity indexDefinition = new IndexDefinitionEntity();
            indexDefinition.setWorkspaceEntity(cwe);
            indexDefinition.setIndexFieldID(UUID.randomUUID().toString());
            indexDefinition.setFieldName(fieldName);
            indexDefinition.setDataType(dataType);
            indexDefinition.setRequired(required);

            // The returned entity is managed, so later changes to it in the same transaction are
            // written too.
            em.persist(indexDefinition);

            return indexDefinition;

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10007", t);
            throw new CaptureException(t);
        }
    }

    /**
     * Persists a caller-built definition; any ID it carries is always replaced by a new UUID
     * before persist.
     */
    public IndexDefinitionEntity createIndexDefinition(IndexDefinitionEntity indexDefinition)
            throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            indexDefinition.setIndexFieldID(UUID.randomUUID().toString());

            em.persist(indexDefinition);

            return indexDefinition;

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10007", t);
            throw new CaptureException(t);
        }
    }

    /**
     * Reads a workspace's index definitions with the named query, timed by the metadata phase; no
     * role check. createDefaultDocumentType and loadDocumentTypeIndexDefinitions reuse it for the
     * default document type's fields.
     */
    public List<IndexDefinitionEntity> loadIndexDefinitions(String workspaceID)
            throws CaptureException {
        List<IndexDefinitionEntity> result = null;
        long token = loadMetadataPhase.start();
        try {
            Query qry = em.createNamedQuery("IndexDefinitionEntity.loadIndexDefinitions");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            result = qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10008", t);
            throw new CaptureException(t);
        } finally
        {
        loadMetadataPhase.stop(token);
        }

        return result;
    }

    /**
     * Merges the caller's copy; under JPA merge an entity whose ID is not stored is inserted
     * rather than rejected.
     */
    public void updateIndexDefinition(IndexDefinitionEntity indexDefinition) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            em.merge(indexDefinition);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10009", t);
            throw new CaptureException(t);
        }
    }

    /**
     * Removes a definition by its UUID string; an unknown ID is silently ignored.
     */
    public void deleteIndexDefinition(String id) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            IndexDefinitionEntity indexDefinition = em.find(IndexDefinitionEntity.class, id);
            if (indexDefinition != null)
                em.remove(indexDefinition);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10010", t);
            throw new CaptureException(t);
        }
    }

    /**
     * Stores a commit profile through merge, so a profile whose ID already exists is updated, and
     * one with a null or empty ID gets a random UUID first. The argument, not the managed copy
     * merge returns, is handed back, carrying the ID set here.
     */
    public CommitProfileEntity createCommitProfile(CommitProfileEntity profile)
            throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            String id = profile.getProfileID();
            if ((id == null) || (id.length() == 0))
                profile.setProfileID(UUID.randomUUID().toString());
            em.merge(profile);
            return profile;

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10114", t);
            throw new CaptureException(t);
        }
    }

    /**
     * Creates a second profile with a new UUID and the given name, copying every other listed
     * property from the source, including its workspace and document types. An unknown source ID
     * leaves sourceProfile null and the first getter throws, which comes back wrapped; nothing is
     * logged here.
     */
    public CommitProfileEntity cloneCommitProfile(String sourceID, String profileName)
            throws CaptureException 
    {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try 
        {
            CommitProfileEntity sourceProfile = em.find(CommitProfileEntity.class, sourceID);
            CommitProfileEntity newProfile = new CommitProfileEntity();
            
            newProfile.setProfileID(UUID.randomUUID().toString());
            newProfile.setProfileName(profileName);

            newProfile.setActive(sourceProfile.getActive());
            newProfile.setCommitDriverID(sourceProfile.getCommitDriverID());
            newProfile.setCommitResults(sourceProfile.getCommitResults());
            newProfile.setConfigData(sourceProfile.getConfigData());
            newProfile.setDocExportData(sourceProfile.getDocExportData());
            newProfile.setDocumentTypes(sourceProfile.getDocumentTypes());
            newProfile.setErrorHandlingPolicy(sourceProfile.getErrorHandlingPolicy());
            newProfile.setExecutionOrder(sourceProfile.getExecutionOrder());
            newProfile.setExportDriverID(sourceProfile.getExportDriverID());
            newProfile.setWorkspaceEntity(sourceProfile.getWorkspaceEntity());
            newProfile.setAttachExportData(sourceProfile.getAttachExportData());
            newProfile.setAttachExportDriverID(sourceProfile.getAttachExportDriverID());
            newProfile.setDefaultDateFormat(sourceProfile.getDefaultDateFormat());
            newProfile.setDefaultLocale(sourceProfile.getDefaultLocale());
            newProfile.setEncoding(sourceProfile.getEncoding());
            
            // Persisted as a new entity, so the new ID must not exist yet; a random UUID makes
            // that the expected case.
            em.persist(newProfile);

            return newProfile;

        } catch (Throwable t) 
        {
            throw new CaptureException(t);
        }
        
        
    }

    /**
     * Returns the workspace's commit profiles from the named query; no role check, and a bad ID is
     * logged and wrapped.
     */
    @SuppressWarnings("unchecked")
    public List<CommitProfileEntity> loadCommitProfiles(String workspaceID)
            throws CaptureException {
        Query qry = null;
        List<CommitProfileEntity> result = null;
        try {
            qry = em.createNamedQuery("CommitProfileEntity.loadCommitProfilesForWorkspace");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            result = qry.getResultList();
            
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10115", t);
            throw new CaptureException(t);
        }

        return result;
    }

    /**
     * Merges the caller's copy of a profile; setObjectProperty also calls this after changing a
     * profile in place, so the role check runs again there.
     */
    public void updateCommitProfile(CommitProfileEntity profile) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            em.merge(profile);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10116", t);
            throw new CaptureException(t);
        }
    }

    /**
     * Removes a profile by ID without touching its commit results or its credential map; the
     * two-argument overload handles both.
     */
    public void deleteCommitProfile(String id) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            CommitProfileEntity profile = em.find(CommitProfileEntity.class, id);
            if (profile != null)
                em.remove(profile);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10117", t);
            throw new CaptureException(t);
        }
    }
    
    /**
     * Deletes a profile together with its stored credential map and its commit results. The map,
     * named after the profile ID, is removed first and outside the try, so a credential-store
     * error propagates unwrapped and no row is touched.
     */
    public void deleteCommitProfile(String workspaceID, String profileID)
            throws CaptureException 
    {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
      
        deleteCredentialMap(workspaceID, profileID);
        
        try 
        {
            CommitProfileEntity profile = em.find(CommitProfileEntity.class, profileID);
            if (profile != null) 
            {
                // Refreshing loads the current commit results so each one is removed before the
                // profile row.
                em.refresh(profile);
                List<DocumentCommitResultEntity> results = profile.getCommitResults();
                for (DocumentCommitResultEntity result : results)
                    em.remove(result);
                
                // The profile goes last, after its results; the flush that follows pushes all
                // these deletes while errors can still be logged and wrapped here.
                em.remove(profile);
                // Flush pending deletes to the database before returning
                em.flush();
            }

        } catch (Throwable t) 
        {
            LOGGER.log(Level.SEVERE, "CAPTURE-10117", t);
            throw new CaptureException(t);
        }
        
    }

    /**
     * Bulk-deletes every index definition of the workspace with one statement; under JPA a bulk
     * delete bypasses the persistence context, so entities already loaded there are not updated.
     */
    public void deleteWorkspaceIndexDefinitions(String workspaceID) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        Query qry = null;
        try {
            qry = em.createNamedQuery("IndexDefinitionEntity.deleteWorkspace");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            qry.executeUpdate();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10119", t);
            throw new CaptureException(t);
        }
    }

    /**
     * Bulk-deletes every batch status of the workspace in one statement, with the same role check
     * and wrapping as the index definition version.
     */
    public void deleteWorkspaceBatchStatuses(String workspaceID) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        Query qry = null;
        try {
            qry = em.createNamedQuery("BatchStatus.deleteForWorkspace");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            qry.executeUpdate();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10118", t);
            throw new CaptureException(t);
        }
    }

    /**
     * ID "0" names the default document type, which is never stored: it is rebuilt on each call in
     * the server's default locale. Any other ID is a plain lookup, and an unknown one returns
     * null.
     */
    public DocumentTypeEntity findDocumentTypeByID(String workspaceID, String id)
            throws CaptureException {
        DocumentTypeEntity dte = null;
        // A null id throws NullPointerException here, before the try.
        if (id.equals("0")) {
            return createDefaultDocumentType(workspaceID, Locale.getDefault());
        }

        try {
            dte = em.find(DocumentTypeEntity.class, id);

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, t.getMessage(), t);
            throw new CaptureException(t);
        }
        return dte;
    }

    /**
     * Returns the workspace's stored document types with the synthetic default type in front, e.g.
     * two stored types give a list of three whose first entry has ID "0". The default is added to
     * the list the query returned.
     */
    public List<DocumentTypeEntity> loadDocumentTypes(String workspaceID, Locale locale)
        throws CaptureException {
        
        List<DocumentTypeEntity> documentTypes = null;
        long token = loadDocumentTypesPhase.start();
        try {
            Query qry = null;
            qry = em.createNamedQuery("DocumentTypeEntity.loadDocumentTypes");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            documentTypes = (List<DocumentTypeEntity>) qry.getResultList();

            // Create a default "document" document type
            DocumentTypeEntity defaultDocType = createDefaultDocumentType(workspaceID, locale);

            // Index 0 is where callers find the default type; its ID "0" is what the update,
            // delete and load-by-type methods test for.
            documentTypes.add(0, defaultDocType);

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10123", t);
            throw new CaptureException(t);

        } finally
        {
        // Stops the document type phase even when the query or the default type build fails.
        loadDocumentTypesPhase.stop(token);
        }

        return documentTypes;
    }
    
    /**
     * Builds the unsaved default type: ID "0", name and description from the core resource bundle
     * in the given locale, and as fields and attachment types all of the workspace's index
     * definitions and attachment types. Two query methods run here, so each call costs two
     * database reads.
     */
    private DocumentTypeEntity createDefaultDocumentType(String workspaceID, Locale locale) 
        throws CaptureException
        {
        ResourceBundle resources = ResourceBundle.getBundle("oracle.odc.resources.oddc-coreBundle", locale);
        DocumentTypeEntity defaultDocType = new DocumentTypeEntity();
        defaultDocType.setDocTypeID("0");
        defaultDocType.setDocTypeName(resources.getString("DEFAULT"));
        defaultDocType.setDescription(resources.getString("DEFAULT_DOC_TYPE"));
        defaultDocType.setFields(loadIndexDefinitions(workspaceID));
        defaultDocType.setAttachmentTypes(loadDocumentAttachmentTypes(workspaceID));
        
        return defaultDocType;
        }

    /**
     * Creates a named document type in an existing workspace under a random UUID. A missing
     * workspace throws CaptureException before anything is persisted; the parse and the persist
     * sit outside any try, so their errors are not wrapped.
     */
    public DocumentTypeEntity createDocumentType(String workspaceID, String documentTypeName, String description)
            throws CaptureException 
        {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureWorkspaceEntity cwe = em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));

        if (cwe == null)
            throw new CaptureException("Error creating document type.  Workspace " + workspaceID + " not found");

        DocumentTypeEntity dt = new DocumentTypeEntity();

        dt.setWorkspaceEntity(cwe);
        dt.setDocTypeID(UUID.randomUUID().toString());
        dt.setDocTypeName(documentTypeName);

        em.persist(dt);

        return dt;
    }
    
    /**
     * Persists a caller-built document type, always replacing its ID with a new UUID.
     */
    public DocumentTypeEntity createDocumentType(DocumentTypeEntity docType) throws CaptureException 
        {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        docType.setDocTypeID(UUID.randomUUID().toString());
        em.persist(docType);
    
        return docType;
        
        }
    
    /**
     * The default type "0" exists only in memory, so an update to it is silently dropped; any
     * other type is merged.
     */
    public void updateDocumentType(DocumentTypeEntity documentType) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        if (documentType.getDocTypeID().equals("0")) {
            return;
        }

        em.merge(documentType);
    }

    /**
     * Removes a document type after unlinking it from every commit profile of its workspace; "0"
     * and unknown IDs return without any change.
     */
    public void deleteDocumentType(String docTypeID) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        if (docTypeID.equals("0")) {
            return;
        }

        DocumentTypeEntity dte = em.find(DocumentTypeEntity.class, docTypeID);
        if (dte == null) {
            return;
        }
        // Commit profiles are reached through the type's workspace, so only profiles of that
        // workspace are scanned.
        CaptureWorkspaceEntity wse = dte.getWorkspaceEntity();
        List<CommitProfileEntity> cpes = wse.getCommitProfiles();
        // Each profile's list is scanned for the type; the break stops after the first match, so
        // at most one reference per profile is removed, and only a profile that changed is merged.
        for (CommitProfileEntity cpe : cpes) {
            List<DocumentTypeEntity> dtes = cpe.getDocumentTypes();
            List<DocumentTypeEntity> toRemove = new ArrayList<DocumentTypeEntity>();
            for (DocumentTypeEntity den : dtes) {
                if (den.getDocTypeID().equals(docTypeID)) {
                    toRemove.add(den);
                    break;
                }
            }

            if (toRemove.size() != 0) {
                dtes.removeAll(toRemove);
                cpe.setDocumentTypes(dtes);

                em.merge(cpe);
            }
        }

        if (dte != null) {
            em.remove(dte);
        }
    }

    /**
     * Fields for one document type: "0" means all of the workspace's index definitions, any other
     * ID the type's own field list. An unknown ID leaves documentType null and the getter throws,
     * which is logged and wrapped.
     */
    public List<IndexDefinitionEntity> loadDocumentTypeIndexDefinitions(String workspaceID,
            String documentTypeID) throws CaptureException {
        List<IndexDefinitionEntity> indexes = null;
        try {
            if (documentTypeID.equals("0")) {
                indexes = loadIndexDefinitions(workspaceID);
            } else {
                DocumentTypeEntity documentType = em.find(DocumentTypeEntity.class, documentTypeID);
                indexes = documentType.getFields();
            }

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10123", t);
            throw new CaptureException(t);
        }

        return indexes;
    }

    /**
     * Same pattern as loadDocumentTypeIndexDefinitions, for attachment types: "0" yields every
     * attachment type of the workspace, any other ID the type's own list.
     */
    public List<DocumentAttachmentTypeEntity> loadDocumentTypeAttachmentTypes(String workspaceID,
            String documentTypeID) throws CaptureException {
        List<DocumentAttachmentTypeEntity> types = null;
        try {
            if (documentTypeID.equals("0")) {
                types = loadDocumentAttachmentTypes(workspaceID);
            } else {
                DocumentTypeEntity documentType = em.find(DocumentTypeEntity.class, documentTypeID);
                types = documentType.getAttachmentTypes();
            }

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10123", t);
            throw new CaptureException(t);
        }

        return types;
    }

    /**
     * Adds a new status with a random UUID to the workspace's status list and merges the
     * workspace, so the status is saved through the workspace relationship rather than by its own
     * persist. A missing workspace throws CaptureException; a non-numeric ID throws
     * NumberFormatException unwrapped.
     */
    public BatchStatusEntity createBatchStatus(String workspaceID, String statusName)
            throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        BatchStatusEntity status = null;
        CaptureWorkspaceEntity workspace = em.find(CaptureWorkspaceEntity.class, Integer
            .parseInt(workspaceID));

        if(workspace != null) {
            status = new BatchStatusEntity();
            status.setStatusID(UUID.randomUUID().toString());
            status.setWorkspaceEntity(workspace);
            status.setValue(statusName);
            workspace.getStatuses().add(status);
            em.merge(workspace);
        } else {
            throw new CaptureException("The specified workspace does not exist");
        }
        return status;
    }

    /**
     * Plain lookup by status ID with no role check; unknown IDs return null.
     */
    public BatchStatusEntity findBatchStatus(String batchStatusID) throws CaptureException {
        BatchStatusEntity bse = em.find(BatchStatusEntity.class, batchStatusID);

        return bse;
    }

    /**
     * Lists the workspace's statuses; there is neither a role check nor a try, so a non-numeric ID
     * throws NumberFormatException straight to the caller.
     */
    public List<BatchStatusEntity> loadBatchStatuses(String workspaceID) {
        List<BatchStatusEntity> result = null;

        Query qry = em.createNamedQuery("BatchStatus.loadForWorkspace");
        qry.setParameter(1, Integer.parseInt(workspaceID));
        result = (List<BatchStatusEntity>) qry.getResultList();

        return result;
    }

    /**
     * Merges the caller's copy of a status after the role check, with no existence test or
     * wrapping.
     */
    public void updateBatchStatus(BatchStatusEntity status) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        em.merge(status);
    }

    /**
     * Removes a status by ID if it exists; unknown IDs are ignored.
     */
    public void deleteBatchStatus(String batchStatusID) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        try {
            BatchStatusEntity status = em.find(BatchStatusEntity.class, batchStatusID);
            if (status != null)
                em.remove(status);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10120", e);
            throw new CaptureException(e);
        }
    }

    /**
     * Resolves the user name to a principal and grants it the listed actions on the
     * CaptureWorkspace resource named by the workspace ID. The three sibling methods differ only
     * in granting or revoking and in resolving a user or a group.
     */
    public void grantUserWorkspaceAccess(String workspaceID, String principalName,
            List<String> actions) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();

        Principal principal = opss.getPrincipalForUser(principalName);
        opss.grantAccess("CaptureWorkspace", workspaceID, actions, principal);

    }

    public void revokeUserWorkspaceAccess(String workspaceID, String principalName,
            List<String> actions) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal principal = opss.getPrincipalForUser(principalName);
        opss.revokeAccess("CaptureWorkspace", workspaceID, actions, principal);
    }

    /**
     * Same as the user grant, but the name is resolved as a group principal.
     */
    public void grantGroupWorkspaceAccess(String workspaceID, String principalName,
            List<String> actions) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal principal = opss.getPrincipalForGroup(principalName);
        opss.grantAccess("CaptureWorkspace", workspaceID, actions, principal);
    }

    public void revokeGroupWorkspaceAccess(String workspaceID, String principalName,
            List<String> actions) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal principal = opss.getPrincipalForGroup(principalName);
        opss.revokeAccess("CaptureWorkspace", workspaceID, actions, principal);
    }

    /**
     * Lists who holds grants on a workspace: every principal of every grant becomes a CaptureRole
     * if it is a group or a CaptureUser if it is a user, and principals of neither type are
     * skipped. A principal named in several grants appears once per grant;
     * PolicyObjectNotFoundException from the store is logged and wrapped.
     */
    public List<CaptureIdentity> loadWorkspaceGrants(String workspaceID)
            throws CaptureException {
        List<CaptureIdentity> identityGrants = new ArrayList<CaptureIdentity>();
        CaptureOPSS opss = CaptureOPSS.getInstance();
        try {
            ResourceEntry re = opss.findResource("CaptureWorkspace", workspaceID);
            List<GrantEntry> grants = opss.findResourceGrants(re);
            for (GrantEntry grant : grants) {
                List<PrincipalEntry> principals = grant.getGranteeEntry().getPrincipalEntries();
                for (PrincipalEntry pe : principals) {
                    if (opss.securityMemberType(pe) == CaptureOPSS.SECURITY_TYPE_GROUP) {
                        CaptureRole role = new CaptureRole(pe.getName(), pe.getDisplayName());
                        identityGrants.add(role);
                    }
                    if (opss.securityMemberType(pe) == CaptureOPSS.SECURITY_TYPE_USER) {
                        CaptureUser user = new CaptureUser(pe.getName(), pe.getDisplayName());
                        identityGrants.add(user);
                    }
                }
            }
        } catch (PolicyObjectNotFoundException e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            throw new CaptureException(e);
        }
        return identityGrants;
    }

    /**
     * Like loadWorkspaceGrants for a CaptureObject resource, except that an object with no
     * resource yields an empty list instead of reaching findResourceGrants.
     */
    public List<CaptureIdentity> loadObjectGrants(String objectID)
            throws CaptureException {
        List<CaptureIdentity> identityGrants = new ArrayList<CaptureIdentity>();
        CaptureOPSS opss = CaptureOPSS.getInstance();
        try {
            ResourceEntry re = opss.findResource("CaptureObject", objectID);
            if (re == null)
                return identityGrants; 

            List<GrantEntry> grants = opss.findResourceGrants(re);
            for (GrantEntry grant : grants) {
                List<PrincipalEntry> principals = grant.getGranteeEntry().getPrincipalEntries();
                for (PrincipalEntry pe : principals) {
                    if (opss.securityMemberType(pe) == CaptureOPSS.SECURITY_TYPE_GROUP) {
                        CaptureRole role = new CaptureRole(pe.getName(), pe.getDisplayName());
                        identityGrants.add(role);
                    }

                    if (opss.securityMemberType(pe) == CaptureOPSS.SECURITY_TYPE_USER) {
                        CaptureUser user = new CaptureUser(pe.getName(), pe.getDisplayName());
                        identityGrants.add(user);
                    }
                }
            }
        } catch (PolicyObjectNotFoundException e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            throw new CaptureException(e);
            
        } 
        return identityGrants;
    }

    /**
     * Grants a group the listed actions on a CaptureObject resource, such as the one each copied
     * or imported Profile gets; the user and revoke variants below follow the same two steps.
     */
    public void grantGroupObjectAccess(String objectID, String principalName, List<String> actions)
            throws CaptureException {

        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal principal = opss.getPrincipalForGroup(principalName);
        opss.grantAccess("CaptureObject", objectID, actions, principal);

    }

    public void revokeGroupObjectAccess(String objectID, String principalName, List<String> actions)
            throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal principal = opss.getPrincipalForGroup(principalName);
        opss.revokeAccess("CaptureObject", objectID, actions, principal);
    }

    public void grantUserObjectAccess(String objectID, String principalName, List<String> actions)
            throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal principal = opss.getPrincipalForUser(principalName);
        opss.grantAccess("CaptureObject", objectID, actions, principal);
    }

    public void revokeUserObjectAccess(String objectID, String principalName, List<String> actions)
            throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal principal = opss.getPrincipalForUser(principalName);
        opss.revokeAccess("CaptureObject", objectID, actions, principal);
    }
    
    /*
     * Export the workspace and its associated objects to an XML file
     */
    public void exportWorkspace(String workspaceID, String fileName) throws CaptureException {
        // Writes the workspace and its loaded graph as formatted XML to the given server-side
        // path; an unknown ID writes nothing and raises no error.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        try {
            CaptureWorkspaceEntity workspace = em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));
            if (workspace != null) {
                // The getter results are not used: calling them loads each relationship so the
                // marshaller sees the full graph.
                workspace.getIndexDefinitions();
                workspace.getDocumentTypes();
                workspace.getCommitProfiles();
                workspace.getStatuses();
                workspace.getDbSearches();
                List<PickListSourceEntity> pickListSourceEntityList = workspace.getPicklistSources();
                if (pickListSourceEntityList != null) {
                    for(PickListSourceEntity plse : pickListSourceEntityList) {
                        em.refresh(plse);
                        List<PickListEntity> pickListEntityList = plse.getPickListEntities();
                        if (pickListEntityList != null) {
                            for(PickListEntity ple : pickListEntityList) {
                                em.refresh(ple);
                                ple.getPickListItemEntities();
                            }
                        }
                    }
                }
                workspace.getPicklistLinkProfiles();
                workspace.getScripts();
                List<CaptureObjectEntity> objects = workspace.getCaptureObjects();
                if (objects != null) {
                    for (CaptureObjectEntity coe : objects) {
                        // Capture objects are refreshed and their data read so the serialized
                        // object bytes are part of the exported XML.
                        em.refresh(coe);
                        coe.getObjectData();
                    }
                }
                
                try
                {
                // A new JAXBContext is built per call; marshalling to a File writes at fileName
                // and replaces any existing file there.
                JAXBContext context = JAXBContext.newInstance(CaptureWorkspaceEntity.class);
                Marshaller m = context.createMarshaller();
                m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                m.marshal(workspace, new File(fileName));
                } catch (JAXBException e)
                {
                    // A JAXB failure is wrapped here and then wrapped again by the outer catch.
                    throw new CaptureException(e);
                }
            }
        } catch (Exception ex) {
            // Every failure is logged at warning level with only its message and rethrown wrapped.
            LOGGER.warning(ex.getMessage());
            throw new CaptureException(ex);
        }
        
    }

    /*
     * Import a workspace entity. 
     */
    public void importWorkspace(CaptureWorkspaceEntity workspace) throws CaptureException {
        // Stores an imported workspace under the ID it carries: merged if a row with that ID
        // exists, otherwise persisted as new and the workspace key value raised. Its policy
        // resource and each Profile object's resource are then created or updated, and object data
        // is written through BlobManager.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            Principal caller = sessionContext.getCallerPrincipal();
            CaptureOPSS opss = CaptureOPSS.getInstance(); 
            
            // The imported entity's ID is kept as is; a non-numeric one throws inside the try and
            // is wrapped.
            CaptureWorkspaceEntity existingWS = em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspace.getWorkspaceID()));
            if(existingWS != null) {
                em.merge(workspace);
            } else {
                em.persist(workspace);
                
                 // Raises the stored WORKSPACE_ID key value to the imported ID only when it is
                 // lower; e.g. a stored 12 and an imported 40 give 40, while an imported 7 leaves
                 // 12.
                 String sql = "UPDATE ECCAPTUREKEYS SET ECVALUE=?1 " +
                            "WHERE ECID='WORKSPACE_ID' AND ECVALUE < ?1";
                 Query qry = em.createNativeQuery(sql);
                 qry.setParameter(1, Integer.parseInt(workspace.getWorkspaceID()));
                 qry.executeUpdate();
            }

            // A workspace resource missing from the policy store is created with the caller as
            // owner; an existing one just gets the imported name and description.
            ResourceEntry workspaceResource = opss.findResource("CaptureWorkspace", workspace.getWorkspaceID());
            if(workspaceResource == null) {
                opss.createCaptureResource(caller, workspace.getWorkspaceID(), workspace.getWorkspaceName(),
                        workspace.getDescription(), "CaptureWorkspace");
            } else {
                opss.updateCaptureResource(workspace.getWorkspaceID(), "CaptureWorkspace",
                    workspace.getWorkspaceName(), workspace.getDescription());
            }
            BlobManager bm = new BlobManager();
            // Each object with data has its bytes streamed into the database by BlobManager's
            // retrying write; objects without data are left as persisted.
            for(CaptureObjectEntity obj : workspace.getCaptureObjects()) 
            {
                if ( obj.getObjectData() != null ) 
                {
					ByteArrayInputStream bais = new ByteArrayInputStream(obj.getObjectData());
					bm.retriableStreamObjectToDatabase(obj, bais);
				}

                String className = obj.getClassName();
                // Profile objects are deserialized to read their ID, name and description, and
                // their CaptureObject resource is created with no owner, or updated in place if it
                // exists.
                if(className != null &&  (className.equals(Profile.class.getName()))) {
                    Profile profile = (Profile)CaptureObjectEntity.captureEntityToObject(obj);
                    ResourceEntry resource = opss.findResource("CaptureObject", profile.getProfileID());
                    if(resource == null) {
                        opss.createCaptureResource(null, profile.getProfileID(), profile.getProfileName(),
                                profile.getProfileDesc(), "CaptureObject");
                    } else {
                        opss.updateCaptureResource(profile.getProfileID(), "CaptureObject",
                                profile.getProfileName(), profile.getProfileDesc());
                    }
                }

            }
        } catch (Exception e) {
            // Errors are wrapped without being logged.
            throw new CaptureException(e);
        }
    }

    /*
     * Import a workspace in XML format. 
     */
    public void importWorkspace(String fileName) throws CaptureException {
        // Reads a workspace from a server-side file and hands it to
        // importWorkspace(CaptureWorkspaceEntity), which repeats the role check.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            File workspaceFile = new File(fileName);
            // A missing file gets a CaptureException with the path in its text; the outer catch
            // wraps it once more.
            if (!workspaceFile.exists())
            {
                throw new CaptureException("Invalid path specified .The file '"+fileName+"' could not be found on the file system.");
            }
            CaptureWorkspaceEntity workspace;
            // Try-with-resources closes the stream before the import starts, so the database work
            // never holds the file open.
            try (InputStream workspaceInput = new FileInputStream(workspaceFile)) {
                workspace = readWorkspaceImportXml(workspaceInput);
            }
            importWorkspace(workspace);
        } catch (Exception e) {
            throw new CaptureException(e);
        }
    }

    /**
     * Deserializes the stream through SerializationUtil.readObject into a workspace entity; the
     * XML reader settings are whatever that utility applies.
     */
    private static CaptureWorkspaceEntity readWorkspaceImportXml(InputStream workspaceInput)
    {   
        return SerializationUtil.readObject(CaptureWorkspaceEntity.class, workspaceInput);
    }
    
    
    /**
     * Returns every workspace with its whole graph loaded, refreshing each workspace, picklist
     * source, picklist and capture object first; no role check or grant filter applies, unlike
     * loadWorkspaces.
     */
    public List<CaptureWorkspaceEntity> loadAllWorkspacesForT2P() throws CaptureException {
        Query qry = null;
        try {
            qry = em.createNamedQuery("CaptureWorkspaceEntity.loadWorkspaces");

            List<CaptureWorkspaceEntity> workspaces = (List<CaptureWorkspaceEntity>) qry.getResultList();
            for (CaptureWorkspaceEntity workspace : workspaces) {
                em.refresh(workspace);
                workspace.getIndexDefinitions();
                workspace.getDocumentTypes();
                workspace.getCommitProfiles();
                workspace.getStatuses();
                workspace.getDbSearches();
                
                List<PickListSourceEntity> pickListSourceEntityList = workspace.getPicklistSources();
                if (pickListSourceEntityList != null) {
                    for(PickListSourceEntity plse : pickListSourceEntityList) {
                        em.refresh(plse);
                        List<PickListEntity> pickListEntityList = plse.getPickListEntities();
                        if (pickListEntityList != null) {
                            for(PickListEntity ple : pickListEntityList) {
                                em.refresh(ple);
                                ple.getPickListItemEntities();
                            }
                        }
                    }
                }
                
                workspace.getPicklistLinkProfiles();
                workspace.getScripts();

                List<CaptureObjectEntity> objects = workspace.getCaptureObjects();
                if (objects != null) {
                    for (CaptureObjectEntity coe : objects) {
                        em.refresh(coe);
                        coe.getObjectData();
                    }
                }
            }
            
            return workspaces;
            
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
    }
    
    /**
     * Returns every workspace without grant filtering or refresh, timed by the workspace-load
     * phase.
     */
    public List<CaptureWorkspaceEntity> loadAllWorkspaces() throws CaptureException {
        long token = loadWorkspacesPhase.start();
        Query qry = null;
        try {
            qry = em.createNamedQuery("CaptureWorkspaceEntity.loadWorkspaces");

            List<CaptureWorkspaceEntity> workspaces = (List<CaptureWorkspaceEntity>) qry.getResultList();
            
            return workspaces;
        } catch (Throwable t) {
            throw new CaptureException(t);
        } finally
        {
        loadWorkspacesPhase.stop(token);
        }
    }
    
    /**
     * Manager-only entry point to loadCredentialMapForProcessing.
     */
    public List<Credential> loadCredentialMap(String workspaceID, String mapName, List<String> keys) throws CaptureException 
    {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        return loadCredentialMapForProcessing(workspaceID, mapName, keys);
    }
    
    /** 
     * Load credential map for processing
     *
     * @param workspaceID Workspace id
     * @param mapName mapName
     * @param keys list of credential keys for which credentials are returned
     * @return List of credentials
     * @throws CaptureException
     */
    public List<Credential> loadCredentialMapForProcessing(String workspaceID, String mapName, List<String> keys) throws CaptureException 
    {
        CaptureCSF csf = CaptureCSF.getInstance();
        // The store map name is "Capture_" + workspace ID + "_" + map name, e.g. workspace 7 and
        // map "p1" give "Capture_7_p1"; every credential method here builds the name the same way.
        CredentialMap map = csf.getCredentialMap("Capture_" + workspaceID + "_" + mapName);

        // No such map returns null rather than an empty list, so callers must handle the two cases
        // separately.
        if(map == null)
            return null;

        List<Credential> credentials = new ArrayList<Credential>();
        
        // Keys missing from the map are skipped, so the result can be shorter than keys and
        // follows their order; a failure on any key stops the loop and is wrapped. A null keys
        // list throws NullPointerException.
        for(Iterator<String> it = keys.iterator(); it.hasNext();) {
            String key = it.next();
            try
            {
                if(map.containsKey(key)) {
                    credentials.add(map.getCredential(key));
                }
            } catch(Exception ex) {
                throw new CaptureException(ex);
            }
        }

        return credentials;
    }
    

    public Credential loadCredential(String workspaceID, String mapName, String key) throws CaptureException 
    {
        // The caller's name and roles are logged before the role check, so refused requests are
        // logged as well.
        LOGGER.info("User " + getCallerName() + " with role path " + getCallerRoleSummary() +
            " requested manager-only credential read.");
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(), CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        return loadCredentialForProcessing(workspaceID, mapName, key);
    }
    

    /**
     * Reads one credential from the workspace's named map without any role check.
     */
    public Credential loadCredentialForProcessing(String workspaceID, String mapName, String key) throws CaptureException 
    {
        CaptureCSF csf = CaptureCSF.getInstance();
        
        return csf.getCredential("Capture_" + workspaceID + "_" + mapName, key);
    }

    /**
     * Logs in with the configuration stored on the profile, not the one passed in, which is only
     * checked for null. The profile must belong to the given workspace; its password credential is
     * read from the map named by the profile ID under the key profile ID, the same place
     * setObjectCredentials writes it. Managers and viewers may call it, and the logged-in stored
     * configuration is returned.
     */
    public ContentCommitConfiguration loginContentCommitProfileForViewing(
        String workspaceID,
        String profileID,
        ContentCommitConfiguration configuration) throws CaptureException
    {
        LOGGER.info("User " + getCallerName() + " with role path " + getCallerRoleSummary() +
            " executing Content Server viewer login.");
        assertWorkspaceManagerOrViewer();
        if (configuration == null)
        {
            throw new CaptureException("Commit profile configuration is not available.");
        }

        // Fails with the same generic message whether the profile is missing, belongs to another
        // workspace or has no config data.
        byte[] configData = loadStoredCommitProfileConfig(workspaceID, profileID);
        ContentCommitConfiguration storedConfiguration;
        try
        {
            // Deserialization errors are wrapped; a null result is refused just after with the
            // same message as a missing profile.
            storedConfiguration = ContentCommitConfiguration.deserializeFromByteArray(configData);
        }
        catch (Exception e)
        {
            throw new CaptureException(e);
        }

        if (storedConfiguration == null)
        {
            throw new CaptureException("Commit profile configuration is not available.");
        }

        // The cast expects a password credential; any other kind throws ClassCastException, which
        // is not wrapped.
        PasswordCredential credential = (PasswordCredential) loadCredentialForProcessing(
            workspaceID,
            profileID,
            profileID);

        if (credential == null)
        {
            throw new CaptureException("Commit profile credential is not available.");
        }

        // Name and password come from the credential store, so the caller never supplies or sees
        // them.
        storedConfiguration.login(credential.getName(), credential.getPassword());
        return storedConfiguration;
    }

    /**
     * Same steps as the content variant but with the docs configuration, returning whatever its
     * login call returns.
     */
    public Boolean loginDocsCommitProfileForViewing(
        String workspaceID,
        String profileID,
        DocsCommitConfiguration configuration) throws CaptureException
    {
        LOGGER.info("User " + getCallerName() + " with role path " + getCallerRoleSummary() +
            " executing Docs viewer login.");
        assertWorkspaceManagerOrViewer();
        if (configuration == null)
        {
            throw new CaptureException("Commit profile configuration is not available.");
        }

        byte[] configData = loadStoredCommitProfileConfig(workspaceID, profileID);
        DocsCommitConfiguration storedConfiguration;
        try
        {
            storedConfiguration = DocsCommitConfiguration.deserializeFromByteArray(configData);
        }
        catch (Exception e)
        {
            throw new CaptureException(e);
        }

        if (storedConfiguration == null)
        {
            throw new CaptureException("Commit profile configuration is not available.");
        }

        PasswordCredential credential = (PasswordCredential) loadCredentialForProcessing(
            workspaceID,
            profileID,
            profileID);

        if (credential == null)
        {
            throw new CaptureException("Commit profile credential is not available.");
        }

        return storedConfiguration.login(credential.getName(), credential.getPassword());
    }

    /**
     * Returns the stored config bytes only when the profile exists, has a workspace whose ID as a
     * string equals workspaceID, and has config data; e.g. a profile in workspace 7 is found for
     * "7" but not for "07".
     */
    private byte[] loadStoredCommitProfileConfig(String workspaceID, String profileID) throws CaptureException
    {
        CommitProfileEntity profile = em.find(CommitProfileEntity.class, profileID);
        if (profile == null || profile.getWorkspaceEntity() == null ||
            !String.valueOf(profile.getWorkspaceEntity().getWorkspaceID()).equals(workspaceID) ||
            profile.getConfigData() == null)
        {
            throw new CaptureException("Commit profile configuration is not available.");
        }
        return profile.getConfigData();
    }

    /**
     * Passes when the current subject has either role; having neither raises the standard role
     * exception.
     */
    private void assertWorkspaceManagerOrViewer() throws CaptureException
    {
        if (!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(), CAPTURE_WORKSPACE_MNG_ROLE) &&
            !CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(), CAPTURE_WORKSPACE_VIEWER_ROLE))
        {
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        }
    }

    /**
     * Returns "<unknown>" when no session context or principal is available, so the log lines
     * never fail on a null caller.
     */
    private String getCallerName()
    {
        Principal caller = sessionContext != null ? sessionContext.getCallerPrincipal() : null;
        return caller != null ? caller.getName() : "<unknown>";
    }

    /**
     * Names the roles the caller holds for the log: both give
     * "CaptureWorkspaceManager+CaptureWorkspaceViewer", one gives that role's name, neither gives
     * "none". Each call runs two role checks.
     */
    private String getCallerRoleSummary()
    {
        boolean manager = CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(), CAPTURE_WORKSPACE_MNG_ROLE);
        boolean viewer = CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(), CAPTURE_WORKSPACE_VIEWER_ROLE);
        if (manager && viewer)
        {
            return CAPTURE_WORKSPACE_MNG_ROLE + "+" + CAPTURE_WORKSPACE_VIEWER_ROLE;
        }
        if (manager)
        {
            return CAPTURE_WORKSPACE_MNG_ROLE;
        }
        if (viewer)
        {
            return CAPTURE_WORKSPACE_VIEWER_ROLE;
        }

        return "none";
    }
    
    /**
     * Removes one key from the workspace's named credential map.
     */
    public void deleteCredential(String workspaceID, String mapName, String key) throws CaptureException 
    {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        CaptureCSF csf = CaptureCSF.getInstance();
        csf.deleteCredential("Capture_" + workspaceID + "_" + mapName, key);
    }
    
    /**
     * Removes the whole named map; deleteCommitProfile(workspaceID, profileID) calls this with the
     * profile ID as the map name.
     */
    public void deleteCredentialMap(String workspaceID, String mapName) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));

        CaptureCSF csf = CaptureCSF.getInstance();
        csf.deleteCredentialMap("Capture_" + workspaceID + "_" + mapName);
    }

    /**
     * Stores a user name and password under a key in the workspace's named map, replacing any
     * credential already there, and returns the new credential.
     */
    public PasswordCredential createPasswordCredential(String workspaceID, String mapName, String key,
            String userID, char[] password) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        CaptureCSF csf = CaptureCSF.getInstance();
        PasswordCredential cred = null;
        String credMapName = "Capture_" + workspaceID + "_" + mapName;
        try {
            // Remove any existing credential stored under this key
            cred = (PasswordCredential) csf.getCredential(credMapName, key);
            // The old credential goes through deleteCredential, which checks the role again,
            // before the new one is set.
            if (cred != null)
                deleteCredential(workspaceID, mapName, key);
            
            cred = csf.createPasswordCredential(userID, password);
            csf.setCredential(credMapName, key, cred);
        } catch (CaptureException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }

        return cred;
    }

    /**
     * Uses merge, so an extension profile whose ID already exists is updated rather than
     * duplicated; log messages come from DMSLITERALS.
     */
    public void createExtensionProfile(ExtensionProfileEntity epe) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            em.merge(epe);
            return;

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DMSLITERALS.getString("CAPTURE-10064"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * Loads every extension profile for an owner and touches each one's driver and script so they
     * are loaded before the list is returned; no role check.
     */
    public List<ExtensionProfileEntity> loadExtensionProfiles(String ownerID) throws CaptureException {

        try {

            Query qry = em.createNamedQuery("ExtensionProfileEntity.findExtensionsForOwner");
            qry.setParameter(1, ownerID);
            List<ExtensionProfileEntity> profiles = (List<ExtensionProfileEntity>) qry.getResultList();

            for (ExtensionProfileEntity profile : profiles) {
                profile.getExtensionDriver();
                profile.getExtensionScript();
            }

            return profiles;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DMSLITERALS.getString("CAPTURE-10065"), t);
            throw new CaptureException(t);
        }
    }

    public void updateExtensionProfile(ExtensionProfileEntity epe) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            em.merge(epe);
            return;

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DMSLITERALS.getString("CAPTURE-10066"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * Looks the profile up again by ID so em.remove gets a managed instance rather than the
     * caller's detached copy.
     */
    public void deleteExtensionProfile(ExtensionProfileEntity epe) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        try {
            epe = em.find(ExtensionProfileEntity.class, epe.getExtensionProfileID());
            em.remove(epe);
            return;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DMSLITERALS.getString("CAPTURE-10067"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * Removes each extension profile of the owner one by one through em.remove, so entity cascade
     * rules apply as they would not with a bulk delete.
     */
    public void deleteExtensionProfiles(String ownerID) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        try {

            Query qryReturn = em.createQuery("SELECT e FROM ExtensionProfileEntity e WHERE e.onwerID = ?1");
            qryReturn.setParameter(1, ownerID);
            List<ExtensionProfileEntity> results = (List<ExtensionProfileEntity>) qryReturn.getResultList();
            for (ExtensionProfileEntity epe : results)
                em.remove(epe);
            return;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DMSLITERALS.getString("CAPTURE-10067"), t);
            throw new CaptureException(t);
        }
    }

    public ExtensionProfileEntity findExtensionProfile(String profileID) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            return em.find(ExtensionProfileEntity.class, profileID);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DMSLITERALS.getString("CAPTURE-10068"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * Returns the single workspace with the given name, or null when the named query finds none.
     */
    private CaptureWorkspaceEntity findWorkspaceByName(String name) {

        Query qry = em.createNamedQuery("CaptureWorkspaceEntity.findWorkspaceByName");
        qry.setParameter(1, name);
        CaptureWorkspaceEntity ws = null;
        
        try {
            ws = (CaptureWorkspaceEntity) qry.getSingleResult();
        } catch (NoResultException ex) {
            ws = null;
        }

        return ws;
    }

    /**
     * Loads the workspace's batches and removes them one at a time through the entity manager
     * rather than in bulk, so entity-level cascades on each batch run.
     */
    private void deleteBatches(String workspaceID) {
        Query qry = em.createNamedQuery("BatchEntity.loadBatches");
        qry.setParameter(1, Integer.parseInt(workspaceID));
        
        List<BatchEntity> batches = (List<BatchEntity>) qry.getResultList();
        
        for (BatchEntity batch: batches) {
            em.remove(batch);
        }
    }
    
    /**
     * True when the named query returns at least one workspace with that name; no role or grant
     * check.
     */
    public Boolean workspaceExistsByName(String workspaceName)
    {
       Query qry = em.createNamedQuery("CaptureWorkspaceEntity.loadWorkspacesByName");
       qry.setParameter(1, workspaceName);
       List<CaptureWorkspaceEntity> workspaces = qry.getResultList();
       
       if(workspaces != null && workspaces.size() > 0) 
       {
           return Boolean.TRUE;
       }
       
       return Boolean.FALSE; 
    }
    
    /**
     * Builds a new workspace with copies of the source's statuses, index definitions, attachment
     * types, document types, searches, picklists, link profiles, commit profiles, scripts and
     * workspace objects, each under a fresh ID. Copies made earlier are found through maps keyed
     * by the source ID, so the order of the sections matters. WSFromFile marks a source
     * unmarshalled from a file: its picklists and objects are then read from the entity itself,
     * and link profiles are not copied.
     */
    private CaptureWorkspaceEntity createDeepCopyOfWorkspace(CaptureWorkspaceEntity sourcews, 
                                                             String workspaceName, 
                                                             String description,
                                                             boolean WSFromFile
                                                             ) throws CaptureException {
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal caller = sessionContext.getCallerPrincipal();
        
        try {
            // Besides the subject role check, the caller's stored roles must include the manager
            // role, and the source ID must be among the workspaces granted to the caller; either
            // failure stops the copy before anything is created.
            List<String> roles = opss.loadUserRoles(caller.getName());
            if (roles.isEmpty() || !roles.contains(CAPTURE_WORKSPACE_MNG_ROLE)) {
                throw new CaptureException("User " + caller.getName() + " is not a member of the Capture Workspace Manager security role");
            }
            
            // Make sure caller has access to the source workspace
            Set<ResourceActionsEntry> resources = opss.findCurrentUserGrantedResources("CaptureWorkspace", null);
            List<String> resourceList = new ArrayList<String>();
            for (ResourceActionsEntry rae : resources)
                resourceList.add(rae.getResourceEntry().getName());
            
            if (resourceList.size() == 0 || !resourceList.contains(sourcews.getWorkspaceID())) {
                throw new CaptureException("User " + caller.getName() +
                    " does not have permissions to the workspace being copied.");    
            }
        } catch(Exception e) {
            // Every failure in the check, including the CaptureExceptions just thrown, comes out
            // wrapped in another CaptureException.
            throw new CaptureException(e);
        }

        // createWorkspace flushes, so destws already has its ID for the copies below, and it
        // registers the new workspace resource with the caller as owner.
        CaptureWorkspaceEntity destws = createWorkspace(workspaceName, description);

        // Statuses are cloned with new IDs and the new workspace; a class that refuses cloning
        // prints a stack trace and that status is skipped. Every clone loop below handles
        // CloneNotSupportedException the same way.
        List<BatchStatusEntity> sourceStatuses = sourcews.getStatuses();
        if (sourceStatuses != null) {
            for (BatchStatusEntity sourceStatus : sourceStatuses) {
                try {
                    BatchStatusEntity destStatus = (BatchStatusEntity)sourceStatus.clone();
                    destStatus.setStatusID(UUID.randomUUID().toString());
                    destStatus.setWorkspaceEntity(destws);

                    em.persist(destStatus);
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                }
            }
        }


        List<IndexDefinitionEntity> sourceIndexes = sourcews.getIndexDefinitions();
        // Maps source index ID to its copy; read later by the document type, search, picklist
        // source and text-file commit sections.
        Map<String, IndexDefinitionEntity> indexes = new HashMap<String, IndexDefinitionEntity>();
        if (sourceIndexes != null) {
            for (IndexDefinitionEntity sourceIndex : sourceIndexes) {
                try {
                    IndexDefinitionEntity destIndex = (IndexDefinitionEntity)sourceIndex.clone();
                    destIndex.setIndexFieldID(UUID.randomUUID().toString());
                    destIndex.setWorkspaceEntity(destws);
                    
                    indexes.put(sourceIndex.getIndexFieldID(), destIndex);
                    em.persist(destIndex);
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        List<DocumentAttachmentTypeEntity> sourceAttachmentTypes = sourcews.getDocumentAttachmentTypes();
        // Maps source attachment type ID to its copy, used when linking document types.
        Map<String, DocumentAttachmentTypeEntity> attachmentTypeHashMap = new HashMap<String, DocumentAttachmentTypeEntity>();
        if (sourceAttachmentTypes != null) {
            for (DocumentAttachmentTypeEntity sourceAttachmentType : sourceAttachmentTypes) {
                try {
                    DocumentAttachmentTypeEntity destAttachmentType =
                          (DocumentAttachmentTypeEntity)sourceAttachmentType.clone();
                    destAttachmentType.setDocumentAttachmentTypeID(UUID.randomUUID().toString());
                    destAttachmentType.setWorkspace(destws);
                    
                    attachmentTypeHashMap.put(sourceAttachmentType.getDocumentAttachmentTypeID(),
                                              destAttachmentType);
                    em.persist(destAttachmentType);
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        List<DocumentTypeEntity> sourceDocTypes = sourcews.getDocumentTypes();
        Map<String, DocumentTypeEntity> docTypeHashMap = new HashMap<String, DocumentTypeEntity>();
        if (sourceDocTypes != null) {
            for (DocumentTypeEntity sourceDocType : sourceDocTypes) {
                try {
                    // The clone keeps the source's other properties; only the ID and workspace are
                    // replaced, and the two lists are rebuilt below.
                    DocumentTypeEntity destDocType = (DocumentTypeEntity)sourceDocType.clone();
                    destDocType.setDocTypeID(UUID.randomUUID().toString());
                    destDocType.setWorkspaceEntity(destws);                    
                    
                    // Attach the document type to the new index definitions
                    List<IndexDefinitionEntity> sourceDTIndexes = sourceDocType.getFields();
                    List<IndexDefinitionEntity> destDTIndexes = new ArrayList<IndexDefinitionEntity>();
                    if (sourceDTIndexes != null) {
                        for (IndexDefinitionEntity sourceDTIndex : sourceDTIndexes) {
                            // A field of the source type that is not among the workspace's index
                            // definitions has no map entry and is added as null.
                            destDTIndexes.add(indexes.get(sourceDTIndex.getIndexFieldID()));
                        }
                    }
                    destDocType.setFields(destDTIndexes);
                    
                    // Attach the document type to the new attachment types
                    List<DocumentAttachmentTypeEntity> sourceDTAttachments = sourceDocType.getAttachmentTypes();
                    List<DocumentAttachmentTypeEntity> destDTAttachments =
                        new ArrayList<DocumentAttachmentTypeEntity>();
                    if (sourceDTAttachments != null) {
                        for (DocumentAttachmentTypeEntity sourceDTAttachment : sourceDTAttachments) {
                            destDTAttachments.add(attachmentTypeHashMap.get(sourceDTAttachment.getDocumentAttachmentTypeID()));
                        }
                    }
                    
                    destDocType.setAttachmentTypes(destDTAttachments);
                    
                    // Maps source type ID to copy, read by the commit profile section when it
                    // relinks document types.
                    docTypeHashMap.put(sourceDocType.getDocTypeID(), destDocType);
                    em.persist(destDocType);
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        // Each search is cloned with new IDs at three levels, search, search field and return
        // field, each child pointed at its new parent and each index reference pointed at the
        // copied index through the indexes map.
        List<DBSearchEntity> sourceSearches = sourcews.getDbSearches();
        Map<String, DBSearchEntity> dbLookupHashMap = new HashMap<String, DBSearchEntity>();
        if (sourceSearches != null) {
            
            for (DBSearchEntity sourceSearch : sourceSearches) {
                try {
                    DBSearchEntity destSearch = (DBSearchEntity)sourceSearch.clone();
                    destSearch.setSearchID(UUID.randomUUID().toString());
                    destSearch.setWorkspaceEntity(destws);

                    List<DBSearchFieldEntity> sourceSearchFields = sourceSearch.getSearchFields();
                    List<DBSearchFieldEntity> destSearchFields = new ArrayList<DBSearchFieldEntity>();
                    if (sourceSearchFields != null) {
                        for (DBSearchFieldEntity searchField : sourceSearchFields) {
                            DBSearchFieldEntity destSearchField = (DBSearchFieldEntity)searchField.clone();
                            destSearchField.setDbSearchFieldID(UUID.randomUUID().toString());
                            destSearchField.setSearchEntity(destSearch);
                            destSearchField.setIndexField(indexes.get(searchField.getIndexField().getIndexFieldID()));
                                
                            List<DBReturnFieldEntity> returnFields = searchField.getReturnFields();
                            List<DBReturnFieldEntity> destReturnFields = new ArrayList<DBReturnFieldEntity>();
                            if (returnFields != null) {
                                for (DBReturnFieldEntity returnField : returnFields) {
                                    DBReturnFieldEntity destReturnField = (DBReturnFieldEntity)returnField.clone();
                                    
                                    destReturnField.setDbReturnFieldID(UUID.randomUUID().toString());
                                    // A return field holds its index as an ID string, so the old
                                    // ID is looked up in the map and the copied index's ID is
                                    // stored.
                                    destReturnField.setDbReturnIndexDefID(indexes.get(returnField.getDbReturnIndexDefID()).getIndexFieldID());
                                    destReturnField.setDbSearchFieldEntity(destSearchField);
                                    
                                    destReturnFields.add(destReturnField);
                                }
                            }
                            destSearchField.setReturnFields(destReturnFields);
                            
                            destSearchFields.add(destSearchField);
                        }
                    }
                    
                    destSearch.setSearchFields(destSearchFields);
                    
                    // Maps source search ID to copy; copied profiles later use it to repoint their
                    // database lookup.
                    dbLookupHashMap.put(sourceSearch.getSearchID(), destSearch);
                    em.persist(destSearch);
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        List<PickListSourceEntity> sourcePLSources = sourcews.getPicklistSources();
        // Three maps from source ID to the entity that links should point at: the copied source,
        // the copied or original picklist, and the copied or original item.
        Map<String, PickListSourceEntity> picklistSourceHashMap = 
            new HashMap<String, PickListSourceEntity>();
        Map<String, PickListEntity> picklistHashMap = 
            new HashMap<String, PickListEntity>();
        Map<String, PickListItemEntity> picklistItemHashMap = 
            new HashMap<String, PickListItemEntity>();
        // Drivers are loaded once and matched to each source by driver name.
        List<PickListDriver> drivers = plm.loadPickListDrivers();
        
        if (sourcePLSources != null) {
            for (PickListSourceEntity sourcePLSource : sourcePLSources) {
                try {
                    // The source is rebuilt rather than cloned; only configuration, description,
                    // driver name and source name carry over.
                    PickListSourceEntity destPLSource = new PickListSourceEntity();
                    destPLSource.setConfiguration(sourcePLSource.getConfiguration());
                    destPLSource.setDescription(sourcePLSource.getDescription());
                    destPLSource.setDriverName(sourcePLSource.getDriverName());
                    destPLSource.setSourceName(sourcePLSource.getSourceName());
                    destPLSource.setWorkspaceEntity(destws);
                    
                    PickListDriver driver = null;
                    // No break: if several drivers share the name, the last one in the list is
                    // used.
                    for (PickListDriver pldriver: drivers) {
                        if (pldriver.getDriverName().equals(sourcePLSource.getDriverName())) {
                            driver = pldriver;
                        }
                    }
                    // A source whose driver is not found fails the whole copy through the catch
                    // below, which marks the transaction for rollback.
                    if (driver == null) {
                        throw new CaptureException("The driver specified in the source could not be found.");
                    }
                    List<PickListEntity> sourcePL = null;
                    // From a file, the lists come with the entity; otherwise they are read through
                    // the picklist manager, and a driver error there is logged and leaves the list
                    // null.
                    if (WSFromFile) {
                        sourcePL = sourcePLSource.getPickListEntities();
                    }
                    else {
                        try {
                            sourcePL = plm.loadPickLists(sourcePLSource.getId());   
                        } catch (PickListDriverException e) {
                            LOGGER.log(Level.SEVERE, "CAPTURE-10098", e);
                        }
                    }
                    // With no lists the continue skips the rest of the body, so that source is
                    // neither mapped nor persisted in the copy.
                    if (sourcePL == null) {
                        continue;
                    }
                        
                    // Only picklists held by the capture driver are copied as new list and item
                    // entities; for any other driver the maps send each list and item ID to the
                    // source entity itself, so link remapping keeps the original IDs.
                    if (driver instanceof CapturePickListDriver) {
                        for (PickListEntity source : sourcePL) {
                            PickListEntity destPL = new PickListEntity();
                            destPL.setFlags(source.getFlags());
                            destPL.setListType(source.getListType());
                            destPL.setPickListName(source.getPickListName());
                            destPL.setSourceID(destPLSource.getId());
                            destPL.setParentSource(destPLSource);
                            List<PickListItemEntity> sourcePLItems = null;
                            if (WSFromFile) {
                                sourcePLItems = source.getPickListItemEntities();
                            }
                            else {
                            try {
                                sourcePLItems = plm.loadPickListItems(sourcePLSource.getId(), source.getId());
                            } catch (PickListDriverException e) {
                                LOGGER.log(Level.SEVERE, "CAPTURE-10098", e);
                            }
                            }
                            // As with sources, a list whose items could not be read is skipped, so
                            // it is neither persisted nor mapped.
                            if (sourcePLItems == null) {
                                continue;
                            }
                                
                            for (PickListItemEntity sourcePLItem : sourcePLItems) {
                                PickListItemEntity destPLItem = new PickListItemEntity();
                                destPLItem.setDisplayValue(sourcePLItem.getDisplayValue());
                                destPLItem.setFlags(sourcePLItem.getFlags());
                                destPLItem.setItemValue(sourcePLItem.getItemValue());
                                destPLItem.setPickListID(destPL.getId());
                                destPLItem.setParentPickList(destPL);
                                destPLItem.setSequence(sourcePLItem.getSequence());
                                picklistItemHashMap.put(sourcePLItem.getId(),destPLItem);
                                // Items are persisted before their parent list, and the list is
                                // mapped only after it is persisted.
                                em.persist(destPLItem);
                            }
                            em.persist(destPL);
                            picklistHashMap.put(source.getId(), destPL);
                        }
                    }
                    else {
                        for (PickListEntity source : sourcePL) {
                            picklistHashMap.put(source.getId(), source);
                            List<PickListItemEntity> sourcePLItems = null;
                            if (WSFromFile) {
                                sourcePLItems = source.getPickListItemEntities();
                            }
                            else {
                            try {
                                sourcePLItems = plm.loadPickListItems(sourcePLSource.getId(), source.getId());
                            } catch (PickListDriverException e) {
                                LOGGER.log(Level.SEVERE, "CAPTURE-10098", e);
                            }
                            }
                            if (sourcePLItems == null) {
                                continue;
                            }
                                
                            for (PickListItemEntity sourcePLItem : sourcePLItems) {
                                picklistItemHashMap.put(sourcePLItem.getId(),sourcePLItem);
                            }
                        }
                    }
                    // A source is mapped and persisted only after all its lists were handled
                    // without error.
                    picklistSourceHashMap.put(sourcePLSource.getId(), destPLSource);
                    em.persist(destPLSource);
                } catch (Exception e) {
                    e.printStackTrace();
                    // a checked exception does not roll back: keep the half-made copy from being committed
                    sessionContext.setRollbackOnly();
                    throw new CaptureException(e);
                }
            }
        }

        // Index definitions that name a copied picklist source by ID are pointed at the copy;
        // those naming no source, or one that was skipped, keep their value.
        for (IndexDefinitionEntity destIndex : indexes.values()) {
            if (picklistSourceHashMap.containsKey(destIndex.getPickListSourceID())) {
                destIndex.setPickListSourceID(picklistSourceHashMap.get(destIndex.getPickListSourceID()).getId());
            }
        }

        List<PickListLinkProfileEntity> sourcePLLProfiles = sourcews.getPicklistLinkProfiles();
        // Link profiles are copied only for a database source; the links of each profile are read
        // through the picklist manager by its source ID.
        if (!WSFromFile && sourcePLLProfiles != null) {
            for (PickListLinkProfileEntity sourcePLLProfile : sourcePLLProfiles) {
                try {
                    PickListLinkProfileEntity destPLLProfile =  (PickListLinkProfileEntity)sourcePLLProfile.clone();
                    destPLLProfile.setId(UUID.randomUUID().toString());
                    destPLLProfile.setWorkspaceEntity(destws);
                    
                    List<PickListLinkEntity> sourceProfileLinks = 
                        plm.loadPickListProfileLinks(sourcePLLProfile.getId());
                    // A profile with no links is persisted on its own and the loop moves on.
                    if (sourceProfileLinks == null) {
                        em.persist(destPLLProfile);
                        continue;
                    }
                    for (PickListLinkEntity sourceProfileLink: sourceProfileLinks) {
                        PickListLinkEntity destProfileLink = (PickListLinkEntity)sourceProfileLink.clone();
                        destProfileLink.setProfileID(destPLLProfile.getId());
                        // All five references of a link go through the maps, so they point at
                        // copied sources and at copied or, for other drivers, original lists and
                        // items.
                        destProfileLink.setParentSourceID(picklistSourceHashMap.get(sourceProfileLink.getParentSourceID()).getId());
                        destProfileLink.setParentListID(picklistHashMap.get(sourceProfileLink.getParentListID()).getId());
                        destProfileLink.setParentItemID(picklistItemHashMap.get(sourceProfileLink.getParentItemID()).getId());
                        destProfileLink.setChildSourceID(picklistSourceHashMap.get(sourceProfileLink.getChildSourceID()).getId());
                        destProfileLink.setChildListID(picklistHashMap.get(sourceProfileLink.getChildListID()).getId());
                        
                        em.persist(destProfileLink);
                    }
                    em.persist(destPLLProfile);
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Commit profiles are cloned with new IDs and relinked to the copied document types; the
        // default type "0" is kept as the same object because it is never stored.
        List<CommitProfileEntity> sourceCommitProfiles = sourcews.getCommitProfiles();
        if (sourceCommitProfiles != null) {
            for (CommitProfileEntity sourceCommitProfile : sourceCommitProfiles) {
                try {
                    CommitProfileEntity destCommitProfile = (CommitProfileEntity)sourceCommitProfile.clone();
                    destCommitProfile.setProfileID(UUID.randomUUID().toString());
                    destCommitProfile.setWorkspaceEntity(destws);
                    
                    List<DocumentTypeEntity> sourceCommitDocTypes = sourceCommitProfile.getDocumentTypes();
                    List<DocumentTypeEntity> destCommitDocTypes = new ArrayList<DocumentTypeEntity>();
                    
                    if (sourceCommitDocTypes != null) {
                        for (DocumentTypeEntity sourceCommitDocType : sourceCommitDocTypes) {
                            if (sourceCommitDocType.getDocTypeID().equals("0"))
                                destCommitDocTypes.add(sourceCommitDocType);
                            else
                                destCommitDocTypes.add(docTypeHashMap.get(sourceCommitDocType.getDocTypeID()));
                        }
                    }
                    destCommitProfile.setDocumentTypes(destCommitDocTypes); 
                    
                    try 
                    {
                        // Only text-file profiles have their serialized config rewritten: each
                        // format field that is a source index ID becomes the copied index's ID and
                        // every other entry stays, e.g. [idA, "-", idB] with copies X and Y gives
                        // [X, "-", Y].
                        if(sourceCommitProfile.getCommitDriverID().equalsIgnoreCase("oracle.odc.commit.TextFileCommitDriver"))
                        {
                            TextFileCommitConfiguration commitConfig = 
                                TextFileCommitConfiguration.deserializeFromByteArray(sourceCommitProfile.getConfigData());
                            
                            List<String> formatFields = commitConfig.getFormatFields();
                            List<String> destFormatFields = new ArrayList<String>();
                            for (String field : formatFields)
                            {
                                IndexDefinitionEntity destIndex = indexes.get(field);
                                if (destIndex != null)
                                {
                                    destFormatFields.add(destIndex.getIndexFieldID());
                                }
                                else
                                {
                                    destFormatFields.add(field);
                                }
                            }
                            // An empty list leaves the config's format fields as they were before
                            // it is serialized back.
                            if (!destFormatFields.isEmpty())
                            {
                                commitConfig.setFormatFields(destFormatFields);
                            }
                            
                            destCommitProfile.setConfigData(commitConfig.serializeToByteArray());
                            
                        }
                    } 
                    catch (Exception exe) 
                    {
                        // A config that fails to read or write only prints a stack trace, and the
                        // profile is still persisted with the clone's config bytes.
                        exe.printStackTrace();
                    }
                    
                    em.persist(destCommitProfile);
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        // Each script is cloned with a new ID and given a new capture object holding the source
        // script's data; that object is persisted first and then set on the script.
        List<ScriptEntity> scripts = sourcews.getScripts();
        if(scripts != null) {
            ScriptEntity destScript;
            CaptureObjectEntity coe;
            for(ScriptEntity script : scripts) {
                try {
                    destScript = (ScriptEntity)script.clone();
                    destScript.setScriptID(UUID.randomUUID().toString());
                    destScript.setWorkspace(destws);
                    
                    coe = new CaptureObjectEntity();
                    coe.setProductID(destScript.getProductID());
                    coe.setObjectID(destScript.getScriptID());
                    coe.setClassName(ScriptEntity.class.getName());
                    coe.setWorkspace(destws);
                    if (script.getScriptObjectEntity() != null) {
                        // Under JPA refresh applies only to managed entities, so the data of a
                        // file-based script, which is not in the persistence context, is copied as
                        // read.
                        if (em.contains(script.getScriptObjectEntity())) {
                            em.refresh(script.getScriptObjectEntity());
                        }
                        coe.setObjectData(script.getScriptObjectEntity().getObjectData());
                    }
                    em.persist(coe);

                    destScript.setScriptObjectEntity(coe);
                    em.persist(destScript);
                    
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        List<Profile> profiles = null;
        List<ImportJob> importJobs = null;
        List<RecognitionJob> recogJobs = null;
        List<DocConverterJob> docConverterJobs = null;
            List<XslTransformationJob> xsltJobs = null;
        // Workspace objects come either from the capture objects inside the file entity,
        // deserialized and sorted by their class's position in VALID_UPDATABLE_CLASSES, or from
        // the capture object manager by class name.
        if (WSFromFile) {
                try
                {
            List<CaptureObjectEntity> coes = sourcews.getCaptureObjects();
            for (CaptureObjectEntity coe : coes) {
                        // indexOf gives -1 for an unlisted class and 4 for the commit profile
                        // entity; both hit the default case and are not copied in this section.
                        int index = Arrays.asList(VALID_UPDATABLE_CLASSES).indexOf(coe.getClassName());
                        switch(index)
                        {
                            case 0:
                                Profile profile = (Profile)CaptureObjectEntity.captureEntityToObject(coe);
                                if (profiles == null)
                                    profiles = new ArrayList<Profile>();
                                profiles.add(profile);
                                break;
                            case 1:
                                RecognitionJob rJob = (RecognitionJob)CaptureObjectEntity.captureEntityToObject(coe);
                                if (recogJobs == null)
                                    recogJobs = new ArrayList<RecognitionJob>();
                                recogJobs.add(rJob);
                                break;
                            case 2:
                                ImportJob iJob = (ImportJob)CaptureObjectEntity.captureEntityToObject(coe);
                                if (importJobs == null)
                                    importJobs = new ArrayList<ImportJob>();
                                importJobs.add(iJob);
                                break;
                            case 3:
                                DocConverterJob dJob = (DocConverterJob)CaptureObjectEntity.captureEntityToObject(coe);
                                if (docConverterJobs == null)
                                    docConverterJobs = new ArrayList<DocConverterJob>();
                                docConverterJobs.add(dJob);
                                break;
                            case 5:
                                XslTransformationJob xsltJob = 
                                    (XslTransformationJob)CaptureObjectEntity.captureEntityToObject(coe);
                                if (xsltJobs == null)
                                    xsltJobs = new ArrayList<XslTransformationJob>();
                                xsltJobs.add(xsltJob);
                                break;
                            default:
                                break;
                        }
                    }
                }
                catch(Exception ex)
                {
                    // A deserialization failure stops the copy after the entities above have been
                    // persisted; it is logged and wrapped.
                    LOGGER.log(Level.SEVERE, "CAPTURE-10006", ex);
                    throw new CaptureException(ex);
            }
        } else {
            profiles = coms.loadWorkspaceObjects(sourcews.getWorkspaceID(), 
                                                 PRODUCT_ID, 
                                                 Profile.class.getName());
            importJobs = coms.loadWorkspaceObjects(sourcews.getWorkspaceID(), 
                                                   PRODUCT_ID, 
                                                   ImportJob.class.getName());
            recogJobs = coms.loadWorkspaceObjects(sourcews.getWorkspaceID(), 
                                                  PRODUCT_ID, 
                                                  RecognitionJob.class.getName());
            docConverterJobs = coms.loadWorkspaceObjects(sourcews.getWorkspaceID(), 
                                                         PRODUCT_ID, 
                                                         DocConverterJob.class.getName());
            xsltJobs = coms.loadWorkspaceObjects(sourcews.getWorkspaceID(), 
                                                         PRODUCT_ID, 
                                                         XslTransformationJob.class.getName());
            
        }
       
        Profile newProfile;
        ImportJob newJob;
        RecognitionJob newRecogJob;
        DocConverterJob newDCJob;
            XslTransformationJob newXsltJob;
            
        // Each object is changed in place rather than copied: new ID, new workspace ID and the new
        // workspace name, then stored through the capture object manager under the new ID.
        if (profiles != null) {
            for (Profile profile : profiles) {
                newProfile = profile;
                newProfile.setProfileID(UUID.randomUUID().toString());
                newProfile.setWorkspaceID(destws.getWorkspaceID());
                newProfile.setWorkspaceName(destws.getWorkspaceName());
                // A non-empty database lookup is a source search ID and is swapped for the copied
                // search's ID.
                if(profile.getDbLookupProfile()!=null && !profile.getDbLookupProfile().isEmpty())
                {
                    DBSearchEntity destDbLookup = dbLookupHashMap.get(profile.getDbLookupProfile()); 
                    newProfile.setDbLookupProfile(destDbLookup.getSearchID());
                }
                newProfile = coms.createWorkspaceObject(destws.getWorkspaceID(), PRODUCT_ID, 
                                                      newProfile.getProfileID(), newProfile);
                // Each copied profile gets its own CaptureObject resource owned by the caller;
                // policy-store errors only print a stack trace, leaving the profile stored without
                // a resource.
                try {
                    opss.createCaptureResource(caller, newProfile.getProfileID(), newProfile.getProfileName(),
                                               newProfile.getProfileDesc(), "CaptureObject");
                } catch (PrivilegedActionException e) {
                    e.printStackTrace();
                } catch (PolicyStoreException e) {
                    e.printStackTrace();
                }
            }
            }
        
        if (importJobs != null) {
            for (ImportJob job : importJobs) {
                newJob = job;
                newJob.setJobID(UUID.randomUUID().toString());
                // Import jobs, converter jobs and XSL jobs get only the new workspace ID; profiles
                // and recognition jobs also take the new workspace name.
                newJob.setWorkspaceID(destws.getWorkspaceID());
                
                newJob = coms.createWorkspaceObject(destws.getWorkspaceID(), PRODUCT_ID, 
                                                                             newJob.getJobID(), newJob);
            }
        }
        
        if (recogJobs != null) {
            for (RecognitionJob job : recogJobs) {
                newRecogJob = job;
                newRecogJob.setJobID(UUID.randomUUID().toString());
                newRecogJob.setWorkspaceID(destws.getWorkspaceID());
                newRecogJob.setWorkspaceName(destws.getWorkspaceName());

                newRecogJob = 
                        coms.createWorkspaceObject(destws.getWorkspaceID(), PRODUCT_ID, 
                                                      newRecogJob.getJobID(), newRecogJob);
            }
        }
        
        if (docConverterJobs != null) {
            for (DocConverterJob job : docConverterJobs) {
                newDCJob = job;
                newDCJob.setJobID(UUID.randomUUID().toString());
                newDCJob.setWorkspaceID(destws.getWorkspaceID());

                newDCJob = 
                        coms.createWorkspaceObject(destws.getWorkspaceID(), PRODUCT_ID, 
                                                                   newDCJob.getJobID(), newDCJob);
            }
        }

            if(xsltJobs != null)
            {
                for(XslTransformationJob job : xsltJobs)
                {
                    newXsltJob = job;
                    newXsltJob.setJobID(UUID.randomUUID().toString());
                    newXsltJob.setWorkspaceID(destws.getWorkspaceID());
                    
                    newXsltJob = 
                            coms.createWorkspaceObject(destws.getWorkspaceID(), PRODUCT_ID,
                                                                             newXsltJob.getJobID(), newXsltJob);
                }
            }
        
        return destws;
    }

    /*
     * Method clones a workspace from a workspace found on the file system - as part of the clone 
     * operation a new workspace is created along with supporting rules & objects in the db. 
     */

    public CaptureWorkspaceEntity cloneWorkspaceFromFile(String fileName, String workspaceName, 
                                                         String description)
            throws CaptureException {
        
        // Reads a workspace from an XML file and either imports it under its own ID, when no
        // workspace with that ID exists, or deep-copies it into a new workspace when one does;
        // either way the result carries the given name and description.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        
        CaptureOPSS opss = CaptureOPSS.getInstance();
        Principal caller = sessionContext.getCallerPrincipal();
        
        try
        {
            // The JAXB unmarshaller reads from a StAX reader rather than the file directly, so the
            // factory settings on the next lines govern parsing.
            JAXBContext context = JAXBContext.newInstance(CaptureWorkspaceEntity.class);
            Unmarshaller m = context.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            CaptureWorkspaceEntity workspace;
            try (InputStream workspaceInput = new FileInputStream(fileName)) {
                XMLStreamReader reader = xif.createXMLStreamReader(workspaceInput);
                workspace = (CaptureWorkspaceEntity)m.unmarshal(reader);
            }
            
            // The file's own workspace ID decides the path: an unused ID is imported as is, a
            // taken one is cloned under a new ID.
            CaptureWorkspaceEntity existingWS = 
                em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspace.getWorkspaceID()));
            if(existingWS == null) {
                // The caller's stored roles must include the manager role before anything is
                // persisted.
                List<String> roles = opss.loadUserRoles(caller.getName());
                if (roles.isEmpty() || !roles.contains(CAPTURE_WORKSPACE_MNG_ROLE)) {
                    throw new CaptureException("User " + caller.getName() + 
                                               " is not a member of the Capture Workspace Manager " + 
                                               "security role");
                    
                }
            
                workspace.setWorkspaceName(workspaceName);
                workspace.setDescription(description);
                em.persist(workspace);
                // Read back by ID within the same persistence context, which yields the instance
                // just persisted.
                CaptureWorkspaceEntity newWS = loadWorkspace(workspace.getWorkspaceID());
                
                // Same key bump as in importWorkspace: the stored WORKSPACE_ID value is raised to
                // this ID only when it is lower.
                String sql = "UPDATE ECCAPTUREKEYS SET ECVALUE=?1 " +
                            "WHERE ECID='WORKSPACE_ID' AND ECVALUE < ?1";
                 Query qry = em.createNativeQuery(sql);
                 qry.setParameter(1, Integer.parseInt(newWS.getWorkspaceID()));
                 qry.executeUpdate();

                // A resource left over under this ID is updated with the new name and description;
                // otherwise one is created with the caller as owner.
                ResourceEntry workspaceResource = opss.findResource("CaptureWorkspace", newWS.getWorkspaceID());
                if(workspaceResource == null) {
                    opss.createCaptureResource(caller, newWS.getWorkspaceID(), newWS.getWorkspaceName(),
                            newWS.getDescription(), "CaptureWorkspace");
                } else {
                    opss.updateCaptureResource(newWS.getWorkspaceID(), "CaptureWorkspace",
                        newWS.getWorkspaceName(), newWS.getDescription());
                }
            
                BlobManager bm = new BlobManager();
                // Unlike importWorkspace, the Profile resource step runs only for objects that
                // carry data.
                for(CaptureObjectEntity obj : newWS.getCaptureObjects()) 
                {
                    if ( obj.getObjectData() != null ) 
                    {
                        ByteArrayInputStream bais = new ByteArrayInputStream(obj.getObjectData());
                        bm.retriableStreamObjectToDatabase(obj, bais);

                        String className = obj.getClassName();
                        if(className != null &&  (className.equals(Profile.class.getName()))) {
                            Profile profile = (Profile)CaptureObjectEntity.captureEntityToObject(obj);
                            ResourceEntry resource = opss.findResource("CaptureObject", profile.getProfileID());
                            if(resource == null) {
                                opss.createCaptureResource(null, profile.getProfileID(), profile.getProfileName(),
                                        profile.getProfileDesc(), "CaptureObject");
                            } else {
                                opss.updateCaptureResource(profile.getProfileID(), "CaptureObject",
                                        profile.getProfileName(), profile.getProfileDesc());
                            }
                        }

                    }
                }
                return newWS;

            
            }
            else
            {
                //clone workspace - deep copy
                return createDeepCopyOfWorkspace(workspace, workspaceName, description, true);
            }
            
        }
        catch(Exception e) 
        {
            // Every failure, including the role-membership one, is wrapped without logging.
            throw new CaptureException(e);
        }
    }
    
    /*
     * Create document attachment type
     */
    public DocumentAttachmentTypeEntity createDocumentAttachmentType(DocumentAttachmentTypeEntity dat) throws CaptureException {
        // Persists a new attachment type; a null or blank ID is replaced by a UUID, e.g. "  " gets
        // one, while a supplied ID such as "invoice-pdf" is kept.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        if (dat.getDocumentAttachmentTypeID() == null || dat.getDocumentAttachmentTypeID().trim().isEmpty()) {
            dat.setDocumentAttachmentTypeID(UUID.randomUUID().toString());
        }
        try {
            em.persist(dat);    
            return dat;
        } catch (Exception ex) {
            throw new CaptureException(ex);
        }
    }

    /*
     * Update document attachment type
     */
    public void updateDocumentAttachmentType(DocumentAttachmentTypeEntity dat) throws CaptureException {
        // Merges the caller's copy after the role check; errors are wrapped without logging.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            em.merge(dat);    
        } catch (Exception ex) {
            throw new CaptureException(ex);
        }
    }

    /*
     * Load Document Attachment types for the workspace
     */
    public List<DocumentAttachmentTypeEntity> loadDocumentAttachmentTypes(String workspaceID) throws CaptureException {
        // Lists a workspace's attachment types; no role check, errors wrapped without logging.
        List<DocumentAttachmentTypeEntity> documentAttachmentTypes = null;
        try {
            Query qry = null;
            qry = em.createNamedQuery("DocumentAttachmentTypeEntity.loadDocumentAttachmentTypes");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            documentAttachmentTypes = (List<DocumentAttachmentTypeEntity>) qry.getResultList();
        } catch (Exception ex) {
            throw new CaptureException(ex);
        }
        return documentAttachmentTypes;
    }

    /*
     * Delete document attachment type
     */
    public void deleteDocumentAttachmentType(String typeID) throws CaptureException {
        // Removes an attachment type by ID; the lookup result goes straight to em.remove.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        try {
            DocumentAttachmentTypeEntity dat = em.find(DocumentAttachmentTypeEntity.class, typeID);    
            em.remove(dat);
        } catch (Exception ex) {
            throw new CaptureException(ex);
        }
    }
    
    /*
     * Method returns the property value of the object indicated by objectIdentifier or nested collection 
     * of objects after evaluating the propertyString.
     */
    public <T> String getObjectProperty(String workspaceName, String className, String objectIdentifier, 
                    String propertyString) throws CaptureException {
        // Finds one object of an allowed class in a workspace the caller can see and returns a
        // property as a string, walking nested paths through retrieveObjectProperty in read mode.
        // A null value comes back as the text "null".
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        Class objectClass = null;
        boolean classObjectFound = false;
        T propertyValue = null;
        
        CaptureWorkspaceEntity workspace =  null;
        // Only workspaces returned by loadWorkspaces, i.e. those granted to the caller, can be
        // named, and the name must match exactly.
        List<CaptureWorkspaceEntity> workspaces = loadWorkspaces(); 
        if (workspaces.size() == 0)
            throw new CaptureException("The current user doesnot have rights to any workspace.");
        
        for (CaptureWorkspaceEntity sourceWS : workspaces) {
            if (sourceWS.getWorkspaceName().equals(workspaceName)) {
                workspace = sourceWS;
                break;
            }
        }
        
        if (workspace == null) throw new CaptureException("No workspace found with the specified name.");
        
        // The class must be in VALID_UPDATABLE_CLASSES before it is even loaded.
        if (!Arrays.asList(VALID_UPDATABLE_CLASSES).contains(className))         
            throw new CaptureException("Invalid class name. Please refer help on command usage and supported class names.");
        
        try { objectClass = Class.forName(className); }
        catch(Throwable t) {
            throw new CaptureException("Invalid class name. Please refer help on command usage and supported class names.");
        }
        
        // Only the first path segment is needed to choose where to look, e.g.
        // "fields<fieldName=Amount>.required" gives "fields".
        StringTokenizer propertyTokenizer = new StringTokenizer(propertyString,"<>.");
        String declaredProperty = propertyTokenizer.nextToken();
        
        // The identifier has the form field=value, e.g. "profileName=Invoices" gives
        // ["profileName", "Invoices"]; only the part after the first "=" and before any second one
        // is compared.
        String[] identifiers = objectIdentifier.split("=");
        
        // Objects other than commit profiles are read as capture objects and deserialized, and the
        // identifier field is read by reflection from the class's own declared fields.
        if(!className.equals(CommitProfileEntity.class.getName())) {
                
                List<CaptureObjectEntity> workspaceObjects = coms.loadCaptureObjectEntitiesForWorkspace(workspace.getWorkspaceID(), 
                            PRODUCT_ID, className);
                if (workspaceObjects == null)
                    throw new CaptureException("No capture objects found for workspace.");           
                for (CaptureObjectEntity coe: workspaceObjects) {
                    T captureObject = null;
                    try {  captureObject = (T)CaptureObjectEntity.captureEntityToObject(coe); }
                    catch(IOException e) {
                        throw new CaptureException(e);
                    } catch(ClassNotFoundException e) {
                        throw new CaptureException(e);
                    }
                    T identifierPropValue;
                    try
                    {
                        Field field = objectClass.getDeclaredField(identifiers[0]);
                        field.setAccessible(true);
                        identifierPropValue = (T)field.get(captureObject);

                    } catch(Exception e) {
                        throw new CaptureException("Unable to find identifier property '" + 
                                                         identifiers[0] + "' in class: " + className);
                    } 
                    // Matching is by the identifier value's toString, so numbers compare as text,
                    // e.g. jobID 42 matches "42". The first matching object ends the call, by
                    // returning or by throwing.
                    if (identifiers[1].equals(identifierPropValue.toString())) {
                        classObjectFound = true;
                        try
                        {
                            boolean propertyFound = false;
                            for (Field f : objectClass.getDeclaredFields()) {
                                if (f.getName().equals(declaredProperty)) {
                                    propertyFound = true;
                                    propertyValue = retrieveObjectProperty(captureObject, propertyString,
                                                                           null);
                                    if (propertyValue == null)
                                        propertyValue = (T)"null";
                                    
                                    return propertyValue.toString();
                                }
                            }

                            //Handle Import Config property if not found in above for loop
                            if (className.equals(ImportJob.class.getName())) {
                                Field importSourceConfigField = objectClass.getDeclaredField("importSourceConfig");
                                importSourceConfigField.setAccessible(true);
                            
                                T importSourceConfig = (T)importSourceConfigField.get(captureObject);
                                Class importSourceConfigClass = importSourceConfig.getClass();
                                for (Field f : importSourceConfigClass.getDeclaredFields()) {
                                    if (f.getName().equals(declaredProperty)) {
                                        propertyFound = true;
                                        propertyValue = retrieveObjectProperty(importSourceConfig, propertyString,
                                                                               null);
                                        if (propertyValue == null)
                                            propertyValue = (T)"null";
                                        
                                        return propertyValue.toString();
                                    }
                                }
                                
                            }
                            
                            if (!propertyFound) {
                                throw new CaptureException("Unable to find property '" + propertyString + 
                                    "' in specified object");
                            }
                        }
                        catch(Exception e)
                        {
                            throw new CaptureException(e);
                        }
                    }
                }
                if (!classObjectFound) {
                    throw new CaptureException("The class object identified by '" + objectIdentifier + 
                                                       "' was not found.");    
                }
        } else {
            // Commit profiles are entities, so they are loaded directly; a property is looked for
            // on the profile, then on the commit driver's configuration, then on the PDFSearchable
            // export configuration, in that order.
            List<CommitProfileEntity> commitProfiles = loadCommitProfiles(workspace.getWorkspaceID());
            for (CommitProfileEntity cpe: commitProfiles) {
                T captureObject =  (T)cpe;
                T identifierPropValue = null;
                
                try
                {
                    Field field = objectClass.getDeclaredField(identifiers[0]);
                    field.setAccessible(true);
                    identifierPropValue = (T)field.get(captureObject);

                } catch(Exception e) {
                    throw new CaptureException("Unable to find identifier property '" + 
                                                     identifiers[0] + "' in class :" + className);
                }
            
                if (identifiers[1].equals(identifierPropValue.toString())) {
                    classObjectFound = true;
                    try
                    {
                        boolean propertyFound = false;
                        for (Field f : objectClass.getDeclaredFields()) {
                            if (f.getName().equals(declaredProperty)) {
                                propertyFound = true;
                                propertyValue = retrieveObjectProperty(captureObject, propertyString, null);
                                if (propertyValue == null)
                                    propertyValue = (T)"null";

                                return propertyValue.toString();
                            }
                        }
                        
                        Field property = objectClass.getDeclaredField("commitDriverID");
                        property.setAccessible(true);
                        T commitdriver;
                        try { commitdriver = (T)property.get(captureObject); }
                        catch(Exception e)
                        {
                            throw new CaptureException(e);
                        }

                        // The driver class is loaded by name to read the declared type of its
                        // config field; that type's fields decide whether the segment exists,
                        // while the value is read from the deserialized stored config.
                        Class commitDriverClass = Class.forName(commitdriver.toString());
                        Field config = commitDriverClass.getDeclaredField("config");
                        Class commitConfigClass = config.getType();
                        
                        property = objectClass.getDeclaredField("configData");
                        property.setAccessible(true);

                        T commitConfig;
                        try { commitConfig = (T)property.get(captureObject); }
                        catch(Exception e)
                        {
                            throw new CaptureException(e);
                        }
                        
                        byte[] configData = (byte[])commitConfig;

                        
                        // The stored bytes are deserialized by driver: the text file, content and
                        // IPMCommitDriver classes each have their own configuration class, and any
                        // other driver is read as a docs configuration.
                        if (commitdriver.toString().equals(TextFileCommitDriver.class.getName()))
                            commitConfig  = (T)TextFileCommitConfiguration.deserializeFromByteArray(configData);
                        else if (commitdriver.toString().equals(ContentCommitDriver.class.getName()))
                            commitConfig  = (T)ContentCommitConfiguration.deserializeFromByteArray(configData);
                        else if (commitdriver.toString().equals(IPMCommitDriver.class.getName()))
                            commitConfig  = (T)IPMCommitConfiguration.deserializeFromByteArray(configData);
                        else
                            commitConfig  = (T)DocsCommitConfiguration.deserializeFromByteArray(configData);
                            
                        for (Field f : commitConfigClass.getDeclaredFields()) {
                            if (f.getName().equals(declaredProperty)) {
                                propertyFound = true;
                                propertyValue = retrieveObjectProperty(commitConfig, propertyString,
                                                                       null);
                                if (propertyValue == null)
                                    propertyValue = (T)"null";

                                return propertyValue.toString();
                            }
                        }
                        
                        property = objectClass.getDeclaredField("exportDriverID");
                        property.setAccessible(true);
                        T exportdriver;
                        try { exportdriver = (T)property.get(captureObject); }
                        catch(Exception e)
                        {
                            throw new CaptureException(e);
                        }

                        // Only the PDFSearchable export driver is searched; any other export
                        // driver ends in the not-found exception below.
                        if (exportdriver.toString().equals(PDFSearchable.class.getName())) {
                            Class exportDriverClass = Class.forName(exportdriver.toString());
                            Field exportconfig = exportDriverClass.getDeclaredField("config");
                            Class exportConfigClass = exportconfig.getType();
                                                    
                            property = objectClass.getDeclaredField("docExportData");
                            property.setAccessible(true);

                            T exportConfig;
                            try { exportConfig = (T)property.get(captureObject); }
                            catch(Exception e)
                            {
                                throw new CaptureException(e);
                            }
                        
                            byte[] docExportData = (byte[])exportConfig;
                            exportConfig = (T)PDFSearchableConfiguration.deserializeFromByteArray(docExportData);
                            
                            for (Field f : exportConfigClass.getDeclaredFields()) {
                                if (f.getName().equals(declaredProperty)) {
                                    propertyFound = true;
                                    propertyValue = retrieveObjectProperty(exportConfig, propertyString,
                                                                           null);
                                    if (propertyValue == null)
                                        propertyValue = (T)"null";
                                    
                                    return propertyValue.toString();
                                }
                            }
                        }
                        
                        if (!propertyFound) {
                            throw new CaptureException("Unable to find property '" + declaredProperty + "' in specified object");
                        }
                    }
                    catch(Exception e)
                    {
                        throw new CaptureException(e);
                    }
                    
                }
            } 
        } 
        if (!classObjectFound) {
            throw new CaptureException("The class object identified by '" + objectIdentifier + 
                                               "' was not found.");    
        }
        return null;
    }
    
    /*
     * Method updates the property field of the object indicated by objectIdentifier or nested collection 
     * of objects after evaluating the propertyAssignmentString. Property value must be passed as a well 
     * formed string that can be parsed based on the objects declared datatype.
     */

    public <T> void setObjectProperty(String workspaceName, String className, String objectIdentifier, 
                        String propertyAssignmentString) throws CaptureException {
        // Finds objects of an allowed class in a visible workspace and sets one property, possibly
        // nested, from a string, then saves each changed object; the lookup rules match
        // getObjectProperty.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        Class objectClass = null;
        boolean classObjectFound = false;
        
        CaptureWorkspaceEntity workspace =  null;
        List<CaptureWorkspaceEntity> workspaces = loadWorkspaces(); 
        if (workspaces.size() == 0)
            throw new CaptureException("The current user doesnot have rights to any workspace.");
        
        for (CaptureWorkspaceEntity sourceWS : workspaces) {
            if (sourceWS.getWorkspaceName().equals(workspaceName)) {
                workspace = sourceWS;
                break;
            }
        }
        
        if (workspace == null) throw new CaptureException("No workspace found with the specified name.");
        
        if (!Arrays.asList(VALID_UPDATABLE_CLASSES).contains(className))         
            throw new CaptureException("Invalid class name. Please refer help on command usage and supported class names.");
        
        try { objectClass = Class.forName(className); }
        catch(Throwable t) {
            throw new CaptureException("Invalid class name. Please refer help on command usage and supported class names.");
        }
        
        // The last "=" splits path from value, so the value cannot contain "=" directly; it is
        // written as "&eq;" and converted back, e.g. "url=a&eq;b" sets url to "a=b". A string with
        // no "=", or starting with one, is rejected.
        int index = propertyAssignmentString.lastIndexOf("=");
        if (index <= 0) {
            throw new CaptureException("Invalid property assignment string. Please refer help " + 
                                               "on command usage and correct syntax.");
        }
        String propertyString = propertyAssignmentString.substring(0, index);
        String updateValue = propertyAssignmentString.substring(propertyString.length()+1);
        updateValue = updateValue.replace("&eq;", "=");
        // The first segment is taken as in getObjectProperty, with "=" also acting as a delimiter.
        StringTokenizer propertyTokenizer = new StringTokenizer(propertyString,"<>.=");
        String declaredProperty = propertyTokenizer.nextToken();
        
        String[] identifiers = objectIdentifier.split("=");
        
        if(!className.equals(CommitProfileEntity.class.getName())) {
                
                List<CaptureObjectEntity> workspaceObjects = coms.loadCaptureObjectEntitiesForWorkspace(workspace.getWorkspaceID(), 
                            PRODUCT_ID, className);
                if (workspaceObjects == null)
                    throw new CaptureException("No capture objects found for workspace.");
                
                for (CaptureObjectEntity coe: workspaceObjects) {
                    T captureObject = null;
                    try {  captureObject = (T)CaptureObjectEntity.captureEntityToObject(coe); }
                    catch(IOException e) {
                        throw new CaptureException(e);
                    } catch(ClassNotFoundException e) {
                        throw new CaptureException(e);
                    }
                    T identifierPropValue;
                
                    try
                    {
                        Field field = objectClass.getDeclaredField(identifiers[0]);
                        field.setAccessible(true);
                        identifierPropValue = (T)field.get(captureObject);

                    } catch(Exception e) {
                        throw new CaptureException("Unable to find identifier property '" + 
                                                         identifiers[0] + "' in class: " + className);
                    } 
                    // Every capture object whose identifier matches is updated and written back
                    // through updateWorkspaceObject; this loop does not stop at the first match,
                    // unlike the commit profile branch below.
                    if (identifiers[1].equals(identifierPropValue.toString())) {
                        classObjectFound = true;
                        try
                        {
                            boolean propertyFound = false;
                            for (Field f : objectClass.getDeclaredFields()) {
                                if (f.getName().equals(declaredProperty)) {
                                    propertyFound = true;
                                    try {
                                        captureObject = retrieveObjectProperty(captureObject, propertyString,
                                                                               updateValue);
                                        coms.updateWorkspaceObject(coe.getObjectID(), captureObject);
                                    } catch(NullPointerException e)
                                    {
                                        throw new CaptureException(e);
                                    }
                                    break;
                                }
                            }

                            //Handle Import Config property if not found in above for loop
                            if (!propertyFound && className.equals(ImportJob.class.getName())) {
                                Field importSourceConfigField = objectClass.getDeclaredField("importSourceConfig");
                                    importSourceConfigField.setAccessible(true);
                                
                                T importSourceConfig = (T)importSourceConfigField.get(captureObject);
                                Class importSourceConfigClass = importSourceConfig.getClass();
                                for (Field f : importSourceConfigClass.getDeclaredFields()) {
                                    if (f.getName().equals(declaredProperty)) {
                                        propertyFound = true;
                                        try {
                                            importSourceConfig = retrieveObjectProperty(importSourceConfig, propertyString,
                                                                                        updateValue);
                                            importSourceConfigField.set(captureObject,importSourceConfig);
                                            coms.updateWorkspaceObject(coe.getObjectID(), captureObject);
                                        } catch(NullPointerException e)
                                        {
                                            throw new CaptureException(e);
                                        }
                                        
                                        break;
                                    }
                                }
                                    
                            }
                            if (!propertyFound) {
                                throw new CaptureException("Unable to find property '" + declaredProperty + 
                                    "' in specified object");
                            }
                        }
                        catch(Exception e)
                        {
                            throw new CaptureException(e);
                        }
                    }
                }
                if (!classObjectFound) {
                    throw new CaptureException("The class object identified by '" + objectIdentifier + 
                                                       "' was not found.");    
                }
        } else {
            List<CommitProfileEntity> commitProfiles = loadCommitProfiles(workspace.getWorkspaceID());
            for (CommitProfileEntity cpe: commitProfiles) {
                T captureObject =  (T)cpe;
                T identifierPropValue = null;
                
                try
                {
                    Field field = objectClass.getDeclaredField(identifiers[0]);
                    field.setAccessible(true);
                    identifierPropValue = (T)field.get(captureObject);

                } catch(Exception e) {
                    throw new CaptureException("Unable to find identifier property '" + 
                                                     identifiers[0] + "' in class :" + className);
                }
            
                if (identifiers[1].equals(identifierPropValue.toString())) {
                    classObjectFound = true;
                    try
                    {
                        boolean propertyFound = false;
                        for (Field f : objectClass.getDeclaredFields()) {
                            if (f.getName().equals(declaredProperty)) {
                                propertyFound = true;
                                try {
                                    // retrieveObjectProperty changes the profile in place, so the
                                    // merged cpe carries the new value; updateCommitProfile
                                    // repeats the role check.
                                    captureObject = retrieveObjectProperty(captureObject, propertyString,
                                                                           updateValue);
                                    updateCommitProfile(cpe);
                                } catch(NullPointerException e)
                                {
                                    throw new CaptureException(e);
                                }
                                
                                break;
                            }
                        }
                        
                        // Not on the profile: the stored commit config is deserialized by driver
                        // type, changed, reserialized with SerializationUtil and written back to
                        // configData before the merge.
                        if (!propertyFound) {
                            Field property = objectClass.getDeclaredField("commitDriverID");
                            property.setAccessible(true);
                            T commitdriver;
                            try { commitdriver = (T)property.get(captureObject); }
                            catch(Exception e)
                            {
                                throw new CaptureException(e);
                            }

                            Class commitDriverClass = Class.forName(commitdriver.toString());
                            Field config = commitDriverClass.getDeclaredField("config");
                            Class commitConfigClass = config.getType();
                            
                            property = objectClass.getDeclaredField("configData");
                            property.setAccessible(true);
                            T commitConfig;
                            try { commitConfig = (T)property.get(captureObject); }
                            catch(Exception e)
                            {
                                throw new CaptureException(e);
                            }
                        
                            byte[] configData = (byte[])commitConfig;

                            if (commitdriver.toString().equals(TextFileCommitDriver.class.getName()))
                                commitConfig  = (T)TextFileCommitConfiguration.deserializeFromByteArray(configData);
                            else if (commitdriver.toString().equals(ContentCommitDriver.class.getName()))
                                commitConfig  = (T)ContentCommitConfiguration.deserializeFromByteArray(configData);
                            else if (commitdriver.toString().equals(IPMCommitDriver.class.getName()))
                                commitConfig  = (T)IPMCommitConfiguration.deserializeFromByteArray(configData);
                            else
                                commitConfig  = (T)DocsCommitConfiguration.deserializeFromByteArray(configData);
                            
                            
                            for (Field f : commitConfigClass.getDeclaredFields()) {
                                if (f.getName().equals(declaredProperty)) {
                                    propertyFound = true;
                                    try {
                                        commitConfig = retrieveObjectProperty(commitConfig, propertyString,
                                                                              updateValue);
                                        configData = SerializationUtil.serializeToByteArray(commitConfig);
                                        property.set(captureObject, configData);
                                        updateCommitProfile(cpe);
                                    } catch(NullPointerException e)
                                    {
                                        throw new CaptureException(e);
                                    }
                                
                                    break;
                                }
                            }
                        }
                            
                        // Still not found: for a PDFSearchable export driver the export config
                        // bytes are changed the same way and written back to docExportData.
                        if (!propertyFound) {
                            Field property = objectClass.getDeclaredField("exportDriverID");
                            property.setAccessible(true);
                            T exportdriver;
                            try { exportdriver = (T)property.get(captureObject); }
                            catch(Exception e)
                            {
                                throw new CaptureException(e);
                            }

                            if (exportdriver.toString().equals(PDFSearchable.class.getName())) {
                                Class exportDriverClass = Class.forName(exportdriver.toString());
                                Field exportconfig = exportDriverClass.getDeclaredField("config");
                                Class exportConfigClass = exportconfig.getType();
                                                        
                                property = objectClass.getDeclaredField("docExportData");
                                property.setAccessible(true);

                                T exportConfig;
                                try { exportConfig = (T)property.get(captureObject); }
                                catch(Exception e)
                                {
                                    throw new CaptureException(e);
                                }
                            
                                byte[] docExportData = (byte[])exportConfig;
                                exportConfig = (T)PDFSearchableConfiguration.deserializeFromByteArray(docExportData);
                                
                                for (Field f : exportConfigClass.getDeclaredFields()) {
                                    if (f.getName().equals(declaredProperty)) {
                                        propertyFound = true;
                                        try {
                                            exportConfig = retrieveObjectProperty(exportConfig, propertyString,
                                                                                  updateValue);
                                            docExportData = 
                                                    SerializationUtil.serializeToByteArray(exportConfig);
                                            property.set(captureObject,docExportData);
                                            updateCommitProfile(cpe);
                                        } catch(NullPointerException e)
                                        {
                                            throw new CaptureException(e);
                                        }
                                        
                                        break;
                                    }
                                }
                            }
                        }
                        
                        if (!propertyFound) {
                            throw new CaptureException("Unable to find property '" + declaredProperty + 
                                                               "' in specified object");
                        }
                    }
                    catch(Exception e)
                    {
                        throw new CaptureException(e);
                    }
                    
                    // Only the first matching commit profile is updated
                    break;
                }
            }
          if (!classObjectFound) {
            throw new CaptureException("The class object identified by '" + objectIdentifier + 
                                               "' was not found.");    
          } 
        } 
        if (!classObjectFound) {
            throw new CaptureException("The class object identified by '" + objectIdentifier + 
                                               "' was not found.");    
        }
    }

    /**
     * Parses a string into the field's type: the numeric types and Boolean through their parse
     * methods, Date through DateUtil's UTC parser and Locale through getLocale; any other type
     * gets the string unchanged. Boolean parsing never fails, e.g. "yes" gives false, while bad
     * numbers throw NumberFormatException.
     */
    private Object getObjectAfterCast(Class returnType, String value) throws ParseException 
    {
        Object castValue = null;
        if((returnType == Integer.class) || (returnType == int.class))
        {
            castValue = Integer.parseInt(value);
        }
        else if((returnType == Long.class) || (returnType == long.class))
        {
            castValue =  Long.parseLong(value);
        }
        else if((returnType == Float.class) || (returnType == float.class))
        {
            castValue =  Float.parseFloat(value);
        }
        else if((returnType == Double.class) || (returnType == double.class))
        {
            castValue =  Double.parseDouble(value);
        }
        else if((returnType == Boolean.class) || (returnType == boolean.class))
        {
            castValue =  Boolean.parseBoolean(value);
        }
        else if((returnType == Date.class))
        {
            castValue =  DateUtil.dateFromUTCString(value);
        }
        else if(returnType == Locale.class)
        {
            return getLocale(value);
        }
        else
        {
            return value;
        }
        return castValue;
    }
    
    /**
     * Walks a dotted path from obj by reflection. With updateValue null it returns the value at
     * the end of the path; otherwise it sets that value and returns obj itself, changed in place.
     * A segment is either a plain field name or list<key=value>, which picks the first list
     * element whose key field's text equals value, e.g. "fields<fieldName=Amount>.required".
     */
    private <T> T retrieveObjectProperty(T obj, String propertyString, String updateValue) 
        throws CaptureException {
        
        // A "." after the first character marks a nested path; the rest after the first segment
        // and its dot is handled by recursion.
        if(propertyString.indexOf(".") > 0) {
            String[] props = propertyString.split("\\.");
            StringTokenizer strToken = new StringTokenizer(props[0], "<>=");
            // One token is a plain field; three tokens are field, key and value of a selector; any
            // other count, e.g. "fields<fieldName>" with two, is malformed.
            int tokens = strToken.countTokens();
            String propName = strToken.nextToken();
            T objID = null;
            try {
                if(tokens == 1)  
                {
                    Field field = obj.getClass().getDeclaredField(propName);
                    field.setAccessible(true);
                    objID = (T) field.get(obj);
                        
                    // A null intermediate object stops the walk with an error instead of recursing
                    // into null.
                    if (objID == null) 
                        throw new CaptureException("The property '" + propName +
                            "'is not set. Cannot access nested property.");
    
                    objID = retrieveObjectProperty(objID, propertyString.substring(props[0].length() + 1),
                                               updateValue);
                }
                else if(tokens == 3) 
                {
                    String key = strToken.nextToken();
                    String value = strToken.nextToken();

                    Field collectionField = obj.getClass().getDeclaredField(propName);
                    collectionField.setAccessible(true);
                    
                    T collectionValue = (T)collectionField.get(obj);
                
                    if (collectionValue == null)
                        throw new CaptureException("The collection '" + propName +
                            "'is empty. Unable to access objects in the collection.");
                
                    Type collectionType = collectionField.getType();
                    boolean isList = false;
                    // Only fields declared as Collection, List or ArrayList are searched; a
                    // selector on any other type, such as a Set, finds nothing, so read mode
                    // returns null and update mode changes nothing, without an error.
                    if ( (collectionType == java.util.Collection.class ||
                        collectionType == java.util.List.class ||
                        collectionType == java.util.ArrayList.class) ) 
                    {
                        isList = true;
                    }
                
                    if (isList) {
                        ArrayList<T> allValuesList = 
                                        new ArrayList<T>((Collection)collectionValue);
                        boolean objectFound = false;
                        
                        for (T field: allValuesList ) 
                        {
                            // The key field is looked up on each element's own class, so elements
                            // of different classes must each declare it.
                            Field identifierField = field.getClass().getDeclaredField(key);
                            identifierField.setAccessible(true);
                            
                            T fieldValue = (T)identifierField.get(field);
                            if (value.equals(fieldValue.toString())) {
                                objectFound = true;
                                objID = retrieveObjectProperty(field,
                                                        propertyString.substring(props[0].length() + 1),
                                                            updateValue);

                                break;
                            }
                        }
                    
                        if (!objectFound) {
                            throw new CaptureException("The object in the collection identified by <" + 
                                            key + "=" + value + "> was not found.");    
                        }
                    }
                }
                else
                    throw new CaptureException("Malformed property access string " + props[0]);
            }
            catch(Exception e)
            {
                throw new CaptureException(e);
            }
            // In update mode the nested objects were changed in place, so returning the outer
            // object lets the caller save the whole graph.
            if (updateValue != null)
                return obj;
            
            return objID;
        }
        else  
        {
            T propObj = null;
            try
            {
                // getDeclaredField sees only fields declared by the object's own class, not
                // inherited ones, so a field from a superclass is reported as not found.
                Field f = obj.getClass().getDeclaredField(propertyString);
                f.setAccessible(true);
                propObj = (T)f.get(obj);

                // Read mode stops here and returns the field's current value.
                if (updateValue == null)
                    return propObj;
                
                Class returnType = f.getType();
                
                // A list of simple values is replaced whole from "[a,b,c]" syntax, each token
                // parsed to the list's element type; e.g. "[1,2,3]" for a List<Integer> sets [1,
                // 2, 3]. Lists of other objects need a selector instead.
                if ( returnType == List.class || returnType == ArrayList.class) 
                {
                    ParameterizedType ListObjectsType = (ParameterizedType) f.getGenericType();
                    Class<?> ListObjectsClass = (Class<?>) ListObjectsType.getActualTypeArguments()[0];

                    if (isPrimitive(ListObjectsClass)) {
                        Object castValue;
                        List<T> allValuesList = new ArrayList<T>();
                        int first = updateValue.indexOf("[");
                        int last = updateValue.indexOf("]");
                        if (first == -1 || last == -1)
                            throw new CaptureException("Property assignment string is malformed. " + 
                                                       "Please refer help on correct syntax for setting a collection property.");    
                        
                        // Only the text between the first "[" and the first "]" is used; tokens
                        // are split on commas without trimming, so " 2" keeps its space and fails
                        // to parse as a number.
                        updateValue = updateValue.substring(first + 1, last);
                        StringTokenizer valueTokenizer = new StringTokenizer(updateValue,",");
                        while(valueTokenizer.hasMoreTokens()) {
                            castValue = getObjectAfterCast(ListObjectsClass, valueTokenizer.nextToken());
                            allValuesList.add((T)castValue);
                        }
                        f.set(obj, allValuesList);
                    } else {
                        throw new CaptureException("Object identifier missing for collection property '" + 
                                                   propertyString + 
                                "'.Please refer help on correct syntax for setting an object property " +
                                "contained in a collection.");
                    }
                } 
                else if (returnType.isEnum()) {
                    // Enum values are set by ordinal, e.g. "1" picks the second constant; an
                    // out-of-range number throws and is wrapped.
                    T[] o = (T[]) returnType.getEnumConstants();
                    T castValue = o[Integer.parseInt(updateValue)];
                    
                    f.set(obj, castValue);
                    
                } 
                else {
                    
                    // Scalar values are converted, checked against registered providers when the
                    // target is an ImportJob, then written to the field.
                    Object castValue = getObjectAfterCast(returnType, updateValue);
                    validateImportJobProviderProperty(obj, propertyString, castValue);
                    f.set(obj, castValue);
                }
            }
            catch(Exception e)
            {
                throw new CaptureException(e);
            }
            
            return obj;
            
        }
        
    }

    /**
     * On ImportJob targets only: a new importSourceClassName must name a registered ImportSource
     * provider, and a non-blank batchProcessorClassName must name a registered DCBatchProcessor
     * provider; a blank batch processor name passes. Other objects and properties pass unchecked.
     */
    private void validateImportJobProviderProperty(Object target, String propertyName, Object value) throws CaptureException {
        if (!(target instanceof ImportJob)) {
            return;
        }

        // The property name is the last path segment, since retrieveObjectProperty calls this at
        // the leaf of the walk.
        String className = value == null ? null : value.toString();
        if ("importSourceClassName".equals(propertyName)) {
            if (!ServiceProviderRegistry.isRegisteredProvider(ImportSource.class, className, LOGGER)) {
                throw new CaptureException("Unsupported import source " + className);
            }
        } else if ("batchProcessorClassName".equals(propertyName) && className != null && className.trim().length() > 0) {
            if (!ServiceProviderRegistry.isRegisteredProvider(DCBatchProcessor.class, className, LOGGER)) {
                throw new CaptureException("Unsupported batch processor " + className);
            }
        }
    }
    
    /*
     * Method sets the credential info for the object indicated by objectIdentifier.
     */
    public <T> void setObjectCredentials(String workspaceName, String className,
                    String objectIdentifier, String userName, String password) throws CaptureException {

        // Finds one object in a visible workspace and stores a user name and password for it in
        // the credential map named after the object's profileID or jobID. Only import jobs and
        // non-text-file commit profiles are accepted; any other class ends in an error after the
        // lookup.
        if(!CaptureOPSS.getInstance().isSubjectInRole(getCurrentSubject(),CAPTURE_WORKSPACE_MNG_ROLE))
            throw new CaptureException(LOGGER.getResourceBundle().getString("CAPTURE-10144"));
        
        Class objectClass = null;
        boolean classObjectFound = false;
        
        CaptureWorkspaceEntity workspace =  null;
        List<CaptureWorkspaceEntity> workspaces = loadWorkspaces(); 
        if (workspaces.size() == 0)
            throw new CaptureException("The current user doesnot have rights to any workspace.");
        
        for (CaptureWorkspaceEntity sourceWS : workspaces) {
            if (sourceWS.getWorkspaceName().equals(workspaceName)) {
                workspace = sourceWS;
                break;
            }
        }
        
        if (workspace == null) throw new CaptureException("No workspace found with the specified name.");
        
        // Unlike the get and set methods, the class name is not checked against
        // VALID_UPDATABLE_CLASSES; it only has to load.
        try { objectClass = Class.forName(className); }
        catch(Throwable t) {
            throw new CaptureException("Invalid class name. Please refer help on command usage.");
        }

        String mapNameProperty = "";
        // Profiles and commit profiles name their map by profileID, every other class by jobID.
        if(className.equals(Profile.class.getCanonicalName()) ||
           className.equals(CommitProfileEntity.class.getName()))
        {
            mapNameProperty = "profileID";
        }
        else
        {
            mapNameProperty = "jobID";
        }
        
        T captureObject =  null;
        String captureObjectID = null;
        String[] identifiers = objectIdentifier.split("=");
        // The first object whose identifier matches is kept; captureObject and captureObjectID
        // refer to it after the break.
        if (!className.equals(CommitProfileEntity.class.getName())) {
                List<CaptureObjectEntity> workspaceObjects = coms.loadCaptureObjectEntitiesForWorkspace(workspace.getWorkspaceID(), 
                            PRODUCT_ID, className);
                if (workspaceObjects == null)
                    throw new CaptureException("No capture objects found for workspace.");
                
                for (CaptureObjectEntity coe: workspaceObjects) {
                    try {  
                        captureObject = (T)CaptureObjectEntity.captureEntityToObject(coe); 
                        captureObjectID = coe.getObjectID();
                    }
                    catch(IOException e) {
                        throw new CaptureException(e);
                    } catch(ClassNotFoundException e) {
                        throw new CaptureException(e);
                    }
                    T identifierPropValue;
                
                    try
                    {
                        Field field = objectClass.getDeclaredField(identifiers[0]);
                        field.setAccessible(true);
                        identifierPropValue = (T)field.get(captureObject);

                    } catch(Exception e) {
                        throw new CaptureException("Unable to find identifier property '" + 
                                                         identifiers[0] + "' in class: " + className);
                    } 
                    if (identifiers[1].equals(identifierPropValue.toString())) {
                        classObjectFound = true;
                        break;
                    }
                }
        } else {
            List<CommitProfileEntity> commitProfiles = loadCommitProfiles(workspace.getWorkspaceID());
            for (CommitProfileEntity cpe: commitProfiles) {
                captureObject =  (T)cpe;
                T identifierPropValue = null;
                
                try
                {
                    Field field = objectClass.getDeclaredField(identifiers[0]);
                    field.setAccessible(true);
                    identifierPropValue = (T)field.get(captureObject);

                } catch(Exception e) {
                    throw new CaptureException("Unable to find identifier property '" + 
                                                     identifiers[0] + "' in class :" + className);
                }
            
                if (identifiers[1].equals(identifierPropValue.toString())) {
                    classObjectFound = true;
                    break;
                }
            }
        }
        if (!classObjectFound) {
            throw new CaptureException("The class object identified by '" + objectIdentifier + 
                                               "' was not found.");    
        }
        
        T mapName = null;
        try
        {
            Field field = objectClass.getDeclaredField(mapNameProperty);
            field.setAccessible(true);
            // The ID read here becomes the map name, e.g. job ID "j1" in workspace 7 gives map
            // "Capture_7_j1".
            mapName = (T)field.get(captureObject);

        } catch(Exception e) {
            throw new CaptureException(e);
        }
        
        PasswordCredential cred = null;
        CaptureCSF csf = CaptureCSF.getInstance();

        try
        {
            // For an import job with no map yet, only an email source is accepted: the credential
            // is stored under the user name as key and becomes the only entry of emailAccounts.
            if(className.equals(ImportJob.class.getCanonicalName())) {
                Field importSourceConfigField = objectClass.getDeclaredField("importSourceConfig");
                importSourceConfigField.setAccessible(true);
                
                T importSourceConfig = (T)importSourceConfigField.get(captureObject);
                Class importSourceConfigClass = importSourceConfig.getClass();

                CredentialMap map = csf.getCredentialMap("Capture_"+workspace.getWorkspaceID()+"_"+mapName);
                if(map == null) {
                    if (importSourceConfigClass.getCanonicalName().equals(EmailSourceConfiguration.class.getCanonicalName())) {
                        cred = createPasswordCredential(workspace.getWorkspaceID(), mapName.toString(),
                                                        userName, userName, password.toCharArray());
                        List<String> emailAccountKeys = new ArrayList<String>();
                        emailAccountKeys.add(cred.getName());
                        System.out.println("Map was null email accounts=" + emailAccountKeys);
                        
                        Field emailAccountsField = importSourceConfigClass.getDeclaredField("emailAccounts");
                        emailAccountsField.setAccessible(true);
                            
                            emailAccountsField.set(importSourceConfig, emailAccountKeys);
                    } else {
                        throw new CaptureException("Invalid import job object specified. No credential map " + 
                                                   "found for this object.");
                    }
                } else {
                    // With a map already present, the existing emailAccounts keys are kept and the
                    // user name is added unless present, e.g. [a] plus b gives [a, b] and [a] plus
                    // a stays [a]; the password under that key is replaced.
                    Field emailAccountsField = importSourceConfigClass.getDeclaredField("emailAccounts");
                    emailAccountsField.setAccessible(true);
                    
                    T emailAccounts = (T)emailAccountsField.get(importSourceConfig);
                    ArrayList<T> allEmailAccountKeys = new ArrayList<T>((Collection)emailAccounts);
                    List<String> emailAccountKeys = new ArrayList<String>();
                    for (T key: allEmailAccountKeys) {
                        emailAccountKeys.add((String)key);
                    }
                    System.out.println("email accounts=" + emailAccountKeys);
                    cred = createPasswordCredential(workspace.getWorkspaceID(), mapName.toString(), 
                                                    userName, userName, password.toCharArray());
                    if (!emailAccountKeys.contains(cred.getName()))
                        emailAccountKeys.add(cred.getName());
                    
                    System.out.println("email accounts=" + emailAccountKeys);
                    
                    emailAccountsField.set(importSourceConfig, emailAccountKeys);
                }
                // The changed configuration is put back into the job and the job saved, so the
                // stored job lists the key just written.
                importSourceConfigField.set(captureObject,importSourceConfig);
                coms.updateWorkspaceObject(captureObjectID, captureObject);
            } else if(className.equals(CommitProfileEntity.class.getName())) {
                Field property = objectClass.getDeclaredField("commitDriverID");
                    property.setAccessible(true);
                    T commitdriver;
                    try { commitdriver = (T)property.get(captureObject); }
                    catch(Exception e)
                    {
                        throw new CaptureException(e);
                    }

                // Text-file commit profiles have no credential map and are refused.
                if (commitdriver.toString().equals(TextFileCommitDriver.class.getCanonicalName()))
                    throw new CaptureException("Invalid commit profile object specified. No credential map " + 
                                               "found for this object.");    
                 
                // The credential key is the profile ID, the same key the login-for-viewing methods
                // read back.
                cred = createPasswordCredential(workspace.getWorkspaceID(), mapName.toString(), 
                                                mapName.toString(), userName, password.toCharArray());

            } else {
                throw new CaptureException("Invalid capture object specified. No credential map " + 
                                           "found for this object.");
            }
        }
        catch(Exception e)
        {
            throw new CaptureException(e);
        }
    }
    
    /**
     * True for Java primitives, their wrapper classes and String; retrieveObjectProperty accepts
     * only lists of these element types for the bracket syntax.
     */
    private boolean isPrimitive(Class c) {
        if (c.isPrimitive())
            return true;
        
        if (c == Byte.class 
           || c == Short.class
           || c == Integer.class
           || c == Long.class
           || c == Float.class
           || c == Double.class
           || c == Boolean.class
           || c == Character.class
           || c == String.class) 
            return true;

        return false;
    }
    
    /**
     * Splits on every non-letter and builds a Locale from up to three parts: "en" gives language
     * en, "en_US" or "en-US" adds country US, and "en_US_x" adds variant x, with parts past the
     * third ignored. Null returns null, and a string of separators only, which leaves no parts,
     * fails, prints its trace and also returns null.
     */
    private Locale getLocale(String language)
    {
        Locale locale = null;
        try
        {
            if(null != language)
            {
                String[] localeParts = language.split("[^a-zA-Z]");
                switch(localeParts.length)
                {
                    case 1:
                        locale = new Locale(localeParts[0]);
                        break;
                    case 2:
                        locale = new Locale(localeParts[0], localeParts[1]);
                        break;
                    default:
                        locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
                    break;
                }
            }
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return locale;
    }
                                                
}
