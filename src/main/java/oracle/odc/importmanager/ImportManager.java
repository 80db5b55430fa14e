/*
 * Declares the operations an import manager offers: building batches and documents and importing
 * files into them, persisting import jobs and their per-job email sync state, and tracking import
 * HA tokens. The batch, document and file methods all take an ImportProcessorContext plus an
 * ImportManagerListener, so the context carries the state of the import in progress and the
 * listener is handed to each step. Those same methods also declare BatchLockException, which
 * callers must handle apart from CaptureException. HA tokens are created with an explicit id but
 * updated and deleted through the context, while the remaining token calls address a token by id.
 * Import jobs are keyed by jobID and grouped by workspace ID; email sync state is created and
 * updated as an EmailSyncState object but loaded and deleted by jobID, and deleteAllEmailSyncState
 * takes the whole ImportJob.
 */
package oracle.odc.importmanager;

import java.util.List;

import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.ImportHATokenEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.importprocessor.email.EmailSyncState;

/**
 * Interface for the ODC import manager, which creates and deletes batches and
 * documents, imports files and manages import jobs and import HA tokens.
 */
public interface ImportManager {
	/**
	 * Initialize a new batch.
	 * 
	 * @param context
	 * @return BatchEntity
	 * @throws CaptureException
	 */
	public BatchEntity initializeBatch(ImportProcessorContext context) throws CaptureException;

	/**
	 * Takes a BatchEntity, the type initializeBatch returns, together with the same context and
	 * listener used by the other batch and document calls. Unlike initializeBatch, which declares
	 * only CaptureException, this method also declares BatchLockException. A caller that first
	 * obtains a batch from initializeBatch and then passes it here must therefore be ready for a
	 * lock failure at this step rather than at initialization.
	 */
	public void createBatch(BatchEntity batch, ImportProcessorContext context, ImportManagerListener listener)
			throws CaptureException, BatchLockException;

	/**
	 * Create a new document.
	 * 
	 * @param context
	 * @param listener
	 * @throws CaptureException
	 * @throws BatchLockException
	 */
	public void createDocument(ImportProcessorContext context, ImportManagerListener listener)
			throws CaptureException, BatchLockException;

	/**
	 * Import a file.
	 * 
	 * @param context
	 * @param listener
	 * @throws CaptureException
	 * @throws BatchLockException
	 * @throws Exception
	 */
	public void importFile(ImportProcessorContext context, ImportManagerListener listener)
			throws CaptureException, BatchLockException, Exception;

	/**
	 * Create an import ha token
	 * 
	 * @param id
	 * @param context
	 * @throws CaptureException
	 */
	public void createHAToken(String id, ImportProcessorContext context) throws CaptureException;

	/**
	 * Update an import ha token
	 * 
	 * @param context
	 * @throws CaptureException
	 */
	public void updateHAToken(ImportProcessorContext context) throws CaptureException;

	/**
	 * Delete an import ha token
	 * 
	 * @param context
	 * @throws CaptureException
	 */
	public void deleteHAToken(ImportProcessorContext context) throws CaptureException;

	/**
	 * Create a new import job.
	 *
	 * @param importJob for the import job to add
	 * @throws CaptureException
	 * @return ImportJob
	 */
	public ImportJob createImportJob(ImportJob importJob) throws CaptureException;

	/**
	 * Create a clone of the Import Job.
	 *
	 * @param jobID         of the import job
	 * @param jobName       of the clone
	 * @param workspaceId   of the clone
	 * @return clonedJob
	 * @throws CaptureException
	 */
	public ImportJob cloneImportJob(String jobID, String jobName, String workspaceId) throws CaptureException;

	/**
	 * Deletes the import job by jobID
	 *
	 * @param jobID of the import job to delete
	 * @throws CaptureException
	 */
	public void deleteImportJob(String jobID) throws CaptureException;

	/**
	 * Deletes the import job by workspaceId and jobID
	 * 
	 * @param jobID
	 * @param workspaceID
	 */
	public void deleteImportJob(String jobID, String workspaceID) throws CaptureException;

	/**
	 * Returns a list of ImportJob objects by workspaceID
	 *
	 * @return List of ImportJob
	 * @throws CaptureException
	 * @param workspaceID
	 */
	public List<ImportJob> loadImportJobs(String workspaceID) throws CaptureException;

	/**
	 * Loads an ImportJob by jobID
	 * 
	 * @param jobID
	 * @return ImportJob
	 * @throws CaptureException
	 */
	public ImportJob loadImportJob(String jobID) throws CaptureException;

	/**
	 * Updates the import job
	 * 
	 * @param importJob for the import job
	 * @throws CaptureException
	 */
	public void updateImportJob(ImportJob importJob) throws CaptureException;

	/**
	 * Creates an EmailSyncState object
	 *
	 * @param emailSyncState
	 * @throws CaptureException
	 */
	public void createEmailSyncState(EmailSyncState emailSyncState) throws CaptureException;

	/**
	 * Loads the EmailSyncState for a specific Import job
	 *
	 * @param jobID of the import job
	 * @throws CaptureException
	 */
	public EmailSyncState loadEmailSyncState(String jobID) throws CaptureException;

	/**
	 * Update an existing EmailSyncState
	 *
	 * @param emailSyncState
	 * @throws CaptureException
	 */
	public void updateEmailSyncState(EmailSyncState emailSyncState) throws CaptureException;

	/**
	 * Delete the EmailSyncState for a specific Import job
	 *
	 * @param jobID of the import job
	 * @throws CaptureException
	 */
	public void deleteEmailSyncState(String jobID) throws CaptureException;

	/**
	 * Delete all EmailSyncState for an import job
	 *
	 * @param importJob
	 * @throws CaptureException
	 */
	public void deleteAllEmailSyncState(ImportJob importJob) throws CaptureException;

	/**
	 * Release a batch.
	 *
	 * @param context
	 * @param listener
	 * @throws CaptureException
	 */
	public void releaseBatch(ImportProcessorContext context, ImportManagerListener listener) throws CaptureException;

	/**
	 * Delete a batch.
	 * 
	 * @param context
	 * @param listener
	 * @throws CaptureException
	 * @throws BatchLockException
	 */
	public void deleteBatch(ImportProcessorContext context, ImportManagerListener listener)
			throws CaptureException, BatchLockException;

	/**
	 * @param context
	 * @param listener
	 * @throws BatchLockException
	 * @throws CaptureException
	 */
	public void deleteDocument(ImportProcessorContext context, ImportManagerListener listener)
			throws BatchLockException, CaptureException;

	/**
	 * Deletes an ImportHAToken by id
	 * 
	 * @param id of the import ha token
	 * @throws CaptureException
	 */
	public void deleteImportHAToken(String id) throws CaptureException;

	/**
	 * Loads an ImportHAToken by id
	 * 
	 * @param id of import ha token
	 * @return importHAToken
	 * @throws CaptureException
	 */
	public ImportHATokenEntity loadImportHAToken(String id) throws CaptureException;

	/**
	 * Returns the ImportHAToken with the given id.
	 * 
	 * @param id
	 * @throws CaptureException
	 */
	public ImportHATokenEntity getImportHAToken(String id) throws CaptureException;

	/**
	 * Check if an ImportHAToken has expired
	 * 
	 * @param id of import ha token
	 * @return boolean
	 * @throws CaptureException
	 */
	public boolean hasImportHATokenExpired(String id) throws CaptureException;

	/**
	 * Checks for orphaned tokens
	 */
	public void checkForOrphanedTokens() throws CaptureException;
}
