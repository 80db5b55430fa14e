/*
 * Splits the pages of a batch's first document into documents of a fixed number of pages, the
 * job's document page count (one page when it is not set). organize() walks the pages in order,
 * starts a new document whenever the current one is full and merges each page's valid barcodes
 * into its document. No page is left undetermined; a last document may have fewer pages. Both
 * getters return null until organize() has run.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.recognition.RecognitionJob;

public class FixedPageOrganizer implements OrganizationPhase {
    private RecognitionProcessorContext rpCtx;
    private List<ProcessorDocument> organizedDocuments;
    private List<String> undeterminedItems;

    public FixedPageOrganizer(RecognitionProcessorContext rpCtx) {
        this.rpCtx = rpCtx;
    }

    @Override
    public List<ProcessorDocument> getOrganizedDocuments() {
        return organizedDocuments;
    }

    @Override
    public List<String> getUndeterminedItems() {
        return undeterminedItems;
    }

    /**
     * With a page count of 2, pages P1 to P5 give [P1, P2], [P3, P4] and [P5].
     */
    @Override
    public void organize() throws CaptureException, PickListDriverException {
        RecognitionJob job = rpCtx.getJob();
        BatchEntity batch = rpCtx.getBle().getBatch();

        int pageCount = 1;
        if (job.getDocumentPageCount() != null && job.getDocumentPageCount().intValue() > 0)
            pageCount = job.getDocumentPageCount().intValue();
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG1_PAGECOUNT"), new Object[]{pageCount});

        undeterminedItems = new ArrayList<String>();
        organizedDocuments = new ArrayList<ProcessorDocument>();

        ProcessorDocument currDoc = null;
        DocumentEntity cDoc = batch.getDocuments().get(0);
        for (int i = 0; i < cDoc.getDocumentPages().size(); i++) {
            DocumentPageEntity cPage = cDoc.getDocumentPages().get(i);
            BatchItemEntity batchItem = getItemByID(cPage.getBatchItemEntity().getItemID());
            rpCtx.setBatchItem(batchItem);
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG1_PROCESSITEM"), new Object[]{batchItem.getItemID()});

            BarCodeValidator barCodeValidator = new BarCodeValidator(rpCtx);
            List<ProcessorItem> batchItemValidBarcodes = barCodeValidator.getValidBarcodes(batchItem.getBarcodes(), job.getBarcodes());

            if (currDoc == null || currDoc.getBatchItems().size() >= pageCount) {
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG1_CREATEDOC"));
                currDoc = new ProcessorDocument();
                currDoc.initBarcodes(job.getBarcodes());
                organizedDocuments.add(currDoc);
            } else {
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG1_APPEND"));
            }
            currDoc.getBatchItems().add(batchItem);
            currDoc.updateValidBarCodes(job.getMultiBarcodeValuesOption(), batchItemValidBarcodes, rpCtx.getLogger());
        }
    }

    private BatchItemEntity getItemByID(String id) {
        BatchEntity batch = rpCtx.getBle().getBatch();
        for (BatchItemEntity item : batch.getItems()) {
            if (item.getItemID().equals(id))
                return item;
        }
        return null;
    }
}
