/*
 * A separator page found while organizing: its hierarchy level (1 for the first cover page
 * definition, 0 where levels are not used), the name of the separator definition, whether the page
 * itself stays in the document (the inverse of the definition's delete-upon-commit), the batch
 * item of the page, the valid barcodes read on it and, for an attachment separator, the attachment
 * type. Scripts see it in determineSeparatorPage and may change or replace it.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.List;

import oracle.odc.entity.BatchItemEntity;

public class ProcessSeparatorPage {
    private int level;
    private String name;
    private boolean include;
    private BatchItemEntity batchItem;
    private List<ProcessorItem> validBarcodes = new ArrayList<ProcessorItem>();
    private String attachmentTypeID;

    public ProcessSeparatorPage(int level, String name, boolean include) {
        this.level = level;
        this.name = name;
        this.include = include;
    }

    /**
     * Forgets the page found at this level: the batch item and its barcodes. Level, name and the
     * include flag stay.
     */
    public void clearData() {
        batchItem = null;
        validBarcodes = new ArrayList<ProcessorItem>();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return true when the separator page is kept as a page of its document
     */
    public boolean isInclude() {
        return include;
    }

    public void setInclude(boolean include) {
        this.include = include;
    }

    public BatchItemEntity getBatchItem() {
        return batchItem;
    }

    public void setBatchItem(BatchItemEntity batchItem) {
        this.batchItem = batchItem;
    }

    public List<ProcessorItem> getValidBarcodes() {
        return validBarcodes;
    }

    public void setValidBarcodes(List<ProcessorItem> validBarcodes) {
        this.validBarcodes = validBarcodes;
    }

    /**
     * @return the attachment type for an attachment separator, otherwise null or empty
     */
    public String getAttachmentTypeID() {
        return attachmentTypeID;
    }

    public void setAttachmentTypeID(String attachmentTypeID) {
        this.attachmentTypeID = attachmentTypeID;
    }
}
