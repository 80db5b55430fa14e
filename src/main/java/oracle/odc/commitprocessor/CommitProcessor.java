/*
 * Commits a locked batch to its target systems, one commit profile at a time. processBatch loads
 * the batch's documents and the workspace's active commit profiles and extracts the batch items to
 * a directory. For each profile it looks up and checks the commit and export drivers. It then
 * walks the documents: it filters by type, skips held or already committed ones, checks required
 * index values and attachment types, exports or copies the document and its attachments, and hands
 * them to the commit driver, with optional script hooks around each stage. A single
 * CommitEventObject carries the batch, profile, current document and file names between drivers
 * and scripts. Outcomes are kept as per-profile commit results; afterwards fully committed
 * documents are pruned from the batch, or the whole batch is deleted.
 */
package oracle.odc.commitprocessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;

import javax.ejb.EJBException;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.applicationlifecyclelistener.CaptureApplicationLifecycleListener;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.batchprocessor.BatchProcessingResult;
import oracle.odc.batchprocessor.BatchProcessorContext;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.commit.CommitDriver;
import oracle.odc.commit.CommitEventObject;
import oracle.odc.commit.TextFileCommitConfiguration;
import oracle.odc.commit.cs.ContentCommitConfiguration;
import oracle.odc.commit.docs.DocsCommitConfiguration;
import oracle.odc.commit.ipm.IPMCommitConfiguration;
import oracle.odc.data.IndexValue;
import oracle.odc.docconverter.Job;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;
import oracle.odc.export.ExportDriver;
import oracle.odc.export.PDFImageOnly;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.odc.scriptmanager.ScriptableComponent;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.BlobManager;
import oracle.odc.util.FileEx;
import oracle.odc.util.ImageUtil;
import oracle.odc.util.logger.BatchProcessorLogger;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

/**
 * The only instance fields are the session handles, logger and script engine set by initialize.
 * Flags, counters and the commit event for a batch live in processBatch locals.
 */
public class CommitProcessor implements DCBatchProcessor, ScriptableComponent, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String DMSBASE = "/DC";
    private static final String DMS_KEY_BASE = DMSBASE+"/Core/KeyMetrics";

    //each event in this metrics will have one extra dimension for the profile name
    private static final String DMS_COMMITPROCESSOR_BASE = DMSBASE+"/CommitProcessor/";

    private static final String DC_KEY_METRICS = "DC_KeyMetrics";
    private static final String PROCESSOR_NAME = "Commit Processor";
    public static final String PRODUCT_ID = "COMMITPROCESSOR"; // NOI18N

    /**
     * Error numbers carried by CommitException. COMMIT_ERROR leaves the document for a later run
     * and, if documents remain, makes processBatch throw an EJBException at the end.
     * COMMIT_NORETRY_ERROR instead puts the batch into BatchEntity.BATCH_STATE_ERROR and does not
     * raise that exception.
     */
    public static final Integer COMMIT_ERROR = 1000;
    public static final Integer COMMIT_NORETRY_ERROR = 1001;

    /**
     * Activity codes passed to bms.auditActivity: the start and end of each profile's run, and
     * each committed document.
     */
    private static final int ACTION_START_PROCESSING = 2001;
    private static final int ACTION_END_PROCESSING = 2002;
    private static final int ACTION_DOCUMENT_COMMITTED = 2003;

    /**
     * The bundles are loaded once per class: message patterns looked up by CAPTURE keys, labels
     * for the DMS metrics, and this processor's log texts. A bundle that cannot be found fails
     * class initialization.
     */
    private static final ResourceBundle DIAGNOSTIC_MESSAGES = ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");
    private static final ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    private static final ResourceBundle commitProcessorBundle = ResourceBundle.
                                                                    getBundle("oracle.odc.commitprocessor.CommitProcessorBundle");

   /**
    * Fully qualified class names of the built-in commit drivers. Profile commit driver IDs are
    * compared with these to choose which configuration class deserializes the profile's config
    * data. getCommitDriverbyID also matches drivers by class name.
    */
   private static final String DRIVER_CLASS_TEXT = "oracle.odc.commit.TextFileCommitDriver";
   private static final String DRIVER_CLASS_CS = "oracle.odc.commit.cs.ContentCommitDriver";
   private static final String DRIVER_CLASS_IPM = "oracle.odc.commit.ipm.IPMCommitDriver";
   private static final String DRIVER_CLASS_DOCS = "oracle.odc.commit.docs.DocsCommitDriver";

    public String getProcessorName()
    {
        return PROCESSOR_NAME;
    }

    /**
     * As a scriptable component (the admin console's scripts), its scripts are kept under PRODUCT_ID;
     * the commit profiles choose among them.
     */
    public String getProductID()
    {
        return PRODUCT_ID;
    }

    public String getComponentName()
    {
        return commitProcessorBundle.getString("COMPONENT_NAME");
    }

    // SessionBeans arent serializable hence transient
    private transient BatchProcessorLogger logger;
    private transient SystemManagerSession sms;
    private transient WorkspaceManagerSession wms;
    private transient BatchManagerSession bms;
    private transient PickListManagerSession pms;
    private transient ScriptManagerSession scriptms;
    private transient ScriptEngine scriptEngine;
    /** The script whose functions scriptEngine holds; null when it holds none. */
    private transient String engineScriptId;

    /**
     * Must run before processBatch. It copies the session handles and logger out of the context
     * and creates a script engine, which loadScript replaces when another script is evaluated into
     * it. After deserialization these transient fields are null until initialize
     * runs again.
     */
    @Override
    public void initialize(BatchProcessorContext ctx)
    {
        sms = ctx.getSystemManager();
        wms = ctx.getWorkspaceManager();
        bms = ctx.getBatchManager();
        pms = ctx.getPickListManager();
        scriptms = ctx.getScriptms();
        this.logger = ctx.getLogger();
        scriptEngine = CaptureScriptEngines.newScriptEngine();
    }

    /**
     * Fetches the script entity by ID, reads its stored object through BlobManager into a string
     * and evaluates it in the engine of that script (a fresh one when the engine held another
     * script), so state a script keeps between its hooks stays. Script errors and lookup failures
     * are only logged at SEVERE and leave the engine empty, so the hook the caller invokes is not
     * found. A null or empty ID does nothing.
     */
    private void loadScript(String scriptId)
    {
        try
        {
            if(scriptId != null && !scriptId.isEmpty()) {
                if (!scriptId.equals(engineScriptId)) {
                    scriptEngine = CaptureScriptEngines.newScriptEngine();
                    engineScriptId = scriptId;
                }
                ScriptEntity scriptEntity = scriptms.loadScriptByID(scriptId);
                String scriptSource = new BlobManager().retriableStreamToString(scriptEntity.getScriptObjectEntity().getObjectID());
                CaptureScriptEngines.eval(scriptEngine, scriptSource);
            }
        } catch (ScriptException se) {
            scriptEngine = CaptureScriptEngines.newScriptEngine();
            engineScriptId = null;
            logger.log(Level.SEVERE, se.getMessage(), se);
        } catch(CaptureException e) {
            scriptEngine = CaptureScriptEngines.newScriptEngine();
            engineScriptId = null;
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Returns true only when the named function ran without throwing. The script is fetched and
     * evaluated again on every call, so each hook runs against the currently stored script. A
     * missing function is logged at FINEST only, since a script need not define every hook. A
     * script runtime error is logged at SEVERE and also yields false, so callers never see script
     * exceptions. The finally log entry is written on every path that gets past the null checks.
     */
    private boolean invokeScriptMethod(String scriptId, String methodName, CommitEventObject commitEvent)
    {
        if (scriptId == null || scriptId.isEmpty() || methodName == null || methodName.isEmpty()) {
            return false;
        }
        loadScript(scriptId);
        logger.log(Level.FINE, commitProcessorBundle.getString("SCRIPT_INVOKING_MEHTOD"), new Object[]{methodName});

        try {
            CaptureScriptEngines.invokeFunction(scriptEngine, methodName, commitEvent);
            return true;
        } catch (ScriptException e) {
            // the script failed while running, log the error
            logger.log(Level.SEVERE, e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            logger.log(Level.FINEST, commitProcessorBundle.getString("SCRIPT_NOSUCHMETHOD"), new Object[]{methodName, e});
        } finally {
            logger.log(Level.FINE, commitProcessorBundle.getString("SCRIPT_METHODCALLED"), new Object[]{methodName});
        }
        return false;
    }

    /**
     * Returns null when pruneBatch deleted the whole batch, a BatchProcessingResult(null, null)
     * after a normal run, and a default-constructed result on the two early returns.
     * terminateCommit stops all remaining profiles, batchErrorOccurred records a retryable failure
     * and noRetryErrorOccurred a non-retryable one. docsCommitted counts successful commits across
     * all profiles of this call.
     */
    @Override
    public BatchProcessingResult processBatch(BatchLockEntity ble) throws CaptureException
    {
        BatchProcessingResult processingResult = new BatchProcessingResult();
        Boolean configComplete = Boolean.FALSE;
        Boolean terminateCommit = Boolean.FALSE;
        boolean batchErrorOccurred = false;  //indicates if a retryable error occurred during processing a batch
        boolean noRetryErrorOccurred = false;  //indicates if a non-retryable error occurred (like missing workspace resources)
        Noun metrics = Noun.create(DMS_KEY_BASE, DC_KEY_METRICS);
        Event committedBatchesKeyMetric = Event.create(metrics, "totalCommittedBatches", DMS_LITERALS.getString("KEY_TOTAL_COMMITTED_BATCHES"));
        committedBatchesKeyMetric.deriveMetric(511);
        // Fires at the start of every call, before any document is checked, so a batch is counted
        // even when nothing ends up committed.
        committedBatchesKeyMetric.occurred();
        //get batch object from the Batch Lock entity
        BatchEntity batch = ble.getBatch();
        // Declared outside the try so that the finally block can pass them to pruneBatch.
        List<DocumentEntity> documents = null;
        List<CommitProfileEntity> commitProfiles = null;
        int docsCommitted = 0;

        try
        {
            logger.log(Level.FINE, "Start of batch commit");
            // Both driver lists are loaded once per call; each profile then picks its drivers from
            // them by class name.
            List<CommitDriver> commitDrivers = sms.loadCommitDrivers();
            List<ExportDriver> exportDrivers = sms.loadExportDrivers();
            documents = bms.loadDocuments(batch.getId());
            // A null or empty document list skips all work and returns the default result from the
            // else branch. No directory is extracted then, but finally still asks bms to purge the
            // batch's extracted files.
            if( documents != null && documents.size() > 0 )
            {
                commitProfiles = wms.loadCommitProfiles(batch.getWorkspace().getWorkspaceID());
                if(commitProfiles == null || commitProfiles.size() == 0)
                {
                    logger.log(Level.FINE, "No commit profiles configured exiting commit.");
                    // the value is taken before the cleanup in finally reassigns processingResult
                    return processingResult;
                }
                else
                {
                    // setup the batch directory for export and commit
                    File extractPath = bms.extractBatchItemsToDirectory(batch.getId());
                    logger.log(Level.FINE, "Batch extracted to " + extractPath.getCanonicalPath());
                    // setup the commit event, set information that does not change here
                    CommitEventObject commitEvent = new CommitEventObject(this,  wms, bms, logger, extractPath, batch);
                    // The date is set once, so every document of every profile in this call
                    // reports the same commit timestamp.
                    commitEvent.setDateCommitted(new Date());
                    commitEvent.setPicklistManager(pms);
                    CommitException configException = null;

                    // Profiles run in the order loadCommitProfiles returns them. Inactive profiles
                    // get no audit entries and no metrics.
                    for(CommitProfileEntity cpe : commitProfiles)
                    {
                        if(!cpe.getActive())
                            continue;
                        logger.log(Level.FINE, "Processing commit profile " + cpe.getProfileName());
                        bms.auditActivity(ble, ACTION_START_PROCESSING, 0, 0, cpe.getProfileID(), cpe.getProfileName(), "", "", "");

                        // Each profile gets its own DMS noun, named from the workspace and profile
                        // names under DMS_COMMITPROCESSOR_BASE, so its counters and commit-time
                        // phase are tracked separately. For example, workspace Sales with profile
                        // Main gives /DC/CommitProcessor/Sales_Main.
                        Noun commitProfileBase = Noun.create(DMS_COMMITPROCESSOR_BASE+cpe.getWorkspaceEntity().getWorkspaceName()+"_"+cpe.getProfileName(),
                            "DC_CommitProcessor");
                        Event documentsCommitted = Event.create(commitProfileBase,
                                                                "totalCommitted",
                                                                DMS_LITERALS.getString("TOTAL_COMMITTED_EVENT"));

                        Event commitExceptions = Event.create(commitProfileBase,
                                                              "totalExcptns",
                                                              DMS_LITERALS.getString("TOTAL_COMMIT_EXCEPTIONS_EVENT"));

                        Event commitsCancelled = Event.create(commitProfileBase,
                                                              "totalCancelled",
                                                              DMS_LITERALS.getString("TOTAL_COMMITS_CANCELLED_EVENT"));
                        PhaseEvent documentCommitPhase = PhaseEvent.create(commitProfileBase,
                                                                           "commitTime",
                                                                           DMS_LITERALS.getString("TOTAL_COMMIT_TIME_PHASE"));
                        documentCommitPhase.deriveMetric(511);
                        // The shared event is pointed at this profile before any check, so
                        // drivers, scripts and sendEmailAlert, which reads the profile from the
                        // event, all see the current profile.
                        commitEvent.setCommitProfile(cpe);
                        Boolean abortCurrentProfile = Boolean.FALSE;  //Set true if some exception condition warrants aborting the current commit profile

                        // validate commit profile configuration
                        if(cpe.getCommitDriverID() == null || cpe.getCommitDriverID().trim().isEmpty())
                        {
                            // A CommitException thrown from these configuration checks is outside
                            // the per-document try. It leaves the profile loop and reaches the
                            // outer catch blocks, so the whole batch stops, not only this profile,
                            // while finally still purges and releases or prunes. batchLevelError
                            // records the message on the first document before the throw.
                            logger.log(Level.FINE, "Exiting commit, no commit driver specified in commit profile");
                            abortCurrentProfile = Boolean.TRUE;
                            String message  = DIAGNOSTIC_MESSAGES.getString("CAPTURE-10134");
                            message = MessageFormat.format(message, cpe.getProfileName());
                            batchLevelError(ble.getId(),batch, cpe, message);
                            throw new CommitException(COMMIT_NORETRY_ERROR,message);
                        }
                        if(cpe.getExportDriverID() == null || cpe.getExportDriverID().trim().isEmpty())
                        {
                            logger.log(Level.FINE, "Exiting commit, no export driver specified in commit profile");
                            abortCurrentProfile = Boolean.TRUE;
                            String message = DIAGNOSTIC_MESSAGES.getString("CAPTURE-10135");
                            message = MessageFormat.format(message, cpe.getProfileName());
                            batchLevelError(ble.getId(), batch, cpe, message);
                            throw new CommitException(COMMIT_NORETRY_ERROR,message);
                        }
                        if(cpe.getAttachExportDriverID() == null || cpe.getAttachExportDriverID().trim().isEmpty())
                        {
                            // default the attachment export driver to the document export driver
                            cpe.setAttachExportDriverID(cpe.getExportDriverID());
                        }

                    // init drivers
                    CommitDriver commitDriver = getCommitDriverbyID(commitDrivers,cpe.getCommitDriverID());
                    // Drivers are matched by the class name of the loaded instances. A profile
                    // naming a class that sms did not load stops the batch in the same way as the
                    // empty-ID checks above.
                    if(commitDriver == null)
                    {
                        logger.log(Level.FINE, "Exiting commit, the specified commit driver could not be found");
                        abortCurrentProfile = Boolean.TRUE;
                        String message = DIAGNOSTIC_MESSAGES.getString("CAPTURE-10136");
                        message = MessageFormat.format(message, cpe.getProfileName());
                        batchLevelError(ble.getId(), batch, cpe, message);
                        throw new CommitException(COMMIT_NORETRY_ERROR,message);
                    }
                    ExportDriver exportDriver = getExportDriverbyID(exportDrivers,cpe.getExportDriverID());
                    ExportDriver attachmentExportDriver = getExportDriverbyID(exportDrivers,cpe.getAttachExportDriverID());
                    // The attachment driver is looked up separately. When the profile gave no
                    // attachment driver, it resolves to the same instance as exportDriver, because
                    // the lookup returns the first match for the same ID.
                    if(exportDriver == null || attachmentExportDriver == null)
                    {
                        logger.log(Level.FINE, "Exiting commit, the specified export driver could not be found");
                        abortCurrentProfile = Boolean.TRUE;
                        String message = DIAGNOSTIC_MESSAGES.getString("CAPTURE-10137");
                        message = MessageFormat.format(message, cpe.getProfileName());
                        batchLevelError(ble.getId(), batch, cpe,message);
                        throw new CommitException(COMMIT_NORETRY_ERROR,message);
                    }
                    // A driver that reports a feature name is usable only if sms says that feature
                    // is supported; a null feature name means no restriction.
                    if((exportDriver.getFeatureName() != null && !sms.isFeatureSupported(exportDriver.getFeatureName()))||
                        (attachmentExportDriver.getFeatureName() != null && !sms.isFeatureSupported(attachmentExportDriver.getFeatureName())) )
                    {
                        logger.log(Level.FINE, "Exiting commit, the specified export driver feature is not supported on this platform");
                        abortCurrentProfile = Boolean.TRUE;
                        String message = DIAGNOSTIC_MESSAGES.getString("CAPTURE-10147");
                        message = MessageFormat.format(message, cpe.getProfileName());
                        batchLevelError(ble.getId(), batch, cpe ,message);
                        throw new CommitException(COMMIT_NORETRY_ERROR,message);
                    }

                        // driver config complete indicates that all the configuration data has been validated
                        // and that the drivers are initialized and ready for processing

                        configComplete = Boolean.FALSE;
                        DocumentEntity document;

                        // def stands for the default document type with ID "0". A profile whose
                        // type list contains it accepts documents of every type. contains compares
                        // with equals, so def matches a list entry only as
                        // DocumentTypeEntity.equals decides.
                        DocumentTypeEntity def = new DocumentTypeEntity();
                        def.setDocTypeID("0");

                        // The label lets a preCommit cancel leave this document loop directly. A
                        // raw Iterator is used, hence the cast below.
                        documentCommit:
                        for(Iterator i=documents.iterator(); i.hasNext();)
                        {
                            document = (DocumentEntity)i.next();
                            logger.log(Level.FINE, "Processing document titled " +
                                document.getDocumentTitle() +
                                " id=" +
                                document.getDocumentID()  );

                            // if this commit profile should not commit the current document type, skip it.
                            commitEvent.getAttachmentFileNames().clear();
                            // The event is reused across documents and profiles, so the previous
                            // document's attachment names and cancel flag are reset before
                            // anything reads them.
                            commitEvent.setCancel(false);
                            // The document is skipped when the profile lists types, the document's
                            // type is not among them, and the default type is not listed either. A
                            // null or empty list means every type. Skipped documents get no pages,
                            // attachments or commit results loaded for this profile.
                            if(cpe.getDocumentTypes() != null &&
                               cpe.getDocumentTypes().size() > 0 &&
                               !cpe.getDocumentTypes().contains(document.getDocumentType()) &&
                                 !cpe.getDocumentTypes().contains(def))
                            {
                                logger.log(Level.FINE, "Skipping document due to the document type restriction specified in the commit profile.");
                                continue;
                            }

                            // Pages and attachments are loaded again for each profile and set on
                            // the entity, and drivers read them from the document. The attachment
                            // order here fixes the order of the attachment file names built
                            // further down.
                            List<DocumentPageEntity> pages = bms.loadDocumentPages(document.getDocumentID());
                            document.setDocumentPages(pages);
                            List<DocumentEntity> attachments = bms.loadDocumentAttachments(document.getDocumentID());
                            document.setAttachments(attachments);
                            // Must come before both commit result lookups below, which read
                            // document.getCommitResults().
                            loadCommitResults(document);

                            // used to track any exception that may occur while committing the document
                            // so that we can handle the error outside of this block.
                            CommitException commitException = null;
                            // If this profile has no result yet, one is created and appended to
                            // the document's results, so dcre is never null.
                            DocumentCommitResultEntity dcre = findCommitResultForProfile(document, cpe,document.getCommitResults());

                            // A document counts as done only when it and every one of its
                            // attachments carry a successful result for this profile. For example,
                            // a document committed earlier whose attachment has no result is
                            // processed again.
                            if (isDocSuccessfullyCommitted(cpe,document))
                            {
                                logger.log(Level.FINE, "Document skipped because it has already been successfully committed by this profile");
                                continue;
                            }

                            // Zero means the commit-time phase never started. finally stops the
                            // phase only once a token was taken.
                            long token = 0;
                            // commit the current document
                            {
                                try
                                {
                                    // continue inside the try still runs finally, but it skips the
                                    // error handling and persistence below. Held documents are
                                    // left unchanged and no attempt is counted for them.
                                    if(document.getDocumentState() != null &&
                                        document.getDocumentState() == DocumentEntity.DOCUMENT_HOLD)
                                    {
                                        logger.log(Level.FINE, "Document skipped because it's status is set to hold documentid=" + document.getDocumentID() );
                                        continue;
                                    }

                                    // Checked before the attempt count is raised. Later steps read
                                    // pages.get(0), which this check guarantees to exist.
                                    if(document.getDocumentPages() == null || document.getDocumentPages().size() == 0)
                                    {
                                        logger.log(Level.FINE, "The document contains no pages.  The batch will be put in an error state.");
                                        throw new CommitException(COMMIT_NORETRY_ERROR, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10146"));
                                    }
                                    // set attempt count for this document commit
                                    dcre.setAttempts(dcre.getAttempts()+1);

                                    // ensure that the document contains values for all the required index fields
                                    StringBuffer emptyRequired = new StringBuffer();
                                    // emptyRequired collects every required field name that is
                                    // missing or blank, comma separated, and fills the message
                                    // pattern. The check runs before any driver is touched, so an
                                    // unindexed document fails without being exported.
                                    if (!isDocumentIndexed(document, emptyRequired)) {
                                        logger.log(Level.FINE, "Failed to process document. One or more required fields do not have index values.");
                                        String msg = MessageFormat.format(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10139"), emptyRequired.toString());
                                        throw new CommitException(COMMIT_NORETRY_ERROR, msg);
                                    }
                                    // ensure that all document attachment types marked as required are found for the document
                                    StringBuffer missingRequired = new StringBuffer();
                                    // Same pattern for attachment types: the names of missing
                                    // required types are joined into missingRequired for the
                                    // message.
                                    if (!allRequiredAttachmentTypesFound(document, missingRequired)) {
                                        logger.log(Level.FINE, "Failed to process document. One or more required attachment types were not found.");
                                        String msg = MessageFormat.format(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10154"), missingRequired.toString());
                                        throw new CommitException(COMMIT_NORETRY_ERROR, msg);
                                    }
                                    // configComplete is reset for each profile. Driver validation,
                                    // driver state setup, beginCommit and the preCommit hook
                                    // therefore run once per profile, on the first document that
                                    // passes the hold, page, index and attachment checks.
                                    if(! configComplete)
                                    {
                                        // validate the export driver configuration
                                        if( exportDriver == null || attachmentExportDriver == null || (exportDriver == null && attachmentExportDriver == null ))
                                        {
                                            if (configException == null) {
                                                logger.log(Level.FINE, "Error validating export driver configuration");
                                                throw new CommitException(COMMIT_NORETRY_ERROR,  DIAGNOSTIC_MESSAGES.getString("CAPTURE-10125"));
                                            }
                                        }
                                        // Export configuration is validated with the profile's
                                        // document and attachment export data before the commit
                                        // driver validates its own config. Any failure here throws
                                        // out of the try and is handled as an error for this
                                        // document. configComplete stays false, so the next
                                        // document repeats the whole setup.
                                        exportDriver.validateDriverConfig(cpe.getDocExportData());
                                        attachmentExportDriver.validateDriverConfig(cpe.getAttachExportData());
                                        if(commitDriver == null)
                                        {
                                            logger.log(Level.FINE, "Error validating commit driver configuration");;
                                            throw new CommitException(COMMIT_NORETRY_ERROR,  DIAGNOSTIC_MESSAGES.getString("CAPTURE-10124"));
                                        }

                                        // validate the commit driver configuration
                                        commitDriver.validateDriverConfig(cpe.getConfigData(), commitEvent);

                                        // sets the driver information for use in commit event
                                        commitEvent.setExportDriverInformation(exportDriver.getDriverInformation());
                                        commitEvent.setAttachExportDriverInfo(attachmentExportDriver.getDriverInformation());

                                        // initialize the driver state variables.
                                        commitDriver.initDriverState(cpe.getConfigData());

                                        // Set before beginCommit. A failure in beginCommit or in
                                        // the preCommit hook is therefore not repeated for later
                                        // documents of this profile.
                                        configComplete = true;
                                        // fire the begin commit event on the driver.
                                        logger.log(Level.FINE, "Invoking begin commit on the commit driver");
                                        commitDriver.beginCommit(commitEvent);

                                        logger.log(Level.FINE, "Invoking preCommit on the Javascript");
                                        // A cancel from preCommit ends this profile's document
                                        // loop, and endCommit and postCommit still run after it.
                                        // break also skips the persistence block below for the
                                        // current document.
                                        callJavascript(cpe, ble, commitEvent, "preCommit");
                                        if(commitEvent.getCancel())
                                        {
                                            logger.log(Level.FINE, "The driver or user script cancelled the preCommit of this document.");
                                            commitsCancelled.occurred();
                                            // stops processing the remaining documents for this profile
                                            break  documentCommit;
                                        }
                                    }

                                        // The phase timer covers file naming, driver and script
                                        // hooks, export and release. Once started, it is stopped
                                        // in finally on every path.
                                        token = documentCommitPhase.start();

                                        //a document with a source format keeps its native source file name.
                                        String sourceFormat = pages.get(0).getBatchItemEntity().getSourceFormat();

                                        // The event is pointed at the document before the file
                                        // name is chosen, so the preReleaseDocument hooks see
                                        // both. Native documents keep the base name of their
                                        // source file; otherwise, for example, item ID B7 with
                                        // driver extension pdf gives B7.pdf.
                                        commitEvent.setDocument(document);
                                        if (sourceFormat != null && !sourceFormat.trim().isEmpty())
                                        {
                                            commitEvent.setDocumentFileName(FileEx.basenameOnly(pages.get(0).getBatchItemEntity().getSourceFileName()));
                                        }
                                        else
                                        {
                                            commitEvent.setDocumentFileName(pages.get(0).getBatchItemEntity().getItemID()+"."+exportDriver.getDriverInformation().getDocumentFileExtension());
                                        }

                                        //set the file names for attachments
                                        //attachments with a source format use their original file name with a counter appended.
                                        int count =0;
                                        // count starts at 1 and follows the order of attachments.
                                        // Example: base name scan.tif as the second attachment
                                        // gives <working dir>/scan_2.tif. A name with no dot, or
                                        // with the dot first as in .cfg, keeps the whole name and
                                        // gets no extension, giving .cfg_1. A name ending in a
                                        // dot, such as file., gives file_1.
                                        for(DocumentEntity attachment : attachments)
                                        {
                                            // Assumes each attachment has at least one page. A
                                            // null or empty page list throws here and is caught
                                            // below as a retryable COMMIT_ERROR.
                                            String attachFormat = attachment.getDocumentPages().get(0).getBatchItemEntity().getSourceFormat();
                                            count++;
                                            if( attachFormat != null && !attachFormat.trim().isEmpty() )
                                            {
                                                String tempName = FileEx.basenameOnly(attachment.getDocumentPages().get(0).getBatchItemEntity().getSourceFileName());
                                                int pos = tempName.lastIndexOf(".");
                                                String nameOnly = pos>0 ? tempName.substring(0, pos) : tempName;
                                                String ext = (pos>0) && pos < tempName.length()-1 ? tempName.substring(pos+1) : "";
                                                commitEvent.getAttachmentFileNames().add(commitEvent.getWorkingDirectory().getCanonicalPath()+File.separator+nameOnly+ "_" +count+(ext.isEmpty()?"" : "."+ext));
                                            }
                                            else
                                            {
                                                // Attachments without a source format are named from
                                                // the parent document's first item ID and the
                                                // document export driver's extension, not the
                                                // attachment driver's. For example, item B7,
                                                // extension pdf and the third attachment give
                                                // <working dir>/B7_attachment3.pdf.
                                                commitEvent.getAttachmentFileNames().add(commitEvent.getWorkingDirectory().getCanonicalPath()+File.separator+
                                                    document.getDocumentPages().get(0).getBatchItemEntity().getItemID()+
                                                    "_attachment"+count +
                                                    "." +
                                                    exportDriver.getDriverInformation().getDocumentFileExtension());
                                            }
                                        }

                                        // give the drivers a chance to update the commit event property values.
                                        logger.log(Level.FINE, "Invoking preReleaseDocument on the commit driver");
                                        // The commit driver runs its hook before the script, so a
                                        // script can override values the driver set. Either one
                                        // may set cancel, which is checked only after both have
                                        // run.
                                        commitDriver.preReleaseDocument(commitEvent);

                                        logger.log(Level.FINE, "Invoking preReleaseDocument on the Javascript");
                                       callJavascript(cpe, ble, commitEvent, "preReleaseDocument");
                                        if(commitEvent.getCancel())
                                        {
                                            logger.log(Level.FINE, "The driver or user script cancelled the commit of this document, moving to the next.");
                                            commitsCancelled.occurred();
                                            // continue skips export, release and the persistence
                                            // block below, while finally still stops the phase
                                            // timer.
                                            continue;
                                        }


                                    // native documents are copied, the others are exported
                                    if (sourceFormat != null && !sourceFormat.trim().isEmpty())
                                    {
                                        // Native documents are copied from the extracted item,
                                        // found in the working directory under its item ID, to the
                                        // chosen document file name. A copy failure becomes a
                                        // retryable COMMIT_ERROR.
                                        File workingDir = commitEvent.getWorkingDirectory();
                                        File original;
                                        original = new File(workingDir, document.getDocumentPages().get(0).getBatchItemEntity().getItemID());
                                        File dest = FileEx.resolveInsideDirectory(workingDir, commitEvent.getDocumentFileName());
                                        try
                                        {
                                            copyFile(original, dest);
                                            logger.log(Level.FINE, "Source file copied to " + dest.getCanonicalPath());
                                        }
                                        catch (IOException ex)
                                        {
                                            logger.log(Level.FINE, "Error copying file to " + dest.getCanonicalPath());
                                            throw new CommitException(COMMIT_ERROR, ex.getMessage(), ex);
                                        }
                                    }
                                    else
                                    {
                                        // load any ODC Driver specific data
                                        exportDriver.initDriverState(cpe.getDocExportData());

                                        //we first call preDocumentExport, which lets the export driver do any pre processing for the document.
                                        logger.log(Level.FINE, "Invoking preDocumentExport on the export driver");
                                        // Non-native documents go through the export driver in
                                        // three steps. initDriverState is run again for every
                                        // document, reloading the profile's document export data.
                                        exportDriver.preDocumentExport(commitEvent);

                                        //next call exportDocument, which generates the document (i.e. Transform the document to the required document format)
                                        logger.log(Level.FINE, "Invoking exportDocument on the export driver");

                                        exportDocument( exportDriver, commitEvent );

                                        //finally call postDocumentExport which lets the export driver clean up any resources used in the previous steps.
                                        logger.log(Level.FINE, "Invoking postDocumentExport on the export driver");
                                        exportDriver.postDocumentExport(commitEvent);
                                    }

                                        //export attachments
                                        attachmentExportDriver.initDriverState(cpe.getAttachExportData());
                                        // Attachments are exported after the main document and
                                        // before release, so releaseDocument runs with every
                                        // generated file in place. The attachment driver state is
                                        // set up again for each document.
                                        exportAttachments(commitEvent, attachmentExportDriver);

                                        //call the commit driver which releases the document and any generated files to the target system
                                        logger.log(Level.FINE, "Invoking releaseDocument on the commit driver");
                                        // A failure in releaseDocument or any later hook leaves
                                        // dcre without a successful result, so
                                        // isDocSuccessfullyCommitted keeps returning false for
                                        // this document on later runs.
                                        commitDriver.releaseDocument(commitEvent);

                                        //call postReleaseDocument on driver
                                        logger.log(Level.FINE, "Invoking postReleaseDocument on the commit driver");
                                        commitDriver.postReleaseDocument(commitEvent);

                                       logger.log(Level.FINE, "Invoking postReleaseDocument on the Javascript");
                                        callJavascript(cpe, ble, commitEvent, "postReleaseDocument");

                                        // record the committed document in the batch audit trail
                                        String docType = document.getDocumentType() == null ? "" : document.getDocumentType().getDocTypeName();
                                        bms.auditActivity(ble, ACTION_DOCUMENT_COMMITTED, document.getDocumentPages().size(),
                                                          0, document.getDocumentID(), docType, cpe.getProfileID(), cpe.getProfileName(), "");
                                        //mark the commit result of this document for this profile as successful
                                        dcre.setResult(Boolean.TRUE);

                                        // Success is recorded only after the postReleaseDocument
                                        // script hook returned. docsCommitted is a total over all
                                        // profiles of this call, and finally uses it to decide
                                        // whether to prune.
                                        documentsCommitted.occurred();
                                        docsCommitted++;
                                }
                                // handle exceptions regarding the commit operation
                                catch (CommitException ex)
                                {
                                    commitException = ex;
                                }
                                catch (Throwable ex)
                                {
                                    // Any other failure, including runtime errors from drivers or
                                    // scripts, is wrapped as a retryable COMMIT_ERROR that keeps
                                    // its message and cause.
                                    commitException = new CommitException(COMMIT_ERROR, ex.getMessage(),ex);
                                }
                                finally
                                {
                                    if(token != 0)
                                        documentCommitPhase.stop(token);
                                }

                                // check for exceptions and if one occurs handle it based on the commit profile setting
                                if (commitException != null)
                                {
                                    // The failure is logged, stored as the message of this
                                    // profile's result, and mailed to the profile's failure
                                    // address before the policy is applied. sendEmailAlert throws
                                    // a CaptureException when the driver configuration cannot be
                                    // read, and that exception leaves processBatch from here.
                                    logger.log(Level.WARNING, commitException.getMessage(), commitException);
                                    dcre.setMessage(commitException.getMessage());
                                    sendEmailAlert(commitEvent, document, commitException.getMessage());

                                    // A non-retryable error puts the whole batch into the error
                                    // state, which persistBatch below saves. A retryable error
                                    // only sets the flag that turns into an EJBException at the
                                    // end if documents remain.
                                    if(commitException.getErrorNum().equals(COMMIT_NORETRY_ERROR))
                                    {
                                        noRetryErrorOccurred = true;
                                        batch.setState(BatchEntity.BATCH_STATE_ERROR);
                                    }
                                    else
                                    {
                                        batchErrorOccurred = true;
                                    }
                                    commitExceptions.occurred();
                                    // Policy 1 ends this profile and moves on to the next one.
                                    // Policy 2 also ends every remaining profile. Any other value
                                    // goes on to the next document.
                                    switch (cpe.getErrorHandlingPolicy())
                                    {
                                        case 1:
                                            // stop processing this commit profile
                                            abortCurrentProfile = Boolean.TRUE;
                                            break;
                                        case 2:
                                            // stop processing any other commit profiles
                                            terminateCommit = Boolean.TRUE;
                                            break;
                                        default:
                                            // continue with the next document
                                            break;
                                    }
                                }

                                // persist the batch and document state
                                if( ble != null)
                                {
                                    // Batch and document are written after every attempted
                                    // document, success or failure, so each outcome is stored
                                    // before the next document starts. The event's document fields
                                    // are then cleared.
                                    bms.persistBatch(ble.getId(),batch);
                                    bms.updateDocument(ble.getId(), document);
                                    commitEvent.setDocument(null);
                                    commitEvent.setDocumentFileName(null);
                                    commitException = null;
                                }
                                // Checked after persistence, so the failing document's result is
                                // stored before the loop is left.
                                if(abortCurrentProfile || terminateCommit)
                                {
                                    break;  //break out of document by document commit
                                }
                            }
                        } //end of document by document commit

                        //the document loop has ended, fire the endCommit event on the commit driver.
                        try
                        {
                            // endCommit and the postCommit hook run once per profile whether the
                            // loop finished, was cancelled or was broken by policy, including when
                            // no document reached beginCommit. Their exceptions are logged at FINE
                            // and otherwise ignored.
                            commitDriver.endCommit(commitEvent);

                            logger.log(Level.FINE, "Invoking postCommit on the Javascript");
                            callJavascript(cpe, ble, commitEvent, "postCommit");

                        }
                        catch (Exception ex)
                        {
                            logger.log(Level.FINE, ex.getMessage());
                        }

                        logger.log(Level.FINE, "Completed processing commit profile " + cpe.getProfileName());
                        // The count passed is docsCommitted, the running total across the profiles
                        // processed so far in this call, not only this profile's.
                        bms.auditActivity(ble, ACTION_END_PROCESSING, docsCommitted, 0, cpe.getProfileID(), cpe.getProfileName(), "", "", "");

                        if(terminateCommit)
                        {
                            break;  //break out of commit profile by commit profile
                        }
                    } //end of commit profile by commit profile
                } //end of no profiles
            } //end of if documents in a batch
            else
            {
                // the value is taken before the cleanup in finally reassigns processingResult
                return processingResult;
            }


        }
        catch(BatchLockException e)
        {
            // BatchLockException is wrapped, CaptureException passes through unchanged, and every
            // other exception is wrapped in a CaptureException.
            throw new CaptureException(e);
        }
        catch(CaptureException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new CaptureException(e);
        }
        finally
        {
            try
            {
                // Cleanup runs on every exit path. Extracted files are purged, and a purge failure
                // is only logged.
                logger.log(Level.FINE, "Purging extracted files.");
                bms.purgeExtractedBatch(ble.getBatch().getId());
            }
            catch(Exception ex)
            {
                logger.log(Level.FINE,ex.getMessage(), ex);
            }

            // Pruning happens only when this call committed at least one document; otherwise the
            // fresh result lets the lock be released with the batch left ready. A CaptureException
            // from pruneBatch is not caught here, so it escapes from finally and replaces any
            // exception already in flight.
            if( docsCommitted > 0  )
            {
                try
                {
                    logger.log(Level.FINE, "Removing commmited items from the batch.");
                    processingResult = pruneBatch( ble, documents, commitProfiles);
                }
                catch(BatchLockException ex)
                {
                    logger.log(Level.WARNING, ex.getMessage(), ex);
                }
            }
            else
            {
                logger.log(Level.FINE, "Releasing the batch lock, batch will be placed in a ready state.");
                processingResult = new BatchProcessingResult(null, null);
            }
            logger.log(Level.FINE, "End of batch commit [" + docsCommitted + "] documents committed");
        }

        // Reached only when the try finished without returning or throwing. Documents are reloaded
        // so the count reflects pruning. If some remain and a retryable error occurred, an
        // EJBException wrapping a COMMIT_ERROR is thrown. Non-retryable errors return normally,
        // with the batch already in the error state.
        documents = bms.loadDocuments(ble.getBatch().getId());
        if(documents.size() > 0 && batchErrorOccurred)
        {
            String message = DIAGNOSTIC_MESSAGES.getString("CAPTURE-10148");
            CommitException ex = new CommitException(COMMIT_ERROR, message);
            throw new EJBException(ex);
        }
        return processingResult;
    }

    /**
     * Routes one export through the driver and serves both documents and attachments, since
     * exportAttachments swaps the event's document and file name first. A PDFImageOnly driver gets
     * a Job when OILink support is flagged. The Job's input parameters carry the output file name,
     * logger, batch manager, batch ID, document and timeout. Every other case passes the commit
     * event itself.
     */
    private void exportDocument(ExportDriver exportDriver, CommitEventObject commitEvent) throws Exception
    {
        // the PDF image only export driver is run through an OILink job when OILink is supported
        if ( exportDriver instanceof oracle.odc.export.PDFImageOnly )
        {
            if (CaptureApplicationLifecycleListener.isOILinkSupported == true) {
                Job job = new oracle.odc.docconverter.Job();
                // documentTitle is used only in the log line below.
                String documentTitle = ImageUtil.getFileNameWithoutExtension(commitEvent.getDocumentFileName());
                
                logger.finest("documentTitle = " + documentTitle);
                logger.finest("commitEvent.getDocumentFileName() = " + commitEvent.getDocumentFileName());
                logger.finest("commitEvent.getWorkingDirectory() = " + commitEvent.getWorkingDirectory());
                
                job.getInputParams().put("outputfilename", commitEvent.getDocumentFileName());
                job.getInputParams().put("logger", commitEvent.getLogger());
                job.getInputParams().put("bms", commitEvent.getBatchManager());
                job.getInputParams().put("batchid", commitEvent.getBatch().getId());
                job.getInputParams().put("document", commitEvent.getDocument());
                job.getInputParams().put("timeout", getOILinkTimeout());
                // call the export driver here
                exportDriver.exportDocument(job);
            }
            else
            {
                // OILink not supported
                exportDriver.exportDocument(commitEvent);
            }
        }
        else
        {
            exportDriver.exportDocument(commitEvent);
        }
    }

    /**
     * Reads the timeout from the system setting cec.capture.oilink.export.timeout.sec. A missing,
     * null or non-numeric value throws inside the try and falls back to 300, which the warning
     * reports as seconds.
     */
    private Integer getOILinkTimeout() {
        Integer oilinkTimeout = 300; // default timeout

        try {
            logger.finest("sms.getSetting(OILINK_TIMEOUT_SECONDS) = " + sms.getSetting("cec.capture.oilink.export.timeout.sec"));
            oilinkTimeout = Integer.valueOf(sms.getSetting("cec.capture.oilink.export.timeout.sec"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read oit timeout settings, using default value 300s");
        }
        return oilinkTimeout;
    }

    /**
     * Runs the named hook from the profile's script and returns quietly when there is no script,
     * the hook is absent or it failed. It only logs a cancel; callers check commitEvent.getCancel
     * themselves. It throws CommitException only when the profile configuration cannot be
     * deserialized.
     */
    private void callJavascript(CommitProfileEntity commitProfileEntity, BatchLockEntity ble, CommitEventObject commitEvent, String methodName)
            throws CommitException
    {
        if (!invokeScriptMethod(getScriptId(commitProfileEntity), methodName, commitEvent)) {                    
           return;
        }

        if (commitEvent.getCancel()) {
            commitEvent.getLogger().fine(methodName + " operation canceled by the user script.");
        }
    }

    /**
     * Finds the script ID in the profile's serialized driver configuration, choosing the
     * configuration class by commit driver class name. No config data, or a driver outside the
     * four known classes, gives empty text, and a null ID also becomes empty text;
     * invokeScriptMethod then skips the hook. Deserialization failures become a retryable
     * COMMIT_ERROR.
     */
    private String getScriptId(CommitProfileEntity commitProfileEntity) throws CommitException
    {
        try {
            byte[] configData = commitProfileEntity.getConfigData();
            

            if (configData == null || configData.length == 0) {
                return "";
            }
            
            String commitDriverID = commitProfileEntity.getCommitDriverID();
            
            if (DRIVER_CLASS_TEXT.equals(commitDriverID)) {
                return getScriptId(TextFileCommitConfiguration.deserializeFromByteArray(configData).getScriptId());
            } else if (DRIVER_CLASS_CS.equals(commitDriverID)) {
            	return getScriptId(ContentCommitConfiguration.deserializeFromByteArray(configData).getScriptId());
            } else if (DRIVER_CLASS_IPM.equals(commitDriverID)) {
                return getScriptId(IPMCommitConfiguration.deserializeFromByteArray(configData).getScriptId());
            } else if (DRIVER_CLASS_DOCS.equals(commitDriverID)) {
                return getScriptId(DocsCommitConfiguration.deserializeFromByteArray(configData).getScriptId());
            }
            
            logger.log(Level.FINE, "Skipping script ID lookup for unsupported commit driver: " + commitDriverID);
           return "";
        } catch (IOException | ClassNotFoundException e) {
            logger.log(Level.FINE, "Error fetching script ID.");
            throw new CommitException(COMMIT_ERROR, e.getMessage(), e);
        }
    }

   private String getScriptId(String scriptId) {
        return scriptId == null ? "" : scriptId;
    }

    /**
     * Walks the attachments in the order bms returns them now and takes the i-th name from the
     * list built in processBatch, so both loads must agree in order and count. A shorter name list
     * throws IndexOutOfBoundsException. Native attachments are copied; the rest are exported with
     * the attachment temporarily set as the event's document and file name. The original values
     * are restored only after the loop completes.
     */
    private void exportAttachments(CommitEventObject commitEvent, ExportDriver attachmentExportDriver) throws Exception
    {
        DocumentEntity origDoc = commitEvent.getDocument();
        String origDocFileName = commitEvent.getDocumentFileName();
        List<DocumentEntity> documentAttachments = null;

        try
        {
            documentAttachments = bms.loadDocumentAttachments(origDoc.getDocumentID());
        }
        catch(CaptureException e)
        {
            throw e;
        }

        //attachments with a source format are copied, the others are exported with the attachment export driver.
        for(int i=0; i<documentAttachments.size(); i++)
        {
            DocumentEntity attachment = documentAttachments.get(i);
            String attachFormat = attachment.getDocumentPages().get(0).getBatchItemEntity().getSourceFormat();
            if( attachFormat != null && !attachFormat.trim().isEmpty() )
            {
                File workingDir = commitEvent.getWorkingDirectory();
                File attachOrig = new File(workingDir,  attachment.getDocumentPages().get(0).getBatchItemEntity().getItemID());
                File attachDest = FileEx.resolveInsideDirectory(workingDir, commitEvent.getAttachmentFileNames().get(i));
                try
                {
                    copyFile(attachOrig, attachDest);
                    logger.log(Level.FINE, "Source file copied to " + attachDest.getCanonicalPath());
                }
                catch (IOException ex)
                {
                    logger.log(Level.FINE, "Error copying file to " + attachDest.getCanonicalPath());
                    throw new CommitException(COMMIT_ERROR, ex.getMessage(), ex);
                }
            }
            else
            {
                commitEvent.setDocument(attachment);
                commitEvent.setDocumentFileName(commitEvent.getAttachmentFileNames().get(i));

                logger.log(Level.FINE, "Invoking preDocumentExport on the attachment export driver");
                attachmentExportDriver.preDocumentExport(commitEvent);
                logger.log(Level.FINE, "Invoking exportDocument on the attachment export driver");
                exportDocument( attachmentExportDriver, commitEvent );
                logger.log(Level.FINE, "Invoking postDocumentExport on the attachment export driver");
                attachmentExportDriver.postDocumentExport(commitEvent);
            }
        }
        commitEvent.setDocument(origDoc);
        commitEvent.setDocumentFileName(origDocFileName);
    }

    /*
     * This is called when errors occur that we cant put into a particular documents status.
     * ie unable to find workspace resources for the commit profile.
     * Currently we just update the first document in the batch with the appropriate error message
     * in its commit results.
     */
    private void batchLevelError(String batchLockID, BatchEntity batch, CommitProfileEntity cpe, String message)
    {
        // Uses batch.getDocuments(), the entity's own list, not the documents loaded in
        // processBatch. With no documents, nothing is recorded.
        List<DocumentEntity> docs = batch.getDocuments();
        DocumentEntity doc;
        if(docs == null || docs.size() == 0)
            return;
        else
            doc = docs.get(0);
        try
        {
            List<DocumentCommitResultEntity> results = bms.loadCommitResultsForDocument(doc.getDocumentID());
            doc.setCommitResults(results);
            // The three-argument lookup creates and attaches a result for the profile when none
            // exists. Any failure in this block is logged and swallowed, so the caller still
            // throws its configuration error.
            DocumentCommitResultEntity dcre = findCommitResultForProfile(doc, cpe, results);
            dcre.setAttempts(dcre.getAttempts()+1);
            dcre.setMessage(message);
            bms.persistDocument(batchLockID,doc);
        }
        catch(Exception ex)
        {
            logger.severe(ex.getMessage());
        }
    }

    /*
     * This routine validates that the document is indexed according to the workspace schema.
     */
    private Boolean isDocumentIndexed(DocumentEntity doc, StringBuffer fields) throws CaptureException
    {
        Boolean indexed = Boolean.TRUE;

        String workspaceID = doc.getBatchEntity().getWorkspace().getWorkspaceID();

        Map<String,IndexValue> valueMap = doc.getIndexMap();
        DocumentTypeEntity docType = doc.getDocumentType();
        List<IndexDefinitionEntity> definitions = null;
        // Without a document type, the workspace-wide index definitions apply; with one, only the
        // type's own fields are checked.
        if(doc.getDocumentType() == null)
        {
            definitions = wms.loadIndexDefinitions(workspaceID);
        }
        else
        {
            definitions = docType.getFields();
        }

        // All definitions are scanned without an early return, so fields lists every failing
        // required field. For example, required Invoice absent and Date holding only spaces give
        // "Invoice, Date" and FALSE. Values are looked up by index field ID, while field names are
        // what gets reported.
        for(IndexDefinitionEntity ide : definitions)
        {
            if(ide.isRequired()){
                if (!valueMap.containsKey(ide.getIndexFieldID())) {  //required field has no value
                    if (fields.length() > 0)
                        fields.append(", ");
                    indexed = Boolean.FALSE;
                    fields.append(ide.getFieldName());
                } else {  // required field has a key, so let's go deeper for content
                    IndexValue iv = valueMap.get(ide.getIndexFieldID());
                    if (iv.getFieldValue() == null || iv.getFieldValue().trim().length() == 0) {  //value is blank
                        if (fields.length() > 0)
                            fields.append(", ");
                        indexed = Boolean.FALSE;
                        fields.append(ide.getFieldName());
                    }
                }
            }
        }

        return indexed;
    }

/*
* Loads the commit results of the document and of its attachments.
*/
    private void loadCommitResults(DocumentEntity document) throws CaptureException
    {
        // The attachments read here are the ones processBatch set on the document just before.
        // Entries with no commit profile are removed in place, so bms must return modifiable
        // lists.
        List<DocumentCommitResultEntity> results = bms.loadCommitResultsForDocument(document.getDocumentID());
        document.setCommitResults(results);
         pruneCommitResults(results);

        for (DocumentEntity attachment : document.getAttachments())
        {
            List<DocumentCommitResultEntity>  attachmentResults =   bms.loadCommitResultsForDocument(attachment.getDocumentID());
            attachment.setCommitResults(attachmentResults);
            pruneCommitResults(attachmentResults);
        }
    }

    /*
    * Checks whether the document and all its attachments were successfully committed by the given profile.
    */
    private boolean isDocSuccessfullyCommitted(CommitProfileEntity cpe,  DocumentEntity doc) {
        // does the result contain a dre for this commit profile
        List<DocumentCommitResultEntity> results = doc.getCommitResults();
        // Uses the lookup-only variant, so a profile with no result counts as not committed. An
        // attachment without a result also fails the check, and a document with no attachments
        // needs only its own result.
        DocumentCommitResultEntity r = findCommitResultForProfile(cpe, results);

        if(r == null || r.getResult() != Boolean.TRUE)
        {
            return false;
        }

        // at this point we know the document was committed, check to ensure the attachments
        // were also committed
        for (DocumentEntity attachment: doc.getAttachments())
        {
            List<DocumentCommitResultEntity> attachmentResults = attachment.getCommitResults();
            DocumentCommitResultEntity ar = findCommitResultForProfile(cpe, attachmentResults);
            if(ar == null || ar.getResult() != Boolean.TRUE)
            {
                return false;
            }
        }
        return true;
    }

    /*
    * This routine removes documents that were successfully committed by all profiles from the current batch.
    */
    private BatchProcessingResult pruneBatch( BatchLockEntity ble, List<DocumentEntity> documents, List<CommitProfileEntity> commitProfiles) throws CaptureException, BatchLockException
    {
        List<DocumentEntity> prune = new ArrayList<DocumentEntity>();
        boolean success = false;

        DocumentTypeEntity def = new DocumentTypeEntity();
        def.setDocTypeID("0");

        for (DocumentEntity doc: documents)
        {
            // success restarts as false for each document and is set only by profiles that apply
            // to it, so a document no active profile applies to is never pruned. One failing
            // profile stops the check. For example, if profiles A and B both apply and A succeeded
            // but B did not, the document is kept.
            success = false;
            for(CommitProfileEntity cpe : commitProfiles )
            {
                if(!cpe.getActive())
                    continue;
                // if this commit profile should not commit the current document type and not default type, skip it, continue to the next one.
                if(cpe.getDocumentTypes() != null &&
                   cpe.getDocumentTypes().size() > 0 &&
                   !cpe.getDocumentTypes().contains(doc.getDocumentType()) &&
                     !cpe.getDocumentTypes().contains(def))
                {
                    continue;
                }

                success = isDocSuccessfullyCommitted(cpe, doc);

                if (!success)   //once a profile fails, then it doesn't need to process the other commit profiles.
                {
                    break;
                }
            }
            if (success)
            {
                prune.add(doc);
            }
        }

        // When every document qualifies, the batch is deleted and null is returned as the
        // processing result. Otherwise the qualifying documents are deleted one by one and removed
        // from the caller's list.
        if(prune.size() == documents.size())
        {
            bms.deleteBatch(ble.getId());  //all documents in the batch were successfully committed, so the batch is no longer needed.
            return null;  //ie return a null BatchProcessingResult
        }
        else
        {
            for(DocumentEntity doc : prune)
            {
                bms.deleteDocument(ble.getId(), doc.getDocumentID());
                documents.remove( doc );
            }
            // The batch is reloaded after the deletions, and its item count is recomputed from the
            // items whose link count is above zero. For example, five items of which two now have
            // a link count of zero give 3.
            BatchEntity batch = bms.findBatchByID(ble.getBatch().getId());
            int itemCount=0;
            for(BatchItemEntity item : batch.getItems())
            {
               if(item.getLinkCount().intValue() > 0)
                  itemCount++;
            }
            batch.setItemCount(itemCount);
            bms.persistBatch(ble.getId(),batch);
        }
        return new BatchProcessingResult(null,null);
    }

    /**
     * Returns the first loaded driver whose class name equals id, or null, so export driver IDs
     * are fully qualified class names.
     */
    private ExportDriver getExportDriverbyID(List<ExportDriver> exportDrivers, String id)
    {
        Iterator<ExportDriver> it = exportDrivers.iterator();
        ExportDriver ed;

        while(it.hasNext())
        {
            ed = it.next();
            if(ed.getClass().getName().equals(id))
                return ed;
        }
        return null;
    }

    /**
     * Same class-name match for commit drivers; returns null when no loaded driver matches.
     */
    private CommitDriver getCommitDriverbyID(List<CommitDriver> releaseDrivers, String id)
    {
        Iterator<CommitDriver> it = releaseDrivers.iterator();
        CommitDriver rd;

        while(it.hasNext())
        {
            rd = it.next();
            if(rd.getClass().getName().equals(id))
                return rd;
        }
        return null;
    }

    /**
     * Returns this profile's result, matched by profile ID and skipping entries without a profile.
     * When none exists, it creates one with a random UUID, linked to the document and profile, and
     * appends it to document.getCommitResults(), the same list both callers pass as results. Never
     * returns null.
     */
    private DocumentCommitResultEntity findCommitResultForProfile(DocumentEntity document, CommitProfileEntity cpe,List<DocumentCommitResultEntity> results)
    {
        DocumentCommitResultEntity result = null;
        for (DocumentCommitResultEntity drre: results)
        {
            CommitProfileEntity resultProfileEntity = drre.getCommitProfile();
            if (resultProfileEntity != null && resultProfileEntity.getProfileID().equals(cpe.getProfileID()))
            {
                return drre;
            }
        }
        result = new DocumentCommitResultEntity();
        result.setResultID(UUID.randomUUID().toString());
        result.setDocumentEntity(document);
        result.setCommitProfile(cpe);
        result.setCommitProfileName(cpe.getProfileName());
        document.getCommitResults().add(result);
        return result;
    }

    /**
     * Lookup-only variant with the same matching, which returns null when the profile has no
     * result.
     */
    private DocumentCommitResultEntity findCommitResultForProfile(CommitProfileEntity cpe,List<DocumentCommitResultEntity> results)
    {
        DocumentCommitResultEntity result = null;
        for (DocumentCommitResultEntity drre: results)
        {
            CommitProfileEntity resultProfileEntity = drre.getCommitProfile();
            if (resultProfileEntity != null && resultProfileEntity.getProfileID().equals(cpe.getProfileID()))
            {
                return drre;
            }
        }

        return null;
    }

    @Override
     public Class getProcessorJobClass()
    {
        return null;
    }

    /**
     * Passes the source's directory and destFile to FileEx.ensureInsideDirectory before touching
     * anything. It then replaces any existing destination with an empty file and transfers the
     * whole source through file channels. Close errors are printed, not thrown, so only open and
     * transfer failures reach callers, which turn them into COMMIT_ERROR.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException
    {
        FileChannel fcSource = null;
        FileChannel fcDestination = null;

        // Ensure we operate on the same validated destination path that will actually be written.
        FileEx.ensureInsideDirectory(sourceFile.getParentFile(), destFile);

        if (destFile.exists())
        {
            destFile.delete();
        }
        //Create the destination file.
        destFile.createNewFile();
        try
        {
            fcSource = new FileInputStream(sourceFile).getChannel();
            fcDestination = new FileOutputStream(destFile).getChannel();
            fcDestination.transferFrom(fcSource, 0, fcSource.size());
        }
        finally
        {
            if (fcSource != null)
            {
                try
                {
                    fcSource.close();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
            if (fcDestination != null)
            {
                try
                {
                    fcDestination.close();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /* Removes the commit results that have no commit profile set.
     */
    private void pruneCommitResults(List<DocumentCommitResultEntity> results) {
        // Removes through the iterator, so the list can change while it is being walked.
        for(Iterator<DocumentCommitResultEntity> itResults = results.iterator(); itResults.hasNext();) {
        	DocumentCommitResultEntity result = itResults.next();
            if (null == result.getCommitProfile()) {
                itResults.remove();
            }
        }
    }

    /*
     * Check if the current document contains required document attachment types as defined by the document type.
     * if no attachment types are required, the document is considered valid.
     */
    private Boolean allRequiredAttachmentTypesFound(DocumentEntity doc, StringBuffer missingAttachmentTypes) throws CaptureException {
        boolean isValidDoc = false;
        DocumentTypeEntity docType = doc.getDocumentType();

        if (docType == null) {  //no doc type associated, so it's a valid doc
            return true;
        }
        List<DocumentAttachmentTypeEntity> attachmentTypes = docType.getAttachmentTypes();

        // We want to build a list of required attachment type.
        // Required attachment type will be removed from the list as document attachments are found.
        Map<String, String> requiredAttachmentTypes = new HashMap<String, String>();

        for (DocumentAttachmentTypeEntity attachmentType : attachmentTypes) {
            // A null getRequired counts as not required.
            if (attachmentType.getRequired() != null && attachmentType.getRequired()) {
                requiredAttachmentTypes.put(attachmentType.getDocumentAttachmentTypeID(), attachmentType.getName());
            }
        }

        // Here we look at the document attachments and
        //    remove each attachment type found from the required attachment types map
        if (!requiredAttachmentTypes.isEmpty()) {
            // Required types with no attachments at all leave isValidDoc false, so every required
            // name is reported. For example, required T1 Signature and T2 ID with one attachment
            // of type T1 leave ID, giving "ID" and false. Names come out in HashMap order.
            if (!doc.getAttachments().isEmpty()) {
                for (DocumentEntity docAttachment : doc.getAttachments()) {
                    DocumentAttachmentTypeEntity attachmentType = docAttachment.getDocumentAttachmentType();
                    if (attachmentType != null) {
                        String attachmentTypeID = attachmentType.getDocumentAttachmentTypeID();

                        if (requiredAttachmentTypes.get(attachmentTypeID) != null) {
                            requiredAttachmentTypes.remove(attachmentTypeID);   //this attachment type is there!
                        }
                    }
                }
                isValidDoc = requiredAttachmentTypes.isEmpty();
            }
        } else {
            isValidDoc = true;
        }

        if (!isValidDoc) {
            // Let's assemble the names of the missing required attachments to embed in the exception string
            for (Map.Entry<String, String> entry : requiredAttachmentTypes.entrySet()) {
                if (missingAttachmentTypes.length() > 0)
                    missingAttachmentTypes.append(", ");
                missingAttachmentTypes.append(entry.getValue());    //names of the missing required attachment types
            }
        }

        return isValidDoc;
    }

    /**
     * True for null, an empty list, or a list whose entries are all null or empty.
     */
    private boolean isEmptyRecipient(List<String> to){
        if (to == null) {
            return true;
        }

        if (to.size() == 0) {
            return true;
        }

        for (int i = 0; i< to.size(); i++) {
            if (to.get(i) != null && !to.get(i).isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Does nothing for a null error. The subject starts with a line break and is filled from the
     * localized pattern with profile name, document number and batch name, using the profile's
     * locale or the JVM default. The recipient is the failure address from the profile's driver
     * configuration. Mail goes out only with a non-empty recipient and message, and send failures
     * are only logged.
     */
    private void sendEmailAlert(CommitEventObject commitEvent, DocumentEntity document, String error)
        throws CaptureException
    {
        String recipient = null;
        String subject = null;
        String msg = null;
        if (error != null)
        {
            CommitProfileEntity cpe = commitEvent.getCommitProfile();
            //driver failure email - for the recipient
            Locale locale = cpe.getDefaultLocale();
            if (locale == null) {
                locale = Locale.getDefault();
            }
            ResourceBundle resources = ResourceBundle.getBundle("oracle.odc.commitprocessor.CommitProcessorBundle", locale);
            subject = "\n" +
                MessageFormat.format(resources.getString("PPEMAIL_SUBJECT_FAILED_COMMIT"),
                                     new Object[]{cpe.getProfileName(),
                                                  document.getDocumentNumber(),
                                                  commitEvent.getBatch().getBatchName()
                                     });
            msg = error;//body of email message
            //get the driver notification recipient from config data
            byte [] configData = cpe.getConfigData();
            // getCommitDriverID is non-blank here because processBatch checked it before
            // processing documents. An ID outside the four known classes leaves no recipient.
            if (cpe.getCommitDriverID().equals(DRIVER_CLASS_TEXT))   //"oracle.odc.commit.TextFileCommitDriver"
            {
                try
                {
                    TextFileCommitConfiguration commitConfig = TextFileCommitConfiguration.deserializeFromByteArray(configData);
                    recipient=commitConfig.getFailureEmail();
                }
                catch (ClassNotFoundException e)
                {
                    throw new CaptureException(e);
                }
                catch (IOException e)
                {
                    throw new CaptureException(e);
                }
            }
            else if( cpe.getCommitDriverID().equals(DRIVER_CLASS_CS))    //"oracle.odc.commit.cs.ContentCommitDriver"
            {
                try
                {
                    ContentCommitConfiguration commitConfig = ContentCommitConfiguration.deserializeFromByteArray(configData);
                    recipient=commitConfig.getFailureEmail();
                }
                catch (ClassNotFoundException e)
                {
                    throw new CaptureException(e);
                }
                catch (IOException e)
                {
                    throw new CaptureException(e);
                }
            }
            else if( cpe.getCommitDriverID().equals(DRIVER_CLASS_IPM))    //"oracle.odc.commit.ipm.IPMCommitDriver"
            {
                try
                {
                    IPMCommitConfiguration commitConfig = IPMCommitConfiguration.deserializeFromByteArray(configData);
                    recipient=commitConfig.getFailureEmail();
                }
                catch (ClassNotFoundException e)
                {
                    throw new CaptureException(e);
                }
                catch (IOException e)
                {
                    throw new CaptureException(e);
                }
            }
            else if( cpe.getCommitDriverID().equals(DRIVER_CLASS_DOCS))   //"oracle.odc.commit.docs.DocsCommitDriver"
            {
                try
                {
                    DocsCommitConfiguration commitConfig = DocsCommitConfiguration.deserializeFromByteArray(configData);
                    recipient = commitConfig.getFailureEmail();
                }
                catch (ClassNotFoundException e)
                {
                    throw new CaptureException(e);
                }
                catch (IOException e)
                {
                    throw new CaptureException(e);
                }

            }

            List<String> tos = new ArrayList<String>();
            if (recipient!=null&&!recipient.isEmpty())
                tos.add(recipient);
            if (!(isEmptyRecipient(tos)) && (msg!=null && !msg.isEmpty()))
            {
                try
                {
                    sms.sendSystemEmail(tos, subject, msg);
                    logger.log(Level.FINE, resources.getString("LOG_POST_EMAILSENT"), new Object[]{tos});
                }
                catch (CaptureException e)
                {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "CAPTURE-10132", new Object[]{e.getMessage()});
                }
            }
        }
    }
}
