/*
 * Backing bean for the multi-stop wizard that creates or edits an import job reading from a
 * folder, a list file or an email source. initializer must run first: it reads the job, workspace
 * and job list from pageFlowScope and sets the one config field (folderConfig, listFileConfig or
 * emailConfig) that matches the job's source, and the rest of the bean treats whichever is
 * non-null as the active source. Lazy getters fill dropdown lists from ADF iterator bindings.
 * Email accounts, field mappings, filters and document order are edited in memory through popups
 * and the OAuth callback. jobSubmitted validates, copies these edits into the config, creates or
 * updates the job, then stores account and app credentials. Many methods read cached flags such as
 * oAuthFlowConfig and emailOption, so the page must evaluate their getters before the actions that
 * depend on them.
 */
package oracle.dc.admin.view.importserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.servlet.http.HttpServletRequest;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import oracle.adf.controller.TaskFlowTrainStopModel;
import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.layout.RichToolbar;
import oracle.adf.view.rich.component.rich.nav.RichCommandNavigationItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.i18n.adf.util.DisplayUtil;
import oracle.i18n.text.DisplayNames;
import oracle.jbo.Row;
import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportSource;
import oracle.odc.importprocessor.email.EmailAccountCredentials;
import oracle.odc.importprocessor.email.EmailConnectionSecurity;
import oracle.odc.importprocessor.email.EmailConnectionType;
import oracle.odc.importprocessor.email.EmailSource;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;
import oracle.odc.importprocessor.email.ExchangeEmailSource;
import oracle.odc.importprocessor.email.ExchangeOAuthAdapter;
import oracle.odc.importprocessor.email.MessageStoreFactory;
import oracle.odc.importprocessor.email.OAuthAppCredentials;
import oracle.odc.importprocessor.email.OAuthCredentials;
import oracle.odc.importprocessor.email.OAuthException;
import oracle.odc.importprocessor.email.OAuthToken;
import oracle.odc.importprocessor.email.google.GoogleOAuthAdapter;
import oracle.odc.importprocessor.email.google.OAuthEmailAccountCredentials;
import oracle.odc.importprocessor.email.google.api.model.OAuthErrorMessage;
import oracle.odc.importprocessor.email.google.api.model.UserInfo;
import oracle.odc.importprocessor.email.ms.graph.api.Graph;
import oracle.odc.importprocessor.email.util.ProxyHandler;
import oracle.odc.importprocessor.folder.FolderSource;
import oracle.odc.importprocessor.folder.FolderSourceConfiguration;
import oracle.odc.importprocessor.listfile.ListFileSource;
import oracle.odc.importprocessor.listfile.ListFileSourceConfiguration;
import oracle.odc.recognitionprocessor.RecognitionProcessor;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.ServiceProviderRegistry;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

/**
 * Job_manager backingbean
 *
 */
public class ImportJobManager implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ImportJobManager.class.getName());
    /**
     * Roles checked by isViewerOnlyOnGrantedWorkspace. A user holding the viewer role but not the
     * manager role gets empty account lists and an empty app credential instead of the stored
     * ones.
     */
    private static final String ROLE_MANAGER = "CaptureWorkspaceManager";
    private static final String ROLE_VIEWER = "CaptureWorkspaceViewer";

    /**
     * Marker mapping value. isDefaultValue returns true only when the mapping popup's current
     * value equals this text exactly.
     */
    private static final String COMMON_ATTR_IMPORT_DEFAULTVALUE="%COMMON_ATTR_IMPORT_DEFAULTVALUE%";
    /**
     * Matches a whole list-file column token such as %FIELD_3%, with the digits in group 1. It is
     * compiled once in the constructor and used with matches(), so %FIELD_3% qualifies but
     * %FIELD_3%x and %FIELD_% do not.
     */
    private static final String LISTFILE_FIELD_REGEX_TEMPLATE = "%FIELD_(\\d+)%";

    /**
     * Suffixes passed to AdminUtil.getPopupID. Most resolved client ids are cached in the matching
     * PopupID fields on first use; the delete confirmation id is resolved again on every call.
     */
    private static final String POPUP_ID_SOURCE_SWITCH = "pSourceSwitch";
    private static final String POPUP_ID_MAPPING = "pEditMapping";
    private static final String POPUP_ID_EMAIL = "pEmail";
    private static final String POPUP_ID_CONFIRM = "pConfirmEmail";
    private static final String POPUP_ID_VERIFY_EMAIL = "pVerifyEmail";

    /**
     * Date parsing patterns offered by getDateParsingFormats, in SimpleDateFormat letters where MM
     * is the month, mm the minute and HH the 24-hour clock. Each pattern is both the item value
     * and its label.
     */
    private static final String FORMAT_yyyy_mm_dd = "yyyy-MM-dd";
    private static final String FORMAT_yyyy_mm_ddhhmm = "yyyy-MM-dd HH:mm";
    private static final String FORMAT_yyyy_mm_ddhhmmss = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_mm_dd_yyyy = "MM-dd-yyyy";
    private static final String FORMAT_mm_dd_yyyyhhmm = "MM-dd-yyyy HH:mm";
    private static final String FORMAT_mm_dd_yyyyhhmmss = "MM-dd-yyyy HH:mm:ss";
    private static final String FORMAT_dd_mm_yyyy = "dd-MM-yyyy";
    private static final String FORMAT_dd_mm_yyyyhhmm = "dd-MM-yyyy HH:mm";
    private static final String FORMAT_dd_mm_yyyyhhmmss = "dd-MM-yyyy HH:mm:ss";
    private static final String FORMAT_mmddyyyy = "MM/dd/yyyy";
    private static final String FORMAT_mmddyyyyhhmm = "MM/dd/yyyy HH:mm";
    private static final String FORMAT_mmddyyyyhhmmss = "MM/dd/yyyy HH:mm:ss";
    private static final String FORMAT_yyyymmdd = "yyyy/MM/dd";
    private static final String FORMAT_yyyymmddhhmm = "yyyy/MM/dd HH:mm";
    private static final String FORMAT_yyyymmddhhmmss = "yyyy/MM/dd HH:mm:ss";
    private static final String FORMAT_ddmmyyyy = "dd/MM/yyyy";
    private static final String FORMAT_ddmmyyyyhhmm = "dd/MM/yyyy HH:mm";
    private static final String FORMAT_ddmmyyyyhhmmss = "dd/MM/yyyy HH:mm:ss";
    private static final String SPACE = " ";
    private static Object ctx;

    /**
     * Job being edited, shared with the task flow through pageFlowScope. Almost every getter
     * dereferences it, so it must be set before the pages render. jobSubmitted may replace it with
     * the row returned by the create query.
     */
    private ImportJob currJob;
    /**
     * Working copy of the mapping row opened in the mapping popup. The job's mapping map changes
     * only when editMappingOK sees an OK outcome.
     */
    private FieldMappingData currMapping;
    private CaptureWorkspaceEntity currWorkspace;
    /**
     * Account edited in the email popup. jobSubmitted also reassigns it just before each execution
     * of the createPasswordCredential binding.
     */
    private EmailAccountCredentials currEmailAccount;
    /**
     * Account built from an OAuth redirect, checked by validateOAuthEmailAccount before it is
     * added to allOAuthEmailAccounts.
     */
    private OAuthEmailAccountCredentials currOAuthEmailAccount;
    /**
     * App client ID and secret, loaded lazily by getOauthAppCredential. jobSubmitted overwrites
     * them with the values typed on the page before executing createOAuthAppPasswordCredential.
     */
    private OAuthAppCredentials oauthAppCredential;
    /**
     * Class name of the chosen import source. importSourceChanged reads a non-null value as a
     * source already chosen, and handleCommitDriverSwitch treats it as the newly selected source.
     */
    private String currSource;
    /**
     * Cache of the request scheme test. getEmailConnectionTypes reads this field rather than
     * calling isSslMode, so isSslMode must have been evaluated before that list is first built.
     */
    private boolean sslMode;
    /**
     * At most one of these three is non-null, and that one identifies the active source.
     * cleanUpImportSource nulls all three, and validateJob rejects the job when all are null.
     */
    private FolderSourceConfiguration folderConfig;
    private ListFileSourceConfiguration listFileConfig;
    private EmailSourceConfiguration emailConfig;
    /**
     * Null means not loaded. The model getters load them lazily. jobSubmitted reads non-null as a
     * sign the accounts were shown, and then deletes the stored credential map and sync state
     * before writing the accounts again.
     */
    private List<EmailAccountCredentials> allEmailAccounts;
    private List<OAuthEmailAccountCredentials> allOAuthEmailAccounts;
    private CollectionModel oAuthEmailAccountsModel;
    /**
     * Fixed entries for the email document order, compared by getDocOrders with contains and
     * remove. Each is created with a numeric document type: s1 is 0, s2 is 1, s3 is 3 and s4 is 2,
     * so s3 and s4 are crossed relative to their type codes.
     */
    private DocumentOrderData s1;
	private DocumentOrderData s2;
	private DocumentOrderData s3;
	private DocumentOrderData s4;
    /**
     * Cached dropdown contents. Null means the next getter call rebuilds the list from its binding
     * or bundle.
     */
    private List<SelectItem> statusList;
    private List<SelectItem> emailConnectionSecurity;
    private List<SelectItem> displayDateFormats;
    private List<SelectItem> scriptList;
    private List<SelectItem> importSources;
    private List<SelectItem> locales;
    private List<SelectItem> docTypes;
    private List<SelectItem> batchProcessors;
    private List<SelectItem> batchProcessorJobs;
    private List<SelectItem> importFrequencyList;
    private List<SelectItem> dbLookupList;
    private List<SelectItem> batchNoteMasks;
    private List<SelectItem> searchFieldList;
    private List<SelectItem> mappableAttributes;
    private List<SelectItem> folderSortTypes;
    private List<SelectItem> sortOrders;
    private List<SelectItem> emailProtocols;
    private List<SelectItem> availableDocOrder;
    private List<SelectItem> encodings;
    private List<SelectItem> emailConnectionTypes;
    /**
     * Jobs from pageFlowScope, used only by ValidateJobName to find duplicate names.
     */
    private List<ImportJob> jobs;
    /**
     * Ordered document entries for the email source. jobSubmitted saves them as their integer
     * document types.
     */
    private List<DocumentOrderData> docOrders;
    /**
     * Rows of the mapping table. editMappingOK sets it to null so the next render rebuilds it from
     * currJob's mappings.
     */
    private List<FieldMappingData> fieldMappingList;
    /**
     * Always three entries, in the order from address, subject, message body. jobSubmitted reads
     * them by index 0 to 2.
     */
    private List<MessageFilterData> msgFilterList;
    /**
     * Always three entries, in the order low, normal, high. jobSubmitted reads them by index.
     */
    private List<BatchPriorityData> priorityList;
    /**
     * Index definitions of the workspace. Only getIndexDefName and initfieldMappingList load them,
     * while editMapping and getDataType iterate them directly, so the mapping table must have been
     * built first.
     */
    private List<IndexDefinitionEntity> indexDefs;
    /**
     * Set by editMapping when the field being mapped has date type; isEnableDate combines it with
     * the mapped value.
     */
    private boolean enableDate = false;
    /**
     * True when the job already had a JobID at initialization. setFolderList then clears the
     * stored email sync state.
     */
    private boolean isEdit;
    /**
     * Resolved popup client ids, null until first needed, then reused for later show and close
     * calls.
     */
    private String emailPopupID;
    private String mappingPopupID;
    private String newPopupID;
    private String warningPopupID;
    /**
     * Text of the password and confirmation fields. Null means derive it from currEmailAccount on
     * the next read, which addEmailAccount and editEmailAccount force by resetting both.
     */
    private String password;
    private String confirmPassword;
    private String confirmDeletePopupID;
    /**
     * Folder field text as last entered or built. setFolderList splits it into emailConfig's
     * folder list.
     */
    private String folderList;
    /**
     * Selected note flags, each a single bit value from getBatchNoteMasks.
     */
    private List<Integer> noteMasks;
    private String headerText;
    private boolean isEditEmail;
    /**
     * Canonical name of the selected processor's job class, or empty when the processor has none.
     * batchProcessorChanged briefly sets it to the processor class name until the job list is
     * reloaded.
     */
    private String processorJobClass;
    /**
     * Port for the chosen IMAP security mode: 993 for SSL/TLS, otherwise 143.
     */
    private Integer defaultPort;
    private String verifyTitle;
    private String verifyMessage;
    /**
     * Format picked in the date format dialog. It is applied to currJob only on OK and cleared
     * after every outcome.
     */
    private String selectedDisplayFormat;
    private Pattern fieldRegExPattern;
    private AdminHelp adminHelp;
    private AdminUtil adminUtil; //Utility class to keep all common utility in one place.
    private PreferenceManager preferenceManager;
    /**
     * For these four values, null means load from the stored app credential on the next read,
     * while an empty string keeps the field empty.
     */
    private String clientID;
    private String clientSecret;
    private String googleClientID;
    private String googleClientSecret;
    private String authCode;
    /**
     * Email connection kind: 0 IMAP, 1 Exchange web services, 2 Google, 3 Microsoft Graph, as set
     * by initializer and connectionProtocolChanged.
     */
    private int emailOption = 0;
    /**
     * Built once by getRedirectURL and reused. The same value must reach the authorization URL and
     * the later code exchange.
     */
    private String redirectURL;
    /**
     * Updated only by isoAuthFlowConfig. The getters, jobSubmitted and performDeleteEmail read the
     * cached value, so it reflects the last time the page evaluated that getter.
     */
    private boolean oAuthFlowConfig;
    private int configuredServiceType;
    /**
     * Job name when the wizard opened; ValidateJobName accepts an unchanged name without checking
     * for duplicates.
     */
    private String originalJobName;
    
    public boolean isoAuthFlowConfig() {
        // The accounts come from an authorization redirect for Google, and for Exchange web
        // services or Graph when the service type is 2. emailConfig is read only for options 1 and
        // 3. For example, option 3 with type 1 gives false, because that mode uses a password
        // grant instead.
        if(((emailOption == 1 || (emailOption == 3))  && emailConfig.getExchangeServiceType() == 2) || emailOption == 2) {
            oAuthFlowConfig = true;
        } else {
            oAuthFlowConfig =false;
        }
         
        return oAuthFlowConfig;
    }

    /**
     * preferenceManager is not created here. It must be injected through setPreferenceManager
     * before initializer or any help method runs.
     */
    public ImportJobManager() {
        super();
        adminUtil = new AdminUtil(); //Utility class to keep all common utility in one place.
        adminHelp = new AdminHelp();
        // Compiling once avoids a new Pattern on every isEnableDate call during rendering.
        fieldRegExPattern = Pattern.compile(LISTFILE_FIELD_REGEX_TEMPLATE);
    }

    public void summaryInitializer() {
        // Runs the full initialization first, because that sets the general page's help id, and
        // then replaces it with the summary page's.
        initializer();
        //import current stop summary help page.
        preferenceManager.setContextHelpID("c_import_job_summary.htm-A1003105421");
        preferenceManager.setHowDoIHelpID(null);
    }
    
    public CollectionModel getoAuthEmailAccountsModel() {

        // Loads only once per initialization. If oAuthFlowConfig is false at the first call, an
        // empty list is cached and stays until initializer resets the field to null.
        if(allOAuthEmailAccounts == null){
          if(oAuthFlowConfig) {
              initOAuthEmailAccounts();
          } else{
              allOAuthEmailAccounts = new ArrayList<OAuthEmailAccountCredentials>();
          }
        }
        // A new model is made each call but wraps the same list, so additions and removals on the
        // list show in the table after a partial refresh.
        CollectionModel oauthEmailAccountsModel =
            new SortableModel(allOAuthEmailAccounts);

        return oauthEmailAccountsModel;
    }

    public void initializer() {
        // Pulls the shared wizard state from pageFlowScope. currJob must be present, because its
        // source class name is read at once.
        Map<String, Object> pageFlowScopeMap =
            AdfFacesContext.getCurrentInstance().getPageFlowScope();
        currJob = (ImportJob)pageFlowScopeMap.get("currJob");
        currWorkspace = (CaptureWorkspaceEntity)pageFlowScopeMap.get("currWorkspace");
        jobs = (ArrayList<ImportJob>)pageFlowScopeMap.get("jobs");
        originalJobName = (String)pageFlowScopeMap.get("originalJobName");
        currSource = currJob.getImportSourceClassName();
        // Clearing both account lists makes the model getters reload stored accounts for this job
        // on the next render.
        allEmailAccounts = null;
        allOAuthEmailAccounts=null;
        // Nulls all three configs before setting the one that matches, so a source from an earlier
        // job cannot stay active.
        cleanUpImportSource();
        // An existing job keeps its saved config. A new job leaves all three configs null until
        // importSourceChanged creates one.
        if (currJob.getJobID() != null) {
            isEdit = true;
            if (FolderSource.class.getName().equals(currSource)) {
                folderConfig =
                    (FolderSourceConfiguration)currJob.getImportSourceConfig();
            } else if (ListFileSource.class.getName().equals(currSource)) {
                listFileConfig =
                    (ListFileSourceConfiguration)currJob.getImportSourceConfig();
            } else if (EmailSource.class.getName().equals(currSource) &&
                       (currJob.getImportSourceConfig() instanceof
                        EmailSourceConfiguration)) {
                emailConfig =
                        (EmailSourceConfiguration)currJob.getImportSourceConfig();
                
                // Derives emailOption from the saved connection type. Only the IMAP branch sets
                // the default port, because the other kinds do not use an IMAP security mode.
                if(emailConfig.getConnectionType() == EmailConnectionType.GOOGLE) {
                    emailOption = 2;
                } else if(emailConfig.getConnectionType() == EmailConnectionType.EWS) {
                    emailOption =1;
                } else if(emailConfig.getConnectionType() == EmailConnectionType.MS_GRAPH) {
                    emailOption =3;
                }else {
                    emailOption =0;
                    emailSourceTaskFlowInitializer();
                }
             
            }

        } else {
            isEdit = false;
        }

        // Document order entries offered for the email source.
        s1 = new DocumentOrderData(EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE,
                                                  adminUtil.getImpBundle().getString("MSG_BODY_TEXT"));
                                                  
        s2 = new DocumentOrderData(EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE,
                                                  adminUtil.getImpBundle().getString("MSG_BODY_EML"));
                                                  
        s3 = new DocumentOrderData(EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS,
                                                  adminUtil.getImpBundle().getString("ATTACHMENT"));
        
        s4 = new DocumentOrderData(EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE,
                                                  adminUtil.getImpBundle().getString("EML_FILE"));
        // The offered and chosen entries are rebuilt from these, not kept from an earlier run.
        availableDocOrder = null;
        docOrders = null;


        //import current stop general help page.
        preferenceManager.setContextHelpID("c_import_job_general.htm-BABIAGBE");
        preferenceManager.setHowDoIHelpID(null);
    }

    /**
     * default tab capture file Items
     */
    public void finalizer() {
        // Restores the help ids of the capture tab that the wizard was opened from.
        preferenceManager.setContextHelpID("a_capture_tab.htm-A1002954457");
        preferenceManager.setHowDoIHelpID(null);

    }

    public void emailSourceTaskFlowInitializer() {
        // 993 and 143 are the standard ports for IMAP over implicit TLS and for plain or STARTTLS
        // IMAP.
        if (emailConfig.getImapConnectSecurity() ==
            EmailConnectionSecurity.SSL_TLS) {
            defaultPort = 993;
        } else {
            defaultPort = 143;
        }
    }


    public boolean isJobSupported() {

        FacesContext fc = FacesContext.getCurrentInstance();
        // Evaluates #{bindings} to reach the page definition of the current view, so it works only
        // while a view that declares isFeatureSupported is active.
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc,
                                                                          "#{bindings}",
                                                                          DCBindingContainer.class);
        OperationBinding operationBinding =
            bindingContainer.getOperationBinding("isFeatureSupported");
        operationBinding.execute();
        // The binding result is unboxed on return. getBatchProcessors calls this once for each
        // RecognitionProcessor row.
        return (Boolean)operationBinding.getResult();
    }

    /**
     * Set import job value.
     * @param currJob its import job.
     */
    public void setCurrJob(ImportJob currJob) {
        this.currJob = currJob;
    }

    /**
     * Get import job value.
     * @return currJob its import job.
     */
    public ImportJob getCurrJob() {
        return currJob;
    }

    /**
     * Get status list.
     * @return list its status list.
     */
    public List<SelectItem> getStatusList() {
        // Built once. The first item is the shared none entry, followed by one item per batch
        // status with the status id as value.
        if (statusList == null) {
            statusList = new ArrayList<SelectItem>();
            statusList.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding listIter =
                bindingContainer.findIteratorBinding("loadBatchStatusesIter");
            // A range size of -1 makes the iterator hold all rows instead of one page, so
            // getAllRowsInRange returns every status.
            listIter.setRangeSize(-1);
            // Re-runs the query so that the list reflects the current data source when it is first
            // built.
            listIter.executeQuery();

            // The loop reads rows by range index. The array length only sets the count.
            if (listIter.getAllRowsInRange() != null) {
                int size = listIter.getAllRowsInRange().length;
                for (int i = 0; i < size; i++) {
                    DCDataRow datRow =
                        (DCDataRow)listIter.getRowAtRangeIndex(i);
                    BatchStatusEntity bse =
                        (BatchStatusEntity)datRow.getDataProvider();
                    statusList.add(new SelectItem(bse.getStatusID(),
                                                  bse.getValue()));
                }
            }
        }
        return statusList;
    }

    /**
     * Set status list.
     * @param List value.
     */
    public void setStatusList(List<SelectItem> statusList) {
        this.statusList = statusList;
    }

    /**
     * Set script list.
     * @param List value.
     */
    public void setScriptList(List<SelectItem> scriptList) {
        this.scriptList = scriptList;
    }

    /**
     * Get script list.
     * @return list its script list.
     */
    public List<SelectItem> getScriptList() {
        // Same pattern as the status list: a none item, then every script from the
        // product-filtered iterator, with the script id as value.
        if (scriptList == null) {
            scriptList = new ArrayList<SelectItem>();
            scriptList.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding listIter =
                bindingContainer.findIteratorBinding("loadScriptsForProductIter");
            listIter.setRangeSize(-1);
            listIter.executeQuery();

            if (listIter.getAllRowsInRange() != null) {
                int size = listIter.getAllRowsInRange().length;
                for (int i = 0; i < size; i++) {
                    DCDataRow datRow =
                        (DCDataRow)listIter.getRowAtRangeIndex(i);
                    ScriptEntity s = (ScriptEntity)datRow.getDataProvider();
                    scriptList.add(new SelectItem(s.getScriptID(),
                                                  s.getScriptName()));
                }
            }

        }
        return scriptList;
    }

    /**
     * Get product id.
     * @return String its product id.
     */
    public String getProductID() {
        // Returns a fixed identifier string that does not depend on the job or workspace.
        return "8868b691-33c5-4d59-89db-efe7716b9c79";
    }
    
    /**
     * Set import source.
     * @param List value.
     */
    public void setImportSources(List<SelectItem> importSources) {
        this.importSources = importSources;
    }
    
    /**
     * Get import source.
     * @return list its import source.
     */
    public List<SelectItem> getImportSources() {
        // The value of each item is the implementation class name of the source. initializer,
        // importSourceChanged and getMappableAttributes compare it against FolderSource,
        // ListFileSource and EmailSource class names.
        if (importSources == null) {
            importSources = new ArrayList<SelectItem>();
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding listIter =
                bindingContainer.findIteratorBinding("loadImportSourcesIter");
            // No range size is set here, so only the rows in the iterator's current range are
            // offered.
            listIter.executeQuery();

            if (listIter.getAllRowsInRange() != null) {
                int size = listIter.getAllRowsInRange().length;
                for (int i = 0; i < size; i++) {
                    DCDataRow datRow =
                        (DCDataRow)listIter.getRowAtRangeIndex(i);
                    ImportSource impSource =
                        (ImportSource)datRow.getDataProvider();
                    importSources.add(new SelectItem(impSource.getClass().getName(),
                                                     impSource.getSourceName()));
                }
            }
        }
        return importSources;
    }
    
    /**
     * Get locales
     * @return list its locales
     */
    public List<SelectItem> getLocales() {
        // Built once per bean, in the session locale at first use. Keys are Locale objects and
        // labels are names in that locale, in the order the map iterates.
        if (locales == null) {
            PreferenceManager pm = PreferenceManager.getSessionBean();
            Locale inLocale = pm.getLocale();
            DisplayUtil displayUtil = new DisplayUtil(inLocale);
            locales = new ArrayList<SelectItem>();
            Map<Locale, String> localeMaps = displayUtil.getCommonLocales();
            Iterator it = localeMaps.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Locale, String> currLocaleEntry =
                    (Map.Entry<Locale, String>)it.next();

                SelectItem localeItem =
                    new SelectItem(currLocaleEntry.getKey(), currLocaleEntry.getValue());
                locales.add(localeItem);
            }
        }
        return locales;
    }

    /**
     * Edit Mapping.
     * @param actionEvent edit mapping action event
     */
    public void editMapping(ActionEvent actionEvent) {
        // A mapping row must be selected. With no selection the index is -1 and the list lookup
        // fails.
        RichTable mappingsTable = getMappingsTable();
        int selectedRow = getSelectedRowIndex(mappingsTable);
        FieldMappingData temp = fieldMappingList.get(selectedRow);
        // Stays 1 when the field has no index definition, and then enableDate keeps its previous
        // value.
        int dataType = 1;
        Iterator<IndexDefinitionEntity> it = indexDefs.iterator();
        while (it.hasNext()) {
            IndexDefinitionEntity e = it.next();
            // indexDefs must already be loaded, which happens when the mapping table model is
            // first built.
            if (e.getIndexFieldID().equals(temp.getCaptureFieldID())) {
                dataType = e.getDataType();
                if (e.getDataType() ==
                    IndexDefinitionEntity.FT_DATE) {
                    enableDate = true;
                } else {
                    enableDate = false;
                }
                break;
            }
        }
        // The popup edits a copy, so cancelling leaves the table row and the job's mappings
        // unchanged.
        currMapping =
                new FieldMappingData(temp.getCaptureFieldID(), dataType, temp.getCaptureField(),
                                     temp.getFieldMappingInfo());

        // Resolved once and cached. Later openings reuse the same popup id.
        if (mappingPopupID == null) {
            mappingPopupID =
                    AdminUtil.getPopupID(POPUP_ID_MAPPING);
        }

        AdminUtil.showPopUp(mappingPopupID);
    }

    /**
     * Get date formats
     * @return list its date formats
     */
    public List<SelectItem> getDateParsingFormats() {
        // Built once with ISO-style patterns first, then month-first dash, day-first dash,
        // month-first slash, year-first slash and day-first slash, each in date, minute and second
        // precision.
        if (displayDateFormats == null) {
            displayDateFormats = new ArrayList<SelectItem>();
            displayDateFormats.add(new SelectItem(FORMAT_yyyy_mm_dd,
                                                  FORMAT_yyyy_mm_dd));
            displayDateFormats.add(new SelectItem(FORMAT_yyyy_mm_ddhhmm,
                                                  FORMAT_yyyy_mm_ddhhmm));
            displayDateFormats.add(new SelectItem(FORMAT_yyyy_mm_ddhhmmss,
                                                  FORMAT_yyyy_mm_ddhhmmss));
            displayDateFormats.add(new SelectItem(FORMAT_mm_dd_yyyy,
                                                  FORMAT_mm_dd_yyyy));
            displayDateFormats.add(new SelectItem(FORMAT_mm_dd_yyyyhhmm,
                                                  FORMAT_mm_dd_yyyyhhmm));
            displayDateFormats.add(new SelectItem(FORMAT_mm_dd_yyyyhhmmss,
                                                  FORMAT_mm_dd_yyyyhhmmss));
            displayDateFormats.add(new SelectItem(FORMAT_dd_mm_yyyy,
                                                  FORMAT_dd_mm_yyyy));
            displayDateFormats.add(new SelectItem(FORMAT_dd_mm_yyyyhhmm,
                                                  FORMAT_dd_mm_yyyyhhmm));
            displayDateFormats.add(new SelectItem(FORMAT_dd_mm_yyyyhhmmss,
                                                  FORMAT_dd_mm_yyyyhhmmss));
            displayDateFormats.add(new SelectItem(FORMAT_mmddyyyy,
                                                  FORMAT_mmddyyyy));
            displayDateFormats.add(new SelectItem(FORMAT_mmddyyyyhhmm,
                                                  FORMAT_mmddyyyyhhmm));
            displayDateFormats.add(new SelectItem(FORMAT_mmddyyyyhhmmss,
                                                  FORMAT_mmddyyyyhhmmss));
            displayDateFormats.add(new SelectItem(FORMAT_yyyymmdd,
                                                  FORMAT_yyyymmdd));
            displayDateFormats.add(new SelectItem(FORMAT_yyyymmddhhmm,
                                                  FORMAT_yyyymmddhhmm));
            displayDateFormats.add(new SelectItem(FORMAT_yyyymmddhhmmss,
                                                  FORMAT_yyyymmddhhmmss));
            displayDateFormats.add(new SelectItem(FORMAT_ddmmyyyy,
                                                  FORMAT_ddmmyyyy));
            displayDateFormats.add(new SelectItem(FORMAT_ddmmyyyyhhmm,
                                                  FORMAT_ddmmyyyyhhmm));
            displayDateFormats.add(new SelectItem(FORMAT_ddmmyyyyhhmmss,
                                                  FORMAT_ddmmyyyyhhmmss));

        }
        return displayDateFormats;
    }

    /**
     * Get selected row count
     * @return int selected row count
     */
    public int getSelectedRowCount() {
        RichTable mappingsTable = getMappingsTable();
        // The table is resolved from another backing bean and can be null when that view is not
        // rendered, so a missing table counts as no selection.
        if ((mappingsTable != null) &&
            (mappingsTable.getSelectedRowKeys() != null)) {
            return mappingsTable.getSelectedRowKeys().size();
        }
        return 0;
    }

    /**
     * Get selected row index
     * @return int selected row index
     * @param RichTable input parameter
     */
    private int getSelectedRowIndex(RichTable table) {
        // Returns the first key in the set's iteration order. Row keys are Integer positions in
        // the list behind the SortableModel, so the result indexes that list directly. Returns -1
        // when nothing is selected.
        RowKeySet selected = table.getSelectedRowKeys();
        if (selected.size() > 0) {
            Iterator it = selected.iterator();
            Integer rowIndex = (Integer)it.next();
            return rowIndex.intValue();
        }
        return -1;
    }

    /**
     * Set document type.
     * @param List value.
     */
    public void setDocTypes(List<SelectItem> docTypes) {
        this.docTypes = docTypes;
    }

    /**
     * Get document type.
     * @return List edit doc type
     */
    public List<SelectItem> getDocTypes() {
        // Same pattern as the status list: a none item, then every document type with its id as
        // value.
        if (docTypes == null) {
            docTypes = new ArrayList<SelectItem>();
            docTypes.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding listIter =
                bindingContainer.findIteratorBinding("loadDocumentTypesIter");
            listIter.setRangeSize(-1);
            listIter.executeQuery();

            if (listIter.getAllRowsInRange() != null) {
                int size = listIter.getAllRowsInRange().length;
                for (int i = 0; i < size; i++) {
                    DCDataRow datRow =
                        (DCDataRow)listIter.getRowAtRangeIndex(i);
                    DocumentTypeEntity dte =
                        (DocumentTypeEntity)datRow.getDataProvider();
                    docTypes.add(new SelectItem(dte.getDocTypeID(),
                                                dte.getDocTypeName()));
                }
            }

        }
        return docTypes;
    }

    /**
     * Set batch processors
     * @param List value
     */
    public void setBatchProcessors(List<SelectItem> batchProcessors) {
        this.batchProcessors = batchProcessors;
    }

    /**
     * Get batch processors
     * @return List batch processors
     */
    public List<SelectItem> getBatchProcessors() {
        // Offers every batch processor from the binding after a none item, but
        // RecognitionProcessor only when the isFeatureSupported operation returns true.
        if (batchProcessors == null) {
            batchProcessors = new ArrayList<SelectItem>();
            batchProcessors.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding listIter =
                bindingContainer.findIteratorBinding("loadBatchProcessorsIter");
            // Like the import sources, no range size is set, so only the current range of
            // processors is read.
            listIter.executeQuery();

            if (listIter.getAllRowsInRange() != null) {
                int size = listIter.getAllRowsInRange().length;
                for (int i = 0; i < size; i++) {
                    DCDataRow datRow =
                        (DCDataRow)listIter.getRowAtRangeIndex(i);
                    DCBatchProcessor batchProc =
                        (DCBatchProcessor)datRow.getDataProvider();
                    if (batchProc.getClass().getName().equals(RecognitionProcessor.class.getName())) {
                        if (isJobSupported()) {
                            batchProcessors.add(new SelectItem(batchProc.getClass().getName(),
                                                               batchProc.getProcessorName()));
                        }
                    } else
                        batchProcessors.add(new SelectItem(batchProc.getClass().getName(),
                                                           batchProc.getProcessorName()));
                }
            }

        }
        return batchProcessors;
    }

    /**
     * Set batch processor jobs
     * @param List value
     */
    public void setBatchProcessorJobs(List<SelectItem> batchProcessorJobs) {
        this.batchProcessorJobs = batchProcessorJobs;
    }

    /**
     * Get batch processor jobs
     * @return List batch processor jobs
     */
    public List<SelectItem> getBatchProcessorJobs() {
        // Only runs once a processor is chosen. With no processor, the field stays null and the
        // page receives null.
        if (batchProcessorJobs == null &&
            currJob.getBatchProcessorClassName() != null &&
            !currJob.getBatchProcessorClassName().isEmpty()) {

            // Resolves the processor implementation by class name. An unknown name caches an empty
            // list so the lookup is not repeated on every render.
            DCBatchProcessor bp =
                ServiceProviderRegistry.findProvider(DCBatchProcessor.class,
                                                                      currJob.getBatchProcessorClassName(),
                                                                      LOGGER);
            if (bp == null) {
                LOGGER.warning("Unsupported batch processor " +
                               currJob.getBatchProcessorClassName());
                batchProcessorJobs = new ArrayList<SelectItem>();
                return batchProcessorJobs;
            }
            // processorJobClass becomes the canonical name of the processor's job class, or empty
            // when it declares none.
            if (bp.getProcessorJobClass() != null) {
                processorJobClass = bp.getProcessorJobClass().getCanonicalName();
            } else {
                processorJobClass = "";
            }

            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding listIter =
                bindingContainer.findIteratorBinding("loadBatchProcessorJobsIter");
            listIter.setRangeSize(-1);
            listIter.executeQuery();

            if (listIter.getAllRowsInRange() != null) {
                int size = listIter.getAllRowsInRange().length;
                // When the query returns no rows the field stays null, so callers get null and the
                // next call runs the lookup again.
                if (size > 0) {
                    batchProcessorJobs = new ArrayList<SelectItem>();
                }
                for (int i = 0; i < size; i++) {
                    DCDataRow datRow =
                        (DCDataRow)listIter.getRowAtRangeIndex(i);
                    BatchProcessorJob batchProcJob =
                        (BatchProcessorJob)datRow.getDataProvider();
                    batchProcessorJobs.add(new SelectItem(batchProcJob.getJobID(),
                                                          batchProcJob.getJobName()));
                }
            }

        }
        return batchProcessorJobs;
    }

    /**
     * Set import frequency
     * @param List value
     */
    public void setImportFrequencyList(List<SelectItem> importFrequencyList) {
        this.importFrequencyList = importFrequencyList;
    }

    /**
     * Get import frequency
     * @return List import frequency
     */
    public List<SelectItem> getImportFrequencyList() {
        // Frequency values are the ImportJob constants. The labels come from the import bundle in
        // ascending order of interval.
        if (importFrequencyList == null) {
            importFrequencyList = new ArrayList<SelectItem>();
            importFrequencyList.add(new SelectItem(ImportJob.FREQ_30_SECOND,
                                                   adminUtil.getImpBundle().getString("FREQ_30_SECOND")));
            importFrequencyList.add(new SelectItem(ImportJob.FREQ_1_MINUTE,
                                                   adminUtil.getImpBundle().getString("FREQ_1_MINUTE")));
            importFrequencyList.add(new SelectItem(ImportJob.FREQ_5_MINUTES,
                                                   adminUtil.getImpBundle().getString("FREQ_5_MINUTE")));
            importFrequencyList.add(new SelectItem(ImportJob.FREQ_15_MINUTES,
                                                   adminUtil.getImpBundle().getString("FREQ_15_MINUTES")));
            importFrequencyList.add(new SelectItem(ImportJob.FREQ_30_MINUTES,
                                                   adminUtil.getImpBundle().getString("FREQ_30_MINUTES")));
            importFrequencyList.add(new SelectItem(ImportJob.FREQ_1_HOUR,
                                                   adminUtil.getImpBundle().getString("FREQ_1_HOUR")));
            importFrequencyList.add(new SelectItem(ImportJob.FREQ_DAILY,
                                                   adminUtil.getImpBundle().getString("FREQ_DAILY")));
        }
        return importFrequencyList;
    }
    
    public boolean isSslMode() {
        // Recomputed from the request scheme on every call, so a value passed to setSslMode lasts
        // only until the next read.
        HttpServletRequest request =
            (HttpServletRequest)getExternalContext().getRequest();
            sslMode = request.getScheme().equals("https");
        return sslMode;
    }

    public void setSslMode(boolean sslMode) {
        this.sslMode = sslMode;
    }
    
    /**
     * Validate import job
     * @return boolean valid import job
     */
    private boolean validateJob() {
        boolean valid = true;
        if (folderConfig != null) {
            // A folder source needs a folder. Post-processing option 1 also needs a file
            // extension, and option 2 needs a file prefix.
            if (folderConfig.getFolder() == null ||
                folderConfig.getFolder().isEmpty()) {
                valid = false;
            }
            if (folderConfig.getPostProcessingOption() == 1 &&
                folderConfig.getFileExtension() == null) {
                valid = false;
            }
            if (folderConfig.getPostProcessingOption() == 2 &&
                folderConfig.getFilePrefix() == null) {
                valid = false;
            }

            if (!valid) {
                FacesContext fc = FacesContext.getCurrentInstance();
                FacesMessage err =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("ERROR_MESSAGE_POST_PROCESS"),
                                     adminUtil.getMsgBundle().getString("ERROR_MESSAGE_POST_PROCESS"));
                fc.addMessage(null, err);
                return valid;
            }
        } else if (listFileConfig != null) {
            if (listFileConfig.getFolder() == null ||
                listFileConfig.getFolder().isEmpty()) {
                valid = false;
            }
            if (listFileConfig.getPostProcessingOption() == 1 &&
                listFileConfig.getFileExtension() == null) {
                valid = false;
            }
            if (listFileConfig.getPostProcessingOption() == 2 &&
                listFileConfig.getFilePrefix() == null) {
                valid = false;
            }

            if (!valid) {
                FacesContext fc = FacesContext.getCurrentInstance();
                FacesMessage err =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("ERROR_MESSAGE_POST_PROCESS"),
                                     adminUtil.getMsgBundle().getString("ERROR_MESSAGE_POST_PROCESS"));
                fc.addMessage(null, err);
                return valid;
            }

            //Add validation for maxFieldsPerRecord
            if (currJob.getFieldMappings().size() > listFileConfig.getMaxFieldsPerRecord()) {
                FacesContext fc = FacesContext.getCurrentInstance();
                FacesMessage err =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("IMP_INVALID_TITLE"),
                                     adminUtil.getMsgBundle().getString("IMP_INVALID_LIST_CONFIF_MSG"));
                fc.addMessage(null, err);
                valid = false;
                return valid;
            }
        } else if (emailConfig != null) {
            // Google needs both app client ID and secret. The getters fall back to the stored app
            // credential when the fields are null. Port and security are not checked in this case.
            if (emailOption == 2) {
                if (getGoogleClientID() == null || getGoogleClientID().isEmpty()) {
                    valid = false;
                } else if (getGoogleClientSecret() == null ||
                    getGoogleClientSecret().isEmpty()) {
                    valid = false;
                } else {
                    valid = true;
                }
            } else {
                // Every other email kind needs a positive port and an IMAP security setting.
                if (emailConfig.getPort() <= 0 ||
                    emailConfig.getImapConnectSecurity() == null) {
                    valid = false;
                }
                // Exchange web services needs a server name or a service URL. For example, server
                // null with URL "x" passes, while server "" with URL null fails.
                if(emailOption ==1) {
                    if(emailConfig.getServerName()==null) {
                        if(emailConfig.getExchangeServiceURL() == null)
                            valid = false;
                        else if(emailConfig.getExchangeServiceURL().isEmpty())
                            valid =false;
                    }
                    if(emailConfig.getExchangeServiceURL() ==null) {
                        if(emailConfig.getServerName() == null)
                            valid=false;
                        else if(emailConfig.getServerName().isEmpty())
                            valid = false;
                    }
                }
                // Any service type other than 0 on an Exchange option uses an app registration, so
                // client ID, secret and tenant are required.
                boolean isExchangeOnline =
                    (emailConfig.isIsExchangeMailOption() &&
                     emailConfig.getExchangeServiceType() != 0);
                if (isExchangeOnline) {
                    if (getClientID() == null || getClientID().isEmpty()) {
                        valid = false;
                    } else if (getClientSecret() == null ||
                        getClientSecret().isEmpty()) {
                        valid = false;
                    } else if (emailConfig.getAppTenantId() == null ||
                        emailConfig.getAppTenantId().isEmpty()) {
                        valid = false;
                    }
                }
            }
        } else {
            valid = false;
        }
        if (!valid) {
            FacesContext fc = FacesContext.getCurrentInstance();
            FacesMessage err =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("IMP_IMCOMPLETE_TITLE"),
                                 adminUtil.getMsgBundle().getString("IMP_INCOMPLETE_MSG"));
            fc.addMessage(null, err);
        }
        return valid;
    }
    
    /**
     * Submit performed.
     * @return String
     */
    public String jobSubmitted() {
        boolean credentialStoreFailed = false;
        // submit logic here
        if (!validateJob()) {
            return null;
        } else {
            currJob.setWorkspaceID(currWorkspace.getWorkspaceID());
            // Trimming the name matches ValidateJobName, which compares trimmed names.
            currJob.setJobName(currJob.getJobName().trim());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            if (currJob.getJobID() !=
                null) {

                // For an existing job whose accounts were loaded in this session, the stored
                // credential map and email sync state are deleted so the accounts written below
                // replace them.
                if ((allEmailAccounts != null) ||(allOAuthEmailAccounts != null)) {
                    OperationBinding deleteCredentialBinding =
                        bindingContainer.getOperationBinding("deleteCredentialMap");
                    deleteCredentialBinding.execute();

                    //Delete the Email Sync_State
                    OperationBinding deleteSyncStateBinding =
                        bindingContainer.getOperationBinding("deleteAllEmailSyncState");
                    deleteSyncStateBinding.execute();
                }
            }

            if (folderConfig != null) {
                currJob.setImportSourceConfig(folderConfig);
            } else if (listFileConfig != null) {

                currJob.setImportSourceConfig(listFileConfig);
            } else if (emailConfig != null) {
                // Filter rows are read by fixed position: 0 from address, 1 subject, 2 message
                // body.
                if (msgFilterList != null) {
                    emailConfig.setFilterFromAddress(msgFilterList.get(0).getSearchText());
                    emailConfig.setFilterSubject(msgFilterList.get(1).getSearchText());
                    emailConfig.setFilterMessageBody(msgFilterList.get(2).getSearchText());

                    emailConfig.setFilterFromAddressEnabled(msgFilterList.get(0).getFilter());
                    emailConfig.setFilterSubjectEnabled(msgFilterList.get(1).getFilter());
                    emailConfig.setFilterMessageBodyEnabled(msgFilterList.get(2).getFilter());
                }

                if (priorityList != null) {
                    emailConfig.setBatchPriorityLow(priorityList.get(0).getPriority());
                    emailConfig.setBatchPriorityNormal(priorityList.get(1).getPriority());
                    emailConfig.setBatchPriorityHigh(priorityList.get(2).getPriority());
                }

                // Saves the displayed order, matched to the options as sent, as document type codes.
                // For example, [s4, s1] is stored as [2, 0].
                if (docOrders != null) {
                    List<Integer> docOrder = new ArrayList<Integer>();
                    Iterator<DocumentOrderData> itr = getDocOrders().iterator();
                    while (itr.hasNext()) {
                        docOrder.add(itr.next().getDocType());
                    }
                    emailConfig.setEmailDocumentOrder(docOrder);
                }
                
                // The account names saved with the config come from the OAuth list or the password
                // list, depending on the cached flow flag.
                if(oAuthFlowConfig) {
                if(allOAuthEmailAccounts != null){
                    List<String> names = new ArrayList<String>();
                    Iterator<OAuthEmailAccountCredentials> ite = allOAuthEmailAccounts.iterator();
                    while(ite.hasNext()){
                        OAuthEmailAccountCredentials e = ite.next();
                        names.add(e.getAccount());
                    }
                    emailConfig.setEmailAccounts(names);
                }
                } else {
                if (allEmailAccounts != null) {

                    List<String> names = new ArrayList<String>();
                    Iterator<EmailAccountCredentials> ite = allEmailAccounts.iterator();
                    while (ite.hasNext()) {
                        EmailAccountCredentials e = ite.next();
                        names.add(e.getAccount());
                    }
                    emailConfig.setEmailAccounts(names);
                }
                }
                boolean isExchangeOnline =
                    (emailConfig.isIsExchangeMailOption() &&
                     emailConfig.getExchangeServiceType() != 0);
                // The Exchange client ID or the Google client ID is copied into the config.
                // initOAuthAppCredentials loads the stored app credential only when this value is
                // set.
                if (isExchangeOnline) {
                    emailConfig.setAppClientId(clientID);
                } else if( emailOption == 2) {
                    emailConfig.setAppClientId(googleClientID);
                }
                currJob.setImportSourceConfig(emailConfig);
            }
            // A new job is created by executing the create iterator, and currJob is replaced with
            // the returned row so its new JobID is available to the credential steps below.
            if (currJob.getJobID() == null) {
                DCIteratorBinding profilesIter =
                    bindingContainer.findIteratorBinding("createImportJobIter");
                profilesIter.executeQuery();
                Row[] datRows = profilesIter.getAllRowsInRange();
                if ((datRows != null) && (datRows.length > 0)) {
                    DCDataRow row =
                        (DCDataRow)datRows[0];
                    currJob = (ImportJob)row.getDataProvider();
                }
            } else {
                OperationBinding updateBinding =
                    bindingContainer.getOperationBinding("updateImportJob");
                updateBinding.execute();
            }
            // Credentials are stored only once the job has an id, for both new and updated jobs.
            if (currJob.getJobID() != null) {
                if (oAuthFlowConfig) {
                    if(allOAuthEmailAccounts != null){
                        Iterator<OAuthEmailAccountCredentials> it = allOAuthEmailAccounts.iterator();
                        while (it.hasNext()) {
                            OAuthEmailAccountCredentials acc = it.next();
                            try {
                            // The token comes from the in-memory map keyed by account, which the
                            // OAuth redirect handlers, verifyEmailAccount and
                            // initOAuthEmailAccounts fill.
                            OAuthToken newToken = (OAuthToken)emailConfig.getUserToken().get(acc.getAccount());
                            //Save the access token only, discard the refresh token
                            OAuthToken token =null;
                            //The refresh token will only be stored for GMail
                            if(emailOption == 2) {
                                token = newToken;
                            } else {
                                // For Microsoft accounts only the access token and its expiry are
                                // kept, with an empty refresh token. Google tokens are stored
                                // whole.
                                token = new OAuthToken(newToken.getAccessToken(),"",newToken.getExpiryTime());
                            }
                                // The token is serialized to JSON and stored as the credential's
                                // password characters. initOAuthOAuthEmailAccounts later parses it
                                // back through loadAccessToken.
                                String userToken = GoogleOAuthAdapter.writeJSON(token);
                                currEmailAccount =new EmailAccountCredentials(acc.getAccount(), userToken.toCharArray());
                                OperationBinding updateBinding =
                                    bindingContainer.getOperationBinding("createPasswordCredential");
                                updateBinding.execute();
                            }
                            catch (Exception e)
                            {
                                // Failures while serializing or storing one account are logged and
                                // reported, and the loop continues with the next account.
                                LOGGER.log(Level.SEVERE, "Error while storing credential for email account : " + acc.getAccount(), e);
                                fc.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                                     adminUtil.getMsgBundle().getString("ERROR_AUTH_FAILED"),
                                                                     acc.getAccount()));
                                credentialStoreFailed = true;
                            }
                        }
                    }
                } else {
                    if (allEmailAccounts != null)
                    {
                    Iterator<EmailAccountCredentials> it = allEmailAccounts.iterator();
                    while (it.hasNext()) {
                        // Each password account becomes currEmailAccount just before
                        // createPasswordCredential executes.
                        currEmailAccount = it.next();
                        OperationBinding updateBinding =
                            bindingContainer.getOperationBinding("createPasswordCredential");
                        updateBinding.execute();
                    }
                }
                }
            }
            // Recomputed with a null check, because folder and list file jobs reach this point
            // with no email config.
            boolean isExchangeOnline =
                (emailConfig != null && emailConfig.isIsExchangeMailOption() &&
                 emailConfig.getExchangeServiceType() != 0);
            // The app credential is written for Exchange with an app registration and for Google,
            // using whichever client ID and secret the user entered.
            if (currJob.getJobID() != null && (isExchangeOnline || emailOption == 2)) {
                if (isExchangeOnline) {
                    oauthAppCredential.setClientID(clientID);
                    oauthAppCredential.setClientSecret(clientSecret.toCharArray());
                } else if(emailOption == 2 ) {
                    oauthAppCredential.setClientID(googleClientID);
                    oauthAppCredential.setClientSecret(googleClientSecret.toCharArray());
                }
                OperationBinding updateBinding =
                    bindingContainer.getOperationBinding("createOAuthAppPasswordCredential");
                updateBinding.execute();
            }
        }
        return credentialStoreFailed ? null : "submit";
    }

    /**
     * Set db Lookup
     * @param List value
     */
    public void setDbLookupList(List<SelectItem> dbLookupList) {
        this.dbLookupList = dbLookupList;
    }

    /**
     * Get db Lookup list
     * @return List db Lookup.
     */
    public List<SelectItem> getDbLookupList() {
        // A none item followed by every database search profile, with the search id as value.
        if (dbLookupList == null) {
            dbLookupList = new ArrayList<SelectItem>();
            dbLookupList.add(adminUtil.getNoneItem());
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding profilesIter =
                bindingContainer.findIteratorBinding("loadDBSearchProfilesIter");
            profilesIter.setRangeSize(-1);
            profilesIter.executeQuery();
            Row[] datRows = profilesIter.getAllRowsInRange();
            if (datRows != null) {
                int size = datRows.length;
                for (int i = 0; i < size; i++) {
                    DCDataRow row =
                        (DCDataRow)datRows[i];
                    DBSearchEntity s = (DBSearchEntity)row.getDataProvider();
                    dbLookupList.add(new SelectItem(s.getSearchID(),
                                                    s.getDbSearchName()));
                }
            }
        }
        return dbLookupList;
    }

    /**
     * Set search field
     * @param List value
     */
    public void setSearchFieldList(List<SelectItem> searchFieldList) {
        this.searchFieldList = searchFieldList;
    }

    /**
     * Get search field list
     * @return List search field list.
     */
    public List<SelectItem> getSearchFieldList() {
        if (searchFieldList == null) {
            // With no database search chosen, only the none item is offered. dbLookupChanged nulls
            // this list so it is rebuilt for the new search.
            if (currJob.getDbSearchID() == null ||
                currJob.getDbSearchID().isEmpty()) {
                searchFieldList = new ArrayList<SelectItem>();
                searchFieldList.add(adminUtil.getNoneItem());
            } else {
                searchFieldList = new ArrayList<SelectItem>();
                searchFieldList.add(adminUtil.getNoneItem());
                FacesContext fc = FacesContext.getCurrentInstance();
                DCBindingContainer bindingContainer =
                    fc.getApplication().evaluateExpressionGet(fc,
                                                                                  "#{bindings}",
                                                                                  DCBindingContainer.class);
                DCIteratorBinding profilesIter =
                    bindingContainer.findIteratorBinding("loadDBSearchFieldsIter");
                profilesIter.setRangeSize(-1);
                profilesIter.executeQuery();
                Row[] datRows = profilesIter.getAllRowsInRange();
                if (datRows != null) {
                    int size = datRows.length;
                    for (int i = 0; i < size; i++) {
                        DCDataRow row =
                            (DCDataRow)datRows[i];
                        DBSearchFieldEntity f =
                            (DBSearchFieldEntity)row.getDataProvider();
                        String fieldName =
                            getIndexDefName(f.getIndexField().getIndexFieldID());
                        // Fields whose index field no longer has an index definition are left out
                        // of the list.
                        if (fieldName != null) {
                            searchFieldList.add(new SelectItem(f.getIndexField().getIndexFieldID(),
                                                               fieldName));
                        }
                    }
                }
            }
        }
        return searchFieldList;
    }

    /**
     * Get index definition name
     * @return String role to index definition name
     * @param String id
     */
    private String getIndexDefName(String id) {
        // Linear search by index field id, loading the definitions on first use. Returns null when
        // no definition matches.
        if (indexDefs == null) {
            indexDefs = loadIndexDefs();
        }
        Iterator<IndexDefinitionEntity> it = indexDefs.iterator();
        while (it.hasNext()) {
            IndexDefinitionEntity e = it.next();
            if (e.getIndexFieldID().equals(id)) {
                return e.getFieldName();
            }
        }
        return null;
    }

    /**
     * Mapping row selected.
     * @param SelectionEvent value
     */
    public void mappingRowSelected(SelectionEvent selectionEvent) {
    }

    /**
     * Set captureToImpSourceMetadataModel.
     * @param CollectionModel value
     */
    public void setCaptureToImpSourceMetadataModel(CollectionModel captureToImpSourceMetadataModel) {
    }

    /**
     * Get captureToImpSourceMetadataModel.
     * @return CollectionModel.
     */
    public CollectionModel getCaptureToImpSourceMetadataModel() {
        // Rebuilt only when null. editMappingOK nulls the list after each popup so the table shows
        // the committed mappings.
        if (fieldMappingList == null) {
            initfieldMappingList();
        }
        CollectionModel captureToImpSourceMetadataModel =
            new SortableModel(fieldMappingList);

        return captureToImpSourceMetadataModel;
    }

    /**
     * Initialize email accounts.
     */
    private void initEmailAccounts() {
        // The list is made before the role check, so viewer-only users see an empty table instead
        // of null.
        allEmailAccounts = new ArrayList<EmailAccountCredentials>();
        if (isViewerOnlyOnGrantedWorkspace()) {
            return;
        }
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc,
                                                                          "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding profilesIter =
            bindingContainer.findIteratorBinding("loadCredentialMapIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();
        Row[] datRows = profilesIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row =
                    (DCDataRow)datRows[i];
                PasswordCredential f =
                    (PasswordCredential)row.getDataProvider();
                // Each stored password credential becomes one account row, in the order the
                // iterator returns them.
                allEmailAccounts.add(new EmailAccountCredentials(f));
            }
        }
    }
    
    private void initOAuthEmailAccounts() {
        // Each stored credential is named by the account and holds the JSON token written by
        // jobSubmitted. Every token is loaded, refreshed when near expiry, and checked against the
        // service so the table can mark the account verified or not.
        allOAuthEmailAccounts = new ArrayList<OAuthEmailAccountCredentials>();
        if (isViewerOnlyOnGrantedWorkspace()) {
            return;
        }
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc,
                                                                          "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding profilesIter =
            bindingContainer.findIteratorBinding("loadCredentialMapIter");
        profilesIter.setRangeSize(-1);
        profilesIter.executeQuery();
        Row[] datRows = profilesIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                DCDataRow row =
                    (DCDataRow)datRows[i];
                PasswordCredential f =
                    (PasswordCredential)row.getDataProvider();
                    
                String account = f.getName();
                String userToken =String.valueOf(f.getPassword());
                    
                String authorizedUserEmailAddress =null;
                boolean verified = false;
                String userID = null;
                    
                try {
                    // Returns null when the stored JSON cannot be parsed, and the account is then
                    // listed as unverified.
                    OAuthToken loadedToken = loadAccessToken(userToken, account);
                    if (loadedToken != null) {
                        emailConfig.getUserToken().putIfAbsent(account, loadedToken);
                        if(emailOption == 2) {
                        // Google accounts are verified when the user info returned for the token
                        // has an email exactly equal to the stored account name. Its id becomes
                        // the row's user ID.
                        UserInfo userinfo = userInfo(loadedToken);
                        if(userinfo !=null) {
                            userID = userinfo.id();
                            authorizedUserEmailAddress = userinfo.email();
                        }
                        if (authorizedUserEmailAddress != null &&
                        authorizedUserEmailAddress.equals(account)) {
                            verified =true;
                        }
                    } else if (emailConfig.getExchangeServiceType() == 2) {
                            if(emailConfig.getConnectionType() == EmailConnectionType.MS_GRAPH) {
                                verified = verifyGraphConnection(loadedToken,account);
                            } else {
                       if(verifyExchangeOAuthConnection(loadedToken, account)) {
                       verified= true;
                   }
               }
               }
                }
                    
                    
                }
                catch (IOException e) {
                    verified = false;
                    LOGGER.log(Level.SEVERE,
                                           "Unauthorized. Invalid client credentials");
                    
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE,
                                           "Error occured while loading tokens for email account : " + account);
                    if (e instanceof OAuthException) {
                        OAuthException ge = (OAuthException) e;
                        OAuthErrorMessage err = ge.getErrorMessage();
                        LOGGER.log(Level.WARNING, MessageFormat.format("[{0}].Received an unsuccessful response from oauth server [error: {1}] [description : {2}]",
                                                             account, err.error(), err.errorDescription()), ge);
                    }
                    verified = false;
                    
                }
                    
                // Falls back to the account name when the service returned no user id, for example
                // for Microsoft accounts.
                if(userID == null) {
                    userID = account;
                }
                OAuthEmailAccountCredentials emailAccount =new OAuthEmailAccountCredentials(account, verified, userID);
                
                    
                allOAuthEmailAccounts.add(emailAccount);
            }
        }
            // Refreshes the table when it is bound, so rows loaded during a later request appear
            // without a full page reload.
            RichTable oauthEmailAccountsTable = getOAuthEmailAccountsTable();
            if (oauthEmailAccountsTable != null) {
                AdfFacesContext.getCurrentInstance().addPartialTarget(oauthEmailAccountsTable);
            }
    }

    
    /**
     * Initialize batch priorities.
     */
    private void initPriorityList() {
        // emailConfig must be set. The row order low, normal, high is the order jobSubmitted reads
        // back.
        priorityList = new ArrayList<BatchPriorityData>();

        priorityList.add(new BatchPriorityData(adminUtil.getImpBundle().getString("LOW"),
                                               emailConfig.getBatchPriorityLow()));
        priorityList.add(new BatchPriorityData(adminUtil.getImpBundle().getString("NORMAL"),
                                               emailConfig.getBatchPriorityNormal()));
        priorityList.add(new BatchPriorityData(adminUtil.getImpBundle().getString("HIGH"),
                                               emailConfig.getBatchPriorityHigh()));

    }
    
    /**
     * Select email account count 
     * @return int email account
     */
    public int getSelectEmailAccountCount() {
        // Like getSelectedRowCount, this returns 0 when the table is not bound in the current
        // view.
        RichTable emailAccountsTable = getEmailAccountsTable();
        if ((emailAccountsTable != null) &&
            (emailAccountsTable.getSelectedRowKeys() != null)) {
            return emailAccountsTable.getSelectedRowKeys().size();
        }
        return 0;
    }
    
    /**
     * Select OAuth email account count 
     * @return int OAuth email account
     */
    public int getSelectOAuthEmailAccountCount() {
        RichTable oauthEmailAccountsTable = getOAuthEmailAccountsTable();
        if ((oauthEmailAccountsTable != null) &&
            (oauthEmailAccountsTable.getSelectedRowKeys() != null)) {
            return oauthEmailAccountsTable.getSelectedRowKeys().size();
        }
        return 0;
    }
    
    /**
     * Initialize message filter list 
     */
    private void initMsgFilterList() {
        // The three rows keep the config's enabled flags and search texts. The row order is the
        // order jobSubmitted reads back.
        msgFilterList = new ArrayList<MessageFilterData>();

        msgFilterList.add(new MessageFilterData(emailConfig.isFilterFromAddressEnabled(),
                                                adminUtil.getImpBundle().getString("FROM_ADDRESS"),
                                                emailConfig.getFilterFromAddress()));

        msgFilterList.add(new MessageFilterData(emailConfig.isFilterSubjectEnabled(),
                                                adminUtil.getImpBundle().getString("SUBJECT"),
                                                emailConfig.getFilterSubject()));
        msgFilterList.add(new MessageFilterData(emailConfig.isFilterMessageBodyEnabled(),
                                                adminUtil.getImpBundle().getString("MESSAGE_BODY"),
                                                emailConfig.getFilterMessageBody()));
    }

    /**
     * Load index definitions
     * @return List index definitions
     */
    private List<IndexDefinitionEntity> loadIndexDefs() {
        // Fetches all index definitions of the workspace in iterator order. A null row array gives
        // an empty list.
        List<IndexDefinitionEntity> indexDefs =
            new ArrayList<IndexDefinitionEntity>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc,
                                                                          "#{bindings}",
                                                                          DCBindingContainer.class);
        DCIteratorBinding listIter =
            bindingContainer.findIteratorBinding("loadIndexDefinitionsIter");
        listIter.setRangeSize(-1);
        listIter.executeQuery();
        if (listIter.getAllRowsInRange() != null) {
            int size = listIter.getAllRowsInRange().length;
            for (int i = 0; i < size; i++) {
                DCDataRow datRow =
                    (DCDataRow)listIter.getRowAtRangeIndex(i);
                IndexDefinitionEntity ide =
                    (IndexDefinitionEntity)datRow.getDataProvider();
                indexDefs.add(ide);
            }
        }

        return indexDefs;
    }

    /**
     * Initialize field mapping list
     */
    private void initfieldMappingList() {
        // One row per index definition, in definition order. Mappings in the job whose key matches
        // no definition are kept in the job but not shown.
        fieldMappingList = new ArrayList<FieldMappingData>();
        if (indexDefs == null) {
            indexDefs = loadIndexDefs();
        }
        // A job with no mapping map yet shows every field with an empty mapping.
        if (currJob.getFieldMappings() == null) {
            Iterator<IndexDefinitionEntity> It = indexDefs.iterator();
            while (It.hasNext()) {
                IndexDefinitionEntity e = It.next();
                FieldMappingData f =
                    new FieldMappingData(e.getIndexFieldID(), e.getDataType(),
                                         e.getFieldName(),
                                         new FieldMappingInfo(null));
                fieldMappingList.add(f);
            }
        } else {
            // Looks up each definition's id among the mapping keys. For example, definitions A and
            // B with mappings {B: x, Z: y} give rows A unmapped and B x.
            Iterator<IndexDefinitionEntity> it = indexDefs.iterator();
            while (it.hasNext()) {
                IndexDefinitionEntity indexdef = it.next();
                Iterator<Map.Entry<String, FieldMappingInfo>> it2 =
                    currJob.getFieldMappings().entrySet().iterator();
                Boolean bExists = false;
                while (it2.hasNext()) {
                    Map.Entry<String, FieldMappingInfo> map = it2.next();
                    if (map.getKey().equals((indexdef.getIndexFieldID()))) {
                        FieldMappingData f =
                            new FieldMappingData(indexdef.getIndexFieldID(),
                                                 indexdef.getDataType(),
                                                 indexdef.getFieldName(),
                                                 map.getValue());
                        fieldMappingList.add(f);
                        bExists = true;
                        break;
                    }
                }
                if (!bExists) {
                    fieldMappingList.add(new FieldMappingData(indexdef.getIndexFieldID(),
                                                              indexdef.getDataType(),
                                                              indexdef.getFieldName(),
                                                              new FieldMappingInfo(null)));
                }
            }
        }
    }
    
    /**
     * Get connection security option. 
     * @return List email connection security
     */
    public List<SelectItem> getEmailConnectionSecurity() {
        // Built once. Values are the EmailConnectionSecurity constants that securityChanged and
        // emailSourceTaskFlowInitializer compare against.
        if (emailConnectionSecurity == null) {
            emailConnectionSecurity = new ArrayList<SelectItem>();
            emailConnectionSecurity.add(new SelectItem(EmailConnectionSecurity.NONE,
                                                       adminUtil.getImpBundle().getString("NONE")));

            emailConnectionSecurity.add(new SelectItem(EmailConnectionSecurity.STARTTLS,
                                                       adminUtil.getImpBundle().getString("STARTTLS")));
            emailConnectionSecurity.add(new SelectItem(EmailConnectionSecurity.SSL_TLS,
                                                       adminUtil.getImpBundle().getString("SSL_TLS")));
        }

        return emailConnectionSecurity;
    }

    /**
     * Get mappable attributes for data type.
     * @return List mappable attributes
     */
    public List<SelectItem> getMappableAttributes4DataType() {
        // Limits the offered attributes to those the source reports for the data type of the field
        // being edited.
        int dataType = getDataType(currMapping.getCaptureFieldID());
        return getMappableAttributes(dataType);
    }

    public List<SelectItem> getAllMappableAttributes() {
        // Passes -1 instead of a field data type to the source's metadata query.
        return getMappableAttributes(-1);
    }

    /**
     * Get mappable attributes for data type.
     * @return List mappable attributes
     */
    private List<SelectItem> getMappableAttributes(int dataType) {
        Object o = null;
        // Rebuilt on every call, replacing the field. The first entry has a null value, and
        // editMappingOK treats a null value as removing the mapping.
        mappableAttributes = new ArrayList<SelectItem>();
        mappableAttributes.add(new SelectItem(null, adminUtil.getImpBundle().getString("NOT_MAPPED")));
        // Creates a fresh instance of the job's source class only to ask it for mappable metadata.
        // An unknown class name leaves just the not-mapped entry.
        String importSource = currJob.getImportSourceClassName();
        if (importSource.equals(EmailSource.class.getName())) {
            //it's email source type
            o = new EmailSource();
        } else if (importSource.equals(FolderSource.class.getName())) {
            //it's folder source type
            o = new FolderSource();
        } else if (importSource.equals(ListFileSource.class.getName())) {
            //it's list file source type
            o = new ListFileSource();
        }
        PreferenceManager pm = PreferenceManager.getSessionBean();
        Locale requestLocale = pm.getLocale();
        if (o != null) {
            List<NameIdPair> metadataAttributes =
                ((ImportSource)o).getMappableMetadata(currJob, dataType, requestLocale);
            Iterator<NameIdPair> it = metadataAttributes.iterator();
            while (it.hasNext()) {
                NameIdPair temp = it.next();
                mappableAttributes.add(new SelectItem(temp.getId(),
                                                      temp.getName()));
            }
        }
        return mappableAttributes;

    }

    /**
     * Get data type.
     * @return int data type
     * @param String input parameter
     */
    private int getDataType(String id) {
        // Returns the data type of the matching index definition, or FT_ALPHA_NUMERIC when the id
        // is not found.
        Iterator<IndexDefinitionEntity> it = indexDefs.iterator();
        while (it.hasNext()) {
            IndexDefinitionEntity e = it.next();
            if (e.getIndexFieldID().equals(id)) {
                return e.getDataType();
            }
        }
        return IndexDefinitionEntity.FT_ALPHA_NUMERIC;
    }

    /**
     * Edit mapping ok.
     * @param dialogEvent dialog event
     */
    public void editMappingOK(DialogEvent dialogEvent) {
        DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome == DialogEvent.Outcome.ok) {
            FieldMappingData f =
                new FieldMappingData(currMapping.getCaptureFieldID(), currMapping.getDataType(),
                                     currMapping.getCaptureField(),
                                     currMapping.getFieldMappingInfo());
            // A null value removes the field's entry from the job. The entry is removed through
            // the iterator so the map is not modified behind the running iteration.
            if (currMapping.getFieldMappingInfo().getValue() == null) {
                Iterator<Map.Entry<String, FieldMappingInfo>> it2 =
                    currJob.getFieldMappings().entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry<String, FieldMappingInfo> map = it2.next();
                    if (map.getKey().equals((currMapping.getCaptureFieldID()))) {
                        it2.remove();
                    }
                }
            }else {
                // Otherwise the matching entry is updated in place, or a new entry is added when
                // the field had none.
                Iterator<Map.Entry<String, FieldMappingInfo>> it2 =
                    currJob.getFieldMappings().entrySet().iterator();
                Boolean bExists = false;
                while (it2.hasNext()) {
                    Map.Entry<String, FieldMappingInfo> map = it2.next();
                    if (map.getKey().equals((currMapping.getCaptureFieldID()))) {
                        map.setValue(currMapping.getFieldMappingInfo());
                        bExists = true;
                    }
                }
                if (!bExists) {
                    currJob.getFieldMappings().put(currMapping.getCaptureFieldID(),
                                                   currMapping.getFieldMappingInfo());
                }
            }
        }
        // Runs for every outcome. The table is refreshed and its rows set to null so the next
        // render rebuilds them from currJob.
        AdfFacesContext.getCurrentInstance().addPartialTarget(getMappingsTable());
        fieldMappingList = null;
    }

    /**
     * Get mapping table.
     * @return RichTable mapping table
     */
    public RichTable getMappingsTable() {
        // Resolved from another bean's backingBeanScope. It is null when that bean has no bound
        // table, and getSelectedRowCount handles that case.
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.docTypeBackingBean.mappingsTable}");
    }

    /**
     * Set file mapping.
     * @param FieldMappingData value
     */
    public void setCurrMapping(FieldMappingData currMapping) {
        this.currMapping = currMapping;
    }

    /**
     * Get file mapping.
     * @return FieldMappingData
     */
    public FieldMappingData getCurrMapping() {
        return currMapping;
    }

    /**
     * Set mapping popup id.
     * @param String value
     */
    public void setMappingPopupID(String mappingPopupID) {
        this.mappingPopupID = mappingPopupID;
    }

    /**
     * Get mapping popup id.
     * @return String mapping popup id
     */
    public String getMappingPopupID() {
        return mappingPopupID;
    }

    /**
     * Set folder configuration.
     * @param FolderSourceConfiguration value
     */
    public void
        setFolderConfig(FolderSourceConfiguration folderConfig) {
        this.folderConfig = folderConfig;
    }

    /**
     * Get folder configuration.
     * @return FolderSourceConfiguration
     */
    public FolderSourceConfiguration getFolderConfig() {
        return folderConfig;
    }

    /**
     * Set folder sort types.
     * @param List value
     */
    public void setFolderSortTypes(List<SelectItem> folderSortTypes) {
        this.folderSortTypes = folderSortTypes;
    }

    /**
     * Get folder sort types.
     * @return List edit sort type
     */
    public List<SelectItem> getFolderSortTypes() {
        // Built once. Values are the FolderSortType constants stored in the folder config.
        if (folderSortTypes == null) {
            folderSortTypes = new ArrayList<SelectItem>();
            folderSortTypes.add(new SelectItem(FolderSourceConfiguration.FolderSortType.None,
                                               adminUtil.getImpBundle().getString("NONE")));
            folderSortTypes.add(new SelectItem(FolderSourceConfiguration.FolderSortType.FileName,
                                               adminUtil.getImpBundle().getString("FILE_NAME")));
            folderSortTypes.add(new SelectItem(FolderSourceConfiguration.FolderSortType.FileExtension,
                                               adminUtil.getImpBundle().getString("FILE_EXT")));
            folderSortTypes.add(new SelectItem(FolderSourceConfiguration.FolderSortType.FileModifiedDate,
                                               adminUtil.getImpBundle().getString("FILE_MODIFIED_DATE")));
        }
        return folderSortTypes;
    }

    /**
     * Set sort orders.
     * @param List value
     */
    public void setSortOrders(List<SelectItem> sortOrders) {
        this.sortOrders = sortOrders;
    }

    /**
     * Get sort orders.
     * @return List edit sort orders.
     */
    public List<SelectItem> getSortOrders() {
        // Built once, with ascending order listed before descending.
        if (sortOrders == null) {
            sortOrders = new ArrayList<SelectItem>();
            sortOrders.add(new SelectItem(FolderSourceConfiguration.FolderSortOrder.Ascending,
                                          adminUtil.getImpBundle().getString("ASCENDING")));
            sortOrders.add(new SelectItem(FolderSourceConfiguration.FolderSortOrder.Descending,
                                          adminUtil.getImpBundle().getString("DESCENDING")));
        }
        return sortOrders;
    }

    /**
     * Add to check folder source
     * @return boolean is folder source
     */
    public boolean isIsFolderSource() {
        // These three flags follow the active config, so the page can show the settings for one
        // source only.
        return folderConfig != null;
    }

    /**
     * Check list file source option
     * @return boolean is list file source
     */
    public boolean isIsListFileSource() {
        return listFileConfig != null;
    }

    /**
     * Check import source.
     * @return boolean is email source
     */
    public boolean isIsEmailSource() {
        return emailConfig != null;
    }

    /**
     * Clean up import source
     */
    private void cleanUpImportSource() {
        folderConfig = null;
        listFileConfig = null;
        emailConfig = null;
    }

    /**
     * import source changed.
     * @param ValueChangeEvent value
     */
    public void importSourceChanged(ValueChangeEvent valueChangeEvent) {
        // Clearing the dropdown drops every config, so validateJob rejects the job until a source
        // is chosen again.
        if (valueChangeEvent.getNewValue() == null) {
            cleanUpImportSource();
            return;
        }

        // Once a source is set, the change is not applied here. The confirmation popup opens and
        // handleCommitDriverSwitch applies or reverts the switch.
        if (currSource != null) {
            if (warningPopupID == null) {
                warningPopupID =
                        AdminUtil.getPopupID(POPUP_ID_SOURCE_SWITCH);
            }
            AdminUtil.showPopUp(warningPopupID);
            return;
        }
        // First choice of a source: an empty config of the matching type is created and attached
        // to the job. Any class other than folder or list file is treated as email.
        cleanUpImportSource();
        currJob.setImportSourceClassName(valueChangeEvent.getNewValue().toString());
        if (valueChangeEvent.getNewValue().toString().equals((FolderSource.class).getName())) {
            folderConfig = new FolderSourceConfiguration();
            currJob.setImportSourceConfig(folderConfig);
        } else if (valueChangeEvent.getNewValue().toString().equals((ListFileSource.class).getName())) {
            listFileConfig = new ListFileSourceConfiguration();
            currJob.setImportSourceConfig(listFileConfig);
        } else {
            emailConfig = new EmailSourceConfiguration();
            currJob.setImportSourceConfig(emailConfig);
        }
    }

    /**
     * Commit driver switch.
     * @param DialogEvent value
     */
    public void handleCommitDriverSwitch(DialogEvent dialogEvent) {
        // On yes, the earlier config is discarded entirely and a new empty config for the source
        // in currSource is attached. An unrecognised class name leaves the job with no config.
        if (dialogEvent.getOutcome().equals(DialogEvent.Outcome.yes)) {
            // reset any changes and initialize the new source configuration.
            currJob.setImportSourceClassName(currSource);
            currJob.setImportSourceClassName(currSource);
            cleanUpImportSource();
            if (currSource.equals(FolderSource.class.getName())) {
                folderConfig = new FolderSourceConfiguration();
                currJob.setImportSourceConfig(folderConfig);
            } else if (currSource.equals(ListFileSource.class.getName())) {
                listFileConfig = new ListFileSourceConfiguration();
                currJob.setImportSourceConfig(listFileConfig);
            } else if (currSource.equals(EmailSource.class.getName())) {
                emailConfig = new EmailSourceConfiguration();
                currJob.setImportSourceConfig(emailConfig);
            } else {
                currJob.setImportSourceConfig(null);
            }
        } else {
            // On any other outcome, currSource goes back to the job's class name and the dropdown
            // is refreshed to show it again.
            currSource = currJob.getImportSourceClassName();
            AdfFacesContext.getCurrentInstance().addPartialTarget(getSourceDropdown());
        }

    }

    /**
     * Set listfileconfig 
     * @param ListFileSourceConfiguration value
     */
    public void setListFileConfig(ListFileSourceConfiguration listFileConfig) {
        this.listFileConfig = listFileConfig;
    }

    /**
     * Get listfileconfig
     * @return ListFileSourceConfiguration
     */
    public ListFileSourceConfiguration getListFileConfig() {
        return listFileConfig;
    }

    /**
     * Set emailconfig 
     * @param EmailSourceConfiguration value
     */
    public void setEmailConfig(EmailSourceConfiguration emailConfig) {
        this.emailConfig = emailConfig;

    }

    /**
     * Get emailconfig 
     * @return EmailSourceConfiguration
     */
    public EmailSourceConfiguration getEmailConfig() {
        return emailConfig;
    }

    /**
     * Set email protocols 
     * @param List value
     */
    public void setEmailProtocols(List<SelectItem> emailProtocols) {
        this.emailProtocols = emailProtocols;
    }

    /**
     * Set email accounts model
     * @param CollectionModel value
     */
    public void setEmailAccountsModel(CollectionModel emailAccountsModel) {
    }

    /**
     * Get email accounts model
     *@return CollectionModel 
     */
    public CollectionModel getEmailAccountsModel() {
        // Loaded once per initialization. The model wraps the same list that the add, edit and
        // delete actions modify.
        if (allEmailAccounts == null) {
            initEmailAccounts();
        }
        return new SortableModel(allEmailAccounts);
    }

    /**
     * Get email account table
     * @return RichTable
     */
    public RichTable getEmailAccountsTable() {
        // Resolved from the email page's backing bean. It is null outside that view.
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.importEmailBackingBean.emailAccountsTable}");
    }
    
    public RichTable getOAuthEmailAccountsTable() {
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.importEmailBackingBean.oAuthEmailAccountsTable}");
    }

    /**
     * Email account selected
     * @param selectionEvent value
     */
    public void emailAccountSelected(SelectionEvent selectionEvent) {
    }
    
    public void oAuthEmailAccountSelected(SelectionEvent selectionEvent) {
    }

    /**
     * Add email account for importing email
     * @param actionEvent value
     */
    public void addEmailAccount(ActionEvent actionEvent) {
        // A fresh account with the password fields reset, so their getters read from the new empty
        // account. isEditEmail false makes the OK action append the account.
        currEmailAccount = new EmailAccountCredentials();
        password = null;
        confirmPassword = null;
        if (emailPopupID == null) {
            emailPopupID = AdminUtil.getPopupID(POPUP_ID_EMAIL);
        }
        isEditEmail = false;
        AdminUtil.showPopUp(emailPopupID);
    }

    /**
     * Edit email account for importing.
     * @param actionEvent value
     */
    public void editEmailAccount(ActionEvent actionEvent) {
        RichTable emailAccountsTable = getEmailAccountsTable();
        password = null;
        confirmPassword = null;
        // A row must be selected. The popup works on a copy, so cancelling leaves the table row
        // unchanged.
        EmailAccountCredentials selected =
            (EmailAccountCredentials)emailAccountsTable.getSelectedRowData();
        currEmailAccount =
                new EmailAccountCredentials(selected.getAccount(), selected.getPassword());
        if (emailPopupID == null) {
            emailPopupID = AdminUtil.getPopupID(POPUP_ID_EMAIL);
        }
        isEditEmail = true;
        AdminUtil.showPopUp(emailPopupID);
    }
    
    /**
     * Show delete email confirm.
     * @param actionEvent value
     */
    public void showDeleteEmailConfirm(ActionEvent actionEvent) {
        // The id is resolved on every call instead of being cached like the other popups.
        confirmDeletePopupID = AdminUtil.getPopupID(POPUP_ID_CONFIRM);
        AdminUtil.showPopUp(confirmDeletePopupID);
    }

    /**
     * Set current email account
     * @param value
     */
    public void setCurrEmailAccount(EmailAccountCredentials currEmailAccount) {
        this.currEmailAccount = currEmailAccount;
    }

    /**
     * Get current email account
     * @return EmailAccountCredentials
     */
    public EmailAccountCredentials getCurrEmailAccount() {
        return currEmailAccount;
    }

    /**
     * Set email popup id.
     * @param String value
     */
    public void setEmailPopupID(String emailPopupID) {
        this.emailPopupID = emailPopupID;
    }

    /**
     * Get email popup id.
     * @return String
     */
    public String getEmailPopupID() {
        return emailPopupID;
    }

    /**
     * Set import job in editing mode for show edit import job.
     * @param boolean value
     */
    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    /**
     * Get import job in editing mode for show edit import job.
     * @return boolean
     */
    public boolean isIsEdit() {
        return isEdit;
    }

    /**
     * Set import job password for use the set import job password.
     * @param String value
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get import job password for use the set import job password.
     * @return String
     */
    public String getPassword() {
        // Derived once from currEmailAccount after a reset. An account with no password gives an
        // empty string.
        if (password == null) {
            char[] settingPW = currEmailAccount.getPassword();
            if (settingPW == null || settingPW.length == 0) {
                password = "";
            } else {
                password = String.valueOf(settingPW);
            }

        }
        return password;
    }
    
    /**
     * Email account help
     * @param actionEvent
     */
    public void showHelpEmailAccount(ActionEvent actionEvent) {
        adminHelp.showHelp("c_import_job_email_acct.htm-A1004311684");
    }

    /**
     * Verify email account credentials.
     * @param actionEvent
     */
    public void verifyEmailAccount(ActionEvent actionEvent) {
        // Tries to sign in with the account in the popup and then shows the verify popup with a
        // success or failure title and message. Any exception counts as failure. An opened message
        // store is always closed.
        Store store = null;
        try {
            
            // For IMAP or POP, a javax.mail Store is built from the config's protocol, security,
            // fallback, timeouts, debug flag and buffer size, and connecting with the account's
            // password is the test.
            if(!emailConfig.isIsExchangeMailOption()) {
                store =
                        MessageStoreFactory.createStore(emailConfig.getProtocol(),//IMAP Or POP
                                                        emailConfig.getImapConnectSecurity(),
                                                        emailConfig.isAllowFallback(), 
                                                        emailConfig.getTimeout(), 
                                                        emailConfig.getConnectionTimeout(),
                                                        emailConfig.getJavamailDebug(), 
                                                        emailConfig.getBufferSize()
                                                        );
                store.connect(emailConfig.getServerName(), 
                              emailConfig.getPort(),
                              currEmailAccount.getAccount(), 
                              String.valueOf(currEmailAccount.getPassword()));
            } else {
                    ExchangeService exchangeService = new ExchangeService();
                    // The web service URL is set only for Exchange web services. Graph does not
                    // use it.
                    if(emailConfig.getConnectionType() == EmailConnectionType.EWS)
                        exchangeService.setUrl(new URI(emailConfig.getExchangeServiceURL()));
                
                    ExchangeCredentials creds = null;
                    OAuthToken token = null;
                    // Service type 1 gets a token by the password grant with the app's client ID,
                    // secret, scope and tenant. Other types use basic web credentials.
                    boolean isExchangeOnline =
                        (emailConfig.isIsExchangeMailOption() &&
                         emailConfig.getExchangeServiceType() == 1);
                    if (isExchangeOnline) {
                        final String AUTH_PASS_GRANT_TYPE = "password";
                        String authTenant = emailConfig.getAppTenantId();
                        String authScope = emailConfig.getAppScope();
                        try {
                            if(emailConfig.getConnectionType() == EmailConnectionType.MS_GRAPH) {
                                // Graph replaces the configured scope with fixed user and mail
                                // permissions.
                                authScope="user.read mail.readwrite mail.send";
                            }
                            System.out.println("Getting Access Token by Password");
                            token =
                                    ExchangeEmailSource.getAccessTokenByPassword(clientID, clientSecret,
                                                                                 authScope, 
                                                                                 currEmailAccount.getAccount(),
                                                                                 String.valueOf(currEmailAccount.getPassword()),
                                                                                 AUTH_PASS_GRANT_TYPE,
                                                                                 authTenant);
                            // The token is kept under the account name so jobSubmitted can store
                            // it later.
                            emailConfig.getUserToken().put(currEmailAccount.getAccount(), token);
                            System.out.println("Token received");
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while getting to access token", e);
                            throw new CaptureException(e.getMessage(), e);
                        }

                        creds =
                                new OAuthCredentials(token.getAccessToken(), token.getRefreshToken(),
                                                     token.getExpiryTime(),
                                                     currEmailAccount.getAccount());
                    } else {
                        creds =
                                new WebCredentials(currEmailAccount.getAccount(), String.valueOf(currEmailAccount.getPassword()));
                    }
                    
                    exchangeService.setCredentials(creds);
                    // A proxy is used only when both the exchange.proxyHost and exchange.proxyPort
                    // system properties are set. A non-numeric port fails in Integer.parseInt and
                    // is reported as a verification failure.
                    boolean useExchangeProxy =
                        (System.getProperty("exchange.proxyHost") != null &&
                         System.getProperty("exchange.proxyPort") != null);
                    if (useExchangeProxy) {
                        LOGGER.log(Level.FINE,
                                               "Using proxy to access exchange");
                        exchangeService.setWebProxy(new WebProxy(System.getProperty("exchange.proxyHost"),
                                                                 Integer.parseInt(System.getProperty("exchange.proxyPort"))));
                    }
                   
                    if(emailConfig.getConnectionType() == EmailConnectionType.MS_GRAPH ) {
                        verifyGraphConnection(token,currEmailAccount.getAccount());
                    }
                    else {
                    // Binding the Inbox folder makes a real call to the service, so bad
                    // credentials or a bad URL throw here.
                    Folder.bind(exchangeService,
                                WellKnownFolderName.Inbox);
                   }
            }
            verifyTitle =
                    adminUtil.getImpBundle().getString("VERIFY_EMAIL_SUCCESS_TITLE");
            verifyMessage =
                    adminUtil.getImpBundle().getString("VERIFY_EMAIL_SUCCESS_MSG");
        } catch (Exception e) {
            verifyTitle =
                    adminUtil.getImpBundle().getString("VERIFY_EMAIL_FAILURE_TITLE");
            verifyMessage =
                    adminUtil.getImpBundle().getString("VERIFY_EMAIL_FAILURE_MSG");
        } finally {
            if (store != null) {
                try {
                    store.close();
                    LOGGER.info("Connection to IMAP Store is Closed.");
                } catch (MessagingException e) {
                    LOGGER.warning("Unable to close IMAP store:: " +
                                                  e.getMessage());
                }
            }
        }

        if (newPopupID == null) {
            newPopupID = AdminUtil.getPopupID(POPUP_ID_VERIFY_EMAIL);
        }


        AdminUtil.showPopUp(newPopupID);

    }
    
    /**
     * Checks a stored Microsoft token against the configured Exchange web services URL. It returns
     * true only when binding the Inbox succeeds; any exception is logged and gives false.
     */
    private boolean verifyExchangeOAuthConnection(OAuthToken token, String account) {
    boolean verified = false;
    ExchangeService exchangeService = new ExchangeService();
    ExchangeCredentials creds = null;
    try {
    exchangeService.setUrl(new URI(emailConfig.getExchangeServiceURL()));
    creds =
    new OAuthCredentials(token.getAccessToken(),
    token.getRefreshToken(),
    token.getExpiryTime(),
    account);
    exchangeService.setCredentials(creds);
    // Uses the same two system properties as verifyEmailAccount for the optional proxy.
    boolean useExchangeProxy =
    (System.getProperty("exchange.proxyHost") !=
    null &&
    System.getProperty("exchange.proxyPort") !=
    null);
    if (useExchangeProxy) {
    LOGGER.log(Level.FINE,
               "Using proxy to access exchange");
    exchangeService.setWebProxy(new WebProxy(System.getProperty("exchange.proxyHost"),
            Integer.parseInt(System.getProperty("exchange.proxyPort"))));
    }
        LOGGER.log(Level.INFO,
                   "Verifying Connection with Exchange");
    Folder.bind(exchangeService,
                WellKnownFolderName.Inbox);
    verified = true;
    }catch(Exception e) {
    LOGGER.log(Level.SEVERE,"Error while verifying connection for account :" + account);
    }
    
    return verified;
        }
    
    /**
     * Checks a token against Graph by fetching the user and then folders. Success means neither
     * call threw; any exception is logged with the account and gives false.
     */
    private boolean verifyGraphConnection(OAuthToken token, String account) {
        boolean verified = false;
        try {
            LOGGER.log(Level.INFO,"Verifying Connection with MSGraph");
           Graph graph =  Graph.getGraphInstance(token);
            graph.getUser();
            graph.getFolders(2);
            verified = true;
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Error while verifying connection for account :" + account,e);
        }   
        return verified;
    }

    /**
     * Get the index of the first selected email account row.
     * @return int
     */
    private int getSelectedAccountRowIndex() {
        // Returns the first selected key of the password account table as a list index, or -1 when
        // nothing is selected.
        RichTable emailAccountsTable = getEmailAccountsTable();
        RowKeySet selected = emailAccountsTable.getSelectedRowKeys();
        if (selected.size() > 0) {
            Iterator it = selected.iterator();
            Integer rowIndex = (Integer)it.next();
            return rowIndex.intValue();
        }
        return -1;
    }
    
    /**
     * Validate email account in importing.
     * @method to validate email account
     */
    private boolean validateEmailAccount() {
        if (isEditEmail) {
            int selectedRow = getSelectedAccountRowIndex();
            if ((selectedRow >= 0) &&
                (selectedRow < allEmailAccounts.size())) {
                EmailAccountCredentials acc =
                    allEmailAccounts.get(selectedRow);
                if (acc.getAccount().equalsIgnoreCase(currEmailAccount.getAccount())) {
                    return true;
                }
            }
        }
        // Otherwise any account with the same name ignoring case, including the edited row, is a
        // duplicate. A message is added and the popup stays open.
        boolean duplicate = false;
        int total = allEmailAccounts.size();
        for (int i = 0; i < total; i++) {
            EmailAccountCredentials acc = allEmailAccounts.get(i);
            if (acc.getAccount().equalsIgnoreCase(currEmailAccount.getAccount())) {
                duplicate = true;

            }
        }
        if (duplicate) {
            FacesMessage message =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getImpBundle().getString("TITLE_ACCDUPLICATE"),
                                 adminUtil.getImpBundle().getString("MSG_ACCDUPLICATE"));
            FacesContext.getCurrentInstance().addMessage(null, message);
            return false;
        }
        return true;
    }
    
    /**
     * add edit email OK method.
     * @param actionEvent
     */
    public void addEditEmailOK(ActionEvent actionEvent) {
        if (validateEmailAccount() == false) {
            return;
        }
        // An edit writes the name and password into the selected row object. An add appends
        // currEmailAccount itself, which is safe to share because addEmailAccount creates a new
        // object next time.
        if (isEditEmail) {
            int selectedRow = getSelectedAccountRowIndex();
            if ((selectedRow >= 0) &&
                (selectedRow < allEmailAccounts.size())) {
                EmailAccountCredentials acc =
                    allEmailAccounts.get(selectedRow);
                acc.setAccount(currEmailAccount.getAccount());
                acc.setPassword(currEmailAccount.getPassword());
            }
        } else {
            allEmailAccounts.add(currEmailAccount);
        }

        // Reached only after validation passes. On a duplicate, the popup stays open with its
        // error message.
        AdminUtil.closePopUp(emailPopupID);
    }

    /**
     * Get selected row indexes.
     * @method get selected row indexes from table
     * @return Integer[]
     */
    private Integer[] getSelectedIndexes(RichTable table) {
        // Copies the selected row keys in the set's iteration order. A null or empty selection
        // gives an empty array.
        RowKeySet selected = table.getSelectedRowKeys();
        if (selected == null) {
            return new Integer[0];
        }
        int total = selected.getSize();
        if (total == 0) {
            return new Integer[0];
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
        return selectedIndexes;
    }
    
    /**
     * Performed for delete email account. 
     * @method action for delete email account
     * @param actionEvent
     */
    public void performDeleteEmail(ActionEvent actionEvent) {
        // Works on the OAuth table and list or the password table and list, following the cached
        // flow flag.
        RichTable emailAccountsTable = null;
        if(!oAuthFlowConfig)
        {
            emailAccountsTable = getEmailAccountsTable();
        } 
        else {
            emailAccountsTable =getOAuthEmailAccountsTable();
        }
        Integer[] selectedIndexes = getSelectedIndexes(emailAccountsTable);
        int total = selectedIndexes.length;
        if (total == 0) {
            return;
        }
        if(!oAuthFlowConfig){
            // Removes by counting down through the collected keys, so when the keys come in
            // ascending order, earlier removals do not shift indexes still to be removed. For
            // example, keys [1, 3] remove index 3 and then index 1.
            for (int counter = total - 1; counter >= 0; counter--) {
                EmailAccountCredentials e = allEmailAccounts.get(selectedIndexes[counter]);
                allEmailAccounts.remove(selectedIndexes[counter].intValue());
            }
        }else {
            for (int counter = total - 1; counter >= 0; counter--) {
            allOAuthEmailAccounts.remove(selectedIndexes[counter].intValue());
            }
        }        
        // Clears the selection, because the old row keys no longer point at the same rows.
        emailAccountsTable.getSelectedRowKeys().clear();

        AdfFacesContext.getCurrentInstance().addPartialTarget(emailAccountsTable);
        AdminUtil.closePopUp(confirmDeletePopupID);

    }

    /**
     * cancel delete.
     * @method action for close popup for delete
     * @param actionEvent
     */
    public void cancelDelete(ActionEvent actionEvent) {
        AdminUtil.closePopUp(confirmDeletePopupID);
    }

    /**
     * Set confirm delete popup id.
     * @param String
     */
    public void setConfirmDeletePopupID(String confirmDeletePopupID) {
        this.confirmDeletePopupID = confirmDeletePopupID;
    }

    /**
     * Get confirm delete popup id.
     * @return String
     */
    public String getConfirmDeletePopupID() {
        return confirmDeletePopupID;
    }

    /**
     * Set folder list
     * @param String folder list
     */
    public void setFolderList(String folderList) {
        this.folderList = folderList;
        // Splits on semicolons and commas, with empty tokens skipped and no trimming. For example,
        // "Inbox;;Sent," gives [Inbox, Sent], while "Inbox; Sent" gives "Inbox" and " Sent".
        StringTokenizer st = new StringTokenizer(folderList, ";,");
        emailConfig.getFolderList().clear();
        
        // For an existing job, every setter call deletes all email sync state, even when the
        // folder text has not changed.
        if(isEdit) {
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            //Delete the Email Sync_State
            OperationBinding deleteSyncStateBinding =
                bindingContainer.getOperationBinding("deleteAllEmailSyncState");
            deleteSyncStateBinding.execute();
        }
        while (st.hasMoreTokens()) {
            emailConfig.getFolderList().add(st.nextToken());
        }

    }

    /**
     * Get folder list
     * @return String folder list
     */
    public String getFolderList() {
        // Built once from the config's folder list, joined with semicolons and without a trailing
        // one. For example, [Inbox, Sent] gives "Inbox;Sent". An empty or null list gives "".
        if (folderList == null) {
            folderList = "";
            if (emailConfig.getFolderList() != null) {
                Iterator<String> it = emailConfig.getFolderList().iterator();
                while (it.hasNext()) {
                    folderList = folderList + it.next() + ";";
                }
                if (folderList.endsWith(";")) {
                    folderList =
                            folderList.substring(0, folderList.length() - 1);
                }
            }
        }
        return folderList;
    }

    /**
     * set batch note masks.
     * @param List value
     */
    public void setBatchNoteMasks(List<SelectItem> batchNoteMasks) {
        this.batchNoteMasks = batchNoteMasks;
    }

    /**
     * Get batch note mask.
     * @return List batch note mask.
     */
    public List<SelectItem> getBatchNoteMasks() {
        // Each value is a single bit that setNoteMasks combines. The display order puts message
        // body last, after message id.
        if (batchNoteMasks == null) {
            batchNoteMasks = new ArrayList<SelectItem>();
            batchNoteMasks.add(new SelectItem(Integer.valueOf(1),
                                              adminUtil.getImpBundle().getString("EMAIL_RECEIPT_DATE")));
            batchNoteMasks.add(new SelectItem(Integer.valueOf(2),
                                              adminUtil.getImpBundle().getString("EMAIL_FROM_ADDRESS")));
            batchNoteMasks.add(new SelectItem(Integer.valueOf(4),
                                              adminUtil.getImpBundle().getString("EMAIL_TO")));
            batchNoteMasks.add(new SelectItem(Integer.valueOf(8),
                                              adminUtil.getImpBundle().getString("EMAIL_SUBJECT")));
            batchNoteMasks.add(new SelectItem(Integer.valueOf(32),
                                              adminUtil.getImpBundle().getString("EMAIL_MSG_ID")));
            batchNoteMasks.add(new SelectItem(Integer.valueOf(16),
                                              adminUtil.getImpBundle().getString("EMAIL_MSG_BODY")));
        }
        return batchNoteMasks;
    }

    /**
     * Set note masks.
     * @param List value
     */
    public void setNoteMasks(List<Integer> noteMasks) {

        this.noteMasks = noteMasks;
        // ORs the selected bits into one mask. For example, [1, 8, 32] gives 41. A null selection
        // stores 0.
        Integer batchNoteMask = 0;

        if (noteMasks != null) {
            Iterator<Integer> it = noteMasks.iterator();
            while (it.hasNext()) {
                batchNoteMask = batchNoteMask | it.next();
            }
        }
        emailConfig.setNoteMask(batchNoteMask);
    }

    /**
     * Get note masks.
     * @return List
     */
    public List<Integer> getNoteMasks() {

        // Splits the stored mask back into its bit values once. For example, 41 sets bits 0, 3 and
        // 5, which give [1, 8, 32]. Bits above 5 are ignored.
        if (noteMasks == null) {
            noteMasks = new ArrayList<Integer>();
            if (emailConfig.getNoteMask() != 0) {
                Integer value = emailConfig.getNoteMask();

                BitSet bits = new BitSet();
                // Each pass tests the lowest bit and shifts right without sign, so the loop ends
                // once no set bits remain.
                for (int index = 0; value != 0; value >>>= 1, index++) {
                    if (value % 2 != 0) {
                        bits.set(index);
                    }
                }
                for (int i = 0; i < 6; i++) {
                    if (bits.get(i)) {
                        // Bit i maps to the value 2 to the power i, from 1 for bit 0 to 32 for bit
                        // 5.
                        switch (i) {
                        case 0:
                            noteMasks.add(Integer.valueOf(1));
                            break;

                        case 1:
                            noteMasks.add(Integer.valueOf(2));
                            break;

                        case 2:
                            noteMasks.add(Integer.valueOf(4));
                            break;

                        case 3:
                            noteMasks.add(Integer.valueOf(8));
                            break;

                        case 4:
                            noteMasks.add(Integer.valueOf(16));
                            break;

                        case 5:
                            noteMasks.add(Integer.valueOf(32));
                            break;
                        }
                    }
                }

            }
        }
        return noteMasks;
    }

    /**
     * Set import header text.
     * @param String
     */
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    /**
     * Get import header text.
     * @return String
     */
    public String getHeaderText() {
        // Shows the job's name once it has one, otherwise the new-job label, and recomputes it on
        // every read.
        if (currJob.getJobName() != null &&
            !currJob.getJobName().isEmpty()) {
            headerText = currJob.getJobName();
        } else {
            headerText = adminUtil.getImpBundle().getString("LBL_NEWJOB"); 
        }
        return headerText;
    }

    /**
     * Set edit email.
     * @param boolean
     */
    public void setIsEditEmail(boolean isEditEmail) {
        this.isEditEmail = isEditEmail;
    }

    /**
     * Get edit email.
     * @return boolean
     */
    public boolean isIsEditEmail() {
        return isEditEmail;
    }

    /**
     * batchprocessor changed.
     * @param ValueChangeEvent
     */
    public void batchProcessorChanged(ValueChangeEvent valueChangeEvent) {
        // A processor change always clears the chosen processor job and the cached job list, so
        // getBatchProcessorJobs reloads the jobs for the new processor.
        if (valueChangeEvent.getNewValue() == null) {
            processorJobClass = null;
            batchProcessorJobs = null;
            currJob.setBatchProcessorClassName(null);
            currJob.setBatchProcessorJobID(null);
        } else {
            currJob.setBatchProcessorClassName(valueChangeEvent.getNewValue().toString());
            processorJobClass = valueChangeEvent.getNewValue().toString();
            currJob.setBatchProcessorJobID(null);
            batchProcessorJobs = null;
        }
        // Refreshes the job dropdown on the post-processing page so it shows the new list.
        AdfFacesContext.getCurrentInstance().addPartialTarget(getJobListDropdown());

    }

    /**
     * security changed.
     * @param ValueChangeEvent
     */
    public void securityChanged(ValueChangeEvent valueChangeEvent) {
        if (valueChangeEvent.getNewValue() == null) {
            return;
        }
        // Sets both the default and the configured port: 993 for SSL/TLS and 143 for the other
        // modes, replacing any port the user entered.
        if ((EmailConnectionSecurity)valueChangeEvent.getNewValue() ==
            EmailConnectionSecurity.SSL_TLS) {
            setDefaultPort(993);
            emailConfig.setPort(993);
        } else {
            setDefaultPort(143);
            emailConfig.setPort(143);
        }

    }

    /**
     * check box changed.
     * @param ValueChangeEvent
     */
    public void checkBoxChanged(ValueChangeEvent valueChangeEvent) {
        // Any change to the mail option checkbox discards the entered accounts, the stored account
        // names, the server name and the service URL, because they belong to the previous kind of
        // server.
        allEmailAccounts = new ArrayList<EmailAccountCredentials>();
        emailConfig.setEmailAccounts(new ArrayList<String>());  
        emailConfig.setServerName(null);
        emailConfig.setExchangeServiceURL(null);
    }

    /**
     * Set processor job class.
     * @param String.
     */
    public void setProcessorJobClass(String processorJobClass) {
        this.processorJobClass = processorJobClass;
    }

    /**
     * Get processor job class.
     * @return String.
     */
    public String getProcessorJobClass() {
        return processorJobClass;
    }

    /**
     * lookup changed.
     * @param ValueChangeEvent
     */
    public void dbLookupChanged(ValueChangeEvent valueChangeEvent) {
        // A cleared lookup keeps the previous search id.
        if (valueChangeEvent.getNewValue() == null) {
            return;
        }

        currJob.setDbSearchID(valueChangeEvent.getNewValue().toString());
        // Reset so the field list is rebuilt for the new search.
        searchFieldList = null;
    }

    /**
     * Set enable date
     * @param boolean
     */

    public void setEnableDate(boolean enableDate) {
        this.enableDate = enableDate;
    }

    /**
     * Check enable date
     * @return boolean
     */
    public boolean isEnableDate() {
        // True only for a date field whose mapped value is a whole column token. For example,
        // %FIELD_2% gives true, while %FIELD_2%x or a metadata id gives false.
        if (enableDate &&
            currMapping.getFieldMappingInfo() != null &&
            currMapping.getFieldMappingInfo().getValue() != null) {
            Matcher matcher =
                fieldRegExPattern.matcher(currMapping.getFieldMappingInfo().getValue());
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check default value
     * @return boolean
     */
    public boolean isDefaultValue() {
        if ( currMapping.getFieldMappingInfo() != null &&
                currMapping.getFieldMappingInfo().getValue() != null &&
            currMapping.getFieldMappingInfo().getValue().equals(COMMON_ATTR_IMPORT_DEFAULTVALUE)) {
            return true;
        }
        return false;
    }

    /**
     * Set confirm password
     * @param String
     */
    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    /**
     * Get confirm password
     * @return String
     */
    public String getConfirmPassword() {
        // Same derivation as getPassword: filled once from currEmailAccount after a reset.
        if (confirmPassword == null) {
            char[] settingPW = currEmailAccount.getPassword();
            if (settingPW == null || settingPW.length == 0) {
                confirmPassword = "";
            } else {
                confirmPassword = String.valueOf(settingPW);
            }
        }
        return confirmPassword;
    }
    
    /**
     * Set client ID
     * @param clientID
     */
   public void setClientID(String clientID) {
    // Non-empty values are trimmed, and null or empty values are kept as given. An empty string
    // stops getClientID from reloading the stored value.
    if (clientID != null && !clientID.isEmpty())
        clientID = clientID.trim();
     this.clientID = clientID;
    }

   /**
    * get client id
    * @return String
    */
    public String getClientID() {

        // A null field falls back to the stored app credential's client ID, or to an empty string
        // when none is stored.
        if (clientID == null) {
            String settingCI = getOauthAppCredential().getClientID();
            if (settingCI == null) {
                clientID = "";
            } else {
                clientID = settingCI;
            }
        }
        return clientID;
    }

    /**
     * Set client secret
     * @param clientSecret
     */
    public void setClientSecret(String clientSecret) {
        if (clientSecret != null && !clientSecret.isEmpty())
            clientSecret = clientSecret.trim();
        this.clientSecret = clientSecret;
    }

    /**
     * get client secret
     * @return String
     */
    public String getClientSecret() {

        // A null field falls back to the stored app secret as a string, or to an empty string when
        // none is stored.
        if (clientSecret == null) {
            char[] settingCS = getOauthAppCredential().getClientSecret();
            if (settingCS == null || settingCS.length == 0) {
                clientSecret = "";
            } else {
                clientSecret = String.valueOf(settingCS);
            }
        }
        return clientSecret;
    }

    /**
     * Validate email password
     * @param facesContext
     * @param uIComponent
     * @param object
     */
    public void emailPasswordValidation(FacesContext facesContext,
                                        UIComponent uIComponent,
                                        Object object) {

        // Validator for the confirmation field. When the value matches the password field, the
        // password is copied into currEmailAccount as characters, which is how the popup's
        // password reaches the account. Otherwise the component is marked invalid with a mismatch
        // message.
        boolean match = false;

        if (password != null && password.isEmpty() == false &&
            password.equals(object.toString())) {
            match = true;
            currEmailAccount.setPassword(password.toCharArray());
        }

        if (match == false) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("PASSWORD_MISMATCH_TITLE"),
                                 adminUtil.getMsgBundle().getString("PASSWORD_MISMATCH")
                                 );
            facesContext.addMessage(uIComponent.getClientId(facesContext),
                                    errMsg);
            ((RichInputText)uIComponent).setValid(false);
        }
        return;
    }

    /**
     * Set message filter table model
     * @param CollectionModel
     */
    public void setMessageFilterTableModel(CollectionModel messageFilterTableModel) {
    }

    /**
     * Get filter table model
     * @return CollectionModel
     */
    public CollectionModel getMessageFilterTableModel() {
        // Built from the email config once, then reused, so edits to the rows persist until
        // jobSubmitted reads them.
        if (msgFilterList == null) {
            initMsgFilterList();
        }
        CollectionModel messageFilterTableModel =
            new SortableModel(msgFilterList);

        return messageFilterTableModel;
    }
    
    /**
     * Set priority list
     * @param priorityList
     */
    public void setPriorityList(List<BatchPriorityData> priorityList) {
        this.priorityList = priorityList;
    }
    
    /**
     * Get priority list 
     * @return List 
     */
    public List<BatchPriorityData> getPriorityList() {

        return priorityList;
    }
    
    /**
     * Set priority table model 
     * @param CollectionModel 
     */

    public void setBatchPriorityTableModel(CollectionModel batchPriorityTableModel) {
    }
    
    /**
     * Get priority table model 
     * @return CollectionModel 
     */
    public CollectionModel getBatchPriorityTableModel() {
        // Built from the email config once, then reused, so edits to the rows persist until
        // jobSubmitted reads them.
        if (priorityList == null) {
            initPriorityList();
        }
        CollectionModel batchPriorityTableModel =
            new SortableModel(priorityList);

        return batchPriorityTableModel;
    }
    
    /**
     * Get default port 
     * @return defaultPort
     */
    public Integer getDefaultPort() {
        return defaultPort;
    }
    
    /**
     * Set default port 
     * @param defaultPort
     */
    public void setDefaultPort(Integer defaultPort) {
        this.defaultPort = defaultPort;
    }
    
    /**
     * Set s1
     * @param s1
     */
    public void setS1(DocumentOrderData s1) {
        this.s1 = s1;
    }
    
    /**
     * Get s1
     * @return DocumentOrderData
     */
    public DocumentOrderData getS1() {
        return s1;
    }
    
    /**
     * Set s2
     * @param s2
     */
    public void setS2(DocumentOrderData s2) {
        this.s2 = s2;
    }
    
    /**
     * Get s2
     * @return DocumentOrderData
     */
    public DocumentOrderData getS2() {
        return s2;
    }
    
    /**
     * Set s3
     * @param s3
     */
	public void setS3(DocumentOrderData s3) {
        this.s3 = s3;
    }
    
    /**
     * Get s3
     * @return DocumentOrderData
     */
    public DocumentOrderData getS3() {
        return s3;
    }
    
    /**
     * Set s4
     * @param s4
     */
    public void setS4(DocumentOrderData s4) {
        this.s4 = s4;
    }
    
    /**
     * Get s4
     * @return DocumentOrderData
     */
    public DocumentOrderData getS4() {
        return s4;
    }

    /**
     *  Validate importjob name 
     * @param facesContext
     * @param uIComponent
     * @param object
     */
    public void ValidateJobName(FacesContext facesContext,
                                UIComponent uIComponent, Object object) {
        // Keeping the original name on an edit is always accepted.
        if (originalJobName != null && originalJobName.equalsIgnoreCase(object.toString()))
            return; //Rename with same job name
        // A name is a duplicate when its trimmed value equals another job's name ignoring case and
        // both jobs use the same source class. For example, " invoices " clashes with a folder job
        // "Invoices" only when this job is also a folder job.
        boolean duplicate = false;
        int total = jobs.size();
        for (int i = 0; i < total; i++) {
            ImportJob job = jobs.get(i);
            if (object.toString().trim().equalsIgnoreCase(job.getJobName()) &&
                currJob.getImportSourceClassName().equals(job.getImportSourceClassName())) {
                duplicate = true;

            }
        }
        if (duplicate) {
            FacesMessage message =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getImpBundle().getString("TITLE_JOBNAMEEXIST"),
                                 adminUtil.getImpBundle().getString("MSG_JOBNAMEEXIST")
                                 );
            facesContext.addMessage(uIComponent.getClientId(facesContext),
                                    message);
            ((RichInputText)uIComponent).setValid(false);
            return;
        }

        return;

    }
    
    /**
     * Import general help 
     * @param actionEvent
     */
    public void showHelpImportGeneral(ActionEvent actionEvent) {
        adminHelp.showHelp("c_import_job_general.htm-BABIAGBE");
    }
    
    /**
     * Import image help 
     * @param actionEvent
     */
    public void showHelpImportImage(ActionEvent actionEvent) {
            adminHelp.showHelp("c_import_job_image.htm-A1003105278");
    }
    
    /**
     * Import Doc help 
     * @param actionEvent
     */
    public void showHelpImportDoc(ActionEvent actionEvent) {
            adminHelp.showHelp("c_import_job_docprof.htm-A1003105312");
    }
    
    /**
     * Import Metadata help 
     * @param actionEvent
     */
    public void showHelpImportMetadata(ActionEvent actionEvent) {
            adminHelp.showHelp("c_import_job_metadata.htm-A1003323887");
    }
    
    /**
     * Import source help 
     * @param actionEvent
     */
    public void showHelpImportSource(ActionEvent actionEvent) {
        // Chooses the source help page from the active config. A job with no config gets the list
        // file page.
        String helpId = "";
        if (emailConfig != null) {
            helpId = "c_import_job_email_source.htm-A1004152451";
        } else if (folderConfig != null) {
            helpId = "c_import_job_source.htm-A1003105353";
        } else {
            helpId = "c_import_job_list_source.htm-A1004152439";
        }
            adminHelp.showHelp(helpId);
    }
    
    /**
     * Import DB help 
     * @param actionEvent
     */
    public void showHelpImportDBLookup(ActionEvent actionEvent) {
            adminHelp.showHelp("c_import_job_dblkup.htm-A1003105387");
    }
    
    /**
     * Import Summary help 
     * @param actionEvent
     */
    public void showHelpImportSummary(ActionEvent actionEvent) {
            adminHelp.showHelp("c_import_job_summary.htm-A1003105421");
    }
    
    /**
     * Import post process help 
     * @param actionEvent
     */
    public void showHelpImportPostProc(ActionEvent actionEvent) {
            adminHelp.showHelp("c_import_job_pproc.htm-A1003989741");
    }

    /**
     * Set new popup id.
     * @param String
     */
    public void setNewPopupID(String newPopupID) {
        this.newPopupID = newPopupID;
    }

    /**
     * Get new popup id.
     * @return String
     */
    public String getNewPopupID() {
        return newPopupID;
    }


    /**
     * Set verify email title.
     * @param String
     */
    public void setVerifyTitle(String verifyTitle) {
        this.verifyTitle = verifyTitle;
    }

    /**
     * Get verify email title.
     * @return String
     */
    public String getVerifyTitle() {
        return verifyTitle;
    }

    /**
     * Set verify email message.
     * @param String
     */
    public void setVerifyMessage(String verifyMessage) {
        this.verifyMessage = verifyMessage;
    }

    /**
     * Get verify email message.
     * @return String
     */
    public String getVerifyMessage() {
        return verifyMessage;
    }
    
    /**
     * Set available document order 
     * @param List 
     */
    public void setAvailableDocOrder(List<SelectItem> availableDocOrder) {
        this.availableDocOrder = availableDocOrder;
    }
    
    /**
     * Get available document order 
     * @return List 
     */
    public List<SelectItem> getAvailableDocOrder() {

        // Built once with all four entries. Because it holds the instances from the first
        // initialization, they must remain the ones getDocOrders uses.
        if (availableDocOrder == null) {
            availableDocOrder = new ArrayList<SelectItem>();
            availableDocOrder.add(new SelectItem(s1,
                                                 s1.getDisplayName()));
            availableDocOrder.add(new SelectItem(s2,
                                                 s2.getDisplayName()));
            availableDocOrder.add(new SelectItem(s3,
                                                 s3.getDisplayName()));
            availableDocOrder.add(new SelectItem(s4,
                                                 s4.getDisplayName()));

        }
        return availableDocOrder;

    }
    
    /**
     * Set document orders 
     * @param List 
     */
    public void setDocOrders(List<DocumentOrderData> docOrders) {
        this.docOrders = docOrders;
    }
    
    /**
     * Get document orders 
     * @return List 
     */
    public List<DocumentOrderData> getDocOrders() {
        // On first use, the saved type codes are turned back into entries: 0 to s1, 1 to s2, 2 to
        // s4, 3 to s3. Unknown codes are dropped.
        if (docOrders == null) {
            docOrders = new ArrayList<DocumentOrderData>();

            if (emailConfig.getEmailDocumentOrder() != null) {
                Iterator itr = emailConfig.getEmailDocumentOrder().iterator();
                while (itr.hasNext()) {

                    Integer i = (Integer)itr.next();
                    switch (i) {
                    case EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE:
                        docOrders.add(s1);
                        break;

                    case EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE:
                        docOrders.add(s2);
                        break;

                    case EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE:
                        docOrders.add(s4);
                        break;

                    case EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS:
                        docOrders.add(s3);
                        break;

                    default:
                        break;
                    }
                }
            }

        }

        // On every call the list is brought in line with the email options. An entry stays or is
        // added at the end only while its content is enabled, so removed entries lose their place.
        if (!emailConfig.isIncludeMessageBodyFile() ||
            emailConfig.getIncludeMessageBodyOption() != EmailSourceConfiguration.IMPORT_MSG_BODY_AS_TEXT) {
            // The body text entry needs the message body file with body option 0, and the body EML
            // entry needs the same file with option 1.
            docOrders.remove(s1);
        } else {
            if (!docOrders.contains(s1)) {
                docOrders.add(s1);
            }
        }

        if (!emailConfig.isIncludeMessageBodyFile() ||
            emailConfig.getIncludeMessageBodyOption() != EmailSourceConfiguration.IMPORT_MSG_BODY_AS_EML) {
            docOrders.remove(s2);
        } else {
            if (!docOrders.contains(s2)) {
                docOrders.add(s2);
            }
        }
        
		// The EML file entry is kept only while the whole EML file is included.
		if (emailConfig.isIncludeEntireEMLFile() == false) {
            docOrders.remove(s4);
        } else {
            if (!docOrders.contains(s4)) {
                docOrders.add(s4);
            }
        }
        

        // The attachment entry is kept while an attachment mask or an exclude mask has text. For
        // example, with saved codes [2, 0], body option 0, the EML file on and no masks, the
        // result is [s4, s1].
        if ((emailConfig.getAttachmentsExcludeMask() == null ||
             emailConfig.getAttachmentsExcludeMask().isEmpty()) &&
            (emailConfig.getAttachmentsMask() == null ||
             emailConfig.getAttachmentsMask().isEmpty())) {
            docOrders.remove(s3);
        } else {
            if (!docOrders.contains(s3)) {
                docOrders.add(s3);
            }
        }

        return docOrders;
    }
    
    /**
     * Select display format. 
     * @param DialogEvent value.
     */
    public void selectDisplayFormat(DialogEvent dialogEvent) {
        // Only OK applies the chosen format. Every outcome clears the selection so the dialog
        // opens empty next time.
        if (dialogEvent.getOutcome() == DialogEvent.Outcome.ok) {
            currJob.setDefaultDateFormat(selectedDisplayFormat);
        }
        selectedDisplayFormat = null;
    }
    /**
     * Set selected display format. 
     * @param String value.
     */
    public void setSelectedDisplayFormat(String selectedDisplayFormat) {
        this.selectedDisplayFormat = selectedDisplayFormat;
    }
    
    /**
     * Get selected display format. 
     * @return String.
     */
    public String getSelectedDisplayFormat() {
        return selectedDisplayFormat;
    }

    /**
     * Set encodings for import doc  
     * @param List value
     */
    
    public void setEncodings(List<SelectItem> encodings) {
        this.encodings = encodings;
    }
    
    /**
     * Get encodings for import doc  
     * @return List 
     */
    public List<SelectItem> getEncodings() {
        // Built once in the session locale. Each map key becomes the item value and each map value
        // its label.
        if (encodings == null) {
            encodings = new ArrayList<SelectItem>();
            PreferenceManager pm = PreferenceManager.getSessionBean();
            Locale inLocale = pm.getLocale();
            DisplayNames dn = new DisplayNames(inLocale);
            Set<Map.Entry<String, String>> charSet =
                dn.getCommonCharacterSets().entrySet();
            Iterator it = charSet.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> charEntry =
                    (Map.Entry<String, String>)it.next();
                encodings.add(new SelectItem(charEntry.getKey(),
                                             charEntry.getValue()));
            }
        }
        return encodings;

    }
    
    /**
     * Get locate for import doc  
     * @return Locale 
     */
    public Locale getLocale() {
        // Read again from the session bean on each call, so it follows changes to the user's
        // preference.
        PreferenceManager pm = PreferenceManager.getSessionBean();
        return pm.getLocale();
    }
    
    /**
     * Set current source for import doc  
     * @param String value
     */
    
    public void setCurrSource(String currSource) {
        this.currSource = currSource;
    }
    
    /**
     * Get current source for import doc  
     * @return String 
     */
    public String getCurrSource() {
        return currSource;
    }
    
    /**
     * Get import source dropdown 
     * @return RichSelectOneChoice 
     */
    public RichSelectOneChoice getSourceDropdown() {
        // Resolved from the general page's backing bean; null when that view is not active.
        RichSelectOneChoice dropDown =
            (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.importGeneralBackingBean.sourceDropDown}");

        return dropDown;
    }
    
    /**
     * Get list of the jobs  
     * @return RichSelectOneChoice 
     */
    public RichSelectOneChoice getJobListDropdown() {
        // Resolved from the post-processing page's backing bean; null when that view is not
        // active.
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.importPostProcessBackingBean.jobDropdown}");
    }
    
    /**
     * Set preference manager   
     * @param PreferenceManager
     */
    public void setPreferenceManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }
    
    /**
     * Get preference manager   
     * @return PreferenceManager
     */
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }
    
    /**
     * Update help for the selected train stop node   
     * @param actionEvent
     */
    public void onTrainNodeSelect(ActionEvent actionEvent) {
        // The clicked train item carries its stop model in the trainStopNode attribute, and the
        // stop's outcome chooses the help page.
        RichCommandNavigationItem rni = (RichCommandNavigationItem)actionEvent.getSource();
        TaskFlowTrainStopModel selectedTrainStop =(TaskFlowTrainStopModel)rni.getAttributes().get("trainStopNode");
        String outcome = selectedTrainStop.getOutcome();
        setTrainStopHelpID(outcome);
    }
    
    /**
     * Navigate next stop   
     * @return String
     */
    public String navigateNextStop() {
        // Calls the task flow train's next method. Its result is both the navigation outcome and
        // the key for the help page.
        Object outcome =
            AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getNext}");
        String nextStopAction = outcome.toString();
        setTrainStopHelpID(nextStopAction);
        return nextStopAction;
    }
    
    /**
     * Navigate prevous stop   
     * @return String
     */
    public String navigatePrevStop() {
        // Calls the task flow train's previous method, used in the same way as the next method.
        Object outcome =
            AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getPrevious}");
        String prevStopAction = outcome.toString();
        setTrainStopHelpID(prevStopAction);
        return prevStopAction;
    }
    
    /**
     * Set the help IDs for the given train stop outcome.
     * @param outcome
     */
    private void setTrainStopHelpID(String outcome) {
        // Matches outcomes by substring, and the first match wins. Outcomes that match no stop
        // leave the current help ids as they are.
        if (outcome.contains("impGeneral")) {
            preferenceManager.setContextHelpID("c_import_job_general.htm-BABIAGBE");
            preferenceManager.setHowDoIHelpID(null);
        } else if (outcome.contains("impImageProcessing")) {
            preferenceManager.setContextHelpID("c_import_job_image.htm-A1003105278");
            preferenceManager.setHowDoIHelpID(null);
        } else if (outcome.contains("impDocType")) {
            preferenceManager.setContextHelpID("c_import_job_docprof.htm-A1003105312");
            preferenceManager.setHowDoIHelpID(null);
        } else if (outcome.contains("impSourceSettings")) {
            // The source settings stop picks its help from the active config, and only the email
            // page also sets a how-do-I id.
            if (emailConfig != null) {
                preferenceManager.setContextHelpID("c_import_job_email_source.htm-A1004152451");
                preferenceManager.setHowDoIHelpID("GUID-4A84B530-8F57-4031-A1EB-317B9B81520F");
            } else if (folderConfig != null) {
                preferenceManager.setContextHelpID("c_import_job_source.htm-A1003105353");
                preferenceManager.setHowDoIHelpID(null);
            } else {
                preferenceManager.setContextHelpID("c_import_job_list_source.htm-A1004152439");
                preferenceManager.setHowDoIHelpID(null);
            }
        } else if (outcome.contains("impDBLookup")) {
            preferenceManager.setContextHelpID("c_import_job_dblkup.htm-A1003105387");
            preferenceManager.setHowDoIHelpID(null);
        } else if (outcome.contains("impPostProcess")) {
            preferenceManager.setContextHelpID("c_import_job_pproc.htm-A1003989741");
            preferenceManager.setHowDoIHelpID(null);
        } else if (outcome.contains("impJobSummary")) {
            preferenceManager.setContextHelpID("c_import_job_summary.htm-A1003105421");
            preferenceManager.setHowDoIHelpID(null);
        }

    }
    
    /**
     * Set option for prefix option changed  
     * @param valueChangeEvent
     */
    public void prefixOptionChanged(ValueChangeEvent valueChangeEvent) {
        // Refreshes the post-process folder input so it shows or hides with the new prefix option.
        AdfFacesContext.getCurrentInstance().addPartialTarget(getPrefixOption());
    }
    
    /**
     * Get input text for prefix  
     * @return RichInputText
     */
    public RichInputText getPrefixOption() {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.importGeneralBackingBean.postProcessFolder}");
    }
    
    
    /**
     * Validate email address format 
     * @param facesContext
     * @param uIComponent
     * @param object
     */
    public void validateEmailAddressFormat(FacesContext facesContext,
                                           UIComponent uIComponent,
                                           Object object) {
        String emailAddress = object.toString();
        // Check the format
        if (emailAddress == null || emailAddress.isEmpty()) {
            ((RichInputText)uIComponent).setValid(true);
        } else {
            Pattern p =
                Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
            Matcher m = p.matcher(emailAddress);
            if (!m.matches()) {
                FacesMessage errMsg =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                     adminUtil.getMsgBundle().getString("MSG_INVALID_FORMAT"),
                                     adminUtil.getMsgBundle().getString("MSG_ENTER_VALID_EMAIL_ADDRESS")
                                     );
                facesContext.addMessage(uIComponent.getClientId(facesContext),
                                        errMsg);
                ((RichInputText)uIComponent).setValid(false);
            }
        }
    }
 
   /**
    * Get email connections types   
    * @return List
    */
    public List<SelectItem> getEmailConnectionTypes() {
        // Built once. The Google item is disabled unless sslMode was already true when the list
        // was first built.
        if (emailConnectionTypes == null) {
            emailConnectionTypes = new ArrayList<SelectItem>();
            emailConnectionTypes.add(new SelectItem(EmailConnectionType.IMAP,
                                                    adminUtil.getImpBundle().getString("IMAP_SERVER")));
            emailConnectionTypes.add(new SelectItem(EmailConnectionType.EWS,
                                                    adminUtil.getImpBundle().getString("MS_WEBSERVICE")));
            SelectItem google = new SelectItem(EmailConnectionType.GOOGLE,adminUtil.getImpBundle().getString("GMAIL"));
            google.setDisabled(!sslMode);
            emailConnectionTypes.add(google);
            emailConnectionTypes.add(new SelectItem(EmailConnectionType.MS_GRAPH,
                                                    adminUtil.getImpBundle().getString("MS_GRAPH")));
        }

        return emailConnectionTypes;

    }
    
    /**
     * Email connection changed   
     * @param valueChangeEvent
     */
    public void connectionProtocolChanged(ValueChangeEvent valueChangeEvent) {
    EmailConnectionType oldConnectionType =
    (EmailConnectionType)valueChangeEvent.getOldValue();
    EmailConnectionType connectionType =
    (EmailConnectionType)valueChangeEvent.getNewValue();
    // Re-selecting the same type changes nothing, so existing accounts are kept.
    if(oldConnectionType.equals(connectionType))
    {
    return;
    }
    // Sets the mail option flag and emailOption for the new type. Any type other than IMAP, web
    // services or Graph counts as Google, option 2.
    if (connectionType == EmailConnectionType.IMAP) {
    emailConfig.setIsExchangeMailOption(false);
    emailOption = 0;
    } else if (connectionType == EmailConnectionType.EWS) {
    emailConfig.setIsExchangeMailOption(true);
    emailOption = 1;
        } else if(connectionType == EmailConnectionType.MS_GRAPH) {
            emailConfig.setIsExchangeMailOption(true);
            emailOption = 3;
    } else {
    emailConfig.setIsExchangeMailOption(false);
    emailOption = 2;
    }
        RichTable emailAccountsTable = null;

        // Both account lists are emptied in place, so the models that wrap them show no rows, and
        // the bound tables are refreshed.
        if(allOAuthEmailAccounts != null && !allOAuthEmailAccounts.isEmpty()) {
            allOAuthEmailAccounts.clear();
            emailAccountsTable = getOAuthEmailAccountsTable();
            AdfFacesContext.getCurrentInstance().addPartialTarget(emailAccountsTable);
        }
        if(allEmailAccounts != null && !allEmailAccounts.isEmpty()) {
            allEmailAccounts.clear();
            emailAccountsTable = getEmailAccountsTable();
            AdfFacesContext.getCurrentInstance().addPartialTarget(emailAccountsTable);
        }
        // Leaving Google sets its client values to empty strings rather than null, so the getters
        // do not reload the stored app credential.
        if(oldConnectionType == EmailConnectionType.GOOGLE) {
            googleClientSecret="";
            googleClientID="";
        }
    }
    
    /**
     * Compares the new account with existing OAuth rows ignoring case, using the first match. A
     * verified match is reported as a duplicate and rejected. An unverified match is removed so
     * the newly authorized row replaces it. No match, or an empty list, accepts the account.
     */
    private boolean validateOAuthEmailAccount() {
    boolean duplicate = false;
    if (allOAuthEmailAccounts != null && !allOAuthEmailAccounts.isEmpty()) {
        int total = allOAuthEmailAccounts.size();
        int index = -1;
        for (int i = 0; i < total; i++) {
            OAuthEmailAccountCredentials acc = allOAuthEmailAccounts.get(i);
            if (acc.getAccount().equalsIgnoreCase(currOAuthEmailAccount.getAccount())) {
         index =i;
            break;
        }
    }
    
    if(index != -1) {
    OAuthEmailAccountCredentials acc = allOAuthEmailAccounts.get(index);
    if(acc.isVerified()) {
    duplicate = true;
    } else {
        allOAuthEmailAccounts.remove(index);
        }
    }
    if (duplicate) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN,
            adminUtil.getImpBundle().getString("TITLE_ACCDUPLICATE"),
            adminUtil.getImpBundle().getString("MSG_GMAILACCDUPLICATE"));
        FacesContext.getCurrentInstance().addMessage( null, message );
        return false;
    }
    return true;
           }
    return true;
}

    /**
     * Auth code received   
     * @param ce
     */
    public void authCodeReceivedEvent(ClientEvent ce) {
	// The client sends the redirected URL as the value parameter. An empty or malformed URL is
	// ignored, and a malformed one is printed.
	String url = (String)ce.getParameters().get("value");
    URL redirectedURL = null;
    if(url !=null && !url.isEmpty()) {
    try {
    redirectedURL = new URL(url);
    } catch (MalformedURLException e) {
        e.printStackTrace();
    }
    }
    if(redirectedURL !=null) {
    String queryString = redirectedURL.getQuery();
    // Query parameters are split on & only and are not URL-decoded. For example,
    // "code=abc&state=x" gives ["code=abc", "state=x"].
    String[] queryParams = queryString.split("&");
    List<String> params = Arrays.asList(queryParams);
        // Sends the parameters to the Google handler or, for a Microsoft app authorization, to the
        // Exchange handler. Other modes ignore the callback.
        if(emailOption == 2){
            parseGoogleOAuthResponse(params);
        } else if(emailConfig.isIsExchangeMailOption() && emailConfig.getExchangeServiceType() == 2) {
            parseExchangeOAuthResponse(params);
    }
    }
    }
    
    private void parseGoogleOAuthResponse(List<String> params) {
        LOGGER.log(Level.FINE, "parsing Google OAuth Response");
    // Handles only the first error or code parameter and ignores others such as state.
    for(String param : params) {
    // An error parameter ends the parsing. The access denied message is added only when the error
    // value is not blank.
    if(param.startsWith("error")) {
    String[] responseValue = param.split("=", 2);
    if(GoogleOAuthAdapter.isNotBlank(responseValue[1])) {
        LOGGER.log(Level.FINE, "Error Response Received for Google OAuth service, Value = "+responseValue[1]);
    FacesMessage message =
        new FacesMessage(FacesMessage.SEVERITY_ERROR,
                         adminUtil.getMsgBundle().getString("ERROR_ACCESS_DENIED"),
                         adminUtil.getMsgBundle().getString("ERROR_ACCESS_DENIED"));
    FacesContext.getCurrentInstance().addMessage(null, message);
    }
    break;
    } else if(param.startsWith("code")) {
    String[] responseValue = param.split("=", 2);
    if(!GoogleOAuthAdapter.isBlank(responseValue[1])) {
        String code = responseValue[1];
    try {
        LOGGER.log(Level.FINE, "Getting Access Token using Response Code for Google OAuth service ");
        // Exchanges the code using the Google client values and the same redirect URL that the
        // authorization URL was built with.
        OAuthToken token = GoogleOAuthAdapter.getAccessToken(code, googleClientID, googleClientSecret, getRedirectURL());
        if(token == null)
        return;
        LOGGER.log(Level.FINE, "Got OAuthToken object for Google OAuth service");
        // The account row takes its name and id from the user info for the new token, so the
        // authorized email address becomes the account, whatever the user typed.
        UserInfo userinfo = userInfo(token);
        String userID = userinfo.id();
        String authorizedUserEmailAddress = userinfo.email();
        currOAuthEmailAccount =
            new OAuthEmailAccountCredentials(authorizedUserEmailAddress,
                                             true, userID);
        //Add email address to Table
        if(validateOAuthEmailAccount()) {
            emailConfig.getUserToken().put(authorizedUserEmailAddress, token);
            allOAuthEmailAccounts.add(currOAuthEmailAccount);
            RichTable oAuthEmailAccountsTable =
                getOAuthEmailAccountsTable();
            AdfFacesContext.getCurrentInstance().addPartialTarget(oAuthEmailAccountsTable);
            return;
        } else
        return;
                
    } catch (Exception e) {
        // Failures show the authorization-failed title. For OAuthException, the message is
        // formatted with the server's error code and description.
        String msg = adminUtil.getMsgBundle().getString("ERROR_AUTH_FAILED");
        if (e instanceof OAuthException) {
            OAuthException ge = (OAuthException)e;
            OAuthErrorMessage err = ge.getErrorMessage();
            msg =
                    MessageFormat.format(adminUtil.getMsgBundle().getString("ERROR_GOOGLE_ERROR"),
                                         err.error(),
                                         err.errorDescription());
        }

        FacesMessage message =
            new FacesMessage(FacesMessage.SEVERITY_ERROR,
                             adminUtil.getMsgBundle().getString("ERROR_AUTH_FAILED"),
                             msg);
        FacesContext.getCurrentInstance().addMessage(null, message);
        return;
    }
    } else {
            // A code parameter without a value stops the parsing with a missing-code message.
            LOGGER.log(Level.SEVERE, "Response Code is empty for Google OAuth service ");
        FacesMessage message =
            new FacesMessage(FacesMessage.SEVERITY_ERROR,
                             adminUtil.getMsgBundle().getString("ERROR_GOOGLE_AUTHCODE_MISSING"),
                             adminUtil.getMsgBundle().getString("ERROR_GOOGLE_AUTHCODE_MISSING"));
        FacesContext.getCurrentInstance().addMessage(null, message);
    break;
    }
    }
}
}
    
	/**
	 * Mirrors the Google handler for a Microsoft app authorization. The code is exchanged with the
	 * Exchange client ID, secret and tenant, and the account name comes from the validated id
	 * token instead of a user info call.
	 */
	private void parseExchangeOAuthResponse(List<String> params) {
        LOGGER.log(Level.FINE, "Parsing Exchange OAUTH Response");
            for(String param : params) {
            if(param.startsWith("error")) {
            String[] responseValue = param.split("=", 2);
            LOGGER.log(Level.SEVERE, "Error Response Received for OAuth Exchanges service, Value = "+responseValue[1]);
            if(ExchangeOAuthAdapter.isNotBlank(responseValue[1])) {
            FacesMessage message =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getMsgBundle().getString("ERROR_ACCESS_DENIED"),
                                 adminUtil.getMsgBundle().getString("ERROR_ACCESS_DENIED"));
            FacesContext.getCurrentInstance().addMessage(null, message);
            }
            break;
            } else if (param.startsWith("code")) {
            String[] responseValue = param.split("=", 2);
            if (!ExchangeOAuthAdapter.isBlank(responseValue[1])) {
            String code = responseValue[1];
            try {
                LOGGER.log(Level.FINE, "Getting Access Token using Response Code for OAuth Exchanges service ");
                OAuthToken token =
                    ExchangeOAuthAdapter.getAccessToken(code, clientID,
                                                        clientSecret,
                                                        emailConfig.getAppTenantId(),
                                                        getRedirectURL());
            if (token == null) {
                return;
            }
            
            LOGGER.log(Level.FINE, "Got OAuthToken object");
            String idToken = token.getIdToken();
            // Without an id token the user cannot be identified, so the account is not added.
            if (idToken == null || idToken.isEmpty()) {
                LOGGER.log(Level.FINE, "Empty Token ID");
                FacesMessage message =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                     adminUtil.getMsgBundle().getString("ERROR_EXCHANGE_ID_VALIDATION_ERROR"),
                                     adminUtil.getMsgBundle().getString("ERROR_EXCHANGE_ID_VALIDATION_ERROR"));
                FacesContext.getCurrentInstance().addMessage(null, message);
                return;
            }

            // A null result means the id token could not be resolved for this client ID, and the
            // account is rejected.
            String authorizedUserInfo =
                new ExchangeOAuthAdapter().getAuthorizedUserInfo(clientID,
                                                                 idToken);
            if (authorizedUserInfo == null) {
                LOGGER.log(Level.FINE, "Got empty authorizedUserInfo");
                FacesMessage message =
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                     adminUtil.getMsgBundle().getString("ERROR_EXCHANGE_ID_VALIDATION_ERROR"),
                                     adminUtil.getMsgBundle().getString("ERROR_EXCHANGE_ID_VALIDATION_ERROR"));
                FacesContext.getCurrentInstance().addMessage(null, message);
                return;
            }
            LOGGER.log(Level.FINE, "Adding authorizedUserInfo to table");
            // The value from the id token serves as both account name and user id for the new
            // verified row.
            currOAuthEmailAccount =
                    new OAuthEmailAccountCredentials(authorizedUserInfo,
                                                     true,
                                                     authorizedUserInfo);
            if(validateOAuthEmailAccount()) {
                emailConfig.getUserToken().put(authorizedUserInfo, token);   
                allOAuthEmailAccounts.add(currOAuthEmailAccount);
                RichTable oAuthEmailAccountsTable = getOAuthEmailAccountsTable();
                AdfFacesContext.getCurrentInstance().addPartialTarget(oAuthEmailAccountsTable);
                return;
            } else
            return;
            } catch (Exception e) {
            // Failures are logged with their cause and shown with the authorization-failed title.
            // For OAuthException, the server's error code and description fill the message.
            LOGGER.log(Level.SEVERE, " Error while Parsing oAuth Exchange response :",e);
            String msg = adminUtil.getMsgBundle().getString("ERROR_AUTH_FAILED");
            if (e instanceof OAuthException) {
                OAuthException ge = (OAuthException) e;
            OAuthErrorMessage err = ge.getErrorMessage();
            msg = MessageFormat.format(adminUtil.getMsgBundle().getString("ERROR_EXCHANGE_ERROR"),  err.error(), err.errorDescription());
            }
        
            FacesMessage message =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getMsgBundle().getString("ERROR_AUTH_FAILED"),
                                 msg);
            FacesContext.getCurrentInstance().addMessage(null, message);
            return;
        }
            } else {
                LOGGER.log(Level.SEVERE, "Response Code is empty for OAuth Exchanges service ");
            FacesMessage message =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 adminUtil.getMsgBundle().getString("ERROR_EXCHANGE_AUTHCODE_MISSING"),
                                 adminUtil.getMsgBundle().getString("ERROR_EXCHANGE_AUTHCODE_MISSING"));
            FacesContext.getCurrentInstance().addMessage(null, message);
                break;
            }
            }
        }
    }
    
    /**
     * Fetches the Google user profile for a token with a bearer authorization header, using the
     * proxy from ProxyHandler when the adapter's proxy flag is on. Only a 200 response is parsed
     * into UserInfo; any other status gives null.
     */
    private static UserInfo userInfo(OAuthToken token) throws IOException {
    	LOGGER.log(Level.FINE, "Getting google user info using token information");
    HttpGet get =new HttpGet(System.getProperty("capture.google.accounts.url", "https://www.googleapis.com") + "/oauth2/v2/userinfo");
        if (GoogleOAuthAdapter.useProxy) {
        HttpHost proxy =
            GoogleOAuthAdapter.getHttpHost(ProxyHandler.getProxyHost(), String.valueOf(ProxyHandler.getProxyPort()), "");
    RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
    get.setConfig(config);
    }
    get.setHeader("Authorization", "Bearer " + token.getAccessToken());
    UserInfo userInfo = null;
    // The try-with-resources block closes both the response and the client, including when parsing
    // throws.
    try (CloseableHttpClient httpClient =
                 HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(get);) {
        if (response.getStatusLine().getStatusCode() == 200) {
            LOGGER.log(Level.FINE, "Got Successful response");
            String responseString =
            EntityUtils.toString(response.getEntity());
            ObjectMapper mapper = new ObjectMapper();
            userInfo = mapper.readValue(responseString, UserInfo.class);
        }else {
            System.out.println("failed to get user info because of invalid credentials");
            }
        }
        return userInfo;
    }
    
    /**
     * Get oauth App credentials   
     * @return OAuthAppCredentials 
     */
    public OAuthAppCredentials getOauthAppCredential() {
     
        // Loads the stored app credential once. When nothing could be loaded, an empty credential
        // is used, so callers never receive null.
        if(oauthAppCredential == null) {
            initOAuthAppCredentials();
        }
        if(oauthAppCredential == null) {
            oauthAppCredential = new OAuthAppCredentials();
        }
        return oauthAppCredential;
    }
    
    private void initOAuthAppCredentials() {
        // Viewer-only users get an empty credential and the store is never read.
        if (isViewerOnlyOnGrantedWorkspace()) {
            oauthAppCredential = new OAuthAppCredentials();
            return;
        }
        // The store is read only once the config records an app client ID, which jobSubmitted
        // sets. If the iterator returns several rows, the last one wins.
        if( emailConfig.getAppClientId() != null) {
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc,
                                                                              "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding profilesIter =
                bindingContainer.findIteratorBinding("loadCredentialIter");
            profilesIter.setRangeSize(-1);
            profilesIter.executeQuery();
            Row[] datRows = profilesIter.getAllRowsInRange();
            if (datRows != null) {
                int size = datRows.length;
                for (int i = 0; i < size; i++) {
                    DCDataRow row =
                        (DCDataRow)datRows[i];
                    PasswordCredential f =
                        (PasswordCredential)row.getDataProvider();
                    oauthAppCredential = new OAuthAppCredentials(f);
                }
            }
        }
       
    }

    private boolean isViewerOnlyOnGrantedWorkspace() {
        // Returns true only for a user with the viewer role and not the manager role whose granted
        // workspace resources include this job's workspace by name. The job's workspace id is
        // preferred over currWorkspace.
        SecurityContext secCtx = ADFContext.getCurrent().getSecurityContext();
        if (!secCtx.isUserInRole(ROLE_VIEWER) ||
            secCtx.isUserInRole(ROLE_MANAGER)) {
            return false;
        }
        String workspaceID = null;
        if (currJob != null && currJob.getWorkspaceID() != null) {
            workspaceID = currJob.getWorkspaceID();
        } else if (currWorkspace != null) {
            workspaceID = currWorkspace.getWorkspaceID();
        }
        // With no workspace id known there is nothing to match, so the user is treated as having
        // full access.
        if (workspaceID == null || workspaceID.trim().isEmpty()) {
            return false;
        }
        try {
            Iterator iterator = CaptureOPSS.getInstance().findCurrentUserGrantedResources("CaptureWorkspace",
                                                                                          workspaceID).iterator();
            while (iterator.hasNext()) {
                ResourceActionsEntry resourceActions = (ResourceActionsEntry)iterator.next();
                if (resourceActions.getResourceEntry() != null &&
                    workspaceID.equals(resourceActions.getResourceEntry().getName())) {
                    return true;
                }
            }
        } catch (CaptureException e) {
            LOGGER.log(Level.FINE, "Unable to evaluate workspace viewer grant for import job UI.", e);
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Unexpected error while evaluating workspace viewer grant.", e);
        }
        return false;
    }
    
    /**
     * Set Google Client ID  
     * @param googleClientID
     */
    public void setGoogleClientID(String googleClientID) {
    // Same trimming and null-versus-empty rule as setClientID.
    if (googleClientID != null && !googleClientID.isEmpty())
        googleClientID = googleClientID.trim();
     this.googleClientID = googleClientID;
    }
    
    /**
     * Get Google Client ID   
     * @return String
     */
    public String getGoogleClientID() {

        // Reads the same stored app credential as getClientID. Google and Exchange share one
        // stored client ID and secret per job.
        if (googleClientID == null) {
            String settingCI = getOauthAppCredential().getClientID();
            if (settingCI == null) {
                googleClientID = "";
            } else {
                googleClientID  = settingCI;
            }
        }
        return googleClientID;
    }
    
    /**
     * Set Auth code    
     * @param String
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }
    
    /**
     * Get Auth code   
     * @return String
     */
    public String getAuthCode() {
        return authCode;
    }
    
    /**
     * Set email protocol type
     * @param int
     */
    public void setEmailOption(int emailOption) {
        this.emailOption = emailOption;
    }
    
    /**
     * Get Email protocol type
     * @return int
     */
    public int getEmailOption() {
        return emailOption;
    }
    
    /**
     * Get Redirect URL based on current host/port    
     * @return String
     */
    public String getRedirectURL() {

    if (oAuthFlowConfig && redirectURL == null) {
    HttpServletRequest request =
    (HttpServletRequest)getExternalContext().getRequest();
    String requestUrl = request.getRequestURL().toString();
    getExternalContext().getRequestContextPath();
    requestUrl = requestUrl.substring(0, requestUrl.indexOf("faces"));
    redirectURL = String.format("%sfaces/completeAuthorization", requestUrl);
    }
    return redirectURL;
    }
    
    /**
     * Get Google Client secret 
     * @return String
     */
    public String getGoogleClientSecret() {

        // Falls back to the stored app secret, or to an empty string when none is stored, like
        // getClientSecret.
        if (googleClientSecret == null) {
            char[] settingCS = getOauthAppCredential().getClientSecret();
            if (settingCS == null || settingCS.length == 0) {
                googleClientSecret = "";
            } else {
                googleClientSecret = String.valueOf(settingCS);
            }
        }
        return googleClientSecret;
    }
    
    /**
     * Launch OAuth Dialog from the ADF Faces Client
     * @param ce
     */
    public void launchOAuthFlowDialog(ClientEvent ce) {
        // Refreshes the accounts toolbar, builds the authorization URL for Google or for the
        // Microsoft app authorization, and asks the client to open it through showAuthDialog. Any
        // failure adds the auth flow error message instead.
        RichToolbar emailAccountsToolbar =
            (RichToolbar)AdminUtil.resolveExpression("#{backingBeanScope.importEmailBackingBean.accountsToolbar}");
        AdfFacesContext.getCurrentInstance().addPartialTarget(emailAccountsToolbar);
        String authorizationUrl = null;
        try {
        if(emailOption == 2) {
            authorizationUrl =
                new GoogleOAuthAdapter().createGoogleAuthURL(getGoogleClientID(), getRedirectURL());
        }
        else{
        
        // A Microsoft authorization URL is built only for service type 2, using the tenant, client
        // ID and redirect URL. Graph and web services get different URLs.
        boolean isExchangeOnlineOAuthFlow =(emailConfig.isIsExchangeMailOption() && emailConfig.getExchangeServiceType() == 2);
        if( isExchangeOnlineOAuthFlow) {
        if(emailConfig.getConnectionType() == EmailConnectionType.MS_GRAPH) {
            authorizationUrl =
                new ExchangeOAuthAdapter().createGraphAPIAuthURL(emailConfig.getAppTenantId(),getClientID(), getRedirectURL());
        } else {
            authorizationUrl =
                new ExchangeOAuthAdapter().createEWSAuthURL(emailConfig.getAppTenantId(), getClientID(),
                                                            getRedirectURL());
        }
            System.out.println("Auth URL: "+authorizationUrl);
        }
        }
            
        FacesContext ctx = FacesContext.getCurrentInstance();
        ExtendedRenderKitService service =
            Service.getRenderKitService(ctx,
                                                                  ExtendedRenderKitService.class);
        // Escape the URL so it stays inside the JavaScript string literal.
        String escapedUrl = String.valueOf(authorizationUrl).replace("\\", "\\\\").replace("\"", "\\\"");
        String script =
            "showAuthDialog(\"" + escapedUrl + "\");";
        service.addScript(ctx, script);
        } catch (Exception e) {
        e.printStackTrace();
        AdminUtil util = new AdminUtil();
        FacesMessage err = new FacesMessage( FacesMessage.SEVERITY_ERROR,
                                             util.getMsgBundle().getString("ERROR_GOOGLE_AUTH_FLOW_ISSUE"),
                                             util.getMsgBundle().getString("ERROR_GOOGLE_AUTH_FLOW_ISSUE") ); 
        FacesContext.getCurrentInstance().addMessage(null,err);
        return;
        }
    }
    
    /**
     * Load OAuth access tokens from the encoded JSON value of the token
     * @param storedToken
     * @return OAuthToken
     */
    public OAuthToken loadAccessToken(final String storedToken, String account) throws IOException, OAuthException {
        // Parses the stored JSON into a token. A parse failure is printed and gives null.
        OAuthToken oauthToken = null;
        try {
        oauthToken= (OAuthToken)GoogleOAuthAdapter.parseJSON(OAuthToken.class, storedToken, "UTF-8");
        }
        catch (Exception e)
        {
        e.printStackTrace();
        }
        if (null != oauthToken) {
        LOGGER.log(Level.INFO, "Checking token is expired or not");
            // A token is refreshed when less than 10 minutes (600000 ms) remain before its expiry.
            // For example, 5 minutes before expiry it is refreshed, and 15 minutes before it is
            // returned as stored.
            if (System.currentTimeMillis() >
                oauthToken.getExpiryTime() - (60 * 1000 * 10)) {
                LOGGER.log(Level.INFO, "Token is expired, getting fresh token");
                OAuthToken freshToken = null;
                // Mail option configs refresh with the refresh token held in the in-memory token
                // map for the account, plus clientID, clientSecret and the tenant.
                if (emailConfig.isIsExchangeMailOption()) {
                    OAuthToken token = (OAuthToken)emailConfig.getUserToken().get(account);
                    freshToken =
                            ExchangeOAuthAdapter.getAccessTokenByRefreshToken(token.getRefreshToken(),
                                                                              clientID,
                                                                              clientSecret,
                                                                              emailConfig.getAppTenantId());
                } else {
                    // Otherwise the stored JSON string itself is passed to the Google refresh
                    // helper together with the Google client ID and secret.
                    freshToken =
                            GoogleOAuthAdapter.getAccessTokenByRefreshToken(storedToken,
                                                                            getGoogleClientID(),
                                                                            getGoogleClientSecret());
                }
                return freshToken;
            }
        }
        return oauthToken;
    }
    
    /**
     * Get Email Accounts Tool bar to update with OAuth UI
     * @return RichToolbar
     */
    public RichToolbar getEmailAccountsToolbar() {
        return (RichToolbar)AdminUtil.resolveExpression("#{backingBeanScope.importEmailBackingBean.accountsToolbar}");
    }
    
    /**
     * Get External Context 
     * @return ExternalContext
     */
    public ExternalContext getExternalContext() {
        // Both helpers read the current request's faces context on each call; the bean holds no
        // reference to it.
        return getFacesContext().getExternalContext();
    }
    
    /**
     * Get FacesContext 
     * @return FacesContext
     */
    public FacesContext getFacesContext() {
        return FacesContext.getCurrentInstance();
    }
    
    /**
     * Set Google Client secret   
     * @param googleClientSecret
     */
    public void setGoogleClientSecret(String googleClientSecret) {
    if (googleClientSecret != null && !googleClientSecret.isEmpty())
        googleClientSecret = googleClientSecret.trim();
     this.googleClientSecret = googleClientSecret;
    }
    
    /**
     * Get configured service type    
     * @return int
     */
    public int getConfiguredServiceType() {
        int serviceType =0;
       // Graph with service type 0 is switched to type 1, and this getter writes that change into
       // the config. For example, option 3 with type 0 returns 1 and stores 1.
       if(emailConfig.getExchangeServiceType()==0 && emailOption == 3){
           serviceType =1;
           emailConfig.setExchangeServiceType(1);
       } else {
           serviceType = emailConfig.getExchangeServiceType();
       }
       return serviceType;
    }
    
    /**
     * Set configured service type  
     * @param configuredServiceType
     */
    public void setConfiguredServiceType(int option) {
        // Writes the chosen type into the config directly. isoAuthFlowConfig and validateJob read
        // it from there.
        emailConfig.setExchangeServiceType(option);
    }
}
