/*
 * Maps a value of the job's doc-type barcode to a document type. BARCODE_VALUE mappings match one
 * value (compared ignoring case), BARCODE_PICKLIST mappings match any value of a pick list. A
 * plain serializable bean, held in RecognitionJob's docTypeMappings list.
 */
package oracle.odc.recognition;

import java.io.Serializable;

/**
 * A doc-type mapping of a recognition job.
 */
public class DocumentDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Codes for mappingType; a new mapping starts at BARCODE_VALUE.
     */
    public static final int BARCODE_VALUE = 0;
    public static final int BARCODE_PICKLIST = 1;

    /**
     * The document type a matching barcode value assigns.
     */
    private String docTypeID;

    private int mappingType = BARCODE_VALUE;

    /**
     * The barcode value matched under BARCODE_VALUE.
     */
    private String value;

    /**
     * Pick-list source and pick list matched under BARCODE_PICKLIST.
     */
    private String pickListSourceID;
    private String pickListID;

    public DocumentDefinition() {
    }

    public String getDocTypeID() {
        return docTypeID;
    }

    public void setDocTypeID(String docTypeID) {
        this.docTypeID = docTypeID;
    }

    public int getMappingType() {
        return mappingType;
    }

    public void setMappingType(int mappingType) {
        this.mappingType = mappingType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPickListSourceID() {
        return pickListSourceID;
    }

    public void setPickListSourceID(String pickListSourceID) {
        this.pickListSourceID = pickListSourceID;
    }

    public String getPickListID() {
        return pickListID;
    }

    public void setPickListID(String pickListID) {
        this.pickListID = pickListID;
    }
}
