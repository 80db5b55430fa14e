/*
 * Stand-in for oracle.adf.view.rich.component.rich.data.RichTreeTable: a tree table component,
 * here the plain JSF data table so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.data;

import javax.faces.component.html.HtmlDataTable;

public class RichTreeTable extends HtmlDataTable {
}
