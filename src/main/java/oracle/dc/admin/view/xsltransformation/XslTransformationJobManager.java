/*
 * Backs the multi-stop editor for a single XSL transformation job. initializer reads the job, its
 * workspace, its original name and the workspace's other job names from the page-flow scope, and
 * it must run first because nearly every other method reads currJob. Getters build select lists
 * from ADF iterator bindings and resource bundles on first request and keep them. Value-change and
 * dialog listeners edit the job in place and queue partial refreshes of components reached through
 * backing-bean EL expressions or client IDs. The parameter and XPath-mapping dialogs each keep a
 * working object and a snapshot, which their close handlers write back into the job's lists or
 * restore. jobSubmitted runs validateJob, which posts a page-level message for every failing
 * check, and calls the create or update operation binding only when all checks pass.
 */
package oracle.dc.admin.view.xsltransformation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.TaskFlowTrainStopModel;
import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.component.rich.RichDialog;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputFile;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectBooleanCheckbox;
import oracle.adf.view.rich.component.rich.input.RichSelectBooleanRadio;
import oracle.adf.view.rich.component.rich.input.RichSelectManyListbox;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.input.RichSelectOrderShuttle;
import oracle.adf.view.rich.component.rich.nav.RichButton;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.i18n.adf.util.DisplayUtil;
import oracle.jbo.Row;
import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.data.CommonMetadata;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.recognitionprocessor.RecognitionProcessor;
import oracle.odc.util.Version;
import oracle.odc.xsltransformation.CompoundXslTransformationParameterValue;
import oracle.odc.xsltransformation.SimpleXslTransformationParameterValue;
import oracle.odc.xsltransformation.XPathFieldMapping;
import oracle.odc.xsltransformation.XslTransformationCommonMetadata;
import oracle.odc.xsltransformation.XslTransformationDestination;
import oracle.odc.xsltransformation.XslTransformationException;
import oracle.odc.xsltransformation.XslTransformationJob;
import oracle.odc.xsltransformation.XslTransformationJobManagerSessionRemote;
import oracle.odc.xsltransformation.XslTransformationParameter;
import oracle.odc.xsltransformation.XslTransformationParameterValue;
import oracle.odc.xsltransformation.XslTransformationProcessor;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;
import org.apache.myfaces.trinidad.model.UploadedFile;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * TaskFlow backing bean for editing an XSL transformation job.
 **/
public class XslTransformationJobManager implements Serializable {
    // ADF Faces
    private static final long serialVersionUID = 1L;
    /**
     * Client IDs passed to AdminUtil.findComponent when a handler has to refresh a component that
     * has no EL-bound getter in this bean. The lookups are by ID only, so renaming one of these
     * components in the page breaks its refresh unless the constant changes with it.
     */
    private static final String HEADER_ID = "xtj_hd";
    private static final String MESSAGE_ID_PERFORM_MAPPING = "xtj_msgPerformMapping";
    private static final String POPUP_ID_EDIT_XPATH_MAPPING = "xtj_puFieldMappingEdit";
    private static final String CHECKBOX_ID_FAIL_ON_PARSING_ERRORS = "xtj_sbcFailOnParsingErrors";
    private static final String BUTTON_ID_EDIT_XPATH_MAPPING = "xtj_btnMetaEdit";
    private static final String BUTTON_ID_DELETE_XPATH_MAPPING = "xtj_btnMetaDelete";
    private static final String BUTTON_ID_ADD_XSLT_PARAMETER = "xtj_btnParamAdd";
    private static final String BUTTON_ID_EDIT_XSLT_PARAMETER = "xtj_btnParamEdit";
    private static final String BUTTON_ID_DELETE_XSLT_PARAMETER = "xtj_btnParamDelete";
    private static final String INPUT_TEXT_ID_DEFAULT_DATE_FORMAT = "xtj_itDefaultDateFormat";
    private static final String INPUT_TEXT_ID_OUTPUT_FILE_EXTENSION = "xtj_itOutputFileExtension";
    /**
     * onEditParameterValueChanged compares this with the ID of the radio button that fired. A
     * match selects the simple value. Any other radio set to true selects the compound value.
     */
    private static final String RADIO_BUTTON_ID_PARAMETER_SIMPLE_VALUE = "xtj_sorEditParameterValue_Simple";
    // Notrans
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
    // Resource Bundles
    private static final ResourceBundle NT_PROFILE_BUNDLE = ResourceBundle.getBundle("oracle.dc.admin.resources.notrans.ntProfileBundle");
    // Static Fields
    private static final Set<String> VALID_XML_EXTENSIONS = Arrays.asList("XML").stream().collect(Collectors.toSet());
    /**
     * Orders rows of the field-mapping table by capture field name using String.compareTo, which
     * is case-sensitive: "Zip" sorts before "amount" because uppercase letters have lower code
     * points. Null mappings come before non-null ones. A mapping with no capture field comes
     * before one that has a name.
     */
    private static final Comparator<XPathFieldMapping> XPATH_FIELD_MAPPING_COMPARATOR = (a, b) -> {
        if (a != null) {
            if (b == null || b.getCaptureField() == null) {
                return 1;
            }
            if (a.getCaptureField() == null) {
                return (b.getCaptureField() == null) ? 0 : -1;
            }
            return a.getCaptureField().compareTo(b.getCaptureField());
        }
        if (b != null) {
            return -1;
        }
        return 0;
    };
    /**
     * Same ordering rules as the mapping comparator, applied to parameter names for the parameter
     * table: null entries first, then case-sensitive String.compareTo order, so "Zone" sorts
     * before "area".
     */
    private static final Comparator<XslTransformationParameter> XSLT_PARAMETER_COMPARATOR = (a, b) -> {
        if (a != null) {
            if (b == null || b.getParameterName() == null) {
                return 1;
            }
            if (a.getParameterName() == null) {
                return (b.getParameterName() == null) ? 0 : -1;
            }
            return a.getParameterName().compareTo(b.getParameterName());
        }
        if (b != null) {
            return - 1;
        }
        return 0;
    };
    /**
     * Names of the workspace's jobs, taken from the page-flow parameter jobNames. Both job-name
     * validators search this list case-insensitively for a clash.
     */
    private List<String> allJobNames;
    /**
     * The name the job had when the flow opened, or null for a new job. A new name equal to it is
     * never reported as a duplicate, so an edited job can keep its own name.
     */
    private String originalJobName;
    private XslTransformationJob currJob;
    private CaptureWorkspaceEntity currWorkspace;
    /**
     * The perform-mapping flag as it was before a non-XML output extension forced it off.
     * onOutputFileExtensionChanged puts it back when the extension returns to "xml".
     */
    private boolean originalPerformMapping;
    /**
     * The available* lists below are built by their getters on first request and then kept for the
     * life of this bean. Anything changed in the workspace after that first call is not reloaded.
     */
    private List<SelectItem> availableDocumentTypes;
    private List<SelectItem> availableDocumentTransformDestinations;
    private List<SelectItem> availableDocumentNewDocumentProfileDestinations;
    private List<SelectItem> availableDocumentPreserveAttachmentDestinations;

    private List<SelectItem> availableDocumentNewAttachmentDestinations;
    private List<SelectItem> availableDocumentCaptureFieldDestinations;
    private List<SelectItem> availableAttachmentTypes;
    private List<SelectItem> availableAttachmentTransformDestinations;
    private List<SelectItem> availableAttachmentNewAttachmentTypeDestinations;
    private List<SelectItem> availableAttachmentPreserveAttachmentDestinations;
    private List<SelectItem> availableAttachmentCaptureFieldDestinations;
    /**
     * Built from XslTransformationProcessor.getSupportedXsltVersions. Each item uses the version
     * string as both value and label.
     */
    private List<SelectItem> availableXsltVersions;
    private List<SelectItem> availableCompoundValueFields;
    private List<SelectItem> locales;
    private List<SelectItem> dateParsingFormats;
    private List<SelectItem> numberParsingFormats;
    private List<SelectItem> floatParsingFormats;
    private String selectedDisplayFormat;
    private UploadedFile uploadedXsltStylesheet;
    private UploadedFile uploadedTextingXmlFile;
    /**
     * Client ID of the field-mapping edit popup. It is resolved from POPUP_ID_EDIT_XPATH_MAPPING
     * on the first edit and reused on later edits.
     */
    private String xPathFieldMappingPopupId;
    /**
     * The mapping row being edited or deleted. While the edit dialog is open, this is the same
     * object the table row holds, so the dialog's inputs change that row directly.
     */
    private XPathFieldMapping currXPathFieldMapping;
    /**
     * Deep copy taken when the edit dialog opens. onXPathMappingEditClosed writes it back into the
     * job's list when the dialog is not confirmed.
     */
    private XPathFieldMapping originalXPathFieldMapping;
    /**
     * True while the parameter dialog is editing an existing row. It picks the dialog title, and
     * it tells the close handler not to append the parameter again.
     */
    private boolean isEditParameter;
    private boolean isEditFieldMapping;
    /**
     * Selects which holder, currSimpleParameterValue or currCompoundParameterValue, becomes the
     * parameter's value when the dialog is confirmed. The radio buttons flip it through
     * onEditParameterValueChanged.
     */
    private boolean isParameterSimpleValue;
    /**
     * Working copy whose name the dialog edits. On OK that name is copied onto originalParameter,
     * and originalParameter is the object that lives in the job's list.
     */
    private XslTransformationParameter currParameter;
    private XslTransformationParameter originalParameter;
    /**
     * The value the edited parameter had when the dialog opened. It is kept so the edit can begin
     * from a copy of it.
     */
    private XslTransformationParameterValue originalParameterValue;
    /**
     * The simple and compound holders both exist while the dialog is open, so switching radio
     * buttons never edits a null object. Only the selected holder is saved.
     */
    private SimpleXslTransformationParameterValue currSimpleParameterValue;
    private CompoundXslTransformationParameterValue currCompoundParameterValue;
    /**
     * Output or error text of the last preview transformation, shown in the preview dialog. It is
     * cleared when that dialog closes.
     */
    private String previewTransformResults;
    /**
     * The job class loadProcessorJobs sets just before it executes its iterator query. It is
     * exposed through a public getter.
     */
    private String selectedJobClass;
    /**
     * Canonical name of the job class of the chosen success processor, or null when that processor
     * has no job class. When it is null, no job list is loaded and validateJob does not ask for a
     * processor job.
     */
    private String successJobClass;
    /**
     * The same as successJobClass, for the processor used on error.
     */
    private String errJobClass;
    /**
     * The job's saved processor class name, copied by loadProcessors when that processor appears
     * among the listed ones.
     */
    private String currProcessorID;
    private String currErrProcessorID;
    /**
     * Items whose value is the processor's class name and whose label is its display name. Both
     * the success and the error processor selects use this list.
     */
    private List<SelectItem> processorList;
    private List<SelectItem> processorJobList;
    private List<SelectItem> errProcessorJobList;
    /**
     * Maps a processor class name to the canonical name of its job class, or to null. It is filled
     * by loadProcessors and read by the two processor-change handlers.
     */
    private Map<String, String> processorsMap;
    private List<SelectItem> batchStatusList;
    /**
     * Index definitions of the workspace, fetched once through loadIndexDefinitionsIter. The
     * mapping table, the capture-field lists, the compound-value fields and the parameter
     * validation all use them.
     */
    private List<IndexDefinitionEntity> indexDefinitions;
    /**
     * Index definitions keyed by index field ID. getIndexDefinitionsMap rebuilds this map on every
     * call.
     */
    private Map<String, IndexDefinitionEntity> indexDefinitionsMap;
    /**
     * Transient, so it is not serialized with this bean. After the bean is restored it is null,
     * and getXslTransformationJobManager looks it up again.
     */
    private transient oracle.odc.xsltransformation.XslTransformationJobManager xsltJobManager;
    // Managed Beans
    private PreferenceManager preferenceManager;
    /**
     * Opens help topics for onShowHelp. The help IDs for train navigation go to preferenceManager
     * instead.
     */
    private AdminHelp adminHelp = new AdminHelp();
    private AdminUtil adminUtil = new AdminUtil();

    /**
     * Standard constructor.
     **/
    public XslTransformationJobManager() {
        // The parameter dialog starts in add mode with the simple-value radio selected. The dialog
        // close handlers reset both flags to these same values, so each opening starts from a
        // known state.
        this.isEditParameter = false;
        this.isParameterSimpleValue = true;
    }

    // ============================================================================
    // Public Getters/Setters
    // ============================================================================
    public XslTransformationJob getCurrJob() {
        return currJob;
    }

    public void setCurrJob(XslTransformationJob value) {
        currJob = value;
    }

    public CaptureWorkspaceEntity getCurrWorkspace() {
        return currWorkspace;
    }

    public void setCurrWorkspace(CaptureWorkspaceEntity value) {
        currWorkspace = value;
    }

    /**
     * Text produced by onPreviewTransformClicked, either the transformation output or an error
     * description.
     */
    public String getPreviewTransformResults() {
        return previewTransformResults;
    }

    /**
     * Set by loadProcessorJobs before it executes loadBatchProcessorJobsIter.
     */
    public String getSelectedJobClass() {
        return selectedJobClass;
    }

    public void setSelectedJobClass(String selectedJobClass) {
        this.selectedJobClass = selectedJobClass;
    }

    public String getCurrProcessorID() {
        return currProcessorID;
    }

    public void setCurrProcessorID(String currProcessorID) {
        this.currProcessorID = currProcessorID;
    }

    public String getCurrErrProcessorID() {
        return currErrProcessorID;
    }

    public void setCurrErrProcessorID(String currErrProcessorID) {
        this.currErrProcessorID = currErrProcessorID;
    }

    public PreferenceManager getPreferenceManager() { 
        return preferenceManager; 
    }

    public void setPreferenceManager(PreferenceManager preferenceManager) { 
        this.preferenceManager = preferenceManager; 
    }

    /**
     * Holds the format picked in the default-date-format dialog. onSelectDefaultDateFormatClosed
     * copies it to the job on OK and clears it in every case.
     */
    public String getSelectedDisplayFormat() {
        return selectedDisplayFormat;
    }

    public void setSelectedDisplayFormat(String displayFormat) {
        this.selectedDisplayFormat = displayFormat;
    }

    public UploadedFile getUploadedXsltStylesheet() {
        return uploadedXsltStylesheet;
    }

    /**
     * Called when a stylesheet file is uploaded. The file must have an XML content type, parse,
     * and have a root tag ending in "stylesheet". It is then pretty-printed into the job's
     * stylesheet text. Any failure attaches an error to the upload component and marks it invalid,
     * and the job is left unchanged. currJob must already be set by initializer.
     */
    public void setUploadedXsltStylesheet(UploadedFile uploadedXsltStylesheet) {
        this.uploadedXsltStylesheet = uploadedXsltStylesheet;
        FacesMessage errMsg = null;
        // Only the content type reported with the upload is checked, not the file name. An
        // "application/xml" or "text/xml" type passes, and anything else is reported as not XSLT.
        if (_isValidXml(this.uploadedXsltStylesheet)) {
            try {
                Document xslt = _parseXml(this.uploadedXsltStylesheet);
                // The root tag test accepts a prefixed name such as "xsl:stylesheet" and an
                // unprefixed "stylesheet". The second endsWith also accepts any other tag that
                // ends with "stylesheet".
                if (!xslt.getDocumentElement().getTagName().endsWith(":stylesheet") && 
                    !xslt.getDocumentElement().getTagName().endsWith("stylesheet")) {
                    errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                              adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"), 
                                              adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_NOT_XSLT"));
                } else {
                    // The stored stylesheet is the pretty-printed form of the parsed document, not
                    // the uploaded bytes. A file that parses but cannot be printed fails with the
                    // interpret message rather than the parse message.
                    String xsltStr = _convert(xslt);
                    this.currJob.setXmlStylesheet(xsltStr);
                    // The stylesheet text area and the preview button are refreshed because
                    // isPreviewTransformDisabled reads that text area.
                    AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltStylesheetText());
                    AdfFacesContext.getCurrentInstance().addPartialTarget(getTestingPreviewButton());
                }
            } catch (TransformerException ex) {
                errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                          adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"), 
                                          adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_UNABLE_TO_INTERPRET_XSLT"));
            } catch (IOException | ParserConfigurationException | SAXException ex) {
                errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                          adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"), 
                                          adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_UNABLE_TO_PARSE_XSLT"));
            }
        } else {
            errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                      adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"), 
                                      adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_NOT_XSLT"));
        }
        // All three failure paths arrive here. The message is bound to the upload component's
        // client ID, so it is shown next to that component.
        if (errMsg != null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            facesContext.addMessage(getXsltUploadComponent().getClientId(facesContext), errMsg);
            getXsltUploadComponent().setValid(false);
        }
    }

    public UploadedFile getUploadedTextingXmlFile() {
        return uploadedTextingXmlFile;
    }

    /**
     * Same flow as the stylesheet upload, without the root-element check. Any well-formed XML with
     * an XML content type is pretty-printed into the job's test content.
     */
    public void setUploadedTextingXmlFile(UploadedFile uploadedTextingXmlFile) {
        this.uploadedTextingXmlFile = uploadedTextingXmlFile;
        FacesMessage errMsg = null;
        if (_isValidXml(this.uploadedTextingXmlFile)) {
            try {
                Document xml = _parseXml(this.uploadedTextingXmlFile);
                String xmlText = _convert(xml);
                this.currJob.setXmlTestContent(xmlText);
                // The test text and the preview button are refreshed together, because the preview
                // needs both the stylesheet text and this text to be non-blank.
                AdfFacesContext.getCurrentInstance().addPartialTarget(getXmlTestText());
                AdfFacesContext.getCurrentInstance().addPartialTarget(getTestingPreviewButton());
            } catch (TransformerException ex) {
                errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                          adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"), 
                                          adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_UNABLE_TO_INTERPRET_XML"));
            } catch (IOException | ParserConfigurationException | SAXException ex) {
                errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                          adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"), 
                                          adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_UNABLE_TO_PARSE_XML"));
            }
        } else {
            errMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                      adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"), 
                                      adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_NOT_XML"));
        }
        if (errMsg != null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            facesContext.addMessage(getXmlUploadComponent().getClientId(facesContext), errMsg);
            getXmlUploadComponent().setValid(false);
        }
    }

    public XPathFieldMapping getCurrXPathFieldMapping() {
        return currXPathFieldMapping;
    }

    public void setCurrXPathFieldMapping(XPathFieldMapping currXPathFieldMapping) {
        this.currXPathFieldMapping = currXPathFieldMapping;
    }

    public XPathFieldMapping getOriginalXPathFieldMapping() {
        return originalXPathFieldMapping;
    }

    public void setOriginalXPathFieldMapping(XPathFieldMapping originalXPathFieldMapping) {
        this.originalXPathFieldMapping = originalXPathFieldMapping;
    }

    public XslTransformationParameter getCurrParameter() {
        return currParameter;
    }

    public void setCurrParameter(XslTransformationParameter currParameter) {
        this.currParameter = currParameter;
    }

    public XslTransformationParameter getOriginalParameter() {
        return originalParameter;
    }

    public void setOriginalParameter(XslTransformationParameter originalParameter) {
        this.originalParameter = originalParameter;
    }

    public XslTransformationParameterValue getOriginalParameterValue() {
        return originalParameterValue;
    }

    public void setOriginalParameterValue(XslTransformationParameterValue originalParameterValue) {
        this.originalParameterValue = originalParameterValue;
    }

    public SimpleXslTransformationParameterValue getCurrSimpleParameterValue() {
        return currSimpleParameterValue;
    }

    public void setCurrSimpleParameterValue(SimpleXslTransformationParameterValue currSimpleParameterValue) {
        this.currSimpleParameterValue = currSimpleParameterValue;
    }

    public CompoundXslTransformationParameterValue getCurrCompoundParameterValue() {
        return currCompoundParameterValue;
    }

    public void setCurrCompoundParameterValue(CompoundXslTransformationParameterValue currCompoundParameterValue) {
        this.currCompoundParameterValue = currCompoundParameterValue;
    }

    // ============================================================================
    // TaskFlow Standard Methods
    // ============================================================================
    public void initializer() {
        // Must run before any other handler, because almost everything else reads currJob, and
        // processor and validation code also read allJobNames and currWorkspace. The values come
        // from page-flow-scope parameters of the task flow.
        Map<String, Object> pageFlowScopeMap = AdfFacesContext.getCurrentInstance().getPageFlowScope();
        this.currJob = (XslTransformationJob)pageFlowScopeMap.get("currJob");
        this.currWorkspace = (CaptureWorkspaceEntity)pageFlowScopeMap.get("currWorkspace");
        this.originalJobName = (String)pageFlowScopeMap.get("originalJobName");
        this.allJobNames = (List<String>)pageFlowScopeMap.get("jobNames");
        // The flag is captured before the reset below. A job saved with mapping on and an "html"
        // extension gets originalPerformMapping true and currJob mapping false, and changing the
        // extension to "XML" later turns mapping back on.
        originalPerformMapping = currJob.isPerformMapping();
        // be sure that this job is setup correctly
        if (!"xml".equalsIgnoreCase(currJob.getOutputFileExtension())) {
            currJob.setPerformMapping(false);
        }
        // Clears the how-do-I help ID while this flow is active. finalizer clears it again and
        // sets the context help ID when the flow ends.
        preferenceManager.setHowDoIHelpID(null);
    }

    /**
     * Sets the context help topic used after the flow ends and clears the how-do-I topic. The help
     * ID string is passed to PreferenceManager as is.
     */
    public void finalizer() {
        preferenceManager.setContextHelpID("a_processg_tab.htm-A1003049533");
        preferenceManager.setHowDoIHelpID(null);
    }

    // ============================================================================
    // Public getters for ADF components
    // ============================================================================
    public RichSelectBooleanCheckbox getProcessDocumentsCheckbox() {
        // Each component getter evaluates a backingBeanScope EL expression on every call instead
        // of keeping a reference. The component returned is the one bound for the current request.
        return (RichSelectBooleanCheckbox)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.processDocuments}");
    }

    public RichSelectManyListbox getProcessDocumentsSelect() {
        return (RichSelectManyListbox)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.processDocumentsSelect}");
    }

    public RichSelectOneChoice getDocumentTransformDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.documentTransformDestinationSelect}");
    }

    public RichSelectOneChoice getDocumentNewDocumentProfileDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.documentNewDocumentProfileDestinationSelect}");
    }

    public RichSelectOneChoice getDocumentPreserveAttachmentDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.documentPreserveAttachmentDestinationSelect}");
    }

    public RichSelectOneChoice getDocumentNewAttachmentDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.documentNewAttachmentDestinationSelect}");
    }

    public RichSelectOneChoice getDocumentCaptureFieldDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.documentCaptureFieldDestinationSelect}");
    }

    public RichSelectBooleanCheckbox getProcessAttachmentsCheckbox() {
        return (RichSelectBooleanCheckbox)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.processAttachments}");
    }

    public RichSelectManyListbox getProcessAttachmentsSelect() {
        return (RichSelectManyListbox)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.processAttachmentsSelect}");
    }

    public RichSelectOneChoice getAttachmentTransformDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.attachmentTransformDestinationSelect}");
    }

    public RichSelectOneChoice getAttachmentNewAttachmentTypeDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.attachmentNewAttachmentTypeDestinationSelect}");
    }

    public RichSelectOneChoice getAttachmentPreserveAttachmentDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.attachmentPreserveAttachmentDestinationSelect}");
    }

    public RichSelectOneChoice getAttachmentCaptureFieldDestinationSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.attachmentCaptureFieldDestinationSelect}");
    }

    public RichSelectOneChoice getXsltVersionSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.xsltVersion}");
    }

    public RichSelectOneChoice getXsltProcessorSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.xsltProcessor}");
    }

    public RichSelectOneChoice getXsltProcessorVersionSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.xsltProcessorVersion}");
    }

    /**
     * Stylesheet upload errors are attached to this component's client ID, and it is marked
     * invalid so the page shows them in place.
     */
    public RichInputFile getXsltUploadComponent() {
        return (RichInputFile)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.xsltUploadComponent}");
    }

    public RichInputText getXsltStylesheetText() {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.xsltStylesheetText}");
    }
    
    public RichTable getXsltParameterTable() {
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.xsltParameterTable}");
    }
    
    public RichInputFile getXmlUploadComponent() {
        return (RichInputFile)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.xmlUploadComponent}");
    }
    
    public RichInputText getXmlTestText() {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.xmlTestText}");
    }
    
    /**
     * Refreshed whenever the stylesheet text or the test XML changes, so its disabled state,
     * computed by isPreviewTransformDisabled, follows those two fields.
     */
    public RichButton getTestingPreviewButton() {
        return (RichButton)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.testingPreviewButton}");
    }
    
    public RichTable getMetadataFieldMappingTable() {
        return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.metadataFieldMappingTable}");
    }

    public RichSelectOneChoice getProcessorJobSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.processorJob}");
    }
    
    public RichSelectOneChoice getErrProcessorJobSelect() {
        return (RichSelectOneChoice)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.errProcessorJob}");
    }

    public RichInputText getPreviewTransformResultsText() {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.previewTransformResultsText}");
    }    

    public RichDialog getPreviewTransformDialog() {
        return (RichDialog)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.previewTransformDialog}");
    }    
    
    public RichDialog getEditParameterDialog() {
        return (RichDialog)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.editParameterDialog}");
    }
    
    public RichInputText getEditParameterSimpleValue() {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.editParameterSimpleValue}");
    }
    
    public RichSelectOrderShuttle getEditParameterCompoundValue() {
        return (RichSelectOrderShuttle)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.editParameterCompoundValue}");
    }
    
    public RichInputText getEditParameterCompoundValueDelimiter() {
        return (RichInputText)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.editParameterCompoundValueDelimiter}");
    }
    
    public RichSelectBooleanRadio getEditParameterSimpleRadioButton() {
        return (RichSelectBooleanRadio)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.editParameterSimpleRadioButton}");
    }
    
    public RichSelectBooleanRadio getEditParameterCompoundRadioButton() {
        return (RichSelectBooleanRadio)AdminUtil.resolveExpression("#{backingBeanScope.xslTransformationJobBackingBean.editParameterCompoundRadioButton}");
    }    
    
    // ============================================================================
    // Public values for use with ADF components
    // ============================================================================
    public String getHeaderText() {
        // Uses the trimmed job name as the page header. A null job, a null name or a name that
        // trims to empty, such as "   ", all fall back to the TITLE_NEWJOB bundle text.
        String jobName = null;
        if (this.currJob != null) {
            jobName = this.currJob.getJobName();
            if (jobName != null) {
                jobName = jobName.trim();
                if (jobName.length() > 0) {
                    return jobName;
                }
            }
        }
        return adminUtil.getXslTransformationJobBundle().getString("TITLE_NEWJOB");
    }
    
    /**
     * The field-mapping dialog is titled for add unless isEditFieldMapping is set.
     * onXPathMappingEditClicked sets that flag, and the close handler clears it.
     */
    public String getEditFieldMappingDialogTitle() {
        String messageKey = "FIELD_MAPPING_ADD_DIALOG_TITLE";
        if (this.isEditFieldMapping) {
            messageKey = "FIELD_MAPPING_EDIT_DIALOG_TITLE";        
        }
        return adminUtil.getXslTransformationJobBundle().getString(messageKey);
    }
    
    /**
     * The parameter dialog's title follows isEditParameter. The add and edit click handlers set it
     * before the popup opens.
     */
    public String getEditParameterDialogTitle() {
        String messageKey = "TRANSFORMATION_ADD_PARAMETER_DIALOG_TITLE";
        if (this.isEditParameter) {
            messageKey = "TRANSFORMATION_EDIT_PARAMETER_DIALOG_TITLE";        
        }
        return adminUtil.getXslTransformationJobBundle().getString(messageKey);
    }
    
    /**
     * Reads the locale from the session PreferenceManager through getSessionBean, not from the
     * injected preferenceManager field. initCompoundValueFields passes this locale when it asks
     * for common metadata names.
     */
    public Locale getLocale() {
        PreferenceManager pm = PreferenceManager.getSessionBean();
        return pm.getLocale();
    }
    
    /**
     * Built once from DisplayUtil's common locales in the session locale. The item value is the
     * Locale object and the label is its display name. Because the list is kept, a later change of
     * session locale does not relabel it.
     */
    public List<SelectItem> getLocales() {
        if (locales == null) {
            PreferenceManager pm = PreferenceManager.getSessionBean();
            Locale inLocale = pm.getLocale();
            DisplayUtil displayUtil = new DisplayUtil(inLocale);
            this.locales = new ArrayList<SelectItem>();
            Map<Locale, String> localeMaps = displayUtil.getCommonLocales();
            Iterator<Map.Entry<Locale, String>> it = localeMaps.entrySet().iterator();
            Map.Entry<Locale, String> currLocaleEntry = null;
            SelectItem localeItem = null;
            // Items are added in the order the map's entry iterator returns them, with no extra
            // sorting.
            while (it.hasNext()) {
                currLocaleEntry = it.next();
                localeItem = new SelectItem(currLocaleEntry.getKey(), currLocaleEntry.getValue());
                this.locales.add(localeItem);
            }            
        }
        return locales;
    }
    
    /**
     * The first six items use symbolic names such as "Short Date" as values, with labels taken
     * from the notrans profile bundle. The rest use the literal patterns. getUpdatedParsingFormat
     * compares stored formats against these values.
     */
    public List<SelectItem> getDateParsingFormats() {
        if (dateParsingFormats == null) {
            this.dateParsingFormats = new ArrayList<SelectItem>();
            this.dateParsingFormats.add(new SelectItem("Short Date",
                                                       NT_PROFILE_BUNDLE.getString("FORMAT_SHORTDATE")));
            this.dateParsingFormats.add(new SelectItem("Medium Date",
                                                       NT_PROFILE_BUNDLE.getString("FORMAT_MEDIUMDATE")));
            this.dateParsingFormats.add(new SelectItem("Long Date",
                                                       NT_PROFILE_BUNDLE.getString("FORMAT_LONGDATE")));
            this.dateParsingFormats.add(new SelectItem("Short Time",
                                                       NT_PROFILE_BUNDLE.getString("FORMAT_SHORTTIME")));
            this.dateParsingFormats.add(new SelectItem("Medium Time",
                                                       NT_PROFILE_BUNDLE.getString("FORMAT_MEDIUMTIME")));
            this.dateParsingFormats.add(new SelectItem("Long Time",
                                                       NT_PROFILE_BUNDLE.getString("FORMAT_LONGTIME")));
            this.dateParsingFormats.add(new SelectItem(FORMAT_yyyy_mm_dd, FORMAT_yyyy_mm_dd));
            this.dateParsingFormats.add(new SelectItem(FORMAT_yyyy_mm_ddhhmm, FORMAT_yyyy_mm_ddhhmm));
            this.dateParsingFormats.add(new SelectItem(FORMAT_yyyy_mm_ddhhmmss, FORMAT_yyyy_mm_ddhhmmss));
            this.dateParsingFormats.add(new SelectItem(FORMAT_mm_dd_yyyy, FORMAT_mm_dd_yyyy));
            this.dateParsingFormats.add(new SelectItem(FORMAT_mm_dd_yyyyhhmm, FORMAT_mm_dd_yyyyhhmm));
            this.dateParsingFormats.add(new SelectItem(FORMAT_mm_dd_yyyyhhmmss, FORMAT_mm_dd_yyyyhhmmss));
            this.dateParsingFormats.add(new SelectItem(FORMAT_dd_mm_yyyy, FORMAT_dd_mm_yyyy));
            this.dateParsingFormats.add(new SelectItem(FORMAT_dd_mm_yyyyhhmm, FORMAT_dd_mm_yyyyhhmm));
            this.dateParsingFormats.add(new SelectItem(FORMAT_dd_mm_yyyyhhmmss, FORMAT_dd_mm_yyyyhhmmss));
            this.dateParsingFormats.add(new SelectItem(FORMAT_mmddyyyy, FORMAT_mmddyyyy));
            this.dateParsingFormats.add(new SelectItem(FORMAT_mmddyyyyhhmm, FORMAT_mmddyyyyhhmm));
            this.dateParsingFormats.add(new SelectItem(FORMAT_mmddyyyyhhmmss, FORMAT_mmddyyyyhhmmss));
            this.dateParsingFormats.add(new SelectItem(FORMAT_yyyymmdd, FORMAT_yyyymmdd));
            this.dateParsingFormats.add(new SelectItem(FORMAT_yyyymmddhhmm, FORMAT_yyyymmddhhmm));
            this.dateParsingFormats.add(new SelectItem(FORMAT_yyyymmddhhmmss, FORMAT_yyyymmddhhmmss));
            this.dateParsingFormats.add(new SelectItem(FORMAT_ddmmyyyy, FORMAT_ddmmyyyy));
            this.dateParsingFormats.add(new SelectItem(FORMAT_ddmmyyyyhhmm, FORMAT_ddmmyyyyhhmm));
            this.dateParsingFormats.add(new SelectItem(FORMAT_ddmmyyyyhhmmss, FORMAT_ddmmyyyyhhmmss));
        }
        return dateParsingFormats;
    }
    
    /**
     * Three symbolic number formats, with values fixed in code and labels taken from the notrans
     * bundle. getUpdatedParsingFormat checks formats of FT_NUMERIC fields against them.
     */
    public List<SelectItem> getNumberParsingFormats() {
        if (numberParsingFormats == null) {
            this.numberParsingFormats = new ArrayList<SelectItem>();
            this.numberParsingFormats.add(new SelectItem("General Number",
                                                         NT_PROFILE_BUNDLE.getString("FORMAT_GENERALNUMBER")));
            this.numberParsingFormats.add(new SelectItem("Fixed Number",
                                                         NT_PROFILE_BUNDLE.getString("FORMAT_FIXEDNUMBER")));
            this.numberParsingFormats.add(new SelectItem("Standard Number",
                                                         NT_PROFILE_BUNDLE.getString("FORMAT_STANDARDNUMBER")));
        }
        return numberParsingFormats;
    }
    
    /**
     * The number formats preceded by "Currency". getUpdatedParsingFormat checks formats of
     * FT_FLOAT fields against this list.
     */
    public List<SelectItem> getFloatParsingFormats() {
        if (floatParsingFormats == null) {
            this.floatParsingFormats = new ArrayList<SelectItem>();
            this.floatParsingFormats.add(new SelectItem("Currency",
                                                        NT_PROFILE_BUNDLE.getString("FORMAT_CURRENCY")));
            this.floatParsingFormats.add(new SelectItem("General Number",
                                                        NT_PROFILE_BUNDLE.getString("FORMAT_GENERALNUMBER")));
            this.floatParsingFormats.add(new SelectItem("Fixed Number",
                                                        NT_PROFILE_BUNDLE.getString("FORMAT_FIXEDNUMBER")));
            this.floatParsingFormats.add(new SelectItem("Standard Number",
                                                        NT_PROFILE_BUNDLE.getString("FORMAT_STANDARDNUMBER")));
        }
        return floatParsingFormats;
    }

    /**
     * Document types of the workspace, loaded through the bindings on first use. Each item's value
     * is the DocumentTypeEntity itself, so a selection binds the entity object, not an ID.
     */
    public List<SelectItem> getAvailableDocumentTypes() {
        if (this.availableDocumentTypes == null) {
            initDocumentTypes();
        }
        return this.availableDocumentTypes;
    }

    public List<SelectItem> getAvailableAttachmentTypes() {
        if (this.availableAttachmentTypes == null) {
            initAttachmentTypes();
        }
        return this.availableAttachmentTypes;
    }

    public List<SelectItem> getAvailableDocumentTransformDestinations() {
        if (this.availableDocumentTransformDestinations == null) {
            initDocumentTransformDestinations();
        }
        return this.availableDocumentTransformDestinations;
    }

    /**
     * The new-profile, preserve-attachment and new-attachment lists are separate ArrayLists filled
     * from the document-type or attachment-type list. They share the same SelectItem objects, and
     * each is built once.
     */
    public List<SelectItem> getAvailableDocumentNewDocumentProfileDestinations() {
        if (this.availableDocumentNewDocumentProfileDestinations == null) {
            initDocumentNewDocumentProfileDestinations();
        }
        return this.availableDocumentNewDocumentProfileDestinations;
    }

    public List<SelectItem> getAvailableDocumentPreserveAttachmentDestinations() {
        if (this.availableDocumentPreserveAttachmentDestinations == null) {
            initDocumentPreserveAttachmentDestinations();
        }
        return this.availableDocumentPreserveAttachmentDestinations;
    }

    public List<SelectItem> getAvailableDocumentNewAttachmentDestinations() {
        if (this.availableDocumentNewAttachmentDestinations == null) {
            initDocumentNewAttachmentDestinations();
        }
        return this.availableDocumentNewAttachmentDestinations;
    }
    
    public List<SelectItem> getAvailableDocumentCaptureFieldDestinations() {
        if (this.availableDocumentCaptureFieldDestinations == null) {
            initDocumentCaptureFieldDestinations();
        }
        return this.availableDocumentCaptureFieldDestinations;
    }

    public List<SelectItem> getAvailableAttachmentTransformDestinations() {
        if (this.availableAttachmentTransformDestinations == null) {
            initAttachmentTransformDestinations();
        }
        return this.availableAttachmentTransformDestinations;
    }

    public List<SelectItem> getAvailableAttachmentNewAttachmentTypeDestinations() {
        if (this.availableAttachmentNewAttachmentTypeDestinations == null) {
            initAttachmentNewAttachmentTypeDestinations();
        }
        return this.availableAttachmentNewAttachmentTypeDestinations;
    }

    public List<SelectItem> getAvailableAttachmentPreserveAttachmentDestinations() {
        if (this.availableAttachmentPreserveAttachmentDestinations == null) {
            initAttachmentPreserveAttachmentDestinations();
        }
        return this.availableAttachmentPreserveAttachmentDestinations;
    }

    public List<SelectItem> getAvailableAttachmentCaptureFieldDestinations() {
        if (this.availableAttachmentCaptureFieldDestinations == null) {
            initAttachmentCaptureFieldDestinations();
        }
        return this.availableAttachmentCaptureFieldDestinations;
    }

    public List<SelectItem> getAvailableXsltVersions() {
        if (this.availableXsltVersions == null) {
            initXsltVersions();
        }
        return this.availableXsltVersions;
    }

    public List<SelectItem> getAvailableCompoundValueFields() {
        if (this.availableCompoundValueFields == null) {
            initCompoundValueFields();
        }
        return this.availableCompoundValueFields;
    }

    /**
     * Rebuilt on every call from the job's current XSLT version, so it follows version changes
     * without cached state. The list is empty when no version is set or no processor is
     * compatible. The processor name is both the value and the label.
     */
    public List<SelectItem> getAvailableXsltProcessors() {
        List<XslTransformationProcessor> processors = null;
        List<SelectItem> items = new ArrayList<SelectItem>();
        if (currJob.getXsltVersion() != null) {
            // The version string is parsed into a Version, and getCompatibleProcessors returns the
            // processors that can run that XSLT version.
            processors = XslTransformationProcessor.getCompatibleProcessors(new Version(currJob.getXsltVersion()));
            if (processors != null && processors.size() > 0) {
                for (XslTransformationProcessor processor : processors) {
                    items.add(new SelectItem(processor.getProcessorName(), processor.getProcessorName()));
                }
            }
        }
        return items;
    }

    /**
     * Rebuilt on every call from the chosen processor name. The list is empty when no processor is
     * chosen or it reports no versions.
     */
    public List<SelectItem> getAvailableXsltProcessorVersions() {
        List<Version> versions = null;
        List<SelectItem> items = new ArrayList<SelectItem>();
        if (currJob.getXsltProcessorName() != null) {
            versions = XslTransformationProcessor.getAvailableVersions(currJob.getXsltProcessorName());
            if (versions != null && versions.size() > 0) {
                for (Version version : versions) {
                    // The value is always the version string. The label is the version's own label
                    // when it has one, so a version with no label shows its version string.
                    items.add(new SelectItem(version.toString(), (version.getLabel() != null) ? version.getLabel() : version.toString()));
                }
            }
        }
        return items;
    }

    /**
     * Calling this first matters: loadProcessors fills processorsMap and, for the job's saved
     * processors, successJobClass and errJobClass, which the job-list getters and change handlers
     * read.
     */
    public List<SelectItem> getProcessorList() {
       if (processorList == null ) {
           loadProcessors();
       }
       return processorList;
    }
    
    /**
     * Loaded only once a processor is chosen. A null successJobClass makes loadProcessorJobs
     * return null, so the list stays null and the load is tried again on the next call.
     * processorChanged clears the list so a new processor reloads it.
     */
    public List<SelectItem> getProcessorJobList() {
        if ((this.processorJobList == null) && (this.currJob != null) && (this.currJob.getProcessorID()!=null)) {
            processorJobList = loadProcessorJobs(this.successJobClass);
        }
        return processorJobList;
    }
    
    /**
     * Mirror of getProcessorJobList for the error processor, keyed by errJobClass.
     * errProcessorChanged clears it.
     */
    public List<SelectItem> getErrProcessorJobList() {
        if ((this.errProcessorJobList == null) && (this.currJob != null) && (this.currJob.getErrProcessorID()!=null)) {
            errProcessorJobList = loadProcessorJobs(this.errJobClass);
        }
        return errProcessorJobList;
    }

    /**
     * Built once by loadBatchStatuses. Its first item is the shared "none" entry, followed by the
     * workspace's batch statuses.
     */
    public List<SelectItem> getBatchStatusList() {
        if (batchStatusList == null ) {
            loadBatchStatuses();
        }
        return batchStatusList;
    }
    
    /**
     * The number of selected parameter rows, or 0 when the table is not bound or has no selection
     * set. With single selection it is 0 or 1.
     */
    public int getSelectedParameterCount() {
        RichTable parameterTable = getXsltParameterTable();
        if (parameterTable != null && parameterTable.getSelectedRowKeys() != null) {
            return parameterTable.getSelectedRowKeys().size();
        }
        return 0;
    }

    /**
     * Turns row selection off while transformation is disabled, so no parameter can be picked for
     * edit or delete.
     */
    public String getXsltParameterTableRowSelection() {
        if (!this.currJob.isPerformTransform()) {
            return "none";
        }
        return "single";
    }

    /**
     * Wraps a sorted copy of the job's parameters in a new model on each call. Sorting the copy
     * keeps the job's own list in its stored order. As a result, table row positions do not match
     * list positions, which is why the delete handler matches by name.
     */
    public CollectionModel getXsltParameterTableModel() {
        List<XslTransformationParameter> parameters = new ArrayList<XslTransformationParameter>(this.currJob.getXsltParameters());
        parameters.sort(XSLT_PARAMETER_COMPARATOR);
        return new SortableModel(parameters);
    }
    
    /**
     * The number of selected rows in the field-mapping table, or 0 when it is not bound or has no
     * selection set.
     */
    public int getMetadataFieldMappingCount() {
        RichTable table = getMetadataFieldMappingTable();
        if (table != null && table.getSelectedRowKeys() != null) {
            return table.getSelectedRowKeys().size();
        }
        return 0;
    }

    /**
     * Row selection is available only when mapping is on. With it off, edit and delete cannot be
     * reached from a selection.
     */
    public String getMetadataFieldMappingTableRowSelection() {
        if (!this.currJob.isPerformMapping()) {
            return "none";
        }
        return "single";
    }

    /**
     * Builds one row for each index definition, not for each stored mapping. A field that already
     * has a mapping shows that same mapping object, so edits made in the dialog change the job's
     * data directly. A field with no mapping gets a fresh mapping that joins the job only when its
     * edit dialog is confirmed. Stored mappings whose field ID matches no definition do not
     * appear.
     */
    public CollectionModel getMetadataFieldMappingTableModel() {
        List<XPathFieldMapping> fields = new ArrayList<XPathFieldMapping>();
        List<IndexDefinitionEntity> idxDefs = getIndexDefinitions();
        Map<String, XPathFieldMapping> currentMappings = _asMap(this.currJob.getXPathFieldMappings());
        if (idxDefs != null && idxDefs.size() > 0) {
            XPathFieldMapping tmpMapping = null;
            for (IndexDefinitionEntity idxDef : idxDefs) {
                // Matches by capture field ID through _asMap. With definitions for fields "A" and
                // "B" and a stored mapping only for "A", the rows are the stored "A" mapping and a
                // new, empty "B" mapping.
                if ((tmpMapping = currentMappings.get(idxDef.getIndexFieldID())) == null) {
                    tmpMapping = new XPathFieldMapping();
                    tmpMapping.setCaptureFieldId(idxDef.getIndexFieldID());
                    tmpMapping.setCaptureField(idxDef.getFieldName());
                    tmpMapping.setDataType(idxDef.getDataType());
                } else {
                    // Keeps each stored mapping's data type in line with its index definition. A
                    // mapping with no type simply takes the definition's type.
                    if (tmpMapping.getDataType() == null) {
                        tmpMapping.setDataType(idxDef.getDataType());
                    } else if (!tmpMapping.getDataType().equals(idxDef.getDataType())) {
                        // When the field's type has changed, for example from date to numeric, the
                        // stored type is overwritten and the parsing format is passed through
                        // getUpdatedParsingFormat for the new type.
                        tmpMapping.setDataType(idxDef.getDataType());
                        tmpMapping.setParsingFormat(getUpdatedParsingFormat(idxDef.getDataType(), tmpMapping.getParsingFormat()));
                    }
                }
                fields.add(tmpMapping);
            }
            // Rows are sorted by capture field name with the mapping comparator, and the result is
            // wrapped in a new SortableModel on each call.
            fields.sort(XPATH_FIELD_MAPPING_COMPARATOR);
        }
        return new SortableModel(fields);
    }
    
    // ============================================================================
    // Public Handlers for ADF components
    // ============================================================================
    public void processorChanged(ValueChangeEvent valueChangeEvent) {
        // Clearing the cached list makes getProcessorJobList reload for the new processor. The
        // job's processor job is reset because a job of the old processor may not belong to the
        // new one. processorsMap must already be filled by loadProcessors for the job class lookup
        // to find anything.
        processorJobList = null;
        String pId = (String)valueChangeEvent.getNewValue();
        currJob.setProcessorID(pId);
        currJob.setProcessorJobID(null);
        successJobClass = processorsMap.get(pId); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getProcessorJobSelect());
    }
    
    /**
     * Error-processor mirror of processorChanged. It resets the error job, looks up errJobClass
     * and refreshes the error job select.
     */
    public void errProcessorChanged(ValueChangeEvent valueChangeEvent) {
        errProcessorJobList = null;
        String pId = (String)valueChangeEvent.getNewValue();
        currJob.setErrProcessorID(pId);
        currJob.setErrProcessorJobID(null);
        errJobClass = processorsMap.get(pId); 
        AdfFacesContext.getCurrentInstance().addPartialTarget(getErrProcessorJobSelect());
    }
    
    /**
     * Field validator for the job name. The original-name shortcut compares the untrimmed input,
     * but the search of allJobNames compares the trimmed input case-insensitively. Renaming
     * "Invoice" to "invoice" passes, while a new name " Orders " clashes with an existing
     * "orders".
     */
    public void validateJobName(FacesContext facesContext, UIComponent uIComponent, Object object) {
        String newJobName = object.toString();
        boolean duplicate = false;
        if ((this.originalJobName != null) && this.originalJobName.equalsIgnoreCase(newJobName)) {
            // duplicate to itself is okay
            return;
        }
        Iterator<String> it = this.allJobNames.iterator();
        while (it.hasNext()) {
            String jobName = it.next();
            // The first clash ends the search. One match is enough to report, and the same message
            // is used whichever name matched.
            if (newJobName.trim().equalsIgnoreCase(jobName)) {
                duplicate = true;
                break;
            }
        }
        if (duplicate) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_DUP_XSL_TRANSFORMATION_JOBNAME_TITLE"),
                adminUtil.getMsgBundle().getString("MSG_DUP_XSL_TRANSFORMATION_JOBNAME"));
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
            ((RichInputText)uIComponent).setValid(false);
        }
    }

    /**
     * Field validator for the parameter name. It ignores the name the parameter had when its
     * dialog opened and checks every other parameter of the job case-insensitively. The rejected
     * name is inserted into the formatted message.
     */
    public void validateParameterName(FacesContext facesContext, UIComponent uIComponent, Object object) {
        String newParameterName = object.toString();
        boolean duplicate = false;
        if ((this.originalParameter != null) && (this.originalParameter.getParameterName() != null) && 
             this.originalParameter.getParameterName().equalsIgnoreCase(newParameterName)) {
            // duplicate to itself is okay
            return;
        }
        
        List<XslTransformationParameter> parameters = this.currJob.getXsltParameters();
        for (XslTransformationParameter parameter : parameters) {
            // Parameters without a name are skipped. An input of "Param1" clashes with an existing
            // "param1".
            if ((parameter.getParameterName() != null) && parameter.getParameterName().equalsIgnoreCase(newParameterName)) {
                duplicate = true;
                break;
            }
        }
        
        if (duplicate) {
            String message = MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("TRANSFORMATION_EDIT_PARAMETER_DUPLICATE_NAME"),
                                                  newParameterName);
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                adminUtil.getXslTransformationJobBundle().getString("TRANSFORMATION_EDIT_PARAMETER_DUPLICATE_NAME_TITLE"),
                                message);
            facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
            ((RichInputText)uIComponent).setValid(false);
        }
    }

    /**
     * An empty address is accepted and marks the field valid. Anything else must match the pattern
     * in full: letters, digits or ._%+- before the at sign, a domain of letters, digits, dots or
     * hyphens, then a dot and 2 to 4 letters.
     */
    public void validateEmailAddressFormat(FacesContext facesContext, UIComponent uIComponent, Object object) {
        String emailAddress = object.toString();
        if (emailAddress == null || emailAddress.isEmpty()) {
            //email address is empty.
            ((RichInputText)uIComponent).setValid(true);
        } else {
            // matches() applies the pattern to the whole string, so leading or trailing text,
            // including spaces, makes the address fail.
            Pattern p = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
            Matcher m = p.matcher(emailAddress);
            if (!m.matches()) {
                FacesMessage errMsg = 
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                      adminUtil.getMsgBundle().getString("MSG_INVALID_FORMAT"),
                                      adminUtil.getMsgBundle().getString("MSG_ENTER_VALID_EMAIL_ADDRESS"));
                facesContext.addMessage(uIComponent.getClientId(facesContext), errMsg);
                ((RichInputText)uIComponent).setValid(false);
            }
        }
    }

    /**
     * Handles the process-documents checkbox. processUpdates first pushes the new value into the
     * model, then the pair is checked so at least one of documents and attachments stays selected.
     * Unchecking documents also clears every document destination setting, so hidden choices are
     * not saved with the job.
     */
    public void onProcessDocuments(ValueChangeEvent valueChangeEvent) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        valueChangeEvent.getComponent().processUpdates(facesContext);
        RichSelectBooleanCheckbox documentsCheckbox = (RichSelectBooleanCheckbox)valueChangeEvent.getComponent();
        RichSelectBooleanCheckbox attachmentsCheckbox = getProcessAttachmentsCheckbox();
        // Both checkboxes get the same error and are marked invalid only when this one is being
        // cleared while attachments are already off. Any other change marks both valid again,
        // which removes an error left by an earlier attempt.
        if (!this.currJob.isProcessAttachments() && !((Boolean)valueChangeEvent.getNewValue())) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getXslTransformationJobBundle().getString("MSG_CANNOT_HAVE_EMPTY_SELECTION"),
                                 adminUtil.getXslTransformationJobBundle().getString("MSG_SELECT_ATLEAST_ONE_THING"));
            facesContext.addMessage(documentsCheckbox.getClientId(facesContext), errMsg);
            facesContext.addMessage(attachmentsCheckbox.getClientId(facesContext), errMsg);
            documentsCheckbox.setValid(false);
            attachmentsCheckbox.setValid(false);
        } else {
            documentsCheckbox.setValid(true);
            attachmentsCheckbox.setValid(true);
        }
        // Only unchecking clears the destination and its dependent fields. Checking the box again
        // starts from empty selections.
        if (!((Boolean)valueChangeEvent.getNewValue())) {
            this.currJob.setDocumentDestination(null);
            this.currJob.setNewDocumentType(null);
            this.currJob.setPreserveOriginalDocumentAttachmentType(null);
            this.currJob.setNewDocumentAttachmentType(null);        
            this.currJob.setDocumentCaptureFieldDestinationId(null);
        }
        // The other checkbox is refreshed because its valid state may have changed. The two select
        // lists are refreshed so their highlight matches.
        AdfFacesContext.getCurrentInstance().addPartialTarget(attachmentsCheckbox);
        // And unhighlight the select lists
        AdfFacesContext.getCurrentInstance().addPartialTarget(getProcessDocumentsSelect());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getProcessAttachmentsSelect());
    }

    /**
     * Mirror of onProcessDocuments for attachments. Unchecking it clears the attachment
     * destination, the new and preserved attachment types and the capture field, and the either-or
     * check runs against the documents flag.
     */
    public void onProcessAttachments(ValueChangeEvent valueChangeEvent) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        valueChangeEvent.getComponent().processUpdates(facesContext);
        RichSelectBooleanCheckbox attachmentsCheckbox = (RichSelectBooleanCheckbox)valueChangeEvent.getComponent();
        RichSelectBooleanCheckbox documentsCheckbox = getProcessDocumentsCheckbox();
        if (!this.currJob.isProcessDocuments() && !((Boolean)valueChangeEvent.getNewValue())) {
            FacesMessage errMsg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getXslTransformationJobBundle().getString("MSG_CANNOT_HAVE_EMPTY_SELECTION"),
                                 adminUtil.getXslTransformationJobBundle().getString("MSG_SELECT_ATLEAST_ONE_THING"));
            facesContext.addMessage(documentsCheckbox.getClientId(facesContext), errMsg);
            facesContext.addMessage(attachmentsCheckbox.getClientId(facesContext), errMsg);
            documentsCheckbox.setValid(false);
            attachmentsCheckbox.setValid(false);
        } else {
            documentsCheckbox.setValid(true);
            attachmentsCheckbox.setValid(true);
        }
        if (!((Boolean)valueChangeEvent.getNewValue())) {
            this.currJob.setAttachmentDestination(null);
            this.currJob.setNewAttachmentAttachmentType(null);
            this.currJob.setPreserveOriginalAttachmentAttachmentType(null);
            this.currJob.setAttachmentCaptureFieldDestinationId(null);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(documentsCheckbox);
        // And unhighlight the select lists
        AdfFacesContext.getCurrentInstance().addPartialTarget(getProcessDocumentsSelect());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getProcessAttachmentsSelect());
    }

    /**
     * When the XSLT version changes, a chosen processor is kept only if validProcessorInformation
     * accepts it for the new version. Otherwise, or when the version is cleared, the processor and
     * its version are both cleared, and both selects are refreshed.
     */
    public void onXsltVersionChanged(ValueChangeEvent valueChangeEvent) {
        Object newValue = valueChangeEvent.getNewValue();
        if (newValue != null) {
            String xsltVerStr = String.valueOf(newValue);
            if (this.currJob.getXsltProcessorName() != null) {
                if (!XslTransformationProcessor.validProcessorInformation(xsltVerStr, this.currJob.getXsltProcessorName())) {
                    this.currJob.setXsltProcessorName(null);
                    this.currJob.setXsltProcessorVersion(null);
                }
            }
        } else {
            this.currJob.setXsltProcessorName(null);
            this.currJob.setXsltProcessorVersion(null);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltProcessorSelect());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltProcessorVersionSelect());        
    }

    /**
     * When the processor changes, a chosen processor version is kept only if it is still valid for
     * the job's XSLT version and the new processor. Clearing the processor also clears the
     * version.
     */
    public void onXsltProcessorChanged(ValueChangeEvent valueChangeEvent) {
        Object newValue = valueChangeEvent.getNewValue();
        if (newValue != null) {
            String procName = String.valueOf(newValue);
            if (this.currJob.getXsltProcessorVersion() != null) {
                if (!XslTransformationProcessor.validProcessorInformation(this.currJob.getXsltVersion(), procName, 
                                                                          this.currJob.getXsltProcessorVersion())) {
                    this.currJob.setXsltProcessorVersion(null);
                }
            }
        } else {
            this.currJob.setXsltProcessorVersion(null);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltProcessorVersionSelect());
    }

    /**
     * Transformation destination fields are required only when transformation is on and the
     * matching item kind (documents here, attachments in the attachment variant) is selected.
     */
    public boolean isDocumentTransformationDestinationRequired() {
        return this.currJob.isPerformTransform() && this.currJob.isProcessDocuments();
    }
    
    public boolean isDocumentTransformationDestinationDisabled() {
        return !this.currJob.isProcessDocuments();
    }
    
    /**
     * The new-document-profile select is enabled only for the ReplaceOriginal and PreserveOriginal
     * destinations. It is disabled when documents are off or no destination is chosen.
     */
    public boolean isDocumentNewDocumentProfileDestinationDisabled() {
        return !this.currJob.isProcessDocuments() || this.currJob.getDocumentDestination() == null || 
               (!XslTransformationDestination.ReplaceOriginal.equals(this.currJob.getDocumentDestination()) &&
                !XslTransformationDestination.PreserveOriginal.equals(this.currJob.getDocumentDestination()));
    }
    
    /**
     * Enabled only when the document destination is PreserveOriginal.
     */
    public boolean isDocumentPreserveAttachmentDestinationDisabled() {
        return !this.currJob.isProcessDocuments() || this.currJob.getDocumentDestination() == null || 
               (!XslTransformationDestination.PreserveOriginal.equals(this.currJob.getDocumentDestination()));
    }
    
    /**
     * Enabled only when the document destination is Attachment.
     */
    public boolean isDocumentNewAttachmentDestinationDisabled() {
        return !this.currJob.isProcessDocuments() || this.currJob.getDocumentDestination() == null || 
               (!XslTransformationDestination.Attachment.equals(this.currJob.getDocumentDestination()));
    }
    
    /**
     * Enabled only when the document destination is CaptureField. The choices come from
     * initDocumentCaptureFieldDestinations, which lists alphanumeric fields only.
     */
    public boolean isDocumentCaptureFieldDestinationDisabled() {
        return !this.currJob.isProcessDocuments() || this.currJob.getDocumentDestination() == null || 
               (!XslTransformationDestination.CaptureField.equals(this.currJob.getDocumentDestination()));
    }
    
    /**
     * The label for the empty choice is the bundle's COMMON_NONE text when the destination is
     * ReplaceOriginal or PreserveOriginal, and null otherwise, which leaves the select with no
     * unselected label.
     */
    public String getDocumentNewDocumentProfileUnselectedLabel() {
        if (!XslTransformationDestination.ReplaceOriginal.equals(this.currJob.getDocumentDestination()) &&
            !XslTransformationDestination.PreserveOriginal.equals(this.currJob.getDocumentDestination())) {
            return null;
        }
        return adminUtil.getXslTransformationJobBundle().getString("COMMON_NONE");
    }
    
    /**
     * Every change of document destination clears all four dependent selects, both on the
     * components and on the job, and drops their required flags. Only the select matching the new
     * value is then made required, so a stale choice for an old destination cannot survive.
     */
    public void onDocumentTransformDestinationChanged(ValueChangeEvent valueChangeEvent) {
        RichSelectOneChoice newDocument = getDocumentNewDocumentProfileDestinationSelect();
        RichSelectOneChoice preserveAttachment = getDocumentPreserveAttachmentDestinationSelect();
        RichSelectOneChoice newAttachment = getDocumentNewAttachmentDestinationSelect();
        RichSelectOneChoice captureField = getDocumentCaptureFieldDestinationSelect();
        newDocument.setValue(null);
        preserveAttachment.setValue(null);
        newAttachment.setValue(null);
        captureField.setValue(null);
        this.currJob.setNewDocumentType(null);
        this.currJob.setNewDocumentAttachmentType(null);
        this.currJob.setPreserveOriginalDocumentAttachmentType(null);
        this.currJob.setDocumentCaptureFieldDestinationId(null);
        newDocument.setRequired(false);
        preserveAttachment.setRequired(false);
        newAttachment.setRequired(false);
        captureField.setRequired(false);
        newDocument.setUnselectedLabel(null);
        Object newValue = valueChangeEvent.getNewValue();
        // ReplaceOriginal makes none of the dependent selects required, so the new document
        // profile stays optional. PreserveOriginal requires the preserve-attachment type,
        // Attachment the new attachment type and CaptureField the target field.
        if (!XslTransformationDestination.ReplaceOriginal.equals(newValue)) {
            if (XslTransformationDestination.PreserveOriginal.equals(newValue)) {
                preserveAttachment.setRequired(true);
            } else if (XslTransformationDestination.Attachment.equals(newValue)) {
                newAttachment.setRequired(true);
            } else if (XslTransformationDestination.CaptureField.equals(newValue)) {
                captureField.setRequired(true);
            }
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(newDocument);
        AdfFacesContext.getCurrentInstance().addPartialTarget(preserveAttachment);
        AdfFacesContext.getCurrentInstance().addPartialTarget(newAttachment);
        AdfFacesContext.getCurrentInstance().addPartialTarget(captureField);        
    }
    
    /**
     * Attachment counterpart of isDocumentTransformationDestinationRequired.
     */
    public boolean isAttachmentTransformationDestinationRequired() {
        return this.currJob.isPerformTransform() && this.currJob.isProcessAttachments();
    }
    
    public boolean isAttachmentTransformationDestinationDisabled() {
        return !this.currJob.isProcessAttachments();
    }

    /**
     * The new attachment type select is enabled only for the ReplaceOriginal and PreserveOriginal
     * attachment destinations.
     */
    public boolean isAttachmentNewAttachmentTypeDestinationDisabled() {
        return !this.currJob.isProcessAttachments() || this.currJob.getAttachmentDestination() == null ||
               (!XslTransformationDestination.ReplaceOriginal.equals(this.currJob.getAttachmentDestination()) &&
                !XslTransformationDestination.PreserveOriginal.equals(this.currJob.getAttachmentDestination()));
    }

    public boolean isAttachmentPreserveAttachmentDestinationDisabled() {
        return !this.currJob.isProcessAttachments() || this.currJob.getAttachmentDestination() == null ||
               (!XslTransformationDestination.PreserveOriginal.equals(this.currJob.getAttachmentDestination()));
    }
    
    public boolean isAttachmentCaptureFieldDestinationDisabled() {
        return !this.currJob.isProcessAttachments() || this.currJob.getAttachmentDestination() == null ||
               (!XslTransformationDestination.CaptureField.equals(this.currJob.getAttachmentDestination()));
    }

    public String getAttachmentNewAttachmentTypeUnselectedLabel() {
        if (!XslTransformationDestination.ReplaceOriginal.equals(this.currJob.getAttachmentDestination()) &&
            !XslTransformationDestination.PreserveOriginal.equals(this.currJob.getAttachmentDestination())) {
            return null;
        }
        return adminUtil.getXslTransformationJobBundle().getString("COMMON_NONE");
    }
    
    /**
     * Attachment counterpart of onDocumentTransformDestinationChanged. It clears three dependent
     * selects and the matching job fields, then requires the one that fits the new destination.
     */
    public void onAttachmentTransformDestinationChanged(ValueChangeEvent valueChangeEvent) {
        RichSelectOneChoice newAttachment = getAttachmentNewAttachmentTypeDestinationSelect();
        RichSelectOneChoice preserveAttachment = getAttachmentPreserveAttachmentDestinationSelect();
        RichSelectOneChoice captureField = getAttachmentCaptureFieldDestinationSelect();
        newAttachment.setValue(null);
        preserveAttachment.setValue(null);
        captureField.setValue(null);
        this.currJob.setNewAttachmentAttachmentType(null);
        this.currJob.setPreserveOriginalAttachmentAttachmentType(null);
        this.currJob.setAttachmentCaptureFieldDestinationId(null);
        newAttachment.setRequired(false);
        preserveAttachment.setRequired(false);
        captureField.setRequired(false);
        newAttachment.setUnselectedLabel(null);
        Object newValue = valueChangeEvent.getNewValue();
        if (!XslTransformationDestination.ReplaceOriginal.equals(newValue)) {
            if (XslTransformationDestination.PreserveOriginal.equals(newValue)) {
                preserveAttachment.setRequired(true);
            } else if (XslTransformationDestination.Attachment.equals(newValue)) {
                newAttachment.setRequired(true);
            } else if (XslTransformationDestination.CaptureField.equals(newValue)) {
                captureField.setRequired(true);
            }
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(newAttachment);
        AdfFacesContext.getCurrentInstance().addPartialTarget(preserveAttachment);
        AdfFacesContext.getCurrentInstance().addPartialTarget(captureField);        
    }
    
    /**
     * Adding parameters needs transformation on. Editing and deleting also need a selected
     * parameter, set by onParameterRowSelected.
     */
    public boolean isXsltParameterAddButtonDisabled() {
        return !this.currJob.isPerformTransform();
    }
    
    public boolean isXsltParameterEditButtonDisabled() {
        return !this.currJob.isPerformTransform() || this.currParameter == null;
    }
    
    public boolean isXsltParameterDeleteButtonDisabled() {
        return !this.currJob.isPerformTransform() || this.currParameter == null;
    }
    
    /**
     * Mapping is kept only while the extension is "xml" in any case. Leaving xml saves the current
     * flag and turns mapping off, and returning restores it. For example, with mapping on, typing
     * "txt" saves true and turns mapping off, and typing "XML" again turns it back on.
     */
    public void onOutputFileExtensionChanged(ValueChangeEvent valueChangeEvent) {
        Object newValue = valueChangeEvent.getNewValue();
        if ((newValue != null) && "xml".equalsIgnoreCase(String.valueOf(newValue))) {
            this.currJob.setPerformMapping(this.originalPerformMapping);
        } else {
            if ("xml".equalsIgnoreCase(String.valueOf(valueChangeEvent.getOldValue()))) {
                this.originalPerformMapping = this.currJob.isPerformMapping();
            }
            this.currJob.setPerformMapping(false);
        }

        // Make sure that the right items are visible
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(HEADER_ID));
        // The header and the perform-mapping message are refreshed so the parts that depend on the
        // extension are shown or hidden.
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(MESSAGE_ID_PERFORM_MAPPING));
    }

    /**
     * Remembers the selected parameter row, which enables the edit and delete buttons. It is the
     * object stored in the job, because the table model copies the list, not its elements.
     */
    public void onParameterRowSelected(SelectionEvent selectionEvent) {
        this.currParameter = (XslTransformationParameter)getXsltParameterTable().getSelectedRowData();        
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_EDIT_XSLT_PARAMETER));
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_DELETE_XSLT_PARAMETER));        
    }
    
    public boolean isSelectXsltVersionDisabled() {
        return !this.currJob.isPerformTransform();
    }
    
    /**
     * The processor select needs an XSLT version, and the processor-version select needs a
     * processor. Both are disabled while transformation is off.
     */
    public boolean isSelectXsltProcessorDisabled() {
        return !this.currJob.isPerformTransform() || this.currJob.getXsltVersion() == null;
    }
    
    public boolean isSelectXsltProcessorVersionDisabled() {
        return !this.currJob.isPerformTransform() || this.currJob.getXsltProcessorName() == null;
    }
    
    /**
     * Preview is allowed only with transformation on and both the stylesheet and the test XML text
     * components holding non-blank values. Text made only of whitespace counts as missing.
     */
    public boolean isPreviewTransformDisabled() {
        if (!this.currJob.isPerformTransform()) {
            return true;
        }
        RichInputText xsltTextField = getXsltStylesheetText();        
        RichInputText xmlTextField = getXmlTestText();        
        boolean xsltPresent = ((xsltTextField.getValue() != null) && (String.valueOf(xsltTextField.getValue()).trim().length() > 0));
        boolean xmlPresent = ((xmlTextField.getValue() != null) && (String.valueOf(xmlTextField.getValue()).trim().length() > 0));
        return !xsltPresent || !xmlPresent;
    }
    
    /**
     * Runs the job's stylesheet against its test XML through the remote job manager and shows the
     * result in the preview dialog. Any Throwable, including a failed JNDI lookup, switches the
     * dialog to the error title and shows the message after two line breaks. The dialog opens in
     * both cases.
     */
    public void onPreviewTransformClicked(ActionEvent actionEvent) {
        RichDialog dialog = getPreviewTransformDialog();
        dialog.setTitle(adminUtil.getXslTransformationJobBundle().getString("TRANSFORMATION_PREVIEW_DIALOG_TITLE"));
        try {
            // The stylesheet and the sample come from the job's stored text, parsed by the job
            // object, not from the text components.
            Document xsltDocument = this.currJob.getXmlStylesheetDocument();
            if (xsltDocument != null) {
                // Same root tag test as the upload handler. A document whose root tag is not a
                // stylesheet is rejected before the remote call, with the not-XSLT text as its
                // message. A null stylesheet document skips this test and is passed on as it is.
                if (!xsltDocument.getDocumentElement().getTagName().endsWith(":stylesheet") && 
                    !xsltDocument.getDocumentElement().getTagName().endsWith("stylesheet")) {
                    throw new XslTransformationException(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_NOT_XSLT")); 
                }                                           
            }
            Document xmlDocument = this.currJob.getXmlTestContentDocument();
            oracle.odc.xsltransformation.XslTransformationJobManager xsltMgr = getXslTransformationJobManager();
            // runTransformation receives the job, so its settings are available to the
            // transformation together with the two parsed documents.
            this.previewTransformResults = xsltMgr.runTransformation(this.currJob, xsltDocument, xmlDocument);
        } catch (Throwable t) {
            t.printStackTrace();
            dialog.setTitle(adminUtil.getXslTransformationJobBundle().getString("TRANSFORMATION_PREVIEW_ERROR_DIALOG_TITLE"));
            this.previewTransformResults = adminUtil.getXslTransformationJobBundle().getString("TRANSFORMATION_PREVIEW_UNABLE_TO_PREVIEW") 
                                           + System.lineSeparator() +
                                           System.lineSeparator() +
                                           t.getMessage();
        }
        // The popup is found through the dialog's parent client ID, because the dialog sits inside
        // the popup component.
        AdminUtil.showPopUp(dialog.getParent().getClientId());
    }
    
    /**
     * Dropping the text when the dialog closes keeps a later preview from briefly showing an old
     * result.
     */
    public void onPreviewTransformClosed(DialogEvent dialogEvent) {
        this.previewTransformResults = null;
    }

    /**
     * The output counts as XML when the extension, upper-cased, is in VALID_XML_EXTENSIONS, so
     * "xml" and "Xml" both qualify. A null extension never qualifies.
     */
    public boolean isXmlTransformationResult() {
        return (this.currJob.getOutputFileExtension() != null) && VALID_XML_EXTENSIONS.contains(this.currJob.getOutputFileExtension().toUpperCase());
    }

    public boolean isPerformTransformDisabled() {
        return !this.currJob.isPerformTransform();
    }
    
    /**
     * Mapping options apply only to XML output, so every mapping control below also requires
     * isXmlTransformationResult.
     */
    public boolean isPerformMappingDisabled() {
        return !isXmlTransformationResult();
    }

    public boolean isFailOnParsingErrorsDisabled() {
        return !this.currJob.isPerformMapping() || !isXmlTransformationResult();
    }

    public boolean isEditXpathMappingButtonDisabled() {
        return !this.currJob.isPerformMapping() || this.currXPathFieldMapping == null || !isXmlTransformationResult();
    }

    /**
     * Delete also requires an XPath expression. Rows that the table model creates for unmapped
     * fields have none, so there is nothing to delete for them.
     */
    public boolean isDeleteXpathMappingButtonDisabled() {
        return !this.currJob.isPerformMapping() || this.currXPathFieldMapping == null || this.currXPathFieldMapping.getXpathExpression() == null ||
               !isXmlTransformationResult();
    }
    
    /**
     * Remembers the selected mapping row and refreshes the edit and delete buttons, whose disabled
     * state depends on it.
     */
    public void onXPathMappingRowSelected(SelectionEvent selectionEvent) {
        this.currXPathFieldMapping = (XPathFieldMapping)getMetadataFieldMappingTable().getSelectedRowData();        
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_EDIT_XPATH_MAPPING));
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_DELETE_XPATH_MAPPING));        
    }

    /**
     * Opens the mapping dialog on the selected row itself and keeps a deep copy as the snapshot.
     * Because the dialog edits the live object, the copy is the only way a cancel can undo its
     * changes.
     */
    public void onXPathMappingEditClicked(ActionEvent actionEvent) {
        XPathFieldMapping currMapping = (XPathFieldMapping)getMetadataFieldMappingTable().getSelectedRowData();
        this.currXPathFieldMapping = currMapping;
        // deepCopy receives the user principal and the index-definition map, which is rebuilt by
        // this call.
        this.originalXPathFieldMapping = currMapping.deepCopy(ADFContext.getCurrent().getSecurityContext().getUserPrincipal(),
                                                              getIndexDefinitionsMap());
        this.isEditFieldMapping = true;
        // The popup's client ID is resolved only on the first edit and reused afterward.
        if (this.xPathFieldMappingPopupId == null) {
            this.xPathFieldMappingPopupId = AdminUtil.getPopupID(POPUP_ID_EDIT_XPATH_MAPPING);
        }
        AdminUtil.showPopUp(this.xPathFieldMappingPopupId);
    }
    
    /**
     * On OK the edited mapping is placed into the job's list; on any other outcome the snapshot
     * replaces it. Either way the edit flag and both mapping fields are cleared, so the next
     * dialog starts without stale state.
     */
    public void onXPathMappingEditClosed(DialogEvent dialogEvent) {
        final DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome.equals(DialogEvent.Outcome.ok) && this.currXPathFieldMapping != null) {
            // save off any changes
            int index = -1;
            List<XPathFieldMapping> currentMappings = this.currJob.getXPathFieldMappings();
            for (int i=0; i < currentMappings.size(); i++) {
                // Entries are matched by capture field name, case-insensitively, not by object
                // identity. A row built for an unmapped field is found nowhere and is appended.
                if (this.currXPathFieldMapping.getCaptureField().equalsIgnoreCase(currentMappings.get(i).getCaptureField())) {
                    index = i;
                    break;
                }
            }
            // newly added?
            if (index == -1) {
                // A row created by getMetadataFieldMappingTableModel for a field without a mapping
                // joins the job here. A mapping that was already stored is replaced at its own
                // position.
                currentMappings.add(this.currXPathFieldMapping);
            } else {
                currentMappings.set(index, this.currXPathFieldMapping);
            }
            
            // clear out the current selection as we have changed the model
            RowKeySet keySet = getMetadataFieldMappingTable().getSelectedRowKeys();
            if (keySet != null) {
                keySet.clear();
            }
            // The table is refreshed after its selection is cleared, and the buttons are refreshed
            // so they become disabled again.
            AdfFacesContext.getCurrentInstance().addPartialTarget(getMetadataFieldMappingTable());
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_EDIT_XPATH_MAPPING));
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_DELETE_XPATH_MAPPING));
        } else {
            // restore the original, just in case.
            int index = -1;
            // The snapshot goes back only if the mapping is already in the job's list. A new row
            // is simply left out, and the next table build recreates it empty.
            List<XPathFieldMapping> currentMappings = this.currJob.getXPathFieldMappings();
            for (int i=0; i < currentMappings.size(); i++) {
                if (this.currXPathFieldMapping.getCaptureField().equalsIgnoreCase(currentMappings.get(i).getCaptureField())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                currentMappings.set(index, this.originalXPathFieldMapping);
            }
        }

        this.isEditFieldMapping = false;
        this.currXPathFieldMapping = null;
        this.originalXPathFieldMapping = null;
    }
    
    /**
     * Add mode starts with fresh objects. originalParameter is the object appended to the job on
     * OK, and currParameter collects the name typed in the dialog. The radios are forced to simple
     * so the dialog matches isParameterSimpleValue.
     */
    public void onXsltParameterAddClicked(ActionEvent actionEvent) {
        RichDialog dialog = getEditParameterDialog();
        this.isEditParameter = false;
        this.currParameter = new XslTransformationParameter();
        this.originalParameter = new XslTransformationParameter();
        this.currSimpleParameterValue = new SimpleXslTransformationParameterValue();
        this.currCompoundParameterValue = new CompoundXslTransformationParameterValue();
        getEditParameterSimpleRadioButton().setValue(Boolean.TRUE);
        getEditParameterCompoundRadioButton().setValue(Boolean.FALSE);
        // The three value inputs are refreshed so the dialog does not show values from an earlier
        // edit.
        AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterSimpleValue());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterCompoundValue());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterCompoundValueDelimiter());        
        AdminUtil.showPopUp(dialog.getParent().getClientId());
    }
    
    /**
     * Edit mode keeps the selected row as originalParameter and edits deep copies, so a cancelled
     * dialog leaves the job unchanged. The value's type decides which holder gets the copy and
     * which radio is set; the other holder starts empty.
     */
    public void onXsltParameterEditClicked(ActionEvent actionEvent) {
        RichDialog dialog = getEditParameterDialog();
        this.isEditParameter = true;
        this.originalParameter = (XslTransformationParameter)getXsltParameterTable().getSelectedRowData();
        this.originalParameterValue = this.originalParameter.getParameterValue();
        // The index-definition map is rebuilt for this copy and again for the value copy below.
        this.currParameter = this.originalParameter.deepCopy(ADFContext.getCurrent().getSecurityContext().getUserPrincipal(),
                                                             getIndexDefinitionsMap());
        // A value that is neither simple nor compound, such as null, leaves both holders and the
        // radios as they were before this call.
        if (this.originalParameterValue instanceof SimpleXslTransformationParameterValue) {
            this.isParameterSimpleValue = true;
            this.currSimpleParameterValue = 
                    (SimpleXslTransformationParameterValue)this.originalParameterValue.deepCopy(ADFContext.getCurrent().getSecurityContext().getUserPrincipal(),
                                                                                                getIndexDefinitionsMap());
            this.currCompoundParameterValue = new CompoundXslTransformationParameterValue();
            getEditParameterSimpleRadioButton().setValue(Boolean.TRUE);
            getEditParameterCompoundRadioButton().setValue(Boolean.FALSE);
        } else if (this.originalParameterValue instanceof CompoundXslTransformationParameterValue) {
            this.isParameterSimpleValue = false;
            this.currCompoundParameterValue = 
                    (CompoundXslTransformationParameterValue)this.originalParameterValue.deepCopy(ADFContext.getCurrent().getSecurityContext().getUserPrincipal(),
                                                                                                  getIndexDefinitionsMap());
            this.currSimpleParameterValue = new SimpleXslTransformationParameterValue();
            getEditParameterSimpleRadioButton().setValue(Boolean.FALSE);
            getEditParameterCompoundRadioButton().setValue(Boolean.TRUE);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterSimpleRadioButton());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterSimpleValue());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterCompoundRadioButton());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterCompoundValue());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterCompoundValueDelimiter());        
        AdminUtil.showPopUp(dialog.getParent().getClientId());
    }

    /**
     * The radio buttons and the value inputs read these two flags to decide which editor to show.
     */
    public boolean isParameterSimpleValue() {
        return this.isParameterSimpleValue;
    }
    
    public boolean isParameterCompoundValue() {
        return !isParameterSimpleValue();
    }
    
    /**
     * Turning transformation off drops the selected parameter, which disables edit and delete. All
     * transformation controls are then refreshed so their disabled states follow the new flag.
     */
    public void onPerformTransformClicked(ValueChangeEvent valueChangeEvent) {
        if (this.currParameter != null) {
            if (Boolean.FALSE.equals(valueChangeEvent.getNewValue())) {
                this.currParameter = null;
            }
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltVersionSelect());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltProcessorSelect());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltProcessorVersionSelect());
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(INPUT_TEXT_ID_OUTPUT_FILE_EXTENSION));
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltUploadComponent());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltUploadComponent());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltStylesheetText());
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_ADD_XSLT_PARAMETER));
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_EDIT_XSLT_PARAMETER));
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_DELETE_XSLT_PARAMETER));
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltParameterTable());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXmlUploadComponent());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getTestingPreviewButton());
        AdfFacesContext.getCurrentInstance().addPartialTarget(getXmlTestText());
    }
    
    /**
     * Turning mapping off drops the selected mapping. The mapping buttons, the parsing-errors
     * checkbox and the table are refreshed so they follow the flag.
     */
    public void onPerformMappingClicked(ValueChangeEvent valueChangeEvent) {
        if (this.currXPathFieldMapping != null) {
            if (Boolean.FALSE.equals(valueChangeEvent.getNewValue())) {
                this.currXPathFieldMapping = null;
            }
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_EDIT_XPATH_MAPPING));
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_DELETE_XPATH_MAPPING));
        AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(CHECKBOX_ID_FAIL_ON_PARSING_ERRORS));
        AdfFacesContext.getCurrentInstance().addPartialTarget(getMetadataFieldMappingTable());
    }

    /**
     * The stylesheet text changed, so the preview button's enabled state is recalculated.
     */
    public void onXsltStylesheetTextChanged(ValueChangeEvent valueChangeEvent) {
        AdfFacesContext.getCurrentInstance().addPartialTarget(getTestingPreviewButton());    
    }
    
    public void onXmlTextContentChanged(ValueChangeEvent valueChangeEvent) {
        AdfFacesContext.getCurrentInstance().addPartialTarget(getTestingPreviewButton());    
    }
    
    /**
     * Only the radio being switched on is acted upon. The one switched off also fires with false,
     * and acting on both would set the flag twice.
     */
    public void onEditParameterValueChanged(ValueChangeEvent valueChangeEvent) {
        Object newValue = valueChangeEvent.getNewValue();
        if (Boolean.TRUE.equals(newValue)) {
            // The flag becomes true only when the simple radio fired. Any other radio, in practice
            // the compound one, makes it false.
            this.isParameterSimpleValue = valueChangeEvent.getComponent().getId().equals(RADIO_BUTTON_ID_PARAMETER_SIMPLE_VALUE);
            AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterSimpleValue());
            AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterCompoundValue());
            AdfFacesContext.getCurrentInstance().addPartialTarget(getEditParameterCompoundValueDelimiter());            
        }
    }

    /**
     * On OK the name and the chosen value holder are moved onto originalParameter. In edit mode
     * that object is already in the job's list, so it changes in place; in add mode it is appended
     * here. All dialog state is then reset for the next opening.
     */
    public void onXsltParameterEditClosed(DialogEvent dialogEvent) {
        final DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome.equals(DialogEvent.Outcome.ok) && this.currParameter != null) {
            // save off any changes
            XslTransformationParameterValue o = 
                (isParameterSimpleValue() ? this.currSimpleParameterValue : this.currCompoundParameterValue);
            // Only the name is taken from the edited copy. The value is the holder selected by the
            // radios, so switching to compound replaces a simple value completely.
            this.originalParameter.setParameterName(this.currParameter.getParameterName());
            this.originalParameter.setParameterValue(o);
            // Appended only when adding. Appending in edit mode would list the same parameter
            // twice.
            if (!this.isEditParameter) {
                this.currJob.getXsltParameters().add(this.originalParameter);
            }
            // clear out the current selection as we have changed the model
            RowKeySet keySet = getXsltParameterTable().getSelectedRowKeys();
            if (keySet != null) {
                keySet.clear();
            }
            // Refreshing the table re-sorts it, so the new or renamed parameter appears in name
            // order.
            AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltParameterTable());
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_EDIT_XSLT_PARAMETER));
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_DELETE_XSLT_PARAMETER));
        }

        this.isEditParameter = false;
        this.isParameterSimpleValue = true;
        this.originalParameter = null;
        this.originalParameterValue = null;
        this.currParameter = null;
        this.currSimpleParameterValue = null;
    }
    
    /**
     * Deletes the selected parameter after the user confirms. The position is found by exact,
     * case-sensitive name, because the table shows a sorted copy and its row index is not the
     * index in the job's list. All dialog state is cleared whatever the outcome.
     */
    public void onXsltParameterDeleteClosed(DialogEvent dialogEvent) {
        final DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome.equals(DialogEvent.Outcome.yes)) {
            XslTransformationParameter parameter = (XslTransformationParameter)getXsltParameterTable().getSelectedRowData();
            List<XslTransformationParameter> parameters = this.currJob.getXsltParameters();
            int index = -1;
            for (int i=0; i < parameters.size(); i++) {
                // Parameter names are unique case-insensitively through validateParameterName, so
                // the first exact match is the selected parameter.
                if (parameter.getParameterName().equals(parameters.get(i).getParameterName())) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                parameters.remove(index);
            }
            // clear out the current selection as we have changed the model
            RowKeySet keySet = getXsltParameterTable().getSelectedRowKeys();
            if (keySet != null) {
                keySet.clear();
            }
            AdfFacesContext.getCurrentInstance().addPartialTarget(getXsltParameterTable());
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_EDIT_XSLT_PARAMETER));
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_DELETE_XSLT_PARAMETER));
        }
        this.isEditParameter = false;
        this.isParameterSimpleValue = true;
        this.originalParameter = null;
        this.originalParameterValue = null;
        this.currParameter = null;
        this.currSimpleParameterValue = null;
        this.currCompoundParameterValue = null;
    }
    
    /**
     * After a yes, removes the mapping whose capture field matches the selected row, ignoring
     * case. A row that was never stored is not found, and nothing is removed.
     */
    public void onXPathMappingDeleteClosed(DialogEvent dialogEvent) {
        final DialogEvent.Outcome outcome = dialogEvent.getOutcome();
        if (outcome.equals(DialogEvent.Outcome.yes) && this.currXPathFieldMapping != null) {
            int index = -1;
            List<XPathFieldMapping> currentMappings = this.currJob.getXPathFieldMappings();
            for (int i=0; i < currentMappings.size(); i++) {
                if (this.currXPathFieldMapping.getCaptureField().equalsIgnoreCase(currentMappings.get(i).getCaptureField())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                currentMappings.remove(index);
            }

            // clear out the current selection as we have changed the model
            RowKeySet keySet = getMetadataFieldMappingTable().getSelectedRowKeys();
            if (keySet != null) {
                keySet.clear();
            }
            AdfFacesContext.getCurrentInstance().addPartialTarget(getMetadataFieldMappingTable());
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_EDIT_XPATH_MAPPING));
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(BUTTON_ID_DELETE_XPATH_MAPPING));
        }
        this.currXPathFieldMapping = null;
        this.originalXPathFieldMapping = null;
    }

    /**
     * Copies the dialog's chosen format to the job only on OK and refreshes the
     * default-date-format field. The choice is cleared in every case so the next opening starts
     * empty.
     */
    public void onSelectDefaultDateFormatClosed(DialogEvent dialogEvent) {
        if (dialogEvent.getOutcome() == DialogEvent.Outcome.ok) {
            this.currJob.setDefaultDateFormat(this.selectedDisplayFormat);
            AdfFacesContext.getCurrentInstance().addPartialTarget(AdminUtil.findComponent(INPUT_TEXT_ID_DEFAULT_DATE_FORMAT));
        }
        this.selectedDisplayFormat = null;
    }

    // ============================================================================
    // Public Handlers for TaskFlow/Train
    // ============================================================================
    public void onShowHelp(ActionEvent actionEvent) {
        // Opens help for the current train stop. The stop's outcome is passed to
        // _getTrainStopHelpID, which returns one topic for every stop.
        TaskFlowTrainStopModel currentStop =
            ControllerContext.getInstance().getCurrentViewPort().getTaskFlowContext().getTaskFlowTrainModel().getCurrentStop();
        String helpId = _getTrainStopHelpID(currentStop.getOutcome());
        adminHelp.showHelp(helpId);
    }

    /**
     * The train model's getPrevious is called through an EL method expression, and its outcome is
     * returned as the navigation outcome. The context help ID is set for the stop being entered.
     * The outcome is expected to be non-null, since toString is called on it.
     */
    public String onNavigatePrevStop() {
        Object outcome = 
            AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getPrevious}");
        String helpId = _getTrainStopHelpID(outcome.toString());
        preferenceManager.setContextHelpID(helpId);
        return outcome.toString();
    }

    public String onNavigateNextStop() {
        Object outcome = 
            AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getNext}");
        String helpId = _getTrainStopHelpID(outcome.toString());
        preferenceManager.setContextHelpID(helpId);
        return outcome.toString();
    }

    /**
     * A click on a train node updates the context help ID from the stop that is current when the
     * listener runs.
     */
    public void onTrainNodeSelect(ActionEvent actionEvent) {
        TaskFlowTrainStopModel currentStop =
            ControllerContext.getInstance().getCurrentViewPort().getTaskFlowContext().getTaskFlowTrainModel().getCurrentStop();
        String helpId = _getTrainStopHelpID(currentStop.getOutcome());
        preferenceManager.setContextHelpID(helpId);
    }

    /**
     * Returning null keeps the user on the page with the validation messages shown. On success the
     * job gets the workspace ID and a trimmed name, then the create binding runs for a job without
     * an ID and the update binding otherwise.
     */
    public String jobSubmitted() throws CaptureException {
        if (!validateJob()) {
            return null;
        }
        // The job is tied to the current workspace here, just before it is saved.
        currJob.setWorkspaceID(currWorkspace.getWorkspaceID());
        this.currJob.setJobName(this.currJob.getJobName().trim());
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        final OperationBinding operationBinding =
            (currJob.getJobID() == null) ? bindingContainer.getOperationBinding("createXslTransformationJob") : 
                                           bindingContainer.getOperationBinding("updateXslTransformationJob");
        operationBinding.execute();
        // "submit" is returned as the navigation outcome after the operation binding has run.
        return "submit";
    }

    // ============================================================================
    // Private Methods
    // ============================================================================
    private String getUpdatedParsingFormat(Integer dataType, String currentFormat) {
        // Called from the mapping table model when a mapped field's data type changes. The format
        // is trimmed and checked against the option list for the new type: date, numeric or float.
        // The trimmed text comes back when it fits the new type, a format that fits no option
        // becomes null, and null stays null.
        if (currentFormat != null) {
            currentFormat = currentFormat.trim();
            if (currentFormat.length() > 0) {
                if(IndexDefinitionEntity.FT_DATE.equals(dataType) && _containsValue(getDateParsingFormats(), currentFormat)) {
                    return currentFormat;
                } else if (IndexDefinitionEntity.FT_NUMERIC.equals(dataType) && _containsValue(getNumberParsingFormats(), currentFormat)) {
                    return currentFormat;
                } else if (IndexDefinitionEntity.FT_FLOAT.equals(dataType) && _containsValue(getFloatParsingFormats(), currentFormat)) {
                    return currentFormat;
                }
                return null;
            }
        }
        return currentFormat;
    }

    /**
     * Looks up the remote session bean through JNDI on the first preview and keeps it in the
     * transient field. A NamingException reaches the caller, where onPreviewTransformClicked shows
     * it as a preview error.
     */
    private oracle.odc.xsltransformation.XslTransformationJobManager getXslTransformationJobManager() throws NamingException {
        if (this.xsltJobManager == null) {
            InitialContext ctx = new InitialContext();
            this.xsltJobManager = (XslTransformationJobManagerSessionRemote)ctx.lookup("XslTransformationJobManagerSessionBean#oracle.odc.xsltransformation.XslTransformationJobManagerSessionRemote");
        }
        return this.xsltJobManager;
    }
    
    /**
     * Validate the job name against all job names for this workspace.
     * The check is skipped when editing an existing job whose name
     * has not changed.
     *
     * @return - True if this job name is valid, else false.
     */
    private boolean validateJobName() {
        // if we are editing a job and we have not changed the name
        // then no need to validate further
        if ((this.originalJobName != null) && this.originalJobName.equalsIgnoreCase(this.currJob.getJobName())) {
            return true;
        }
        // The name is trimmed before the case-insensitive comparison. An existing "Daily"
        // therefore rejects a new " daily ", and an unchanged name was already accepted above by
        // a case-insensitive match.
        int total = this.allJobNames.size();
        for (int i = 0; i < total; i++) {
            String sName = this.allJobNames.get(i);
            if (this.currJob.getJobName().trim().equalsIgnoreCase(sName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every check runs and adds its own page-level messages before the combined result is
     * returned, so the user sees all problems at once. Transformation checks run only with
     * transformation on, and mapping checks only with mapping on.
     */
    private boolean validateJob() {
        boolean localValid = true, destValid = true, xsltValid = true, xmlValid = true, procValid = true, xpathValid = true, paramsValid = true;
        if (!validateJobName()) {
            FacesMessage message =
                new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_DUP_XSL_TRANSFORMATION_JOBNAME_TITLE"),
                adminUtil.getMsgBundle().getString("MSG_DUP_XSL_TRANSFORMATION_JOBNAME"));
            FacesContext.getCurrentInstance().addMessage(null, message);
            localValid = false;
        }
        // A processor that defines a job class must also have one of its jobs selected. A
        // processor whose job class is null needs no job.
        if ((currJob!=null) && (this.currJob.getProcessorID()!=null && !this.currJob.getProcessorID().isEmpty()) && 
            (this.currJob.getProcessorJobID() == null) && (this.successJobClass != null)) {
            FacesMessage message = new FacesMessage (FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("TITLE_INCOMPLETESETTING"),
            adminUtil.getMsgBundle().getString("MSG_MISSING_PROCESSORJOB"));
            FacesContext.getCurrentInstance().addMessage(null, message);
            localValid = false;
        }
        if ((currJob!=null) && (this.currJob.getErrProcessorID()!=null && !this.currJob.getErrProcessorID().isEmpty()) && 
            (this.currJob.getErrProcessorJobID() == null) && (this.errJobClass != null)) {
            FacesMessage message = new FacesMessage (FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("TITLE_INCOMPLETESETTING"),
            adminUtil.getMsgBundle().getString("MSG_MISSING_ERRPROCESSORJOB"));
            FacesContext.getCurrentInstance().addMessage(null, message);
            localValid = false;
        }
        // The five transformation checks are each called separately, with no short-circuit, so a
        // destination error does not hide a stylesheet error.
        if (this.currJob.isPerformTransform()) {
            destValid = validateTransformationDestinations();
            procValid = validateXsltProcessor();
            xsltValid = validateXmlStylesheet();
            paramsValid = validateXsltParameters();
            xmlValid = validateXmlTestContent();
        }
        if (this.currJob.isPerformMapping()) {
            xpathValid = validateXPathMappings();
        }
        // The job is valid only if every flag is true. Any single false blocks jobSubmitted.
        return (localValid && destValid && procValid && xsltValid && paramsValid && xmlValid && xpathValid);
    }
    
    /**
     * For each enabled item kind, a destination must be chosen, and the destination's dependent
     * field must be set: an attachment type for PreserveOriginal and Attachment, a field ID for
     * CaptureField. ReplaceOriginal needs nothing more. Documents and attachments are checked
     * independently, so both can report.
     */
    private boolean validateTransformationDestinations() {
        boolean documentsValid = true;
        boolean attachmentsValid = true;
        XslTransformationDestination destination = null;    
        if (this.currJob.isProcessDocuments()) {
            destination = this.currJob.getDocumentDestination();
            if (destination == null) {
                FacesContext.getCurrentInstance().addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_TITLE"), 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_DOCUMENT_DESTINATION")));
                documentsValid = false;
            } else if (XslTransformationDestination.PreserveOriginal.equals(destination) &&
                       (this.currJob.getPreserveOriginalDocumentAttachmentType() == null)) {
                FacesContext.getCurrentInstance().addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_TITLE"), 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_DOCUMENT_PRESERVE_ORIGINAL")));
                documentsValid = false;
            } else if (XslTransformationDestination.Attachment.equals(destination) &&
                       (this.currJob.getNewDocumentAttachmentType() == null)) {
                FacesContext.getCurrentInstance().addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_TITLE"), 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_DOCUMENT_NEW_ATTACHMENT")));
                documentsValid = false;
            } else if (XslTransformationDestination.CaptureField.equals(destination) &&
                       (this.currJob.getDocumentCaptureFieldDestinationId() == null)) {
                FacesContext.getCurrentInstance().addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_TITLE"), 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_DOCUMENT_CAPTURE_FIELD")));
                documentsValid = false;
            }
        }
        if (this.currJob.isProcessAttachments()) {
            destination = this.currJob.getAttachmentDestination();
            if (destination == null) {
                FacesContext.getCurrentInstance().addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_TITLE"), 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_ATTACHMENT_DESTINATION")));
                attachmentsValid = false;
            } else if (XslTransformationDestination.PreserveOriginal.equals(destination) &&
                       (this.currJob.getPreserveOriginalAttachmentAttachmentType() == null)) {            
                FacesContext.getCurrentInstance().addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_TITLE"), 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_ATTACHMENT_PRESERVE_ORIGINAL")));
                attachmentsValid = false;
            } else if (XslTransformationDestination.Attachment.equals(destination) &&
                       (this.currJob.getNewAttachmentAttachmentType() == null)) {
                FacesContext.getCurrentInstance().addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_TITLE"), 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_ATTACHMENT_NEW_ATTACHMENT")));
                attachmentsValid = false;
            } else if (XslTransformationDestination.CaptureField.equals(destination) &&
                       (this.currJob.getAttachmentCaptureFieldDestinationId() == null)) {
                FacesContext.getCurrentInstance().addMessage(null, 
                                    new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_TITLE"), 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_OUTPUT_ATTACHMENT_CAPTURE_FIELD")));
                attachmentsValid = false;
            }
        }
        return documentsValid && attachmentsValid;
    }

    /**
     * An empty or blank stylesheet passes this check. A non-blank one needs a non-blank output
     * extension, must parse and must have a stylesheet root. The pretty-printed text is thrown
     * away; it is produced only so a printing failure is reported.
     */
    private boolean validateXmlStylesheet() {
        boolean valid = true;
        String xmlStylesheetStr = this.currJob.getXmlStylesheet();
        if (xmlStylesheetStr != null) {
            xmlStylesheetStr = xmlStylesheetStr.trim();
            if (xmlStylesheetStr.length() > 0) {
                // The extension check adds its own message and does not stop the parse check, so
                // both errors can appear together.
                if ((this.currJob.getOutputFileExtension() == null) ||
                    (this.currJob.getOutputFileExtension().trim().length() == 0)) {
                    FacesContext.getCurrentInstance().addMessage(null, 
                                                     new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"),
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_OUTPUT_EXTENSION_REQURED")));
                    valid = false;
                }
                try {
                    Document xslt = _parseXml(xmlStylesheetStr);
                    if ((xslt != null) && xslt.getDocumentElement().getTagName().endsWith(":stylesheet") || 
                        xslt.getDocumentElement().getTagName().endsWith("stylesheet")) {
                        _convert(xslt);
                    } else {
                        FacesContext.getCurrentInstance().addMessage(null, 
                                                     new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"),
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_NOT_XSLT")));
                        valid = false;
                    }
                } catch (TransformerException ex) {
                    FacesContext.getCurrentInstance().addMessage(null, 
                                                     new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"),
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_UNABLE_TO_INTERPRET_XSLT")));
                    valid = false;
                } catch (IOException | ParserConfigurationException | SAXException ex) {
                    FacesContext.getCurrentInstance().addMessage(null, 
                                                     new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"),
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_UNABLE_TO_PARSE_XSLT")));
                    valid = false;
                }
            }
        }
        return valid;
    }    

    
    /**
     * Blank test content passes. Non-blank content must parse and pretty-print, and each failure
     * adds its own message. The job's stored text is left as is.
     */
    private boolean validateXmlTestContent() {
        boolean valid = true;
        String xmlTestContentStr = this.currJob.getXmlTestContent();
        if (xmlTestContentStr != null) {
            xmlTestContentStr = xmlTestContentStr.trim();
            if (xmlTestContentStr.length() > 0) {
                try {
                    Document xml = _parseXml(xmlTestContentStr);
                    _convert(xml);
                } catch (TransformerException ex) {
                    FacesContext.getCurrentInstance().addMessage(null, 
                                                     new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"),
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_UNABLE_TO_INTERPRET_XML")));
                    valid = false;
                } catch (IOException | ParserConfigurationException | SAXException ex) {
                    FacesContext.getCurrentInstance().addMessage(null, 
                                                     new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XML_TITLE"),
                                                     adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_UNABLE_TO_PARSE_XML")));
                    valid = false;
                }
            }
        }
        return valid;
    }       
    
    /**
     * Checks in order: the XSLT version, then the processor name, then that the processor fits the
     * version, then the processor version. Each failure formats the names it involves into its
     * message. A blank version, processor or processor version ends the checks with the job valid,
     * because the later choices are optional.
     */
    private boolean validateXsltProcessor() {
        boolean valid = true;
        FacesContext context = FacesContext.getCurrentInstance();
        String xsltVerStr = this.currJob.getXsltVersion();
        String procName = this.currJob.getXsltProcessorName();
        String procVerStr = this.currJob.getXsltProcessorVersion();
        // Values are trimmed before testing and before they go into the messages. A version of "
        // " counts as unset, not as invalid.
        if ((xsltVerStr != null) && (xsltVerStr = xsltVerStr.trim()).length() > 0) {            
            if (XslTransformationProcessor.validXsltVersion(xsltVerStr)) {
                if ((procName != null) && (procName = procName.trim()).length() > 0) {
                    if (XslTransformationProcessor.validXsltProcessorName(procName)) {
                        if (XslTransformationProcessor.validProcessorInformation(xsltVerStr, procName)) {
                            if ((procVerStr != null) && (procVerStr = procVerStr.trim()).length() > 0) {
                                if (!XslTransformationProcessor.validProcessorInformation(xsltVerStr, procName, 
                                                                                          procVerStr)) {
                                    context.addMessage(null,
                                                       new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                                        adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XPATH_MAPPING_TITLE"),
                                                                        MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PROCESSOR_COMBO_MISMATCH"),
                                                                                             procName, procVerStr, xsltVerStr)));
                                    valid = false;                                
                                }
                            }
                        } else {
                            context.addMessage(null, 
                                               new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                                adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XPATH_MAPPING_TITLE"), 
                                                                MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PROCESSOR_XSLT_VERSION_PROCESSOR_MISMATCH"),
                                                                procName, xsltVerStr)));
                            valid = false;                        
                        }
                    } else {
                        context.addMessage(null, 
                                           new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                            adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XPATH_MAPPING_TITLE"), 
                                                            MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PROCESSOR_NOT_VALID_PROCESSOR"),
                                                            procName)));
                        valid = false;                
                    }
                }
            } else {
                context.addMessage(null, 
                                   new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                    adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XPATH_MAPPING_TITLE"), 
                                                    MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PROCESSOR_NOT_VALID_XSLT_VERSION"),
                                                    xsltVerStr)));
                valid = false;
            }
        }
        return valid;
    }
    
    /**
     * Three checks. Every field of a compound parameter must resolve to a common metadata
     * attribute or to a current index definition. The stylesheet's parameters must all be defined
     * (findMissingParameters). The parameters must all be assigned (findUnassignedParameters).
     * Every failure adds a message, and all checks run.
     */
    private boolean validateXsltParameters() {
        boolean valid = true;
        XslTransformationCommonMetadata commonMetadata = new XslTransformationCommonMetadata();
        List<XslTransformationParameter> parameters = this.currJob.getXsltParameters();        
        if (parameters != null && parameters.size() > 0) {
            Map<String, IndexDefinitionEntity> idxDefsMap = getIndexDefinitionsMap();
            for (XslTransformationParameter parameter : parameters) {
                // only check compound parameters to ensure that all the place holders have previous definition
                if ((parameter != null) && parameter.getParameterValue() instanceof CompoundXslTransformationParameterValue) {
                    List<NameIdPair> fields = ((CompoundXslTransformationParameterValue)parameter.getParameterValue()).getFields();
                    if ((fields != null) && (fields.size() > 0)) {
                        for (NameIdPair field : fields) {
                            // A field passes if its ID names a common metadata attribute or an
                            // index field that still exists. A compound value that refers to a
                            // deleted index field fails here.
                            if ((field != null) && !commonMetadata.attributeExists(field.getId()) && !idxDefsMap.containsKey(field.getId())) {
                                valid = false;
                                // The field name is shown without its brackets. A field listed as
                                // "[Amount]" appears as "Amount" in the message, together with the
                                // parameter's name.
                                String message = MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PARAMETER_INDEX_MISSING"),
                                                                      field.getName().replace("[", "").replace("]", ""), parameter.getParameterName());
                                FacesContext.getCurrentInstance().addMessage(null, 
                                                     new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                                      adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PARAMETER_TITLE"), message));
                           }
                       }
                    }                        
                }
            }
        }
        
        // The stylesheet text and the job's parameter list are passed to the static helper, and
        // each name in the returned set gets its own message.
        Set<String> missingParameters = XslTransformationJob.findMissingParameters(this.currJob.getXmlStylesheet(), parameters);
        if ((missingParameters != null) && (missingParameters.size() > 0)) {
            valid = false;
            for (String paramName : missingParameters) {
                String message = MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PARAMETER_MISSING"), paramName);
                FacesContext.getCurrentInstance().addMessage(null, 
                                     new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                      adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PARAMETER_TITLE"), message));
            }
        }

        Set<String> unassignedParameters = XslTransformationJob.findUnassignedParameters(this.currJob.getXmlStylesheet(), parameters);
        if ((unassignedParameters != null) && (unassignedParameters.size() > 0)) {
            valid = false;
            for (String paramName : unassignedParameters) {
                String message = MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PARAMETER_UNASSIGNED"), paramName);
                FacesContext.getCurrentInstance().addMessage(null, 
                                     new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                      adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_PARAMETER_TITLE"), message));
            }
        }
        
        return valid;
    }

    /**
     * Every stored mapping must have a valid XPath expression, as judged by
     * isValidXPathExpression. Each failure names its capture field, and all mappings are checked.
     */
    private boolean validateXPathMappings() {
        boolean valid = true;
        List<XPathFieldMapping> currentMappings = this.currJob.getXPathFieldMappings();
        if ((currentMappings != null) && (currentMappings.size() > 0)) {
            for (XPathFieldMapping mapping : currentMappings) {
                if (!mapping.isValidXPathExpression()) {
                    FacesContext.getCurrentInstance().addMessage(null, 
                                                      new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                                                                       adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XPATH_MAPPING_TITLE"), 
                                                                       MessageFormat.format(adminUtil.getXslTransformationJobBundle().getString("ERR_MSG_XPATH_MAPPING_INVALID_XPATH"),
                                                                                            mapping.getCaptureField())));
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Fetches every document type through loadDocumentTypesIter. Each item's value is the entity
     * itself and its label is the type name.
     */
    private void initDocumentTypes() {
        this.availableDocumentTypes = new ArrayList<SelectItem>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", 
                                                                                                            DCBindingContainer.class);            
        DCIteratorBinding listIter = bindingContainer.findIteratorBinding("loadDocumentTypesIter");
        // A range size of -1 makes the iterator return all rows at once instead of one page, so
        // the loop covers the full set.
        listIter.setRangeSize(-1);
        listIter.executeQuery();
        if (listIter.getAllRowsInRange() != null) {
            int size = listIter.getAllRowsInRange().length;
            DCDataRow datRow = null;
            DocumentTypeEntity dte = null;
            for (int i = 0; i < size; i++) {
                datRow = (DCDataRow)listIter.getRowAtRangeIndex(i);
                dte = (DocumentTypeEntity)datRow.getDataProvider();
                this.availableDocumentTypes.add(new SelectItem(dte, dte.getDocTypeName()));
            }
        }
    }

    /**
     * Same pattern as initDocumentTypes for attachment types: all rows through
     * loadDocumentAttachmentTypesIter, with the entity as value and its name as label.
     */
    private void initAttachmentTypes() {
        this.availableAttachmentTypes = new ArrayList<SelectItem>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", 
                                                                                                            DCBindingContainer.class);            
        DCIteratorBinding statusIter = bindingContainer.findIteratorBinding("loadDocumentAttachmentTypesIter");
        statusIter.setRangeSize(-1);
        statusIter.executeQuery();
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null) {
            DCDataRow row = null;
            DocumentAttachmentTypeEntity dat = null;
            int size = datRows.length;
            for (int i = 0; i < size; i++) {
                row = (DCDataRow)datRows[i];
                dat = (DocumentAttachmentTypeEntity)row.getDataProvider();
                this.availableAttachmentTypes.add(new SelectItem(dat, dat.getName()));
            }
        }        
    }
    
    /**
     * Document destinations offered in the select: ReplaceOriginal, Attachment and CaptureField,
     * each labeled from the job bundle.
     */
    private void initDocumentTransformDestinations() {
        this.availableDocumentTransformDestinations = new ArrayList<SelectItem>();
        this.availableDocumentTransformDestinations.add(new SelectItem(XslTransformationDestination.ReplaceOriginal,
                                                                       adminUtil.getXslTransformationJobBundle().getString("OUTPUT_ITEM_DOCUMENT")));
        this.availableDocumentTransformDestinations.add(new SelectItem(XslTransformationDestination.Attachment,
                                                                       adminUtil.getXslTransformationJobBundle().getString("OUTPUT_ITEM_ATTACHMENT")));
        this.availableDocumentTransformDestinations.add(new SelectItem(XslTransformationDestination.CaptureField,
                                                                       adminUtil.getXslTransformationJobBundle().getString("OUTPUT_ITEM_CAPTURE_FIELD")));
    }

    private void initDocumentNewDocumentProfileDestinations() {
        this.availableDocumentNewDocumentProfileDestinations = new ArrayList<SelectItem>();
        this.availableDocumentNewDocumentProfileDestinations.addAll(getAvailableDocumentTypes());
    }

    private void initDocumentPreserveAttachmentDestinations() {
        this.availableDocumentPreserveAttachmentDestinations = new ArrayList<SelectItem>();
        this.availableDocumentPreserveAttachmentDestinations.addAll(getAvailableAttachmentTypes());
    }

    private void initDocumentNewAttachmentDestinations() {
        this.availableDocumentNewAttachmentDestinations = new ArrayList<SelectItem>();
        this.availableDocumentNewAttachmentDestinations.addAll(getAvailableAttachmentTypes());
    }
    
    /**
     * Lists only index fields of type FT_ALPHA_NUMERIC, with the field ID as value and the field
     * name as label. Null definitions are skipped.
     */
    private void initDocumentCaptureFieldDestinations() {
        this.availableDocumentCaptureFieldDestinations = new ArrayList<SelectItem>();
        for (IndexDefinitionEntity idxDef : getIndexDefinitions()) {
            if ((idxDef!=null) && IndexDefinitionEntity.FT_ALPHA_NUMERIC.equals(idxDef.getDataType())) {
                this.availableDocumentCaptureFieldDestinations.add(new SelectItem(idxDef.getIndexFieldID(), idxDef.getFieldName()));
            }
        }  
    }

    /**
     * Attachment destinations offered in the select: ReplaceOriginal, labeled with the attachment
     * text, and CaptureField.
     */
    private void initAttachmentTransformDestinations() {
        this.availableAttachmentTransformDestinations = new ArrayList<SelectItem>();
        this.availableAttachmentTransformDestinations.add(new SelectItem(XslTransformationDestination.ReplaceOriginal,
                                                                         adminUtil.getXslTransformationJobBundle().getString("OUTPUT_ITEM_ATTACHMENT")));
        this.availableAttachmentTransformDestinations.add(new SelectItem(XslTransformationDestination.CaptureField,
                                                                         adminUtil.getXslTransformationJobBundle().getString("OUTPUT_ITEM_CAPTURE_FIELD")));
    }

    private void initAttachmentNewAttachmentTypeDestinations() {
        this.availableAttachmentNewAttachmentTypeDestinations = new ArrayList<SelectItem>();
        this.availableAttachmentNewAttachmentTypeDestinations.addAll(getAvailableAttachmentTypes());
    }

    private void initAttachmentPreserveAttachmentDestinations() {
        this.availableAttachmentPreserveAttachmentDestinations = new ArrayList<SelectItem>();
        this.availableAttachmentPreserveAttachmentDestinations.addAll(getAvailableAttachmentTypes());
    }

    /**
     * Attachment counterpart of initDocumentCaptureFieldDestinations. It lists only alphanumeric
     * index fields.
     */
    private void initAttachmentCaptureFieldDestinations() {
        this.availableAttachmentCaptureFieldDestinations = new ArrayList<SelectItem>();
        for (IndexDefinitionEntity idxDef : getIndexDefinitions()) {
            if ((idxDef!=null) && IndexDefinitionEntity.FT_ALPHA_NUMERIC.equals(idxDef.getDataType())) {
                this.availableAttachmentCaptureFieldDestinations.add(new SelectItem(idxDef.getIndexFieldID(), idxDef.getFieldName()));
            }
        }  
    }

    /**
     * Rebuilt from the cached definitions on every call and stored in the field. If two
     * definitions share an ID, the later one wins.
     */
    private Map<String, IndexDefinitionEntity> getIndexDefinitionsMap() {
        this.indexDefinitionsMap = new HashMap<String, IndexDefinitionEntity>();
        for (IndexDefinitionEntity indexDef : getIndexDefinitions()) {
            String indexID = indexDef.getIndexFieldID();
            this.indexDefinitionsMap.put(indexID, indexDef);
        }
        return this.indexDefinitionsMap;
    }

    /**
     * The definitions are loaded once per bean and then reused. A field added to the workspace
     * later is not seen until a new bean is created.
     */
    private List<IndexDefinitionEntity> getIndexDefinitions() {
        if (this.indexDefinitions == null) {
            initIndexDefinitions();
        }
        return this.indexDefinitions;
    }
    
    /**
     * Fetches all rows of loadIndexDefinitionsIter (range size -1) and unwraps each DCDataRow to
     * its IndexDefinitionEntity. It also returns the list it stored.
     */
    private List<IndexDefinitionEntity> initIndexDefinitions() {
        this.indexDefinitions = new ArrayList<IndexDefinitionEntity>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", 
                                                                                                            DCBindingContainer.class);            
        DCIteratorBinding listIter = bindingContainer.findIteratorBinding("loadIndexDefinitionsIter");
        listIter.setRangeSize(-1);
        listIter.executeQuery();
        if (listIter.getAllRowsInRange() != null) {
            int size = listIter.getAllRowsInRange().length;
            for (int i = 0; i < size; i++) {
                DCDataRow datRow = (DCDataRow)listIter.getRowAtRangeIndex(i);
                IndexDefinitionEntity ide = (IndexDefinitionEntity)datRow.getDataProvider();
                this.indexDefinitions.add(ide);
            }
        }
        return this.indexDefinitions;
    }
    
    /**
     * The list is sized to the number of supported versions, and each version string is used as
     * both value and label.
     */
    private void initXsltVersions() {
        List<Version> supportedVersions = XslTransformationProcessor.getSupportedXsltVersions();
        this.availableXsltVersions = new ArrayList<SelectItem>(supportedVersions.size());
        for (Version ver : supportedVersions) {
            this.availableXsltVersions.add(new SelectItem(ver.toString(), ver.toString()));
        }
    }
    
    /**
     * Offers index fields first, then common metadata, as choices for compound parameter values.
     * Each item's value is a NameIdPair carrying the display name and the ID, which
     * validateXsltParameters later resolves.
     */
    private void initCompoundValueFields() {
        this.availableCompoundValueFields = new ArrayList<SelectItem>();

        List<IndexDefinitionEntity> idxDefs = getIndexDefinitions();
        for (IndexDefinitionEntity idxDef : idxDefs) {
            // Index field names are wrapped in brackets, so a field "Amount" is offered as
            // "[Amount]" in both the pair and the label. validateXsltParameters strips the
            // brackets again for its messages.
            this.availableCompoundValueFields.add(new SelectItem(new NameIdPair("[" + idxDef.getFieldName() + "]",
                                                                                idxDef.getIndexFieldID()), "[" + idxDef.getFieldName() + "]"));
        }

        XslTransformationCommonMetadata commonMetadata = new XslTransformationCommonMetadata();
        // Common metadata names come in the session locale from getLocale and are added without
        // brackets.
        List<NameIdPair> metadataList = commonMetadata.getMappableCommonMetadata(CommonMetadata.TYPE_ALL, getLocale());
        for (NameIdPair nameId : metadataList) {
            this.availableCompoundValueFields.add(new SelectItem(new NameIdPair(nameId.getName(), nameId.getId()), nameId.getName()));
        }
    }
    
    /**
     * Asks the isFeatureSupported operation binding and unboxes its Boolean result. loadProcessors
     * calls it for each recognition processor row.
     */
    private boolean isFeatureSupported() {
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", 
                                                                                                             DCBindingContainer.class);
        OperationBinding operationBinding = bindingContainer.getOperationBinding("isFeatureSupported");
        operationBinding.execute();
        return (Boolean)operationBinding.getResult();
    }

    /**
     * Builds the processor select list and processorsMap from loadBatchProcessorsIter. For the
     * job's saved success and error processors it also sets the current IDs and job classes. That
     * is why getProcessorList must run before the job lists are requested.
     */
    private void loadProcessors() {
        this.processorList = new ArrayList<SelectItem>();
        this.processorsMap = new HashMap<String, String>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", 
                                                                                                             DCBindingContainer.class);            
        DCIteratorBinding statusIter = bindingContainer.findIteratorBinding("loadBatchProcessorsIter");
        statusIter.executeQuery();
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            DCDataRow row = null;
            DCBatchProcessor batchProcessor = null;
            String processorID = null;
            String errProcessorID = null;
            for (int i = 0; i < size; i++) {
                row = (DCDataRow)datRows[i];
                batchProcessor = (DCBatchProcessor)row.getDataProvider();
                boolean addToList = true;
                // The processor is matched by exact runtime class name against
                // RecognitionProcessor. When the feature is not supported, that processor is left
                // out of the list, out of the map and out of the job-class setup.
                if (batchProcessor.getClass().getName().equals(RecognitionProcessor.class.getName())) {
                    // only list the recognition processor when the feature is supported
                    if (!isFeatureSupported()) {
                       addToList = false;
                    }
                }                 
                if (addToList) {
                    this.processorList.add(new SelectItem(batchProcessor.getClass().getName(), batchProcessor.getProcessorName()));
                    // A processor without a job class is mapped to null, which the change handlers
                    // copy into successJobClass or errJobClass so no job list is loaded.
                    if (batchProcessor.getProcessorJobClass() == null) {
                        this.processorsMap.put(batchProcessor.getClass().getName(), null);
                    } else {
                        this.processorsMap.put(batchProcessor.getClass().getName(), batchProcessor.getProcessorJobClass().getCanonicalName());
                    }
                    // Matching happens only for processors that were added. A saved processor left
                    // out above leaves currProcessorID and successJobClass at their earlier
                    // values.
                    processorID = this.currJob.getProcessorID();
                    if (processorID != null) {
                        if (processorID.equals(batchProcessor.getClass().getName())) {
                            this.currProcessorID = batchProcessor.getClass().getName(); 
                            if (batchProcessor.getProcessorJobClass() != null) { 
                                this.successJobClass = batchProcessor.getProcessorJobClass().getCanonicalName();
                            } else {
                                this.successJobClass = null; 
                            }                        
                        }
                    }                    
                    errProcessorID = this.currJob.getErrProcessorID();
                    if (errProcessorID != null) {
                        if (errProcessorID.equals(batchProcessor.getClass().getName())) {
                            this.currErrProcessorID = batchProcessor.getClass().getName();
                            if (batchProcessor.getProcessorJobClass() != null) {
                                this.errJobClass = batchProcessor.getProcessorJobClass().getCanonicalName();
                            } else {
                                this.errJobClass = null;
                            }
                        }
                    }
                }
            }
        }        
    }

    /**
     * Returns the jobs of the given job class, leaving out the job being edited, or null when the
     * class is null or the iterator returns no rows. The callers keep a null result uncached.
     */
    private List<SelectItem> loadProcessorJobs(String jobClass) {
        List<SelectItem> jobList = null;
        if (jobClass == null) {
            return jobList;
        }
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", 
                                                                                                             DCBindingContainer.class);            
        DCIteratorBinding jobIter = bindingContainer.findIteratorBinding("loadBatchProcessorJobsIter");
        // selectedJobClass is set before executeQuery and is exposed by a public getter.
        this.selectedJobClass = jobClass;
        jobIter.setRangeSize(-1);
        jobIter.executeQuery();
        Row[] datRows = jobIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length;
            // The list is created only when there are rows, so an empty result stays null, not an
            // empty list.
            if (size > 0) {
                jobList = new ArrayList<SelectItem>();
            }
            DCDataRow row = null;
            BatchProcessorJob bpJob = null;
            for (int i = 0; i < size; i++) {
                row = (DCDataRow)datRows[i];
                bpJob = (BatchProcessorJob)row.getDataProvider();
                //exclude same job itself.
                if(!bpJob.getJobID().equals(getCurrJob().getJobID())){
                    // The job's ID is the value and its name is the label. For a new job the
                    // current ID is null, so no row is excluded.
                    jobList.add(new SelectItem(bpJob.getJobID(), bpJob.getJobName()));
                }
            }
        }
        return jobList;
    }
    
    /**
     * The list starts with the shared "none" item from adminUtil, followed by all rows of
     * loadBatchStatusesIter as status ID and status value.
     */
    private void loadBatchStatuses() {
        this.batchStatusList = new ArrayList<SelectItem>();
        this.batchStatusList.add(adminUtil.getNoneItem());
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", 
                                                                                                             DCBindingContainer.class);
        DCIteratorBinding statusIter = bindingContainer.findIteratorBinding("loadBatchStatusesIter");
        statusIter.setRangeSize(-1);
        statusIter.executeQuery();
        Row[] datRows = statusIter.getAllRowsInRange();
        if (datRows != null) {
            int size = datRows.length; 
            DCDataRow row = null;
            BatchStatusEntity bsEntity = null;
            for (int i = 0; i < size; i++) {
                row = (DCDataRow)datRows[i];
                bsEntity = (BatchStatusEntity)row.getDataProvider();
                this.batchStatusList.add(new SelectItem(bsEntity.getStatusID(), bsEntity.getValue()));
            }
        }
    }

    /**
     * True only when some item's value equals the given value. A null or empty list and a null
     * value always give false.
     */
    private static boolean _containsValue(List<SelectItem> selectItems, Object value) {
        if ((selectItems != null) && (selectItems.size() > 0)) {
            if (value != null) {
                for (SelectItem selectItem : selectItems) {
                    if ((selectItem.getValue() != null) && selectItem.getValue().equals(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Decides only on the upload's reported content type, compared without regard to case. A file
     * named .xml but sent with another type is rejected, and a null upload is rejected.
     */
    private static boolean _isValidXml(UploadedFile uploadedFile) {
        if (uploadedFile != null) {
            String contentType = uploadedFile.getContentType();
            if ("application/xml".equalsIgnoreCase(contentType) ||
                "text/xml".equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the upload through XslTransformationJob.parseXml, buffering the stream and closing it
     * by try-with-resources even when parsing throws. A null upload returns null.
     */
    private static Document _parseXml(UploadedFile uploadedFile)
        throws IOException, ParserConfigurationException, SAXException {
        if (uploadedFile != null) {
            try (InputStream input = new BufferedInputStream(uploadedFile.getInputStream())) {
                return XslTransformationJob.parseXml(input);
            }
        }
        return null;
    }

    /**
     * String counterpart of the upload parser, used by the validators to re-parse text that is
     * already stored in the job.
     */
    private static Document _parseXml(String xmlStr)
        throws IOException, ParserConfigurationException, SAXException {
        return XslTransformationJob.parseXml(xmlStr);
    }

    /**
     * Pretty-prints the document to a string through XslTransformationJob.printPrint. Both upload
     * handlers store its output, and the validators call it to surface TransformerException.
     */
    private static String _convert(Document document) throws TransformerException {
        return XslTransformationJob.printPrint(document);
    }

    /**
     * Keys mappings by capture field ID for the table model's lookup. If two mappings share an ID,
     * the later one wins. A null or empty list gives Collections.emptyMap, which the caller only
     * reads.
     */
    private static Map<String, XPathFieldMapping> _asMap(List<XPathFieldMapping> mappings) {
        if ((mappings != null) && (mappings.size() > 0)) {
            Map<String, XPathFieldMapping> map = new HashMap<String, XPathFieldMapping>(mappings.size());
            for (XPathFieldMapping mapping : mappings) {
                map.put(mapping.getCaptureFieldId(), mapping);
            }
            return map;
        }
        return Collections.emptyMap();
    }

    private static String _getTrainStopHelpID(String outcome) {
        // the same help topic is used for every stop
        return "a_workspace_nav.htm-CACEHIFA";
    }

}
