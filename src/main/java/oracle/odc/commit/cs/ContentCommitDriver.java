/*
 * Checks a document into a content server over RIDC, building one request per document from the
 * saved driver configuration, the document's index values and its attachments. The configuration
 * is loaded as bytes by initDriverState, and validateDriverConfig also fills the index definition
 * map that title, file name, date and float handling read. beginCommit must then run before
 * documents are released, because it opens the RIDC client, loads the credential and builds the
 * table that maps field values to type, security group and account. For each document,
 * preReleaseDocument fixes the primary file path on the event. releaseDocument then reads that
 * path, fills a DataBinder, sends it and marks the attachments as committed.
 */
package oracle.odc.commit.cs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.commit.CommitDriver;
import oracle.odc.commit.CommitDriverCommonMetadata;
import oracle.odc.commit.CommitDriverInformation;
import oracle.odc.commit.CommitEventObject;
import oracle.odc.data.IndexValue;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.util.DateUtil;
import oracle.odc.util.logger.BatchProcessorLogger;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.common.http.utils.RIDCHttpConstants;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.http.IdcHttpClientConfig;

/**
 * Only config and userName, the non-transient state, survive serialization. The client, login
 * context, lookup maps and manager sessions are rebuilt by beginCommit and validateDriverConfig on
 * each use.
 */
public class ContentCommitDriver implements CommitDriver, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Every log line, error text and the driver name come from this bundle, so each key used below
	 * must exist in it or getString throws MissingResourceException.
	 */
	private static final ResourceBundle resources = ResourceBundle
			.getBundle("oracle.odc.commit.cs.ContentCommitMessages");
	/**
	 * Read once when the class loads, so the name stays in the bundle's default-locale form for
	 * the life of the class.
	 */
	private static final String DRIVER_NAME = resources.getString("DRIVER_NAME");
	private static final String DRIVER_VERSION = "1.0.0";

	//
	// RIDC service names
	//
	private static final String SERVICE_CHECKINARCHIVE = "CHECKIN_ARCHIVE";
	/**
	 * Used as the check-in service when no alternate service is configured and the document is
	 * sent without attachments.
	 */
	private static final String SERVICE_CHECKINUNIVERSAL = "CHECKIN_UNIVERSAL";
	/**
	 * Chosen in place of the universal service as soon as at least one attachment is sent as a
	 * rendition, unless an alternate service is configured.
	 */
	private static final String SERVICE_CHECKIN_NEWWITHRENDITIONS = "CHECKIN_NEW_WITH_RENDITIONS";
	private static final String IDC_SERVICE = "IdcService";
	private static final String IDC_PRIMARYFILE = "primaryFile";
	private static final String IDC_ACTION = "Action";
	private static final String IDC_INSERT_ACTION = "Insert";
	private static final String IDC_DOCTITLE = "dDocTitle";
	private static final String IDC_DOCTYPE = "dDocType";
	private static final String IDC_SECURITYGROUP = "dSecurityGroup";
	private static final String IDC_DOCAUTHOR = "dDocAuthor";
	private static final String IDC_DOCACCOUNT = "dDocAccount";
	/**
	 * Sent as "1" only when the configuration asks to bypass workflow and no alternate check-in
	 * service is set.
	 */
	private static final String IDC_FAST_CHECKIN = "DirectReleaseNewCheckinDoc";

	/**
	 * Holds the comma-separated list of rendition key prefixes, such as
	 * "addRendition0,addRendition1", that tells the server which .name, .file and .action entries
	 * to read.
	 */
	private static final String IDC_RENDITIONKEYS = "renditionKeys";
	// error numbers
	private static final int ERR_INITRIDC = 201;
	private static final int ERR_DOC_TITLE_EMPTY = 202;
	private static final int ERR_INVALIDFILENAME = 203;
	private static final int ERR_EMPTYFILENAME = 204;
	private static final int ERR_INVALID_DYNMAPINDEXFIELD = 205;
	private static final int ERR_CHECKIN_FILENAME = 207;
	private static final int ERR_CHECKINREQUEST = 208;
	private static final int ERR_CHECKINRESPONSE = 209;
	private static final int ERR_LOADINGINDEXDEFS = 210;
	private static final int ERR_LOADPICKLISTITEMS = 212;
	private static final int ERR_LOADINGATTACHMENTS = 213;

	/**
	 * Filled once in the constructor and only returned afterwards; it tells the framework this
	 * driver does not support document formats.
	 */
	private transient CommitDriverInformation driverInfo = new CommitDriverInformation();

	private String userName; // user name to connect to the Content Server
	/**
	 * Set only by initDriverState, which validateDriverConfig also calls; almost every other
	 * method dereferences it, so it must be loaded first.
	 */
	private ContentCommitConfiguration config;

	/**
	 * Set at the start of each releaseDocument from the commit profile, falling back to the JVM
	 * default; formatFloatValue depends on it being set before addCheckInFields runs.
	 */
	private Locale destLocale;

	/**
	 * Created in initRIDC; releaseDocument uses it both to create the binder and to send it.
	 */
	private transient IdcClient idcClient;
	/**
	 * Carries the credential's user name and password, and is passed with every request so the
	 * check-in runs as that user.
	 */
	private transient IdcContext userPasswordContext;

	/**
	 * Keyed by the raw field value, or by the picklist item value when a dynamic mapping picklist
	 * is configured; looked up with a document's index value when dynamic mapping option 1 is
	 * active.
	 */
	private transient HashMap<String, ContentAttributeMappingInfo> mapFieldValueToAttributes;
	/**
	 * Keyed by index field ID and filled only by initIndexFieldMap, which only
	 * validateDriverConfig calls; substituteMetadata, isDateField and isFloatField read it without
	 * a null check.
	 */
	private transient HashMap<String, IndexDefinitionEntity> mapIndexDefinitions;

	private transient PickListManagerSession pms;
	private transient BatchManagerSession bms;
	/**
	 * Counts how many times each attachment name has been used within one document; it is
	 * recreated for each document with attachments and set to null after a successful response.
	 */
	private HashMap<String, Integer> attachmentNameUsageMap;

	@Override
	public CommitDriverInformation getDriverInformation() {
		if (this.driverInfo == null) {
			this.driverInfo = new CommitDriverInformation();
			this.driverInfo.setDocFormatSupport(false);
			this.driverInfo.setDriverName(DRIVER_NAME);
			this.driverInfo.setDriverVersion(DRIVER_VERSION);
		}
		return this.driverInfo;
	}

	/**
	 * Only sets the descriptive driver information; no connection or configuration is touched
	 * until beginCommit and initDriverState.
	 */
	public ContentCommitDriver() {
		this.driverInfo.setDocFormatSupport(false);
		this.driverInfo.setDriverName(DRIVER_NAME);
		this.driverInfo.setDriverVersion(DRIVER_VERSION);
	}

	/**
	 * Sets up the per-commit state in a fixed order: RIDC client and credential first, then the
	 * manager sessions, then the mapping table, which needs the picklist manager. Each failure is
	 * wrapped in a CommitException carrying this driver's error number.
	 */
	@Override
	public void beginCommit(CommitEventObject event) throws CommitException {
		// Init RIDC
		try {
			// Needs config already loaded, because initRIDC reads the server URL from it.
			initRIDC(event);
		} catch (IdcClientException e) {
			throw new CommitException(Integer.valueOf(ERR_INITRIDC), resources.getString("ERR_INITRIDC"), e);
		}

		// Must be assigned before createFieldValueToAttributeMap, which loads picklist items
		// through pms.
		pms = event.getPicklistManager();
		bms = event.getBatchManager();

		try {
			// Create HashMap between attribute set and picklist values (if
			// any)
			createFieldValueToAttributeMap();
		} catch (PickListDriverException e) {
			throw new CommitException(Integer.valueOf(ERR_LOADPICKLISTITEMS), e.getErrorDescription(), e);
		} catch (CaptureException e) {
			throw new CommitException(Integer.valueOf(ERR_LOADPICKLISTITEMS), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Builds mapFieldValueToAttributes from the configured mapping list. Without a picklist each
	 * mapping is keyed by its own field value. With a picklist the field value is treated as an
	 * item ID, and the entry is keyed by that item's value instead. For example, a mapping with
	 * field value "7" and an item with ID "7" and value "Invoice" is stored under "Invoice". A
	 * mapping whose ID matches no item is left out, and when two mappings give the same key the
	 * later one replaces the earlier.
	 */
	private void createFieldValueToAttributeMap() throws CaptureException, PickListDriverException {

		List<PickListItemEntity> items = null;

		// A picklist is used only when both the source ID and the picklist ID are non-null and
		// non-empty; otherwise items stays null and the raw field values are used.
		if (config.getDynamicMappingPicklistSourceId() != null
				&& !config.getDynamicMappingPicklistSourceId().isEmpty()) {
			if (config.getDynamicMappingPicklistId() != null && !config.getDynamicMappingPicklistId().isEmpty()) {
				items = pms.loadPickListItems(config.getDynamicMappingPicklistSourceId(),
						config.getDynamicMappingPicklistId());
			}
		}
		List<ContentAttributeMappingInfo> mappingInfoList = config.getAttributeMappingList();

		// Sized to the mapping count, since at most one entry is stored per mapping.
		mapFieldValueToAttributes = new HashMap<String, ContentAttributeMappingInfo>(mappingInfoList.size());

		for (ContentAttributeMappingInfo mappingInfo : mappingInfoList) {
			// if picklist is not used, use raw field values
			if (items == null) {
				mapFieldValueToAttributes.put(mappingInfo.getFieldValue(), mappingInfo);
			} else {
				for (PickListItemEntity item : items) {
					// Stops at the first item whose ID matches, so duplicate IDs in the picklist
					// after that one are ignored.
					if (item.getId().equals(mappingInfo.getFieldValue())) {
						mapFieldValueToAttributes.put(item.getItemValue(), mappingInfo);
						break;
					}
				}
			}
		}
	}

	/**
	 * Validates the server URL, creates the RIDC client and builds the login context from the
	 * stored credential. It stores userName for the dDocAuthor field. Every failure reaches the
	 * caller as an IdcClientException, so beginCommit reports it under a single error number.
	 */
	private void initRIDC(CommitEventObject event) throws IdcClientException {
		event.getLogger().info(resources.getString("LOG_INITRIDC"));
		IdcClientManager manager = new IdcClientManager();
		String serverURL = this.config.getServerURL();
		try {
			// An invalid URL surfaces as IllegalArgumentException, which the second catch logs and
			// wraps so the caller sees one exception type.
			ContentCommitConfiguration.validateServerURL(serverURL);
			this.idcClient = manager.createClient(serverURL);

			IdcClientConfig idcConfig = this.idcClient.getConfig();

			// Only HTTP-based clients have an HTTP library to choose; the library is set by enum
			// name through valueOf.
			if (idcConfig instanceof IdcHttpClientConfig) {

				IdcHttpClientConfig config = (IdcHttpClientConfig) idcConfig;
				String httpLibrary = "oracle";
				config.setHttpLibrary(RIDCHttpConstants.HttpLibrary.valueOf(httpLibrary));
			}

		} catch (IdcClientException e) {
			event.getLogger().log(Level.SEVERE, resources.getString("LOG_ERR_CREATECLIENT"), e);

			throw e;
		} catch (IllegalArgumentException e) {
			event.getLogger().log(Level.SEVERE, resources.getString("LOG_ERR_CREATECLIENT"), e);

			// Converts the URL or argument failure into the declared exception type so
			// beginCommit's single catch handles it.
			throw new IdcClientException(e);
		}

		WorkspaceManagerSession wms = event.getWorkspaceManager();
		String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
		String profileID = event.getCommitProfile().getProfileID();

		PasswordCredential pc = null;
		try {
			// The credential is looked up by workspace ID and profile ID, with the profile ID
			// passed for both of the last two arguments. Any failure, including one from the cast,
			// is rethrown as an IdcClientException.
			pc = (PasswordCredential) wms.loadCredentialForProcessing(workspaceID, profileID, profileID);
			if (pc == null) {
				throw new IllegalStateException(resources.getString("TXT_EMPTYUSERNAME"));
			}
		} catch (Exception ex) {
			throw new IdcClientException(ex);
		}

		// save username for the metadata
		this.userName = pc.getName();
		// The password leaves the char array here because IdcContext is built from a String.
		char[] password = pc.getPassword();
		this.userPasswordContext = new IdcContext(this.userName, new String(password));
	}

	/**
	 * Nothing is held open between documents that needs releasing, so there is no end-of-commit
	 * work.
	 */
	@Override
	public void endCommit(CommitEventObject event) {
	}

	/**
	 * Returns the configuration serialized to bytes, or null when no configuration has been
	 * loaded; initDriverState is the reverse of this.
	 */
	@Override
	public byte[] getDriverState() throws CaptureException {
		byte[] configData = null;
		if (this.config != null) {

			try {
				configData = this.config.serializeToByteArray();
			} catch (IOException e) {
				throw new CaptureException(resources.getString("ERR_SAVE_DRIVER_STATE"), e);
			}
		}
		return configData;
	}

	/**
	 * Replaces config with the deserialized bytes and wraps any failure, including bad or empty
	 * input, in a CaptureException. It does not touch the other per-commit state.
	 */
	@Override
	public void initDriverState(byte[] state) throws CaptureException {
		try {
			this.config = ContentCommitConfiguration.deserializeFromByteArray(state);
		} catch (Exception e) {
			throw new CaptureException(resources.getString("ERR_LOAD_DRIVER_STATE"), e);
		}
	}

	/**
	 * Resolves the configured or original file name against the event's working directory and
	 * writes the absolute path back to the event. releaseDocument later reads that path as the
	 * primary file, so this must run first.
	 */
	public void preReleaseDocument(CommitEventObject event) throws CommitException {
		File documentFile = new File(event.getWorkingDirectory(),
				getDocumentFileName(event));
		String docFilename = documentFile.getAbsolutePath();
		event.setDocumentFileName(docFilename);
	}

	/**
	 * Returns the original document file name unless file naming is on and a template is set. In
	 * that case the template's [fieldId] tokens are substituted and an extension is appended if it
	 * is missing. Characters the OS rejects are then removed, or an error is raised when removal
	 * is not allowed. For example, template "[id]_scan" with id "42" and original name "p.TIF"
	 * becomes "42_scan.TIF".
	 */
	private String getDocumentFileName(CommitEventObject event) throws CommitException {

		String docFilename = event.getDocumentFileName();
		DocumentEntity document = event.getDocument();

		if (this.config.isDocumentFileNaming()) {

			if (!this.config.getDocumentFilename().isEmpty()) {
				docFilename = this.config.getDocumentFilename();

				// process substitutions for dynamic content
				docFilename = substituteMetadata(docFilename, document);

				// A template whose fields all resolve to empty or whitespace gives a blank name,
				// which is rejected rather than producing a file with only an extension.
				if (docFilename.trim().isEmpty()) {
					throw new CommitException(Integer.valueOf(ERR_EMPTYFILENAME), resources.getString("ERR_EMPTYFILENAME"));
				}
				
				String extension = null;
				// Reads the first page's source format, so the document must have at least one
				// page.
				String sourceFormat = document.getDocumentPages().get(0).getBatchItemEntity().getSourceFormat();
				String originalName = event.getDocumentFileName();
				// With no source format, the extension comes from the export driver. Otherwise it
				// is the text after the last dot of the original name, and stays null when that
				// name has no dot.
				if(sourceFormat== null || sourceFormat.trim().isEmpty()) {
					extension = event.getExportDriverInformation().getDocumentFileExtension();
					
				} else if ( originalName.contains("."))
				    extension = originalName.substring(originalName.lastIndexOf(".")+1);
				
					
				// append the extension (if needed)
				//
				if (extension != null && !extension.isEmpty() && !docFilename.toLowerCase().endsWith("."+extension.toLowerCase())) {
					// The check ignores case, so "42.tif" with extension "TIF" is left alone,
					// while "42" becomes "42.TIF".
					docFilename = docFilename +"."+ extension;
				}
				
				// Kept so it can be compared with the cleaned name, and so the unchanged name can
				// be reported if cleaning changed it.
				String origFilename = docFilename;

				// process possible invalid characters
				//
				docFilename = validateFileName(docFilename);

				// When the configuration does not allow removing characters, any change made by
				// validateFileName means the name held an illegal character, so the document fails
				// instead of being renamed.
				if (!this.config.isRemoveDocFilenameInvalidChars() && !docFilename.equals(origFilename)) {
					throw new CommitException(Integer.valueOf(ERR_INVALIDFILENAME),
							getFormattedString("ERR_INVALIDFILENAME", new Object[] { origFilename }));
				}
			}
		}
		return docFilename;

	}

	/**
	 * Returns the document's first index value whose field ID equals fieldName, or null when none
	 * matches; callers treat null as a missing field.
	 */
	private IndexValue getIndexValue(DocumentEntity documentEntity, String fieldName) {
		IndexValue returnValue = null;
		for (IndexValue indexValue : documentEntity.getIndexes()) {
			if (indexValue.getFieldID().equals(fieldName)) {
				returnValue = indexValue;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Strips the characters the local file system forbids in a name. On Windows that means
	 * backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe, so
	 * "a:b?.pdf" becomes "ab.pdf". Elsewhere only "/" is removed. The result can be empty.
	 */
	private String validateFileName(String filename) {

		String validatedFilename = filename;

		// check if we are running on Windows, then
		// we need to take care of additional invalid chars
		//
		final boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
		// The OS is read from the os.name system property on every call; only a value starting
		// with "WINDOWS", in any case, selects the longer list.
		if (isWindows) {
			// List of illegal chars
			//
			String[] invalidChars = { "\\\\", "/", ":", "\\*", "\\?", "\"", "<", ">", "\\|" };

			for (int index = 0; index < invalidChars.length; index++) {
				// The entries are regular expressions, which is why the backslash, asterisk,
				// question mark and pipe are escaped; each pass removes every match.
				validatedFilename = validatedFilename.replaceAll(invalidChars[index], "");
			}

		} else {
			// for all other OS we just need to validate for the slash char
			//
			validatedFilename = validatedFilename.replaceAll("/", "");
		}
		return validatedFilename;
	}

	/**
	 * Looks up a message by key and fills its {n} placeholders with args.
	 */
	private static String getFormattedString(String sKey, Object... args) {
		String value = resources.getString(sKey);
		// Prevent formatter from consuming single quotes.
		value = value.replaceAll("'", "''");
		// Quotes were doubled first because MessageFormat treats a single quote as the start of
		// literal text. For example, "can't open {0}" would otherwise leave {0} unreplaced and
		// drop the quote.
		value = MessageFormat.format(value, args);
		return value;
	}

	/**
	 * Replaces every "[fieldId]" token with the document's value for each known index definition.
	 * A missing or null value becomes "", and a UTC date string is reformatted for display. Tokens
	 * naming unknown fields stay as written. The loop is skipped entirely when the text has no
	 * '['.
	 */
	private String substituteMetadata(String string, DocumentEntity document) {

		if (string.indexOf('[') > -1) {

			// Iterates the definitions rather than the tokens, so one call does a full replace per
			// field regardless of how many tokens the text holds.
			for (IndexDefinitionEntity indexDef : this.mapIndexDefinitions.values()) {

				final String fieldName = indexDef.getIndexFieldID();

				String fieldValue = null;

				IndexValue indexValue = getIndexValue(document, fieldName);

				if (indexValue != null) {
					fieldValue = indexValue.getFieldValue();
				}

				// is the value null
				//
				if (fieldValue == null) {
					// A field with no index value or a null value replaces its token with nothing,
					// so "[id]-x" becomes "-x".
					fieldValue = "";
				} else if (!fieldValue.isEmpty() && DateUtil.isUTCString(fieldValue)) {

					// check date format setting, if not set, use general date
					// format
					//
					SimpleDateFormat displayDateFormat = null;
					// A display format only takes effect when getDisplayFormat finds its name in
					// displayFormats; otherwise displayDateFormat stays null.
					if (indexDef.getDisplayFormat() != null) {
						displayDateFormat = getDisplayFormat(indexDef.getDisplayFormat());
					}
					// parse the date metadata value
					//
					Date date = null;
					// DateUtil.isUTCString has already accepted the value, so parsing is expected
					// to succeed here.
					try {
						date = DateUtil.dateFromUTCString(fieldValue);
					} catch (ParseException e) {
						// unlikely as we check if it is a date before we enter
						// here
						e.printStackTrace();
					}

					// use the formatter to output the value as string
					//
					if (displayDateFormat != null) {
						fieldValue = displayDateFormat.format(date);
					} else {
						// Dates without a matching display format use the JVM's default date-time
						// style for its default locale.
						fieldValue = DateFormat.getDateTimeInstance().format(date);
					}
				}

				// String.replace is literal, so special characters in field values are inserted as
				// they are.
				string = string.replace("[" + fieldName + "]", fieldValue);
			}
		}

		return string;
	}

	/**
	 * Every binder entry goes through here so that each name and value sent to the server also
	 * appears in the batch log.
	 */
	private void setBinderProperty(DataBinder binder, String propertyName, String propertyValue,
			BatchProcessorLogger logger) {

		binder.putLocal(propertyName, propertyValue);
		logger.info("binder.putLocal(\"" + propertyName + "\", \"" + propertyValue + "\")");
	}

	/**
	 * Builds and sends one check-in request for the document. It sets the locale, workflow flag,
	 * title, type, security group and account, then adds the mapped metadata, the author, the
	 * primary file and the attachments as renditions, and finally picks the service. Only after
	 * the response is read are the attachments marked as committed for this profile. Any failure
	 * throws a CommitException with this driver's error number, and nothing is marked.
	 */
	@Override
	public void releaseDocument(CommitEventObject event) throws CommitException {

		DocumentEntity document = event.getDocument();

		BatchProcessorLogger logger = event.getLogger();

		// Must be set before addCheckInFields, because formatFloatValue formats numbers in this
		// locale.
		this.destLocale = (event.getCommitProfile().getDefaultLocale());
		if (this.destLocale == null) {
			this.destLocale = Locale.getDefault();
		}
		logger.info(resources.getString("LOG_CREATEBINDER"));
		// A new binder is created per document, so nothing from the previous request carries over.
		DataBinder binder = this.idcClient.createBinder();

		// A non-empty alternate service overrides every built-in service choice below and also
		// suppresses the fast check-in flag.
		String checkInService = this.config.getAlternateCheckInService();

		if (checkInService.isEmpty() && this.config.isBypassWorkflow()) {
			// bypass workflow as per document import option
			setBinderProperty(binder, IDC_FAST_CHECKIN, "1", logger);
		}

		// dDocTitle
		String documentTitle = this.config.getDocumentTitle();
		// The title template is resolved the same way as the file name; a title made only of
		// fields with no value resolves to "" and is rejected.
		documentTitle = substituteMetadata(documentTitle, document);

		if (documentTitle.isEmpty()) {
			logger.severe(resources.getString("ERR_DOC_TITLE_EMPTY"));

			throw new CommitException(Integer.valueOf(ERR_DOC_TITLE_EMPTY), resources.getString("ERR_DOC_TITLE_EMPTY"));
		}
		setBinderProperty(binder, IDC_DOCTITLE, documentTitle, logger);

		// Profile defaults; dynamic assignment below may replace some or all of them.
		String docType = this.config.getDocumentType();
		String securityGroup = this.config.getDocumentSecurityGroup();
		String account = this.config.getDocumentAccount();

		if (this.config.isDynamicAssignment()) {
			// Option 1 looks up the configured index field's value in mapFieldValueToAttributes.
			// Option 0 reads the type, security group and account straight from their own index
			// fields. Other option values keep the defaults.
			if (this.config.getDynamicMappingOption() == 1) {
				IndexValue indexValue = getIndexValue(document, this.config.getDynamicMappingIndexField());

				// In option 1 a missing mapping field fails the document, while a value with no
				// table entry simply keeps the defaults.
				if (indexValue == null) {
					throw new CommitException(Integer.valueOf(ERR_INVALID_DYNMAPINDEXFIELD),
							getFormattedString("ERR_INVALID_DYNMAPINDEXFIELD",
									new Object[] { this.config.getDynamicMappingIndexField() }));
				}
				
				String metadataValue = indexValue.getFieldValue();
				ContentAttributeMappingInfo mappingInfo = this.mapFieldValueToAttributes
						.get(metadataValue);

				if (mappingInfo != null) {
					// A mapping holding the literal <DEFAULT_TYPE>, <DEFAULT_SECURITY_GROUP> or
					// <DEFAULT_ACCOUNT> keeps the profile default for that attribute only, so a
					// mapping can override one attribute and leave the others.
					if (!mappingInfo.getDocType().equals("<DEFAULT_TYPE>")) {
						docType = mappingInfo.getDocType();
					}
					if (!mappingInfo.getDocSecurityGroup().equals("<DEFAULT_SECURITY_GROUP>")) {
						securityGroup = mappingInfo.getDocSecurityGroup();
					}
					// The literal comes first here, so a null account in the mapping is treated as
					// an override to null rather than throwing.
					if (!"<DEFAULT_ACCOUNT>".equals(mappingInfo.getDocAccount())) {
						account = mappingInfo.getDocAccount();
					}
				}
			} else if (this.config.getDynamicMappingOption() == 0) {
				// batch indexes
				IndexValue indexValue;
				// dDocAccount
				if (!this.config.getAccountMappingField().isEmpty()) {
					// In option 0 a blank mapping field name, or a field the document lacks,
					// leaves that attribute at its default; each of the three is decided on its
					// own.
					indexValue = getIndexValue(document, this.config.getAccountMappingField());
					if (indexValue != null) {
						account = indexValue.getFieldValue();
					}
				}
				// dDocType
				if (!this.config.getContentTypeMappingField().isEmpty()) {
					indexValue = getIndexValue(document, this.config.getContentTypeMappingField());
					if (indexValue != null) {
						docType = indexValue.getFieldValue();
					}
				}
				// dSecurityGroup
				if (!this.config.getSecurityGroupMappingField().isEmpty()) {
					indexValue = getIndexValue(document, this.config.getSecurityGroupMappingField());
					if (indexValue != null) {
						securityGroup = indexValue.getFieldValue();
					}
				}
			}
		}

		// Written only after all overrides are applied, so the binder holds only the final values.
		setBinderProperty(binder, IDC_DOCTYPE, docType, logger);
		setBinderProperty(binder, IDC_SECURITYGROUP, securityGroup, logger);
		setBinderProperty(binder, IDC_DOCACCOUNT, account, logger);

		// add metadata
		addCheckInFields(event, binder);

		// author
		String author = this.userName;
		// The author is always the user from the stored credential, not a document field.
		setBinderProperty(binder, IDC_DOCAUTHOR, author, logger);

		// add the document file
		File documentFile = new File(event.getDocumentFileName());

		// Stays null if the primary file cannot be added, because the catch always throws.
		List<DocumentEntity> documentAttachments;
		try {

			logger.info("primaryFile: " + event.getDocumentFileName());
			// Reads the path that preReleaseDocument wrote onto the event.
			binder.addFile(IDC_PRIMARYFILE, documentFile);
			documentAttachments = null;

		} catch (IOException e) {
			logger.log(Level.SEVERE, getFormattedString("ERR_CHECKIN_FILENAME", event.getDocumentFileName()), e);
			throw new CommitException(Integer.valueOf(ERR_CHECKIN_FILENAME),
					getFormattedString("ERR_CHECKIN_FILENAME", event.getDocumentFileName()), e);
		}

		try {

			// get the attachments
			documentAttachments = bms.loadDocumentAttachments(document.getDocumentID());

		} catch (CaptureException e) {
			// Attachments are loaded by document ID through the batch manager saved in
			// beginCommit.
			throw new CommitException(Integer.valueOf(ERR_LOADINGATTACHMENTS), e.getLocalizedMessage(), e);
		}

		// add the attachments as renditions, unless the user wants to
		// exclude attachments

		if (documentAttachments != null && documentAttachments.size() > 0 && !this.config.isExcludeAttachments()) {

			// change to unique content service if necessary
			if (checkInService.isEmpty()) {
				// Attachments need a service that accepts renditions, unless an alternate service
				// was configured.
				checkInService = SERVICE_CHECKIN_NEWWITHRENDITIONS;
			}

			// Starts a fresh name count for each document, so names only need to be unique within
			// one check-in.
			this.attachmentNameUsageMap = new HashMap<String, Integer>();

			// Renditions are numbered from 0. After two attachments the keys are "addRendition0"
			// and "addRendition1", and renditionKeys reads "addRendition0,addRendition1".
			String addRenditions = "";
			int i = 0;
			for (DocumentEntity docAttachment : documentAttachments) {

				String addRendition = "addRendition" + i;
				if (addRenditions.isEmpty()) {
					addRenditions = addRendition;
				} else {
					addRenditions = addRenditions + "," + addRendition;
				}

				// Rewritten on every pass, so the binder ends up holding the full list after the
				// last attachment.
				setBinderProperty(binder, IDC_RENDITIONKEYS, addRenditions, logger);
				setBinderProperty(binder, addRendition + ".action", "edit", logger);

				String checkInAttachmentName = null;
				if (docAttachment.getDocumentAttachmentType() != null) {

					// A typed attachment is named after its type, made unique. For example, two
					// attachments of type "Receipt" are named "Receipt" and "Receipt(1)".
					checkInAttachmentName = docAttachment.getDocumentAttachmentType().getName();

					// get a unique file name
					checkInAttachmentName = findUniqueAttachmentName(checkInAttachmentName,
							this.attachmentNameUsageMap);

					if (docAttachment.getDocumentAttachmentType().getDescription() != null) {
						setBinderProperty(binder, addRendition + ".description",
								docAttachment.getDocumentAttachmentType().getDescription(), logger);
					}

				} else {

					// build the attachment name from its source file name or
					// the extension set in the export driver
					checkInAttachmentName = getAttachmentFileName(event, docAttachment, this.attachmentNameUsageMap);
				}

				// Set for both kinds of attachment; for an untyped one the name comes from
				// getAttachmentFileName.
				setBinderProperty(binder, addRendition + ".name", checkInAttachmentName, logger);

				// Takes the i-th file name from the event, so the order of those names must match
				// the order in which loadDocumentAttachments returns the attachments.
				File attachmentFile = new File(event.getAttachmentFileNames().get(i));
				try {
					logger.info("Attachment: " + attachmentFile);

					binder.addFile(addRendition + ".file", attachmentFile);
					// Advanced only after the file is added; a failure throws, so i always equals
					// the number of renditions added.
					i++;

				} catch (IOException e) {
					logger.log(Level.SEVERE, getFormattedString("ERR_CHECKIN_FILENAME", docAttachment.getDocumentTitle()),
							e);
					throw new CommitException(Integer.valueOf(ERR_CHECKIN_FILENAME),
							getFormattedString("ERR_CHECKIN_FILENAME", docAttachment.getDocumentTitle()), e);
				}
			}

		}

		// set the unique checkin service if necessary
		if (checkInService.isEmpty()) {
			// The fallback when there is no alternate service and no attachment was sent,
			// including when attachments are excluded by configuration.
			checkInService = SERVICE_CHECKINUNIVERSAL;
		}
		setBinderProperty(binder, IDC_SERVICE, checkInService, logger);
 
		// send the RIDC request
		ServiceResponse response = null;
		try {
			logger.info(resources.getString("LOG_SENDREQUEST"));
			// Any Throwable from sending is wrapped, so the caller sees only a CommitException.
			response = this.idcClient.sendRequest(this.userPasswordContext, binder);

		} catch (Throwable t) {
			logger.log(Level.SEVERE, resources.getString("ERR_CHECKINREQUEST"), t);
			throw new CommitException(Integer.valueOf(ERR_CHECKINREQUEST), resources.getString("ERR_CHECKINREQUEST"), t);
		}

		// get the response from the requests
		try {
			logger.info(resources.getString("LOG_GETRESPONSE"));
			// Parsing the response as a binder is the step that raises errors the server reports;
			// a failure here stops before any attachment is marked committed.
			DataBinder returnBinder = response.getResponseAsBinder();
			returnBinder = null;

			// Release the string set of names
			this.attachmentNameUsageMap = null;

		} catch (Throwable t) {
			logger.log(Level.SEVERE, resources.getString("ERR_CHECKINRESPONSE"), t);
			throw new CommitException(Integer.valueOf(ERR_CHECKINRESPONSE),
					resources.getString("ERR_CHECKINRESPONSE") + " - " + t.getMessage(), t);
		}

		// mark the attachments as committed for this profile
		//
		for (DocumentEntity attachment : document.getAttachments()) {
			// Iterates the document entity's own attachment list, not the list loaded for the
			// request, and sets every one to committed for this profile.
			DocumentCommitResultEntity e = findCommitResultForProfile(attachment, event.getCommitProfile());
			e.setResult(Boolean.TRUE);
		}

		logger.info(resources.getString("LOG_DOCUMENT_RELEASED"));
	}

	/**
	 * Returns the document's commit result for the given profile, matched by profile ID. When none
	 * exists it creates one with a random ID, links it to the document and profile and adds it to
	 * the document's list, so a second call finds the same entry.
	 */
	private DocumentCommitResultEntity findCommitResultForProfile(DocumentEntity document, CommitProfileEntity cpe) {

		DocumentCommitResultEntity result = null;

		// Results with no profile are skipped rather than compared.
		for (DocumentCommitResultEntity drre : document.getCommitResults()) {
			CommitProfileEntity resultProfileEntity = drre.getCommitProfile();
			if (resultProfileEntity != null && resultProfileEntity.getProfileID().equals(cpe.getProfileID())) {
				return drre;
			}
		}
		result = new DocumentCommitResultEntity();
		result.setResultID(UUID.randomUUID().toString());
		result.setDocumentEntity(document);
		result.setCommitProfile(cpe);
		result.setCommitProfileName(cpe.getProfileName());

		document.getCommitResults().add(result);
		return result;
	}

	/**
	 * Translates a mapped content field caption into its field name through the custom metadata
	 * list. The first caption that matches wins, and an unknown caption is returned unchanged, so
	 * a field can also be mapped by its real name.
	 */
	private String getContentFieldName(String contentField) {
		for (ContentFieldNameInfo cinfo : this.config.getCustomMetadataList()) {
			if (cinfo.getCaption().equals(contentField)) {
				return cinfo.getName();
			}
		}
		// return original name
		return contentField;
	}

	/**
	 * add the mapped metadata fields
	 */
	private void addCheckInFields(CommitEventObject event, DataBinder binder) throws CommitException {

		// For each configured mapping it takes a common metadata value if the capture field names
		// one, and otherwise the document's index value. Mappings with neither are skipped. Date
		// values are stored as Date objects and float values are formatted for destLocale.
		DocumentEntity document = event.getDocument();
		BatchProcessorLogger logger = event.getLogger();
		// use the mapping table to set the fields
		for (CaptureToContentFieldMapping fieldMapping : this.config.getFieldMappingList()) {

			String captureField = fieldMapping.getCaptureField();

			// The content side may be stored as a caption, so it is turned into the server field
			// name before use.
			String contentField = getContentFieldName(fieldMapping.getContentField());

			// check what to pass as value for the content field
			String metadataValue = null;

			boolean isDateValue = false;

			// check if the capture field is a common metadata key
			metadataValue = CommitDriverCommonMetadata.getCommonMetadataValue(captureField, event, null);

			// Common metadata has no index definition, so it counts as a date only when the value
			// itself is a UTC date string.
			if (metadataValue != null) {
				isDateValue = DateUtil.isUTCString(metadataValue);

			} else {
				IndexValue indexValue = getIndexValue(document, captureField);
				if (indexValue == null) {
					// A mapped index field the document does not carry is left out of the request,
					// not sent as empty.
					continue;
				}
				metadataValue = indexValue.getFieldValue();

				// metadata date values are in UTC format
				if (isDateField(captureField) && !metadataValue.isEmpty()) {
					// Index values count as dates by their definition's type, not their content,
					// and an empty date value is sent as a plain empty string.
					isDateValue = true;
				}

			}

			if (isDateValue) {
				logger.info(getFormattedString("LOG_BINDER_DATE_FIELD",
						new Object[] { contentField, metadataValue }));
				try {
					Date date = DateUtil.dateFromUTCString(metadataValue);
					// Setting a Date lets the binder write it in its own date format instead of
					// the UTC text.
					binder.getLocalData().setDate(contentField, date);
				} catch (ParseException e) {
					logger.log(Level.WARNING, getFormattedString("LOG_DATE_PARSE_WARNING",
							new Object[] { contentField, metadataValue }), e);
					// A date that fails to parse is still sent, as the original string, with a
					// warning instead of a failure.
					binder.putLocal(contentField, metadataValue);
				}

			} else {
				// take care of floating point
				//
				if (isFloatField(captureField)) {
					// Only fields whose definition type is float are reformatted; all other values
					// pass through unchanged.
					metadataValue = formatFloatValue(metadataValue);
				}

				logger.info(getFormattedString("LOG_BINDER_FIELD", new Object[] { contentField, metadataValue }));
				binder.putLocal(contentField, metadataValue);
			}
		}
	}

	/**
	 * Parses the value as a double and formats it with the number format of destLocale, including
	 * grouping separators and at most three fraction digits. For example, "1234.5" becomes
	 * "1,234.5" in an English locale and "1.234,5" in a German one, and "3.14159" becomes "3.142".
	 * Text that does not parse is returned unchanged.
	 */
	private String formatFloatValue(String orig) {

		try {
			Double doubleValue = new Double(orig);

			// A null destLocale would throw here and be caught, returning the original text;
			// releaseDocument sets it before this is reached.
			NumberFormat nf = NumberFormat.getNumberInstance(this.destLocale);
			return nf.format(doubleValue);
		} catch (Exception ex) {
		}
		return orig;
	}

	/**
	 * True only when the field has an index definition whose data type is the date type; unknown
	 * fields are treated as non-date.
	 */
	public boolean isDateField(String captureField) {
		boolean dateField = false;
		IndexDefinitionEntity indexDef = this.mapIndexDefinitions.get(captureField);
		if (indexDef != null) {
			dateField = indexDef.getDataType().equals(IndexDefinitionEntity.FT_DATE);
		}
		return dateField;
	}

	/**
	 * True only when the field has an index definition whose data type is the float type; unknown
	 * fields and other types give false.
	 */
	private boolean isFloatField(String captureField) {
		IndexDefinitionEntity indexDef = this.mapIndexDefinitions.get(captureField);
		if (indexDef != null && indexDef.getDataType().equals(IndexDefinitionEntity.FT_FLOAT)) {
			return true;
		}
		return false;
	}

	@Override
	public void postReleaseDocument(CommitEventObject event) {

	}

	/**
	 * Checks a configuration before use and collects every problem into one CaptureException, with
	 * one message per line. As side effects it loads the index definitions, replaces config with
	 * state and stores the credential's user name, which leaves the driver ready for beginCommit.
	 */
	@Override
	public void validateDriverConfig(byte[] state, CommitEventObject event) throws CaptureException {

		// Null or empty state fails at once, before any lookup is made.
		if (state == null || state.length == 0) {
			throw new CaptureException(resources.getString("ERR_CONFIG_EMPTY"));

		}
		try {
			// Index definitions are needed below to check the field tokens used in the title and
			// file name templates.
			initIndexFieldMap(event);
		} catch (CommitException e) {
			throw new CaptureException(e.getMessage());
		}

		initDriverState(state);

		List<String> errors = new ArrayList<String>();

		// Check if required fields are available

		WorkspaceManagerSession wms = event.getWorkspaceManager();
		String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
		String profileID = event.getCommitProfile().getProfileID();
		char[] password = null;

		// The credential is loaded the same way initRIDC loads it. A null credential leaves
		// password null, so the missing password is reported below.
		PasswordCredential pc = (PasswordCredential) wms.loadCredentialForProcessing(workspaceID, profileID,
				profileID);

		if (pc != null) {
			this.userName = pc.getName();
			password = pc.getPassword();
		}

		if (this.userName == null || this.userName.isEmpty()) {
			errors.add(resources.getString("TXT_EMPTYUSERNAME"));
		}

		if (password == null || password.length == 0) {
			errors.add(resources.getString("TXT_EMPTYPASSWORD"));
		}

		// An empty URL and a malformed one give different messages; the message from
		// validateServerURL is added as it is.
		if (this.config.getServerURL().isEmpty()) {
			errors.add(resources.getString("TXT_EMPTYSERVERURL"));

		} else {
			try {
				ContentCommitConfiguration.validateServerURL(this.config.getServerURL());
			} catch (IllegalArgumentException e) {
				errors.add(e.getMessage());
			}
		}

		// Only tokens shaped as a lowercase 8-4-4-4-12 hex ID are treated as index field IDs and
		// checked; any other bracketed text is not validated.
		final String metadataRegex = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
		// check the Document Title substitutions are ok
		//
		if (!this.config.getDocumentTitle().isEmpty()) {
			String docTitle = this.config.getDocumentTitle();
			if (docTitle.indexOf('[') > -1) {

				// The group captures the text after '[' up to the next ']' or the end. For
				// example, "Inv [abc] [def" gives "abc" and then "def".
				Matcher matcher = Pattern.compile("\\[([^\\]]+)").matcher(docTitle);
				int pos = -1;
				// Each search starts one character after the previous match start, so every '[' in
				// the template is examined once.
				while (matcher.find(pos + 1)) {
					pos = matcher.start();
					// A field ID-shaped token with no index definition would never be substituted,
					// so it is reported as an error here rather than at commit time.
					if (matcher.group(1).matches(metadataRegex)) {
						if (this.mapIndexDefinitions.get(matcher.group(1)) == null)
							errors.add(getFormattedString("TXT_INVALIDDOCTITLEFIELD", new Object[] { matcher.group(1) }));
					}
				}
			}
		}

		// check if the Document File Naming substitutions are ok
		//
		if (this.config.isDocumentFileNaming()) {
			if (!this.config.getDocumentFilename().isEmpty()) {
				String docFileName = this.config.getDocumentFilename();
				if (docFileName.indexOf('[') > -1) {

					Matcher matcher = Pattern.compile("\\[([^\\]]+)").matcher(docFileName);
					int pos = -1;
					// Uses the same token scan as the title check, but only when file naming is on
					// and a template is set.
					while (matcher.find(pos + 1)) {
						pos = matcher.start();
						if (matcher.group(1).matches(metadataRegex)) {
							if (this.mapIndexDefinitions.get(matcher.group(1)) == null)
								errors.add(getFormattedString("TXT_INVALIDNAMINGFIELD", new Object[] { matcher.group(1) }));
						}
					}
				}
			}
		}

		// Errors are joined with "\n", so the caller receives every problem at once instead of
		// only the first.
		if (errors.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String error : errors) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(error);
			}
			throw new CaptureException(sb.toString());
		}
	}

	private void copyFile(File sourceFile, File destFile) throws IOException {

		FileChannel fcSource = null;
		FileChannel fcDestination = null;

		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		try {

			fcSource = new FileInputStream(sourceFile).getChannel();
			fcDestination = new FileOutputStream(destFile).getChannel();

			fcDestination.transferFrom(fcSource, 0, fcSource.size());

		} finally {
			if (fcSource != null) {
				try {
					fcSource.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (fcDestination != null) {
				try {
					fcDestination.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

	}

	// get the index field definitions and create a HashMap
	//
	private void initIndexFieldMap(CommitEventObject event) throws CommitException {
		// Loads the workspace's index definitions and rebuilds mapIndexDefinitions keyed by field
		// ID. A later definition with the same ID replaces the earlier one. A load failure is
		// logged and rethrown with the index-definition error number.
		String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();

		List<IndexDefinitionEntity> indexDefs;

		try {
			event.getLogger().info(getFormattedString("LOG_LOADINDEXDEFS", new Object[] { workspaceID }));

			indexDefs = event.getWorkspaceManager().loadIndexDefinitions(workspaceID);

		} catch (CaptureException e) {
			event.getLogger().log(Level.SEVERE, resources.getString("LOG_ERR_LOADINGINDEXDEFS"), e);

			throw new CommitException(Integer.valueOf(ERR_LOADINGINDEXDEFS), resources.getString("ERR_LOADINGINDEXDEFS"),
					e);
		}
		// Replaced as a new map rather than cleared, so definitions from an earlier workspace do
		// not remain.
		this.mapIndexDefinitions = new HashMap<String, IndexDefinitionEntity>();
		for (IndexDefinitionEntity indexDef : indexDefs) {
			String indexID = indexDef.getIndexFieldID();
			this.mapIndexDefinitions.put(indexID, indexDef);
		}
	}

	/**
	 * Names an untyped attachment from its first page. Without a source format it uses the item ID
	 * followed by the attachment export driver's extension; otherwise it uses the source file
	 * name. The result is then made unique through the shared usage map.
	 */
	private String getAttachmentFileName(CommitEventObject event, DocumentEntity attachment,
			HashMap<String, Integer> attachmentNameUsageMap) {

		String checkInAttachmentName = null;
		String sourceFormat = attachment.getDocumentPages().get(0).getBatchItemEntity().getSourceFormat();

		String extension = null;
		if (sourceFormat == null || sourceFormat.trim().isEmpty()) {
			// get extension from the profile selected for the attachments
			checkInAttachmentName = attachment.getDocumentPages().get(0).getBatchItemEntity().getItemID()
					+ "." + event.getAttachExportDriverInfo().getDocumentFileExtension();
		} else {
			// get the extension from the attachment source file name
			checkInAttachmentName = attachment.getDocumentPages().get(0).getBatchItemEntity().getSourceFileName();
		}

		// Get a unique file name
		//
		checkInAttachmentName = findUniqueAttachmentName(checkInAttachmentName, attachmentNameUsageMap);
		// Returns null if the usage map is null, because findUniqueAttachmentName only builds a
		// name when it has a map.
		return checkInAttachmentName;
	}

	/**
	 * Returns origName the first time it is seen, and after that inserts the use count before the
	 * last dot. For example, "scan.pdf" gives "scan.pdf", then "scan(1).pdf", then "scan(2).pdf",
	 * while "scan" gives "scan(1)". Counts are kept per original name only.
	 */
	private String findUniqueAttachmentName(String origName, HashMap<String, Integer> attachmentNameUsageMap) {

		String checkInAttachmentName = null;

		if (attachmentNameUsageMap != null) {

			Integer usageCount = attachmentNameUsageMap.get(origName);
			if (usageCount != null) {
				usageCount = usageCount + 1;
				// The count goes before the last dot so the extension stays at the end; names
				// without a dot get the count as a suffix.
				int pos = origName.lastIndexOf('.');
				if (pos > -1) {
					checkInAttachmentName = origName.substring(0, pos) + "(" + usageCount + ")" + origName.substring(pos);
				} else {
					checkInAttachmentName = origName + "(" + usageCount + ")";
				}
			} else {
				// A first use is stored as 0, so the second use becomes 1 and the first suffix is
				// "(1)".
				usageCount = new Integer(0);
				checkInAttachmentName = origName;
			}
			// Stored under the original name, not the generated one, so repeats keep counting from
			// the same entry.
			attachmentNameUsageMap.put(origName, usageCount);
		}
		return checkInAttachmentName;
	}

	/**
	 * Maps the display format names stored in index definition entities to
	 * the formatter instances used by substituteMetadata.
	 */
	Object[][] displayFormats = { { "Currency", NumberFormat.getCurrencyInstance() },
			{ "General Number", new DecimalFormat("#.#################") },
			{ "Fixed Number", new DecimalFormat("0.00") }, { "Standard Number", new DecimalFormat("#,##0.00") },
			{ "General Date", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM) },
			{ "Short Date", DateFormat.getDateInstance(DateFormat.SHORT) },
			{ "Medium Date", DateFormat.getDateInstance(DateFormat.MEDIUM) },
			{ "Long Date", DateFormat.getDateInstance(DateFormat.LONG) },
			{ "Full Date", DateFormat.getDateInstance(DateFormat.FULL) },
			{ "Short Time", DateFormat.getTimeInstance(DateFormat.SHORT) },
			{ "Medium Time", DateFormat.getTimeInstance(DateFormat.MEDIUM) },
			{ "Long Time", DateFormat.getTimeInstance(DateFormat.LONG) },
			{ "Full Time", DateFormat.getTimeInstance(DateFormat.FULL) },
			{ "yyyy-MM-dd", new SimpleDateFormat("yyyy-MM-dd") },
			{ "yyyy-MM-dd HH:mm", new SimpleDateFormat("yyyy-MM-dd HH:mm") },
			{ "yyyy-MM-dd HH:mm:ss", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") },
			{ "yyyy-MM-dd hh:mm AMPM", new SimpleDateFormat("yyyy-MM-dd hh:mm a") },
			{ "MM-dd-yyyy", new SimpleDateFormat("MM-dd-yyyy") },
			{ "MM-dd-yyyy HH:mm", new SimpleDateFormat("MM-dd-yyyy HH:mm") },
			{ "MM-dd-yyyy HH:mm:ss", new SimpleDateFormat("MM-dd-yyyy HH:mm:ss") },
			{ "MM-dd-yyyy hh:mm:ss AMPM", new SimpleDateFormat("MM-dd-yyyy hh:mm a") },
			{ "dd-MM-yyyy", new SimpleDateFormat("dd-MM-yyyy") },
			{ "dd-MM-yyyy HH:mm", new SimpleDateFormat("dd-MM-yyyy HH:mm") },
			{ "dd-MM-yyyy HH:mm:ss", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss") },
			{ "dd-MM-yyyy hh:mm:ss AMPM", new SimpleDateFormat("dd-MM-yyyy hh:mm a") },
			{ "yyyy/MM/dd", new SimpleDateFormat("yyyy/MM/dd") },
			{ "yyyy/MM/dd HH:mm", new SimpleDateFormat("yyyy/MM/dd HH:mm") },
			{ "yyyy/MM/dd HH:mm:ss", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss") },
			{ "yyyy/MM/dd hh:mm AMPM", new SimpleDateFormat("yyyy/MM/dd hh:mm a") },
			{ "MM/dd/yyyy", new SimpleDateFormat("MM/dd/yyyy") },
			{ "MM/dd/yyyy HH:mm", new SimpleDateFormat("MM/dd/yyyy HH:mm") },
			{ "MM/dd/yyyy HH:mm:ss", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss") },
			{ "MM/dd/yyyy hh:mm:ss AMPM", new SimpleDateFormat("MM/dd/yyyy hh:mm a") },
			{ "dd/MM/yyyy", new SimpleDateFormat("dd/MM/yyyy") },
			{ "dd/MM/yyyy HH:mm", new SimpleDateFormat("dd/MM/yyyy HH:mm") },
			{ "dd/MM/yyyy HH:mm:ss", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss") },
			{ "dd/MM/yyyy hh:mm:ss AMPM", new SimpleDateFormat("dd/MM/yyyy hh:mm a") } };

	/**
	 * Returns the formatter paired with the exact display format name in displayFormats, or null
	 * when the name is not listed. Comparison is case-sensitive, and null makes substituteMetadata
	 * fall back to the default date-time format.
	 */
	public SimpleDateFormat getDisplayFormat(String indexDefDisplayFormat) {

		SimpleDateFormat format = null;

		for (int idx = 0; idx < displayFormats.length; idx++) {

			// The search is linear and stops at the first match, so the first entry with a given
			// name wins.
			if (indexDefDisplayFormat.equals(displayFormats[idx][0])) {
				format = (SimpleDateFormat) displayFormats[idx][1];
				break;
			}
		}
		return format;
	}
}
