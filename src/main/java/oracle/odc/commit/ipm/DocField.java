/*
 * The value a capture document gives one imaging field, as text: dates as UTC strings, numbers as
 * written in the index value. IPMSystem converts it to the imaging field's type.
 */
package oracle.odc.commit.ipm;

public class DocField {

    private final String fieldName;
    private final String fieldValue;

    /**
     * @param fieldName the name of the imaging field
     * @param fieldValue the value, never null; empty for a field without a value
     */
    public DocField(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }
}
