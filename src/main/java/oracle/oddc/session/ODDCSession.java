/*
 * Local EJB business interface of the capture client session bean. The client REST resource
 * (ODDCClientSession) and the bundle REST service use it to work on batches, documents, items and
 * locks, to read workspaces, profiles, document types, index definitions and database lookups, and
 * to get the caller's session information.
 */
package oracle.oddc.session;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

import oracle.odc.data.DBSearchResults;
import oracle.odc.data.SessionInfo;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.oddc.data.Profile;

@Local
public interface ODDCSession {

    BatchLockEntity createBatch(String workstationID, String profileID, String workspaceID, String batchName) throws BatchLockException, CaptureException;

    void deleteBatch(String batchLockID) throws BatchLockException, CaptureException;

    void deleteBatchItem(String batchLockID, String itemID) throws BatchLockException, CaptureException;

    void deleteDocument(String batchLockID, String documentID) throws BatchLockException, CaptureException;

    BatchEntity findBatchByID(String id) throws CaptureException;

    Profile findProfileByID(String id) throws CaptureException;

    Collection<BatchItemEntity> loadBatchItems(String batchID) throws CaptureException;

    List<BatchEntity> loadBatches(String workspaceID, Integer maxBatches, Integer stateFlag) throws CaptureException;

    List<BatchEntity> loadBatchesByUser(String workspaceID, Integer maxBatches, Integer stateFlag) throws CaptureException;

    List<BatchEntity> loadBatchesByUserAndWorkstation(String workspaceID, String workstationID, Integer maxBatches, Integer stateFlag) throws CaptureException;

    List<DBSearchFieldEntity> loadDBSearchFields(String searchID) throws CaptureException;

    DBSearchEntity loadDBSearchProfile(String searchID) throws CaptureException;

    List<DBSearchEntity> loadDBSearchProfiles(String workspaceID) throws CaptureException;

    List<DocumentPageEntity> loadDocumentPages(String documentID) throws CaptureException;

    List<DocumentEntity> loadDocuments(String batchID) throws CaptureException;

    List<CaptureWorkspaceEntity> loadWorkspaces() throws CaptureException;

    CaptureWorkspaceEntity loadWorkspace(String workspaceID) throws CaptureException;

    List<IndexDefinitionEntity> loadIndexDefinitions(String workspaceID) throws CaptureException;

    List<BatchLockEntity> loadLockedBatchesByComputerName(String computerName) throws CaptureException;

    List<BatchLockEntity> loadLockedBatchesByUser() throws CaptureException;

    List<BatchLockEntity> loadLockedBatchesByUserAndComputerName(String computerName) throws CaptureException;

    List<BatchEntity> loadSelectedBatches(List<String> batchIDs) throws CaptureException;

    List<String> loadProfileDescriptors() throws CaptureException;

    List<Profile> loadProfiles() throws CaptureException;

    BatchLockEntity lockBatch(String batchID, String computerName) throws BatchLockException, CaptureException;

    void persistBatch(String batchLockID, BatchEntity be) throws BatchLockException, CaptureException;

    BatchItemEntity persistBatchItem(String batchLockID, BatchItemEntity entity) throws BatchLockException, CaptureException;

    void unlinkDocumentPage(String batchLockID, String documentPageID) throws BatchLockException, CaptureException;

    void persistDocument(String batchLockID, DocumentEntity document) throws CaptureException;

    List<DBReturnFieldEntity> loadDBReturnFields(String searchID, String searchFieldName) throws CaptureException;

    DBSearchResults execDBSearch(String searchID, String fieldID, String value, Boolean exactMatch, String primarySortField, Integer primarySortOrder, String secondarySortField, Integer secondarySortOrder, Integer maxRows) throws CaptureException;

    void testLock(String batchLockID) throws BatchLockException, CaptureException;

    SessionInfo getUserSessionInfo() throws CaptureException;

    List<String> deleteBatches(String computerName, List<String> batches) throws CaptureException;

    List<DocumentTypeEntity> loadDocumentTypes(String workspaceID) throws CaptureException;

    List<IndexDefinitionEntity> loadDocumentTypeIndexDefinitions(String workspaceID, String documentTypeID) throws CaptureException;

    BatchLockEntity findBatchLock(String batchID) throws CaptureException;

    void unlockBatch(String batchID) throws CaptureException;
}
