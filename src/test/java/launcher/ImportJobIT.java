/*
 * Exercises the import manager's stored records and the online switch. The first test creates,
 * updates, clones and deletes a folder import job and its email sync states, then checks two
 * refusals: a user who may not manage jobs, and a source class that is not an import source. The
 * second test shows that an offline job imports nothing until it is set online, while an online
 * job beside it is imported. Setup creates the folder root, passes it to ImportSupport.configure
 * as the allowed root with a 5 s job refresh, and makes one workspace that both tests share.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.exception.CaptureException;
import oracle.odc.importmanager.ImportManagerSessionRemote;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.email.EmailSyncState;
import oracle.odc.importprocessor.folder.FolderSource;
import oracle.odc.importprocessor.folder.FolderSourceConfiguration;

/** Job: import jobs and their email sync state kept through the import manager; the online switch. */
class ImportJobIT {

    /**
     * Shared by both tests; the first test's final emptiness check counts every job in this
     * workspace.
     */
    private static String workspaceID;

    @BeforeAll
    static void setUp() throws Exception {
        FolderImportIT.ROOT.mkdirs();
        ImportSupport.configure(FolderImportIT.ROOT.getPath());
        workspaceID = ImportSupport.workspace();
    }

    @Test
    void jobsAndTheirSyncStatesAreCreatedUpdatedClonedAndDeleted() throws Exception {
        // Each imports call logs in as the given user before looking up the session bean, so the
        // user named here is the one the server checks.
        ImportManagerSessionRemote imports = ImportSupport.imports("captureworkspace");
        File folder = FolderImportIT.folder("j");
        ImportJob job = imports.createImportJob(ImportSupport.job(workspaceID, FolderSource.class.getName(),
                FolderImportIT.config(folder, 1, 0), ImportSupport.unique("J")));
        String jobID = job.getJobID();
        // The workspace was created fresh in setUp, so the new job must be the only one listed.
        assertEquals(List.of(jobID), jobIDs(imports.loadImportJobs(workspaceID)));

        job.setJobName("renamed");
        job.setIsJobOnline(false);
        imports.updateImportJob(job);
        assertEquals("renamed", imports.loadImportJob(jobID).getJobName());
        assertFalse(imports.loadImportJob(jobID).getIsJobOnline());
        // The clone gets its own ID but keeps the source configuration, so its folder path equals
        // the original's.
        ImportJob copy = imports.cloneImportJob(jobID, "copy", "a copy");
        assertNotEquals(jobID, copy.getJobID());
        assertEquals("a copy", imports.loadImportJob(copy.getJobID()).getDescription());
        assertEquals(folder.getPath(),
                ((FolderSourceConfiguration) imports.loadImportJob(copy.getJobID()).getImportSourceConfig()).getFolder());

        // The sync state ID joins the folder ID and the job ID, here inbox followed by jobID.
        EmailSyncState state = syncState(jobID, "inbox");
        imports.createEmailSyncState(state);
        // The state string must come back exactly as stored; the test does not interpret its
        // contents.
        assertEquals("delta-1::::false", imports.loadEmailSyncState(state.getSyncStateID()).getSyncState());
        state.setSyncState("delta-2::::true");
        imports.updateEmailSyncState(state);
        assertEquals("delta-2::::true", imports.loadEmailSyncState(state.getSyncStateID()).getSyncState());
        // Three deletion paths are checked in turn, each after re-creating the same state: by
        // state ID, by job through deleteAllEmailSyncState, and by deleting the job itself, which
        // must also remove its states.
        imports.deleteEmailSyncState(state.getSyncStateID());
        assertNull(imports.loadEmailSyncState(state.getSyncStateID()));
        imports.createEmailSyncState(state);
        imports.deleteAllEmailSyncState(job);
        assertNull(imports.loadEmailSyncState(state.getSyncStateID()));
        imports.createEmailSyncState(state);
        imports.deleteImportJob(workspaceID, jobID);
        assertNull(imports.loadEmailSyncState(state.getSyncStateID()));
        assertNull(imports.loadImportJob(jobID));
        // The copy is deleted through the overload without a workspace ID, and after that the
        // workspace must hold no jobs.
        imports.deleteImportJob(copy.getJobID());
        assertTrue(imports.loadImportJobs(workspaceID).isEmpty());

        // only workspace managers change jobs, and only with a registered import source
        CaptureException refused = assertThrows(CaptureException.class, () -> ImportSupport.imports("captureuser")
                .createImportJob(ImportSupport.job(workspaceID, FolderSource.class.getName(),
                        FolderImportIT.config(folder, 1, 0), "X")));
        // The message also serves as the failure text, so a failed check shows what the server
        // actually said.
        assertTrue(refused.getMessage().contains("not authorized"), refused.getMessage());
        ImportManagerSessionRemote manager = ImportSupport.imports("captureworkspace");
        // java.lang.String is a real class but not a registered import source, so creation is
        // refused even for a workspace manager.
        refused = assertThrows(CaptureException.class, () -> manager.createImportJob(
                ImportSupport.job(workspaceID, "java.lang.String", FolderImportIT.config(folder, 1, 0), "X")));
        assertTrue(refused.getMessage().contains("Unsupported import source"), refused.getMessage());
    }

    @Test
    void anOfflineJobIsNotImportedUntilItIsSetOnline() throws Exception {
        ImportManagerSessionRemote imports = ImportSupport.imports("captureworkspace");
        File offlineFolder = FolderImportIT.folder("off");
        File onlineFolder = FolderImportIT.folder("on");
        FolderImportIT.write(offlineFolder, "a.txt");
        FolderImportIT.write(onlineFolder, "b.txt");
        String offlinePrefix = ImportSupport.unique("OFF");
        String onlinePrefix = ImportSupport.unique("ON");
        ImportJob offline = ImportSupport.job(workspaceID, FolderSource.class.getName(),
                FolderImportIT.config(offlineFolder, 1, 0), offlinePrefix);
        // Marked offline before creation, so the scheduler never sees it as online.
        offline.setIsJobOnline(false);
        offline = imports.createImportJob(offline);
        ImportJob online = imports.createImportJob(ImportSupport.job(workspaceID, FolderSource.class.getName(),
                FolderImportIT.config(onlineFolder, 1, 0), onlinePrefix));

        // The online job's batch shows the scheduler has run; the extra 10 s covers more 5 s runs,
        // in which the offline job must import nothing and leave a.txt in place.
        ImportSupport.awaitReadyBatches(onlinePrefix, 1);
        Thread.sleep(10_000);
        assertTrue(ImportSupport.readyBatches(offlinePrefix).isEmpty());
        assertTrue(new File(offlineFolder, "a.txt").exists());

        // Once the job is updated to online, a later scheduler pass imports a.txt from its folder.
        offline.setIsJobOnline(true);
        imports.updateImportJob(offline);
        ImportSupport.awaitReadyBatches(offlinePrefix, 1);
        imports.deleteImportJob(workspaceID, offline.getJobID());
        imports.deleteImportJob(workspaceID, online.getJobID());
    }

    /**
     * Builds an unsaved sync state whose ID is the folder ID followed by the job ID; for example,
     * folder inbox and job J1 give inboxJ1.
     */
    private static EmailSyncState syncState(String jobID, String folderID) {
        EmailSyncState state = new EmailSyncState();
        state.setSyncStateID(folderID + jobID);
        state.setJobID(jobID);
        state.setFolderID(folderID);
        state.setSyncState("delta-1::::false");
        return state;
    }

    /**
     * Keeps the order loadImportJobs returns, so comparing the result with a one-element list
     * holds only when exactly one job exists.
     */
    private static List<String> jobIDs(List<ImportJob> jobs) {
        return jobs.stream().map(ImportJob::getJobID).collect(Collectors.toList());
    }
}
