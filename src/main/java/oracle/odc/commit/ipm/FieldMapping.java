/*
 * One field mapping of an imaging commit profile: which capture field (an index field ID or a
 * common metadata ID) fills which field of the imaging application, whether the imaging field is
 * required, and its type, which the admin pages use to offer capture fields of a fitting type.
 */
package oracle.odc.commit.ipm;

import java.io.Serializable;

import oracle.imaging.FieldType;

public class FieldMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ipmField;
    private String captureField;
    private boolean required;
    private FieldType fieldType;

    public FieldMapping() {
    }

    /**
     * @param ipmField the name of the imaging field
     * @param captureField the capture field that fills it, or null when none does
     * @param required whether the imaging field is required
     */
    public FieldMapping(String ipmField, String captureField, boolean required) {
        this.ipmField = ipmField;
        this.captureField = captureField;
        this.required = required;
    }

    public String getIpmField() {
        return ipmField;
    }

    public void setIpmField(String ipmField) {
        this.ipmField = ipmField;
    }

    public String getCaptureField() {
        return captureField;
    }

    public void setCaptureField(String captureField) {
        this.captureField = captureField;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }
}
