/*
 * Runs one recognition job over a locked batch. processBatch checks that the feature is enabled,
 * offers the job script a chance to cancel, reloads the workspace document and attachment types
 * and the batch documents, and then decides whether the batch may be processed. The passes run in
 * a fixed order: barcode recognition (unless the job disables it), organization, classification,
 * indexing and document creation. They share state through the RecognitionProcessorContext and the
 * organizedDocuments and undeterminedItems fields, and post-processing then renames, re-statuses,
 * persists and releases the batch. A PersistanceData record, serialized into the batch state map,
 * stores the last pass reached and the batch and job modification dates, so a rerun on an
 * unchanged batch can skip recognition or restore the batch. initialize must run before
 * processBatch because it builds the context and the script engine that every later step uses.
 */
package oracle.odc.recognitionprocessor;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.batchprocessor.BatchProcessingResult;
import oracle.odc.batchprocessor.BatchProcessorContext;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.dbsearchmanager.DBSearchManagerSession;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.BatchProcessorStateEntity;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.BlobManager;
import oracle.odc.util.ResourceBundleManager;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

public class RecognitionProcessor implements DCBatchProcessor, java.io.Serializable {
    /**
     * The per-job noun path is built in processBatch from this base plus the workspace name and
     * job name joined by an underscore, for example "/DC/RecognitionProcessor/WS1_Job1".
     */
    private static final String DMSBASE = "/DC";
    private static final String DMS_KEY_BASE = DMSBASE + "/Core/KeyMetrics";        // no I18N
    private static final String DMS_RECOGNITIONPROCESSOR_BASE = DMSBASE + "/RecognitionProcessor/";         // no I18N
    private static final String DC_KEY_METRICS = "DC_KeyMetrics";        // no I18N
    private static final String DC_RECOGNITIONPROCESSOR = "DC_RecognitionProcessor";
    /**
     * Loaded once when the class initializes; a missing bundle makes getBundle throw
     * MissingResourceException, so the class itself fails to load.
     */
    private static final ResourceBundle DMS_LITERALS ;
    static{
        DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");        // no I18N
    }
    
    // phase identification numbers
    public static final int PHASE_NONE = 0;
    /**
     * Each phase stores its ID in the context so script callbacks such as beginPhase can tell
     * phases apart. The same values are persisted as the processing pass in PersistanceData.
     */
    public static final int PHASE_RECOGNIZE = 1;
    public static final int PHASE_ORGANIZE = 2;
    public static final int PHASE_CLASSIFICATION = 3;
    public static final int PHASE_INDEX = 4;
    public static final int PHASE_CREATE = 5;
    public static final int PHASE_POST = 6;
    
    /**
     * PROCESSOR_CLASS is the key of this processor's entry in the batch state map; changing it
     * would leave state saved under the old key unread.
     */
    private static final String PROCESSOR_NAME = "Recognition Processor";
    private static final String PROCESSOR_CLASS = "oracle.odc.recognitionprocessor.RecognitionProcessor";
   
    // audit activity IDs
    private static final int AUDIT_PROCESS_BATCH = 3001;
    /**
     * Both audit IDs are written for every processBatch call: the first after documents load, the
     * second in the finally block whatever the outcome.
     */
    private static final int AUDIT_FINISH_BATCH = 3002;
    
    /**
     * These sessions are copied from the BatchProcessorContext in initialize and stay null until
     * then.
     */
    private SystemManagerSession sms;
    private WorkspaceManagerSession wms;
    private BatchManagerSession bms;
    private PickListManagerSession pms;
    private DBSearchManagerSession dbsms;
    private ScriptManagerSession scriptms;
    /**
     * A single context per initialize call, reused and mutated by every batch and phase; per-item
     * fields are cleared at the end of each phase so the next script callback does not see stale
     * values.
     */
    private RecognitionProcessorContext rpCtx;
    
    /**
     * Set by retrievePersistanceData on the single-document path or in validateBatch, and then
     * read by processRecognition, hasChangesMade and savePersistanceData, which all expect it to
     * be non-null.
     */
    private PersistanceData currPersistanceData;
    /**
     * Filled by processDocOrganization and then consumed in turn by classification, indexing and
     * document creation.
     */
    private List<ProcessorDocument> organizedDocuments;
    private List<String> undeterminedItems;
    /**
     * Reloaded for each batch with the default locale and handed to DocCreationPhase.
     */
    private List<DocumentTypeEntity> docTypes;
    private List<DocumentAttachmentTypeEntity> attachmentTypes;
    
    public String getProcessorName() {
        return PROCESSOR_NAME;
    }

    @Override
    public Class getProcessorJobClass() {
        Class c= null;
        try{
            c = Class.forName("oracle.odc.recognition.RecognitionJob");
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return c;
    }

    /**
     * Order matters here: the context must hold the job before initScriptEngine reads its
     * workspace and script IDs, and the engine must exist before the script's initialize function
     * is called.
     */
    @Override
    public void initialize(BatchProcessorContext ctx) throws CaptureException {
        
        RecognitionJob currJob = (RecognitionJob)ctx.getJob();
        
        sms = ctx.getSystemManager();
        wms = ctx.getWorkspaceManager();
        bms = ctx.getBatchManager();
        pms = ctx.getPickListManager();
        dbsms = ctx.getDBSearchManager();
        scriptms = ctx.getScriptms();
        
        rpCtx = new RecognitionProcessorContext();
        rpCtx.setLogger(ctx.getLogger());
        rpCtx.setJob(currJob);
        rpCtx.setPhaseID(PHASE_NONE);
        rpCtx.setBatchManager(bms);
        
        // This bundle supplies every log, exception and email text key looked up through the
        // context's resource manager.
        ResourceBundle bundle = ResourceBundle.getBundle("oracle.odc.recognitionprocessor.RecognitionBundle");
        rpCtx.setResourceManager(new ResourceBundleManager(bundle));
        
        // initialize processor script
        initScriptEngine();
        
        // Initialize callback
      invokeScriptMethod("initialize");
    }

    // Calls a script function with the processor context and an extra context object;
    // a missing function is only logged
    private void invokeScriptMethod(String methodName, Object ctx) throws CaptureException {
        // Jobs with no script ID skip every callback, so each phase runs as if the script never
        // touched the cancel flag or the context.
        if (rpCtx.getJob().getScriptID() == null || rpCtx.getJob().getScriptID().isEmpty())
            return;


        try {
            CaptureScriptEngines.invokeFunction(rpCtx.getScriptEngine(), methodName, rpCtx, ctx);            
        }catch(ScriptException e){
            throw new CaptureException(e);
        } catch (NoSuchMethodException e) {   
              
            rpCtx.getLogger().log(Level.FINEST, rpCtx.getResourceManager().getString("SCRIPT_NOSUCHMETHOD"), new Object[]{methodName, e});
        } finally{
          // Runs in finally, so the call is logged even when the function is missing or threw.
          rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("SCRIPT_METHODCALLED"), new Object[]{methodName});
        }
    }
    
    // Calls a script function with the processor context; a missing function is only logged
    private void invokeScriptMethod(String methodName) throws CaptureException {
        // Same contract as the two-argument variant, except that the script function receives only
        // the processor context.
        if (rpCtx.getJob().getScriptID() == null || rpCtx.getJob().getScriptID().isEmpty())
            return;


        try {            
           CaptureScriptEngines.invokeFunction(rpCtx.getScriptEngine(), methodName, rpCtx);            
        }catch(ScriptException e){
            throw new CaptureException(e);
        } catch (NoSuchMethodException e) {            
            rpCtx.getLogger().log(Level.FINEST, rpCtx.getResourceManager().getString("SCRIPT_NOSUCHMETHOD"), new Object[]{methodName, e});
        } finally{
          rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("SCRIPT_METHODCALLED"), new Object[]{methodName});
        }
    }
    
    /**
     * Always returns a result or throws. The result is empty when the script cancels or validation
     * rejects the batch, null when the batch ended with no documents and was deleted, and
     * otherwise the release target chosen in post-processing.
     */
    @Override
    public BatchProcessingResult processBatch(BatchLockEntity ble) throws CaptureException {
        
        // check for recognition processor enablement
        if(!sms.isFeatureSupported("RECOGNITION_PROCESSOR"))
        {
            // The check comes before anything touches the batch, its DMS metrics or the audit
            // trail.
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_FEATURE_NOT_SUPPORTED"));
            throw new CaptureException(rpCtx.getResourceManager().getString("LOG_FEATURE_NOT_SUPPORTED"), false);
        }
        
        BatchEntity batch = ble.getBatch();
        // Later phases read the lock and the batch through rpCtx.getBle(), so it must be set
        // before any of them run.
        rpCtx.setBle(ble);
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BEGINBATCH"), new Object[]{batch.getBatchName(), batch.getId(),rpCtx.getJob().getJobName()});  //$NON-NLS-1$
        
        // Initialize dms
        Noun processorBase = Noun.create(DMS_RECOGNITIONPROCESSOR_BASE + rpCtx.getWorkspaceEntity().getWorkspaceName() + "_" + rpCtx.getJob().getJobName(), DC_RECOGNITIONPROCESSOR);
        rpCtx.setProcessorBase(processorBase);
        rpCtx.setDMS_Literals(DMS_LITERALS);

        // Counted once for each processBatch call that ends in one of the catch blocks below.
        Event totalSystemErrors = Event.create(processorBase, "totalSystemErrors", DMS_LITERALS.getString("KEY_TOTAL_SYSTEM_ERRORS"));        
        totalSystemErrors.deriveMetric(511);

        PhaseEvent processBatchPhase = PhaseEvent.create(processorBase, "totalTimeProcessingBatches", DMS_LITERALS.getString("KEY_TOTAL_TIME_PROCESS_BATCH"));
        processBatchPhase.deriveMetric(511);
        //Start token
        long token = 0;
        // token stays 0 if the script cancels or an error occurs before the phase timer starts;
        // finally still passes it to stop.
        try {
            
            // The flag is cleared so that only the script's processBatch function can set it. A
            // cancelled batch skips every pass, but the finally block still runs endBatchProcess
            // and the finish audit.
            rpCtx.setCancelAction (false);
            invokeScriptMethod("processBatch");
            // check if process batch was cancelled
            if(rpCtx.isCancelAction())
            {
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BATCHRELEASED"));
                // An empty result, carrying no processor or job ID.
                return new BatchProcessingResult(null, null);
            }
            // DMS Stuff                                
            Noun metrics = Noun.create(DMS_KEY_BASE, DC_KEY_METRICS);
            // Counts every batch that gets past the script's cancel check, including batches that
            // validateBatch later releases.
            Event recognitionBatchesKeyMetric = Event.create (metrics, "totalRecognitionBatches", DMS_LITERALS.getString("KEY_TOTAL_COMMITTED_BATCHES"));
            recognitionBatchesKeyMetric.deriveMetric(511);
            recognitionBatchesKeyMetric.occurred();
            
             //Collect time from here to the end
            token = processBatchPhase.start();
            
            // create the pick list processor
            rpCtx.setPlProcessor(new PickListValidator(pms, batch.getWorkspace().getWorkspaceID()));
            
            //load workspace document types
            docTypes = wms.loadDocumentTypes(batch.getWorkspace().getWorkspaceID(), Locale.getDefault());
            // Document and attachment types are reloaded for every batch, so workspace changes
            // take effect without re-initializing the processor.
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_DOCTYPESREFRESHED"));
            attachmentTypes = wms.loadDocumentAttachmentTypes(batch.getWorkspace().getWorkspaceID());
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ATTACHMENTTYPESREFRESHED"));
            
            // load batch documents
            batch.setDocuments(bms.loadDocuments(batch.getId()));
            // Documents are reloaded from the store rather than taken from the locked entity, so
            // the audit counts and validation see the current set.
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_DOCSREFRESHED"));
            
            //audit activity
            bms.auditActivity(ble, AUDIT_PROCESS_BATCH, batch.getDocuments().size(), batch.getItemCount(), rpCtx.getJob().getJobID(), null, null, null, null);
            
            // single doc batches load the pages of every document and skip validation
            if (rpCtx.getJob().getBatchOrganization().intValue() == RecognitionJob.ORGANIZE_SINGLEDOC.intValue())
            {
                // Single-document organization loads the pages of every document and skips
                // validateBatch. A multi-document batch is therefore accepted here without the
                // restore check.
                for (DocumentEntity document : batch.getDocuments())
                {
                   document.setDocumentPages(bms.loadDocumentPages(document.getDocumentID()));
                }
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_DOCPAGESREFRESHED"));
                // Needed here because validateBatch, which normally retrieves the record, is not
                // called on this path, and processRecognition reads it.
                currPersistanceData = retrievePersistanceData(batch);
                
               return processBatchPasses();
            }
            
            // Ensure that the batch can be processed
            if (validateBatch(batch))
                return processBatchPasses();

            // validateBatch rejected the batch: it is released with an empty result and no pass
            // runs.
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BATCHRELEASED"));
            return new BatchProcessingResult(null, null);
        } catch (BatchLockException e) {
            // Lock failures are wrapped, capture exceptions are rethrown as they are, and anything
            // else is wrapped. Each case logs at SEVERE and counts a system error.
            rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_BATCHLOCKEXCEPTION"), e);
            totalSystemErrors.occurred();
            throw new CaptureException(e, false);
        } catch (CaptureException e) {
            rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_CAPTUREEXCEPTION"), e);
            totalSystemErrors.occurred();
            throw e;
        } catch (Exception e) {
        	rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_EXCEPTION"), e);
        	totalSystemErrors.occurred();
            throw new CaptureException(e);
        } finally {
            // The cancel flag and current document are cleared so that endBatchProcess sees a
            // clean context. Its own failure is only logged, so it never replaces the result or
            // the exception already in flight.
            rpCtx.setCancelAction(false);
            rpCtx.setDocument(null);
            try {
            	invokeScriptMethod("endBatchProcess");
			} catch ( CaptureException ex){
				rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_EXCEPTION_ENDPROCESS"), ex);
			}
            // DMS Stuff
            // Stop the token
            processBatchPhase.stop(token);

            //audit activity
            bms.auditActivity(ble, AUDIT_FINISH_BATCH, batch.getDocuments().size(), batch.getItemCount(), rpCtx.getJob().getJobID(), null, null, null, null);
        }
    }
    
    // Initializes script engine for the job
    private void initScriptEngine() throws  CaptureException{
        // The workspace entity and a new engine are set for every job, even one with no script,
        // because processBatch names its DMS noun from the workspace.
        CaptureWorkspaceEntity workspaceEntity = wms.loadWorkspace(rpCtx.getJob().getWorkspaceID());
        rpCtx.setWorkspaceEntity(workspaceEntity);
       
        ScriptEngine engine = CaptureScriptEngines.newScriptEngine(); 
        rpCtx.setScriptEngine(engine);        
        
        String scriptID = rpCtx.getJob().getScriptID();
        if (scriptID == null || scriptID.isEmpty())
            return;      
        
        // If there is no script ID, or no script matches it, the engine stays empty and every
        // callback is skipped or finds no function.
        ScriptEntity se = scriptms.loadScriptByID (scriptID);
        
        
        if (se==null)
            return;
            
        BlobManager bm = new BlobManager ();
        // The script source is read from blob storage by its object ID and evaluated once; an
        // evaluation error aborts initialize as a CaptureException.
        String script = bm.retriableStreamToString(se.getScriptObjectEntity().getObjectID());

        try {            
            CaptureScriptEngines.eval(engine, script);
        }catch(ScriptException e){
            throw new CaptureException(e);
        }   
        
    }
    
    /**
     * Updates the processor's entry in the batch state map, reusing the existing entity or
     * creating one bound to the batch. clearData resets the record. Otherwise a passID of 0 or
     * more becomes the stored pass (a negative one, as updateBatch passes, keeps the stored pass),
     * and the current batch and job modification dates are stored. A failure to save is only
     * logged at WARNING, so the calling phase carries on.
     */
    private void savePersistanceData (BatchEntity batch, int passID, boolean clearData)
    {
        BatchProcessorStateEntity rpEntity;
        Map<String, BatchProcessorStateEntity> states = batch.getStateMap();
        if (states.containsKey(PROCESSOR_CLASS))
        {
            rpEntity = batch.getStateMap().get(PROCESSOR_CLASS);
        } 
        else 
        {
            rpEntity = new BatchProcessorStateEntity();
            rpEntity.setProcessorClassName(PROCESSOR_CLASS);
            rpEntity.setBatchEntity(batch);
        }
        if (clearData)
            currPersistanceData.clearData();
        else {
            if (passID >= 0)
                currPersistanceData.setProcessingPass(passID);

            // These dates are what hasChangesMade compares on the next run; for example, a job
            // edited in between gives a different job date and forces a full rerun.
            currPersistanceData.setBatchLastModified(batch.getLastModifiedDateTime());
            currPersistanceData.setJobLastModified(rpCtx.getJob().getLastModifiedDateTime());
        }
        
        try {
            rpEntity.serializeProcessorState(currPersistanceData); 
            states.put (PROCESSOR_CLASS, rpEntity);
            batch.setStateMap(states);
            
            // update the batch using persist method to prevent 
            // overwriting of audit fields (last modified date)
            bms.persistBatchRetainModifiedDate(rpCtx.getBle().getId(), batch);
            
            if (clearData)
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BATCHSTATECLEARED"));
            else 
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BATCHSTATEPERSISTED"), new Object[]{passID});
        } catch (Exception ex) {
            ex.printStackTrace();
            rpCtx.getLogger().log(Level.WARNING, rpCtx.getResourceManager().getString("LOG_FAILEDTOSAVEPERSISTANCEDATA"), ex);
        }
    }
    
    /**
     * Never returns null: a missing state map, a missing entry or a deserialization failure
     * (logged at WARNING) all yield a new PersistanceData.
     */
    private PersistanceData retrievePersistanceData (BatchEntity batch)
    {
        PersistanceData data = null;
        Map<String, BatchProcessorStateEntity> states = batch.getStateMap();
        try
        {
            if (states != null && states.containsKey(PROCESSOR_CLASS))
            {
                BatchProcessorStateEntity bpse = batch.getStateMap().get(PROCESSOR_CLASS);
                data = (PersistanceData)bpse.deserializeProcessorState();
            }
        }
        catch (Exception ex)
        {
           rpCtx.getLogger().log(Level.WARNING, rpCtx.getResourceManager().getString("LOG_FAILEDTOGETPERSISTANCEDATA"), ex);
        }
        
        // The last-pass details are logged only when a previous run recorded a nonzero pass.
        if (data == null)
            data = new PersistanceData ();
        else if (data.getProcessingPass() != 0)
        {
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_LASTPROCESS"), new Object[]{data.getProcessingPass(), data.getBatchLastModified(), data.getJobLastModified()});  //$NON-NLS-1$
        }
        
        return data;
    }
    
    /**
     * Any Exception or Throwable from a pass is caught and its message (or its string form when it
     * has none) kept as errorMsg rather
     * than thrown, so the remaining passes are skipped and post-processing applies the job's
     * failure settings. Errors from the reload, the delete or post-processing itself still
     * propagate.
     */
    private BatchProcessingResult processBatchPasses () throws
    CaptureException, BatchLockException {
        
        String errorMsg = null;
        
        try {

            // recognize and organize the documents
            if (!rpCtx.getJob().isDoNotPerformBarCodeScan())
                processRecognition();            
            
            // Organization always runs, even when recognition was disabled by the job or skipped
            // because of persisted state.
            processDocOrganization();
            
            // Perform document classification
            processDocClassification();
            
            // perform indexing operation
            processIndexing();        
            
            // perform document creation operation
            processDocCreation();
            
        } catch (Exception ex) {
            rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_EXCEPTION"), ex);
            errorMsg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } catch (Throwable t) {
            rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_EXCEPTION"), t);
            errorMsg = t.getMessage() != null ? t.getMessage() : t.toString();
        }
        
        // Taken from the lock again because the passes may have replaced the documents that the
        // earlier reference held.
        BatchEntity batch = rpCtx.getBle().getBatch();
        
        // load batch document entities to account for 
        // newly created documents
        batch.setDocuments(bms.loadDocuments(batch.getId()));
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_DOCSREFRESHED"));
        
        // a batch without documents is deleted
        if (batch.getDocuments().size() == 0)
        {
            rpCtx.getLogger().log(Level.INFO, rpCtx.getResourceManager().getString("LOG_REMOVE_ZERODOC_BATCH"));
            // A batch left with no documents is deleted outright, and the null result skips
            // post-processing, persistence and release.
            bms.deleteBatch(rpCtx.getBle().getId());
            return null;
        }
        
        // Perform post processing
        BatchProcessingResult result = postProcessing(batch, errorMsg);
        
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BATCHFINISHED"));
        return result;
    }
    
    /**
     * Applies the post-processing context to the batch. The name, comment, status and priority
     * change only when set, while the state and error message are always overwritten. The batch is
     * then persisted together with the processor state, and the release target is copied into the
     * result.
     */
    private BatchProcessingResult updateBatch (BatchEntity batch, PostProcessContext ppCtx) throws  
    CaptureException, BatchLockException
    {
        BatchProcessingResult result = new BatchProcessingResult();
        if (ppCtx.getRenameBatch() != null && !ppCtx.getRenameBatch().isEmpty())
        {
            batch.setBatchName(ppCtx.getRenameBatch());
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_RENAMEBATCH"), new Object[]{ppCtx.getRenameBatch()});
        }
        
        if (ppCtx.getComment() != null && !ppCtx.getComment().isEmpty())
        {
            // getBytes() with no argument encodes the comment in the platform default charset.
            batch.setComment(ppCtx.getComment().getBytes());
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_CHANGECOMMENT"), new Object[]{ppCtx.getComment()});
        }
        
        if (ppCtx.getStatus() != null)
        {
            batch.setStatus(ppCtx.getStatus());
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_CHANGEBATCHSTATUS"), new Object[]{ppCtx.getStatus().getValue()});
        }
        
        // Only 1 to 10 is applied. prepareContextData sets 0 when the job has no priority, so the
        // current priority is kept; a value of 11 would also be ignored.
        if (ppCtx.getPriority() > 0 && ppCtx.getPriority() <= 10)
        {
            batch.setPriority(new Integer(ppCtx.getPriority()));
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_CHANGEBATCHPRIORITY"), new Object[]{ppCtx.getPriority()});
        }
        
        batch.setState(ppCtx.getBatchState());
        batch.setErrorMessage(ppCtx.getErrorMessage());        
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_CHANGEBATCHSTATE"), new Object[]{batch.getState()});
        
        // savePersistanceData runs after this and stores the new date as the batch's last-modified
        // date, so an unchanged batch compares equal in hasChangesMade on the next run.
        batch.setLastModifiedDateTime(new Date());
        
        // Persist the batch along with the processor state
        savePersistanceData (batch, -1, false);
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_PERSISTBATCH"));
        
        
        // The result carries the processor and job that the batch is released to next; both may be
        // null when the job names none.
        result.setBatchProcessorID(ppCtx.getProcessorID());
        result.setBatchProcessorJobID(ppCtx.getProcessorJobID());
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_RELEASEBATCH"), new Object[]{ppCtx.getProcessorID(), ppCtx.getProcessorJobID()});
        
        
        // Mail is sent only when at least one recipient is non-empty and the message body is
        // non-empty.
        if (!isEmptyRecipient(ppCtx.getEmailRecipients()) && ppCtx.getEmailMessage() != null && !ppCtx.getEmailMessage().isEmpty())
        {
            sms.sendSystemEmail(ppCtx.getEmailRecipients(), ppCtx.getEmailSubject(), ppCtx.getEmailMessage());
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_EMAILSENT"), new Object[]{getRecipientsString (ppCtx.getEmailRecipients())});
        }
        
        return result;
    }

    /**
     * Joins recipients with "; ". For example ["a", "b"] gives "a; b", and ["", "b"] gives "b"
     * because an empty first entry is replaced by the next one. A null or empty list gives "".
     */
    private String getRecipientsString (List<String> to)
    {
        String returnValue = "";

        if (to != null && to.size() > 0)
        {
            for (int i = 0; i < to.size (); i++)
            {
                if (returnValue == null || returnValue.isEmpty())
                    returnValue = to.get(i);
                else 
                    returnValue += "; " + to.get(i);
            }
        }
        
        return returnValue;
    }
    
    /**
     * True for a null or empty list, and for a list whose entries are all null or empty; false as
     * soon as one non-empty entry is found.
     */
    private boolean isEmptyRecipient (List<String> to)
    {
        if (to == null)
            return true;
        
        if (to.size() == 0)
            return true;
        
        for (int i = 0; i < to.size(); i++)
        {
            if (to.get(i)!= null && !to.get(i).isEmpty())
                return false;
        }
        return true;
    }
    
    /**
     * Every setting comes from the job's success variant when error is null and from its failure
     * variant otherwise, so one run applies one consistent set of rename, status, priority, state,
     * release and email settings.
     */
    private PostProcessContext prepareContextData (BatchEntity batch, String error) throws CaptureException
    {
        PostProcessContext ppCtx = new PostProcessContext ();
        String prefix = null;
        // Determine the new batch name
        if (error == null)
            prefix = rpCtx.getJob().getRenamePrefix();
        else
            prefix = rpCtx.getJob().getFailureRenamePrefix();
        
        // An empty or missing prefix leaves the batch name unchanged; otherwise the batch manager
        // builds the new name from the job ID and the prefix.
        if (prefix != null && !prefix.isEmpty())
        {
        	String newName = bms.createBatchName(rpCtx.getJob().getJobID(), prefix);
        	ppCtx.setRenameBatch(newName);
        }
        
        String statusID = null;
        // Determine the new batch status
        if (error == null)
            statusID = rpCtx.getJob().getRenameStatus();
        else
            statusID = rpCtx.getJob().getFailureRenameStatus();
        
        if (statusID != null && !statusID.isEmpty())
        {
            List<BatchStatusEntity> batchStatuses = wms.loadBatchStatuses(rpCtx.getJob().getWorkspaceID());
            // The first workspace status whose ID matches wins. If none matches, the status stays
            // null and updateBatch keeps the current one.
            for (BatchStatusEntity statusEntity : batchStatuses) {
                if (statusEntity.getStatusID().equals(statusID))
                {
                    ppCtx.setStatus(statusEntity);
                    break;
                }                    
            }
        }
        
        Integer newPriority = null;
        // Determine batch priority
        if (error == null)
            newPriority = rpCtx.getJob().getRenamePriority();
        else
            newPriority = rpCtx.getJob().getFailureRenamePriority();
            
        // 0 means "no change" for updateBatch, which applies only 1 to 10.
        if (newPriority != null)
            ppCtx.setPriority(newPriority);
        else
            ppCtx.setPriority(0);
        
        // Set failure or ready state
        if (error == null)
            ppCtx.setBatchState(BatchEntity.BATCH_STATE_READY);
        else 
        {
            // The error text becomes the batch's stored error message and, below, the body of the
            // failure email.
            ppCtx.setBatchState(BatchEntity.BATCH_STATE_ERROR);
            ppCtx.setErrorMessage(error);
        }
        
        String processorID = null;
        String processorJobID = null;
        
         // Set release to
        if (error == null)
        {
            // On success the batch goes to the job's configured next processor and job, and on
            // failure to the failure processor and job.
            processorID = rpCtx.getJob().getProcessorID();
            processorJobID = rpCtx.getJob().getProcessorJobID();
        }
        else 
        {
            processorID = rpCtx.getJob().getFailureProcessorID();
            processorJobID = rpCtx.getJob().getFailureProcessorJobID();
                
        }
        ppCtx.setProcessorID(processorID);
        ppCtx.setProcessorJobID(processorJobID);
        
        // Determine email setting
        String recipient = null;
        String subject = null;
        String msg = null;
        if (error == null)
        {
            recipient = rpCtx.getJob().getRenameEmail();
            subject = MessageFormat.format(rpCtx.getResourceManager().getString("EMAIL_SUBJECT_SUCCESS"), batch.getBatchName());
            // The document count reflects the reload after the passes, so it includes documents
            // created by document creation.
            msg =  MessageFormat.format(rpCtx.getResourceManager().getString("EMAIL_TOTAL_DOC"), batch.getDocuments().size());
            msg = msg+"\n"+MessageFormat.format(rpCtx.getResourceManager().getString("EMAIL_REC_JOB"), rpCtx.getJob().getJobName());
        }
        else 
        {
            recipient = rpCtx.getJob().getFailureRenameEmail();
            subject = MessageFormat.format(rpCtx.getResourceManager().getString("EMAIL_SUBJECT_FAILED"), batch.getBatchName());
            msg = error;
        }
            
        // The job holds a single email address, so the recipient list always has at most one
        // entry.
        if (recipient != null && !recipient.isEmpty())
        {
            List<String> tos = new ArrayList<String> ();
            tos.add(recipient);
            ppCtx.setEmailRecipients(tos);
            ppCtx.setEmailMessage(msg);
            ppCtx.setEmailSubject(subject);
        }
        return ppCtx;
    }
    
    /**
     * The context is built first so the script's postProcess function can change any setting
     * before updateBatch applies it. The cancel flag is cleared but never read here, so
     * post-processing always applies.
     */
    private BatchProcessingResult postProcessing(BatchEntity batch, String error) throws CaptureException, BatchLockException {
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_POST_BEGIN"));
        
        rpCtx.setCancelAction(false);
        rpCtx.setPhaseID(PHASE_POST);
        invokeScriptMethod("beginPhase");
       
        
        // collect the post processing settings for success or failure
        PostProcessContext ppCtx = prepareContextData (batch, error);
        
        // The context object is handed to the script as the extra argument, and whatever it
        // changes there is what updateBatch applies.
        invokeScriptMethod("postProcess", ppCtx);
        
        // delete unused item table and page table entities
        if (batch != null) 
        {
            // purge entities   
            bms.purgeExtractedBatch(batch.getId());
        }
        
        // Extracted data is purged before the batch is persisted and released, so the stored batch
        // no longer carries the unused entities.
        BatchProcessingResult result = updateBatch (batch, ppCtx);        
        rpCtx.setCancelAction(false);
        
        invokeScriptMethod("endPhase");
        
        return result;
    }
    
    /**
     * Creation has no cancel check, so it always runs once reached. The phase timer spans the
     * script callbacks as well as the creation work.
     */
    private void processDocCreation() throws BatchLockException, CaptureException {
        PhaseEvent createDocPhase = PhaseEvent.create (rpCtx.getProcessorBase(), "totalTimeProcessingDocCreationPhase", DMS_LITERALS.getString("KEY_TOTAL_TIME_PROCESS_DOCCREATION_PHASE"));
        createDocPhase.deriveMetric(511);
        long token = createDocPhase.start();
        
        try 
        {
        
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_BEGIN"));

            rpCtx.setCancelAction(false);
            rpCtx.setPhaseID(PHASE_CREATE);
            invokeScriptMethod("beginPhase");

            BatchEntity batch = rpCtx.getBle().getBatch();
            // PHASE_CREATE is stored before any document is created. validateBatch accepts a
            // multi-document batch for restoring only when this is the stored pass.
            savePersistanceData (batch, PHASE_CREATE, false);            

            // Process document creation
            DocCreationPhase creator = new DocCreationPhase (rpCtx, bms);           
            
            // Document and attachment types come from the reload in processBatch for this batch.
            creator.setDocTypes(docTypes);
            creator.setAttachmentTypes(attachmentTypes);
            creator.createCaptureDocuments(organizedDocuments);                
            creator.deleteUndeterminedBlankItems(undeterminedItems);

            // The record is cleared only after documents are created and undetermined blank items
            // are deleted.
            savePersistanceData (batch, PHASE_NONE, true);

            // cleanup batch
            creator.cleanUpBatch();
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_FINISH"));

            // refresh the batch documents
            List<DocumentEntity> docs = bms.loadDocuments(batch.getId());
            // Documents and their pages are refreshed here so the script's endPhase, and
            // post-processing after it, see the documents that were actually created.
            batch.setDocuments(docs);
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_REFRESHDOCS"));

            // refresh the document pages of each entity
            for (DocumentEntity doc : docs)
            {
                doc.setDocumentPages(bms.loadDocumentPages(doc.getDocumentID()));
            }

            rpCtx.setCancelAction(false);
            rpCtx.setDocument(null);
            invokeScriptMethod("endPhase");
        }
        finally{
            createDocPhase.stop(token);
        }
    }
    
    private void processIndexing() throws CaptureException {        
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_BEGIN"));
        rpCtx.setCancelAction(false);
        rpCtx.setPhaseID(PHASE_INDEX);
        invokeScriptMethod("beginPhase");
        
        // The script can skip indexing by setting the cancel flag in beginPhase; the phase timer
        // is then never started.
        if(rpCtx.isCancelAction())
            return;
        
        PhaseEvent indexingPhase = PhaseEvent.create (rpCtx.getProcessorBase(), "totalTimeProcessingIndexingPhase", DMS_LITERALS.getString("KEY_TOTAL_TIME_PROCESS_INDEXING_PHASE"));
        indexingPhase.deriveMetric(511);
        long token = indexingPhase.start();
        
        try 
        {                    
        
            // Process document indexing
            IndexPhase indexer = new IndexPhase (rpCtx, dbsms);        
            // Index values are found through the DB search manager session given to IndexPhase.
            indexer.indexDocuments(organizedDocuments);

            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_FINISH"));
            rpCtx.setCancelAction(false);
            rpCtx.setDbLookupValue(null);
            // The lookup value and current document are cleared so endPhase and later phases do
            // not see values left from the last indexed document.
            rpCtx.setDocument(null);
            invokeScriptMethod("endPhase");
        } 
        finally{
            indexingPhase.stop(token);
        }
    }
    
    private void processDocClassification() throws CaptureException, PickListDriverException {
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_CLA_BEGIN"));
        rpCtx.setCancelAction(false);
        rpCtx.setPhaseID(PHASE_CLASSIFICATION);
        invokeScriptMethod("beginPhase");
        
        // The script can skip classification by setting the cancel flag in beginPhase. The
        // documents then keep whatever type organization gave them.
        if(rpCtx.isCancelAction())
            return;
       
        PhaseEvent docClassifyPhase = PhaseEvent.create (rpCtx.getProcessorBase(), "totalTimeProcessingDocClassificationPhase", DMS_LITERALS.getString("KEY_TOTAL_TIME_PROCESS_CLASSIFICATION_PHASE"));
        docClassifyPhase.deriveMetric(511);
        long token = docClassifyPhase.start();
        try 
        {                
            
            // Process document classification
            ClassificationPhase classifier = new ClassificationPhase (rpCtx);
            // Classification works on the same document list that organization produced, which
            // indexing and creation then use in turn.
            classifier.classifyDocuments(organizedDocuments);                
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_CLA_FINISH"));
            rpCtx.setCancelAction(false);
            rpCtx.setDocument(null);
            invokeScriptMethod("endPhase");
        } 
        finally{        
            // Stop the token
            docClassifyPhase.stop(token);
        }
    }
    
    /**
     * Organization has no cancel check, and its timer starts before beginPhase, so script time is
     * counted in the phase metric.
     */
    private void processDocOrganization() throws CaptureException, PickListDriverException {
        
        BatchEntity batch = rpCtx.getBle().getBatch();
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG_BEGIN"));
        PhaseEvent docOrgPhase = PhaseEvent.create (rpCtx.getProcessorBase(), "totalTimeProcessingDocOrganizationPhase", DMS_LITERALS.getString("KEY_TOTAL_TIME_PROCESS_ORG_PHASE"));
        docOrgPhase.deriveMetric(511);
        long token = docOrgPhase.start();
        rpCtx.setCancelAction(false);
        rpCtx.setPhaseID(PHASE_ORGANIZE);
        
        
        try 
        {
            invokeScriptMethod("beginPhase");
            
            // Determine organizer based on organization settings
            Object organizer = null;
            
            // The organizer is picked from the job's batch organization code. Each candidate is
            // later cast to OrganizationPhase, so any organizer added here must implement it.
            if (rpCtx.getJob().getBatchOrganization().intValue() == RecognitionJob.ORGANIZE_SINGLEPAGE.intValue())
                organizer = new FixedPageOrganizer(rpCtx);
            else if (rpCtx.getJob().getBatchOrganization().intValue() == RecognitionJob.ORGANIZE_SINGLEDOC.intValue())
                organizer = new OneDocOrganizer(rpCtx);
            else if (rpCtx.getJob().getBatchOrganization().intValue() == RecognitionJob.ORGANIZE_MULTIPAGE_BARCODE.intValue())
                organizer = new BarCodeOnEveryPageOrganizer(rpCtx);
            else if (rpCtx.getJob().getBatchOrganization().intValue() == RecognitionJob.ORGANIZE_MULTIPAGE_SEP.intValue())
                organizer = new OneSeparatorOrganizer(rpCtx);
            else if (rpCtx.getJob().getBatchOrganization().intValue() == RecognitionJob.ORGANIZE_MULTIPAGE_OTHER.intValue())
                organizer = new HierarchySeparatorOrganizer(rpCtx);
            
            // cannot determine the automatic organizer to use
            if (organizer == null)
            {
                // An unrecognized organization code stops the passes; processBatchPasses turns the
                // exception into the batch's error message.
                rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_ORG_CANNOTDETERMINE"));
                throw new CaptureException(rpCtx.getResourceManager().getString("LOG_ORG_CANNOTDETERMINE"));                
            }
            
            // ORGANIZE is stored before organizing, so a failed run leaves a pass past
            // recognition, which lets an unchanged rerun skip barcode recognition.
            savePersistanceData (batch, PHASE_ORGANIZE, false);
            // Perform document organization
            ((OrganizationPhase)organizer).organize();
           
            // These results feed classification, indexing and document creation, so organize must
            // finish before they are read.
            organizedDocuments = ((OrganizationPhase)organizer).getOrganizedDocuments();
            undeterminedItems = ((OrganizationPhase)organizer).getUndeterminedItems();
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG_FINISH"));
            rpCtx.setCancelAction(false);

            // Per-item values set during organization are cleared before endPhase.
            rpCtx.setBatchItem(null);
            rpCtx.setSeparator(null);
            rpCtx.setValidBarcodes(null);
            rpCtx.setValidBarcode(null);
            invokeScriptMethod("endPhase");
        } finally{
            // Stop the token
            docOrgPhase.stop(token);
        }
    }

    /**
     * Returns true when the batch has exactly one document whose first page is an image, or when a
     * multi-document batch can be restored to its first document. Only the first document's pages
     * are loaded here.
     */
    private boolean validateBatch (BatchEntity batch)
    throws CaptureException, BatchLockException{
        // collect the persistance data
        currPersistanceData = retrievePersistanceData(batch);
        
        // the first document must be an image file
        DocumentEntity document = batch.getDocuments().get(0);
        document.setDocumentPages(bms.loadDocumentPages(document.getDocumentID()));
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_DOCPAGESREFRESHED"));
        // A batch whose first document is not an image is released without processing.
        if (!isDocumentImageType(document))
            return false;
                
        // Several documents are allowed only when the last run stored PHASE_CREATE, the batch and
        // job dates match the stored ones, and the script's restoreCaptureBatch function leaves
        // the cancel flag clear.
        if (batch.getDocuments().size() != 1)
        {
            // Can only handle multiple documents if state is after create documents phase 
            // and no changes are made to the batch
            boolean canContinue = false;
            
            if (currPersistanceData.getProcessingPass() == PHASE_CREATE && !hasChangesMade(batch))
            {
                rpCtx.setCancelAction(false);
                invokeScriptMethod("restoreCaptureBatch");
                if (!rpCtx.isCancelAction()){
                    // After the restore only the first document remains, so the passes start again
                    // from that single document.
                    restoreCaptureBatch (batch);
                    canContinue = true;
                }
            }
            
            if (!canContinue)
            {
                rpCtx.getLogger().log(Level.WARNING, rpCtx.getResourceManager().getString("LOG_INVALIDBATCH"));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Deletes every document except the first and reloads the list. For example, with four
     * documents, those at indices 1 to 3 are deleted.
     */
    private void restoreCaptureBatch (BatchEntity batch) 
    throws CaptureException, BatchLockException
    {
        List<String> ids = new ArrayList<String>();
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BEGINRESTOREBATCH"));
        
        for (int i = 1; i < batch.getDocuments().size(); i++)
        {
            String id = batch.getDocuments().get(i).getDocumentID();
            ids.add(id);
        }
                
        bms.deleteDocuments(rpCtx.getBle().getId(), ids);
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_REMOVEDOCS"));
        
        //refresh the batch entity with its new documents
        batch.setDocuments(bms.loadDocuments(batch.getId()));
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_DOCSREFRESHED"));
    }
    
    /**
     * A missing stored date counts as a change, and so does any difference in either the batch
     * date or the job date; only two equal comparisons return false.
     */
    private boolean hasChangesMade (BatchEntity batch)
    {
        boolean changesMade = false;
        
        // Compare stored modification dates with the current batch and job
        if (currPersistanceData.getBatchLastModified() == null || currPersistanceData.getJobLastModified() == null)
            changesMade = true;
        else {
            // compareTo returns 0 only for equal instants, so even a one-millisecond difference
            // counts as a change.
            int batchDateChange = currPersistanceData.getBatchLastModified().compareTo(batch.getLastModifiedDateTime());
            int jobDateChange = currPersistanceData.getJobLastModified().compareTo(rpCtx.getJob().getLastModifiedDateTime());
            
            if (batchDateChange == 0 && jobDateChange == 0)
                changesMade = false;
            else 
                changesMade = true;
        }
        return changesMade;
    }
    
    /**
     * Recognition is skipped when a previous run got past it (pass 2 to 5) and nothing changed;
     * for example, a stored pass of 2 with equal dates presets the cancel flag to true. The
     * script's beginPhase sees that preset and can clear it to force recognition, or set it to
     * skip a fresh run.
     */
    private void processRecognition() throws CaptureException, BatchLockException, IOException {
        BatchEntity batch = rpCtx.getBle().getBatch();
        boolean cancelAction = false;
        
            // Need to check for state information so we can determine which pass of the processor to run
            // If a later pass was already reached and nothing changed, skip the recognition phase.
        if (currPersistanceData.getProcessingPass() != PHASE_NONE && 
            currPersistanceData.getProcessingPass() != PHASE_RECOGNIZE &&
            !hasChangesMade(batch))
        {
            // Logged with the stored pass when the cancel flag is preset.
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BAR_LASTSUCCESS"), new Object[]{currPersistanceData.getProcessingPass()});

            cancelAction = true;
        }

        // Set before beginPhase so the script can read the skip decision.
        rpCtx.setCancelAction(cancelAction);
        
        rpCtx.setPhaseID(PHASE_RECOGNIZE);
        invokeScriptMethod("beginPhase");
        
        // When recognition is skipped, the batch items are not reloaded and the persisted pass is
        // left unchanged.
        if(rpCtx.isCancelAction())
            return;
        
        
        PhaseEvent barcodePhase = PhaseEvent.create (rpCtx.getProcessorBase(), "totalTimeProcessingBarcodePhase", DMS_LITERALS.getString("KEY_TOTAL_TIME_PROCESS_BARCODE_PHASE"));
        barcodePhase.deriveMetric(511);
        long token = barcodePhase.start();
        
        try 
        {            
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BAR_BEGIN"));
            BarcodePhaseIPServer barcodeProcessor = new BarcodePhaseIPServer(rpCtx, bms);
            
            // RECOGNIZE is stored before recognition starts, so a failure here leaves a pass that
            // never lets a later run skip recognition.
            savePersistanceData (batch, PHASE_RECOGNIZE, false);            
            barcodeProcessor.processBarcodeRecognition();
            
            // Items are reloaded after recognition so organization works on the updated batch
            // items.
            List<BatchItemEntity> batchItems = bms.loadBatchItems(batch.getId());
            batch.setItems(batchItems);
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BATCHITEMREFRESHED"));
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BAR_FINISH"));
            rpCtx.setCancelAction(false);
            // Patch code, barcode, item and extract-path values from the last item are reset
            // before endPhase.
            rpCtx.setPatchCodeRead(0);
            rpCtx.setBarcodesRead(null);
            rpCtx.setBatchItem(null);
            rpCtx.setExtractPath(null);
            invokeScriptMethod("endPhase"); 
        } 
        finally{
            // Stop the token
            barcodePhase.stop(token);
        }
    }
    
    /**
     * A document counts as an image when its first page's batch item has no source format. Any
     * non-empty source format is logged at WARNING and rejected, and a document with no pages is
     * also rejected.
     */
    private boolean isDocumentImageType (DocumentEntity document)
    {
        boolean imageType = false;
        
        if (document.getDocumentPages().size() > 0)
        {
            BatchItemEntity batchItem = document.getDocumentPages().get(0).getBatchItemEntity();
            if (batchItem.getSourceFormat() != null && !batchItem.getSourceFormat().isEmpty())
                rpCtx.getLogger().log(Level.WARNING,rpCtx.getResourceManager().getString("LOG_DOCNOTIMAGE"), new Object[]{batchItem.getSourceFormat()});
            else 
                imageType = true;
        }
        
        return imageType;
    }
}
