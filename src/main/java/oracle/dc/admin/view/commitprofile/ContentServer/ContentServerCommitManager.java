/*
 * Backs the ADF Faces pages that edit a Content Server commit profile. It holds one
 * ContentCommitConfiguration in currSetting, turns its values into select lists and table models
 * for the page, and writes popup edits back into it. Login follows one of two paths chosen by the
 * user's roles, and a successful login enables the tabs. Table lists are built lazily from
 * currSetting, and handlers set them to null after each change so the next render rebuilds them.
 * The title and file-name builders show field names in brackets but store field IDs, converting
 * through availableFields, so setIndexDefs must run before the builders, the substitution helpers
 * or setSettingData are used.
 */
package oracle.dc.admin.view.commitprofile.ContentServer;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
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
import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.input.RichSelectOneListbox;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.jbo.Row;
import oracle.odc.commit.CommitDriverCommonMetadata;
import oracle.odc.commit.cs.CaptureToContentFieldMapping;
import oracle.odc.commit.cs.ContentAttributeMappingInfo;
import oracle.odc.commit.cs.ContentCommitConfiguration;
import oracle.odc.commit.cs.ContentFieldNameInfo;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

/**
 * Implements Serializable, but mapIndexDefinitions is transient, so after this bean is
 * deserialized that map is null until setIndexDefs runs again.
 */
public class ContentServerCommitManager implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Keys passed to AdminUtil.getPopupID to find the client IDs of the title builder, file-name
     * builder, custom field, mapping, attribute and the two delete-confirm popups.
     */
    private static final String POPUP_ID_DOC_TITLE = "Document_Title";
    private static final String POPUP_ID_DOC_FILE_NAME = "Document_File_Name_Builder";    
    private static final String POPUP_ID_CUSTOM = "pCustom";
    private static final String POPUP_ID_MAPPING = "pMapping";
    private static final String POPUP_ID_ATTRIBUTE = "pAttribute";
    private static final String POPUP_ID_CONFIRM_ATTRIBUTE = "pConfirmAttribute";
    private static final String POPUP_ID_CONFIRM = "pConfirmCustom";
    /**
     * Role names checked through the ADF security context. Only a user with the viewer role and
     * without the manager role takes the viewer login path; anyone else, including a user with
     * neither role, takes the manager path.
     */
    private static final String ROLE_MANAGER = "CaptureWorkspaceManager";
    private static final String ROLE_VIEWER = "CaptureWorkspaceViewer";
    /**
     * Values of the two separator entries that setIndexDefs appends to availableFields. The
     * builders insert a literal dash or a single space for them instead of a bracketed label.
     */
    private static final String PLACEHOLDER_DASH = "-";
    private static final String PLACEHOLDER_SPACE = "[space]";
    
    //CREDENTIAL
    private String userName;
    /**
     * Kept as a char array. getPassword builds a String from it only when asked, and
     * getPasswordChars hands out the array itself.
     */
    private char[] password;
    private AdminHelp adminHelp;
    private AdminUtil adminUtil;
    /**
     * Starts false and becomes true only after login completes without an exception; a failed
     * login sets it back to false.
     */
    private boolean enableTabs = false;    
    /**
     * Set by the add actions to false and by the edit actions to true just before a popup opens,
     * and exposed to the page through isIsEdit.
     */
    private boolean isEdit;
    /**
     * Field type of the mapping row being edited, chosen in editMapping. getMappingMetadataFields
     * filters the index fields by it and sets it to TYPE_ALL when it is null.
     */
    private Integer editFieldType;
    /**
     * The custom, mapping and attribute popup IDs are looked up on first use and then reused for
     * every later open and close.
     */
    private String customPopupID;
    private String mappingPopupID;
    private String attributePopupID;
    /**
     * Connection status text shown on the page; it starts as the not-connected message and each
     * login attempt replaces it.
     */
    private String dbStatus;
    /**
     * Overwritten by each delete-confirm action, so the perform and cancel handlers close
     * whichever confirm popup was opened most recently.
     */
    private String confirmDeletePopupID;

    /**
     * Working copy of the document title in display form, with field names in brackets, while the
     * title builder popup is open. OK converts it to IDs and stores it; Cancel reloads it from the
     * stored title.
     */
    private String tempDocTitle;
    private String docTitleSelectedField;
    /**
     * File-name counterpart of the title builder state, with the same display-form working copy
     * and the same OK and Cancel handling.
     */
    private String docFileNameSelectedField;
    private String tempDocFileName;
    /**
     * Copied lazily from the stored title, which is in ID form, on first read.
     */
    private String docTitleIndexId;
    /**
     * Display form of the stored title, loaded lazily and updated by handleDocTitleOK.
     */
    private String docTitleIndexName;
    private String docFileIndexName;
    private String docFileIndexId;
    /**
     * The configuration being edited. Every select list and table model in this bean is derived
     * from it, and every popup OK writes back into it.
     */
    private ContentCommitConfiguration currSetting;
    
    /**
     * Working objects edited inside the custom field, mapping and attribute popups before OK
     * applies them.
     */
    private ContentFieldNameInfo currCustomField;
    private CaptureToContentFieldMapping currMapping;
    private ContentAttributeMappingInfo currAttribute;
    
    private List<String> docTitleIndexes;
    /**
     * Builder choices whose value is a field ID in brackets and whose label is the field name in
     * brackets, followed by the dash and space entries. Filled only by setIndexDefs.
     */
    private List<SelectItem> availableFields; 
    private List<SelectItem> contentServerDocumentTypes;
    private List<SelectItem> contentServerSecurityGroups;
    private List<SelectItem> contentServerAccounts;
    private List<SelectItem> attributeDocumentTypes; 
    private List<SelectItem> attributeSecurityGroups;
    private List<SelectItem> attributeAccounts;
    /**
     * Choices for the mapping popup: a not-mapped entry, then index fields and common metadata.
     * editMapping sets it to null so the getter rebuilds it filtered by editFieldType.
     */
    private List<SelectItem> mappingMetadataFields;
    /**
     * Unfiltered variant of the mapping choices, built once from all index fields and all common
     * metadata.
     */
    private List<SelectItem> allMappingMetadataFields;
    private List<SelectItem> metadataFields;
    private List<SelectItem> picklistSources;
    private List<SelectItem> picklists;
    private List<SelectItem> picklistItems;
    /**
     * Rows of the content mapping table, rebuilt by initfieldMappingList whenever it is null.
     * Under dynamic assignment with option 0 its first three rows are the account, content type
     * and security group rows.
     */
    private List<CaptureToContentFieldMapping> fieldMappingList;
    /**
     * Filled from currSetting.getCustomMetadataList() the first time the table model is read after
     * this field is set to null.
     */
    private List<ContentFieldNameInfo> customMetadataList;
    private List<ContentAttributeMappingInfo> attributeMappingList;
    private List<IndexDefinitionEntity> indexDefs;
    /**
     * Index definitions keyed by index field ID, used by validateConfiguration to find title and
     * file-name references to fields that are no longer defined.
     */
    private transient HashMap<String,IndexDefinitionEntity> mapIndexDefinitions;
    
    /**
     * Starts with an empty configuration and the not-connected status. Lists that need Faces
     * bindings are built later by their getters, not here.
     */
    public ContentServerCommitManager(){
        currSetting = new ContentCommitConfiguration();
        adminUtil = new AdminUtil();
        adminHelp = new AdminHelp();
        dbStatus = adminUtil.getCsBundle().getString("CS_MSG_NOTCONNECTED");                    
    }

    public void setCurrSetting(ContentCommitConfiguration currSetting) {
        this.currSetting = currSetting;
    }

    public ContentCommitConfiguration getCurrSetting() {
        return currSetting;
    }
    
    //This method loads credential from CSF.
    public void loadCredential(){
        //To check what role user is logged in with
        ADFContext adfCtx = ADFContext.getCurrent();
        // The role flags are read once here and decide the branch below.
        SecurityContext secCtx = adfCtx.getSecurityContext();
        boolean managerRights = secCtx.isUserInRole(ROLE_MANAGER);
        boolean observer = secCtx.isUserInRole(ROLE_VIEWER);
        String currentUser = secCtx.getUserName();
        // The summary is only used in log text and does not affect which path is taken.
        String currentRole = getRoleSummary(managerRights, observer);

        //when only a viewer is logged in, the login method is called instead of reading the credential
        if(!managerRights && observer){
            // Viewer-only users never read the stored credential: login runs the viewer operation
            // instead, and this method leaves userName and password as they were.
            AdminUtil.getLogger().info("User " + currentUser + " with role path " + currentRole + " opening Content Server commit profile; using backend viewer login path.");
            login();
            return;
        }
        if(!managerRights){
            return;
        }
        
        AdminUtil.getLogger().info("User " + currentUser + " with role path " + currentRole + " loading Content Server commit profile credential through manager binding.");
        FacesContext fc = FacesContext.getCurrentInstance();
        // Resolves the current page's binding container through the bindings expression; the page
        // definition must declare loadCredentialIter for the lookup below to find it.
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        DCIteratorBinding credentialIter = bindingContainer.findIteratorBinding("loadCredentialIter");
        //Execute the iterator query        
        credentialIter.executeQuery();
        // Only the first row is used. Its data provider is cast to PasswordCredential, and its
        // name and password become the values a later manager login passes to currSetting. With no
        // rows the fields keep their previous values.
        Row[] datRows = (Row[])credentialIter.getAllRowsInRange();
        if(datRows != null && datRows.length > 0){
            DCDataRow row = (DCDataRow) datRows[0];
            PasswordCredential pc  = (PasswordCredential)row.getDataProvider();
            userName = pc.getName();
            password = pc.getPassword();
        }
    }

    /**
     * Connects currSetting to Content Server and sets dbStatus and enableTabs from the outcome.
     * Every exception, including binding errors turned into one, is caught here, so callers never
     * see a failure except through dbStatus.
     */
    public void login(){
        try {
            ADFContext adfCtx = ADFContext.getCurrent();
            SecurityContext secCtx = adfCtx.getSecurityContext();
            boolean managerRights = secCtx.isUserInRole(ROLE_MANAGER);
            boolean observer = secCtx.isUserInRole(ROLE_VIEWER);
            String currentUser = secCtx.getUserName();
            String currentRole = getRoleSummary(managerRights, observer);

            //viewer login uses the dedicated data control operation
            if(!managerRights && observer){
                AdminUtil.getLogger().info("User " + currentUser + " with role path " + currentRole + " executing Content Server viewer auto-login.");
                FacesContext fc = FacesContext.getCurrentInstance();
                DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
                // The viewer operation comes from the page's binding container; its result
                // replaces currSetting only when it is a ContentCommitConfiguration, otherwise the
                // current configuration is kept.
                OperationBinding operationBinding = bindingContainer.getOperationBinding("loginContentCommitProfileForViewing");
                Object result = operationBinding.execute();
                // The first binding error is rethrown so it reaches the failure handling below and
                // its text is appended to the status message.
                if(!operationBinding.getErrors().isEmpty()){
                    throw new Exception(operationBinding.getErrors().get(0)+"");
                }
                if(result instanceof ContentCommitConfiguration){
                    currSetting = (ContentCommitConfiguration)result;
                }
            }else{
                //manager path keeps explicit login using credentials populated in the UI
                AdminUtil.getLogger().info("User " + currentUser + " with role path " + currentRole + " executing Content Server login from UI-supplied credential state.");
                // Uses userName and password as filled by loadCredential or by the page through
                // the setters.
                currSetting.login(userName,password);    
            }
            // Reached only when neither branch raised an exception.
            enableTabs = true;
            dbStatus = adminUtil.getCsBundle().getString("CS_MSG_CONNECTED");
        }catch (Exception ex) {
            // The failure text and the exception message are joined with a newline, e.g. the
            // failed-to-connect text followed by the server's error on the next line.
            dbStatus = adminUtil.getCsBundle().getString("CS_MSG_FAILEDTOCONNECT") + "\n" + ex.getMessage();              
            enableTabs = false;
            AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CONN_CS"), ex);
            ex.printStackTrace();  
        }       
    }

    //Describes the user's roles for logging, including users holding both roles.
    private String getRoleSummary(boolean managerRights, boolean observer){
        // Example: both flags true gives the manager and viewer role names joined by a plus sign;
        // both false gives none.
        if(managerRights && observer){
            return ROLE_MANAGER + "+" + ROLE_VIEWER;
        }
        if(managerRights){
            return ROLE_MANAGER;
        }
        if(observer){
            return ROLE_VIEWER;
        }
        return "none";
    }

    /**
     * Built from currSetting on first read and cached; nothing in this class sets it back to null,
     * so the list stays as first read for the life of the bean.
     */
    public List<SelectItem> getContentServerDocumentTypes(){
        if(contentServerDocumentTypes == null){
            contentServerDocumentTypes = new ArrayList<>();
            for(String docType : currSetting.getContentServerDocumentTypes()){
                contentServerDocumentTypes.add(new SelectItem(docType, docType));
            }  
        }  
        return contentServerDocumentTypes;        
    }
    
    /**
     * Same lazy, cached pattern as the document type list, using the security groups from
     * currSetting.
     */
    public List<SelectItem> getContentServerSecurityGroups(){
        if (contentServerSecurityGroups == null) {
            contentServerSecurityGroups = new ArrayList<>();
            for (String securityGroup : currSetting.getContentServerSecurityGroups()) {
                contentServerSecurityGroups.add(new SelectItem(securityGroup, securityGroup));
            }
        }
        return contentServerSecurityGroups;
    }

    /**
     * Same lazy pattern; when Content Server reports no accounts, a single entry with an empty
     * value and the no-account message as label is added so the choice is never empty.
     */
    public List<SelectItem> getContentServerAccounts() {
        if (contentServerAccounts == null) {
            contentServerAccounts = new ArrayList<>();
            for (String serverAccount : currSetting.getContentServerAccounts()) {
                contentServerAccounts.add(new SelectItem(serverAccount, serverAccount));
            }
            if (currSetting.getContentServerAccounts().size() == 0) {
                contentServerAccounts.add(new SelectItem("", adminUtil.getCsBundle().getString("CS_MSG_NOACCOUNT")));
            }
        }
        return contentServerAccounts;
    }

    public void setPicklistSources(List<SelectItem> picklistSources) {
        this.picklistSources = picklistSources;
    }

    /**
     * Starts with the none entry, then adds one entry per pick-list source row with the source ID
     * as value and its name as label. Cached until the setter replaces it.
     */
    public List<SelectItem> getPicklistSources() {
        if (picklistSources == null) {
            picklistSources = new ArrayList<>();
            picklistSources.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
            DCIteratorBinding sourcesIter = (DCIteratorBinding)bindingContainer.get("loadPickListSourcesIter");
            // A range size of -1 makes the iterator return all rows instead of one page, so
            // getAllRowsInRange yields every source.
            sourcesIter.setRangeSize(-1);
            //Execute the iterator query        
            sourcesIter.executeQuery();
            Row[] datRows = sourcesIter.getAllRowsInRange();            
            if (datRows != null) {
                int size = datRows.length;
                for (int i = 0; i < size; i++) {
                    DCDataRow row = (DCDataRow) datRows[i];
                    PickListSourceEntity s = (PickListSourceEntity) row.getDataProvider();
                    picklistSources.add(new SelectItem(s.getId(), s.getSourceName()));
                }
            }
        }
        return picklistSources;
    }

    public void setPicklists(List<SelectItem> picklists) {
        this.picklists = picklists;
    }
    
    /**
     * Loaded from loadPickListItemsIter with no none entry. Cached until pickListSourceChanged or
     * pickListChanged sets it to null.
     */
    public List<SelectItem> getPicklistItems() {
        if (picklistItems == null) {
            picklistItems = new ArrayList<>();
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
            DCIteratorBinding listIter = (DCIteratorBinding)bindingContainer.get("loadPickListItemsIter");
            listIter.setRangeSize(-1);
            //Execute the iterator query        
            listIter.executeQuery();
            Row[] datRows = listIter.getAllRowsInRange();            
            if (datRows != null) {
                int size = datRows.length;
                for (int i = 0; i < size; i++) {
                    DCDataRow row = (DCDataRow) datRows[i];
                    PickListItemEntity p = (PickListItemEntity) row.getDataProvider();
                    picklistItems.add(new SelectItem(p.getId(), p.getItemValue()));

                }
            }
        }
        return picklistItems;
    }
    
    /**
     * Rebuilt on every call. With a dynamic mapping pick-list source ID set, it holds the none
     * entry plus every row of loadPickListsIter; with the ID null or empty, only the none entry.
     */
    public List<SelectItem> getPicklists() {
        if (picklists == null) {
            picklists = new ArrayList<>();
            picklists.add(adminUtil.getNoneItem());
        }
        if(currSetting.getDynamicMappingPicklistSourceId() != null && !currSetting.getDynamicMappingPicklistSourceId().isEmpty()){
            picklists = new ArrayList<>();
            picklists.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
            DCIteratorBinding listIter = (DCIteratorBinding)bindingContainer.get("loadPickListsIter");
            listIter.setRangeSize(-1);
            //Execute the iterator query        
            listIter.executeQuery();
            Row[] datRows = listIter.getAllRowsInRange();                     
            if (datRows != null) {
                int size = datRows.length;
                for (int i = 0; i < size; i++) {
                    DCDataRow row = (DCDataRow) datRows[i];
                    PickListEntity p = (PickListEntity) row.getDataProvider();
                    picklists.add(new SelectItem(p.getId(), p.getPickListName()));

                }
            }
        }else{
            picklists = new ArrayList<>();
            picklists.add(adminUtil.getNoneItem());
        }
        return picklists;
    }

    /**
     * A null new value is ignored. Otherwise the flag is stored and the mapping rows are dropped
     * so the next render adds or removes the three leading dynamic rows.
     */
    public void dynamicAssignmentChanged(ValueChangeEvent valueChangeEvent) {
        if(valueChangeEvent.getNewValue() == null){
            return;
        }
        currSetting.setDynamicAssignment((Boolean) valueChangeEvent.getNewValue());
        fieldMappingList = null;
    }

    /**
     * Only option 0 adds the three leading rows in initfieldMappingList, so a change of option
     * also forces the mapping table to be rebuilt.
     */
    public void dynamicAssignmentOptionChanged(ValueChangeEvent valueChangeEvent) {
        if(valueChangeEvent.getNewValue() == null){
            return;
        }
        currSetting.setDynamicMappingOption((Integer) valueChangeEvent.getNewValue());

        fieldMappingList = null;
    }


    //Utility method to get index of currently selected rows in a Table
    private Integer[] getSelectedIndexes(RichTable table) {
        // Returns the selected row keys cast to Integer, in the set's iteration order; the cast
        // requires every key to be an Integer index into the table's list. A null or empty
        // selection gives an empty array.
        RowKeySet selected = table.getSelectedRowKeys();
        if (selected == null) {
            return new Integer[] {};
        }
        int total = selected.getSize();
        if (total == 0) {
            return new Integer[] {};
        }
        Integer[] selectedIndexes = new Integer[total];
        int i = 0;
        for (Iterator it = selected.iterator(); it.hasNext(); ) {
            Integer rowIndex = (Integer) it.next();
            selectedIndexes[i] = rowIndex;
            i++;
        }
        Arrays.sort(selectedIndexes);
        return selectedIndexes;
    }

    //Called when user wants to delete Custom Metadata 
    //on User Confirming deletion
    public void performDeleteCustom(ActionEvent actionEvent) {                
        // For each selected custom field, from the last selection entry back to the first, removes
        // the first field mapping whose content field equals the field's caption and then the custom
        // entry with that name.
        RichTable customFieldTable = getCustomFieldTable();
        RichTable captureToContentFieldMappingTable = getCaptureToContentFieldMappingTable();
        Integer[] selectedIndexes = getSelectedIndexes(customFieldTable);
        int total = selectedIndexes.length;
        if (total == 0) {
            return;
        }
        
        Integer CSsize = currSetting.getContentServerFields().size();
        if (currSetting.isDynamicAssignment() && currSetting.getDynamicMappingOption() == 0) {
            CSsize += 3;
        }
        
        for (int counter = total - 1; counter >= 0; counter--) {
            ContentFieldNameInfo delCustom = customMetadataList.get(selectedIndexes[counter]);
           
            // Each loop breaks right after its removal, so the for-each iterator is not advanced
            // over the list it just changed.
            for (CaptureToContentFieldMapping c : currSetting.getFieldMappingList()) {
                if (c.getContentField().equals(delCustom.getCaption())) {
                    currSetting.getFieldMappingList().remove(c);
                    break;
                }
            }
            for(ContentFieldNameInfo c : currSetting.getCustomMetadataList()) {
                if (c.getName().equals(delCustom.getName())) {
                    currSetting.getCustomMetadataList().remove(c);
                    break;
                }               
            }
        }
        // Both caches are dropped so the custom field and mapping tables rebuild from currSetting;
        // the selection is cleared because its row indexes would point at the wrong rows.
        customMetadataList = null;   
        fieldMappingList = null;
        customFieldTable.getSelectedRowKeys().clear();
        AdfFacesContext.getCurrentInstance().addPartialTarget(customFieldTable);
        AdfFacesContext.getCurrentInstance().addPartialTarget(captureToContentFieldMappingTable);
        AdminUtil.closePopUp(confirmDeletePopupID);
    }
    
    //Called when user wants to delete Attribute
    //on User Confirming deletion    
    public void performDeleteAttribute(ActionEvent actionEvent) {        
        // Removes the selected attribute rows from both attributeMappingList and currSetting.
        RichTable contentAttributeMappingTable = getContentAttributeMappingTable();        
        Integer[] selectedIndexes = getSelectedIndexes(contentAttributeMappingTable);
        int total = selectedIndexes.length;
        if (total == 0) {
            return;
        }

        // Walks the selected indexes from last to first. When they are in ascending order,
        // removing by position then never shifts a row still to be removed: with 1 and 3 selected,
        // row 3 goes first and row 1 second.
        for (int counter = total - 1; counter >= 0; counter--) {
            ContentAttributeMappingInfo c = attributeMappingList.get(selectedIndexes[counter]);
            // intValue makes this the remove-by-position overload; passing the Integer itself
            // would call remove(Object) and search for an equal element instead.
            attributeMappingList.remove(selectedIndexes[counter].intValue());
            currSetting.getAttributeMappingList().remove(c);
        }
        contentAttributeMappingTable.getSelectedRowKeys().clear();
        AdfFacesContext.getCurrentInstance().addPartialTarget(contentAttributeMappingTable);
        AdminUtil.closePopUp(confirmDeletePopupID);
    }


    public void cancelDelete(ActionEvent actionEvent) {
        // Closes whichever confirm popup the most recent show action opened.
        AdminUtil.closePopUp(confirmDeletePopupID);
    }

    /**
     * Rebuilds availableFields, metadataFields, mappingMetadataFields and the ID lookup map from
     * the given definitions. It must run before the builders, the substitution helpers,
     * getTempDocTitle and validateConfiguration read them.
     */
    public void setIndexDefs(List<IndexDefinitionEntity> indexDefs) {
        this.indexDefs = indexDefs;
        availableFields = new ArrayList<>();
        metadataFields = new ArrayList<>();
        mappingMetadataFields = new ArrayList<>();        
        mappingMetadataFields.add(new SelectItem(null, adminUtil.getCsBundle().getString("CS_MSG_NOTMAPPED")));
        Iterator<IndexDefinitionEntity> it = indexDefs.iterator();      
        while(it.hasNext()){
            IndexDefinitionEntity e = it.next();
            // Example: an index with ID F1 and name Invoice gives value [F1] and label [Invoice],
            // the bracketed pair that the two substitution helpers swap.
            availableFields.add(new SelectItem("[" + e.getIndexFieldID() + "]" , "[" + e.getFieldName() + "]"));
            metadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
            mappingMetadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
        }
        // The separator entries always follow every field entry.
        availableFields.add(new SelectItem(PLACEHOLDER_DASH, adminUtil.getCsBundle().getString("CS_MSG_DASH")));
        availableFields.add(new SelectItem(PLACEHOLDER_SPACE,adminUtil.getCsBundle().getString("CS_MSG_SPACE")));    

        PreferenceManager pm = PreferenceManager.getSessionBean();
        Locale requestLocale = pm.getLocale();
        // Common metadata labels come in the locale from the session's preferences and are added
        // after the index fields.
        List<NameIdPair> commonMetadata = CommitDriverCommonMetadata.getMappableMetadata(CommitDriverCommonMetadata.TYPE_ALL, requestLocale);
        for(NameIdPair nameId : commonMetadata)
        {
            mappingMetadataFields.add(new SelectItem(nameId.getId(), nameId.getName()));
        }
        mapIndexDefinitions = new HashMap<>();
        for (IndexDefinitionEntity indexDef : indexDefs) {
            String indexID = indexDef.getIndexFieldID();
            mapIndexDefinitions.put(indexID,indexDef);
        }        
    }

    //Called when a user wants to add Custom Field
    //Addition is performed on confirming by user in UI
    public void addCustomField(ActionEvent actionEvent) {
        // A fresh object is edited, so cancelling the popup leaves currSetting untouched; it is
        // added only when OK passes validation.
        currCustomField = new ContentFieldNameInfo();
        if(customPopupID == null){
            customPopupID = AdminUtil.getPopupID(POPUP_ID_CUSTOM);
        }
        isEdit = false;        
        AdminUtil.showPopUp(customPopupID);        
    }
    
    //Called when a user wants to add Attribute Mapping
    //Addition is performed on confirming by user in UI
    public void addContentAttributeMapping(ActionEvent actionEvent) {
        currAttribute = new ContentAttributeMappingInfo();
        if(attributePopupID == null){
            attributePopupID = AdminUtil.getPopupID(POPUP_ID_ATTRIBUTE);
        }
        isEdit = false;
        AdminUtil.showPopUp(attributePopupID);
    }


    public void showHelpCustomFields(ActionEvent actionEvent) {
        adminHelp.showHelp("c_com_add_cstm_flds.htm-A1005766253");
    }

    //OK on Custom Field Popup
    public void addEditCustomFieldOK(ActionEvent actionEvent) {        
        // After validation, an existing custom entry with the same name turns this into an edit;
        // otherwise the working field is appended to currSetting together with an unmapped mapping
        // row keyed by its caption.
        String errorString = validateCustom(); 
        if (errorString != null && !errorString.isEmpty()) {
            // The error is added as a global message and the popup stays open because the close
            // call below is not reached.
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "", errorString));
            return;
        }
        Iterator<ContentFieldNameInfo> it =  customMetadataList.iterator();
        ContentFieldNameInfo customField = null;
        while(it.hasNext()){
            ContentFieldNameInfo e = it.next();
            if(e.getName().equals(currCustomField.getName())){
                customField = e;
                break;
            }
        }
        
        RichTable customFieldTable = getCustomFieldTable();
        RichTable captureToContentFieldMappingTable = getCaptureToContentFieldMappingTable();
        
        // New field: the capture side of its mapping starts unmapped, so the user maps it later in
        // the mapping table.
        if(customField == null){
            CaptureToContentFieldMapping mapping = new CaptureToContentFieldMapping();
            mapping.setCaptureField(null);
            mapping.setContentField(currCustomField.getCaption());
            currSetting.getFieldMappingList().add(mapping);
            currSetting.getCustomMetadataList().add(currCustomField);
            
        }else{
            // For an edit the mapping row is found by position, since custom rows follow the
            // Content Server field rows, plus the three dynamic rows under option 0. Example: 5
            // server fields, option 0 and selected custom row 1 give row 5 + 3 + 1 = 9.
            int selectedRow = getSelectedRowIndex(customFieldTable);
            Integer CSsize = currSetting.getContentServerFields().size();
            if (currSetting.isDynamicAssignment() && currSetting.getDynamicMappingOption() == 0) {
                CSsize += 3;
            }
            CaptureToContentFieldMapping temp = fieldMappingList.get(CSsize + selectedRow);
            temp.setContentField(currCustomField.getCaption());
            customField.setName(currCustomField.getName());
            customField.setCaption(currCustomField.getCaption());
            // The caption is also set on the entry at the same row of currSetting's custom list,
            // which relies on that list and the table having the same order.
            ContentFieldNameInfo e = this.currSetting.getCustomMetadataList().get(selectedRow);
            e.setCaption(currCustomField.getCaption());
        }
        // Both caches are dropped so both tables show the new caption on the next render.
        customMetadataList = null;
        fieldMappingList = null;
        AdminUtil.closePopUp(customPopupID);
        AdfFacesContext.getCurrentInstance().addPartialTarget(captureToContentFieldMappingTable);
        AdfFacesContext.getCurrentInstance().addPartialTarget(customFieldTable);
    }

    //Validate Custom Popup Field Input
    private String validateCustom(){
       // Returns the missing-caption message when the caption is null or empty, otherwise null;
       // the caller treats null and empty alike as valid.
       String errorEdit = "";                 
       if(currCustomField.getCaption() == null || currCustomField.getCaption().isEmpty())
       {
           errorEdit = adminUtil.getCsBundle().getString("CS_MSG_NOCUSTOMCAPTION");
           return errorEdit;
       }        
       if(!errorEdit.isEmpty())
       {
           return errorEdit;
       }
       return null;
    }
    
    //Called when user clicks OK on Attribute Mapping Popup    
    public void addEditAttributeOK(ActionEvent actionEvent) {
        // An attribute in the table list with the same field value means an edit; otherwise the
        // working attribute is appended to currSetting. This match is case-sensitive, while
        // validateFieldValue checks for duplicates ignoring case.
        Iterator<ContentAttributeMappingInfo> it =  attributeMappingList.iterator();
        ContentAttributeMappingInfo attribute = null;
        while(it.hasNext()){
            ContentAttributeMappingInfo e = it.next();
            if(e.getFieldValue().equals(currAttribute.getFieldValue())){
                attribute = e;
                break;
            }
        }
        if(attribute == null){
            currSetting.getAttributeMappingList().add(currAttribute); 
         
        }else{
            // Every entry in currSetting with a matching field value gets the new type, account
            // and security group, and the same values are set on that entry's position in the
            // table list.
            Iterator<ContentAttributeMappingInfo> itr = currSetting.getAttributeMappingList().iterator();
            while(itr.hasNext()) {
                ContentAttributeMappingInfo c = itr.next();
                if (c.getFieldValue().equals(currAttribute.getFieldValue())) {
                    c.setDocType(currAttribute.getDocType());
                    c.setDocAccount(currAttribute.getDocAccount());
                    c.setDocSecurityGroup(currAttribute.getDocSecurityGroup());   
                    Integer index = attributeMappingList.indexOf(c);
                    attributeMappingList.get(index).setDocType(currAttribute.getDocType());
                    attributeMappingList.get(index).setDocAccount(currAttribute.getDocAccount());
                    attributeMappingList.get(index).setDocSecurityGroup(currAttribute.getDocSecurityGroup());   
                }
            }
        }
      
        // The table list is not set to null here, so a newly added attribute reaches the table
        // only through the list it shares with currSetting.
        AdminUtil.closePopUp(attributePopupID);
    }

    public void showHelpTitleBuilder(ActionEvent actionEvent) {
        // The help topic is identified by a fixed page anchor string.
        adminHelp.showHelp("c_com_title_builder.htm-A1005764364");
    }

    public void handleDocTitleCancel(ActionEvent actionEvent) {
        // Discards builder edits by reloading the display form of the stored title.
        tempDocTitle = substituteIndexIdWithName(currSetting.getDocumentTitle());
        AdminUtil.closePopUp(AdminUtil.getPopupID(POPUP_ID_DOC_TITLE));
    }

    public void handleDocFileNameCancel(ActionEvent actionEvent) {
        // Discards file-name builder edits the same way, from the stored file name.
        tempDocFileName = substituteIndexIdWithName(currSetting.getDocumentFilename());
        AdminUtil.closePopUp(AdminUtil.getPopupID(POPUP_ID_DOC_FILE_NAME));
    }


    //Close Attribute Popup on Cancel
    public void cancelEditAttribute(ActionEvent actionEvent) {
        // Closes the attribute popup without touching currSetting; an added attribute is only
        // stored by OK.
        AdminUtil.closePopUp(AdminUtil.getPopupID("pAttribute"));
    }
    
    //Close Custom Popup on Cancel
    public void addEditCustomFieldCancel(ActionEvent actionEvent) {
        // Closing is all Cancel does; the working field is only applied by OK.
        AdminUtil.closePopUp(AdminUtil.getPopupID(POPUP_ID_CUSTOM));
    }

    public void handleDocTitleOK(ActionEvent actionEvent) {
        // Stores the title with bracketed names turned back into bracketed IDs, e.g.
        // [Invoice]-[Date] becomes [F1]-[F2], and keeps the display form for the page.
        currSetting.setDocumentTitle(substituteIndexNameWithId(tempDocTitle));
        docTitleIndexName  = tempDocTitle;
        AdminUtil.closePopUp(AdminUtil.getPopupID(POPUP_ID_DOC_TITLE));
    }


    public void showHelpAttributeMapping(ActionEvent actionEvent) {
        adminHelp.showHelp("c_com_metadata_mpg.htm-A1005764942");
    }

    public void handleDocFileNameOK(ActionEvent actionEvent) {
        // Same conversion for the file name: IDs are stored and the display form is kept for the
        // page.
        currSetting.setDocumentFilename(substituteIndexNameWithId(tempDocFileName));
        docFileIndexName = tempDocFileName;
        AdminUtil.closePopUp(AdminUtil.getPopupID(POPUP_ID_DOC_FILE_NAME));
    }

    public void showHelpDocFileNameBuilder(ActionEvent actionEvent) {
        adminHelp.showHelp("c_com_doc_builder.htm-A1005767690");
    }
    
    //Content Mapping : Edit OK
    public void editMappingOK(ActionEvent actionEvent) {
        // Under dynamic assignment option 0, rows 0 to 2 set the account, content type or security
        // group mapping field instead of a field mapping. Any other row adds, updates or removes
        // the field mapping matched by content field.
        CaptureToContentFieldMapping mapping = new CaptureToContentFieldMapping();
        RichTable captureToContentFieldMappingTable = getCaptureToContentFieldMappingTable(); 
        mapping.setCaptureField(currMapping.getCaptureField());
        mapping.setContentField(currMapping.getContentField());
        // Needs a selected row; with none the index is -1, which falls through to the field
        // mapping path below.
        int selectedIndex = getSelectedRowIndex(captureToContentFieldMappingTable);
        //The first three rows hold the Account, Content Type and Security Group mapping fields
        if(currSetting.isDynamicAssignment() && currSetting.getDynamicMappingOption() == 0 
                && fieldMappingList.size() >= 3 && selectedIndex <= 2) {
            // A null capture field clears the chosen dynamic mapping field.
            String value = null;
            if(currMapping.getCaptureField() != null) {
                value = currMapping.getCaptureField();
            }               
            if(selectedIndex == 0) //Account
            {
                currSetting.setAccountMappingField(value);  
                AdminUtil.closePopUp(mappingPopupID);
                fieldMappingList = null;
                AdfFacesContext.getCurrentInstance().addPartialTarget(captureToContentFieldMappingTable);
                return;               
            }   else if(selectedIndex == 1) //Document Type
                {
                    currSetting.setContentTypeMappingField(value);  
                    AdminUtil.closePopUp(mappingPopupID);
                    fieldMappingList = null;
                    AdfFacesContext.getCurrentInstance().addPartialTarget(captureToContentFieldMappingTable);
                    return;                
                }   else if(selectedIndex == 2) //Security Group
                    {
                        currSetting.setSecurityGroupMappingField(value);
                    }
            AdminUtil.closePopUp(mappingPopupID);
            fieldMappingList = null;
            AdfFacesContext.getCurrentInstance().addPartialTarget(captureToContentFieldMappingTable);
            return;                      
        }         
        // Not mapped, a null capture field, removes the stored mapping for that content field. If
        // several match, the loop keeps the last index found and only that one is removed.
        Integer index = -1;
        if(currMapping.getCaptureField() == null) {
            for(int i=0; i<currSetting.getFieldMappingList().size(); i++) {
                if(currSetting.getFieldMappingList().get(i).getContentField().equals(mapping.getContentField())) {
                    index = i;
                }
            }
            if(index != -1) {
                CaptureToContentFieldMapping c = currSetting.getFieldMappingList().get(index);
                currSetting.getFieldMappingList().remove(c);
            }
        }
        else {
            // Every stored mapping with this content field gets the new capture field; a new
            // mapping is appended only when none matched.
            Boolean bExists = false;
            for (CaptureToContentFieldMapping c : currSetting.getFieldMappingList()) {                                
                if (c.getContentField().equals(mapping.getContentField())) {
                    c.setCaptureField(mapping.getCaptureField());                
                    bExists = true;                   
                }               
            }
            if(!bExists)
                currSetting.getFieldMappingList().add(mapping);
        }  
        
        AdminUtil.closePopUp(mappingPopupID); 
        // Dropping the rows makes the table rebuild from currSetting on the next render.
        fieldMappingList = null;            
        AdfFacesContext.getCurrentInstance().addPartialTarget(captureToContentFieldMappingTable);
    }


    //On DeSerialization from the Byte Stream
    public void setSettingData(byte[] data) {
        // If deserialization throws, the error is logged and currSetting keeps its previous value;
        // a null result is stored as is and skips validation.
        try {
            currSetting = ContentCommitConfiguration.deserializeFromByteArray(data);
            if(currSetting != null){
                // validateConfiguration reads mapIndexDefinitions, so setIndexDefs must have run
                // before this is called.
                validateConfiguration();
            }
        }
        catch (Exception e) {
            AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CS_DESERIALIZE"), e);
            e.printStackTrace();
        }
    }
    
    //On Serialization to the Byte Stream
    public byte[] getSettingData() throws IOException {        
        // Serialization errors are logged and then rethrown to the caller unchanged.
        byte[] data = null;
        try {
            data = currSetting.serializeToByteArray();
        }
        catch (IOException e) {
            AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CS_SERIALIZE"), e);
            throw e;
        }
        return data;
    }
    
    public void titlebuilder(ActionEvent actionEvent) {
         // The title builder works on tempDocTitle, which its getter loads lazily from the stored
         // title.
         AdminUtil.showPopUp(AdminUtil.getPopupID(POPUP_ID_DOC_TITLE));
    }

    public void fileNamebuilder(ActionEvent actionEvent) {
        AdminUtil.showPopUp(AdminUtil.getPopupID(POPUP_ID_DOC_FILE_NAME));
        
    }

    public void setDbStatus(String dbStatus) {
        this.dbStatus = dbStatus;
    }

    public String getDbStatus() {
        return dbStatus;
    }

    //called on value change of Document Title Field List Box in Title Builder
    public void updateDocTitle(ValueChangeEvent valueChangeEvent) {        
        // Appends the chosen entry to the text now in the title input, so hand-typed text is kept:
        // a dash, one space, or the bracketed field label. Example: input [Invoice] plus the dash
        // entry gives [Invoice]-.
        RichInputText docTitleText = (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.contentConfigBackingBean.docTitleInputText}");
         String origValue = (String)docTitleText.getValue();
        String currentSelectedItem = (String)valueChangeEvent.getNewValue();        
        Iterator<SelectItem> it = availableFields.iterator();
        while(it.hasNext()){
            SelectItem e = it.next();
            if(currentSelectedItem.equals(e.getValue())){
                if(currentSelectedItem.equalsIgnoreCase(PLACEHOLDER_DASH)) {
                    tempDocTitle = origValue + PLACEHOLDER_DASH;
                } else {
                    if(currentSelectedItem.equalsIgnoreCase(PLACEHOLDER_SPACE)) {
                        tempDocTitle = origValue + " ";
                    } else {
                        tempDocTitle = origValue + e.getLabel(); 
                    }
                }
            }
        }
        // The input is refreshed through a partial target so the new text shows without a full
        // page reload.
        docTitleText.setValue(tempDocTitle);
        AdfFacesContext.getCurrentInstance().addPartialTarget(docTitleText);
        RichSelectOneListbox listBox = (RichSelectOneListbox)valueChangeEvent.getComponent();
        // Resetting the list box lets the same entry be picked again and fire another change
        // event.
        listBox.resetValue();
        AdfFacesContext.getCurrentInstance().addPartialTarget(listBox);                    
    }

    //called on value change of Document File Field List Box in columns builder for document file naming
    public void updateDocFileName(ValueChangeEvent valueChangeEvent) {
        // Unlike the title builder, appends to tempDocFileName rather than to the input
        // component's current text, and refreshes only the list box.
        String currentSelectedItem = (String)valueChangeEvent.getNewValue();
        Iterator<SelectItem> it = availableFields.iterator();
        while(it.hasNext()){
            SelectItem e = it.next();
            if(currentSelectedItem.equals(e.getValue())){
                if(currentSelectedItem.equalsIgnoreCase(PLACEHOLDER_DASH)) {
                    tempDocFileName = tempDocFileName + PLACEHOLDER_DASH;
                } else {
                    if(currentSelectedItem.equalsIgnoreCase(PLACEHOLDER_SPACE)) {
                        tempDocFileName = tempDocFileName + " ";
                    } else {
                        tempDocFileName = tempDocFileName + e.getLabel(); 
                    }
                }
            }
        }
        RichSelectOneListbox docFilelistBox = (RichSelectOneListbox)valueChangeEvent.getComponent();
        docFilelistBox.resetValue();
        AdfFacesContext.getCurrentInstance().addPartialTarget(docFilelistBox);                    
    }

    public void setDocTitleIndexes(List<String> docTitleIndexes) {
        this.docTitleIndexes = docTitleIndexes;
    }

    public List<String> getDocTitleIndexes() {
        return docTitleIndexes;
    }
    
    public void setEnableTabs(boolean enableTabs) {
        this.enableTabs = enableTabs;
    }
    
    public boolean isEnableTabs() {
        return enableTabs;
    }   


    /**
     * Null until setIndexDefs has run.
     */
    public List<SelectItem> getAvailableFields() {
        return availableFields;
    }

    public List<SelectItem> getMappingMetadataFields(){
        // Filters index fields by editFieldType: date accepts date fields, float accepts float and
        // numeric, numeric accepts numeric only, text accepts float, numeric and alphanumeric, any
        // other type accepts all. Common metadata of the same type follows.
        if(mappingMetadataFields == null){
          
            mappingMetadataFields = new ArrayList<>();       
            mappingMetadataFields.add(new SelectItem(null, adminUtil.getCsBundle().getString("CS_MSG_NOTMAPPED")));
            if(editFieldType == null){
                editFieldType = CommitDriverCommonMetadata.TYPE_ALL;
            }
            // indexDefs must already be set by setIndexDefs before this list is built.
            Iterator<IndexDefinitionEntity> it = indexDefs.iterator();              
            while(it.hasNext())
            {
                IndexDefinitionEntity e = it.next();
                if(editFieldType.equals(CommitDriverCommonMetadata.TYPE_DATE)){
                    if(e.getDataType().equals(IndexDefinitionEntity.FT_DATE))
                        mappingMetadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
                }
                else if(editFieldType.equals(CommitDriverCommonMetadata.TYPE_FLOAT)){
                    if(e.getDataType().equals(IndexDefinitionEntity.FT_FLOAT) || e.getDataType().equals(IndexDefinitionEntity.FT_NUMERIC))
                        mappingMetadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
                }
                else if(editFieldType.equals(CommitDriverCommonMetadata.TYPE_NUMERIC)){
                    if(e.getDataType().equals(IndexDefinitionEntity.FT_NUMERIC))
                        mappingMetadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
                }
                else if(editFieldType.equals(CommitDriverCommonMetadata.TYPE_TEXT)){
                    if(e.getDataType().equals(IndexDefinitionEntity.FT_FLOAT) || e.getDataType().equals(IndexDefinitionEntity.FT_NUMERIC) || e.getDataType().equals(IndexDefinitionEntity.FT_ALPHA_NUMERIC))
                        mappingMetadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
                }
                else {                        
                    mappingMetadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
                }
            }
            
            PreferenceManager pm = PreferenceManager.getSessionBean();
            Locale requestLocale = pm.getLocale();
            List<NameIdPair> commonMetadata = CommitDriverCommonMetadata.getMappableMetadata(editFieldType, requestLocale);
            for(NameIdPair nameId : commonMetadata)
            {
                mappingMetadataFields.add(new SelectItem(nameId.getId(), nameId.getName()));
            } 
        }
        return mappingMetadataFields;
    }

    public void setFieldMappingList(List<CaptureToContentFieldMapping> fieldMappingList) {
        this.fieldMappingList = fieldMappingList;
    }

    public List<CaptureToContentFieldMapping> getFieldMappingList() {
        return fieldMappingList;
    }


    /**
     * The model is always derived from fieldMappingList, so a value pushed back by the page is
     * ignored.
     */
    public void setCaptureToContentFieldMappingDataModel(CollectionModel captureToContentFieldMappingDataModel) {
    }

    public CollectionModel getCaptureToContentFieldMappingDataModel() {
        // A new SortableModel is wrapped around the list on every call, and the list is rebuilt
        // first when a change set it to null.
        if (fieldMappingList == null) {
            initfieldMappingList();
        } 
        return new SortableModel(fieldMappingList);
    }
    
    public int getSelectCustomFieldsCount() {
        // Zero when the table cannot be resolved or has no selected row set.
        RichTable  customFieldTable = getCustomFieldTable();
        if (customFieldTable != null && customFieldTable.getSelectedRowKeys() != null) {
            return customFieldTable.getSelectedRowKeys().size();
        }
        return 0;
    }
      
    public int getSelectContentAttributeMappingCount() {
        RichTable  contentAttributeMappingTable = getContentAttributeMappingTable();
        if (contentAttributeMappingTable != null && contentAttributeMappingTable.getSelectedRowKeys() != null) {
            return contentAttributeMappingTable.getSelectedRowKeys().size();        
        }
        return 0;
    }
    
    public int getSelectMappingCount() {
        RichTable  captureToContentFieldMappingTable = getCaptureToContentFieldMappingTable();
        if (captureToContentFieldMappingTable != null && captureToContentFieldMappingTable.getSelectedRowKeys() != null) {
            return captureToContentFieldMappingTable.getSelectedRowKeys().size();        
        }
        return 0;
    }
       
    //Called when a user wants to edit a Custom Field
    public void editCustomField(ActionEvent actionEvent) {
        // The selected row object itself becomes currCustomField, not a new copy, and isEdit tells
        // the page that the popup is in edit mode.
        RichTable customFieldTable = getCustomFieldTable();            
        currCustomField = (ContentFieldNameInfo)customFieldTable.getSelectedRowData();
        if(customPopupID == null){
            customPopupID = AdminUtil.getPopupID(POPUP_ID_CUSTOM);
        }
        isEdit = true;        
        AdminUtil.showPopUp(customPopupID);        
    }
    
    //Called when a user wants to edit a Attribute Mapping
    public void editContentAttributeMapping(ActionEvent actionEvent) {
        // As with custom fields, the selected attribute row itself becomes the working attribute.
        RichTable contentAttributeMappingTable = getContentAttributeMappingTable();             
        currAttribute = (ContentAttributeMappingInfo)contentAttributeMappingTable.getSelectedRowData();        
        if(attributePopupID == null){
            attributePopupID = AdminUtil.getPopupID(POPUP_ID_ATTRIBUTE);
        }
        isEdit = true;
        AdminUtil.showPopUp(attributePopupID);
    }
    
    //Called when a user wants to edit a Content Mapping
    public void editMapping(ActionEvent actionEvent) {
        // Copies the selected row into a new currMapping, so Cancel leaves the table row as it
        // was. Rows 0 to 2 under option 0 are the dynamic rows and are edited as text; other rows
        // take the type currSetting reports for the content field.
        RichTable captureToContentFieldMappingTable = getCaptureToContentFieldMappingTable();   
        int selectedRow = getSelectedRowIndex(captureToContentFieldMappingTable);
        CaptureToContentFieldMapping temp = fieldMappingList.get(selectedRow);
        currMapping = new CaptureToContentFieldMapping();
        currMapping.setCaptureField(temp.getCaptureField());
        currMapping.setContentField(temp.getContentField());
        if(currSetting.isDynamicAssignment() && currSetting.getDynamicMappingOption() == 0 && selectedRow <= 2) {
            editFieldType = CommitDriverCommonMetadata.TYPE_TEXT;
        }
        else {          
            editFieldType = currSetting.getFieldType(temp.getContentField());                 
        }                
        // Set to null so the popup's choices are rebuilt for the new editFieldType.
        mappingMetadataFields = null;
        if(mappingPopupID == null){
            mappingPopupID = AdminUtil.getPopupID(POPUP_ID_MAPPING);
        }        
        AdminUtil.showPopUp(mappingPopupID); 
    }
    
    //Called when a delete button on a Custom Field is clicked
    public void showDeleteConfirm(ActionEvent actionEvent) {
        // The custom and attribute delete actions share confirmDeletePopupID, each setting it to
        // its own popup before showing it.
        confirmDeletePopupID = AdminUtil.getPopupID(POPUP_ID_CONFIRM);
        AdminUtil.showPopUp(confirmDeletePopupID);   
    }
    
    //Called when a delete button on a Attribute Mapping is clicked
    public void showDeleteAttributeConfirm(ActionEvent actionEvent) {
        confirmDeletePopupID = AdminUtil.getPopupID(POPUP_ID_CONFIRM_ATTRIBUTE);
        AdminUtil.showPopUp(confirmDeletePopupID);   
    }

    private int getSelectedRowIndex(RichTable table) {
        // Returns the first key in the selection's iteration order as a row index, or -1 when
        // nothing is selected; with several rows selected only one is used.
        RowKeySet selected = table.getSelectedRowKeys();
        if(selected.size() > 0) {
            for (Iterator it = selected.iterator(); it.hasNext();) {
                return (Integer) it.next();
            }
        }
        return -1;
    }

    //Data Model for the Custom Field table
    public CollectionModel getCustomFieldDataModel() {
        // Rebuilt from currSetting when a change has set the list to null.
        if (customMetadataList == null) {
            initCustomMetadataList();
        } 
        return new SortableModel(customMetadataList);
    }    

    //Initialize Data for Custom Field Table
    private void initCustomMetadataList(){
        // Assigned straight from currSetting's getter each time the cache was cleared.
        customMetadataList  = currSetting.getCustomMetadataList(); 
    }
    
    //Initialize Data for Attribute Mapping Table
    private void initAttributeMappingList() {
        // The value of currSetting's getter replaces the new list right away.
        attributeMappingList = new ArrayList<>();
        attributeMappingList = currSetting.getAttributeMappingList(); 
    }
    
    //Initialize Data for Content Mapping Table
    private void initfieldMappingList() {
        // Builds the mapping rows: the three dynamic rows under option 0, then one row per Content
        // Server field and one per custom field, reusing a stored mapping with a matching content
        // field or adding an unmapped row.
        fieldMappingList = new ArrayList<>();
        if(currSetting.isDynamicAssignment() && currSetting.getDynamicMappingOption() == 0 )
        {  
            String secField = currSetting.getSecurityGroupMappingField();
            String typeField = currSetting.getContentTypeMappingField();
            String accField = currSetting.getAccountMappingField();                  
            //The first three rows show the Account, Content Type and Security Group mappings
            if (accField != null && !accField.isEmpty()) {
                // The row label comes from the resource bundle under the bracketed key; an empty
                // stored field still gives an unmapped row, so positions 0 to 2 always exist for
                // editMappingOK and editMapping.
                fieldMappingList.add(0,new CaptureToContentFieldMapping(accField, adminUtil.getCsBundle().getString("<ACCOUNT>")));
            } else {
                fieldMappingList.add(0,new CaptureToContentFieldMapping(null, adminUtil.getCsBundle().getString("<ACCOUNT>")));
            }
            if (typeField != null && !typeField.isEmpty()) {
                fieldMappingList.add(1, new CaptureToContentFieldMapping(typeField, adminUtil.getCsBundle().getString("<CONTENT_TYPE>")));
            } else {
                fieldMappingList.add(1, new CaptureToContentFieldMapping(null, adminUtil.getCsBundle().getString("<CONTENT_TYPE>")));
            }      
            if (secField != null && !secField.isEmpty()) {
                fieldMappingList.add(2, new CaptureToContentFieldMapping(secField, adminUtil.getCsBundle().getString("<SECURITY_GROUP>")));
            } else {
                fieldMappingList.add(2, new CaptureToContentFieldMapping(null, adminUtil.getCsBundle().getString("<SECURITY_GROUP>")));
            }            
        }   
        else
        {
            // Outside option 0 the three dynamic mapping fields are cleared in currSetting every
            // time the table is rebuilt.
            currSetting.setAccountMappingField(null);
            currSetting.setContentTypeMappingField(null);
            currSetting.setSecurityGroupMappingField(null);            
        }
        
        // With no stored mappings, each Content Server field gives an unmapped row keyed by its
        // name and each custom field one keyed by its caption.
        if (currSetting.getFieldMappingList().size()==0) {
            List<ContentFieldNameInfo> contentServerFields = currSetting.getContentServerFields();
            for(Iterator<ContentFieldNameInfo> it = contentServerFields.iterator(); it.hasNext();){
                ContentFieldNameInfo contentField = it.next();
                CaptureToContentFieldMapping mapping = new CaptureToContentFieldMapping(null, contentField.getName());
                fieldMappingList.add(mapping);
                
            }
            for(ContentFieldNameInfo cinfo : currSetting.getCustomMetadataList() ) {
                fieldMappingList.add(new CaptureToContentFieldMapping(null, cinfo.getCaption()));
            }
        }
        else {
            // Each Content Server field is matched to a stored mapping by caption; the first match
            // is added as a row, and with none an unmapped row is added.
            for(ContentFieldNameInfo cinfo : currSetting.getContentServerFields() ) {
                Boolean bExists = false;
                for (CaptureToContentFieldMapping cmapping : currSetting.getFieldMappingList()) {
                    if (cinfo.getCaption().equals(cmapping.getContentField())) {                                                          
                        fieldMappingList.add(cmapping);
                        bExists = true;
                        break;
                     }
                }
                if (!bExists) {
                    fieldMappingList.add(new CaptureToContentFieldMapping(null, cinfo.getCaption()));
                }             
            }
            // Custom fields follow the server fields and are matched the same way, which keeps the
            // row order that addEditCustomFieldOK uses for its position arithmetic.
            for(ContentFieldNameInfo cinfo : currSetting.getCustomMetadataList() ) {
                Boolean bExists = false;
                for (CaptureToContentFieldMapping cmapping : currSetting.getFieldMappingList()) {
                    if (cinfo.getCaption().equals(cmapping.getContentField())) {                                                          
                        fieldMappingList.add(cmapping);
                        bExists = true;
                        break;
                     }
                }
                if (!bExists) {
                    fieldMappingList.add(new CaptureToContentFieldMapping(null, cinfo.getCaption()));
                }                        
            }
        }
    }
    
    /**
     * Selection listeners with no action; the edit and delete handlers read the selection from the
     * table when they run.
     */
    public void mappingRowSelected(SelectionEvent selectionEvent) {        
    }
    
    public void contentAttributeMappingRowSelected(SelectionEvent selectionEvent) {           
    }

    public void validateFieldValue(FacesContext facesContext, UIComponent uIComponent, Object object) {
        // Rejects a field value already in the attribute list, ignoring case, by adding an error
        // message to the component and marking it invalid.
        boolean duplicate = false;
        Iterator<ContentAttributeMappingInfo> it =  attributeMappingList.iterator();
        while(it.hasNext()){
            ContentAttributeMappingInfo c = it.next();
            if(c.getFieldValue().equalsIgnoreCase(object.toString()))
            {
                duplicate = true;
                break;
            }               
        }
        if (duplicate) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getCsBundle().getString("CS_MSG_FIELDVALUEMAPPED_TITLE"),
                                 adminUtil.getCsBundle().getString("CS_MSG_FIELDVALUEMAPPED"));
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);         
            ((RichSelectOneChoice)uIComponent).setValid(false);
        }      
    }
    
    public void validateCustomFieldName(FacesContext facesContext, UIComponent uIComponent, Object object) {
        boolean duplicate = false;
        // The working field's own name is accepted first, ignoring case, so saving an edit without
        // renaming is not reported as a duplicate.
        if(currCustomField.getName() != null && currCustomField.getName().equalsIgnoreCase(object.toString())) {
            return;
        }       
        Iterator<ContentFieldNameInfo> it = customMetadataList.iterator();
        while(it.hasNext()){
            ContentFieldNameInfo c = it.next();
            if(c.getName().equalsIgnoreCase(object.toString()))
            {
                duplicate = true;
                break;
            }               
        }
        if (duplicate) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getCsBundle().getString("CS_MSG_DUPLICATE_CUSTOM_NAME_TITLE"),
                                 adminUtil.getCsBundle().getString("CS_MSG_DUPLICATE_CUSTOM_NAME"));
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);         
            ((RichInputText)uIComponent).setValid(false);
        }      
    }
    
    public void validateCustomFieldCaption(FacesContext facesContext, UIComponent uIComponent, Object object) {
        boolean duplicate = false;
        // Same rule for captions: the current caption is accepted, and any other caption already
        // in the list, ignoring case, is rejected.
        if(currCustomField.getCaption() != null && currCustomField.getCaption().equalsIgnoreCase(object.toString())) {
            return;
        }   
        Iterator<ContentFieldNameInfo> it = customMetadataList.iterator();
        while(it.hasNext()){
            ContentFieldNameInfo c = it.next();
            if(c.getCaption().equalsIgnoreCase(object.toString()))
            {
                duplicate = true;
                break;
            }               
        }
        if (duplicate) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getCsBundle().getString("CS_MSG_DUPLICATE_CUSTOM_CAPTION_TITLE"),
                                 adminUtil.getCsBundle().getString("CS_MSG_DUPLICATE_CUSTOM_CAPTION"));
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);         
            ((RichInputText)uIComponent).setValid(false);
        }      
    }

    public void setCustomFieldDataModel(CollectionModel customFieldDataModel) {
    }

    public void setCustomMetadataList(List<ContentFieldNameInfo> customMetadataList) {
        this.customMetadataList = customMetadataList;
    }

    public List<ContentFieldNameInfo> getCustomMetadataList() {
        return customMetadataList;
    }
    
    public RichTable getCustomFieldTable(){
        // Table components are resolved from the backing-bean scope on every call rather than held
        // in a field.
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.contentConfigBackingBean.customFieldTable}");
    }
    
    public RichTable getCaptureToContentFieldMappingTable(){
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.contentConfigBackingBean.captureToContentFieldMappingTable}");
    }

    public void setCurrCustomField(ContentFieldNameInfo currCustomField) {
        this.currCustomField = currCustomField;
    }

    public ContentFieldNameInfo getCurrCustomField() {
        return currCustomField;
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public boolean isIsEdit() {
        return isEdit;
    }

    public void setMappingPopupID(String mappingPopupID) {
        this.mappingPopupID = mappingPopupID;
    }

    public String getMappingPopupID() {
        return mappingPopupID;
    }

    public void setCurrMapping(CaptureToContentFieldMapping currMapping) {
        this.currMapping = currMapping;
    }

    public CaptureToContentFieldMapping getCurrMapping() {
        return currMapping;
    }
    
    public void pickListSourceChanged(ValueChangeEvent valueChangeEvent) {
        // Clears all attribute mappings in currSetting and drops the attribute table and pick-list
        // item caches, so the next render reloads the items.
        attributeMappingList = null;
        currSetting.getAttributeMappingList().clear();
        picklistItems = null;
    }

    public void pickListChanged(ValueChangeEvent valueChangeEvent) {
        // Changing the pick list has the same effect as changing the source: every attribute
        // mapping is cleared.
        attributeMappingList = null;
        currSetting.getAttributeMappingList().clear();     
        picklistItems = null;        
    }

    public void setContentAttributeMappingDataModel(CollectionModel contentAttributeMappingDataModel) {
    }

    public CollectionModel getContentAttributeMappingDataModel() {
        // Rebuilt from currSetting when a pick-list change has set the list to null.
        if (attributeMappingList == null) {
            initAttributeMappingList();
        } 
        return new SortableModel(attributeMappingList);
    }
       
    public RichTable getContentAttributeMappingTable(){
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.contentConfigBackingBean.contentAttributeMappingTable}");
    }

    public void setAttributeMappingList(List<ContentAttributeMappingInfo> attributeMappingList) {
        this.attributeMappingList = attributeMappingList;
    }

    public List<ContentAttributeMappingInfo> getAttributeMappingList() {
        return attributeMappingList;
    }

    public void setCurrAttribute(ContentAttributeMappingInfo currAttribute) {
        this.currAttribute = currAttribute;
    }

    public ContentAttributeMappingInfo getCurrAttribute() {
        return currAttribute;
    }

    public void setPicklistItems(List<SelectItem> picklistItems) {
        this.picklistItems = picklistItems;
    }

    public List<SelectItem> getMetadataFields() {
        return metadataFields;
    }

    public List<SelectItem> getAttributeDocumentTypes() {
        // Same values as the Content Server document types, but with a default-type entry inserted
        // at the front.
        if(attributeDocumentTypes == null){
            attributeDocumentTypes = new ArrayList<>();
            for(String docType : currSetting.getContentServerDocumentTypes()){
                attributeDocumentTypes.add(new SelectItem(docType, docType));
            }  
            attributeDocumentTypes.add(0,new SelectItem("<DEFAULT_TYPE>", "<DEFAULT_TYPE>"));
        }  
        return attributeDocumentTypes;
    }

    public List<SelectItem> getAttributeSecurityGroups() {
        // Security group counterpart, with a default-security-group entry at the front.
        if(attributeSecurityGroups == null){
            attributeSecurityGroups = new ArrayList<>();
            for(String securityGroup : currSetting.getContentServerSecurityGroups()){
                attributeSecurityGroups.add(new SelectItem(securityGroup, securityGroup));
            } 
            attributeSecurityGroups.add(0,new SelectItem("<DEFAULT_SECURITY_GROUP>", "<DEFAULT_SECURITY_GROUP>"));
        } 
        return attributeSecurityGroups;
    }

    public List<SelectItem> getAttributeAccounts() {
        // The default-account entry is inserted at the front, ahead of the no-account entry when
        // Content Server returns no accounts.
        if(attributeAccounts == null){
            attributeAccounts = new ArrayList<>();
            for(String serverAccount : currSetting.getContentServerAccounts()){
                attributeAccounts.add(new SelectItem(serverAccount, serverAccount));
            } 
            if(currSetting.getContentServerAccounts().size() == 0){
                attributeAccounts.add(new SelectItem("", adminUtil.getCsBundle().getString("CS_MSG_NOACCOUNT")));             
            }
            attributeAccounts.add(0,new SelectItem("<DEFAULT_ACCOUNT>", "<DEFAULT_ACCOUNT>"));
         } 
        return attributeAccounts;
    }

    public void setTempDocTitle(String tempDocTitle) {
        this.tempDocTitle = tempDocTitle;
    }

    public String getTempDocTitle() {
        // Loaded lazily in display form; the substitution reads availableFields when the title
        // contains a bracket, so setIndexDefs should have run first.
        if(tempDocTitle == null){
            tempDocTitle = substituteIndexIdWithName(currSetting.getDocumentTitle());
        }
        return tempDocTitle;
    }

    public void setDocTitleSelectedField(String docTitleSelectedField) {
        this.docTitleSelectedField = docTitleSelectedField;
    }

    public String getDocTitleSelectedField() {
        return docTitleSelectedField;
    }

    public void setDocFileNameSelectedField(String docFileNameSelectedField) {
        this.docFileNameSelectedField = docFileNameSelectedField;
    }

    public String getDocFileNameSelectedField() {
        return docFileNameSelectedField;
    }

    public void setTempDocFileName(String tempDocFileName) {
        this.tempDocFileName = tempDocFileName;
    }

    public String getTempDocFileName() {
        // Loaded lazily in display form from the stored file name, with the same need for
        // availableFields.
        if(tempDocFileName == null){
            tempDocFileName = substituteIndexIdWithName(currSetting.getDocumentFilename());
        }
        return tempDocFileName;
    }

    public void setDocTitleIndexId(String docTitleIndexId) {
        this.docTitleIndexId = docTitleIndexId;
    }

    public String getDocTitleIndexId() {
        if(docTitleIndexId == null){
            // Copied as stored, in ID form, with no substitution.
            docTitleIndexId = currSetting.getDocumentTitle();
        }        
        return docTitleIndexId;
    }
    
    //Substitute Index ID with Names
    private String substituteIndexIdWithName(String string){        
        // Replaces each bracketed field ID with its bracketed name, e.g. [F1]-[F2] becomes
        // [Invoice]-[Date]; a string without any '[' is returned unchanged.
        if (string.indexOf('[') > -1) {
            Iterator<SelectItem> it = availableFields.iterator();
            while (it.hasNext()) {
                SelectItem e = it.next();
                // The separator entries are skipped by comparing each value with the constants
                // that setIndexDefs added.
                if(e.getValue() != PLACEHOLDER_DASH && e.getValue() != PLACEHOLDER_SPACE) {
                    string = string.replace((String)e.getValue(), e.getLabel());
                }
            }
        }
        return string;
    }
    //Substitute Index Names with Name IDs
    private String substituteIndexNameWithId(String string){
        // Reverse of the ID-to-name swap: bracketed labels become bracketed IDs. A bracketed name
        // that matches no field label stays exactly as typed.
        if (string.indexOf('[') > -1) {
            Iterator<SelectItem> it = availableFields.iterator();
            while (it.hasNext()) {
                SelectItem e = it.next();
                if(e.getValue() != PLACEHOLDER_DASH && e.getValue() != PLACEHOLDER_SPACE) {
                    string = string.replace(e.getLabel(), (String)e.getValue());
                }
            }
        }
        return string;
    }

    public void setDocTitleIndexName(String docTitleIndexName) {
        this.docTitleIndexName = docTitleIndexName;
    }

    public String getDocTitleIndexName() {
        if(docTitleIndexName == null){
            // Display form of the stored title, computed once and then cached until the setter or
            // handleDocTitleOK replaces it.
            docTitleIndexName = substituteIndexIdWithName(currSetting.getDocumentTitle());
        }        
        return docTitleIndexName;
    }

    public void setDocFileIndexName(String docFileIndexName) {
        this.docFileIndexName = docFileIndexName;
    }

    public String getDocFileIndexName() {
        if(docFileIndexName == null){
            // Display form of the stored file name, cached the same way until handleDocFileNameOK
            // replaces it.
            docFileIndexName = substituteIndexIdWithName(currSetting.getDocumentFilename());
        }        
        return docFileIndexName;
    }

    public void setDocFileIndexId(String docFileIndexId) {
        this.docFileIndexId = docFileIndexId;
    }

    public String getDocFileIndexId() {
        if(docFileIndexId == null){
            // Copied as stored, in ID form.
            docFileIndexId = currSetting.getDocumentFilename();
        }          
        return docFileIndexId;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        // A null string clears the password; otherwise its characters go into a new array.
        if(password != null) {
            this.password = password.toCharArray();
        } else {
            this.password = null;
        }
    }

    public String getPassword() {
        // Null stays null, an empty array gives an empty string, otherwise a new String is built
        // from the characters.
        if(password == null) {
            return null;
        } else if(password.length == 0) {
            return "";
        } else {
            return new String(password);
        }
    }
    
    public char[] getPasswordChars() {
        // Returns the stored array itself, so changes made by the caller change this bean's
        // password.
        return password;
    }
    
    public void setAllMappingMetadataFields(List<SelectItem> allMappingMetadataFields) {
        this.allMappingMetadataFields = allMappingMetadataFields;
    }

    public List<SelectItem> getAllMappingMetadataFields() {
        // Unlike getMappingMetadataFields, no type filter is applied; indexDefs must already be
        // set.
        if(allMappingMetadataFields == null){
          
            allMappingMetadataFields = new ArrayList<>();       
            allMappingMetadataFields.add(new SelectItem(null, adminUtil.getCsBundle().getString("CS_MSG_NOTMAPPED")));
         
            Iterator<IndexDefinitionEntity> it = indexDefs.iterator();              
            while(it.hasNext())
            {
                IndexDefinitionEntity e = it.next();
                allMappingMetadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
            }
            
            PreferenceManager pm = PreferenceManager.getSessionBean();
            Locale requestLocale = pm.getLocale();
            List<NameIdPair> commonMetadata = CommitDriverCommonMetadata.getMappableMetadata(CommitDriverCommonMetadata.TYPE_ALL, requestLocale);
            for(NameIdPair nameId : commonMetadata)
            {
                allMappingMetadataFields.add(new SelectItem(nameId.getId(), nameId.getName()));
            } 
        }
        return allMappingMetadataFields;
    }    
    
    /**
     * Runs only when a server URL is set. In the title, and in the file name when file naming is
     * on, each bracketed reference shaped like a lower-case hex UUID with no entry in
     * mapIndexDefinitions is removed, listed in one error message, and the cleaned string is
     * stored back.
     */
    private void validateConfiguration(){
        
        if(currSetting.getServerURL() != null) {
            String invalidIndexNames = "";
            String metadataRegex = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
            //Check Document Title for invalid index entries
            if(!currSetting.getDocumentTitle().isEmpty()){
                // Entered only when the stored title is not empty.
                String docTitle = currSetting.getDocumentTitle();
                if (docTitle.indexOf('[') > -1) {
                    // The pattern captures the text after each '[' up to the next ']'; in [x]-[y]
                    // it yields x, then y.
                    Pattern pattern = Pattern.compile("\\[([^\\]]+)");
                    Matcher matcher = pattern.matcher(docTitle);                                      
                    int pos = -1;
                    // Each search starts one character past the previous match start, so the scan
                    // runs over the original title while docTitle holds the edited copy.
                    while (matcher.find(pos+1)) {
                        pos = matcher.start();
                        // Only references in UUID form are checked; names or other bracketed text
                        // are left alone.
                        if(matcher.group(1).matches(metadataRegex) && mapIndexDefinitions.get(matcher.group(1)) == null) {
                            // Removes every occurrence of that bracketed reference and adds its ID
                            // to a comma-separated list, e.g. two missing IDs a and b give a, b.
                            docTitle = docTitle.replace("[" + matcher.group(1) + "]", "");
                            if(invalidIndexNames.isEmpty()) {
                                invalidIndexNames = matcher.group(1);
                            } else {
                                invalidIndexNames += ", " + matcher.group(1);
                            }                            
                        }
                    }
                    if(!invalidIndexNames.isEmpty()) {
                        FacesMessage errMsg;
                        errMsg =
                            new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                             adminUtil.getCsBundle().getString("CS_MSG_INVALIDDOCTITLEFIELD_TITLE"),
                                             getFormattedString(adminUtil.getCsBundle().getString("CS_MSG_INVALIDDOCTITLEFIELD"),invalidIndexNames));
                        FacesContext.getCurrentInstance().addMessage(null, errMsg);
                        // The cleaned title is stored only when at least one reference was
                        // removed.
                        currSetting.setDocumentTitle(docTitle);
                    }
                }
            }
            
            // Reset so the file-name message does not repeat IDs found in the title.
            invalidIndexNames = "";
            //Check Document File Name for invalid index entries
            if(currSetting.isDocumentFileNaming() && !currSetting.getDocumentFilename().isEmpty()){
                // Reached only when file naming is on and the file name is not empty; the scan
                // works exactly as for the title.
                String docFileName = currSetting.getDocumentFilename();
                if (docFileName.indexOf('[') > -1) {
                    Pattern pattern = Pattern.compile("\\[([^\\]]+)");
                    Matcher matcher = pattern.matcher(docFileName);                                      
                    int pos = -1;
                    while (matcher.find(pos+1)) {
                        pos = matcher.start();
                        if(matcher.group(1).matches(metadataRegex) && mapIndexDefinitions.get(matcher.group(1)) == null) {
                            docFileName = docFileName.replace("[" + matcher.group(1) + "]", "");
                            if(invalidIndexNames.isEmpty()) {
                                invalidIndexNames = matcher.group(1);
                            } else {
                                invalidIndexNames += ", " + matcher.group(1);
                            }                            
                        }
                    }
                    if(!invalidIndexNames.isEmpty()) {
                        FacesMessage errMsg;
                        errMsg =
                            new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                             adminUtil.getCsBundle().getString("CS_MSG_INVALIDNAMINGFIELD_TITLE"),
                                             getFormattedString(adminUtil.getCsBundle().getString("CS_MSG_INVALIDNAMINGFIELD"),invalidIndexNames));
                        FacesContext.getCurrentInstance().addMessage(null, errMsg);
                        // The cleaned file name is stored only when a reference was removed.
                        currSetting.setDocumentFilename(docFileName);
                    }
                }
            }
        }
    }
    
    //Formats the message pattern with the given arguments after escaping single quotes in the pattern.
    private static String getFormattedString(String value, Object... args) {
        // Replace single quote ' with double quotes '' to circumvent failure
        value = value.replaceAll("'", "''");
        // Arguments fill the numbered placeholders. With quotes doubled first, don't miss {0}
        // becomes don''t miss {0} and formats with X to don't miss X.
        value = MessageFormat.format(value, args);
        return value;
    }
}
