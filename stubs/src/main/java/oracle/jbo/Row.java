/*
 * Stand-in for oracle.jbo.Row: one row an iterator binding gives; the rows here are
 * oracle.adf.model.bean.DCDataRow.
 */
package oracle.jbo;

public interface Row {
}
