/*
 * One key/value entry of the T2P (test-to-production) data. The key names the fields in order,
 * and the value carries the pipe-separated property update to apply on paste.
 */
package oracle.odc.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "captureObjectProperty")
@XmlAccessorType(XmlAccessType.FIELD)
public class CaptureObjectProperty {

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "value")
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
