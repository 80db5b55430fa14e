/*
 * Tests document conversion through the conversion manager bean and the shared ProcessorBatches
 * helper. The first test creates, updates, clones, lists and deletes converter jobs and checks two
 * refusals. The other tests each create a job, load a batch with documents, run the converter
 * processor on it, and check the resulting batch state, name, documents and page images. main
 * serves as the external converter, started by a shell script that one test writes.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.docconverter.DocumentConversionManagerSessionRemote;
import oracle.odc.docconverterprocessor.DocumentConverterProcessor;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.CaptureException;

/**
 * Jobs: document conversion. Converter jobs kept through the conversion manager; batches of text and PDF files
 * released to the converter as the batch manager does, their pages turned into images by the export service
 * stand-in or by an external program the test ships, merged, and handed on or routed to the error settings.
 */
class ConversionIT {

    /**
     * The processor class name, used both to run a batch and as the processor a job hands its
     * batch on to.
     */
    private static final String PROCESSOR = DocumentConverterProcessor.class.getName();
    /**
     * Both are set once in setUp and shared by all tests; jobs are created in batches.workspaceID.
     */
    private static DocumentConversionManagerSessionRemote jobs;
    private static ProcessorBatches batches;

    @BeforeAll
    static void setUp() throws Exception {
        batches = new ProcessorBatches("conversion");
        jobs = CaptureHost.lookup("DocumentConversionManagerSessionBean", DocumentConversionManagerSessionRemote.class);
    }

    @Test
    void jobsAreCreatedClonedUpdatedListedAndDeleted() throws Exception {
        // Job management is allowed for captureworkspace; captureuser is refused at the end of
        // this test.
        CaptureHost.login("captureworkspace");
        DocConverterJob job = jobs.createDocumentConverterJob(batches.workspaceID, job("Memos"));
        // The 300 dpi update is made before cloning, so both "Memos" jobs list 300.
        job.setDpi(300);
        jobs.updateDocumentConverterJob(job);
        DocConverterJob copy = jobs.cloneDocumentConverterJob(job.getJobID(), "Memos 2", "copy");
        // Filtered by name prefix, since the workspace also holds the jobs of other tests.
        List<DocConverterJob> listed = jobs.loadDocumentConverterJobs(batches.workspaceID).stream()
                .filter(j -> j.getJobName().startsWith("Memos")).collect(Collectors.toList());
        assertEquals(2, listed.size());
        assertTrue(listed.stream().allMatch(j -> j.getDpi() == 300));
        // After the delete, only the copy's ID is left among the "Memos" jobs.
        jobs.deleteDocumentConverterJob(job.getJobID());
        assertEquals(List.of(copy.getJobID()), jobs.loadDocumentConverterJobs(batches.workspaceID).stream()
                .filter(j -> j.getJobName().startsWith("Memos")).map(DocConverterJob::getJobID).collect(Collectors.toList()));
        // an external program that is no executable file is refused, and so is a user without the manager role
        copy.setExtConvEnabled(true);
        // A path that is not an executable file makes the update throw.
        copy.setExtConvProgram("/no/such/converter");
        assertThrows(CaptureException.class, () -> jobs.updateDocumentConverterJob(copy));
        CaptureHost.login("captureuser");
        assertThrows(CaptureException.class, () -> jobs.createDocumentConverterJob(batches.workspaceID, job("Orders")));
    }

    @Test
    void documentsAndAttachmentsBecomeImagePagesMergedAndHandedOn() throws Exception {
        // The next job renames the batch with the prefix "converted"; since the merge job hands
        // its output to it, the final batch name starts with "converted".
        DocConverterJob next = job("next");
        next.setRenamePrefix("converted");
        next = create(next);
        DocConverterJob job = job("merge");
        job.setDpi(100);
        // With these settings, memo.txt and report.pdf are expected to merge into one document of
        // three pages, with note.txt kept as its attachment and INV-7 copied from the source
        // index.
        job.setDocumentMergeType(3);
        job.setApplySourceMetadata(true);
        job.setDoNotConvertDocAttachments(false);
        job.setProcessorID(PROCESSOR);
        job.setProcessorJobID(next.getJobID());
        job = create(job);
        batches.batch();
        String memo = batches.document(null, "memo.txt", "", "A short memo.\nSecond line.".getBytes());
        // Passing memo's ID as the parent makes note.txt an attachment of memo.txt.
        batches.document(memo, "note.txt", "", "A note.".getBytes());
        batches.document(null, "report.pdf", "INV-7", pdf(2));
        BatchEntity batch = batches.run(PROCESSOR, job.getJobID());
        // The batch's error text is the assertion message, so a failure shows why conversion
        // stopped.
        assertEquals(BatchEntity.BATCH_STATE_READY, batch.getState().intValue(), ProcessorBatches.error(batch));
        assertTrue(batch.getBatchName().startsWith("converted"), batch.getBatchName());
        List<DocumentEntity> documents = batches.batches.loadDocuments(batch.getId());
        assertEquals(1, documents.size());
        assertEquals("INV-7", documents.get(0).getIndexes().get(0).getFieldValue());
        List<DocumentPageEntity> pages = batches.batches.loadDocumentPages(documents.get(0).getDocumentID());
        // Three pages: one for the short memo and two for the PDF.
        assertEquals(3, pages.size());
        for (DocumentPageEntity page : pages) {
            // The default PDFBox page is letter size, 612 points or 8.5 inches wide, so at 100 dpi
            // each image is about 850 pixels wide.
            assertEquals(8.5, image(page).getWidth() / 100.0, 0.01); // letter width at 100 dpi
        }
        List<DocumentEntity> attachments = batches.batches.loadDocumentAttachments(documents.get(0).getDocumentID());
        assertEquals(1, attachments.size());
        // Attachments are converted too, because doNotConvertDocAttachments is false.
        assertEquals(8.5, image(batches.batches.loadDocumentPages(attachments.get(0).getDocumentID()).get(0)).getWidth() / 100.0, 0.01);
    }

    @Test
    void unreadableDocumentSendsTheBatchToTheErrorSettings() throws Exception {
        DocConverterJob job = job("error");
        job.setErrRenamePrefix("failed");
        job = create(job);
        batches.batch();
        // The test expects this file to fail export with code 2, which sends the batch to the
        // error settings.
        batches.document(null, "data.bin", "", new byte[] {0, 1, 2, 3, 0, 0, 7});
        BatchEntity batch = batches.run(PROCESSOR, job.getJobID());
        assertEquals(BatchEntity.BATCH_STATE_ERROR, batch.getState().intValue());
        // The error rename prefix replaces the batch name when conversion fails.
        assertTrue(batch.getBatchName().startsWith("failed"), batch.getBatchName());
        assertEquals("Image export failed with code 2.", ProcessorBatches.error(batch));
    }

    @Test
    void externalProgramWritesAMultipageTiffThatIsSplitIntoPages() throws Exception {
        // The script runs this class's main with the same Java and classpath, passing its
        // arguments on unchanged.
        File program = new File("target/conversion-it/tiff-writer").getAbsoluteFile();
        program.getParentFile().mkdirs();
        Files.writeString(program.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                + System.getProperty("java.class.path") + "' " + ConversionIT.class.getName() + " \"$@\"\n");
        program.setExecutable(true);
        DocConverterJob job = job("external");
        job.setExtConvEnabled(true);
        // Only .txt files are passed to the external program.
        job.setExtConvFilterPattern("*.txt");
        job.setExtConvProgram(program.getPath());
        // The placeholders become the input and output paths; main writes to the second, args[1].
        job.setExtConvCommandLine("<Input File> <Output File>");
        job.setExtConvTimeout(2);
        job = create(job);
        batches.batch();
        batches.document(null, "letter.txt", "", "Dear reader".getBytes());
        BatchEntity batch = batches.run(PROCESSOR, job.getJobID());
        assertEquals(BatchEntity.BATCH_STATE_READY, batch.getState().intValue(), ProcessorBatches.error(batch));
        List<DocumentEntity> documents = batches.batches.loadDocuments(batch.getId());
        // The document title is expected to start with the TIFF output's name, not the source text
        // file's name.
        assertTrue(documents.get(0).getDocumentTitle().startsWith("letter.tif"), documents.get(0).getDocumentTitle());
        List<DocumentPageEntity> pages = batches.batches.loadDocumentPages(documents.get(0).getDocumentID());
        // Widths 101, 102 and 103 in order show that the three-page TIFF was split into pages in
        // sequence.
        assertEquals(List.of(101, 102, 103), pages.stream().map(p -> {
            try {
                return image(p).getWidth();
            } catch (Exception e) {
                // Wrapped because the lambda passed to map cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList()));
    }

    /** The external converter: writes a TIFF of three pages, 101, 102 and 103 pixels wide, to the output file. */
    public static void main(String[] args) throws Exception {
        // Takes the first TIFF writer ImageIO offers; next() throws if none is installed.
        javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (javax.imageio.stream.ImageOutputStream out = ImageIO.createImageOutputStream(new File(args[1]))) {
            writer.setOutput(out);
            // Writing a sequence makes each image a separate page of one TIFF file.
            writer.prepareWriteSequence(null);
            for (int width = 101; width <= 103; width++) {
                // Each page is 50 pixels high and bilevel; only the width varies, so the pages can
                // be told apart.
                writer.writeToSequence(new javax.imageio.IIOImage(new BufferedImage(width, 50, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
            }
            writer.endWriteSequence();
        }
    }

    private static DocConverterJob job(String name) {
        DocConverterJob job = new DocConverterJob();
        job.setJobName(name);
        return job;
    }

    private static DocConverterJob create(DocConverterJob job) throws Exception {
        // Logs in on every create, because the first test leaves captureuser logged in and that
        // user may not create jobs.
        CaptureHost.login("captureworkspace");
        return jobs.createDocumentConverterJob(batches.workspaceID, job);
    }

    private static BufferedImage image(DocumentPageEntity page) throws Exception {
        // Each converted page must have an empty source format before its bytes are decoded as an
        // image.
        assertEquals("", page.getBatchItemEntity().getSourceFormat());
        // ImageIO.read returns null for bytes it cannot decode, so a later getWidth would then
        // throw.
        return ImageIO.read(new ByteArrayInputStream(ProcessorBatches.data(page)));
    }

    private static byte[] pdf(int pages) throws Exception {
        // Builds a PDF in memory with the given number of letter pages, each showing "Report page"
        // and its number, and returns its bytes.
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 24);
                    // Text starts 72 points, one inch, from the left edge and 700 points up from
                    // the bottom of the page.
                    content.newLineAtOffset(72, 700);
                    content.showText("Report page " + i);
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        }
    }
}
