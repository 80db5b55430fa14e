/*
 * Exposes batch, document, page, picklist, workspace and database-search operations as XML
 * endpoints under the path "oddcClient", handing each call to one of four EJB sessions that the
 * constructor looks up by JNDI. Most endpoints follow one shape: a BatchLockException passes
 * through unchanged, and any other failure is replaced by a CaptureException whose text is the
 * localized CAPTURE-11005 message, so the cause is not sent to the client. Before returning
 * entities, methods null out back-references and child collections, and they clear control
 * characters from barcodes, index values and search results using one shared compiled pattern.
 * Batch listings also get their itemCount set from batchManagerSession. The injected request is
 * read only by logRestFailure and getUserSessionInfo.
 */
package oracle.oddc.oddcsession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.data.BatchSearchConfiguration;
import oracle.odc.data.DBSearchResultRow;
import oracle.odc.data.DBSearchResults;
import oracle.odc.data.DocumentDataWrapper;
import oracle.odc.data.IndexValue;
import oracle.odc.data.SessionInfo;
import oracle.odc.data.StringListWrapper;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ExtensionProfileEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListLinkEntity;
import oracle.odc.entity.PickListLinkProfileEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.oddc.data.ExtensionProfileEntityDTO;
import oracle.oddc.data.Profile;
import oracle.oddc.session.ODDCSession;

import org.glassfish.jersey.server.ResourceConfig;

import weblogic.workarea.PrimitiveContextFactory;
import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.WorkContextMap;

@Path("oddcClient")
public class ODDCClientSession extends ResourceConfig{
    /**
     * Main delegate, used for batch creation, lookup, locking, persistence and deletion, and for
     * most read-only loads.
     */
    private ODDCSession oddcSession;
    /**
     * Delegate for restructuring documents and pages, batch search, release and the per-batch page
     * count that sets itemCount.
     */
    private BatchManagerSession batchManagerSession;
    /**
     * Used only by the picklist endpoints.
     */
    private PickListManagerSession plSession;
    /**
     * Used only by loadExtensionProfiles and loadDocumentTypeAttachmentTypes.
     */
    private WorkspaceManagerSession wms;
    /**
     * Compiled once per instance from UNPRINTABLE_REGEX. A Pattern can be shared across threads,
     * so each helper creates its own Matcher on every use instead of storing one.
     */
    private Pattern unprintableCharacterPattern;
    /**
     * Injected by JAX-RS for the current request. Both readers check it for null before use, so
     * code that calls them outside a request still works.
     */
    @Context
    private HttpServletRequest request;

    /**
     * Loaded once when the class initializes. Every generic failure path reads key CAPTURE-11005
     * from it; a missing key would make getString throw MissingResourceException inside the catch
     * block.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle("oracle.oddc.resource.oddc-waBundle");
    /**
     * \p{Cntrl} is the POSIX control class, U+0000 to U+001F plus U+007F. Tab, CR and LF therefore
     * count as unprintable here.
     */
    private static final String UNPRINTABLE_REGEX = "[\\p{Cntrl}]";
    private static final Logger LOGGER = Logger.getLogger(ODDCClientSession.class.getName());

    /**
     * Looks up all four session beans in the component's java:comp/env namespace. A failed lookup
     * throws NamingException, and an object of the wrong type fails the cast, so an instance
     * exists only when all four delegates are bound.
     */
    public ODDCClientSession() throws NamingException {
        //Obtain an initial context
        InitialContext ctx = new InitialContext();
        oddcSession =
            (ODDCSession)ctx.lookup("java:comp/env/ejb/local/ODDCSessionBean");
        batchManagerSession =
            (BatchManagerSession)ctx.lookup("java:comp/env/ejb/local/BatchManagerSessionBean");
        plSession =
            (PickListManagerSession)ctx.lookup("java:comp/env/ejb/local/PickListManagerSessionBean");
        wms = (WorkspaceManagerSession)ctx.lookup("java:comp/env/ejb/local/WorkspaceManagerSessionBean");
        unprintableCharacterPattern = Pattern.compile(UNPRINTABLE_REGEX);
    }

    /**
     * Creates a batch for the given workstation, profile and workspace and returns the lock the
     * session issues for it. Later mutating calls identify the batch by that lock's ID.
     */
    @Path("createBatch")
    @POST
    @Produces({"text/xml"})
    public BatchLockEntity createBatch(
                           @QueryParam("workstationID") String workstationID,
                           @QueryParam("profileID") String profileID,
                           @QueryParam("workspaceID") String workspaceID,
                           @QueryParam("batchName") String batchName) throws BatchLockException, CaptureException {
        // The delegate call is the only work done. The two catch clauses decide which exception
        // type the client sees.
        try {
            return oddcSession.createBatch(workstationID, profileID, workspaceID, batchName);
        } catch(BatchLockException ble) {
            // Rethrown as is so a lock conflict stays distinguishable from a generic failure. This
            // clause has to come before catch(Exception), because Java rejects a subclass catch
            // placed after its superclass.
            throw ble;
        } catch (Exception ex) {
            // The original exception is neither chained nor logged, so its detail is lost at this
            // point.
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Posts a DocumentEntity body into the locked batch. An absent insertionPoint arrives as null
     * and is passed through unchanged; the session's String result is returned as given.
     */
    @Path("createDocument")
    @POST
    @Consumes({"text/xml"})
    public String createDocument(
            @QueryParam("batchLockID") String batchLockID,
            @QueryParam("insertionPoint") Integer insertionPoint,
            DocumentEntity doc)
     throws BatchLockException, CaptureException
    {
        try {
            return batchManagerSession.createDocument(batchLockID, doc, insertionPoint);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Replaces the batch item linked to a document page, with the new BatchItemEntity sent as the
     * XML body.
     */
    @Path("updateLinkedItemToDocumentPage")
    @PUT
    @Consumes({"text/xml"})
    public void updateLinkedItemToDocumentPage(
    @QueryParam("batchLockID") String batchLockID,
    @QueryParam("documentPageID") String documentPageID,
    BatchItemEntity bie) throws BatchLockException, CaptureException {
        try {
        batchManagerSession.updateLinkedItemToDocumentPage(batchLockID, documentPageID, bie);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }


    /**
     * Deletes the batch held by the given lock, using the same exception mapping as createBatch.
     */
    @Path("deleteBatch")
    @DELETE
    public void deleteBatch(@QueryParam("batchLockID") String batchLockID) throws BatchLockException, CaptureException {
        try {
            oddcSession.deleteBatch(batchLockID);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }
    
    
    /**
     * Has no BatchLockException path: every failure, including a missing body that makes
     * getStringList fail, surfaces as the generic CaptureException.
     */
    @Path("deleteBatches")
    @PUT
    @Consumes({"text/xml"})
    @Produces({"text/xml"})
    public StringListWrapper deleteBatches(
            @QueryParam("computerName") String computerName, 
            StringListWrapper batchIDs) throws CaptureException {
       try {
         StringListWrapper wrapper  = new StringListWrapper();
         // The session decides what each returned string means for each requested ID. This method
         // only wraps that list in the same StringListWrapper type it receives.
         List<String> results =  oddcSession.deleteBatches(computerName,batchIDs.getStringList());
         wrapper.setStringList(results);
         return wrapper; 
         
       } catch (Exception ex) {
          throw new CaptureException(resources.getString("CAPTURE-11005"));
       }
    }

    /**
     * Deletes one batch item under the given lock.
     */
    @Path("deleteBatchItem")
    @DELETE
    public void deleteBatchItem(
            @QueryParam("batchLockID") String batchLockID,
    		@QueryParam("itemID") String itemID) throws BatchLockException, CaptureException {
        try {
            oddcSession.deleteBatchItem(batchLockID, itemID);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Deletes one document under the given lock.
     */
    @Path("deleteDocument")
    @DELETE
    public void deleteDocument(
            @QueryParam("batchLockID") String batchLockID,
            @QueryParam("documentID") String documentID) throws BatchLockException, CaptureException {
        try {
            oddcSession.deleteDocument(batchLockID, documentID);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Only a CaptureException is turned into a null result; runtime exceptions, such as those from
     * calling setItems on a null batch, propagate to the container.
     */
    @Path("findBatchByID")
    @GET
    @Produces({"text/xml"})
    public BatchEntity findBatchByID(@QueryParam("id") String id) {
        BatchEntity batch;
        try {
            batch = oddcSession.findBatchByID(id);
            // Clears the items and documents collections so that only the batch's own fields are
            // serialized. Clients can load those collections through loadBatchItems and
            // loadDocuments.
            batch.setItems(null);
            batch.setDocuments(null);
        } catch (CaptureException e) {
            batch = null;
        }
        return batch;
    }

    /**
     * Returns the session's Profile without trimming any fields.
     */
    @Path("findProfileByID")
    @GET
    @Produces({"text/xml"})
    public Profile findProfileByID(@QueryParam("id") String id) throws CaptureException {
        try {
            return oddcSession.findProfileByID(id);
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Links an image item to a document at the given page position and returns the resulting page
     * entity.
     */
    @Path("linkItemToDocument")
    @PUT
    @Produces({"text/xml"})
    public DocumentPageEntity linkItemToDocument(
    		   @QueryParam("batchLockID") String batchLockID,
    		   @QueryParam("imageID") String imageID,
    		   @QueryParam("documentID") String documentID,
    		   @QueryParam("documentPage") Integer documentPage) throws CaptureException, BatchLockException {
    try {
    	return batchManagerSession.linkItemToDocument(batchLockID, imageID, documentID, documentPage);
    } catch(BatchLockException ble) {
        throw ble;
    } catch (Exception ex) {
        throw new CaptureException(resources.getString("CAPTURE-11005"));
    }
    }
    
    /**
     * Copies each ExtensionProfileEntity into an ExtensionProfileEntityDTO in list order and
     * returns the DTOs instead of the entities. An empty source list gives an empty result.
     */
    @Path("loadExtensionProfiles")
    @GET
    @Produces({"text/xml"})
    public List<ExtensionProfileEntityDTO> loadExtensionProfiles(
     @QueryParam("profileID") String profileID)
     throws CaptureException {
        try {
        List<ExtensionProfileEntityDTO> profileDTOList = 
                           new ArrayList<ExtensionProfileEntityDTO>();
            List<ExtensionProfileEntity> profiles = 
                            wms.loadExtensionProfiles(profileID);
            for (ExtensionProfileEntity profile:profiles) {
                profileDTOList.add(new ExtensionProfileEntityDTO(profile));
            }
            return profileDTOList;
        } catch (Exception ex){
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Works on the array returned by getBarcodes: each barcode that contains a control character
     * is replaced by "". Null and empty arrays are skipped because scrubBarcodes iterates the
     * array directly.
     */
    @Path("loadBatchItems")
    @GET
    @Produces({"text/xml"})
    public Collection<BatchItemEntity> loadBatchItems(@QueryParam("batchID") String batchID) throws CaptureException {
        try {
            Collection<BatchItemEntity> items =  oddcSession.loadBatchItems(batchID);
            for (BatchItemEntity bie : items) {
                String[] barcodes = bie.getBarcodes();
                if (barcodes != null && barcodes.length > 0)
                    scrubBarcodes(barcodes);


            }
            return items;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Catches only CaptureException and prints it instead of rethrowing. When loading fails,
     * batches stays null and the client receives an empty response rather than an error.
     */
    @Path("loadBatches")
    @GET
    @Produces({"text/xml"})
    public List<BatchEntity> loadBatches(
            @QueryParam("workspaceID") String workspaceID,
            @QueryParam("maxBatches") Integer maxBatches,
                                         @QueryParam("stateFlag") Integer stateFlag)
    {
        List<BatchEntity> batches = null;
        try {
            batches = oddcSession.loadBatches(workspaceID, maxBatches, stateFlag);
            // Sets itemCount and clears items and documents on each loaded batch.
            prepareBatchesForReturn(batches);
        } catch (CaptureException e) {
            e.printStackTrace();
        }
        return batches;
    }

    /**
     * Same flow as loadBatches, but the list comes from the session's loadBatchesByUser query.
     */
    @Path("loadBatchesByUser")
    @GET
    @Produces({"text/xml"})
    public List<BatchEntity> loadBatchesByUser(
            @QueryParam("workspaceID") String workspaceID,
            @QueryParam("maxBatches") Integer maxBatches,
                                               @QueryParam("stateFlag") Integer stateFlag)
    {
        List<BatchEntity> batches = null;
        try {
            batches = oddcSession.loadBatchesByUser(workspaceID, maxBatches, stateFlag);
            prepareBatchesForReturn(batches);
        } catch (CaptureException e) {
            e.printStackTrace();
        }
        return batches;
    }

    /**
     * Unlike loadBatches, the catch clause sets batches back to null. A failure in either the
     * query or prepareBatchesForReturn therefore returns null rather than a partly updated list.
     */
    @Path("loadBatchesByUserAndWorkstation")
    @GET
    @Produces({"text/xml"})
    public List<BatchEntity> loadBatchesByUserAndWorkstation(@QueryParam("workspaceID") String workspaceID,
                                                @QueryParam("workstationID") String workstationID,
       
                                                             @QueryParam("maxBatches") Integer maxBatches,
                                                        @QueryParam("stateFlag") Integer stateFlag)
    {
        List<BatchEntity> batches = null;
        try {
            batches = oddcSession.loadBatchesByUserAndWorkstation(workspaceID, workstationID, maxBatches, stateFlag);
            prepareBatchesForReturn(batches);
        } catch (CaptureException e) {
            batches = null;
        }
        return batches;
    }

    /**
     * The three database-search profile loaders call logRestFailure before converting the error,
     * so the cause and caller are recorded on the server even though the client gets only the
     * generic message.
     */
    @Path("loadDBSearchFields")
    @GET
    @Produces({"text/xml"})
    public List<DBSearchFieldEntity> loadDBSearchFields(@QueryParam("searchID") String searchID) throws CaptureException {
        try {

            List<DBSearchFieldEntity> fields =  oddcSession.loadDBSearchFields(searchID);
            for (DBSearchFieldEntity field : fields) {
            	// Drops each field's return-field list and its link back to the search, which
            	// leaves only the field's own data.
            	field.setReturnFields(null);
            	field.setSearchEntity(null);
            }
            return (fields);
        } catch (Exception ex) {
            logRestFailure("loadDBSearchFields", ex);
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }


    /**
     * Returns one search profile without its field list or workspace. Fields come separately from
     * loadDBSearchFields.
     */
    @Path("loadDBSearchProfile")
    @GET
    @Produces({"text/xml"})
    public DBSearchEntity loadDBSearchProfile(@QueryParam("searchID") String searchID) throws CaptureException {
        try {
            DBSearchEntity search =  oddcSession.loadDBSearchProfile(searchID);
            search.setSearchFields(null);
            search.setWorkspaceEntity(null);
            return search;
        } catch (Exception ex) {
            logRestFailure("loadDBSearchProfile", ex);
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }
    
    /**
     * Applies the same trimming as loadDBSearchProfile to every profile in the workspace.
     */
    @Path("loadDBSearchProfiles")
    @GET
    @Produces({"text/xml"})
    public List<DBSearchEntity> loadDBSearchProfiles(@QueryParam("workspaceID") String workspaceID) throws CaptureException {
        try {
            List<DBSearchEntity> profiles =  oddcSession.loadDBSearchProfiles(workspaceID);
            for (DBSearchEntity profile : profiles) {
                profile.setSearchFields(null);
                profile.setWorkspaceEntity(null);
            }
            return profiles;
        } catch (Exception ex) {
            logRestFailure("loadDBSearchProfiles", ex);
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Writes two WARNING records. The first records the caller and operation through MessageFormat
     * placeholders, for example "principal=[unknown] operation=[loadDBSearchProfile]" when there
     * is no authenticated user. The second carries the exception and its stack trace.
     */
    private void logRestFailure(String operation, Exception ex) {
        // Falls back to "unknown" when there is no injected request or no authenticated principal.
        String principal = (request != null && request.getUserPrincipal() != null)
            ? request.getUserPrincipal().getName() : "unknown";
        LOGGER.log(java.util.logging.Level.WARNING,
            "ODDC REST operation failed principal=[{0}] operation=[{1}]",
            new Object[]{principal, operation});
        LOGGER.log(java.util.logging.Level.WARNING, "ODDC REST operation failure details", ex);
    }

    /**
     * Loads the return fields for one search field and cuts each one's reference back to its
     * search-field entity.
     */
    @Path("loadDBReturnFields")
    @GET
    @Produces({"text/xml"})
    public List<DBReturnFieldEntity> loadDBReturnFields(@QueryParam("searchID") String searchID,
                                                        @QueryParam("searchFieldName") String searchFieldName) throws CaptureException {
        try {
            List<DBReturnFieldEntity> fields =  oddcSession.loadDBReturnFields(searchID,searchFieldName);
            for (DBReturnFieldEntity field : fields) {
            	field.setDbSearchFieldEntity(null);
            }
            return fields;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }    
    

    /**
     * Each page loses its back-reference to the document and has its linked batch item's barcodes
     * scrubbed. A page with no batch item raises NullPointerException, which the catch turns into
     * the generic CaptureException.
     */
    @Path("loadDocumentPages")
    @GET
    @Produces({"text/xml"})
    public List<DocumentPageEntity> loadDocumentPages(@QueryParam("documentID") String documentID) throws CaptureException {
        try {
            List<DocumentPageEntity> pages = oddcSession.loadDocumentPages(documentID);

            for (DocumentPageEntity page : pages) {
                page.setDocumentEntity(null);
                String[] barcodes = page.getBatchItemEntity().getBarcodes();
                if (barcodes != null && barcodes.length > 0) {
                    scrubBarcodes(barcodes);
                }
            }
           return pages;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Each document and, recursively, its attachments go through prepareDocumentForTransfer before
     * being returned.
     */
    @Path("loadDocuments")
    @GET
    @Produces({"text/xml"})
    public List<DocumentEntity> loadDocuments(
            @QueryParam("batchID") String batchID) throws CaptureException {
        try {
            List<DocumentEntity> documents =  oddcSession.loadDocuments(batchID);
            for (DocumentEntity document : documents) {
                prepareDocumentForTransfer(document);
            }
            return documents;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Unlike the barcode and index helpers, this removes only the control characters and keeps the
     * rest of each cell. For example, "AB\tC" becomes "ABC". Each row's result list is changed in
     * place.
     */
    private void prepareDBSearchResultsForTransfer(DBSearchResults dbsr) {
        for (DBSearchResultRow row: dbsr.getResultsList()) {
            for (int i=0; i < row.getResults().size(); i++) {
                String result = row.getResults().get(i);
                Matcher matcher = unprintableCharacterPattern.matcher(result);
                // find() is a cheap test, so the list is rewritten only for cells that actually
                // contain a control character.
                if (matcher.find()) {
                    // replaceAll resets the matcher and removes every match, not just the one
                    // find() located.
                    result = matcher.replaceAll("");
                    row.getResults().set(i, result);
                }
            }
        }
    }

    /**
     * Detaches the page list and the owning batch, then blanks any index field or display value
     * that contains a control character. The whole value is blanked, so "12\n34" becomes "" rather
     * than "1234". Null values are left as they are.
     */
    private void prepareDocumentForTransfer(DocumentEntity document) {
        document.setDocumentPages(null);
        document.setBatchEntity(null);
        for (IndexValue idx : document.getIndexes()) {
            String fieldValue = idx.getFieldValue();
            if (fieldValue != null) {
                Matcher matcher = unprintableCharacterPattern.matcher(fieldValue);
                if (matcher.find()) {
                    idx.setFieldValue("");
                }
            }
            String displayValue = idx.getDisplayValue();
            if (displayValue != null) {
                Matcher matcher = unprintableCharacterPattern.matcher(displayValue);
                if (matcher.find()) {
                    idx.setDisplayValue("");
                }
            }
        }
        // Recurses into attachments so that they are trimmed and scrubbed by the same rules at
        // every nesting depth. A null attachment list ends the recursion.
        List<DocumentEntity> attachments = document.getAttachments();
        if (attachments != null ) {
            for (DocumentEntity attachment : attachments) {
                prepareDocumentForTransfer(attachment);
            }
        }
    }

    /**
     * Returns every workspace with its eight child collections set to null, leaving only the
     * workspace's own fields. loadWorkspace applies the same eight clears to a single workspace.
     */
    @Path("loadWorkspaces")
    @GET
    @Produces({"text/xml"})
    public List<CaptureWorkspaceEntity> loadWorkspaces() throws CaptureException{
        try {
            List<CaptureWorkspaceEntity> workspaces = oddcSession.loadWorkspaces();

            for (CaptureWorkspaceEntity cwe : workspaces) {
                cwe.setCommitProfiles(null);
                cwe.setCaptureObjects(null);
                cwe.setDbSearches(null);
                cwe.setDocumentTypes(null);
                cwe.setIndexDefinitions(null);
                cwe.setPicklistLinkProfiles(null);
                cwe.setPicklistSources(null);
                cwe.setScripts(null);
            }
            return workspaces;

        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Loads a workspace's index definitions and breaks each one's link back to the workspace
     * entity.
     */
    @Path("loadIndexDefinitions")
    @GET
    @Produces({"text/xml"})
    public List<IndexDefinitionEntity> loadIndexDefinitions(
            @QueryParam("workspaceID") String workspaceID) throws CaptureException{
        try {
            List<IndexDefinitionEntity> indexDefinitions = oddcSession.loadIndexDefinitions(workspaceID);
        for (IndexDefinitionEntity index : indexDefinitions) {
            index.setWorkspaceEntity(null);
        }
        return indexDefinitions;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * For each lock, the attached batch loses its workspace, items and documents; the lock
     * entities themselves are returned unchanged. A lock with no batch would raise
     * NullPointerException, which becomes the generic CaptureException.
     */
    @Path("loadLockedBatchesByComputerName")
    @GET
    @Produces({"text/xml"})
    public List<BatchLockEntity> loadLockedBatchesByComputerName(
    @QueryParam("computerName") String computerName)  throws CaptureException{
        try {
            List<BatchLockEntity> batches = oddcSession.loadLockedBatchesByComputerName(computerName); 
            for (BatchLockEntity ble : batches) {
                ble.getBatch().setWorkspace(null);
                ble.getBatch().setItems(null);
                ble.getBatch().setDocuments(null);
            }
    
        return batches;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Takes no parameters; the session alone decides which user's locks are returned.
     */
    @Path("loadLockedBatchesByUser")
    @GET
    @Produces({"text/xml"})
    public List<BatchLockEntity> loadLockedBatchesByUser()  throws CaptureException{
        try {
            List<BatchLockEntity> batches = oddcSession.loadLockedBatchesByUser(); 
            for (BatchLockEntity ble : batches) {
                ble.getBatch().setWorkspace(null);
                ble.getBatch().setItems(null);
                ble.getBatch().setDocuments(null);
            }

        return batches;

        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Reads batch IDs from the PUT body. Only CaptureException is caught and printed, so a missing
     * body fails with an uncaught runtime exception instead of returning null.
     */
    @Path("loadSelectedBatches")
    @PUT
    @Produces({"text/xml"})
    public List<BatchEntity> loadSelectedBatches(StringListWrapper batchIDs)
    {
        List<BatchEntity> batches = null;
        try {
            batches = oddcSession.loadSelectedBatches(batchIDs.getStringList());
            prepareBatchesForReturn(batches);
        } catch (CaptureException e) {
            e.printStackTrace();
        }
        return batches;
    }
    
    /**
     * Applies the same trimming as loadLockedBatchesByComputerName, but the session filters by
     * both user and computer name.
     */
    @Path("loadLockedBatchesByUserAndComputerName")
    @GET
    @Produces({"text/xml"})
    public List<BatchLockEntity> loadLockedBatchesByUserAndComputerName(
    @QueryParam("computerName") String computerName)  throws CaptureException{
        try {
            List<BatchLockEntity> batches = oddcSession.loadLockedBatchesByUserAndComputerName(computerName); 
            for (BatchLockEntity ble : batches) {
                ble.getBatch().setWorkspace(null);
                ble.getBatch().setItems(null);
                ble.getBatch().setDocuments(null);
            }
    
        return batches;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }


    /**
     * Declares PickListDriverException, but catch(Exception) also catches it, so driver failures
     * reach the client as the generic CaptureException. Each list loses its parent-source
     * reference.
     */
    @Path("loadPickLists")
    @GET
    @Produces({"text/xml"})
    public List<PickListEntity> loadPickLists(
                @QueryParam("pickListSourceID") String pickListSourceID) throws PickListDriverException, CaptureException
    {
        try {
        List<PickListEntity> lists = plSession.loadPickLists(pickListSourceID);
        for (PickListEntity list : lists) {
            list.setParentSource(null);
        }
        return lists;

        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Loads the workspace's picklist link profiles and cuts each one's reference back to the
     * workspace.
     */
    @Path("loadPickListLinkProfiles")
    @GET
    @Produces({"text/xml"})
    public List<PickListLinkProfileEntity> loadPickListLinkProfiles(
                @QueryParam("workspaceID") String workspaceID) throws CaptureException
    {
        try {
        List<PickListLinkProfileEntity> profiles = plSession.loadPickListLinkProfiles(workspaceID);
        for (PickListLinkProfileEntity profile : profiles) {
            profile.setWorkspaceEntity(null);
        }
        return profiles;

        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Loads the workspace's picklist sources and cuts each one's reference back to the workspace.
     */
    @Path("loadPickListSources")
    @GET
    @Produces({"text/xml"})
    public List<PickListSourceEntity> loadPickListSources(
                 @QueryParam("workspaceID") String workspaceID) throws CaptureException
    {
        try {
        List<PickListSourceEntity> sources  = plSession.loadPickListSources(workspaceID);
        for (PickListSourceEntity source : sources) {
            source.setWorkspaceEntity(null);
        }
        return sources;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }


    /**
     * Items are scoped by both source and picklist ID, and each item drops its parent-list
     * reference. As with loadPickLists, driver errors are converted to CaptureException.
     */
    @Path("loadPickListItems")
    @GET
    @Produces({"text/xml"})
    public List<PickListItemEntity> loadPickListItems(
                @QueryParam("sourceID") String sourceID,
                @QueryParam("pickListID") String pickListID) throws PickListDriverException, CaptureException
    {
        try {
        List<PickListItemEntity> items = plSession.loadPickListItems(sourceID, pickListID);
        for (PickListItemEntity item : items) {
            item.setParentPickList(null);
        }
        return items;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * The only picklist loader that returns the session's entities without clearing any reference.
     */
    @Path("loadPickListProfileLinks")
    @GET
    @Produces({"text/xml"})
    public List<PickListLinkEntity> loadPickListProfileLinks(
                @QueryParam("profileID") String profileID)  throws CaptureException
    {
        try {
        return plSession.loadPickListProfileLinks(profileID);      
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Wraps the session's descriptor strings in a StringListWrapper so the response is a single
     * object.
     */
    @Path("loadProfileDescriptors")
    @GET
    @Produces({"text/xml"})
    public StringListWrapper loadProfileDescriptors() throws CaptureException{
        try {
            StringListWrapper wrapper = new StringListWrapper();
            wrapper.setStringList(oddcSession.loadProfileDescriptors());
        return wrapper;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Returns the session's Profile list without trimming any fields.
     */
    @Path("loadProfiles")
    @GET
    @Produces({"text/xml"})
    public List<Profile> loadProfiles() throws CaptureException {
        try {
            return oddcSession.loadProfiles();
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Items are kept, with every barcode scrubbed, and documents are cleared. The generic catch
     * passes ex.getMessage() rather than the bundle text, so the client sees the underlying
     * message, which may be null.
     */
    @Path("lockBatch")
    @PUT
    @Produces({"text/xml"})
    public BatchLockEntity lockBatch(
    		@QueryParam("batchID") String batchID,
                                   @QueryParam("computerName") String computerName) throws BatchLockException, CaptureException {
        try {
            BatchLockEntity ble = oddcSession.lockBatch(batchID, computerName);
            for (BatchItemEntity bie : ble.getBatch().getItems()) {
                String[] barcodes = bie.getBarcodes();
                if (barcodes != null && barcodes.length > 0)
                    scrubBarcodes(barcodes);
            }
            ble.getBatch().setDocuments(null);
            return ble;
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(ex.getMessage());
        }

    }

    /**
     * Saves the batch entity from the request body under the given lock.
     */
    @Path("persistBatch")
    @PUT
    @Consumes({"text/xml"})
    public void  persistBatch(
           @QueryParam("batchLockID") String batchLockID,
           BatchEntity be)   throws BatchLockException, CaptureException
    {
        try {
        oddcSession.persistBatch(batchLockID, be);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Saves one batch item and returns the entity the session gives back.
     */
    @Path("persistBatchItem")
    @PUT
    @Produces({"text/xml"})
    @Consumes({"text/xml"})
    public BatchItemEntity persistBatchItem(
    		@QueryParam("batchLockID") String batchLockID,
    		BatchItemEntity entity) throws BatchLockException, CaptureException
    {
        try {
        return oddcSession.persistBatchItem(batchLockID, entity);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Detaches a document page from its document under the given lock.
     */
    @Path("unlinkDocumentPage")
    @PUT
    public void unlinkDocumentPage(
                 @QueryParam("batchLockID") String batchLockID,
                 @QueryParam("documentPageID") String documentPageID) throws BatchLockException, CaptureException
    {
        try {
        oddcSession.unlinkDocumentPage(batchLockID, documentPageID);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }


    /**
     * Does not declare BatchLockException, so a lock failure here is reported to the client as the
     * generic CaptureException.
     */
    @Path("persistDocument")
    @PUT
    @Consumes({"text/xml"})
    public void persistDocument(
          @QueryParam("batchLockID") String batchLockID,
          DocumentEntity document)
          throws CaptureException
    {
        try {
        oddcSession.persistDocument(batchLockID, document);
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * The maxResults query parameter is passed to the session as maxRows. Missing Boolean or
     * Integer parameters arrive as null and are passed through as null.
     */
    @Path("execDBSearch")
    @GET
    @Produces({"text/xml"})
    public DBSearchResults execDBSearch(
            @QueryParam("searchID") String searchID,
            @QueryParam("fieldID") String fieldID,
            @QueryParam("value") String value,
            @QueryParam("exactMatch") Boolean exactMatch,
            @QueryParam("primarySortField") String primarySortField,
            @QueryParam("primarySortOrder") Integer primarySortOrder,
            @QueryParam("secondarySortField") String secondarySortField,
            @QueryParam("secondarySortOrder") Integer secondarySortOrder,
            @QueryParam("maxResults") Integer maxRows) throws CaptureException
    {
        try {
            DBSearchResults dbsr =  oddcSession.execDBSearch(searchID, fieldID, value, exactMatch, primarySortField,
                                     primarySortOrder, secondarySortField, secondarySortOrder, maxRows);
            // Strips control characters from the result cells in place before the object is
            // serialized.
            prepareDBSearchResultsForTransfer(dbsr);
            return dbsr;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }


    /**
     * Returns no content; a normal return means the session accepted the lock ID, and otherwise a
     * lock or generic exception is thrown.
     */
    @Path("testLock")
    @PUT
    public void testLock(
    		@QueryParam("batchLockID") String batchLockID) throws BatchLockException, CaptureException
    {
        try {
        oddcSession.testLock(batchLockID);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }


    /**
     * Adds two things to the session's info when a request is present: the HTTP session timeout in
     * seconds, from getMaxInactiveInterval, and the request locale stored in the WebLogic work
     * context. Without a request, the session's SessionInfo is returned as the session built it.
     */
    @Path("getUserSessionInfo")
    @GET
    @Produces({"text/xml"})
    public SessionInfo getUserSessionInfo() throws CaptureException {
        SessionInfo sessionInfo = null;
        try {
            sessionInfo = oddcSession.getUserSessionInfo();

            if ((request != null) && (request.getSession() != null)) {
                int sessionTimeout = request.getSession().getMaxInactiveInterval();
                sessionInfo.setSessionTimeout(sessionTimeout);
                
                // get locale from request and save to workContext and set the capture locale
                // thread context variable
                Locale locale = request.getLocale();
                // The work-context map propagates with the thread's work, so the locale stored
                // here is visible to calls made later on the same context.
                WorkContextMap map = 
                    WorkContextHelper.getWorkContextHelper().getWorkContextMap();
                WorkContext localeContext = 
                    PrimitiveContextFactory.create(locale.toLanguageTag());
                map.put("SESSION_LOCALE", localeContext);
            }
            return sessionInfo;

        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }

    	
    }


    /**
     * Moves the given pages into the destination document at insertionPoint and returns the
     * session's string list in a wrapper.
     */
    @Path("moveDocumentPages")
    @PUT
    @Consumes({"text/xml"})
    @Produces({"text/xml"})
    public StringListWrapper  moveDocumentPages(
                @QueryParam("batchLockID") String batchLockID,
                @QueryParam("destDocID") String destDocID,
                @QueryParam("insertionPoint") Integer insertionPoint,
                List<DocumentPageEntity> pages) throws BatchLockException, CaptureException {
        try {
            StringListWrapper wrapper  = new StringListWrapper();
            wrapper.setStringList(batchManagerSession.moveDocumentPages(batchLockID, destDocID, insertionPoint, pages));            
            return wrapper;

        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }


    /**
     * Copies the given pages into the destination document and returns the new page entities from
     * the session without trimming.
     */
    @Path("copyDocumentPages")
    @PUT
    @Consumes({"text/xml"})
    @Produces({"text/xml"})
    public List<DocumentPageEntity> copyDocumentPages(
                @QueryParam("batchLockID") String batchLockID,
                @QueryParam("destDocID") String destDocID,
                @QueryParam("insertionPoint") Integer insertionPoint,
                List<DocumentPageEntity> pages) throws BatchLockException, CaptureException {
        try {
        return  batchManagerSession.copyDocumentPages(batchLockID, destDocID, insertionPoint, pages);

        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }



    /**
     * Deletes the listed pages under the given lock.
     */
    @Path("deleteDocumentPages")
    @PUT
    @Consumes({"text/xml"})
    public void deleteDocumentPages(
                 @QueryParam("batchLockID") String batchLockID,
                 List<DocumentPageEntity> pages) throws BatchLockException, CaptureException {
        try {
            batchManagerSession.deleteDocumentPages(batchLockID, pages);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }



        /**
         * The documents and the batch items they use both come from one DocumentDataWrapper body.
         * When reNumberFirstDocument is omitted it defaults to "True", which converts to true
         * because Boolean parsing ignores case.
         */
        @Path("createDocuments")
        @POST
        @Consumes({"text/xml"})
        public void createDocuments(
                @QueryParam("batchLockID") String  batchLockID,
                @QueryParam("insertionPoint") Integer  insertionPoint,
                @DefaultValue("True") @QueryParam("reNumberFirstDocument") Boolean reNumberFirstDocument,
                DocumentDataWrapper docData) throws BatchLockException, CaptureException
        {
            try {
                batchManagerSession.createDocuments(batchLockID, docData.getDocuments(), docData.getBatchItems(),
                    insertionPoint, reNumberFirstDocument);
            } catch(BatchLockException ble) {
                throw ble;
            } catch (Exception ex) {
                throw new CaptureException(resources.getString("CAPTURE-11005"));
            }
        }
    
    
    /**
     * Passes the document ID list from the wrapper to the session's bulk delete.
     */
    @Path("deleteDocuments")
    @PUT
    @Consumes({"text/xml"})
    public void deleteDocuments(
            @QueryParam("batchLockID") String  batchLockID,         
            StringListWrapper documentsWrapper) throws BatchLockException, CaptureException
    {
        try {
            List<String> documents = documentsWrapper.getStringList();
            batchManagerSession.deleteDocuments(batchLockID, documents);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }



    /**
     * Splits the source document at docBreakPoint and returns the new document entity as the
     * session produced it.
     */
    @Path("splitDocument")
    @PUT
    @Produces({"text/xml"})
    public DocumentEntity splitDocument(
        @QueryParam("batchLockID") String batchLockID,
        @QueryParam("sourceDocID") String sourceDocID,
        @QueryParam("docBreakPoint") Integer docBreakPoint,
        @QueryParam("newDocTitle") String newDocTitle) throws BatchLockException, CaptureException         
        {
        try {
        return batchManagerSession.splitDocument(batchLockID, sourceDocID,         
                                             docBreakPoint, newDocTitle);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
        }     
    
    /**
     * Returns the session's value as a string. A null value fails at toString, and the catch turns
     * that into the generic CaptureException.
     */
    @Path("getNextBatchItemNumber")
    @GET
    @Produces({"text/xml"})
    public String getNextBatchItemNumber(@QueryParam("batchLockID") String batchLockID) throws BatchLockException, CaptureException        {
        try {
        return batchManagerSession.getNextBatchItemNumber(batchLockID).toString();           
        } catch(BatchLockException ble) {
            throw ble;
         } catch (Exception ex) {
                    throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Search results get the same itemCount and clearing as the loadBatches family. Here, though,
     * any failure, including one in prepareBatchesForReturn, is thrown as CaptureException instead
     * of returning null.
     */
    @Path("batchSearch")
    @POST
    @Consumes({"text/xml"})
    @Produces({"text/xml"})
    public List<BatchEntity> batchSearch(BatchSearchConfiguration bsc) throws CaptureException {        
         List<BatchEntity> batches = null;
         try {
         batches = batchManagerSession.batchSearch(bsc);
         prepareBatchesForReturn(batches);          
         return batches;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        } 
    }

    /**
     * A null release result is returned as is. Otherwise the batch is prepared exactly as
     * prepareBatchesForReturn does for a single entry: itemCount is recomputed by ID, then items
     * and documents are cleared.
     */
    @Path("releaseBatch")
    @PUT
    @Produces({"text/xml"})
    public BatchEntity releaseBatch(
              @QueryParam("batchLockID") String batchLockID,
              @QueryParam("batchProcessID") String batchProcessID,
              @QueryParam("batchProcessJobID") String batchProcessJobID)
          throws CaptureException
        {
            try {
            BatchEntity be  = batchManagerSession.releaseBatch(batchLockID, batchProcessID, batchProcessJobID);
            if (be != null) {
                be.setItemCount(batchManagerSession.calculateTotalDocumentPagesInBatch(be.getId()));
                be.setItems(null);
                be.setDocuments(null);
            }
            return be;

            } catch (Exception ex) {
                throw new CaptureException(resources.getString("CAPTURE-11005"));
            }
        }


    /**
     * Locks and releases each listed batch separately. Failures are logged and skipped, so the
     * result holds only the batches that were released. For example, with IDs A, B and C, where
     * locking B fails and releasing C returns null, the result is [A]. There is no surrounding
     * try, so a missing body fails as a runtime exception.
     */
    @Path("releaseFailedBatch")
    @PUT
    @Produces({"text/xml"})
    public List<BatchEntity> releaseFailedBatch(
            @QueryParam("computerName") String computerName,
            @QueryParam("processorID") String processorID,
            @QueryParam("jobID") String jobID,
            StringListWrapper failedBatchIDList) throws CaptureException
    {
        List<String> failedBatchIDs = failedBatchIDList.getStringList();
        // Declared outside the loop and reused for every ID. Only the continue in the lock catch
        // stops a later release from using the previous iteration's lock.
        BatchLockEntity ble = null;
        List<BatchEntity> batchEntities = new ArrayList<BatchEntity>();
        for (String batchID : failedBatchIDs){
            try {
                ble = oddcSession.lockBatch(batchID, computerName);
                if (ble != null){
                     LOGGER.log(java.util.logging.Level.FINE, "Batch Lock Entity successfully obtained for failed batch " + batchID);
                }
                // When lockBatch returned null, this dereference throws, and the lock catch logs
                // and skips the ID. The barcode scrub and document clear here affect only the lock
                // entity, which is not returned.
                for (BatchItemEntity bie : ble.getBatch().getItems()) {
                    String[] barcodes = bie.getBarcodes();
                    if (barcodes != null && barcodes.length > 0)
                        scrubBarcodes(barcodes);
                }
                ble.getBatch().setDocuments(null);
            } catch (Exception e) {
                LOGGER.log(java.util.logging.Level.WARNING, "Error in obtaining batch lock entity on failed batch " + batchID);
                // Skips the release step for this ID so that a stale or null lock is never passed
                // to releaseBatch.
                continue;
            }
            try {
                // Released under the ID of the lock obtained just above, tagged with the caller's
                // processorID and jobID.
                BatchEntity be  = batchManagerSession.releaseBatch(ble.getId(), processorID, jobID);
                if (be != null){
                    LOGGER.log(java.util.logging.Level.FINE, "Batch successfully added to release queue for failed batch " + batchID);
                    be.setItemCount(batchManagerSession.calculateTotalDocumentPagesInBatch(be.getId()));
                    be.setItems(null);
                    be.setDocuments(null);
                    batchEntities.add(be);
                }
            } catch (Exception ex) {
                LOGGER.log(java.util.logging.Level.WARNING, "Error in releasing failed batch " + batchID);
            }
        }
        return batchEntities;
    }


    /**
     * Each document type loses its field list and workspace reference before it is returned.
     */
    @Path("loadDocumentTypes")
    @GET
    @Produces({"text/xml"})
    public List<DocumentTypeEntity> loadDocumentTypes(@QueryParam("workspaceID") String workspaceID) throws CaptureException {
        try {
            List<DocumentTypeEntity>  documentTypes = oddcSession.loadDocumentTypes(workspaceID);
            for (DocumentTypeEntity docType : documentTypes) {
                docType.setFields(null);
                docType.setWorkspaceEntity(null);
            }
            return documentTypes;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Loads the index definitions for one document type in a workspace and cuts their links back
     * to the workspace.
     */
    @Path("loadDocumentTypeIndexDefinitions")
    @GET
    @Produces({"text/xml"})
    public List<IndexDefinitionEntity> loadDocumentTypeIndexDefinitions(
                      @QueryParam("workspaceID") String workspaceID,
                      @QueryParam("documentTypeID") String documentTypeID) throws CaptureException
    {
        try {
            List<IndexDefinitionEntity> indexes = oddcSession.loadDocumentTypeIndexDefinitions(workspaceID, documentTypeID);
            for (IndexDefinitionEntity index : indexes) {
                index.setWorkspaceEntity(null);
            }
            return indexes;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Comes from the workspace manager rather than oddcSession; each attachment type's workspace
     * link is cleared.
     */
    @Path("loadDocumentTypeAttachmentTypes")
    @GET
    @Produces({"text/xml"})
    public List<DocumentAttachmentTypeEntity> loadDocumentTypeAttachmentTypes(
        @QueryParam("workspaceID") String workspaceID,
        @QueryParam("documentTypeID") String documentTypeID) throws CaptureException
    {
        try {
            List<DocumentAttachmentTypeEntity> types = wms.loadDocumentTypeAttachmentTypes(workspaceID, documentTypeID);
            for (DocumentAttachmentTypeEntity type : types) {
                type.setWorkspace(null);       
            }
            return types;
        } catch (Exception ex) {
                throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }
    
    /**
     * A null workspace fails at the first setter, and the catch turns that into the generic
     * CaptureException.
     */
    @Path("loadWorkspace")
    @GET
    @Produces({"text/xml"})
    public CaptureWorkspaceEntity loadWorkspace(@QueryParam("workspaceID") String workspaceID ) throws CaptureException {
        try {
            CaptureWorkspaceEntity cwe = oddcSession.loadWorkspace(workspaceID);
            cwe.setCommitProfiles(null);
            cwe.setCaptureObjects(null);
            cwe.setDbSearches(null);
            cwe.setDocumentTypes(null);
            cwe.setIndexDefinitions(null);
            cwe.setPicklistLinkProfiles(null);
            cwe.setPicklistSources(null);
            cwe.setScripts(null);
            return cwe;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    /**
     * Calls calculateTotalDocumentPagesInBatch once per batch, so the cost grows with the list
     * length. itemCount takes that session count rather than the size of the items list. A null
     * list throws NullPointerException at the loop, which each caller handles in its own way.
     */
    private void prepareBatchesForReturn(List<BatchEntity> batches) throws CaptureException {
        for (BatchEntity batch : batches) {
            batch.setItemCount(batchManagerSession.calculateTotalDocumentPagesInBatch(batch.getId()));
            batch.setItems(null);
            batch.setDocuments(null);
        }
    }
    /**
     * Copies the document, restricted to the page IDs in the body, numberOfCopies times. The
     * copies are returned as the session produced them, without trimming.
     */
    @Path("duplicateDocument")
    @POST
    @Consumes({"text/xml"})
    @Produces("text/xml")
    public List<DocumentEntity> duplicateDocument(
        @QueryParam("batchLockID") String batchLockID,
        @QueryParam("documentID") String documentID,
        @QueryParam("copyMetaData") Boolean copyMetaData,
        @QueryParam("numberOfCopies") Integer numberOfCopies,
        StringListWrapper pageIDsWrapper) throws BatchLockException, CaptureException
    {
        try {
            List<String> pageIds = pageIDsWrapper.getStringList();
            return batchManagerSession.duplicateDocument(batchLockID, documentID, pageIds, copyMetaData, numberOfCopies);
        } catch(BatchLockException ble) {
            throw ble;
        } catch (Exception ex) {
            throw new CaptureException(resources.getString("CAPTURE-11005"));
        }
    }

    private void scrubBarcodes(String[] barcodes){
        for(int count=0; count< barcodes.length; count++){
            Matcher matcher = unprintableCharacterPattern.matcher(barcodes[count]);
            if (matcher.find()) {
                barcodes[count] = "";
            }
        }        
    }
    
    /**
     * Has no try block, so BatchLockException, CaptureException and runtime errors from the
     * session reach the client unchanged instead of being replaced by the generic message.
     * Attachments are created under parentDocID.
     */
    @Path("createDocumentAttachments")
    @POST
    @Consumes({"text/xml"})
    public void createDocumentAttachments(@QueryParam("batchLockID") String batchLockID, 
                     @QueryParam("insertionPoint") Integer insertionPoint, 
                     @DefaultValue("True") @QueryParam("reNumberFirstAttachment") Boolean reNumberFirstAttachment, 
                     DocumentDataWrapper docData,
                     @QueryParam("parentDocID") String parentDocID) throws BatchLockException, CaptureException 
    {
       batchManagerSession.createDocumentAttachments(batchLockID, docData.getDocuments(), docData.getBatchItems(),
          insertionPoint, reNumberFirstAttachment, parentDocID); 
    }
    
    /**
     * Returns null when the session throws CaptureException. Any other exception propagates
     * unchanged.
     */
    @Path("findBatchLock")
    @GET
    @Produces({"text/xml"})
    public BatchLockEntity findBatchLock(@QueryParam("batchID") String batchID) {        
        BatchLockEntity batchLock;
        try {
            batchLock = oddcSession.findBatchLock(batchID);          
        } catch (CaptureException e) {
            batchLock = null;
        }
        return batchLock;
    }
    
    /**
     * Releases the lock on the batch by batch ID rather than by lock ID. Every failure becomes the
     * generic CaptureException.
     */
    @Path("unlockBatch")
    @DELETE
    public void unlockBatch(@QueryParam("batchID") String batchID) throws CaptureException {
        try {
            oddcSession.unlockBatch(batchID);
        } catch (Exception ex) {
           throw new CaptureException(resources.getString("CAPTURE-11005"));
        }               
     
    }
    
    
}
