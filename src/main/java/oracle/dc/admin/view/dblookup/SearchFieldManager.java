/*
 * Backs the admin screens where a database lookup's search fields and return fields are edited,
 * keeping the edits in memory on the lookup entity taken from page-flow scope. Pages read the
 * lists and table models through getters, and action listeners open popups, validate, and merge
 * the popup's working copy into the shared list. Schema, table and column choices are fetched live
 * through JDBC connections that are opened and closed per call. Column choices are exchanged as
 * "name\ttype" strings, which setters and OK handlers split back into a name and an integer type.
 * Delete actions go through a shared confirm popup, and a stored delete type tells performDelete
 * which table to act on.
 */
package oracle.dc.admin.view.dblookup;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.dc.admin.view.AdminUtil;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.util.DBUtil;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

/**
 * Holds per-view editing state across requests, which is why it is Serializable; initLookup must
 * run before most list operations, and the getters call it lazily when currLookup is still null.
 */
public class SearchFieldManager implements Serializable {
    private final static String POPUP_ID_SEARCH = "pSearch";
    private final static String POPUP_ID_RETURN = "pReturn";
    /**
     * Values stored in deleteType by the two delete-click handlers and tested by performDelete to
     * pick the search field table or the return field table.
     */
    private final static int DELETE_SEARCHFIELD = 1;
    private final static int DELETE_RETURNFIELD = 2;
    private static final long serialVersionUID = 1L;
    /**
     * Popup client IDs are resolved once from their short IDs and reused by later show and close
     * calls.
     */
    private String searchPopupID;
    private String confirmDeletePopupID;
    /**
     * The lookup being edited, read from the "currLookup" page-flow entry; its connection JNDI
     * name is used for every schema, table and column query.
     */
    private DBSearchEntity currLookup;
    private LookupManager lookupManager;
    /**
     * Working copy edited inside the search field popup; it is merged into currSearchFields only
     * by addEditSearchFieldOK.
     */
    private DBSearchFieldEntity currSearchField;
    /**
     * The search field whose return fields are shown and edited; getSearchFieldsList sets it to
     * the first entry when the list is rebuilt.
     */
    private DBSearchFieldEntity currSearchReturnTab;
    private List<SelectItem> captureFields;
    private List<SelectItem> schemaList;
    private List<SelectItem> tableList;
    /**
     * Cached choice list of search fields, rebuilt on next read whenever it is set to null after
     * an add, edit or delete.
     */
    private List<SelectItem> searchFieldsList;
    /**
     * Set by showDeleteConfirm to DELETE_SEARCHFIELD or DELETE_RETURNFIELD; any other value makes
     * performDelete only close the popup.
     */
    private int deleteType;
    private DBReturnFieldEntity currReturn;
    /** The row of the return field table that Edit opened in the popup; null while a new one is added. */
    private DBReturnFieldEntity editedReturn;
    /**
     * Holds the column as "name\ttype", the same value format produced by getReturnDBFieldsList,
     * so the popup's choice list can preselect it.
     */
    private String currReturnDBFieldName;
    private String editReturnPopupID;
    private Integer selectSearchFieldsCount;
    private List<DBSearchFieldEntity> currSearchFields;
    /**
     * True while the search field popup edits an existing row and false when adding, as set by
     * editSearchField and addSearchField.
     */
    private boolean isEdit;
    private AdminUtil adminUtil = new AdminUtil();

    public SearchFieldManager() {
    }

    public void setCurrSearchReturnTab(DBSearchFieldEntity currSearchReturnTab) {
        this.currSearchReturnTab = currSearchReturnTab;
    }

    public DBSearchFieldEntity getCurrSearchReturnTab() {
        return currSearchReturnTab;
    }

    /**
     * Splits the "name\ttype" value chosen in the column list into the name and the integer type
     * of the working search field. A null value, a value with no tab, or one starting with a tab
     * leaves the name empty and the type 0; for "CUST_ID\t4" the name is CUST_ID and the type is
     * 4. A non-numeric part after the tab makes the Integer constructor throw
     * NumberFormatException.
     */
    public void setCurrSearchDBFieldName(String currSearchDBFieldName) {
        String fieldName = "";
        int fieldType = 0;
        if (currSearchDBFieldName != null) {
            int pos = currSearchDBFieldName.indexOf("\t");
            // The check is pos > 0 rather than pos >= 0 so that a value whose name part is empty
            // is treated like no selection.
            if (pos > 0) {
                fieldName = currSearchDBFieldName.substring(0, pos);
                fieldType = new Integer(currSearchDBFieldName.substring(pos + 1)).intValue();
            }
        }
        currSearchField.setDatabaseField(fieldName);
        currSearchField.setFieldType(fieldType);
    }

    /**
     * Rebuilds the "name\ttype" value from the working copy so that the column list shows the
     * current column as selected; an empty string is returned when no column is set.
     */
    public String getCurrSearchDBFieldName() {
        String displayName = "";
        if (currSearchField.getDatabaseField() != null && !currSearchField.getDatabaseField().isEmpty()) {
            displayName = currSearchField.getDatabaseField() + "\t" + currSearchField.getFieldType();
        }
        return displayName;
    }

    public void setCurrReturnDBFieldName(String currReturnDBFieldName) {
        this.currReturnDBFieldName = currReturnDBFieldName;
    }

    public String getCurrReturnDBFieldName() {
        return currReturnDBFieldName;
    }

    public void setCurrReturn(DBReturnFieldEntity currReturn) {
        this.currReturn = currReturn;
    }

    public DBReturnFieldEntity getCurrReturn() {
        return currReturn;
    }

    /**
     * Sort choices use plain column names as values, since loadDBFields is called without the type
     * suffix; with no table picked, only the none item is offered.
     */
    public List<SelectItem> getSortFieldsList() {
        List<SelectItem> sortFieldsList = new ArrayList<SelectItem>();
        sortFieldsList.add(adminUtil.getNoneItem());
        if (currSearchField != null && currSearchField.getTable() != null) {
            // The list holding the none item is replaced here, and loadDBFields adds its own none
            // item at the head of the new list.
            sortFieldsList = loadDBFields(currSearchField.getDatabaseSchema(), currSearchField.getTable(), false);
            return sortFieldsList;
        }
        return sortFieldsList;
    }

    /**
     * Column choices for the return field popup, taken from the selected return tab's schema and
     * table, with values in "name\ttype" form to match currReturnDBFieldName.
     */
    public List<SelectItem> getReturnDBFieldsList() {
        List<SelectItem> returnDBFieldsList = new ArrayList<SelectItem>();
        returnDBFieldsList.add(adminUtil.getNoneItem());
        if (currSearchReturnTab != null && currSearchReturnTab.getTable() != null) {
            returnDBFieldsList =
                    loadDBFields(currSearchReturnTab.getDatabaseSchema(), currSearchReturnTab.getTable(), true);
            return returnDBFieldsList;
        }
        return returnDBFieldsList;
    }

    public void setSearchFieldsDataModel(CollectionModel searchFieldsDataModel) {
    }

    /**
     * Each call wraps the current search field list in a new SortableModel, so additions and
     * removals in currSearchFields show on the next render.
     */
    public CollectionModel getSearchFieldsDataModel() {
        if (currLookup == null) {
            initLookup();
        }
        return new SortableModel(currSearchFields);
    }

    public void setSearchFieldsList(List<SelectItem> searchFieldsList) {
        this.searchFieldsList = searchFieldsList;
    }

    public void searchFieldRowSelected(SelectionEvent selectionEvent) {
    }

    /**
     * Counts the selected rows of the return field table; yields 0 when the table cannot be
     * resolved or has no selection set.
     */
    public int getSelectReturnFieldsCount() {
        RichTable returnFieldTable = getReturnFieldTable();
        if (returnFieldTable != null && returnFieldTable.getSelectedRowKeys() != null) {
            return returnFieldTable.getSelectedRowKeys().size();
        } else {
            return 0;
        }
    }

    public CollectionModel getReturnFieldsTableModel() {
        if (currSearchReturnTab != null) {
            return new SortableModel(currSearchReturnTab.getReturnFields());
        } else {
            return null;
        }
    }

    public void returnFieldRowSelected(SelectionEvent selectionEvent) {
    }

    /**
     * Resolves the return field table component through a backing-bean-scope EL expression, so it
     * can only be found while that bean is in scope.
     */
    public RichTable getReturnFieldTable() {
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.lookupReturnBackingBean.returnFieldTable}");
    }

    /**
     * Moves every selected return field one row up and reselects the moved rows. Each row is
     * compared with i, the number of selected rows seen before it, so rows already packed at the
     * top stay put. With keys 0 and 2 in that order, row 0 stays because 0 > 0 is false, and row 2
     * moves to 1 because 2 > 1.
     */
    public void moveFieldsUp(ActionEvent actionEvent) {
        RichTable returnFieldTable = getReturnFieldTable();
        RowKeySet selected = returnFieldTable.getSelectedRowKeys();
        if (selected == null) {
            return;
        }
        int total = selected.getSize();
        if (total == 0) {
            return;
        }
        // Collects the new row index of each selected row so the selection can follow the moved
        // entries.
        Integer[] newPos = new Integer[total];
        Iterator it = selected.iterator();
        int i = 0;
        while (it.hasNext()) {
            int rowIndex = ((Integer)it.next()).intValue();
            // Removing at rowIndex and inserting at rowIndex - 1 swaps the row with the one above
            // it in the shared return field list.
            if (rowIndex > i) {
                DBReturnFieldEntity e =
                    currSearchReturnTab.getReturnFields().remove(rowIndex);
                currSearchReturnTab.getReturnFields().add(rowIndex - 1, e);
                newPos[i] = new Integer(rowIndex - 1);
            } else {
                newPos[i] = new Integer(rowIndex);
            }
            i++;
        }
        // The old keys point at rows that moved, so the selection is cleared and rebuilt from
        // newPos.
        returnFieldTable.getSelectedRowKeys().clear();
        for (int j = 0; j < newPos.length; j++) {
            returnFieldTable.getSelectedRowKeys().add(newPos[j]);
        }
    }

    /**
     * Moves every selected return field one row down and reselects them, handling the selected
     * rows in reverse of their iteration order so the lowest row moves first and frees the slot
     * below for the next.
     */
    public void moveFieldsDown(ActionEvent actionEvent) {
        RichTable returnFieldTable = getReturnFieldTable();
        RowKeySet selected = returnFieldTable.getSelectedRowKeys();
        if (selected == null) {
            return;
        }
        int total = selected.getSize();
        if (total == 0) {
            return;
        }
        Integer[] newPos = new Integer[total];
        // Holds the selected indexes in reverse order: keys 1 and 3 in that order are stored as 3
        // then 1.
        int[] backwardPos = new int[total];
        int rowTotal = currSearchReturnTab.getReturnFields().size();
        Iterator it = selected.iterator();
        int i = 0;
        while (it.hasNext()) {
            int rowIndex = ((Integer)it.next()).intValue();
            // Filling from the end reverses the order of the keys in a single pass.
            backwardPos[total - 1 - i] = rowIndex;
            i++;
        }
        for (int j = 0; j < total; j++) {
            int rowIndex = backwardPos[j];
            // rowTotal - j - 1 is the highest index still free after j rows have been handled at
            // the bottom. With 5 rows and keys 1 and 3, row 3 moves to 4 because 3 < 4, then row 1
            // moves to 2 because 1 < 3. With keys 3 and 4, neither moves, since 4 < 4 and 3 < 3
            // are false.
            if (rowIndex < rowTotal - j - 1) {
                DBReturnFieldEntity e =
                    currSearchReturnTab.getReturnFields().remove(rowIndex);
                currSearchReturnTab.getReturnFields().add(rowIndex + 1, e);
                newPos[j] = new Integer(rowIndex + 1);
            } else {
                newPos[j] = new Integer(rowIndex);
            }
        }
        returnFieldTable.getSelectedRowKeys().clear();
        for (int j = 0; j < newPos.length; j++) {
            returnFieldTable.getSelectedRowKeys().add(newPos[j]);
        }
    }

    /**
     * Opens the return field popup on a fresh copy of the first selected row, so changes reach the
     * list only through addEditReturnFieldOK.
     */
    public void editReturnField(ActionEvent actionEvent) {
        RichTable returnFieldTable = getReturnFieldTable();
        int selectedRow = getSelectedRowIndex(returnFieldTable);
        DBReturnFieldEntity temp =
            currSearchReturnTab.getReturnFields().get(selectedRow);
        // Only the index definition ID, column name and type are copied; addEditReturnFieldOK
        // later changes the row chosen.
        editedReturn = temp;
        currReturn = new DBReturnFieldEntity();
        currReturn.setDbReturnIndexDefID(temp.getDbReturnIndexDefID());
        currReturn.setDbFieldName(temp.getDbFieldName());
        currReturn.setFieldType(temp.getFieldType());
        // Joined with a tab to match the values built by getReturnDBFieldsList, for example
        // "AMOUNT\t3".
        currReturnDBFieldName = temp.getDbFieldName() + "\t" + temp.getFieldType();
        if (editReturnPopupID == null) {
            editReturnPopupID = AdminUtil.getPopupID(POPUP_ID_RETURN);
        }
        AdminUtil.showPopUp(editReturnPopupID);
    }

    /**
     * Starts an empty return field; the empty column string fails validation until a column is
     * chosen in the popup.
     */
    public void addReturnField(ActionEvent actionEvent) {
        editedReturn = null;
        currReturn = new DBReturnFieldEntity();
        currReturnDBFieldName = "";
        if (editReturnPopupID == null) {
            editReturnPopupID = AdminUtil.getPopupID(POPUP_ID_RETURN);
        }
        AdminUtil.showPopUp(editReturnPopupID);
    }

    /**
     * Returns the message for the first failing check, capture field before column, or null when
     * both are filled.
     */
    private String validateReturnField() {
        String errorEdit = "";
        if (currReturn.getDbReturnIndexDefID() == null || currReturn.getDbReturnIndexDefID().isEmpty()) {
            errorEdit = adminUtil.getMsgBundle().getString("MSG_DB_INCOMPLETERETURN");
            return errorEdit;
        }
        if (currReturnDBFieldName == null || currReturnDBFieldName.isEmpty()) {
            errorEdit = adminUtil.getMsgBundle().getString("MSG_DB_NODBFIELD");
            return errorEdit;
        }
        if (!errorEdit.isEmpty()) {
            return errorEdit;
        }
        return null;
    }

    /**
     * Adds or updates a return field on the current return tab. Errors are posted as a page-level
     * message and leave the popup open.
     */
    public void addEditReturnFieldOK(ActionEvent actionevent) {
        String errorString = validateReturnField();
        if (errorString != null && !errorString.isEmpty()) {
            FacesContext.getCurrentInstance().addMessage(null,
                                                         new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                                          "", errorString));
            return;
        }
        // Splits the "name\ttype" value back into its parts; "AMOUNT\t3" gives the name AMOUNT and
        // the type 3.
        int sep = currReturnDBFieldName.indexOf("\t");
        String fieldName = currReturnDBFieldName.substring(0, sep);
        int fieldType = new Integer(currReturnDBFieldName.substring(sep + 1)).intValue();
        // An edit changes the row it opened; a new one is added.
        DBReturnFieldEntity current = editedReturn;
        List<DBReturnFieldEntity> returnFields = currSearchReturnTab.getReturnFields();
        // A new entry is linked to both its search field and the lookup's search ID before it is
        // appended.
        if (current == null) {
            DBReturnFieldEntity temp = new DBReturnFieldEntity();
            temp.setDbReturnIndexDefID(currReturn.getDbReturnIndexDefID());
            temp.setDbSearchFieldEntity(currSearchReturnTab);
            temp.setDbSearchID(currLookup.getSearchID());
            temp.setDbFieldName(fieldName);
            temp.setFieldType(fieldType);
            returnFields.add(temp);
        } else {
            current.setDbReturnIndexDefID(currReturn.getDbReturnIndexDefID());
            current.setDbFieldName(fieldName);
            current.setFieldType(fieldType);
        }
        // The list is passed back to setReturnFields after the in-place changes, so the entity
        // receives the updated list.
        AdminUtil.closePopUp(editReturnPopupID);
        currSearchReturnTab.setReturnFields(returnFields);
    }

    /**
     * Reads the lookup entity and the "dcLookupManager" entry from page-flow scope; the lookup
     * must be present, because its search fields are read at once.
     */
    private void initLookup() {
        Map<String, Object> pageFlowScopeMap =
            AdfFacesContext.getCurrentInstance().getPageFlowScope();
        currLookup = (DBSearchEntity)pageFlowScopeMap.get("currLookup");
        currSearchFields = currLookup.getSearchFields();
        // A null or empty list is replaced with a new ArrayList that is not yet the lookup's own
        // list; addEditSearchFieldOK and performDelete pass it back through setSearchFields.
        if (currSearchFields == null || currSearchFields.size() == 0) {
            currSearchFields = new ArrayList<DBSearchFieldEntity>();
        }
        lookupManager = (LookupManager)pageFlowScopeMap.get("dcLookupManager");
    }

    /**
     * Number of configured search fields, loading the lookup first if needed.
     */
    public int getCurrSearchFieldsCount() {
        if (currLookup == null) {
            initLookup();
        }
        return currSearchFields.size();
    }

    /**
     * Builds the search field choices once and caches them, labelling each entry with the capture
     * field name matched by index field ID. Entries whose ID has no matching capture field are
     * left out.
     */
    public List<SelectItem> getSearchFieldsList() {
        if (searchFieldsList == null) {
            // Clearing the return tab on rebuild makes the first entry of the new list the current
            // one below.
            currSearchReturnTab = null;
            searchFieldsList = new ArrayList<SelectItem>();
            if (currLookup == null) {
                initLookup();
            }
            Iterator<DBSearchFieldEntity> it = currSearchFields.iterator();
            while (it.hasNext()) {
                DBSearchFieldEntity e = it.next();
                // Lookup by ID against captureFields, which is loaded here if it was not loaded
                // yet.
                String fieldName = getIndexName(e.getIndexField().getIndexFieldID());
                if (fieldName != null) {
                    searchFieldsList.add(new SelectItem(e, fieldName));
                }
            }
        }
        // select the 1st one
        if (searchFieldsList.size() > 0 && currSearchReturnTab == null) {
            // Runs on every call, so a null return tab is always replaced by the first search
            // field while any exist.
            currSearchReturnTab = (DBSearchFieldEntity)(searchFieldsList.get(0)).getValue();
        }
        return searchFieldsList;
    }

    /**
     * Linear search of the capture field choices for the given index definition ID; returns null
     * when none has that value.
     */
    private String getIndexName(String indexDefID) {
        if (captureFields == null) {
            initIndexDefs();
        }
        Iterator<SelectItem> it = captureFields.iterator();
        while (it.hasNext()) {
            SelectItem s = it.next();
            if (s.getValue().equals(indexDefID)) {
                return s.getLabel();
            }
        }
        return null;
    }

    /**
     * Prepares a blank search field with an empty index definition and empty return field list,
     * tied to the current lookup, and opens the popup in add mode.
     */
    public void addSearchField(ActionEvent actionEvent) {
        currSearchField = new DBSearchFieldEntity();
        currSearchField.setIndexField(new IndexDefinitionEntity());
        // A non-null return field list is set at once, because the OK handler and
        // getSearchDBFieldsList use the list of the working copy.
        currSearchField.setReturnFields(new ArrayList<DBReturnFieldEntity>());
        currSearchField.setSearchEntity(currLookup);
        if (searchPopupID == null) {
            searchPopupID = AdminUtil.getPopupID(POPUP_ID_SEARCH);
        }
        isEdit = false;
        AdminUtil.showPopUp(searchPopupID);
    }

    /**
     * Records which table the pending delete targets, then shows the shared confirm popup; its
     * client ID is resolved again on each call.
     */
    private void showDeleteConfirm(int type) {
        deleteType = type;
        confirmDeletePopupID =
                AdminUtil.getPopupID("pConfirm");
        AdminUtil.showPopUp(confirmDeletePopupID);
    }

    /**
     * Runs when the delete is confirmed and removes the selected rows from whichever table
     * deleteType names; with no row selected it returns before closing the popup.
     */
    public void performDelete(ActionEvent actionEvent) {
        if (deleteType == DELETE_SEARCHFIELD) {
            RichTable searchFieldTable = getSearchFieldTable();
            Integer[] selectedIndexes = getSelectedIndexes(searchFieldTable);
            int total = selectedIndexes.length;
            if (total == 0) {
                return;
            }
            // Walks the selected indexes from last to first so that, with keys in ascending order,
            // removing one row does not shift the index of a row still to be removed; for keys 1
            // and 3, row 3 goes first, then row 1.
            for (int counter = total - 1; counter >= 0; counter--) {
                currSearchFields.remove(selectedIndexes[counter].intValue());
            }
            // Dropping the cached choice list makes the next getSearchFieldsList rebuild it and
            // reselect the first return tab.
            searchFieldsList = null;
            searchFieldTable.getSelectedRowKeys().clear();
            AdfFacesContext.getCurrentInstance().addPartialTarget(searchFieldTable);
            // Passes the list back to the lookup, which matters when initLookup replaced an empty
            // list with a new one.
            currLookup.setSearchFields(currSearchFields);
        } else if (deleteType == DELETE_RETURNFIELD) {
            RichTable returnFieldTable = getReturnFieldTable();
            Integer[] selectedIndexes = getSelectedIndexes(returnFieldTable);
            int total = selectedIndexes.length;
            if (total == 0) {
                return;
            }
            // Same last-to-first removal, applied to the return fields of the current return tab.
            for (int counter = total - 1; counter >= 0; counter--) {
                currSearchReturnTab.getReturnFields().remove(selectedIndexes[counter].intValue());
            }
            returnFieldTable.getSelectedRowKeys().clear();
            AdfFacesContext.getCurrentInstance().addPartialTarget(returnFieldTable);
        }
        AdminUtil.closePopUp(confirmDeletePopupID);
    }

    /**
     * Copies the table's selected row keys into an array in iteration order; an empty array means
     * nothing is selected.
     */
    private Integer[] getSelectedIndexes(RichTable table) {
        RowKeySet selected = table.getSelectedRowKeys();
        if (selected == null) {
            return new Integer[0];
        }
        int total = selected.getSize();
        if (total == 0) {
            return new Integer[0];
        }
        Integer[] selectedIndexes = new Integer[total];
        int i = 0;
        Iterator it = selected.iterator();
        while (it.hasNext()) {
            Integer rowIndex = (Integer)it.next();
            selectedIndexes[i] = rowIndex;
            i++;
        }
        Arrays.sort(selectedIndexes);
        return selectedIndexes;
    }

    public void cancelDeleteSearch(ActionEvent actionEvent) {
        AdminUtil.closePopUp(confirmDeletePopupID);
    }

    /**
     * Opens the search field popup on a copy of the first selected row, so that cancelling leaves
     * the row unchanged; the copy keeps the row's index field object, which addEditSearchFieldOK
     * uses to find the row again.
     */
    public void editSearchField(ActionEvent actionEvent) {
        RichTable searchFieldTable = getSearchFieldTable();
        int selectedRow = getSelectedRowIndex(searchFieldTable);
        isEdit = true;
        DBSearchFieldEntity temp = currSearchFields.get(selectedRow);
        // Return fields are not copied; the row's own list is kept and only cleared by
        // addEditSearchFieldOK when the schema or table changes.
        currSearchField = new DBSearchFieldEntity();
        currSearchField.setIndexField(temp.getIndexField());
        currSearchField.setDatabaseSchema(temp.getDatabaseSchema());
        currSearchField.setTable(temp.getTable());
        currSearchField.setDatabaseField(temp.getDatabaseField());
        currSearchField.setFieldType(temp.getFieldType());
        currSearchField.setExactMatch(temp.isExactMatch());
        currSearchField.setPrimarySortField(temp.getPrimarySortField());
        currSearchField.setPrimarySortOrder(temp.getPrimarySortOrder());
        currSearchField.setSecondarySortField(temp.getSecondarySortField());
        currSearchField.setSecondarySortOrder(temp.getSecondarySortOrder());
        if (searchPopupID == null) {
            searchPopupID = AdminUtil.getPopupID(POPUP_ID_SEARCH);
        }
        AdminUtil.showPopUp(searchPopupID);
    }

    /**
     * Returns the first key in the selection's iteration order, or -1 when nothing is selected.
     */
    private int getSelectedRowIndex(RichTable table) {
        RowKeySet selected = table.getSelectedRowKeys();
        if (selected.size() > 0) {
            Iterator it = selected.iterator();
            Integer rowIndex = (Integer)it.next();
            return rowIndex.intValue();
        }
        return -1;
    }

    /**
     * Validates the working search field, then appends it as a new row or copies its settings onto
     * the row with the same index field ID.
     */
    public void addEditSearchFieldOK(ActionEvent actionEvent) {
        String errorString = validateSearchField();
        if (errorString != null && !errorString.isEmpty()) {
            FacesContext.getCurrentInstance().addMessage(null,
                                                         new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                                          "", errorString));
            return;
        }
        // Matches on index field ID, so each capture field maps to at most one search field.
        Iterator<DBSearchFieldEntity> it = currSearchFields.iterator();
        DBSearchFieldEntity search = null;
        while (it.hasNext()) {
            DBSearchFieldEntity e = it.next();
            if (e.getIndexField().getIndexFieldID().equals(currSearchField.getIndexField().getIndexFieldID())) {
                search = e;
                break;
            }
        }
        if (search == null) {
            currSearchFields.add(currSearchField);
        } else {
            // Return fields name columns of the old table, so they are dropped when the schema or
            // table differs; an unchanged table keeps them.
            if (!search.getDatabaseSchema().equals(currSearchField.getDatabaseSchema()) ||
                !search.getTable().equals(currSearchField.getTable())) {
                // clear the selected return fields
                search.getReturnFields().clear();
            }
            search.setDatabaseSchema(currSearchField.getDatabaseSchema());
            search.setTable(currSearchField.getTable());
            search.setDatabaseField(currSearchField.getDatabaseField());
            search.setFieldType(currSearchField.getFieldType());
            search.setExactMatch(currSearchField.isExactMatch());
            search.setPrimarySortField(currSearchField.getPrimarySortField());
            search.setPrimarySortOrder(currSearchField.getPrimarySortOrder());
            search.setSecondarySortField(currSearchField.getSecondarySortField());
            search.setSecondarySortOrder(currSearchField.getSecondarySortOrder());
        }
        // Forces the search field choice list to rebuild with the changed entries.
        searchFieldsList = null;
        AdminUtil.closePopUp(searchPopupID);
        currLookup.setSearchFields(currSearchFields);
    }

    /**
     * Counts the selected rows of the search field table, or 0 when the table or its selection
     * cannot be resolved.
     */
    public int getSelectSearchFieldsCount() {
        RichTable searchFieldTable = getSearchFieldTable();
        if (searchFieldTable != null && searchFieldTable.getSelectedRowKeys() != null) {
            return searchFieldTable.getSelectedRowKeys().size();
        } else {
            return 0;
        }
    }

    /**
     * Checks capture field, schema, table and column in that order and returns the message for the
     * first one that is empty, or null when all are set.
     */
    private String validateSearchField() {
        String errorEdit = "";
        if (currSearchField.getIndexField().getIndexFieldID() == null ||
            currSearchField.getIndexField().getIndexFieldID().isEmpty()) {
            errorEdit = adminUtil.getMsgBundle().getString("MSG_DB_CAPTUREFIELDMISSING");
            return errorEdit;
        }
        if (currSearchField.getDatabaseSchema() == null || currSearchField.getDatabaseSchema().isEmpty()) {
            errorEdit = adminUtil.getMsgBundle().getString("MSG_DB_SCHEMAMISSING");
            return errorEdit;
        }
        if (currSearchField.getTable() == null || currSearchField.getTable().isEmpty()) {
            errorEdit = adminUtil.getMsgBundle().getString("MSG_DB_TABLEMISSING");
            return errorEdit;
        }
        if (currSearchField.getDatabaseField() == null || currSearchField.getDatabaseField().isEmpty()) {
            errorEdit = adminUtil.getMsgBundle().getString("MSG_DB_NODBFIELD");
            return errorEdit;
        }
        if (!errorEdit.isEmpty()) {
            return errorEdit;
        }
        return null;

    }


    public void setCurrSearchField(DBSearchFieldEntity currSearchField) {
        this.currSearchField = currSearchField;
    }

    public DBSearchFieldEntity getCurrSearchField() {
        return currSearchField;
    }

    public void setCaptureFields(List<SelectItem> captureFields) {
        this.captureFields = captureFields;
    }

    /**
     * Capture field choices are loaded on first read and cached for the life of the bean.
     */
    public List<SelectItem> getCaptureFields() {
        if (captureFields == null) {
            initIndexDefs();
        }
        return captureFields;
    }

    /**
     * Loads all index definitions through the page's "loadIndexDefinitionsIter" binding into
     * choices whose value is the index field ID and whose label is the field name.
     */
    private void initIndexDefs() {
        captureFields = new ArrayList<SelectItem>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding listIter =
            bindingContainer.findIteratorBinding("loadIndexDefinitionsIter");
        // A range size of -1 asks the ADF iterator for all rows in one range, so the loop below
        // sees every definition and not just the first page.
        listIter.setRangeSize(-1);
        listIter.executeQuery();
        if (listIter.getAllRowsInRange() != null) {
            int size = listIter.getAllRowsInRange().length;
            for (int i = 0; i < size; i++) {
                DCDataRow datRow = (DCDataRow)listIter.getRowAtRangeIndex(i);
                IndexDefinitionEntity ide =
                    (IndexDefinitionEntity)datRow.getDataProvider();
                SelectItem item =
                    new SelectItem(ide.getIndexFieldID(), ide.getFieldName());
                captureFields.add(item);
            }
        }
    }


    public void setSchemaList(List<SelectItem> schemaList) {
        this.schemaList = schemaList;
    }

    /**
     * Opens a JDBC connection by JNDI name; a failure is logged and rethrown, and the callers'
     * catch blocks turn it into a page message.
     */
    private Connection connectDB(String jndiName) throws Exception {
        Connection conn = null;
        try {
            conn = DBUtil.getJDBCConnection(jndiName);
            return conn;
        } catch (Exception ex) {
            AdminUtil.getLogger().log(Level.SEVERE,
                                      AdminUtil.getLogResources().getString("ERROR_CONN_DB"),
                                      ex);
            throw ex;
        }
    }

    /**
     * Closes a connection if one was opened; close errors are logged and swallowed so the finally
     * blocks that call this do not replace an earlier error.
     */
    private void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            AdminUtil.getLogger().log(Level.SEVERE,
                                      AdminUtil.getLogResources().getString("ERROR_CLOSE_CONN"),
                                      ex);
            ex.printStackTrace();
        }
    }

    /**
     * Builds the schema choices once, with the none item first, and caches them. A failed load
     * leaves the list holding only the items read so far, and it is not retried while the cached
     * list is kept.
     */
    public List<SelectItem> getSchemaList() {
        if (schemaList == null) {
            schemaList = new ArrayList<SelectItem>();
            Connection conn = null;
            schemaList.add(adminUtil.getNoneItem());
            try {
                // Each load opens its own connection, which the finally block releases whether or
                // not the query succeeded.
                conn = connectDB(currLookup.getConnectionJNDI());
                List<String> schemas = DBUtil.loadSchemas(conn);
                Iterator<String> it = schemas.iterator();
                while (it.hasNext()) {
                    String schema = it.next();
                    SelectItem i = new SelectItem(schema, schema);
                    schemaList.add(i);
                }
            } catch (Exception ex) {
                FacesMessage message =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                     adminUtil.getMsgBundle().getString("MSG_DB_ERROR"),
                                     adminUtil.getMsgBundle().getString("MSG_DB_FAILEDLOADSCHEMA") +
                                     "\n" + ex.getMessage());
                FacesContext fc = FacesContext.getCurrentInstance();
                fc.addMessage(null, message);
            } finally {
                closeConnection(conn);
            }
        }
        return schemaList;
    }

    public void setTableList(List<SelectItem> tableList) {
        this.tableList = tableList;
    }

    /**
     * Resolves the search field table through its backing-bean-scope EL expression.
     */
    public RichTable getSearchFieldTable() {
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.lookupSearchBackingBean.searchFieldTable}");
    }

    /**
     * Rebuilt on every read, unlike the schema list, so it follows the schema currently chosen in
     * the working search field.
     */
    public List<SelectItem> getTableList() {
        tableList = new ArrayList<SelectItem>();
        Connection conn = null;
        tableList.add(adminUtil.getNoneItem());
        // With no schema chosen, only the none item is returned and no connection is opened.
        if (currSearchField.getDatabaseSchema() != null &&
            !currSearchField.getDatabaseSchema().isEmpty()) {
            try {
                conn = connectDB(currLookup.getConnectionJNDI());
                List<String> tables =
                    DBUtil.loadSchemaTables(conn, currSearchField.getDatabaseSchema(),
                                            true);
                Iterator<String> it = tables.iterator();
                while (it.hasNext()) {
                    String table = it.next();
                    SelectItem i = new SelectItem(table, table);
                    tableList.add(i);
                }
            } catch (Exception ex) {
                FacesMessage message =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                     adminUtil.getMsgBundle().getString("MSG_DB_ERROR"),
                                     adminUtil.getMsgBundle().getString("MSG_DB_FAILEDLOADTABLE") +
                                     "\n" + ex.getMessage());
                FacesContext fc = FacesContext.getCurrentInstance();
                fc.addMessage(null, message);
            } finally {
                closeConnection(conn);
            }
            return tableList;
        }
        return tableList;
    }

    /**
     * Column choices for the search field popup, in "name\ttype" form to match
     * getCurrSearchDBFieldName.
     */
    public List<SelectItem> getSearchDBFieldsList() {
        List<SelectItem> searchDBFieldsList = new ArrayList<SelectItem>();
        searchDBFieldsList.add(adminUtil.getNoneItem());
        // With no table chosen, the working copy's return fields are emptied as well, since they
        // cannot refer to any table's columns.
        if (currSearchField.getTable() == null) {
            // reset the return fields table
            if (currSearchField.getReturnFields() == null) {
                currSearchField.setReturnFields(new ArrayList<DBReturnFieldEntity>());
            } else {
                currSearchField.getReturnFields().clear();
            }
            return searchDBFieldsList;
        }
        searchDBFieldsList =
                loadDBFields(currSearchField.getDatabaseSchema(), currSearchField.getTable(), true);
        return searchDBFieldsList;
    }

    /**
     * Reads the table's columns through DBUtil.loadTableFields and turns each one into a choice,
     * always headed by the none item. A load failure adds an error message and returns whatever
     * was built so far.
     */
    private List<SelectItem> loadDBFields(String schema, String table, boolean withType) {
        List<SelectItem> fieldLists = new ArrayList<SelectItem>();
        fieldLists.add(adminUtil.getNoneItem());
        Connection conn = null;
        try {
            conn = connectDB(currLookup.getConnectionJNDI());
            List<String> fields = DBUtil.loadTableFields(conn, schema, table);
            Iterator<String> it = fields.iterator();
            while (it.hasNext()) {
                String field = it.next();
                // Each column string is expected as name, type name and type code joined by tabs;
                // entries with fewer than three parts are skipped.
                String splitted[] = field.split("\t");
                if (splitted.length >= 3) {
                    String fieldName = splitted[0];
                    String fieldTypeName = splitted[1];
                    String fieldType = splitted[2];
                    SelectItem i = null;
                    // With withType the value carries the type code, "NAME\t12", while the label
                    // shows the type name; without it the value is just the name.
                    if (withType) {
                        i =
                                new SelectItem(fieldName + "\t" + fieldType, fieldName + "\t" + fieldTypeName);
                    } else {
                        i =
                                new SelectItem(fieldName, fieldName + "\t" + fieldTypeName);
                    }
                    fieldLists.add(i);
                }
            }
        } catch (Exception ex) {
            FacesMessage message =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getMsgBundle().getString("MSG_DB_ERROR"),
                                 adminUtil.getMsgBundle().getString("MSG_DB_FAILEDLOADFIELDS") +
                                 "\n" + ex.getMessage());
            FacesContext fc = FacesContext.getCurrentInstance();
            fc.addMessage(null, message);
        } finally {
            closeConnection(conn);

        }
        return fieldLists;
    }

    public void setCurrLookup(DBSearchEntity currLookup) {
        this.currLookup = currLookup;
    }

    public DBSearchEntity getCurrLookup() {
        return currLookup;
    }

    public void setLookupManager(LookupManager lookupManager) {
        this.lookupManager = lookupManager;
    }

    public LookupManager getLookupManager() {
        return lookupManager;
    }

    public void setSelectSearchFieldsCount(Integer selectSearchFieldsCount) {
        this.selectSearchFieldsCount = selectSearchFieldsCount;
    }

    /**
     * JSF validator for the capture field choice in the search field popup: a case-insensitive
     * match against an existing search field's index field ID marks the component invalid and adds
     * a message for it.
     */
    public void ValidateCapture(FacesContext facesContext,
                                UIComponent uIComponent, Object object) {
        boolean duplicate = false;
        Iterator<DBSearchFieldEntity> it = currSearchFields.iterator();
        while (it.hasNext()) {
            DBSearchFieldEntity dbse = it.next();
            if (dbse.getIndexField().getIndexFieldID().equalsIgnoreCase(object.toString())) {
                duplicate = true;
                break;
            }
        }
        if (duplicate) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getMsgBundle().getString("MSG_CAPTUREFIELDMAPPED_TITLE"),
                                 adminUtil.getMsgBundle().getString("MSG_CAPTUREFIELDMAPPED"));
            // The message is tied to the component's client ID so it shows beside the choice and
            // not as a page-level message.
            facesContext.addMessage(uIComponent.getClientId(facesContext),
                                    errMsg);
            ((RichSelectOneChoice)uIComponent).setValid(false);
        }
    }

    /**
     * Same duplicate check for the return field popup, against the other return fields of the
     * current return tab.
     */
    public void ValidateCaptureReturn(FacesContext facesContext,
                                      UIComponent uIComponent, Object object) {
        boolean duplicate = false;
        Iterator<DBReturnFieldEntity> it =
            currSearchReturnTab.getReturnFields().iterator();
        while (it.hasNext()) {
            DBReturnFieldEntity e = it.next();
            if (e != editedReturn && e.getDbReturnIndexDefID().equalsIgnoreCase(object.toString())) {
                duplicate = true;
                break;
            }
        }
        if (duplicate) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getMsgBundle().getString("MSG_CAPTUREFIELDMAPPED_TITLE"),
                                 adminUtil.getMsgBundle().getString("MSG_CAPTUREFIELDMAPPED"));
            facesContext.addMessage(uIComponent.getClientId(facesContext),
                                    errMsg);
            ((RichSelectOneChoice)uIComponent).setValid(false);
        }
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public boolean isIsEdit() {
        return isEdit;
    }

    /**
     * Only opens the confirm popup; the rows are removed by performDelete once the user confirms.
     */
    public void deleteSearchFieldsClicked(ActionEvent actionEvent) {
        showDeleteConfirm(DELETE_SEARCHFIELD);
    }

    public void deleteReturnFieldsClicked(ActionEvent actionEvent) {
        showDeleteConfirm(DELETE_RETURNFIELD);
    }
}
