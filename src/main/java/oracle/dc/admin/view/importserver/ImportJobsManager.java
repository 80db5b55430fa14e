/*
 * Lists import jobs for an admin page and carries out edit, view, delete, copy and online-toggle
 * actions on them. Jobs are read from the loadImportJobsIter binding into a cached list. The table
 * model wraps that list, and it is refreshed only after a delete or copy, or after releaseJobs
 * clears it. Selection is read from the jobs table as Integer row keys used straight as indexes
 * into that list, so the list must be in the order the table shows. Operations such as
 * deleteImportJob1, updateImportJob and cloneImportJob run through the page's binding container
 * with no arguments passed from here.
 */
package oracle.dc.admin.view.importserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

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
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportSource;
import oracle.odc.importprocessor.email.EmailConnectionType;
import oracle.odc.importprocessor.email.EmailSource;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

public class ImportJobsManager implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Passed to AdminUtil.getPopupID to resolve the copy dialog's popup id, which copySelectedJob
     * then caches.
     */
    private static final String POPUP_ID_COPYJOB = "pCopyImportJob";

    /**
     * Cached job list; null means not loaded yet, and getJobsModel and isEmailAuthDeprecated load
     * it on demand.
     */
    private List<ImportJob> jobs;
    /**
     * Id of the job being deleted, reassigned before each delete call in deleteJobConfirmed.
     */
    private String delJobID;
    private ImportJob currJob;
    /**
     * Built once per bean instance by getImportSources and never cleared.
     */
    private List<SelectItem> importSources;
    private String newPopupID;
    private String copyJobName;
    private String copyJobDesc;
    /**
     * Gives access to the import resource bundle used for the duplicate-name message.
     */
    private AdminUtil adminUtil = new AdminUtil();

    /**
     * Fetch import job(s) and store in a list 
     */
    private void initJobs() {
        // A new list is built on every call; nothing from an earlier load is kept.
        jobs = new ArrayList<ImportJob>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        DCIteratorBinding profilesIter = bindingContainer.findIteratorBinding("loadImportJobsIter");
        // A range size of -1 puts all rows in one range instead of one page, so getAllRowsInRange
        // below yields every job.
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();
        Row[] datRows = profilesIter.getAllRowsInRange();

        if (null != datRows) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                // Each row wraps the ImportJob object itself, so currJob taken from this list is
                // the same instance as the list entry.
                ImportJob job = (ImportJob)row.getDataProvider();
                jobs.add(job);
            }
        }
    }

    /**
     * Fetches the import sources from DB and add them to import source list
     * @return list of import sources
     */
    public List<SelectItem> getImportSources() {
        //Create the import source list once to save transactions to DB
        if (null == importSources) {
            // Built only while null, so sources added later appear only in a new bean instance.
            importSources = new ArrayList<SelectItem>();
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
            DCIteratorBinding listIter = bindingContainer.findIteratorBinding("loadImportSourcesIter");
            listIter.executeQuery();

            if (null != listIter.getAllRowsInRange()) {
                // The range size of this iterator is left as configured, so only the rows in its
                // current range are listed.
                int size = listIter.getAllRowsInRange().length;
    
                for (int i = 0; i < size; i++) {
                    DCDataRow datRow = (DCDataRow)listIter.getRowAtRangeIndex(i);
                    ImportSource impSource = (ImportSource)datRow.getDataProvider();
                    // The item value is the implementing class name, the same form that
                    // isEmailAuthDeprecated compares with getImportSourceClassName().
                    importSources.add(new SelectItem(impSource.getClass().getName(), impSource.getSourceName()));
                }
            }
        }
        return importSources;
    }

    /**
     * Set importJobs model
     * @param jobsModel
     */
    public void setJobsModel(CollectionModel jobsModel) {
        //Do Nothing
    }

    /**
     * Get list of import jobs
     * @return
     */
    public CollectionModel getJobsModel() {
        if (null == jobs)  {// initialize only once to save DB transactions
            initJobs();
        }
        
        // A new SortableModel is built around the cached list on each call; the list itself is
        // reloaded only when jobs is null.
        return new SortableModel(jobs);
    }

    /**
     * Add a new import job
     * @return
     */
    public String addJob() {
        // Starts a blank job whose locale comes from the session's PreferenceManager, then returns
        // the outcome that navigates to the edit page.
        currJob = new ImportJob();
        PreferenceManager pm = PreferenceManager.getSessionBean();
        Locale inLocale = pm.getLocale();
        currJob.setLocale(inLocale);
        return "editImportJob";
    }

    /**
     * Set the selected job
     * @param currJob
     */
    public void setCurrJob(ImportJob currJob) {
        this.currJob = currJob;
    }

    /**
     * Get the selected job
     * @return
     */
    public ImportJob getCurrJob() {
        return currJob;
    }

    /**
     * Release the list of import jobs
     */
    public void releaseJobs() {
        // Only drops the cache; the next getJobsModel or isEmailAuthDeprecated call reloads it
        // from the iterator.
        jobs = null;
    }

    /**
     * Edit selected import job
     * @return
     */
    public String editJob() {
        // With no selection, currJob keeps whatever job it held before, and navigation still
        // happens.
        int rowIndex = getSelectedRowIndex();
        if (rowIndex >= 0) {
            currJob = jobs.get(rowIndex);
        }
        return "editImportJob";
    }

    /**
     * Handle job row selection event
     * @param selectionEvent
     */
    public void jobRowSelected(SelectionEvent selectionEvent) {
    }

    /**
     * Get import jobs table
     * @return
     */
    public RichTable getJobsTable() {
        // Looked up through EL on every call rather than stored; getSelectedRowCount and
        // getSelectedRowIndex treat a null result as no selection.
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.workspaceDetailBackingBean.importJobsTable}");
    }

    /**
     * Get the count of rows selected
     * @return
     */
    public int getSelectedRowCount() {
        RichTable jobsTable = getJobsTable();
        // A missing table or a missing key set both count as zero selected rows.
        if ((null != jobsTable) && (null != jobsTable.getSelectedRowKeys())) {
            return (int) jobsTable.getSelectedRowKeys().size();
        } else {
            return 0;
        }

    }

    /**
     * Get the index of the first selected row, or -1 if nothing is selected
     * @return
     */
    private int getSelectedRowIndex() {
        RichTable jobsTable = getJobsTable();
        if ((null != jobsTable) && (null != jobsTable.getSelectedRowKeys())) {
            RowKeySet selected = jobsTable.getSelectedRowKeys();
            if (selected.size() >  0) {
                // Returns the first key the iterator yields, so with several rows selected only
                // that one is used; keys {2, 5} may give 2.
                for(Iterator it = selected.iterator(); it.hasNext();) {
                    // The key is cast to Integer and used as a list index, which holds only while
                    // the table keys its rows by position in jobs.
                    return (Integer)it.next();
                }
            } else {
                return -1; 
            }
        }
        return -1; 
    }

    /**
     * Callback method to handle delete job confirmation from popup
     * @param dialogEvent
     */
    public void deleteJobConfirmed(DialogEvent dialogEvent) {
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        RichTable jobsTable = getJobsTable();
        // If table selection is null or zero, do nothing
        RowKeySet selected = jobsTable.getSelectedRowKeys();
        // When the selection is missing or empty, nothing is deleted or reloaded, and the
        // selection stays as it was.
        if (null == selected) {
            return;
        }
        int total = (int) selected.getSize();
        if (total == 0) return;

        // Delete all selected rows only when Yes is clicked.
        if (outcome == DialogEvent.Outcome.yes) {
            // Only a yes outcome deletes. Any other outcome with rows selected still falls through
            // to clear the selection and reload.
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                               DCBindingContainer.class);
            OperationBinding operationBinding = bindingContainer.getOperationBinding("deleteImportJob1");
            // Iterate through the row selection state and delete each selected job
            for (Iterator it = selected.iterator(); it.hasNext();) {
                Integer rowIndex = (Integer)it.next();
                // Indexes are read from the list loaded before the loop, so each selected row maps
                // to its original job while earlier ones are deleted. The list is reloaded only
                // after the loop.
                delJobID = jobs.get(rowIndex).getJobID();
                // Run once per selected job; rows {0, 3} run it twice, with delJobID set first to
                // job 0's id and then to job 3's.
                operationBinding.execute();
            }
        }
        // Cleared before initJobs, so no key is left pointing at a shifted position in the
        // reloaded list.
        jobsTable.getSelectedRowKeys().clear();
        initJobs();
    }

    /**
     * Set delete job id
     * @param delJobID
     */
    public void setDelJobID(String delJobID) {
        this.delJobID = delJobID;
    }

    /**
     * Get delete job id
     * @return
     */
    public String getDelJobID() {
        return delJobID;
    }

    /**
     * Get details of the selected job and show it in read-only mode
     * @return
     */
    public String viewJob() {
        // Same selection rule as editJob, but navigates to the read-only view.
        int rowIndex = getSelectedRowIndex();
        if (rowIndex >= 0) {
            currJob = jobs.get(rowIndex);
        }
        return "viewImportJob";
    }

    /**
     * Get list of all import jobs
     * @return
     */
    public List<ImportJob> getJobs() {
        return jobs;
    }

    /**
     * Toggle job status between online and offline
     * @param actionEvent
     */
    public void toggleStatus(ActionEvent actionEvent) {
        int rowIndex = getSelectedRowIndex();
        if (rowIndex >= 0) {
            currJob = jobs.get(rowIndex);
        }
        // With no row selected, the flip applies to the job already held in currJob from an
        // earlier action.
        currJob.setIsJobOnline(!currJob.getIsJobOnline());
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        OperationBinding updateBinding = bindingContainer.getOperationBinding("updateImportJob");
        // Persists the flipped flag. The list is not reloaded, but the entry in jobs is the same
        // object as currJob, so it already carries the new state.
        updateBinding.execute();
    }

    /**
     * Realize a popup for copy job
     * @param actionEvent
     */
    public void copySelectedJob(ActionEvent actionEvent) {
        // Resolved on first use and reused afterwards; setNewPopupID can replace it.
        if (null == newPopupID) {
            newPopupID = AdminUtil.getPopupID(POPUP_ID_COPYJOB);
        }
        AdminUtil.showPopUp(newPopupID);
    }

    /**
     * Callback method to copy selected job
     * @param dialogEvent
     */
    public void copyImportJobOK(DialogEvent dialogEvent) {
        // currJob is taken from the selection even when the dialog is cancelled.
        int rowIndex = getSelectedRowIndex();
        if (rowIndex >= 0) {
            currJob = jobs.get(rowIndex);
        }
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome == DialogEvent.Outcome.ok) {
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                              DCBindingContainer.class);
            OperationBinding operationBinding = null;
            operationBinding = bindingContainer.getOperationBinding("cloneImportJob");
            operationBinding.execute();
            if (operationBinding != null) {
                // check for errors
                List errors = operationBinding.getErrors();
                // On any reported error it returns before clearing the selection or reloading,
                // leaving the table as it was.
                if (!errors.isEmpty()) {
                    return;
                }
            }
            // After a successful clone the selection is cleared, the list is reloaded to include
            // the copy, and the table re-renders in the same partial request.
            getJobsTable().getSelectedRowKeys().clear();
            initJobs();
            AdfFacesContext.getCurrentInstance().addPartialTarget(getJobsTable());
        }
    }

    /**
     * Set new popup id
     * @param newPopupID
     */
    public void setNewPopupID(String newPopupID) {
        this.newPopupID = newPopupID;
    }

    /**
     * Get new popup id
     * @return
     */
    public String getNewPopupID() {
        return newPopupID;
    }

    public boolean isEmailAuthDeprecated() {
        boolean isDeprecated = false;
        // Loads the jobs on demand, as getJobsModel does.
        if (null == jobs) // initialize only once to save DB transactions
            initJobs();
        
        for (ImportJob job : jobs) {
            // Compared case-insensitively with EmailSource's class name; jobs whose configuration
            // is not an EmailSourceConfiguration are skipped.
            if (EmailSource.class.getName().equalsIgnoreCase(job.getImportSourceClassName())) {
                if(job.getImportSourceConfig() instanceof EmailSourceConfiguration) {
                    EmailConnectionType connectionType = ((EmailSourceConfiguration) job.getImportSourceConfig()).getConnectionType();
                    int exchangeServiceType = ((EmailSourceConfiguration) job.getImportSourceConfig()).getExchangeServiceType();
                    // True for any IMAP job, or for an EWS job whose exchange service type is 0.
                    // Jobs [EWS type 1, EWS type 0] give true at the second, and the loop stops
                    // there.
                    if (connectionType == EmailConnectionType.IMAP ||
                        (connectionType == EmailConnectionType.EWS && exchangeServiceType == 0)) {
                        isDeprecated = true;
                        break;
                    }
                }   
            }
        }
        return isDeprecated;
    }

    /**
     * Validate the copy job name against existing job names
     * @param facesContext
     * @param uIComponent
     * @param object
     */
    public void validateCopyJobName(FacesContext facesContext, UIComponent uIComponent, Object object) {
        // check with existing job names
        boolean duplicate = false;
        // Reads jobs directly, so it relies on the list having been loaded before validation runs.
        int total = jobs.size();
        for (int i = 0; i < total; i++) {
            ImportJob job = jobs.get(i);
            // Case-insensitive, so a copy named "Invoices" clashes with an existing "invoices".
            // The loop keeps going after a match, but the result is the same.
            if ((object.toString()).equalsIgnoreCase(job.getJobName())) {
                duplicate = true;
            }
        }
        if (duplicate) {
            FacesMessage message =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getImpBundle().getString("TITLE_JOBNAMEEXIST"),
                             adminUtil.getImpBundle().getString("MSG_JOBNAMEEXIST"));
            // The message is attached to this input's client id, and marking the input invalid
            // keeps the submitted name from being applied to the model.
            facesContext.addMessage(uIComponent.getClientId(facesContext), message);
            ((RichInputText) uIComponent).setValid(false);
        }
    }

    public void setCopyJobName(String copyJobName) {
        this.copyJobName = copyJobName;
    }

    public String getCopyJobName() {
        return copyJobName;
    }

    public void setCopyJobDesc(String copyJobDesc) {
        this.copyJobDesc = copyJobDesc;
    }

    public String getCopyJobDesc() {
        return copyJobDesc;
    }
}
