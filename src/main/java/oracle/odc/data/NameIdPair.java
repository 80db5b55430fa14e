/*
 * Pairs a display name with the ID it stands for, as offered in selection lists (metadata
 * attributes, index fields, folders) and kept in compound parameter values and capture objects,
 * so it is both Java-serializable and JAXB-bound.
 */
package oracle.odc.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "nameIdPair", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class NameIdPair implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "id")
    private String id;

    /**
     * Used by JAXB when it reads a pair back.
     */
    public NameIdPair() {
    }

    public NameIdPair(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
