/*
 * Orders choice list items by their typed value: numbers by size, dates by time and text ignoring
 * case. Order 0 sorts ascending and order 1 descending.
 */
package oracle.dc.admin.view.picklist;

import java.io.Serializable;
import java.util.Comparator;

public class PickListItemComparator implements Comparator<PicklistItemType>, Serializable {

    private static final long serialVersionUID = 1L;

    private int order;

    public PickListItemComparator(int order) {
        this.order = order;
    }

    public int compare(PicklistItemType item1, PicklistItemType item2) {
        Object value1 = item1.getItemValue();
        Object value2 = item2.getItemValue();
        int result;
        if (value1 instanceof Number && value2 instanceof Number) {
            // Compared as doubles, so a whole number typed in a decimal list still orders with
            // the others.
            result = Double.compare(((Number)value1).doubleValue(), ((Number)value2).doubleValue());
        } else if (value1 instanceof String && value2 instanceof String) {
            result = ((String)value1).compareToIgnoreCase((String)value2);
        } else if (value1 == null || value2 == null) {
            // Items with no value sort before those with one.
            result = (value1 == null) ? ((value2 == null) ? 0 : -1) : 1;
        } else if (value1 instanceof String || value2 instanceof String) {
            // Text that does not read as the list's type sorts after the typed values.
            result = (value1 instanceof String) ? 1 : -1;
        } else if (value1 instanceof Comparable
                && (value1.getClass().isInstance(value2) || value2.getClass().isInstance(value1))) {
            result = ((Comparable)value1).compareTo(value2);
        } else {
            result = value1.toString().compareToIgnoreCase(value2.toString());
        }
        return (order == 1) ? -result : result;
    }
}
