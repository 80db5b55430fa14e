/*
 * Describes one column of a database search result: the database column it comes from and the
 * capture index field its value is meant for. DBSearchResults keeps these in column order, so the
 * info at position i belongs to the value at position i of every result row.
 */
package oracle.odc.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "dbSearchFieldInfo", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class DBSearchFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "dbColumnName")
    private String dbColumnName;

    @XmlElement(name = "captureIndexDefID")
    private String captureIndexDefID;

    /**
     * Used by JAXB when it reads the info back.
     */
    public DBSearchFieldInfo() {
    }

    public DBSearchFieldInfo(String dbColumnName, String captureIndexDefID) {
        this.dbColumnName = dbColumnName;
        this.captureIndexDefID = captureIndexDefID;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    public String getCaptureIndexDefID() {
        return captureIndexDefID;
    }
}
