/*
 * Exercises the batch manager's remote bean against the running host, through a batch's whole life
 * and its access rules. A one-time setup logs in as a workspace manager and creates a workspace.
 * It also makes a random name prefix that all batches here share, so a search by prefix sees only
 * this run's batches. One test creates, fills, searches, releases and deletes a batch, and another
 * checks that a held lock refuses other stations, unknown locks and a user without the role. A
 * third makes every commit attempt fail and raises the attempt limit over JMX, so that the batch
 * ends in error.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.commit.TextFileCommitConfiguration;
import oracle.odc.commit.TextFileCommitDriver;
import oracle.odc.data.BatchSearchConfiguration;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.export.TIFFMultiImage;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/** Job: batches, their items, documents and pages, names, statuses, search and locks. */
class BatchIT {

    /**
     * Set once in the setup and shared by all tests; the bean proxy is used under whichever user
     * the current thread last logged in as.
     */
    private static BatchManagerSessionRemote batches;
    private static String workspaceID;
    private static String prefix;

    @BeforeAll
    static void workspace() throws Exception {
        CaptureHost.login("captureworkspace");
        WorkspaceManagerSessionRemote workspaces =
                CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
        // Eight characters of a random UUID plus a dash, for example "Bxxxxxxxx-", so batch names
        // and prefix searches never meet batches of an earlier run.
        prefix = "B" + UUID.randomUUID().toString().substring(0, 8) + "-";
        workspaceID = workspaces.createWorkspace("BatchIT " + prefix, "batches").getWorkspaceID();
        batches = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
    }

    @Test
    void batchWithItemDocumentAndPageIsSearchedReleasedAndDeleted() throws Exception {
        CaptureHost.login("captureworkspace");
        String profile = UUID.randomUUID().toString();
        // For a fresh profile and this prefix the first name handed out is prefix+"1"; the batch
        // created next is expected to get prefix+"2", so asking for a name uses up its number.
        assertEquals(prefix + "1", batches.createBatchName(profile, prefix));
        // A null batch name lets the host generate one; the returned lock wraps the new batch,
        // which starts out locked.
        BatchLockEntity lock = batches.createBatch("ITProcess", "station1", profile, prefix, workspaceID, null);
        BatchEntity batch = lock.getBatch();
        String batchID = batch.getId();
        assertEquals(prefix + "2", batch.getBatchName());
        assertEquals(BatchEntity.BATCH_STATE_LOCKED, batch.getState().intValue());

        BatchItemEntity item = batches.createBatchItem(lock.getId());
        // The first item of a batch is numbered after the batch ID, so a batch "42" gets the item
        // "42.1".
        assertEquals(batchID + ".1", item.getItemID());
        item.setBarcodes(new String[] {"4711", "0815"});
        item.setFileLength(3L);
        batches.persistBatchItem(lock.getId(), item);
        // The item's content is written straight into its row over JDBC;
        // extractBatchItemToDirectory must then hand back exactly these three bytes, which match
        // the file length set above.
        DataSource ds = (DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE);
        try (Connection c = ds.getConnection();
             PreparedStatement s = c.prepareStatement("UPDATE ECBATCHITEMS SET ECITEMDATA = ? WHERE ECITEMID = ?")) {
            s.setBytes(1, new byte[] {1, 2, 3});
            s.setString(2, item.getItemID());
            // Exactly one row must change, which proves that persistBatchItem stored the item
            // under this ID.
            assertEquals(1, s.executeUpdate());
        }
        assertArrayEquals(new String[] {"4711", "0815"}, batches.findBatchItemByID(item.getItemID()).getBarcodes());
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(batches.extractBatchItemToDirectory(item.getItemID()).toPath()));

        DocumentEntity document = new DocumentEntity();
        document.setDocumentTitle("first");
        String documentID = batches.createDocument(lock.getId(), document, null);
        // The item becomes page 1 of the document, so the batch then holds one document with one
        // page.
        DocumentPageEntity page = batches.linkItemToDocument(lock.getId(), item.getItemID(), documentID, 1);
        assertEquals(1, page.getPageNumber().intValue());
        assertEquals(1, batches.loadDocuments(batchID).size());
        assertEquals(item.getItemID(), batches.loadDocumentPages(documentID).get(0).getBatchItemEntity().getItemID());
        assertEquals(1, batches.calculateTotalDocumentPagesInBatch(batchID).intValue());

        BatchStatusEntity status = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class)
                .createBatchStatus(workspaceID, "Scanned");
        // The batch is loaded again so that the status change is persisted onto its current state,
        // not onto the entity returned at creation.
        batch = batches.findBatchByID(batchID);
        // sent without their workspace, as read from XML: a workspace's lists don't deserialize in the host's loader here
        status.setWorkspaceEntity(null);
        batch.setWorkspace(null);
        batch.setStatus(status);
        batches.persistBatch(lock.getId(), batch);
        // The status filter matters: the lock test also creates batches with this prefix in this
        // workspace, but only this batch carries the new status.
        BatchSearchConfiguration search = new BatchSearchConfiguration();
        search.setWorkspaceID(workspaceID);
        search.setPrefixes(Collections.singletonList(prefix));
        search.setStatuses(Collections.singletonList(status.getStatusID()));
        search.setBatchState(BatchEntity.BATCH_STATE_LOCKED);
        search.setResultLimit(10);
        List<BatchEntity> found = batches.batchSearch(search);
        assertEquals(1, found.size());
        assertEquals(batchID, found.get(0).getId());

        // Releasing unlocks the batch, sets it to ready and removes the lock row, so the old lock
        // ID no longer resolves.
        BatchEntity released = batches.releaseBatch(lock.getId(), null, null);
        assertEquals(BatchEntity.BATCH_STATE_READY, released.getState().intValue());
        assertNull(batches.findBatchLockByID(lock.getId()));
        // deleteBatch takes a lock ID, so the released batch has to be locked again before it can
        // be deleted.
        lock = batches.lockBatch("ITProcess", batchID, "station1");
        batches.deleteBatch(lock.getId());
        // After deletion a lookup by ID throws rather than returning null.
        assertThrows(CaptureException.class, () -> batches.findBatchByID(batchID));
    }

    @Test
    void locksAndReadAccessAreEnforced() throws Exception {
        CaptureHost.login("captureworkspace");
        // The last argument names the batch explicitly instead of letting the host generate a
        // name.
        BatchLockEntity lock = batches.createBatch("ITProcess", "station1", "p", prefix, workspaceID, prefix + "locked");
        String batchID = lock.getBatch().getId();
        BatchItemEntity item = batches.createBatchItem(lock.getId());
        // A station string that ends in station1 after a tab gets back the lock that station1
        // already holds, while station2 below is refused.
        assertEquals(lock.getId(), batches.lockBatch("ITProcess", batchID, "other\tstation1").getId());
        assertThrows(BatchLockException.class, () -> batches.lockBatch("ITProcess", batchID, "station2"));
        // A lock ID that does not exist cannot be used to add items.
        assertThrows(BatchLockException.class, () -> batches.createBatchItem(UUID.randomUUID().toString()));
        assertThrows(BatchLockException.class, () -> batches.lockBatch("ITProcess", "999999999", "station1"));
        // The workspace manager can read the item while the batch is locked.
        assertEquals(item.getItemID(), batches.findReadableBatchItemByID(item.getItemID()).getItemID());

        // As a user without the workspace role, neither locking nor reading the same item is
        // allowed.
        CaptureHost.login("captureuser");
        assertThrows(BatchLockException.class, () -> batches.lockBatch("ITProcess", batchID, "station1"));
        assertThrows(CaptureException.class, () -> batches.findReadableBatchItemByID(item.getItemID()));

        // The workspace login is restored before deleting, since the lock belongs to this batch
        // and the user above could not act on it.
        CaptureHost.login("captureworkspace");
        batches.deleteBatch(lock.getId());
    }

    @Test
    void processorFailingEveryAttemptLeavesTheBatchInErrorUnlocked() throws Exception {
        // The folder is made a plain empty file, so any folder below it can never be created.
        CommitSupport commit = new CommitSupport("retried");
        // the document folder can't be made (a file is in its way): a retryable commit error on every attempt
        File blocked = CommitSupport.folder("blocked");
        blocked.getParentFile().mkdirs();
        Files.write(blocked.toPath(), new byte[0]);
        // The document folder lies inside that file, while the text output folder is an ordinary
        // one.
        TextFileCommitConfiguration config = CommitIT.textConfig(new File(blocked, "docs"), CommitSupport.folder("text"),
                commit.field.getIndexFieldID());
        // The profile pairs the text-file commit driver and its serialized settings with
        // multi-page TIFF export.
        commit.profile(TextFileCommitDriver.class.getName(), config.serializeToByteArray(), TIFFMultiImage.class.getName(), null);
        commit.batch();
        commit.document("INV-7", 1);

        // after the configured attempts, more than the host's own default redeliveries, the last one puts it in error
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Takes the first configuration bean matching the pattern; next() throws if the host
        // registered none.
        ObjectName system = server.queryNames(new ObjectName("oracle.capture:type=config,*"), null).iterator().next();
        server.setAttribute(system, new Attribute("MaxBatchProcessingAttempts", 12));
        try {
            commit.commit();
        } finally {
            // Put back to 10 in finally, so a failing commit still leaves the limit as it was for
            // later tests.
            server.setAttribute(system, new Attribute("MaxBatchProcessingAttempts", 10));
        }
        // Reaching the error state means the last allowed attempt gave up, and the batch is left
        // unlocked.
        assertEquals(BatchEntity.BATCH_STATE_ERROR, commit.state().intValue());
    }
}
