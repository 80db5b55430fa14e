/*
 * Backs a multi-step ADF wizard that edits one commit profile. It reads the profile, its workspace
 * and the existing profile names from page-flow scope. It lazily builds only the settings manager
 * that matches the profile's commit driver class name and keeps the other driver managers null.
 * Page callbacks switch the commit driver (through a confirmation popup once a driver is set),
 * switch export drivers and fill cached select lists from ADF iterator bindings. On finish,
 * validateProfile checks the name and the driver settings, then persistCommitprofile writes the
 * active manager's settings and export settings into the profile and runs the ADF operations that
 * save it and store or remove its credential.
 */
package oracle.dc.admin.view.commitprofile;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.nav.RichCommandNavigationItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.commitprofile.ContentServer.ContentServerCommitManager;
import oracle.dc.admin.view.commitprofile.IPM.IPMCommitManager;
import oracle.dc.admin.view.commitprofile.docs.DocsCommitManager;
import oracle.dc.admin.view.commitprofile.textcommit.TextCommitManager;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.i18n.adf.util.DisplayUtil;
import oracle.i18n.text.DisplayNames;
import oracle.jbo.Row;
import oracle.odc.commit.CommitDriver;
import oracle.odc.commit.TextFileCommitConfiguration;
import oracle.odc.commit.cs.ContentCommitConfiguration;
import oracle.odc.commit.docs.DocsCommitConfiguration;
import oracle.odc.commit.ipm.IPMCommitConfiguration;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.export.ExportDriver;
import oracle.odc.export.PDFSearchable;

/**
 * the backing bean object for whole CommitProfile wizard.
 */
public class CommitProfileManager implements Serializable
{
  //used to determine commit type
  private static final String DRIVER_CLASS_TEXT = 
    "oracle.odc.commit.TextFileCommitDriver";
  /**
   * These driver constants are fully qualified class names. They match the select-item values that
   * getDriverLists builds from getClass().getName(), so the dropdown value can be compared with
   * them directly.
   */
  private static final String DRIVER_CLASS_CS = 
    "oracle.odc.commit.cs.ContentCommitDriver";
  private static final String DRIVER_CLASS_IPM = 
    "oracle.odc.commit.ipm.IPMCommitDriver";
  private static final String DRIVER_CLASS_DOCS = 
    "oracle.odc.commit.docs.DocsCommitDriver";
  /**
   * Export driver class names, compared with the profile's document and attachment export driver
   * IDs; they match the values built in getExportLists.
   */
  private static final String EXPORT_CLASS_PDF_S = 
    "oracle.odc.export.PDFSearchable";
  private static final String EXPORT_CLASS_TIF = 
    "oracle.odc.export.TIFFMultiImage";

  /**
   * Base ID passed to AdminUtil.getPopupID; the resolved ID is cached in newPopupID the first time
   * a driver switch needs confirmation.
   */
  private static final String POPUP_ID_DRIVER_SWITCH = "pCommitDriverSwitch";

  private static final long serialVersionUID = 1L;
  /**
   * The profile being edited; it is replaced by the saved entity after a new profile is created,
   * and most getters dereference it without a null check, so initializer must have loaded it
   * first.
   */
  private CommitProfileEntity currCommitProfile;

  /**
   * At most one of the four driver managers is kept after a driver change or switch: the branch
   * for the chosen driver builds or refreshes its manager and nulls the other three.
   */
  private TextCommitManager txtManager;

  private ContentServerCommitManager contentServerManager;

  private IPMCommitManager ipmCommitManager;
  
  private DocsCommitManager docsCommitManager;
  /**
   * Select lists are built once on first access and then reused for the life of this bean; a
   * setter can replace them.
   */
  private List<SelectItem> driverLists;
  private DocExportManager exportManager;
  private DocExportManager attachExportManager;

  private List<SelectItem> exportLists;
  private CaptureWorkspaceEntity currWorkspace;
  private List<SelectItem> docTypes;
  private List<SelectItem> locales;
  private List<SelectItem> encodings;
  private List<SelectItem> scriptList;
  private List<String> commitProfileNames;
  /**
   * These flags are recomputed from the profile on every call to their is-getters; the stored
   * value is only the last answer.
   */
  private boolean isTextCommitDriver;
  private boolean isCSCommitDriver;
  private boolean isIPMCommitDriver;
  /**
   * Guards getCurrCommitDriverID so a stored credential is loaded into the active manager once per
   * initializer run.
   */
  private boolean credentialLoaded;
  /**
   * Name of the profile when the wizard opened, from page-flow scope; an unchanged name is not
   * treated as a duplicate of itself.
   */
  private String selectedProfileName;
  /**
   * Resolved client ID of the driver-switch confirmation popup, cached after the first lookup.
   */
  private String newPopupID;
  private String headerText;
  /**
   * Driver ID the page is working with; it can differ from the profile's own driver ID while a
   * switch waits for confirmation in the popup.
   */
  private String currCommitDriverID;
  private String selectedDisplayFormat;
  private String userName;
  /**
   * Credential copied from the active manager just before createPasswordCredential runs in
   * persistCommitprofile.
   */
  private char[] password;
  private AdminHelp adminHelp;
  private AdminUtil adminUtil = new AdminUtil();

  /**
   * Shared bean whose context and how-do-I help IDs this class updates; it must be injected before
   * initializer or any train navigation runs.
   */
  private PreferenceManager preferenceManager;
  private String scriptId;
  /**
   * Stays false while initializer builds the driver manager, so the lazy getters seed scriptId and
   * failureEmail from stored settings only during page init and later manager creation does not
   * overwrite edited values.
   */
  private boolean initialized; //used to record if page init is complete
  private String successEmail;
  private String failureEmail;


  public CommitProfileManager()
  {
    adminHelp = new AdminHelp();
  }

  /**
   * Runs the isFeatureSupported operation binding on every call and unboxes its Boolean result;
   * getExportLists calls it only for the searchable PDF export row.
   */
  public boolean isSearchablePDFSupported()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    DCBindingContainer bindingContainer =
      fc.getApplication().evaluateExpressionGet(fc,
                                                                    "#{bindings}",
                                                                    DCBindingContainer.class);
    OperationBinding operationBinding =
      bindingContainer.getOperationBinding("isFeatureSupported");

    operationBinding.execute();
    return (Boolean)operationBinding.getResult();
  }

  /**
   * Keeps currCommitDriverID in step with the new profile so the driver-switch logic compares
   * against the profile's stored driver.
   */
  public void setCurrCommitProfile(CommitProfileEntity currCommitProfile)
  {
    this.currCommitProfile = currCommitProfile;
    currCommitDriverID = currCommitProfile.getCommitDriverID();
  }

  public CommitProfileEntity getCurrCommitProfile()
  {
    return currCommitProfile;
  }

  /**
   * Same as initializer, but afterwards clears the how-do-I help ID that initializer sets, leaving
   * only the general context help.
   */
  public void summaryInitializer()
  {
    initializer();

    preferenceManager.setContextHelpID("c_comm_prof_general.htm-A1002938571");
    preferenceManager.setHowDoIHelpID(null);
  }

  /**
   * Pulls the wizard state from page-flow scope; currCommitProfile must be present there because
   * its driver ID is read right away.
   */
  public void initializer()
  {
    Map<String, Object> pageFlowScopeMap =
      AdfFacesContext.getCurrentInstance().getPageFlowScope();
    currWorkspace =
        (CaptureWorkspaceEntity)pageFlowScopeMap.get("currWorkspace");
    currCommitProfile =
        (CommitProfileEntity)pageFlowScopeMap.get("currCommitProfile");
    commitProfileNames =
        (List<String>)pageFlowScopeMap.get("commitprofilenames");
    selectedProfileName =
        (String)pageFlowScopeMap.get("SelectedProfileName");
    // Starting the page from the profile's stored driver means a later dropdown change will go
    // through the confirmation popup unless the profile had no driver.
    currCommitDriverID = currCommitProfile.getCommitDriverID();
    preferenceManager.setContextHelpID("c_comm_prof_general.htm-A1002938571");
    preferenceManager.setHowDoIHelpID("GUID-4B4D7B87-3D5B-4A4D-A50C-2F3C7428C9A7");
    credentialLoaded = false;
    //load only the manager for the current driver type
    if (currCommitDriverID != null)
    {
      // Calling the lazy getter creates the manager, loads its settings from the profile and seeds
      // scriptId and failureEmail while initialized is still false.
      if (currCommitDriverID.equals(DRIVER_CLASS_TEXT))
      {
        getTxtManager();
      }
      else if (currCommitDriverID.equals(DRIVER_CLASS_IPM))
      {
        getIpmCommitManager();
      }
      else if (currCommitDriverID.equals(DRIVER_CLASS_CS))
      {
        getContentServerManager();
      }
      else if (currCommitDriverID.equals(DRIVER_CLASS_DOCS))
      {
        getDocsCommitManager();
      }
    }
    // A profile without a name is new, so the header shows the localized new-profile text instead
    // of a name.
    if (currCommitProfile.getProfileName() == null)
    {
      headerText =
          adminUtil.getMsgBundle().getString("MSG_CP_NEWPROFILE");
    }
    else
    {
      headerText = currCommitProfile.getProfileName();
    }
    // Set last so that the manager getters above still copy script and email values from the
    // stored settings.
    initialized= true;
  }

  /**
   * Restores the help ID used for the commit tab when the wizard is left.
   */
  public void finalizer()
  {
    preferenceManager.setContextHelpID("a_commit_tab.htm-A1003049593");
    preferenceManager.setHowDoIHelpID(null);

  }

  /**
   * Dropdown listener for the commit driver. For a profile that already has a driver it only shows
   * the confirmation popup, and the actual switch happens in handleCommitDriverSwitch; for a
   * profile without a driver it applies the new driver at once.
   */
  public void commitDriverChanged(ValueChangeEvent valueChangeEvent)
  {
    // A null selection drops every driver manager and leaves the profile untouched.
    if (valueChangeEvent.getNewValue() == null)
    { //paranoid, should not get here
      txtManager = null;
      contentServerManager = null;
      ipmCommitManager = null;
      docsCommitManager = null;
      return;
    }
    //if this is the commit driver switch scene, then we need a popup box asking
    //user to confirm
    if (currCommitDriverID != null)
    {
      // The popup ID is resolved once and cached in newPopupID for later switches.
      if (newPopupID == null)
      {
        newPopupID = AdminUtil.getPopupID(POPUP_ID_DRIVER_SWITCH);
      }
      AdminUtil.showPopUp(newPopupID);
    }
    else
    {
      // No driver was set yet, so there is nothing to confirm: the profile takes the new driver ID
      // and the matching manager is built from the profile's current config data and workspace
      // index definitions.
      currCommitProfile.setCommitDriverID(valueChangeEvent.getNewValue().toString());
      if (valueChangeEvent.getNewValue().toString().equals(DRIVER_CLASS_TEXT))
      {
        if (txtManager == null)
        {
          txtManager = new TextCommitManager();
        }
        txtManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        txtManager.setSettingData(currCommitProfile.getConfigData());
        contentServerManager = null;
        ipmCommitManager = null;
        docsCommitManager = null;
      }
      else if (valueChangeEvent.getNewValue().toString().equals(DRIVER_CLASS_CS))
      {
        if (contentServerManager == null)
        {
          contentServerManager = new ContentServerCommitManager();
        }
        contentServerManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        contentServerManager.setSettingData(currCommitProfile.getConfigData());

        txtManager = null;
        ipmCommitManager = null;
        docsCommitManager = null;
      }
      else if (valueChangeEvent.getNewValue().toString().equals(DRIVER_CLASS_IPM))
      {
        if (ipmCommitManager == null)
        {
          ipmCommitManager = new IPMCommitManager();
        }
        ipmCommitManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        ipmCommitManager.setSettingData(currCommitProfile.getConfigData());
        // TIFF output for the imaging driver follows the document export driver; with no export
        // driver it is off.
        if (currCommitProfile.getExportDriverID() != null)
        {
          ipmCommitManager.setTifOutput(currCommitProfile.getExportDriverID().equals(EXPORT_CLASS_TIF));
        }
        else
        {
          ipmCommitManager.setTifOutput(false);
        }
        txtManager = null;
        contentServerManager = null;
        docsCommitManager = null;

      }
      else if (valueChangeEvent.getNewValue().toString().equals(DRIVER_CLASS_DOCS))
      {
        {
          if (docsCommitManager == null)
          {
            docsCommitManager = new DocsCommitManager();
          }
          docsCommitManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
          docsCommitManager.setSettingData(currCommitProfile.getConfigData());
          txtManager = null;
          contentServerManager = null;
          ipmCommitManager = null;

        }
      }
      else
      {
        // An unrecognised driver value leaves no manager at all, so later driver-specific steps
        // find nothing to read.
        txtManager = null;
        contentServerManager = null;
        ipmCommitManager = null;
        docsCommitManager = null;

      }
    }
  }

  /**
   * Listener for the document export driver dropdown; it keeps the attachment export driver and
   * the imaging TIFF flag consistent with the new choice.
   */
  public void exportDriverChanged(ValueChangeEvent valueChangeEvent)
  {
    if (valueChangeEvent.getNewValue() == null)
    { //paranoid, should not get here
      return;
    }
    // The attachment export driver defaults to the first document export driver chosen; once it
    // has a value, later changes here leave it alone.
    if (currCommitProfile.getAttachExportDriverID() == null)
    {
      currCommitProfile.setAttachExportDriverID(valueChangeEvent.getNewValue().toString());
    }
    
    // Only matters when the imaging driver is active, since only that manager tracks TIFF output;
    // for example choosing the TIFF multi-image driver sets it true and any other driver sets it
    // false.
    if (ipmCommitManager != null)
    {
      if (valueChangeEvent.getNewValue().toString().equals(EXPORT_CLASS_TIF))
      {
        ipmCommitManager.setTifOutput(true);
      }
      else
      {
        ipmCommitManager.setTifOutput(false);
      }
    }
  }

  public void setTxtManager(TextCommitManager txtManager)
  {
    this.txtManager = txtManager;
  }

  /**
   * Lazily creates the text driver manager, loading index definitions and stored settings only
   * when a profile is present; a manager created before a profile exists starts empty.
   */
  public TextCommitManager getTxtManager()
  {
    if (txtManager == null)
    {
      txtManager = new TextCommitManager();
      if (currCommitProfile != null)
      {
        txtManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        txtManager.setSettingData(currCommitProfile.getConfigData());
        // Seeds the wizard's shared script and failure-email fields from stored settings only
        // before page init completes, so values edited on the page are not overwritten.
        if (txtManager.getCurrSetting() != null && !initialized)
        {
          setScriptId(txtManager.getCurrSetting().getScriptId());
          setFailureEmail(txtManager.getCurrSetting().getFailureEmail());
        }
      }
    }
    return txtManager;
  }


  /**
   * Finish action of the wizard. It validates, writes the active manager's settings plus script
   * and email into the profile, stores or clears the export settings, saves the profile through
   * bindings and then handles the credential. It returns an empty outcome when validation fails,
   * null when export settings cannot be read, and "finish" after saving.
   */
  public String persistCommitprofile()
  {
    // All validation errors are already queued as faces messages, so the page can show them
    // together.
    if (!validateProfile())
    {
      return "";
    }
    // The saved name is trimmed, which matches the trimmed comparison used for duplicate checks.
    currCommitProfile.setProfileName(currCommitProfile.getProfileName().trim());
    try
    {
      // The script and failure email are edited on shared fields of this bean, so they are pushed
      // into the active driver setting before that setting is turned into the profile's config
      // data.
      if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_TEXT))
      {
        txtManager.getCurrSetting().setScriptId(getScriptId());
        txtManager.getCurrSetting().setFailureEmail(getFailureEmail());      
        currCommitProfile.setConfigData(txtManager.getSettingData());
      }
      else if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_CS))
      {
        contentServerManager.getCurrSetting().setScriptId(getScriptId());
        contentServerManager.getCurrSetting().setFailureEmail(getFailureEmail());
        currCommitProfile.setConfigData(contentServerManager.getSettingData());
      }
      else if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_IPM))
      {
        ipmCommitManager.getCurrSetting().setScriptId(getScriptId());
        ipmCommitManager.getCurrSetting().setFailureEmail(getFailureEmail());
        currCommitProfile.setConfigData(ipmCommitManager.getSettingData());
      }
      else if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_DOCS))
      {
        docsCommitManager.getCurrSetting().setScriptId(getScriptId());
        docsCommitManager.getCurrSetting().setFailureEmail(getFailureEmail());
        currCommitProfile.setConfigData(docsCommitManager.getSettingData());
      }
    }
    catch (IOException ex)
    {
      // The message detail appends the exception's cause to the localized failure text.
      FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                          adminUtil.getMsgBundle().getString("MSG_CP_FAILEDTOPERSIST"), 
                                          adminUtil.getMsgBundle().getString("MSG_CP_FAILEDTOPERSIST") + 
                                          " " + ex.getCause());
      FacesContext.getCurrentInstance().addMessage(null, err);
    }
    // Document export settings are kept only when the output page created exportManager and the
    // document export driver is the searchable PDF one; in every other case the stored export data
    // is cleared.
    if (exportManager != null && currCommitProfile.getExportDriverID().equals(EXPORT_CLASS_PDF_S))
    {
      try
      {
        currCommitProfile.setDocExportData(exportManager.getSettingData());
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_FAILEDTOPERSIST"), 
                                            adminUtil.getMsgBundle().getString("MSG_CP_FAILEDTOPERSIST") + 
                                            " " + ex.getCause());
        FacesContext.getCurrentInstance().addMessage(null, err);
        return null;
      }
    }
    else
    {
      // Clearing here means a profile that moves off searchable PDF output does not keep stale PDF
      // settings.
      currCommitProfile.setDocExportData(null);
    }
    // Attachment export settings follow the same rule, keyed on the attachment export driver.
    if (EXPORT_CLASS_PDF_S.equals(currCommitProfile.getAttachExportDriverID()))
    {
      // getAttachExportManager is used so that a manager never opened on its page is still built,
      // possibly from the document export settings.
      attachExportManager = getAttachExportManager();
      try
      {
        currCommitProfile.setAttachExportData(attachExportManager.getSettingData());
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_FAILEDTOPERSIST"), 
                                            adminUtil.getMsgBundle().getString("MSG_CP_FAILEDTOPERSIST") +" " +ex.getCause()); 
        FacesContext.getCurrentInstance().addMessage(null, err);
        return null;
      }
    }
    else
    {
      currCommitProfile.setAttachExportData(null);
    }
    FacesContext fc = FacesContext.getCurrentInstance();
    // The same binding container serves the credential delete, the profile save and the credential
    // create below.
    DCBindingContainer bindingContainer =
      fc.getApplication().evaluateExpressionGet(fc,
                                                                    "#{bindings}",
                                                                    DCBindingContainer.class);
    //existing text driver profile, remove its stored credential
    if (currCommitProfile.getProfileID() != null &&
        currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_TEXT))
    {
      // An existing profile saved with the text driver has any stored credential removed before
      // the update, since the text driver gets no credential stored here.
      OperationBinding deleteCredentialBinding =
        bindingContainer.getOperationBinding("deleteCredentialMap");
      deleteCredentialBinding.execute();
    }
    // now persist the commit profile object
    if (currCommitProfile.getProfileID() != null)
    {
      // A profile with an ID already exists, so the update operation is used.
      OperationBinding execBinding =
        bindingContainer.getOperationBinding("updateCommitProfile");
      execBinding.execute();
    }
    else
    {
      // For a new profile the save runs by querying createCommitProfileIter; its first row holds
      // the returned entity, which replaces currCommitProfile so the credential step sees the
      // profile ID.
      DCIteratorBinding profilesIter =
        bindingContainer.findIteratorBinding("createCommitProfileIter");
      profilesIter.executeQuery();
      Row[] datRows = profilesIter.getAllRowsInRange();
      if (datRows != null && datRows.length > 0)
      {
        // If the query returns no rows, currCommitProfile keeps the unsaved object without an ID,
        // and the credential step below is skipped.
        DCDataRow row = (DCDataRow)datRows[0];
        currCommitProfile = (CommitProfileEntity)row.getDataProvider();
      }
    }

    //non-text driver profile with an id, store its credential
    if (currCommitProfile.getProfileID() != null &&
        !currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_TEXT))
    {
      // Non-text drivers keep a user name and password; the active manager's values are copied
      // into this bean's fields before the operation executes, so that order has to stay.
      OperationBinding createCredentialBinding =
        bindingContainer.getOperationBinding("createPasswordCredential");
      // now call the operation to persist
      if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_IPM))
      {
        // The imaging manager exposes a user ID and a char-array password, while the content
        // server and docs managers expose a user name and password chars.
        userName = ipmCommitManager.getUserID();
        password = ipmCommitManager.getPassword();
      }
      else if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_CS))
      {
        userName = contentServerManager.getUserName();
        password = contentServerManager.getPasswordChars();
      }
      else if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_DOCS))
        {
          userName = docsCommitManager.getUserName();
          password = docsCommitManager.getPasswordChars();
        }
         
      // Runs whatever the bindings define for createPasswordCredential after userName and password
      // were filled above.
      createCredentialBinding.execute();
    }
    return "finish";
  }

  /**
   * Checks the whole profile without stopping at the first problem: each failed rule adds a
   * page-level error message and clears the flag, so the user sees every error in one pass.
   */
  private boolean validateProfile()
  {
    boolean valid = true;
    FacesContext fc = FacesContext.getCurrentInstance();
    // The duplicate-name test is shared with the field validator but also catches names that were
    // never re-validated on the page.
    if (!validateProfileName())
    {

      FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                          adminUtil.getMsgBundle().getString("MSG_CP_DUP_COMMIT_PROFILE_TITLE"), 
                                          adminUtil.getMsgBundle().getString("MSG_CP_DUP_COMMIT_PROFILE")); 
      fc.addMessage(null, err);
      valid = false;
    }
    // Only the active driver's settings are checked, and the driver's manager must exist because
    // its current setting is read without a null check.
    if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_TEXT))
    {
      TextFileCommitConfiguration config = txtManager.getCurrSetting();
      if (config.getDocFolder() == null || config.getDocFolder().isEmpty())
      {
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                                            adminUtil.getMsgBundle().getString("MSG_DRIVER_CONFIG_INCOMPLETE")); 
        fc.addMessage(null, err);
        valid = false;
      }
      // A sub-folder option of 3 needs at least one sub-folder index; choosing it with an empty
      // index list is rejected.
      if (config.isUseDocSubFolder() && config.getDocSubFolderOption() == 3 &&
          config.getSubFolderIndexes().size() == 0)
      {
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                                            adminUtil.getMsgBundle().getString("MSG_DRIVE_CONFIG_MISSINGMETADATA")); 
        fc.addMessage(null, err);
        valid = false;
      }

    }
    else if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_CS))
    {
      ContentCommitConfiguration config = contentServerManager.getCurrSetting();
      // Content server settings need both a server URL and a user name; an empty string counts as
      // missing.
      if ((config.getServerURL() == null || config.getServerURL().isEmpty()) ||
          (contentServerManager.getUserName() == null || contentServerManager.getUserName().isEmpty()))
      {
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                                            adminUtil.getMsgBundle().getString("MSG_DRIVER_CONFIG_INCOMPLETE")); 
        fc.addMessage(null, err);
        valid = false;
      }
    }
    else if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_IPM))
    {
      IPMCommitConfiguration config = ipmCommitManager.getCurrSetting();
      if ((config.getUrl() == null || config.getUrl().isEmpty()) ||
          (ipmCommitManager.getUserID() == null || ipmCommitManager.getUserID().isEmpty()))
      {
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                                            adminUtil.getMsgBundle().getString("MSG_DRIVER_CONFIG_INCOMPLETE")); 
        fc.addMessage(null, err);
        valid = false;
      }
      // The imaging driver also needs an application selected, shown by a non-null selected name
      // ID.
      if (ipmCommitManager.getSelectedNameId() == null)
      {
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                                            adminUtil.getMsgBundle().getString("MSG_IPM_APP_NOT_SELECTED")); 
        fc.addMessage(null, err);
        valid = false;
      }
    }
    else if(currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_DOCS)){
      DocsCommitConfiguration config=docsCommitManager.getCurrSetting();
      if((config.getServerURL() == null || config.getServerURL().isEmpty()) ||
      (docsCommitManager.getUserName() == null || docsCommitManager.getUserName().isEmpty())){
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                                            adminUtil.getMsgBundle().getString("MSG_DRIVER_CONFIG_INCOMPLETE")); 
        fc.addMessage(null, err);
        valid = false;
        }
      // Docs settings need a non-empty parent folder ID, and the manager's own folder check must
      // also pass.
      if(config.getParentFolderID() == null || config.getParentFolderID().isEmpty() ){
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                                            adminUtil.getMsgBundle().getString("MSG_DOCS_PARENTMISSING")); 
        fc.addMessage(null, err);
        valid = false; 
      }
      // The folder test is delegated to the docs manager's isFolderInvalid flag.
      if(docsCommitManager.isFolderInvalid()){
        FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                            adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                                            adminUtil.getMsgBundle().getString("MSG_DOCS_PARENTINVALID")); 
        fc.addMessage(null, err);
        valid = false;
      }
    }
    // A searchable PDF language is required when the export manager has been created and the
    // document export driver is the searchable PDF one.
    if (exportManager != null && isDocPDFs() &&
        (exportManager.getSearchablePDFSetting().getLanguage() == null ||
         exportManager.getSearchablePDFSetting().getLanguage().isEmpty()))
    {
      FacesMessage err =
        new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                         adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                         adminUtil.getMsgBundle().getString("MSG_EXPORT_DRIVER_CONFIG_INCOMPLETE")); 
      fc.addMessage(null, err);
      valid = false;
    }
    if (attachExportManager != null && isAttachmentPDFs() &&
        (attachExportManager.getSearchablePDFSetting().getLanguage() == null ||
         attachExportManager.getSearchablePDFSetting().getLanguage().isEmpty()))
    {

      FacesMessage err =
        new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                         adminUtil.getMsgBundle().getString("MSG_CP_SETTINGERROR"), 
                         adminUtil.getMsgBundle().getString("MSG_EXPORT_DRIVER_CONFIG_INCOMPLETE")); 
      fc.addMessage(null, err);
      valid = false;
    }
    return valid;
  }


  /**
   * True when the profile name is unchanged or does not match any existing name. For example, with
   * existing names Invoices and Orders, a name of " orders " is trimmed to "orders", matches
   * "Orders" ignoring case, and returns false.
   */
  private boolean validateProfileName()
  {
    // The unchanged-name test compares exactly, without trimming or ignoring case, against the
    // name the wizard opened with.
    if (selectedProfileName != null && 
        selectedProfileName.equals(currCommitProfile.getProfileName()))
    {
      return true; //no change to the name
    }
    // Requires commitProfileNames from page-flow scope; the scan returns on the first
    // case-insensitive match.
    int total = commitProfileNames.size();
    for (int i = 0; i < total; i++)
    {
      String sName = commitProfileNames.get(i);
      if (currCommitProfile.getProfileName().trim().equalsIgnoreCase(sName))
      {
        return false;
      }
    }
    return true;
  }

  public void setDriverLists(List<SelectItem> driverLists)
  {
    this.driverLists = driverLists;
  }

  /**
   * Builds the commit driver choices once from rows already in range of loadAllCommitDriversIter,
   * without re-running the query.
   */
  public List<SelectItem> getDriverLists()
  {
    if (driverLists == null)
    {
      driverLists = new ArrayList<SelectItem>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
        fc.getApplication().evaluateExpressionGet(fc,
                                                                      "#{bindings}",
                                                                      DCBindingContainer.class);
      DCIteratorBinding driverIter =
        bindingContainer.findIteratorBinding("loadAllCommitDriversIter");
      Row[] datRows = driverIter.getAllRowsInRange();
      int size = datRows.length;
      for (int i = 0; i < size; i++)
      {
        Row row = datRows[i];
        DCDataRow dataRow = (DCDataRow)row;
        CommitDriver rd = (CommitDriver)dataRow.getDataProvider();
        // The item value is the driver's class name, which is what currCommitDriverID and the
        // DRIVER_CLASS constants compare against; the label is the driver's display name.
        driverLists.add(new SelectItem(rd.getClass().getName(), 
                                       rd.getDriverInformation().getDriverName()));
      }
    }
    return driverLists;
  }

  public void setExportLists(List<SelectItem> exportLists)
  {
    this.exportLists = exportLists;
  }

  /**
   * Builds the export driver choices once, leaving out the searchable PDF driver when the feature
   * check reports it unsupported.
   */
  public List<SelectItem> getExportLists()
  {
    if (exportLists == null)
    {
      exportLists = new ArrayList<SelectItem>();
      FacesContext fc = FacesContext.getCurrentInstance();
      DCBindingContainer bindingContainer =
        fc.getApplication().evaluateExpressionGet(fc,
                                                                      "#{bindings}",
                                                                      DCBindingContainer.class);
      DCIteratorBinding exportIter =
        bindingContainer.findIteratorBinding("loadAllExportDriversIter");
      Row[] datRows = exportIter.getAllRowsInRange();
      int size = datRows.length;
      for (int i = 0; i < size; i++)
      {
        Row row = datRows[i];
        DCDataRow dataRow = (DCDataRow)row;
        ExportDriver ed = (ExportDriver)dataRow.getDataProvider();
        // The searchable PDF driver is recognised by comparing class names, so the feature check
        // runs only for that one row.
        if (PDFSearchable.class.getName().equals(ed.getClass().getName()))
        {
          /* only add Searchable PDF driver if feature is supported */
          if (isSearchablePDFSupported())
          {
            exportLists.add(new SelectItem(ed.getClass().getName(),
                                           ed.getDriverInformation().getDriverName()));
        }
        }
        else
        {
          exportLists.add(new SelectItem(ed.getClass().getName(),
                                         ed.getDriverInformation().getDriverName()));
        }

      }
    }
    return exportLists;
  }

  /**
   * Page validator for the profile name field, with the same rules as validateProfileName. It
   * marks the input invalid and adds a message to that component instead of throwing.
   */
  public void ValidateProfileName(FacesContext facesContext, 
                                  UIComponent uIComponent, Object object)
  {
    // An unchanged name passes without scanning, so editing a profile and keeping its name is
    // allowed.
    if (selectedProfileName != null &&
        selectedProfileName.equals(object.toString()))
    {
      return; //no change to the name
    }
    int total = commitProfileNames.size();
    for (int i = 0; i < total; i++)
    {
      String sName = commitProfileNames.get(i);
      if (object.toString().trim().equalsIgnoreCase(sName))
      {
        FacesMessage message =
          new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                           adminUtil.getMsgBundle().getString("MSG_CP_DUP_COMMIT_PROFILE_TITLE"), 
                           adminUtil.getMsgBundle().getString("MSG_CP_DUP_COMMIT_PROFILE"));
        // The message goes to this input's client ID, so it shows beside the field; it is added
        // once for each matching existing name.
        facesContext.addMessage(uIComponent.getClientId(facesContext), message);
        ((RichInputText)uIComponent).setValid(false);
      }
    }
  }

  public void setAttachExportManager(DocExportManager exportManager)
  {
    this.attachExportManager = exportManager;
  }

  /**
   * Lazily creates the attachment export manager. When the profile has no attachment export data
   * yet and the document export uses searchable PDF, it starts from a copy of the document export
   * settings; otherwise it loads the stored attachment data.
   */
  public DocExportManager getAttachExportManager()
  {
    if (attachExportManager == null)
    {
      attachExportManager = new DocExportManager();
      if (currCommitProfile != null)
      {
        try
        {
          // Example: a new profile whose document output is searchable PDF and whose output page
          // already built exportManager gets those PDF settings as the attachment defaults.
          if (currCommitProfile.getAttachExportData() == null &&
              exportManager != null &&
              currCommitProfile.getExportDriverID().equals(EXPORT_CLASS_PDF_S))
          {
            attachExportManager.setCurrSetting(exportManager.getSettingData());
          }
          else
          {
            attachExportManager.setCurrSetting(currCommitProfile.getAttachExportData());
          }
        }
        catch (Exception ex)
        {
          // A failure while loading settings is only printed, and the manager stays with whatever
          // settings it already had.
          ex.printStackTrace();
        }

      }
    }
    return attachExportManager;
  }

  public void setExportManager(DocExportManager exportManager)
  {
    this.exportManager = exportManager;
  }

  /**
   * Lazily creates the document export manager from the profile's stored export data; load errors
   * are only printed.
   */
  public DocExportManager getExportManager()
  {
    if (exportManager == null)
    {
      exportManager = new DocExportManager();
      if (currCommitProfile != null)
      {
        try
        {

          exportManager.setCurrSetting(currCommitProfile.getDocExportData());
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
    return exportManager;
  }


  /**
   * True only when the document export driver is the searchable PDF driver; a missing profile or
   * driver gives false.
   */
  public boolean isDocPDFs()
  {
    if (currCommitProfile == null || currCommitProfile.getExportDriverID() == null)
    {
      return false;
    }
    if (currCommitProfile.getExportDriverID().equals(EXPORT_CLASS_PDF_S))
    {
      return true;
    }
    return false;
  }

  public boolean isAttachmentPDFs()
  {
    if (currCommitProfile == null || currCommitProfile.getAttachExportDriverID() == null)
    {
      return false;
    }
    if (currCommitProfile.getAttachExportDriverID().equals(EXPORT_CLASS_PDF_S))
      
    {
      return true;
    }
    return false;
  }

  public void setContentServerManager(ContentServerCommitManager ContentServerManager)
  {
    this.contentServerManager = ContentServerManager;
  }

  /**
   * Lazily creates the content server manager, following the same seeding rule as getTxtManager.
   */
  public ContentServerCommitManager getContentServerManager()
  {
    if (contentServerManager == null)
    {
      contentServerManager = new ContentServerCommitManager();
      if (currCommitProfile != null)
      {
        contentServerManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        contentServerManager.setSettingData(currCommitProfile.getConfigData());
        if (contentServerManager.getCurrSetting() != null && !initialized)
        {
          setScriptId(contentServerManager.getCurrSetting().getScriptId());
          setFailureEmail(contentServerManager.getCurrSetting().getFailureEmail());
        }
      }
    }
    return contentServerManager;
  }

  public void setCurrWorkspace(CaptureWorkspaceEntity currWorkspace)
  {
    this.currWorkspace = currWorkspace;
  }

  public CaptureWorkspaceEntity getCurrWorkspace()
  {
    return currWorkspace;
  }

  /**
   * Looks up the dropdown component through the backing-bean-scope expression so it can be
   * re-rendered when a switch is cancelled.
   */
  public RichSelectOneChoice getCommitDriverDropdown()
  {
    return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.commitGeneralBackingBean.commitDriverDropdown}");
  }

  /**
   * Close handler for the driver-switch confirmation popup. On yes it applies currCommitDriverID
   * to the profile; on any other outcome it restores the profile's driver and refreshes the
   * dropdown.
   */
  public void handleCommitDriverSwitch(DialogEvent dialogEvent)
  {
    if (dialogEvent.getOutcome().equals(DialogEvent.Outcome.yes))
    {
      // Stored settings belong to the old driver, so the config data is emptied first and the new
      // manager loads from an empty array.
      currCommitProfile.setConfigData(new byte[0]);
      currCommitProfile.setCommitDriverID(currCommitDriverID);
      if (currCommitDriverID.equals(DRIVER_CLASS_TEXT))
      {
        if (txtManager == null)
        {
          txtManager = new TextCommitManager();
        }
        txtManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        txtManager.setSettingData(currCommitProfile.getConfigData());
        contentServerManager = null;
        ipmCommitManager = null;
        docsCommitManager = null;
      }
      else if (currCommitDriverID.equals(DRIVER_CLASS_CS))
      {
        if (contentServerManager == null)
        {
          contentServerManager = new ContentServerCommitManager();
        }
        contentServerManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        contentServerManager.setSettingData(currCommitProfile.getConfigData());

        txtManager = null;
        ipmCommitManager = null;
        docsCommitManager = null;
      }
      else if (currCommitDriverID.equals(DRIVER_CLASS_IPM))
      {
        if (ipmCommitManager == null)
        {
          ipmCommitManager = new IPMCommitManager();
        }
        ipmCommitManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        ipmCommitManager.setSettingData(currCommitProfile.getConfigData());
        if (currCommitProfile.getExportDriverID() != null)
        {
          ipmCommitManager.setTifOutput(currCommitProfile.getExportDriverID().equals(EXPORT_CLASS_TIF));
        }
        else
        {
          ipmCommitManager.setTifOutput(false);
        }
        txtManager = null;
        contentServerManager = null;
        docsCommitManager = null;

      }
      else if (currCommitDriverID.equals(DRIVER_CLASS_DOCS))
      {
        {
          if (docsCommitManager == null)
          {
            docsCommitManager = new DocsCommitManager();
          }
          docsCommitManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
          docsCommitManager.setSettingData(currCommitProfile.getConfigData());
          txtManager = null;
          contentServerManager = null;
          ipmCommitManager = null;

        }
      }
      else
      { //should not come here
        txtManager = null;
        contentServerManager = null;
        ipmCommitManager = null;
        docsCommitManager = null;
      }
    }
    else
    {
      // Cancelling puts the page value back to the profile's driver, and the partial refresh makes
      // the dropdown show it again.
      currCommitDriverID = currCommitProfile.getCommitDriverID();
      AdfFacesContext.getCurrentInstance().addPartialTarget(getCommitDriverDropdown());
    }
  }

  public void setCurrCommitDriverID(String currCommitDriverID)
  {
    this.currCommitDriverID = currCommitDriverID;
  }

  /**
   * Also serves as the point where an existing profile's credential is loaded into the active
   * manager, once, on the first call after initializer. New profiles (no ID) and the text driver
   * never trigger a load.
   */
  public String getCurrCommitDriverID()
  {
    if (currCommitDriverID != null && currCommitProfile.getProfileID() != null &&
        !credentialLoaded)
    { //only do this once
      // The flag is set only when a manager actually loaded, so a call made before the manager
      // exists leaves the load for a later call.
      if (currCommitDriverID.equals(DRIVER_CLASS_IPM) &&
          ipmCommitManager != null)
      {
        ipmCommitManager.loadCredential();
        credentialLoaded = true;
      }
      else if (currCommitDriverID.equals(DRIVER_CLASS_CS) &&
               contentServerManager != null)
      {
        contentServerManager.loadCredential();
        credentialLoaded = true;
      }
     else if (currCommitDriverID.equals(DRIVER_CLASS_DOCS) &&
               docsCommitManager != null)
      {
        docsCommitManager.loadCredential();
        credentialLoaded = true;
     }
    }
    return currCommitDriverID;
  }

  public void setHeaderText(String headerText)
  {
    this.headerText = headerText;
  }

  public String getHeaderText()
  {
    return headerText ;
  }

  public void setIpmCommitManager(IPMCommitManager ipmCommitManager)
  {
    this.ipmCommitManager = ipmCommitManager;
  }

  /**
   * Lazily creates the imaging manager with the same seeding rule, and also sets TIFF output from
   * the profile's document export driver.
   */
  public IPMCommitManager getIpmCommitManager()
  {
    if (ipmCommitManager == null)
    {
      ipmCommitManager = new IPMCommitManager();
      if (currCommitProfile != null)
      {
        ipmCommitManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        ipmCommitManager.setSettingData(currCommitProfile.getConfigData());
        if (ipmCommitManager.getCurrSetting() != null && !initialized)
        {
          setScriptId(ipmCommitManager.getCurrSetting().getScriptId());
          setFailureEmail(ipmCommitManager.getCurrSetting().getFailureEmail());
        }
        // Example: an export driver of the TIFF multi-image class turns TIFF output on; any other
        // driver or none turns it off.
        if (currCommitProfile.getExportDriverID() != null)
        {
          ipmCommitManager.setTifOutput(currCommitProfile.getExportDriverID().equals(EXPORT_CLASS_TIF));
        }
        else
        {
          ipmCommitManager.setTifOutput(false);
        }
      }
    }
    return ipmCommitManager;
  }

  
  public void setDocTypes(List<SelectItem> docTypes)
  {
    this.docTypes = docTypes;
  }

  public List<SelectItem> getDocTypes()
  {
    if (docTypes == null)
    {
      initDocTypes();
    }
    return docTypes;
  }

  /**
   * Rebuilds the document type list from loadDocumentTypesIter, labelling each item with the type
   * name while the entity itself is the item value.
   */
  private void initDocTypes()
  {
    docTypes = new ArrayList<SelectItem>();
    FacesContext fc = FacesContext.getCurrentInstance();
    DCBindingContainer bindingContainer =
      fc.getApplication().evaluateExpressionGet(fc,
                                                                    "#{bindings}",
                                                                    DCBindingContainer.class);
    DCIteratorBinding listIter =
      bindingContainer.findIteratorBinding("loadDocumentTypesIter");
    // A range size of -1 fetches all rows, so getAllRowsInRange and getRowAtRangeIndex cover every
    // document type.
    listIter.setRangeSize(-1);
    listIter.executeQuery();
    if (listIter.getAllRowsInRange() != null)
    {
      int size = listIter.getAllRowsInRange().length;
      for (int i = 0; i < size; i++)
      {
        DCDataRow datRow = (DCDataRow)listIter.getRowAtRangeIndex(i);
        DocumentTypeEntity dte =
          (DocumentTypeEntity)datRow.getDataProvider();
        if (!dte.getDocTypeID().equals("0")) //skip the document type with id "0"
        { docTypes.add(new SelectItem(dte, dte.getDocTypeName()));
        }
      }
    }
  }
  
  /**
   * Reports whether the profile's stored driver, not the page's pending currCommitDriverID, is the
   * text driver.
   */
  public boolean isIsTextCommitDriver()
  {
    if (currCommitProfile.getCommitDriverID() == null)
    {
       return false;
    }
    if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_TEXT))
      {
        isTextCommitDriver = true;
      }
      else
      {
        isTextCommitDriver = false;
      }
    return isTextCommitDriver;
  }

  public boolean isIsCSCommitDriver()
  {
    if (currCommitProfile.getCommitDriverID() == null)
      {
         return false;
      }
    if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_CS))
      {
        isCSCommitDriver = true;
      }
      else
      {
        isCSCommitDriver = false;
      }
    return isCSCommitDriver;
  }

  public boolean isIsIPMCommitDriver()
  {
    if (currCommitProfile.getCommitDriverID() == null)
      {
         return false;
      }
    if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_IPM))
      {
        isIPMCommitDriver = true;
      }
      else
      {
        isIPMCommitDriver = false;
      }
    return isIPMCommitDriver;
  }
  /**
   * Reports whether the profile's stored driver is the docs driver; unlike the others it stores no
   * flag.
   */
  public boolean isIsDocsCommitDriver(){
    if(currCommitProfile.getCommitDriverID()==null){
      return false;
      }
    if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_DOCS))
      return true;
      else
        return false;
  }

  public void showHelpCommitProfileGen(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_comm_prof_general.htm-A1002938571");
  }

  public void setAdminHelp(AdminHelp adminHelp)
  {
    this.adminHelp = adminHelp;
  }

  public AdminHelp getAdminHelp()
  {
    return adminHelp;
  }
  //Format is enabled only for
  //File Commit and Docs Commit
  public boolean isEnableDefaultDateFormat()
  {
    if(currCommitProfile.getCommitDriverID()==null)
      {
          return false;
      }
    if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_TEXT)||currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_DOCS) )
      { 
          return true;
      }
    else
      {
          return false;
      }
      
  }

  
  public void showHelpCommitProfileText(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_com_driver_text.htm-A1002938698");
  }

  public void showHelpCommitProfileCS(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_com_driver_content.htm-A1003186701");
  }

  public void showHelpCommitProfileIPM(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_com_driver_imaging.htm-A1003186713");
  }

  public void showHelpCommitProfileDocs(ActionEvent actionEvent){
    adminHelp.showHelp("c_com_driver_docs.htm-A1012072541");
  }

  public void showHelpCommitProfileDocOutput(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_comm_prof_output.htm-A1002938844");
  }

  public void showHelpCommitProfileAttachOutput(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_com_pro_atoutput.htm-A1012110078");
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setPassword(char[] password)
  {
    this.password = password;
  }

  public char[] getPassword()
  {
    return password;
  }

  /**
   * Applies the chosen date format to the profile only when the dialog ends with ok.
   */
  public void selectDisplayFormat(DialogEvent dialogEvent)
  {
    if (dialogEvent.getOutcome() == DialogEvent.Outcome.ok)
    {
      currCommitProfile.setDefaultDateFormat(selectedDisplayFormat);
    }
    // The pending choice is cleared after any outcome, so the next dialog opens without a
    // preselected value.
    selectedDisplayFormat = null;
  }

  public void setSelectedDisplayFormat(String selectedDisplayFormat)
  {
    this.selectedDisplayFormat = selectedDisplayFormat;
  }

  public String getSelectedDisplayFormat()
  {
    return selectedDisplayFormat;
  }


  /**
   * Builds the locale choices once from DisplayUtil's common locales, with Locale objects as
   * values and labels in the session locale; the order follows the map's iteration.
   */
  public List<SelectItem> getLocales()
  {
    if (locales == null)
    {
      PreferenceManager pm = PreferenceManager.getSessionBean();
      Locale inLocale = pm.getLocale();
      DisplayUtil displayUtil = new DisplayUtil(inLocale);

      locales = new ArrayList<SelectItem>();


     //  Now, here we will put some of the very common languages which can be
      //  used to pick the default locale for the session.
      Map<Locale, String> localeMaps = displayUtil.getCommonLocales();
      Iterator<Map.Entry<Locale, String>> it =
        localeMaps.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<Locale, String> currLocaleEntry = it.next();
        //  this should be a string name to display
        SelectItem localeItem =
          new SelectItem(currLocaleEntry.getKey(), currLocaleEntry.getValue());
        locales.add(localeItem);
      }
    }
    return locales;
  }

  /**
   * Re-renders the text folder input when the text commit option changes, so it can reflect the
   * new option.
   */
  public void commitTextOptionChanged(ValueChangeEvent valueChangeEvent)
  {
    AdfFacesContext.getCurrentInstance().addPartialTarget(getCommitTextFolder());
  }

  public RichInputText getCommitTextFolder()
  {
    return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.textCommitBackingBean.commitTextFolder}");
  }

  public void setEncodings(List<SelectItem> encodings)
  {
    this.encodings = encodings;
  }

  /**
   * Builds the character set choices once, with the charset key as value and its display name in
   * the session locale as label.
   */
  public List<SelectItem> getEncodings()
  {
    if (encodings == null)
    {
      encodings = new ArrayList<SelectItem>();
      PreferenceManager pm = PreferenceManager.getSessionBean();
      Locale inLocale = pm.getLocale();
      DisplayNames dn = new DisplayNames(inLocale);
      Map<String, String> charSetsMap = dn.getCommonCharacterSets();
      //      Now, here we will put the common character sets
      Set<Map.Entry<String, String>> charSet = charSetsMap.entrySet();
      Iterator<Map.Entry<String, String>> it = charSet.iterator();
      while (it.hasNext())
      {
        Map.Entry<String, String> charEntry = it.next();
        encodings.add(new SelectItem(charEntry.getKey(), 
                                     charEntry.getValue()));
      }
    }


    return encodings;
  }
  
  /**
   * Builds the script choices once, starting with the none item from AdminUtil so no script can be
   * chosen, then every script from loadScriptsForProductIter with its ID as value.
   */
  public List<SelectItem> getScriptList(){
      if(scriptList==null){
        scriptList=new ArrayList<SelectItem>();
        scriptList.add(adminUtil.getNoneItem());
        FacesContext fc =FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
          fc.getApplication().evaluateExpressionGet(fc,
                                                                        "#{bindings}",
                                                                        DCBindingContainer.class);
        DCIteratorBinding listIter =
        bindingContainer.findIteratorBinding("loadScriptsForProductIter");
        // A range size of -1 fetches all scripts instead of one page of rows.
        listIter.setRangeSize(-1);
        listIter.executeQuery();
        if (listIter.getAllRowsInRange() != null)
        {
        int size = listIter.getAllRowsInRange().length;
        for (int i = 0; i < size; i++){
              DCDataRow datRow =(DCDataRow)listIter.getRowAtRangeIndex(i);
              ScriptEntity s = (ScriptEntity)datRow.getDataProvider();
              scriptList.add(new SelectItem(s.getScriptID(),s.getScriptName())); 
              }
        }
        }
      
      return scriptList;
    }


  public Locale getLocale()
  {
    PreferenceManager pm = PreferenceManager.getSessionBean();
    return pm.getLocale();
  }

  /**
   * Encoding is offered for the text driver always and for the imaging driver only when its commit
   * method equals 1; every other driver, or none, gives false.
   */
  public boolean isEnableEncoding()
  {
    
    if ( currCommitProfile.getCommitDriverID() == null)
      {
         return false;
      }
    if (currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_IPM))
      {
          // Called for its side effect: it makes sure the imaging manager exists before its
          // setting is read.
          getIpmCommitManager();
        if(this.ipmCommitManager.getCurrSetting().getCommitMethod() ==1) 
        {
          return true;
        }
      return false;
      }
      else if(currCommitProfile.getCommitDriverID().equals(DRIVER_CLASS_TEXT)){
          return true;
        }
      else
      {
        
          return false;
      }   
  }

  public void attachExportDriverChanged(ValueChangeEvent valueChangeEvent)
  {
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
   * Train stop click handler; it reads the stop model from the item's trainStopNode attribute and
   * updates help for that stop's outcome.
   */
  public void onTrainNodeSelect(ActionEvent actionEvent)
  {
    RichCommandNavigationItem rni = (RichCommandNavigationItem)actionEvent.getSource();
    TaskFlowTrainStopModel selectedTrainStop =
      (TaskFlowTrainStopModel)rni.getAttributes().get("trainStopNode");
    String outcome = selectedTrainStop.getOutcome();
    setTrainStopHelpID(outcome);
  }

  /**
   * Moves through the train model's getNext and uses the returned outcome both for navigation and
   * to pick help IDs.
   */
  public String navigateNextStop()
  {
    Object outcome =
      AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getNext}");
    String nextStopAction = outcome.toString();
    setTrainStopHelpID(nextStopAction);
    return nextStopAction;
  }

  public String navigatePrevStop()
  {
    Object outcome =
      AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getPrevious}");
    String prevStopAction = outcome.toString();
    setTrainStopHelpID(prevStopAction);
    return prevStopAction;
  }

  /**
   * Chooses help IDs by substring match on the outcome; an outcome that matches none of the stops,
   * or the driver stop with no driver chosen, leaves the current help IDs unchanged.
   */
  private void setTrainStopHelpID(String outcome)
  {
    // The checks run in order, so an outcome containing more than one of these texts takes the
    // first branch that matches.
    if (outcome.contains("dcCommitProfileGeneral"))
    {
      preferenceManager.setContextHelpID("c_comm_prof_general.htm-A1002938571");
      preferenceManager.setHowDoIHelpID("GUID-4B4D7B87-3D5B-4A4D-A50C-2F3C7428C9A7");
    }
    else if (outcome.contains("dcCommitDriver"))
    {
      if (currCommitDriverID != null)
      {
        if (currCommitDriverID.equals(DRIVER_CLASS_TEXT))
        {
          preferenceManager.setContextHelpID("c_com_driver_text.htm-A1002938698");
          preferenceManager.setHowDoIHelpID(null);
        }
        else if (currCommitDriverID.equals(DRIVER_CLASS_IPM))
        {
          preferenceManager.setContextHelpID("c_com_driver_imaging.htm-A1003186713");
          preferenceManager.setHowDoIHelpID(null);
        }
        else if (currCommitDriverID.equals(DRIVER_CLASS_CS))
        {
          preferenceManager.setContextHelpID("c_com_driver_content.htm-A1003186701");
          preferenceManager.setHowDoIHelpID("GUID-E04E18DC-B5FB-40EE-9403-44B9BFA1B0C6");
         }
        else if (currCommitDriverID.equals(DRIVER_CLASS_DOCS))
         {
           preferenceManager.setContextHelpID("c_com_driver_docs.htm-A1012072541");
           preferenceManager.setHowDoIHelpID(null);
          }
      }
    }
    else if (outcome.contains("dcCommitDocOutput"))
    {
      preferenceManager.setContextHelpID("c_comm_prof_output.htm-A1002938844");
      preferenceManager.setHowDoIHelpID("GUID-17D4526D-4ADB-4561-8F06-2A83A8D0B14D");

    }
    else if (outcome.contains("dcCommitAttachOutput"))
    {
      preferenceManager.setContextHelpID("c_com_pro_atoutput.htm-A1012110078");
      preferenceManager.setHowDoIHelpID(null);

    }
  }
  public void setDocsCommitManager(DocsCommitManager docsCommitManager) {
    this.docsCommitManager = docsCommitManager;
  }
  /**
   * Lazily creates the docs manager with the same settings load and pre-init seeding of script and
   * email as the other driver managers.
   */
  public DocsCommitManager getDocsCommitManager(){
    if(docsCommitManager==null){
      docsCommitManager=new DocsCommitManager();
      if (currCommitProfile != null)
      {
        docsCommitManager.setIndexDefs(currCommitProfile.getWorkspaceEntity().getIndexDefinitions());
        docsCommitManager.setSettingData(currCommitProfile.getConfigData());
        if (docsCommitManager.getCurrSetting() != null && !initialized)
        {
          setScriptId(docsCommitManager.getCurrSetting().getScriptId());
          setFailureEmail(docsCommitManager.getCurrSetting().getFailureEmail());
        }
      }
      }
    return docsCommitManager; 
    }
  
  public String getScriptId()
  {
    return scriptId;
  }

  public void setScriptId(String scriptId)
  {
    this.scriptId = scriptId;
  }
  
  /**
   * Field validator for email input. A non-empty value must match the whole pattern, or the input
   * is marked invalid with a message beside it; an empty value is marked valid.
   */
  public void validateEmailAddressFormat(FacesContext facesContext, UIComponent uIComponent, Object object)
  {
    String emailAddress= object.toString();
    if(emailAddress!=null && !emailAddress.isEmpty()){
    Pattern p = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
    Matcher m = p.matcher(emailAddress);
    if(!m.matches())
    {
     FacesMessage errMsg= new FacesMessage(FacesMessage.SEVERITY_ERROR, 
     adminUtil.getMsgBundle().getString("MSG_INVALID_FORMAT"), 
     adminUtil.getMsgBundle().getString("MSG_ENTER_VALID_EMAIL_ADDRESS"));
      facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
      ((RichInputText)uIComponent).setValid(false);
    }
    }
    else{
    ((RichInputText)uIComponent).setValid(true);
    }
    
    
  }

  /**
   * Shared with the driver settings: seeded from them during init and written back into the active
   * driver setting in persistCommitprofile.
   */
  public void setFailureEmail(String failureEmail)
  {
    this.failureEmail = failureEmail;
  }

  public String getFailureEmail()
  {
    return failureEmail;
  }

  public void showHelpCommitPostProcess(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_recog_job_pproc.htm-A1002937744");
  }
}
