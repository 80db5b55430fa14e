/*
 * One row of the import job field mapping table: a capture index field (its ID, data type and
 * name) and what the job maps to it. An unmapped field carries a FieldMappingInfo whose value is
 * null.
 */
package oracle.dc.admin.view.importserver;

import java.io.Serializable;

import oracle.odc.importprocessor.FieldMappingInfo;

public class FieldMappingData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String captureFieldID;
    private int dataType;
    private String captureField;
    private FieldMappingInfo fieldMappingInfo;

    public FieldMappingData(String captureFieldID, int dataType, String captureField,
                            FieldMappingInfo fieldMappingInfo) {
        this.captureFieldID = captureFieldID;
        this.dataType = dataType;
        this.captureField = captureField;
        this.fieldMappingInfo = fieldMappingInfo;
    }

    public String getCaptureFieldID() {
        return captureFieldID;
    }

    public int getDataType() {
        return dataType;
    }

    public String getCaptureField() {
        return captureField;
    }

    /**
     * The mapping object itself, not a copy, so the mapping popup edits it in place.
     */
    public FieldMappingInfo getFieldMappingInfo() {
        return fieldMappingInfo;
    }
}
