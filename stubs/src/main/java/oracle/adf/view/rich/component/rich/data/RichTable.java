/*
 * Stand-in for oracle.adf.view.rich.component.rich.data.RichTable: a table whose rows can be
 * selected, here the plain JSF data table (so the standard renderer draws it) that also keeps the
 * row keys of the selected rows. The row keys are the keys of the table's CollectionModel (for a
 * SortableModel over a list, the Integer positions in that list), or the row indexes when the
 * value is not a CollectionModel. On a submit of its form the selected rows are those whose row
 * keys the request sends as "<table client id>:select" (a check box per row on the page).
 */
package oracle.adf.view.rich.component.rich.data;

import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.html.HtmlDataTable;
import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

public class RichTable extends HtmlDataTable {

    private static final String SELECTED_ROW_KEYS = "selectedRowKeys";

    /**
     * The row keys of the selected rows; an empty set, kept with the component's state, until rows
     * are added to it.
     */
    public RowKeySet getSelectedRowKeys() {
        RowKeySet selected = (RowKeySet)getStateHelper().get(SELECTED_ROW_KEYS);
        if (selected == null) {
            selected = new RowKeySetImpl();
            getStateHelper().put(SELECTED_ROW_KEYS, selected);
        }
        return selected;
    }

    /**
     * The row data of the first selected row, or null when no row is selected. The table's current
     * row is left as it was.
     */
    public Object getSelectedRowData() {
        RowKeySet selected = getSelectedRowKeys();
        if (selected.isEmpty()) {
            return null;
        }
        Object rowKey = selected.iterator().next();
        DataModel<?> model = getDataModel();
        if (model instanceof CollectionModel) {
            CollectionModel collectionModel = (CollectionModel)model;
            Object oldKey = collectionModel.getRowKey();
            collectionModel.setRowKey(rowKey);
            Object data = collectionModel.getRowData();
            collectionModel.setRowKey(oldKey);
            return data;
        }
        int oldIndex = getRowIndex();
        setRowIndex(((Number)rowKey).intValue());
        Object data = getRowData();
        setRowIndex(oldIndex);
        return data;
    }

    @Override
    public void decode(FacesContext context) {
        super.decode(context);
        UIComponent form = getParent();
        while (form != null && !(form instanceof UIForm)) {
            form = form.getParent();
        }
        if (form != null && ((UIForm)form).isSubmitted()) {
            String[] keys = context.getExternalContext().getRequestParameterValuesMap().get(getClientId(context) + ":select");
            RowKeySet selected = getSelectedRowKeys();
            selected.clear();
            if (keys != null) {
                for (String key : keys) {
                    selected.add(Integer.valueOf(key));
                }
            }
        }
    }
}
