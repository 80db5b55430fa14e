/*
 * A JPA entity that maps one key/value row of the ECSYSTEMPARAMETERS table, with the key column as
 * the primary key. The two named queries read either every row or the single row whose key equals
 * a given string. The many String constants are the key names stored in ECKEY, so a lookup must
 * pass one of them exactly as written. The instance holds only the key and value, and the value is
 * always text.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Entity used to persist system parameters like SMTP server information etc.
 *
 */
@Entity
@Table(name = "ECSYSTEMPARAMETERS")
@NamedQueries({
    // loadParameters returns every row; loadParameter binds the key as positional parameter 1, and
    // since key is the @Id it matches at most one row, or none for an unknown key.
    @NamedQuery(name = "SystemParameter.loadParameters",
                query = "SELECT c FROM SystemParameter c"),
    @NamedQuery(name = "SystemParameter.loadParameter",
                query = "SELECT c FROM SystemParameter c WHERE c.key = ?1")
})

public class SystemParameter implements Serializable {
    // Fixed serial version for Serializable; changing it makes instances serialized under the old
    // value fail to deserialize.
    private static final long serialVersionUID = 1L;
    
    
    // Unlike the surrounding constants this holds a value string rather than a dotted key name.
    public static final String CAPTURE_VERSION = "12.2.1.4.0";
    // Each constant is matched against ECKEY by plain equality, so the stored row must use this
    // exact spelling and case.
    public static final String CAPTURE_DSN = "oracle.odc.capturedsn";
    public static final String CAPTURE_SID = "oracle.odc.systemid";
    public static final String START_TIME = "oracle.odc.startTime";
    public static final String NATIVE_PATH_CAPTURE = "oracle.odc.native_path_capture";
    public static final String NATIVE_PATH_OIT = "oracle.odc.native_path_oit";
    public static final String NATIVE_PATH_OIT_FONTS = "oracle.odc.native.oit.fonts";
    // This key does not share the oracle.odc prefix of its neighbours; lookups must use the string
    // as written.
    public static final String OILINK_TIMEOUT_SECONDS = "cec.capture.oilink.export.timeout.sec";
    public static final String IMPORT_JOB_REFRESH_INTERVAL = "oracle.odc.import_job_refresh_interval";
    public static final String IMPORT_TOKEN_EXPIRATION = "oracle.odc.import_token_expiration";
    public static final String FOLDER_IMPORT_DIRECTORY_LIST = "oracle.odc.folder_import_directory_list";
    
    
    // SMTP Server Configuration
    public static final String SMTP_HOST = "oracle.odc.emailbroadcast.smtp_host";
    // The SMTP port is kept as text like every other value, so readers must parse it to a number
    // themselves.
    public static final String SMTP_PORT = "oracle.odc.emailbroadcast.smtp_port";
    public static final String SMTP_USERID = "oracle.odc.emailbroadcast.smtp_userid";
    public static final String SMTP_PASSWORD = "oracle.odc.emailbroadcast.smtp_password";
    // SSL and STARTTLS are separate keys, each stored as its own text flag.
    public static final String SMTP_SSL = "oracle.odc.emailbroadcast.smtp_ssl";
    public static final String SMTP_START_TLS = "oracle.odc.emailbroadcast.smtp_start_tls";
    public static final String SMTP_MESSAGE_FROM = "oracle.odc.emailbroadcast.smtp_message_from";
    public static final String DAYS_TO_RETAIN_BATCHES = "oracle.odc.days_to_retain_batches";
    public static final String POLL_FOR_CLIENT_BUNDLES = "oracle.odc.poll_for_client_bundles";
    public static final String CLIENT_USER_DATA_LOCATION = "oracle.odc.client_user_data_location";
    public static final String CLIENT_BUNDLE_DIRECTORY = "oracle.odc.client_bundle_directory";
    public static final String GD_FONT_PATH = "oracle.odc.gd_font_path";
    
    // The two row limits below are read as text and must be converted by their reader.
    public static final String MAX_BATCH_SEARCH_ROWS = "oracle.odc.max_batch_search_rows";
    // The key string here reads max_batch_db_rows, which differs from the constant name, so always
    // refer to it through the constant.
    public static final String MAX_DB_SEARCH_ROWS = "oracle.odc.max_batch_db_rows";

    public static final String MAX_PROCESSING_ATTEMPTS = "oracle.odc.max_processing_attempts";
    public static final String OFFLINEJOB_PROCESSING_DELAY = "oracle.odc.offlinejob_processing_delay";
    
    public static final String AUDIT_IDS = "oracle.odc.audit_ids";
    
    public static final String EMAIL_PROCESSOR_CONNECTION_TIMEOUT = "oracle.odc.importprocessor.email.connection_timeout";
    public static final String EMAIL_PROCESSOR_OPERATION_TIMEOUT = "oracle.odc.importprocessor.email.operation_timeout";
    public static final String EMAIL_PROCESSOR_CONNECTION_RETRIES = "oracle.odc.importprocessor.email.connection_retries";
    public static final String EMAIL_PROCESSOR_JAVAMAIL_DEBUG = "oracle.odc.importprocessor.email.javamail_debug";
    public static final String EMAIL_PROCESSOR_JAVAMAIL_BUFFERSIZE = "oracle.odc.importprocessor.email.buffer_size";
    // Holds a set of JavaMail properties packed into one text value.
    public static final String EMAIL_PROCESSOR_JAVAMAIL_PROPS = "oracle.odc.importprocessor.email.javamail.properties";
    
    public static final String ORPHANED_IMPORT_TOKEN_CHECK_INTERVAL = "oracle.odc.orphaned_import_token_check_interval";
  
    public static final String MAX_PROPERTY_UPDATES_T2P = "oracle.odc.max_property_updates_t2p";
    
    // This key and CAPTURE_THIRD_PARTY_JAR_PATH use bare names with no dotted prefix.
    public static final String SYSTEM_UPGRADE = "system_upgrade";
    
    public static final String DOC_CONVERSION_MAX_PAPER_SIZE_OIT = "oracle.odc.doc_conversion_max_paper_size_oit";
    
    public static final String EXTERNAL_PROGRAM_PATHS = "oracle.odc.external_program_paths";

    public static final String CLIENT_INSTALL_DIRECTORY = "oracle.odc.client_install_directory";
    
    public static final String RECOGNITION_SERVICE_JVM_ARGS = "oracle.odc.ipservice.jvmargs";
    public static final String RECOGNITION_SERVICE_PORT = "oracle.odc.ipservice.port";
    
    public static final String EMAIL_PROCESSOR_DISABLE_PLAIN_AUTH = "oracle.odc.importprocessor.email.disable_plain_auth";

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////    SSO Configuration    ////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    public static final String LOGOUT_REDIRECT_URL = "oracle.odc.logout.redirect.url";
		// The administrator logout target is a key separate from the general logout redirect.
		public static final String ADMIN_LOGOUT_REDIRECT_URL = "oracle.odc.admin.logout.redirect.url";

    // ----------------------------------------------------------------------------------
    //                                     Advanced Recognition Properties
    // ----------------------------------------------------------------------------------
    /**
    * Defines the symbologies available in advanced recognition when using JavaScan
    * as the recognition engine
    */
    public static final String ADVANCED_RECOGNITION_SYMBOLOGIES = "oracle.odc.advanced_recognition_symbologies";
       
    /**
    * Defines the symbologies available in advanced recognition when using Windows
    * Engine as the recognition engine
    */
     public static final String ADVANCED_WINDOWS_ENGINE_SYMBOLOGIES = "oracle.odc.advanced_windows_engine_symbologies";
      
    /**
     * key for the Advanced Image Properties recognition timeout value (in  seconds)         
     */
    public static final String ADVANCED_RECOGNITION_TIMEOUT = "oracle.odc.advanced_recognition_timeout";

    // Key for a filesystem path to XSLT files, stored as text.
    public static final String CAPTURE_XSLT_PATH = "oracle.odc.xslt_path";

    public static final String CAPTURE_THIRD_PARTY_JAR_PATH = "capture_third_party_jar";
    
    /**
    * Defines the cookies which are allowed for client page addon. The allowed cookies names 
    * should be separated by comma.
    */
    public static final String CLIENT_COOKIE_ALLOWLIST ="oracle.oddc.clientpage.cookie_allowlist";    
    

    /**
     * Used by the batch processor to allow different scripts to access particular source packages. 
     * Any parameter accessed from the script which is in one of these package namespaces will be 
     * allowed and the rest will be blocked.
     * Add full package e.g. java.util.*
     */
    public static final String SCRIPT_ENGINE_ALLOWED_PACKAGES = "oracle.odc.script_engine_allowed_packages";
    // ----------------------------------------------------------------------------------
    //                           Entity Fields/Methods 
    // ----------------------------------------------------------------------------------

    @Id
    @Column(name = "ECKEY")
    private String key;

    // ECVALUE holds every parameter as a String, so numbers, flags and lists are stored as text
    // and converted by whoever reads them.
    @Column(name = "ECVALUE")
    private String value;

    // Returns the ECKEY value, which is the entity identifier.
    public String getKey() {
        return key;
    }

    // Sets the identifier; give it one of the constants above before persisting, because lookups
    // by key use equality on this field.
    public void setKey(String key) {
        this.key = key;
    }

    // Returns the raw text value, which may need parsing by the caller.
    public String getValue() {
        return value;
    }

    // Replaces the text value; only this column changes, the key stays the same.
    public void setValue(String value) {
        this.value = value;
    }
}
