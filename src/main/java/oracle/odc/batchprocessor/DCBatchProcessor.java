/*
 * The contract of a batch processor. Implementations are found through ServiceLoader (a
 * META-INF/services/oracle.odc.batchprocessor.DCBatchProcessor file) and identified by their
 * fully qualified class name. BatchProcessorBean creates one per message, calls initialize with
 * the run's context and then processBatch on the locked batch.
 */
package oracle.odc.batchprocessor;

import oracle.odc.entity.BatchLockEntity;
import oracle.odc.exception.CaptureException;

/**
 * A component that processes a locked batch and names where the batch goes next.
 */
public interface DCBatchProcessor {
	/**
	 * Retrieve the display name of the processor.
	 * 
	 * @return the name
	 */
	public String getProcessorName();

	/**
	 * Retrieve the class of the jobs this processor runs under.
	 * 
	 * @return the job class, or null when the processor has no jobs
	 */
	public Class<?> getProcessorJobClass();

	/**
	 * Hand the processor the managers, logger and job of this run; called before processBatch.
	 * 
	 * @param ctx the batch processor context
	 * @throws CaptureException if the processor cannot be initialized
	 */
	public void initialize(BatchProcessorContext ctx) throws CaptureException;

	/**
	 * Process the locked batch.
	 * 
	 * @param batchLock the lock of the batch to process
	 * @return the processor and job the batch is released to, or null when the batch was deleted
	 * @throws CaptureException if processing fails
	 */
	public BatchProcessingResult processBatch(BatchLockEntity batchLock) throws CaptureException;
}
