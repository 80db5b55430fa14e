/*
 * Holds the settings for one email import source: the server and how to connect to it, the folders
 * and filters, the attachment name masks, how bodies and EML files become documents, what happens
 * to handled messages, note content, batch priority, and per-account tokens. Each attachment mask
 * is kept in two forms, the wildcard list the user entered and a regular expression derived from
 * it. The expressions live in transient fields that are rebuilt whenever a mask setter runs and
 * again in readObject after deserialization. Connection timeout, operation timeout, the debug flag
 * and buffer size come from JVM system properties, which their getters parse again on every call.
 * The int constants name the codes stored in the matching int fields.
 */
package oracle.odc.importprocessor.email;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.odc.importprocessor.ImportSourceConfiguration;

public class EmailSourceConfiguration implements ImportSourceConfiguration {
   private final static long serialVersionUID=1;

    /**
     * Codes for postProcessingSuccessOption and postProcessingFailureOption; the constructor
     * chooses DELETE for success and DO_NOT_DELETE for failure, and the setters accept any int.
     */
    public static final int POST_PROCESSING_DELETE = 0;
    public static final int POST_PROCESSING_MOVE = 1;
    public static final int POST_PROCESSING_DO_NOT_DELETE = 2;
    public static final int POST_PROCESSING_DELETE_AND_FORWARD = 3;
    
    public static final int IMPORT_MSG_BODY_AS_TEXT = 0;
    public static final int IMPORT_MSG_BODY_AS_EML = 1;

    /**
     * noteLocation starts at NOTE_LOCATION_BATCH through its field initializer.
     */
    public static final int NOTE_LOCATION_BATCH = 0;
    public static final int NOTE_LOCATION_DOCUMENT = 1;
    
    public static final int FILTER_OPERATOR_AND = 0;
    public static final int FILTER_OPERATOR_OR = 1;
    
    /**
     * Distinct powers of two, so they combine with bitwise OR into one int: for example FROM |
     * SUBJECT = 2 + 8 = 10, and all six together give 63 (0x3F), the value the constructor puts in
     * noteMask.
     */
    public static final int NOTEMASK_DATETIME = 1;
    public static final int NOTEMASK_FROM = 2;
    public static final int NOTEMASK_TO = 4;
    public static final int NOTEMASK_SUBJECT = 8;
    public static final int NOTEMASK_MESSAGE = 16;
    public static final int NOTEMASK_MESSAGE_ID = 32;

    public static final int DOCUMENT_ORDERING_MESSAGE_BODY_FILE = 0;
    public static final int DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE = 1;
    public static final int DOCUMENT_ORDERING_ENTIRE_EMLFILE = 2;
    public static final int DOCUMENT_ORDERING_ATTACHMENTS = 3;
    
    private EmailProtocol protocol = EmailProtocol.IMAP;
    
    //EWS and OAUTH
    private EmailConnectionType connectionType = EmailConnectionType.IMAP;

    private EmailConnectionSecurity imapConnectSecurity = EmailConnectionSecurity.SSL_TLS;

    private boolean allowFallback;
    
    private String serverName;
    
    /**
     * 993 is the standard port for IMAP over SSL/TLS, which matches the SSL_TLS default of
     * imapConnectSecurity; setPort stores any value without a range check.
     */
    private int port = 993;

    /**
     * The 0 initializer is replaced in the constructor by the parsed connection_timeout system
     * property.
     */
    private int connectionTimeout = 0;

    /**
     * The 0 initializer is replaced in the constructor by the parsed operation_timeout system
     * property.
     */
    private int timeout = 0;
    
    /**
     * The constructor starts this as a one-element list holding "inbox"; setFolderList stores the
     * caller's list reference as given, null included.
     */
    private List<String> folderList;
    
    private boolean processSubfolders;
    
    private boolean filterFromAddressEnabled;
    
    private String filterFromAddress;
    
    private boolean filterSubjectEnabled;
    
    private String filterSubject;
    
    private boolean filterMessageBodyEnabled;
    
    private String filterMessageBody;

    private String attachmentsMask; // include attachments names by pattern
    
    private String attachmentsExcludeMask; // exclude attachments names by pattern

    private int includeMessageBodyOption;

    private boolean includeMessageBodyFile;
    
    private boolean includeEntireEMLFile;
    
    /**
     * Starts as an empty list; the setter replaces the reference with the caller's list.
     */
    private List<Integer> emailDocumentOrder;
    
    private boolean includeMessageBodyWithoutAttachments;
    
    private int postProcessingFailureOption;
    
    private int postProcessingSuccessOption;
    
    private String postProcessingFailureMoveFolder;
    
    private String postProcessingSuccessMoveFolder;
    
    private String postProcessingFailureForwardToEmail;
    
    private String postProcessingSuccessForwardToEmail;

    private int noteLocation = NOTE_LOCATION_BATCH;

    private int noteMask;

    private int searchOperator;

    private boolean determineBatchPriority;
    
    private int batchPriorityLow;
    private int batchPriorityNormal;
    private int batchPriorityHigh;
    
    /**
     * Overwritten in the constructor by the parsed javamail_debug property.
     */
    private boolean javamailDebug = false;

    /**
     * Has no initializer and is not set in the constructor; getBufferSize parses the buffer_size
     * system property each time it is called.
     */
    private int bufferSize;

    //EWS and OAUTH
    private String exchangeServiceURL; //EWS endpoint

    /**
     * Used by getConnectionType, together with exchangeServiceURL, to pick EWS when connectionType
     * is null.
     */
    private boolean isExchangeMailOption; //Exchange

    private boolean postProcessIncludeExclude;

    private int exchangeServiceType;

    private String appClientId; 

    private String appTenantId;

    private String appScope;
    
    /**
     * 0 by default; limitEmailsRead is a separate flag, false by default, and neither setter
     * checks the other value.
     */
    private int maxEmailsRead = 0;

    private boolean limitEmailsRead;
    
    /**
     * Starts as an empty list, so a new instance never returns null here unless
     * setEmailAccounts(null) is called.
     */
    private List<String> emailAccounts; 
    
    private boolean processAttachedEmail;

    //End of EWS and OAUTH

    //OAUTH - user_token - map: user email --> OAuthToken entity
    private Map<String, OAuthToken> userToken;

    /**
     * Transient, so it is not written when the object is serialized; readObject rebuilds it from
     * attachmentsMask, and setAttachmentsMask refreshes it on every change.
     */
    private transient String attachmentsIncludeMaskRegEx;

    /**
     * On a newly constructed instance this stays null until setAttachmentsExcludeMask runs,
     * because the constructor builds only the include expression; after deserialization a null
     * exclude mask gives an empty string here instead.
     */
    private transient String attachmentsExcludeMaskRegEx;

    public EmailSourceConfiguration() {
        String strVal;

        // Integer.parseInt throws NumberFormatException when the property is missing or not
        // numeric, so construction fails without both timeout properties; Boolean.parseBoolean
        // below gives false for a missing debug property.
        strVal = System.getProperties().getProperty("oracle.odc.importprocessor.email.connection_timeout");
        connectionTimeout = Integer.parseInt(strVal);

        strVal = System.getProperties().getProperty("oracle.odc.importprocessor.email.operation_timeout");
        timeout = Integer.parseInt(strVal);

        strVal = System.getProperties().getProperty("oracle.odc.importprocessor.email.javamail_debug");
        javamailDebug = Boolean.parseBoolean(strVal);

        emailAccounts = new ArrayList<String>(); 

        userToken = new HashMap<String, OAuthToken>();
        
        folderList = new ArrayList<String>();
        folderList.add("inbox");
        
        // Goes through the setter so the include expression is built now as well; *.* turns into
        // .*\..* via attachmentsMaskToRegEx.
        setAttachmentsMask("*.*");

        // Defaults to true; no other shown code in this class reads the flag.
        allowFallback = true;
        
        postProcessingFailureOption = POST_PROCESSING_DO_NOT_DELETE;
        
        postProcessingSuccessOption = POST_PROCESSING_DELETE;
        
        // 0x3F = 1 + 2 + 4 + 8 + 16 + 32, so every NOTEMASK bit is on by default.
        noteMask = 0x3F;

        emailDocumentOrder = new ArrayList<Integer>();
    }

    /**
     * Restores the saved fields first, then rebuilds both transient expressions from the restored
     * masks; without these two calls both regex getters would return null on a deserialized
     * object.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        attachmentsIncludeMaskToRegEx();
        attachmentsExcludeMaskToRegEx();
    }

    /**
     * A null or empty include mask falls back to *.*, so the include expression is never empty: a
     * null mask gives .*\..*.
     */
    private void attachmentsIncludeMaskToRegEx() {
        String attachmentsIncludeMaskRegEx = getAttachmentsMask();
        if (attachmentsIncludeMaskRegEx == null || attachmentsIncludeMaskRegEx.isEmpty())
            attachmentsIncludeMaskRegEx = "*.*";
        this.attachmentsIncludeMaskRegEx = attachmentsMaskToRegEx(attachmentsIncludeMaskRegEx);
    }

    /**
     * Has no fallback: a null or empty exclude mask yields an empty string.
     */
    private void attachmentsExcludeMaskToRegEx() {
        String attachmentsExcludeMaskRegEx = getAttachmentsExcludeMask();
        this.attachmentsExcludeMaskRegEx =  attachmentsMaskToRegEx(attachmentsExcludeMaskRegEx);
    }

    /**
     * Turns a wildcard list into one regex alternation. Spaces are removed, the list is split on
     * commas and semicolons, each piece has every non-alphanumeric character backslash-escaped,
     * escaped ? then becomes . and escaped * becomes .*, and the pieces are joined with |. For
     * example, *.pdf; a?.doc becomes .*\.pdf|a.\.doc: after escaping, *.pdf reads \*\.pdf, and
     * replacing \* with .* leaves .*\.pdf.
     */
    private String attachmentsMaskToRegEx(String fileMask) {

        String filenamePattern = fileMask;

        // Null or empty input returns an empty string rather than a pattern.
        if (filenamePattern == null || filenamePattern.isEmpty())
            return "";

        // Strips every space, including spaces inside names, so an entry written as a b.txt is
        // matched as ab.txt.
        filenamePattern = filenamePattern.replace(" ", "");

        String spellcharmaskCommaSemicolon = "[,;]";

        // String.split drops trailing empty strings, so a trailing separator as in *.pdf; adds no
        // alternative. A leading empty piece leaves the pattern still empty, so it adds no |
        // either.
        String[] masks = filenamePattern.split(spellcharmaskCommaSemicolon);

        filenamePattern = "";
        for (String mask : masks) {
            if (!filenamePattern.isEmpty())
                filenamePattern += "|";

            // Escaping every character that is not an ASCII letter or digit makes dots, brackets
            // and similar characters literal; it also escapes ? and *, which the next two lines
            // turn back into wildcards.
            mask = mask.replaceAll("([^a-zA-Z0-9])","\\\\$1");
            // String.replace is literal, not regex, so this matches the two characters backslash
            // and question mark produced by the escaping step.
            mask = mask.replace("\\?", ".");
            mask = mask.replace("\\*", ".*");

            filenamePattern += mask.trim();     
        }
        return filenamePattern;
    }
    
    public void setProtocol(EmailProtocol protocol) {
        this.protocol = protocol;
    }
    
    public EmailProtocol getProtocol() {
        return protocol;
    }
    
    /**
     * Only a non-null, non-empty name is trimmed; null and empty strings are stored unchanged.
     */
    public void setServerName(String serverName) {
        if (serverName != null && !serverName.isEmpty()) {
            serverName = serverName.trim();    
        }
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setPort(int port) {
        this.port = port;
    }
    
    public int getPort() {
        return port;
    }
    
    public void setFolderList(List<String> folderList) {
        this.folderList = folderList;
    }
    
    public List<String> getFolderList() {
        return folderList;
    }
    
    public void setProcessSubfolders(boolean processSubfolders) {
        this.processSubfolders = processSubfolders;
    }
    
    public boolean isProcessSubfolders() {
        return processSubfolders;
    }
    
    public void setFilterFromAddress(String filterFromAddress) {
        this.filterFromAddress = filterFromAddress;
    }
    
    public String getFilterFromAddress() {
        return filterFromAddress;
    }

    public void setFilterSubject(String filterSubject) {
        this.filterSubject = filterSubject;
    }
    
    public String getFilterSubject() {
        return filterSubject;
    }

    public void setFilterMessageBody(String filterMessageBody) {
        this.filterMessageBody = filterMessageBody;
    }
    
    public String getFilterMessageBody() {
        return filterMessageBody;
    } 

    /**
     * Recomputes the include expression at once, so getAttachmentsIncludeMaskRegEx always matches
     * the latest mask.
     */
    public void setAttachmentsMask(String attachmentsMask) {
        this.attachmentsMask = attachmentsMask;
        attachmentsIncludeMaskToRegEx();
    }
    
    public String getAttachmentsMask() {
        return attachmentsMask;
    } 
    
    public String getAttachmentsIncludeMaskRegEx() {
        return attachmentsIncludeMaskRegEx;
    }

    /**
     * Recomputes the exclude expression at once, so getAttachmentsExcludeMaskRegEx matches the
     * latest mask.
     */
    public void setAttachmentsExcludeMask(String attachmentsExcludeMask) {
        this.attachmentsExcludeMask = attachmentsExcludeMask;
        attachmentsExcludeMaskToRegEx();
    }
    
    public String getAttachmentsExcludeMask() {
        return attachmentsExcludeMask;
    } 

    public String getAttachmentsExcludeMaskRegEx() {
        return attachmentsExcludeMaskRegEx;
    }
    
    public void setIncludeMessageBodyWithoutAttachments(boolean includeMessageBodyWithoutAttachments) {
        this.includeMessageBodyWithoutAttachments = includeMessageBodyWithoutAttachments;
    }

    public boolean isIncludeMessageBodyWithoutAttachments() {
        return includeMessageBodyWithoutAttachments;
    }
    
    public void setPostProcessingFailureOption(int postProcessingFailureOption) {
        this.postProcessingFailureOption = postProcessingFailureOption;
    }
    
    public int getPostProcessingFailureOption() {
        return postProcessingFailureOption;
    }
    
    public void setPostProcessingSuccessOption(int postProcessingSuccessOption) {
        this.postProcessingSuccessOption = postProcessingSuccessOption;
    }
    
    public int getPostProcessingSuccessOption() {
        return postProcessingSuccessOption;
    }
    
    public void setPostProcessingFailureMoveFolder(String postProcessingFailureMoveFolder) {
        this.postProcessingFailureMoveFolder = postProcessingFailureMoveFolder;
    }
    
    public String getPostProcessingFailureMoveFolder() {
        return postProcessingFailureMoveFolder;
    }

    public void setPostProcessingSuccessMoveFolder(String postProcessingSuccessMoveFolder) {
        this.postProcessingSuccessMoveFolder = postProcessingSuccessMoveFolder;
    }
    
    public String getPostProcessingSuccessMoveFolder() {
        return postProcessingSuccessMoveFolder;
    } 
    
    public void setPostProcessingFailureForwardToEmail(String postProcessingFailureForwardToEmail) {
        this.postProcessingFailureForwardToEmail = postProcessingFailureForwardToEmail;
    }
    
    public String getPostProcessingFailureForwardToEmail() {
        return postProcessingFailureForwardToEmail;
    }

    public void setPostProcessingSuccessForwardToEmail(String postProcessingSuccessForwardToEmail) {
        this.postProcessingSuccessForwardToEmail = postProcessingSuccessForwardToEmail;
    }
    
    public String getPostProcessingSuccessForwardToEmail() {
        return postProcessingSuccessForwardToEmail;
    }
    
    public void setAllowFallback(boolean allowFallback) {
        this.allowFallback = allowFallback;
    }
    
    public boolean isAllowFallback() {
        return allowFallback;
    }
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    /**
     * Parses the operation_timeout system property on every call rather than returning the field,
     * so a changed property takes effect without a new instance; a missing or non-numeric property
     * throws NumberFormatException.
     */
    public int getTimeout() {

        String strVal;
        int timeout;
        strVal = System.getProperties().getProperty("oracle.odc.importprocessor.email.operation_timeout");
        timeout = Integer.parseInt(strVal);
        return timeout;
    }
    
    public void setNoteLocation(int noteLocation) {
        this.noteLocation = noteLocation;
    }
    
    public int getNoteLocation() {
        return noteLocation;
    }

    public void setNoteMask(int noteMask) {
        this.noteMask = noteMask;
    }
    
    public int getNoteMask() {
        return noteMask;
    }

    public void setDetermineBatchPriority(boolean determineBatchPriority) {
        this.determineBatchPriority = determineBatchPriority;
    }
    
    public boolean isDetermineBatchPriority() {
        return determineBatchPriority;
    }
    
    public void setBatchPriorityLow(int batchPriorityLow) {
        this.batchPriorityLow = batchPriorityLow;
    }
    
    public int getBatchPriorityLow() {
        return batchPriorityLow;
    }
    
    public void setBatchPriorityNormal(int batchPriorityNormal) {
        this.batchPriorityNormal = batchPriorityNormal;
    }
    
    public int getBatchPriorityNormal() {
        return batchPriorityNormal;
    }
    
    public void setBatchPriorityHigh(int batchPriorityHigh) {
        this.batchPriorityHigh = batchPriorityHigh;
    }
    
    public int getBatchPriorityHigh() {
        return batchPriorityHigh;
    }

    public void setFilterFromAddressEnabled(boolean filterFromAddressEnabled) {
        this.filterFromAddressEnabled = filterFromAddressEnabled;
    }
    
    public boolean isFilterFromAddressEnabled() {
        return filterFromAddressEnabled;
    }
    
    public void setFilterSubjectEnabled(boolean filterSubjectEnabled) {
        this.filterSubjectEnabled = filterSubjectEnabled;
    }
    
    public boolean isFilterSubjectEnabled() {
        return filterSubjectEnabled;
    }
    
    public void setFilterMessageBodyEnabled(boolean filterMessageBodyEnabled) {
        this.filterMessageBodyEnabled = filterMessageBodyEnabled;
    }
    
    public boolean isFilterMessageBodyEnabled() {
        return filterMessageBodyEnabled;
    }
    
    public void setIncludeMessageBodyFile(boolean includeMessageBodyFile) {
        this.includeMessageBodyFile = includeMessageBodyFile;
    }
    
    public boolean isIncludeMessageBodyFile() {
        return includeMessageBodyFile;
    }
   
    public void setIncludeEntireEMLFile(boolean includeEntireEMLFile) {
        this.includeEntireEMLFile = includeEntireEMLFile;
    }
    
    public boolean isIncludeEntireEMLFile() {
        return includeEntireEMLFile;
    }
    
    public void setEmailDocumentOrder(List<Integer> emailDocumentOrder) {
        this.emailDocumentOrder = emailDocumentOrder;
    }
    
    public List<Integer> getEmailDocumentOrder() {
        return emailDocumentOrder;
    }

    public void setImapConnectSecurity(EmailConnectionSecurity imapConnectSecurity) {
        this.imapConnectSecurity = imapConnectSecurity;
    }

    public EmailConnectionSecurity getImapConnectSecurity() {
        return this.imapConnectSecurity;
    }

    public void setSearchOperator(int searchOperator) {
        this.searchOperator = searchOperator;
    }

    public int getSearchOperator() {
        return this.searchOperator;
    }

    public void setIncludeMessageBodyOption(int includeMessageBodyOption) {
        this.includeMessageBodyOption = includeMessageBodyOption;
    }

    public int getIncludeMessageBodyOption() {
        return this.includeMessageBodyOption;
    }

    public void setEmailAccounts(List<String> emailAccounts) {
        this.emailAccounts = emailAccounts;
    }

    public List<String> getEmailAccounts() {
        return emailAccounts;
    }

    public boolean isProcessAttachedEmail() {
        return processAttachedEmail;
    }

    public void setProcessAttachedEmail(boolean processAttachedEmail) {
        this.processAttachedEmail = processAttachedEmail;
    }

    /**
     * A null argument is replaced by an empty map; otherwise the caller's map is stored by
     * reference, so later changes the caller makes to it are visible here.
     */
    public void setUserToken(Map<String, OAuthToken> userToken){
        if(userToken == null)
            userToken = new HashMap<String, OAuthToken>();
        this.userToken = userToken;
    }
    /**
     * Never returns null: if the field is null, an empty map is created, stored and returned, so
     * callers can put tokens into it directly.
     */
    public Map<String, OAuthToken> getUserToken() {
        if(userToken== null) {
            userToken = new HashMap<String, OAuthToken>();
        }
        return userToken;
    }

    /**
     * Parses the connection_timeout system property on every call; a missing or non-numeric value
     * throws NumberFormatException.
     */
    public int getConnectionTimeout() {
        String strVal;
        int timeout;
        strVal = System.getProperties().getProperty("oracle.odc.importprocessor.email.connection_timeout");
        timeout = Integer.parseInt(strVal);
        return timeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout=connectionTimeout;
    }

    /**
     * Boolean.parseBoolean returns true only for the text true in any letter case, so a missing or
     * other value gives false.
     */
    public boolean getJavamailDebug() {
        String strVal;
        Boolean debug;
        strVal = System.getProperties().getProperty("oracle.odc.importprocessor.email.javamail_debug");
        debug = Boolean.parseBoolean(strVal);
        return debug;
    }

    public void setJavamailDebug(boolean javamailDebug) {
        this.javamailDebug=javamailDebug;
    }

    /**
     * Parses the buffer_size system property on every call; unlike the timeouts, the constructor
     * never reads this property, so a missing value surfaces only here, as NumberFormatException.
     */
    public int getBufferSize() {
        String strVal;
        int bufferSize;
        strVal = System.getProperties().getProperty("oracle.odc.importprocessor.email.buffer_size");
        bufferSize = Integer.parseInt(strVal);
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize=bufferSize;
    }

    //EWS and OAUTH
    public void setExchangeServiceURL(String exchangeServiceURL) {
        if (exchangeServiceURL != null && !exchangeServiceURL.isEmpty()) {
            exchangeServiceURL = exchangeServiceURL.trim();    
        }
        this.exchangeServiceURL = exchangeServiceURL;
    }

    public String getExchangeServiceURL() {
        return exchangeServiceURL;
    }

    public void setIsExchangeMailOption(boolean isExchangeMailOption) {
        this.isExchangeMailOption = isExchangeMailOption;
    }

    public boolean isIsExchangeMailOption() {
        return isExchangeMailOption;
    }

    public void setPostProcessIncludeExclude(boolean postProcessIncludeExclude) {
        this.postProcessIncludeExclude = postProcessIncludeExclude;
    }

    public boolean isPostProcessIncludeExclude() {
        return postProcessIncludeExclude;
    }

    public void setExchangeServiceType(int exchangeServiceType) {
        this.exchangeServiceType = exchangeServiceType;
    }
    
    public int getExchangeServiceType() {
        return exchangeServiceType;
    }

    /**
     * Stored as given, without the trimming that setAppTenantId and setAppScope apply.
     */
    public void setAppClientId(String appClientId) {
        this.appClientId = appClientId;
    }

    public String getAppClientId() {
        return appClientId;
    }

    public void setAppTenantId(String appTenantId) {
        if (appTenantId != null && !appTenantId.isEmpty()) {
            appTenantId = appTenantId.trim();    
        }
        this.appTenantId = appTenantId;
    }

    public String getAppTenantId() {
        return appTenantId;
    }

    public void setAppScope(String appScope) {
        if (appScope != null && !appScope.isEmpty()) {
            appScope = appScope.trim();    
        }
        this.appScope = appScope;
    }

    public String getAppScope() {
        return appScope;
    }

    /**
     * Stores any int, negative values included; the default is 0.
     */
    public void setMaxEmailsRead(int maxEmailsRead) {
        this.maxEmailsRead = maxEmailsRead;
    }
    
    public int getMaxEmailsRead() {
        return maxEmailsRead;
    }

    public void setConnectionType(EmailConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setLimitEmailsRead(boolean limitEmailsRead) {
        this.limitEmailsRead = limitEmailsRead;
    }

    public boolean isLimitEmailsRead() {
        return limitEmailsRead;
    }

    /**
     * The constructor starts the field at IMAP, so this branch runs only after
     * setConnectionType(null). For example, if isExchangeMailOption is true and exchangeServiceURL
     * is a non-empty string, the result is EWS; if the option is true but the URL is null or
     * empty, the result is IMAP. The choice is stored, so later changes to those two fields have
     * no effect until the field is set to null again.
     */
    public EmailConnectionType getConnectionType() {
        if (connectionType == null) {
            this.connectionType = isExchangeMailOption
                && (exchangeServiceURL != null && !exchangeServiceURL.isEmpty()) //EWS URL is specified
                ? EmailConnectionType.EWS 
                : EmailConnectionType.IMAP;
        }

        return connectionType;
    }
    //End of EWS and OAUTH
}
