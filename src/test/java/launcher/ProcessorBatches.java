package launcher;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.util.BlobManager;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/**
 * What the conversion and XSL tests share: a workspace with an Invoice field, batches of native files made through
 * the batch manager as a client makes them, the release to a processor and the wait until a processor let it go.
 */
final class ProcessorBatches {

    final WorkspaceManagerSessionRemote workspaces;
    final BatchManagerSessionRemote batches;
    final String workspaceID;
    final IndexDefinitionEntity invoice;
    BatchLockEntity lock;

    ProcessorBatches(String name) throws Exception {
        CaptureHost.login("captureworkspace");
        workspaces = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
        batches = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        workspaceID = workspaces.createWorkspace(ImportSupport.unique(name + "-"), null).getWorkspaceID();
        invoice = workspaces.createIndexDefinition(workspaceID, "Invoice", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false);
    }

    /** A new locked batch; returns its ID. */
    String batch() throws Exception {
        CaptureHost.login("captureworkspace");
        lock = batches.createBatch("Test", "station1", "p", "T", workspaceID, null);
        return lock.getBatch().getId();
    }

    /** A document (or an attachment of the parent) of one native file per page, with its Invoice value. */
    String document(String parentID, String title, String invoiceValue, byte[]... pages) throws Exception {
        DocumentEntity document = new DocumentEntity();
        document.setDocumentTitle(title);
        if (parentID != null) {
            DocumentEntity parent = new DocumentEntity();
            parent.setDocumentID(parentID);
            document.setParentDocument(parent);
        }
        document.setDocumentID(batches.createDocument(lock.getId(), document, null));
        for (int i = 0; i < pages.length; i++) {
            BatchItemEntity item = batches.createBatchItem(lock.getId());
            item.setFileLength((long) pages[i].length);
            item.setSourceFileName(title);
            item.setSourceFormat(title.substring(title.lastIndexOf('.') + 1).toUpperCase());
            batches.persistBatchItem(lock.getId(), item);
            new BlobManager().retriableStreamBatchItemToDatabase(item, new ByteArrayInputStream(pages[i]), Logger.getLogger("ProcessorBatches"));
            batches.linkItemToDocument(lock.getId(), item.getItemID(), document.getDocumentID(), i + 1);
        }
        // stored as the server stores them, from this process
        document.setIndexes(new ArrayList<>(List.of(new IndexValue(invoice.getIndexFieldID(), invoiceValue, invoiceValue))));
        document.packIndexes();
        return document.getDocumentID();
    }

    /** Releases the batch to the processor and job as the client does and waits until the batch is out of processing. */
    BatchEntity run(String processor, String jobID) throws Exception {
        String batchID = lock.getBatch().getId();
        batches.releaseBatch(lock.getId(), processor, jobID);
        ImportSupport.await("batch " + batchID, () -> !ImportSupport.query("SELECT b.ECID FROM ECBATCHES b WHERE b.ECID = ? AND b.ECSTATE <> "
                + BatchEntity.BATCH_STATE_PROCESSING + " AND NOT EXISTS (SELECT 1 FROM ECBATCHLOCKS l WHERE l.ECBATCHID = b.ECID)",
                Integer.parseInt(batchID)).isEmpty());
        return batches.findBatchByID(batchID);
    }

    /** The error message the processor stored on the batch. */
    static String error(BatchEntity batch) {
        return ImportSupport.query("SELECT ECERRORMESSAGE FROM ECBATCHES WHERE ECID = ?", Integer.parseInt(batch.getId())).get(0);
    }

    /** The stored bytes of the page's item. */
    static byte[] data(DocumentPageEntity page) throws Exception {
        try (java.sql.Connection c = ((DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE)).getConnection();
             java.sql.PreparedStatement s = c.prepareStatement("SELECT ECITEMDATA FROM ECBATCHITEMS WHERE ECITEMID = ?")) {
            s.setString(1, page.getBatchItemEntity().getItemID());
            try (java.sql.ResultSet rs = s.executeQuery()) {
                rs.next();
                return rs.getBytes(1);
            }
        }
    }
}
