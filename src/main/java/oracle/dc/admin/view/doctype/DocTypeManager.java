/*
 * Backs the screens that list, create, edit and delete the document types of the current capture
 * workspace. Every data access goes through the page's "#{bindings}" container: iterators are
 * re-queried with a range size of -1 so all rows come back, and named operations run creates,
 * updates and deletes. The cached docTypesData list feeds the table model, name validation and
 * deletion, and it is rebuilt after every submit, cancel or delete. Deletion takes two steps:
 * checkRequiredDocTypes first gathers the profiles and jobs that use each selected type into a
 * warning popup, and deleteDocTypes then runs the delete operation when the dialog answer is yes.
 */
package oracle.dc.admin.view.doctype;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.jbo.Row;
import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.recognition.RecognitionJob;
import oracle.oddc.data.Profile;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

public class DocTypeManager implements Serializable {
    /**
     * Values for dtMode; submitDocType reads them to choose between the create and update
     * operations.
     */
    private static final int MODE_NEW = 0;
    private static final int MODE_EDIT = 1;
   
    /**
     * Base ID given to AdminUtil.getPopupID; the resolved popup ID is cached in warningPopupID
     * after the first lookup.
     */
    private static final String DELETE_POPUP_ID = "pDelDocType";
    private static final long serialVersionUID = 1L;
    
    /**
     * Document type being created or edited; setSelectedFields and getSelectedFields delegate to
     * it, so it must be set by addNewDocType or editDocType before the edit page binds to them.
     */
    private DocumentTypeEntity currDocType;
    /**
     * Cached table rows, loaded lazily and rebuilt by initDocTypes; the row keys of the selected
     * table rows are used as indexes into this list.
     */
    private List<DocTypeTableData> docTypesData;
    /**
     * Select items built on first access, and set back to null whenever a new edit begins so they
     * are loaded again.
     */
    private List<SelectItem> availableFields;
    private List<SelectItem> availableAttachmentTypes;
    /**
     * Set to one document type ID at a time, both before each delete operation runs and while
     * usage checks are gathered; after a loop it holds the ID of the last selected row.
     */
    private String deleteID;
    private String refreshDocTypeID;
    /**
     * Defaults to MODE_NEW when the field is never assigned, because an int field starts at 0.
     */
    private int dtMode;
    private String headerText;
    private AdminHelp adminHelp;
    private AdminUtil adminUtil = new AdminUtil();
    /**
     * Never created here; it must be injected through setPreferenceManager before any method that
     * sets help IDs is called.
     */
    private PreferenceManager preferenceManager; 
    private String warningMessage;
    private String deleteMsg;
    private String warningPopupID;
    
    public DocTypeManager() {
      adminHelp = new AdminHelp(); 
    }
    
    /**
     * Replaces docTypesData with a new list each time, so callers that read the field afterwards
     * see fresh data. The entry whose ID is "0" is always skipped and never reaches the table, the
     * name check or deletion.
     */
    private void initDocTypes() {
      docTypesData = new ArrayList<DocTypeTableData>();      
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);      
      DCIteratorBinding docTypeIter = bindingContainer.findIteratorBinding("loadDocumentTypesIter");
      // A range size of -1 makes the iterator return all rows rather than one page, so
      // getAllRowsInRange covers the full set.
      docTypeIter.setRangeSize(-1);
      docTypeIter.executeQuery();
      Row [] datRows = docTypeIter.getAllRowsInRange();
      if (datRows != null) {
          int size = datRows.length;
          for (int i=0; i<size; i++) {
            DCDataRow row = (DCDataRow)datRows[i];
            DocumentTypeEntity d = (DocumentTypeEntity)row.getDataProvider();
            if (!d.getDocTypeID().equals("0") ) {
              DocTypeTableData t = new DocTypeTableData(d);
              docTypesData.add(t);
                      
            }
          }
      }
     
    }
    
    /**
     * Ignores its argument; the getter always builds the model from docTypesData.
     */
    public void setDocTypeDataModel(CollectionModel docTypeDataModel) {
    }
    
    /**
     * Wraps the cached list in a new SortableModel on every call; the list is queried only when it
     * is still null, so reloads happen only through initDocTypes.
     */
    public CollectionModel getDocTypeDataModel() {
      if (docTypesData==null)
        initDocTypes();
        return new SortableModel(docTypesData);
    }

    public void setCurrDocType(DocumentTypeEntity currDocType) {
        this.currDocType = currDocType;
    }

    public DocumentTypeEntity getCurrDocType() {
        return currDocType;
    }

    /**
     * Starts a new document type in the workspace held under "currWorkspace" in page flow scope
     * and returns the navigation outcome for the edit page. Clearing the cached select items makes
     * the edit page rebuild them from the current bindings.
     */
    public String addNewDocType() {
      currDocType = new DocumentTypeEntity();
      dtMode = MODE_NEW;
      Map<String, Object> pageFlowScopeMap = AdfFacesContext.getCurrentInstance().getPageFlowScope();
      CaptureWorkspaceEntity currWorkspace = (CaptureWorkspaceEntity) pageFlowScopeMap.get("currWorkspace");
      currDocType.setWorkspaceEntity(currWorkspace);
      availableFields = null;
      availableAttachmentTypes = null;
      headerText = adminUtil.getMsgBundle().getString("MSG_NEW_DOCTYPE");
      preferenceManager.setContextHelpID("a_docmt_profs.htm-CACCBJDC");
      preferenceManager.setHowDoIHelpID("GUID-A08A1674-DBA7-42AA-BB0E-E0B50C1099FD");
      return "editDocType";
    }
    
    /**
     * Assumes a table row is selected: the selected row data is cast and dereferenced without a
     * null check. The edited entity is the same object held in docTypesData, so changes made on
     * the edit page show in the cached list before submit.
     */
    public String editDocType() {
      RichTable docTypeTable = getDocTypeTable();        
      DocTypeTableData docTypeData = (DocTypeTableData) docTypeTable.getSelectedRowData();
      currDocType = docTypeData.getDocType();
      dtMode = MODE_EDIT;
      headerText = currDocType.getDocTypeName();
      availableFields = null;
      availableAttachmentTypes = null;
      preferenceManager.setContextHelpID("a_docmt_profs.htm-CACCBJDC");
      preferenceManager.setHowDoIHelpID("GUID-A08A1674-DBA7-42AA-BB0E-E0B50C1099FD");
      return "editDocType";
  }
    
    /**
     * Returns 0 when the table cannot be resolved or has no selection key set, so callers need no
     * null handling.
     */
    public int getSelectedRowCount() {
      RichTable docTypeTable = getDocTypeTable();
      if (docTypeTable !=null && docTypeTable.getSelectedRowKeys() != null)
        return docTypeTable.getSelectedRowKeys().size();
      else
        return 0;
    }
    
    /**
     * Resolves the table component from a backing bean by expression; it may be null when that
     * bean has no table bound.
     */
    public RichTable getDocTypeTable() {
      return (RichTable) AdminUtil.resolveExpression("#{backingBeanScope.workspaceDetailBackingBean.docTypeTable}");
    }
    
    /**
     * Validate the document type name to ensure it is not a duplicate of existing name
     * @param facesContext
     * @param uIComponent
     * @param object
     */
    public void validateDocTypeName(FacesContext facesContext, UIComponent uIComponent,
                         Object object) {
      // Depends on docTypesData being loaded already, because the list is read directly here
      // rather than through the lazy getter.
      boolean duplicate = false;
      Iterator<DocTypeTableData> it = docTypesData.iterator();
      while (it.hasNext()) {
        DocumentTypeEntity d = it.next().getDocType();
        // Names are compared without regard to case. For example, with an existing type "Invoice"
        // whose ID is 5, typing "INVOICE" for a new type (ID null) is a duplicate, while renaming
        // type 5 itself to "invoice" is not, because the IDs match.
        if (d.getDocTypeName().equalsIgnoreCase(object.toString())) {
          if (currDocType.getDocTypeID()==null)
            duplicate = true;
          else if (!currDocType.getDocTypeID().equals(d.getDocTypeID()))
            duplicate = true;
          // Once duplicate is true it never resets, so the loop stops at the first clash.
          if (duplicate) break;
        }
      }
      if (duplicate) {
        FacesMessage errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                              adminUtil.getMsgBundle().getString("MSG_DUP_DOCTYPE_TITLE"),
                                              adminUtil.getMsgBundle().getString("MSG_DUP_DOCTYPE"));
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
        ((RichInputText)uIComponent).setValid(false);
      }  
    }
    
    public void docTypeRowSelected(SelectionEvent selectionEvent) {
      
    }
    
    /**
     * Returns without doing anything when nothing is selected. Otherwise the selection is cleared
     * and the list is reloaded whatever the dialog answer is, so a "no" answer also resets the
     * table.
     */
    public void deleteDocTypes(DialogEvent dialogEvent) {
      DialogEvent.Outcome outcome = dialogEvent.getOutcome();
      RichTable docTypeTable = getDocTypeTable();
      RowKeySet selected = docTypeTable.getSelectedRowKeys();
      if (selected == null)
          return;
      int total = selected.getSize();
      if (total==0)
          return;
      if (outcome == DialogEvent.Outcome.yes) {
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            // The same operation binding runs once per selected row, and deleteID is the only
            // value that changes between the calls.
            OperationBinding operationBinding = bindingContainer.getOperationBinding("deleteDocumentType");
            Iterator it = selected.iterator();
            while (it.hasNext()) {
              // Row keys are cast to Integer and used as positions in docTypesData, which holds
              // only when the table keys match list positions.
              Integer rowIndex = (Integer) it.next();
              deleteID = docTypesData.get(rowIndex).getDocType().getDocTypeID();
              operationBinding.execute();
            }                                                     
        }
      docTypeTable.getSelectedRowKeys().clear(); 
      // The reload comes after all deletes, so the row indexes above still refer to the list the
      // user saw.
      initDocTypes();       
    }
    
    public void setDeleteID(String deleteID) {
        this.deleteID = deleteID;
    }

    public String getDeleteID() {
        return deleteID;
    }
    
    public void setAvailableFields(List<SelectItem> availableFields) {
        this.availableFields = availableFields;
    }

    /**
     * Builds the list only when it is null; addNewDocType and editDocType null it so each edit
     * session reloads it.
     */
    public List<SelectItem> getAvailableFields() {
      if (availableFields==null)
        initIndexDefinitions();
      return availableFields;
    }
    
    private void initIndexDefinitions() {
      availableFields = new ArrayList<SelectItem>();      
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);      
      DCIteratorBinding docTypeIter = bindingContainer.findIteratorBinding("loadIndexDefinitionsIter");
      docTypeIter.setRangeSize(-1);
      docTypeIter.executeQuery();
      Row [] datRows = docTypeIter.getAllRowsInRange();
      if (datRows != null) {
          int size = datRows.length;
          for (int i=0; i<size; i++) {
            DCDataRow row = (DCDataRow)datRows[i];
            IndexDefinitionEntity ide = (IndexDefinitionEntity)row.getDataProvider();
            // Each item's value is the entity itself and its label is the field name, so the
            // selected values bind directly as IndexDefinitionEntity objects.
            availableFields.add(new SelectItem(ide,ide.getFieldName()));
          }
      }     
    }
    
    public void setSelectedFields(List<IndexDefinitionEntity> selectedFields) {
       currDocType.setFields(selectedFields);
    }

    public List<IndexDefinitionEntity> getSelectedFields() {        
        return currDocType.getFields();
    }
    
    /**
     * Chooses createDocumentType for a new type and updateDocumentType otherwise, based on the
     * mode set by addNewDocType or editDocType. Reloading the list afterwards lets the table show
     * the saved change, and the help IDs go back to the ones used for the list view.
     */
    public String submitDocType() {
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);
      OperationBinding execBinding = null;
      if (dtMode==MODE_NEW) {
        execBinding = bindingContainer.getOperationBinding("createDocumentType");
      }
      else {
        execBinding = bindingContainer.getOperationBinding("updateDocumentType");
      }
      execBinding.execute();
      initDocTypes();
      preferenceManager.setContextHelpID("a_classify_tab.htm-A1003049513");
      preferenceManager.setHowDoIHelpID(null);
      return "submit";
    }
    
    /**
     * Discards unsaved edits only in the sense that the list is re-queried; currDocType is left as
     * it was until the next add or edit.
     */
    public String cancelDocType() {
      initDocTypes();
      preferenceManager.setContextHelpID("a_classify_tab.htm-A1003049513");
      preferenceManager.setHowDoIHelpID(null);
      return "submit";     
    }

    public void setRefreshDocTypeID(String refreshDocTypeID) {
        this.refreshDocTypeID = refreshDocTypeID;
    }

    public String getRefreshDocTypeID() {
        return refreshDocTypeID;
    }
    
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getHeaderText() {
        return headerText;
    } 
    
    /**
     * Opens help on the same topic ID that addNewDocType and editDocType assign as context help.
     */
    public void showHelpDocprofile(ActionEvent actionEvent) {
        adminHelp.showHelp("a_docmt_profs.htm-CACCBJDC");
    }
    
    public void setAdminHelp(AdminHelp adminHelp) {
      this.adminHelp = adminHelp;
    }

    public AdminHelp getAdminHelp() {
      return adminHelp;
    }
   
    /**
     * Reads the locale from the session PreferenceManager rather than the injected one.
     */
    public Locale getLocale() {
      PreferenceManager pm = PreferenceManager.getSessionBean();
      return pm.getLocale(); 
    }
    
    public void setAvailableAttachmentTypes(List<SelectItem> availableAttachmentTypes) {
        this.availableAttachmentTypes = availableAttachmentTypes;
    }

    public List<SelectItem> getAvailableAttachmentTypes() {
      if (availableAttachmentTypes==null)
        initAttachmentTypes();
      return availableAttachmentTypes;
    }

    /**
     * Works like initIndexDefinitions: each select item holds the attachment type entity as its
     * value and the entity's name as its label.
     */
    private void initAttachmentTypes() {
      availableAttachmentTypes = new ArrayList<SelectItem>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);
      DCIteratorBinding statusIter = bindingContainer.findIteratorBinding("loadDocumentAttachmentTypesIter");
      statusIter.setRangeSize(-1);
      statusIter.executeQuery();
      Row [] datRows = statusIter.getAllRowsInRange();
      if (datRows != null) {
          int size = datRows.length;
          for (int i=0; i<size; i++) {
            DCDataRow row = (DCDataRow)datRows[i];
            DocumentAttachmentTypeEntity dat = (DocumentAttachmentTypeEntity)row.getDataProvider();
            availableAttachmentTypes.add(new SelectItem(dat,dat.getName()));         
          }
      }
      
    }
    
    /**
     * Must be called before addNewDocType, editDocType, submitDocType or cancelDocType, all of
     * which use this reference without a null check.
     */
    public void setPreferenceManager(PreferenceManager preferenceManager) {
      this.preferenceManager = preferenceManager;
    }

    public PreferenceManager getPreferenceManager() {
      return preferenceManager;
    }
    
    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    public String getWarningMessage() {
        return warningMessage;
    }
    
    /**
     * Displays a warning message to the user if the document type to be deleted 
     * is in use in a client profile, job or commit profile
     * @param actionEvent
     */
    public void checkRequiredDocTypes(ActionEvent actionEvent) throws IOException,
                                                                ClassNotFoundException {
     
        RichTable docTypeTable = getDocTypeTable();        
        RowKeySet selected = docTypeTable.getSelectedRowKeys();
        if (selected == null)
            return;
        int total = selected.getSize();
        if (total==0)
            return;
        warningMessage = "";
        deleteMsg = "";            
        validateDocTypesForDeletion(selected);
        if (warningPopupID == null)
          warningPopupID= AdminUtil.getPopupID(DELETE_POPUP_ID);
        AdminUtil.showPopUp(warningPopupID);
               
        
    }
    
    public void setDeleteMsg(String deleteMsg) {
        this.deleteMsg = deleteMsg;
    }
    
    /**
     * Returns the stored text passed through AdminUtil.formatDeleteMessage, so the "!bold!"
     * markers added during validation reach the page only after formatting.
     */
    public String getDeleteMsg() {
        return AdminUtil.formatDeleteMessage(deleteMsg);
    }

    public void setWarningPopupID(String warningPopupID) {
        this.warningPopupID = warningPopupID;
    }

    public String getWarningPopupID() {
        return warningPopupID;
    }
    
    /**
     * For each selected row this runs five queries, one per kind of dependent object, so N
     * selected types cost 5N iterator queries. sb collects one type's usages and message collects
     * all of them.
     */
    private void validateDocTypesForDeletion(RowKeySet selected) throws IOException,
                                                                    ClassNotFoundException {
        Iterator it = selected.iterator();
        StringBuffer message = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            List<String> clientProfiles;
            List<String> commitprofiles;
            List<String> importJobs;
            List<String> recognitionJobs;
            List<String> docConversionJobs;
            Integer rowIndex = (Integer) it.next();
            // Reads from docTypesData by table row index, the same way deleteDocTypes does, and
            // overwrites deleteID as a side effect.
            deleteID = docTypesData.get(rowIndex).getDocType().getDocTypeID();
            clientProfiles = findClientProfiles(deleteID);
            commitprofiles = findCommitProfiles(deleteID);
            importJobs = findImportJobs(deleteID);
            recognitionJobs = findRecognitionJobs(deleteID);
            docConversionJobs = findDocConversionJobs(deleteID);           
            if (clientProfiles.size() > 0) {
              // Each usage line is a label, " : ", then the list's toString. For example, two
              // matching profiles P1 and P2 give "label : [P1, P2]" followed by a newline.
              sb.append(adminUtil.getWSBundle().getString("PROFILE_TABLE_TITLE") + " : " +
                        clientProfiles.toString() + "\n");
            }
            if (importJobs.size() > 0) {
              sb.append(adminUtil.getWSBundle().getString("IMP_PROCESSOR_JOB") + " : " +
                        importJobs.toString() + "\n");
            }
            if (recognitionJobs.size() > 0) {
              sb.append(adminUtil.getWSBundle().getString("RECOGNITION_JOBS") + " : " +
                        recognitionJobs.toString() + "\n");
            }
            if (docConversionJobs.size() > 0) {
              sb.append(adminUtil.getWSBundle().getString("CONVERT_TITLE") + " : " +
                        docConversionJobs.toString() + "\n");
            }
            if (commitprofiles.size() > 0) {
              sb.append(adminUtil.getWSBundle().getString("COMMIT_PROFILES") + " : " +
                        commitprofiles.toString() + "\n");
            }
            
            // A type with no usages adds nothing, and sb is then already empty, so the reset below
            // is needed only after a type that added lines.
            if (sb.length()>0) {
              String docTypeName = docTypesData.get(rowIndex).getDocType().getDocTypeName();
              // Each affected type gets a bold header line naming it, then its usage lines, then a
              // blank line; for two affected types the result is two such blocks, one after the
              // other.
              message.append("!bold!" + adminUtil.getWSBundle().getString("AUTOPOPULATE_ITEM_DOCTYPE") +
                             " = " + docTypeName + "!/bold!\n").append(sb.toString());
              message.append("\n");
              sb.setLength(0);
            }
          }           
       // The warning text is set only when at least one selected type is in use; otherwise the
       // empty values set by checkRequiredDocTypes remain.
       if (message.length() > 0) {
            warningMessage = adminUtil.getMsgBundle().getString("MSG_DOCTYPE_FIELD_IN_USE");
            deleteMsg = message.toString();
          }
    }
   
  
    /**
     * Find commit profiles which are using the document type identified by id
     * @param deleteID
     * @return List of commit profiles
     */
    private List<String> findCommitProfiles(String deleteID) throws IOException, ClassNotFoundException {
      // The result has one entry per profile that lists the type; profiles without document types
      // are skipped.
      List<String> affectedCommitProfiles = new ArrayList<String>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);
      DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadCommitProfilesIter");
      profilesIter.setRangeSize(-1);
      profilesIter.executeQuery(); 
      Row [] datRows = profilesIter.getAllRowsInRange();
      if (datRows !=null) {
        int size = datRows.length;
        for (int i=0; i<size; i++) {
          DCDataRow row = (DCDataRow)datRows[i];
          CommitProfileEntity commitProfile = (CommitProfileEntity)row.getDataProvider();
          if (commitProfile.getDocumentTypes() != null && !commitProfile.getDocumentTypes().isEmpty()) {
            Iterator docIter = commitProfile.getDocumentTypes().iterator();
            while (docIter.hasNext()) {
              DocumentTypeEntity docType = (DocumentTypeEntity)docIter.next();
              // Stopping at the first match keeps a profile from being listed twice if its list
              // holds the same type more than once.
              if (docType.getDocTypeID().equals(deleteID)) {
                affectedCommitProfiles.add(commitProfile.getProfileName());
                break;
              }
            }
          }
        }
      }
      
      
     return affectedCommitProfiles;
    }
    
    /**
     * Returns the import jobs which specify the document type identified by id
     * as their default document type
     * @param deleteID
     * @return List of import job names
     */
    private List<String> findImportJobs(String deleteID) {
      List<String> affectedJobs = new ArrayList<String>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);
      DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadImportJobsIter");
      profilesIter.setRangeSize(-1);
      profilesIter.executeQuery(); 
      Row [] datRows = profilesIter.getAllRowsInRange();
      if (datRows !=null) {
        int size = datRows.length;
        for (int i=0; i<size; i++) {
          DCDataRow row = (DCDataRow)datRows[i];
          ImportJob job = (ImportJob)row.getDataProvider();
          // Only the job's default document type is checked; a null default never matches.
          if (job.getDefaultDocumentTypeID() != null && 
              job.getDefaultDocumentTypeID().equals(deleteID))
            affectedJobs.add(job.getJobName());
        }
      }     
      return affectedJobs;
    }
    
    /**
     * Returns the recognition jobs which specify the document type identified by id 
     * as their default document type
     * @param deleteID
     * @return List of recognition job names
     */
    private List<String> findRecognitionJobs(String deleteID) {
      List<String> affectedJobs = new ArrayList<String>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);
      // Reads recognition jobs from "loadJobsIter" and matches them only on their default document
      // type ID.
      DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadJobsIter");
      profilesIter.setRangeSize(-1);
      profilesIter.executeQuery(); 
      Row [] datRows = profilesIter.getAllRowsInRange();
      if (datRows !=null) {
        int size = datRows.length;
        for (int i=0; i<size; i++) {
          DCDataRow row = (DCDataRow)datRows[i];
          RecognitionJob job = (RecognitionJob)row.getDataProvider();
          if (job.getDefaultDocTypeID() != null && 
              job.getDefaultDocTypeID().equals(deleteID))
            affectedJobs.add(job.getJobName());
        }
      }     
      return affectedJobs;
    }
    
    /**
     * Returns the document conversion jobs which include the document type identified by id
     * among their document types
     * @param deleteID
     * @return List of document conversion job names
     */
    private List<String> findDocConversionJobs(String deleteID) {
      List<String> affectedJobs = new ArrayList<String>();
      // Declared but never read; the match is tracked by the break below.
      boolean affected = false;      
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);
      DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadDocumentConverterJobsIter");
      profilesIter.setRangeSize(-1);
      profilesIter.executeQuery(); 
      Row [] datRows = profilesIter.getAllRowsInRange();
      if (datRows !=null) {
        int size = datRows.length;
        for (int i=0; i<size; i++) {
          DCDataRow row = (DCDataRow)datRows[i];
          DocConverterJob t = (DocConverterJob)row.getDataProvider();
          if (t.getDocumentTypes() != null && !t.getDocumentTypes().isEmpty()) {
            Iterator typeIter = t.getDocumentTypes().iterator();
            while (typeIter.hasNext()) {
              DocumentTypeEntity docType = (DocumentTypeEntity)typeIter.next();
              // As with commit profiles, the first match adds the job name once and ends the scan
              // of that job's types.
              if (docType.getDocTypeID().equals(deleteID)) {
                affectedJobs.add(t.getJobName());
                break;
              }
              
            }
          }
        }          
      }
          
      return affectedJobs;
    }
    
    /**
     * Returns client profiles that have specified document type identified by id
     * as one of supported document types
     * @param deleteID
     * @return List of client profile names
     */
    private List<String> findClientProfiles(String deleteID) {
      List<String> affectedProfiles = new ArrayList<String>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);
      DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadWorkspaceProfilesIter");
      profilesIter.setRangeSize(-1);
      profilesIter.executeQuery(); 
      Row [] datRows = profilesIter.getAllRowsInRange();
      if (datRows !=null) {
        int size = datRows.length;
        for (int i=0; i<size; i++) {
          DCDataRow row = (DCDataRow)datRows[i];
          Profile profile = (Profile)row.getDataProvider();
          if (profile.getSupportedDocumentTypes() != null && 
              !profile.getSupportedDocumentTypes().isEmpty()) {
            // Supported types are checked with contains against the ID string, so a match needs
            // the collection to hold the same ID value rather than an entity object.
            if (profile.getSupportedDocumentTypes().contains(deleteID)) {
              affectedProfiles.add(profile.getProfileName());
            }
          }
        }
      }       
      return affectedProfiles;
    }
}
