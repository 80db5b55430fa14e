/*
 * Stand-in for oracle.adf.model.bean.DCDataRow: a row of an iterator binding over a bean data
 * control, holding one object the data control's method returned.
 */
package oracle.adf.model.bean;

import oracle.jbo.Row;

public class DCDataRow implements Row {

    private final Object dataProvider;

    public DCDataRow(Object dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * The object this row shows.
     */
    public Object getDataProvider() {
        return dataProvider;
    }
}
