/*
 * Backs the list of transformation jobs: it loads the jobs once from a binding iterator into the
 * cached jobs list and exposes that list to the table. It then runs the add, edit, view, copy,
 * toggle and delete actions against the rows the user has selected. Row keys from the table are
 * used directly as indexes into jobs, so the list must stay in the same order the table shows.
 * getJobsModel sorts the list in place on every call to keep it that way. Fields such as currJob,
 * delJobID and copyName are set before an operation binding runs, and the copy fields are cleared
 * afterwards.
 */
package oracle.dc.admin.view.xsltransformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.naming.InitialContext;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.layout.RichToolbar;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminUtil;
import oracle.jbo.Row;
import oracle.odc.xsltransformation.XslTransformationJob;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

/**
 * Bean backing the transformation jobs section
 */
public class XslTransformationJobsManager implements Serializable {
    /**
     * A fixed serialVersionUID keeps saved instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -162864062141029606L;

    /**
     * The base id is turned into the full popup id by AdminUtil.getPopupID the first time copyJob
     * runs. The result is then cached in copyPopupID.
     */
    private static final String POPUP_ID_COPYJOB = "puCopyXslTransformationJob";

    /**
     * Keys looked up in the resource bundle for the duplicate-name error that validateCopyJobName
     * raises.
     */
    public static final String TITLE_JOBNAMEEXIST = "TITLE_JOBNAMEEXIST";
    public static final String MSG_JOBNAMEEXIST = "MSG_JOBNAMEEXIST";

    private String copyPopupID;

    /**
     * Null means not loaded yet; getAllJobNames and getJobsModel load it on demand. Table row keys
     * are used as positions in this list.
     */
    private List<XslTransformationJob> jobs;

    /**
     * Set to each selected job's id just before the delete operation runs for that job. It
     * therefore holds the id of the last job deleted.
     */
    private String delJobID;
    private String copyDesc;
    private String copyName;
    /**
     * An instance is kept because the resource bundle is reached through an instance method, while
     * the other AdminUtil calls here are static.
     */
    private AdminUtil adminUtil = new AdminUtil();
    /**
     * The job the add, edit, view, copy and toggle actions work on. An action that finds no
     * selected row leaves the previous job in place.
     */
    private XslTransformationJob currJob;

    public XslTransformationJobsManager() {
        super();
    }

    /**
     * @return List of transformation job configurations.
     */
    public List<XslTransformationJob> getJobs() {
        return jobs;
    }

    /**
     * @param value List of transformation job configurations.
     */
    public void setJobs(List<XslTransformationJob> value) {
        this.jobs = value;
    }

    public XslTransformationJob getCurrJob() {
        return currJob;
    }

    public void setCurrJob(XslTransformationJob currJob) {
    }

    /**
     * @return Job ID for deletion
     */
    public String getDelJobID() {
        return delJobID;
    }

    /**
     * @param value Job ID for deletion
     */
    public void setDelJobID(String value) {
        this.delJobID = value;
    }

    /**
     * @return Name for the job to be cloned
     */
    public String getCopyName() {
        return copyName;
    }

    /**
     * @param value Name for the job to be cloned
     */
    public void setCopyName(String value) {
        this.copyName = value;
    }

    /**
     * @return Description for the job to be cloned
     */
    public String getCopyDesc() {
        return copyDesc;
    }

    /**
     * @param value Description for the job to be cloned
     */
    public void setCopyDesc(String value) {
        this.copyDesc = value;
    }

    /**
     * @return List of existing job names for validations.
     */
    public List<String> getAllJobNames() {
        if (jobs == null) {
            initJobs();
        }
        // Names come out in the list's current order, which is case-sensitive right after a load
        // and case-insensitive once getJobsModel has run.
        return jobs.stream().map(job -> job.getJobName()).collect(Collectors.toList());
    }

    /**
     * Reaches the table through an EL expression on another backing bean. The result can be null,
     * which getSelectedRowCount and getSelectedRowIndex guard against.
     */
    public RichTable getJobsTable() {
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.workspaceDetailBackingBean.xslTransformationJobsTable}");
    }

    public int getSelectedRowCount() {
        RichTable jobsTable = getJobsTable();
        RowKeySet selectedKeys = null;

        // A missing table or a missing key set counts as no selection, so the method returns 0 and
        // never throws.
        if ((jobsTable != null) && ((selectedKeys = jobsTable.getSelectedRowKeys()) != null)) {
            return selectedKeys.size();
        }
        return 0;
    }

    public void releaseJobs() {
        // Only drops the cache. The next call to getJobsModel or getAllJobNames reloads the jobs
        // from the iterator.
        jobs = null;
    }

    private void initJobs() {
        // A fresh list is made on each load. If the iterator returns no rows array, the result is
        // an empty list rather than null.
        jobs = new ArrayList<XslTransformationJob>();

        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding profilesIter =
            bindingContainer.findIteratorBinding("loadXslTransformationJobsIter");

        // A range size of -1 makes the iterator's range cover every row, so getAllRowsInRange
        // returns all jobs and not just the first page.
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();

        Row[] datRows = profilesIter.getAllRowsInRange();

        if (datRows != null) {
            DCDataRow row = null;
            XslTransformationJob job = null;

            for (int i = 0; i < datRows.length; i++) {
                row = (DCDataRow)datRows[i];
                // Each row wraps the job object itself as its data provider, so no copying of
                // fields is needed.
                job = (XslTransformationJob)row.getDataProvider();
                jobs.add(job);
            }
            // This sort is case-sensitive, while getJobsModel's is not. For names "a" and "B" this
            // puts "B" first (66 < 97), but getJobsModel then reorders the list to "a", "B".
            jobs.sort((o1, o2) -> o1.getJobName().compareTo(o2.getJobName()));
        }
    }

    private int getSelectedRowIndex() {
        RichTable jobsTable = getJobsTable();
        RowKeySet selectedKeys = null;
        int rowIndex = -1;

        if ((jobsTable != null) && ((selectedKeys = jobsTable.getSelectedRowKeys()) != null)) {
            if (selectedKeys.size() > 0) {
                // Only the first key the iterator yields is used. With several rows selected, just
                // one of them becomes currJob. The cast assumes the table uses Integer keys that
                // match list positions.
                rowIndex = (Integer)(selectedKeys.iterator().next());
            }
        }
        return rowIndex;
    }

    public void jobRowSelected(SelectionEvent selectionEvent) {
    }

    public CollectionModel getJobsModel() {
        // check if the jobs are initialized
        if (null == jobs) {
            initJobs();
        }

        // sorting
        jobs.sort((XslTransformationJob job1,
                   XslTransformationJob job2) -> job1.getJobName().compareToIgnoreCase(job2.getJobName()));
        // wrap
        CollectionModel jobsModel = new SortableModel(jobs);

        return jobsModel;
    }

    public String addJob() {
        // A new job starts online with both rename priorities at 0. The returned outcome navigates
        // to the edit page.
        currJob = new XslTransformationJob();
        currJob.setOnline(true);
        currJob.setRenamePriority(new Integer(0));
        currJob.setErrRenamePriority(new Integer(0));

        return "editXslTransformationJob";
    }

    public void copyJob(ActionEvent actionEvent) {
        if (copyPopupID == null) {
            copyPopupID = AdminUtil.getPopupID(POPUP_ID_COPYJOB);
        }
        AdminUtil.showPopUp(copyPopupID);
    }

    public void copyJobOK(DialogEvent dialogEvent) {
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();

        if (outcome == DialogEvent.Outcome.ok) {
            // The selected job becomes currJob before the clone operation runs, so the operation
            // works from that job.
            int rowIndex = getSelectedRowIndex();
            if (rowIndex >= 0) {
                currJob = jobs.get(rowIndex);
            }
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                              DCBindingContainer.class);

            OperationBinding operationBinding =
                bindingContainer.getOperationBinding("cloneXslTransformationJob");
            operationBinding.execute();
            if (operationBinding == null || operationBinding.getErrors().isEmpty()) {
                // After a successful clone, the old selection is cleared and the list is reloaded
                // so its indexes match the refreshed table. The table and the toolbar are then
                // redrawn by partial refresh.
                getJobsTable().getSelectedRowKeys().clear();
                initJobs();
                AdfFacesContext.getCurrentInstance().addPartialTarget(getJobsTable());
                AdfFacesContext.getCurrentInstance().addPartialTarget(getRefreshXMLTransformationJobToolbar());
            }
        }

        // reset fields
        copyDesc = null;
        copyName = null;
    }

    public String editJob() {
        // If nothing is selected, currJob keeps whatever job it held before, and navigation still
        // happens.
        int rowIndex = getSelectedRowIndex();
        if (rowIndex >= 0) {
            currJob = jobs.get(rowIndex);
        }
        return "editXslTransformationJob";
    }

    public void toggleJob(ActionEvent actionEvent) {
        RichTable jobsTable = getJobsTable();
        RowKeySet selectedKeys = null;
        FacesContext fc = null;
        DCBindingContainer bindingContainer = null;

        // Unlike getSelectedRowCount, this does not check the table for null. It returns early
        // only when the key set is null or empty.
        selectedKeys = jobsTable.getSelectedRowKeys();
        if ((selectedKeys == null) || (selectedKeys.getSize() == 0)) {
            return;
        }
        if (selectedKeys != null) {
            fc = FacesContext.getCurrentInstance();
            bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                              DCBindingContainer.class);
            OperationBinding updateBinding =
                bindingContainer.getOperationBinding("updateXslTransformationJob");
            Iterator<?> iter = selectedKeys.iterator();
            Integer rowIndex = null;

            while (iter.hasNext()) {
                rowIndex = (Integer)iter.next();
                // Each selected job in turn becomes currJob, has its online flag flipped (true
                // becomes false and false becomes true), and is then saved by the update
                // operation.
                currJob = jobs.get(rowIndex);
                currJob.setOnline(!currJob.isOnline());
                updateBinding.execute();
            }
        }
    }

    public String viewJob() {
        int rowIndex = getSelectedRowIndex();
        if (rowIndex >= 0) {
            currJob = jobs.get(rowIndex);
        }

        return "viewXslTransformationJob";
    }

    public void deleteJobConfirmed(DialogEvent dialogEvent) {
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        RichTable jobsTable = getJobsTable();
        RowKeySet selectedKeys = null;

        // selection may be lost when several rows are deleted
        selectedKeys = jobsTable.getSelectedRowKeys();
        if (selectedKeys == null) {
          return;
        }

        if (selectedKeys.getSize() == 0) {
            return;
        }

        if (outcome == DialogEvent.Outcome.yes) {
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                              DCBindingContainer.class);
            OperationBinding operationBinding =
                bindingContainer.getOperationBinding("deleteXslTransformationJob");

            Iterator<?> iter = selectedKeys.iterator();
            Integer rowIndex = null;
            while (iter.hasNext()) {
                rowIndex = (Integer)iter.next();
                // The id is taken before the list changes, because the reload after the loop is
                // what shifts the indexes.
                delJobID = jobs.get(rowIndex).getJobID();
                operationBinding.execute();
            }
            // Clearing the selection and reloading keeps old indexes from pointing at jobs that
            // are gone.
            jobsTable.getSelectedRowKeys().clear();
            initJobs();
            AdfFacesContext.getCurrentInstance().addPartialTarget(getJobsTable());
        }
    }

    public void validateCopyJobName(FacesContext facesContext, UIComponent uIComponent,
                                    Object object) {
        // Runs only when the jobs are loaded. With a null list, every name passes.
        if (jobs != null) {
            boolean duplicate = false;
            for (XslTransformationJob job : jobs) {
                // The comparison ignores case, so "Invoice" is rejected when a job named "invoice"
                // exists. Any existing name marks the value as a duplicate.
                if (object.toString().equalsIgnoreCase(job.getJobName())) {
                    duplicate = true;
                }
            }

            if (duplicate) {
                FacesMessage message =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                     adminUtil.getDcBundle().getString(TITLE_JOBNAMEEXIST),
                                     adminUtil.getDcBundle().getString(MSG_JOBNAMEEXIST));
                facesContext.addMessage(uIComponent.getClientId(facesContext), message);
                ((RichInputText)uIComponent).setValid(false);
            }
        }
    }

    public RichToolbar getRefreshXMLTransformationJobToolbar() {
        return (RichToolbar)AdminUtil.resolveExpression("#{backingBeanScope.workspaceDetailBackingBean.refreshXMLTransformationJobToolbar}");
    }

    /**
     * True only when the JNDI lookup returns a non-null object. Any failure, including a missing
     * name, yields false.
     */
    public boolean getJmsQueueConfigured() {
        boolean isQueueConfigured = false;
        try {
            InitialContext ic = new InitialContext();
            Object xmlJmsQueue = ic.lookup("jms/capture-xsltprocessor-queue");
            if (xmlJmsQueue != null) {
                isQueueConfigured = true;
            }
        } catch (Exception e) {
            // The exception itself is dropped. Only this fixed line goes to standard output.
            System.out.println("WARNING: XML job JMS Queue is not Configured..");
        }
        return isQueueConfigured;
    }
}
