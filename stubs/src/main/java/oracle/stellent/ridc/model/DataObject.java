/*
 * Stand-in for oracle.stellent.ridc.model.DataObject: named string values, such as the local data
 * of a request or one row of a result set.
 */
package oracle.stellent.ridc.model;

import java.util.Date;
import java.util.LinkedHashMap;

public class DataObject extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public DataObject() {
    }

    /**
     * Stores the date as ISO-8601 text in UTC, for example 2024-03-01T09:30:00Z.
     */
    public void setDate(String name, Date date) {
        put(name, date.toInstant().toString());
    }
}
