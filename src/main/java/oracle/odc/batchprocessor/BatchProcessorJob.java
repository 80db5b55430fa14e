/*
 * Describes a job a batch processor runs under: its name, ID, owning workspace, and an online flag
 * that processMessage checks before running the processor.
 */
package oracle.odc.batchprocessor;

/**
 * Defines the properties that are associated with invocation of a batch processor.
 * 
 */
public interface BatchProcessorJob {
	/**
	 * Retrieve the job name.
	 * 
	 * @return the name
	 */
	public String getJobName();
	/**
	 * Retrieve the batch processor job identifier.
	 * 
	 * @return the identifier
	 */
	public String getJobID();
	
	public String getWorkspaceID();
	
	public boolean isOnline();
	
	public void setOnline(boolean isOnline);
}
