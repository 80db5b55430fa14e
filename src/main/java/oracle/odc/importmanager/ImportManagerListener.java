/*
 * Told by the import manager about each step it completes for a source, so the source can record
 * its progress in the import HA token and resume an interrupted import. Each call comes after the
 * step succeeded and carries the context's HA token; after the create, import and release calls
 * the manager saves the token, after the delete calls it does not.
 */
package oracle.odc.importmanager;

import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.ImportHATokenEntity;

public interface ImportManagerListener {

	/**
	 * A batch was created; the context now holds its lock.
	 */
	public void createBatch(ImportHATokenEntity token, BatchEntity batch);

	/**
	 * A document was created and persisted; it has its document ID.
	 */
	public void createDocument(ImportHATokenEntity token, DocumentEntity document);

	/**
	 * One file extracted from the source file was stored as a page of the current document.
	 * fileInfo tells which of the source file's images it was (getCurrentFileIndex, zero-based)
	 * and how many there are (getNumImages).
	 */
	public void importFile(ImportHATokenEntity token, DocumentPageEntity documentPage, ImportFileWrapper fileInfo);

	/**
	 * The context's document was deleted.
	 */
	public void deleteDocument(ImportHATokenEntity token, DocumentEntity document);

	/**
	 * The context's batch was deleted.
	 */
	public void deleteBatch(ImportHATokenEntity token, BatchEntity batch);

	/**
	 * The context's batch was released to the batch processors.
	 */
	public void releaseBatch(ImportHATokenEntity token, BatchEntity batch);
}
