/*
 * Wraps a list of strings as a JAXB root element, so a list of batch IDs or profile descriptors
 * can travel as the XML body of a REST call in either direction.
 */
package oracle.odc.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "stringListWrapper", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class StringListWrapper {

    /**
     * Each entry becomes one repeated stringList element; a null list writes none.
     */
    @XmlElement(name = "stringList")
    private List<String> stringList;

    public List<String> getStringList() {
        return stringList;
    }

    public void setStringList(List<String> stringList) {
        this.stringList = stringList;
    }
}
