/*
 * Backs the commit-profile table of a capture workspace page. It loads the workspace's profiles
 * lazily from the loadCommitProfilesIter binding into a list, which feeds the table and a matching
 * set of select items. The code treats the table's row keys as Integer indexes into that list.
 * Edit, view, toggle, copy, delete and reorder actions take the profile from the table's selected
 * row and run named operation bindings. Where the list can change, they clear the selection and
 * reload the list so indexes and rows match again.
 */
package oracle.dc.admin.view.commitprofile;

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
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.jbo.Row;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.IndexDefinitionEntity;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

public class CommitProfilesManager implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Compared with each profile's driver ID with case ignored in isOcmCommitDeprecated.
     */
    private static final String DRIVER_CLASS_DOCS = "oracle.odc.commit.docs.DocsCommitDriver";
    /**
     * Base names passed to AdminUtil.getPopupID; the resolved IDs are cached in copyPopupID and
     * editOrderID.
     */
    private static final String POPUP_ID_COPYPROFILE = "pCopyCommitProfile";
    private static final String POPUP_ID_EDITORDER = "pOrder";
    
    /**
     * Null until first loaded, or after releaseCommitProfiles; replaced with a fresh list by each
     * initCommitprofiles call.
     */
    private List<CommitProfileEntity> commitprofiles;
    private List<String> allCommitProfileNames;
    /**
     * Parallel to commitprofiles: each item's value is the entity and its label is the profile
     * name; only initCommitprofiles rebuilds both together.
     */
    private List<SelectItem> availableProfiles;
    private CommitProfileEntity currCommitProfile;
    private CaptureWorkspaceEntity currWorkspace;
    /**
     * Set to one selected profile's ID before each run of the deleteCommitProfile binding.
     */
    private String deleteID;
    private String selectedProfileName;
    private String copyName;
    private String copyPopupID;
    private String editOrderID;
    private AdminUtil adminUtil = new AdminUtil();
    
    public CommitProfilesManager() {
        
    }
    
    /**
     * 
     * @return true if any commit profile uses the Documents commit driver
     */
    public boolean isOcmCommitDeprecated() {
        // Loads the list on first use; returns true at the first matching profile, and false for
        // an empty list.
        if (commitprofiles == null) {
            initCommitprofiles();
        }
        for (CommitProfileEntity commitProfile : commitprofiles) {
            if (commitProfile.getCommitDriverID().equalsIgnoreCase(DRIVER_CLASS_DOCS)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Stores nothing; the getter builds the model from commitprofiles on each read.
     */
    public void setCommitprofileDataModel(CollectionModel commitprofileDataModel)
    {
    }

    public CollectionModel getCommitprofileDataModel()
    {
        if (commitprofiles == null) {
            initCommitprofiles();
        }
        // Wraps the live list, so changes to commitprofiles show up in the model returned by the
        // next call.
        return new SortableModel(commitprofiles);
    }

    /**
     * Builds a new list of names in list order on each call; unlike getCommitprofileDataModel it
     * does not load the profiles, so commitprofiles must already be set.
     */
    public List<String> getallCommitProfileNames(){
        allCommitProfileNames = new ArrayList<String>();

        Iterator<CommitProfileEntity> it = commitprofiles.iterator();
        while (it.hasNext()) {
            allCommitProfileNames.add(it.next().getProfileName());
        }//end while
        return allCommitProfileNames;
    }
    
    public String getSelectedProfileName(){
        // Reset on each call so the result is null whenever the table is missing or no row is
        // selected.
        selectedProfileName = null;
        
        RichTable commitprofileTable = getCommitprofileTable();
        if (commitprofileTable != null && commitprofileTable.getSelectedRowData() != null) {

            CommitProfileEntity p = (CommitProfileEntity) commitprofileTable.getSelectedRowData();
            selectedProfileName = p.getProfileName();
        }//end if
        return selectedProfileName;

    }
    
    public RichTable getCommitprofileTable() {
        // Resolved anew on every call rather than held in a field.
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.workspaceDetailBackingBean.commitprofileTable}");
    }
    
    /**
     * Returns 0 when the table or its selected-key set is absent.
     */
    public int getSelectedRowCount(){
        RichTable commitprofileTable = getCommitprofileTable();
        if (commitprofileTable != null && commitprofileTable.getSelectedRowKeys() != null) {
            return commitprofileTable.getSelectedRowKeys().size();
        }//end if
        else
            return 0;
    }

    public void setCurrCommitProfile(CommitProfileEntity currCommitProfile) {
        this.currCommitProfile = currCommitProfile;
    }

    public CommitProfileEntity getCurrCommitProfile(){
        return currCommitProfile;
    }

    public List<CommitProfileEntity> getCommitprofiles(){
        return commitprofiles;
    }

    public void setCommitprofiles(List<CommitProfileEntity> commitprofiles){
        this.commitprofiles = commitprofiles;
    }

    public String addCommitProfile(){
      // The new profile is tied to the workspace from pageFlowScope and given the session's
      // locale; the returned outcome drives the navigation rule to the edit page.
      currCommitProfile = new CommitProfileEntity();        
      Map<String, Object> pageFlowScopeMap = AdfFacesContext.getCurrentInstance().getPageFlowScope();
      currWorkspace = (CaptureWorkspaceEntity) pageFlowScopeMap.get("currWorkspace");      
      currCommitProfile.setWorkspaceEntity(currWorkspace);
      // Must follow the currWorkspace assignment, since initIndexDefs writes into that workspace.
      initIndexDefs();
      
      PreferenceManager pm = PreferenceManager.getSessionBean();
      Locale inLocale = pm.getLocale();
      currCommitProfile.setDefaultLocale(inLocale);
      return "editCommitProfile";
    }

    /**
     * Loads the index definitions of the current workspace.
     */
    private void initIndexDefs(){
      List<IndexDefinitionEntity> indexDefs = new ArrayList<IndexDefinitionEntity>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);  
      DCIteratorBinding FieldsIter = bindingContainer.findIteratorBinding("loadIndexDefinitionsIter");  
      // A range size of -1 makes the iterator treat all rows as one range, so getAllRowsInRange
      // below returns every row, not just the first page.
      FieldsIter.setRangeSize(-1);
      FieldsIter.executeQuery();
      
      Row[] datRows = FieldsIter.getAllRowsInRange(); 
      if(datRows != null){       
        int size = datRows.length;      
        for (int i=0; i< size;i++) {        
          DCDataRow row = (DCDataRow) datRows[i];        
          // Each row's data provider is the entity itself, so it is collected without copying
          // fields.
          IndexDefinitionEntity id =(IndexDefinitionEntity) row.getDataProvider();        
          indexDefs.add(id);
        }
      } 
      // Replaces the workspace's index definitions, with an empty list when the query returns no
      // rows.
      currWorkspace.setIndexDefinitions(indexDefs);
    }
    
    /**
     * Loads the commit profiles and the matching select items.
     */
    private void initCommitprofiles(){
      // Both lists are replaced rather than cleared, so lists handed out earlier keep their old
      // contents.
      commitprofiles = new ArrayList<CommitProfileEntity>();
      availableProfiles = new ArrayList<SelectItem>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);  
      DCIteratorBinding docTypeIter = bindingContainer.findIteratorBinding("loadCommitProfilesIter");     
      docTypeIter.setRangeSize(-1);
      docTypeIter.executeQuery();
      
      Row[] datRows = docTypeIter.getAllRowsInRange(); 
      if(datRows != null){       
        int size = datRows.length;      
        for (int i=0; i< size;i++) {        
          DCDataRow row = (DCDataRow) datRows[i];        
          CommitProfileEntity s =(CommitProfileEntity) row.getDataProvider();        
          commitprofiles.add(s);
          availableProfiles.add(new SelectItem(s, s.getProfileName()));
        }
      }       
    }

    /**
     * 
     * @param dialogEvent
     */
    public void deleteCommitProfiles(DialogEvent dialogEvent){
      // Returns early without clearing anything when the selection is null or empty. On a yes
      // outcome it deletes every selected profile; on any other outcome it only clears the
      // selection and reloads.
      DialogEvent.Outcome outcome = dialogEvent.getOutcome();     
      RichTable commitprofileTable = getCommitprofileTable();
      RowKeySet selected = commitprofileTable.getSelectedRowKeys();
      if (selected == null) {
          return;
      }//end if
      int total = selected.getSize();

      if (total == 0)
          return; // no rows selected somehow

      if (outcome == DialogEvent.Outcome.yes) {
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);      
        OperationBinding operationBinding = bindingContainer.getOperationBinding("deleteCommitProfile");
        Iterator it = selected.iterator();
        Integer rowIndex;
          while (it.hasNext()){
            // Indexes refer to the list as it was loaded; the list is not reloaded until every
            // delete has run, so each index stays valid for the whole loop.
            rowIndex = (Integer)it.next();
            // the delete binding takes the profile id from deleteID
            deleteID = commitprofiles.get(rowIndex).getProfileID();
            operationBinding.execute();
          }
      }//end if
      // Cleared before reloading so the old indexes do not end up selecting different profiles in
      // the rebuilt list.
      commitprofileTable.getSelectedRowKeys().clear(); 
      initCommitprofiles();      
    }

    public String editCommitProfile(){
      // Loads the workspace's index definitions before taking the selected row, so the edit page
      // has them.
      Map<String, Object> pageFlowScopeMap = AdfFacesContext.getCurrentInstance().getPageFlowScope();
      currWorkspace = (CaptureWorkspaceEntity) pageFlowScopeMap.get("currWorkspace");      
      initIndexDefs();
      RichTable commitprofileTable = getCommitprofileTable();
      currCommitProfile = (CommitProfileEntity) commitprofileTable.getSelectedRowData();
      
      // Profiles without an attachment exporter fall back to the document exporter
      if (currCommitProfile.getAttachExportDriverID()==null)
          currCommitProfile.setAttachExportDriverID(currCommitProfile.getExportDriverID());
      
      //return outcome used in nav rule
      return "editCommitProfile";
    }

    public void commitprofileRowSelected(SelectionEvent selectionEvent){
    }

    /**
     * Flags the name as invalid if another commit profile already uses it.
     * @param facesContext
     * @param uIComponent
     * @param object
     */
    public void validateCommitProfileName(FacesContext facesContext,      UIComponent uIComponent,      Object object)       
    {        
      boolean duplicate = false;
      Iterator<CommitProfileEntity> it = commitprofiles.iterator();
      CommitProfileEntity p;
      while (it.hasNext()){
        p = it.next();
        if ( p.getProfileName().equalsIgnoreCase(object.toString()))
        {
          duplicate = true;
          break;  
        }
      }
      
      if (duplicate) {
        FacesMessage errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_CP_DUP_COMMIT_PROFILE_TITLE"), adminUtil.getMsgBundle().getString("MSG_CP_DUP_COMMIT_PROFILE"));      
        // Attached to the component's client ID so the message shows beside that field; marking
        // the input invalid stops JSF from applying the value.
        facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);            
        ((RichInputText)uIComponent).setValid(false);
      }  
    }

    public void setDeleteID(String deleteID){
        this.deleteID = deleteID;
    }

    public String getDeleteID(){
        return deleteID;
    }

    /**
     * The next call to getCommitprofileDataModel or isOcmCommitDeprecated then reloads from the
     * binding.
     */
    public void releaseCommitProfiles(){
        commitprofiles = null;
    }

    /**
     * Unlike editCommitProfile, this leaves the workspace's index definitions as they are.
     */
    public String viewProfile(){
        RichTable commitprofileTable = getCommitprofileTable();
        this.currCommitProfile = (CommitProfileEntity) commitprofileTable.getSelectedRowData();
        Map<String, Object> pageFlowScopeMap = AdfFacesContext.getCurrentInstance().getPageFlowScope();
        currWorkspace = (CaptureWorkspaceEntity) pageFlowScopeMap.get("currWorkspace");      

        //return outcome used in nav rule
        return "viewCommitProfile";
    }

    public void setCurrWorkspace(CaptureWorkspaceEntity currWorkspace){
        this.currWorkspace = currWorkspace;
    }

    public CaptureWorkspaceEntity getCurrWorkspace(){
        return currWorkspace;
    }

    /**
     * Flips the active flag on the selected entity in place, then runs updateCommitProfile; the
     * list is not reloaded, so the table shows the in-memory value.
     */
    public void toggleStatus(ActionEvent actionEvent){
        RichTable commitprofileTable = getCommitprofileTable();
        currCommitProfile = (CommitProfileEntity) commitprofileTable.getSelectedRowData();
        currCommitProfile.setActive(!currCommitProfile.getActive());

        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);      
        OperationBinding execBinding = bindingContainer.getOperationBinding("updateCommitProfile");
        execBinding.execute();
    }

    /**
     * The popup ID is resolved once and cached; a value set through setCopyPopupID is used as is.
     */
    public void copySelectedProfile(ActionEvent actionEvent) {
      if (copyPopupID == null)
      {
        copyPopupID = AdminUtil.getPopupID(POPUP_ID_COPYPROFILE);
      }
      AdminUtil.showPopUp(copyPopupID);
    }
    
    public void setCopyName(String copyName)
    {
        this.copyName = copyName;
    }

    public String getCopyName()
    {
        return copyName;
    }
    
    public void copyProfileOK(DialogEvent dialogEvent){
        RichTable commitprofileTable = getCommitprofileTable();
        // Taken before checking the outcome, so even a cancelled dialog updates currCommitProfile.
        currCommitProfile = (CommitProfileEntity) commitprofileTable.getSelectedRowData();

        DialogEvent.Outcome outcome = dialogEvent.getOutcome();     
        if (outcome == DialogEvent.Outcome.ok) {
          FacesContext fc = FacesContext.getCurrentInstance();
          DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);      
          OperationBinding operationBinding = null;
          operationBinding = bindingContainer.getOperationBinding("cloneCommitProfile");
          operationBinding.execute();
     
          //check if failed
          if (operationBinding != null && !operationBinding.getErrors().isEmpty()) {
            return;
          }
          // On success, clears the selection, reloads the list and adds the table as a partial
          // target so it re-renders with the new copy.
          getCommitprofileTable().getSelectedRowKeys().clear(); 
          initCommitprofiles();
          AdfFacesContext.getCurrentInstance().addPartialTarget(getCommitprofileTable());
        }
    }

    public void setCopyPopupID(String copyPopupID){
        this.copyPopupID = copyPopupID;
    }

    public String getCopyPopupID(){
        return copyPopupID;
    }

    public void setAvailableProfiles(List<SelectItem> availableProfiles){
        this.availableProfiles = availableProfiles;
    }

    public List<SelectItem> getAvailableProfiles(){
        return availableProfiles;
    }
    
    /**
     * Same caching as copySelectedProfile, using the order popup's base name.
     */
    public void editExecutionOrder(ActionEvent actionEvent){
      if (editOrderID == null)
      {
        editOrderID = AdminUtil.getPopupID(POPUP_ID_EDITORDER);
      }
      AdminUtil.showPopUp(editOrderID);
    }
    
    /**
     * Saves the current list order as the execution order of the profiles.
     * @param dialogEvent
     */
    public void submitExecutionOrder(DialogEvent dialogEvent){
      // Each profile's list position becomes its execution order: the profile at index 0 gets 0,
      // the one at index 2 gets 2, and so on. currCommitProfile points at each profile in turn
      // while updateCommitProfile runs, and it ends on the last one.
      DialogEvent.Outcome outcome = dialogEvent.getOutcome();     
      if (outcome == DialogEvent.Outcome.ok) {
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);      
        OperationBinding operationBinding = null;
        operationBinding = bindingContainer.getOperationBinding("updateCommitProfile");
   
        for (int i=0;i<commitprofiles.size();i++)
        {
          currCommitProfile = commitprofiles.get(i);
          currCommitProfile.setExecutionOrder(new Integer(i));
          operationBinding.execute();
        }
        
        // Clears the selection, reloads the list in its stored order, and refreshes the table, but
        // only after an ok outcome.
        getCommitprofileTable().getSelectedRowKeys().clear(); 
        initCommitprofiles();
        AdfFacesContext.getCurrentInstance().addPartialTarget(getCommitprofileTable());
      }
    }
}
