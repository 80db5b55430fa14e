/*
 * Backs a multi-step editor for one capture profile: it takes the profile being edited, the names
 * of existing profiles and the originally selected name from the page-flow scope, and the pages
 * then change that profile object in place. Choice lists for the pages are built on first use by
 * running ADF binding iterators, and are cached in fields until initializer clears some of them.
 * On submit, persistTask validates the profile and then runs binding operations in a fixed order:
 * update or create the profile, recreate its extension links, then revoke and grant access.
 * extensionToSave, deletePrincipalName and addPrincipalName are set just before each matching
 * execute and exposed through getters. Release processes are edited in a popup against a working
 * copy in currRelease, and train navigation switches the context help IDs on the injected
 * PreferenceManager.
 */
package oracle.dc.admin.view.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.nav.RichCommandNavigationItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.dc.admin.view.profilesecurity.ProfileUserData;
import oracle.dc.admin.view.profilesecurity.ProfileUserManager;
import oracle.jbo.Row;
import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ExtensionProfileEntity;
import oracle.odc.entity.PickListLinkProfileEntity;
import oracle.odc.recognitionprocessor.RecognitionProcessor;
import oracle.odc.security.CaptureOPSS;
import oracle.oddc.data.Profile;
import oracle.oddc.data.ReleaseProcess;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

/**
 * Serializable, so every field below, including the cached choice lists and the profile being
 * edited, travels with the bean whenever it is serialized.
 */
public class ProfileManager implements Serializable {

    /**
     * Role names handed to the security page through getCaptureUserName, getWorkspaceManagerName
     * and getWorkspaceViewerName.
     */
    private static final String USER_CAPTURE_USER = "CaptureUser";
    private static final String USER_WORKSPACE_MANAGER = "CaptureWorkspaceManager";
    private static final String USER_WORKSPACE_VIEWER = "CaptureWorkspaceViewer";

    /**
     * Keys offered as values in the batch sort list; the label shown for each comes from the
     * message bundle entry of the same name.
     */
    private static final String BATCH_DATE = "BatchDate";
    private static final String BATCH_NAME = "BatchName";
    private static final String BATCH_PAGE_COUNT = "BatchPageCount";
    private static final String BATCH_PRIORITY = "BatchPriority";
    private static final String BATCH_STATUS = "BatchStatus";

    /**
     * Each state is a distinct bit, so any combination fits in the single Integer batch state
     * filter on the profile; for example READY plus ERROR is 0x01 | 0x10 = 0x11.
     */
    private static final int BATCH_STATE_VALUE_READY = 0x01;
    private static final int BATCH_STATE_VALUE_LOCKED = 0x02;
    private static final int BATCH_STATE_VALUE_ERROR = 0x10;
    private static final int BATCH_STATE_VALUE_PROCESSING = 0x20;

    /**
     * Base popup ID for the release-process editor; it is resolved through AdminUtil.getPopupID on
     * first use and cached in editPopupID.
     */
    private static final String POPUP_ID_EDITRP = "pRPEdit";

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until getExtensionManager or the setter supplies one; persistTask touches
     * extensions only when it is non-null.
     */
    private ExtensionManager extensionManager;
    /**
     * Stays null until the security page obtains it; persistTask processes grants and revokes only
     * when it is non-null.
     */
    private ProfileUserManager profileUserManager;
    /**
     * The profile under edit, read from the page-flow key "CurrProfile"; pages write straight into
     * it and persistTask saves it.
     */
    private Profile currProfile;
    /**
     * List view of the profile's batch state bitmask, built on first read and reset to null by
     * initializer.
     */
    private List<Integer> currFilterState;
    /**
     * The extension link being created by the current createExtensionProfile call inside
     * persistTask's loop.
     */
    private ExtensionProfileEntity extensionToSave;

    /**
     * Working copy edited in the release popup; newRelease tells SaveReleaseProcess whether to
     * append it or copy it back over the selected row.
     */
    private ReleaseProcess currRelease;
    /**
     * Maps a processor class name to its job class canonical name, or to "" when the processor has
     * no job class; it is filled only by loadProcessors.
     */
    private Map<String, String> processorData;

    /**
     * Name the profile had when editing began; the name validators accept it unchanged so an
     * existing profile is not reported as its own duplicate.
     */
    private String selectedProfileName;
    /**
     * Job class of the processor chosen last, set as a side effect of loadProcessorJobs and
     * ProcessorChanged.
     */
    private String selectedJobClass;
    /**
     * True only when the last loadStatuses call found at least one batch status.
     */
    private boolean statusExists;
    private boolean newRelease;

    /**
     * A null list means "not loaded yet": each getter builds its list on the first call and
     * returns the cached list after that.
     */
    private List<SelectItem> statusList;
    private List<SelectItem> priorityList;
    private List<SelectItem> batchSortList;
    private List<SelectItem> docTypeList;
    private List<SelectItem> processorList;
    private List<SelectItem> batchStateList;
    private List<SelectItem> dbLookupList;
    private List<SelectItem> pickListLinkList;

    /**
     * Title for the editor, set by initializer to the profile name or to a "new profile" message
     * when the name is null.
     */
    private String headerText;
    private String editPopupID;
    private String addPrincipalName;
    private String deletePrincipalName;


    /**
     * Names of all existing profiles, compared case-insensitively by both validateProfileName
     * methods; it must be loaded before either runs.
     */
    private List<String> definedProfileNames;

    private AdminHelp adminHelp;
    /**
     * Source of the message bundle and the shared "none" choice item used by the lists below.
     */
    private AdminUtil adminUtil = new AdminUtil();
    private PreferenceManager preferenceManager;

    public ProfileManager() {
    }

    public void setCurrProfile(Profile currProfile) {
        this.currProfile = currProfile;
    }

    /**
     * On the first call it reads the profile, the defined names and the selected name from
     * page-flow scope together, so the name validators have their data even if initializer has not
     * run; later calls return the cached profile.
     */
    public Profile getCurrProfile() {
        if (currProfile == null) {
            Map<String, Object> pageFlowScopeMap =
                AdfFacesContext.getCurrentInstance().getPageFlowScope();
            currProfile = (Profile)pageFlowScopeMap.get("CurrProfile");
            definedProfileNames = (List<String>)pageFlowScopeMap.get("ProfileNames");
            selectedProfileName = (String)pageFlowScopeMap.get("SelectedProfileName");

        }
        return currProfile;
    }


    /**
     * Runs the "isFeatureSupported" operation binding on every call without caching the result;
     * loadProcessors calls it once for each recognition processor row.
     */
    public boolean isJobSupported() {
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        OperationBinding operationBinding =
            bindingContainer.getOperationBinding("isFeatureSupported");
        operationBinding.execute();
        return (Boolean)operationBinding.getResult();
    }

    /**
     * Rebuilds both the processor choice list and processorData from every row of the batch
     * processor iterator, keyed by the processor's class name.
     */
    private void loadProcessors() {
        processorList = new ArrayList<SelectItem>();
        processorData = new HashMap<String, String>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding statusIter =
            bindingContainer.findIteratorBinding("loadBatchProcessorsIter");
        statusIter.executeQuery();
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                DCBatchProcessor p = (DCBatchProcessor)row.getDataProvider();
                boolean addToList = true;
                // Matching compares exact class names, so only RecognitionProcessor itself is
                // hidden when the feature is unsupported, never a subclass.
                if ((p.getClass().getName().equals(RecognitionProcessor.class.getName())) &&
                    !isJobSupported()) {
                    addToList = false;
                }
                if (addToList) {
                    SelectItem item = new SelectItem(p.getClass().getName(), p.getProcessorName());
                    processorList.add(item);
                    // A missing job class is stored as "" rather than left out, so
                    // loadProcessorJobs can tell a known processor without jobs from any other
                    // case and return null.
                    if (p.getProcessorJobClass() == null) {
                        processorData.put(p.getClass().getName(), "");
                    } else {
                        processorData.put(p.getClass().getName(),
                                          p.getProcessorJobClass().getCanonicalName());
                    }
                }
            }
        }
    }

    /**
     * Returns null when processorID is null, unknown, or mapped to an empty job class; in every
     * other case it first sets selectedJobClass, then runs the job iterator. The iterator is not
     * given processorID here, so the list returned is whatever that query yields after
     * selectedJobClass changes. No list is cached.
     */
    private List<SelectItem> loadProcessorJobs(String processorID) {
        if (processorID != null) {
            selectedJobClass = processorData.get(processorID);
            if (selectedJobClass == null || selectedJobClass.isEmpty()) {
                return null;
            }
        } else {
            return null;
        }

        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding statusIter =
            bindingContainer.findIteratorBinding("loadBatchProcessorJobsIter");
        // A range size of -1 puts every row in range, so getAllRowsInRange returns the whole
        // result set and not just the first page.
        statusIter.setRangeSize(-1);
        statusIter.executeQuery();
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            List<SelectItem> processorJobList = new ArrayList<SelectItem>();
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                BatchProcessorJob p = (BatchProcessorJob)row.getDataProvider();
                SelectItem item = new SelectItem(p.getJobID(), p.getJobName());
                processorJobList.add(item);
            }
            return processorJobList;
        }
        return null;

    }


    /**
     * statusExists starts false and turns true on the first row, so an empty or null result leaves
     * it false and the list empty.
     */
    private void loadStatuses() {
        statusList = new ArrayList<SelectItem>();
        statusExists = false;
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding statusIter =
            bindingContainer.findIteratorBinding("loadBatchStatusesIter");
        statusIter.setRangeSize(-1);
        statusIter.executeQuery();
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row = (DCDataRow)datRows[i];
                BatchStatusEntity e = (BatchStatusEntity)row.getDataProvider();
                SelectItem item = new SelectItem(e.getStatusID(), e.getValue());
                statusList.add(item);
                statusExists = true;
            }
        }
    }

    public void setStatusList(List<SelectItem> statusList) {
        this.statusList = statusList;
    }

    /**
     * Loaded once; initializer sets statusList to null so the next profile reloads it.
     */
    public List<SelectItem> getStatusList() {
        if (statusList == null) {
            loadStatuses();
        }

        return statusList;
    }

    public List<SelectItem> getProcessorList() {
        if (processorList == null) {
            loadProcessors();
        }
        return processorList;
    }

    /**
     * Resolves #{row.processorID}, so it is meant to be evaluated inside a table row; it runs the
     * job query on every evaluation.
     */
    public List<SelectItem> getProcessorJobList() {
        String processorID = (String)AdminUtil.resolveExpression("#{row.processorID}");
        return loadProcessorJobs(processorID);
    }

    /**
     * Requires currRelease to be set, which addReleaseProcess and editReleaseProcess do before the
     * popup opens.
     */
    public List<SelectItem> getPopupProcessorJobList() {
        String processorID = currRelease.getProcessorID();
        return loadProcessorJobs(processorID);
    }

    public void setPriorityList(List<SelectItem> priorityList) {
        this.priorityList = priorityList;
    }

    public List<SelectItem> getPriorityList() {
        if (priorityList == null) {
            initBatchPriorityList();
        }
        return priorityList;
    }

    /**
     * Reloads only the profile from page-flow scope, not the name list, and points context help at
     * the summary page.
     */
    public void summaryInitializer() {
        Map<String, Object> pageFlowScopeMap =
            AdfFacesContext.getCurrentInstance().getPageFlowScope();
        currProfile = (Profile)pageFlowScopeMap.get("CurrProfile");
        preferenceManager.setContextHelpID("b_cap_profs_summary.htm-CHDBJAJA");
        preferenceManager.setHowDoIHelpID(null);
    }

    /**
     * Entry step of the editing flow: it creates a new AdminHelp for the help actions, loads the
     * profile and name data from page-flow scope and sets the header text.
     */
    public void initializer() {

        adminHelp = new AdminHelp();

        Map<String, Object> pageFlowScopeMap =
            AdfFacesContext.getCurrentInstance().getPageFlowScope();
        currProfile = (Profile)pageFlowScopeMap.get("CurrProfile");
        if (currProfile.getProfileName() == null) {
            headerText = adminUtil.getMsgBundle().getString("MSG_P_NEWPROFILE");
        } else {
            headerText = currProfile.getProfileName();
        }

        // These two feed both validateProfileName methods.
        definedProfileNames = (List<String>)pageFlowScopeMap.get("ProfileNames");
        selectedProfileName = (String)pageFlowScopeMap.get("SelectedProfileName");

        // Clearing the cached lists makes the next page render reload statuses, document types and
        // the filter list for this profile and not keep values from an earlier one.
        statusList = null;
        docTypeList = null;
        currFilterState = null;
        preferenceManager.setContextHelpID("b_cap_profs_general.htm-CHDDJAJF");
        preferenceManager.setHowDoIHelpID("GUID-DE6A89D6-1EDE-4419-914D-3DA3EE01A6C3");

        // Batch notes, priority and status default to enabled when the profile has no value yet,
        // so a new profile starts with all three switched on.
        if (currProfile != null) {
            if (currProfile.getBatchNotesEnabled() == null) {
                currProfile.setBatchNotesEnabled(Boolean.TRUE);
            }
            if (currProfile.getBatchPriorityEnabled() == null) {
                currProfile.setBatchPriorityEnabled(Boolean.TRUE);
            }
            if (currProfile.getBatchStatusEnabled() == null) {
                currProfile.setBatchStatusEnabled(Boolean.TRUE);
            }
        }
    }

    /**
     * Called when the flow ends; it resets context help to the capture tab and clears the "how do
     * I" help.
     */
    public void finalizer() {
        preferenceManager.setContextHelpID("a_capture_tab.htm-A1002954457");
        preferenceManager.setHowDoIHelpID(null);
    }

    /**
     * Builds priorities 0 through 10 inclusive, eleven items, each with an Integer value and its
     * decimal string as the label.
     */
    private void initBatchPriorityList() {
        priorityList = new ArrayList<SelectItem>();
        for (int i = 0; i <= 10; i++) {
            Integer value = new Integer(i);
            SelectItem item = new SelectItem(value, Integer.toString(value));
            priorityList.add(item);
        }
    }

    /**
     * The "none" item comes first so a profile can have no batch sort; the other five use the
     * BATCH_* keys as values.
     */
    private void initBatchSortList() {
        batchSortList = new ArrayList<SelectItem>();
        batchSortList.add(adminUtil.getNoneItem());
        SelectItem nameItem =
            new SelectItem(BATCH_NAME, adminUtil.getMsgBundle().getString("BATCH_NAME"));
        batchSortList.add(nameItem);

        SelectItem pageItem =
            new SelectItem(BATCH_PAGE_COUNT, adminUtil.getMsgBundle().getString("BATCH_PAGE_COUNT"));
        batchSortList.add(pageItem);

        SelectItem dateItem =
            new SelectItem(BATCH_DATE, adminUtil.getMsgBundle().getString("BATCH_DATE"));
        batchSortList.add(dateItem);

        SelectItem priorityItem =
            new SelectItem(BATCH_PRIORITY, adminUtil.getMsgBundle().getString("BATCH_PRIORITY"));
        batchSortList.add(priorityItem);

        SelectItem statusItem =
            new SelectItem(BATCH_STATUS, adminUtil.getMsgBundle().getString("BATCH_STATUS"));
        batchSortList.add(statusItem);
    }

    /**
     * Goes through the setter to create the list, then fills it with the four single-bit state
     * values that setCurrFilterState ORs together.
     */
    private void initBatchStateList() {
        setBatchStateList(new ArrayList<SelectItem>());
        SelectItem item = null;

        item =
            new SelectItem(BATCH_STATE_VALUE_READY, adminUtil.getMsgBundle().getString("BATCH_STATE_READY"));
        batchStateList.add(item);

        item =
            new SelectItem(BATCH_STATE_VALUE_LOCKED, adminUtil.getMsgBundle().getString("BATCH_STATE_LOCKED"));
        batchStateList.add(item);

        item =
            new SelectItem(BATCH_STATE_VALUE_ERROR, adminUtil.getMsgBundle().getString("BATCH_STATE_ERROR"));
        batchStateList.add(item);

        item =
            new SelectItem(BATCH_STATE_VALUE_PROCESSING, adminUtil.getMsgBundle().getString("BATCH_STATE_PROCESSING"));
        batchStateList.add(item);
    }

    /**
     * Field validator: an unchanged name (exact, untrimmed match with selectedProfileName) passes
     * at once; any other value is trimmed and compared case-insensitively with every defined name,
     * so " Invoices " fails when "invoices" exists. The loop does not stop at a match, so one
     * message is added per matching entry.
     */
    public void validateProfileName(FacesContext facesContext, UIComponent uIComponent,
                                    Object object) {
        if (selectedProfileName != null && selectedProfileName.equals(object.toString())) {
            return;
        }
        // definedProfileNames must already be loaded by initializer or getCurrProfile, since
        // size() is called on it.
        int total = definedProfileNames.size();
        String sName;
        for (int i = 0; i < total; i++) {
            sName = definedProfileNames.get(i);
            if (object.toString().trim().equalsIgnoreCase(sName)) {
                FacesMessage message =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                     adminUtil.getMsgBundle().getString("MSG_P_DUP_PROFILE_TITLE"),
                                     adminUtil.getMsgBundle().getString("MSG_P_DUP_PROFILE"));
                facesContext.addMessage(uIComponent.getClientId(facesContext), message);
                ((RichInputText)uIComponent).setValid(false);
            }
        }
    }

    public void setBatchSortList(List<SelectItem> batchSortList) {
        this.batchSortList = batchSortList;
    }

    public List<SelectItem> getBatchSortList() {
        if (batchSortList == null) {
            initBatchSortList();
        }
        return batchSortList;
    }


    public void setExtensionManager(ExtensionManager extensionManager) {
        this.extensionManager = extensionManager;
    }

    public ExtensionManager getExtensionManager() {
        if (extensionManager == null) {
            extensionManager = new ExtensionManager();
        }
        return extensionManager;
    }

    /**
     * Submit-time form of the same rule applied to currProfile's name; it returns false at the
     * first case-insensitive match after trimming.
     */
    private boolean validateProfileName() {
        if (selectedProfileName != null && selectedProfileName.equals(currProfile.getProfileName())) {
            return true;
        }
        int total = definedProfileNames.size();
        String sName;
        for (int i = 0; i < total; i++) {
            sName = definedProfileNames.get(i);
            if (currProfile.getProfileName().trim().equalsIgnoreCase(sName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs every check instead of stopping at the first failure, so the user sees all problems at
     * once; the messages are global because the client ID passed is null.
     */
    private boolean validateTask() {
        FacesContext fc = FacesContext.getCurrentInstance();
        boolean valid = true;
        if (!validateProfileName()) {
            FacesMessage err =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_P_DUP_PROFILE_TITLE"),
                                 adminUtil.getMsgBundle().getString("MSG_P_DUP_PROFILE"));
            fc.addMessage(null, err);
            valid = false;
        }
        // Scanning type 1 is exempt; any other type needs at least one supported document type,
        // and a null list counts as empty.
        if (currProfile.getScanningType() != 1 &&
            (currProfile.getSupportedDocumentTypes() == null ||
             currProfile.getSupportedDocumentTypes().size() == 0)) {

            FacesMessage err =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_P_NODOCTYPE_TITLE"),
                                 adminUtil.getMsgBundle().getString("MSG_P_NODOCTYPE"));
            fc.addMessage(null, err);
            valid = false;
        }
        // The range is checked only when both bounds are positive: from 10 to 5 fails, while from
        // 10 to 0 passes because the second bound is not positive.
        if (currProfile.getFilterDaysFrom() > 0 &&
            currProfile.getFilterDaysTo() > 0 &&
            currProfile.getFilterDaysFrom() > currProfile.getFilterDaysTo()) {
            FacesMessage err =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_P_INVALIDFILTERDATE_TITLE"),
                                 adminUtil.getMsgBundle().getString("MSG_P_INVALIDFILTERDATE"));
            fc.addMessage(null, err);
            valid = false;
        }


        return valid;
    }

    /**
     * Returns null to keep the user on the page when validation fails, and "submit" as the
     * navigation outcome after saving.
     */
    public String persistTask() {

        if (!validateTask()) {
            return null;
        }

        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);


        // Trimmed before saving, matching the trimmed comparison the validators used.
        currProfile.setProfileName(currProfile.getProfileName().trim());
        // A non-null profile ID means the profile already exists: its extension links are deleted
        // first, but only when this bean holds an ExtensionManager, so they can be recreated
        // below, and then it is updated. Otherwise it is created.
        if (currProfile.getProfileID() != null) {
            if (extensionManager != null) {
                OperationBinding delExtBinding =
                    bindingContainer.getOperationBinding("deleteExtensionProfiles");
                delExtBinding.execute();
            }

            OperationBinding updateBinding =
                bindingContainer.getOperationBinding("updateProfile");
            updateBinding.execute();
        } else {
            OperationBinding createBinding =
                bindingContainer.getOperationBinding("createProfile");
            createBinding.execute();
        }

        // Comes after create or update because each link takes the profile's ID from currProfile
        // at this point; executionOrder is the list position, so the first extension gets 0.
        if (extensionManager != null) {
            Map<String, Object> pageFlowScopeMap =
                AdfFacesContext.getCurrentInstance().getPageFlowScope();
            CaptureWorkspaceEntity wse =
                (CaptureWorkspaceEntity)pageFlowScopeMap.get("currWorkspace");
            List<ExtensionProfileEntity> extensionList = extensionManager.getExtensions();
            for (int i = 0; i < extensionList.size(); i++) {
                ExtensionProfileEntity e = extensionList.get(i);
                e.setExecutionOrder(i);
                e.setOnwerID(currProfile.getProfileID());
                e.setWorkspace(wse);
                // Set just before each execute so the operation in progress finds this extension
                // through getExtensionToSave.
                extensionToSave = e;
                OperationBinding createExtBinding =
                    bindingContainer.getOperationBinding("createExtensionProfile");
                createExtBinding.execute();
            }
        }

        // Revokes run before grants; each principal's name goes into the matching field just
        // before its operation runs, and the grantee name list is updated to match.
        if (profileUserManager != null) {

            List<ProfileUserData> newGrantees = profileUserManager.getNewGrantees();
            List<ProfileUserData> revokeGrantees = profileUserManager.getRevokeGrantees();


            /* First process all revokes */
            OperationBinding revokeUserBinding =
                bindingContainer.getOperationBinding("revokeUserObjectAccess");
            OperationBinding revokeGroupBinding =
                bindingContainer.getOperationBinding("revokeGroupObjectAccess");
            for (ProfileUserData revokeGrantee : revokeGrantees) {
                deletePrincipalName = revokeGrantee.getName();
                if (revokeGrantee.getMemberType() == CaptureOPSS.SECURITY_TYPE_GROUP) {
                    revokeGroupBinding.execute();
                } else if (revokeGrantee.getMemberType() == CaptureOPSS.SECURITY_TYPE_USER) {
                    revokeUserBinding.execute();
                }
                // The name is removed from the grantee list even when its member type is neither
                // group nor user and no revoke ran.
                profileUserManager.getProfileGrantees().remove(deletePrincipalName);
            }

            /* Process each new grantee, check their type and grant */
            OperationBinding execUserBinding =
                bindingContainer.getOperationBinding("grantUserObjectAccess");
            OperationBinding execGroupBinding =
                bindingContainer.getOperationBinding("grantGroupObjectAccess");
            for (ProfileUserData newGrantee : newGrantees) {
                addPrincipalName = newGrantee.getName();
                if (newGrantee.getMemberType() == CaptureOPSS.SECURITY_TYPE_USER) {
                    execUserBinding.execute();
                } else if (newGrantee.getMemberType() == CaptureOPSS.SECURITY_TYPE_GROUP) {
                    execGroupBinding.execute();
                }
                // Likewise added to the grantee list whatever its member type.
                profileUserManager.getProfileGrantees().add(addPrincipalName);
            }
        }

        return "submit";
    }

    public ExtensionProfileEntity getExtensionToSave() {
        return extensionToSave;
    }

    public void setDocTypeList(List<SelectItem> docTypeList) {
        this.docTypeList = docTypeList;
    }

    public List<SelectItem> getDocTypeList() {
        if (docTypeList == null) {
            loadDocTypes();
        }
        return docTypeList;
    }

    /**
     * Loads every document type as an ID/name pair; a null row array leaves the list empty instead
     * of null.
     */
    private void loadDocTypes() {
        docTypeList = new ArrayList<SelectItem>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding profilesIter =
            (DCIteratorBinding)bindingContainer.get("loadDocumentTypesIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();
        Row[] datRows = profilesIter.getAllRowsInRange();
        DCDataRow row;
        DocumentTypeEntity d;
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                row = (DCDataRow)datRows[i];
                d = (DocumentTypeEntity)row.getDataProvider();
                docTypeList.add(new SelectItem(d.getDocTypeID(), d.getDocTypeName()));
            }
        }
    }

    /**
     * Loads the list first if needed, so it is safe to call before getDocTypeList; it is true when
     * no document types exist.
     */
    public boolean isNoDocTypes() {
        if (docTypeList == null) {
            loadDocTypes();
        }
        return docTypeList.isEmpty();
    }


    /**
     * Switches the working release to the new processor and clears its job, since a job chosen for
     * the old processor does not apply. processorData must already be filled by getProcessorList;
     * the job dropdown is then re-rendered through a partial target.
     */
    public void ProcessorChanged(ValueChangeEvent valueChangeEvent) {
        String pClassName = (String)valueChangeEvent.getNewValue();

        currRelease.setProcessorID(pClassName);
        currRelease.setJobID(null);
        selectedJobClass = processorData.get(pClassName);
        AdfFacesContext.getCurrentInstance().addPartialTarget(getJobListDropdown());
    }

    /**
     * Only re-renders the batch prefix field, whose state depends on the scanning type.
     */
    public void scanningTypeChanged(ValueChangeEvent valueChangeEvent) {
        AdfFacesContext.getCurrentInstance().addPartialTarget(getBatchPrefix());
    }

    /**
     * Fetches the component bound on the general-page backing bean so it can be added as a partial
     * target.
     */
    public RichInputText getBatchPrefix() {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.profileGeneralBackingBean.batchPrefix}");
    }

    public List<SelectItem> getBatchStateList() {
        if (batchStateList == null) {
            initBatchStateList();
        }
        return batchStateList;
    }

    public void setBatchStateList(List<SelectItem> batchStateList) {
        this.batchStateList = batchStateList;
    }

    /**
     * ORs the chosen flags into the profile's filter: [0x01, 0x10] stores 0x11, and a null or
     * empty list stores 0 rather than null. currProfile must not be null.
     */
    public void setCurrFilterState(List<Integer> currFilterState) {
        this.currFilterState = currFilterState;

        int flags = 0;
        int flag;

        if (currFilterState != null) {
            Iterator<Integer> it = currFilterState.iterator();
            while (it.hasNext()) {
                flag = it.next();
                flags |= flag;
            }
        }
        currProfile.setBatchStateFilter(new Integer(flags));
    }

    /**
     * Splits the stored bitmask into the four known flags; for example 0x21 gives [READY,
     * PROCESSING]. Bits outside those four are dropped. The list stays null when there is no
     * profile or no filter, and once built it is reused until initializer or the setter replaces
     * it.
     */
    public List<Integer> getCurrFilterState() {
        if (currFilterState == null && currProfile != null &&
            currProfile.getBatchStateFilter() != null) {
            currFilterState = new ArrayList<Integer>();

            int filterState = currProfile.getBatchStateFilter().intValue();
            if ((filterState & BATCH_STATE_VALUE_READY) == BATCH_STATE_VALUE_READY) {
                currFilterState.add(new Integer(BATCH_STATE_VALUE_READY));
            }
            if ((filterState & BATCH_STATE_VALUE_LOCKED) == BATCH_STATE_VALUE_LOCKED) {
                currFilterState.add(new Integer(BATCH_STATE_VALUE_LOCKED));
            }
            if ((filterState & BATCH_STATE_VALUE_ERROR) == BATCH_STATE_VALUE_ERROR) {
                currFilterState.add(new Integer(BATCH_STATE_VALUE_ERROR));
            }
            if ((filterState & BATCH_STATE_VALUE_PROCESSING) == BATCH_STATE_VALUE_PROCESSING) {
                currFilterState.add(new Integer(BATCH_STATE_VALUE_PROCESSING));
            }
        }
        return currFilterState;
    }

    public void setDbLookupList(List<SelectItem> dbLookupList) {
        this.dbLookupList = dbLookupList;
    }

    public List<SelectItem> getDbLookupList() {
        if (dbLookupList == null) {
            initDbLookupList();
        }
        return dbLookupList;
    }

    /**
     * "none" comes first so a profile can have no database lookup, followed by every search as an
     * ID/name pair.
     */
    private void initDbLookupList() {
        dbLookupList = new ArrayList<SelectItem>();
        dbLookupList.add(adminUtil.getNoneItem());
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding profilesIter =
            (DCIteratorBinding)bindingContainer.get("loadDBSearchProfilesIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();
        Row[] datRows = profilesIter.getAllRowsInRange();
        DCDataRow row;
        DBSearchEntity d;
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                row = (DCDataRow)datRows[i];
                d = (DBSearchEntity)row.getDataProvider();
                dbLookupList.add(new SelectItem(d.getSearchID(), d.getDbSearchName()));
            }
        }
    }

    public void setPickListLinkList(List<SelectItem> pickListLinkList) {
        this.pickListLinkList = pickListLinkList;
    }

    /**
     * Built inline the same way as the database lookup list, with the "none" item first.
     */
    public List<SelectItem> getPickListLinkList() {
        if (pickListLinkList == null) {
            pickListLinkList = new ArrayList<SelectItem>();
            pickListLinkList.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding profilesIter =
                (DCIteratorBinding)bindingContainer.get("loadPickListLinkProfilesIter");
            profilesIter.setRangeSize(-1);
            profilesIter.executeQuery();
            Row[] datRows = profilesIter.getAllRowsInRange();
            DCDataRow row;
            PickListLinkProfileEntity d;
            if (datRows != null) {
                int size = datRows.length;
                for (int i = 0; i < size; i++) {
                    row = (DCDataRow)datRows[i];
                    d = (PickListLinkProfileEntity)row.getDataProvider();
                    pickListLinkList.add(new SelectItem(d.getId(), d.getProfileName()));
                }
            }
        }
        return pickListLinkList;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setProfileUserManager(ProfileUserManager profileUserManager) {
        this.profileUserManager = profileUserManager;
    }

    /**
     * Creating the manager here is what makes persistTask process grants and revokes.
     */
    public ProfileUserManager getProfileUserManager() {
        if (profileUserManager == null) {
            profileUserManager = new ProfileUserManager();
        }
        return profileUserManager;
    }

    public void setAddPrincipalName(String addPrincipalName) {
        this.addPrincipalName = addPrincipalName;
    }

    public String getAddPrincipalName() {
        return addPrincipalName;
    }

    public void setDeletePrincipalName(String deletePrincipalName) {
        this.deletePrincipalName = deletePrincipalName;
    }

    public String getDeletePrincipalName() {
        return deletePrincipalName;
    }

    public void setSelectedJobClass(String selectedJobClass) {
        this.selectedJobClass = selectedJobClass;
    }

    public String getSelectedJobClass() {
        return selectedJobClass;
    }

    /**
     * These help actions use the AdminHelp that initializer creates, so they depend on initializer
     * having run.
     */
    public void showHelpClientProfilePostProc(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_pproc.htm-A1003843295");
    }

    public void setAdminHelp(AdminHelp adminHelp) {
        this.adminHelp = adminHelp;
    }

    public AdminHelp getAdminHelp() {
        return adminHelp;
    }

    public void showHelpCaptureprofileFilter(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_filter.htm-CHDIGEGD");
    }

    public void showHelpCaptureProfileImage(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_image.htm-CHDEAAFB");
    }

    public void showHelpCaptureProfileIndexing(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_docindex.htm-CHDCDFDA");
    }

    public void showHelpCaptureProfileExtProfile(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_extprofs.htm-CHDBJHJA");
    }

    public void showHelpExtensionSetting(ActionEvent actionEvent) {
        adminHelp.showHelp("b_ext_prof_set.htm-A1002923260");
    }

    public void showHelpCaptureSecurity(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_security.htm-A1003012478");
    }

    public void showHelpGrantAccess(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_sec_access.htm-A1003017074");
    }

    public void showHelpCaptureSummary(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_summary.htm-CHDBJAJA");
    }

    public void showHelpCaptureProfileGen(ActionEvent actionEvent) {
        adminHelp.showHelp("b_cap_profs_general.htm-CHDDJAJF");
    }

    public void setStatusExists(boolean statusExists) {
        this.statusExists = statusExists;
    }

    public boolean isStatusExists() {
        return statusExists;
    }

    public String getCaptureUserName() {
        return USER_CAPTURE_USER;
    }

    public String getWorkspaceManagerName() {
        return USER_WORKSPACE_MANAGER;
    }

    public String getWorkspaceViewerName() {
        return USER_WORKSPACE_VIEWER;
    }

    /**
     * Reads the locale from the session's PreferenceManager, not from the injected
     * preferenceManager field.
     */
    public Locale getLocale() {
        PreferenceManager pm = PreferenceManager.getSessionBean();
        return pm.getLocale();
    }

    /**
     * Clearing the primary sort, whether to null or empty, also clears the secondary sort, so the
     * profile never keeps a secondary sort without a primary one.
     */
    public void primarySortChanged(ValueChangeEvent valueChangeEvent) {
        String newSort = (String)valueChangeEvent.getNewValue();
        if (newSort == null || newSort.isEmpty()) {
            currProfile.setFilterSecondarySort(null);
        }
    }

    public RichSelectOneChoice getJobListDropdown() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.profilePostProcessBackingBean.jobListDropdown}");
    }

    /**
     * Wraps the profile's live release list in a new SortableModel on every call, so table edits
     * and list edits stay in step.
     */
    public CollectionModel getReleaseModel() {
        return new SortableModel(currProfile.getReleaseProcesses());
    }

    public ReleaseProcess getCurrRelease() {
        return currRelease;
    }

    public void setCurrRelease(ReleaseProcess currRelease) {
        this.currRelease = currRelease;
    }

    /**
     * Runs only when the user answers yes; the selected row keys are Integer indexes into the
     * profile's release list.
     */
    public void deleteRPConfirmed(DialogEvent dialogEvent) {
        if (!(dialogEvent.getOutcome().equals(DialogEvent.Outcome.yes))) {
            return;
        }

        RichTable releaseTable = getReleaseTable();
        RowKeySet selected = releaseTable.getSelectedRowKeys();
        if (selected == null) {
            return;
        }
        int total = selected.getSize();
        if (total == 0) {
            return;
        }
        Integer[] selectedIndexes = new Integer[total];
        int i = 0;
        Iterator it = selected.iterator();
        while (it.hasNext()) {
            Integer rowIndex = (Integer)it.next();
            selectedIndexes[i] = rowIndex;
            i++;
        }
        Arrays.sort(selectedIndexes);
        /* Delete in reverse order so the order doesnt change */
        for (int counter = total - 1; counter >= 0; counter--) {
            currProfile.getReleaseProcesses().remove(selectedIndexes[counter].intValue());
        }
        // The old indexes no longer match the shortened list, so the selection is cleared before
        // the table is re-rendered.
        releaseTable.getSelectedRowKeys().clear();
        AdfFacesContext.getCurrentInstance().addPartialTarget(releaseTable);
    }

    /**
     * Starts a blank release and marks it new, so SaveReleaseProcess appends it whatever row is
     * selected.
     */
    public void addReleaseProcess(ActionEvent actionEvent) {
        currRelease = new ReleaseProcess();
        newRelease = true;
        if (editPopupID == null) {
            editPopupID = AdminUtil.getPopupID(POPUP_ID_EDITRP);
        }
        AdminUtil.showPopUp(editPopupID);
    }

    public int getSelectedRPRowCount() {
        RichTable releaseTable = getReleaseTable();
        if (releaseTable != null && releaseTable.getSelectedRowKeys() != null) {
            return releaseTable.getSelectedRowKeys().size();
        } else {
            return 0;
        }
    }

    public RichTable getReleaseTable() {
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.profilePostProcessBackingBean.releaseTable}");
    }

    /**
     * Edits a copy of the five fields of the first selected row, so cancelling the popup leaves
     * the list unchanged; SaveReleaseProcess copies them back.
     */
    public void editReleaseProcess(ActionEvent actionEvent) {
        int selectedRow = getSelectedRowIndex();
        ReleaseProcess temp =
            currProfile.getReleaseProcesses().get(selectedRow);
        newRelease = false;
        currRelease = new ReleaseProcess();
        currRelease.setName(temp.getName());
        currRelease.setDescription(temp.getDescription());
        currRelease.setProcessorID(temp.getProcessorID());
        currRelease.setJobID(temp.getJobID());
        currRelease.setDefaultRelease(temp.isDefaultRelease());
        if (editPopupID == null) {
            editPopupID = AdminUtil.getPopupID(POPUP_ID_EDITRP);
        }
        AdminUtil.showPopUp(editPopupID);
    }

    /**
     * Returns the first key the selection iterator yields, or -1 when the table, its key set or
     * the selection is missing or empty.
     */
    private int getSelectedRowIndex() {
        RichTable releaseTable = getReleaseTable();
        if (releaseTable != null && releaseTable.getSelectedRowKeys() != null) {
            RowKeySet selected = releaseTable.getSelectedRowKeys();
            if (selected.size() > 0) {
                Integer rowIndex;
                Iterator it = selected.iterator();
                rowIndex = (Integer)it.next();
                return rowIndex;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }


    /**
     * Only the ok outcome saves. When the edited release is the default, every existing row's
     * default flag is cleared first, so at most one row is the default afterwards.
     */
    public void SaveReleaseProcess(DialogEvent dialogEvent) {
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();

        if (outcome == DialogEvent.Outcome.ok) {

            if (currRelease.isDefaultRelease()) {
                for (int i = 0; i < currProfile.getReleaseProcesses().size(); i++) {
                    currProfile.getReleaseProcesses().get(i).setDefaultRelease(false);
                }
            }

            int selectedRow = getSelectedRowIndex();
            // The copy is appended when it is new or when no row is selected; otherwise its fields
            // are written back into the selected row.
            if (newRelease || selectedRow == -1) {
                currProfile.getReleaseProcesses().add(currRelease);
            } else {

                ReleaseProcess temp =
                    currProfile.getReleaseProcesses().get(selectedRow);
                temp.setName(currRelease.getName());
                temp.setDescription(currRelease.getDescription());
                temp.setProcessorID(currRelease.getProcessorID());
                temp.setJobID(currRelease.getJobID());
                temp.setDefaultRelease(currRelease.isDefaultRelease());
            }
        }
    }


    /**
     * Selection needs no handling here; the other methods read the selection from the table when
     * they need it.
     */
    public void releaseRowSelected(SelectionEvent selectionEvent) {
    }

    /**
     * Compares names case-insensitively without trimming. When editing, the row being edited is
     * skipped, so renaming row 2 from "Export" to "export" passes while a match on any other row
     * fails.
     */
    public void validateReleaseName(FacesContext facesContext, UIComponent uIComponent,
                                    Object object) {
        int selected = getSelectedRowIndex();
        int total = currProfile.getReleaseProcesses().size();
        String sName;
        for (int i = 0; i < total; i++) {
            sName = currProfile.getReleaseProcesses().get(i).getName();
            if (object.toString().equalsIgnoreCase(sName) &&
                (newRelease || selected != i)) {
                FacesMessage message =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                     adminUtil.getMsgBundle().getString("MSG_P_DUP_RELEASE_TITLE"),
                                     adminUtil.getMsgBundle().getString("MSG_P_DUP_RELEASE"));
                facesContext.addMessage(uIComponent.getClientId(facesContext), message);
                ((RichInputText)uIComponent).setValid(false);
            }
        }
    }

    /**
     * Selected indexes are gathered in ascending order, and each moves up one unless it is already
     * packed at the top (rowIndex <= j). Selection {0,1,3} becomes {0,1,2}. Selection {2,3} on
     * [r0,r1,r2,r3] gives [r0,r2,r1,r3] and then [r0,r2,r3,r1], so the selected block moves up as
     * a unit.
     */
    public void moveReleaseUp(ActionEvent actionEvent) {
        RichTable releaseTable = getReleaseTable();
        RowKeySet selected = releaseTable.getSelectedRowKeys();
        if (selected == null) {
            return;
        }
        int total = selected.getSize();
        if (total == 0) {
            return;
        }
        Integer[] newPos = new Integer[total];
        int[] forwardPos = new int[total];

        int rowTotal = currProfile.getReleaseProcesses().size();
        int rowIndex;
        int i;
        int j;
        int idx = 0;
        Iterator it = selected.iterator();
        for (i = 0; i < rowTotal; i++) {
            if (isIndexSelected(selected, i)) {
                forwardPos[idx] = i;
                idx++;
            }
        }
        ReleaseProcess e;
        for (j = 0; j < total; j++) {
            rowIndex = forwardPos[j];
            if (rowIndex > j) {
                e = currProfile.getReleaseProcesses().remove(rowIndex);
                currProfile.getReleaseProcesses().add(rowIndex - 1, e);
                newPos[j] = new Integer(rowIndex - 1);
            } else {
                newPos[j] = new Integer(rowIndex);
            }
        }
        // The selection is rebuilt from the new positions so the moved rows stay selected.
        releaseTable.getSelectedRowKeys().clear();
        for (j = 0; j < newPos.length; j++) {
            releaseTable.getSelectedRowKeys().add(newPos[j]);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(releaseTable);
    }

    /**
     * Mirror of moveReleaseUp: indexes are gathered in descending order, and a row stays put when
     * it is packed at the bottom. With 5 rows and selection {4,2}: j=0, 4 < 4 is false, so row 4
     * stays; j=1, 2 < 3 is true, so row 2 moves to 3.
     */
    public void moveReleaseDown(ActionEvent actionEvent) {
        RichTable releaseTable = getReleaseTable();
        RowKeySet selected = releaseTable.getSelectedRowKeys();
        if (selected == null) {
            return;
        }
        int total = selected.getSize();
        if (total == 0) {
            return;
        }
        Integer[] newPos = new Integer[total];
        int[] backwardPos = new int[total];

        int rowTotal = currProfile.getReleaseProcesses().size();
        int rowIndex;
        int i;
        int j;
        int idx = 0;
        for (i = rowTotal - 1; i >= 0; i--) {
            if (isIndexSelected(selected, i)) {
                backwardPos[idx] = i;
                idx++;
            }
        }
        ReleaseProcess e;
        for (j = 0; j < total; j++) {
            rowIndex = backwardPos[j];
            if (rowIndex < rowTotal - j - 1) {
                e = currProfile.getReleaseProcesses().remove(rowIndex);
                currProfile.getReleaseProcesses().add(rowIndex + 1, e);
                newPos[j] = new Integer(rowIndex + 1);
            } else {
                newPos[j] = new Integer(rowIndex);
            }
        }
        releaseTable.getSelectedRowKeys().clear();
        for (j = 0; j < newPos.length; j++) {
            releaseTable.getSelectedRowKeys().add(newPos[j]);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(releaseTable);

    }

    /**
     * Linear scan of the key set, so each move costs rows times selected rows.
     */
    private boolean isIndexSelected(RowKeySet selected, int index) {

        Iterator it = selected.iterator();
        int rowIndex;
        while (it.hasNext()) {
            rowIndex = ((Integer)it.next()).intValue();
            if (rowIndex == index) {
                return true;
            }
        }
        return false;
    }


    public void setPreferenceManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * The clicked navigation item carries its train stop in the "trainStopNode" attribute; that
     * stop's outcome string picks the help IDs.
     */
    public void onTrainNodeSelect(ActionEvent actionEvent) {
        RichCommandNavigationItem rni =
            (RichCommandNavigationItem)actionEvent.getSource();
        TaskFlowTrainStopModel selectedTrainStop =
            (TaskFlowTrainStopModel)rni.getAttributes().get("trainStopNode");
        String outcome = selectedTrainStop.getOutcome();
        setTrainStopHelpID(outcome);
    }

    /**
     * Asks the train model for the next stop, sets help for it and returns its string form as the
     * navigation outcome.
     */
    public String navigateNextStop() {
        Object outcome =
            AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getNext}");
        String nextStopAction = outcome.toString();
        setTrainStopHelpID(nextStopAction);
        return nextStopAction;
    }

    /**
     * Same as navigateNextStop, for the previous stop.
     */
    public String navigatePrevStop() {

        Object outcome =
            AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getPrevious}");
        String prevStopAction = outcome.toString();
        setTrainStopHelpID(prevStopAction);
        return prevStopAction;
    }
    
    /**
     * Picks help IDs by substring match on the outcome, and the first branch that matches wins; an
     * outcome that matches none of them leaves the current help IDs unchanged.
     */
    private void setTrainStopHelpID(String outcome) {
        if (outcome.contains("dcProfileGeneral")) {
            preferenceManager.setContextHelpID("b_cap_profs_general.htm-CHDDJAJF");
            preferenceManager.setHowDoIHelpID("GUID-DE6A89D6-1EDE-4419-914D-3DA3EE01A6C3");
        } else if (outcome.contains("dcProfileBatchFilter")) {
            preferenceManager.setContextHelpID("b_cap_profs_filter.htm-CHDIGEGD");
            preferenceManager.setHowDoIHelpID(null);
        } else if (outcome.contains("dcProfileImage")) {
            preferenceManager.setContextHelpID("b_cap_profs_image.htm-CHDEAAFB");
            preferenceManager.setHowDoIHelpID("GUID-AD8A34D1-C052-4B66-9836-542E6D75E6AB");
        } else if (outcome.contains("dcProfileIndexing")) {
            preferenceManager.setContextHelpID("b_cap_profs_docindex.htm-CHDCDFDA");
            preferenceManager.setHowDoIHelpID("GUID-78CE4E2A-028B-4224-86AD-009C2FFF7DB7");
        } else if (outcome.contains("dcProfileExtension")) {
            preferenceManager.setContextHelpID("b_cap_profs_extprofs.htm-CHDBJHJA");
            preferenceManager.setHowDoIHelpID(null);
        } else if (outcome.contains("dcProfileSecurity")) {
            preferenceManager.setContextHelpID("b_cap_profs_security.htm-A1003012478");
            preferenceManager.setHowDoIHelpID(null);
        } else if (outcome.contains("dcPostProcess")) {
            preferenceManager.setContextHelpID("b_cap_profs_pproc.htm-A1003843295");
            preferenceManager.setHowDoIHelpID(null);
        }
        else if (outcome.contains("dcEditSummary")) {
            preferenceManager.setContextHelpID("c_doccon_job_summary.htm-A1003143485");
            preferenceManager.setHowDoIHelpID(null);
        }
    }
}
