/*
 * Turns the non-image pages of a locked capture batch's documents and attachments into image
 * pages, then may merge the documents and route the batch to its next processor. initialize copies
 * the manager sessions from the context and builds a script context whose optional script receives
 * hook calls at each stage. processBatch loads the documents and hands them to
 * processBatchDocuments, which calls processDocument for each document and attachment.
 * processDocument exports each non-image page, either through an external program or an OIT export
 * service, stores the images as new batch items and unlinks the original page. postProcessing then
 * applies the rename, status, priority and state that prepareContextData picks from the success or
 * error settings, persists the batch and returns the next processor and job. initialize must run
 * before processBatch, and the ble field is set by processBatch before any helper reads it.
 */
package oracle.odc.docconverterprocessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import oracle.captureexportservice.ExportStatusCode;
import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.applicationlifecyclelistener.CaptureApplicationLifecycleListener;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.batchmanager.MetadataMergeOption;
import oracle.odc.batchprocessor.BatchProcessingResult;
import oracle.odc.batchprocessor.BatchProcessorContext;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.docconverter.DocExportException;
import oracle.odc.docconverter.DocInfo;
import oracle.odc.docconverter.DocumentExport;
import oracle.odc.docconverter.external.DocumentExportExternal;
import oracle.odc.docconverter.oit.DocumentExportImpl;
import oracle.odc.docconverter.oit.OILinkCaller;
import oracle.odc.docconverter.oit.OILinkDocumentExportService;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.odc.scriptmanager.ScriptableComponent;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.BlobManager;
import oracle.odc.util.ImageUtil;
import oracle.odc.util.filefilters.FilenameMasksFilter;
import oracle.odc.util.logger.BatchProcessorLogger;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

/**
 * Keeps the job, the sessions and the script context in fields set by initialize, and the current
 * batch lock in a field set by processBatch. Each processBatch call overwrites that per-batch
 * state, so two concurrent calls on one instance would share it.
 */
public class DocumentConverterProcessor implements DCBatchProcessor, ScriptableComponent, java.io.Serializable
{

    /**
     * Audit action code recorded once for each image item that associateConvertedImages creates,
     * with all counts and texts left zero or empty.
     */
    private final static int ACTION_CREATE_BATCH_ITEM = 1007;
    /**
     * The DMS metric names below are built from this root; the per-job noun adds the job name so
     * each conversion job gets its own counters.
     */
    private static final String DMSBASE = "/DC";
    private static final String DMS_KEY_BASE = DMSBASE + "/Core/KeyMetrics";
    private static final String DMS_DOCCONVERSIONPROCESSOR_BASE = DMSBASE + "/DocumentConversionProcessor/";
    private static final String DC_KEY_METRICS = "DC_KeyMetrics"; 
    private static final String DC_DOCUMENTCONVERTER_METRICS = "DC_DocumentConversionProcessor"; //NOI18N
    /**
     * Both bundles load when the class initialises, so a missing bundle fails class loading rather
     * than a later lookup.
     */
    private static final ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    private static final ResourceBundle docConverterBundle = ResourceBundle.getBundle("oracle.odc.docconverterprocessor.DocConverterBundle");
    private static final String PROCESSOR_NAME = "Document Conversion Processor"; // NOI18N
    public static final String PRODUCT_ID = "DOCUMENTCONVERSIONPROCESSOR"; // NOI18N
    /**
     * Audit codes written at the start and the end of processBatch; the end code is written from
     * finally, so it is recorded on failure too.
     */
    private static final int AUDIT_PROCESS_BATCH = 4001;
    private static final int AUDIT_FINISH_BATCH = 4002;
    private SystemManagerSession sms;
    private WorkspaceManagerSession wms;
    private BatchManagerSession bms;
    /**
     * Set by every processBatch call; validateExternalExportResult, associateConvertedImages,
     * mergeDocuments and updateDocumentTitle read it, so they are valid only during a batch.
     */
    private BatchLockEntity ble;
    private CaptureObjectManagerSession coms;
    private BatchProcessorLogger logger;
    /**
     * Job settings for this processor. exportNonImageFileUsingExternalApp writes script overrides
     * into it, so those overrides stay in effect for later pages and batches handled by this
     * instance.
     */
    private DocConverterJob currJob;
    /**
     * Created lazily by whichever OIT export path runs first, then reused by both paths for every
     * later export from this instance.
     */
    private DocumentExport docExport;
    private ScriptManagerSession scriptms;
    /**
     * Shared with the script hooks: it carries the active document, attachment and page, the
     * cancel flag a hook may set, and the external-program overrides a hook may supply.
     */
    private DocumentConverterContext docCtx;

    @Override
    public void initialize(BatchProcessorContext ctx)
    {
        sms = ctx.getSystemManager();
        wms = ctx.getWorkspaceManager();
        bms = ctx.getBatchManager();
        coms = ctx.getCaptureObjectManager();
        logger = ctx.getLogger();
        // The context's job is cast to DocConverterJob, the class that getProcessorJobClass
        // reports for this processor.
        currJob = (DocConverterJob) ctx.getJob();
        scriptms = ctx.getScriptms();
        
        // The context has to exist before any hook call, because invokeScriptMethod reads the job
        // and the engine from docCtx.
        createContext(currJob);
        // Runs the script's initialize function once for each initialize call; this does nothing
        // when the job has no script id.
        invokeScriptMethod("initialize");
    }
    
    /**
     * Builds docCtx with the job, the logger and a new script engine, then loads and evaluates the
     * job's script if it has one. Load or evaluation errors are only logged. Later hooks are still
     * attempted, because invokeScriptMethod checks only the script id, and they then fail inside
     * the engine and are logged there.
     */
    private void createContext(DocConverterJob docConverterJob)
    {
        docCtx = new DocumentConverterContext();
        docCtx.setDocConverterJob(docConverterJob);
        docCtx.setLogger(logger);
    
        // Each context gets its own engine, so global state set by the script lives as long as
        // this processor instance.
        ScriptEngine engine = CaptureScriptEngines.newScriptEngine();
        docCtx.setScriptEngine(engine);
        String scriptID = docConverterJob.getScriptID();
        try
        {
            // With a null or empty script id, the engine is left without a script and every hook
            // call returns at once.
            if (scriptID != null && !scriptID.isEmpty())
            {
                ScriptEntity se = scriptms.loadScriptByID(scriptID);
                BlobManager bm = new BlobManager();
                // The script text is read from blob storage using the object id held by the loaded
                // script entity.
                String script = bm.retriableStreamToString(se.getScriptObjectEntity().getObjectID());
                CaptureScriptEngines.eval(engine, script);
            }
        }
        catch (ScriptException se)
        {
            logger.log(Level.SEVERE, se.getMessage(), se);
        }
        catch (CaptureException e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Calls the named script function with docCtx as its only argument. A function the script does
     * not define is logged at FINEST, so every hook is optional. Script errors are logged at
     * SEVERE and swallowed, so conversion goes on after a failing hook.
     */
    private void invokeScriptMethod(String methodName)
    {
        // Returns before any logging when no script is configured, so batches without a script pay
        // no engine cost.
        if ( docCtx.getDocConverterJob().getScriptID() == null || docCtx.getDocConverterJob().getScriptID().isEmpty() )
        {
            return;
        }
        docCtx.getLogger().log(Level.FINE, docConverterBundle.getString("SCRIPT_INVOKING_MEHTOD"), new Object[] { methodName });
        try
        {
            CaptureScriptEngines.invokeFunction(docCtx.getScriptEngine(), methodName, docCtx);
        }
        catch (javax.script.ScriptException e)
        {
            docCtx.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
        catch (NoSuchMethodException e)
        {
            docCtx.getLogger().log(Level.FINEST, docConverterBundle.getString("SCRIPT_NOSUCHMETHOD"), new Object[] { methodName, e} );
        }
        finally
        {
            // Logged from finally, so the completion message appears even when the call failed or
            // the function was missing.
            docCtx.getLogger().log(Level.FINE, docConverterBundle.getString("SCRIPT_METHODCALLED"), new Object[] { methodName });
        }
    }

    /**
     * Entry point for one locked batch. It runs the preProcessBatch hook, records metrics and
     * audit entries, and converts the documents through processBatchDocuments. On any exception it
     * purges the extracted batch files and rethrows as CaptureException. The finally block always
     * stops the timing phase, runs postProcessBatch and writes the finish audit.
     */
    @Override
    public BatchProcessingResult processBatch(BatchLockEntity ble) throws CaptureException
    {

        // Clears a cancel request left over from the previous batch before the first hook of this
        // one.
        docCtx.setCancel(false);
        BatchEntity batch = ble.getBatch();
        this.ble = ble;
        docCtx.setBle(this.ble);
        
        // A cancel from preProcessBatch returns before the try block. No finish audit, no
        // postProcessBatch hook and no persistence happen, and the result carries a null processor
        // and job.
        invokeScriptMethod("preProcessBatch");
        if (docCtx.getCancel())
        {
            // script requested to cancel the operation
            docCtx.getLogger().fine("Script requested to cancel operation.");
            return new BatchProcessingResult(null, null);
        }

        /*
     * DMS nouns/events
     */
    Noun docConversionBase = Noun.create(DMS_DOCCONVERSIONPROCESSOR_BASE + "/" + currJob.getJobName(), DC_DOCUMENTCONVERTER_METRICS); // NOI18N
    // Counts one event for each batch that has documents to convert, and one exception event for
    // each batch that fails in any of the catch blocks below.
    Event documentsConverted = Event.create(docConversionBase, "totalBatchesConverted", DMS_LITERALS.getString("TOTAL_BATCHES_CONVERTED_EVENT")); 
    Event documentExceptions = Event.create(docConversionBase, "totalDocumentConversionExcptns", DMS_LITERALS.getString("TOTAL_CONVERSION_EXCEPTION_EVENT")); 
    PhaseEvent documentConversionPhase = PhaseEvent.create(docConversionBase, "documentConversionTime", DMS_LITERALS.getString("TOTAL_DOCUMENT_CONVERSION_TIME_PHASE")); // NOI18N 
        // Derive metrics
        documentConversionPhase.deriveMetric(511);
    // Stays 0 unless the conversion phase actually started, and finally passes this value to stop
    // either way, for example when the batch has no documents.
    long token = 0;

        try
        {
            
            // Create derived event for document conversion in the KEYBASE
            Noun metrics = Noun.create(DMS_KEY_BASE, DC_KEY_METRICS);
            // Event under the shared key-metrics noun; it is handed down through
            // processBatchDocuments to processDocument.
            Event docsConvertedMetric = Event.create(metrics, "totalDocumentsConverted", DMS_LITERALS.getString("KEY_TOTAL_DOCUMENTS_CONVERTED"));
            docsConvertedMetric.deriveMetric(511);

            
            
            // Process Batch
            List<DocumentEntity> documents = bms.loadDocuments(batch.getId());


            logger.log( Level.FINE, docConverterBundle.getString("LOG_BEGIN_PROCESS"), new Object[] { batch.getId(), currJob.getJobName() } );  
            logger.fine("Start of document conversion job "  + currJob.getJobName());

            // The start audit records the loaded document count and the batch's item count, before
            // any conversion changes them.
            bms.auditActivity(ble, AUDIT_PROCESS_BATCH, documents.size(), batch.getItemCount(), currJob.getJobID(), null, null, null, null);

            // With an empty document list no conversion runs; the caller gets a result with no
            // next processor, while finally still runs the end hook and audit.
            if (documents != null && documents.size() > 0)
            {
                documentsConverted.occurred();
                token = documentConversionPhase.start();

                // The normal result comes from postProcessing through processBatchDocuments, and
                // carries the next processor and job chosen from the success or error settings.
                return processBatchDocuments(ble, documents, docsConvertedMetric);
            }
            logger.fine("Processing complete, no documents found to process.");
            return new BatchProcessingResult(null, null);
        }
        catch (BatchLockException e)
        {
            // A lock failure counts as a conversion exception; the extracted working files are
            // purged before the CaptureException is thrown.
            logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_LOCK_BATCH"), new Object[] { ble.getId(), e });
    
       documentExceptions.occurred();
            logger.fine("Purging extracted batch.");
            bms.purgeExtractedBatch(batch.getId());
            // The two typed catches rethrow with the message and Boolean.FALSE, while the generic
            // catch below wraps the exception itself with Boolean.TRUE.
            throw new CaptureException(e.getMessage(), Boolean.FALSE);
        }
        catch (CaptureException e)
        {
            logger.log(Level.SEVERE, docConverterBundle.getString("LOG_CAPTURE_ERR_LOCK_BATCH"), new Object[] { ble.getId(), e });
 
    documentExceptions.occurred();
            logger.fine("Purging extracted batch.");
            bms.purgeExtractedBatch(batch.getId());
            throw new CaptureException(e.getMessage(), Boolean.FALSE);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_LOCK_BATCH"),new Object[] { ble.getId(), e });

    documentExceptions.occurred();
            logger.fine("Purging extracted batch.");
            bms.purgeExtractedBatch(batch.getId());
            throw new CaptureException(e, Boolean.TRUE);
        }
        finally
        {
            // Runs on every path after the try began, including exceptions. The end audit records
            // the batch's item count at that moment.
            documentConversionPhase.stop( token );
            // tidy up
            invokeScriptMethod("postProcessBatch");
            logger.fine("Processing complete.");
            bms.auditActivity(ble, AUDIT_FINISH_BATCH, batch.getItemCount(), 0, currJob.getJobID(), null, null, null, null);
        }
    }

     /**
      * Converts every document and then its attachments, deletes documents left without pages, and
      * deletes the batch if no document remains. It then decides whether to merge. Any exception
      * is caught and its message becomes the error that selects the error settings. The documents
      * are reloaded and postProcessing runs. A cancel from a document or attachment hook returns
      * at once, skipping merge and postProcessing.
      */
     private BatchProcessingResult processBatchDocuments(BatchLockEntity ble, List<DocumentEntity> documents, Event docsConvertedMetric)
        throws CaptureException, BatchLockException 
     {
            // Null means success; once set it drives the failure branch of every choice in
            // prepareContextData.
            String error = null;
       try
        {

            // An explicit iterator is used so that documents deleted for having no pages can be
            // removed from the list during the loop without a ConcurrentModificationException.
            Iterator<DocumentEntity> itr = documents.iterator();
            while(itr.hasNext())
            {
                DocumentEntity document = itr.next();
                // Reset before each document so a cancel meant for one document does not stop the
                // next.
                docCtx.setCancel(false);
                docCtx.setActiveDocument(document);
                
                // When document conversion is switched off, the attachment conversion and the
                // empty-document cleanup below still run for this document.
                if (!currJob.isDoNotConvertDocs())
                {
                    boolean processDoc = false;
                    DocumentTypeEntity def = new DocumentTypeEntity();
                    def.setDocTypeID("0");
                    
                    // A null or empty type list means every document type qualifies; otherwise
                    // membership uses DocumentTypeEntity equality with the document's type.
                    List<DocumentTypeEntity> docTypes = currJob.getDocumentTypes();
                    if(docTypes != null && !docTypes.isEmpty())
                    {
                        if(docTypes.contains(document.getDocumentType()))
                        {
                            processDoc = true;
                        }
                        
                    }else
                    {
                        processDoc = true;
                    }
                 
                if (processDoc)
                {
                    // A cancel here returns a result with a null processor and job, so the
                    // remaining documents, the merge and the batch persistence are all skipped.
                    invokeScriptMethod("preProcessDocument");
                    if (docCtx.getCancel())
                    {
                        // script requested to cancel the operation
                        docCtx.getLogger().fine("Script requested to cancel operation.");
                        return new BatchProcessingResult(null, null);
                    }
                    
                    logger.fine("Processing document titled " + document.getDocumentTitle() + " id=" + document.getDocumentID());
                    // Documents are converted with the job's document filter settings; attachments
                    // below use the attachment settings.
                    processDocument(document, currJob.getFilterpatternRegEx(),currJob.getDocFilter(), docsConvertedMetric);
                    
                    invokeScriptMethod("postProcessDocument");
                
                }else 
                    logger.log(Level.FINE, "Skipping document due to the document type restriction specified in the document conversion job.");
                
            }
                
            // Attachments are loaded by the parent document's id and run through the same page
            // conversion as documents.
            if (!currJob.isDoNotConvertDocAttachments())
            {
                List<DocumentEntity> documentAttachments = bms.loadDocumentAttachments(document.getDocumentID());

                if (documentAttachments != null && !documentAttachments.isEmpty())
                {
                             
                    for (DocumentEntity docAttachment : documentAttachments)
                    {
                        boolean processAttach = false;
                        docCtx.setCancel(false);
                        docCtx.setActiveAttachment(docAttachment);
                        
                        List<DocumentAttachmentTypeEntity> attachmentTypes = currJob.getAttachmentTypes();
                        
                        // Same rule as for document types: with no type list every attachment
                        // qualifies, but once a list is set an attachment with a null type is
                        // skipped.
                        if ( attachmentTypes != null && !attachmentTypes.isEmpty() )
                    {
                            if ( docAttachment.getDocumentAttachmentType() != null && attachmentTypes.contains(docAttachment.getDocumentAttachmentType()) )
                        {
                                processAttach = true;
                            }
                        }else
                        {
                            processAttach = true;
                }
                        if (processAttach)
                        {
                            // Like the document hooks, a cancel from preProcessAttachment ends the
                            // whole batch run without merge or postProcessing.
                            invokeScriptMethod("preProcessAttachment");
                            if (docCtx.getCancel())
                            {
                                // script requested to cancel the operation
                                docCtx.getLogger().fine("Script requested to cancel operation.");
                                return new BatchProcessingResult(null, null);
                            }
                    
                            logger.fine("Processing document attachment titled " + document.getDocumentTitle() + " id=" + document.getDocumentID());
                            // The attachment's pages are converted with the attachment filter
                            // regex and flag.
                            processDocument(docAttachment, currJob.getAttachmentFilterPatternRegEx(), currJob.getDocAttachmentFilter(), docsConvertedMetric);
                    
                            invokeScriptMethod("postProcessAttachment");
                        }else
                            logger.log(Level.FINE, "Skipping document attachment due to the attachment type restriction specified in the document conversion job.");
                    }

                }
            }


               // delete document if it has no pages
           List<DocumentPageEntity> documentPages = bms.loadDocumentPages(document.getDocumentID());
           // After conversion a document can be left with no pages. For example, if every exported
           // image is smaller than the blank-byte threshold, the original page is still unlinked
           // and no new page is linked. Such documents are deleted and dropped from the list, so
           // the steps below see only documents with pages.
           if (documentPages.size() == 0)
           {
                     bms.deleteDocument(ble.getId(), document.getDocumentID());
                  itr.remove();
           }
            }

            // When every document was deleted the batch itself is deleted, and the method returns
            // without reloading documents or running postProcessing.
            if (documents.size() == 0)
            {
                bms.deleteBatch(ble.getId());
          return new BatchProcessingResult(null, null);
         }

     // If all documents are non image docs then we process any required merge otherwise
     // no merge will take place.
     List<DocumentEntity> nonImageDocs = new ArrayList<DocumentEntity>();
         // A document counts as non-image when its first page's item has a source format.
         // Converted items get an empty source format, so fully converted documents count as image
         // documents. Reading the first page is possible because documents without pages were
         // removed above.
         for (DocumentEntity document : documents)
         {
            List<DocumentPageEntity> documentPages = bms.loadDocumentPages(document.getDocumentID());
            DocumentPageEntity firstPage = documentPages.get(0);
            String sourceFormat = firstPage.getBatchItemEntity().getSourceFormat();
            if (sourceFormat != null && !sourceFormat.isEmpty())
            {
               nonImageDocs.add(document);
            }
         }
    
         // With merge-only-image set, non-image documents are dropped from the merge instead of
         // blocking it. For example, with three documents where one stays a word-processor file
         // because its name failed the filter, the other two are merged and that one is left
         // alone. Without the flag no merge happens.
         boolean mergeOnlyImageFiles = currJob.isMergeOnlyTiffDoc();
         if (mergeOnlyImageFiles && !nonImageDocs.isEmpty())
         {
         documents.removeAll(nonImageDocs);
         nonImageDocs.clear();
      }

         // Merge runs only when no non-image document is left and the list is non-empty; removeAll
         // above may have emptied it.
         if (nonImageDocs.isEmpty() && !documents.isEmpty())
         {
            mergeDocuments(currJob.getMergeOption(), 
               currJob.getMetaDataOption(), 
               currJob.getAttachmentIncludeOption(), 
               documents, 
               currJob.isMergeToBeginning());
         }
         else
         {
            // The skip warning is logged only when a merge was actually configured.
            if (currJob.getMergeOption() != DocumentMergeOption.doNotMerge)
            {
                 logger.log(Level.WARNING, docConverterBundle.getString("LOG_WARNING_SKIP_MERGE"));
            }
         }

    
        }
        catch (Exception ex)
        {
            // The exception message becomes the batch error, the failure email body and the switch
            // to the error settings.
            error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_PROCESS"), ex);
        }
           // The documents are reloaded from storage so that postProcessing and the success email
           // count reflect the deletions and merges done above.
           BatchEntity batch = ble.getBatch();
        batch.setDocuments(bms.loadDocuments(batch.getId()));
        logger.log(Level.FINE, docConverterBundle.getString("LOG_REFRESH_DOC"));
        // Runs both after success and after a caught exception; only the error value differs.
        return postProcessing(ble, error);
    }

    /**
     * Collects the post-processing decisions into a PostProcessContext, taking each from the job's
     * success or error setting depending on whether error is null. It chooses the new name,
     * status, priority, state, next processor and job, and the email fields. Unset settings leave
     * the matching context fields null or 0, which postProcessing treats as no change.
     */
    private PostProcessContext prepareContextData(BatchEntity batch, String error) throws CaptureException
    {
        PostProcessContext ppCtx = new PostProcessContext();

        // Preparing new batch name
        String prefix = null;
        if (error == null)
        {
            prefix = currJob.getRenamePrefix();
        }
        else
        {
            prefix = currJob.getErrRenamePrefix();
        }
        // The new name is generated only when the chosen prefix is non-empty; bms.createBatchName
        // builds it from the job id and the prefix.
        if (prefix != null && !prefix.isEmpty())
        {
            String newName = bms.createBatchName(currJob.getJobID(), prefix);
            ppCtx.setRenameBatch(newName);
        }

        // Preparing new batch status
        String statusID = null;
        if (error == null)
        {
            statusID = currJob.getRenameStatus();
        }
        else
        {
            statusID = currJob.getErrRenameStatus();
        }
        if (statusID != null && !statusID.isEmpty())
        {
            // The status id is matched against the workspace's statuses and the first match is
            // used; when nothing matches, the status stays null and the batch status is not
            // changed.
            List<BatchStatusEntity> batchStatuses = wms.loadBatchStatuses(currJob.getWorkspaceID());
            
            for (BatchStatusEntity statusEntity : batchStatuses)
            {
                if (statusEntity.getStatusID().equals(statusID)) 
                {
                    ppCtx.setStatus(statusEntity);
                    break;
                }
            }
        }

        // preparing new priority
        Integer newPriority = null;
        if (error == null)
        {
            newPriority = currJob.getRenamePriority();
        }
        else
        {
            newPriority = currJob.getErrRenamePriority();
        }
        // A null priority becomes 0, which falls outside the 1 to 10 range postProcessing applies,
        // so the batch priority stays as it was.
        if (newPriority != null)
        {
            ppCtx.setPriority(newPriority);
        }else
        {
            ppCtx.setPriority(0);
        }
        // preparing new state of the batch
        if (error == null)
        {
            // The state is always set: ready after success, error after failure.
            ppCtx.setBatchState(BatchEntity.BATCH_STATE_READY);
        }
        else
        {
            ppCtx.setBatchState(BatchEntity.BATCH_STATE_ERROR);
        }
        // preparing target processor and job
        String processorID = null;
        String processorJobID = null;
        if (error == null)
        {
            processorID = currJob.getProcessorID();
            processorJobID = currJob.getProcessorJobID();
        }
        else
        {
            processorID = currJob.getErrProcessorID();
            processorJobID = currJob.getErrProcessorJobID();
        }
        // Either id may be null; postProcessing passes them as they are into the
        // BatchProcessingResult.
        ppCtx.setProcessorID(processorID);
        ppCtx.setProcessorJobID(processorJobID);

        // preparing email
        String recipient = null;
        String subject = null;
        String msg = null;
        if (error == null)
        {
            // success
            recipient = currJob.getRenameEmail();
            subject = MessageFormat.format(docConverterBundle.getString("EMAIL_SUBJECT_SUCCESS"),
                batch.getBatchName());
            // The document count comes from the list reloaded just before postProcessing.
            msg = MessageFormat.format(docConverterBundle.getString("EMAIL_TOTAL_DOC"), batch.getDocuments().size());
            msg = msg + "\n" + MessageFormat.format(docConverterBundle.getString("EMAIL_DOC_JOB"), currJob.getJobName());
        }
        else
        {
            // failure
            recipient = currJob.getErrRenameEmail();
            subject = MessageFormat.format(docConverterBundle.getString("EMAIL_SUBJECT_FAILED"),
                batch.getBatchName());
            // The failure body is the raw exception message, unformatted.
            msg = error;
        }
        
        // Email fields are filled only for a non-empty recipient, and always as a one-element
        // list.
        if ( recipient != null && !recipient.isEmpty() )
        {
            List<String> tos = new ArrayList<String>();
            tos.add(recipient);
            ppCtx.setEmailRecipients(tos);
            ppCtx.setEmailMessage(msg);
            ppCtx.setEmailSubject(subject);
        }
        
        return ppCtx;
    }

    /**
     * Applies the prepared decisions to the batch entity, persists it, purges the extracted
     * working files and builds the result with the next processor and job. It sends the email
     * last. The persist comes before the purge, so the stored batch is updated before the working
     * copy is discarded.
     */
    private BatchProcessingResult postProcessing(BatchLockEntity ble, String error) throws CaptureException, BatchLockException
    {

        BatchEntity batch = ble.getBatch();
        BatchProcessingResult result = null;

        PostProcessContext ppCtx = prepareContextData(ble.getBatch(), error);

        // Rename Batch
        if ( ppCtx.getRenameBatch() != null && !ppCtx.getRenameBatch().isEmpty() )
        {
            batch.setBatchName(ppCtx.getRenameBatch());
            logger.log(Level.FINE, docConverterBundle.getString("LOG_POST_RENAMEBATCH"),
                    new Object[] { ppCtx.getRenameBatch() });
        }

        // Change batch status
        if (  ppCtx.getStatus() != null )
        {
            batch.setStatus(ppCtx.getStatus());
            logger.log(Level.FINE, docConverterBundle.getString("LOG_POST_CHANGEBATCHSTATUS"),
                    new Object[] { ppCtx.getStatus().getValue() });
        }

        // Change batch priority
        if (ppCtx.getPriority() > 0 && ppCtx.getPriority() <= 10)
        {
            batch.setPriority(new Integer(ppCtx.getPriority()));
            logger.log(Level.FINE, docConverterBundle.getString("LOG_POST_CHANGEBATCHPRIORITY"),
                    new Object[] { ppCtx.getPriority() });
        }

        batch.setState(ppCtx.getBatchState());
        // On success this sets the error message to null, replacing any earlier message on the
        // batch.
        batch.setErrorMessage(error);
        logger.log(Level.FINE, docConverterBundle.getString("LOG_POST_CHANGEBATCHSTATE"),
                new Object[] { batch.getState() });
        
        // persist batch
        bms.persistBatch(ble.getId(), batch);
        logger.log(Level.FINE, docConverterBundle.getString("LOG_POST_PERSISTBATCH"));

        bms.purgeExtractedBatch(batch.getId());

        // new ProcessorID and JobID configured?
        result = new BatchProcessingResult(ppCtx.getProcessorID(), ppCtx.getProcessorJobID());
        logger.log(Level.FINE, docConverterBundle.getString("LOG_POST_RELEASEBATCH"),
                new Object[] { ppCtx.getProcessorID(), ppCtx.getProcessorJobID() });

        // send email if any
        if (!isEmptyRecipient(ppCtx.getEmailRecipients()) 
                && ppCtx.getEmailMessage() != null
                && !ppCtx.getEmailMessage().isEmpty() )
        {
            sms.sendSystemEmail(ppCtx.getEmailRecipients(), ppCtx.getEmailSubject(), ppCtx.getEmailMessage());
            logger.log(Level.FINE, docConverterBundle.getString("LOG_POST_EMAILSENT"),
                    new Object[] { getRecipientsString(ppCtx.getEmailRecipients()) });
        }
        return result;
    }
    
    /**
     * Joins the recipients with "; " for logging. For example, ["a", "b"] gives "a; b", and ["",
     * "b"] gives "b" because an empty first entry leaves the result empty.
     */
    private String getRecipientsString(List<String> to)
    {
        String returnValue = "";
        if (to != null && to.size() > 0)
        {
            for(int i=0; i<to.size(); i++)
            {
                if (returnValue.isEmpty())
                {
                    returnValue = to.get(i);
                }else
                {
                    returnValue = returnValue + "; " + to.get(i);
                }
            }
        }
        return returnValue;
    }
    
    /**
     * True for null, for an empty list, or when every entry is null or empty. For example, [null,
     * ""] gives true and [null, "x"] gives false.
     */
    private boolean isEmptyRecipient(List<String> to)
    {
        if (to == null)
            return true;
        if (to.size() == 0)
            return true;
        
        for(int i=0; i < to.size(); i++)
        {
            if ((to.get(i) != null) && (!to.get(i).isEmpty()))
            {
                return false;
            }
        }
        return true;
    }

    public String getProcessorName()
    {
        return PROCESSOR_NAME;
    }

    /**
     * As a scriptable component (the admin console's scripts), its scripts are kept under PRODUCT_ID.
     */
    public String getProductID()
    {
        return PRODUCT_ID;
    }

    public String getComponentName()
    {
        return PROCESSOR_NAME;
    }

    /**
     * Loads the job class by name; if loading fails the stack trace is printed and null is
     * returned.
     */
    @Override
    public Class getProcessorJobClass()
    {
        Class c = null;
        try
        {
            c = Class.forName("oracle.odc.docconverter.DocConverterJob");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return c;
    }

     /**
      * Exports an extracted input file through DocumentExportImpl. It writes images into an
      * "images" folder next to the input, named after the input's parent directory, with the
      * extension taken from the job's output format string minus its first three characters. The
      * file is always closed afterwards, and a close failure is only logged.
      */
     private ExportStatusCode exportNonImageFileUsingOldOIT(File infile) throws DocExportException
     {
        if (docExport == null)
        {
            docExport = new DocumentExportImpl();
        }
        
        System.out.println("infile = " + infile);

        DocInfo docInfo = null;
        ExportStatusCode result = null;
        try
        {
               // The returned DocInfo is closed in finally, so the input file is released whether
               // export succeeds or fails.
               docInfo = docExport.openFile(infile, false);

            String outputExtractPath  = infile.getParentFile().toString() +
                                    File.separatorChar + "images";

            File opdirfile = new File(outputExtractPath);

            // if output directory does not exists create one.
            if(!opdirfile.exists())
            {
                // The output folder is created on demand, so the first export for an item can
                // write into it.
                opdirfile.mkdirs();
            }

               outputExtractPath = outputExtractPath +
                                        File.separatorChar +
                                        infile.getParentFile().getName() +
                                        "." + 
               currJob.getOutImageFormat().substring(3);

            // A failure reading this setting throws CaptureException, which the catch below wraps
            // as DocExportException.
            String paperSize = sms.getSetting("oracle.odc.doc_conversion_max_paper_size_oit");
            
            // Bit depth is 1 unless the job's output image format is 2, in which case it is 8; the
            // OIT method below documents these as bilevel and grayscale.
            int tiffBitDepth = 1;

            if(currJob.getOutputImageFormat() == 2)
                tiffBitDepth = 8;

               // Takes the same argument order as the OIT path below: output path, format, JPEG
               // quality, bit depth, the two zero flags, DPI and paper size.
               result =  docExport.export(docInfo, outputExtractPath,
                         currJob.getOutImageFormat(), currJob.getJpegQuality(),
                                    tiffBitDepth,0,0,currJob.getDpi(),
                      paperSize);
        }
           catch (DocExportException e)
           {

                  logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_CONVERT_DOC"),
                          new Object[] { infile.getName(), e });
            throw e;
           }
        catch (CaptureException e)
        {
            logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_CONVERT_DOC"),
                    new Object[] { infile.getName(), e });
            throw new DocExportException(e);
        }
        finally
        {
            if (docInfo != null)
            {
           // Close failures are logged and swallowed so they do not replace the export's own
           // result or exception.
           try
               {
                 docExport.closeFile(docInfo);
               }
               catch (DocExportException e)
               {
              logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_EXPORT_DOC"),
                      new Object[] { infile.getName(), e });
                e.printStackTrace();
               }
            }
        }
        return result;

    }

    /**
     * Exports a batch item through OILinkDocumentExportService. No input file or output path is
     * passed; instead the DocInfo receives the item id, the batch manager and the output format so
     * the service works from the stored item. The settings match the old path, except that a
     * paper-size read failure only logs a warning.
     */
    private ExportStatusCode exportNonImageFileUsingOIT(String itemID) throws DocExportException
    {
        if (docExport == null)
        {
            docExport = new OILinkDocumentExportService();
        }

       DocInfo docInfo = null;
       ExportStatusCode result = null;
       
       try
       {
             // The file argument is null here; the item is identified through the DocInfo fields
             // set next.
             docInfo = docExport.openFile(null, false);
           docInfo.setItemId(itemID);
           docInfo.setBms(bms);
           docInfo.setOutPutImageFormat(currJob.getOutImageFormat());
           docInfo.setLogger(logger);
           
           // Stays empty when the paper-size setting cannot be read, and the export runs with it
           // anyway.
           String paperSize = "";
           try
           {
                paperSize = sms.getSetting("oracle.odc.doc_conversion_max_paper_size_oit");
           } catch (CaptureException e)
           {
                logger.log(Level.WARNING, "unable to read the oit doc conversion max paper size setting");
           }

           int tiffBitDepth = 1;
           if (currJob.getOutputImageFormat() == 2)
           {
               tiffBitDepth = 8;
           }
            
           result = docExport.export(docInfo, 
                   null, // output path
                   currJob.getOutImageFormat(), //format
                   currJob.getJpegQuality(), // jpeg quality (0-100)
                   tiffBitDepth, // 1 => bilevel (black/white) 8=> grayscale 
                   0, // do not describe
                   0, // do not shrink to fit
                   currJob.getDpi(),
                   paperSize);
           
       } catch (DocExportException e)
       {
           // No file name exists on this path, so the log uses a fixed placeholder.
           logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_CONVERT_DOC"), new Object[] { "file", e });
           throw e;
       }
       finally
       {
           if (docInfo != null)
           {
               try
               {
                   docExport.closeFile(docInfo);
               } catch (DocExportException e)
               {
                   logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_EXPORT_DOC"),
                           new Object[] { "input file error", e });
                   e.printStackTrace();
               }
           }
       }
       return result;
   }

    /**
     * Converts an item with the configured external program. It extracts the item, gives it an
     * extension from the source format, runs the preInvokeExternalProcess hook, applies script
     * overrides, fills the command-line placeholders and runs the program. A failed run deletes
     * the output folder's files and throws. A cancel from the hook throws DocExportException,
     * which reaches processBatchDocuments and turns the batch into an error batch.
     */
    private List<File> exportNonImageFileUsingExternalApp(String itemID, String sourceFormat)
       throws DocExportException, CaptureException
    {
        File srcFile = new File(bms.extractBatchItemToDirectory(itemID).getParent(), itemID);
        // The extension is the lowercased source format. For example, item "B.3" with format "PDF"
        // is renamed to "B.3.pdf" in the extraction directory.
        File sourceFile = new File(srcFile.getAbsolutePath().concat("." + sourceFormat.toLowerCase()));
        srcFile.renameTo(sourceFile);
        
        // Execute script
        docCtx.setCancel(false);
        invokeScriptMethod("preInvokeExternalProcess");
        if (docCtx.getCancel())
        {
            // script requested to cancel the operation
            docCtx.getLogger().fine("Script requested to cancel operation.");
            throw new DocExportException("Export external operation is cancelled by invokeExternalExport script event.");
        }
        
        // Output goes to an "images" folder beside the renamed input, created when missing.
        File fileOutputPath = new File(sourceFile.getParentFile(), "images");
        if (!fileOutputPath.exists())
        {
            fileOutputPath.mkdirs();
        }
        
        // The default output is the input name without its extension plus ".TIF", for example
        // "B.3.TIF"; a script may replace it below.
        File tiffOutputFile = new File(fileOutputPath, ImageUtil.getFileNameWithoutExtension(sourceFile.getName()) + ".TIF");

        // overwrite if necessary
        if (docCtx.getExternalProgramCommandLine() != null)
        {
            // Script overrides are written into currJob itself, so they also apply to every later
            // external conversion by this instance. A null value or -1 means the script left the
            // setting alone.
            currJob.setExtConvCommandLine(docCtx.getExternalProgramCommandLine());
        }
        if (docCtx.getExternalProgramMonitoringMethod() != -1)
        {
            currJob.setExtConvMonitoringMethod(docCtx.getExternalProgramMonitoringMethod());
        }
        if (docCtx.getExternalProgramSuccessCode() != -1)
        {
            currJob.setExtConvSuccessReturnCode(docCtx.getExternalProgramSuccessCode());
        }
        if (docCtx.getExternalProgramTimeout() != -1)
        {
            currJob.setExtConvTimeout(docCtx.getExternalProgramTimeout());
        }
        if (docCtx.getExternalProgramPath() != null)
        {
            currJob.setExtConvProgram(docCtx.getExternalProgramPath());
        }
        if (docCtx.getExternalProgramDestFile() != null)
        {
            tiffOutputFile = docCtx.getExternalProgramDestFile();
        }

        // prepare the command line for external program
        String cmdLine = currJob.getExtConvCommandLine();
        // String.replace substitutes every occurrence. For example, "conv <Input File> <Output
        // File>" becomes "conv /w/B.3.pdf /w/images/B.3.TIF".
        cmdLine = cmdLine.replace("<Input File>", sourceFile.getAbsolutePath());
        cmdLine = cmdLine.replace("<Output File>", tiffOutputFile.getAbsolutePath());
        cmdLine = cmdLine.replace("<Output Dir>", fileOutputPath.getAbsolutePath());
        
        // pass parameter to the external program
        DocumentExportExternal docExport = new DocumentExportExternal();
        // Runs the program with the prepared command line; the success return code, monitoring
        // method and timeout come from the job after the overrides above.
        DocumentExportExternal.ExportResult result = docExport.export(tiffOutputFile, //output tiff file
                currJob.getExtConvProgram(), // external program
                cmdLine, // command line for the execution
                currJob.getExtConvSuccessReturnCode(), // return code
                currJob.getExtConvMonitoringMethod(),
                currJob.getExtConvTimeout());

        // validate results
        DocExportException ex = validateExternalExportResult(result, tiffOutputFile, 
            ImageUtil.getFileNameWithoutExtension(sourceFile.getName()));
        
        // On failure every file directly inside the images folder is deleted, then the folder
        // itself. File.delete removes a folder only when it is empty, so a subfolder there keeps
        // it in place.
        if (ex != null)
        {
            // failed
            File[] files = fileOutputPath.listFiles();
            for (int i = files.length - 1; i >= 0; i--)
            {
                files[i].delete();
            }
            fileOutputPath.delete();
            throw ex;
        }
        
        // run Script
        invokeScriptMethod("postInvokeExternalProcess");

        // succeeded -> build a list of tiff files
        return result.getExportedFiles();
    }

    /**
     * Checks the run result in a fixed order: return code mismatch, timeout, missing output file,
     * then a captured exception. Only the first failing reason is reported. On failure it returns,
     * rather than throws, a DocExportException with a message holding the reason, the workspace,
     * batch id and name, the item name, the program and the command line. It returns null when all
     * checks pass.
     */
    private DocExportException validateExternalExportResult(DocumentExportExternal.ExportResult result, 
        File tiffOutputFile, String itemID) throws DocExportException
    {
        String errorMessage = null;

        // validate return code
        Integer returnCode = result.getReturnCode();
        // The return code is compared only when the run produced one and the job sets a success
        // code. For example, return code 3 against success code 0 reports the return-code reason
        // even if the run also timed out.
        if (returnCode != null)
        {
            Integer successReturnCode = currJob.getExtConvSuccessReturnCode();
            if (successReturnCode != null && successReturnCode.intValue() != returnCode.intValue())
            {
                errorMessage = docConverterBundle.getString("ERR_EXT_CONV_REASON_RC");
            }
        }
        if (errorMessage == null) // if the reason is already found, don't go on to next condition
        {
            if (result.isTimedOut())
            {
                errorMessage = docConverterBundle.getString("ERR_EXT_CONV_REASON_TIMEOUT");
            }
        }
        if (errorMessage == null) // if the reason is already found, don't go on to next condition
        {
            if (!result.isTiffCreated())
            {
                errorMessage = MessageFormat.format(docConverterBundle.getString("ERR_EXT_CONV_REASON_OUTPUTFILE"), 
                    tiffOutputFile.getAbsolutePath());
            }
        }
        if (errorMessage == null) // if the reason is already found, don't go on to next condition
        {
            if (result.getException() != null)
            {
                errorMessage = docConverterBundle.getString("ERR_EXT_CONV_REASON_EXCEPTION");
            }
        }
        // No problem was found.
        if (errorMessage == null)
        {
            return null;
        }
        
        // Reads the batch from the ble field, so this must run inside processBatch.
        BatchEntity batch = ble.getBatch();
        // Process the message
        List<Object> params = new ArrayList<Object>();
        params.add(errorMessage);
        params.add(batch.getWorkspace().getWorkspaceName());
        params.add(batch.getId());
        params.add(batch.getBatchName());
        // The caller passes the source file name without its extension here, not the raw item id.
        params.add(itemID);
        params.add(result.getExternalProgram());
        params.add(result.getCommandLine());
        errorMessage = MessageFormat.format(docConverterBundle.getString("ERR_EXT_CONV"), params.toArray());
        
        // The return code is appended after the formatted message whenever the run produced one,
        // whatever the reason chosen.
        if (result.getReturnCode() != null)
        {
            errorMessage = errorMessage + " " + MessageFormat.format(docConverterBundle.getString("ERR_EXT_CONV_RC"),
                result.getReturnCode().toString());
        }
        
        return new DocExportException(errorMessage, result.getException());
    }    
    
    /**
     * Chooses how to convert one page and returns the produced files. The external program is used
     * when it is enabled and its regex matches the whole source file name. Otherwise the OIT path
     * is used: the linked service when isOILinkSupported is set, or the older extract-and-export
     * path. On the older path the extraction directory is added as the last element, and
     * processDocument removes it for cleanup.
     */
    private List<File> exportNonImageFile(String sourceFileName, String itemID, String sourceFormat) throws DocExportException, CaptureException
    {
        List<File> exportedFiles = null;
        if (Boolean.TRUE.equals(currJob.getExtConvEnabled()))
        {
            // String.matches needs the whole name to match. For example, ".*\\.pdf" matches
            // "report.pdf" but not "report.pdf.bak".
            String pattern = currJob.getExtConvFilterpatternRegEx();
            // check if the file is target of external conversion
            if (pattern != null && !pattern.isEmpty() && sourceFileName.matches(pattern))
            {
                exportedFiles = exportNonImageFileUsingExternalApp(itemID, sourceFormat);
            }
        }
        
        // Still null when the external program was not chosen, so the OIT export runs instead.
        if (exportedFiles == null) {
            ExportStatusCode result = null;
            if (CaptureApplicationLifecycleListener.isOILinkSupported) {
                result = exportNonImageFileUsingOIT(itemID);
                exportedFiles = result.getExportedFiles();
            } else {
                File inputFileExtractPath = null;
                try {
                    inputFileExtractPath = bms.extractBatchItemToDirectory(itemID);
                    logger.log( Level.FINEST, "inputFileExtractPath1 = " + inputFileExtractPath);
                    result = exportNonImageFileUsingOldOIT(new File(inputFileExtractPath.getParentFile(), itemID));
                    if (result != null) {
                        exportedFiles = result.getExportedFiles();
                    }
                } finally {
                    // Added only when the export produced a list; if the export threw,
                    // exportedFiles is still null and nothing is added.
                    if (inputFileExtractPath != null && exportedFiles != null) {
                        exportedFiles.add(inputFileExtractPath.getParentFile());
                    }                
                }
            }
            // With fallback enabled, a result that reports a Type 3 font is converted again with
            // the external program, and that program's file list replaces the OIT list.
            if (currJob.isFallback() && result.isType3Font()) {
                logger.info("Document has Type 3 Font. Fallback is enabled, processing document with fallback configuration");
                exportedFiles = exportNonImageFileUsingExternalApp(itemID, sourceFormat);
            }
        }
        
        return exportedFiles;
    }

    /**
     * Turns each exported image into a new batch item linked to the document. Files below the
     * blank-byte threshold are skipped. For each kept file it bumps the batch's last item number
     * and item count, streams the file into the database, links the item at the end of the
     * document, persists the batch and writes an audit entry. Every failure, including the
     * CaptureExceptions thrown inside, is wrapped in one CaptureException with a generic message.
     */
    private void associateConvertedImages(List<File> ImageFiles, String DocID, String originalItemID)
            throws CaptureException, BatchLockException, Exception
    {
        BatchEntity batch = ble.getBatch();
        long blankByteThreshold = currJob.getBlankByteThreshold();
        
    try
    {
           Iterator<File> itr = ImageFiles.iterator();
                        
                File importFile;
          int pageCount = 1;
            while(itr.hasNext())
            {
               importFile = itr.next();

               // A threshold of 0 or less disables the check. With a threshold of 1000, a 900-byte
               // image is skipped and gets no item or page.
               if(blankByteThreshold > 0)
               {
                    if(importFile.length() < blankByteThreshold)
                            continue;
               }
               

               // item ID
               batch.setLastItemNumber(batch.getLastItemNumber() + 1);
               // Both counters live on the shared batch entity and are persisted after each item,
               // so item ids keep increasing across pages and documents.
               batch.setItemCount(batch.getItemCount() + 1);

               // The id is the batch id, a dot and the new last item number. For example, batch
               // "42" with last number 7 gives item "42.8".
               String itemID = batch.getId() + "." + batch.getLastItemNumber().toString();

            BatchItemEntity bie = new BatchItemEntity();

            bie.setItemID(itemID);
            bie.setLinkCount(0);
            bie.setBatchEntity(batch);
            bie.setSourceFileName(importFile.getName());
            bie.setFileLength(importFile.length());
            bie.setModified(importFile.lastModified());
            // An empty source format marks the item as an image. processDocument then skips it as
            // already converted, and the merge check counts its document as an image document.
            bie.setSourceFormat("");
            // Records the non-image item this image was produced from.
            bie.setOriginalItemID(originalItemID);

                BufferedInputStream bis = null;
                
                try
                {
                    FileInputStream fis = new FileInputStream(importFile);
                    bis = new BufferedInputStream(fis);
                    BlobManager bm = new BlobManager();
                    bm.retriableStreamBatchItemToDatabase(bie, bis, logger);

                // now link the item to the document
                bms.linkItemToDocument(ble.getId(), bie.getItemID(), DocID, -1);
                pageCount = pageCount + 1;
                             
                // Persisting after every item saves the updated counters together with the item
                // just linked.
                bms.persistBatch(ble.getId(), batch);
                //audit activity
                /* Items creation within a document as part of document conversion is not audited
                 * instead logging the event with no info.
                 */
                bms.auditActivity(ble, ACTION_CREATE_BATCH_ITEM,0,0,"","","","","");
                }
                catch (NamingException e)
            {
                    logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_CREATE_ITEM"), e);
        
        throw new CaptureException(e);
            }
                catch (SQLException e)
            {
                    logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_CREATE_ITEM"), e);
                    throw new CaptureException(e);
            }
                catch (IOException e)
            {
                    logger.log(Level.SEVERE, docConverterBundle.getString("LOG_ERR_CREATE_ITEM"), e);
                    throw new CaptureException(e);
            }
                finally
            {
                    // The stream is closed on every path; a close failure is logged and does not
                    // replace an exception already thrown.
                    if (bis != null)
                    {
                        try
                        {
                            bis.close();
                        }
                        catch (IOException e)
                        {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                }
            }
    }catch(Exception ex)
    {
        // Wraps every failure, including a CaptureException, in a new CaptureException that keeps
        // the cause.
        throw new CaptureException("An error occurred in associateConvertedImages." , ex);
    }
    }

    /**
     * Merges the batch's documents according to the job option. Merge-all rolls every document up
     * together. Merge-first and merge-last take the first or last document as the source and merge
     * the rest with it, passing addToBeginning through. Any other option does nothing. The
     * caller's list is changed by removing the source document.
     */
    private void mergeDocuments(DocumentMergeOption docMergeOption, 
                       MetadataMergeOption metadataoption,
                       DocAttachmentIncludeOption attachmentIncludeOption,
                       List<DocumentEntity> documents,
                       boolean addToBeginning) throws CaptureException, BatchLockException
    {
        DocumentEntity sourceDoc = null;
        switch (docMergeOption)
        {
            case mergeAllDocuments :

                logger.fine("Performing document merge (Merge all)");

                bms.rollUpDocuments(ble.getId(),
                  metadataoption,
                            attachmentIncludeOption,
                              documents);
                break;
            case mergeFirstDocument :

                  // For example, [A, B, C] with merge-first uses A as the source and [B, C] as the
                  // rest; remove drops the first equal element.
                  sourceDoc = documents.get(0);
                  documents.remove(sourceDoc);

                logger.fine("Performing document merge (Merge first document)");
                bms.mergeDocuments(ble.getId(),
                                          metadataoption,
                                                   attachmentIncludeOption,
                                                   sourceDoc,
                                                   documents,
                                                           addToBeginning);
                break;
            case mergeLastDocument :

                sourceDoc = documents.get(documents.size() - 1);
                documents.remove(sourceDoc);

                logger.fine("Performing document merge (Merge last)");
                bms.mergeDocuments(ble.getId(),
                                                   metadataoption,
                                                    attachmentIncludeOption,
                                           sourceDoc,
                                                   documents,
                                                        addToBeginning);
                break;
            default:
                break;
        }
    }

    /**
     * Converts each non-image page of one document or attachment. It runs the page hooks, builds a
     * file name with the source format's extension, and applies the include regex and filter flag.
     * For each matching page it exports, links the images, unlinks the original page and updates
     * the title. A cancel from preProcessPage returns normally, skipping the remaining pages of
     * this document only, so the caller still runs its post hook.
     */
    private void processDocument(DocumentEntity document,
                                 String mask,
                                 Boolean docFilter,
                                 Event docsConvertedMetric)
            throws CaptureException, BatchLockException, Exception
    {
        List<DocumentPageEntity> documentPages = bms.loadDocumentPages(document.getDocumentID());
        
        for(DocumentPageEntity docPage: documentPages)
        {
            docCtx.setCancel(false);
            docCtx.setActivePage(docPage);
            
            invokeScriptMethod("preProcessPage");
            if (docCtx.getCancel())
            {
                // script requested to cancel the operation
                docCtx.getLogger().fine("Script requested to cancel operation.");
                return;
            }

            BatchItemEntity bie = docPage.getBatchItemEntity();
            String sourceFormat = docPage.getBatchItemEntity().getSourceFormat();
            // Items with no source format are images, for example those made by an earlier
            // conversion. They are skipped, and postProcessPage does not run for them.
            if (sourceFormat == null || sourceFormat.trim().isEmpty())
            {          
                logger.fine("Skipping document. Document is already in image format.");
                continue;
            }

            String sourceFileName = docPage.getBatchItemEntity().getSourceFileName();
            if(sourceFileName != null && !sourceFileName.isEmpty())
            {
                // Only the extension is replaced and lowercased. For example, "Memo.DOC" with
                // format "DOC" becomes "Memo.doc".
                int lastPeriodPos = sourceFileName.lastIndexOf('.');
                if (lastPeriodPos >= 0)
                    sourceFileName = sourceFileName.substring(0, lastPeriodPos);
                sourceFileName = sourceFileName.concat(("." + sourceFormat).toLowerCase());
              
            }else{ // should never be null...
                sourceFileName = ("." + sourceFormat).toLowerCase();
            }

            // A null filter flag counts as false, which converts every non-image page as long as
            // an include regex is set.
            if (docFilter == null)
                docFilter = false;
            
            
            //  include pattern
            FilenameMasksFilter ff = new FilenameMasksFilter(currJob.getFilterpattern());
            String regExInclude = mask;

            Pattern includePattern;
            // The include regex passed by the caller is used here. When it is null or empty,
            // includePattern is null and no page is converted, whatever the filter flag.
            if (regExInclude != null && !regExInclude.isEmpty())
            {
                includePattern = Pattern.compile(regExInclude);
            }
            else
            {
           includePattern = null;
            }
            
            // filename matches the inclusion pattern
            if(includePattern != null
                && (!docFilter || includePattern.matcher(sourceFileName).matches()))
            {
                File cleanupDir = null;
                // The finally block cleans the extraction directory even when export or linking
                // throws, so a failed page leaves no working files behind.
                try {
                
                    List<File> convertedImageFiles = exportNonImageFile(sourceFileName, docPage.getBatchItemEntity().getItemID(), sourceFormat);
                    if (convertedImageFiles != null && convertedImageFiles.size() > 0) {
                        // A directory at the end of the list is the extraction folder added by the
                        // older OIT path. It is removed so that only image files become items, and
                        // kept for cleanup.
                        File dir = convertedImageFiles.get(convertedImageFiles.size() - 1);
                        if (dir.exists() && dir.isDirectory()) {
                            cleanupDir = dir;
                            convertedImageFiles.remove(dir);
                        }
                    }
                    logger.log(Level.FINE, docConverterBundle.getString("LOG_LINK_DOC"));
                    associateConvertedImages(convertedImageFiles, 
                           document.getDocumentID(),
                           bie.getItemID());

                    // delete the document page and original batch item attached to the document
                    logger.log(Level.FINE, docConverterBundle.getString("LOG_UNLINK_DOC"));
                    // The original page is unlinked only after the new images are linked; if
                    // linking throws, the original page stays on the document.
                    bms.unlinkDocumentPage(ble.getId(), docPage.getDocPageID());

                    // Runs once for each converted page; every run yields the same title, so
                    // multi-page documents end with one consistent title.
                    updateDocumentTitle(convertedImageFiles, document);
            
                } finally {
                    
                    /**
                    * Purging the temporary files and directories extracted during
                    * non-tiff file conversion process by OIT
                    */
                    OILinkCaller.deleteFilesInDir(cleanupDir, logger);
                    logger.finest("working directory cleaned up. = " + cleanupDir);
                }
            }
            
            // Runs for converted pages and for pages that failed the filter, but not for image
            // pages skipped above.
            invokeScriptMethod("postProcessPage");
        }
    }

    /**
     * Replaces the title's extension with the one for the job's output format and persists the
     * document. For example, "Memo.docx" with format 1 becomes "Memo.jpg". When external
     * conversion is enabled, the first image's extension is used instead, so an output "B.3.TIF"
     * gives "Memo.TIF".
     */
    private void updateDocumentTitle(List<File> convertedImageFiles, DocumentEntity document) throws CaptureException, BatchLockException {
        String fileNameWithoutExt = ImageUtil.getFileNameWithoutExtension(document.getDocumentTitle());
        String newExtension = getOutputExtension(currJob.getOutputImageFormat());
        document.setDocumentTitle(fileNameWithoutExt + "." + newExtension);
                
        if(Boolean.TRUE.equals(currJob.getExtConvEnabled()) && convertedImageFiles != null && convertedImageFiles.size()>0){
            String firstImgName = convertedImageFiles.get(0).getName();
            if(firstImgName != null || !firstImgName.equals("")){
                // lastIndexOf returns -1 when the name has no dot, so the whole name becomes the
                // extension.
                int extStartIndex = firstImgName.lastIndexOf('.') + 1;
                document.setDocumentTitle(fileNameWithoutExt + "." + firstImgName.substring(extStartIndex));
            }
        }
        //persist document
        bms.updateDocument(ble.getId(), document);
    }

    /**
     * Maps 0 to "tif" and 1 to "jpg"; every other value keeps the "tif" default.
     */
    private String getOutputExtension(Integer outputImageFormat) {
        String newExtension = "tif";
        switch (outputImageFormat) {
            case 0: // TIFF
                newExtension = "tif";
                break;
            case 1: // Jpeg
                newExtension = "jpg";
                break;
        }        
        return newExtension;     
    }

}
