/*
 * Runs folder import jobs end to end. Files are written under ROOT, a job is created through the
 * import manager session, and the scheduler picks it up; ImportSupport then waits for ready
 * batches whose names start with the job's unique prefix. The first test checks file masks,
 * subfolder scanning, descending name order, TIFF page splitting, field mapping and renaming with
 * a prefix. The second checks one batch per file, deletion of files and emptied subfolders, and
 * refusal of a folder outside the allowed root. Some helpers, such as titles, are also used by
 * ExchangeImportIT.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.importmanager.ImportManagerSessionRemote;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.folder.FolderSource;
import oracle.odc.importprocessor.folder.FolderSourceConfiguration;
import oracle.odc.importprocessor.folder.FolderSourceConfiguration.FolderSortOrder;
import oracle.odc.importprocessor.folder.FolderSourceConfiguration.FolderSortType;

/** Job: folder import, from the scheduler's timer through the import processor to released batches. */
class FolderImportIT {

    /**
     * Made absolute so the path written into each configuration does not depend on the working
     * directory.
     */
    static final File ROOT = new File("target/import-root").getAbsoluteFile();
    private static String workspaceID;
    private static String fileField;

    @BeforeAll
    static void setUp() throws Exception {
        ROOT.mkdirs();
        // Hands ROOT to ImportSupport.configure; the second test expects a folder outside it to be
        // refused.
        ImportSupport.configure(ROOT.getPath());
        workspaceID = ImportSupport.workspace();
        // The File field is alphanumeric with the last flag true; the first test maps each
        // imported file name into it.
        fileField = ImportSupport.workspaces()
                .createIndexDefinition(workspaceID, "File", IndexDefinitionEntity.FT_ALPHA_NUMERIC, true).getIndexFieldID();
    }

    @Test
    void eachFolderBecomesOneBatchOfMaskedSortedSplitFilesThenFilesAreRenamed() throws Exception {
        File folder = folder("f");
        // skip.dat falls outside the *.txt and *.tif masks set below, and sub/c.txt is picked up
        // only because subfolders are processed.
        write(folder, "a.txt", "b.txt", "skip.dat", "sub/c.txt");
        // A three-page TIFF lets the test check that one file yields one document with one page
        // per image.
        writeTiff(new File(folder, "scan.tif"), 3);
        // Batch option 1 and post-processing 2, with the prefix set below, are expected to give
        // one batch per folder and to rename each imported file.
        FolderSourceConfiguration config = config(folder, 1, 2);
        config.setFileMasks("*.txt; *.tif");
        config.setProcessSubfolders(true);
        config.setPrimarySortType(FolderSortType.FileName);
        config.setPrimarySortOrder(FolderSortOrder.Descending);
        config.setFilePrefix("done_");
        String prefix = ImportSupport.unique("F");
        ImportJob job = ImportSupport.job(workspaceID, FolderSource.class.getName(), config, prefix);
        // %FILE_NAME% fills the File field with each document's file name.
        job.getFieldMappings().put(fileField, new FieldMappingInfo("%FILE_NAME%"));
        ImportManagerSessionRemote imports = ImportSupport.imports("captureworkspace");
        job = imports.createImportJob(job);

        // Two batches are expected: one for the folder itself and one for sub.
        List<String> batches = ImportSupport.awaitReadyBatches(prefix, 2);
        // The renames are asserted only after this wait confirms that the file in sub has been
        // renamed.
        ImportSupport.await("files renamed", () -> new File(folder, "sub/done_c.txt").exists());
        assertEquals(2, batches.size());
        BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        List<DocumentEntity> docs = bm.loadDocuments(batches.get(0));
        // Trace: sorting by file name descending gives scan.tif, b.txt, a.txt. skip.dat is masked
        // out, and c.txt belongs to the other batch.
        assertEquals(List.of("scan.tif", "b.txt", "a.txt"), titles(docs));
        assertEquals(3, bm.loadDocumentPages(docs.get(0).getDocumentID()).size());
        assertEquals(1, bm.loadDocumentPages(docs.get(1).getDocumentID()).size());
        assertEquals("scan.tif", docs.get(0).getIndexMap().get(fileField).getFieldValue());
        assertEquals(List.of("c.txt"), titles(bm.loadDocuments(batches.get(1))));
        // skip.dat keeps its name because it was never imported, and sub stays as a folder holding
        // done_c.txt.
        assertEquals(Set.of("done_a.txt", "done_b.txt", "done_scan.tif", "skip.dat", "sub"), names(folder));
        imports.deleteImportJob(workspaceID, job.getJobID());
    }

    @Test
    void eachFileBecomesOneBatchThenFilesAndEmptiedSubFoldersAreDeletedAndFoldersOutsideTheAllowedRootsAreRefused() throws Exception {
        File folder = folder("g");
        write(folder, "x.txt", "y.txt", "sub/z.txt");
        String prefix = ImportSupport.unique("G");
        ImportManagerSessionRemote imports = ImportSupport.imports("captureworkspace");
        // Batch option 0 and post-processing 0, with subfolder deletion on, are expected to give
        // one batch per file and to delete each file and the emptied sub folder.
        FolderSourceConfiguration config = config(folder, 0, 0);
        config.setProcessSubfolders(true);
        config.setDeleteSubfolders(true);
        ImportJob job = imports.createImportJob(ImportSupport.job(workspaceID, FolderSource.class.getName(), config, prefix));

        List<String> batches = ImportSupport.awaitReadyBatches(prefix, 3);
        ImportSupport.await("emptied sub-folder deleted", () -> !new File(folder, "sub").exists());
        assertTrue(folder.isDirectory(), "the import folder itself stays");
        BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        // Batch order is not checked, so the titles from all three batches are collected into a
        // set.
        assertEquals(Set.of("x.txt", "y.txt", "z.txt"), batches.stream()
                .flatMap(b -> titles(load(bm, b)).stream()).collect(Collectors.toSet()));
        imports.deleteImportJob(workspaceID, job.getJobID());

        File outside = Files.createTempDirectory("outside").toFile();
        // The prefix is reused, but the job is refused at creation, so no batches are made under
        // it.
        CaptureException refused = assertThrows(CaptureException.class, () -> imports.createImportJob(
                ImportSupport.job(workspaceID, FolderSource.class.getName(), config(outside, 0, 0), prefix)));
        assertTrue(refused.getMessage().contains("not under an allowed root"), refused.getMessage());
        ImportJob updated = imports.loadImportJob(job.getJobID());
        // Loading the deleted job's ID yields null.
        assertFalse(updated != null, "the deleted job is gone");
    }

    /**
     * The two int arguments are passed straight through as the server's batch-creation and
     * post-processing option codes.
     */
    static FolderSourceConfiguration config(File folder, int batchPerFolder, int postProcessing) {
        FolderSourceConfiguration config = new FolderSourceConfiguration();
        config.setFolder(folder.getPath());
        config.setBatchCreationOption(batchPerFolder);
        config.setPostProcessingOption(postProcessing);
        return config;
    }

    static File folder(String prefix) {
        // A unique name per call keeps the folders of different tests and runs apart under ROOT.
        File folder = new File(ROOT, ImportSupport.unique(prefix));
        folder.mkdirs();
        return folder;
    }

    static void write(File folder, String... names) throws Exception {
        for (String name : names) {
            File file = new File(folder, name);
            // Creates missing parent folders, so a name such as sub/c.txt also makes the
            // subfolder.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "content of " + name);
        }
    }

    static void writeTiff(File file, int pages) throws Exception {
        // Takes the first registered TIFF writer; next() throws NoSuchElementException if none is
        // available.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // The write-sequence calls put every page into one multi-page file, and
            // endWriteSequence must follow the last page.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < pages; i++) {
                // Each page is a 200 by 100 one-bit image labelled with its page number.
                BufferedImage page = new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_BINARY);
                page.getGraphics().drawString("page " + (i + 1), 20, 50);
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        }
    }

    static Set<String> names(File folder) {
        // A sorted set ignores listing order. folder.list() returns null for a missing folder,
        // which List.of rejects with a NullPointerException.
        return new TreeSet<>(List.of(folder.list()));
    }

    static List<DocumentEntity> load(BatchManagerSessionRemote bm, String batchID) {
        try {
            return bm.loadDocuments(batchID);
        } catch (CaptureException e) {
            // Wrapping the checked exception lets load be called inside a stream lambda, as the
            // second test does.
            throw new IllegalStateException(e);
        }
    }

    static List<String> titles(List<DocumentEntity> docs) {
        // Keeps document order, so callers can assert on sort order.
        return docs.stream().map(DocumentEntity::getDocumentTitle).collect(Collectors.toList());
    }
}
