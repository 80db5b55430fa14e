package launcher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionManagerSessionRemote;
import oracle.odc.recognition.SeparatorDefinition;
import oracle.odc.recognition.SeparatorRuleDefinition;
import oracle.odc.recognitionprocessor.RecognitionProcessor;
import oracle.odc.util.BlobManager;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/**
 * What the recognition tests share: a workspace, jobs reading QR codes, scanned pages with barcodes, batches released
 * to a job and the wait until the processors let them go.
 */
final class RecognitionSupport {

    final RecognitionManagerSessionRemote jobs;
    final BatchManagerSessionRemote batches;
    final WorkspaceManagerSessionRemote workspaces;
    final String workspaceID;

    RecognitionSupport() throws Exception {
        CaptureHost.login("captureworkspace");
        jobs = CaptureHost.lookup("RecognitionManagerSessionBean", RecognitionManagerSessionRemote.class);
        batches = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        workspaces = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
        workspaceID = workspaces.createWorkspace(ImportSupport.unique("recognition-"), null).getWorkspaceID();
    }

    String docType(String name) throws Exception {
        return workspaces.createDocumentType(workspaceID, name, null).getDocTypeID();
    }

    /** A new job of the workspace reading QR codes, up to three a page. */
    RecognitionJob job(Integer organization, BarcodeDefinition... barcodes) throws Exception {
        RecognitionJob job = jobs.createJob(workspaceID, ImportSupport.unique("job-"), null);
        job.setBatchOrganization(organization);
        job.setSymbologies(List.of(RecognitionJob.BARCODE_QRCODE));
        job.setMaxBarcodes(3);
        job.setBarcodes(List.of(barcodes));
        job.setJobFields(List.of());
        return job;
    }

    static File jar(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** A white page with the QR codes in a row. */
    static byte[] page(String... codes) throws Exception {
        BarcodeFormat[] formats = new BarcodeFormat[codes.length];
        Arrays.fill(formats, BarcodeFormat.QR_CODE);
        return page(formats, codes);
    }

    static byte[] page(BarcodeFormat[] formats, String[] codes) throws Exception {
        BufferedImage image = new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 850, 1100);
        for (int i = 0; i < codes.length; i++) {
            g.drawImage(MatrixToImageWriter.toBufferedImage(
                    new MultiFormatWriter().encode(codes[i], formats[i], 240, 200)), 30 + 280 * i, 80, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BarcodeDefinition barcode(String name, Integer rule, String value) {
        BarcodeDefinition def = new BarcodeDefinition();
        def.setBarcodeName(name);
        def.setValidationRule(rule);
        def.setValidationMask(value);
        def.setValidationRegularExpression(value);
        return def;
    }

    /** A separator sheet recognized by one of the job's barcodes. */
    static SeparatorDefinition separator(String name, String docTypeID, String barcode) {
        SeparatorRuleDefinition rule = new SeparatorRuleDefinition();
        rule.setOperator(RecognitionJob.OPERATOR_OR);
        rule.setBarcodes(List.of(barcode));
        SeparatorDefinition def = new SeparatorDefinition();
        def.setName(name);
        def.setDocTypeID(docTypeID);
        def.getRules().add(rule);
        return def;
    }

    /**
     * Stores the job's settings, scans the pages into one document of a new batch and releases it to the job as a
     * client does. Settings and pages are stored as the server stores them, from this process: settings holding the
     * product's own classes don't deserialize in the host's loader when they come over IIOP from here.
     */
    String send(RecognitionJob job, byte[]... pages) throws Exception {
        CaptureObjectEntity stored = new CaptureObjectEntity();
        stored.setObjectID(job.getJobID());
        new BlobManager().retriableStreamObjectToDatabase(stored,
                new ByteArrayInputStream(CaptureObjectEntity.captureObjectToByteArray(job)));
        BatchLockEntity lock = batches.createBatch("RecognitionIT", "station1", job.getJobID(), "REC", workspaceID, null);
        String document = batches.createDocument(lock.getId(), new DocumentEntity(), null);
        for (int i = 0; i < pages.length; i++) {
            BatchItemEntity item = batches.createBatchItem(lock.getId());
            item.setFileLength((long) pages[i].length);
            batches.persistBatchItem(lock.getId(), item);
            new BlobManager().retriableStreamBatchItemToDatabase(item, new ByteArrayInputStream(pages[i]),
                    Logger.getLogger("RecognitionIT"));
            batches.linkItemToDocument(lock.getId(), item.getItemID(), document, i + 1);
        }
        batches.releaseBatch(lock.getId(), RecognitionProcessor.class.getName(), job.getJobID());
        return lock.getBatch().getId();
    }

    /** Waits until the processors have let the batch go. */
    BatchEntity await(String batchID) throws Exception {
        ImportSupport.await("batch " + batchID, () -> !ImportSupport.query("SELECT b.ECID FROM ECBATCHES b WHERE b.ECID = ?"
                + " AND b.ECSTATE <> " + BatchEntity.BATCH_STATE_PROCESSING
                + " AND NOT EXISTS (SELECT 1 FROM ECBATCHLOCKS l WHERE l.ECBATCHID = b.ECID)", Integer.parseInt(batchID)).isEmpty());
        return batches.findBatchByID(batchID);
    }

    /** Each document of the batch by its type and page count, e.g. "Invoice 2". */
    List<String> documents(String batchID) throws Exception {
        List<String> found = new ArrayList<>();
        for (DocumentEntity d : batches.loadDocuments(batchID)) {
            found.add((d.getDocumentType() == null ? "none" : d.getDocumentType().getDocTypeName()) + " "
                    + batches.loadDocumentPages(d.getDocumentID()).size());
        }
        return found;
    }
}
