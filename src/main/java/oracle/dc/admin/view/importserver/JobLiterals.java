/*
 * String constants for the import-job screens, each value spelled the same as its identifier, so a
 * stored or compared string maps back to its constant by name. They are grouped as repeat
 * intervals, file-source filter and sort options, email connection types and account kinds, email
 * fields, priority levels, message-body and attachment forms, and message keys. The class has no
 * state or behavior.
 */
package oracle.dc.admin.view.importserver;

public class JobLiterals {
    public static final String NOT_MAPPED = "NOT_MAPPED";

    // New import job name prefix
    public static final String LBL_NEWJOB = "LBL_NEWJOB";

    //Import RepeatInterval Constants
    public static final String FREQ_INACTIVE = "FREQ_INACTIVE";
    /**
     * Interval options run from FREQ_INACTIVE through FREQ_DAILY. The unit appears only in each
     * name; the values carry no number to compute with.
     */
    public static final String FREQ_30_SECOND = "FREQ_30_SECOND";
    public static final String FREQ_1_MINUTE = "FREQ_1_MINUTE";
    public static final String FREQ_5_MINUTE = "FREQ_5_MINUTE";
    public static final String FREQ_15_MINUTES = "FREQ_15_MINUTES";
    public static final String FREQ_30_MINUTES = "FREQ_30_MINUTES";
    public static final String FREQ_1_HOUR = "FREQ_1_HOUR";
    public static final String FREQ_DAILY = "FREQ_DAILY";

    //FileSource filter
    public static final String NONE = "NONE";
    /**
     * File-source filter choices, followed by the two sort directions.
     */
    public static final String FILE_NAME = "FILE_NAME";
    public static final String FILE_EXT = "FILE_EXT";
    public static final String FILE_CREATION_DATE = "FILE_CREATION_DATE";
    public static final String FILE_MODIFIED_DATE = "FILE_MODIFIED_DATE";
    public static final String ASCENDING = "ASCENDING";
    public static final String DESCENDING = "DESCENDING";

    /** Email Connection Type constants */
    public static final String IMAP = "IMAP";
    /**
     * Plain strings, separate from the EmailConnectionType enum that ImportJobsManager tests, so a
     * change to one does not update the other.
     */
    public static final String IMAP_SSL_TLS = "IMAP_SSL_TLS";
    public static final String IMAP_STARTTLS = "IMAP_STARTTLS";
    public static final String POP3 = "POP3";
    public static final String POP3_SSL_TLS = "POP3_SSL_TLS";
    public static final String SSL_TLS = "SSL_TLS";
    public static final String STARTTLS = "STARTTLS";

    /**
     * Account kinds, kept apart from the connection types above.
     */
    public static final String IMAP_SERVER = "IMAP_SERVER";
    public static final String MS_WEBSERVICE = "MS_WEBSERVICE";
    public static final String GMAIL = "GMAIL";
    public static final String MS_GRAPH = "MS_GRAPH";

    // Email fields
    public static final String EMAIL_RECEIPT_DATE = "EMAIL_RECEIPT_DATE";
    /**
     * Email field names; a second, shorter set without the EMAIL_ prefix follows.
     */
    public static final String EMAIL_FROM_ADDRESS = "EMAIL_FROM_ADDRESS";
    public static final String EMAIL_MSG_BODY = "EMAIL_MSG_BODY";
    public static final String EMAIL_TO = "EMAIL_TO";
    public static final String EMAIL_SUBJECT = "EMAIL_SUBJECT";
    public static final String EMAIL_MSG_ID = "EMAIL_MSG_ID";
    
    public static final String FROM_ADDRESS = "FROM_ADDRESS";
    public static final String SUBJECT = "SUBJECT";
    public static final String MESSAGE_BODY = "MESSAGE_BODY";
    
    // Priority levels
    public static final String LOW = "LOW";
    /**
     * LOW, NORMAL and HIGH are ordered only by declaration; as Strings they have no built-in
     * order.
     */
    public static final String NORMAL = "NORMAL";
    public static final String HIGH = "HIGH";
    
    public static final String MSG_BODY_TEXT = "MSG_BODY_TEXT";
    public static final String MSG_BODY_EML = "MSG_BODY_EML";
    
    public static final String ATTACHMENT = "ATTACHMENT";
    public static final String EML_FILE = "EML_FILE";
    
    // Validation Messages
    public static final String TITLE_JOBNAMEEXIST = "TITLE_JOBNAMEEXIST";
    /**
     * These values match the bundle keys that ImportJobsManager.validateCopyJobName passes as
     * string literals, though that method does not read these constants.
     */
    public static final String MSG_JOBNAMEEXIST = "MSG_JOBNAMEEXIST";
    public static final String TITLE_ACCDUPLICATE = "TITLE_ACCDUPLICATE";
    public static final String MSG_ACCDUPLICATE = "MSG_ACCDUPLICATE";
    public static final String MSG_GMAILACCDUPLICATE = "MSG_GMAILACCDUPLICATE";
    public static final String REVOKE_ACCESS_FAILED = "REVOKE_ACCESS_FAILED";
    
    /**
     * Title and message keys for an email verification result, one pair for success and one for
     * failure.
     */
    public static final String VERIFY_EMAIL_SUCCESS_TITLE = "VERIFY_EMAIL_SUCCESS_TITLE";
    public static final String VERIFY_EMAIL_FAILURE_TITLE = "VERIFY_EMAIL_FAILURE_TITLE";
    public static final String VERIFY_EMAIL_SUCCESS_MSG = "VERIFY_EMAIL_SUCCESS_MSG";
    public static final String VERIFY_EMAIL_FAILURE_MSG = "VERIFY_EMAIL_FAILURE_MSG";

}
