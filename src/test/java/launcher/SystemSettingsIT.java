/*
 * Exercises the system manager session bean under different logins. It covers settings, the
 * commit, export, import-source and batch-processor catalogues, the role checks that restrict a
 * plain user, user and group search in application roles, and the batch-processor jobs of one
 * workspace. Each test logs in first and then looks the bean up through system(). Catalogues are
 * compared as sets of implementing class names, so their order does not matter.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSessionRemote;
import oracle.odc.exception.CaptureException;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.security.CaptureIdentity;
import oracle.odc.systemmanager.SystemManagerRemote;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/** Job: system settings and catalogues through SystemManagerRemote. */
class SystemSettingsIT {

    /**
     * Fixed product ID passed as createWorkspaceObject's second argument when the job is stored;
     * it is used as it stands.
     */
    private static final String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c79";

    private static SystemManagerRemote system() throws Exception {
        return CaptureHost.lookup("SystemManagerSessionBean", SystemManagerRemote.class);
    }

    /**
     * Maps each provider to its runtime class name and collects them into a set, so duplicates
     * collapse and the catalogue order is ignored.
     */
    private static Set<String> classes(List<?> providers) {
        return providers.stream().map(p -> p.getClass().getName()).collect(Collectors.toSet());
    }

    @Test
    void administratorReadsSettingsAndCataloguesFoundThroughServiceLoader() throws Exception {
        CaptureHost.login("captureadmin");
        SystemManagerRemote system = system();
        // Only checks that the system ID key is among the loaded settings; the next line shows
        // that an unknown key gives null rather than an exception.
        assertTrue(system.loadSettings().stream().anyMatch(p -> "oracle.odc.systemid".equals(p.getKey())));
        assertNull(system.getSetting("oracle.odc.no_such_setting"));

        // Each catalogue must equal its expected set exactly, so registering or removing a
        // provider changes what these assertions need.
        assertEquals(Set.of("oracle.odc.commit.TextFileCommitDriver", "oracle.odc.commit.cs.ContentCommitDriver",
                "oracle.odc.commit.docs.DocsCommitDriver", "oracle.odc.commit.ipm.IPMCommitDriver"),
                classes(system.loadCommitDrivers()));
        assertEquals(Set.of("oracle.odc.export.PDFImageOnly", "oracle.odc.export.PDFSearchable",
                "oracle.odc.export.TIFFMultiImage"), classes(system.loadExportDrivers()));
        assertEquals(Set.of("oracle.odc.importprocessor.folder.FolderSource",
                "oracle.odc.importprocessor.listfile.ListFileSource", "oracle.odc.importprocessor.email.EmailSource"),
                classes(system.loadImportSources()));
        // Batch processors are only counted; one is then found by its class-name ID, and an
        // unknown ID gives null instead of throwing.
        assertEquals(4, system.loadBatchProcessors().size());
        assertNotNull(system.findBatchProcessorByID("oracle.odc.commitprocessor.CommitProcessor"));
        assertNull(system.findBatchProcessorByID("no.such.Processor"));

        assertTrue(system.isFeatureSupported("RECOGNITION_PROCESSOR"));
        // OCR support is expected exactly when the host OS name starts with WINDOWS, so this
        // assertion holds on whichever platform runs it.
        assertEquals(System.getProperty("os.name").toUpperCase().startsWith("WINDOWS"),
                system.isFeatureSupported("OCR"));
    }

    @Test
    void remoteCallerWithoutAdministratorRoleReadsOnlyPublicSettings() throws Exception {
        // A non-administrator may still read some settings: the font path call must simply not
        // throw, and the commit driver catalogue stays visible.
        CaptureHost.login("captureuser");
        SystemManagerRemote system = system();
        system.getSetting("oracle.odc.gd_font_path");
        assertFalse(system.loadCommitDrivers().isEmpty());
        // The system ID is refused with a CaptureException whose message names the caller; the
        // full settings list and role searches are refused too.
        CaptureException e = assertThrows(CaptureException.class, () -> system.getSetting("oracle.odc.systemid"));
        assertTrue(e.getMessage().contains("captureuser is not authorized"), e.getMessage());
        assertThrows(CaptureException.class, system::loadSettings);
        assertThrows(CaptureException.class, () -> system.userSearchInRole("CaptureUser", "*"));
    }

    @Test
    void userAndGroupSearchInApplicationRoles() throws Exception {
        CaptureHost.login("captureadmin");
        SystemManagerRemote system = system();
        // The upper-case pattern is expected to find a lower-case user name, so the search is
        // taken to ignore case; the trailing asterisk matches any rest.
        assertEquals(List.of("weblogic"), names(system.userSearchInRole("CaptureWorkspaceManager", "WEB*")));
        assertEquals(List.of("CaptureAdministrator"), names(system.groupSearchInRole("CaptureAdministrator", "capture*")));
        // A pattern that matches no group gives an empty list, not an exception.
        assertTrue(system.groupSearchInRole("CaptureAdministrator", "nomatch*").isEmpty());
        assertTrue(system.loadUserRoles("captureworkspace").contains("CaptureWorkspaceManager"));
        // Asking for the roles of a role is expected to list just that role itself.
        assertEquals(List.of("CaptureUser"), system.loadRoleRoles("CaptureUser"));
        // An unknown user is an error with this exact message, unlike the empty list an unmatched
        // search gives.
        CaptureException e = assertThrows(CaptureException.class, () -> system.loadUserRoles("nosuchuser"));
        assertEquals("User nosuchuser not found.", e.getMessage());
    }

    @Test
    void batchProcessorJobsOfAWorkspace() throws Exception {
        CaptureHost.login("captureworkspace");
        WorkspaceManagerSessionRemote workspaces = CaptureHost.lookup("WorkspaceManagerSessionBean",
                WorkspaceManagerSessionRemote.class);
        // A fresh, uniquely named workspace means the job list below holds only the single job
        // created here.
        String workspaceID = workspaces.createWorkspace("settings-" + UUID.randomUUID(), "jobs").getWorkspaceID();
        RecognitionJob job = new RecognitionJob();
        job.setJobID(UUID.randomUUID().toString());
        job.setJobName("barcodes");
        job.setWorkspaceID(workspaceID);
        // The job ID is also the object ID under which the job is stored in the workspace.
        CaptureHost.lookup("CaptureObjectManagerSessionBean", CaptureObjectManagerSessionRemote.class)
                .createWorkspaceObject(workspaceID, PRODUCT_ID, job.getJobID(), job);

        List<BatchProcessorJob> jobs = system().loadAllBatchProcessorJobs(workspaceID);
        assertEquals(List.of("barcodes"), jobs.stream().map(BatchProcessorJob::getJobName).collect(Collectors.toList()));

        // A plain user is refused the same workspace's jobs, although the manager login above
        // created them.
        CaptureHost.login("captureuser");
        assertThrows(CaptureException.class, () -> system().loadAllBatchProcessorJobs(workspaceID));
    }

    /**
     * Extracts identity names in list order, so search results are compared with their ordering.
     */
    private static List<String> names(List<CaptureIdentity> identities) {
        return identities.stream().map(CaptureIdentity::getName).collect(Collectors.toList());
    }
}
