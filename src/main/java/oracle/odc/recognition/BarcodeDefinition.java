/*
 * Describes one named barcode a recognition job looks for, and how a value read from a page is
 * accepted for it: by exact length, by mask, by regular expression or by pick-list membership.
 * The VALIDATION_ codes are the values the validationRule field carries. A plain serializable
 * bean, held by RecognitionJob in its barcode list and as the doc-type, lookup and multi-page
 * barcode.
 */
package oracle.odc.recognition;

import java.io.Serializable;

/**
 * A barcode definition of a recognition job.
 */
public class BarcodeDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Codes for validationRule; a new definition starts at VALIDATION_LENGTH.
     */
    public static final Integer VALIDATION_LENGTH = 0;
    public static final Integer VALIDATION_MASK = 1;
    public static final Integer VALIDATION_REGULAREXPRESSION = 2;
    public static final Integer VALIDATION_PICKLIST = 3;

    /**
     * The name valid barcodes are reported under, and the name separator rules, job fields and
     * the doc-type and lookup settings refer to.
     */
    private String barcodeName;

    private Integer validationRule = VALIDATION_LENGTH;

    /**
     * Exact number of characters a read value must have under VALIDATION_LENGTH.
     */
    private int validationLength;

    private String validationMask;

    private String validationRegularExpression;

    /**
     * Pick-list source and pick list a read value must be found in under VALIDATION_PICKLIST.
     */
    private String pickListSourceID;
    private String pickListID;

    public BarcodeDefinition() {
    }

    public String getBarcodeName() {
        return barcodeName;
    }

    public void setBarcodeName(String barcodeName) {
        this.barcodeName = barcodeName;
    }

    public Integer getValidationRule() {
        return validationRule;
    }

    public void setValidationRule(Integer validationRule) {
        this.validationRule = validationRule;
    }

    public int getValidationLength() {
        return validationLength;
    }

    public void setValidationLength(int validationLength) {
        this.validationLength = validationLength;
    }

    public String getValidationMask() {
        return validationMask;
    }

    public void setValidationMask(String validationMask) {
        this.validationMask = validationMask;
    }

    public String getValidationRegularExpression() {
        return validationRegularExpression;
    }

    public void setValidationRegularExpression(String validationRegularExpression) {
        this.validationRegularExpression = validationRegularExpression;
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
