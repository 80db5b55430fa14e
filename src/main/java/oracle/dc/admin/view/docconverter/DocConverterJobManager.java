/*
 * Backs a multi-step wizard that creates or edits a document converter job, keeping the job being
 * edited in currJob across every step. Either initializer or summaryInitializer must run first. It
 * pulls the job, the workspace, the original name and the existing job names out of page flow
 * scope. The injected PreferenceManager must already be set, because every entry and navigation
 * method updates its context help ID. Dropdown contents are built lazily by getters that query ADF
 * binding iterators once and cache the result until a value change listener clears it. Validators
 * queue error messages and mark fields invalid, and jobSubmitted then runs a create or an update
 * operation binding.
 */
package oracle.dc.admin.view.docconverter;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.adf.controller.TaskFlowTrainStopModel;
import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.input.RichInputNumberSpinbox;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.input.RichSelectOneRadio;
import oracle.adf.view.rich.component.rich.nav.RichCommandNavigationItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.jbo.Row;
import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.recognitionprocessor.RecognitionProcessor;

/**
 * Fields hold only plain data and select lists; the FacesContext and the binding container are
 * looked up again inside each method rather than stored.
 */
public class DocConverterJobManager implements Serializable
{
    
    private static final long serialVersionUID = 1L; 
    
    /**
     * The same object reference that initializer read from page flow scope, so setters called on
     * it here change that shared entry.
     */
    private DocConverterJob currJob; 
    private CaptureWorkspaceEntity currWorkspace; 
    /**
     * Names of the existing jobs, searched case-insensitively by validateJobName; it must be
     * non-null before that validator runs.
     */
    private List<String> allJobNames; 
    /**
     * Name the job had when editing began, or null for a new job; entering it again in any letter
     * case is not reported as a duplicate.
     */
    private String originalJobName;
    
    private List<SelectItem> processorList;
    private List<SelectItem> processorJobList;
    private List<SelectItem> errProcessorJobList;
    private List<SelectItem> batchStatusList;
    private List<SelectItem> availableDocTypes;
    private List<SelectItem> availableAttachmentTypes;
    private List<SelectItem> scriptList;
    
    /**
     * Set by loadProcessors to the class name of the listed processor that matches currJob's
     * processor ID; it stays null if none matches.
     */
    private String currProcessorID;
    private String currErrProcessorID;
    /**
     * Last job class handed to loadProcessorJobs, exposed through getSelectedJobClass.
     */
    private String selectedJobClass;
    /**
     * Canonical name of the job class of the chosen success or error processor, or null when that
     * processor has no job class; validateJob demands a processor job only when this is non-null.
     */
    private String successJobClass;
    private String errJobClass;
    
    /**
     * Recomputed on every getHeaderText call, so a value passed to setHeaderText is overwritten on
     * the next read.
     */
    private String headerText;
    
    /**
     * Maps processor class name to its job class canonical name, or to null; loadProcessors fills
     * it so the change listeners can find a job class without querying processors again.
     */
    private Map<String, String> processorsMap;
    
    private AdminHelp adminHelp;
    private AdminUtil adminUtil = new AdminUtil();
    private PreferenceManager preferenceManager; 
    
    public DocConverterJobManager()
    {
        super();
        adminHelp = new AdminHelp();
    }

    /**
     * The order is needed because initializer sets the document selection help ID; calling it
     * first lets the summary ID overwrite that value instead of being overwritten by it.
     */
    public void summaryInitializer()
    {
        initializer();
        preferenceManager.setContextHelpID("c_doccon_job_summary.htm-A1003143485"); 
        preferenceManager.setHowDoIHelpID(null); 
    }
    
    /**
     * The page flow scope keys are cast unchecked, and a missing key simply leaves the field null;
     * preferenceManager must be injected before this runs.
     */
    public void initializer()
    {
        Map<String, Object> pageFlowScopeMap =AdfFacesContext.getCurrentInstance().getPageFlowScope();
        currJob = (DocConverterJob)pageFlowScopeMap.get("currJob");
        currWorkspace = (CaptureWorkspaceEntity)pageFlowScopeMap.get("currWorkspace");
        originalJobName = (String)pageFlowScopeMap.get("originalJobName");
        allJobNames = (List<String>)pageFlowScopeMap.get("jobNames");
        
        preferenceManager.setContextHelpID("c_doccon_job_doc_sel.htm-A1003143393"); 
        preferenceManager.setHowDoIHelpID(null); 
    }
    
    /**
     * Points context help back at the processing tab topic when the wizard is left.
     */
    public void finalizer()
    {
        preferenceManager.setContextHelpID("a_processg_tab.htm-A1003049533"); 
        preferenceManager.setHowDoIHelpID(null); 
    }
    
    /**
     * Executes the isFeatureSupported operation binding and unboxes its result directly, so the
     * operation must return a non-null Boolean.
     */
    public boolean isJobSupported()
    {
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                                   DCBindingContainer.class);
        OperationBinding operationBinding =  bindingContainer.getOperationBinding("isFeatureSupported");
        operationBinding.execute();
        Boolean retVal = (Boolean)operationBinding.getResult();
        return retVal.booleanValue();         
    }
    
    /**
     * Stamps the current workspace ID on the job before validating it. A failed validation returns
     * null, which keeps JSF on the same page with the queued messages. The name is trimmed only
     * after validation passes.
     */
    public String jobSubmitted() throws CaptureException
    {
            currJob.setWorkspaceID(currWorkspace.getWorkspaceID());
            if(!validateJob())
                return null;
            currJob.setJobName(currJob.getJobName().trim());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                                       DCBindingContainer.class);
			// A job with no ID has never been saved, so it is created; otherwise the existing
			// record is updated. Neither binding is given arguments here, and both paths return
			// the same "submit" outcome.
			if (currJob.getJobID() == null)
            {
                OperationBinding createBinding =
                    bindingContainer.getOperationBinding("createDocumentConverterJob");
                createBinding.execute();
            }
            else
            {
                OperationBinding updateBinding =
                    bindingContainer.getOperationBinding("updateDocumentConverterJob");
                updateBinding.execute();
            }
            return "submit";
    }

    /**
     * Both rules are always checked, so both error messages can appear together. Example: the
     * chosen processor has a job class (successJobClass non-null) but no processor job was picked,
     * giving MSG_MISSING_PROCESSORJOB. A processor without a job class leaves successJobClass null
     * and is never flagged.
     */
    private boolean validateJob()
    {
        boolean valid = true;
        if ((currJob != null) && (currJob.getProcessorID() != null) && !currJob.getProcessorID().isEmpty() &&
            (currJob.getProcessorJobID() == null) && (successJobClass != null))
        {
            FacesMessage message =new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                            adminUtil.getMsgBundle().getString("TITLE_INCOMPLETESETTING"),
                                                            adminUtil.getMsgBundle().getString("MSG_MISSING_PROCESSORJOB"));
			FacesContext.getCurrentInstance().addMessage(null, message);                                                  
			valid = false;
        }
        if ((currJob != null) && (currJob.getErrProcessorID() != null) && !currJob.getErrProcessorID().isEmpty() &&
            (currJob.getErrProcessorJobID() == null) && (errJobClass != null))
        {
            FacesMessage message =new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                            adminUtil.getMsgBundle().getString("TITLE_INCOMPLETESETTING"),
                                                            adminUtil.getMsgBundle().getString("MSG_MISSING_ERRPROCESSORJOB"));
			FacesContext.getCurrentInstance().addMessage(null, message);                                                  
			valid = false;
        }
        return valid;
    }
    /**
     * Returns the same fixed identifier string on every call; nothing in this class reads it.
     */
    public String getProductID()
    {
        return "8868b691-33c5-4d59-89db-efe7716b9c79";    
    }

    public void setCurrJob(DocConverterJob currJob)
    {
        this.currJob = currJob;
    }

    public DocConverterJob getCurrJob()
    {
        return currJob;
    }

    /**
     * One pass fills processorList and processorsMap. The same pass restores currProcessorID,
     * currErrProcessorID, successJobClass and errJobClass from currJob, so reopening an existing
     * job re-establishes the state that validateJob and the job list getters depend on.
     */
    private void loadProcessors()
    {
        processorList = new ArrayList<>();
        processorsMap = new HashMap<String,String>();
        
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                                   DCBindingContainer.class);
        DCIteratorBinding statusIter =
            bindingContainer.findIteratorBinding("loadBatchProcessorsIter");
        // The iterator's range size is not changed here, unlike in the other loaders, so only rows
        // in its current range are read.
        statusIter.executeQuery();
        
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null)
        {
            int size = datRows.length;
            for (int i = 0; i < size; i++)
            {
                DCDataRow row = (DCDataRow)datRows[i];
                DCBatchProcessor p = (DCBatchProcessor)row.getDataProvider();
                
                boolean addToList = true;
                // Processors are identified by class name. Each recognition processor triggers one
                // isJobSupported call, which runs an operation binding, and it is left out
                // entirely when the feature is unsupported.
                if(p.getClass().getName().equals(RecognitionProcessor.class.getName()))
                {
                    // check if Recognition is enabled 
                    if(!isJobSupported())                    
                        addToList = false;
                }
                if (addToList)
                {
                    // The option value is the processor's class name, the same string stored as
                    // the job's processor ID and used as the processorsMap key.
                    SelectItem item = new SelectItem(p.getClass().getName(), p.getProcessorName());
                    processorList.add(item);
    
                    if (p.getProcessorJobClass() == null)
                        processorsMap.put(p.getClass().getName(), null);
                    else processorsMap.put(p.getClass().getName(), p.getProcessorJobClass().getCanonicalName());
    
                    // Success and error matches are tested separately for each processor, so one
                    // processor can fill both the success and the error state.
                    String processorID = currJob.getProcessorID();
                    if (processorID != null && processorID.equals(p.getClass().getName()))
                    {
                        currProcessorID = p.getClass().getName();
                        if (p.getProcessorJobClass() != null)
                            successJobClass = p.getProcessorJobClass().getCanonicalName();
                        else
                            successJobClass = null;
                    }
                    String errProcessorID = currJob.getErrProcessorID();
                    if (errProcessorID != null && errProcessorID.equals(p.getClass().getName()))
                    {
                        currErrProcessorID = p.getClass().getName();
                        if (p.getProcessorJobClass() != null)
                            errJobClass = p.getProcessorJobClass().getCanonicalName();
                        else
                            errJobClass = null;
                    }                
                }
            }
        }
    }


    /**
     * Returns null rather than an empty list when jobClass is null or the query yields no rows.
     * Callers then keep their cache null and query again on their next call.
     */
    private List<SelectItem> loadProcessorJobs(String jobClass)
    {
        List<SelectItem> jobList = null;
        if (jobClass == null) return jobList;

        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                                   DCBindingContainer.class);
        DCIteratorBinding jobIter =
            bindingContainer.findIteratorBinding("loadBatchProcessorJobsIter");
        // The job class is recorded before the query runs.
        selectedJobClass = jobClass;
        // A range size of -1 makes the iterator return all rows instead of one page.
        jobIter.setRangeSize(-1);
        jobIter.executeQuery();
        Row[] datRows = jobIter.getAllRowsInRange();
        if (datRows != null)
        {
            int size = datRows.length;
            if (size > 0)
                jobList = new ArrayList<>();
            for (int i = 0; i < size; i++)
            {
                DCDataRow row = (DCDataRow)datRows[i];
                BatchProcessorJob p = (BatchProcessorJob)row.getDataProvider();
                SelectItem item = new SelectItem(p.getJobID(), p.getJobName());
                jobList.add(item);
            }
        }
        return jobList;

    }

    /**
     * Built on first access and cached; loading it is also what fills processorsMap for the change
     * listeners.
     */
    public List<SelectItem> getProcessorList()
    {
        if (processorList == null)
            loadProcessors();
        return processorList;
    }

    /**
     * Loads only when the job already has a processor. It uses successJobClass, which
     * loadProcessors or processorChanged must have set, or the list stays null.
     */
    public List<SelectItem> getProcessorJobList()
    {
        if (processorJobList == null && currJob != null && currJob.getProcessorID() != null)
            processorJobList = loadProcessorJobs(successJobClass);
        return processorJobList;
    }

    /**
     * The sequence matters. The cached list is cleared, and the old job ID is dropped because it
     * belongs to the previous processor. Then the new job class is looked up in processorsMap, and
     * the job dropdown is re-rendered. For example, switching from processor A to processor B
     * clears A's job, and the re-render calls getProcessorJobList, which loads B's jobs.
     */
    public void processorChanged(ValueChangeEvent valueChangeEvent)
    {
        processorJobList = null; // will reload job list
        String pId = (String)valueChangeEvent.getNewValue();
        currJob.setProcessorID(pId);
        currJob.setProcessorJobID(null);
        successJobClass =processorsMap.get(pId);
        AdfFacesContext.getCurrentInstance().addPartialTarget(getProcessorJob()); 
    }
    
    /**
     * Resolves the job dropdown component from backing bean scope so it can be named as a partial
     * target.
     */
    public RichSelectOneChoice getProcessorJob()
    {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.docconverterRouterBackingBean.processorJob}");
    }
    
    public List<SelectItem> getBatchStatusList()
    {
        if (batchStatusList == null)
            loadBatchStatuses();
        return batchStatusList;
    }

    /**
     * A None item is always first, followed by one option per status row, with the status ID as
     * value and its text as label.
     */
    private void loadBatchStatuses()
    {
        batchStatusList = new ArrayList<>();
        
        batchStatusList.add(adminUtil.getNoneItem());
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                                   DCBindingContainer.class);
        DCIteratorBinding statusIter =
            bindingContainer.findIteratorBinding("loadBatchStatusesIter");
        statusIter.setRangeSize(-1);
        statusIter.executeQuery();
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null)
        {
            int size = datRows.length;
            for (int i = 0; i < size; i++)
            {
                DCDataRow row = (DCDataRow)datRows[i];
                BatchStatusEntity p = (BatchStatusEntity)row.getDataProvider();
                SelectItem item = new SelectItem(p.getStatusID(), p.getValue());
                batchStatusList.add(item);
            }
        }
    }

    public void setCurrProcessorID(String currProcessorID)
    {
        this.currProcessorID = currProcessorID;
    }

    public String getCurrProcessorID()
    {
        return currProcessorID;
    }
    public void setCurrWorkspace(CaptureWorkspaceEntity currWorkspace)
    {
        this.currWorkspace = currWorkspace;
    }

    public CaptureWorkspaceEntity getCurrWorkspace()
    {
        return currWorkspace;
    }
    public void setAllJobNames(List<String> allJobNames)
    {
        this.allJobNames = allJobNames;
    }

    public List<String> getAllJobNames()
    {
        return allJobNames;
    }

    public void setOriginalJobName(String originalJobName)
    {
        this.originalJobName = originalJobName;
    }

    public String getOriginalJobName()
    {
        return originalJobName;
    }

    public void setProcessorList(List<SelectItem> processorList)
    {
        this.processorList = processorList;
    }

    public void setProcessorJobList(List<SelectItem> processorJobList)
    {
        this.processorJobList = processorJobList;
    }


    public void setBatchStatusList(List<SelectItem> batchStatusList)
    {
        this.batchStatusList = batchStatusList;
    }

    public void setSelectedJobClass(String selectedJobClass)
    {
        this.selectedJobClass = selectedJobClass;
    }

    public String getSelectedJobClass()
    {
        return selectedJobClass;
    }
	
	/**
	 * Each of these handlers opens one fixed help topic through adminHelp; they change no state in
	 * this class.
	 */
	public void showHelpDocConverSelection(ActionEvent actionEvent)
    {
        adminHelp.showHelp("c_doccon_job_doc_sel.htm-A1003143393");     
    }
    
    public void setAdminHelp(AdminHelp adminHelp)
    {
        this.adminHelp = adminHelp;
    }

    public AdminHelp getAdminHelp()
    {
        return adminHelp;
    }
    
    public void showHelpDocConverOutput(ActionEvent actionEvent)
    {
        adminHelp.showHelp("c_doccon_job_format.htm-A1003143413");    
    }
    
    public void showHelpDocConverMerge(ActionEvent actionEvent)
    {
        adminHelp.showHelp("c_doccon_job_docmrg.htm-A1003143437");     
    }
    
    public void showHelpDocConverExternal(ActionEvent actionEvent)
    {
        adminHelp.showHelp("c_doccon_job_extcon.htm-BCFDDIHD");              
    }
    
    public void showDocConverPostProcess(ActionEvent actionEvent)
    {
        adminHelp.showHelp("c_doccon_job_pproc.htm-A1003143461");                
    }

    public void showHelpDocConverSummary(ActionEvent actionEvent)
    {
        adminHelp.showHelp("c_doccon_job_summary.htm-A1003143485");             
    }

    public void setCurrErrProcessorID(String currErrProcessorID)
    {
        this.currErrProcessorID = currErrProcessorID;
    }

    public String getCurrErrProcessorID()
    {
        return currErrProcessorID;
    }
    
    /**
     * Mirrors processorChanged for the error path: it clears the cached error job list and the old
     * error job ID, then re-renders the error job dropdown.
     */
    public void errProcessorChanged(ValueChangeEvent valueChangeEvent)
    {
        errProcessorJobList = null; // will reload job list
        String pId = (String)valueChangeEvent.getNewValue();
        currJob.setErrProcessorID(pId);
        currJob.setErrProcessorJobID(null);
        errJobClass =processorsMap.get(pId);
        AdfFacesContext.getCurrentInstance().addPartialTarget(getErrProcessorJob()); 
    }
    
    public RichSelectOneChoice getErrProcessorJob()
    {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.docconverterRouterBackingBean.errProcessorJob}");
    }
    
    public void setErrProcessorJobList(List<SelectItem> errProcessorJobList)
    {
        this.errProcessorJobList = errProcessorJobList;
    }

    /**
     * Loaded the same way as getProcessorJobList, but keyed on the error processor and
     * errJobClass.
     */
    public List<SelectItem> getErrProcessorJobList()
    {
        if (errProcessorJobList == null && currJob != null && currJob.getErrProcessorID() != null)
            errProcessorJobList = loadProcessorJobs(errJobClass);
        return errProcessorJobList;
    }    
    
    /**
     * The original name is compared with the raw input, while the list search trims the input but
     * not the stored names. Example: original "Invoices" with input "invoices" returns at once;
     * input " Orders " when the list holds "orders" is a duplicate. The message is attached to the
     * field's client ID.
     */
    public void validateJobName(FacesContext facesContext, UIComponent uIComponent, Object object)
    {
        String newJobName = object.toString();
        boolean duplicate = false;
        
        if(originalJobName != null &&  originalJobName.equalsIgnoreCase(newJobName))
            return;
        Iterator<String> it = allJobNames.iterator();
        while(it.hasNext())
        {
            String jobName = it.next();
            if(newJobName.trim().equalsIgnoreCase(jobName))
            {
                duplicate = true;
                break;
            }   
        }
        
        if(duplicate)
        {            
            FacesMessage errMsg=new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_DUP_CONVERTER_JOBNAME_TITLE"), 
                                                                      adminUtil.getMsgBundle().getString("MSG_DUP_CONVERTER_JOBNAME"));  
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
            ((RichInputText)uIComponent).setValid(false);   
        }
    }

    public void setHeaderText(String headerText)
    {
        this.headerText = headerText;
    }

    /**
     * A null, empty or whitespace-only job name shows the localized new-job title; otherwise the
     * name itself becomes the header.
     */
    public String getHeaderText()
    {
        
        String jobName = currJob.getJobName(); 
        if(jobName == null || jobName.trim().isEmpty())
            headerText = adminUtil.getDcBundle().getString("TITLE_NEWJOB");
        else headerText = jobName;
        
        return headerText;
    }
    
    /**
     * Validation runs only if a sibling component with ID "sor1" exists under the same parent and
     * its value reads "true". That value must be non-null, because toString is called on it.
     */
    public void validateConversionProgramPath(FacesContext facesContext, UIComponent uIComponent, Object object)
    {
        String programPath = object.toString();
        UIComponent radio = null;
        
        List<UIComponent> components = uIComponent.getParent().getChildren();
        for(UIComponent child : components)
        {
            if(child.getId().equals("sor1"))
            {
                radio = child;
                break;
            }   
        }
        if(radio == null)
            return;
        String myString = ((RichSelectOneRadio)radio).getValue().toString();
        if(myString.equals("true"))
        {
            if((programPath != null) && !programPath.isEmpty())
            {
                // One pair of surrounding double quotes is removed before the check, so
                // "\"C:\\conv\\tool.exe\"" is tested as C:\conv\tool.exe. The path is checked on
                // the file system of the machine running this code.
                if(programPath.startsWith("\"") && programPath.endsWith("\""))
                    programPath =programPath.substring(1, programPath.length() -1);   
                
                File file = new File(programPath);
                if(!file.exists())
                {
                    FacesMessage errMsg=new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_EXT_CONV_PROGRAM_MISSING_TITLE"), 
                                                         adminUtil.getMsgBundle().getString("MSG_EXT_CONV_PROGRAM_MISSING"));  
                    facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
                    ((RichInputText)uIComponent).setValid(false); 
                }
            }
            
        }
    }
    
    /**
     * Uses the same sibling "sor1" gate as validateConversionProgramPath. A non-empty command line
     * must contain the literal token <Input File>, matched case-sensitively, and the token is
     * passed to MessageFormat as the message's first argument.
     */
    public void validateConversionCommandLine(FacesContext facesContext, UIComponent uIComponent, Object object)
    {
        String cmdLine = object.toString();
        UIComponent radio = null;
        
        List<UIComponent> components = uIComponent.getParent().getChildren();
        for(UIComponent child : components)
        {
            if(child.getId().equals("sor1"))
            {
                radio = child;
                break;
            }   
        }
        if(radio == null)
            return;
        String myString = ((RichSelectOneRadio)radio).getValue().toString();
        if(myString.equals("true"))
        {
            if((cmdLine != null) && !cmdLine.isEmpty())
            {
                if(!cmdLine.contains("<Input File>"))
                {
                    String msgString = adminUtil.getMsgBundle().getString("MSG_EXT_CONV_MISSING_INPUT_FILE");                                           
                    msgString = MessageFormat.format(msgString, "<Input File>");
                    FacesMessage errMsg=new FacesMessage(FacesMessage.SEVERITY_ERROR,adminUtil.getMsgBundle().getString("MSG_EXT_CONV_MISSING_INPUT_FILE_TITLE"), 
                                                         msgString);  
                    facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
                    ((RichInputText)uIComponent).setValid(false);    
                }
            }  
        }
    }
        
    public void setAvailableDocTypes(List<SelectItem> availableDocTypes)
    {
        this.availableDocTypes = availableDocTypes;
    }

    public List<SelectItem> getAvailableDocTypes()
    {
        if (availableDocTypes == null)
            initDocTypes();
        return availableDocTypes;
    }

    
    /**
     * Each option's value is the DocumentTypeEntity object itself, not an ID, so the selecting
     * component receives entity objects. Rows are read by range index up to the range length.
     */
    private void initDocTypes()
    {
    
        availableDocTypes =new ArrayList<>();

        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                                   DCBindingContainer.class);
        DCIteratorBinding listIter =
            bindingContainer.findIteratorBinding("loadDocumentTypesIter");
        listIter.setRangeSize(-1);
        listIter.executeQuery();
        if (listIter.getAllRowsInRange() != null)
        {
        int size = listIter.getAllRowsInRange().length;
        for (int i = 0; i < size; i++)
        {
            DCDataRow datRow = (DCDataRow)listIter.getRowAtRangeIndex(i);
            DocumentTypeEntity dte = (DocumentTypeEntity)datRow.getDataProvider();
            availableDocTypes.add(new SelectItem(dte, dte.getDocTypeName()));
        }
        }
    }
    
    /**
     * Reads the locale from the session PreferenceManager bean, not from the injected
     * preferenceManager field.
     */
    public Locale getLocale()
    {
        PreferenceManager pm = PreferenceManager.getSessionBean();
        return pm.getLocale();
    }
    public void setAvailableAttachmentTypes(List<SelectItem> availableAttachmentTypes)
    {
        this.availableAttachmentTypes = availableAttachmentTypes;
    }

    public List<SelectItem> getAvailableAttachmentTypes()
    {
        if (availableAttachmentTypes == null)
            initAttachmentTypes();
        return availableAttachmentTypes;
    }

    /**
     * As with document types, each option's value is the attachment type entity object itself,
     * labelled with its name.
     */
    private void initAttachmentTypes()
    {
        availableAttachmentTypes = new ArrayList<>();
        
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                                   DCBindingContainer.class);
        DCIteratorBinding statusIter =
            bindingContainer.findIteratorBinding("loadDocumentAttachmentTypesIter");
        statusIter.setRangeSize(-1);
        statusIter.executeQuery();
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null)
        {
            int size = datRows.length;
            for (int i = 0; i < size; i++)
            {
                DCDataRow row = (DCDataRow)datRows[i];
                DocumentAttachmentTypeEntity dat = (DocumentAttachmentTypeEntity)row.getDataProvider();
                availableAttachmentTypes.add(new SelectItem(dat, dat.getName()));
            }
        }
    }
    
    /**
     * The whole input must match. It needs a local part of letters, digits or ._%+-, then an @,
     * then a domain of letters, digits, dots or hyphens, ending in a dot and a final label of 2 to
     * 4 letters; a five-letter final label fails. Empty input skips the check and marks the field
     * valid.
     */
    public void validateEmailAddressFormat(FacesContext facesContext, UIComponent uIComponent,
                                           Object object)
    {
    
        String emailAddress = object.toString();
        
        if ((emailAddress != null) && !emailAddress.isEmpty())
        {
            Pattern p = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
            Matcher m = p.matcher(emailAddress);
            
            if (!m.matches())
            {
                FacesMessage errMsg =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_INVALID_FORMAT"),
                                     adminUtil.getMsgBundle().getString("MSG_ENTER_VALID_EMAIL_ADDRESS"));
                facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
                ((RichInputText)uIComponent).setValid(false);
            }
        }
        else
        {
            ((RichInputText)uIComponent).setValid(true);
			
        }
    }
    
    
    
    /**
     * These getters resolve components of the external conversion page from backing bean scope so
     * the option listeners can name them as partial targets.
     */
    public RichInputText getExtConvFilterPattern()
    {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.extConversionBackingBean.extConvFilterPattern}");
    }
    public RichInputText getExtConvProgram()
    {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.extConversionBackingBean.extConvProgram}");
    }

    public RichInputText getExtConvCommandLine()
    {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.extConversionBackingBean.extConvCommandLine}");
    }
    public RichInputText getExtConvSuccessReturnCode()
    {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.extConversionBackingBean.extConvSuccessReturnCode}");
    }
    
    public RichSelectOneRadio getExtConvMonitoringMethod()
    {
        return (RichSelectOneRadio)AdminUtil.resolveExpression("#{backingBeanScope.extConversionBackingBean.extConvMonitoringMethod}");
    }

    public RichInputNumberSpinbox getExtConvTimeout()
    {
        return (RichInputNumberSpinbox)AdminUtil.resolveExpression("#{backingBeanScope.extConversionBackingBean.extConvTimeout}");
    }
   
    
    /**
     * A null new value is ignored. Otherwise the flag is stored on the job, and all six external
     * conversion fields are added as partial targets so they re-render for the new setting.
     */
    public void extConversionOptionChanged(ValueChangeEvent valueChangeEvent)
    {
        if(valueChangeEvent.getNewValue() == null)
            return;
        currJob.setExtConvEnabled((Boolean)valueChangeEvent.getNewValue());
        
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvFilterPattern()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvProgram()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvCommandLine()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvSuccessReturnCode()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvMonitoringMethod()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvTimeout());             
    } 
    
    public void setPreferenceManager(PreferenceManager preferenceManager)
    {
        this.preferenceManager = preferenceManager;
    }

    public PreferenceManager getPreferenceManager()
    {
        return preferenceManager;
    }
    
    /**
     * Reads the train stop from the "trainStopNode" attribute of the clicked item and uses its
     * outcome only to choose the help topic.
     */
    public void onTrainNodeSelect(ActionEvent actionEvent)
    {
        RichCommandNavigationItem rni = (RichCommandNavigationItem)actionEvent.getSource();
        TaskFlowTrainStopModel selectedTrainStop =(TaskFlowTrainStopModel)rni.getAttributes().get("trainStopNode");
        String outcome = selectedTrainStop.getOutcome();
       setTrainStopHelpID(outcome);
    }


    /**
     * Invokes the train model's getNext method and uses the text of its result twice: to choose
     * the help topic, and as the navigation outcome returned to JSF. The result must be non-null
     * because toString is called on it.
     */
    public String navigateNextStop()
    {
    
        Object outcome =AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getNext}");
        String nextStopAction = outcome.toString();
        setTrainStopHelpID(nextStopAction);
        return nextStopAction;
    }


    /**
     * Same as navigateNextStop, but moves to the previous train stop.
     */
    public String navigatePrevStop()
    {
        Object outcome = AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getPrevious}");
        String prevStopAction = outcome.toString();
        setTrainStopHelpID(prevStopAction);
        return prevStopAction;
    }
    /**
     * The substrings are tested in order and the first match wins. "selection" is lowercase while
     * the others are capitalized, and the tests are case-sensitive. An outcome containing both
     * "Conversion" and "External" gets the format help, because "Conversion" is tested first. An
     * outcome that matches nothing leaves the current help ID unchanged.
     */
    private void setTrainStopHelpID(String outcome)
    {
        if(outcome.contains("selection"))
            preferenceManager.setContextHelpID("c_doccon_job_doc_sel.htm-A1003143393");
        else if(outcome.contains("Conversion"))
            preferenceManager.setContextHelpID("c_doccon_job_format.htm-A1003143413");
	 else  if(outcome.contains("External"))
            preferenceManager.setContextHelpID("c_doccon_job_extcon.htm-BCFDDIHD");        
        else if(outcome.contains("Merge"))
            preferenceManager.setContextHelpID("c_doccon_job_docmrg.htm-A1003143437");
        else if(outcome.contains("DocumentRouter"))
            preferenceManager.setContextHelpID("c_doccon_job_pproc.htm-A1003143461");
        else if(outcome.contains("Summary"))
            preferenceManager.setContextHelpID("c_doccon_job_summary.htm-A1003143485");  
    }
    public void setScriptList(List<SelectItem> scriptList)
    {
        this.scriptList = scriptList;
    }

    /**
     * Built once: a None item first, then one option per script, with the script ID as value and
     * its name as label.
     */
    public List<SelectItem> getScriptList()
    {
        if(scriptList == null)
        {
            scriptList = new ArrayList<>();
            // always set the first item to None. 
            scriptList.add(adminUtil.getNoneItem());
            
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                                       DCBindingContainer.class);
            DCIteratorBinding listIter =
                bindingContainer.findIteratorBinding("loadScriptsForProductIter");
    
            listIter.setRangeSize(-1);
            listIter.executeQuery();
            
           
            if (listIter.getAllRowsInRange() != null)
            {
                int size = listIter.getAllRowsInRange().length;
                for (int i = 0; i < size; i++)
                {
                    DCDataRow datRow = (DCDataRow)listIter.getRowAtRangeIndex(i);
                    ScriptEntity s = (ScriptEntity)datRow.getDataProvider();
                   scriptList.add(new SelectItem(s.getScriptID(), s.getScriptName()));
                }
            } 
        } 
        return scriptList;    
    }
    /**
     * Stores the fallback flag on the job and re-renders the same six external conversion fields
     * as extConversionOptionChanged; a null new value is ignored.
     */
    public void fallbackOptionChanged(ValueChangeEvent valueChangeEvent)
    {
        if(valueChangeEvent.getNewValue() == null)
            return;
        currJob.setFallback((Boolean)valueChangeEvent.getNewValue());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvFilterPattern()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvProgram()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvCommandLine()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvSuccessReturnCode()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvMonitoringMethod()); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getExtConvTimeout());         
    }    
}
