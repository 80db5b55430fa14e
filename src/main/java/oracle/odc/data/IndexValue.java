/*
 * Holds one index field value of a document: the ID of the index field, the stored value and the
 * value shown to users. Documents keep a list of these, Java-serialized into their blob and
 * written by JAXB as index elements with fieldID, fieldValue and displayValue children.
 */
package oracle.odc.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "indexValue", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexValue implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "fieldID")
    private String fieldID;

    @XmlElement(name = "fieldValue")
    private String fieldValue;

    @XmlElement(name = "displayValue")
    private String displayValue;

    /**
     * Creates an empty value; the fields are filled through the setters.
     */
    public IndexValue() {
    }

    public IndexValue(String fieldID, String fieldValue, String displayValue) {
        this.fieldID = fieldID;
        this.fieldValue = fieldValue;
        this.displayValue = displayValue;
    }

    public String getFieldID() {
        return fieldID;
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
