/*
 * Runs an XSL transformation and XPath field mapping job over every document and attachment in one
 * locked capture batch, then hands the batch on to its next processor. initialize must run first:
 * it stores the managers and the job from the context and loads the workspace index definitions.
 * processBatch then creates a temporary directory and loads the batch's documents.
 * processDocuments filters each attachment and document by type and sends it to processAttachment
 * or processDocument. Those methods extract content to files, transform it, map it, and store the
 * output according to the job's destination setting. postProcessing always runs last, whether
 * processing succeeded or failed, and sets the batch's name, status, priority, state and next
 * processor, and sends an optional email.
 */
package oracle.odc.xsltransformation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.batchmanager.BatchManager;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.batchprocessor.BatchProcessingResult;
import oracle.odc.batchprocessor.BatchProcessorContext;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.commit.CommitEventObject;
import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;
import oracle.odc.export.TIFFMultiImage;
import oracle.odc.recognitionprocessor.PostProcessContext;
import oracle.odc.systemmanager.SystemManager;
import oracle.odc.util.BlobManager;
import oracle.odc.util.ImageUtil;
import oracle.odc.util.logger.BatchProcessorLogger;
import oracle.odc.workspacemanager.WorkspaceManager;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * One instance keeps per-batch state in fields: the batch, its lock, the temporary directory and
 * the preserved-document map. Calls for one batch therefore share that state, and processBatch
 * overwrites the batch, the lock and the directory at the start of each call.
 */
public class XslTransformationBatchProcessor implements DCBatchProcessor, java.io.Serializable
{

    /**
     * Class-level java.util.logging logger used for entering and exiting traces and for warnings
     * with stack traces. It is separate from the BatchProcessorLogger field, which receives the
     * bundle messages tied to a batch.
     */
    private static final Logger LOGGER = Logger.getLogger(XslTransformationBatchProcessor.class.getName());

    /**
     * Constant returned by getProcessorName.
     */
    private static final String PROCESSOR_NAME = "XML Transformation Processor";

    private static final String DMSBASE = "/DC";
    /**
     * Per-job key metric nouns are built by appending "/" and the job name, so a job named Job1
     * reports under "/DC/Core/KeyMetrics/Job1".
     */
    private static final String DMS_KEY_BASE = DMSBASE + "/Core/KeyMetrics";
    /**
     * processBatch appends the job name to this base to create the noun that holds the batch
     * count, batch exception count and batch time metrics.
     */
    private static final String DMS_XSLTRANSFORMATIONPROCESSOR_BASE = DMSBASE + "/XslTransformationProcessor/";

    /**
     * Noun type passed to Noun.create for the per-document and per-attachment key metrics.
     */
    private static final String DC_KEY_METRICS = "DC_KeyMetrics";

    /**
    * DMS noun type for the XML Transformation processor metrics.
    */
    private static final String DC_XSLTRANSFORMATION_METRICS = "DC_XslTransformationProcessor";

    /**
     * Holds the display descriptions of the DMS events and phases, looked up with keys such as
     * XSLT_KEY_TOTAL_BATCHES_EVENT. ResourceBundle.getBundle throws MissingResourceException
     * during class initialisation if the bundle cannot be found.
     */
    private final static ResourceBundle DMS_LITERALS_BUNDLE = ResourceBundle.getBundle( "oracle.odc.resources.dms.DMSLiterals" );

    /**
     * Holds the log and error message patterns. Their {0}, {1}, ... placeholders are filled in by
     * MessageFormat or by the logger from the Object arrays passed with each call.
     */
    private static final ResourceBundle XSLTRANSFORMATION_BUNDLE = ResourceBundle.getBundle( "oracle.odc.xsltransformation.XslTransformationBundle" );

    // managers for the operation of the processor
    private SystemManager systemManager;
    /**
     * The batch manager performs every document, page, item and batch write, always under the
     * current lock's ID. It and the other managers stay null until initialize copies them from the
     * context.
     */
    private BatchManager batchManager;
    private WorkspaceManager workspaceManager;
    /**
     * Job manager that runs the XSL transformation and the XPath expression mapping for this
     * processor.
     */
    private XslTransformationJobManager xslTransformationJobMgr;

    // logger for the processor
    private BatchProcessorLogger logger;

    // job
    private XslTransformationJob currentJob;
    // batch currently processed
    private BatchEntity batch;

    /**
     * Lock on the batch being processed. Its ID is passed to every batchManager mutation, and the
     * cleanup in processDocument and processAttachment reads it again through getBatchLock.
     */
    private BatchLockEntity _batchLock;

    /**
     * Directory where documents are processed
     */
    private Path processingDirectory;

    /**
     * Map of original document ID to preserved document ID.
     */
    private Map<String, String> preservedDocMap = new HashMap<>();

    /**
     * The index definitions required for a workspace.
     */
    private Map<String, IndexDefinitionEntity> indexDefinitions;

    /**
     * Gets the batch entity for this batch processor.
     *
     * @return The batch entity for this processor.
     */
    protected BatchEntity getBatch()
    {
        // Set by processBatch from the lock before any other step, so it is null until the first
        // processBatch call.
        return batch;
    }

    /**
     * Sets the batch entity for this batch processor.
     *
     * @param batch The batch entity for this batch processor.
     */
    protected void setBatch( BatchEntity batch )
    {
        this.batch = batch;
    }

    protected BatchLockEntity getBatchLock()
    {
        return _batchLock;
    }

    protected void setBatchLock( BatchLockEntity batchLock )
    {
        _batchLock = batchLock;
    }

    /**
     * Returns the fixed display name of the processor.
     */
    public String getProcessorName()
    {
        return PROCESSOR_NAME;
    }

    /**
     * The class returned here matches the cast applied to ctx.getJob() in initialize.
     */
    @Override
    public Class<XslTransformationJob> getProcessorJobClass()
    {
        return XslTransformationJob.class;
    }

    /**
     * <p>Initialize the processor with the managers, logger and job of the context
     * and load the index definitions of the job's workspace.
     *
     * @param ctx The BatchProcessorContext instance.
     * @throws CaptureException
     */
    @Override
    public void initialize( BatchProcessorContext ctx )
        throws CaptureException
    {
        // Copies the managers out of the context. No other method receives them, so every later
        // call depends on this method having run first.
        this.systemManager = ctx.getSystemManager();
        this.batchManager = ctx.getBatchManager();
        this.workspaceManager = ctx.getWorkspaceManager();
        this.xslTransformationJobMgr = ctx.getXslTransformationJobManager();
        this.logger = ctx.getLogger();
        // Throws ClassCastException if the context carries a job of any other type.
        this.currentJob = (XslTransformationJob)ctx.getJob();
        // collect the index definitions
        List<IndexDefinitionEntity> idxDefs = workspaceManager.loadIndexDefinitions( currentJob.getWorkspaceID() );
        // Keys each definition by its index field ID. For example, definitions F1 and F2 give the
        // map {F1→def1, F2→def2}. Collectors.toMap throws IllegalStateException if two definitions
        // share an ID. A null list gives an immutable empty map, which leaves _getDocumentIndexes
        // with nothing to pad.
        this.indexDefinitions = (idxDefs == null) ? Collections.emptyMap() : idxDefs.stream().collect( Collectors.toMap( IndexDefinitionEntity::getIndexFieldID, idxDef -> idxDef ) );
    }

    /**
     * <p>Process the documents of the locked batch and run the post-processing of the batch.
     *
     * @param batchLock batch lock for the batch being processed
     * @return the BatchProcessingResult instance.
     * @throws CaptureException
     */
    @Override
    public BatchProcessingResult processBatch( BatchLockEntity batchLock )
        throws CaptureException
    {
        // Traces entry with the logger. The matching exiting trace sits in the finally block of
        // the post-processing try.
        LOGGER.entering( this.getClass().getSimpleName(), "processBatch" );

        // Batch and lock must be set before the first log call, because the log calls, the catch
        // blocks and the finally block all read them through the getters.
        setBatch( batchLock.getBatch() );
        setBatchLock( batchLock );

        // Logs the batch ID as {0} and the job name as {1}.
        logger.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "LOG_BEGIN_PROCESS" ), new Object[] { getBatch().getId(), currentJob.getJobName() } );

        // Create DMS events for this process method
        Noun dmsExternalProcessorBase = Noun.create( DMS_XSLTRANSFORMATIONPROCESSOR_BASE + "/" + currentJob.getJobName(), DC_XSLTRANSFORMATION_METRICS );

        // Counts only batches that actually contain documents, because occurred() is called in the
        // non-empty branch only.
        Event totalExternalProcessorBatches = Event.create( dmsExternalProcessorBase,
                                                            "totalExternalProcessorBatches",
                                                            DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_BATCHES_EVENT" ) );

        // Incremented in the finally block once for each batch whose processing threw anything.
        Event totalExternalProcessorBatchExceptions = Event.create( dmsExternalProcessorBase,
                                                                    "totalExternalProcessorBatchExceptions",
                                                                    DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_BATCH_EXCEPTIONS_EVENT" ) );

        // Times the whole batch. The phase starts inside the try and stops in the finally block
        // using the token returned by start.
        PhaseEvent externalProcessorPhase = PhaseEvent.create( dmsExternalProcessorBase,
                                                               "externalProcessorTime",
                                                               DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_TIME_PHASE" ) );

        externalProcessorPhase.deriveMetric( 511 );

        Throwable processingThrowable = null;
        // Still 0 when LOG_BATCH_START is logged, because the documents are loaded only
        // afterwards.
        Integer documentSize = 0;
        // A value of 0 means the phase never started, so the finally block calls stop only with a
        // token that start actually returned.
        long token = 0;
        Instant batchStartTime = null;
        // Stays null on success. postProcessing uses null versus non-null to choose between the
        // success settings and the error settings of the job.
        String errorString = null;
        BatchProcessingResult result = null;

        try
        {
            // Starts the batch timer before any work that can fail.
            token = externalProcessorPhase.start();
            batchStartTime = Instant.now();

            logger.log( Level.INFO, XSLTRANSFORMATION_BUNDLE.getString( "LOG_BATCH_START" ), new Object[] { currentJob.getJobName(), getBatch().getId(), documentSize } );

            // Uses the batch ID as the directory name prefix. The directory is shared by
            // transformDocument, mapDocument and _extractDocument for this batch and is removed by
            // purgeDocuments in the finally block.
            this.processingDirectory = Files.createTempDirectory( getBatch().getId() );

            // load all the documents for this batch
            List<DocumentEntity> documents = batchManager.loadDocuments( getBatch().getId() );

            // documentSize is 0 for both a null list and an empty list.
            documentSize = (documents == null) ? 0 : documents.size();
            // A null or empty document list goes to the else branch, which deletes the batch
            // through its lock instead of processing it.
            if(documents != null && documents.size() > 0)
            {
                totalExternalProcessorBatches.occurred();
                // Integer.valueOf parses the string batch ID. A non-numeric ID throws
                // NumberFormatException, which the Throwable catch records like any other failure.
                // The first document that fails ends the loop, so the documents after it in the
                // list are not processed.
                this.processDocuments( Integer.valueOf( getBatch().getId() ), getBatchLock(), documents );
            }
            else
            {
                // There are no documents for this batch. Delete the batch
                batchManager.deleteBatch( getBatchLock().getId() );

                // Logs the job name as {0} and the batch ID as {1} after the batch has been
                // deleted.
                logger.log( Level.INFO, XSLTRANSFORMATION_BUNDLE.getString( "LOG_BATCH_DELETED_NO_DOCS" ), new Object[] { currentJob.getJobName(), getBatch().getId() } );
            }
        }
        catch(BatchLockException e)
        {
            // A lock failure is handled like any other failure except for its log message: it is
            // recorded in processingThrowable and not rethrown.
            logger.log( Level.SEVERE, XSLTRANSFORMATION_BUNDLE.getString( "LOG_ERR_LOCK_BATCH" ), new Object[] { getBatch().getId(), e } );
            processingThrowable = e;
        }
        catch(Throwable t)
        {
            // Catching Throwable, Errors included, keeps the method running so that purge and
            // post-processing still happen. The failure reaches the batch only as the error
            // string.
            logger.log( Level.SEVERE, XSLTRANSFORMATION_BUNDLE.getString( "LOG_ERR_PROCESS" ), new Object[] { getBatch().getId(), t } );
            processingThrowable = t;
        }
        finally
        {
            // Stops the timer only if start() returned a token.
            if (token != 0)
            {

                externalProcessorPhase.stop(token);
            }

            // Runs on success and on failure, so the temporary files of this batch are removed
            // before the batch is released.
            this.purgeDocuments( getBatch().getId() );
            logger.log( Level.INFO, XSLTRANSFORMATION_BUNDLE.getString( "LOG_PROCESSING_COMPLETE" ), new Object[] { getBatch().getId() } );

            if (processingThrowable != null)
            {
                totalExternalProcessorBatchExceptions.occurred();
                // postProcessing chooses the error branch only when this message is non-null.
                errorString = (processingThrowable.getMessage() != null) ? processingThrowable.getMessage() : processingThrowable.toString();
            }
        }

        try
        {
            // Runs after the purge, so the batch state, name, status and next processor are
            // persisted and the processing result is built even when document processing failed.
            result = postProcessing( getBatchLock(), errorString );
        }
        catch(BatchLockException e)
        {
            // Only a lock failure during post-processing leaves this method as an exception. The
            // BatchLockException is wrapped in a CaptureException.
            throw new CaptureException( e, Boolean.TRUE );
        }
        finally
        {
            // The exiting trace is written whether postProcessing returns normally or throws.
            LOGGER.exiting( this.getClass().getSimpleName(), "processBatch" );
        }

        return result;
    }

    /**
     * Walks the documents in list order. For each document its attachments are handled before the
     * document itself, because processAttachment persists the parent and may set its indexes
     * before processDocument updates it again. Any exception thrown by the two per-item methods
     * passes straight through, stops the loop and is recorded by processBatch. The ID, title and
     * type variables exist only to fill in log messages.
     */
    protected void processDocuments( Integer batchId, BatchLockEntity batchLock, List<DocumentEntity> documents )
        throws CaptureException
    {
        LOGGER.entering( this.getClass().getSimpleName(), "processDocuments" );

        // These are reassigned on every iteration and used only as log message arguments.
        String documentId = null;
        String documentTitle = null;
        String documentType = null;
        String attachmentId = null;
        String attachmentTitle = null;
        String attachmentType = null;

        // type map
        Map<String, DocumentTypeEntity> documentTypesMap = currentJob.getDocumentTypesMap();

        // attachment types
        Map<String, DocumentAttachmentTypeEntity> attachmentTypesMap = currentJob.getAttachmentTypesMap();

        // the stylesheet is loaded once for all documents
        Document xslDocument = currentJob.isPerformTransform()
            ? currentJob.getXmlStylesheetDocument()
            : null;

        // Holds the attachment list of the current document. It is read only when the job
        // processes attachments.
        List<DocumentEntity> attachments = null;
        try
        {
            for(DocumentEntity document : documents)
            {
                documentId = document.getDocumentID();
                documentTitle = document.getDocumentTitle();
                // An untyped document is logged with the type text "(Default)".
                documentType = (document.getDocumentType() == null)
                    ? "(Default)"
                    : document.getDocumentType().getDocTypeName();

                // process attachments
                if(currentJob.isProcessAttachments())
                {
                    // Attachments are read from the entity in memory; they are not reloaded from
                    // the batch manager.
                    attachments = document.getAttachments();

                    // A null or empty attachment list skips straight to handling the document
                    // itself.
                    if(attachments != null && attachments.size() > 0)
                    {
                        for(DocumentEntity attachment : attachments)
                        {
                            attachmentId = attachment.getDocumentID();

                            // if this is a (former) preserved document, then ignore
                            if(preservedDocMap != null && preservedDocMap.containsKey( attachmentId ))
                            {
                                // Attachments whose ID has been recorded as a key of
                                // preservedDocMap, meaning they were preserved as originals
                                // earlier, are not transformed again.
                                continue;
                            }

                            attachmentTitle = attachment.getDocumentTitle();
                            // The name is used only in the skip log message. An untyped attachment
                            // shows as "(Default)".
                            attachmentType = (attachment.getDocumentAttachmentType() == null)
                                ? "(Default)"
                                : attachment.getDocumentAttachmentType().getName();

                            // A null or empty type map selects every attachment. Otherwise only
                            // typed attachments whose type ID is a key of the map are processed.
                            // For example, with map {T1} an attachment of type T2 or with no type
                            // is skipped, while one of type T1 is processed.
                            if(attachmentTypesMap == null || attachmentTypesMap.size() == 0 ||
                                (attachment.getDocumentAttachmentType() != null &&
                                    attachmentTypesMap.containsKey( attachment.getDocumentAttachmentType().getDocumentAttachmentTypeID() )))
                            {
                                // since we filter the attachment types processed, we only log when we indeed process an attachment
                                logger.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "LOG_XSLTRANSFORMATION_ATTACHMENT" ), new Object[] { attachmentId, attachmentTitle } );

                                // Receives the parent document as well, because index values and
                                // capture field output from an attachment are written to the
                                // parent.
                                this.processAttachment( batchId, batchLock, xslDocument, document, attachment );
                            }
                            else
                            {
                                // Logs the ID, title and type name of the attachment that was
                                // filtered out.
                                logger.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "LOG_XSLTRANSFORMATION_ATTACHMENT_SKIP" ), new Object[] { attachmentId, attachmentTitle, attachmentType } );
                            }
                        }
                    }
                }

                // process document
                if(currentJob.isProcessDocuments())
                {
                    // only process the selected document types ("0" selects documents without type)
                    if(documentTypesMap == null || documentTypesMap.size() == 0 ||
                        (document.getDocumentType() == null && documentTypesMap.containsKey( "0" )) ||
                        (document.getDocumentType() != null && documentTypesMap.containsKey( document.getDocumentType().getDocTypeID() )))
                    {
                        // since we filter the document types processed, we only log when we indeed process a document
                        logger.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "LOG_XSLTRANSFORMATION_DOC" ), new Object[] { documentId, documentTitle } );

                        // The shared stylesheet is passed in. It is null when transformation is
                        // disabled, in which case only mapping and preservation can run.
                        this.processDocument( batchId, batchLock, xslDocument, document );

                    }
                    else
                    {
                        // Logs the ID, title and type name of the document that was filtered out.
                        logger.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "LOG_XSLTRANSFORMATION_DOC_SKIP" ), new Object[] { documentId, documentTitle, documentType } );
                    }
                }
            }
        }
        finally
        {
            // The exiting trace also runs when processing throws.
            LOGGER.exiting( this.getClass().getSimpleName(), "processDocuments" );
        }
    }

    /**
     * Runs the steps for one document in a fixed order: transform, map, preserve the original,
     * store the output, set the new type, set the indexes, persist. Any failure deletes a
     * preserved copy made during this call and is rethrown. A CaptureException is rethrown as it
     * is; anything else is wrapped in an XslTransformationException carrying a formatted message.
     * In all cases the finally block counts the document as completed or failed.
     */
    protected void processDocument( Integer batchId, BatchLockEntity batchLock, Document xslDocument, DocumentEntity document )
        throws CaptureException
    {
        LOGGER.entering( this.getClass().getSimpleName(), "processDocument" );

        // Every call creates the events under the same path, built from the key metrics base and
        // the job name.
        Noun metrics = Noun.create( DMS_KEY_BASE + "/" + currentJob.getJobName(), DC_KEY_METRICS );

        // Key metrics: time to process a document, and the number of documents
        // processed, completed, failed and failed due to timeout.

        PhaseEvent processDocumentEvent = PhaseEvent.create( metrics,
                                                             "processDocument",
                                                             DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_TIME_DOCUMENT_PHASE" ) );

        processDocumentEvent.deriveMetric( 511 );

        Event totalDocumentsProcessed = Event.create( metrics,
                                                      "totalDocumentsProcessed",
                                                      DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_DOCUMENTS_PROCESSED" ) );

        totalDocumentsProcessed.deriveMetric( 511 );

        Event totalDocumentsCompleted = Event.create( metrics,
                "totalDocumentsCompleted",
                DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_DOCUMENTS_COMPLETED" ) );

        totalDocumentsCompleted.deriveMetric( 511 );

        Event totalDocumentsFailed = Event.create( metrics,
                                                   "totalDocumentsFailed",
                                                   DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_DOCUMENTS_FAILED" ) );

        totalDocumentsFailed.deriveMetric( 511 );

        Event totalDocumentsTimeout = Event.create( metrics,
                "totalDocumentsTimeout",
                DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_DOCUMENTS_TIMEOUT" ) );

        totalDocumentsTimeout.deriveMetric( 511 );

        // Times this document until the finally block stops the phase.
        long processDocumentToken = processDocumentEvent.start();

        // Set only after the preserved copy exists, so the catch deletes only a copy made during
        // this call.
        String preservedDocumentId = null;
        String transformResults = null;
        // Starts as the mapping result and may be replaced by saveAsCaptureField. It is written to
        // the document only under the condition near the end of the try.
        List<IndexValue> newIndexValues = null;

        boolean performedTransform = false;
        boolean performedMapping = false;
        boolean isTimeout = false;

        // Also acts as the outcome flag: the finally block counts a failure exactly when the catch
        // has set it.
        String failureMessage = null;

        try
        {
            // Counted before any work, so processed equals completed plus failed.
            totalDocumentsProcessed.occurred();

            // transform the document
            if(currentJob.isPerformTransform() && xslDocument != null)
            {
                // Transforms only when the job enables it and a stylesheet was loaded. For a
                // non-XML source the call throws.
                transformResults = this.transformDocument( batchId, batchLock, xslDocument, document );
                performedTransform = true;
            }

            // mapping of xpath expressions
            List<XPathFieldMapping> mappings = currentJob.getXPathFieldMappings();

            if(currentJob.isPerformMapping() && mappings != null && mappings.size() > 0)
            {
                // The document is both source and destination. When a transform produced output,
                // mapDocument reads that output instead of the stored content.
                newIndexValues = this.mapDocument( batchId, batchLock, transformResults, document, document );
                performedMapping = true;
            }

            // preserve original flow
            DocumentAttachmentTypeEntity attachmentType = currentJob.getPreserveOriginalDocumentAttachmentType();
            // Must run before associateResults: the copy takes over the current pages, and only
            // afterwards are the document's pages replaced by the transform output.
            if(attachmentType != null && XslTransformationDestination.PreserveOriginal.equals( currentJob.getDocumentDestination() ))
            {
                preservedDocumentId = this.preserveOriginalAsAttachment( batchId, batchLock, document, document, attachmentType );
            }

            // associate the content or attachment to document if transformation was ran
            if(performedTransform && transformResults != null && (transformResults = transformResults.trim()).length() > 0)
            {
                // determine the extension of the stored document/attachment based on output method
                String extension = (currentJob.getOutputFileExtension() != null) ? currentJob.getOutputFileExtension() : "xml";

                // association
                if(XslTransformationDestination.ReplaceOriginal.equals( currentJob.getDocumentDestination() ) ||
                    XslTransformationDestination.PreserveOriginal.equals( currentJob.getDocumentDestination() ))
                {

                    // ReplaceOriginal and PreserveOriginal both swap the document's content for
                    // the output. Under PreserveOriginal the old content survives in the copy made
                    // above.
                    this.associateResults( batchId, batchLock, document, extension, transformResults );
                }
                // new attachment
                else if(currentJob.getNewDocumentAttachmentType() != null &&
                    XslTransformationDestination.Attachment.equals( currentJob.getDocumentDestination() ))
                {
                    // Keeps the original content and adds the output as a new child attachment of
                    // the configured type.
                    this.saveAsAttachment( batchId, batchLock, document, extension, transformResults, currentJob.getNewDocumentAttachmentType() );
                }
                // set capture field value with the content
                else if(currentJob.getDocumentCaptureFieldDestinationId() != null &&
                    XslTransformationDestination.CaptureField.equals( currentJob.getDocumentDestination() ))
                {
                    // Merges the output into the index list: the mapping results when there are
                    // any, otherwise the document's own indexes padded with empty values.
                    newIndexValues = this.saveAsCaptureField( document, transformResults, currentJob.getDocumentCaptureFieldDestinationId(), newIndexValues );
                }
            }

            // set the new type (if any) for the document: use new type if preserving or replacing
            if(currentJob.getNewDocumentType() != null &&
                (XslTransformationDestination.ReplaceOriginal.equals( currentJob.getDocumentDestination() ) ||
                    XslTransformationDestination.PreserveOriginal.equals( currentJob.getDocumentDestination() )))
            {

                // The new type is applied only when the document's own content was kept or
                // replaced, not when the output became an attachment or a capture field.
                document.setDocumentType( currentJob.getNewDocumentType() );
            }
            // update the indexes for the document only if there was a mapping or assignment
            // to a capture field

            if((performedMapping || XslTransformationDestination.CaptureField.equals( currentJob.getDocumentDestination() )) &&
                newIndexValues != null && newIndexValues.size() > 0)
            {
                // Indexes change only when something produced them. For example, with mapping off
                // and destination Attachment, the document keeps its current indexes.
                document.setIndexes( newIndexValues );
            }

            // Persists the type, indexes, pages and title that the steps above changed on the
            // entity.
            batchManager.updateDocument( batchLock.getId(), document );
        }
        // cleanup preserved document if any (on failure)
        catch(Throwable t)
        {
            // clean up preserved document if we had any
            if(preservedDocumentId != null)
            {
                try
                {
                    // Removes the copy made during this call so that a failed document does not
                    // leave an extra attachment behind. It reads the lock through the field rather
                    // than the parameter.
                    batchManager.deleteDocument( getBatchLock().getId(), preservedDocumentId );
                }
                catch(Throwable t2)
                {
                    // A failed deletion only logs a warning. The message is overwritten below and
                    // the original failure is still rethrown.
                    failureMessage = MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString( "ERRMSG_DELETE_PRESERVED_DOCUMENT" ), t2.getMessage() );
                    LOGGER.log( Level.WARNING, failureMessage, t2 );
                }
            }

            // Feeds the timeout counter in the finally block.
            isTimeout = t instanceof XslTransformationTimeoutException;

            if(t instanceof CaptureException)
            {
                failureMessage = t.getMessage();
                // CaptureExceptions keep their type and message for processBatch.
                throw (CaptureException) t;
            }
            else
            {
                // Fills in the bundle pattern with the job name as {0}, the document ID as {1},
                // the title as {2} and the cause's message as {3}.
                failureMessage = MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString( "ERRMSG_PROCESS_DOCUMENT" ),
                                                       currentJob.getJobName(),
                                                       document.getDocumentID(),
                                                       document.getDocumentTitle(),
                                                       t.getMessage() );

                LOGGER.log( Level.WARNING, failureMessage, t );
                throw new XslTransformationException( failureMessage );
            }

        }
        finally
        {
            // Every path through the catch sets failureMessage before rethrowing, so each document
            // is counted exactly once as either failed or completed.
            if (failureMessage != null) {
                totalDocumentsFailed.occurred();
                if (isTimeout) {
                    totalDocumentsTimeout.occurred();
                }

            } else {
                totalDocumentsCompleted.occurred();
            }

            // Stopped in the finally block so that failures are timed too.
            processDocumentEvent.stop(processDocumentToken);
            LOGGER.exiting( this.getClass().getSimpleName(), "processDocument" );
        }
    }

    /**
     * Mirrors processDocument for one attachment. The transform and the preserved copy use the
     * attachment's content and its own destination settings, but mapping results and capture field
     * output go to the parent document's indexes. There is no new-attachment destination here.
     * Both entities are persisted, and failures are cleaned up, wrapped and counted as in
     * processDocument but with the attachment counters.
     */
    protected void processAttachment( Integer batchId, BatchLockEntity batchLock, Document xslDocument, DocumentEntity document, DocumentEntity attachment )
        throws CaptureException
    {
        LOGGER.entering( this.getClass().getSimpleName(), "processAttachment" );

        // Uses the same noun path as processDocument, with attachment-specific event names.
        Noun metrics = Noun.create( DMS_KEY_BASE + "/" + currentJob.getJobName(), DC_KEY_METRICS );

        // Key metrics: time to process an attachment, and the number of attachments
        // processed, completed, failed and failed due to timeout.

        PhaseEvent processAttachmentEvent = PhaseEvent.create( metrics,
                                                             "processAttachment",
                                                             DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_TIME_ATTACHMENT_PHASE" ) );

        processAttachmentEvent.deriveMetric( 511 );

        Event totalAttachmentsProcessed = Event.create( metrics,
                "totalAttachmentsProcessed",
                DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_ATTACHMENTS_PROCESSED" ) );

        totalAttachmentsProcessed.deriveMetric( 511 );

        Event totalAttachmentsCompleted = Event.create( metrics,
                "totalAttachmentsCompleted",
                DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_ATTACHMENTS_COMPLETED" ) );

        totalAttachmentsCompleted.deriveMetric( 511 );

        Event totalAttachmentsFailed = Event.create( metrics,
                "totalAttachmentsFailed",
                DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_ATTACHMENTS_FAILED" ) );

        totalAttachmentsFailed.deriveMetric( 511 );

        Event totalAttachmentsTimeout = Event.create( metrics,
                "totalAttachmentsTimeout",
                DMS_LITERALS_BUNDLE.getString( "XSLT_KEY_TOTAL_ATTACHMENTS_TIMEOUT" ) );

        totalAttachmentsTimeout.deriveMetric( 511 );

        // Times this attachment until the finally block stops the phase.
        long processAttachmentToken = processAttachmentEvent.start();

        String preservedDocumentId = null;
        String transformResults = null;
        List<IndexValue> newIndexValues = null;

        boolean performedTransform = false;
        boolean performedMapping = false;
        boolean isTimeout = false;

        String failureMessage = null;

        try
        {
            // Counted before any work, so processed equals completed plus failed.
            totalAttachmentsProcessed.occurred();

            // transform the document
            if(currentJob.isPerformTransform() && xslDocument != null)
            {
                // The attachment's own content is extracted and transformed.
                transformResults = this.transformDocument( batchId, batchLock, xslDocument, attachment );
                performedTransform = true;
            }

            // mapping of xpath expressions
            List<XPathFieldMapping> mappings = currentJob.getXPathFieldMappings();

            if(currentJob.isPerformMapping() && mappings != null && mappings.size() > 0)
            {
                // The attachment is the source and its parent is the destination, so mapped values
                // describe the parent document.
                newIndexValues = this.mapDocument( batchId, batchLock, transformResults, attachment, document );
                performedMapping = true;
            }

            // preserve original flow
            DocumentAttachmentTypeEntity attachmentType = currentJob.getPreserveOriginalAttachmentAttachmentType();
            // The preserved copy is parented to the root document, not to the attachment, so it
            // becomes a sibling of the attachment it was copied from.
            if(attachmentType != null && XslTransformationDestination.PreserveOriginal.equals( currentJob.getAttachmentDestination() ))
            {
                preservedDocumentId = this.preserveOriginalAsAttachment( batchId, batchLock, document, attachment, attachmentType );
            }

            // associate the content or attachment to document if transformation was ran
            if(performedTransform && transformResults != null && (transformResults = transformResults.trim()).length() > 0)
            {

                // association
                if(XslTransformationDestination.ReplaceOriginal.equals( currentJob.getAttachmentDestination() )  ||
                   XslTransformationDestination.PreserveOriginal.equals( currentJob.getAttachmentDestination() )) {

                    // determine the extension of the stored document/attachment based on output method
                    String extension = (currentJob.getOutputFileExtension() != null) ? currentJob.getOutputFileExtension() : "xml";

                    // Replaces the attachment's pages and title with the output. The parent's
                    // content is not touched.
                    this.associateResults( batchId, batchLock, attachment, extension, transformResults );
                }

                // set capture field value with the content
                else if(currentJob.getAttachmentCaptureFieldDestinationId() != null &&
                    XslTransformationDestination.CaptureField.equals( currentJob.getAttachmentDestination() ))
                {
                    // Writes the output to a field of the parent document, starting from the
                    // mapping results when there are any.
                    newIndexValues = this.saveAsCaptureField( document, transformResults, currentJob.getAttachmentCaptureFieldDestinationId(), newIndexValues );
                }
            }

            // set the new type (if any) for the attachment: use new type if preserving or replacing
            if(currentJob.getNewAttachmentAttachmentType() != null &&
                (XslTransformationDestination.ReplaceOriginal.equals( currentJob.getAttachmentDestination() ) ||
                    XslTransformationDestination.PreserveOriginal.equals( currentJob.getAttachmentDestination() )))
            {

                // Retypes the attachment only when its content was kept in place or replaced.
                attachment.setDocumentAttachmentType( currentJob.getNewAttachmentAttachmentType() );
            }
            // update the indexes for the document only if there was a mapping or assignment
            // to a capture field

            if((performedMapping || XslTransformationDestination.CaptureField.equals( currentJob.getAttachmentDestination() )) &&
                newIndexValues != null && newIndexValues.size() > 0)
            {
                // Indexes are stored on the parent, because attachments carry no mapped values in
                // this flow.
                document.setIndexes( newIndexValues );
            }

            // Both are persisted: the parent for its indexes, the attachment for its type, pages
            // and title.
            batchManager.updateDocument( batchLock.getId(), document );
            batchManager.updateDocument( batchLock.getId(), attachment );
        }
        // cleanup preserved document if any (on failure)
        catch(Throwable t)
        {
            // clean up preserved document if we had any
            if(preservedDocumentId != null)
            {
                try
                {
                    // Deletes only the copy made during this call, through the lock held in the
                    // field.
                    batchManager.deleteDocument( getBatchLock().getId(), preservedDocumentId );
                }
                catch(Throwable t2)
                {
                    failureMessage = MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString( "ERRMSG_DELETE_PRESERVED_ATTACHMENT" ), t2.getMessage() );
                    LOGGER.log( Level.WARNING, failureMessage, t2 );
                }
            }

            isTimeout = t instanceof XslTransformationTimeoutException;

            if(t instanceof CaptureException)
            {
                failureMessage = t.getMessage();
                throw (CaptureException) t;
            }
            else
            {
                // Fills in the pattern with the job name, the attachment ID, the attachment title
                // and the cause's message.
                failureMessage = MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString( "ERRMSG_PROCESS_ATTACHMENT" ),
                                                       currentJob.getJobName(),
                                                       attachment.getDocumentID(),
                                                       attachment.getDocumentTitle(),
                                                       t.getMessage() );

                LOGGER.log( Level.WARNING, failureMessage, t );
                throw new XslTransformationException( failureMessage );
            }

        }
        finally
        {
            // Counts each attachment exactly once as either failed or completed, and timeouts are
            // counted in addition to failures.
            if (failureMessage != null) {
                totalAttachmentsFailed.occurred();
                if (isTimeout) {
                    totalAttachmentsTimeout.occurred();
                }

            } else {
                totalAttachmentsCompleted.occurred();
            }

            processAttachmentEvent.stop(processAttachmentToken);
            LOGGER.exiting( this.getClass().getSimpleName(), "processAttachment" );
        }
    }

    /**
     * Makes a new attachment under rootDocument that copies the metadata and pages of
     * documentToPreserve. The caller can then overwrite the original's content while this copy
     * keeps it. The returned ID is what the callers delete if later steps fail. The ID of the
     * original is recorded in preservedDocMap; processDocuments compares that map's keys against
     * attachment IDs to decide which attachments to skip.
     */
    protected String preserveOriginalAsAttachment( Integer batchId, BatchLockEntity batchLock, DocumentEntity rootDocument, DocumentEntity documentToPreserve, DocumentAttachmentTypeEntity attachmentType )
        throws BatchLockException, CaptureException
    {
        // make a clone
        DocumentEntity clone = new DocumentEntity();
        // Parenting to the root document makes the copy an attachment even when the original is
        // itself an attachment.
        clone.setParentDocument( rootDocument );
        clone.setDocumentAttachmentType( attachmentType );
        clone.setDocumentTitle( documentToPreserve.getDocumentTitle() );
        clone.setComment( documentToPreserve.getComment() );
        clone.setDocumentNumber( documentToPreserve.getDocumentNumber() );
        clone.setDocumentState( documentToPreserve.getDocumentState() );
        clone.setCommitResults( documentToPreserve.getCommitResults() );
        clone.setLastModifiedUserID( documentToPreserve.getLastModifiedUserID() );
        clone.setLastModifiedDateTime( documentToPreserve.getLastModifiedDateTime() );
        clone.setDocumentType( documentToPreserve.getDocumentType() );

        // persist the new document
        String newDocId = batchManager.createDocument( batchLock.getId(), clone, 0 );

        // remember which document was preserved
        preservedDocMap.put( documentToPreserve.getDocumentID(), newDocId );

        // copy pages from the original document
        batchManager.copyDocumentPages( batchLock.getId(), clone.getDocumentID(), -1, documentToPreserve.getDocumentPages() );

        // The ID returned by createDocument.
        return newDocId;
    }

    /**
     * Stores the transform output as a new batch item and creates an attachment of the given type
     * under rootDocument that links to that item. The batch's item counter is raised first so that
     * the item ID is unique within the batch. The item is written before the document is created
     * and the link is made last.
     */
    protected String saveAsAttachment( Integer batchId, BatchLockEntity batchLock, DocumentEntity rootDocument, String extension, String transformResults, DocumentAttachmentTypeEntity attachmentType )
        throws Exception
    {
        // attach the newly generated content from the transform
        BatchEntity batch = batchLock.getBatch();

        // For example, batch 42 with lastItemNumber 7 becomes 8, which gives the item ID "42.8"
        // below. Only the entity in memory changes here; it is persisted later by postProcessing.
        batch.setLastItemNumber( batch.getLastItemNumber() + 1 );

        // The title of the root document with its extension swapped, for example "invoice.pdf"
        // with "xml" gives "invoice.xml".
        String filename = _generateFilename( rootDocument, extension );
        DocumentEntity newAttachment = new DocumentEntity();
        newAttachment.setParentDocument( rootDocument );
        newAttachment.setDocumentAttachmentType( attachmentType );
        newAttachment.setDocumentTitle( filename );

        // now create the batch item for the new filename
        BatchItemEntity batchItem = new BatchItemEntity();
        batchItem.setSourceFileName( filename );
        // The output format is stored as the upper-cased extension, for example "XML".
        batchItem.setSourceFormat( extension.toUpperCase() );
        batchItem.setItemID( batch.getId() + "." + batch.getLastItemNumber() );
        batchItem.setBatchEntity( batch );
        batchItem.setModified( System.currentTimeMillis() );
        // The link count starts at 0, before linkItemToDocument connects the item to the new
        // attachment.
        batchItem.setLinkCount( 0 );
        // save blob if any
        if(transformResults != null)
        {
            batchItem.setFileLength( (long) transformResults.getBytes( StandardCharsets.UTF_8 ).length );

            BlobManager blobMgr = new BlobManager();
            // try-with-resources closes the stream after the blob upload. The content is encoded
            // as UTF-8.
            try (InputStream resultStream = new ByteArrayInputStream( transformResults.getBytes( StandardCharsets.UTF_8 ) ))
            {
                blobMgr.retriableStreamBatchItemToDatabase( batchItem, resultStream, logger );
            }
        }
        // no blob, save only the information of the file
        else
        {
            batchItem.setFileLength( 0L );
        }

        // the item has been added.. now persist the document
        String newAttachmentId = batchManager.createDocument( batchLock.getId(), newAttachment, 0 );

        // and link the two together
        batchManager.linkItemToDocument( batchLock.getId(), batchItem.getItemID(), newAttachment.getDocumentID(), -1 );

        // The ID returned by createDocument for the new attachment.
        return newAttachmentId;
    }

    /**
     * Builds the full index list for a document with the capture field set to the cleaned
     * transform output. When mapping produced values, those are used in mapping order, keyed by
     * field ID. Otherwise the document's own indexes are used, with an empty value added for each
     * workspace definition the document lacks. For example, mapping results A=1 and B=2 with
     * capture field B give A=1 and B=cleaned output.
     */
    protected List<IndexValue> saveAsCaptureField( DocumentEntity rootDocument, String transformResults, String captureFieldId, List<IndexValue> newIndexValues )
    {
	// LinkedHashMap keeps the mapping order, so the returned list lists the fields in the same
	// order they arrived.
	Map<String, IndexValue> docIndexes = null;

        if(newIndexValues != null && newIndexValues.size() > 0) {
            docIndexes = new LinkedHashMap<>( newIndexValues.size() );
            for (IndexValue idxValue : newIndexValues) {
                docIndexes.put(idxValue.getFieldID(), idxValue);
            }
        }
        // no mapping of XPath expressions, make sure the document has
        // all the indexes as defined for the workspace by empty values
        else {
            // Each definition missing from the document is added with only its field ID set.
            docIndexes = _getDocumentIndexes( rootDocument, indexDefinitions );
        }

        // cleanContentForCaptureField returns null for output that becomes empty, in which case
        // the field value is set to null.
        docIndexes.get( captureFieldId ).setFieldValue( cleanContentForCaptureField( transformResults ) );
        // Returns a new list built from the map's values; the caller stores it with setIndexes.
        return new ArrayList<>( docIndexes.values() );
    }

    /**
     * Writes the document's content to a file in the processing directory, parses it and has the
     * job manager apply the stylesheet, passing the batch, the job, the workspace definitions and
     * the document's indexes. The output is returned as a string. The extracted file is deleted in
     * the finally block whether the transform succeeds or fails.
     */
    protected String transformDocument( Integer batchId, BatchLockEntity batchLock, Document xslDocument, DocumentEntity document )
        throws Exception
    {
        File xmlFile = null;
        try
        {
            // The file name comes from the item ID and the source format. For example, item "42.3"
            // with format "XML" gives "42.3.xml", which passes the check below.
            xmlFile = _extractDocument( processingDirectory.toFile(), document );

            // if the file is not an XML file, we can only ignore
            if(!xmlFile.getName().toLowerCase().endsWith( ".xml" ))
            {
                String message = XSLTRANSFORMATION_BUNDLE.getString( "NOT_XML_NO_TRANSFORMATION" );
                LOGGER.log( Level.WARNING, message );
                throw new XslTransformationException( message );
            }

            // parse the xml file
            Document xmlDocument = _parseXml( xmlFile );
            // The document's index map is passed on to runTransformation together with the
            // definitions.
            Map<String, IndexValue> documentIndexes = (document != null) ? document.getIndexMap() : null;
                // run the transformation
                return xslTransformationJobMgr.runTransformation( batchLock.getBatch(), document, currentJob, indexDefinitions, documentIndexes, xslDocument, xmlDocument );
        }
        finally
        {
            // Deletion failures are swallowed; purgeDocuments removes the whole directory at the
            // end of the batch.
            if(xmlFile != null)
                try
                {
                    xmlFile.delete();
                }
                catch(Throwable e)
                {
                }

        }
    }

    /**
     * Produces index values for destinationDocument by evaluating the job's XPath mappings against
     * XML. When a transform produced output, that output is used; otherwise the stored content of
     * sourceDocument is extracted. The output must be declared as XML through the job's extension:
     * for example, an extension of "html" makes the method throw. The temporary file is deleted in
     * the finally block.
     */
    protected List<IndexValue> mapDocument( Integer batchId,
                                            BatchLockEntity batchLock,
                                            String transformResults,
                                            DocumentEntity sourceDocument,
                                            DocumentEntity destinationDocument )
        throws Exception
    {
        File xmlFile = null;
        try
        {
            // if there was a transform, then we need to use it
            if(transformResults != null && (transformResults = transformResults.trim()).length() > 0)
            {
                // determine the extension of the stored document/attachment based on output method
                String extension = (currentJob.getOutputFileExtension() != null) ? currentJob.getOutputFileExtension() : "xml";

                // The comparison ignores case, so "XML" passes. A null extension defaults to
                // "xml".
                if(!extension.toLowerCase().equals( "xml" ))
                {
                    String message = XSLTRANSFORMATION_BUNDLE.getString( "NOT_IDENTIFIED_XML_NO_MAPPING" );
                    LOGGER.log( Level.WARNING, message );
                    throw new XslTransformationException( message );
                }

                // The random eight-character name, for example "3f2a9c1b.xml", keeps this file
                // apart from extracted files, which are named after item IDs or document titles.
                xmlFile = new File( processingDirectory.toFile(), _randomName( extension ) );
                // The output is parsed before it is written, so text that does not parse as XML
                // throws here before any mapping runs.
                _saveDocument( xmlFile, _parseXml( transformResults ) );
            }
            // no transform, then use the input document or attachment
            else
            {

                // With no transform output, the stored content must itself be a file whose name
                // ends in ".xml".
                xmlFile = _extractDocument( processingDirectory.toFile(), sourceDocument );

                // if the file is not an XML file, we can only ignore
                if(!xmlFile.getName().toLowerCase().endsWith( ".xml" ))
                {
                    String message = XSLTRANSFORMATION_BUNDLE.getString( "NOT_XML_NO_MAPPING" );
                    LOGGER.log( Level.WARNING, message );
                    throw new XslTransformationException( message );
                }
            }

            // parse the xml file
            Document xmlDocument = _parseXml( xmlFile );

            // The batch, source, job, definitions, destination and parsed XML are handed to the
            // job manager, which returns the new index values.
            return xslTransformationJobMgr.mapXPathExpressions( batchLock.getBatch(),
                                                                                        sourceDocument,
                                                                                        currentJob,
                                                                                        indexDefinitions,
                                                                                        destinationDocument,
                                                                                        xmlDocument );
        }
        finally
        {
            if(xmlFile != null)
                try
                {
                    // As in transformDocument, deletion errors are ignored because the directory
                    // is purged later.
                    xmlFile.delete();
                }
                catch(Throwable e)
                {
                }

        }
    }

    /**
     * Replaces a document's content with the transform output. It stores the output as a new batch
     * item, deletes the document's existing pages, links the new item, reloads the pages into the
     * entity, renames the document after the new file and persists it. The caller persists the
     * same entity again afterwards, so the in-memory entity must match what is stored.
     */
    protected void associateResults( Integer batchId, BatchLockEntity batchLock, DocumentEntity document, String extension, String transformResults )
        throws Exception
    {
        // the batch to insert the new document into
        BatchEntity batch = batchLock.getBatch();

        // increment the number so we can create a new item ID
        batch.setLastItemNumber( batch.getLastItemNumber() + 1 );

        // generate a new filename based on the current filename
        String filename = _generateFilename( document, extension );

        // now create the batch item for the new filename
        BatchItemEntity batchItem = new BatchItemEntity();
        batchItem.setSourceFileName( filename );
        batchItem.setSourceFormat( extension.toUpperCase() );
        // For example, batch 42 with its counter now at 8 gives "42.8". The counter was raised
        // just above.
        batchItem.setItemID( batch.getId() + "." + batch.getLastItemNumber() );
        batchItem.setBatchEntity( batch );
        batchItem.setModified( System.currentTimeMillis() );
        // The link count starts at 0, before linkItemToDocument connects the item to the document.
        batchItem.setLinkCount( 0 );
        // save blob if any
        if(transformResults != null)
        {
            // The length is recorded from the output string before the upload below.
            batchItem.setFileLength( (long) transformResults.getBytes( StandardCharsets.UTF_8 ).length );

            BlobManager blobMgr = new BlobManager();
            // The UTF-8 stream is closed by try-with-resources once the upload returns.
            try (InputStream resultStream = new ByteArrayInputStream( transformResults.getBytes( StandardCharsets.UTF_8 ) ))
            {
                blobMgr.retriableStreamBatchItemToDatabase( batchItem, resultStream, logger );
            }
        }
        // no blob, save only the information of the file
        else
        {
            batchItem.setFileLength( 0L );
        }

        // delete any link in the document to the old pages
        batchManager.deleteDocumentPages( batchLock.getId(), batchManager.loadDocumentPages( document.getDocumentID() ) );
        // the item has been added. Associate it to the document
        batchManager.linkItemToDocument( batchLock.getId(), batchItem.getItemID(), document.getDocumentID(), -1 );

        // Reloading keeps the entity's page list in line with the stored links, so the caller's
        // later updateDocument does not restore the old pages.
        document.setDocumentPages( batchManager.loadDocumentPages( document.getDocumentID() ) );
        // For example, "scan.pdf" becomes "scan.xml" when the extension is "xml".
        document.setDocumentTitle( batchItem.getSourceFileName() );
        // The caller persists the same entity again after this call.
        batchManager.updateDocument( batchLock.getId(), document );
    }

    /**
     * Deletes the processing directory and everything in it. An IOException is logged at SEVERE
     * level with the batch ID and the directory path and is not rethrown, so the caller's finally
     * block can go on to post-processing.
     */
    protected void purgeDocuments( String batchId )
    {
        try
        {
            // Does nothing when no directory was created or it has already been removed.
            if (processingDirectory != null && Files.exists( processingDirectory ))
                _remove( processingDirectory, true );
        }
        catch(IOException e)
        {
            // Logs the batch ID, the absolute path of the directory and the exception as the
            // message arguments.
            logger.log( Level.SEVERE, XSLTRANSFORMATION_BUNDLE.getString( "LOG_ERR_PURGE" ), new Object[] { batchId, processingDirectory.toAbsolutePath().toString(), e } );
        }
    }

    /**
     * Gets the document indexes for the given document with null/empty values
     * already set for each index for the given workspace.
     * 
     * @param document The document with index values.
     * @param indexDefinitions The index definitions for the document's workspace.
     * @return The document indexes with null/empty values.
     */
    private static Map<String, IndexValue> _getDocumentIndexes( DocumentEntity document, Map<String, IndexDefinitionEntity> indexDefinitions )
    {
        // Entries are added to the map returned by getIndexMap, and that same map is returned.
        Map<String, IndexValue> docIndexes = document.getIndexMap();

        IndexValue idxValue = null;
        // Loops over every workspace definition. An empty map leaves the document's indexes as
        // they are.
        for(Map.Entry<String, IndexDefinitionEntity> entry : indexDefinitions.entrySet())
        {
            idxValue = docIndexes.get( entry.getKey() );

            // Existing values are kept. Only fields with no value get a new empty IndexValue.
            if(idxValue == null)
            {
                idxValue = new IndexValue();
                // The field ID is taken from the definition, which matches the key used for the
                // put below.
                idxValue.setFieldID( entry.getValue().getIndexFieldID() );

                docIndexes.put( entry.getKey(), idxValue );
            }
        }

        return docIndexes;
    }

    /**
     * <p>Generate the filename for the document.
     * <p>If the document title ends with an extension, it is removed and the
     * given extension is appended.
     *
     * @param document the document whose title is used
     * @param extension the extension to generate
     * @return the generated filename
     * @throws CommitException
     */
    private static String _generateFilename( DocumentEntity document, String extension )
        throws CommitException
    {

        // get the filename from the document title
        String filename = document.getDocumentTitle();

        // get rid of the original extension, if any
        int index = filename.lastIndexOf( '.' );

        // For example, "invoice.pdf" has its last dot at position 7, the text ".pdf" is replaced
        // with nothing, and with extension "XML" the result is "invoice.xml". A title with no dot
        // keeps its full text and simply gets the extension appended.
        if(index >= 0)
        {
            filename = filename.substring( 0, index );
        }

        // append the new extension
        filename += ("." + extension.toLowerCase());

        return filename;
    }

    /**
     * <p>Parse a local XML document and return its Document entity.
     *
     * @param xmlFile the XML document to parse
     * @return the parsed document
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    private static Document _parseXml( File xmlFile )
        throws IOException, ParserConfigurationException, SAXException
    {
        // try-with-resources closes the file stream once parsing returns or throws.
        try (InputStream input = new BufferedInputStream( new FileInputStream( xmlFile ) ))
        {
            return XslTransformationJob.parseXml( input );
        }
    }

    private static Document _parseXml( String xmlString ) throws IOException, ParserConfigurationException, SAXException {
        // Parses XML held in memory with the same job helper as the file overload.
        return XslTransformationJob.parseXml( xmlString );
    }

    /**
     * <p>Save a Document into a local file.
     *
     * @param file the local file to use
     * @param document the document entity
     * @throws IOException
     * @throws TransformerException
     */
    private static void _saveDocument( File file, Document document )
        throws IOException, TransformerException
    {
        // The writer is closed by try-with-resources, which flushes the serialized XML to the
        // file.
        try (Writer writer = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 ))
        {
            // A transformer without a stylesheet copies the DOM to the writer unchanged.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Source input = new DOMSource( document );
            Result output = new StreamResult( writer );
            transformer.transform( input, output );
        }
    }

    /**
     * <p>Extract a document in the given folder.
     *
     * @param extractDir The folder to use
     * @param document The document to extract
     * @return The path of the extracted document
     * @throws CaptureException
     * @throws IOException
     *
     */
    private File _extractDocument( File extractDir, DocumentEntity document )
        throws CaptureException, IOException
    {
        // Logs the document ID at FINE level.
        LOGGER.log( Level.FINE, String.format( "_extractDocument(\"%s\")", document.getDocumentID() ) );

        File documentFile = null;
        BlobManager blobMgr = new BlobManager();

        // A document with no pages gives a null file.
        List<DocumentPageEntity> pages = document.getDocumentPages();
        if(pages != null && pages.size() > 0)
        {
            BatchItemEntity batchItem = null;
            String sourceFormat = null;

            // Each page with content is written to its own file named after its item ID.
            // documentFile is left pointing at the last file written, so for a single-page
            // document it is that page's file.
            for(DocumentPageEntity page : pages)
            {
                batchItem = page.getBatchItemEntity();
                // Zero-length items are skipped and produce no file.
                if(batchItem.getFileLength() > 0)
                {
                    sourceFormat = batchItem.getSourceFormat();
                    // The resolved path must stay inside the extraction directory, otherwise an
                    // IOException is thrown before anything is written.
                    documentFile = _resolveDocumentFile( extractDir, batchItem.getItemID(), sourceFormat );

                    try (OutputStream output = new BufferedOutputStream( new FileOutputStream( documentFile ) ))
                    {
                        // try-with-resources closes the file after the item's blob has been
                        // streamed into it.
                        blobMgr.retriableStreamBatchItemToClient( batchItem, output );
                    }
                }
            }

            // if more than one page was extracted for the document, then
            // recompile a new image
            if(pages.size() > 1 && ImageUtil.isNativeImageExtension( sourceFormat ))
            {
                // The combined file is named after the document title with the last page's source
                // format. For example, a title of "scan" and format "TIF" give "scan.tif".
                documentFile = _resolveDocumentFile( extractDir, document.getDocumentTitle(), sourceFormat );

                // TIFFMultiImage joins the page files extracted above into one image written to
                // the file named in the commit event.
                TIFFMultiImage exportDriver = new TIFFMultiImage();

                // create the commit object
                CommitEventObject ceo = new CommitEventObject( this, (WorkspaceManagerSession) workspaceManager, (BatchManagerSession) batchManager, logger, extractDir, document.getBatchEntity() );
                // The commit event tells the export driver where to write the combined image.
                ceo.setDocumentFileName( documentFile.toString() );
                ceo.setDocument( document );

                try
                {
                    // A CommitException from the export is turned into a CaptureException that
                    // keeps the original as its cause.
                    exportDriver.exportDocument( ceo );
                }
                catch(CommitException ce)
                {
                    // chain the exceptions
                    throw new CaptureException( ce.getMessage(), ce );
                }
            }
        }

        // Returns null when no pages exist or every page has zero length.
        return documentFile;
    }

    private static String _generateDocumentFilename( DocumentEntity document, String sourceFormat )
    {
        // Delegates to the string overload using the document title.
        return _generateDocumentFilename( document.getDocumentTitle(), sourceFormat );
    }

    /**
     * Strips any path from the name and appends the extension when it is not already there. The
     * source format takes priority over the existing extension. For example, "42.3" with "XML"
     * gives "42.3.xml", "report.PDF" with a null format stays "report.PDF" because the check
     * ignores case, and a name with no dot and a null format is returned unchanged.
     */
    private static String _generateDocumentFilename( String filename, String sourceFormat )
    {
        // first use only the basename of the file -- strip any path
        filename = _basenameOnly( filename );

        // determine the extension to use -- we will append if not already
        String extension = null;

        if(sourceFormat != null)
        {
            extension = sourceFormat;
        }
        else if(filename.contains( "." ))
        {
            // Takes the text after the last dot. For example, "a.b.txt" gives "txt".
            extension = filename.substring( filename.lastIndexOf( "." ) + 1 );
        }

        // A blank extension appends nothing.
        if(extension != null && (extension = extension.trim()).length() > 0)
        {
            // The comparison ignores case, but the appended extension is always lower case.
            if(!filename.toLowerCase().endsWith( "." + extension.toLowerCase() ))
                filename += ("." + extension.toLowerCase());
        }

        return filename;
    }

    /**
     * Returns the text after the last slash or backslash. For example, "C:\in\a.xml" becomes
     * "C:/in/a.xml" and then "a.xml". A null name gives "".
     */
    private static String _basenameOnly( String filename )
    {
        if (filename == null)
            return "";

        // treat backslashes as separators in a consistent way on both Windows and Non-Windows hosts
        filename = filename.replace('\\', '/');

        // since forward slash is always the character used as the separator we can split the string by it
        int lastSeparator = filename.lastIndexOf('/');
        return (lastSeparator >= 0) ? filename.substring(lastSeparator + 1) : filename;
    }

    /**
     * Builds the file path from the generated name and throws IOException unless its canonical
     * form is the extraction directory itself or lies beneath it. Comparing against the directory
     * plus a separator means that a sibling such as "/tmp/abc2" does not match the directory
     * "/tmp/abc".
     */
    private static File _resolveDocumentFile( File extractDir, String filename, String sourceFormat ) throws IOException
    {
        File resolved = new File( extractDir, _generateDocumentFilename( filename, sourceFormat ) );

        String extractCanonical = extractDir.getCanonicalPath();
        String resolvedCanonical = resolved.getCanonicalPath();

        if (!resolvedCanonical.equals( extractCanonical ) && !resolvedCanonical.startsWith( extractCanonical + File.separator )) {
            throw new IOException( "Resolved document path escapes processing directory: " + resolvedCanonical );
        }

        return resolved;
    }

    /**
     * <p>Generate a random name with the given extension.
     *
     * @param extension The extension to include
     * @return The name
     *
     */
    private static String _randomName( String extension )
    {
        // use the first 8 characters of a random UUID
        String name = UUID.randomUUID().toString().substring( 0, 8 ).toLowerCase();
        // The first eight characters of a UUID string are hexadecimal, for example "3f2a9c1b". A
        // null or blank extension gives the bare name; otherwise the lower-cased extension is
        // appended after a dot.
        return (extension == null || (extension = extension.trim()).length() == 0)
            ? name
            : name + "." + extension.toLowerCase();
    }

    /**
     * <p>Delete a file or the content of a folder recursively.
     *
     * @param path the file or folder to delete
     * @param delDir if true, the folders themselves are deleted too
     * @return true on success else false
     * @throws IOException
     */
    private static boolean _remove( Path path, boolean delDir )
        throws IOException
    {
        if(path != null && Files.exists( path ))
        {
            if(Files.isDirectory( path ))
            {
                boolean value = true;
                // Children are removed depth first, and the first failure stops the loop and makes
                // the method return false.
                List<Path> children;
                try (Stream<Path> entries = Files.list( path ))
                {
                    children = entries.collect( Collectors.toList() );
                }
                for(Path p : children)
                {
                    if(!_remove( p, delDir ))
                    {
                        value = false;
                        break;
                    }
                }

                // The directory itself is deleted only when all its children were deleted and
                // delDir is true.
                if(value && delDir)
                    value = Files.deleteIfExists( path );

                return value;
            }
            else
            {
                // A plain file is deleted directly. A path that is missing or null makes the
                // method return false.
                return Files.deleteIfExists( path );
            }
        }
        else
            return false;
    }

    /**
     * Builds the post-processing settings from either the job's success values or its error
     * values, chosen by whether error is null. Each setting is applied only when the job defines
     * it, except the priority, which defaults to 0, the batch state, which is always set, and the
     * processor IDs, which are copied even when null.
     */
    private PostProcessContext prepareContextData( BatchEntity batch, String error )
        throws CaptureException
    {
        // Create a PostProcessContext to hold all the information needed
        PostProcessContext ppCtx = new PostProcessContext();

        // Set the batch new name
        String newName;
        String prefix = null;
        if (error == null)
            prefix = currentJob.getRenamePrefix();
        else
            prefix = currentJob.getErrRenamePrefix();

        // A new name is generated only for a non-empty prefix. Otherwise no rename is set and
        // postProcessing leaves the name unchanged.
        if (prefix != null && !prefix.isEmpty()) {
            newName = batchManager.createBatchName(currentJob.getJobID(),prefix);
            ppCtx.setRenameBatch(newName);
        }

        // Set the batch new status
        String statusID = null;
        if (error == null)
            statusID = currentJob.getRenameStatus();
        else
            statusID = currentJob.getErrRenameStatus();

        if (statusID != null && !statusID.isEmpty()) {
            // The status is set to the first workspace status whose ID matches the configured one.
            // With no match, no status is set.
            List<BatchStatusEntity> batchStatuses = workspaceManager.loadBatchStatuses(currentJob.getWorkspaceID());
            for (BatchStatusEntity statusEntity:batchStatuses){
                if (statusEntity.getStatusID().equals(statusID)){
                    ppCtx.setStatus(statusEntity);
                    break;
                }
            }
        }

        // Set the batch priority
        Integer newPriority = null;
        if (error == null)
            newPriority = currentJob.getRenamePriority();
        else
            newPriority = currentJob.getErrRenamePriority();

        // A priority of 0 is later ignored by postProcessing, which applies only values from 1 to
        // 10.
        if (newPriority != null)
            ppCtx.setPriority(newPriority);
        else
            ppCtx.setPriority(0);  // Priority Default value is 0.

        // Set the the batch state
        if (error == null)
            ppCtx.setBatchState(BatchEntity.BATCH_STATE_READY);
        else
            ppCtx.setBatchState(BatchEntity.BATCH_STATE_ERROR);

        // Set the next processor
        String processorID = null;
        String processorJobID = null;
        if (error == null){
            processorID = currentJob.getProcessorID();
            processorJobID = currentJob.getProcessorJobID();
        }
        else {
            processorID = currentJob.getErrProcessorID();
            processorJobID = currentJob.getErrProcessorJobID();
        }

        // Null IDs are passed through unchanged into the processing result.
        ppCtx.setProcessorID(processorID);
        ppCtx.setProcessorJobID(processorJobID);

        // Set Email recipients and message
        String recipient = null;
        String subject = null;
        String msg = null;
        if (error == null) {
            recipient = currentJob.getSuccessEmail();
            // The success email names the batch in its subject and reports the document count and
            // the job name in its body.
            subject = MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString("EMAIL_SUBJECT_SUCCESS"),batch.getBatchName());
            msg = MessageFormat.format(XSLTRANSFORMATION_BUNDLE.getString("EMAIL_TOTAL_DOC"),batch.getDocuments().size());
            msg += "\n" + MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString("EMAIL_DOC_JOB"), currentJob.getJobName());
        }
        else {
            recipient = currentJob.getFailureEmail();
            subject = MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString("EMAIL_SUBJECT_FAILED"),batch.getBatchName());
            // On failure the email body is the error message itself.
            msg = error;
        }

        // Only the single configured address is added, and only when it is non-empty. Without one,
        // no email fields are set and no email is sent.
        if (recipient != null && !recipient.isEmpty()) {
            List<String> tos = new java.util.ArrayList<String>();
            tos.add(recipient);

            ppCtx.setEmailRecipients(tos);
            ppCtx.setEmailMessage(msg);
            ppCtx.setEmailSubject(subject);
        }

        return ppCtx;
    }

    // Applies the post-processing settings to the batch and returns the processor
    // and job to release the batch to.
    private BatchProcessingResult postProcessing(BatchLockEntity ble, String error) throws CaptureException, BatchLockException {

        // All changes are made to the batch entity held by the lock, which is then persisted under
        // that lock.
        BatchEntity batch = ble.getBatch();

        // Get Post-Processing Settings
        PostProcessContext ppCtx = prepareContextData(ble.getBatch(), error);

        BatchProcessingResult result = null;

        // Rename the batch
        if (ppCtx.getRenameBatch() != null && !ppCtx.getRenameBatch().isEmpty()) {
            batch.setBatchName(ppCtx.getRenameBatch());
            logger.log(Level.FINE, XSLTRANSFORMATION_BUNDLE.getString("LOG_POST_RENAMEBATCH"), new Object[]{ppCtx.getRenameBatch()});
        }

        // Change the batch status if it is defined in PostProcessContext
        if (ppCtx.getStatus() != null){
            batch.setStatus(ppCtx.getStatus());
            logger.log(Level.FINE, XSLTRANSFORMATION_BUNDLE.getString("LOG_POST_CHANGEBATCHSTATUS"), new Object[]{ppCtx.getStatus().getValue()});
        }

        // Change the batch priority
        if (ppCtx.getPriority() > 0 && ppCtx.getPriority() <= 10) {
            // Only priorities from 1 to 10 are applied. For example, the default 0 or a configured
            // 12 leaves the batch priority unchanged.
            batch.setPriority(new Integer(ppCtx.getPriority()));
            logger.log(Level.FINE, XSLTRANSFORMATION_BUNDLE.getString("LOG_POST_CHANGEBATCHPRIORITY"), new Object[]{ppCtx.getPriority()});
        }

        // Change the batch State
        batch.setState(ppCtx.getBatchState());
        // On success the error message is set to null, which clears any earlier one.
        batch.setErrorMessage(error);
        logger.log(Level.FINE, XSLTRANSFORMATION_BUNDLE.getString("LOG_POST_CHANGEBATCHSTATE"), new Object[]{batch.getState()});

        // Save the updated BatchEntity
        batchManager.persistBatch(ble.getId(), batch);
        logger.log(Level.FINE, XSLTRANSFORMATION_BUNDLE.getString("LOG_POST_PERSISTBATCH"));

        // Purge the extracted documents
        batchManager.purgeExtractedBatch(batch.getId());

        // The next processor and job come from the success or error settings, and either may be
        // null.
        result = new BatchProcessingResult(ppCtx.getProcessorID(), ppCtx.getProcessorJobID());
        logger.log(Level.FINE, XSLTRANSFORMATION_BUNDLE.getString("LOG_POST_RELEASEBATCH"), new Object[]{ppCtx.getProcessorID(), ppCtx.getProcessorJobID()});

        // An email is sent only when there is a non-empty recipient and a non-empty message. A
        // failure whose message was null therefore sends no email.
        if ( ! isEmptyRecipient(ppCtx.getEmailRecipients()) && ppCtx.getEmailMessage() != null && !ppCtx.getEmailMessage().isEmpty()) {
            systemManager.sendSystemEmail(ppCtx.getEmailRecipients(),
                                          ppCtx.getEmailSubject(),
                                          ppCtx.getEmailMessage());
            logger.log(Level.FINE, XSLTRANSFORMATION_BUNDLE.getString("LOG_POST_EMAILSENT"), new Object[]{getRecipientsString(ppCtx.getEmailRecipients())});
        }

        return result;
    }

    /**
     * This function provide a way to log the recipient in a string format.
     *
     * @param to List of recipients
     * @return recipients string
     */
    private String getRecipientsString(List<String> to){
        // Joins the recipients with "; ". For example, ["a", "b"] gives "a; b". An empty first
        // entry is dropped, so ["", "b"] gives "b".
        String returnValue = "";
        if (to != null && to.size()>0){
            for (int i=0;i<to.size(); i++){
                if (returnValue.isEmpty())
                    returnValue = to.get(i);
                else
                    returnValue += "; " + to.get(i);
            }
        }
        return returnValue;
    }

    /**
     * This function verify if the List of recipient are all empty.
     *
     * @param to List of recipients
     * @return true if there is no non-empty recipient
     */
    private boolean isEmptyRecipient(List<String> to){
        // A null list or an empty list counts as having no recipient.
        if (to == null)
            return true;

        if (to.size() == 0)
            return true;

        for (int i=0;i<to.size(); i++){
            // Returns false at the first non-null, non-empty address.
            if (to.get(i) != null && !to.get(i).isEmpty())
                return false;
        }
        return true;
    }

    /**
     * This function make sure that the content is useful for a CaptureField.
     * @param content
     * @return the cleaned content, or null if nothing is left
     */
    public static String cleanContentForCaptureField(String content){
        // Trims the content, then removes ASCII control characters. CR, LF and TAB each become a
        // space, a form feed becomes two newlines and all other control characters are dropped.
        // The result is trimmed again. For example, "  a" CR LF "b" followed by char 7 and then "c
        // " gives "a  bc".
        String cleanContent = null;
        // Remove all the space before and after the string
        content = content.trim();

        // Clear all the unwanted control characters
        StringBuffer encoded_string = new StringBuffer(content.length());
        for (int i=0; i<content.length(); i++) {
            char c = content.charAt(i);
            int ascii = (int) c;
            // Covers codes 0 to 31 and 127. All other characters, including non-ASCII ones, are
            // copied unchanged.
            if ((ascii >=0 && ascii <=31) || (ascii == 127)) {
                switch (ascii) {
                    case 13:
                    case 10:
                    case 9:
                        encoded_string.append(" ");
                        break;
                    case 12:
                        // a form feed becomes two line breaks
                        encoded_string.append("\n").append("\n");
                        break;
                    default:
                        // Ignore all the other characters
                        break;
                }
            }
            else {
                encoded_string.append(c);
            }
        }

        // The second trim removes spaces that came from control characters at either end.
        if (encoded_string.length() > 0)
            cleanContent = encoded_string.toString().trim();

        // Content made only of control characters or whitespace gives null rather than an empty
        // string.
        if (cleanContent == null || cleanContent.isEmpty())
            return null;

        return cleanContent;
    }



}
