/*
 * What a batch processor returns from processBatch: the processor and job that the batch is
 * released to next. BatchProcessorBean passes both to releaseBatch; a null or blank processor ID
 * leaves the batch unlocked and ready.
 */
package oracle.odc.batchprocessor;

/**
 * The result of a batch processor's work on one batch.
 */
public class BatchProcessingResult {
	protected String batchProcessorID;
	protected String batchProcessorJobID;

	public BatchProcessingResult() {
	}

	/**
	 * @param batchProcessorID the processor the batch goes to next, may be null
	 * @param batchProcessorJobID the job of that processor, may be null
	 */
	public BatchProcessingResult(String batchProcessorID, String batchProcessorJobID) {
		this.batchProcessorID = batchProcessorID;
		this.batchProcessorJobID = batchProcessorJobID;
	}

	public String getBatchProcessorID() {
		return batchProcessorID;
	}

	public void setBatchProcessorID(String batchProcessorID) {
		this.batchProcessorID = batchProcessorID;
	}

	public String getBatchProcessorJobID() {
		return batchProcessorJobID;
	}

	public void setBatchProcessorJobID(String batchProcessorJobID) {
		this.batchProcessorJobID = batchProcessorJobID;
	}
}
