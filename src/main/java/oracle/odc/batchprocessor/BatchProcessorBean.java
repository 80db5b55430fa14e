/*
 * Receives batch-processing requests as JMS map messages and runs the named batch processor on the
 * locked batch. processMessage reads the lock, processor and job IDs through createConfig, then
 * loads the batch lock and its batch. It checks and loads the job, finds the processor with
 * loadBatchProcessor, and hands the processor a BatchProcessorContext built from the manager
 * sessions held in the fields. It then releases the batch with the IDs the processor returns. On
 * failure it either rethrows as EJBException so the message can be attempted again or, once
 * attempts run out, puts the batch in an error state and releases its lock.
 */
package oracle.odc.batchprocessor;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.commitprocessor.CommitProcessor;
import oracle.odc.dbsearchmanager.DBSearchManagerSession;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.logger.BatchProcessorLogger;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.odc.xsltransformation.XslTransformationJobManagerSession;

/**
 * Provides the facilities to invoke the work of a batch processor when
 * requested from a JMS message queue.
 */
public class BatchProcessorBean {
   /**
    * Manager sessions given to a constructor and passed unchanged into every
    * BatchProcessorContext; processMessage itself also calls batchManager and systemManager.
    */
   private BatchManagerSession batchManager;
   private WorkspaceManagerSession workspaceManager;
   private SystemManagerSession systemManager;
   private CaptureObjectManagerSession captureObjectManager;
   private DBSearchManagerSession databaseSearchManager;
   private PickListManagerSession picklistManager;
   private ScriptManagerSession scriptManager;
   /**
    * Set only by the eight-argument constructor; after the seven-argument one it stays null, and
    * processors then get null from getXslTransformationJobManager.
    */
   private XslTransformationJobManagerSession xsltManager;

   /**
    * Log records resolve through the ODCMessages bundle, which also supplies the diagnostic text
    * that processMessage looks up by key.
    */
   private static final Logger LOGGER = Logger.getLogger(
         BatchProcessorBean.class.getName(), "oracle.odc.resources.messages.ODCMessages");
   private static final ResourceBundle DIAGNOSTIC_MESSAGES = LOGGER.getResourceBundle();

   /**
    * Container for managers
    */
   public BatchProcessorBean(BatchManagerSession bms,
         WorkspaceManagerSession wms, SystemManagerSession sms,
         PickListManagerSession plms, DBSearchManagerSession dbms,
         CaptureObjectManagerSession coms, ScriptManagerSession scr) {
      this.batchManager = bms;
      this.workspaceManager = wms;
      this.systemManager = sms;
      this.picklistManager = plms;
      this.databaseSearchManager = dbms;
      this.captureObjectManager = coms;
      this.scriptManager = scr;
   }

   /**
    * Container for managers
    */
   public BatchProcessorBean(BatchManagerSession bms,
         WorkspaceManagerSession wms, SystemManagerSession sms,
         PickListManagerSession plms, DBSearchManagerSession dbms,
         CaptureObjectManagerSession coms, ScriptManagerSession scr,
         XslTransformationJobManagerSession xsltManager) {
      this.batchManager = bms;
      this.workspaceManager = wms;
      this.systemManager = sms;
      this.picklistManager = plms;
      this.databaseSearchManager = dbms;
      this.captureObjectManager = coms;
      this.scriptManager = scr;
      this.xsltManager = xsltManager;
   }

   /**
    * Processes a batch processor request message. Failed batches are retried
    * until the maximum number of processing attempts has been reached.
    */
   public void processMessage(Message message) throws EJBException {
      // Only map messages carry the lock, processor and job IDs; any other message type is logged
      // and dropped without throwing.
      if (message instanceof MapMessage) {
         MapMessage mapMsg = (MapMessage) message;
         BatchProcessorConfig config = null;
         BatchEntity be = null;
         // error, be, ble and logger are declared outside the try so the finally block can choose
         // between retry and error state; a failure before the lock is loaded leaves be and ble
         // null, and the finally block then does nothing.
         Exception error = null;
         BatchProcessorLogger logger = null;
         BatchLockEntity ble = null;
         try {
            config = createConfig(mapMsg);
            ble = batchManager.findBatchLockByID(config.getBatchLockID());
            be = ble.getBatch();
            logger = new BatchProcessorLogger(be, LOGGER);
            // JMSXDeliveryCount is the JMS provider's count of delivery attempts for this message,
            // starting at 1; the finally block reads it again to limit retries.
            logger.log(Level.FINE, "Processing attempt " + message.getIntProperty("JMSXDeliveryCount") + " using processor [" + config.getBatchProcessorID() + "]");

            BatchProcessorJob batchProcessorJob = null;
            // A missing or blank job ID means no job. Otherwise the job must load, or the batch is
            // marked in error with the CAPTURE-10140 bundle text and released with no next
            // processor.
            if (config.getBatchProcessorJobID() != null && config.getBatchProcessorJobID().trim().length() != 0) {
               batchProcessorJob = (BatchProcessorJob) captureObjectManager.loadCaptureObject(config.getBatchProcessorJobID());
               if (batchProcessorJob == null) {
                  String messageText = DIAGNOSTIC_MESSAGES.getString("CAPTURE-10140");
                  logger.log(Level.FINE, messageText);
                  be.setState(BatchEntity.BATCH_STATE_ERROR);
                  be.setErrorMessage(messageText);
                  batchManager.persistBatch(ble.getId(), be);
                  batchManager.releaseBatch(ble.getId(), null, null);
                  return;
               }
               // A job from another workspace throws CaptureException, which the finally block
               // handles by its retry flag like any other CaptureException.
               assertJobWorkspaceMatchesBatch(ble, batchProcessorJob);
               logger.log(Level.FINE, "Using job " + batchProcessorJob.getJobName());
            }
            // Every processor except CommitProcessor needs a job, so a request for any other
            // processor without one fails the same way as a job that did not load.
            if (!config.getBatchProcessorID().equals(CommitProcessor.class.getName())) {
               if (batchProcessorJob == null) {
                  String messageText = DIAGNOSTIC_MESSAGES.getString("CAPTURE-10140");
                  logger.log(Level.FINE, messageText);
                  be.setState(BatchEntity.BATCH_STATE_ERROR);
                  be.setErrorMessage(messageText);
                  batchManager.persistBatch(ble.getId(), be);
                  batchManager.releaseBatch(ble.getId(), null, null);
                  return;
               }
            }
            // An offline job is not run. The batch is queued again for the same processor and job
            // with 60 * 1000 = 60000 as the delay argument, and the method returns without calling
            // releaseBatch.
            if (batchProcessorJob != null && !batchProcessorJob.isOnline()) {
               logger.log(Level.FINE, "Job " + batchProcessorJob.getJobName() + " is offline.  Batch will be requeued for processing");
               batchManager.queueBatchForProcessing(ble, config.getBatchProcessorID(), config.getBatchProcessorJobID(), 60 * 1000);
               return;
            }
            logger.log(Level.FINEST, "Loading batch processor " + config.getBatchProcessorID());
            // Throws CaptureException unless the ID names a registered DCBatchProcessor class.
            DCBatchProcessor batchProcessor = loadBatchProcessor(config.getBatchProcessorID());
            logger.log(Level.FINEST, "Constructing processor context.");
            // The processor gets its own logger, named after its processor ID and tied to this
            // batch, separate from this class's logger.
            BatchProcessorLogger contextLogger = new BatchProcessorLogger(be, Logger.getLogger(config.getBatchProcessorID(), "oracle.odc.resources.messages.ODCMessages"));
            BatchProcessorContext bpcx = new BatchProcessorContext(contextLogger, batchManager, workspaceManager, systemManager, picklistManager, databaseSearchManager, captureObjectManager, xsltManager, batchProcessorJob);
            bpcx.setScriptms(this.scriptManager);
            logger.log(Level.FINEST, "Initializing the batch processor.");
            // The context is given to initialize before processBatch is called.
            batchProcessor.initialize(bpcx);
            logger.log(Level.FINE, "Invoking processBatch");
            BatchProcessingResult result = batchProcessor.processBatch(ble);
            logger.log(Level.FINE, "Processing complete " + config.getBatchProcessorID());
            // A non-null result hands the batch on, with releaseBatch taking the next processor
            // and job IDs from the result; by the log text, a blank processor ID leaves the batch
            // unlocked and ready. A null result skips the release because the processor is taken
            // to have deleted the batch.
            if (result != null) {
               if (result.batchProcessorID == null || result.getBatchProcessorID().trim().isEmpty()) {
                  logger.info("Batch is being released. No batch processor specified, batch will be unlocked and placed in a ready state.");
               } else {
                  logger.log(Level.FINEST, "Releasing Batch " + result.getBatchProcessorID() + ", " + result.getBatchProcessorJobID());
               }
               batchManager.releaseBatch(ble.getId(), result.getBatchProcessorID(), result.getBatchProcessorJobID());
            } else {
               logger.log(Level.FINEST, "Null processing result returned. Batch is assumed to have been deleted by the processor.");
            }
         } catch (JMSException e) {
            // A JMS read failure is always rethrown. The finally block may replace it with another
            // EJBException, or, once attempts are used up, mark the batch in error while this
            // exception still propagates.
            error = e;
            LOGGER.warning(e.getMessage());
            throw new EJBException(e);
         } catch (CaptureException e) {
            // CaptureException is not rethrown here; the finally block decides what happens from
            // its retry flag.
            error = e;
            LOGGER.warning(e.getMessage());
         } catch (Exception e) {
            error = e;
            LOGGER.warning(e.getMessage());
         } finally {
            // Recovery runs only when something failed after the batch and lock were loaded; the
            // early-return paths leave error null and skip it.
            if (error != null && be != null && batchManager != null && ble != null) {
               boolean retry = true;
               if (error instanceof CaptureException) {
                  CaptureException ce = (CaptureException) error;
                  // A CaptureException whose getRetry is false is not reattempted; the batch is
                  // put in an error state and its lock released.
                  if (!ce.getRetry()) {
                     retry = false;
                  }
               }
               try {
                  // maximum number of processing attempts, 10 unless configured
                  String strAttempts = systemManager.getSetting("oracle.odc.max_processing_attempts");
                  // A missing or blank setting falls back to 10; a non-numeric value makes
                  // parseInt throw, and the catch below wraps that in EJBException.
                  int maxAttempts = Integer.parseInt(strAttempts != null && !strAttempts.trim().isEmpty() ? strAttempts : "10");
                  int deliveryCount = message.getIntProperty("JMSXDeliveryCount");
                  // With the default of 10, a generic exception on delivery 3 is rethrown to get
                  // another attempt, while on delivery 10 it reaches the else branch. A
                  // non-retryable CaptureException always goes to the else branch, whatever the count.
                  if (retry && deliveryCount < maxAttempts) {
                     logger.log(Level.WARNING, "Throwing EJBException so the batch processing will be reattempted.");
                     throw new EJBException(error);
                  } else {
                     logger.info("Maximum retries have been reached, the batch will be put in an error state and the lock will be released.");
                     be.setState(BatchEntity.BATCH_STATE_ERROR);
                     be.setErrorMessage(error.getMessage());
                     batchManager.persistBatch(ble.getId(), be);
                     batchManager.releaseBatch(ble.getId(), null, null);
                  }
               } catch (Exception e) {
                  logger.severe(e.getMessage());
                  throw new EJBException(e);
               }
            }
         }
      } else {
         LOGGER.warning("Ignoring unsupported batch processor JMS message type: " + message.getClass().getName());
      }
   }

   /**
    * Copies the three IDs from the map message; the job ID may be absent. A missing or blank lock
    * or processor ID throws CaptureException while be is still null, so processMessage marks
    * nothing and retries nothing.
    */
   private BatchProcessorConfig createConfig(MapMessage message)
         throws JMSException, CaptureException {
      BatchProcessorConfig config = new BatchProcessorConfig();
      config.setBatchLockID(message.getString(BatchProcessorConfig.BATCH_LOCK_ID));
      config.setBatchProcessorID(message.getString(BatchProcessorConfig.BATCH_PROCESSOR_ID));
      config.setBatchProcessorJobID(message.getString(BatchProcessorConfig.BATCH_PROCESSOR_JOB_ID));
      // assert any required properties are present
      if (config.getBatchLockID() == null || config.getBatchLockID().trim().isEmpty()) {
         throw new CaptureException("Batch lock ID is missing from the JMS message.");
      }
      if (config.getBatchProcessorID() == null || config.getBatchProcessorID().trim().isEmpty()) {
         throw new CaptureException("Batch processor ID is missing from the JMS message.");
      }
      return config;
   }

   /**
    * Walks the DCBatchProcessor implementations registered with ServiceLoader and returns the
    * first whose class name equals the ID exactly, such as CommitProcessor's fully qualified name.
    * Only registered implementations are ever returned, and each call builds a new ServiceLoader,
    * so every message gets a newly created instance.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   private DCBatchProcessor loadBatchProcessor(String batchProcessorID)
         throws CaptureException {
      ServiceLoader serviceLoader = ServiceLoader.load(DCBatchProcessor.class);
      Iterator iterator = serviceLoader.iterator();
      while (iterator.hasNext()) {
         DCBatchProcessor processor = (DCBatchProcessor) iterator.next();
         if (processor.getClass().getName().equals(batchProcessorID)) {
            return processor;
         }
      }
      throw new CaptureException("Batch processor is not allowed: " + batchProcessorID);
   }

   /**
    * A null job passes. Otherwise the lock's workspace ID and the job's workspace ID must both be
    * non-null and equal, so a lock with no workspace always fails against a job.
    */
   private void assertJobWorkspaceMatchesBatch(BatchLockEntity batchLock, BatchProcessorJob batchProcessorJob) throws CaptureException {
      if (batchProcessorJob == null) {
         return;
      }
      String batchWorkspaceID = batchLock.getWorkspace() != null ? batchLock.getWorkspace().getWorkspaceID() : null;
      String jobWorkspaceID = batchProcessorJob.getWorkspaceID();
      if (batchWorkspaceID == null || jobWorkspaceID == null || !batchWorkspaceID.equals(jobWorkspaceID)) {
         throw new CaptureException("Batch processor job does not belong to the batch workspace.");
      }
   }
}
