/*
 * Commits captured documents and their attachments to a Docs server over its REST API, sending a
 * Basic authorization header on every request through one Jersey client. validateDriverConfig or
 * initDriverState loads the configuration, and beginCommit builds the client and token and checks
 * the home and parent folders. For each document, preReleaseDocument sets the date format, creates
 * the target subfolder chain and fixes the upload name. With metadata enabled, it also ensures a
 * matching collection is assigned to the target folder. releaseDocument then uploads the file and
 * its attachments with randomized retries. These steps pass state through fields such as
 * targetFolderID, colName and outputDateFormat, so they must run in that order.
 */
package oracle.odc.commit.docs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import oracle.odc.commit.CommitDriver;
import oracle.odc.commit.CommitDriverCommonMetadata;
import oracle.odc.commit.CommitDriverInformation;
import oracle.odc.commit.CommitEventObject;
import oracle.odc.commit.docs.docspojo.AssignCollectionResponse;
import oracle.odc.commit.docs.docspojo.CreateCollectionResponse;
import oracle.odc.commit.docs.docspojo.DeleteFileResponse;
import oracle.odc.commit.docs.docspojo.FieldItem;
import oracle.odc.commit.docs.docspojo.Folder;
import oracle.odc.commit.docs.docspojo.FolderItems;
import oracle.odc.commit.docs.docspojo.Item;
import oracle.odc.commit.docs.docspojo.MetadataCollectionDefinitionResponse;
import oracle.odc.commit.docs.docspojo.UpdateFieldsRequest;
import oracle.odc.data.IndexValue;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;
import oracle.odc.util.CommitTargetUrlSecurity;
import oracle.odc.util.DateUtil;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;

/**
 * Driver implemented by DOCS commit driver
 */

@SuppressWarnings("all")
public class DocsCommitDriver implements CommitDriver, Serializable {
    private static final long serialVersionUID = -960228997209948767L;

    /**
     * Every log line and error text is looked up here by key. getString throws
     * MissingResourceException for a key the bundle lacks, so renaming a key breaks the call that
     * uses it.
     */
    private static final ResourceBundle resources =
        ResourceBundle.getBundle("oracle.odc.commit.docs.DocsCommitMessages");

    /**
     * The name is localized and reported through driverInfo; the version is fixed in code.
     */
    private static final String DRIVER_NAME = resources.getString("DRIVER_NAME");
    private static final String DRIVER_VERSION = "1.0.0";
    /**
     * Compared with Item.getType in folder listings, so a file that carries a wanted name is never
     * taken for a folder.
     */
    private static final String TYPE_FOLDER = "folder";
    /**
     * Folder under the target folder for attachments whose attachment type has no name.
     */
    private static final String ATTACHMENT_FOLDERNAME = "Attachments";
    /**
     * Used as the document type part of the collection name when the document has no type or has
     * type ID "0".
     */
    private static final String DOCPROFILE_DEFAULT = "Default";
    /**
     * assignCollection looks for this text inside the server's error key to tell a missing
     * collection from other assignment errors.
     */
    private static final String ERR_COLLECTION_NOT_EXIST = "csMetaCollectionDoesntExist";

    // Error numbers for the driver

    private static final int ERR_LOADINGINDEXES = 101;
    /**
     * Each number travels in CommitException.getErrorNum. The upload retry loops only check for
     * ERR_UPLOADFILE_RETRIABLE; every other number stops the commit at once.
     */
    private static final int ERR_CONN = 102;
    private static final int ERR_INVALIDFIELD = 103;
    private static final int ERR_INVALIDSUBFOLDER = 104;
    private static final int ERR_INVALIDSUBFOLDERCHAR = 105;
    private static final int ERR_GETSUBFOLDERVALUE = 106;
    private static final int ERR_GETDOCSFOLDER = 107;
    private static final int ERR_CREATEFOLDER = 108;
    private static final int ERR_GETDOCFILENAMEVALUE = 109;
    private static final int ERR_INVALIDDOCNAMECHAR = 110;
    /**
     * uploadFile raises this for HTTP 503, HTTP 504 or a size mismatch after upload.
     * ERR_UPLOADFILE_NONRETRIABLE covers every other upload failure.
     */
    private static final int ERR_UPLOADFILE_RETRIABLE = 111;
    private static final int ERR_UPLOADFILE_NONRETRIABLE = 112;
    private static final int ERR_PARENT = 113;
    private static final int ERR_BLANKFILENAME = 114;
    private static final int ERR_METADATAUPDATE = 115;
    private static final int ERR_CREATE_COLLECTION = 116;
    private static final int ERR_ASSIGN_COLLECTION = 117;
    private static final int ERR_ADD_REMOVE_FIELDS = 118;
    private static final int ERR_VALIDATE_NAMES = 119;
    private static final int ERR_UPDATEFIELDVALUE = 120;
    private static final int ERR_GET_COLLECTION = 121;



    // transient fields, not part of the driver state
    private transient CommitDriverInformation driverInfo = new CommitDriverInformation();
    /**
     * Index definitions keyed by index field ID, filled only by initIndexFieldMap from
     * validateDriverConfig. formatIndexData, getSubFolderStructure and generateFileName read it.
     * As a transient field it is not written with the object.
     */
    private transient HashMap<String, IndexDefinitionEntity> mapIndexDefinitions;
    /**
     * Built by initClient during beginCommit and used for every REST call after that.
     */
    private transient Client docsClient;
    /**
     * Rebuilt by preReleaseDocument for each document from the commit profile. It formats date
     * index values and supplies the system date parts.
     */
    private transient DateFormat outputDateFormat;

    // Driver state
    private DocsCommitConfiguration config;


    /**
     * Set from the stored credential by validateDriverConfig and by initConnection; it also
     * appears in connection and upload error messages.
     */
    private String userName;
    /**
     * Base64 of the UTF-8 text "user:password", built by initConnection and sent as the Basic
     * authorization value.
     */
    private String authString;
    /**
     * Folder chosen by createSubFolders for the current document. It is the upload destination,
     * the folder that receives the metadata collection, and the parent searched for attachment
     * folders.
     */
    private String targetFolderID;
    /**
     * Name of targetFolderID, used as the parent name in folder error messages.
     */
    private String targetFolderName;
    /**
     * Collection name set by processMetadata and read later by uploadFile when it builds the
     * metadataValues part, so both must be handling the same document.
     */
    private String colName;

    /**
     * Constructor.
     */
    public DocsCommitDriver() {
        // Only the driver identity is set here; config stays null until initDriverState or
        // validateDriverConfig runs.
        driverInfo.setDriverName(DRIVER_NAME);
        driverInfo.setDriverVersion(DRIVER_VERSION);
    }

    public CommitDriverInformation getDriverInformation() {
        if (driverInfo == null) // transient: null after deserialization
            driverInfo = new DocsCommitDriver().driverInfo;
        return driverInfo;
    }


    @Override
    public void beginCommit(CommitEventObject event) throws CommitException {
        // A CommitException from initConnection keeps its own number (ERR_CONN or ERR_PARENT).
        // Anything else, including the CaptureException raised for a rejected server URL, is
        // wrapped under ERR_CONN.
        try {
            initConnection(event);
        } catch (CommitException e) {
            throw e;
        } catch (Exception e) {
            throw new CommitException(ERR_CONN, resources.getString("ERR_CONN"), e);
        }
    }

    @Override
    public void endCommit(CommitEventObject event) throws CommitException {
    }
    
    /**
     * Returns null when no configuration is loaded; otherwise returns the configuration's own byte
     * form, which initDriverState turns back into an object.
     */
    public byte[] getDriverState() throws CaptureException {
        byte[] configData = null;

        if (config != null) {
            try {
                configData = config.serializeToByteArray();
            } catch (IOException e) {
                throw new CaptureException(resources.getString("ERR_SAVE_DRIVER_STATE"), e);
            }
        }
        return configData;
    }

    @Override
    public void initDriverState(byte[] state) throws CaptureException {
        // Replaces the whole configuration. Any failure during deserialization, checked or not, is
        // reported as a CaptureException with the load-state message.
        try {
            config = DocsCommitConfiguration.deserializeFromByteArray(state);
        } catch (Exception e) {
            throw new CaptureException(resources.getString("ERR_LOAD_DRIVER_STATE"), e);
        }
    }
    
    @Override
    public void postReleaseDocument(CommitEventObject event) throws CommitException {
    }
    
    @Override
    public void preReleaseDocument(CommitEventObject event) throws CommitException {
        // Names are checked first, so an invalid collection or field name fails the document
        // before any folder is created on the server.
        if (config.isEnableMetadata()) {
            validateMetadataNames(event);
        }
        // The date format must exist before the subfolder and file-name steps, because
        // getSystemDate and formatIndexData both use it.
        String formatText = event.getCommitProfile().getDefaultDateFormat();
        Locale locale = event.getCommitProfile().getDefaultLocale();
        outputDateFormat = CommitDriverCommonMetadata.createDateFormat(locale, formatText);
        // Handle creating folder at document level if enabled.
        try {
            // Raw parts may contain empty strings for index fields without a value.
            // validateSubFolders rejects a gap, drops trailing empties and cleans each part.
            List<String> rawSubfolders = getSubFolderStructure(event);
            List<String> subFolders = validateSubFolders(rawSubfolders);
            // An empty list makes createSubFolders point targetFolderID at the configured parent
            // folder.
            if (subFolders.isEmpty()) {
                logInfo("LOG_NOSUBFOLDER", event);
            } else {
                logInfo("LOG_SUBFOLDERS", event, getSubfolderPath(subFolders));
            }

            // Sets targetFolderID and targetFolderName, which processMetadata below and
            // releaseDocument later depend on.
            createSubFolders(subFolders, event);
        } catch (ParseException ex) {
            // Should never occur
            throw new CommitException(ERR_GETSUBFOLDERVALUE, resources.getString("ERR_GETSUBFOLDERVALUE"), ex);
        }

        try {
            
            // The name uses the export driver's extension; the document's own values or its first
            // page supply the base.
            String newName =
                getDocumentFileName(event.getDocumentFileName(),
                                    event.getExportDriverInformation().getDocumentFileExtension(),
                                    event.getDocument(), event);
            File documentFile = new File(event.getWorkingDirectory(), newName);
            String docFilename = documentFile.getAbsolutePath();
            // releaseDocument later uploads the file at this path, and uploadFile uses the path's
            // last segment as the name on the server.
            event.setDocumentFileName(docFilename);
            logInfo("LOG_DOCNAME", event, docFilename);
        } catch (ParseException ex) {
            // Should never occur
            throw new CommitException(ERR_GETDOCFILENAMEVALUE, resources.getString("ERR_GETDOCFILENAMEVALUE"), ex);
        }
        // Runs after createSubFolders so that the collection is assigned to the folder that will
        // hold the document.
        if (config.isEnableMetadata()) {
            processMetadata(event, targetFolderID);
        }
    }

    /**
     * A missing definition is created and then fetched again. Assignment passes retry=true, so any
     * assignment error throws. The collection's field list is then made to match the current index
     * and system fields.
     */
    private void processMetadata(CommitEventObject event, String folderID) throws CommitException {
        logInfo("LOG_PROCESS_METADATA", event);
        colName = getCollectionName(event);
        logInfo("LOG_COLLECTION_NAME", event, colName);
        MetadataCollectionDefinitionResponse collectionDefinitionResponse =
            getCollectionDefinition(colName, folderID, event);
        if (null == collectionDefinitionResponse) {
            createCollection(colName, event);
            collectionDefinitionResponse = getCollectionDefinition(colName, folderID, event);
            if (null == collectionDefinitionResponse) {
                throw new CommitException(ERR_GET_COLLECTION, colName);
            }
        }
        assignCollection(colName, folderID, true, event);
        addOrDeleteFields(colName, event, collectionDefinitionResponse);
    }

    /**
     * GET on the collection. Any status other than 200 is read as "collection absent" and returns
     * null, so processMetadata creates it. Transport or body-reading failures become
     * ERR_GET_COLLECTION.
     */
    private MetadataCollectionDefinitionResponse getCollectionDefinition(String colName, String folderID,
                                                                         CommitEventObject event) throws CommitException {
        String resourceURL = config.getDocsURL() + "/api/1.1/metadata/" + colName;
        WebTarget folderResource = docsClient.target(resourceURL);
        logInfo("LOG_COLLECTION_NAME", event, colName);
        Response response = null;
        try {
            response = folderResource.request()
                                     .header(HttpHeaders.AUTHORIZATION, "Basic " + authString)
                                     .get();
            if (response.getStatus() != 200) {
                forceClose(response);
                return null;
            }
            return response.readEntity(MetadataCollectionDefinitionResponse.class);
        } catch (Exception ex) {
            forceClose(response);
            throw new CommitException(ERR_GET_COLLECTION, ex.getMessage(), ex);
        }
    }

    /**
     * Close errors are swallowed so they never hide the exception the caller is about to throw.
     */
    private void forceClose(Response response) {
        try {
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            // ignore if close failed
        }
    }

    /**
     * Builds the metadataValues JSON sent with the main document. System fields use the key
     * "Capture!" plus the localized name, with angle brackets removed and spaces turned into
     * underscores; index fields use their field name with underscores. Example: a system name
     * "<Scan User>" with value "x1" becomes "Capture!Scan_User":"x1".
     */
    private String updateFieldValues(String colName, CommitEventObject event) throws ParseException, CommitException {
        Map<String, String> fieldsMap = new HashMap<String, String>();
        DocumentTypeEntity dte = event.getDocument().getDocumentType();
        List<IndexDefinitionEntity> indexDefs = null;
        // The locale only picks the language of the system field names, which must match the names
        // used when the collection was created.
        Locale locale = event.getCommitProfile().getDefaultLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        Map<String, String> sysFieldsMap = getSystemFieldsMap(locale);

        for (String systemFieldid : config.getSystemMetadata()) {
            String fieldName = sysFieldsMap.get(systemFieldid);
            if (fieldName == null) {
                continue;
            }
            fieldName = fieldName.replace("<", "");
            fieldName = fieldName.replace(">", "");
            fieldName = fieldName.replace("/", "");
            fieldName = fieldName.replace(": ", "-");
            fieldName = fieldName.replace(":", "-");
            // The value comes from the shared metadata helper; system date tokens it leaves null
            // are filled from the current date below.
            String value =
                CommitDriverCommonMetadata.getCommonMetadataValue(systemFieldid, event, outputDateFormat);
            // fall back to the parts of the current system date
            if (value == null) {
                if (systemFieldid.equals("%SYSTEMDATE_YEAR%")) {
                    value = getSystemDate(DateFormat.YEAR_FIELD);
                } else if (systemFieldid.equals("%SYSTEMDATE_MONTH%")) {
                    value = getSystemDate(DateFormat.MONTH_FIELD);
                } else if (systemFieldid.equals("%SYSTEMDATE_DAY%")) {
                    value = getSystemDate(DateFormat.DATE_FIELD);
                }
            }
            // A null value leaves the key out entirely rather than sending an empty string.
            if (value != null) {
                fieldsMap.put("Capture!" + fieldName.replace(" ", "_"), value);
            }
        }


        // No document type, or type ID "0", means the workspace index definitions apply.
        // getFieldNames, getCollectionName and validateMetadataNames use the same rule, which
        // keeps the sent keys aligned with the collection fields.
        if (dte == null || "0".equals(dte.getDocTypeID())) {
            indexDefs = event.getBatch().getWorkspace().getIndexDefinitions();
        } else {
            indexDefs = dte.getFields();
        }

        for (IndexDefinitionEntity ide : indexDefs) {
            String value = null;
            // A field with no stored value is omitted from the payload; a blank stored value is
            // sent unchanged by formatIndexData.
            IndexValue indexValue = getIndexValue(event.getDocument(), ide.getIndexFieldID());
            if (indexValue != null) {
                value = formatIndexData(event, indexValue);
            }

            if (value != null) {
                fieldsMap.put(ide.getFieldName().replace(" ", "_"), value);
            }
        }

        // The collection name and the index field names go in unescaped. validateMetadataNames
        // runs first whenever metadata is enabled and rejects quotes and backslashes in them.
        StringBuilder jsonBuilder = new StringBuilder("{");
        jsonBuilder.append("\"collection\":\"" + colName + "\"");

        // Entries come in HashMap order, so the key order in the JSON varies; only the values are
        // escaped.
        for (Map.Entry<String, String> entry : fieldsMap.entrySet()) {
            String fn = entry.getKey();
            // Backslashes are doubled before quotes are escaped. Example: the value a"b becomes
            // a\"b and a\b becomes a\\b. Reversing the two steps would turn a"b into a\\"b, which
            // ends the JSON string early.
            String fv = entry.getValue().replace("\\", "\\\\");
            fv = fv.replace("\"", "\\\"");
            jsonBuilder.append(",\"" + fn + "\":\"" + fv + "\"");
        }

        jsonBuilder.append("}");

        String jsonPayload = jsonBuilder.toString();
        logInfo("LOG_UPDATEFIELD_VALUES", event, jsonPayload);
        return jsonPayload;
    }

    /**
     * A POST with an empty JSON body binds the collection to the folder. With retry=false, a
     * missing-collection error key returns false so a caller could create the collection. With
     * retry=true, as processMetadata passes, every non-200 status throws with the server's code,
     * key and message. Returns true on 200.
     */
    private boolean assignCollection(String colName, String itemID, boolean retry,
                                     CommitEventObject event) throws CommitException {
        String resourceURL =
            config.getDocsURL() + "/api/1.1/folders/" + itemID + "/metadata" + "/" + colName;
        WebTarget folderResource = docsClient.target(resourceURL);

        Response response = null;

        try {
            response = folderResource.request()
                                     .header(HttpHeaders.AUTHORIZATION, "Basic " + authString)
                                     .post(Entity.json(""));

        } catch (Exception ex) {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                // Ignore if close failed
            }
            throw new CommitException(ERR_ASSIGN_COLLECTION, ex.getMessage(), ex);
        }
        if (response.getStatus() != 200) {
            AssignCollectionResponse acr = response.readEntity(AssignCollectionResponse.class);
            if (acr.getErrorKey().contains(ERR_COLLECTION_NOT_EXIST) && !retry) {
                logInfo("LOG_COLLECTION_NOT_EXIST", event);
                return false;
            }
            String msg =
                getFormattedString("ERR_ASSIGN_COLLECTION", acr.getErrorCode(),
                                   acr.getErrorKey(), acr.getErrorMessage());
            throw new CommitException(ERR_ASSIGN_COLLECTION, msg);
        }
        AssignCollectionResponse acr = response.readEntity(AssignCollectionResponse.class);
        logInfo("LOG_COLLECTION_ASSIGNED", event);
        return true;

    }

    /**
     * Maps each system field ID to its localized display name. System date entries are added last,
     * so they win for a shared ID.
     */
    private Map<String, String> getSystemFieldsMap(Locale locale) {
        List<NameIdPair> systemFields =
            CommitDriverCommonMetadata.getMappableMetadata(CommitDriverCommonMetadata.TYPE_ALL, locale);
        List<NameIdPair> sysDateFields = DocsCommitConfiguration.getSystemDateFields(locale);
        Map<String, String> fieldsMap = new HashMap<String, String>();
        for (NameIdPair nip : systemFields) {
            fieldsMap.put(nip.getId(), nip.getName());
        }
        for (NameIdPair nip : sysDateFields) {
            fieldsMap.put(nip.getId(), nip.getName());
        }
        return fieldsMap;
    }

    /**
     * Builds the comma-separated field list used to create a collection and to compare with an
     * existing one: configured system fields in order, then all index fields. System names lose <,
     * > and /, and colons become hyphens, with ": " handled first. Example: "<Scan Date: Year>"
     * becomes "Capture!Scan_Date-Year"; without the ": " step it would be
     * "Capture!Scan_Date-_Year".
     */
    private String getFieldNames(CommitEventObject event) {
        StringBuilder fieldNames = new StringBuilder();
        DocumentTypeEntity dte = event.getDocument().getDocumentType();
        List<IndexDefinitionEntity> indexDefs = null;
        Locale locale = event.getCommitProfile().getDefaultLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        Map<String, String> sysFieldsMap = getSystemFieldsMap(locale);

        for (String systemFieldid : config.getSystemMetadata()) {
            String fieldName = null;
            // skip system field ids that have no known name
            if (sysFieldsMap.containsKey(systemFieldid)) {
                fieldName = sysFieldsMap.get(systemFieldid);
                fieldName = fieldName.replace("<", "");
                fieldName = fieldName.replace(">", "");
                fieldName = fieldName.replace("/", "");
                fieldName = fieldName.replace(": ", "-");
                fieldName = fieldName.replace(":", "-");
                // A comma goes only between entries, so an empty configuration yields "" and
                // fieldsToSet treats that as no fields.
                if (fieldNames.length() != 0) {
                    fieldNames.append(",");
                }
                fieldNames.append("Capture!" + fieldName.replace(" ", "_"));
            }
        }


        if (dte == null || "0".equals(dte.getDocTypeID())) {
            indexDefs = event.getBatch().getWorkspace().getIndexDefinitions();
        } else {
            indexDefs = dte.getFields();
        }

        for (IndexDefinitionEntity ide : indexDefs) {
            if (fieldNames.length() != 0) {
                fieldNames.append(",");
            }
            fieldNames.append(ide.getFieldName().replace(" ", "_"));
        }
        return fieldNames.toString();
    }


    /**
     * Reconciles the collection's fields with getFieldNames. An identical string returns at once;
     * otherwise diff compares sets. The changes go out as one PUT. A 404 or 400 throws
     * ERR_ADD_REMOVE_FIELDS with the server's details; other statuses are accepted.
     */
    private void addOrDeleteFields(String colName, CommitEventObject event,
                                   MetadataCollectionDefinitionResponse collectionDefinitionResponse) throws CommitException {
        String fieldNames = getFieldNames(event);
        String existingFieldNames = getExistingFieldNames(collectionDefinitionResponse);
        if (StringUtils.equals(fieldNames, existingFieldNames)) {
            return;
        }
        List<String> diffList = diff(fieldNames, existingFieldNames);
        UpdateFieldsRequest updateFieldsRequest = fillInUpdateRequest(diffList);
        // Example: wanted "A,B" and existing "B,A" differ as strings but give empty add and remove
        // lists here, so no request is sent.
        if (StringUtils.isEmpty(updateFieldsRequest.getAddFields()) &&
            StringUtils.isEmpty(updateFieldsRequest.getRemoveFields())) {
            return;
        }
        String resourceURL = config.getDocsURL() + "/api/1.1/metadata/" + colName;
        WebTarget folderResource = docsClient.target(resourceURL);
        logInfo("LOG_ADD_FIELDS", event, updateFieldsRequest.getAddFields());
        logInfo("LOG_REMOVE_FIELDS", event, updateFieldsRequest.getRemoveFields());
        Response response = null;
        try {
            response = folderResource.request().header(HttpHeaders.AUTHORIZATION, "Basic " + authString).put(Entity.json(updateFieldsRequest));
        } catch (Exception e) {
            throw new CommitException(ERR_ADD_REMOVE_FIELDS, e.getMessage(), e);
        }
        if (response.getStatus() == 404 || response.getStatus() == 400) {
            CreateCollectionResponse acr = response.readEntity(CreateCollectionResponse.class);
            String msg =
                getFormattedString("ERR_ADD_REMOVE_FIELDS", acr.getErrorCode(),
                                   acr.getErrorKey(), acr.getErrorMessage());
            throw new CommitException(ERR_ADD_REMOVE_FIELDS, msg);
        }
        forceClose(response);
    }

    /**
     * diff always returns exactly two entries, add then remove, and the settings value is "enable"
     * in every request.
     */
    private UpdateFieldsRequest fillInUpdateRequest(List<String> diffList) {
        UpdateFieldsRequest updateFieldsRequest = new UpdateFieldsRequest();
        updateFieldsRequest.setSettings("enable");
        if (diffList.size() == 2) {
            updateFieldsRequest.setAddFields(diffList.get(0));
            updateFieldsRequest.setRemoveFields(diffList.get(1));
        }
        return updateFieldsRequest;
    }

    /**
     * Returns [fields to add, fields to remove]: fields wanted but not existing, and fields
     * existing but not wanted, each comma-joined in HashSet order. Example: wanted "A,B,C" and
     * existing "B,D" give add "A,C" (or "C,A") and remove "D".
     */
    private List<String> diff(String fieldNames, String existingFieldNames) {
        List<String> list = new ArrayList<>();
        StringBuilder add = new StringBuilder();
        StringBuilder delete = new StringBuilder();
        Set<String> fieldSet = fieldsToSet(fieldNames);
        Set<String> existingFieldSet = fieldsToSet(existingFieldNames);
        Set<String> commonSet = intersection(fieldSet, existingFieldSet);

        // Removing the common part from both sets leaves exactly the two differences. Both sets
        // are fresh from fieldsToSet, so changing them affects nothing else.
        fieldSet.removeAll(commonSet);
        existingFieldSet.removeAll(commonSet);
        for (String field : fieldSet) {
            add.append(field).append(",");
        }
        for (String field : existingFieldSet) {
            delete.append(field).append(",");
        }
        list.add(StringUtils.removeEnd(add.toString(), ","));
        list.add(StringUtils.removeEnd(delete.toString(), ","));
        return list;
    }

    /**
     * Empty tokens are dropped, so "" gives an empty set and "A,,B" gives {A, B}; duplicate names
     * collapse into one.
     */
    private Set<String> fieldsToSet(String fields) {
        Set<String> set = new HashSet<>();
        String[] splits = fields.split(",");
        for (int i = 0;i < splits.length;i++) {
            if (StringUtils.isNotEmpty(splits[i])) {
                set.add(splits[i]);
            }
        }
        return set;
    }

    /**
     * Builds a new set and leaves both inputs unchanged.
     */
    private <T> Set<T> intersection(Set<T> setA, Set<T> setB) {
        Set<T> tmp = new HashSet<T>();
        for (T x : setA)
            if (setB.contains(x))
                tmp.add(x);
        return tmp;
    }

    /**
     * Joins the definition's field names in server order; null items yield "". The response itself
     * must not be null.
     */
    private String getExistingFieldNames(MetadataCollectionDefinitionResponse collectionDefinitionResponse) {
        StringBuilder fieldNames = new StringBuilder();
        if (collectionDefinitionResponse.getItems() != null) {
            for (FieldItem field : collectionDefinitionResponse.getItems()) {
                fieldNames.append(field.getFieldName()).append(",");
            }
        }
        return StringUtils.removeEnd(fieldNames.toString(), ",");
    }

    /**
     * A POST creates the collection, with the full field list as the fields query parameter. Only
     * 201 counts as success; otherwise the server's error key, code and message are formatted into
     * ERR_CREATE_COLLECTION.
     */
    private void createCollection(String colName, CommitEventObject event) throws CommitException {
        String fieldNames = getFieldNames(event);
        String resourceURL = config.getDocsURL() + "/api/1.1/metadata/" + colName;
        WebTarget folderResource = docsClient.target(resourceURL).queryParam("fields", fieldNames);
        logInfo("LOG_CREATE_COLLECTION", event, fieldNames);
        Response response = null;
        try {
            response = folderResource.request()
                                     .header(HttpHeaders.AUTHORIZATION, "Basic " + authString)
                                     .post(Entity.json(""));
        } catch (Exception ex) {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                throw new CommitException(ERR_CREATE_COLLECTION, ex.getMessage(), ex);
            }
            throw new CommitException(ERR_CREATE_COLLECTION, ex.getMessage(), ex);
        }
        if (response.getStatus() != 201) {
            CreateCollectionResponse acr = response.readEntity(CreateCollectionResponse.class);
            String msg =
                getFormattedString("ERR_CREATE_COLLECTION", acr.getErrorKey(),
                                   acr.getErrorCode(), acr.getErrorMessage());
            throw new CommitException(ERR_CREATE_COLLECTION, msg);
        }
        response.close();
    }

    /**
     * The collection name is the workspace name and the document type name joined by a hyphen,
     * with spaces turned into underscores. Example: workspace "Claims Dept" with no type gives
     * "Claims_Dept-Default"; with type "Invoice In" it gives "Claims_Dept-Invoice_In".
     */
    private String getCollectionName(CommitEventObject event) throws CommitException {
        String workspaceName = event.getBatch().getWorkspace().getWorkspaceName();
        String docTypeName = null;
        DocumentTypeEntity dte = event.getDocument().getDocumentType();
        // if using default metadata profile name will be set to Default
        if (dte == null || "0".equals(dte.getDocTypeID())) {
            docTypeName = DOCPROFILE_DEFAULT;
        } else {
            docTypeName = event.getDocument().getDocumentType().getDocTypeName();
        }


        String colName = workspaceName.replace(" ", "_") + "-" + docTypeName.replace(" ", "_");

        return colName;
    }

    /**
     * Collects every naming problem into one message before throwing ERR_VALIDATE_NAMES. It checks
     * the collection name first (the workspace name and, for a real document type, its name), then
     * each index field name, and joins the parts with newlines. System field names are not
     * checked.
     */
    private void validateMetadataNames(CommitEventObject event) throws CommitException {
        StringBuilder errors = new StringBuilder();
        StringBuilder errFields = new StringBuilder();
        List<IndexDefinitionEntity> indexDefs = null;
        boolean invalidCollectionName = false;
        String workspace = event.getBatch().getWorkspace().getWorkspaceName();
        if (hasInvalidChars(workspace)) {
            invalidCollectionName = true;
        }
        DocumentTypeEntity dte = event.getDocument().getDocumentType();
        String profileName = null;
        if (dte == null || dte.getDocTypeID().equals("0")) {
            profileName = DOCPROFILE_DEFAULT;
            indexDefs = event.getBatch().getWorkspace().getIndexDefinitions();
        } else {
            profileName = dte.getDocTypeName();
            // Once the workspace name fails, the profile name need not be checked, because one
            // collection error covers both.
            if (!invalidCollectionName && hasInvalidChars(profileName)) {
                invalidCollectionName = true;
            }
            indexDefs = dte.getFields();
        }
        if (invalidCollectionName) {
            String msg =
                getFormattedString("ERR_COLLECTION_NAME", "[" + workspace + "-" + profileName + "]");
            errors.append(msg);
        }
        for (IndexDefinitionEntity ide : indexDefs) {
            if (hasInvalidChars(ide.getFieldName())) {
                if (errFields.length() == 0) {
                    errFields.append("[" + ide.getFieldName() + "]");
                } else {
                    errFields.append(", [" + ide.getFieldName() + "]");
                }
            }
        }
        if (errFields.length() != 0) {
            if (errors.length() != 0) {
                errors.append("\n");
            }
            String msg = getFormattedString("ERR_FIELD_NAME", errFields.toString());
            errors.append(msg);
        }
        if (errors.length() != 0) {
            throw new CommitException(ERR_VALIDATE_NAMES, errors.toString());
        }
    }

    /**
     * Matches substrings, not whole names, and is case sensitive. Example: "ANNUL" contains "NUL"
     * and fails, "xUserRef" fails, and "v1.2" fails on the dot, while "nul" passes.
     */
    private boolean hasInvalidChars(String original) {
        String[] invalidChars =
        { "/", "$", "%", "'", "\\", "*", "\"", "<", ">", "|", "?", ":", "#", "&", "^", ".", "{",
          "}", "[", "]", ",", "=", "NUL", "NULL", "xSystem", "xUser", "dMetadataUnitID",
          "dParentMetadataUnitID", "dMetadataInheritLevel", "dAssignedMetaCollection",
          "dMetaCollection", "dMetaCollections", "dMetadataCollectionID", "dMetadataID" };
        for (String c : invalidChars) {
            if (original.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds this profile's result on the document by profile ID. When none exists, a new one is
     * created and appended to the document's list. The next call then finds it, and its result
     * flag tells whether the upload already succeeded.
     */
    private DocumentCommitResultEntity findCommitResultForProfile(DocumentEntity document,
                                                                  CommitProfileEntity cpe) {
        DocumentCommitResultEntity result = null;
        for (DocumentCommitResultEntity drre : document.getCommitResults()) {
            CommitProfileEntity resultProfileEntity = drre.getCommitProfile();
            if ((resultProfileEntity != null) &&
                (resultProfileEntity.getProfileID().equals(cpe.getProfileID()))) {
                return drre;
            }
        }
        // create new result if not found
        result = new DocumentCommitResultEntity();
        result.setResultID(UUID.randomUUID().toString());
        result.setDocumentEntity(document);
        result.setCommitProfile(cpe);
        result.setCommitProfileName(cpe.getProfileName());
        document.getCommitResults().add(result);
        return result;
    }

    /**
     * Commits one attachment. index must line up with event.getAttachmentFileNames(), which
     * supplies the local file. foldersMap caches folder name to ID for the current releaseDocument
     * call, so several attachments of one type cost one lookup. Attachments are uploaded without
     * metadata into a folder directly under targetFolderID.
     */
    private void processAttachment(int index, DocumentEntity attachment,
                                   CommitEventObject event, Map<String, String> foldersMap) throws CommitException {
        String attachmentFolderName = null;
        String folderID = null;
        String attachmentFileName = event.getAttachmentFileNames().get(index);

        DocumentCommitResultEntity dcre =
            findCommitResultForProfile(attachment, event.getCommitProfile());

        // Can skip process the attachment, if attachment commit option is not enabled.
        if (config.getAttachmentOption() == 0) {
            // With attachments turned off, the result is still marked true, so the attachment is
            // never revisited for this profile.
            dcre.setResult(true);
            return;
        } else if (dcre.getResult()) {
            // The attachment was already committed before.
            return;
        }
        // Find the folder name for attachment
        if (attachment.getDocumentAttachmentType() == null ||
            attachment.getDocumentAttachmentType().getName() == null ||
            attachment.getDocumentAttachmentType().getName().isEmpty()) {
            attachmentFolderName = ATTACHMENT_FOLDERNAME;
        } else {
            attachmentFolderName = attachment.getDocumentAttachmentType().getName();
        }
        // Figure out the folder to commit the attachment
        if (foldersMap.containsKey(attachmentFolderName)) {
            folderID = foldersMap.get(attachmentFolderName);
        } else {
            // Find folder for document
            folderID = findAttachmentFolderId(attachmentFolderName, event);
            // A folder that is not found is created under targetFolderID, and its ID is
            // remembered.
            if (folderID == null) {
                FolderItems fis =
                    createSubFolder(targetFolderID, targetFolderName, attachmentFolderName, event);
                folderID = fis.getId();
            }
            foldersMap.put(attachmentFolderName, folderID);
        }
        // Find the correct name for the attachment
        String attachmentNewName = null;
        try {
            // Same naming rules as the main document, using the attachment export extension and
            // the attachment's own values.
            attachmentNewName =
                getDocumentFileName(attachmentFileName, event.getAttachExportDriverInfo().getDocumentFileExtension(),
                                    attachment, event);
            logInfo("LOG_DOCNAME", event, attachmentNewName);

        } catch (ParseException ex) {
            String error = resources.getString("ERR_GETDOCFILENAMEVALUE");
            // Record the failure in the commit result
            dcre.setMessage(error);
            throw new CommitException(ERR_GETDOCFILENAMEVALUE, error, ex);
        }
        // Start the uploading process.
        CommitException failure = null;
        // The number of attempts is randomized: retryTotal is 1 to 3 and the loop runs while
        // retryCount <= retryTotal, giving 2 to 4 uploads. Example: nextInt(3) returns 0, so
        // retryTotal is 1 and attempts run at counts 0 and 1. Only retriable errors loop, with no
        // pause between attempts; any other error records its message and rethrows at once.
        Random r = new Random();
        int retryTotal = r.nextInt(3) + 1;
        int retryCount = 0;

        while (retryCount <= retryTotal) {
            try {
                uploadFile(attachmentFileName, attachmentNewName, folderID, event, true);
                failure = null;
            } catch (CommitException ex) {
                if (ex.getErrorNum().equals(ERR_UPLOADFILE_RETRIABLE)) {
                    failure = ex;
                    retryCount++;
                    continue;
                } else {
                    // Record non-retriable failure
                    dcre.setMessage(ex.getMessage());
                    throw ex;
                }
            }
            // Break the loop if uploading succeeded.
            break;
        }
        // Collect the failure info
        if (failure != null) {
            // After the attempts run out, the last retriable error is stored on the result and
            // thrown.
            dcre.setMessage(failure.getMessage());
            throw failure;
        } else {
            dcre.setResult(true);
        }
    }

    /**
     * Looks only one level deep, in targetFolderID. The name filter is sent to the server, and the
     * reply is re-checked for a folder item whose name equals folderName ignoring case. A null
     * return means none, which the caller treats as "create it". A non-200 status throws
     * ERR_GETDOCSFOLDER with the status.
     */
    private String findAttachmentFolderId(String folderName,
                                          CommitEventObject event) throws CommitException {
        // First, check if attachment folder exists
        String resourceURL = config.getDocsURL() + "/api/1.1/folders/" + targetFolderID + "/items";
        WebTarget folderResource =
            docsClient.target(resourceURL).queryParam("filterName", folderName);

        Response response = null;

        try {
            response = folderResource.request().header(HttpHeaders.AUTHORIZATION, "Basic " + authString).get();
        } catch (Exception ex) {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                // Ignore if close failed
            }
            throw new CommitException(ERR_GETDOCSFOLDER, ex.getMessage());
        }

        if (response.getStatus() != 200) {
            String msg =
                getFormattedString("ERR_GETDOCSFOLDER", targetFolderName, targetFolderID,
                                   response.getStatus() + ": " + response.getStatusInfo());
            try {
                response.close();
            } catch (Exception e) {
                // Ignore if close failed
            }
            throw new CommitException(ERR_GETDOCSFOLDER, msg);
        }

        FolderItems fi = response.readEntity(FolderItems.class);
        // Check items to see if there's a folder with the given name
        for (Item e : fi.getItems()) {
            if (e.getType().equals(TYPE_FOLDER) && e.getName().equalsIgnoreCase(folderName)) {
                logInfo("LOG_SUBFOLDER_EXIST", event, folderName);
                return e.getId();
            }
        }
        return null;
    }


    /**
     * Skips the upload when this profile already has a successful result for the document, so a
     * rerun after an attachment failure does not send the document again. Attachments are
     * processed afterwards in list order either way, and the first attachment failure stops the
     * rest.
     */
    @Override
    public void releaseDocument(CommitEventObject event) throws CommitException {
        CommitException failure = null;
        DocumentCommitResultEntity dcre =
            findCommitResultForProfile(event.getDocument(), event.getCommitProfile());
        //Start to commit current document if it was not committed before.
        if (!dcre.getResult()) {
            // Same randomized count as processAttachment: 2 to 4 tries, for retriable errors only.
            // Unlike for attachments, a failure here is not written to the result's message.
            Random r = new Random();
            int retryTotal = r.nextInt(3) + 1;
            int retryCount = 0;
            String itemID = null;
            while (retryCount <= retryTotal) {
                try {
                    // Uploads the path preReleaseDocument stored on the event; the returned item
                    // ID is not used further.
                    itemID =
                            uploadFile(event.getDocumentFileName(), null, targetFolderID, event, false);
                    failure = null;
                } catch (CommitException ex) {
                    if (ex.getErrorNum().equals(ERR_UPLOADFILE_RETRIABLE)) {
                        failure = ex;
                        retryCount++;
                        continue;
                    } else {
                        throw ex;
                    }
                }
                // Break the retry loop
                break;
            }
            // Process errors happened during document uploading
            if (failure != null) {
                throw failure;
            } else {
                dcre.setResult(Boolean.TRUE);
            }
        }

        // Process attachment if needed
        if (event.getDocument().getAttachments() != null &&
            event.getDocument().getAttachments().size() != 0) {
            
            Map<String, String> attachmentFoldersMap = new HashMap<String, String>();
            int index = 0;
            for (DocumentEntity attachment : event.getDocument().getAttachments()) {
                
                processAttachment(index, attachment, event, attachmentFoldersMap);
                index++;
            }
            attachmentFoldersMap = null;
        }
    }

    /**
     * Checks a configuration before use and reports all problems at once, as newline-joined text
     * in one CaptureException. The index map is loaded before the state so the field checks below
     * can use it. userName is kept on the instance as a side effect.
     */
    @Override
    public void validateDriverConfig(byte[] state, CommitEventObject event) throws CaptureException {
        if (state == null || state.length == 0) {
            throw new CaptureException(resources.getString("ERR_CONFIG_EMPTY"));
        }
        // load configuration
        try {
            initIndexFieldMap(event);
        } catch (CommitException e) {
            throw new CaptureException(e.getMessage());
        }
        // Initialize the driver state
        initDriverState(state);

        List<String> errors = new ArrayList<String>();

        WorkspaceManagerSession wms = event.getWorkspaceManager();
        String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
        String profileID = event.getCommitProfile().getProfileID();
        // The password is only tested for being present; it is not sent anywhere here.
        char[] password = null;
        PasswordCredential pc =
            (PasswordCredential)wms.loadCredentialForProcessing(workspaceID, profileID, profileID);
        if (pc != null) {
            userName = pc.getName();
            password = pc.getPassword();
        }
        
        if (userName == null || userName.isEmpty()) {
            errors.add(resources.getString("TXT_EMPTYUSERNAME"));
        }
        if (password == null || password.length == 0) {
            errors.add(resources.getString("TXT_EMPTYPASSWORD"));
        }

        if (config.getServerURL() == null || config.getServerURL().isEmpty()) {
            errors.add(resources.getString("TXT_EMPTYSERVERURL"));
        } else {
            try {
                CommitTargetUrlSecurity.validateHttpUrl(config.getServerURL(), "Docs server URL");
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
            }
        }

        if (config.getParentFolderID() == null || config.getParentFolderID().isEmpty()) {
            errors.add(resources.getString("TXT_EMPTYPARENTFOLDER"));
        }

        // Entries of the lowercase hex 8-4-4-4-12 form are treated as index field IDs and must
        // exist in the workspace index definitions. Other entries, such as the %SYSTEMDATE_...%
        // tokens, are not checked here.
        String metadataRegex = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

        if (config.isCreateSubFolders() && !config.getSubFolderFields().isEmpty()) {
            for (String subFolderField : config.getSubFolderFields()) {
                if (subFolderField.matches(metadataRegex)) {
                    // check for deleted/invalid index name in Field definition
                    if (mapIndexDefinitions.get(subFolderField) == null) {
                        errors.add(getFormattedString("TXT_INVALIDSUBFOLDERFIELD", subFolderField));
                    }
                }
            }
        }

        if (config.isNameDoc() && !config.getDocFileFields().isEmpty()) {
            for (String docFileField : config.getDocFileFields()) {
                if (docFileField.matches(metadataRegex)) {
                    // check for deleted/invalid index name in Field definition
                    if (mapIndexDefinitions.get(docFileField) == null) {
                        errors.add(getFormattedString("TXT_INVALIDDOCFILENAMEFIELD", docFileField));
                    }
                }
            }
        }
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
    // Utility methods

    private static String getFormattedString(String sKey, Object ... args) {
        // MessageFormat reads a lone quote as the start of a quoted section. Example: "can't open
        // {0}" would print "cant open {0}" with no substitution, while the doubled form prints
        // "can't open X". Bundle texts therefore cannot use quoting on purpose.
        String value = resources.getString(sKey);
        // escape single quote for MessageFormat
        value = value.replaceAll("'", "''");
        value = MessageFormat.format(value, args);
        return value;
    }

    private static void logInfo(String sKey, CommitEventObject event, Object ... args) {
        // Same formatting as getFormattedString, written at info level to the event's logger.
        String value = resources.getString(sKey);
        // escape single quote for MessageFormat
        value = value.replaceAll("'", "''");
        value = MessageFormat.format(value, args);
        event.getLogger().info(value);
    }

    /**
     * Rebuilt on each call from the workspace's stored definitions; a load failure becomes
     * ERR_LOADINGINDEXES. A repeated index field ID keeps the last definition.
     */
    private void initIndexFieldMap(CommitEventObject event) throws CommitException {
        List<IndexDefinitionEntity> indexDefs = null;
        String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
        try {
            indexDefs = event.getWorkspaceManager().loadIndexDefinitions(workspaceID);
        } catch (CaptureException e) {
            throw new CommitException(ERR_LOADINGINDEXES, e.getMessage());
        }
        mapIndexDefinitions = new HashMap<String, IndexDefinitionEntity>();
        for (IndexDefinitionEntity indexDef : indexDefs) {
            String indexID = indexDef.getIndexFieldID();
            mapIndexDefinitions.put(indexID, indexDef);
        }
    }

    /**
     * The order matters: the URL is checked before any client exists, the token is built before
     * any request, and the parent folder is read only after the home folder answers. Example
     * token: user "user" with password "pass" gives "dXNlcjpwYXNz".
     */
    private void initConnection(CommitEventObject event) throws CommitException, CaptureException {
        logInfo("LOG_INITCONN", event);

        try {
            CommitTargetUrlSecurity.validateHttpUrl(config.getServerURL(), "Docs server URL");
        } catch (IllegalArgumentException e) {
            throw new CaptureException(e.getMessage(), e);
        }

        initClient();
        WorkspaceManagerSession wms = event.getWorkspaceManager();
        String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
        String profileID = event.getCommitProfile().getProfileID();
        PasswordCredential pc = null;

        pc =
                (PasswordCredential)wms.loadCredentialForProcessing(workspaceID, profileID, profileID);

        userName = pc.getName();
        char[] password = pc.getPassword();
        String tempAuthString = userName + ":" + String.valueOf(password);
        try {
              authString = DatatypeConverter.printBase64Binary(tempAuthString.getBytes("UTF-8")); 
        } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
        }

        
        // Same 2 to 4 randomized attempts for the home-folder check. Each failure is logged as
        // severe, and the last one is thrown as ERR_CONN.
        Random r = new Random();
        int retryTotal = r.nextInt(3) + 1;
        int retryCount = 0;
        Exception failure = null;
        String errMsg = null;
        while (retryCount <= retryTotal) {
            try {
                connDocsHome();
                failure = null;
            } catch (Exception ex) {
                failure = ex;
                retryCount++;
                errMsg = getFormattedString("ERR_FAILTOCONNECT", config.getServerURL(), userName);
                event.getLogger().severe(errMsg);

                continue;
            }

            break;
        }
        if (failure != null) {
            throw new CommitException(ERR_CONN, errMsg, failure);
        }
        // The parent folder is tried once; a failure becomes ERR_PARENT, naming the configured
        // folder ID.
        try {
            connParentFolder();
        } catch (Exception ex) {
            errMsg = getFormattedString("ERR_NOPARENTFOLDER", config.getParentFolderID(), userName);
            throw new CommitException(ERR_PARENT, errMsg, ex);
        }
        logInfo("LOG_PARENTFOLDER", event, config.getParentFolderID(), config.getParentFolderName());

    }

    /**
     * Creates a fresh client per connection. Jackson handles the JSON response classes, and
     * MultiPartFeature is needed to write the FormDataMultiPart upload body.
     */
    private void initClient() {
        ClientConfig cc = new ClientConfig();
        docsClient = ClientBuilder.newClient(cc);
        docsClient.register(JacksonFeature.class);
        docsClient.register(MultiPartFeature.class);
    }


    /**
     * GET on the caller's own home folder; a 200 shows that the URL and credentials work. The body
     * is read into Folder but not used.
     */
    private void connDocsHome() throws CaptureException {
        String resourceURL = config.getDocsURL() + "/api/1.1/folders/self";
        WebTarget homeResource = docsClient.target(resourceURL);
        Response response = null;

        try {
            response = homeResource.request().header(HttpHeaders.AUTHORIZATION, "Basic " + authString).get();
        } catch (Exception ex) {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                // Ignore if close failed
            }
            throw new CaptureException(ex);
        }
        if (response.getStatus() != 200) {
            String error = response.getStatus() + ": " + response.getStatusInfo();
            try {
                response.close();
            } catch (Exception e) {
                // Ignore if close failed
            }
            throw new CaptureException(error);
        }
        Folder docsHome = response.readEntity(Folder.class);
    }


    /**
     * Reads the configured parent folder and stores its server name in config. createSubFolders
     * uses that name as its starting name, and getDriverState would save it.
     */
    private void connParentFolder() throws CaptureException {
        String resourceURL = config.getDocsURL() + "/api/1.1/folders/" + config.getParentFolderID();
        WebTarget folderResource = docsClient.target(resourceURL);
        Response response = null;

        try {
            response = folderResource.request().header(HttpHeaders.AUTHORIZATION, "Basic " + authString).get();
        } catch (Exception ex) {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                // Ignore if close failed
            }

            throw new CaptureException(ex);
        }
        if (response.getStatus() != 200) {
            String error = response.getStatus() + ": " + response.getStatusInfo();
            try {
                response.close();
            } catch (Exception e) {
                // Ignore if close failed
            }
            throw new CaptureException(error);
        }
        Folder f = response.readEntity(Folder.class);
        config.setParentFolderName(f.getName());
    }

    /**
     * Formats the current time and cuts out one field using the span that FieldPosition reports.
     * Example: with pattern "MM-dd-yyyy", MONTH_FIELD spans 0 to 2, giving the two-digit month. If
     * the pattern lacks the field, the span stays 0 to 0 and the result is "".
     */
    private String getSystemDate(int option) {
        FieldPosition fp = new FieldPosition(option);
        StringBuffer dest1 = new StringBuffer();
        StringBuffer returnValue = outputDateFormat.format(new Date(), dest1, fp);
        return returnValue.substring(fp.getBeginIndex(), fp.getEndIndex());
    }

    /**
     * Walks down from the configured parent with one listing per level, following a folder whose
     * name matches ignoring case. At the first level not found, it creates that level and every
     * deeper one, each inside the one before. Example: ["Region", "East"] where only Region exists
     * sets index to 1 and creates East inside Region. Either way, targetFolderID ends at the last
     * level.
     */
    private void createSubFolders(List<String> subFolders,
                                  CommitEventObject event) throws CommitException {
        String currFolderID = config.getParentFolderID();
        String currFolderName = config.getParentFolderName();
        String resourceURL;

        int index = -1;

        for (int i = 0;i < subFolders.size();i++) {
            String currSubFolderName = subFolders.get(i);

            // An empty level ends the path at the current folder. Validated input has none,
            // because validateSubFolders drops empties.
            if (currSubFolderName == null || currSubFolderName.isEmpty()) {
                targetFolderName = currFolderName;
                targetFolderID = currFolderID;
                return;
            }
            resourceURL = config.getDocsURL() + "/api/1.1/folders/" + currFolderID + "/items";
            WebTarget folderResource =
                docsClient.target(resourceURL).queryParam("filterName", currSubFolderName);

            Response response = null;

            try {
                response = folderResource.request().header(HttpHeaders.AUTHORIZATION, "Basic " + authString).get();
            } catch (Exception ex) {
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (Exception e) {
                    // Ignore if close failed
                }
                throw new CommitException(ERR_GETDOCSFOLDER, ex.getMessage());
            }

            // Both 200 and 201 are accepted for the listing.
            if (response.getStatus() != 200 && response.getStatus() != 201) {
                String msg =
                    getFormattedString("ERR_GETDOCSFOLDER", currFolderName, currFolderID,
                                       response.getStatus() + ": " + response.getStatusInfo());
                try {
                    response.close();
                } catch (Exception e) {
                    // Ignore if close failed
                }
                throw new CommitException(ERR_GETDOCSFOLDER, msg);
            }

            FolderItems fi = response.readEntity(FolderItems.class);
            boolean found = false;
            for (Item e : fi.getItems()) {
                if (e.getType().equals(TYPE_FOLDER) && e.getName().equalsIgnoreCase(currSubFolderName)) {
                    found = true;
                    currFolderID = e.getId();
                    currFolderName = e.getName();
                    logInfo("LOG_SUBFOLDER_EXIST", event, currFolderName);
                    break;
                }
            }
            if (!found) {
                index = i;
                break;
            }
        }

        // index stays -1 when every level was found, including when the list is empty, which
        // leaves the target at the parent folder.
        if (index < 0 || index >= subFolders.size()) { //all folders already exist
            targetFolderName = currFolderName;
            targetFolderID = currFolderID;
            return;
        }

        for (int i = index;i < subFolders.size();i++) {
            logInfo("LOG_CREATE_SUBFOLDER", event, subFolders.get(i));
            FolderItems sub =
                createSubFolder(currFolderID, currFolderName, subFolders.get(i), event);
            currFolderID = sub.getId();
            currFolderName = sub.getName();
        }
        targetFolderName = currFolderName;
        targetFolderID = currFolderID;
    }

    /**
     * Creates folderName inside parentID and uses the name as the description too. Backslashes are
     * escaped before quotes, for the same reason as in updateFieldValues. Only 201 counts;
     * otherwise the error code and message from the body go into ERR_CREATEFOLDER. The returned
     * item's ID and name become the next parent for the caller.
     */
    private FolderItems createSubFolder(String parentID, String parentName, String folderName,
                                        CommitEventObject event) throws CommitException {

        // escape the name for the JSON payload
        String escapedName = folderName.replace("\\", "\\\\").replace("\"", "\\\"");
        String jsonPayload =
            "{\"name\":\"" + escapedName + "\",\"description\":\"" + escapedName + "\"}";
        String resourceURL = config.getDocsURL() + "/api/1.1/folders/" + parentID;
        event.getLogger().info("Calling POST on " + resourceURL + " with payload " + jsonPayload);
        WebTarget folderResource = docsClient.target(resourceURL);
        Response response = null;
        try {
            response =
                    folderResource.request(MediaType.APPLICATION_JSON_TYPE)
                        .header(HttpHeaders.AUTHORIZATION, "Basic " + authString).post(Entity.json(jsonPayload));
        } catch (Exception ex) {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                // Ignore if close failed
            }
            throw new CommitException(ERR_CREATEFOLDER, ex.getMessage());
        }
        if (response.getStatus() != 201) {
            FolderItems fiError = response.readEntity(FolderItems.class);
            String error =
                getFormattedString("ERR_CREATEFOLDER", folderName, parentName,
                                   fiError.getErrorCode(), fiError.getErrorMessage());
            throw new CommitException(ERR_CREATEFOLDER, error);
        }
        return response.readEntity(FolderItems.class);
    }

    /**
     * Example: ["A", "B"] gives "A/B/", with a trailing slash; the result is used only in log and
     * error text.
     */
    private String getSubfolderPath(List<String> subFolders) {
        String path = "";

        for (String f : subFolders) {
            path = path + f + "/";
        }
        return path;
    }

    /**
     * Works in two passes. The first rejects a non-empty level after an empty one: ["A", "", "B"]
     * throws, while ["A", "B", ""] passes. The second cleans each non-empty level with the folder
     * rules and drops empties, so ["A", "B", ""] returns [A, B]. A level the cleaner refuses
     * throws ERR_INVALIDSUBFOLDERCHAR for the whole path.
     */
    private List<String> validateSubFolders(List<String> subFolders) throws CommitException {
        boolean empty = false;
        List<String> returnSubfolders = new ArrayList<String>();

        if (subFolders == null) {
            return returnSubfolders;
        }

        // an empty level may only be followed by empty levels
        for (String f : subFolders) {
            if (f == null || f.isEmpty()) {
                empty = true;
            } else {
                if (empty) {
                    String msg = getFormattedString("ERR_INVALIDSUBFOLDER", getSubfolderPath(subFolders));
                    throw new CommitException(ERR_INVALIDSUBFOLDER, msg);
                }
            }
        }

        for (String f : subFolders) {
            if (f != null && !f.isEmpty()) {
                // Do validation
                String validated =
                    validateFolderFileName(f, true, config.getFolderInvalidCharOption());
                if (validated == null) {
                    String msg =
                        getFormattedString("ERR_SUBFOLDER_INVALIDCHAR", getSubfolderPath(subFolders));
                    throw new CommitException(ERR_INVALIDSUBFOLDERCHAR, msg);
                } else {
                    returnSubfolders.add(validated);
                }
            }
        }
        return returnSubfolders;
    }

   /**
    * Returns a usable name, or null to refuse it. With option 0, control characters and the
    * characters \ / * " < > | ? : are removed and names over 250 characters are cut; any other
    * option refuses them. Example with option 0: " a:b*c " becomes "abc".
    */
   private String validateFolderFileName(String name, boolean folderOnly, int option) {
       String cleanName = "";

       name = name.trim();

       for (int i = 0; i < name.length(); i++) {
           char c = name.charAt(i);

           int ascii = (int) c;

           if ((ascii < 0x20) && (ascii >= 0) || (ascii == 0x7f)) {
               // Control characters are dropped
               if (option != 0) {
                   // Unable to replace, return null
                   return null;
               }
           } else if (c == '\\' || c == '/' || c == '*' || c == '"' || c == '<' || c == '>' ||
               c == '|' || c == '?' || c == ':') {
               if (option != 0) {
                   // Unable to replace, return null
                   return null;
               }
           } else {
               cleanName = cleanName + Character.toString(c);
           }
       }

       // Trimming again covers spaces exposed by removed characters, and a name with everything
       // removed is refused.
       cleanName = cleanName.trim();
       if (cleanName.isEmpty()) {
           return null;
       }
       // Leading "._" pairs are stripped repeatedly, trimming after each. Example: "._ ._x"
       // becomes "x", while "._ ._" is refused once only "._" remains.
       if (cleanName.startsWith("._")) {
           boolean found = true;
           if (cleanName.length() == 2) {
               return null;
           }

           while (found) {
               cleanName = cleanName.substring(2);
               cleanName = cleanName.trim();
               if (cleanName.startsWith("._")) {
                   if (cleanName.length() == 2) {
                       return null;
                   }
               } else {
                   found = false;
               }
           }
       }

       // "." and ".." are refused. The device-name check after this compares whole names ignoring
       // case, so "con" is refused while "con.txt" passes.
       if (cleanName.equals(".") || cleanName.equals("..")) {
           return null;
       }
       
       // check reserved filenames 

       if (cleanName.equalsIgnoreCase("CON") || cleanName.equalsIgnoreCase("PRN") ||
           cleanName.equalsIgnoreCase("AUX") || cleanName.equalsIgnoreCase("CLOCK$") ||
           cleanName.equalsIgnoreCase("NUL") || cleanName.equalsIgnoreCase("NULL") ||
           cleanName.equalsIgnoreCase("COM0") || cleanName.equalsIgnoreCase("COM1") ||
           cleanName.equalsIgnoreCase("COM2") || cleanName.equalsIgnoreCase("COM3") ||
           cleanName.equalsIgnoreCase("COM4") || cleanName.equalsIgnoreCase("COM5") ||
           cleanName.equalsIgnoreCase("COM6") || cleanName.equalsIgnoreCase("COM7") ||
           cleanName.equalsIgnoreCase("COM8") || cleanName.equalsIgnoreCase("COM9") ||
           cleanName.equalsIgnoreCase("LPT0") || cleanName.equalsIgnoreCase("LPT1") ||
           cleanName.equalsIgnoreCase("LPT2") || cleanName.equalsIgnoreCase("LPT3") ||
           cleanName.equalsIgnoreCase("LPT4") || cleanName.equalsIgnoreCase("LPT5") ||
           cleanName.equalsIgnoreCase("LPT6") || cleanName.equalsIgnoreCase("LPT7") ||
           cleanName.equalsIgnoreCase("LPT8") || cleanName.equalsIgnoreCase("LPT9") ||
           cleanName.equalsIgnoreCase(".DS_Store")) {
           return null;
       }

       //Avoid some invalid folder names.
       if (folderOnly) {
           // These names are refused only when folderOnly is true, so a file may still use them.
           if (cleanName.equalsIgnoreCase("Users") ||
               cleanName.equalsIgnoreCase("_shortcuts") ||
               cleanName.equalsIgnoreCase("REALITEMS") ||
               cleanName.equalsIgnoreCase("Personal Libraries") ||
               cleanName.equalsIgnoreCase("Shared by Me") ||
               cleanName.equalsIgnoreCase("Shared With Me") ||
               cleanName.equalsIgnoreCase("Favorites") ||
               cleanName.equalsIgnoreCase("Trash")) {
               return null;
           }
       }

       // Length is checked last, after all refusals; option 0 keeps the first 250 characters.
       if (cleanName.length() > 250) {
           if (option != 0) {
               return null;
           } else {
               // Do replacement
               cleanName = cleanName.substring(0, 250);
               return cleanName;
           }
       }
       return cleanName;
   }

    /**
     * Resolves each configured subfolder entry in order: the shared metadata value first, then the
     * system date parts, then the document's index value. A defined index with no value yields "",
     * which validateSubFolders accepts only at the end of the path. Entries matching no index
     * definition are gathered and reported together as ERR_INVALIDFIELD. With subfolders turned
     * off, the list is empty.
     */
    private List<String> getSubFolderStructure(CommitEventObject event) throws ParseException,
                                                                               CommitException {
        List<String> subFolders = new ArrayList<String>();

        if (config.isCreateSubFolders()) {
            String invalidIndexNames = "";
            DocumentEntity document = event.getDocument();
            for (String def : config.getSubFolderFields()) {
                String namePart =
                    CommitDriverCommonMetadata.getCommonMetadataValue(def, event, outputDateFormat);
                if (namePart == null) {
                    if (def.equals("%SYSTEMDATE_YEAR%")) {
                        namePart = getSystemDate(DateFormat.YEAR_FIELD);
                    } else if (def.equals("%SYSTEMDATE_MONTH%")) {
                        namePart = getSystemDate(DateFormat.MONTH_FIELD);
                    } else if (def.equals("%SYSTEMDATE_DAY%")) {
                        namePart = getSystemDate(DateFormat.DATE_FIELD);
                    } else {
                        IndexValue indexValue = getIndexValue(document, def);
                        if (indexValue != null) {
                            namePart = formatIndexData(event, indexValue);
                        } else if (mapIndexDefinitions.containsKey(def)) {
                            // The index is in index definition, but the index value is empty
                            namePart = "";
                        } else {
                            // index can not found in index definition
                            if (invalidIndexNames.isEmpty()) {
                                invalidIndexNames = def;
                            } else {
                                invalidIndexNames = invalidIndexNames + ", " + def;
                            }
                        }
                    }
                }

                if (namePart != null) {
                    subFolders.add(namePart);
                }
            }

            if (!invalidIndexNames.isEmpty()) {
                throw new CommitException(ERR_INVALIDFIELD,
                                          getFormattedString("ERR_INVALIDFIELD", invalidIndexNames));
            }
        }
        return subFolders;
    }

    /**
     * Scans for the first value whose field ID equals the given ID; returns null when the document
     * has none.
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
     * Null or blank values come back unchanged. Dates are parsed from the stored UTC string and
     * formatted with outputDateFormat. Floats swap the stored '.' for the locale's decimal
     * separator, so "3.5" becomes "3,5" under a German locale. Other types pass through. The field
     * ID must be in mapIndexDefinitions.
     */
    private String formatIndexData(CommitEventObject event, IndexValue indexValue) throws ParseException {
        String returnData = indexValue.getFieldValue();
        if (returnData != null && !returnData.trim().isEmpty()) {
            IndexDefinitionEntity idx = mapIndexDefinitions.get(indexValue.getFieldID());

            if (idx.getDataType() == IndexDefinitionEntity.FT_DATE) {
                returnData = outputDateFormat.format(DateUtil.dateFromUTCString(returnData));
            } else if (idx.getDataType() == IndexDefinitionEntity.FT_FLOAT) {
                Locale locale = event.getCommitProfile().getDefaultLocale();
                if (locale == null) {
                    locale = Locale.getDefault();
                }
                DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);

                returnData = returnData.replace('.', dfs.getDecimalSeparator());
            }
        }

        return returnData;
    }

    /**
     * Picks the base name: the source file name when configured and the first page came from a
     * source file, else the name built from fields, else the first page's item ID. The base is
     * cleaned with the file rules, then an extension is added unless the name already ends with
     * it, ignoring case. Example: "Invoice" with "pdf" gives "Invoice.pdf", while "scan.PDF" stays
     * as it is.
     */
    private String getDocumentFileName(String originalName, String ext, DocumentEntity doc,
                                       CommitEventObject event) throws ParseException,
                                                                       CommitException {
        String fileName = null;
        // The first page's batch item decides the naming path, so the document must have at least
        // one page.
        String sourceFormat = doc.getDocumentPages().get(0).getBatchItemEntity().getSourceFormat();
        // Use the original file name if configured and original file exist
        if (config.isUseOriginalFileName() && sourceFormat != null &&
            !sourceFormat.trim().isEmpty()) {
            fileName =  doc.getDocumentPages().get(0).getBatchItemEntity().getSourceFileName();
        } else if(config.isNameDoc()){
            fileName = generateFileName(event);
        } else {
            fileName = doc.getDocumentPages().get(0).getBatchItemEntity().getItemID();
        }

        if (fileName == null || fileName.trim().isEmpty()) {
            String msg = resources.getString("ERR_DOCFILENAMEBLANK");
            throw new CommitException(ERR_BLANKFILENAME, msg);
        } else {
            String validated =
                validateFolderFileName(fileName, false, config.getDocFileInvalidCharOption());

            if (validated == null) {
                String msg = getFormattedString("ERR_INVALIDDOCNAMECHAR", fileName);
                throw new CommitException(ERR_INVALIDDOCNAMECHAR, msg);
            } else {
                String extension = null;
                // For pages from a source file, the extension is taken from originalName after its
                // last dot; otherwise it comes from the export driver.
                if (sourceFormat != null && !sourceFormat.trim().isEmpty()) {
                    if (originalName.contains(".")) {
                        extension = originalName.substring(originalName.lastIndexOf(".") + 1);
                    } 
                } else {
                    extension = ext;
                }

                // Add extension if the file name does not have extension
                if (extension != null && !extension.isEmpty() &&
                    !validated.toLowerCase().endsWith("." + extension.toLowerCase())) {
                    validated = validated + "." + extension;
                }

                return validated;
            }
        }
    }

    /**
     * Joins the configured parts with the delimiter; a null delimiter means none. An empty first
     * part leaves the name empty, so the next part starts the name without a delimiter. With
     * delimiter "_", values "" and "Y" give "Y", while "X" and "" give "X_". Unknown field IDs are
     * gathered and thrown together as ERR_INVALIDFIELD.
     */
    private String generateFileName(CommitEventObject event) throws ParseException,
                                                                    CommitException {
        String invalidIndexNames = "";
        String fileName = "";
        DocumentEntity document = event.getDocument();
        String delim = config.getDocFileDelimiter();
        if (delim == null) {
            delim = "";
        }
        for (String def : config.getDocFileFields()) {
            String namePart =
                CommitDriverCommonMetadata.getCommonMetadataValue(def, event, outputDateFormat);
            if (namePart == null) {
                IndexValue indexValue = getIndexValue(document, def);
                if (indexValue != null) {
                    namePart = formatIndexData(event, indexValue);
                } else if (mapIndexDefinitions.containsKey(def)) {
                    // The index is in index definition, but the index value is empty
                    namePart = "";
                } else {
                    // index can not found in index definition
                    if (invalidIndexNames.isEmpty()) {
                        invalidIndexNames = def;
                    } else {
                        invalidIndexNames = invalidIndexNames + ", " + def;
                    }
                }
            }
            
            if (namePart != null) {
                if (fileName.isEmpty()) {
                    fileName = namePart;
                } else {
                    fileName = fileName + delim + namePart;
                }
            }
        }
        
        if (!invalidIndexNames.isEmpty()) {
            throw new CommitException(ERR_INVALIDFIELD, getFormattedString("ERR_INVALIDFIELD", invalidIndexNames));
        }
        return fileName;
    }
    
    /**
     * Uploads one local file as a multipart POST to files/data. The parts are the parameters
     * naming the parent folder with TimeStampSuffix duplicate handling, the file stream, and, for
     * the main document with metadata enabled, a metadataValues JSON part. A 503, a 504 or a size
     * mismatch is retriable; any other status or exception is not. Returns the new item ID.
     */
    private String uploadFile(String documentFileName, String uploadName, String folderID,
                              CommitEventObject event, boolean isDocAttachment) throws CommitException {
        logInfo("LOG_UPLOAD", event, documentFileName);

        String errMsg = null;

        FileInputStream fileIn = null;
        boolean retriable = false; // Indicate if the error is retriable

        Response response = null;
        String itemID = null;

        String jsonPayload =
            "{\"parentID\":\"" + folderID + "\",\"duplicateResolution\":\"TimeStampSuffix\"}";


        try {
            FormDataMultiPart formDataMultiPart = new FormDataMultiPart();

            FormDataBodyPart fdpjson =
                new FormDataBodyPart("jsonInputParameters", jsonPayload);

            formDataMultiPart.bodyPart(fdpjson);

            File f = new File(documentFileName);
            // Attachments pass their computed name; the main document uses the file name of its
            // local path.
            if (uploadName == null) {
                uploadName = f.getName();
            }
            fileIn = new FileInputStream(f);
            StreamDataBodyPart sdp =
                new StreamDataBodyPart("primaryFile", fileIn, uploadName);
            formDataMultiPart.bodyPart(sdp);

            // colName comes from processMetadata for this document, so preReleaseDocument must
            // have run first.
            if (config.isEnableMetadata() && !isDocAttachment) {
                jsonPayload = updateFieldValues(colName, event);
                fdpjson =
                        new FormDataBodyPart("metadataValues", jsonPayload);
                fdpjson.setMediaType(MediaType.APPLICATION_JSON_TYPE);
                formDataMultiPart.bodyPart(fdpjson);
            }

            WebTarget webTarget = docsClient.target(config.getDocsURL() + "/api/1.1/files/data");
            response = webTarget.request()
                                .header(HttpHeaders.AUTHORIZATION, "Basic " + authString)
                                .post(Entity.entity(formDataMultiPart, "multipart/form-data"));

            if (response.getStatus() != 200 && response.getStatus() != 201) {
                // Process non-2xx http response value
                if (response.getStatus() == 503 || response.getStatus() == 504) {
                    retriable = true;
                } else {
                    retriable = false;
                    
                }

                // The error body is read as an Item to get the server's error code and message for
                // ERR_UPLOADFILE.
                Item itemError = response.readEntity(Item.class);
                
                errMsg =
                    getFormattedString("ERR_UPLOADFILE", event.getDocument().getDocumentID(),
                                       config.getServerURL(), userName, itemError.getErrorCode(),
                                       itemError.getErrorMessage());
                try {
                    response.close();
                } catch (Exception e) {
                    // Ignore if close failed
                }
            } else {
                Item item = response.readEntity(Item.class);
                // Get the item ID
                itemID = item.getId();
                logInfo("LOG_FILEUPLOADED", event, itemID);
                // Check the file size
                long returnSize = 0;
                long origSize = f.length();
                try {
                    // A size that is missing or not a number becomes -1, which never equals a file
                    // length and so counts as a mismatch.
                    returnSize = new Long(item.getSize());
                } catch (NumberFormatException ex) {
                    returnSize = -1;
                }

                if (origSize != returnSize) {
                    // If the file size is not equal to original file size, consider this
                    // issue as retriable.
                    retriable = true;
                    errMsg =
                            getFormattedString("ERR_FILESIZE", event.getDocument().getDocumentID(),
                                               origSize, item.getId(), returnSize);
                    // The mismatched copy is deleted before the retriable error is raised, so a
                    // retry does not leave it next to the new upload.
                    deleteFile(item.getId(), event);
                    itemID = null;
                }
            }
        } catch (Exception ex) {
            // Any exception in the block, such as a missing local file or a metadata formatting
            // error, is non-retriable. Errors built above are thrown only after the finally block
            // closes the stream.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                 // Ignore if close failed
            }
            throw new CommitException(ERR_UPLOADFILE_NONRETRIABLE, ex.getMessage(), ex);
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only when no exception was thrown. A set errMsg means a status or size problem,
        // and the retriable flag picks the number the retry loops test.
        if (errMsg != null) {
            if (retriable) {
                throw new CommitException(ERR_UPLOADFILE_RETRIABLE, errMsg);
            } else {
                throw new CommitException(ERR_UPLOADFILE_NONRETRIABLE, errMsg);   
            }
        }
        return itemID;
    }

    /**
     * Makes 2 to 4 DELETE attempts and logs each failure as severe. It never throws, so the
     * caller's retriable error stays the one reported.
     */
    private void deleteFile(String id, CommitEventObject event) {
        logInfo("LOG_DELETEFILE", event, id);

        Random r = new Random();
        int retryTotal = r.nextInt(3) + 1;
        int retryCount = 0;

        while (retryCount <= retryTotal) {
            Response response = null;
            try {
                String resourceURL = config.getDocsURL() + "/api/1.1/files/" + id;
                WebTarget delResource = docsClient.target(resourceURL);

                response = delResource.request().header(HttpHeaders.AUTHORIZATION, "Basic " + authString).delete();

                if (response.getStatus() != 200) {
                    String errMsg = getFormattedString("ERR_DELETEFILE", id, response.getStatus());
                    event.getLogger().severe(errMsg);
                    retryCount++;
                    try {
                        response.close();
                    } catch (Exception e) {
                        // Ignore if close failed
                    }
                } else {
                    DeleteFileResponse dfr = response.readEntity(DeleteFileResponse.class);
                    break;
                }
            } catch (Exception ex) {
                retryCount++;
                String errMsg = getFormattedString("ERR_DELETEFILE", id, ex.getMessage());
                event.getLogger().severe(errMsg);

                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (Exception e) {
                    // Ignore if close failed
                }

            }
        }
    }

}
