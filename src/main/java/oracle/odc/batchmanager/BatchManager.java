/*
 * Declares the operations a batch service offers over batches, batch items, documents, document
 * pages and batch locks, which are passed mostly as string IDs and returned as entity objects from
 * oracle.odc.entity. Every method may throw CaptureException. The methods that also declare
 * BatchLockException are the ones a caller must expect to fail on a lock. Several calls return a
 * BatchLockEntity, among them createBatch, lockBatch, transferBatchLock and findBatchLock, and
 * other calls such as auditActivity and queueBatchForProcessing take one as input, so a caller
 * gets that entity first.
 */
package oracle.odc.batchmanager;

import java.io.File;
import java.util.List;

import oracle.odc.data.BatchSearchConfiguration;
import oracle.odc.docconverterprocessor.DocAttachmentIncludeOption;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;

/**
 * The interface has no constants and no default methods, so an implementation must supply every
 * member, including both createBatch overloads and all three extract methods.
 */
public interface BatchManager {
    /**
     * The batch comes in twice, as the lock entity and as batchId. objectId and capacity are
     * primitives, so they can never be null, while activityCode is a boxed Integer and can be.
     */
    void auditActivity(BatchLockEntity userBatch, Integer activityCode, int objectId, float capacity, String batchId, String userId, String type, String source, String description) throws CaptureException;

    List<BatchEntity> batchSearch(BatchSearchConfiguration batchSearchConfiguration) throws CaptureException;

    /**
     * The method takes lock strings and a username but returns a plain BatchEntity, not a
     * BatchLockEntity.
     */
    BatchEntity releaseBatch(String lockUrl, String lockdetail, String username) throws CaptureException;

    BatchLockEntity createBatch(String batchGuid, String batchName, String batchType, String description, String sourceLocation, String username) throws BatchLockException, CaptureException;

    /**
     * This overload takes a whole BatchEntity and a workstationName instead of a separate GUID and
     * name. Like the first overload, it returns a lock entity.
     */
    BatchLockEntity createBatch(BatchEntity batchEntity, String batchType, String description, String sourceLocation, String username, String workstationName) throws BatchLockException, CaptureException;

    BatchItemEntity createBatchItem(String batchId) throws BatchLockException, CaptureException;

    Integer calculateTotalDocumentPagesInBatch(String batchId) throws CaptureException;

    String createBatchName(String batchType, String sourceDirectory) throws CaptureException;

    String createDocument(String batchId, DocumentEntity documentEntity, Integer documentEntityI) throws BatchLockException, CaptureException;

    /**
     * Unlike createDocuments, this takes a parentDocumentID and a batchNameoverride. Both Boolean
     * flags are boxed, so an implementation must handle null as well as true and false.
     */
    void createDocumentAttachments(String batchId, List<DocumentEntity> attachmentEntityChild, List<BatchItemEntity> rootBatchItemId, Integer parentDocumentID, Boolean includeRecordsManaged, String batchNameoverride) throws BatchLockException, CaptureException;

    void createDocuments(String batchId, List<DocumentEntity> rootDocuments, List<BatchItemEntity> rootBatchItemIds, Integer sequence, Boolean includeRecordsManaged) throws BatchLockException, CaptureException;

    void updateLinkedItemToDocumentPage( String batchId , String itemId , BatchItemEntity batchItemEntity ) throws BatchLockException, CaptureException;

    void deleteBatch(String batchGUID) throws BatchLockException, CaptureException;

    /**
     * The method returns a List of strings. Only this variant takes a clientId and a sessionId;
     * deleteBatchesById takes the ID list alone.
     */
    List<String> deleteBatches(String clientId, String sessionId, List<String> activeSelectedBatchIds) throws CaptureException;

    List<String> deleteBatchesById(List<String> activeSelectedBatchIds) throws CaptureException;

    void deleteBatchItem(String batchId, String batchItemId) throws BatchLockException, CaptureException;

    void deleteDocument(String batchId, String documentId) throws BatchLockException, CaptureException;

    void exportBatch(String batchId, String captureWorkspaceName) throws CaptureException;

    BatchEntity findBatchByID(String batchId) throws CaptureException;

    DocumentEntity findDocumentByID(String documentID) throws CaptureException;

    /**
     * The single String passed is named batchId, yet the result is one BatchItemEntity.
     * findReadableBatchItemByID has the same shape.
     */
    BatchItemEntity findBatchItemByID( String batchId) throws CaptureException ;

    BatchItemEntity findReadableBatchItemByID( String batchId) throws CaptureException ;

    BatchEntity findLockedBatchByID(String batchId) throws CaptureException;

    /**
     * findBatchLock at the end of the interface has the same String-in, BatchLockEntity-out shape
     * as this method.
     */
    BatchLockEntity findBatchLockByID(String batchId) throws CaptureException;

    DocumentPageEntity linkItemToDocument(String batchId, String documentPageId, String batchItemId, Integer pageNumber) throws CaptureException, BatchLockException;

    List<BatchItemEntity> loadBatchItems(String batchId) throws CaptureException;

    /**
     * startRecord and countRecord page the result. They are boxed Integers, so null is a possible
     * input the implementation must define. The same holds for the two by-user variants.
     */
    List<BatchEntity> loadBatches(String workspaceName, Integer startRecord, Integer countRecord) throws CaptureException;

    List<BatchEntity> loadBatchesByUser(String username, Integer startRecord, Integer countRecord) throws CaptureException;

    List<BatchEntity> loadBatchesByUserAndWorkstation(String username, String workstationId, Integer startRecord, Integer countRecord) throws CaptureException;

    List<DocumentPageEntity> loadDocumentPages(String documentId) throws CaptureException;

    List<DocumentEntity> loadDocuments(String batchId) throws CaptureException;

    List<DocumentEntity> loadDocumentAttachments(String batchId) throws CaptureException;

    /**
     * No user argument is passed, so the implementation decides inside itself which user the
     * result covers.
     */
    List<BatchLockEntity> loadLockedBatchesByUser() throws CaptureException;

    List<BatchLockEntity> loadLockedBatchesByUserAndWorkstation(String workstation) throws CaptureException;

    List<BatchLockEntity> loadLockedBatchesByWorkstation(String workstationId) throws CaptureException;

    List<BatchEntity> loadSelectedBatches(List<String> batchIds) throws CaptureException;

    /**
     * Interface methods are implicitly public, so the modifier here and on the later methods has
     * no effect.
     */
    public BatchLockEntity lockBatch(String batchGUID, String username, String workstationName) throws BatchLockException, CaptureException;

    public void persistBatch(String batchId, BatchEntity batchEntity) throws BatchLockException, CaptureException;

    /**
     * The signature is the same as persistBatch, so callers choose between the two by name alone.
     */
    public void persistBatchRetainModifiedDate(String batchId, BatchEntity batchEntity) throws BatchLockException, CaptureException;

    BatchItemEntity persistBatchItem(String userBatchId, BatchItemEntity batchItemEntity) throws BatchLockException, CaptureException;

    public void persistDocument(String loginUserName, DocumentEntity documentEntity) throws CaptureException;

    void testLock(String userBatchId) throws BatchLockException, CaptureException;

    void unlinkDocumentPage(String userBatchId, String documentPageId) throws BatchLockException, CaptureException;

    public Integer getNextBatchItemNumber(String batchId) throws BatchLockException, CaptureException;

    /**
     * deleteDocuments takes IDs as strings. deleteDocumentPages takes page entities, and
     * deleteDocumentPagesByID takes page IDs as strings.
     */
    void deleteDocuments(String key, List<String> documentIds) throws BatchLockException, CaptureException;

    void deleteDocumentPages(String key, List<DocumentPageEntity> targetDocumentPages) throws BatchLockException, CaptureException;

    public void deleteDocumentPagesByID(String batchId, List<String> activeSelectedDocumentPages) throws BatchLockException, CaptureException;

    /**
     * Move returns a List of strings, while copy returns the page entities. Both place the pages
     * at targetPageIndex in targetDocumentId.
     */
    public List<String> moveDocumentPages(String batchId, String targetDocumentId, Integer targetPageIndex, List<DocumentPageEntity> targetDocumentPages) throws BatchLockException, CaptureException;

    public List<DocumentPageEntity> copyDocumentPages(String batchId, String targetDocumentId, Integer targetPageIndex, List<DocumentPageEntity> targetDocumentPages) throws BatchLockException, CaptureException;

    /**
     * splitDocument returns a single DocumentEntity, built from activeDocumentId at
     * targetPageIndex.
     */
    public DocumentEntity splitDocument(String batchId, String activeDocumentId, Integer targetPageIndex, String targetDocumentId) throws BatchLockException, CaptureException;

    /**
     * All three extract methods hand back a java.io.File. Only the third one lets the caller name
     * a sourceDirectory.
     */
    public File extractBatchItemsToDirectory(String batchId) throws CaptureException;

    public File extractBatchItemToDirectory(String batchId) throws CaptureException;

    public File extractBatchItemToDirectory(String batchId, String sourceDirectory) throws CaptureException;

    public void purgeExtractedBatch(String batchGUID) throws CaptureException;

    /**
     * The method takes an existing lock entity and returns a BatchLockEntity. Callers should use
     * the returned entity from then on.
     */
    public BatchLockEntity transferBatchLock(BatchLockEntity batchLockEntity, String loginUserName, String key, String workstationName) throws CaptureException;

    /**
     * MetadataMergeOption needs no import because it comes from this package. localizeBatch is a
     * primitive boolean, unlike the boxed flags elsewhere.
     */
    void mergeDocuments(String batchGUID, MetadataMergeOption requestMetadata, DocAttachmentIncludeOption contentOption, DocumentEntity renditionSourceDocument, List<DocumentEntity> selectedDocuments, boolean localizeBatch) throws CaptureException, BatchLockException;

    void resetBatch(String key) throws CaptureException;

    void rollUpDocuments(String activeBatch, MetadataMergeOption requestMetadata, DocAttachmentIncludeOption contentOption, List<DocumentEntity> activeSelectedDocuments) throws CaptureException, BatchLockException;

    void updateDocument(String key, DocumentEntity renditionSourceDocument) throws BatchLockException, CaptureException;

    List<BatchLockEntity> listLockedBatches(List<CaptureWorkspaceEntity> workspaces) throws CaptureException;

    List<BatchLockEntity> listLockedBatchesForWorkspace(String workspaceName) throws CaptureException;

    List<DocumentCommitResultEntity> loadCommitResultsForDocument(String key) throws CaptureException;

    /**
     * processAsCompletedDocument is a primitive long, so it always carries a value, with 0 being
     * its default.
     */
    void queueBatchForProcessing(BatchLockEntity activeLockedBatch, String username, String workstationId, long processAsCompletedDocument) throws CaptureException;

    /**
     * One source document, fromDocId, goes to several target batches, toBatchIds, and a List of
     * DocumentEntity comes back.
     */
    List<DocumentEntity> duplicateDocument(String batchGUID, String fromDocId, List<String> toBatchIds, Boolean includeRecordsManaged, Integer positionFrom) throws BatchLockException, CaptureException;

    BatchLockEntity findBatchLock(String key) throws CaptureException;
}
