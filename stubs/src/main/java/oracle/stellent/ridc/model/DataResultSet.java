/*
 * Stand-in for oracle.stellent.ridc.model.DataResultSet, a table the content server returns: its
 * rows, each a DataObject from column name to value.
 */
package oracle.stellent.ridc.model;

import java.util.ArrayList;
import java.util.List;

public class DataResultSet {

    private final List<DataObject> rows = new ArrayList<>();

    public DataResultSet() {
    }

    /**
     * The rows themselves, so adding to the list adds a row.
     */
    public List<DataObject> getRows() {
        return rows;
    }
}
