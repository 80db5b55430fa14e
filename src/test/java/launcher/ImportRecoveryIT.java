/*
 * Recreates what a server that died mid-import leaves behind: a locked batch and an HA token row
 * for the job's folder. It adds a token for a folder that does not exist, and both tokens are
 * dated two days back. A new folder job with the same batch prefix must finish that existing batch
 * instead of creating another, and the folder's token must then be deleted. The manager's
 * orphaned-token check must remove the other token. Token rows are written straight into
 * ECIMPORTHATOKENS through the server's data source and read back with ImportSupport.query.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.importmanager.ImportManagerSessionRemote;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.folder.FolderHATokenState;
import oracle.odc.importprocessor.folder.FolderSource;

/** Job: recovery of an import that a server left unfinished, through the HA token it left behind. */
class ImportRecoveryIT {

    /**
     * Works out as 2 × 24 × 3600 × 1000 = 172,800,000 ms; the product of the int factors is
     * 172,800, and multiplying by 1000L makes the result a long.
     */
    private static final long TWO_DAYS_MS = 2 * 24 * 3600 * 1000L;

    @Test
    void anInterruptedImportIsTakenOverAndItsBatchReleasedWhileOrphanedTokensAreRemoved() throws Exception {
        FolderImportIT.ROOT.mkdirs();
        ImportSupport.configure(FolderImportIT.ROOT.getPath());
        String workspaceID = ImportSupport.workspace();
        File folder = FolderImportIT.folder("r");
        FolderImportIT.write(folder, "r1.txt", "r2.txt");
        String prefix = ImportSupport.unique("R");

        // a server that died two days ago had created the folder's batch and left its token
        CaptureHost.login("captureworkspace");
        BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        // The batch is created under host deadhost and job ID job, the same values written into
        // both token rows.
        BatchLockEntity lock = bm.createBatch("IMPORT_PROCESSOR", "deadhost", "job", prefix, workspaceID, null);
        FolderHATokenState state = new FolderHATokenState();
        // The token state holds the lock ID, which ties the folder's token to the batch created
        // above.
        state.setBatchLockID(lock.getId());
        // The folder's token is keyed by its canonical path, and the test later waits for a row
        // with that exact ID to disappear.
        String folderToken = folder.getCanonicalPath();
        insertToken(folderToken, workspaceID, state.serializeToByteArray());
        String orphan = "/no/such/folder/" + UUID.randomUUID();
        // This token has no state and names a folder that cannot exist, so only its age matters to
        // the orphan check.
        insertToken(orphan, workspaceID, null);

        ImportManagerSessionRemote imports = ImportSupport.imports("captureworkspace");
        ImportJob job = imports.createImportJob(ImportSupport.job(workspaceID, FolderSource.class.getName(),
                FolderImportIT.config(folder, 1, 0), prefix));
        List<String> batches = ImportSupport.awaitReadyBatches(prefix, 1);
        // The only released batch is the one created above, which shows the job took over the
        // existing batch instead of opening a new one.
        assertEquals(List.of(lock.getBatch().getId()), batches);
        assertEquals(Set.of("r1.txt", "r2.txt"), new HashSet<>(FolderImportIT.titles(bm.loadDocuments(batches.get(0)))));
        ImportSupport.await("the taken-over token deleted", () -> tokens(folderToken).isEmpty());

        // the orphaned-token check the scheduler runs removes tokens untouched for longer than a day
        assertEquals(1, tokens(orphan).size());
        imports.checkForOrphanedTokens();
        assertTrue(tokens(orphan).isEmpty());
        imports.deleteImportJob(workspaceID, job.getJobID());
    }

    private static List<String> tokens(String tokenID) {
        return ImportSupport.query("SELECT ECTOKENID FROM ECIMPORTHATOKENS WHERE ECTOKENID = ?", tokenID);
    }

    private static void insertToken(String tokenID, String workspaceID, byte[] tokenState) throws Exception {
        // Both created and modified dates lie two days back, past the one-day age the orphan check
        // looks for.
        Timestamp old = new Timestamp(System.currentTimeMillis() - TWO_DAYS_MS);
        try (Connection c = ((DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE)).getConnection();
             PreparedStatement s = c.prepareStatement("INSERT INTO ECIMPORTHATOKENS (ECTOKENID, ECWORKSPACEID, ECHOSTID,"
                     + " ECJOBID, ECSOURCECLASSNAME, ECDATECREATED, ECDATEMODIFIED, ECTOKENSTATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            s.setString(1, tokenID);
            s.setString(2, workspaceID);
            s.setString(3, "deadhost");
            s.setString(4, "job");
            s.setString(5, FolderSource.class.getName());
            s.setTimestamp(6, old);
            s.setTimestamp(7, old);
            s.setBytes(8, tokenState);
            s.executeUpdate();
        }
    }
}
