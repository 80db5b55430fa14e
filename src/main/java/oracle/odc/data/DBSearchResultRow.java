/*
 * One row of a database search result: the column values as text, in the order of the result's
 * field infos.
 */
package oracle.odc.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "dbSearchResultRow", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class DBSearchResultRow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Returned live, so callers can clean or replace values in place.
     */
    @XmlElement(name = "results")
    private List<String> results = new ArrayList<>();

    public List<String> getResults() {
        return results;
    }
}
