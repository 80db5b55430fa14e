/*
 * A document as the recognition passes build it: organization gives it its pages (batch items),
 * separator pages, attachments and the valid barcodes read on its pages, classification its
 * document type, indexing its index values, and document creation turns it into a capture
 * document. The barcodes are kept as one named value per barcode definition of the job; values
 * read on several pages are merged by the job's multiple-barcode-values option. A non-zero failure
 * status, with its comment, puts the capture document on hold.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.recognition.RecognitionJob;

public class ProcessorDocument {
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("oracle.odc.recognitionprocessor.RecognitionBundle");

    private String captureDocID;
    private String title;
    /**
     * Package access: IndexPhase reads it directly.
     */
    String docTypeID;
    private List<BatchItemEntity> batchItems = new ArrayList<BatchItemEntity>();
    private List<IndexValue> indexValues;
    private ProcessSeparatorPage separator;
    private List<ProcessSeparatorPage> hierarchySeparators = new ArrayList<ProcessSeparatorPage>();
    private List<ProcessorAttachment> attachments = new ArrayList<ProcessorAttachment>();
    private List<ProcessorItem> validBarCodes = new ArrayList<ProcessorItem>();
    /**
     * Names whose value was cleared because pages carried different values; they take no value
     * again.
     */
    private Set<String> clearedBarCodes = new HashSet<String>();
    private int failureStatus;
    private String comment;

    /**
     * Starts the barcode values over with one empty value per definition, in definition order.
     */
    public void initBarcodes(List<BarcodeDefinition> defs) {
        validBarCodes = new ArrayList<ProcessorItem>();
        clearedBarCodes.clear();
        if (defs == null)
            return;
        for (BarcodeDefinition def : defs) {
            validBarCodes.add(new ProcessorItem(def.getBarcodeName(), null));
        }
    }

    /**
     * Merges the valid barcodes of one page into the document's values. A barcode with no value
     * yet takes the page's value. When the document already holds another value, option decides:
     * MULTIBARCODE_USELAST takes the page's value, MULTIBARCODE_CLEAR clears the value for good,
     * and MULTIBARCODE_USEFIRST (or no option) keeps the first one.
     *
     * @return false when a value was cleared, true otherwise
     */
    public boolean updateValidBarCodes(Integer option, List<ProcessorItem> barcodes, Logger logger) {
        boolean success = true;
        if (barcodes == null)
            return success;

        for (ProcessorItem barcode : barcodes) {
            String name = barcode.getName();
            String value = barcode.getValue();
            if (name == null || value == null || value.isEmpty() || clearedBarCodes.contains(name))
                continue;

            ProcessorItem current = findBarCode(name);
            if (current == null) {
                current = new ProcessorItem(name, null);
                validBarCodes.add(current);
            }

            if (current.getValue() == null || current.getValue().isEmpty()) {
                current.setValue(value);
                logger.log(Level.FINE, RESOURCES.getString("LOG_DOC_BARCODESET"), new Object[]{name, value});
            } else if (!current.getValue().equals(value)) {
                if (option != null && option.intValue() == RecognitionJob.MULTIBARCODE_USELAST.intValue()) {
                    current.setValue(value);
                    logger.log(Level.FINE, RESOURCES.getString("LOG_DOC_BARCODEREPLACED"), new Object[]{name, value});
                } else if (option != null && option.intValue() == RecognitionJob.MULTIBARCODE_CLEAR.intValue()) {
                    current.setValue(null);
                    clearedBarCodes.add(name);
                    success = false;
                    logger.log(Level.FINE, RESOURCES.getString("LOG_DOC_BARCODECLEARED"), new Object[]{name, value});
                } else {
                    logger.log(Level.FINE, RESOURCES.getString("LOG_DOC_BARCODEKEPT"), new Object[]{name, value});
                }
            }
        }
        return success;
    }

    private ProcessorItem findBarCode(String name) {
        for (ProcessorItem item : validBarCodes) {
            if (name.equals(item.getName()))
                return item;
        }
        return null;
    }

    /**
     * @return one entry per barcode definition; the value is null when no page gave one
     */
    public List<ProcessorItem> getValidBarCodes() {
        return validBarCodes;
    }

    /**
     * @return the existing capture document this one stands for (single-document organization)
     */
    public String getCaptureDocID() {
        return captureDocID;
    }

    public void setCaptureDocID(String captureDocID) {
        this.captureDocID = captureDocID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the document type ID; "0" removes the type of the capture document
     */
    public String getDocTypeID() {
        return docTypeID;
    }

    public void setDocTypeID(String docTypeID) {
        this.docTypeID = docTypeID;
    }

    /**
     * @return the pages of the document in order
     */
    public List<BatchItemEntity> getBatchItems() {
        return batchItems;
    }

    public void setBatchItems(List<BatchItemEntity> batchItems) {
        this.batchItems = batchItems;
    }

    public List<IndexValue> getIndexValues() {
        return indexValues;
    }

    public void setIndexValues(List<IndexValue> indexValues) {
        this.indexValues = indexValues;
    }

    /**
     * @return the separator page that starts the document, or null
     */
    public ProcessSeparatorPage getSeparator() {
        return separator;
    }

    public void setSeparator(ProcessSeparatorPage separator) {
        this.separator = separator;
    }

    /**
     * @return one separator page per level of the separator hierarchy (hierarchy organization)
     */
    public List<ProcessSeparatorPage> getHierarchySeparators() {
        return hierarchySeparators;
    }

    public List<ProcessorAttachment> getAttachments() {
        return attachments;
    }

    /**
     * @return 0 when the document is fine; 2 when it has more pages than allowed, 3 when it has no
     *         document type, 4 when the database lookup found no record
     */
    public int getFailureStatus() {
        return failureStatus;
    }

    public void setFailureStatus(int failureStatus) {
        this.failureStatus = failureStatus;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
