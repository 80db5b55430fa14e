/*
 * One field of a metadata collection definition, as listed by the document server.
 */
package oracle.odc.commit.docs.docspojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Other properties of the field are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldItem {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
