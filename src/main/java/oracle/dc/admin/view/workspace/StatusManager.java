/*
 * Manages the batch status table of a workspace: it loads the statuses, adds, edits and deletes
 * them, and checks status names and status usage before a delete. Every read and write goes
 * through the ADF binding container found at "#{bindings}". Iterator bindings load the rows, and
 * operation bindings create, update and delete them. The cached statusList is the shared state.
 * Its order must match the table's integer row keys, because selection keys are used directly as
 * list indices, and it is reloaded after every change so the table model shows the latest query.
 * The delete flow needs this order: checkRequiredBatchStatuses builds the warning and opens the
 * confirmation popup, and the popup's outcome then calls deleteStatuses.
 */
package oracle.dc.admin.view.workspace;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.jbo.Row;
import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.recognition.RecognitionJob;
import oracle.oddc.data.Profile;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

/**
 * StatusManager.java
 * This class manages interactions with the status table.
 */
public class StatusManager implements Serializable {

    /**
     * Generated serialVersionID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Popup ID for status editing.
     */
    private static final String POPUP_ID_EDITSTATUS = "pEditStatus";
    /**
     * Popup window ID for delete confirmation.
     */
    private static final String DELETE_POPUP_ID = "pDelStatus";

    /** List of status elements */
    private List<BatchStatusEntity> statusList;

    private WorkspaceManager currWorkspace;

    /** current status entity */
    private BatchStatusEntity currStatus;

    /** id of the popup window to add/edit statuses */
    private String newPopupID;

    /** id of the status to be deleted */
    private String deleteID;

    /** Instance of AdminHelp for context-sensitive help */
    private AdminHelp adminHelp;
    /**
     * Instance helper used here only for message and workspace resource bundles; popup lookup and
     * display go through AdminUtil's static methods instead.
     */
    private AdminUtil adminUtil = new AdminUtil();
    /** delete warning message */
    private String warningMessage;

    /** delete message */
    private String deleteMsg;

    /**
     * Client ID of the delete confirmation popup, resolved from DELETE_POPUP_ID on first use and
     * then reused.
     */
    private String warningPopupID;

    /**
     * Constructor - initializes AdminHelp instance.
     */
    public StatusManager() {
        // Created eagerly so the help action works without injection; setAdminHelp can replace it.
        this.adminHelp = new AdminHelp();
    }

    /** Setter for the status model; the model is always built from the status list. **/
    public void setStatusModel(CollectionModel statusModel) {
    }

    /**
     * Loads the statuses lazily on first access only; after that the cached list is reused until a
     * create, update or delete calls initStatuses again.
     */
    public CollectionModel getStatusModel() {
        if (statusList == null) {
            initStatuses();
        }
        // A new SortableModel is wrapped around the current list on every call, so a reload made
        // by initStatuses shows up on the next render.
        return new SortableModel(statusList);
    }

    /** Method for setting the current workspace.
     * @param currWorkspace The current workspace
     */
    public void setCurrWorkspace(WorkspaceManager currWorkspace) {
        this.currWorkspace = currWorkspace;
    }

    public WorkspaceManager getCurrWorkspace() {
        return currWorkspace;
    }

    /** Method to initialize status list */
    @SuppressWarnings("unchecked")
    private void initStatuses() {
        // A fresh list is built on each reload instead of appending, so rows from an earlier query
        // never stay behind.
        this.statusList = new ArrayList<BatchStatusEntity>();
        FacesContext fc = FacesContext.getCurrentInstance();
        Application app = fc.getApplication();
        DCBindingContainer bindingContainer =
            app.evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        DCIteratorBinding statusIter = bindingContainer.findIteratorBinding("loadBatchStatusesIter");
        // A range size of -1 makes the iterator return every row in one range instead of a single
        // page, so getAllRowsInRange below covers the whole status set.
        statusIter.setRangeSize(-1);
        statusIter.executeQuery();

        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                // Each ADF data row wraps the bean entity; the entity is stored in the list, and
                // the table and the delete logic index into it.
                BatchStatusEntity b = (BatchStatusEntity)row.getDataProvider();
                this.statusList.add(b);
            }
        }

    }

    /**
     * Method called when status popup is closed - creates or updates the status if user clicks OK
     * @param dialogEvent
     */
    public void createNewStatus(DialogEvent dialogEvent) {
        // Only an OK outcome writes anything; any other outcome leaves currStatus and the cached
        // list as they are.
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome == DialogEvent.Outcome.ok) {
            FacesContext fc = FacesContext.getCurrentInstance();
            Application app = fc.getApplication();
            DCBindingContainer bindingContainer =
                app.evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
            // A null status ID marks an entity made by addStatusClicked, which takes the create
            // path; a row taken from the table by editStatusClicked carries its ID and takes the
            // update path.
            if (this.currStatus.getStatusID() == null) {
                OperationBinding execBinding = bindingContainer.getOperationBinding("createBatchStatus");
                execBinding.execute();
            } else {
                OperationBinding execBinding = bindingContainer.getOperationBinding("updateBatchStatus");
                execBinding.execute();
            }
            // Reloaded after the write so the model returned by getStatusModel includes the new or
            // changed status.
            initStatuses();
        }
    }

    public void setCurrStatus(BatchStatusEntity currStatus) {
        this.currStatus = currStatus;
    }

    public BatchStatusEntity getCurrStatus() {
        return this.currStatus;
    }

    /**
     * Opens the status popup with a new, empty status.
     * @param actionEvent
     */
    public void addStatusClicked(ActionEvent actionEvent) {
        // A fresh entity has no status ID, which is what later makes createNewStatus choose the
        // create operation.
        this.currStatus = new BatchStatusEntity();
        // The popup client ID is looked up once and cached in newPopupID, which the add and edit
        // actions share.
        if (this.newPopupID == null) {
            this.newPopupID = AdminUtil.getPopupID(POPUP_ID_EDITSTATUS);
        }
        AdminUtil.showPopUp(this.newPopupID);
    }

    /**
     * Opens the status popup for the status selected in the status table.
     * @param actionEvent
     */
    public void editStatusClicked(ActionEvent actionEvent) {
        RichTable statusTable = getStatusTable();
        // getSelectedRowData gives the row at the table's current row key; the entity is kept as
        // it is, ID included, so saving updates instead of creating.
        this.currStatus = (BatchStatusEntity)statusTable.getSelectedRowData();
        if (this.newPopupID == null) {
            this.newPopupID = AdminUtil.getPopupID(POPUP_ID_EDITSTATUS);
        }
        AdminUtil.showPopUp(this.newPopupID);
    }

    /**
     * Returns the ADF table for the status table
     * @return instance of the ADF table of status
     */
    public RichTable getStatusTable() {
        // The table is not held by this bean; it is resolved each time from the backing-bean-scope
        // WorkspaceDetailBacking instance that the page binds it to.
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.workspaceDetailBackingBean.statusTable}");
    }

    /**
     * Returns the number of elements selected in the status table.
     * @return number of selected elements in the status table
     */
    public int getSelectedRowCount() {
        RichTable statusTable = getStatusTable();
        // Returns 0 when the table cannot be resolved or has no selection set, so callers can rely
        // on a count without null checks.
        if (statusTable != null && statusTable.getSelectedRowKeys() != null) {
            return statusTable.getSelectedRowKeys().size();
        }
        return 0;
    }

    /**
     * Delete selected statuses from status table
     * @param dialogEvent
     */
    public void deleteStatuses(DialogEvent dialogEvent) {
        // Runs for any dialog outcome; only the yes outcome deletes anything.
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();

        RichTable statusTable = getStatusTable();
        RowKeySet selected = statusTable.getSelectedRowKeys();
        // With no selection there is nothing to delete or clear, so the method returns before
        // touching the list or the table.
        if (selected == null) {
            return;
        }

        int total = selected.getSize();

        if (total == 0) {
            return;
        }
        if (outcome == DialogEvent.Outcome.yes) {
            FacesContext fc = FacesContext.getCurrentInstance();
            Application app = fc.getApplication();
            DCBindingContainer bindingContainer =
                app.evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
            OperationBinding operationBinding = bindingContainer.getOperationBinding("deleteBatchStatus");
            // Row keys are taken as Integer indices into statusList, so the table's row keys must
            // be positions in the same list order that initStatuses produced.
            Iterator it = selected.iterator();
            while (it.hasNext()) {
                Integer rowIndex = (Integer)it.next();
                // the delete binding reads the id through getDeleteID()
                deleteID = this.statusList.get(rowIndex).getStatusID();
                operationBinding.execute();
            }
        }
        // Clearing and reloading happen for every outcome once a selection exists; the reload
        // waits until after the loop so the indices above still point into the list the user
        // selected from.
        statusTable.getSelectedRowKeys().clear();
        initStatuses();

    }

    public void setDeleteID(String deleteID) {
        this.deleteID = deleteID;
    }

    public String getDeleteID() {
        return this.deleteID;
    }


    @SuppressWarnings("unused")
    public void statusRowSelected(SelectionEvent selectionEvent) {
    }

    /**
     * Validates user input when adding a new status - prevent duplicate status names.
     * @param facesContext
     * @param uIComponent
     * @param object
     */
    public void validateStatusValue(FacesContext facesContext, UIComponent uIComponent, Object object) {
        // Walks the whole cached list, so it assumes getStatusModel has already loaded statusList.
        boolean duplicate = false;
        for (Iterator<BatchStatusEntity> it = this.statusList.iterator(); it.hasNext();) {
            BatchStatusEntity s = it.next();
            // Skips the entry with the same ID as currStatus, so saving an edited status under its
            // unchanged name is not reported as a duplicate of itself.
            if (s.getStatusID().equals(currStatus.getStatusID()))
                continue;
            // The comparison ignores case; for example, entering "OPEN" while another status is
            // named "Open" counts as a duplicate.
            if (s.getValue().equalsIgnoreCase(object.toString())) {
                duplicate = true;
                break;
            }
        }
        if (duplicate) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_DUP_STATUS_TITLE"),
                                 adminUtil.getMsgBundle().getString("MSG_DUP_STATUS"));
            // The message is attached to the input's client ID and the component is marked
            // invalid, which makes JSF stop the request before the dialog action writes anything.
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
            ((RichInputText)uIComponent).setValid(false);
        }
    }

    /**
     * Shows context-sensitive help topic for adding a batch status
     * @param actionEvent
     */
    public void showHelpAddBatchStatus(ActionEvent actionEvent) {
        this.adminHelp.showHelp("a_add_batch_status.htm-CACEDDHJ");
    }

    public void setAdminHelp(AdminHelp adminHelp) {
        this.adminHelp = adminHelp;
    }

    public AdminHelp getAdminHelp() {
        return adminHelp;
    }

    /**
     * Opens the delete confirmation popup for the selected statuses after collecting usage
     * warnings; with no selection it returns without showing the popup.
     */
    public void checkRequiredBatchStatuses(ActionEvent actionEvent) throws IOException, ClassNotFoundException {
        RichTable statusTable = getStatusTable();
        RowKeySet selected = statusTable.getSelectedRowKeys();
        if (selected == null) {
            return;
        }
        int total = selected.getSize();
        if (total == 0) {
            return;
        }
        // Both texts are cleared first, so a status that is not in use never shows the warning
        // left over from an earlier check.
        this.warningMessage = "";
        this.deleteMsg = "";
        // This call also overwrites deleteID, which afterwards holds the ID of the last selected
        // status it examined.
        validateBatchStatusForDeletion(selected);
        if (this.warningPopupID == null) {
            this.warningPopupID = AdminUtil.getPopupID(DELETE_POPUP_ID);
        }
        AdminUtil.showPopUp(this.warningPopupID);
    }

    /**
     * Collects, per selected status, the profiles and jobs still using it
     * and builds the warning text shown in the delete popup.
     */
    private void validateBatchStatusForDeletion(RowKeySet selected) {
        Iterator it = selected.iterator();
        StringBuffer message = new StringBuffer();
        // sb collects usage lines for one status at a time, and message collects the finished
        // blocks for all selected statuses.
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            Integer rowIndex = (Integer)it.next();
            deleteID = statusList.get(rowIndex).getStatusID();
            List<String> clientProfiles = findClientProfiles(deleteID);
            List<String> importJobs = findImportJobs(deleteID);
            List<String> recognitionJobs = findRecognitionJobs(deleteID);
            List<String> docConversionJobs = findDocConversionJobs(deleteID);
            if (clientProfiles.size() > 0) {
                sb.append(adminUtil.getWSBundle().getString("PROFILE_TABLE_TITLE") + " : " +
                          clientProfiles.toString() + "\n");
            }
            if (importJobs.size() > 0) {
                sb.append(adminUtil.getWSBundle().getString("IMP_PROCESSOR_JOB") + " : " + importJobs.toString() +
                          "\n");
            }
            if (recognitionJobs.size() > 0) {
                sb.append(adminUtil.getWSBundle().getString("RECOGNITION_JOBS") + " : " + recognitionJobs.toString() +
                          "\n");
            }
            if (docConversionJobs.size() > 0) {
                sb.append(adminUtil.getWSBundle().getString("CONVERT_TITLE") + " : " + docConversionJobs.toString() +
                          "\n");
            }
            // Only statuses that are in use get a block; for example, status "Hold" used by
            // profile P1 adds "!bold!" plus the BATCH_STATUS text and " = Hold!/bold!", a newline,
            // the PROFILE_TABLE_TITLE text plus " : [P1]", a newline, and then a blank line.
            if (sb.length() > 0) {
                String batchStatus = this.statusList.get(rowIndex).getValue();
                message.append("!bold!" + adminUtil.getMsgBundle().getString("BATCH_STATUS") + " = " + batchStatus +
                               "!/bold!\n").append(sb.toString());
                message.append("\n");
                // sb is reset after its content is copied so the next status starts with an empty
                // block.
                sb.setLength(0);
            }
        }
        // When no selected status is in use, warningMessage and deleteMsg stay empty, as
        // checkRequiredBatchStatuses left them.
        if (message.length() > 0) {
            this.warningMessage = adminUtil.getMsgBundle().getString("MSG_BATCH_STATUS_IN_USE");
            this.deleteMsg = message.toString();
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> findClientProfiles(String deleteID) {
        List<String> affectedProfiles = new ArrayList<String>();
        FacesContext fc = FacesContext.getCurrentInstance();
        Application app = fc.getApplication();
        DCBindingContainer bindingContainer =
            app.evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        // Runs the profile query again each time with an unbounded range, so the check sees
        // current data rather than an earlier page.
        DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadWorkspaceProfilesIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();

        Row[] datRows = profilesIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                Profile profile = (Profile)row.getDataProvider();
                // The null check skips profiles with no default status; only an exact string match
                // with the status ID counts as a use.
                if (profile.getDefaultStatus() != null && profile.getDefaultStatus().equals(deleteID))
                    affectedProfiles.add(profile.getProfileName());
            }
        }
        return affectedProfiles;
    }

    @SuppressWarnings("unchecked")
    private List<String> findImportJobs(String deleteID) {
        List<String> affectedJobs = new ArrayList<String>();
        FacesContext fc = FacesContext.getCurrentInstance();
        Application app = fc.getApplication();
        DCBindingContainer bindingContainer =
            app.evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadImportJobsIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();

        Row[] datRows = profilesIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                ImportJob job = (ImportJob)row.getDataProvider();
                // An import job uses a status only through its default batch status ID.
                if (job.getDefaultBatchStatusID() != null && job.getDefaultBatchStatusID().equals(deleteID))
                    affectedJobs.add(job.getJobName());
            }
        }
        return affectedJobs;
    }

    @SuppressWarnings("unchecked")
    private List<String> findRecognitionJobs(String deleteID) {
        List<String> affectedJobs = new ArrayList<String>();
        FacesContext fc = FacesContext.getCurrentInstance();
        Application app = fc.getApplication();
        DCBindingContainer bindingContainer =
            app.evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadJobsIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();

        Row[] datRows = profilesIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                RecognitionJob job = (RecognitionJob)row.getDataProvider();
                // A recognition job counts once even if both its failure rename status and its
                // rename status match the ID.
                if ((job.getFailureRenameStatus() != null && job.getFailureRenameStatus().equals(deleteID)) ||
                    (job.getRenameStatus() != null && job.getRenameStatus().equals(deleteID)))
                    affectedJobs.add(job.getJobName());
            }
        }
        return affectedJobs;
    }

    @SuppressWarnings("unchecked")
    private List<String> findDocConversionJobs(String deleteID) {
        List<String> affectedJobs = new ArrayList<String>();
        boolean affected = false;
        FacesContext fc = FacesContext.getCurrentInstance();
        Application app = fc.getApplication();
        DCBindingContainer bindingContainer =
            app.evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadDocumentConverterJobsIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();

        Row[] datRows = profilesIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                DocConverterJob job = (DocConverterJob)row.getDataProvider();
                // A document conversion job matches on either its error rename status or its
                // rename status, and is listed once.
                if ((job.getErrRenameStatus() != null && job.getErrRenameStatus().equals(deleteID)) ||
                    (job.getRenameStatus() != null && job.getRenameStatus().equals(deleteID)))
                    affectedJobs.add(job.getJobName());
            }
        }
        return affectedJobs;
    }


    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    public String getWarningMessage() {
        return this.warningMessage;
    }

    public void setDeleteMsg(String deleteMsg) {
        this.deleteMsg = deleteMsg;
    }

    public String getDeleteMsg() {
        // The stored text is passed through AdminUtil.formatDeleteMessage on every read;
        // setDeleteMsg and checkRequiredBatchStatuses store it unformatted.
        return AdminUtil.formatDeleteMessage(this.deleteMsg);
    }

    public void setWarningPopupID(String warningPopupID) {
        this.warningPopupID = warningPopupID;
    }

    public String getWarningPopupID() {
        return this.warningPopupID;
    }


}
