/*
 * Drives one import run. An import processor calls initializeBatch and createBatch to get a locked
 * batch, then createDocument to add a document, then importFile once per source file, and finally
 * releaseBatch, deleteBatch or deleteDocument. Each file becomes one or more stored batch items,
 * linked to the document as pages. All steps share one ImportProcessorContext, which carries the
 * job, batch lock, current document and page, script engine, cancel flags and an HA token. Each
 * step refreshes the token's modified date, and other hosts use that date to tell whether the work
 * is still alive. When the job names a script, pre and post hook functions run around each step,
 * and a function the script lacks is only logged. The bean begins and commits its own user
 * transactions; the remaining methods keep import jobs, email sync states and HA tokens, and
 * remote job changes go through a role check.
 */
package oracle.odc.importmanager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.script.ScriptException;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.data.DBSearchFieldInfo;
import oracle.odc.data.DBSearchResultRow;
import oracle.odc.data.DBSearchResults;
import oracle.odc.data.IndexValue;
import oracle.odc.dbsearchmanager.DBSearchManagerSession;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ImportHATokenEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.importprocessor.ImportSource;
import oracle.odc.importprocessor.email.EmailSyncState;
import oracle.odc.importprocessor.folder.FolderImportDirectoryPolicy;
import oracle.odc.importprocessor.folder.FolderSourceConfiguration;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.security.AdministrativeAccessUtil;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.BlobManager;
import oracle.odc.util.EjbInvocationUtil;
import oracle.odc.util.FileWrapper;
import oracle.odc.util.ImageFileExtractor;
import oracle.odc.util.ImageUtil;
import oracle.odc.util.ServiceProviderRegistry;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.security.jps.util.SubjectUtil;

/**
 * Capture application session bean for the Import Processor
 */
@Stateless(name = "ImportManagerSessionBean", mappedName = "ImportManagerSessionBean")
@TransactionManagement(value = TransactionManagementType.BEAN)
public class ImportManagerSessionBean implements ImportManagerSession, ImportManagerSessionRemote {

    /**
     * Class-level logger, used for access and validation rejections; the per-import messages go to
     * the context's own logger instead.
     */
    private final static Logger LOGGER = Logger.getLogger(ImportManagerSessionBean.class.getName());
    /**
     * Product key under which import jobs and email sync states are stored as capture objects;
     * every coms call in this class passes it.
     */
    public static final String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c79";
    /**
     * Process identifier handed to bms.createBatch when a new batch is created and locked.
     */
    public static final String PROCESS_ID = "IMPORT_PROCESSOR";
    /**
     * Compared with UserTransaction.getStatus(), whose JTA status code 6 means no transaction is
     * associated with the thread. Rollback is attempted only when the status differs, so a failure
     * that happens before begin() never triggers a rollback of nothing.
     */
    private static final int STATUS_NO_TRANSACTION = 6;
    /**
     * Action code passed to bms.auditActivity after each batch item is stored and linked.
     */
    private static final int ACTION_CREATE_BATCH_ITEM = 1007;
    /**
     * Token expiration in minutes, used by isExpiredHAToken when the
     * oracle.odc.import_token_expiration setting is absent or empty.
     */
    private static final Integer DEFAULT_IMPORT_TOKEN_EXPIRATION = 5;
    /**
     * Orphan age in seconds: 24 * 3600 = 86400, so by default checkForOrphanedTokens removes a
     * token that has not been touched for more than one day.
     */
    private static final Integer DEFAULT_IMPORT_TOKEN_MAX_AGE = 24 * 3600;
    /**
     * Bundle supplying the CAPTURE-nnnnn messages used for the CaptureExceptions thrown below.
     */
    private static final ResourceBundle DIAGNOSTIC_MESSAGES = ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");
    /**
     * Bundle supplying the display labels for the DMS events raised after batches, documents,
     * pages and failures.
     */
    private static final ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    private static final String DMSBASE = "/DC";
    /**
     * Resolves to "/DC/Core/KeyMetrics", the noun that holds the batch key metric.
     */
    private static final String DMS_KEY_BASE = DMSBASE + "/Core/KeyMetrics";
    /**
     * Resolves to "/DC/importprocessor"; per-job nouns append a slash and the job name, e.g.
     * "/DC/importprocessor/Invoices" for a job named Invoices.
     */
    private static final String DMS_IMPORT = DMSBASE + "/importprocessor";
    private static final String DC_KEY_METRICS = "DC_KeyMetrics";
    private static final String DC_IMPORT_METRICS = "DC_ImportProcessor";
    /**
     * Starts at the one-day default. checkForOrphanedTokens overwrites it from the setting, and
     * because it is an instance field, a value read once stays on this bean instance for its later
     * calls.
     */
    protected Integer orphanTokenMaxAge = DEFAULT_IMPORT_TOKEN_MAX_AGE;
    /**
     * Workspace lookups used here: batch statuses, document types, workspaces and credential maps.
     */
    @EJB
    private WorkspaceManagerSession wms;
    /**
     * Stores, loads, updates and deletes import jobs and email sync states as capture objects.
     */
    @EJB
    private CaptureObjectManagerSession coms;
    /**
     * Batch, document, batch item, release and audit operations, most of them keyed by the batch
     * lock ID.
     */
    @EJB
    private BatchManagerSession bms;
    /**
     * Reads the system settings for token expiration and orphan age.
     */
    @EJB
    private SystemManagerSession sms;
    /**
     * Runs the optional database lookup in execDBSearch.
     */
    @EJB
    private DBSearchManagerSession dbms;
    /**
     * Source of the bean-managed UserTransaction and of the caller principal and role checks.
     */
    @Resource
    private SessionContext sessionContext;
    /**
     * Bound to the capture-ds persistence unit and used directly for HA tokens and for batch item
     * existence checks. Its persist, merge and remove calls run only between a begin and commit on
     * sessionContext's UserTransaction.
     */
    @PersistenceContext(unitName = "capture-ds")
    private EntityManager em;
    /**
     * Canonical name of this host. It is stamped on HA tokens this bean creates or takes over and
     * passed to bms.createBatch; it is null when the local host name cannot be resolved.
     */
    private String hostName;

    /**
     * Default constructor.
     */
    public ImportManagerSessionBean() {
        // retrieve the host name
        synchronized (this) {
            try {
                // Resolved once per bean instance, so each pooled instance of this stateless bean
                // does its own lookup.
                hostName = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                hostName = null;
            }
        }
    }

    /**
     * Initialize a batch for the specified job<br>
     * This method currently only initializes the proposed Priority and Status<br>
     * properties of the batch.
     *
     *
     * @param ctx ImportProcessorContext
     * @return BatchEntity
     * @throws CaptureException
     */
    @Override
    public BatchEntity initializeBatch(ImportProcessorContext ctx) throws CaptureException {
        // Builds an unsaved proposal only; nothing is persisted here, and createBatch later copies
        // the proposal's priority and status onto the real batch.
        BatchEntity be = new BatchEntity();
        ImportJob job = ctx.getImportJob();
        if (job == null) {
            throw new CaptureException("Job is null in specified ImportProcessorContext");
        }
        // Copied as is, so a null default priority on the job gives a null priority on the
        // proposal.
        be.setPriority(job.getDefaultPriority());
        // Without a default status ID the proposal keeps a null status, and createBatch then sets
        // that null status on the new batch.
        if (job.getDefaultBatchStatusID() != null) {
            BatchStatusEntity status = wms.findBatchStatus(job.getDefaultBatchStatusID());
            be.setStatus(status);
        }
        return be;
    }

    /**
     * Create a batch for the specified job based on the provided proposal.
     *
     * @param be BatchEntity
     * @param ctx ImportProcessorContext
     * @param listener ImportManagerListener
     * @throws CaptureException
     * @throws BatchLockException
     */
    @Override
    public void createBatch(BatchEntity be, ImportProcessorContext ctx, ImportManagerListener listener) throws CaptureException, BatchLockException {

        // Initialize script cancel flag
        ctx.setCancel(Boolean.FALSE);

        // Assigned by the creation loop below, which either succeeds or throws, so it is never
        // null after the loop.
        BatchLockEntity ble = null;

        // Get the Capture batch attributes from provided proposed batch
        ImportJob job = ctx.getImportJob();
        // Kept aside because bms.createBatch returns a new lock whose batch receives these two
        // values afterwards.
        Integer priority = be.getPriority();
        BatchStatusEntity status = be.getStatus();

        // If script ID is assigned, fire preCreateBatch 
        if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {
            // Runs the script's preCreateBatch with the context. A ScriptException aborts the
            // call, while a script that lacks the function is only logged at finest level.
            try {

                // Publish the preCreateBatch event
                CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "preCreateBatch", ctx);

            } catch (ScriptException e) {

                // A script error here stops the call before any batch exists in the database.
                throw new CaptureException(e);

            } catch (NoSuchMethodException e) {

                // Cannot find function
                ctx.getLogger().finest(e.getMessage());

            } finally {

                ctx.getLogger().finest("preCreateBatch");

            }

            // Log when the script requested cancellation; the batch is still created
            if (ctx.getCancel()) {
                ctx.getLogger().fine("Script cancelled createBatch");
            }
        }

        // Get the metrics instance for key performance indicators
        Noun metrics = Noun.create(DMS_KEY_BASE, DC_KEY_METRICS);

        // Create the total Batches Imported Event
        Event importBatchesKeyMetric = Event.create(metrics, "totalImportBatches",
                DMS_LITERALS.getString("KEY_TOTAL_IMPORTED_BATCHES"));


        importBatchesKeyMetric.deriveMetric(511);

        // Raised before the creation attempts, so the key metric also counts a batch whose
        // creation fails on all attempts.
        importBatchesKeyMetric.occurred();
        int retries = 0;

        // Try to create the batch, retrying up to 19 times
        for (;;) {
            try {
                // Create the batch and get the lock
                ble = bms.createBatch(be, PROCESS_ID, hostName, job.getJobID(), job.getBatchPrefix(), job.getWorkspaceID());
                break;
            } catch (Throwable t) {
                // Counts failures, not attempts, and any Throwable is retried with no delay.
                // Example: calls 1 to 19 fail and raise retries to 19; call 20 then fails and its
                // Throwable is wrapped in a CaptureException.
                if (retries < 19) {
                    retries++;
                } else {
                    throw new CaptureException(t);
                }
            }
        }

        // Set the priority and status for the newly-minted batch
        ble.getBatch().setStatus(status);
        // Applies the saved proposal values to the locked batch in memory; this method does not
        // persist them itself.
        ble.getBatch().setPriority(priority);
        // Stored before postCreateBatch so the script, and later createDocument and importFile,
        // all work against this batch lock.
        ctx.setBatchLock(ble);

        // If script ID is assigned, then fire postCreateBatch
        if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {

            try {

                // Publish the postCreateBatch event
                CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "postCreateBatch", ctx);

            } catch (ScriptException e) {

                // A script error here leaves the new batch in the database and its lock on the
                // context.
                throw new CaptureException(e);

            } catch (NoSuchMethodException e) {

                // Cannot find function
                ctx.getLogger().finest(e.getMessage());

            } finally {

                ctx.getLogger().finest("postCreateBatch");

            }

        }

        // Notify the ImportManagerListener of the Batch creation
        listener.createBatch(ctx.getImportHATokenEntity(), ble.getBatch());

        // Refreshes the HA token in its own transaction. The context must already hold a token
        // from createHAToken, otherwise updateHAToken throws CAPTURE-10129.
        updateHAToken(ctx);

        // Add the event to the metric
        metrics = null;
        // The per-job noun is looked up first and created only when absent, so all batches of one
        // job add to the same noun.
        metrics = Noun.get(DMS_IMPORT + "/" + job.getJobName());
        if (metrics == null) {
            metrics = Noun.create(DMS_IMPORT + "/" + job.getJobName(), DC_IMPORT_METRICS);
        }

        Event importBatchesEvent = Event.create(metrics, "totalImportedBatches",
                DMS_LITERALS.getString("KEY_TOTAL_IMPORTED_BATCHES"));

        // Counts one imported batch for this job after the listener and token update have
        // succeeded.
        importBatchesEvent.occurred();
    }

    /**
     * Create a document based on the current BatchLockEntity and DocumentEntity<br>
     *
     * @param ctx ImportProcessorContext
     * @param listener ImportManagerListener
     * @throws CaptureException
     * @throws BatchLockException
     */
    @Override
    public void createDocument(ImportProcessorContext ctx, ImportManagerListener listener) throws CaptureException, BatchLockException {

        // Get the document entity from the import context
        DocumentEntity doc = ctx.getDocumentEntity();
        // A document proposal must already be on the context; this method inserts it, fills it and
        // persists it.
        if (doc == null) {
            throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10127"));
        }

        // Initialize script cancel flag
        ctx.setCancel(Boolean.FALSE);

        // If script ID is assigned, fire preCreateDocument in the ImportManagerSession Bean
        if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {
            // Runs preCreateDocument, whose script can set the cancel flag to stop the document
            // from being created.
            try {

                // Publish the preCreateDocument event
                CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "preCreateDocument", ctx);

            } catch (ScriptException e) {

                // A script error here stops the call before the document is inserted.
                throw new CaptureException(e);

            } catch (NoSuchMethodException e) {

                // Cannot find function
                ctx.getLogger().finest(e.getMessage());

            } finally {

                ctx.getLogger().finest("preCreateDocument");

            }

            // If CANCEL is set true we don't proceed any further
            if (ctx.getCancel()) {
                ctx.getLogger().fine("Script cancelled createDocument");
                // Returning here leaves no document in the database and skips the listener, the
                // token refresh and the metrics.
                return;
            }
        }

        // Every failure in this block is wrapped in a new CaptureException with the original as
        // its cause. This includes the CaptureException for a missing document type.
        try {

            // Create the document in the database
            String docID = bms.createDocument(ctx.getBatchLock().getId(), doc, 0);
            // The generated ID is written back so later steps, such as linking pages in importFile
            // and deleteDocument, can address the document.
            doc.setDocumentID(docID);

            // Set the document type if specified in the ImportJob
            if (ctx.getImportJob().getDefaultDocumentTypeID() != null && (!ctx.getImportJob().getDefaultDocumentTypeID().isEmpty())) {
                // Looked up in the job's workspace; a configured ID that resolves to nothing stops
                // the import of this document.
                DocumentTypeEntity dt = wms.findDocumentTypeByID(ctx.getImportJob().getWorkspaceID(), ctx.getImportJob().getDefaultDocumentTypeID());
                if (dt == null) {
                    // Throw if a document type was configured but not available
                    throw new CaptureException("The default document type specified in the import job was not found");
                }
                doc.setDocumentType(dt);
            }

            // Handle DB Lookup (if specified)
            String dbSearchID = ctx.getImportJob().getDbSearchID();
            // execDBSearch repeats this check and fires its own script hooks. It may set index
            // values on doc before the persist below saves them.
            if (dbSearchID != null && !dbSearchID.trim().isEmpty()) {
                execDBSearch(ctx, doc);
            }

            // Persist any updates made to the document
            bms.persistDocument(ctx.getBatchLock().getId(), doc);

            // If script ID is assigned, then fire postCreateDocument with the ImportManagerSession Bean context
            if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {

                // postCreateDocument runs after the document and its type and lookup values are
                // persisted.
                try {

                    // Publish the postCreateDocument event
                    CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "postCreateDocument", ctx);

                } catch (ScriptException e) {

                    // A script error at this point is raised after the document has already been
                    // persisted, and the outer catch wraps it again.
                    throw new CaptureException(e);

                } catch (NoSuchMethodException e) {

                    // Cannot find function
                    ctx.getLogger().finest(e.getMessage());

                } finally {

                    ctx.getLogger().finest("postCreateDocument");

                }

            }

            // Notify the ImportManagerListener of the Document Creation
            listener.createDocument(ctx.getImportHATokenEntity(), doc);

            // The token refresh follows the listener call, so a listener failure leaves the
            // token's modified date unchanged.
            updateHAToken(ctx);

        } catch (Exception ex) {
            throw new CaptureException(ex);
        }

        // Get the metrics instance for key performance indicators
        Noun metrics = Noun.get(DMS_IMPORT);

        // Reached only when the try block succeeded, so a failed document raises no document
        // metric.
        if (metrics == null) {
            metrics = Noun.create(DMS_IMPORT, DC_IMPORT_METRICS);
        }

        Event importBatches = Event.create(metrics, "totalImportedDocuments",
                DMS_LITERALS.getString("TOTAL_DOCUMENTS_IMPORTED"));

        importBatches.occurred();

        // Now update the same metric for the job using the same substitution key
        metrics = Noun.create(DMS_IMPORT + "/" + ctx.getImportJob().getJobName(), DC_IMPORT_METRICS);

        // The same event name is raised on the per-job noun, so both the overall and the per-job
        // totals rise by one per document.
        importBatches = Event.create(metrics, "totalImportedDocuments", DMS_LITERALS.getString("TOTAL_DOCUMENTS_IMPORTED"));

        importBatches.occurred();
    }

    /**
     * Creates a DocumentPage from the provided file using the current BatchLock and DocumentEntity<br>
     * The import ImportProcessorContext must contain an ImportSourceFile and Document Container.
     *
     * @param ctx ImportProcessorContext
     * @param listener ImportManagerListener
     * @throws CaptureException
     * @throws BatchLockException
     * @throws Exception
     */
    @Override
    public void importFile(ImportProcessorContext ctx, ImportManagerListener listener) throws CaptureException, BatchLockException, Exception {
        // Initialize flag
        ctx.setCancel(Boolean.FALSE);
        // Reset together with the cancel flag before preImportFile, so a value left by an earlier
        // file cannot carry over.
        ctx.setImportCancelAction(0);
        // The source path must be set and the file must exist; both cases give CAPTURE-10128.
        if (ctx.getImportSourceFile() == null) {
            throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10128"));
        }

        File sourceFile = new File(ctx.getImportSourceFile());

        if (!sourceFile.exists()) {
            throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10128"));
        }

        // script event
        if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {

            try {

                // Publish the preImportFile event
                CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "preImportFile", ctx);

            } catch (ScriptException e) {

                throw new CaptureException(e);

            } catch (NoSuchMethodException e) {

                // Cannot find function
                ctx.getLogger().finest(e.getMessage());

            } finally {

                ctx.getLogger().finest("preImportFile");

            }

            // Is the batch to be cancelled?
            if (ctx.getCancel()) {

                ctx.getLogger().fine("importFile cancelled by script event preImportFile.");
                return;

            }
        }

        // Relies on createBatch and createDocument having run: the batch lock and a document with
        // its ID must be on the context.
        BatchLockEntity ble = ctx.getBatchLock();
        BatchEntity batch = ble.getBatch();
        BatchItemEntity bie = null;
        ImportFileWrapper fileWrapper = new ImportFileWrapper();
        boolean importSuccessful = false;
        long blankByteThresholdBnW = ctx.getImportJob().getBlankByteThresholdBnW();
        long blankByteThresholdColored = ctx.getImportJob().getBlankByteThresholdColored();
        boolean preserveImageFiles = ctx.getImportJob().getPreserveImageFiles();
        // Blank removal is on only when image files are not preserved and at least one byte
        // threshold is positive. Example: preserve false, black and white threshold 2000 and
        // colored threshold 0 turn it on, but only black and white images can then be skipped.
        boolean removeBlankImages = (!preserveImageFiles && (blankByteThresholdBnW > 0 || blankByteThresholdColored > 0));
        // Computed on the original source file rather than on the extracted images, so blank
        // skipping applies only when the source itself is a supported image.
        boolean isSupportedFile = ImageUtil.isSupportedImageFile(sourceFile);

        // Create one or more batch items from this file
        try {

            // Set up the image file extractor
            fileWrapper.wrapFile(sourceFile, preserveImageFiles, removeBlankImages, ctx);

            // Loop through each of the files available from the wrapper
            ImageFileExtractor.ImageFileIterator itr = fileWrapper.getIterator();

            // The wrapper may yield several files from one source, so one source file can become
            // several batch items and pages, each stored in its own transaction.
            while (itr.hasNext()) {
               FileWrapper fw = itr.next();
               File importFile = fw.getOutFile();

            // A null output file is how the iterator reports a failed extraction. Its stored
            // exception is thrown, which ends the loop for all remaining files.
            if (importFile == null) {
                throw itr.getException();
            }

            // If importing an image file with blank removal enabled, then
            // skip importing this file if it is within the blank threshold.
            long originalFileSize = fw.getOriginalSize();
            // Example: with a black and white threshold of 1500, a black and white image of 1200
            // original bytes is skipped and one of 1600 bytes is imported. A zero threshold
            // disables skipping for that kind of image, and since && binds tighter than ||, the
            // two bracketed cases are alternatives.
            boolean isImageBlackAndWhite = fw.isImageBlackAndWhite();

            // Skip this file in the following two scenarios:
            // - removeBlankImages is true and the source image is black&white and the file size is less than or equal to  blankByteThresholdBnW
            // - removeBlankImage is true and the source image is colored and the file size is less than or equal to blankByteThresholdColored
            if (isSupportedFile && 
                removeBlankImages && 
                (isImageBlackAndWhite && 
                  blankByteThresholdBnW > 0 &&
                  originalFileSize <= blankByteThresholdBnW ||
                 !isImageBlackAndWhite &&
                  blankByteThresholdColored > 0 &&
                  originalFileSize <= blankByteThresholdColored)) {
                // this is a blank file so skip it.
                continue;
            }

            // Increment the total item count for the batch
            batch.setLastItemNumber(batch.getLastItemNumber() + 1);
            // The counters are raised in memory before the transaction and saved only by
            // persistBatch below; skipped blanks never take an item number.
            batch.setItemCount(batch.getItemCount() + 1);

            // Create the batch item
            String itemID = batch.getId() + "." + batch.getLastItemNumber().toString();

            // The item ID is the batch ID, a dot and the new item number. Example: batch "B42"
            // whose last item number was 6 gives "B42.7". An item already stored under that ID is
            // deleted first so the new item can take its place.
            BatchItemEntity testBie = em.find(BatchItemEntity.class, itemID);
            if (testBie != null) {
                bms.deleteBatchItem(ble.getId(), itemID);
            }

            bie = new BatchItemEntity();
            bie.setItemID(itemID);
            bie.setLinkCount(0);
            bie.setBatchEntity(batch);
            // The name, length and modified time come from the extracted file, while the source
            // format below is derived from the original source path.
            bie.setSourceFileName(importFile.getName());
            bie.setFileLength(importFile.length());
            bie.setModified(importFile.lastModified());
            bie.setSourceFormat(sourceFormatFromFilename(ctx.getImportSourceFile(),ctx.getImportJob().getPreserveImageFiles()));

            // Declared outside the try so the finally block can close the stream whether or not
            // the storing succeeded.
            BufferedInputStream bis = null;
            try {
                // Store the batch item content and link it to the document in one transaction
                sessionContext.getUserTransaction().begin();

                // Opened inside the transaction, so a missing extracted file raises an IOException
                // that is rolled back and wrapped below.
                FileInputStream fis = new FileInputStream(importFile);
                bis = new BufferedInputStream(fis);

                BlobManager bm = new BlobManager();

                bm.retriableStreamBatchItemToDatabase(bie, bis, ctx.getLogger());

                // Link the batch item to the current document
                // and get back a DocumentPageEntity instance
                DocumentPageEntity docPage = bms.linkItemToDocument(ctx.getBatchLock().getId(), bie.getItemID(),
                    ctx.getDocumentEntity().getDocumentID(), -1);

                // Set the current DocumentPageEntity in the ImportProcessorContext
                ctx.setDocumentPageEntity(docPage);
                // Also appended to the in-memory document so later steps and scripts see the page
                // without reloading it.
                ctx.getDocumentEntity().getDocumentPages().add(docPage);

                // script event
                if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {

                    try {

                        // Publish the postImportFile event
                        CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "postImportFile", ctx);

                    } catch (ScriptException e) {

                        throw new CaptureException(e);

                    } catch (NoSuchMethodException e) {

                        // Cannot find function
                        ctx.getLogger().finest(e.getMessage());

                    } finally {

                        ctx.getLogger().finest("postImportFile");

                    }

                }

                // Notify the listener that the file has been imported
                listener.importFile(ctx.getImportHATokenEntity(), docPage, fileWrapper);

                // Uses the internal variant because a transaction is already open here, whereas
                // updateHAToken would begin another one.
                internalUpdateHAToken(ctx);

                // Set before the metrics and the commit. From here on the finally block no longer
                // counts this call as a failed file, even if a later item fails.
                importSuccessful = true;
                // Update key metrics for PAGES processed/imported
                Noun metrics = Noun.get(DMS_IMPORT);
                if (metrics == null) {
                    metrics = Noun.create(DMS_IMPORT, DC_IMPORT_METRICS);
                }

                Event importBatches = Event.create(metrics, "totalImportedDocumentPages",
                    DMS_LITERALS.getString("TOTAL_DOCUMENT_PAGES_IMPORTED"));
                importBatches.occurred();


                // Now update the same metric for the job using the same substitution key
                metrics = Noun.create(DMS_IMPORT + "/" + ctx.getImportJob().getJobName(), DC_IMPORT_METRICS);

                importBatches = Event.create(metrics, "totalImportedDocumentPages",
                    DMS_LITERALS.getString("TOTAL_DOCUMENT_PAGES_IMPORTED"));
                importBatches.occurred();

                // The raised item counters are saved in the same transaction as the stored
                // content, page link and audit entry, so they commit or roll back together.
                bms.persistBatch(ble.getId(), batch);

                // Add an audit entry for the importFile
                bms.auditActivity(ble, ACTION_CREATE_BATCH_ITEM, 0, 0.0F, "", "", "", "", "");

                sessionContext.getUserTransaction().commit();
            } catch (NamingException e) {
                // Each of the three handled failure types is logged, rolls back whatever this
                // transaction has done so far, and is rethrown wrapped in a CaptureException.
                ctx.getLogger().log(Level.SEVERE, e.getMessage(), e);
                if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                    sessionContext.getUserTransaction().rollback();
                }
                throw new CaptureException(e);
            } catch (SQLException e) {
                ctx.getLogger().log(Level.SEVERE, e.getMessage(), e);
                if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                    sessionContext.getUserTransaction().rollback();
                }
                throw new CaptureException(e);
            } catch (IOException e) {
                ctx.getLogger().log(Level.SEVERE, e.getMessage(), e);
                if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                    sessionContext.getUserTransaction().rollback();
                }
                throw new CaptureException(e);
            } finally {
                // Close failures are only logged, so they never replace the result or exception of
                // the item itself.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        ctx.getLogger().log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        }
        } catch (IOException ex) {
            // Only the message text is kept; the original IOException is not attached to the new
            // exception.
            throw new CaptureException(ex.getMessage());
        } finally {
            // Report when import fails and increment metric
            if (!importSuccessful) {
                // Counted when no item in this call reached the success point. This also covers a
                // source whose extracted images were all skipped as blank, and one that yielded no
                // files.
                Noun metrics = Noun.create(DMS_IMPORT + "/" + ctx.getImportJob().getJobName(), DC_IMPORT_METRICS);
                Event failedFilesEvent = Event.create(metrics, "totalFileFailures",
                        DMS_LITERALS.getString("IMPORTPROCESSOR_TOTAL_FILES_FAILED"));
                failedFilesEvent.occurred();
        }
            // This will eliminate the image files that are created by the
            // ImageFileExtractor class. It will keep the supported
            // (original) image file intact
            ctx.setLastMultiPageTiffNumber(-1);
            if (fileWrapper != null) {
                try {
                    // Cleanup failures are logged as warnings so they never hide the import's own
                    // result or exception.
                    fileWrapper.cleanUp();
                } catch (IOException ex) {
                    ctx.getLogger().log(Level.WARNING, ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Create a new Import HA Token for the workspace.
     *
     * @param tokenID String
     * @param ctx ImportProcessorContext
     * @throws CaptureException
     */
    @Override
    public void createHAToken(String tokenID, ImportProcessorContext ctx) throws CaptureException {
        // There are three outcomes. With no row under this ID, a token owned by this host is
        // created. An existing expired token is taken over. An existing unexpired token leaves the
        // context with no token.
        ImportHATokenEntity token = em.find(ImportHATokenEntity.class, tokenID);
        if (token == null) {
            token = new ImportHATokenEntity();
            token.setWorkspace(ctx.getWorkspaceEntity());
            token.setDateCreated(new Date());
            // A copy of the creation time, so a new token starts with equal created and modified
            // dates.
            token.setDateModifed(new Date(token.getDateCreated().getTime()));
            token.setTokenID(tokenID);
            token.setHostID(hostName);
            token.setSourceClassName(ctx.getImportJob().getImportSourceClassName());
            token.setJobID(ctx.getImportJob().getJobID());
            try {
                ctx.getLogger().fine("Creating token: " + token.getTokenID());
                sessionContext.getUserTransaction().begin();
                em.persist(token);
                sessionContext.getUserTransaction().commit();
                ctx.getLogger().fine("Created token: " + token.getTokenID());
            } catch (Exception ex) {
                // A failed insert leaves a null token on the context; only a failed rollback is
                // thrown to the caller.
                token = null;
                try {
                    if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                        sessionContext.getUserTransaction().rollback();
                    }
                } catch (Exception e) {
                    throw new CaptureException(e);
                }
            }
            ctx.setImportHATokenEntity(token);
        } else if (isExpiredHAToken(token)) {
            // isExpiredHAToken has already stamped this host and the current time on the token and
            // committed it. This second merge stamps the date once more.
            token.setDateModifed(new Date());
            try {
                sessionContext.getUserTransaction().begin();
                em.merge(token);
                sessionContext.getUserTransaction().commit();
            } catch (Exception ex) {
                token = null;
                try {
                    if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                        sessionContext.getUserTransaction().rollback();
                    }
                } catch (Exception e) {
                    throw new CaptureException(e);
                }
            }
            ctx.setImportHATokenEntity(token);
            if (token != null) {
                ctx.getLogger().fine("Repurposing expired token: " + token.getTokenID());
            }
        } else {
            // The token belongs to an unexpired entry, so the context gets no token and callers
            // must check for null before using it.
            ctx.setImportHATokenEntity(null);
        }
    }

    /**
     * Update the Import HA Token's modified date.
     *
     * @param ctx ImportProcessorContext
     * @throws CaptureException
     */
    @Override
    public void updateHAToken(ImportProcessorContext ctx) throws CaptureException {
        // Requires a token placed on the context by createHAToken; the update runs in its own
        // transaction. If the update fails but the rollback succeeds, the method returns normally,
        // and only a rollback failure reaches the caller.
        ImportHATokenEntity token = ctx.getImportHATokenEntity();
        if (token == null) {
            throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10129"));
        }
        try {
            sessionContext.getUserTransaction().begin();
            internalUpdateHAToken(ctx);
            sessionContext.getUserTransaction().commit();
        } catch (Exception ex) {
            try {
                if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                    sessionContext.getUserTransaction().rollback();
                }
            } catch (Exception e) {
                throw new CaptureException(e);
            }
        }
    }

    /**
     * Delete the Import HA Token and any Capture Import Items associated with the specified token.
     *
     * @param ctx ImportProcessorContext
     * @throws CaptureException
     */
    @Override
    public void deleteHAToken(ImportProcessorContext ctx) throws CaptureException {
        try {
            // The transaction begins before the null check, so a missing token is rolled back and
            // rethrown as the original CaptureException instead of being wrapped again.
            sessionContext.getUserTransaction().begin();
            ImportHATokenEntity token = ctx.getImportHATokenEntity();
            if (token == null) {
                throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10129"));
            }
            ctx.getLogger().fine("Deleting token: " + token.getTokenID());
            // merge returns a managed instance, which em.remove requires; the context's token may
            // be detached from this persistence context.
            token = em.merge(token);
            // Rows that reference the token are removed by the named bulk query, bound by position
            // 1, before the token row itself, all in one transaction.
            Query qry = em.createNamedQuery("ImportHATokenItemEntity.deleteItemsForToken");
            qry.setParameter(1, token.getTokenID());
            qry.executeUpdate();
            em.remove(token);
            sessionContext.getUserTransaction().commit();
            ctx.getLogger().fine("Deleted token: " + token.getTokenID());
        } catch (Exception ex) {
            try {
                if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                    sessionContext.getUserTransaction().rollback();
                }
            } catch (Exception e) {
                ctx.getLogger().log(Level.SEVERE, "Error rolling back transaction.", e);
            }
            if (ex instanceof CaptureException) {
                throw (CaptureException) ex;
            } else {
                throw new CaptureException(ex);
            }
        }
    }

    /**
     * Create a new ImportJob entity/object for the specified workspace
     * using a Capture Object.
     *
     * @param job ImportJob being represented
     * @return ImportJob
     * @throws CaptureException
     */
    @Override
    public ImportJob createImportJob(ImportJob job) throws CaptureException {
        try {
            // Checked before anything is read or written, so a rejected remote caller gets
            // CAPTURE-10144 with no side effect.
            requireRemoteImportJobManagerAccess();
            validateImportJob(job);

            // load the workspace
            CaptureWorkspaceEntity cwe = wms.loadWorkspace(job.getWorkspaceID());
            if (cwe == null) {
                throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10130"));
            }
            // A fresh random ID replaces any ID the caller set, so creating from a loaded job
            // yields a new capture object instead of overwriting the old one.
            job.setJobID(UUID.randomUUID().toString());
            // create the Capture Object
            job = coms.createWorkspaceObject(job.getWorkspaceID(), PRODUCT_ID, job.getJobID(), job);
            // Returns the object produced by the object manager, not the argument, so callers
            // should use the returned job.
            return job;
        } catch (CaptureException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
    }

    /**
     * Creates a new ImportJob entity using the parameter as the source<br>
     * Adds given name and description to the source parameter's attributes and<br>
     * generates a new job ID for the clone.
     *
     * @param sourceID String original ImportJob object to duplicate
     * @param jobName String new Job Name
     * @param jobDescription String new Job Description
     * @return ImportJob
     * @throws CaptureException
     */
    @Override
    public ImportJob cloneImportJob(String sourceID, String jobName, String jobDescription) throws CaptureException {
        try {
            ImportJob newJob;
            requireRemoteImportJobManagerAccess();
            // load the source job
            CaptureObjectEntity jobEntity = coms.findCaptureObjectEntityByID(PRODUCT_ID, ImportJob.class.getName(), sourceID);
            ImportJob sourceJob = (ImportJob) CaptureObjectEntity.captureEntityToObject(jobEntity);
            validateImportJob(sourceJob);

            // Reuse the loaded source job under a new ID, name and description
            newJob = sourceJob;
            // newJob and sourceJob are the same object, so this also changes sourceJob's ID, while
            // its workspace ID is left as is and reused below.
            newJob.setJobID(UUID.randomUUID().toString());
            newJob.setJobName(jobName);
            newJob.setDescription(jobDescription);
            // create the Capture Object using the workspace associated with the source job
            newJob = coms.createWorkspaceObject(sourceJob.getWorkspaceID(), PRODUCT_ID, newJob.getJobID(), newJob);
            return newJob;
        } catch (CaptureException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
    }



 @Override
    public void deleteImportJob(String jobID) throws CaptureException {
        // Unlike the two-argument overload, this one keeps the job's credential map and lets
        // CaptureExceptions from the object manager pass unwrapped.
        requireRemoteImportJobManagerAccess();

        // Child sync states are removed before the job object they belong to.
        coms.deleteCaptureObjectChildEntities(PRODUCT_ID, EmailSyncState.class.getName(), jobID);
        coms.deleteCaptureObjectEntityByID(jobID);
    }


    /**
     * Deletes the Capture Object associated with the ImportJob entity,<br>
     * its credential map and its EmailSyncState children.
     *
     * @param workspaceID String ID of the workspace
     * @param jobID String
     * @throws CaptureException
     */
    @Override
    public void deleteImportJob(String workspaceID, String jobID) throws CaptureException {
        // Any failure, including the access check's own CaptureException, is wrapped in a new
        // CaptureException.
        try {
            requireRemoteImportJobManagerAccess();
            // The credential map goes first, then the sync-state children, and last the job object
            // they are all keyed by.
            wms.deleteCredentialMap(workspaceID, jobID);

            coms.deleteCaptureObjectChildEntities(PRODUCT_ID, EmailSyncState.class.getName(), jobID);

            coms.deleteCaptureObjectEntityByID(jobID);
        } catch (Exception ex) {
            throw new CaptureException(ex);
        }
    }

    /**
     * Retrieve a list of all jobs in the specified workspace.
     *
     * @param workspaceID String ID of the workspace
     * @return List of import jobs
     * @throws CaptureException
     */
    @Override
    public List<ImportJob> loadImportJobs(String workspaceID) throws CaptureException {
        // No access check applies here; reading a workspace's jobs is open to local and remote
        // callers alike.
        List<ImportJob> jobs = null;

        try {
            jobs = coms.loadWorkspaceObjects(workspaceID, PRODUCT_ID, ImportJob.class.getName());
        } catch (CaptureException ex) {
            throw ex;
        }
        return jobs;
    }

    /**
     * Update an ImportJob entity/object and any modified Capture Object attributes it has.
     *
     * @param job ImportJob
     * @throws CaptureException
     */
    @Override
    public void updateImportJob(ImportJob job) throws CaptureException {
        // Uses the same access check and validation as creation, and the job's existing ID selects
        // the capture object to update.
        try {
            requireRemoteImportJobManagerAccess();
            validateImportJob(job);
            coms.updateWorkspaceObject(job.getJobID(), job);
        } catch (CaptureException ex) {
            throw ex;
        }
    }

    /**
     * Local invocations are never checked. A remote call passes at once for an administrative
     * remote caller. Any other remote caller must hold the workspace manager role both in the EJB
     * container and, through OPSS, on the current subject. Failing either check logs the caller's
     * principal name and throws CAPTURE-10144.
     */
    private void requireRemoteImportJobManagerAccess() throws CaptureException {
        if (!EjbInvocationUtil.isInvokedThrough(sessionContext, ImportManagerSessionRemote.class)) {
            return;
        }
        if (AdministrativeAccessUtil.isAdministrativeRemoteCaller(sessionContext, LOGGER)) {
            return;
        }
        // Accepts either the singular or the plural spelling of the container role.
        if (!isWorkspaceManagerCaller()) {
            LOGGER.warning("Rejected remote import job mutation for unauthorized caller "
                    + sessionContext.getCallerPrincipal().getName());
            throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10144"));
        }
        CaptureOPSS opss = CaptureOPSS.getInstance();
        if (!opss.isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureWorkspaceManager")) {
            LOGGER.warning("Rejected remote import job mutation for unauthorized caller "
                    + sessionContext.getCallerPrincipal().getName());
            throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10144"));
        }
    }

    private boolean isWorkspaceManagerCaller() {
        // With no session context there is no container role to check, so the caller counts as
        // lacking it.
        if (sessionContext == null) {
            return false;
        }
        return sessionContext.isCallerInRole("CaptureWorkspaceManager")
                || sessionContext.isCallerInRole("CaptureWorkspaceManagers");
    }

    private void validateImportJob(ImportJob job) throws CaptureException {
        // The import source class must be a registered ImportSource provider. A batch processor
        // name is optional, but when given it must be a registered DCBatchProcessor provider.
        // Example: null or blank passes, while an unregistered name is refused.
        if (job == null) {
            throw new CaptureException("Import job is required.");
        }
        String importSourceClassName = job.getImportSourceClassName();
        if (!ServiceProviderRegistry.isRegisteredProvider(ImportSource.class, importSourceClassName, LOGGER)) {
            LOGGER.warning("Rejected import job with unsupported import source " + importSourceClassName);
            throw new CaptureException("Unsupported import source " + importSourceClassName);
        }
        String batchProcessorClassName = job.getBatchProcessorClassName();
        if (!isBlank(batchProcessorClassName)
                && !ServiceProviderRegistry.isRegisteredProvider(DCBatchProcessor.class, batchProcessorClassName, LOGGER)) {
            LOGGER.warning("Rejected import job with unsupported batch processor " + batchProcessorClassName);
            throw new CaptureException("Unsupported batch processor " + batchProcessorClassName);
        }
        validateImportJobDirectoryPolicy(job);
    }

    /**
     * Only folder sources carry a directory policy; other or null source configurations pass with
     * no further check.
     */
    private void validateImportJobDirectoryPolicy(ImportJob job) throws CaptureException {
        if (job != null && job.getImportSourceConfig() instanceof FolderSourceConfiguration) {
            FolderImportDirectoryPolicy.validateConfiguration((FolderSourceConfiguration) job.getImportSourceConfig());
        }
    }

    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns the ImportJob entity associated with the jobID parameter
     *
     * @param jobID String ImportJob's ID
     * @return ImportJob
     * @throws CaptureException
     */
    @Override
    public ImportJob loadImportJob(String jobID) throws CaptureException {
        // Returns whatever the object manager loaded, cast to ImportJob; the cast fails if the ID
        // belongs to a different kind of capture object.
        return (ImportJob) coms.loadCaptureObject(jobID);
    }

    /**
     * Push the Email Sync State configuration to the database<br>
     * This ensures that the Capture Object is created in the database
     *
     * @param syncState EmailSyncState
     * @throws CaptureException
     */
    @Override
    public void createEmailSyncState(EmailSyncState syncState) throws CaptureException {
        // Stores the state under the job's workspace with the job ID as parent and the sync
        // state's own ID. Every failure, including the not-found cases below, leaves as a new
        // CaptureException wrapping the cause.
        try {
            // Get the ImportJob
            ImportJob job = loadImportJob(syncState.getJobID());
            // Throw exception if job is not found
            if (job == null) {
                throw new CaptureException("Import Job Not Found");
            }

            // Now get the associated Workspace object
            CaptureWorkspaceEntity cwe = wms.loadWorkspace(job.getWorkspaceID());

            // Throw if workspace is not found
            if (cwe == null) {
                throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10130"));
            }

            // Create the CaptureObject
            syncState = coms.createWorkspaceObject(job.getWorkspaceID(), PRODUCT_ID, job.getJobID(), syncState.getSyncStateID(), syncState);
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
    }

    /**
     * Returns the state of the email account associated with the import job.
     *
     * @param syncStateID String EmailSyncState ID
     * @return EmailSyncState
     * @throws CaptureException
     */
    @Override
    public EmailSyncState loadEmailSyncState(String syncStateID) throws CaptureException {
        // Cast like loadImportJob, so an ID of another kind of capture object fails the cast.
        return (EmailSyncState) coms.loadCaptureObject(syncStateID);
    }

    /**
     * Save any modified attributes on this EmailSyncState back to the Capture Object database tables.
     *
     * @param syncState EmailSyncState
     * @throws CaptureException
     */
    @Override
    public void updateEmailSyncState(EmailSyncState syncState) throws CaptureException {
        try {
            // The sync state's own ID selects the capture object whose attributes are rewritten.
            coms.updateWorkspaceObject(syncState.getSyncStateID(), syncState);
        } catch (CaptureException ex) {
            throw ex;
        }
    }

    /**
     * Delete this EmailSyncState entry from the database.
     *
     * @param syncStateID String EmailSyncState ID
     * @throws CaptureException
     */
    @Override
    public void deleteEmailSyncState(String syncStateID) throws CaptureException {
        // Removes the single capture object with this ID.
        coms.deleteCaptureObjectEntityByID(syncStateID);
    }

    /**
     * Delete all EmailSyncState entries of the job from the database.
     *
     * @param job ImportJob
     * @throws CaptureException
     */
    @Override
    public void deleteAllEmailSyncState(ImportJob job) throws CaptureException {
        // Removes every sync state whose parent is the given job's ID; the job itself is kept.
        coms.deleteCaptureObjectChildEntities(PRODUCT_ID, EmailSyncState.class.getName(), job.getJobID());
    }

    /**
     * Release the batch, making it available to Batch Processors.
     *
     * @param ctx ImportProcessorContext
     * @param listener ImportManagerListener
     * @throws CaptureException
     */
    @Override
    public void releaseBatch(ImportProcessorContext ctx, ImportManagerListener listener) throws CaptureException {
        // Initialize script cancel flag
        ctx.setCancel(Boolean.FALSE);

        // If script ID is assigned, fire preRelease in the ImportManagerSession Bean
        if (ctx.getImportJob().getScriptID() != null
                && !ctx.getImportJob().getScriptID().trim().isEmpty()) {

            // Runs preRelease, whose script can set the cancel flag to choose a plain release
            // instead of the configured pipeline.
            try {

                // Publish the preRelease event
                CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(),"preRelease", ctx);

            } catch (ScriptException e) {

                // A script error in preRelease leaves the batch unreleased and still locked.
                throw new CaptureException(e);

            } catch (NoSuchMethodException e) {

                // Cannot find function
                ctx.getLogger().finest(e.getMessage());

            } finally {

                ctx.getLogger().finest("preRelease");

            }

            // If the CANCEL is set to true, release the batch without a
            // batch processor and stop processing
            if (ctx.getCancel()) {

                ctx.getLogger().fine("Batch release cancelled by script, the batch will be unlocked and put in a ready state");
                // Passing null for the processor class and job ID unlocks the batch without
                // handing it on. The listener, the token refresh and postRelease are all skipped.
                bms.releaseBatch(ctx.getBatchLock().getId(), null, null);
                return;

            }

        }

        // Reload the batch lock
        BatchLockEntity ble = bms.findBatchLockByID(ctx.getBatchLock().getId());

        // The batch lock is reloaded by ID rather than taken from the context, and supplies the
        // batch name for the log and the batch passed to the listener.
        try {

            // Begun here and committed only after the release, the listener notification and the
            // token refresh have all returned.
            sessionContext.getUserTransaction().begin();

            // Use the configured batch pipeline
            bms.releaseBatch(ctx.getBatchLock().getId(), ctx.getImportJob().getBatchProcessorClassName(), ctx.getImportJob().getBatchProcessorJobID());
            ctx.getLogger().fine("Releasing batch " + ble.getBatchName());

            // Notify the listener, then update the token in the database
            listener.releaseBatch(ctx.getImportHATokenEntity(), ble.getBatch());

            // Uses the internal variant because this transaction is already open.
            internalUpdateHAToken(ctx);

            sessionContext.getUserTransaction().commit();

        } catch (Exception ex) {

            try {

                if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                    sessionContext.getUserTransaction().rollback();
                }

            } catch (Exception e) {

                ctx.getLogger().log(Level.SEVERE, "Error rolling back transaction.", e);

            }
            // The failure is propagated to the caller after the rollback
            throw new CaptureException(ex);
        }

        // Fire postRelease
        if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {

            // postRelease runs only after the release transaction has committed.
            try {

                // Publish the postRelease event
                CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "postRelease", ctx);

            } catch (ScriptException e) {

                // Raised after the release transaction has ended, so a script error here cannot
                // undo it.
                throw new CaptureException(e);

            } catch (NoSuchMethodException e) {

                // Cannot find function
                ctx.getLogger().finest(e.getMessage());

            } finally {

                ctx.getLogger().finest("postRelease");

            }

        }

    }

    /**
     * Delete batch using the current BatchLockEntity object.
     *
     * @param ctx ImportProcessorContext
     * @param listener ImportManagerListener
     * @throws CaptureException
     * @throws BatchLockException
     */
    @Override
    public void deleteBatch(ImportProcessorContext ctx, ImportManagerListener listener) throws CaptureException, BatchLockException {
        // Deletes first and notifies afterwards, so the listener hears only of a deletion that
        // returned normally; it receives the context's copy of the batch.
        bms.deleteBatch(ctx.getBatchLock().getId());
        listener.deleteBatch(ctx.getImportHATokenEntity(), ctx.getBatchLock().getBatch());
    }

    /**
     * Delete a document from the database associated with the BatchLockEntity.
     *
     * @param ctx ImportProcessorContext
     * @param listener ImportManagerListener
     * @throws BatchLockException
     * @throws CaptureException
     */
    @Override
    public void deleteDocument(ImportProcessorContext ctx, ImportManagerListener listener) throws BatchLockException, CaptureException {
        // The context's document must carry the ID assigned in createDocument; the listener is
        // told only after bms.deleteDocument returns.
        bms.deleteDocument(ctx.getBatchLock().getId(), ctx.getDocumentEntity().getDocumentID());
        listener.deleteDocument(ctx.getImportHATokenEntity(), ctx.getDocumentEntity());
    }

    /**
     * From the supplied filename attempt to determine the Source Format<br>
     * this is defined as the text following the last "." on the filename<br>
     * Currently assumes that the path separators precede the filename.
     *
     * @param filename String
     * @param preserveImageFiles boolean
     * @return the source format from the source file name
     */
    private String sourceFormatFromFilename(String filename, boolean preserveImageFiles) {
        String sourceFormat = null;

        // When preserveImageFiles is false and ImageUtil reports a native image extension, the
        // method returns null without looking at the extension.
        boolean isNativeImage = ImageUtil.hasNativeImageExtension(filename);

        /*
         * When a native image filename is being checked, its "sourceFormat"
         * should only be set if "preserveImageFiles" is true
         */
        if (preserveImageFiles || !isNativeImage) {
            // The separator is the platform's File.separatorChar, so the check follows the path
            // style of the host.
            int dotPos = filename.lastIndexOf('.');
            int slashPos = filename.lastIndexOf(File.separatorChar);

            /*
             * If there is a period and no path separator characters after it,
             * take the substring after the period, so that a period in a
             * directory path name is not mistaken for an extension
             */
            if (dotPos > -1 && (slashPos == -1 || slashPos < dotPos )) {
                // Examples: "/in/doc.pdf" has its dot at 7 and last separator at 3, giving "pdf".
                // "/in/v1.2/readme" has its dot at 6 and a separator at 8, giving null. A name
                // ending in a dot gives an empty string, not null.
                sourceFormat = filename.substring(dotPos + 1);
            }
        }

        return sourceFormat;
    }

    private boolean isExpiredHAToken(ImportHATokenEntity token) throws CaptureException {
        // A null token counts as expired. Otherwise the setting gives minutes. Example: last
        // modified at 10:00 with the default 5 is not expired at exactly 10:05, because
        // Calendar.after is strict, and is expired from just after.
        boolean expired = true;
        if (token != null) {
            Integer interval = DEFAULT_IMPORT_TOKEN_EXPIRATION;
            String param = sms.getSetting("oracle.odc.import_token_expiration");
            if (param != null && param.length() > 0) {
                interval = Integer.parseInt(param);
            }
            Calendar current = Calendar.getInstance();
            Calendar future = Calendar.getInstance();
            future.setTime(token.getDateModifed());
            future.add(Calendar.MINUTE, interval);
            expired = current.after(future);
            // Detecting expiry also takes the token over: this host and the current time are
            // written and committed in a separate transaction. Every caller, including
            // hasImportHATokenExpired, therefore claims an expired token as a side effect.
            if (expired) {
                token.setHostID(hostName);
                token.setDateModifed(new Date());
                try {
                    sessionContext.getUserTransaction().begin();
                    em.merge(token);
                    sessionContext.getUserTransaction().commit();
                } catch (Exception ex) {
                    try {
                        if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                            sessionContext.getUserTransaction().rollback();
                        }
                    } catch (Exception e) {
                        throw new CaptureException(e);
                    }
                    // Unlike createHAToken, a failed takeover is always thrown, even when the
                    // rollback succeeds.
                    throw new CaptureException(ex);
                }
            }
        }
        return expired;
    }

    /**
     * Process the Database Lookup for the document<br>
     * The dbSearchID property is checked from the ImportJob<br>
     * If the configured dbSearchID has a value and the search is not cancelled by script,<br>
     * then the search is performed and the values of the first result row are assigned to the document indexes<br>
     * matching the capture index definitions of the result fields<br>
     * This method also publishes two Capture Script Events.<br>
     * preDatabaseSearch is fired before the database search is performed<br>
     * processDatabaseSearchResults is fired after the database search is performed.<br>
     *
     * @param ctx ImportProcessorContext
     * @param doc DocumentEntity
     * @throws CaptureException
     */
    private void execDBSearch(ImportProcessorContext ctx, DocumentEntity doc) throws CaptureException {

        ImportJob job = ctx.getImportJob();
        String dbSearchID = job.getDbSearchID();
        // Names the document index whose current value becomes the search text.
        String fieldID = job.getDbSearchFieldID();

        // Is the optional Database Search configured for the job?
        if (dbSearchID != null && !dbSearchID.trim().isEmpty()) {

            // Initialize cancel DB Search flag
            ctx.setCancelDBSearch(Boolean.FALSE);

            // If script ID is assigned, fire preDatabaseSearch in the ImportManagerSession Bean
            if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {

                // Runs preDatabaseSearch; its script can set the separate cancelDBSearch flag,
                // which ends the lookup without touching the document.
                try {

                    // Publish the preDatabaseSearch event
                    CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "preDatabaseSearch", ctx);

                } catch (ScriptException e) {

                    throw new CaptureException(e);

                } catch (NoSuchMethodException e) {

                    // Cannot find function
                    ctx.getLogger().finest(e.getMessage());

                } finally {

                    ctx.getLogger().finest("preDatabaseSearch");

                }

                // Stop if the script cancelled the database search
                if (ctx.getCancelDBSearch()) {

                    ctx.getLogger().finest("[" + job.getJobName() + "] Datbase search cancelled by script");
                    return;

                }
                // Ok to proceed
            }

            // The document's index map, keyed by index definition ID. It supplies the search text
            // and is updated with the result values below.
            Map<String, IndexValue> indexes = doc.getIndexMap();
            String searchText = "";

            // Need to filter search text with the field ID
            IndexValue searchValue = indexes.get(fieldID);
            // A missing index or an empty value searches with an empty string.
            if (searchValue != null && !searchValue.getFieldValue().isEmpty()) {
                searchText = searchValue.getFieldValue();
            }

            DBSearchResults results = null;

            try {

                // Perform the search and get the results class
                // Note: there is no Batch Name Lookup, so this is hard-coded as "false"
                //
                results = dbms.execDBSearch(dbSearchID, fieldID, searchText, false, null, null, null, null, null);

            } catch (CaptureException e) {

                // Only a CaptureException caused by SQLSyntaxErrorException is absorbed. The batch
                // is put in error state, the document gets a commit result carrying the SQL
                // message, the document is persisted, and no indexes are set. Any other failure
                // propagates.
                if (e.getCause() != null && e.getCause() instanceof SQLSyntaxErrorException) {

                    // Mark the batch as being in error
                    BatchEntity b = ctx.getBatchLock().getBatch();
                    // Skips the persist when the batch is already in error, e.g. when a second
                    // document of the same batch hits the same faulty lookup.
                    if (b.getState() == null || b.getState() != BatchEntity.BATCH_STATE_ERROR) {
                        b.setState(BatchEntity.BATCH_STATE_ERROR);

                        // Persist any changes
                        try {
                            bms.persistBatch(ctx.getBatchLock().getId(), b);
                        } catch (BatchLockException f) {
                            throw new CaptureException(f);
                        }
                    }

                    DocumentCommitResultEntity result = new DocumentCommitResultEntity();
                    // Each failure gets its own random result ID, so repeated failures on one
                    // document add separate entries.
                    result.setResultID(UUID.randomUUID().toString());
                    result.setDocumentEntity(doc);
                    result.setMessage("Database lookup failed: " + e.getCause().getMessage());

                    if (doc.getCommitResults() == null) {
                        // Created on first use so the first failure on a document has a list to
                        // add to.
                        doc.setCommitResults(new ArrayList<>());
                    }

                    doc.getCommitResults().add(result);

                    bms.persistDocument(ctx.getBatchLock().getId(), doc);
                    return;

                } else {

                    // Throw
                    throw e;

                }

            }

            /*
             * Do not process results if multiple rows are returned
             * and searchResultOption is set to "1"
             */
            if (results != null
                    && (results.getResultsList().size() <= 1
                    || job.getSearchResultOption() != 1)) {

                // Store the DB Search Results in the ImportProcessorContext so they can be consumed
                ctx.setDBSearchResults(results);

                // Reached with at most one row, or with any option other than 1. Example: three
                // rows with option 1 skip the mapping entirely; three rows with option 2 map the
                // first row only.
                try {

                    // If script ID is assigned, fire processDatabaseSearchResults in the ImportManagerSession Bean
                    if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {

                        try {

                            // Publish the processDatabaseSearchResults event
                            CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "processDatabaseSearchResults", ctx);

                        } catch (ScriptException e) {

                            throw new CaptureException(e);

                        } catch (NoSuchMethodException e) {

                            // Cannot find function
                            ctx.getLogger().finest(e.getMessage());

                        } finally {

                            ctx.getLogger().finest("processDatabaseSearchResults");

                        }

                    }

                    // Process the result row, looking for fields that map to indexes

                    // Nothing to do without rows
                    if (results == null || results.getResultsList() == null || results.getResultsList().size() == 0) {
                        // The results stay readable by the script above, and the finally block
                        // still clears them from the context on this early return.
                        return;
                    }

                    // Only the first row is used
                    DBSearchResultRow row = results.getResultsList().get(0);
                    // Field infos and row values are matched by position: field i's
                    // captureIndexDefID receives row value i. Example: fields [A, B] with the row
                    // ["x", "y"] set A to "x" and B to "y".
                    for (int count = 0; count < results.getFieldInfoList().size(); count++) {
                        DBSearchFieldInfo fieldInfo = results.getFieldInfoList().get(count);
                        String indexID = fieldInfo.getCaptureIndexDefID();
                        String fieldValue = row.getResults().get(count);

                        // Search for an existing index ID match in the document
                        IndexValue idxVal = indexes.get(indexID);

                        // Set index value
                        if (idxVal == null) {
                            // A field without a matching index on the document gets a new
                            // IndexValue, added to both the index list and the map so that later
                            // fields and the persist in createDocument see it.
                            idxVal = new IndexValue(fieldInfo.getCaptureIndexDefID(), fieldValue, fieldValue);
                            doc.getIndexes().add(idxVal);
                            indexes.put(fieldInfo.getCaptureIndexDefID(), idxVal);
                        }
                        String oldFieldValue = idxVal.getFieldValue();
                        // Field and display values both take the raw result, replacing any earlier
                        // value of that index.
                        idxVal.setFieldValue(fieldValue);
                        idxVal.setDisplayValue(fieldValue);

                    }

                } finally {
                    // Remove the DB search results from the context
                    ctx.setDBSearchResults(null);
                }

            }

        }

    }

    /**
     * Internal method to perform the actual token update operation.
     *
     * @param ctx
     * @throws CaptureException
     */
    private void internalUpdateHAToken(ImportProcessorContext ctx) throws CaptureException {
        // No transaction is begun here, so callers must have one open, as updateHAToken,
        // importFile and releaseBatch do. A null context token ends as a CaptureException wrapping
        // the resulting NullPointerException.
        try {
            ImportHATokenEntity token = ctx.getImportHATokenEntity();
            token.setDateModifed(new Date());
            ctx.getLogger().fine("Updating token: " + token.getTokenID());
            // Writes the new modified date that isExpiredHAToken and checkForOrphanedTokens
            // measure age from.
            em.merge(token);
            ctx.getLogger().fine("Updated token: " + token.getTokenID());
        } catch (Exception ex) {
            throw new CaptureException(ex);
        }
    }

    /**
     * Delete the Import HA Token and any Capture Import Items associated with the specified token.
     *
     * @param tokenID String
     *
     * @throws CaptureException
     */
    @Override
    public void deleteImportHAToken(String tokenID) throws CaptureException {

        // The token to delete
        ImportHATokenEntity token;

              // Flag to help figure out whether the workspace is associated with the token
              boolean found = false;

        try {

            // Fetch the token
            token = loadImportHAToken(tokenID);

            // Retrieve the Capture workspace entity from the token's entity
            CaptureWorkspaceEntity tokenWS = token.getWorkspace();

            // Fetch all the workspaces from the database
            List<CaptureWorkspaceEntity> workspaceEntities = wms.loadWorkspaces();

            // Loop through the workspaces and see if the user
            // is authorized to use the workspace
            for (CaptureWorkspaceEntity workspace : workspaceEntities) {

                // The token may be deleted only if its workspace ID appears among the workspaces
                // that wms.loadWorkspaces() returns; otherwise the call is refused before any
                // transaction starts.
                if (workspace.getWorkspaceID().equals(tokenWS.getWorkspaceID())) {
                    found = true;
                }

            }

                        // If the user is not authorized to do this, we're going to throw an exception
                        if (!found) {
                            throw new CaptureException("User does not have permissions to this token's workspace.");
                         }

            // Delete token entries from tables
            sessionContext.getUserTransaction().begin();
            // Uses the same two-step deletion as deleteHAToken: the item rows by the bulk query
            // first, then the merged token.
            token = em.merge(token);
            Query qry = em.createNamedQuery("ImportHATokenItemEntity.deleteItemsForToken");
            qry.setParameter(1, token.getTokenID());
            qry.executeUpdate();
            em.remove(token);
            sessionContext.getUserTransaction().commit();

        } catch (Exception ex) {

            // Rollback
            try {

                if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                    sessionContext.getUserTransaction().rollback();
                }

            } catch (Exception e) {

                throw new CaptureException(e);

            }

            if (ex instanceof CaptureException) {
                throw (CaptureException) ex;
            } else {
                throw new CaptureException(ex);
            }

        }

    }

    /**
     * Call this to determine if the ModifiedDate property of the ImportHAToken<br>
     * given by the tokenID parameter has expired.
     *
     * @param tokenID String
     * @return boolean
     * @throws CaptureException
     */
    @Override
    public boolean hasImportHATokenExpired(String tokenID) throws CaptureException {
        // A missing token throws from loadImportHAToken instead of counting as expired, and an
        // expired token is taken over by this host through isExpiredHAToken.
        ImportHATokenEntity token = loadImportHAToken(tokenID);

        return isExpiredHAToken(token);
    }

    /**
     * Load the ImportHATokenEntity specified by tokenID
     *
     * @param tokenID String ID of token
     * @return ImportHATokenEntity
     * @throws CaptureException
     */
    @Override
    public ImportHATokenEntity loadImportHAToken(String tokenID) throws CaptureException {
        // Throws for a missing ID, whereas getImportHAToken returns null in the same case.
        ImportHATokenEntity token = em.find(ImportHATokenEntity.class, tokenID);
        if (token == null) {
            throw new CaptureException("Import HA token with id " + tokenID + " does not exist");
        }
        return token;
    }

    /**
     * Retrieve a token
     *
     * @param tokenID String
     * @return a token or null if not found
     * @throws CaptureException
     */
    @Override
    public ImportHATokenEntity getImportHAToken(String tokenID) throws CaptureException {
        // No existence check: callers get null for an unknown ID and must handle it.
        ImportHATokenEntity token = em.find(ImportHATokenEntity.class, tokenID);

        return token;
    }

    /**
     * Remove all import tokens that have expired and are considered "orphaned"
     *
     * @throws CaptureException
     */
    @Override
    public void checkForOrphanedTokens() throws CaptureException{
        ImportHATokenEntity token;
            // Walks every token in token ID order and measures each token's age in seconds from
            // its last modified date.
            List<ImportHATokenEntity> impTokens = loadImportHATokens();
            for(Iterator<ImportHATokenEntity> it = impTokens.iterator(); it.hasNext(); ){
                token = it.next();
                Calendar current = java.util.Calendar.getInstance();
                Calendar future = java.util.Calendar.getInstance();
                future.setTimeInMillis(token.getDateModifed().getTime());

                // Read again for each token, so a changed setting takes effect during the scan.
                // Example: a setting of 3600 removes tokens untouched for over an hour, while the
                // default 86400 needs a full day.
                String param = sms.getSetting("oracle.odc.orphaned_import_token_check_interval");
                if (param != null && param.length() > 0) {
                    orphanTokenMaxAge = Integer.parseInt(param);
                }

                future.add(Calendar.SECOND, orphanTokenMaxAge);
                if(current.after(future)){
                    try {
                        // Each orphan is deleted in its own transaction, items first and then the
                        // token. A failed deletion is rolled back and the scan continues; only a
                        // failed rollback stops it.
                        sessionContext.getUserTransaction().begin();
                        token = em.merge(token);
                        Query qry = em.createNamedQuery("ImportHATokenItemEntity.deleteItemsForToken");
                        qry.setParameter(1, token.getTokenID());
                        qry.executeUpdate();
                        em.remove(token);

                        sessionContext.getUserTransaction().commit();
                    } catch (Exception ex) {
                        try {
                            if (sessionContext.getUserTransaction().getStatus() != STATUS_NO_TRANSACTION) {
                                sessionContext.getUserTransaction().rollback();
                            }
                        } catch (Exception e) {
                            throw new CaptureException(e);
                        }
                    }
                }
            }
    }

    private List<ImportHATokenEntity> loadImportHATokens() throws CaptureException{
            try{
                // JPQL over all tokens, sorted by token ID. Any failure is replaced by a
                // CaptureException carrying the CAPTURE-10152 message, without the original
                // exception attached.
                Query qry = em.createQuery("SELECT c FROM ImportHATokenEntity c ORDER BY c.tokenID");
                return qry.getResultList();
            }catch(Throwable t){
                throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10152"));
            }
    }


}
