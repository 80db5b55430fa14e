/*
 * Splits the pages of a batch's first document into documents by a barcode that every page of a
 * document carries, the job's multi-page document barcode. organize() walks the pages in order and
 * reads that barcode among each page's valid barcodes: a page whose value differs from the current
 * document's starts a new document, a page with the same value or with no value joins the current
 * document, and a page with no value before any document stays undetermined. Each page's valid
 * barcodes are merged into its document. Both getters return null until organize() has run.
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
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.recognition.RecognitionJob;

public class BarCodeOnEveryPageOrganizer implements OrganizationPhase {
    private RecognitionProcessorContext rpCtx;
    private List<ProcessorDocument> organizedDocuments;
    private List<String> undeterminedItems;

    public BarCodeOnEveryPageOrganizer(RecognitionProcessorContext rpCtx) {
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
     * Pages with values A, A, (none), B, B give [A, A, (none)] and [B, B]; a leading page with no
     * value is undetermined.
     */
    @Override
    public void organize() throws CaptureException, PickListDriverException {
        RecognitionJob job = rpCtx.getJob();
        BatchEntity batch = rpCtx.getBle().getBatch();

        // The organizer cannot split without knowing which barcode marks the documents.
        BarcodeDefinition docBarcode = job.getMultiPageDocBarcode();
        if (docBarcode == null || docBarcode.getBarcodeName() == null || docBarcode.getBarcodeName().isEmpty()) {
            rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_ORG2_NOBARCODE"));
            throw new CaptureException(rpCtx.getResourceManager().getString("LOG_ORG2_NOBARCODE"));
        }
        String barcodeName = docBarcode.getBarcodeName();

        undeterminedItems = new ArrayList<String>();
        organizedDocuments = new ArrayList<ProcessorDocument>();

        ProcessorDocument currDoc = null;
        String currValue = null;
        DocumentEntity cDoc = batch.getDocuments().get(0);
        for (int i = 0; i < cDoc.getDocumentPages().size(); i++) {
            DocumentPageEntity cPage = cDoc.getDocumentPages().get(i);
            BatchItemEntity batchItem = getItemByID(cPage.getBatchItemEntity().getItemID());
            rpCtx.setBatchItem(batchItem);
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG2_PROCESSITEM"), new Object[]{batchItem.getItemID()});

            BarCodeValidator barCodeValidator = new BarCodeValidator(rpCtx);
            List<ProcessorItem> batchItemValidBarcodes = barCodeValidator.getValidBarcodes(batchItem.getBarcodes(), job.getBarcodes());

            String value = getBarcodeValue(batchItemValidBarcodes, barcodeName);
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG2_BARCODEVALUE"), new Object[]{barcodeName, value});

            if (value != null && (currDoc == null || !value.equals(currValue))) {
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG2_CREATEDOC"), new Object[]{value});
                currDoc = new ProcessorDocument();
                currDoc.initBarcodes(job.getBarcodes());
                organizedDocuments.add(currDoc);
                currValue = value;
            } else if (currDoc != null) {
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG2_APPEND"));
            } else {
                undeterminedItems.add(batchItem.getItemID());
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG2_NODOC"));
                continue;
            }
            currDoc.getBatchItems().add(batchItem);
            currDoc.updateValidBarCodes(job.getMultiBarcodeValuesOption(), batchItemValidBarcodes, rpCtx.getLogger());
        }
    }

    /**
     * The value of the first valid barcode with the name, or null.
     */
    private String getBarcodeValue(List<ProcessorItem> validBarcodes, String barcodeName) {
        for (ProcessorItem barcode : validBarcodes) {
            if (barcodeName.equals(barcode.getName()))
                return barcode.getValue();
        }
        return null;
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
