/*
 * Backs a JSF page that edits one commit configuration, held in currSetting, against a remote
 * imaging system reached through IPMSystem. Every remote lookup opens a fresh session with
 * doLogin, using the userID and password filled by loadCredential or the bindings, and closes it
 * in a finally block with logout, so no session outlives a call. Dropdown lists and the mapping
 * table rows are cached in fields and rebuilt lazily once reset to null. The mapping table merges
 * the chosen application's or input definition's fields with the saved mappings, and popup edits
 * go through a working copy until OK writes them back. getSettingData and setSettingData move the
 * whole configuration to and from bytes.
 */
package oracle.dc.admin.view.commitprofile.IPM;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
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
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.jbo.Row;
import oracle.odc.commit.CommitDriverCommonMetadata;
import oracle.odc.commit.ipm.FieldMapping;
import oracle.odc.commit.ipm.FieldMappings;
import oracle.odc.commit.ipm.IPMCommitConfiguration;
import oracle.odc.commit.ipm.IPMSystem;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CommitException;
import oracle.odc.util.logger.BatchProcessorLogger;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

/**
 * Manages the IPM commit settings within a commit profile
 */
public class IPMCommitManager implements Serializable
{


     /**
      * Used only to open the help topic in showHelpImagingToCaptureMapping.
      */
     private AdminHelp         adminHelp;
    /**
     * Supplies the resource bundles for status text and the messages added to the FacesContext.
     */
    private AdminUtil adminUtil = new AdminUtil();

    /**
     * connStatus starts as the not-connected text, so the page shows a status before login is ever
     * called.
     */
    public IPMCommitManager() {
              adminHelp  = new AdminHelp();
        connStatus = adminUtil.getIpmBundle().getString("IPM_MSG_NOTCONNECTED");
    }


    /**
     * Suffix turned into a full popup id by AdminUtil.getPopupID; editMapping caches the result in
     * mappingPopupID.
     */
    private static final String POPUP_ID_MAPPING = "pMapping"; 
    
    /**
     * Only a user in this role has credentials loaded by loadCredential; ROLE_VIEWER is used only
     * in the role summary written to the log.
     */
    private static final String ROLE_MANAGER = "CaptureWorkspaceManager";
    private static final String ROLE_VIEWER = "CaptureWorkspaceViewer";
  private static final long serialVersionUID = 1L;
  /**
   * The configuration being edited; setSettingData replaces it wholesale, and doLogin fills in
   * empty mappings when they are null.
   */
  private IPMCommitConfiguration currSetting = new IPMCommitConfiguration();
  /**
   * Application or input definition chosen in the dropdown; while null the mapping table stays
   * empty. It is cleared when the commit method changes and restored from the saved mapping name
   * and id by getSelectedNameId.
   */
  private NameId selectedNameId;
  /**
   * Working copy edited in the mapping popup, so cancelling leaves both the table row and the
   * saved mappings untouched.
   */
  private FieldMapping currMapping;
  private boolean enableTabs = false;
  private boolean noAppsFound;
  /**
   * Combined with direct commit in isSearchEnabled.
   */
  private boolean tifOutput;
  private String connStatus;
  private String headerText;
  private String mappingPopupID;
  private String currSearchName;
  private String userID;
  private char[] password;
  /**
   * Rows of the mapping table; null means the next call to getIpmToCaptureFieldMappingDataModel
   * rebuilds it from the remote system.
   */
  private List<FieldMapping> fieldMappingList;
  // index field definitions used for metadata mapping
  private List<IndexDefinitionEntity> indexDefs;
  /**
   * Popup choices filtered by the type of the row being edited; rebuilt on every editMapping.
   */
  private List<SelectItem> mappingMetadataFields;
  private List<SelectItem> allMappableFields;
  /**
   * These three caches are loaded once. When loading fails they hold a single item whose value is
   * null and whose label is the error message, and since the list is then not null, the load is
   * not retried.
   */
  private List<SelectItem> inputDirs;    
  private List<SelectItem> ipmApps;
  private List<SelectItem> searchDefinitions;

  public void setCurrSetting(IPMCommitConfiguration currSetting) {
    this.currSetting = currSetting;
  }

  public IPMCommitConfiguration getCurrSetting() {
    return currSetting;
  }

  /**
   * Tests the connection only: the session is closed in finally either way. enableTabs becomes
   * true only when doLogin returned without throwing.
   */
  public void login() {
    IPMSystem currSystem = null;

    try {
      currSystem = doLogin();
      enableTabs = true;

      connStatus = adminUtil.getIpmBundle().getString("IPM_MSG_CONNECTED");
    } catch (Exception ex) {
      // The status reads as the failure text, a period, a line break and the exception message.
      connStatus = adminUtil.getIpmBundle().getString("IPM_MSG_FAILEDTOCONNECT") + ".\n" + ex.getMessage();
      enableTabs = false;
        AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CONN_IPM"), ex);

      ex.printStackTrace();
    } finally {
      logout(currSystem);
    }
  }

    /**
     * Reads the roles from the ADF security context. A user without the manager role returns
     * early, leaving userID and password as they were. A manager runs the loadCredentialIter
     * iterator from the page bindings and takes the PasswordCredential behind its first row. When
     * the iterator returns no rows the stored credentials also stay unchanged.
     */
    public void loadCredential() {
        ADFContext adfCtx = ADFContext.getCurrent();
        SecurityContext secCtx = adfCtx.getSecurityContext();
        boolean managerRights = secCtx.isUserInRole(ROLE_MANAGER);
        boolean observer = secCtx.isUserInRole(ROLE_VIEWER);
        String currentUser = secCtx.getUserName();
        // The summary is used only in the log lines below.
        String currentRole = getRoleSummary(managerRights, observer);

        if (!managerRights) {
            AdminUtil.getLogger().info("User " + currentUser + " with role path " + currentRole + 
                                       " opening IPM commit profile; skipping manager-only credential binding.");
            return;
        }

        AdminUtil.getLogger().info("User " + currentUser + " with role path " + currentRole + 
                                   " loading IPM commit profile credential through manager binding.");

        FacesContext fc = FacesContext.getCurrentInstance();
        // Requires the current page definition to contain an iterator named loadCredentialIter.
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class
        );
        
        DCIteratorBinding credentialIter = bindingContainer.findIteratorBinding("loadCredentialIter");
        credentialIter.executeQuery();
        
        Row[] datRows = credentialIter.getAllRowsInRange();
        if (datRows != null && datRows.length > 0) {
            // Only the first row is read; any further rows are ignored.
            DCDataRow row = (DCDataRow)datRows[0];
            PasswordCredential pc = (PasswordCredential)row.getDataProvider();
            this.userID = pc.getName();
            this.password = pc.getPassword();
        } 


    }

    /**
     * Example: both flags true gives "CaptureWorkspaceManager+CaptureWorkspaceViewer", only
     * observer gives "CaptureWorkspaceViewer", and neither gives "none".
     */
    private String getRoleSummary(boolean managerRights, boolean observer) {
        if (managerRights && observer) {
            return ROLE_MANAGER + "+" + ROLE_VIEWER;
        }
        if (managerRights) {
            return ROLE_MANAGER;
        }
        if (observer) {
            return ROLE_VIEWER;
        }
        return "none";
    }
  
  /**
   * Returns a logged-in session that the caller must pass to logout. It uses the stored
   * credentials, the configured url and policy, and the JVM default locale rather than the user's
   * preference locale.
   */
  private IPMSystem doLogin() throws CommitException {
    
    IPMSystem currSystem = new IPMSystem();

    // Runs before the login attempt, so currSetting gets non-null mappings even when the login
    // then fails; later code calls getMappings without null checks.
    if (currSetting.getMappings() == null) {
      currSetting.setMappings(new FieldMappings());
    }

    currSystem.login(this.userID, this.password, currSetting.getUrl(), Locale.getDefault(), currSetting.getPolicy());
    currSystem.setLogger(new BatchProcessorLogger(null, AdminUtil.getLogger()));
                                                    
    return currSystem;
  }

  /**
   * Accepts null so finally blocks can call it when doLogin threw. Logout failures are only
   * logged, so they never replace the outcome of the work that came before.
   */
  private void logout(IPMSystem system) {  
    if (system != null) {
      try {
        system.logout();
      } catch (Exception ex) {
          AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_LOGOUT_IPM"), ex);
      }
      system = null;
    }
  }

  /**
   * Maps an imaging field type to a common metadata category and keeps only index fields of a
   * compatible type. For example, DECIMAL asks for TYPE_FLOAT common metadata plus FT_NUMERIC or
   * FT_FLOAT index fields. NUMBER keeps only FT_NUMERIC. Any other non-date type keeps every index
   * field except FT_DATE, and null keeps all. Common entries come first, then index fields in list
   * order. setIndexDefs must have been called first, or the iteration below throws
   * NullPointerException.
   */
  private List<SelectItem> generateMetadataList(FieldType type) {
    List<SelectItem> metadataFields = new ArrayList<SelectItem>();

    Integer dataType = null;
    if (type == null) {
      dataType = CommitDriverCommonMetadata.TYPE_ALL;
    } else if (type.equals(FieldType.DATE) || type.equals(FieldType.DATETIME)) {
      dataType = CommitDriverCommonMetadata.TYPE_DATE;
    } else if (type.equals(FieldType.DECIMAL)) {
      dataType = CommitDriverCommonMetadata.TYPE_FLOAT;
    } else if (type.equals(FieldType.NUMBER)) {
      dataType = CommitDriverCommonMetadata.TYPE_NUMERIC;
    } else {
      dataType = CommitDriverCommonMetadata.TYPE_TEXT;
    }

    // get metadata from common metadata
    PreferenceManager pm = PreferenceManager.getSessionBean();
    // Labels for the common metadata follow the user's preference locale.
    Locale requestLocale = pm.getLocale();
    List<NameIdPair> commonMetadata = CommitDriverCommonMetadata.getMappableMetadata(dataType, requestLocale);

    for (NameIdPair nameId : commonMetadata) {
      // Item value is the metadata id and label is its display name, so the popup stores ids in
      // the capture field.
      metadataFields.add(new SelectItem(nameId.getId(), nameId.getName()));
    }

    // get metadata from index definitions
    Iterator<IndexDefinitionEntity> it = indexDefs.iterator();

    while (it.hasNext()) {
      IndexDefinitionEntity e = it.next();

      if (type == null) {
        metadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
      } else if (type.equals(FieldType.DATE) || type.equals(FieldType.DATETIME)) {
        if (e.getDataType().equals(IndexDefinitionEntity.FT_DATE)) {
          metadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
        }
      } else if (type.equals(FieldType.DECIMAL)) {
        if (e.getDataType().equals(IndexDefinitionEntity.FT_NUMERIC) || e.getDataType().equals(IndexDefinitionEntity.FT_FLOAT)) {
          metadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
        }
      } else if (type.equals(FieldType.NUMBER)) {
        if (e.getDataType().equals(IndexDefinitionEntity.FT_NUMERIC)) {
          metadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
        }
      } else {
        // Text-type targets therefore accept numeric and float index fields as well.
        if (!e.getDataType().equals(IndexDefinitionEntity.FT_DATE)) {
          metadataFields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
        }
      }
    }

    return metadataFields;
  }
  
  public void setIndexDefs(List<IndexDefinitionEntity> indexDefs) {
    this.indexDefs = indexDefs;
  }
  
  /**
   * Logs and rethrows, so the caller sees a serialization failure rather than a null result.
   */
  public byte[] getSettingData() throws IOException {
    byte[] data = null;

    try {
      data = currSetting.serializeToByteArray();
    } catch (IOException e) {
        AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_SERIALIZE_CONFIG"), e);
      throw e;
    }

    return data;
  }

  /**
   * On failure the exception is only logged and currSetting keeps its previous value. Cached lists
   * and selectedNameId are not reset here in either case.
   */
  public void setSettingData(byte[] data) {
    try {
      currSetting = IPMCommitConfiguration.deserializeFromByteArray(data);
    } catch (Exception e) {
        AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_DESERIALIZE"), e);
      e.printStackTrace();
    }
  }

  public void setEnableTabs(boolean enableTabs) {
    this.enableTabs = enableTabs;
  }

  public boolean isEnableTabs() {
    return enableTabs;
  }

  public void setConnStatus(String connStatus) {
    this.connStatus = connStatus;
  }

  public String getConnStatus() {
    return connStatus;
  }

  /**
   * Each entry uses the directory string as both value and label.
   */
  public List<SelectItem> getInputDirs() {
    if (inputDirs == null) {
      inputDirs = new ArrayList<SelectItem>();
      String[] inputdirs = null;
      IPMSystem currSystem = null;
      try {
        currSystem = doLogin();
        inputdirs = currSystem.loadInputDirs();
        for (String inputdir : inputdirs) {
          inputDirs.add(new SelectItem(inputdir,inputdir));
        }
      } catch (CommitException e) {
        inputDirs.add(new SelectItem(null, e.getMessage()));
          AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_SERIALIZE_CONFIG"), e);
      } finally {
        logout(currSystem);
      }
    }

    return inputDirs;
  }
  
    /**
     * Lists applications when the commit is direct, input definitions otherwise; each item's value
     * is the NameId itself. commitMethodChanged nulls the cache so the other kind is loaded. The
     * empty check runs on every call, so an info message is added each time the getter runs while
     * the list is empty. A failed load leaves an error item, so it never counts as empty.
     */
    public List<SelectItem> getIpmApps() {
        if (ipmApps == null) {
            ipmApps = new ArrayList<SelectItem>();
            IPMSystem currSystem = null;
            try {
                currSystem = doLogin();
                if (currSetting.isDirectCommit()) {
                    List<Application> apps = currSystem.loadApplications();
                    Iterator<Application> it = apps.iterator();

                    while (it.hasNext()) {
                        Application app = it.next();
                        ipmApps.add(new SelectItem(app.toNameId(), app.toNameId().getName()));
                    }
                } else {
                    List<Input> inputs = currSystem.loadInputDefinitions();
                    Iterator<Input> it = inputs.iterator();

                    while (it.hasNext()) {
                        Input app = it.next();
                        ipmApps.add(new SelectItem(app.toNameId(), app.toNameId().getName()));
                    }
                }
            } catch (CommitException e) {
                ipmApps.add(new SelectItem(null, e.getMessage()));
                AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_LOAD_INPUTDEF"), e);
                e.printStackTrace();
            } finally {
                logout(currSystem);
            }
        }

        if (ipmApps.isEmpty()) {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, null, adminUtil.getIpmBundle().getString("MSG_IPM_NO_APPS_FOUND"));
            FacesContext.getCurrentInstance().addMessage(null, msg);
        }

        return ipmApps;
    }

  /**
   * Value and label are both the search name; searchDefChanged resolves the id from that name
   * later.
   */
  public List<SelectItem> getSearchDefinitions() {
    if (searchDefinitions == null) {
      searchDefinitions = new ArrayList<SelectItem>();
      IPMSystem currSystem = null;

      try {
        currSystem = doLogin();
        List<Search> searches = currSystem.loadSearches();
        Iterator<Search> it = searches.iterator();

        while (it.hasNext()) {
          Search s = it.next();
          searchDefinitions.add(new SelectItem(s.toNameId().getName(), s.toNameId().getName()));
        }
      } catch (CommitException e) {
        searchDefinitions.add(new SelectItem(null, e.getMessage()));
        e.printStackTrace();
      } finally {
        logout(currSystem);
      }
    }

    return searchDefinitions;
  }

  /**
   * Stores the new name at once, then opens a session to find the id of the search with that name.
   * When no search matches, the saved search id keeps its previous value, and the name is kept
   * even when loading fails.
   */
  public void searchDefChanged(ValueChangeEvent valueChangeEvent) {
    if (valueChangeEvent.getNewValue() == null) {
      return;
    }

    currSearchName = (String) valueChangeEvent.getNewValue();
    currSetting.setSearchName(currSearchName);

    IPMSystem currSystem = null;
    try {
      currSystem = doLogin();
      List<Search> searches = currSystem.loadSearches();
      Iterator<Search> it = searches.iterator();

      while (it.hasNext()) {
        Search s = it.next();

        // The loop does not stop at a match, so with duplicate names the last one's id wins.
        if (s.toNameId().getName().equals(currSearchName)) {
          currSetting.setSearchID(s.toNameId().getId());
        }
      }
    } catch (CommitException e) {
        AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_LOAD_SEARCHES"), e);
      FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADSEARCH"), adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADSEARCH") + " " + e.getCause());
      FacesContext.getCurrentInstance().addMessage(null, err);
    } finally {
      logout(currSystem);
    }
  }

  public void commitMethodChanged(ValueChangeEvent valueChangeEvent) {
    if (valueChangeEvent.getNewValue() == null) {
      return;
    }
    // Must run before the isDirectCommit and isFilerCommit checks below, which read the method
    // just set. Everything that depends on the method is then reset: the app list, the selection,
    // and the saved mappings, whose mode becomes 1 for direct, 2 for filer and 0 otherwise, as in
    // initfieldMappingList.
    currSetting.setCommitMethod((Integer) valueChangeEvent.getNewValue());
      //update
      ipmApps = null;
      //current drop down should not hold the old app name
      selectedNameId = null;
      //clear mapping
      currSetting.setMappings(new FieldMappings());
      if (currSetting.isDirectCommit()) {
          currSetting.getMappings().setMode(1);
      } else if (currSetting.isFilerCommit()) {
          currSetting.getMappings().setMode(2);
      } else {
          currSetting.getMappings().setMode(0);
      }
      fieldMappingList = null;


      //force the captureOutputDirText to refresh
      AdfFacesContext.getCurrentInstance().addPartialTarget(getCaptureOutputDirText());
  }

  /**
   * Records the chosen name and id in the saved mappings and discards every saved field mapping.
   * The table is then rebuilt through the init branch of initfieldMappingList, with all capture
   * fields empty.
   */
  public void appChanged(ValueChangeEvent valueChangeEvent) {
    if (valueChangeEvent.getNewValue() == null) {
      return;
    }

    selectedNameId = (NameId) valueChangeEvent.getNewValue();

    currSetting.getMappings().setName(selectedNameId.getName());
    currSetting.getMappings().setId(selectedNameId.getId());

    currSetting.getMappings().clear();
    fieldMappingList = null; // reset to recreate the list    
  }
  

  

  /**
   * Returns 0 when the table cannot be resolved or has no selection set, otherwise the number of
   * selected rows.
   */
  public int getSelectMappingCount() {
    RichTable ipmToCaptureFieldMappingTable = getIpmToCaptureFieldMappingTable();

    if (ipmToCaptureFieldMappingTable != null) {
      if ((ipmToCaptureFieldMappingTable.getSelectedRowKeys() != null)) {
        return ipmToCaptureFieldMappingTable.getSelectedRowKeys().size();
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  
  /**
   * Appends one row per application field, with no capture field and the field's own required flag
   * and type. fieldMappingList must already be allocated, as initfieldMappingList does. On failure
   * the rows added before it stay, and an error message is shown.
   */
  private void initDirectFieldMappingList() {
    //iterate the given application
    IPMSystem currSystem = null;

    try {
      currSystem = doLogin();
      currSystem.setCurrentApp(selectedNameId.getName(),selectedNameId.getId());
      List<Application.FieldDefinition> defs = currSystem.getCurrApp().getFieldDefinitions();
      Iterator<Application.FieldDefinition> it = defs.iterator();

      while (it.hasNext()) {
        Application.FieldDefinition fDef = it.next();
        FieldMapping mapping = new FieldMapping(fDef.getName(), null, fDef.isRequired());
        mapping.setFieldType(fDef.getType());
        fieldMappingList.add(mapping);
      }
    } catch (Exception ex) {
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_LOAD_FIELDDEFS"), ex);
      FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADFIELDDEFS"), adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADFIELDDEFS") + " " + ex.getCause());
      FacesContext.getCurrentInstance().addMessage(null, err);
    } finally {
      logout(currSystem);
    }
  }


    /**
     * Resolves the input definition, then the application it maps to. It adds one row per input
     * mapping, in the definition's order. The required flag is looked up by field name among the
     * application's definitions, and the type by id through getFieldType. A field found in neither
     * keeps required false and a null type.
     */
    private void initInputFieldMappingList() {
        //load input def
        IPMSystem currSystem = null;

        try {
            currSystem = doLogin();
            currSystem.setCurrentInputDef(selectedNameId.getName(), selectedNameId.getId());
            Input inputDef = currSystem.getCurrInputDef();
            NameId appNameId = inputDef.getMappings().getApplication();
            currSystem.setCurrentApp(appNameId.getName(), appNameId.getId());

            List<Application.FieldDefinition> fieldDefs = currSystem.getCurrApp().getFieldDefinitions();

            int fieldCount = inputDef.getMappings().size();
            for (int i = 0; i < fieldCount; i++) {
                //get the input def
                Input.FieldMap fMap = inputDef.getMappings().getMapping(i);

                boolean required = false;

                // No break, so with duplicate names the last definition's flag wins.
                Iterator<Application.FieldDefinition> itFieldDef = currSystem.getCurrApp().getFieldDefinitions().iterator();
                while (itFieldDef.hasNext()) {
                    Application.FieldDefinition fieldDef = itFieldDef.next();
                    if (fieldDef.getName().equals(fMap.getApplicationField().getName())) {
                        required = fieldDef.isRequired();
                    }
                }
                FieldMapping mapping = new FieldMapping(fMap.getApplicationField().getName(), null, required);

                FieldType fieldType = getFieldType(fieldDefs, fMap.getApplicationField());
                mapping.setFieldType(fieldType);
                fieldMappingList.add(mapping);
            }

        } catch (Exception ex) {
            AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_LOAD_FIELDDEFS"), ex);
            FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADFIELDDEFS"), adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADFIELDDEFS") + " " + ex.getCause());
            FacesContext.getCurrentInstance().addMessage(null, err);
        } finally {
            logout(currSystem);
        }
    }

    /**
     * Merges the saved mappings into the application's current fields. Example: fields A and B
     * with saved {A to X} give rows A to X and B empty. Saved mappings for fields the application
     * no longer has get no row, but they stay in currSetting.
     */
    private void appendDirectFieldMappingList() {
        //iterate the given application
        IPMSystem currSystem = null;

        try {
            currSystem = doLogin();
            currSystem.setCurrentApp(selectedNameId.getName(), selectedNameId.getId());
            List<Application.FieldDefinition> defs = currSystem.getCurrApp().getFieldDefinitions();
            for (Application.FieldDefinition fielddef : defs) {
                boolean bExists = false;
                Iterator<Map.Entry<String, FieldMapping>> it = currSetting.getMappings().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, FieldMapping> map = it.next();
                    if (fielddef.getName().equals(map.getKey())) {
                        bExists = true;
                        // A merged row takes its required flag from the saved mapping, not from
                        // the current field definition.
                        FieldMapping mapping = new FieldMapping(map.getKey(), map.getValue().getCaptureField(), map.getValue().isRequired());
                        mapping.setFieldType(fielddef.getType());
                        fieldMappingList.add(mapping);
                        break;
                    }
                }
                //create new
                if (!bExists) {
                    FieldMapping mapping = new FieldMapping(fielddef.getName(), null, fielddef.isRequired());
                    mapping.setFieldType(fielddef.getType());
                    fieldMappingList.add(mapping);
                }
            }
        } catch (Exception ex) {
            AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_LOAD_FIELDDEFS"), ex);
            FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADFIELDDEFS"), adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADFIELDDEFS") + " " + ex.getCause());
            FacesContext.getCurrentInstance().addMessage(null, err);
        } finally {
            logout(currSystem);
        }
    }

    /**
     * Matches by id rather than name. A null result makes editMapping call generateMetadataList
     * with null, which offers every mappable field.
     */
    private FieldType getFieldType(List<Application.FieldDefinition> defs, NameId inputFieldNameId) {
        for (Application.FieldDefinition fielddef : defs) {
            if (fielddef.getId() == inputFieldNameId.getId()) {
                return fielddef.getType();
            }
        }
        return null;
    }

    /**
     * Same merge as appendDirectFieldMappingList, keyed by application field name, but iterating
     * the input definition's mappings in their order.
     */
    private void appendInputFieldMappingList() {
        //iterate the current mappings and load more
        //load input def
        IPMSystem currSystem = null;

        try {
            currSystem = doLogin();
            currSystem.setCurrentInputDef(selectedNameId.getName(), selectedNameId.getId());
            Input inputDef = currSystem.getCurrInputDef();
            NameId appNameId = inputDef.getMappings().getApplication();
            currSystem.setCurrentApp(appNameId.getName(), appNameId.getId());
            List<Application.FieldDefinition> fieldDefs = currSystem.getCurrApp().getFieldDefinitions();

            int fieldCount = inputDef.getMappings().size();
            for (int i = 0; i < fieldCount; i++) {
                //get the input def
                Input.FieldMap fMap = inputDef.getMappings().getMapping(i);
                boolean bExists = false;
                Iterator<Map.Entry<String, FieldMapping>> it = currSetting.getMappings().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, FieldMapping> map = it.next();
                    if (fMap.getApplicationField().getName().equals(map.getKey())) {
                        bExists = true;
                        FieldMapping mapping = new FieldMapping(map.getKey(), map.getValue().getCaptureField(), map.getValue().isRequired());
                        FieldType fieldType = getFieldType(fieldDefs, fMap.getApplicationField());
                        mapping.setFieldType(fieldType);
                        fieldMappingList.add(mapping);
                        break;
                    }
                }

                if (!bExists) {
                    // Required is looked up only for rows without a saved mapping; saved rows keep
                    // their stored flag.
                    boolean required = false;
                    Iterator<Application.FieldDefinition> itFieldDef = currSystem.getCurrApp().getFieldDefinitions().iterator();
                    while (itFieldDef.hasNext()) {
                        Application.FieldDefinition fieldDef = itFieldDef.next();
                        if (fieldDef.getName().equals(fMap.getApplicationField().getName())) {
                            required = fieldDef.isRequired();
                        }
                    }
                    FieldMapping mapping = new FieldMapping(fMap.getApplicationField().getName(), null, required);
                    FieldType fieldType = getFieldType(fieldDefs, fMap.getApplicationField());
                    mapping.setFieldType(fieldType);
                    fieldMappingList.add(mapping);
                }
            }
        } catch (Exception ex) {
            AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_LOAD_FIELDDEFS"), ex);
            FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADFIELDDEFS"), adminUtil.getMsgBundle().getString("MSG_IPM_FAILEDTOLOADFIELDDEFS") + " " + ex.getCause());
            FacesContext.getCurrentInstance().addMessage(null, err);
        } finally {
            logout(currSystem);
        }
    }

    /**
     * Always allocates a new list and sets the mode before checking the selection, so a missing
     * selection yields an empty table rather than a stale one. It reads the field directly, so a
     * selection restored only by getSelectedNameId is seen once that getter has run. Empty saved
     * mappings choose the init path, and non-empty ones the merge path.
     */
    private void initfieldMappingList() {
        fieldMappingList = new ArrayList<FieldMapping>();

        if (currSetting.isDirectCommit()) {
            currSetting.getMappings().setMode(1);
        } else if (currSetting.isFilerCommit()) {
            currSetting.getMappings().setMode(2);
        } else {
            currSetting.getMappings().setMode(0);
        }

        if (selectedNameId == null) {
            return;
        }

        if (currSetting.getMappings().isEmpty()) {
            if (currSetting.isDirectCommit()) {
                initDirectFieldMappingList();
            } else { // IPM_FILER_MODE
                initInputFieldMappingList();
            }
        } else {
            if (currSetting.isDirectCommit()) {
                appendDirectFieldMappingList();
            } else { // IPM_FILER_MODE
                appendInputFieldMappingList();
            }
        }
    }


  
  /**
   * Recomputed on each call, so the label follows commit method changes without a reset.
   */
  public String getHeaderText() {
    if (currSetting.isFilerCommit()) {
      headerText = adminUtil.getIpmBundle().getString("INPUT_DEF");
    } else {
      headerText = adminUtil.getIpmBundle().getString("APPLICATION");
    }
    
    return headerText;
  }


  /**
   * Copies the selected row into currMapping so the popup edits a copy, and builds the metadata
   * choices for the row's type. The selected row key is cast to an Integer and used as a position
   * in fieldMappingList, so the table's row keys must be list indexes. The popup id is resolved
   * once and reused.
   */
  public void editMapping(ActionEvent actionEvent) {
    RichTable ipmToCaptureFieldMappingTable = getIpmToCaptureFieldMappingTable();

    int selectedRow = getSelectedRowIndex(ipmToCaptureFieldMappingTable);
    
    FieldMapping temp = fieldMappingList.get(selectedRow);

    currMapping = new FieldMapping();
    currMapping.setCaptureField(temp.getCaptureField());
    currMapping.setIpmField(temp.getIpmField());
    currMapping.setRequired( temp.isRequired());
    currMapping.setFieldType( temp.getFieldType());

    mappingMetadataFields = generateMetadataList(temp.getFieldType());
    
    if ( mappingPopupID == null) {
        mappingPopupID = AdminUtil.getPopupID(POPUP_ID_MAPPING);
    }
    
    AdminUtil.showPopUp(mappingPopupID);
  }


  /**
   * Takes the first key the selection iterator yields; returns -1 when nothing is selected.
   */
  private int getSelectedRowIndex(RichTable table) {
    RowKeySet selected = table.getSelectedRowKeys();
    
    if ( selected.size() > 0) {
      Iterator it = selected.iterator();
      return (Integer) it.next();
    }
    
    return -1;
  }


  /**
   * Resolves the popup id afresh instead of using mappingPopupID; currMapping is left as is and
   * replaced by the next editMapping.
   */
  public void editMappingCancel(ActionEvent actionEvent) {
      
      AdminUtil.closePopUp(AdminUtil.getPopupID(POPUP_ID_MAPPING));
  }


  public void showHelpImagingToCaptureMapping(ActionEvent actionEvent) {

      // The help topic id is passed to AdminHelp unchanged.
      adminHelp.showHelp("c_com_map_img_fld.htm-A1005771398");
  }

  /**
   * A non-empty capture field updates every saved mapping with the same imaging field, or inserts
   * a new one keyed by that field. A null or empty capture field removes every such mapping.
   * Example: setting "Invoice" to capture X with no saved entry puts a new entry under "Invoice",
   * and clearing it later removes that entry. The field type is not copied into the saved mapping.
   */
  public void editMappingOK(ActionEvent actionEvent) {
    FieldMapping mapping = new FieldMapping();
    //update current instance
    mapping.setCaptureField( currMapping.getCaptureField());
    mapping.setIpmField( currMapping.getIpmField());
    mapping.setRequired(currMapping.isRequired());

    if ( currMapping.getCaptureField() != null && !currMapping.getCaptureField().isEmpty()) {
        //add or update the current map
        Boolean bExists = false;
        Iterator<Map.Entry<String, FieldMapping>> it = this.currSetting.getMappings().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FieldMapping> map = it.next();
            // Matches on the stored value's imaging field rather than on the key, and without a
            // break, so every match is updated.
            if (map.getValue().getIpmField().equals(mapping.getIpmField())) {
                bExists = true;
                map.getValue().setCaptureField(mapping.getCaptureField());
            }
        }

        if (!bExists) {
            currSetting.getMappings().put(mapping.getIpmField(), mapping);
        }
    } else {
        //remove
        Iterator<Map.Entry<String, FieldMapping>> it = this.currSetting.getMappings().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FieldMapping> map = it.next();
            // Removal goes through the iterator, since removing from the map during iteration
            // would throw ConcurrentModificationException.
            if (map.getValue().getIpmField().equals(mapping.getIpmField())) {
                //found, remove it
                it.remove();
            }
        }
    }       
      
      // Uses the id cached by editMapping, so editMapping must have run first in this bean's life.
      AdminUtil.closePopUp(mappingPopupID);

    //invalidate the list so that UI get refreshed
    fieldMappingList = null;
  }

  /**
   * Does nothing; editMapping reads the selection from the table itself.
   */
  public void mappingRowSelected(SelectionEvent selectionEvent) {
  }

  public List<SelectItem> getMappingMetadataFields() {
    return mappingMetadataFields;
  }

  /**
   * Every field a mapping may name, of any type; the mapping table shows a mapped field by its
   * name. indexDefs must already be set.
   */
  public List<SelectItem> getAllMappingMetadataFields() {
    return generateMetadataList(null);
  }

  /**
   * Resolved through EL on each call rather than held in this serializable bean.
   */
  public RichTable getIpmToCaptureFieldMappingTable() {
      return (RichTable) AdminUtil.resolveExpression("#{backingBeanScope.ipmConfigBackingBean.ipmToCaptureFieldMappingTable}");
  }


  /**
   * Returned component is added as a partial target in commitMethodChanged so the output directory
   * field redraws.
   */
  public RichInputText getCaptureOutputDirText() {
      return (RichInputText) AdminUtil.resolveExpression("#{backingBeanScope.ipmConfigBackingBean.captureOutputDirText}");
  }


  /**
   * The argument is ignored; the model is always derived from fieldMappingList.
   */
  public void setIpmToCaptureFieldMappingDataModel(CollectionModel ipmToCaptureFieldMappingDataModel) {
  }

  /**
   * Wraps the same list in a new SortableModel on every call, after rebuilding the list when it is
   * null.
   */
  public CollectionModel getIpmToCaptureFieldMappingDataModel() {
    if (fieldMappingList == null) {
      initfieldMappingList();
    }

    return new SortableModel(fieldMappingList);
  }


  public void setCurrMapping(FieldMapping currMapping) {
    this.currMapping = currMapping;
  }

  public FieldMapping getCurrMapping() {
    return currMapping;
  }

  public void setCurrSearchName(String currSearchName) {
    this.currSearchName = currSearchName;
  }

  public String getCurrSearchName() {

    return currSearchName;
  }
  
  public void setSelectedNameId(NameId selectedNameId) {
    this.selectedNameId = selectedNameId;
  }
  
    /**
     * get name id for current commit setting, if null 
     * create it from App/InputDef name and id;
     * @return the selected name id, or null if none is set
     */
  public NameId getSelectedNameId() {
      // Returns null when the saved mappings are missing, have id 0 or have an empty name.
      // Otherwise it opens a session to resolve the object, for direct commit an application and
      // otherwise an input definition. A success is cached, and a failure leaves null and shows
      // the exception's localized message.
      if ( selectedNameId == null) {
          if ( currSetting.getMappings() == null) {
              return null;
          }
          
          if ( currSetting.getMappings().getId() == 0 ||
               currSetting.getMappings().getName().equals("")) {
              return null;
          }
          
          IPMSystem currSystem = null;
          try {
              currSystem = doLogin();
            if ( currSetting.isDirectCommit()) {
                currSystem.setCurrentApp(currSetting.getMappings().getName(), currSetting.getMappings().getId());
                selectedNameId = currSystem.getCurrApp().toNameId();
            } else {
                currSystem.setCurrentInputDef(currSetting.getMappings().getName(), currSetting.getMappings().getId());
                selectedNameId = currSystem.getCurrInputDef().toNameId();
            }
          } catch (Exception ex) {
              AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_IPM_SELECT_NAMEID"), ex);
              String msg = ex.getLocalizedMessage();
              FacesMessage err = new FacesMessage( FacesMessage.SEVERITY_ERROR, msg, msg);
              FacesContext.getCurrentInstance().addMessage(null, err);
          } finally {
            logout(currSystem);
          }
      }
      
      return selectedNameId;
  }


  public void setPassword(char[] password) {
    this.password = password;
  }
  
  public char[] getPassword() {
    return this.password;
  }

  public void setUserID(String userID) {
    this.userID = userID;
  }  
  
  public String getUserID() {
    return this.userID;
  }

  /**
   * String view of the char[] password for page bindings; null clears the stored password.
   */
  public void setBindingPassword(String bindingPassword) {
      if ( bindingPassword != null) {
        this.password = bindingPassword.toCharArray();
      } else {
          this.password = null;
      }
  }
  public String getBindingPassword() {
      // Null maps to null, an empty array to "", and anything else to a new String with the same
      // characters.
      if ( password == null) {
          return null;
      }
      
      if ( password.length == 0) {
          return "";
      }
      
      return new String(password);
  }

  /**
   * Opens a session and reloads the full list on every call, with no caching. When loading fails
   * the result stays false.
   */
  public boolean isNoAppsFound() {
    IPMSystem currSystem = null;
    noAppsFound = false;
    try { 
      currSystem = doLogin();
      if ( currSetting.isDirectCommit()) {
        List<Application> apps = currSystem.loadApplications();
        if (apps.isEmpty()) {
          noAppsFound = true;
        }
      } else {
        List<Input> inputs = currSystem.loadInputDefinitions();
        if ( inputs.isEmpty()) {
          noAppsFound = true;
        }
      }
      
    } catch (CommitException e) {
      e.printStackTrace();
    } finally {
      logout(currSystem);
    }
    
    return noAppsFound;
  }


  public void setAllMappableFields(List<SelectItem> allMappableFields) {
    this.allMappableFields = allMappableFields;
  }

  public List<SelectItem> getAllMappableFields() {
    // Unfiltered list, cached after the first call; it needs indexDefs to be set like
    // generateMetadataList.
    if (allMappableFields == null) {
      allMappableFields = generateMetadataList(null);
    }
    
    return allMappableFields;
  }

  public boolean isSearchEnabled() {
    // True only for direct commit with tifOutput set.
    if ( currSetting.isDirectCommit() && tifOutput) {
      return true;
    }
    
    return false;
  }

  public void setTifOutput(boolean tifOutput) {
    this.tifOutput = tifOutput;
  }

  public boolean isTifOutput() {
    
    
    return tifOutput;
  }
    
}
