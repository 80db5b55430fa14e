/*
 * The definition of one picklist of a database picklist source: its name and ID, the schema and
 * table it reads, the column of the item values and of the display values, the data type of the
 * list and its sort order (DbPickListDriver.SORT_ASC or SORT_DESC).
 */
package oracle.odc.picklistdrivers;

import java.io.Serializable;

public class DBPickList implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String id;
    private String schema;
    private String table;
    private String value;
    private String displayValue;
    private int dataType;
    private int sortOrder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /**
     * The column that holds the item values.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The column that holds the display values.
     */
    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
