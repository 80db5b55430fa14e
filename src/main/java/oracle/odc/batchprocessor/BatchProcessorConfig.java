/*
 * Holds the lock, processor and job IDs read from a batch processor request message; the three
 * string constants are the map-message keys that createConfig reads them under.
 */
package oracle.odc.batchprocessor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the properties used to configure the work of a batch processor.
 */
public class BatchProcessorConfig implements Serializable {
	private static final long 	serialVersionUID 			= 1L;
	public static final String BATCH_LOCK_ID 				= "batchLockID";
	public static final String BATCH_PROCESSOR_ID 			= "batchProcessorID";
	public static final String BATCH_PROCESSOR_JOB_ID 		= "batchProcessorJobID";
	private String 				batchLockID;
    /**
     * Must equal the fully qualified class name of a registered processor for loadBatchProcessor
     * to find it.
     */
    private String 				batchProcessorID;
    /**
     * May be null or blank only when the processor is CommitProcessor, which processMessage lets
     * run without a job.
     */
    private String 				batchProcessorJobID;
    /**
     * createConfig never fills it, and getReleaseProperties returns this same map, so changes made
     * through the getter alter this config.
     */
    private HashMap<String, String>		releaseProperties; 
    
	public String getBatchProcessorID() {
		return batchProcessorID;
	}
	public void setBatchProcessorID(String batchProcessorID) {
		this.batchProcessorID = batchProcessorID;
	}
	public Map<String, String> getReleaseProperties() {
		return releaseProperties;
	}
	public void setReleaseProperties(HashMap<String, String> releaseProperties) {
		this.releaseProperties = releaseProperties;
	}
	/**
	 * Retrieve the identifier for the batch processor job.
	 * 
	 * @return the job identifier
	 */
	public String getBatchProcessorJobID() {
		return batchProcessorJobID;
	}
	/**
	 * Associate this configuration with a batch processor job.
	 * 
	 * @param batchProcessorJobID the batch processor job identifier
	 */
	public void setBatchProcessorJobID(String batchProcessorJobID) {
		this.batchProcessorJobID = batchProcessorJobID;
	}
	public String getBatchLockID() {
		return batchLockID;
	}
	public void setBatchLockID(String batchLockID) {
		this.batchLockID = batchLockID;
	}
}
