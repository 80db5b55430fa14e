/*
 * Stand-in for oracle.adf.model.binding.DCIteratorBinding: the rows of what a method action (an
 * operation binding) returns, one oracle.adf.model.bean.DCDataRow per element of a returned
 * collection or array, or one row for any other non-null result. The method runs on executeQuery,
 * or on the first read of the rows. The range is the first rangeSize rows; -1 (the starting
 * value) means all rows. An iterator may also hold rows taken before, which it keeps.
 */
package oracle.adf.model.binding;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.adf.model.bean.DCDataRow;
import oracle.binding.OperationBinding;
import oracle.jbo.Row;

public class DCIteratorBinding {

    private final OperationBinding source;
    private int rangeSize = -1;
    private List<Row> rows;
    private Map<String, Object> keptIn;
    private String keptAs;

    DCIteratorBinding(OperationBinding source) {
        this.source = source;
    }

    /**
     * An iterator over rows taken before (the rows a page showed); executeQuery keeps them.
     */
    DCIteratorBinding(List<Row> rows) {
        this.source = null;
        this.rows = rows;
    }

    /**
     * Has the rows, now and each time they are taken again, put in the map under that key.
     */
    void keepRows(Map<String, Object> map, String key) {
        keptIn = map;
        keptAs = key;
        if (rows != null) {
            map.put(key, rows);
        }
    }

    public void setRangeSize(int rangeSize) {
        this.rangeSize = rangeSize;
    }

    /**
     * Runs the method again and takes its rows.
     */
    public void executeQuery() {
        if (source == null) {
            return;
        }
        Object result = source.execute();
        List<Row> newRows = new ArrayList<Row>();
        if (result instanceof Collection) {
            for (Object element : (Collection<?>)result) {
                newRows.add(new DCDataRow(element));
            }
        } else if (result != null && result.getClass().isArray()) {
            int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                newRows.add(new DCDataRow(Array.get(result, i)));
            }
        } else if (result != null) {
            newRows.add(new DCDataRow(result));
        }
        rows = newRows;
        if (keptIn != null) {
            keptIn.put(keptAs, rows);
        }
    }

    /**
     * The rows of the range.
     */
    public Row[] getAllRowsInRange() {
        if (rows == null) {
            executeQuery();
        }
        int size = rangeSize < 0 ? rows.size() : Math.min(rangeSize, rows.size());
        return rows.subList(0, size).toArray(new Row[size]);
    }

    /**
     * The row at that position in the range.
     */
    public Row getRowAtRangeIndex(int index) {
        return getAllRowsInRange()[index];
    }
}
