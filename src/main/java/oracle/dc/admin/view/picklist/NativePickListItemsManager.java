/*
 * Backs an admin page that edits the items of one choice list: it keeps a working list of item
 * wrappers, shows it as a sortable table, and supports adding, editing, deleting, reordering,
 * sorting, exporting and importing items. The caller seeds the list with clonePickListItems and
 * setCurrentPickList, the UI actions change it in memory, and getPickListItems hands the entities
 * back in their current order. Imports go through three calls in order: importPickList opens the
 * popup, setUploadedFile captures the stream, and processImport parses it line by line. Table,
 * button and input components are looked up by EL expression on each use rather than held in
 * fields.
 */
package oracle.dc.admin.view.picklist;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.http.HttpServletResponse;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.nav.RichButton;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.util.DateUtil;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;
import org.apache.myfaces.trinidad.model.UploadedFile;

public class NativePickListItemsManager implements Serializable {

    private static final long serialVersionUID = 1L;
        
    private static final String POPUP_ID_CHOICELIST_DATATYPE_SWITCH = "pDataTypeSwitch";
    
    /**
     * Working list that every table, move, sort, import and edit action reads and replaces; its
     * order is the order getPickListItems returns.
     */
    private List<PicklistItemType> pickListItems;
    private PickListEntity currentPickList;
    /**
     * Wrapper bound to the edit popup; editDialogClosed and itemValueValidator read it, with
     * newItem choosing between add and update.
     */
    private PicklistItemType editPickList;
    /**
     * The upload fields are transient, so a serialized session keeps no pending import stream;
     * processImport then finds no stream to read.
     */
    private transient UploadedFile uploadedFile;
    private transient InputStream inputStream;
    private transient long fileLength;
    private boolean newItem;
    private boolean check4Duplicate;
    private int selectedItems;
    private String editItemPopupID = null;
    private String importPopupID = null;
    private String importStatus;
    private AdminHelp adminHelp;
    private AdminUtil adminUtil = new AdminUtil();

    public NativePickListItemsManager() {
        super();
        adminHelp = new AdminHelp();
    }

    /**
     * A new SortableModel wraps the current list on every call, so the table always reflects a
     * list that sorting or moving has replaced.
     */
    public CollectionModel getPickListItemsTableModel() {
        return new SortableModel(pickListItems);
    }
    
    /**
     * Replaces any existing working list, wrapping each entity with the same list type so values
     * are read and written in that type.
     */
    public void clonePickListItems(List<PickListItemEntity> source, int listType) {
        int size = source.size();
        pickListItems = new ArrayList<PicklistItemType>();
        for (int i = 0; i < size; i++) {
            PickListItemEntity e = source.get(i);
            PicklistItemType newItem = new PicklistItemType(e, listType);
            pickListItems.add(newItem);
        }    
    }
    
    /**
     * The wrapper starts empty with the current list's type, and newItem=true makes
     * editDialogClosed append a new entity instead of updating the selected row.
     */
    public void addPickListItemClicked(ActionEvent actionEvent) {
        // popup edit
        this.editPickList = new PicklistItemType(getCurrentPickList().getListType());
        this.newItem = true;
        this.editItemPopupID = AdminUtil.getPopupID("pEditItem");   
        AdminUtil.showPopUp(this.editItemPopupID);
    }
    
    public RichTable getPickListItemsTable() {
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.picklistItemsBackingBean.pickListItemsTable}");
    }
    
    public RichButton getProcessCommandButton() {
       return (RichButton)AdminUtil.resolveExpression("#{backingBeanScope.picklistItemsBackingBean.processButton}");
    }

    /**
     * Clears the table's selection so row keys from before the submit are not applied to the new
     * list order; always returns true.
     */
    public boolean PickListSubmitted() {
        RichTable pickListItemsTable = getPickListItemsTable();
        pickListItemsTable.getSelectedRowKeys().clear(); 
        return true;
    }
    
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
        
    public InputStream getInputStream() {
        return inputStream;
    }
    
    public void setCurrentPickList(PickListEntity currentPickList) {
        this.currentPickList = currentPickList;
    }
    
    public PickListEntity getCurrentPickList() {
        return currentPickList;
    }
    
    /**
     * Unwraps each item's entity in list order, so reordering, sorting, imports and deletes show
     * up in the result.
     */
    public List<PickListItemEntity> getPickListItems() {
        List<PickListItemEntity> list = new ArrayList<PickListItemEntity>();
        Iterator<PicklistItemType> it = pickListItems.iterator();
        while (it.hasNext()) {
            PicklistItemType item = it.next();
            list.add(item.getItemEntity());
        }
        
        return list;
    }
        
    public RichSelectOneChoice getDataTypeCombo() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.picklistItemsBackingBean.dataTypeCombo}");
    }
    
    /**
     * Sorts a copy with comparator mode 0 and rebuilds a fresh ArrayList, because the
     * Arrays.asList view is fixed-size and later add and remove calls would fail on it.
     */
    public void sortAsc(ActionEvent actionEvent) {
        PicklistItemType[] itemArray = pickListItems.toArray(new PicklistItemType[0]);
        Arrays.sort(itemArray, new PickListItemComparator(0));
        List<PicklistItemType> tempList = Arrays.asList(itemArray);
        Iterator<PicklistItemType> it = tempList.iterator();
        pickListItems = new ArrayList<PicklistItemType>();
        while(it.hasNext()){
            PicklistItemType e = it.next();
            pickListItems.add(e);
        }  
    } 

    /**
     * Same as sortAsc but with comparator mode 1.
     */
    public void sortDesc(ActionEvent actionEvent) {
        PicklistItemType[] itemArray = pickListItems.toArray(new PicklistItemType[0]);
        Arrays.sort(itemArray, new PickListItemComparator(1));
        List<PicklistItemType> tempList = Arrays.asList(itemArray);
        Iterator<PicklistItemType> it = tempList.iterator();
        pickListItems = new ArrayList<PicklistItemType>();
        while(it.hasNext()){
            PicklistItemType e = it.next();
            pickListItems.add(e);
        }
    } 

    /**
     * Moves each selected row up one place, expecting the keys in ascending row order. The i-th
     * selected row can move only if rowIndex > i; otherwise rows 0..i are all selected and packed
     * at the top. Example: selection {0,1,3} leaves 0 and 1 in place and moves 3 to 2, so the new
     * selection is {0,1,2}.
     */
    public void moveItemsUp(ActionEvent actionEvent) {
        RichTable pickListItemsTable = getPickListItemsTable();
        RowKeySet selected = pickListItemsTable.getSelectedRowKeys();
        if (selected == null) return;
        int total = selected.getSize();
        if (total == 0) return;
        Integer[] newPos = new Integer[total];
        Iterator it = selected.iterator();
        int i = 0;
        while(it.hasNext()){
            int rowIndex = (Integer)it.next();
            if (rowIndex > i) {
                PicklistItemType e = pickListItems.remove(rowIndex);  
                pickListItems.add(rowIndex - 1, e);
                newPos[i] = new Integer(rowIndex - 1);
            } else {
                newPos[i] = new Integer(rowIndex);
            }
            i++;
        }
        // The selection is rebuilt from newPos so the moved rows stay highlighted at their new
        // indices.
        pickListItemsTable.getSelectedRowKeys().clear(); 
        for (int j = 0; j < newPos.length; j++) {
            pickListItemsTable.getSelectedRowKeys().add(newPos[j]);
        }
    } 

    /**
     * Moves selected rows down one place, handling the bottom-most row first so a move never
     * pushes into a row that has not yet been handled.
     */
    public void moveItemsDown(ActionEvent actionEvent) {
        RichTable pickListItemsTable = getPickListItemsTable();
        RowKeySet selected = pickListItemsTable.getSelectedRowKeys();
        if (selected == null) return;
        int total = selected.getSize();
        if (total == 0) return;
        Integer[] newPos = new Integer[total];
        int[] backwardPos = new int[total];
        int rowTotal = pickListItems.size();
        Iterator it = selected.iterator();
        
        int i = 0;
                        
        while(it.hasNext()){
            int rowIndex = (Integer)it.next();
            // Reverses the iteration order so backwardPos[0] is the last key returned.
            backwardPos[total - 1 - i] = rowIndex;
            i++;
        }
        
        for (int j = 0; j < total; j++) {
            int rowIndex = backwardPos[j];
            // The j-th row from the bottom can move only if it is below rowTotal - j - 1;
            // otherwise it and all rows beneath it are selected. Example: 5 rows, selection {2,4}:
            // 4 is not below 4 and stays, 2 is below 3 and moves to 3, giving {4,3}.
            if (rowIndex < rowTotal - j - 1) {
                PicklistItemType e = pickListItems.remove(rowIndex);  
                pickListItems.add(rowIndex + 1, e);
                newPos[j] = new Integer(rowIndex + 1);
            } else {
                newPos[j] = new Integer(rowIndex);
            }
        }
        pickListItemsTable.getSelectedRowKeys().clear(); 
        for (int j = 0; j < newPos.length; j++) {
            pickListItemsTable.getSelectedRowKeys().add(newPos[j]);
        }
    } 
    
    /**
     * Streams the items straight to the HTTP response as a UTF-8 text download, one item per
     * CRLF-terminated line: the item value alone, or value, tab, display value. processImport
     * reads this same format back.
     */
    public void exportPickListItems(FacesContext facesContext, OutputStream outputStream) {
        
        // use the http response object directly
        FacesContext fc = FacesContext.getCurrentInstance();
        HttpServletResponse sr = (HttpServletResponse) fc.getExternalContext().getResponse();
        
        // setup the generator to be ready to output a file
        sr.setContentType( "application/x-download; charset = UTF-8" );
        // The attachment disposition makes the browser save the body as export.txt instead of
        // showing it.
        sr.setHeader( "Content-Disposition", "attachment; filename=\"export.txt\"" );
        
        try {
            // grab the output stream from the response
            OutputStream out = sr.getOutputStream();
            
            // now loop through all the items
            Iterator<PicklistItemType> it = pickListItems.iterator();
            while (it.hasNext()) {
                PicklistItemType e = it.next();
                String output = null;
                if (e.getItemEntity().getDisplayValue() == null || 
                    e.getItemEntity().getDisplayValue().isEmpty()) {
                    output = e.getItemEntity().getItemValue() + "\r\n";
                } else {
                    output = e.getItemEntity().getItemValue() +  "\t" + e.getItemEntity().getDisplayValue() + "\r\n";
                }
                out.write(output.getBytes("UTF-8"));
            }
            
            // flush and close the stream now
            out.flush();
           out.close();
            // and ensure the doc is sent 
            fc.responseComplete();
        }
        catch ( Exception e ) {
            //Log
            AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_EXPORT_PICKLIST"), e);
            // Failures are logged and reported on the passed-in context as a global message,
            // because the response may already be partly written.
            facesContext.addMessage(null,
                    new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_PL_EXPORTFAILED"), 
                                     e.getMessage()));
        }
    }
    
    /**
     * Resets the upload and status text and turns the duplicate check back on each time the import
     * popup opens, so an earlier import's choices do not carry over.
     */
    public void importPickList(ActionEvent actionEvent) {
        uploadedFile = null;
        this.importStatus = "";
        this.check4Duplicate = true;
        this.importPopupID = AdminUtil.getPopupID("pImport");
        AdminUtil.showPopUp(this.importPopupID);
    }
    
    /**
     * Captures the upload's stream and length at bind time for processImport; if getInputStream
     * throws, the previous stream and length stay as they were.
     */
    public void setUploadedFile(UploadedFile uploadedFile) {
        this.uploadedFile = uploadedFile;
        try {
            inputStream = uploadedFile.getInputStream();
            this.fileLength = uploadedFile.getLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.importStatus = "";
    }
    
    public UploadedFile getUploadedFile() {
        return uploadedFile;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getFileLength() {
        return fileLength;
    }
    
    /**
     * Parses one import line into a new item, or appends a reason plus the line and a BR tag to
     * importStatus and skips it. Only a tab after the first character splits value from display
     * value: "A\tApple" gives value A and display Apple, while a line starting with a tab is kept
     * whole as the value.
     */
    private void addPickListItem(String line)
    {
        String itemValueInput = null;
        String displayValueInput = null;
        
        int delimiterIndex = line.indexOf("\t");
        
        if (delimiterIndex > 0)
        {
            itemValueInput = line.substring(0, delimiterIndex);
            displayValueInput = line.substring(delimiterIndex + 1);
        } else itemValueInput = line;
        
        // The raw text is converted to the current list's data type; null means the text does not
        // parse, so the line is rejected as invalid.
        Object input = getItemTypeValue(itemValueInput, currentPickList.getListType());  
        if (input == null) {
            this.importStatus = this.importStatus.concat(adminUtil.getMsgBundle().getString("MSG_PL_INVALIDVALUE") + " " + line + " <BR>");    
            return;
        }
        
        // Duplicates are matched on the raw text, case-insensitively, against the working list,
        // which includes lines already added by this same import.
        if (check4Duplicate && isItemDuplicate(itemValueInput)) {
            this.importStatus = this.importStatus.concat(this.adminUtil.getMsgBundle().getString("MSG_PL_ITEMEXISTS") + " " + line + " <BR>");    
            return;
        }

        PickListItemEntity e = new PickListItemEntity();
        e.setPickListID(currentPickList.getId());
        e.setParentPickList(currentPickList);                                   
        PicklistItemType pl = new PicklistItemType(e, currentPickList.getListType());        
        pl.setItemValue(input);
        // Length is checked on the entity's stored string after conversion, so a value over 255
        // characters is rejected after the item is built but before it is added.
        if (pl.getItemEntity().getItemValue().length() > 255) {
            this.importStatus = this.importStatus.concat(this.adminUtil.getMsgBundle().getString("MSG_PL_ITEMVALUETOOLONG") + " " + line + " <BR>");    
            return;
        }
                    
        if (displayValueInput != null) {
            pl.setDisplayValue(displayValueInput);  
            if (pl.getItemEntity().getDisplayValue().length() > 255) {
                this.importStatus = this.importStatus.concat(this.adminUtil.getMsgBundle().getString("MSG_PL_DISPLAYVALUETOOLONG") + " " + line + " <BR>");    
                return;
            }
        }
        pickListItems.add(pl);         
    }
    
    /**
     * Converts text to the value for a list type: 1 is a locale integer returned as Long, 2 a
     * locale number returned as Double, 3 a Date, and any other type returns the text unchanged.
     */
    private Object getItemTypeValue(String input, int listType) {
        
        PreferenceManager pm = PreferenceManager.getSessionBean();
        Locale inLocale = pm.getLocale();        
        if (listType == 1) {
            NumberFormat intFormat = NumberFormat.getIntegerInstance(inLocale);
            ParsePosition pp = new ParsePosition(0);
            Number intValue = intFormat.parse(input, pp);
            // The parse must consume the whole string, otherwise the result is null. Example:
            // "12abc" stops at index 2, which is not 5, so it is rejected rather than read as 12.
            if (intValue != null && pp.getIndex() == input.length()) {
                return new Long(intValue.longValue());
            } else return null;        
        } else if (listType == 2) {                  
            NumberFormat format = NumberFormat.getNumberInstance(inLocale);
            ParsePosition pp = new ParsePosition(0);
            Number floatValue = format.parse(input, pp);
            if (floatValue != null && pp.getIndex() == input.length()) {
                return new Double(floatValue.doubleValue());
            } else return null; 
        } else if (listType == 3) {
            Date date = null; 
            //Import file can have either UTC format or locale format. If file has UTC format, parsing it should be attempted first, then LocaleFormat
            if (DateUtil.isUTCString(input)) {
                // If the text looks like UTC but fails to parse, the exception is swallowed and
                // null is returned, which callers treat as an invalid value.
                try {
                    date = DateUtil.dateFromUTCString(input);
                } catch (Exception ex) {}
            } else {
                date = AdminUtil.parseDateFromString(input);
            }
            return date;
        }
        return input;    
    }

    /**
     * Case-insensitive match against the stored item strings, so "Red" and "RED" count as the same
     * item.
     */
    private boolean isItemDuplicate(String item) {
        Iterator<PicklistItemType> it = pickListItems.iterator();
        while (it.hasNext()) {
            PicklistItemType e = it.next();
            if (e.getItemEntity().getItemValue().equalsIgnoreCase(item)) {
                return true;
            }
        }
            
        return false;
    }

    /**
     * Treats a line as text when a UTF-8 encoder can encode it.
     */
    private boolean isText(String value) {
        CharsetEncoder encoder = Charset.forName("UTF8").newEncoder();
        if (encoder.canEncode(value)) {
                System.out.println(value);
                return true;
        }
        return false;
    }
    
    /**
     * Reads the uploaded stream as UTF-8 lines, adding at most 10000 items. Only the first line is
     * tested with isText: if it fails, reading stops and the "not text" status is set, and if it
     * passes, every later line goes to addPickListItem unchecked.
     */
    public void processImport(ActionEvent actionEvent) {
        this.importStatus = ""; 
        int itemCount = 0;
        boolean isTextFile = false;
        try  {
            InputStream is = inputStream;
            DataInputStream din = new DataInputStream(is);
            BufferedReader d = new BufferedReader(new InputStreamReader(din, "UTF-8"));
            StringBuffer newFile = new StringBuffer();
            String line = null;
            try {
                line = d.readLine();
                while ((line != null) && (itemCount < 10000)) {
                    if (isTextFile) {
                        addPickListItem(line);
                        itemCount++;
                        line = d.readLine();
                    }
                    else if (isText(line)){
                        isTextFile = true;
                        addPickListItem(line);
                        itemCount++;
                        line = d.readLine();
                    } else break;
                }
                if (isTextFile) {
                    this.importStatus = this.importStatus.concat(this.adminUtil.getMsgBundle().getString("MSG_PL_IMPORTCOMPLETED") + "<BR>");
                }
                else this.importStatus = this.importStatus.concat(this.adminUtil.getMsgBundle().getString("MSG_PL_NOTTEXT") + "<BR>");
            } catch (Exception ex) {
                String error;
                // A zero file length gives the empty-file message instead of the exception text; a
                // null localized message becomes an empty string.
                if(this.fileLength == 0) { 
                    error = this.adminUtil.getMsgBundle().getString("MSG_PL_EMPTYIMPORTFILE");
                } else 
                    error = (ex.getLocalizedMessage() == null) ? "" : ex.getLocalizedMessage();
                    
                this.importStatus = this.importStatus.concat(this.adminUtil.getMsgBundle().getString("MSG_PL_FAILEDREADLINE") + " " + error + "<BR>");    
                AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_READ_IMPORTFILE"), ex);
            } finally {
                // Closing is always attempted, and a close failure is appended to the status
                // rather than replacing it.
                try {
                    is.close();
                } catch (Exception ex) 
                {
                    this.importStatus = this.importStatus.concat(this.adminUtil.getMsgBundle().getString("MSG_PL_FAILEDCLOSEFILE") + " " + ex.getMessage());
                    AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CLOSE_IMPORTFILE"), ex);
                }
            }
        } catch (Exception ex) {
            // Errors from building the readers replace importStatus entirely instead of appending
            // to it.
            String error = ex.getLocalizedMessage(); 
            this.importStatus = error;
            AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_OPEN_IMPORTFILE"), ex);
        } finally {
            // The stream is always dropped and the process button disabled and redrawn by partial
            // refresh, so each upload is processed at most once and a new upload is needed to
            // import again.
            this.inputStream = null;
            RichButton processButton = getProcessCommandButton();
            processButton.setDisabled(true);
            AdfFacesContext.getCurrentInstance().addPartialTarget(processButton);
        }
    }
    
    public void setImportStatus(String importStatus) {
        this.importStatus = importStatus;
    }

    public String getImportStatus() {
        return importStatus;
    }
    
    public void setCheck4Duplicate(boolean check4Duplicate) {
        this.check4Duplicate = check4Duplicate;
    }

    public boolean isCheck4Duplicate() {
        return check4Duplicate;
    }
    
    /**
     * Fills the edit popup from the first selected row's entity and type; newItem=false makes
     * editDialogClosed and itemValueValidator work on that row.
     */
    public void editPickListItemClicked(ActionEvent actionEvent) {
        int selectedRow = getSelectedRowIndex();
        PicklistItemType selected = pickListItems.get(selectedRow);
        this.editPickList = new PicklistItemType(selected.getItemEntity(), selected.getListType());
        this.newItem = false;
        this.editItemPopupID = AdminUtil.getPopupID("pEditItem");   
        AdminUtil.showPopUp(this.editItemPopupID);
    }
    
    /**
     * Returns the first key from the table's selection, or -1 when nothing is selected; callers
     * index pickListItems with it directly, so they must run with a selection.
     */
    private int getSelectedRowIndex() {
        RichTable pickListItemsTable = getPickListItemsTable();
        RowKeySet selected = pickListItemsTable.getSelectedRowKeys(); 
        if (selected.size() > 0) {
            Iterator it = selected.iterator();
            return (Integer)it.next();          
        }
        return -1; 
    }
    
    public void setSelectedItems(int selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * Computed from the live table selection each call, not from the selectedItems field; returns
     * 0 when the table or its selection cannot be resolved.
     */
    public int getSelectedItems() {
        RichTable pickListItemsTable = getPickListItemsTable();
        if (pickListItemsTable != null && pickListItemsTable.getSelectedRowKeys() != null) {
            return pickListItemsTable.getSelectedRowKeys().size();
        } else return 0;
    } 
    
    public void closeImportPopup(ActionEvent actionEvent) {
        AdminUtil.closePopUp(this.importPopupID);       
    }
    
    /**
     * Only the OK outcome deletes. Indexes are removed from the last collected to the first, so
     * with ascending keys each removal leaves the lower indexes still to be removed in place.
     * Example: {1,3} removes 3, then 1.
     */
    public void deletePickListItems(DialogEvent dialogEvent) {
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome == DialogEvent.Outcome.ok)
        { 
            RichTable pickListItemsTable = getPickListItemsTable();
            RowKeySet selected = pickListItemsTable.getSelectedRowKeys(); 
            if (selected == null) return;
            int total = selected.getSize();
            if (total == 0) return;
            
            int[] selectedIndexes = new int[total];
            
            int i = 0;
            Iterator it = selected.iterator();
            while (it.hasNext()) {
                Integer rowIndex = (Integer)it.next();
                selectedIndexes[i] = rowIndex;
                i++;
            }
            Arrays.sort(selectedIndexes);
           
             // int indexes make List.remove remove by position rather than by matching an object.
             for (int counter = total - 1; counter >= 0; counter--) {
                pickListItems.remove(selectedIndexes[counter]);
            }   
            pickListItemsTable.getSelectedRowKeys().clear();
        }

    }
    
    /**
     * On OK with a non-empty item value, either appends a new entity built from the popup's string
     * value and display value, or clears the selected row's wrapper and copies the typed value and
     * display value into it; the selection must still be the row that was opened.
     */
    public void editDialogClosed(DialogEvent dialogEvent) {
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome == DialogEvent.Outcome.ok)
        { 
            if (this.editPickList.getItemEntity().getItemValue() == null || 
                this.editPickList.getItemEntity().getItemValue().isEmpty()) return;
            
            if (newItem) {
                PickListItemEntity e = new PickListItemEntity();
                e.setPickListID(currentPickList.getId());
                e.setParentPickList(currentPickList);
                e.setItemValue(this.editPickList.getStringValue());
                e.setDisplayValue(this.editPickList.getDisplayValue());
                PicklistItemType pl = new PicklistItemType(e, currentPickList.getListType());
                pickListItems.add(pl); 
            } else {
                int selectedRow = getSelectedRowIndex();
                PicklistItemType pl = pickListItems.get(selectedRow);
                pl.clear();
                pl.setItemValue(this.editPickList.getItemValue());
                pl.setDisplayValue(this.editPickList.getDisplayValue());
            }            
        }
    }
    
    /**
     * Converts the entered value to its stored string and marks the input invalid with a duplicate
     * message on that component. When editing, a value equal to the row's current value ignoring
     * case is accepted, so saving an unchanged item does not count as a duplicate of itself.
     */
    public void itemValueValidator(FacesContext facesContext, UIComponent uIComponent, Object object) {
       String value = this.editPickList.convertItemValueToString(object);
       if (value != null) {
           if (!value.isEmpty()) {
               //modify the current item
               if (!newItem) {
                    int selectedRow = getSelectedRowIndex();
                    PicklistItemType e = pickListItems.get(selectedRow);
                    if (e.getItemEntity().getItemValue().equalsIgnoreCase(value)) {
                        return;
                    }
               } 
               
               if (isItemDuplicate(value)) {
                   FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                           this.adminUtil.getMsgBundle().getString("MSG_PL_INVALIDITEMVALUE"),
                                                           this.adminUtil.getMsgBundle().getString("MSG_PL_DUPLICATEITEMVALUE"));
                    facesContext.addMessage(uIComponent.getClientId(facesContext), message);
                    ((RichInputText)uIComponent).setValid(false);  
               }      
           }
       }
    }



    public RichInputText getPopupDisplayValueInput() {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.picklistItemsBackingBean.popupDisplayValueInput}");        
    }


    public void itemRowSelected(SelectionEvent selectionEvent) {
    }
    
    public void showHelpChoiceListItem(ActionEvent actionEvent) {
        this.adminHelp.showHelp("a_choice_item_props.htm-A1003121792");
    }   
    
    public void setAdminHelp(AdminHelp adminHelp) {
        this.adminHelp = adminHelp;
    }

    public AdminHelp getAdminHelp() {
        return adminHelp;
    }
    
    public void showHelpChoiceListItemImport(ActionEvent actionEvent) {
        this.adminHelp.showHelp("a_import_choice_item.htm-A1003121878");        
    }
    
    public void setEditPickList(PicklistItemType editPickList) {
        this.editPickList = editPickList;
    }

    public PicklistItemType getEditPickList() {
        return editPickList;
    }
    
    /**
     * Re-parses every item's stored string under the new data type, keeping converted values and
     * dropping items that do not parse; Iterator.remove allows removal during the loop. Example:
     * switching to type 1 keeps "42" as 42 and drops "abc". The table is then redrawn by partial
     * refresh.
     */
    public void convertPicklistItem(int dataType) {
        Iterator<PicklistItemType> it = pickListItems.iterator();
        while (it.hasNext()) {
            PicklistItemType item = it.next();
            Object input = getItemTypeValue(item.getItemEntity().getItemValue(), dataType);
            if (input == null) {      
                it.remove();
            } else item.setItemValue(input);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(this.getPickListItemsTable()); 
    }
    

}
