package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import oracle.odc.commit.TextFileCommitConfiguration;
import oracle.odc.commit.TextFileCommitDriver;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.export.PDFImageOnly;
import oracle.odc.export.PDFSearchable;
import oracle.odc.export.PDFSearchableConfiguration;
import oracle.odc.export.TIFFMultiImage;

/** Job: commit. A batch released to the commit processor runs each active profile's commit and export drivers. */
class CommitIT {

    @Test
    void textFileCommitCopiesDocumentAndAttachmentAndAppendsDelimitedLines() throws Exception {
        // The name only seeds the unique workspace name.
        CommitSupport commit = new CommitSupport("text");
        File docs = CommitSupport.folder("docs");
        File text = CommitSupport.folder("text");
        TextFileCommitConfiguration config = textConfig(docs, text, commit.field.getIndexFieldID());
        // The TIFF export needs no settings of its own, so its export data is null.
        commit.profile(TextFileCommitDriver.class.getName(), config.serializeToByteArray(), TIFFMultiImage.class.getName(), null);
        commit.batch();
        // Two pages and one attachment; the returned first item ID names the document's files and
        // its attachment folder.
        String item = commit.document("INV-1", 2, "note.txt");

        commit.commit();

        // Both pages go into one multi-page TIFF named after the first item.
        assertEquals(2, CommitSupport.tiffPages(new File(docs, item + ".tif")));
        // The attachment is copied under a folder named after the item, with the content
        // CommitSupport wrote for it.
        assertEquals("content of note.txt", Files.readString(new File(docs, item + "/note.txt").toPath()));
        // One line for the document (quoted Invoice value, quoted relative path) and one for its
        // attachment (@Attachment, an empty quoted value, its path), in the file batch_ plus the
        // batch ID plus .csv.
        assertEquals(List.of("\"INV-1\",\"./" + item + ".tif\"", "@Attachment,\"\",\"./" + item + "/note.txt\""),
                Files.readAllLines(new File(text, "batch_" + commit.batchID + ".csv").toPath()));
        // Once every document is committed, the batch row is gone and state() returns null.
        assertNull(commit.state(), "a fully committed batch is deleted");
    }

    @Test
    void exportDriversWriteMultiPageTiffImageOnlyPdfAndSearchablePdfWithItsText() throws Exception {
        CommitSupport commit = new CommitSupport("export");
        // the start installed the native programs; the font folder the image-only one is given, as an administrator sets it
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Sets GDFontPath on the first MBean matching oracle.capture:type=config before the commit
        // that uses the image-only PDF export.
        server.setAttribute(server.queryNames(new ObjectName("oracle.capture:type=config,*"), null).iterator().next(),
                new Attribute("GDFontPath", System.getProperty("java.io.tmpdir")));
        File tiff = CommitSupport.folder("tiff");
        File pdf = CommitSupport.folder("pdf");
        File searchable = CommitSupport.folder("searchable");
        PDFSearchableConfiguration ocr = new PDFSearchableConfiguration();
        ocr.setTextFormat(1);
        String text = TextFileCommitDriver.class.getName();
        // Three profiles commit the same batch, each into its own folder with a different export
        // driver, so one commit run yields all three outputs.
        commit.profile(text, textConfig(tiff, tiff, commit.field.getIndexFieldID()).serializeToByteArray(), TIFFMultiImage.class.getName(), null);
        commit.profile(text, textConfig(pdf, pdf, commit.field.getIndexFieldID()).serializeToByteArray(), PDFImageOnly.class.getName(), null);
        commit.profile(text, textConfig(searchable, searchable, commit.field.getIndexFieldID()).serializeToByteArray(),
                PDFSearchable.class.getName(), ocr.serializeToByteArray());
        commit.batch();
        String item = commit.document("INV-5", 3);
        // Takes the part of the item ID before its first dot; for an item ID p.q this is p, and
        // the searchable checks expect p.2 and p.3 for the other pages.
        String batch = item.substring(0, item.indexOf('.'));

        commit.commit();

        assertEquals(3, CommitSupport.tiffPages(new File(tiff, item + ".tif")));
        // The image-only PDF has three pages and no extractable text; note the upper-case .PDF
        // extension.
        try (PDDocument imageOnly = PDDocument.load(new File(pdf, item + ".PDF"))) {
            assertEquals(3, imageOnly.getNumberOfPages());
            assertEquals("", new PDFTextStripper().getText(imageOnly).trim());
        }
        // The searchable PDF must yield one text line per page, in page order.
        try (PDDocument withText = PDDocument.load(new File(searchable, item + ".PDF"))) {
            assertEquals(3, withText.getNumberOfPages());
            assertEquals(List.of(item, batch + ".2", batch + ".3"), new PDFTextStripper().getText(withText).lines().collect(Collectors.toList()));
        }
        // The same text is also written as a .txt file beside the PDF.
        assertEquals(List.of(item, batch + ".2", batch + ".3"), Files.readAllLines(new File(searchable, item + ".txt").toPath()));
        assertNull(commit.state());
    }

    @Test
    void failedDocumentIsMailedAndKeptWithItsResultWhileTheCommittedOneLeavesTheBatch() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        try {
            // as an administrator sets up mail through the management bean
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName system = server.queryNames(new ObjectName("oracle.capture:type=config,*"), null).iterator().next();
            server.setAttribute(system, new Attribute("SMTPHost", "127.0.0.1"));
            server.setAttribute(system, new Attribute("SMTPPort", smtp.getSmtp().getPort()));
            server.setAttribute(system, new Attribute("SMTPMessageFrom", "capture@localhost"));
            server.setAttribute(system, new Attribute("SMTPSSL", false));
            server.setAttribute(system, new Attribute("SMTPStartTLS", false));
            server.setAttribute(system, new Attribute("SMTPUserID", ""));
            CommitSupport commit = new CommitSupport("results");
            File docs = CommitSupport.folder("results");
            TextFileCommitConfiguration config = textConfig(docs, docs, commit.field.getIndexFieldID());
            // Failures of this profile are mailed to this address.
            config.setFailureEmail("operator@localhost");
            String profile = commit.profile(TextFileCommitDriver.class.getName(), config.serializeToByteArray(),
                    TIFFMultiImage.class.getName(), null).getProfileName();
            commit.batch();
            String committed = commit.document("INV-6", 1);
            // The second document carries an empty Invoice value; the test expects it to fail
            // while the first commits.
            commit.document("", 1);

            commit.commit();

            // One failed document leaves the batch in the error state instead of deleting it.
            assertEquals(BatchEntity.BATCH_STATE_ERROR, commit.state().intValue());
            assertTrue(new File(docs, committed + ".tif").exists());
            List<DocumentEntity> left = commit.batches.loadDocuments(commit.batchID);
            // The committed document leaves the batch; only the failed one remains.
            assertEquals(List.of(commit.documents.get(1).getDocumentID()), left.stream().map(DocumentEntity::getDocumentID).collect(Collectors.toList()));
            List<DocumentCommitResultEntity> results = commit.batches.loadCommitResultsForDocument(left.get(0).getDocumentID());
            assertEquals(1, results.size());
            assertEquals(profile, results.get(0).getCommitProfile().getProfileName());
            // One result for the failed document: not committed, after one attempt.
            assertEquals(false, results.get(0).getResult());
            assertEquals(1, results.get(0).getAttempts().intValue());
            // The stored failure message is read directly from ECCOMMITRESULTS and must name the
            // Invoice field.
            String message = ImportSupport.query("SELECT ECMESSAGE FROM ECCOMMITRESULTS WHERE ECDOCUMENTID = ?",
                    left.get(0).getDocumentID()).get(0);
            assertTrue(message.contains("Invoice"), message);

            // Waits up to 30 seconds for one mail, since it may arrive after the commit ends.
            assertTrue(smtp.waitForIncomingEmail(30_000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("operator@localhost", mail.getAllRecipients()[0].toString());
            // The subject names the profile, the document number (2) and the batch name; the body
            // must equal the stored message.
            assertEquals("Commit profile " + profile + " failed to commit document 2 of batch " + commit.lock.getBatch().getBatchName(),
                    mail.getSubject().trim());
            assertEquals(message, ((String) mail.getContent()).trim());
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server running.
            smtp.stop();
        }
    }

    @Test
    void subFolderNameWithAnInvalidCharacterFollowsTheSubFolderSettingNotTheFileNameOneAndALeadingDotIsKept() throws Exception {
        CommitSupport commit = new CommitSupport("subfolders");
        File abort = CommitSupport.folder("abort");
        File remove = CommitSupport.folder("remove");
        // Two profiles differ only in which invalid-character option aborts, so the result shows
        // which setting governs sub-folder names.
        for (File folder : new File[] { abort, remove }) {
            TextFileCommitConfiguration config = textConfig(folder, folder, commit.field.getIndexFieldID());
            config.setUseDocSubFolder(true);
            config.setDocSubFolderOption(3);
            config.setSubFolderIndexes(new ArrayList<>(List.of(commit.field.getIndexFieldID())));
            boolean aborts = folder == abort;
            config.setInvalidCharOption(aborts ? TextFileCommitConfiguration.INVALID_CHARS_ABORT : TextFileCommitConfiguration.INVALID_CHARS_REMOVE);
            config.setDocNameInvalidCharOption(aborts ? TextFileCommitConfiguration.INVALID_CHARS_REMOVE : TextFileCommitConfiguration.INVALID_CHARS_ABORT);
            commit.profile(TextFileCommitDriver.class.getName(), config.serializeToByteArray(), TIFFMultiImage.class.getName(), null);
        }
        commit.batch();
        // on this host "/" is the character a file or folder name may not hold
        String item = commit.document("INV/11", 1);
        // A leading dot is expected to survive as the sub-folder name .inv.
        String dotted = commit.document(".inv", 1);

        commit.commit();

        // The remove profile strips the slash, so the document lands in INV11.
        assertTrue(new File(remove, "INV11/" + item + ".tif").exists());
        assertTrue(new File(remove, ".inv/" + dotted + ".tif").exists());
        // The abort profile makes neither the stripped folder nor one from the part before the
        // slash.
        assertFalse(new File(abort, "INV11").exists() || new File(abort, "INV").exists());
        // The abort leaves the batch in the error state.
        assertEquals(BatchEntity.BATCH_STATE_ERROR, commit.state().intValue());
    }

    /**
     * Shared text-file settings: quoted fields, a batch_ prefix and csv extension, and two columns
     * per line, the given field's value and the file's relative path.
     */
    static TextFileCommitConfiguration textConfig(File docs, File text, String fieldID) {
        TextFileCommitConfiguration config = new TextFileCommitConfiguration();
        config.setDocFolder(docs.getPath());
        config.setTextFileFolder(text.getPath());
        config.setTextFilePrefix("batch_");
        config.setTextFileExtension("csv");
        config.setTextQualifier(TextFileCommitConfiguration.TEXT_QUALIFIER_DOUBLE_QUOTES);
        config.setFormatFields(new ArrayList<>(List.of(fieldID, TextFileCommitConfiguration.VAR_FILENAMERELATIVE)));
        return config;
    }
}
