/*
 * Backs a commit-profile admin page by holding the DocsCommitConfiguration being edited, the user
 * name and password for the remote document service, the connection status, and the field
 * picklists built from index definitions. The page feeds in definitions through setIndexDefs and
 * saved settings through setSettingData, then calls loadCredential or login. A successful login
 * sets enableTabs, dbStatus and folderInvalid, which the page reads back. displayFilePicker
 * creates an AppLink whose URL and tokens drive getPickerURL and the picker popup.
 * parentFolderSelected writes the chosen folder into currSetting and closes that popup, and
 * viewer-only users never have credentials loaded into this object.
 */
package oracle.dc.admin.view.commitprofile.docs;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.output.RichMessage;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.jbo.Row;
import oracle.odc.commit.CommitDriverCommonMetadata;
import oracle.odc.commit.docs.DocsCommitConfiguration;
import oracle.odc.commit.docs.docspojo.AppLink;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * mapIndexDefinitions is transient, so after the object is restored from serialized form it is
 * null until setIndexDefs runs again.
 */
public class DocsCommitManager implements Serializable
{
   private static final String ROLE_MANAGER = "CaptureWorkspaceManager";
   private static final String ROLE_VIEWER  = "CaptureWorkspaceViewer";

   private static final String POPUP_ID_FILEPICKER = "pPicker";
   /**
    * Appended to getDocsURL in getFilePickerSource; getPickerURL builds its URLs with the same
    * suffix written out literally.
    */
   private static final String DOCS_FILEPICKER_URL = "/embed/home/dpicker/nameasc/lyt=list/cfg=np,ss,fo";
   private boolean              enableTabs = false;
   private String               userName;
   /**
    * Kept as a char array; setPassword and getPassword convert at the String boundary, while
    * loadCredential fills it straight from a PasswordCredential.
    */
   private char[]               password;
   private String               dbStatus;
   /**
    * Set by login when the parent-folder check reports false, which makes getPickerURL ignore the
    * saved folder; reset by parentFolderSelected once the user picks a folder.
    */
   private boolean folderInvalid = false;

   private String               filePickerPopupId;
   private String               appLinkURL;
   private String               appLinkRefreshToken;
   private String               appLinkAccessToken;

   private List<SelectItem>     availableSubFolderFields;
   private List<SelectItem>     availableDocFileFields;
   private List<SelectItem>    systemMetadataFields;
   
   private AdminUtil adminUtil;

   /**
    * Starts as an empty configuration so the page's getters work before setSettingData; later
    * replaced whole by setSettingData or setCurrSetting.
    */
   private DocsCommitConfiguration currSetting =
      new DocsCommitConfiguration();

   private List<IndexDefinitionEntity> indexDefs;
   private transient HashMap <String, IndexDefinitionEntity>  mapIndexDefinitions;
   
   public DocsCommitManager()
   {
      super();
      adminUtil = new AdminUtil();
      // Status text stays "not connected" until login succeeds or fails.
      this.dbStatus = adminUtil.getDocsBundle().getString("DOCS_MSG_NOTCONNECTED");
   }

   /**
    * Rebuilds all three picklists from scratch. indexDefs must not be null because its iterator is
    * taken directly. Index fields come first, each labelled in brackets (a field named Amount
    * shows as "[Amount]"), followed by the common metadata and then the system date fields.
    */
   public void setIndexDefs(List<IndexDefinitionEntity> indexDefs)
   {
      this.indexDefs = indexDefs;
      availableSubFolderFields = new ArrayList<SelectItem>();
      availableDocFileFields = new ArrayList<SelectItem>();
      systemMetadataFields = new ArrayList<SelectItem>();
      Iterator<IndexDefinitionEntity> it = indexDefs.iterator();
      while (it.hasNext())
      {
         IndexDefinitionEntity e = it.next();
         availableSubFolderFields.add(new SelectItem(e.getIndexFieldID(),
                                             "[" + e.getFieldName() + "]"));
         availableDocFileFields.add(new SelectItem(e.getIndexFieldID(),
                                             "[" + e.getFieldName() + "]"));
      }
      
        // Common metadata labels are localized with the locale from the session's
        // PreferenceManager.
        PreferenceManager pm = PreferenceManager.getSessionBean();
        Locale requestLocale = pm.getLocale();
        List<NameIdPair> commonMetadata = CommitDriverCommonMetadata.getMappableMetadata(CommitDriverCommonMetadata.TYPE_ALL, requestLocale);
        for(NameIdPair nameId : commonMetadata) {
            availableSubFolderFields.add(new SelectItem(nameId.getId(),nameId.getName()));
            availableDocFileFields.add(new SelectItem(nameId.getId(),nameId.getName()));
            systemMetadataFields.add(new SelectItem(nameId.getId(),nameId.getName()));
        }
        
        // System date fields go into the sub-folder and system lists but never into the
        // document-file list, and index fields never reach the system list.
        List<NameIdPair> sysDateFields = DocsCommitConfiguration.getSystemDateFields(requestLocale);
        for(NameIdPair nameId : sysDateFields) {
            availableSubFolderFields.add(new SelectItem(nameId.getId(),nameId.getName()));
            systemMetadataFields.add(new SelectItem(nameId.getId(),nameId.getName()));
        }
                 
      // Keyed by index field ID; if two definitions share an ID, the later one in the list wins.
      mapIndexDefinitions =
            new HashMap<String, IndexDefinitionEntity>();
      for (IndexDefinitionEntity indexDef : this.indexDefs)
      {
         String indexID = indexDef.getIndexFieldID();
         mapIndexDefinitions.put(indexID, indexDef);
      }
   }

   /**
    * If deserialization throws, the error is logged and the previous currSetting is kept, so a bad
    * byte array leaves the earlier configuration in place.
    */
   public void setSettingData(byte[] data)
   {
      try
      {
         this.currSetting = DocsCommitConfiguration.deserializeFromByteArray(data);
      }
      catch (Exception e)
      {
          AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_DOCS_DESERIALIZE"), e);
          e.printStackTrace();
      }
   }

   /**
    * An IOException is logged and then rethrown, so callers never receive a null array from a
    * failed serialization.
    */
   public byte[] getSettingData() throws java.io.IOException
   {
      byte[] data = null;
      try
      {
         data = this.currSetting.serializeToByteArray();
      }
      catch(IOException e)
      {
          AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CS_SERIALIZE"), e); 
         throw e;
      }
      return data;
   }

   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public String getUserName()
   {
      return userName;
   }
   
   public void setPassword(String password)
   {
      if(password != null)
      {
         this.password = password.toCharArray();
      }
      else
      {
          this.password = null;
      }
      
   }
   
   /**
    * Keeps null and empty apart: a null array returns null and a zero-length array returns "".
    */
   public String getPassword()
   {
      if(this.password == null)
      {
         return null;
      }
      else if(this.password.length == 0)
      {
         return "";
      }
      return new String(this.password);
   }
   
   /**
    * Returns the stored array itself, so changes made by the caller change the held password.
    */
   public char[] getPasswordChars()
   {
      return this.password;
   }
   
   public void setCurrSetting(DocsCommitConfiguration currSetting)
   {
      this.currSetting = currSetting;
   }

   public DocsCommitConfiguration getCurrSetting()
   {
      return currSetting;
   }
   
   /**
    * Manager-role users get userName and password from the first row of the loadCredentialIter
    * binding. If that query returns no rows, both fields keep their previous values.
    */
   public void loadCredential()
   {
      ADFContext adfCtx = ADFContext.getCurrent();
      SecurityContext secCtx = adfCtx.getSecurityContext();
      boolean managerRights = secCtx.isUserInRole(ROLE_MANAGER); 
      boolean observer = secCtx.isUserInRole(ROLE_VIEWER);
      String currentUser = secCtx.getUserName();
      String currentRole = getRoleSummary(managerRights, observer);

      // Viewers never receive the stored credential; they log in through the backend instead
      if (!managerRights && observer)
      {
        AdminUtil.getLogger().info("User " + currentUser
            + " with role path " + currentRole
            + " opening Docs commit profile; using backend viewer login path.");
        login();
        return;
      }

      if (!managerRights)
      {
        return;
      }

      AdminUtil.getLogger().info("User " + currentUser
          + " with role path " + currentRole
          + " loading Docs commit profile credential through manager binding.");
      FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                           DCBindingContainer.class);

        DCIteratorBinding credentialIter = bindingContainer.findIteratorBinding("loadCredentialIter");
        credentialIter.executeQuery();
        Row[] datRows = credentialIter.getAllRowsInRange();

        if (datRows != null && datRows.length > 0)
        {
            // Casting through Object lets the compiler accept the conversion from Row; at run time
            // the row must still be a DCDataRow.
            DCDataRow row = (DCDataRow) (Object) datRows[0];
            PasswordCredential pc = (PasswordCredential) row.getDataProvider();

            this.userName = pc.getName();
            this.password = pc.getPassword();
        }
   }
   
   /**
    * Viewer-only users connect through the loginDocsCommitProfileForViewing operation binding, and
    * everyone else connects with the stored userName and password. Any exception on either path
    * sets the failure status plus the exception message, disables tabs and leaves folderInvalid
    * unchanged.
    */
   public void login()
   {
      try
      {
         ADFContext adfCtx = ADFContext.getCurrent();
         SecurityContext secCtx = adfCtx.getSecurityContext();
         boolean managerRights = secCtx.isUserInRole(ROLE_MANAGER);
         boolean observer = secCtx.isUserInRole(ROLE_VIEWER);
         String currentUser = secCtx.getUserName();
         String currentRole = getRoleSummary(managerRights, observer);

         boolean validParentFolder = true;

         if (!managerRights && observer)
         {
           AdminUtil.getLogger().info("User " + currentUser
               + " with role path " + currentRole
               + " executing Docs viewer auto-login.");
           FacesContext fc = FacesContext.getCurrentInstance();
           DCBindingContainer bindingContainer =
               fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
           OperationBinding operationBinding = bindingContainer.getOperationBinding("loginDocsCommitProfileForViewing");
           Object result = operationBinding.execute();

           // Binding errors are not thrown by execute, so the first one is wrapped in an exception
           // to reach the common failure handling.
           if(!operationBinding.getErrors().isEmpty()) {
               throw new Exception(String.valueOf((Object) operationBinding.getErrors().get(0)));
           }

           // A Boolean result is used as is, and any other result, null included, counts as a
           // valid folder. For example, Boolean.FALSE gives validParentFolder false, and
           // folderInvalid then becomes true.
           validParentFolder = result instanceof Boolean ? (Boolean) result : true;
         }
         else
         {
           AdminUtil.getLogger().info("User " + currentUser
               + " with role path " + currentRole
               + " executing Docs login from UI-supplied credential state.");
           // The return value tells whether the configured parent folder is valid, and a login
           // failure arrives as an exception.
           validParentFolder = this.currSetting.login(userName, password);
         }

         this.enableTabs = true;
         this.dbStatus = adminUtil.getDocsBundle().getString("DOCS_MSG_CONNECTED");
         this.folderInvalid = !validParentFolder;
      }
      catch (Exception ex)
      {
         this.dbStatus = adminUtil.getDocsBundle().getString("DOCS_MSG_FAILEDTOCONNECT") + "\n" +
                          ex.getMessage();
         this.enableTabs = false;
         AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CONN_DOCS"), ex);
         ex.printStackTrace();
      }
   }

   /**
    * Builds the role text used only in log lines: both roles give
    * "CaptureWorkspaceManager+CaptureWorkspaceViewer", and neither gives "none".
    */
   private String getRoleSummary(boolean managerRights, boolean observer)
   {
      if (managerRights && observer)
      {
         return ROLE_MANAGER + "+" + ROLE_VIEWER;
      }
      if (managerRights)
      {
         return ROLE_MANAGER;
      }
      if (observer)
      {
         return ROLE_VIEWER;
      }
      return "none";
   }
 
   public void setDbStatus(String dbStatus)
   {
      this.dbStatus = dbStatus;
   }

   public String getDbStatus()
   {
      return dbStatus;
   }

   public void setAvailableSubFolderFields(List<SelectItem> availableSubFolderFields)
   {
      this.availableSubFolderFields = availableSubFolderFields;
   }

   public List<SelectItem> getAvailableSubFolderFields()
   {
      return availableSubFolderFields;
   }

   public void setAvailableDocFileFields(List<SelectItem> availableDocFileFields)
   {
      this.availableDocFileFields = availableDocFileFields;
   }

   public List<SelectItem> getAvailableDocFileFields()
   {
      return availableDocFileFields;
   }

   public void setEnableTabs(boolean enableTabs)
   {
      this.enableTabs = enableTabs;
   }

   public boolean isEnableTabs()
   {
      return enableTabs;
   }

   /**
    * The check uses getServerURL while the returned value is built from getDocsURL; it returns
    * null when no server URL is set.
    */
   public String getFilePickerSource()
   {
       if(this.currSetting == null ||
          this.currSetting.getServerURL() == null ||
          this.currSetting.getServerURL().isEmpty())
       {
          return null;
       }

       String source = this.currSetting.getDocsURL() + DOCS_FILEPICKER_URL;
       System.out.println(source);
       return source;
   }
   
   public void displayFilePicker(ActionEvent actionEvent)
   {
      // Earlier AppLink state is cleared first, so if creation fails getPickerURL returns null
      // rather than a stale URL.
      this.appLinkURL = null;
      this.appLinkAccessToken = null;
      this.appLinkRefreshToken = null;

      FacesContext fc = FacesContext.getCurrentInstance();

      try
      {
         AppLink al = this.currSetting.createAppLink(userName, password);
         this.appLinkURL = al.getAppLinkUrl();
         this.appLinkAccessToken = al.getAccessToken();
         this.appLinkRefreshToken = al.getRefreshToken();
      }
      catch (Exception ex)
      {
         // On failure the user sees an error FacesMessage and the popup is not opened.
         String errorMsg = adminUtil.getDocsBundle().getString("DOCS_MSG_FAILEDCREATEAPPLINK") +
                           "\n" + ex.getMessage();
         String errorTitle = adminUtil.getDocsBundle().getString("DOC_MSG_ERRORTITLE");
         FacesMessage err = new FacesMessage(FacesMessage.SEVERITY_ERROR, errorTitle, errorMsg);
         fc.addMessage(null, err);
         AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CREATE_APPLINK"), ex);
         return;
      }
      // The resolved popup ID is stored so parentFolderSelected can close the same popup.
      this.filePickerPopupId  = AdminUtil.getPopupID(POPUP_ID_FILEPICKER);
      AdminUtil.showPopUp(this.filePickerPopupId);
   }

   public void clearParentFolder(ActionEvent actionEvent)
   {
       this.currSetting.setParentFolderID(null);
       this.currSetting.setParentFolderName(null);
   }

   /**
    * Returns null until displayFilePicker has produced an AppLink URL. With a saved parent folder
    * P9 and no invalid flag, a URL ending "/folder/F1" is cut at its last "folder" and becomes
    * ".../folder/P9/dpicker/nameasc/lyt=list/cfg=np,ss,fo". The URL must therefore contain
    * "folder", or substring throws.
    */
   public String getPickerURL()
   {
       String url = null;

       if(this.appLinkURL == null)
       {
           return null;
       }
       // Open the picker in the saved parent folder unless that folder is known to be invalid
       if(this.currSetting.getParentFolderID() != null && !this.folderInvalid)
       {
           int index = this.appLinkURL.lastIndexOf("folder");
           url = appLinkURL.substring(0,index) + "folder/" + this.currSetting.getParentFolderID() + "/dpicker/nameasc/lyt=list/cfg=np,ss,fo";
       }
       else
       {
           // Without a usable saved folder, the picker opens wherever the AppLink URL points.
           url =  this.appLinkURL + "/dpicker/nameasc/lyt=list/cfg=np,ss,fo";
       }
       return url;
   }

   public void setAppLinkRefreshToken(String appLinkRefreshToken)
   {
   this.appLinkRefreshToken = appLinkRefreshToken;
   }

   public String getAppLinkRefreshToken()
   {
   return appLinkRefreshToken;
   }

   public void setAppLinkAccessToken(String appLinkAccessToken)
   {
   this.appLinkAccessToken = appLinkAccessToken;
   }

   public String getAppLinkAccessToken()
   {
   return appLinkAccessToken;
   }

   /**
    * Expects the client event parameter "selection" to be a HashMap whose own "selection" entry is
    * a list of folder maps. Only the first folder is used, and it is accepted only when it has
    * both "id" and "name".
    */
   public void parentFolderSelected(ClientEvent clientEvent)
   {
       boolean refresh = false;
       if (clientEvent.getParameters().get("selection") != null)
       {
           ArrayList selectedFolders = null;
           HashMap selectedFolder = null;

           HashMap selection = (HashMap)clientEvent.getParameters().get("selection");
           if(selection.containsKey("selection"))
           {
               selectedFolders = (ArrayList) selection.get("selection");
           }
           if((selectedFolders != null) && (selectedFolders.size() > 0) )
           {
               selectedFolder = (HashMap)selectedFolders.get(0);
           }

           if((selectedFolder != null) &&
              selectedFolder.containsKey("id") &&
              selectedFolder.containsKey("name"))
           {
               this.currSetting.setParentFolderID((String)selectedFolder.get("id"));
               this.currSetting.setParentFolderName((String)selectedFolder.get("name"));
               refresh = true;
               this.folderInvalid = false;
           }
       }
       // The popup closes whether or not a folder was accepted.
       AdminUtil.closePopUp(this.filePickerPopupId);

       // The name, ID and warning components are repainted only when the folder changed, so the
       // cleared folderInvalid warning disappears.
       if(refresh)
       {
           AdfFacesContext.getCurrentInstance().addPartialTarget(getParentFolderNameText());
           AdfFacesContext.getCurrentInstance().addPartialTarget(getParentFolderIdText());
           AdfFacesContext.getCurrentInstance().addPartialTarget(getWarningMessage());
       }
   }

   public RichMessage getWarningMessage()
   {
      // Looked up through EL from the backing bean on every call, so the component is never cached
      // in this object.
      RichMessage m = (RichMessage) AdminUtil.resolveExpression("#{backingBeanScope.docsConfigBacking.parentFolderWarningMessage}");

      return m;
   }

   public RichInputText getParentFolderNameText()
   {
      RichInputText text = (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.docsConfigBacking.parentFolderNameText}");

      return text;
   }

   public RichInputText getParentFolderIdText()
   {
      RichInputText text = (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.docsConfigBacking.parentFolderIdText}");

      return text;
   }

   public void setFolderInvalid(boolean folderInvalid)
   {
      this.folderInvalid = folderInvalid;
   }

   public boolean isFolderInvalid()
   {
      return this.folderInvalid;
   }

   public void setSystemMetadataFields(List<SelectItem> systemMetadatFields) {
        this.systemMetadataFields = systemMetadatFields;
    }

    public List<SelectItem> getSystemMetadataFields() {
        return systemMetadataFields;
    }
}
