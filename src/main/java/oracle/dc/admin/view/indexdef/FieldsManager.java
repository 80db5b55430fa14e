/*
 * Backs the metadata field (index definition) screen of a capture workspace, loading the
 * workspace's index definitions through ADF iterator bindings into indexDefs. That list feeds the
 * table model, the parent-field choices, duplicate-name checks and the delete flow. Add and edit
 * both stage an entity in editIndexDef and spread its stored default string into one typed holder;
 * submit folds that holder back into the entity before the create or update binding runs, then
 * reloads the list. Deletion takes two steps: checkRequiredMetadataFields scans document types,
 * import jobs, recognition jobs and commit profiles for uses of each selected field and shows a
 * popup, then deleteFields runs the delete binding once per selected row. Pick-list option lists
 * are cached in fields and reset to null whenever the edited field or its data type changes.
 */
package oracle.dc.admin.view.indexdef;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputNumberSpinbox;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.dc.admin.view.workspace.WorkspaceManager;
import oracle.jbo.Row;
import oracle.odc.commit.TextFileCommitConfiguration;
import oracle.odc.commit.cs.CaptureToContentFieldMapping;
import oracle.odc.commit.cs.ContentCommitConfiguration;
import oracle.odc.commit.docs.DocsCommitConfiguration;
import oracle.odc.commit.ipm.FieldMapping;
import oracle.odc.commit.ipm.IPMCommitConfiguration;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionJobField;
import oracle.odc.util.DateUtil;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

/**
 * This class is the backing bean for the index definition screen.
 */

public class FieldsManager implements Serializable {
    
    /**
     * Values of indMode; submitIndexDef runs the create binding for MODE_NEW and the update
     * binding for any other value, so MODE_EDIT is simply the other case.
     */
    private static final int MODE_NEW = 0;
    private static final int MODE_EDIT = 1;
    /**
     * Base id handed to AdminUtil.getPopupID the first time the delete confirmation popup is
     * needed; the resolved id is then kept in warningPopupID.
     */
    private static final String DELETE_POPUP_ID = "pDeleteID";
    /**
     * Commit driver ids compared against CommitProfileEntity.getCommitDriverID in
     * findCommitProfiles to choose which configuration class deserializes the profile's bytes; a
     * profile whose driver matches none of these four is never inspected and never reported.
     */
    private static final String DRIVER_CLASS_TEXT = "oracle.odc.commit.TextFileCommitDriver";
    private static final String DRIVER_CLASS_CS = "oracle.odc.commit.cs.ContentCommitDriver";
    private static final String DRIVER_CLASS_IPM = "oracle.odc.commit.ipm.IPMCommitDriver";
    private static final String DRIVER_CLASS_DOCS = "oracle.odc.commit.docs.DocsCommitDriver";
    
    private static final long serialVersionUID = 1L;
    private WorkspaceManager currWorkspace;
    /**
     * The entity being added or edited, shared by the validators, the pick-list getters and the
     * default value conversion. It stays null until addNewIndexDef or editIndexDef runs, so those
     * screens must be opened through one of them first.
     */
    private IndexDefinitionEntity editIndexDef;
    /**
     * Injected through setPreferenceManager and used without a null check to switch context help
     * ids, so it must be set before any add, edit, submit or cancel action.
     */
    private PreferenceManager preferenceManager;
    /**
     * Cached option lists for the edit panel; null means the next getter call rebuilds them.
     * addNewIndexDef and editIndexDef clear all three, and dataTypeChanged clears picklists.
     */
    private List<SelectItem> picklistParentFields;
    private List<SelectItem> picklistSources;
    private List<SelectItem> picklists;
    /**
     * Index definitions of the workspace as last loaded. The table model wraps this list, and
     * deleteFields and validateFieldsForDeletion treat selected row keys as positions in it, so it
     * must not be reordered between display and delete.
     */
    private List<IndexDefinitionEntity> indexDefs;
    /**
     * Either MODE_NEW or MODE_EDIT, set by the action that opened the panel.
     */
    private int indMode;
    private String headerText;
    /**
     * Id of the field currently being checked or deleted. deleteFields and
     * validateFieldsForDeletion overwrite it for every selected row, so after either call it holds
     * the id of the last row processed.
     */
    private String deleteFieldID;
    /**
     * Format picked in the display format dialog; it reaches the entity only when the dialog
     * closes with ok and is cleared either way.
     */
    private String selectedDisplayFormat;
    /**
     * Sample text and its outcome message for the regular expression test in validateRegExp.
     */
    private String sampleValue;
    private String testResult;
    private AdminHelp adminHelp;
    private AdminUtil adminUtil = new AdminUtil();
    /**
     * Typed holders for the default value. After initDefaultValue at most one of them is non-null,
     * chosen by the data type, and updateDefaultValue reads only the one matching the data type at
     * submit time.
     */
    private Double editDoubleValue;
    private Long editLongValue;
    private Date editDateValue;
    private String editStringValue;
    /**
     * Document type currently being examined by findDocumentTypes, assigned before the per-type
     * iterator query; after a scan it keeps the id of the last document type visited.
     */
    private String docTypeID;
    /**
     * Client id of the delete warning popup, resolved once and reused on later delete clicks.
     */
    private String warningPopupID;
    /**
     * Warning header and detail text built by validateFieldsForDeletion;
     * checkRequiredMetadataFields resets both to empty strings first, so empty values mean no
     * selected field is in use.
     */
    private String warningMessage;
    private String deleteMsg;    
    
    /**
     * Constructor
     */
    public FieldsManager() {
        // Help helper is created here; currWorkspace and preferenceManager are not and arrive only
        // through their setters.
        adminHelp = new AdminHelp();                
    }
    
    /**
     * Setter method
     * @param currWorkspace WorkspaceManager
     */
    public void setCurrWorkspace(WorkspaceManager currWorkspace) {
        this.currWorkspace = currWorkspace;
    }

    /**
     * Getter method
     * @return WorkspaceManager
     */
    public WorkspaceManager getCurrWorkspace() {
        return this.currWorkspace;
    }   
    
    /**
     * This method adds a new index definition.
     * @return String
     */
    public String addNewIndexDef() {
        // A fresh entity has no index field id, which validateFieldName and
        // getPicklistParentFields rely on to treat it as new.
        editIndexDef = new IndexDefinitionEntity();
        // Data type 1 is the starting choice for a new field; initDefaultValue below then puts any
        // default into editStringValue, since 1 is not one of the numeric or date codes it parses.
        editIndexDef.setDataType(1);
        indMode = MODE_NEW;
        headerText = adminUtil.getMsgBundle().getString("MSG_NEW_METADATA");
        Map<String,Object> pageFlowScopeMap = AdfFacesContext.getCurrentInstance().getPageFlowScope();
        // The workspace entity is read from page flow scope under "currWorkspace" and attached so
        // the create binding knows which workspace owns the new field.
        CaptureWorkspaceEntity workspace = (CaptureWorkspaceEntity)pageFlowScopeMap.get("currWorkspace");
        editIndexDef.setWorkspaceEntity(workspace);
        // Cleared so the parent field, source and pick-list options are rebuilt for this field
        // rather than reused from a previously edited one.
        picklistParentFields = null;
        picklistSources = null;
        picklists = null;
        // Called with the new entity's own default and data type, so all four typed holders are
        // reset and any value left from an earlier edit is dropped.
        initDefaultValue(editIndexDef.getDefaultValue(),editIndexDef.getDataType());      
        // Puts the cursor in the name input of the edit panel, addressed by its full client id; a
        // change to the page's component nesting changes this id.
        AdminUtil.setFocus("pt1:r1:0:r1:2:itMetaDataName");
        preferenceManager.setContextHelpID("a_add_edit_metadata.htm-CACJFFBC");
        preferenceManager.setHowDoIHelpID(null);
        // Navigation outcome that opens the add/edit panel; editIndexDef returns the same outcome.
        return "editIndex";
    }
    
    /**
     * This method returns the number of selected index definition rows in the index
     * table.
     * @return int
     */
    public int getSelectedRowCount() {
        // The table can be absent when the backing bean is not in scope, so a missing table or
        // selection counts as zero selected rows.
        RichTable indexDefTable = getIndexDefTable();        
        if (indexDefTable != null && indexDefTable.getSelectedRowKeys() != null) {
            return indexDefTable.getSelectedRowKeys().size();
        }        
        return 0;
    }
    
    /**
     * This private method loads the index definition into a List to be used in
     * the table.
     */
    @SuppressWarnings("unchecked")
    private void initIndexDefs() {
        // A new list is built on every call rather than cleared, so a SortableModel made from the
        // previous list keeps the old rows.
        indexDefs = new ArrayList<IndexDefinitionEntity>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);
        DCIteratorBinding FieldsIter = bindingContainer.findIteratorBinding("loadIndexDefinitionsIter");
        // A range size of -1 puts every row in range, so getAllRowsInRange returns the whole
        // result instead of one page.
        FieldsIter.setRangeSize(-1);
        FieldsIter.executeQuery();
        Row[] datRows = FieldsIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                // Each row wraps a bean data provider, which is unwrapped to the
                // IndexDefinitionEntity itself; the cast assumes the iterator is bean based.
                DCDataRow row = (DCDataRow)datRows[i];
                IndexDefinitionEntity id = (IndexDefinitionEntity) row.getDataProvider();
                indexDefs.add(id);
            }
        }
    }
    
    /**
     * Setter method
     * @param indexDefModel CollectionModel
     */
    public void setIndexDefModel(CollectionModel indexDefModel) {
    }
    
    /**
     * Getter method
     * @return CollectionModel
     */
    public CollectionModel getIndexDefModel() {
        // Loads lazily on first use; later calls reuse indexDefs until an action reloads it.
        if (indexDefs == null) {
            initIndexDefs();
        }
        // A new SortableModel wraps the same list on every call, so row keys are list positions as
        // loaded.
        return new SortableModel(indexDefs);        
    }
    
    /**
     * Getter method
     * @return RichTable
     */
    public RichTable getIndexDefTable() {
        // Resolved from the workspace detail backing bean on each call; the result is null when
        // that bean or its table binding is not available.
        return (RichTable) AdminUtil.resolveExpression("#{backingBeanScope.workspaceDetailBackingBean.indexDefTable}");
    }

    /**
     * This method deletes the fields selected in the index definition table.
     * @param dialogEvent DialogEvent
     */
    public void deleteFields(DialogEvent dialogEvent) {
        // Runs as the dialog listener of the delete confirmation; rows are removed only when the
        // outcome is yes.
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        RichTable indexDefTable = getIndexDefTable();    
        // Unlike getSelectedRowCount, this path assumes the table resolved and dereferences it
        // directly.
        RowKeySet selected = indexDefTable.getSelectedRowKeys();
        if (selected == null) {
            return;
        }
        int total = selected.getSize();
        // Nothing to delete and nothing to reload when no row is selected.
        if (total == 0) {
            return;
        }
        if (outcome == DialogEvent.Outcome.yes) {
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);
            // The binding is run without explicit parameters; the id for each run is staged in
            // deleteFieldID, exposed by getDeleteFieldID, immediately before each execute.
            OperationBinding operationBinding = bindingContainer.getOperationBinding("deleteIndexDefinition");            
            Iterator it = selected.iterator();
            while (it.hasNext()) {
                // Row keys are taken as Integer positions in indexDefs. For example, with rows 0
                // and 2 selected, the first and third loaded fields are deleted, one execute each,
                // in the order the key set returns them.
                Integer rowIndex = (Integer) it.next();  
                deleteFieldID = indexDefs.get(rowIndex).getIndexFieldID();
                operationBinding.execute();                
            }
        }
        // The selection is cleared and the list reloaded on every outcome that gets here, so even
        // a no answer drops the selection and refreshes the table.
        indexDefTable.getSelectedRowKeys().clear();
        initIndexDefs();        
    }
    
    /**
     * Setter method
     * @param deleteFieldID String
     */
    public void setDeleteFieldID(String deleteFieldID) {
        this.deleteFieldID = deleteFieldID;
    }
    
    /**
     * Getter method
     * @return String
     */
    public String getDeleteFieldID() {
        return deleteFieldID;
    }

    /**
     * Setter method
     * @param docTypeID String
     */
    public void setDocTypeID(String docTypeID) {
        this.docTypeID = docTypeID;
    }

    /**
     * Getter method
     * @return String
     */
    public String getDocTypeID() {
        return docTypeID;
    }
    
    /**
     * Setter method
     * @param warningPopupID String
     */
    public void setWarningPopupID(String warningPopupID) {
        this.warningPopupID = warningPopupID;
    }

    /**
     * Getter method
     * @return String
     */
    public String getWarningPopupID() {
        return warningPopupID;
    }

    /**
     * Setter method
     * @param warningMessage String
     */
    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    /**
     * Getter method
     * @return String
     */
    public String getWarningMessage() {
        return warningMessage;
    }
    
    /**
     * Setter method
     * @param deleteMsg String
     */
    public void setDeleteMsg(String deleteMsg) {
        this.deleteMsg = deleteMsg;
    }

    /**
     * Getter method
     * @return String
     */
    public String getDeleteMsg() {
        // Returns the stored raw text after AdminUtil.formatDeleteMessage, which receives the
        // "!bold!" markers written by validateFieldsForDeletion.
        return AdminUtil.formatDeleteMessage(deleteMsg);
    }

    /**
     * This method does nothing.
     * @param selectionEvent SelectionEvent
     */    
    public void indexRowSelected(SelectionEvent selectionEvent) {
    }

    /**
     * This method is the validtor for the field name. It checks for duplicate names
     * of metadata field when adding or updating a new metadata field. If there is
     * a duplicate metadata field name an error message is displayed to the user. Users
     * must use unique names for metadata fields.
     * @param facesContext FacesContext
     * @param uIComponent UIComponent
     * @param object Object
     */    
    public void validateFieldName(FacesContext facesContext, UIComponent uIComponent,
                                  Object object) {
        // Compares the typed name against every loaded field, ignoring case and surrounding
        // spaces; it needs indexDefs and editIndexDef to be loaded.
        boolean duplicate = false;
        for (Iterator<IndexDefinitionEntity> it = indexDefs.iterator(); it.hasNext();) {
            IndexDefinitionEntity e = it.next();            
            // Example: " amount " matches a stored "Amount" because both sides are trimmed and
            // compared case-insensitively.
            if (!e.getFieldName().trim().equalsIgnoreCase(object.toString().trim())) {
                continue;
            }
            // A new field has no id, so any name match is a duplicate. When editing, a match only
            // counts if it belongs to another field: editing field X named "Amount" and keeping
            // the name matches X itself and passes, while another field Y named "AMOUNT" makes it
            // a duplicate.
            if (editIndexDef.getIndexFieldID() == null) {
                duplicate = true;
            } else if (!editIndexDef.getIndexFieldID().equals(e.getIndexFieldID())) {
                duplicate = true;
            }
            if (duplicate) {
                break;
            }
        }
        if (duplicate) {
            FacesMessage errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_INVALID_TITLE"), 
                                                   adminUtil.getMsgBundle().getString("MSG_DUP_INDEXDEF"));            
            // The message is attached to this input's client id and the component is marked
            // invalid, which stops the submit; the cast assumes the validator is bound to a
            // RichInputText.
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
            ((RichInputText) uIComponent).setValid(false);            
        }
    }

    /**
     * This method is executed when the edit icon is clicked in the metadata fields
     * table.
     * @return String
     */
    public String editIndexDef() {
        // Uses the table's selected row, so the edit icon must select its row before this action
        // runs.
        RichTable indexDefTable = getIndexDefTable();
        // The entity from indexDefs is edited directly, so changes made in the panel alter that
        // list entry before any update is submitted.
        editIndexDef = (IndexDefinitionEntity) indexDefTable.getSelectedRowData();
        indMode = MODE_EDIT;
        // For editing, the panel header shows the field's own name instead of the new-field
        // message.
        headerText = editIndexDef.getFieldName();
        picklistParentFields = null;
        picklistSources = null;
        picklists = null;
        initDefaultValue(editIndexDef.getDefaultValue(),editIndexDef.getDataType());
        AdminUtil.setFocus("pt1:r1:0:r1:2:itMetaDataName");
        preferenceManager.setContextHelpID("a_add_edit_metadata.htm-CACJFFBC");
        preferenceManager.setHowDoIHelpID(null);
        return "editIndex";
    }

    /**
     * This method initialize the various default values for the data types. The
     * default value is converted to different fields depending on the data 
     * type which is in the metadata field object.
     * @param defaultValue String
     * @param dataType Integer
     */
    private void initDefaultValue(String defaultValue,int dataType){               
        // All four holders are cleared first so only the one matching the data type can carry a
        // value afterwards, and a null default leaves all of them null.
        editDoubleValue = null;
        editLongValue = null;
        editDateValue = null;
        editStringValue = null;
        if(defaultValue != null) {
            // Data type 0 is parsed as a Long. Example: "42" gives 42, while "12.5" throws
            // NumberFormatException and leaves the holder null, so an unparsable stored default
            // shows as empty.
            if(dataType == 0){
                try {
                    editLongValue = new Long(defaultValue);
                } catch(Exception ex) {
                    editLongValue = null;
                }
            }else if (dataType == 4) {
                try {
                    editDoubleValue = new Double(defaultValue);
                }catch(Exception ex) {
                    editDoubleValue = null;
                }
            }else if (dataType == 3) {
                try {
                    editDateValue = DateUtil.dateFromUTCString(defaultValue);                    
                }catch(Exception ex) {
                    editDateValue = null;
                }
            }else {             
                editStringValue = defaultValue;
            }
        }
    }
    
    /**
     * Setter method
     * @param editIndexDef IndexDefinitionEntity
     */
    public void setEditIndexDef(IndexDefinitionEntity editIndexDef) {
        this.editIndexDef = editIndexDef;
    }
    
    /**
     * Getter method
     * @return IndexDefinitionEntity
     */
    public IndexDefinitionEntity getEditIndexDef() {
        return editIndexDef;
    }

    /**
     * This method sets the defualt value depending on the data type. The value
     * is taken from the field matching the data type of the metadata field object.
     * All values are saved to the default value field in the metadata field object.
     */
    private void updateDefaultValue() {
        // Mirror of initDefaultValue: the holder matching the entity's current data type is
        // written back, and an empty numeric or date holder clears the default. Example: a field
        // loaded as type 0 with default "42" and then switched to type 4 has a null double holder,
        // so submitting stores no default.
        if(editIndexDef.getDataType().intValue() == 0) {
            if(editLongValue != null) {
                editIndexDef.setDefaultValue(editLongValue.toString());
            }else {
                editIndexDef.setDefaultValue(null);
            }
        }else if(editIndexDef.getDataType().intValue() == 4) {
            if(editDoubleValue != null) {
                editIndexDef.setDefaultValue(editDoubleValue.toString());
            }else {
                editIndexDef.setDefaultValue(null);
            }
        }else if(editIndexDef.getDataType().intValue() == 3) { 
            if(editDateValue != null) {
                // Dates are written back in the UTC string form that initDefaultValue parses, so a
                // save and a reload keep the same value.
                editIndexDef.setDefaultValue(DateUtil.toUTCString(editDateValue));
            }else {
                editIndexDef.setDefaultValue(null);
            }
        }else {
            // Other types copy the string holder as is, including null.
            editIndexDef.setDefaultValue(editStringValue);
        }
    }
    
    /**
     * This method is called when the submit button is clicked in the add/edit
     * metadata field panel. It will create or update a metadata field.
     * @return String
     */ 
    public String submitIndexDef() {
        // Must run before the binding executes, because the create or update operation saves
        // editIndexDef and needs the default already folded back into its string form.
        updateDefaultValue();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);
        OperationBinding execBinding = null;        
        // indMode was set by addNewIndexDef or editIndexDef; anything other than MODE_NEW takes
        // the update path.
        if (indMode == MODE_NEW) {
            execBinding = bindingContainer.getOperationBinding("createIndexDefinition");            
        } else {
            execBinding = bindingContainer.getOperationBinding("updateIndexDefinition");            
        }
        execBinding.execute();
        // Reload so the table, the duplicate check and the parent-field list see the saved field.
        initIndexDefs();
        // Switches help back to the metadata tab now that the panel closes; cancelIndexDef sets
        // the same pair.
        preferenceManager.setContextHelpID("a_metadata_tab.htm-A1003026840");
        preferenceManager.setHowDoIHelpID("GUID-00720187-A034-434B-9647-4D41E2833717");
        return "submit";
    }

    /**
     * This method reloads the index definitions, resets the help IDs and returns
     * the cancel outcome.
     * @return String
     */
    public String cancelIndexDef() {
        // The list is reloaded on cancel too, replacing entries that the edit panel may have
        // changed in place before cancel was pressed.
        initIndexDefs();        
        preferenceManager.setContextHelpID("a_metadata_tab.htm-A1003026840");
        preferenceManager.setHowDoIHelpID("GUID-00720187-A034-434B-9647-4D41E2833717");
        return "cancel";
    }

    /**
     * This method saves the selected display format to the metadata index object.
     * @param dialogEvent DialogEvent
     */
    public void selectDisplayFormat(DialogEvent dialogEvent) {
        // Only an ok outcome copies the choice to the entity; any other outcome discards it.
        if (dialogEvent.getOutcome() == DialogEvent.Outcome.ok) {
            editIndexDef.setDisplayFormat(selectedDisplayFormat);
        }
        // Cleared unconditionally so the next opening of the dialog starts with no selection.
        selectedDisplayFormat = null;
    }

    /**
     * Setter method
     * @param selectcedDisplayFormat String
     */
    public void setSelectedDisplayFormat(String selectcedDisplayFormat) {
        this.selectedDisplayFormat = selectcedDisplayFormat;
    }

    /**
     * Getter method
     * @return String
     */
    public String getSelectedDisplayFormat() {
        return selectedDisplayFormat;
    }

    /**
     * Setter method
     * @param headerText String
     */
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    /**
     * Getter method
     * @return String
     */
    public String getHeaderText() {
        return headerText;
    }
    
    /**
     * Setter method
     * @param picklistParentFields List
     */
    public void setPicklistParentFields(List<SelectItem> picklistParentFields){
        this.picklistParentFields = picklistParentFields;
    }

    /**
     * Getter method
     * @return List
     */
    public List<SelectItem> getPicklistParentFields(){
        // Built once per edit session and cleared by addNewIndexDef and editIndexDef; it requires
        // indexDefs to be loaded.
        if(picklistParentFields == null) {
            picklistParentFields = new ArrayList<SelectItem>();
            // The none item is always first, so a field can have no parent.
            picklistParentFields.add(adminUtil.getNoneItem());
            for(Iterator<IndexDefinitionEntity> it = indexDefs.iterator(); it.hasNext();){
                IndexDefinitionEntity e = it.next();                
                // The field being edited is left out so it cannot be chosen as its own parent; a
                // new field has no id, so every loaded field is offered.
                if(editIndexDef != null && editIndexDef.getIndexFieldID() != null && editIndexDef.getIndexFieldID().equals(e.getIndexFieldID())){
                    continue;
                }
                // Option value is the field id and label is the field name, so the stored parent
                // reference is an id.
                picklistParentFields.add(new SelectItem(e.getIndexFieldID(),e.getFieldName()));
            } 
        }
        return picklistParentFields;
    }
    
    /**
     * Setter method
     * @param picklistSources List
     */
    public void setPicklistSources(List<SelectItem> picklistSources){
        this.picklistSources = picklistSources;
    }

    /**
     * Getter method. Load all the pick list sources.
     * @return List
     */    
    @SuppressWarnings("unchecked")
    public List<SelectItem> getPicklistSources(){        
        // Sources are loaded once and kept until addNewIndexDef or editIndexDef clears them; the
        // none item is placed first.
        if(picklistSources == null) {
            picklistSources = new ArrayList<SelectItem>();
            picklistSources.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);
            DCIteratorBinding sourcesIter = (DCIteratorBinding) bindingContainer.get("loadPickListSourcesIter");
            // Range size -1 fetches every source rather than one page.
            sourcesIter.setRangeSize(-1);
            sourcesIter.executeQuery();
            Row[] datRows = sourcesIter.getAllRowsInRange();
            if (datRows != null) {
                int size = datRows.length;
                PickListSourceEntity s ;
                for (int i = 0; i < size; i++) {
                    DCDataRow row = (DCDataRow)datRows[i];
                    s = (PickListSourceEntity) row.getDataProvider();
                    // Value is the source id, which is what pickListSourceChanged stores in the
                    // entity and what sourceExists compares against.
                    picklistSources.add(new SelectItem(s.getId(),s.getSourceName()));              
                }
            }
        }
        return picklistSources;
    }

    /**
     * Setter method
     * @param picklists List
     */    
    public void setPicklists(List<SelectItem> picklists){
        this.picklists = picklists;
    }

    /**
     * This private method checks if the source passed in exists.
     * @param sourceID String
     * @return boolean
     */
    private boolean sourceExists(String sourceID) {
        // Scans the cached source options, the none item included, so getPicklistSources must have
        // filled picklistSources earlier in the request; the check fails with an error if it is
        // still null.
        for (Iterator<SelectItem> it = picklistSources.iterator(); it.hasNext();) {
            SelectItem source = it.next();
            if (source.getValue().equals(sourceID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getter method. This method loads all pick lists.
     * @return List
     */
    @SuppressWarnings("unchecked")
    public List<SelectItem> getPicklists(){              
        // Every branch below replaces the list, so the result is recomputed on each call from the
        // entity's current source and data type.
        if(picklists == null) {
            picklists = new ArrayList<SelectItem>();
            picklists.add(adminUtil.getNoneItem());            
        }
        // No source chosen yields only the none item.
        if(editIndexDef.getPickListSourceID() == null || editIndexDef.getPickListSourceID().isEmpty()){
            picklists = new ArrayList<SelectItem>();
            picklists.add(adminUtil.getNoneItem());
        }else if(!sourceExists(editIndexDef.getPickListSourceID())) {            
            picklists = new ArrayList<SelectItem>();
            picklists.add(adminUtil.getNoneItem());
        }else {
            picklists = new ArrayList<SelectItem>();
            picklists.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);
            // The lists come from the loadPickListsIter binding; which lists it returns for the
            // chosen source is decided by that binding, not filtered here.
            DCIteratorBinding listIter = (DCIteratorBinding) bindingContainer.get("loadPickListsIter");
            listIter.setRangeSize(-1);
            listIter.executeQuery();                    
            Row[] datRows = listIter.getAllRowsInRange();
            if (datRows != null) {
                int size = datRows.length;
                PickListEntity p;
                for (int i = 0; i < size; i++) {
                    DCDataRow row = (DCDataRow)datRows[i];
                    p = (PickListEntity) row.getDataProvider();      
                    boolean add = false;                    
                    // Lists are filtered by type to suit the field's data type: a date field
                    // offers list type 3 only, a numeric field type 1 only, a float field types 2
                    // and 1, and any other data type offers every list.
                    if(editIndexDef.getDataType() == IndexDefinitionEntity.FT_DATE) {                      
                        if(p.getListType() == 3) {     
                            add = true;
                        }
                    }else if(editIndexDef.getDataType() == IndexDefinitionEntity.FT_NUMERIC) { 
                        if(p.getListType() == 1) {  
                            add = true;
                        }
                    }else if(editIndexDef.getDataType() == IndexDefinitionEntity.FT_FLOAT) {  
                        // Example: for a float field, a list of type 1 is offered along with type
                        // 2 lists, while a list of type 3 is skipped.
                        if(p.getListType() == 2 || p.getListType() == 1) {  
                            add = true;
                        }                                      
                    }else {
                        add = true;
                    }
                    if(add) {
                        // Option value is the pick-list id and label is its name.
                        picklists.add(new SelectItem(p.getId(),p.getPickListName()));
                    }
                }
            }
        }
        return picklists;
    }

    /**
     * Setter method
     * @param sampleValue String
     */
    public void setSampleValue(String sampleValue) {
        this.sampleValue = sampleValue;
    }

    /**
     * Getter method
     * @return String
     */
    public String getSampleValue() {
        return sampleValue;
    }
    
    /**
     * Setter method
     * @param testResult String
     */
    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }

    /**
     * Getter method
     * @return String
     */
    public String getTestResult() {
        return testResult;
    }

    /**
     * This method is used to test the validation expression field. It will report
     * to the user if a string is a match to the regular expression.
     * @param actionEvent ActionEvent
     */
    public void validateRegExp(ActionEvent actionEvent) {
        // An empty expression and an empty sample each get their own message before anything is
        // compiled.
        if (editIndexDef.getValidationExpression() == null || editIndexDef.getValidationExpression().isEmpty()) {
            testResult = adminUtil.getMsgBundle().getString("MSG_REGEXP_EMPTY");
            return;
        }        
        if (sampleValue == null || sampleValue.isEmpty()) {
            testResult = adminUtil.getMsgBundle().getString("MSG_REGEXP_MISSINGSAMPLE");
            return;
        }        
        try {
            // Pattern.compile throws on a malformed expression, and the catch below reports that
            // case with the same no-match message rather than a separate error.
            Pattern p = Pattern.compile(editIndexDef.getValidationExpression());
            Matcher m = p.matcher(sampleValue);
            // matches requires the whole sample to fit the expression: with "\d{3}", "123" matches
            // but "1234" does not.
            if (m.matches()) {
                testResult = adminUtil.getMsgBundle().getString("MSG_REGEXP_MATCH");
            } else {
                testResult = adminUtil.getMsgBundle().getString("MSG_REGEXP_NOMATCH");
            }
        } catch (Exception ex) {
            testResult = adminUtil.getMsgBundle().getString("MSG_REGEXP_NOMATCH");
        }
    }

    /**
     * This method validates the min value with the max value. The min value can not be
     * greater than the max value.
     * @param facesContext FacesContext
     * @param uIComponent UIComponent
     * @param object Object
     */
    public void validateMaxMinValues(FacesContext facesContext,
                             UIComponent uIComponent, Object object) {
        // Applies only to numeric and float fields. The minimum is read from the entity and the
        // maximum is the submitted value, and both casts require those values to be Float objects.
        if (editIndexDef.getDataType() == IndexDefinitionEntity.FT_NUMERIC || editIndexDef.getDataType() == IndexDefinitionEntity.FT_FLOAT ) {
            float minValue = (float) editIndexDef.getMinValue();
            float maxValue = (float) object;
            // The maximum must lie within plus or minus 999999999999999, the 15-digit limit also
            // used by validateMinValue; the comparison is done in float.
            if (maxValue > 999999999999999f || maxValue < -999999999999999f ){
                FacesMessage errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_INVALID_TITLE"),
                                                       adminUtil.getMsgBundle().getString("MSG_INVALID_MAX"));
                facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
                ((RichInputNumberSpinbox) uIComponent).setValid(false);
            }else if (minValue != 0 && maxValue != 0) {                           
                if (minValue > maxValue) {
                    FacesMessage errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_INVALID_TITLE"),
                                                           adminUtil.getMsgBundle().getString("MSG_INVALID_MINMAX"));
                    // The error is attached to the maximum input, and the component is cast to a
                    // number spinbox to mark it invalid.
                    facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
                    ((RichInputNumberSpinbox) uIComponent).setValid(false);
                }
            }            
        }
    }

    /**
     * This method shows the edit metadata field help content in the help panel.
     * @param actionEvent ActionEvent
     */
    public void showHelpMetadataField(ActionEvent actionEvent) {       
        // Opens the same help topic that addNewIndexDef and editIndexDef set as context help.
        adminHelp.showHelp("a_add_edit_metadata.htm-CACJFFBC");
    }
    
    /**
     * Setter method
     * @param adminHelp AdminHelp
     */
    public void setAdminHelp(AdminHelp adminHelp) {
        this.adminHelp = adminHelp;
    }

    /**
     * Getter method
     * @return AdminHelp
     */
    public AdminHelp getAdminHelp() {
        return adminHelp;
    }

    /**
     * This method validates the input mask if the data type is number or integer. This
     * input mask is a java number format.
     * @param facesContext FacesContext
     * @param uIComponent UIComponent
     * @param object Object
     */
    public void validateInputMask(FacesContext facesContext, UIComponent uIComponent,
                               Object object) {
        boolean invalid = false;
        // The submitted value must be non-null because toString is called before any type check.
        String value = object.toString();
        // Only data types 0 and 4 are checked; masks for other types are accepted as they are.
        if (editIndexDef.getDataType().intValue() == 0 || editIndexDef.getDataType().intValue() == 4) {
            try {
                // The DecimalFormat constructor throws IllegalArgumentException for a bad pattern,
                // and parsing "0" exercises the result. Example: "#,##0.00" passes, while "0.0.0"
                // throws because it has more than one decimal separator.
                DecimalFormat df = new DecimalFormat(value);                
                df.parse("0");
            } catch (Exception e) {
                invalid = true;
            }
            if (invalid) {
                FacesMessage errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                       adminUtil.getMsgBundle().getString("MSG_INVALID_TITLE"),
                                                       adminUtil.getMsgBundle().getString("MSG_INVALID_INPUT_MASK"));
                facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
                ((RichInputText) uIComponent).setValid(false);
            }
        }
    }

    /**
     * This method validates the display format if the data type is date or a
     * floating point number. Unless it is one of the predefined format names, the
     * display format must be a valid java formatter pattern.
     * @param facesContext FacesContext
     * @param uIComponent UIComponent
     * @param object Object
     */    
    public void validateDisplayFormat(FacesContext facesContext, UIComponent uIComponent,
                               Object object) {
        boolean invalid = false;
        // An empty display format is always allowed.
        if (object == null || object.toString().isEmpty()){
            return;
        }
        try {
            if (editIndexDef.getDataType().intValue() == 3) {
                // For data type 3 the listed named formats are accepted as they are; anything else
                // must be a pattern that SimpleDateFormat accepts, whose constructor throws
                // IllegalArgumentException for an illegal letter such as "q".
                if (object.toString().equals("General Date") || object.toString().equals("Short Date") || object.toString().equals("Medium Date") ||
                    object.toString().equals("Long Date") || object.toString().equals("Full Date") || object.toString().equals("Short Time") ||
                    object.toString().equals("Medium Time") || object.toString().equals("Long Time") || object.toString().equals("Full Time"))
                {
                    return;
                }                
                // The formatter is built only so its constructor can reject the pattern; the
                // object itself is not kept.
                SimpleDateFormat sdf = new SimpleDateFormat(object.toString());
                
            }else if (editIndexDef.getDataType().intValue() == 4) {
                // For data type 4 the named number formats are accepted, and anything else must be
                // a valid DecimalFormat pattern.
                if (object.toString().equals("Currency") || object.toString().equals("General Number") || object.toString().equals("Fixed Number") ||
                    object.toString().equals("Standard Number"))
                {
                    return;
                }                
                DecimalFormat df = new DecimalFormat(object.toString());
            }
        } catch (Exception ex) {
            // Any exception from building either formatter marks the value invalid; data types
            // other than 3 and 4 are never checked here.
            invalid = true;
        }
        if (invalid) {
            // The error reuses the input mask message text for display format errors.
            FacesMessage errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_INVALID_TITLE"),
                                                   adminUtil.getMsgBundle().getString("MSG_INVALID_INPUT_MASK"));
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
            ((RichInputText) uIComponent).setValid(false);
        }
    }
    
    /**
     * This method set the auto populate field in the metadata field object. This
     * option has different values dpeneding on the data type.
     * @param dataType Integer
     */
    public void dataTypeChanged(Integer dataType) {
        // Cleared because the pick-list choices are filtered by data type.
        picklists = null;
        editIndexDef.setDataType(dataType);
        // A date field keeps only the current date, scan date, none or default value auto-populate
        // options; any other setting is reset to none.
        if (dataType == IndexDefinitionEntity.FT_DATE) {
            if (editIndexDef.getAutoPopulate() != IndexDefinitionEntity.AP_CURRENT_DATE && editIndexDef.getAutoPopulate() != IndexDefinitionEntity.AP_SCAN_DATE &&
                editIndexDef.getAutoPopulate() != IndexDefinitionEntity.AP_NONE && editIndexDef.getAutoPopulate() != IndexDefinitionEntity.AP_DEFAULT_VALUE) {
                editIndexDef.setAutoPopulate(IndexDefinitionEntity.AP_NONE);                
            }
        }else if (dataType == IndexDefinitionEntity.FT_FLOAT || dataType == IndexDefinitionEntity.FT_NUMERIC) { 
            if (editIndexDef.getAutoPopulate() != IndexDefinitionEntity.AP_BATCH_PRIORITY && editIndexDef.getAutoPopulate() != IndexDefinitionEntity.AP_NONE &&
                editIndexDef.getAutoPopulate() != IndexDefinitionEntity.AP_DEFAULT_VALUE) {
                editIndexDef.setAutoPopulate(IndexDefinitionEntity.AP_NONE);                
            }
        }
    }

    /**
     * This method handles the change in the pick list source value.
     * @param valueChangeEvent ValueChangeEvent
     */
    public void pickListSourceChanged(ValueChangeEvent valueChangeEvent) {
        // A cleared source is stored as null and anything else as its string form, which
        // getPicklists then checks against the loaded source ids.
        if (valueChangeEvent.getNewValue() == null) {
            editIndexDef.setPickListSourceID(null);            
        } else {
            editIndexDef.setPickListSourceID(valueChangeEvent.getNewValue().toString());            
        }
    }

    /**
     * Setter method
     * @param editDoubleValue Double
     */
    public void setEditDoubleValue(Double editDoubleValue) {
        this.editDoubleValue = editDoubleValue;
    }

    /**
     * Getter method
     * @return Double
     */
    public Double getEditDoubleValue() {
        return editDoubleValue;
    }

    /**
     * Setter method
     * @param editLongValue Long
     */
    public void setEditLongValue(Long editLongValue) {
        this.editLongValue = editLongValue;
    }

    /**
     * Getter method
     * @return Long
     */
    public Long getEditLongValue() {
        return editLongValue;
    }

    /**
     * Setter method
     * @param editDateValue Date
     */
    public void setEditDateValue(Date editDateValue) {
        this.editDateValue = editDateValue;
    }

    /**
     * Getter method
     * @return Date
     */
    public Date getEditDateValue() {
        return editDateValue;
    }

    /**
     * Setter method
     * @param editStringValue String
     */
    public void setEditStringValue(String editStringValue) {
        this.editStringValue = editStringValue;
    }

    /**
     * Getter method
     * @return String
     */
    public String getEditStringValue() {
        return editStringValue;
    }
    
    /**
     * This method validates the minimum value for the metadata field. The min value 
     * must not be over 15 digits.
     * @param facesContext FacesContext
     * @param uIComponent UIComponent
     * @param object Object
     */
    public void validateMinValue(FacesContext facesContext,
                             UIComponent uIComponent, Object object) {
        if (editIndexDef.getDataType() == IndexDefinitionEntity.FT_NUMERIC || editIndexDef.getDataType() == IndexDefinitionEntity.FT_FLOAT) {                   
            // The cast requires the submitted minimum to be a Float object.
            float minValue = (float) object;
            // Same 15-digit float range as the maximum in validateMaxMinValues. Example: 1.5E15 is
            // rejected and -250 is accepted.
            if (minValue > 999999999999999f || minValue < -999999999999999f ){
                FacesMessage errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_INVALID_TITLE"),
                                                       adminUtil.getMsgBundle().getString("MSG_INVALID_MIN"));
                facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
                ((RichInputNumberSpinbox) uIComponent).setValid(false);
            }
        }
    }
    
    /**
     * This method is executed when the delete icon is clicked. It will check if any of
     * the selected metadata fields are not permitted to be deleted. If there is one then
     * a warning message will be displayed to the user.
     * @param actionEvent ActionEvent
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void checkRequiredMetadataFields(ActionEvent actionEvent) throws IOException, ClassNotFoundException {
        // Runs when the delete icon is clicked. It only builds the warning text and opens the
        // confirmation popup; the rows are removed later by deleteFields.
        RichTable indexDefTable = getIndexDefTable();
        RowKeySet selected = indexDefTable.getSelectedRowKeys();
        if(selected == null) {
            return ;
        }
        // An empty selection shows no popup at all.
        int total = selected.getSize();
        if(total == 0) {
            return ;
        } 
        // Reset before scanning so text from an earlier check cannot carry over; if no selected
        // field is in use both stay empty and the popup still opens.
        warningMessage = "";
        deleteMsg = "";
        validateFieldsForDeletion(selected);
        if (warningPopupID == null) {
            // The popup id is resolved only on the first click and reused after that.
            warningPopupID = AdminUtil.getPopupID(DELETE_POPUP_ID);
        }
        AdminUtil.showPopUp(warningPopupID);        
    }
    
    /**
     * Setter method
     * @param preferenceManager PreferenceManager
     */
    public void setPreferenceManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    /**
     * Getter method
     * @return PreferenceManager
     */
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * This method if the user selects a metadata field that is being used then the
     * name of the field(s) is saved to a string and finally displayed using a message
     * dialog.
     * @param selected RowKeySet
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void validateFieldsForDeletion(RowKeySet selected)throws IOException, ClassNotFoundException{
        // Builds one warning block per selected field that is in use; selected rows are Integer
        // positions in indexDefs, as in deleteFields.
        Iterator it = selected.iterator();
        StringBuffer message = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            Integer rowIndex = (Integer) it.next();  
            // Overwrites deleteFieldID for each row, so after the loop it holds the id of the last
            // selected row.
            deleteFieldID = indexDefs.get(rowIndex).getIndexFieldID();
            // Each lookup runs its own full iterator query, so the cost grows with the number of
            // selected rows times the workspace's document types, jobs and profiles.
            List<String> documentTypes = findDocumentTypes(deleteFieldID);
            List<String> commitprofiles = findCommitProfiles(deleteFieldID);
            List<String> importJobs = findImportJobs(deleteFieldID);
            List<String> recognitionJobs = findRecognitionJobs(deleteFieldID);
            // Usage lines are written in the order document types, import jobs, recognition jobs,
            // commit profiles, each followed by its names in List.toString form, such as "[A, B]".
            if(documentTypes.size() > 0){//check if used in document types
                    sb.append(adminUtil.getWSBundle().getString("DOCTYPE_TABLE_TITLE") + " : " + documentTypes.toString() + "\n");
                }
                if(importJobs.size() > 0){//check if in use in an import jobs
                    sb.append(adminUtil.getWSBundle().getString("IMP_PROCESSOR_JOB") + " : " + importJobs.toString() + "\n");
                }
            if(recognitionJobs.size() > 0){//check if in use in a recognition job
                sb.append(adminUtil.getWSBundle().getString("RECOGNITION_JOBS") + " : " + recognitionJobs.toString() + "\n");
            }
            if(commitprofiles.size() > 0) {//check if in use in a commit profile
                sb.append(adminUtil.getWSBundle().getString("COMMIT_PROFILES") + " : " + commitprofiles.toString() + "\n");
            }
            // A field with no uses adds nothing. Example: field "Invoice" used by document type A
            // and commit profile P adds "!bold!" + field label + " = Invoice!/bold!", a line for
            // [A], a line for [P] and a blank line.
            if(sb.length() > 0){
                String fieldName = indexDefs.get(rowIndex).getFieldName();
                message.append("!bold!" + adminUtil.getMsgBundle().getString("MSG_METADATA_FIELD") + " = " + fieldName + "!/bold!\n").append(sb.toString());
                message.append("\n");
                // sb is emptied after each used field so its lines do not repeat under the next
                // field's heading.
                sb.setLength(0);
            }
        }
        // The warning header is set only when at least one field is in use, which leaves both
        // messages empty otherwise.
        if(message.length() > 0){
            warningMessage = adminUtil.getMsgBundle().getString("MSG_METADATA_FIELD_IN_USE");
            deleteMsg = message.toString();
        }
    }
    
    /**
     * This method checks if the metadata field is being used by a commit profile
     * found. If it is it will add it to a list object.
     * @param deleteFieldID String
     * @return List<String>
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    private List<String> findCommitProfiles(String deleteFieldID)throws IOException, ClassNotFoundException{
        // Each commit profile is deserialized according to its driver and checked for a reference
        // to the field; each check runs only while no earlier one has matched, so a profile name
        // is added at most once.
        List<String> affectedCommitProfiles = new ArrayList<String>();    
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);
        DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadCommitProfilesIter");
        // Range size -1 loads every profile, not just one page.
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();
        Row[] datRows = profilesIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            CommitProfileEntity commitProfile;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                commitProfile = (CommitProfileEntity) row.getDataProvider();
                // Matches a lowercase hex id in 8-4-4-4-12 groups. Only entries of that form are
                // treated as field references; other entries in the format and name lists are
                // skipped.
                String metadataRegex = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";                
                boolean affected = false;
                // The driver id is compared with equals, so a profile must have a non-null driver
                // id.
                String commitdriver = commitProfile.getCommitDriverID();
                byte [] configData = commitProfile.getConfigData();
                if(commitdriver.equals(DRIVER_CLASS_TEXT)){ // text
                    TextFileCommitConfiguration commitConfig = TextFileCommitConfiguration.deserializeFromByteArray(configData);
                    // Sub-folder fields count only when sub-folders are turned on for the text
                    // driver.
                    if(commitConfig.isUseDocSubFolder() && commitConfig.getSubFolderIndexes().size() > 0 && commitConfig.getSubFolderIndexes().contains(deleteFieldID)){
                        affected = true;    
                    }
                    // Format fields are checked only when a text file is actually created.
                    if(!affected && !commitConfig.isDoNotCreateTextFile() && commitConfig.getFormatFields().size() > 0){
                        for (Iterator iterator = commitConfig.getFormatFields().iterator(); iterator.hasNext();) {
                            String formatField = (String) iterator.next();                              
                            
                            if(formatField.matches(metadataRegex)) {
                                if(formatField.equals(deleteFieldID)) {
                                    affected = true;
                                    break;
                                }
                                
                            }
                        }
                        
                    }
                    // Document name fields count only when document naming is turned on.
                    if(!affected && commitConfig.isNameDoc() && commitConfig.getDocNameFields().size() > 0){
                        for (Iterator iterator = commitConfig.getDocNameFields().iterator(); iterator.hasNext();) {
                            String docNameField = (String) iterator.next();                            
                            
                            if (docNameField.matches(metadataRegex)) {                                
                                if(docNameField.equals(deleteFieldID)) {
                                    affected = true;
                                    break;
                                }
                            }                                               
                        }
                    }
                    if(affected) {                    
                        affectedCommitProfiles.add(commitProfile.getProfileName());
                    }
                }else if(commitdriver.equals(DRIVER_CLASS_CS)){//  content server
                    ContentCommitConfiguration commitConfig = ContentCommitConfiguration.deserializeFromByteArray(configData);
                    String docFilename = commitConfig.getDocumentFilename();
                    // For the content driver, a filename template refers to a field as the id in
                    // square brackets, so a plain substring search for "[" + id + "]" finds a use.
                    if(commitConfig.isDocumentFileNaming() && !docFilename.isEmpty()){
                        if(docFilename.indexOf('[' + deleteFieldID + ']')>-1) {
                            affected = true;
                        }
                    }
                    if(!affected){
                        String docTitle = commitConfig.getDocumentTitle();
                        if(docTitle.indexOf('[')>-1){
                            // Captures the text after each '[' up to the next ']'. Example: for a
                            // title "Doc [id1] of [id2]", the first find yields "id1", and
                            // searching again from one past that match's start yields "id2".
                            Pattern startChar = Pattern.compile("\\[([^\\]]+)"); 
                            Matcher matcher = startChar.matcher(docTitle); 
                            int pos = -1;
                            // Restarting at pos+1 moves past each match's opening bracket, so
                            // every bracketed reference is examined once and the loop ends when no
                            // bracket remains.
                            while(matcher.find(pos+1)){
                              pos = matcher.start();
                              if(matcher.group(1).matches(metadataRegex)) {
                                  if(matcher.group(1).equals(deleteFieldID)) {
                                      affected = true;
                                      break;
                                  }
                              }                              
                            }
                        }
                    }
                    // The dynamic mapping field counts only when dynamic assignment is on and
                    // mapping option 1 is selected.
                    if(!affected && commitConfig.isDynamicAssignment() && commitConfig.getDynamicMappingOption() == 1){
                        if(commitConfig.getDynamicMappingIndexField().equals(deleteFieldID)){
                            affected = true;
                        }
                    }
                    if(!affected){
                        // Any field mapping whose capture field is this field marks the profile as
                        // affected.
                        for (Iterator iterator = commitConfig.getFieldMappingList().iterator(); iterator.hasNext();) {
                            CaptureToContentFieldMapping c = (CaptureToContentFieldMapping) iterator.next();
                            if(c.getCaptureField().equals(deleteFieldID)){
                                affected = true;
                                break;
                            }
                        }                        
                    }
                    if(affected) {                    
                        affectedCommitProfiles.add(commitProfile.getProfileName());
                    }
                }else if (commitdriver.equals(DRIVER_CLASS_IPM)) { //oim
                    IPMCommitConfiguration commitConfig = IPMCommitConfiguration.deserializeFromByteArray(configData);
                    Map<String,FieldMapping> fieldMappingMap = new HashMap<String,FieldMapping>();
                    // For the IPM driver only the capture field of each mapping value is compared;
                    // the map keys are not.
                    Iterator<Map.Entry<String, FieldMapping>> itMappings = commitConfig.getMappings().entrySet().iterator();
                    while (itMappings.hasNext())
                    {
                        Map.Entry<String, FieldMapping> mapping = itMappings.next();
                        String captureField = mapping.getValue().getCaptureField();
                        if(captureField.equals(deleteFieldID)){
                            affected = true;
                            break;
                        }         
                    }                    
                    if(affected) {                    
                        affectedCommitProfiles.add(commitProfile.getProfileName());
                    }
                    
                }else if (commitdriver.equals(DRIVER_CLASS_DOCS)) { //docs
                    DocsCommitConfiguration commitConfig = DocsCommitConfiguration.deserializeFromByteArray(configData);
                    // Docs-driver sub-folder fields count only when sub-folder creation is turned
                    // on.
                    if(commitConfig.isCreateSubFolders() && (commitConfig.getSubFolderFields().size() > 0 && 
                                                                commitConfig.getSubFolderFields().contains(deleteFieldID))){
                        affected = true;    
                    }
                    // File name fields count only when document naming is on, and only entries of
                    // the id form are compared.
                    if(!affected && commitConfig.isNameDoc() && !commitConfig.getDocFileFields().isEmpty()){
                        String docNameField;
                        for (Iterator iterator = commitConfig.getDocFileFields().iterator(); iterator.hasNext();) {
                            docNameField = (String) iterator.next();                            
                            if (docNameField.matches(metadataRegex)) {
                                if(docNameField.equals(deleteFieldID)) {
                                    affected = true;
                                    break;
                                }
                            }                           
                        }
                    }
                    if(affected){
                        affectedCommitProfiles.add(commitProfile.getProfileName());
                    }
                }                 
            }
        }
        return affectedCommitProfiles;
    }
    
    /**
     * This method if the metadata field is being used by an import job. If it finds
     * that it is in use a list of import job names are created.
     * @param deleteFieldID String
     * @return List<String>
     */
    @SuppressWarnings("unchecked")
    private List<String> findImportJobs(String deleteFieldID){
        // An import job is affected through its database search field or through a field mapping
        // keyed by this field's id.
        List<String> affectedJobs = new ArrayList<String>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);
        DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadImportJobsIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();
        Row[] datRows = profilesIter.getAllRowsInRange();
        if(datRows != null){
            int size = datRows.length;
            ImportJob job;
            for (int i = 0; i < size; i++) {
                boolean affected = false;
                DCDataRow row = (DCDataRow)datRows[i];
                job = (ImportJob) row.getDataProvider();
                String dbSearchID = job.getDbSearchID();                
                // The database search field is consulted only when the job has a non-blank search
                // id.
                if (dbSearchID != null && !dbSearchID.trim().isEmpty()) {                    
                    String fieldID = job.getDbSearchFieldID();
                    if (fieldID.equals(deleteFieldID)) {
                        affected = true;                        
                    } 
                }
                // Field mappings are keyed by field id, so only keys are compared; a job without
                // mappings is skipped here.
                if (!affected) {
                    if (job.getFieldMappings() != null) {
                        for (Iterator<Map.Entry<String, FieldMappingInfo>> it =
                             job.getFieldMappings().entrySet().iterator();
                             it.hasNext(); ) {
                            Map.Entry<String, FieldMappingInfo> map =
                                (Map.Entry) it.next();
                            if (map.getKey().equals(deleteFieldID)) {
                                affected = true;
                                break;
                            }
                        }

                    }
                }               
                if(affected){
                    affectedJobs.add(job.getJobName());
                }
            }
        }
        return affectedJobs;
    }
    
    /**
     * This method if the metadata field is being used by an recognition job. If it finds
     * that it is in use a list of recognition job names are created.
     * @param deleteFieldID String
     * @return List<String>
     */    
    @SuppressWarnings("unchecked")
    private List<String> findRecognitionJobs(String deleteFieldID){
        // A recognition job is affected through its database lookup settings or through an
        // auto-populated job field.
        List<String> affectedJobs = new ArrayList<String>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);
        DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadJobsIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();
        Row[] datRows = profilesIter.getAllRowsInRange();
        if(datRows != null){
            int size = datRows.length;
            RecognitionJob job;
            for (int i = 0; i < size; i++) {
                boolean affected = false;
                DCDataRow row = (DCDataRow)datRows[i];
                job = (RecognitionJob) row.getDataProvider();
                // A lookup done through an index field counts when that index field is this field.
                if(job.getDblookupUsing().intValue() == RecognitionJob.DBLOOKUP_INDEXFIELD.intValue() && job.getDblookupIndexDefID().equals(deleteFieldID)){
                    affected = true;
                }                
                // A lookup profile's search field counts only when both the profile and the search
                // field are set.
                if(!affected && job.getDblookupProfile() != null && job.getDblookupSearchField() != null && job.getDblookupSearchField().equals(deleteFieldID)){
                    affected = true;
                }
                if(!affected){
                    for (Iterator iterator = job.getJobFields().iterator(); iterator.hasNext();) {
                        RecognitionJobField field = (RecognitionJobField) iterator.next();
                        // Job fields left at no auto-populate are ignored even when they point at
                        // this field.
                        if((field.getAutoPopulate().intValue() != RecognitionJobField.AUTOPOPULATE_NONE.intValue()) && field.getIndexDefID().equals(deleteFieldID)){
                            affected = true;
                            break;
                        }
                    }                    
                }
                if(affected){
                    affectedJobs.add(job.getJobName());
                }
            }
        }
        return affectedJobs;
    }

    /**
     * This method checks if the field is being used by any documnet type. And if it
     * found any document types are added to a list object.
     * @param deleteFieldID String
     * @return List<String>
     */
    @SuppressWarnings("unchecked")
    private List<String> findDocumentTypes(String deleteFieldID) {
        // Scans every document type's field list for the given field id and returns the names of
        // the types that include it, each name listed once.
        List<String>    affectedDocTypes = new ArrayList<String>();            
        FacesContext    fc               = FacesContext.getCurrentInstance();
        
        // get all document types
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);    
        DCIteratorBinding listIter = (DCIteratorBinding)bindingContainer.findIteratorBinding("loadDocumentTypesIter");           
        // Range size -1 loads every document type.
        listIter.setRangeSize(-1);
        listIter.executeQuery();      
        List<DocumentTypeEntity> allDocTypes = new ArrayList<DocumentTypeEntity>();
        if(listIter.getAllRowsInRange() != null) {
            int size = listIter.getAllRowsInRange().length;
            for(int i = 0; i < size; i++) {
                DCDataRow     datRow = (DCDataRow) listIter.getRowAtRangeIndex(i);    
                DocumentTypeEntity dte = (DocumentTypeEntity)datRow.getDataProvider();
                // The document type with id "0" is excluded from the scan.
                if(!dte.getDocTypeID().equals("0")){
                    allDocTypes.add(dte);
                }
            }
        }
            
        // see if any are using the field being deleted
        for(DocumentTypeEntity dte : allDocTypes) {                   
            // iterator will be changed, set new ID
            docTypeID = dte.getDocTypeID();
            // The binding container is resolved again for each document type, after docTypeID has
            // been set, so the per-type field iterator is queried for that type.
            bindingContainer = fc.getApplication().evaluateExpressionGet(fc,"#{bindings}",DCBindingContainer.class);                
            DCIteratorBinding listIterator = (DCIteratorBinding)bindingContainer.findIteratorBinding("loadDocumentTypeIndexDefinitionsIter");
            listIterator.setRangeSize(-1);
            listIterator.executeQuery();      
            if(listIterator.getAllRowsInRange() != null) {
                int size =listIterator.getAllRowsInRange().length;
                for(int j = 0; j < size; j++) {
                    DCDataRow datRow = (DCDataRow) listIterator.getRowAtRangeIndex(j);    
                    IndexDefinitionEntity ide  = (IndexDefinitionEntity)datRow.getDataProvider();
                    // Stops at the first matching field of a type; the contains check keeps a name
                    // from being added twice when two types share it.
                    if(ide.getIndexFieldID().equals(deleteFieldID)) {
                        if(!affectedDocTypes.contains(dte.getDocTypeName())){
                            affectedDocTypes.add(dte.getDocTypeName());
                        }
                        break;
                    }
                }                
            }
        }
        return affectedDocTypes;
    }

}
