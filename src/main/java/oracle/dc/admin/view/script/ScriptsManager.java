/*
 * Backs the script pages of a capture workspace: it lists the workspace's scripts in a table,
 * drives the create, edit, delete and export actions, and validates script names. Script rows and
 * scriptable components come from ADF iterator bindings and are cached in fields until an action
 * sets the cache to null or reloads it. currScript is the one shared cursor: addNewScript or
 * editScript sets it, submitScript saves it and streams the uploaded file into its blob, and
 * deleteScripts and exportScript point it at the selected rows. Every page-changing action also
 * resets the help IDs held by the injected PreferenceManager, so that setter must be called before
 * any action runs.
 */
package oracle.dc.admin.view.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletResponse;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputFile;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.i18n.lcsd.bom.LCSDetectionReader;
import oracle.jbo.Row;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.scriptmanager.ScriptableComponent;
import oracle.odc.util.BlobManager;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;
import org.apache.myfaces.trinidad.model.UploadedFile;

public class ScriptsManager implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Cached script rows; null means they must be re-read, which getScriptsDataModel does lazily
     * and the submit and cancel actions force by nulling it.
     */
    private List<ScriptEntity> scripts;
    /**
     * Script being created, edited, deleted or exported; a null script ID marks one that is not
     * yet in the database.
     */
    private ScriptEntity currScript;
    private String validateName;
    private String headerText;
    private String scriptFileLabel;
    /**
     * Drop-down choices of product ID and component name, built once on first use.
     */
    private List<SelectItem> componentList;
    private AdminHelp adminHelp;
    private AdminUtil adminUtil = new AdminUtil();
    private PreferenceManager preferenceManager;


    public ScriptsManager() {
        super();
        adminHelp = new AdminHelp();
    }

    /**
     * Loads the scripts only when the cache is empty, then wraps the cached list in a new
     * SortableModel on every call, so sorting state lives in the model and not in the list.
     */
    public CollectionModel getScriptsDataModel() {
        if (scripts == null) {
            initScriptsData();
        }
        
        CollectionModel scriptsDataModel = new SortableModel(scripts);
        
        return scriptsDataModel;
    }

    /**
     * Rebuilds componentList from the loadScriptableComponentsIter binding, one SelectItem per
     * row, with the product ID as value and the component name as label.
     */
    private void initScriptableComponents() {
        componentList = new ArrayList<SelectItem>();

        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);

        DCIteratorBinding productsIter =
            bindingContainer.findIteratorBinding("loadScriptableComponentsIter");

        // A range size of -1 makes the iterator hold every row, so getAllRowsInRange returns the
        // whole result and not just one page.
        productsIter.setRangeSize(-1);
        productsIter.executeQuery();
        Row[] datRows = productsIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                // Each row wraps a bean; the data provider is that bean, cast to the type the
                // binding is expected to return.
                ScriptableComponent comp = (ScriptableComponent)row.getDataProvider();
                componentList.add(new SelectItem(comp.getProductID(), comp.getComponentName()));
            }
        }
    }

    /**
     * Replaces the script cache with a fresh list read from loadAllScriptsIter, loading the
     * component choices first if they are not cached yet.
     */
    private void initScriptsData() {
        if (componentList == null) {
            initScriptableComponents();
        }

        scripts = new ArrayList<ScriptEntity>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);

        DCIteratorBinding scriptsIter =
            bindingContainer.findIteratorBinding("loadAllScriptsIter");
        // As with the components, -1 fetches all scripts so the table shows the full set.
        scriptsIter.setRangeSize(-1);
        scriptsIter.executeQuery();
        Row[] datRows = scriptsIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                ScriptEntity se = (ScriptEntity)row.getDataProvider();
                scripts.add(se);
            }
        }
    }

    public void setComponentList(List<SelectItem> componentList) {
        this.componentList = componentList;
    }

    public List<SelectItem> getComponentList() {
        if (componentList == null) {
            initScriptableComponents();
        }
        return componentList;
    }

    /**
     * Starts a new, unsaved script tied to the workspace stored under currWorkspace in page flow
     * scope, sets the editor's header and file label, and returns the outcome that opens the
     * editor.
     */
    public String addNewScript() {
        currScript = new ScriptEntity();
        Map<String, Object> pageFlowScopeMap =
            AdfFacesContext.getCurrentInstance().getPageFlowScope();
        CaptureWorkspaceEntity currWorkspace =
            (CaptureWorkspaceEntity)pageFlowScopeMap.get("currWorkspace");
        currScript.setWorkspace(currWorkspace);
        headerText = adminUtil.getMsgBundle().getString("TXT_SCRIPT_NEWSCRIPT");
        scriptFileLabel = adminUtil.getMsgBundle().getString("TXT_SCRIPT_FILENAME");
        preferenceManager.setContextHelpID("a_script.htm-A1003136308");
        preferenceManager.setHowDoIHelpID(null);
        
        return "editScript";
    }

    public void setCurrScript(ScriptEntity currScript) {
        this.currScript = currScript;
    }

    public ScriptEntity getCurrScript() {
        return currScript;
    }

    /**
     * Saves currScript, picks the create or update operation by whether it has an ID, then streams
     * any uploaded file into its script object as UTF-8. It returns null to stay on the page when
     * reading or storing the upload fails, and "submit" otherwise.
     */
    public String submitScript() {
        String error = null;
        // Read before any operation runs, because a create can assign the ID and the choice of
        // operation must follow the state the user started from.
        boolean newScript = (currScript.getScriptID() == null);

        FacesContext fc = FacesContext.getCurrentInstance();

        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        
        //Get upload file component and input stream;
        RichInputFile upLoadComponent = (RichInputFile)AdminUtil.resolveExpression("#{backingBeanScope.scriptBackingBean.upLoadComponent}");
        // The upload component and file are read from the request-scoped backing bean; either can
        // be null when no file was chosen.
        UploadedFile uploadScript = (UploadedFile)AdminUtil.resolveExpression("#{backingBeanScope.scriptBackingBean.uploadScript}");
        
        // Stays null when there is no upload, which later skips the blob step and keeps the
        // script's stored content as it is.
        InputStream scriptIS = null;
        if(uploadScript != null){
            try{
                //get input stream which used by save blob
                System.out.println("content type" + uploadScript.getContentType());
                scriptIS = uploadScript.getInputStream();
            }catch(Exception ex){
                // A failure here happens before any save, so nothing has been written yet; the
                // message is tied to the upload field, which is marked invalid.
                error = adminUtil.getMsgBundle().getString("MSG_SCRIPT_FAILED") + " " +
                             adminUtil.getMsgBundle().getString("MSG_CHECK_SERVER_LOGS");
                AdminUtil.getLogger().log(Level.SEVERE, 
                                          AdminUtil.getLogResources().getString("ERROR_IMPORT_SCRIPT"),
                                          ex);
                
                           
                FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                        adminUtil.getMsgBundle().getString("MSG_SCRIPTIMPORTFAILED"), 
                                                        error);
                FacesContext.getCurrentInstance().addMessage(upLoadComponent.getClientId(FacesContext.getCurrentInstance()), 
                                                             message);
                upLoadComponent.setValid(false);
                return null;//don't move to next page
            }
        }
           
        String bindingMethod = null;
        if (newScript) {
            bindingMethod = "createCaptureScript";
        } else {
            bindingMethod = "updateCaptureScript";
        }

        OperationBinding operationBinding =
            bindingContainer.getOperationBinding(bindingMethod);
        // Runs before the upload is stored, so the script row exists, and has an ID when new,
        // before its blob is written.
        operationBinding.execute();
        if (operationBinding.getErrors() != null && !operationBinding.getErrors().isEmpty()) {
            closeIS(scriptIS);
            if (newScript) {
                // a failed create may have set these; a retried Save must create again
                currScript.setScriptID(null);
                currScript.setScriptObjectEntity(null);
            }
            return null;
        }
       
        //Upload script to database.
        if(scriptIS != null){
            InputStream isUTF8 = null;
            try{
                BlobManager blobManager = new BlobManager();
                // Converts to UTF-8 first so that stored scripts share one encoding whatever the
                // uploaded file used.
                isUTF8 = getUTF8InputStream(scriptIS);
                blobManager.streamObjectToDatabase(currScript.getScriptObjectEntity(), isUTF8);
            }catch(Exception ex){
                error = adminUtil.getMsgBundle().getString("MSG_SCRIPTIMPORTFAILED") + " " +
                             adminUtil.getMsgBundle().getString("MSG_CHECK_SERVER_LOGS");
                AdminUtil.getLogger().log(Level.SEVERE,
                                          AdminUtil.getLogResources().getString("ERROR_IMPORT_SCRIPT"),
                                          ex);
            }finally{
                // Both streams are closed on success and failure alike; closeIS ignores null,
                // which covers isUTF8 when the conversion threw.
                closeIS(scriptIS);
                closeIS(isUTF8);
            }
            
            // By this point the create or update has already executed, so an error here keeps the
            // user on the page with the upload field marked invalid, but the record operation is
            // not undone.
            if(error != null && !error.isEmpty()){
                FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                        adminUtil.getMsgBundle().getString("MSG_SCRIPTIMPORTFAILED"), 
                                                        error);
                FacesContext.getCurrentInstance().addMessage(upLoadComponent.getClientId(FacesContext.getCurrentInstance()), 
                                                             message);
                upLoadComponent.setValid(false);
                closeIS(scriptIS);
                return null;
            }
        }
        
        // Clearing the cache makes the table re-read the scripts, so a new or renamed script shows
        // after navigation.
        scripts = null;
        uploadScript = null;
        preferenceManager.setContextHelpID("a_advd_tab.htm-A1003049613");
        preferenceManager.setHowDoIHelpID(null);
        return "submit";
    }
    
    // Reads the stream with charset detection, drops a leading BOM and re-encodes the text as UTF-8
    private InputStream getUTF8InputStream(InputStream originalIS) throws IOException, UTFDataFormatException{
        // All decoded text is gathered in memory as one String before it is turned back into
        // bytes.
        LCSDetectionReader detector = null;
        String output = "";
        try{   
            // The detection reader works out the character set of the raw bytes and returns
            // decoded characters.
            detector = new LCSDetectionReader(originalIS, false);
            char[] cbuf = new char[1024];
            int bytesRead = -1;
            while((bytesRead = detector.read(cbuf)) != -1){
                char[] smallerData;
                // A short read is copied into an exact-size array so that new String does not pick
                // up stale characters left in the buffer from an earlier read.
                if(bytesRead != 1024){
                    // The BOM is dropped only when it is the first character of the whole text,
                    // which output being empty signals.
                    if(cbuf[0] == 0xFEFF && output.isEmpty()){
                        smallerData = new char[(bytesRead - 1)]; 
                        System.arraycopy(cbuf, 1, smallerData, 0, bytesRead - 1);
                    }else{
                        smallerData = new char[bytesRead]; 
                        System.arraycopy(cbuf, 0, smallerData, 0, bytesRead);
                    }
                    // Once cbuf has been swapped for a smaller array, later reads fill that array,
                    // so every later chunk takes this short-read branch.
                    cbuf = smallerData;
                }else if(cbuf[0] == 0xFEFF && output.isEmpty()){
                    smallerData = new char[1023]; 
                    System.arraycopy(cbuf, 1, smallerData, 0, 1023);
                    cbuf = smallerData;
                }
                output += new String(cbuf);
            }
          
            // The bytes are encoded explicitly as UTF-8, whatever the platform default charset is.
            return new ByteArrayInputStream(output.getBytes("UTF-8"));
        }finally{
            // Closing the detector is attempted even when reading failed; a close error is only
            // printed so that it cannot hide the read result or exception.
            if(detector != null){
                try
                {
                   detector.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        
       
    }
    
    /**
     * Closes a stream and logs any error, so cleanup never throws; a null stream is ignored.
     */
    private  void closeIS(InputStream is){
        if(is != null){
            try{
                is.close();
            }catch(Exception ex){
                AdminUtil.getLogger().log(Level.SEVERE, 
                                          AdminUtil.getLogResources().getString("ERROR_CLOSE_IMPORTSCRIPT"),
                                          ex);
            }
            is = null;
        }
    }
    
    
    /**
     * Compares names without regard to case, so "Load" and "load" clash. For a new script any
     * match counts; for an existing one, a match counts only when it belongs to a different script
     * ID, so a script may keep its own name. The cache must already be loaded, as it is when the
     * table has been shown.
     */
    private boolean isScriptNameExist(Object object){
        boolean exist = false;
        Iterator<ScriptEntity> it = scripts.iterator();
        while(it.hasNext()){
            ScriptEntity se = it.next();
            if(se.getScriptName().equalsIgnoreCase(object.toString())){
                if(currScript.getScriptID() == null){
                    exist = true;
                    break;
                }else{         
                    if(!currScript.getScriptID().equals(se.getScriptID())){
                        exist = true;
                        break;
                    }
                }
            }
        }
        return exist;
    }
    
    //Validate that the script name is not already used by another script
    public void validateScriptName(FacesContext facesContext, UIComponent uIComponent, Object object){
        // The submitted value is stored whether or not it passes, so validateName always holds the
        // last name checked.
        validateName = (String)object;
        if(isScriptNameExist(object)){
            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                    adminUtil.getMsgBundle().getString("MSG_SCRIPT_INVALIDNAME"), 
                                                    adminUtil.getMsgBundle().getString("MSG_SCRIPT_DUPLICATE"));
            // The message is bound to the field's client ID, and marking the input invalid stops
            // JSF from applying the value and running the action.
            facesContext.addMessage(uIComponent.getClientId(facesContext), message);
            ((RichInputText)uIComponent).setValid(false);
        }    
    }

    public void setValidateName(String validateName) {
        this.validateName = validateName;
    }

    public String getValidateName() {
        return validateName;
    }
    
    /**
     * The table component lives in another backing bean, so it is looked up by expression on each
     * call and not kept in a field.
     */
    public RichTable getScriptsTable(){
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.workspaceDetailBackingBean.scriptsTable}");
    }


    public void scriptsRowSelected(SelectionEvent selectionEvent) {

    }


    /**
     * Returns 0 when the table cannot be resolved or has no selection set, so expressions that
     * enable buttons can call it safely.
     */
    public int getSelectedRowCount() {
        RichTable scriptsTable = getScriptsTable();
        if (scriptsTable != null && scriptsTable.getSelectedRowKeys() != null) {
            return scriptsTable.getSelectedRowKeys().size();
        }
        return 0;
    }

    /**
     * Makes the selected table row the current script and sets up the editor for a change, with
     * the script's name as the header.
     */
    public String editScript() {
        RichTable scriptsTable = getScriptsTable();
        currScript = (ScriptEntity)scriptsTable.getSelectedRowData();  
        headerText = currScript.getScriptName();
        scriptFileLabel = adminUtil.getMsgBundle().getString("TXT_SCRIPT_CHANGEFILE");
        preferenceManager.setContextHelpID("a_script.htm-A1003136308");
        preferenceManager.setHowDoIHelpID(null);
        return "editScript";
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setScriptFileLabel(String scriptFileLabel) {
        this.scriptFileLabel = scriptFileLabel;
    }

    public String getScriptFileLabel() {
        return scriptFileLabel;
    }

    /**
     * Leaves the editor without saving; the cache is nulled so the table is re-read, and the
     * outcome is the same one a submit returns.
     */
    public String cancelScriptEdit() {
        scripts = null;
        preferenceManager.setContextHelpID("a_advd_tab.htm-A1003049613");
        preferenceManager.setHowDoIHelpID(null);
        return "submit";
    }

    /**
     * Handles the delete confirmation dialog. Empty selections return early; otherwise a yes
     * deletes every selected row, and any outcome then clears the selection and reloads the script
     * list.
     */
    public void deleteScripts(DialogEvent dialogEvent) {
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();

        RichTable scriptsTable = getScriptsTable();

        RowKeySet selected = scriptsTable.getSelectedRowKeys();
        if (selected == null) {
            return;
        }

        int total = selected.getSize();
        if (total == 0) {
            return;
        }

        if (outcome == DialogEvent.Outcome.yes) {
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                              DCBindingContainer.class);

            OperationBinding operationBinding =
                bindingContainer.getOperationBinding("deleteCaptureScript");

            // Each row key is taken as an Integer index into the cached scripts list, so the
            // table's row keys must match the list's order.
            Iterator it = selected.iterator();
            while (it.hasNext()) {
                Integer rowIndex = (Integer)it.next();
                // currScript is pointed at each selected script just before the delete operation
                // executes, so the operation runs once per selected row.
                currScript = scripts.get(rowIndex.intValue());
              
                operationBinding.execute();
            }

        }
        // Reached for yes and for any other outcome, so cancelling the dialog also drops the
        // selection.
        scriptsTable.getSelectedRowKeys().clear();
        currScript = null;
        // Reloads straight away instead of nulling the cache, so the list is current as soon as
        // the dialog closes.
        initScriptsData();
    }
    
    public void showHelpScript(ActionEvent actionEvent) {
        adminHelp.showHelp("a_script.htm-A1003136308");
    }


    public void setAdminHelp(AdminHelp adminHelp) {
        this.adminHelp = adminHelp;
    }

    public AdminHelp getAdminHelp() {
        return adminHelp;
    }
    
    /**
     * Sends the selected script's stored content as a download named script.txt. It writes to the
     * servlet response's own output stream and not the one passed in, and responseComplete stops
     * JSF from rendering a page over the file.
     */
    public void exportScript(FacesContext facesContext, OutputStream outputStream) {
        RichTable scriptsTable = getScriptsTable();
        currScript = (ScriptEntity)scriptsTable.getSelectedRowData();  
        FacesContext fc = FacesContext.getCurrentInstance();
        HttpServletResponse sr = 
            (HttpServletResponse)fc.getExternalContext().getResponse();
        sr.setContentType("text/xml; charset=utf-8");
        sr.setHeader("Content-Disposition", 
                             "attachment; filename=\"script.txt\"");

        try {
            BlobManager bm = new BlobManager();
            OutputStream out = sr.getOutputStream();
            // The blob is looked up by the object ID of the script's object entity and copied
            // straight to the client.
            bm.streamToClient(currScript.getScriptObjectEntity().getObjectID(), out);
            fc.responseComplete();
        } catch (Exception e) {
            AdminUtil.getLogger().log(Level.SEVERE, 
                                AdminUtil.getLogResources().getString("ERROR_EXPORT_PICKLIST"), 
                                e);
            // An error is added as a global message because the download has no input field to
            // attach it to.
            facesContext.addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                        adminUtil.getMsgBundle().getString("MSG_PL_EXPORTFAILED"), 
                        e.getMessage()));
            }

        }


    /**
     * Must be injected before any navigation action runs, since those actions dereference it
     * without a null check.
     */
    public void setPreferenceManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }
}
