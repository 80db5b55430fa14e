/*
 * Runs two list-file import jobs in one new workspace that has two alphanumeric index fields. The
 * good list names two files, one of them in a subfolder, with a blank line between them. Its job
 * maps the first and second fields to the Invoice and Customer indexes, and the list is renamed to
 * batch.done after import. The bad list's second line points outside its folder. The import must
 * stop there, keeping only the first document, leaving the batch locked and leaving the list file
 * unrenamed.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.importmanager.ImportManagerSessionRemote;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.listfile.ListFileSource;
import oracle.odc.importprocessor.listfile.ListFileSourceConfiguration;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/** Job: list-file import, each line a document with index values from its fields, paths kept inside the list's folder. */
class ListFileImportIT {

    @Test
    void linesBecomeIndexedDocumentsAndPathsOutsideTheListFolderAreRefused() throws Exception {
        FolderImportIT.ROOT.mkdirs();
        ImportSupport.configure(FolderImportIT.ROOT.getPath());
        String workspaceID = ImportSupport.workspace();
        WorkspaceManagerSessionRemote wm = ImportSupport.workspaces();
        // The returned index field IDs serve both as keys in the job's field mappings and as keys
        // in each document's index map.
        String invoice = wm.createIndexDefinition(workspaceID, "Invoice", IndexDefinitionEntity.FT_ALPHA_NUMERIC, true)
                .getIndexFieldID();
        String customer = wm.createIndexDefinition(workspaceID, "Customer", IndexDefinitionEntity.FT_ALPHA_NUMERIC, true)
                .getIndexFieldID();

        File folder = FolderImportIT.folder("l");
        // notes.txt sits in the folder but is named by no list line, so it must not be imported,
        // as the title check below confirms.
        FolderImportIT.write(folder, "doc1.txt", "sub/doc2.txt", "notes.txt");
        // The blank second line yields no document, so the batch holds two documents in list
        // order, with the subfolder path keeping its relative form.
        Files.writeString(new File(folder, "batch.lst").toPath(),
                "INV-1|ACME|doc1.txt\n\nINV-2|Globex|sub/doc2.txt\n");
        File badFolder = FolderImportIT.folder("lbad");
        FolderImportIT.write(badFolder, "good.txt", "../outside.txt");
        Files.writeString(new File(badFolder, "bad.lst").toPath(), "INV-3|Ok|good.txt\nINV-4|Evil|../outside.txt\n");

        String prefix = ImportSupport.unique("L");
        ImportJob job = ImportSupport.job(workspaceID, ListFileSource.class.getName(), config(folder), prefix);
        // %FIELD_1% and %FIELD_2% take the first and second fields split on the pipe character;
        // for example, the line INV-2|Globex|sub/doc2.txt gives INV-2 and Globex.
        job.getFieldMappings().put(invoice, new FieldMappingInfo("%FIELD_1%"));
        job.getFieldMappings().put(customer, new FieldMappingInfo("%FIELD_2%"));
        String badPrefix = ImportSupport.unique("LB");
        ImportManagerSessionRemote imports = ImportSupport.imports("captureworkspace");
        job = imports.createImportJob(job);
        ImportJob badJob = imports.createImportJob(
                ImportSupport.job(workspaceID, ListFileSource.class.getName(), config(badFolder), badPrefix));

        List<String> batches = ImportSupport.awaitReadyBatches(prefix, 1);
        // Polled separately from the batch, since the batch can be released before the list file
        // gets the done extension.
        ImportSupport.await("list file renamed", () -> new File(folder, "batch.done").exists());
        BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        List<DocumentEntity> docs = bm.loadDocuments(batches.get(0));
        assertEquals(List.of("doc1.txt", "doc2.txt"), FolderImportIT.titles(docs));
        assertEquals("INV-2", docs.get(1).getIndexMap().get(invoice).getFieldValue());
        assertEquals("Globex", docs.get(1).getIndexMap().get(customer).getFieldValue());
        // The document file itself stays in place; only the list file is renamed.
        assertTrue(new File(folder, "sub/doc2.txt").exists());

        // the line naming a file outside the list's folder stops the list: its batch is left locked, the list unrenamed
        ImportSupport.await("the bad list's first document", () -> !ImportSupport.query(
                "SELECT d.ECDOCUMENTTITLE FROM ECDOCUMENTS d JOIN ECBATCHES b ON d.ECBATCHID = b.ECID WHERE b.ECNAME LIKE ?",
                badPrefix + "%").isEmpty());
        // After the first document of the bad list is stored, 5 s more passes, so any further
        // document would have time to appear.
        Thread.sleep(5_000);
        // The join on ECBATCHID lists the titles of documents in batches with the bad prefix, and
        // only good.txt may be among them.
        assertEquals(List.of("good.txt"), ImportSupport.query(
                "SELECT d.ECDOCUMENTTITLE FROM ECDOCUMENTS d JOIN ECBATCHES b ON d.ECBATCHID = b.ECID WHERE b.ECNAME LIKE ?",
                badPrefix + "%"));
        // Exactly one batch row with the bad prefix exists and it is still locked, so
        // awaitReadyBatches would never find it.
        assertEquals(List.of(String.valueOf(BatchEntity.BATCH_STATE_LOCKED)),
                ImportSupport.query("SELECT ECSTATE FROM ECBATCHES WHERE ECNAME LIKE ?", badPrefix + "%"));
        assertTrue(new File(badFolder, "bad.lst").exists());
        imports.deleteImportJob(workspaceID, job.getJobID());
        imports.deleteImportJob(workspaceID, badJob.getJobID());
    }

    /**
     * Both jobs share these settings: lines split on the pipe character, at most three fields per
     * record, the third field holds the document path, lists are matched by *.lst, and processed
     * lists get the extension done.
     */
    private static ListFileSourceConfiguration config(File folder) {
        ListFileSourceConfiguration config = new ListFileSourceConfiguration();
        config.setFolder(folder.getPath());
        config.setFileMasks("*.lst");
        config.setFieldDelimiter("|");
        config.setDocumentFieldPosition(3);
        config.setMaxFieldsPerRecord(3);
        config.setBatchCreationOption(0);
        config.setPostProcessingOption(1);
        config.setFileExtension("done");
        return config;
    }
}
