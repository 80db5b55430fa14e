/*
 * Holds the outcome of a database search as plain data that outlives the JDBC connection: one
 * field info per returned column and one row of text values per result record. It is returned
 * from the session beans, handed to scripts and sent as XML to the capture client.
 */
package oracle.odc.data;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchFieldEntity;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "dbSearchResults", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class DBSearchResults implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "fieldInfoList")
    private List<DBSearchFieldInfo> fieldInfoList = new ArrayList<>();

    @XmlElement(name = "resultsList")
    private List<DBSearchResultRow> resultsList = new ArrayList<>();

    public List<DBSearchFieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public List<DBSearchResultRow> getResultsList() {
        return resultsList;
    }

    /**
     * Reads every remaining row of the result set. The columns are the search field's return
     * fields, in their list order: each gives one field info (its database column and the index
     * field it fills) and, per row, the column's value read by name as text. A SQL NULL becomes an
     * empty string, since the callers treat every value as text.
     */
    public void populateResults(ResultSet rs, DBSearchFieldEntity field) throws SQLException {
        List<DBReturnFieldEntity> returnFields = field.getReturnFields();
        for (DBReturnFieldEntity returnField : returnFields) {
            fieldInfoList.add(new DBSearchFieldInfo(returnField.getDbFieldName(), returnField.getDbReturnIndexDefID()));
        }

        while (rs.next()) {
            DBSearchResultRow row = new DBSearchResultRow();
            for (DBSearchFieldInfo info : fieldInfoList) {
                String value = rs.getString(info.getDbColumnName());
                row.getResults().add(value == null ? "" : value);
            }
            resultsList.add(row);
        }
    }
}
