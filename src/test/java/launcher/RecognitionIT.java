/*
 * Tests barcode recognition. Jobs are kept through the recognition manager. Batches of generated
 * pages are sent to the recognition processor and the documents it makes are checked. rec is made
 * once and shared by the three tests: it holds the managers, a workspace and document types,
 * builds jobs and pages, sends batches and waits for them. The first test covers the life of a job
 * and its refusals. The second sends one batch for each organization mode and checks the documents
 * of each, or the error. The third reads Code 128 barcodes. ready checks a batch reached READY
 * before listing its documents.
 */
package launcher;

import static launcher.RecognitionSupport.barcode;
import static launcher.RecognitionSupport.page;
import static launcher.RecognitionSupport.separator;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.zxing.BarcodeFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.entity.BatchEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.recognition.DocumentDefinition;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionManagerSessionRemote;

/**
 * Job: barcode recognition, its jobs, separation and classification. Jobs kept through the recognition manager; batches
 * of scanned pages with QR codes released to the recognition processor, read through the IPServer, split into
 * documents and given document types.
 */
class RecognitionIT {

    /**
     * Created once in setUp and used by every test.
     */
    private static RecognitionSupport rec;

    @BeforeAll
    static void setUp() throws Exception {
        rec = new RecognitionSupport();
    }

    @Test
    void jobsAreCreatedClonedUpdatedListedAndDeleted() throws Exception {
        CaptureHost.login("captureworkspace");
        RecognitionManagerSessionRemote jobs = rec.jobs;
        // A workspace of its own, apart from rec's workspace that the job is later moved to.
        String ws = rec.workspaces.createWorkspace(ImportSupport.unique("recognition-"), null).getWorkspaceID();
        RecognitionJob job = jobs.createJob(ws, "Invoices", "scanned invoices");
        job.setBatchOrganization(RecognitionJob.ORGANIZE_SINGLEPAGE);
        jobs.updateJob(job);
        // The clone gets a new job ID under its own name.
        RecognitionJob copy = jobs.cloneJob(job.getJobID(), "Invoices 2", "copy");
        assertNotEquals(job.getJobID(), copy.getJobID());
        // toMap fails on a repeated name, so the two jobs must list under different names.
        Map<String, Integer> listed = jobs.loadJobs(ws).stream()
                .collect(Collectors.toMap(RecognitionJob::getJobName, RecognitionJob::getBatchOrganization));
        assertEquals(Map.of("Invoices", 0, "Invoices 2", 0), listed);
        jobs.deleteJob(job.getJobID());
        // Deleting the original leaves only the copy.
        assertEquals(List.of(copy.getJobID()), jobs.loadJobs(ws).stream().map(RecognitionJob::getJobID).collect(Collectors.toList()));
        // a job does not move to another workspace, an unknown job is refused, users without the manager role get nothing
        copy.setWorkspaceID(rec.workspaceID);
        assertThrows(CaptureException.class, () -> jobs.updateJob(copy));
        assertThrows(CaptureException.class, () -> jobs.deleteJob(UUID.randomUUID().toString()));
        CaptureHost.login("captureuser");
        assertThrows(CaptureException.class, () -> jobs.loadJobs(ws));
        assertThrows(CaptureException.class, () -> jobs.createJob(ws, "Orders", null));
    }

    @Test
    void batchesAreSplitBySeparatorsBarcodesAndPageCountsAndClassified() throws Exception {
        CaptureHost.login("captureworkspace");
        // Document types in rec's workspace that the jobs below classify into.
        String invoice = rec.docType("Invoice"), order = rec.docType("Order");
        // one kind of separator sheet; its barcode value names the document type
        BarcodeDefinition type = barcode("Type", BarcodeDefinition.VALIDATION_REGULAREXPRESSION, "INV|ORD");
        RecognitionJob one = rec.job(RecognitionJob.ORGANIZE_MULTIPAGE_SEP, type);
        one.getCoverPages().add(separator("Sheet", null, "Type"));
        one.setDynamicDocType(RecognitionJob.DOCTYPE_BARCODE);
        one.setDocTypeBarCode(type);
        // The mapping value inv is in lower case, yet the INV sheet is expected to become an
        // Invoice.
        one.setDocTypeMappings(List.of(mapping("inv", invoice), mapping("ORD", order)));
        // box and folder sheets; the deepest sheet names the document type
        RecognitionJob tree = rec.job(RecognitionJob.ORGANIZE_MULTIPAGE_OTHER,
                barcode("Box", BarcodeDefinition.VALIDATION_REGULAREXPRESSION, "BOX-\\d+"),
                barcode("Folder", BarcodeDefinition.VALIDATION_REGULAREXPRESSION, "FLD-\\d+"));
        tree.getCoverPages().addAll(List.of(separator("Box", rec.docType("Box"), "Box"),
                separator("Folder", rec.docType("Folder"), "Folder")));
        tree.setDynamicDocType(RecognitionJob.DOCTYPE_SEPARATOR);
        // a barcode on every page; a page without it stays with its document
        BarcodeDefinition doc = barcode("Doc", BarcodeDefinition.VALIDATION_MASK, "D-##");
        RecognitionJob every = rec.job(RecognitionJob.ORGANIZE_MULTIPAGE_BARCODE, doc);
        every.setMultiPageDocBarcode(doc);
        every.setDefaultDocTypeID(invoice);
        // two pages a document, no barcode reading
        RecognitionJob fixed = rec.job(RecognitionJob.ORGANIZE_SINGLEPAGE);
        fixed.setDocumentPageCount(2);
        fixed.setDoNotPerformBarCodeScan(true);
        fixed.setDefaultDocTypeID(order);
        // separator sheets but no definition of one: the batch is left in error as it was scanned
        RecognitionJob none = rec.job(RecognitionJob.ORGANIZE_MULTIPAGE_SEP);

        // INV sheet plus one page, then ORD sheet plus two pages: the expected Invoice 2 and Order
        // 3.
        String b1 = rec.send(one, page("INV"), page(), page("ORD"), page(), page());
        String b2 = rec.send(tree, page("BOX-1"), page(), page("FLD-1"), page(), page(), page("FLD-2"), page());
        // Pages with the same barcode stay together and the unmarked page joins D-02: D-01 D-01
        // make Invoice 2, D-02 blank D-02 make Invoice 3.
        String b3 = rec.send(every, page("D-01"), page("D-01"), page("D-02"), page(), page("D-02"));
        // Five pages at two a document give 2, 2 and 1, all of the default type Order.
        String b4 = rec.send(fixed, page(), page(), page(), page(), page());
        String b5 = rec.send(none, page("INV"), page());
        assertEquals(List.of("Invoice 2", "Order 3"), ready(b1));
        assertEquals(List.of("Box 2", "Folder 4", "Folder 3"), ready(b2));
        assertEquals(List.of("Invoice 2", "Invoice 3"), ready(b3));
        assertEquals(List.of("Order 2", "Order 2", "Order 1"), ready(b4));
        assertEquals(BatchEntity.BATCH_STATE_ERROR, rec.await(b5).getState().intValue());
        assertEquals(List.of("No separator page is defined for the recognition job."),
                ImportSupport.query("SELECT ECERRORMESSAGE FROM ECBATCHES WHERE ECID = ?", Integer.parseInt(b5)));
        // The error batch keeps its two pages as one document.
        assertEquals(List.of("none 2"), rec.documents(b5));
    }

    @Test
    void code128JobPassesPagesWithoutBarcodes() throws Exception {
        CaptureHost.login("captureworkspace");
        BarcodeDefinition doc = barcode("Doc", BarcodeDefinition.VALIDATION_MASK, "D-##");
        RecognitionJob job = rec.job(RecognitionJob.ORGANIZE_MULTIPAGE_BARCODE, doc);
        job.setSymbologies(List.of(RecognitionJob.BARCODE_CODE128));
        job.setMultiPageDocBarcode(doc);
        job.setDefaultDocTypeID(rec.docType("Letter"));
        // Only Code 128 is drawn on these pages, matching the job's one symbology.
        BarcodeFormat[] code128 = {BarcodeFormat.CODE_128};
        // the reader also tries each page turned, a page without barcode included
        String batch = rec.send(job, page(code128, new String[] {"D-01"}), page(), page(code128, new String[] {"D-02"}));
        // D-01 takes the blank page after it (Letter 2) and D-02 stands alone (Letter 1).
        assertEquals(List.of("Letter 2", "Letter 1"), ready(batch));
    }

    /**
     * A document definition that maps a barcode value to a document type.
     */
    private static DocumentDefinition mapping(String value, String docTypeID) {
        DocumentDefinition def = new DocumentDefinition();
        def.setValue(value);
        def.setDocTypeID(docTypeID);
        return def;
    }

    private static List<String> ready(String batchID) throws Exception {
        // Fails unless the batch reached READY, before its documents are listed.
        assertEquals(BatchEntity.BATCH_STATE_READY, rec.await(batchID).getState().intValue());
        return rec.documents(batchID);
    }
}
