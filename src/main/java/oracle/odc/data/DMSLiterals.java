/*
 * Defines public string constants that name metrics and property keys. Header comments group them
 * into open-session, batch service, storage, batch conversion, item and job property, import
 * monitor, email and XSLT sets. The class has no methods or instance state, and other code reads
 * the constants statically. Every value is a distinct literal, so no two constants map to the same
 * key. As compile-time constants, javac copies the values into each class that reads them, so
 * changing a value means recompiling those classes too.
 */
package oracle.odc.data;

/**
 * List of distinguished metric values
 */
public class DMSLiterals {

    // Open session phases:
    public static final String LOAD_WORKSPACES_PHASE = "LOAD_WORKSPACES_PHASE";
    /**
     * Values are case-sensitive strings in the same upper-case, underscore style as the names.
     * Code comparing them must match exactly, so editing a value changes the key that any matching
     * code sees.
     */
    public static final String LOAD_METADATA_PHASE = "LOAD_METADATA_PHASE";
    public static final String LOAD_DOCUMENTTYPES_PHASE = "LOAD_DOCUMENTTYPES_PHASE";

    // Batch service phases:
    public static final String LOAD_BATCHES_PHASE = "LOAD_BATCHES_PHASE";
    /**
     * Kept apart from LOAD_BATCHES_PHASE as its own key, so loading locked batches and loading
     * batches in general get separate figures.
     */
    public static final String LOAD_LOCKED_BATCHES_PHASE = "LOAD_LOCKED_BATCHES_PHASE";
    public static final String SEARCH_BATCHES_PHASE = "SEARCH_BATCHES_PHASE";
    public static final String CREATE_BATCH_PHASE = "CREATE_BATCH_PHASE";
    public static final String UPDATE_BATCH_PHASE = "UPDATE_BATCH_PHASE";
    public static final String DELETE_BATCH_PHASE = "DELETE_BATCH_PHASE";
    public static final String LOCK_BATCH_PHASE = "LOCK_BATCH_PHASE";
    /**
     * The only batch service member with an _EVENT suffix. It sits between the lock and unlock
     * phases but is a separate key from both.
     */
    public static final String BATCH_LOCK_EXCEPTION_EVENT = "BATCH_LOCK_EXCEPTION_EVENT";
    public static final String UNLOCK_BATCH_PHASE = "UNLOCK_BATCH_PHASE";
    /**
     * From here to REMOVE_DOCUMENT_ITEM_PHASE the keys cover items, documents and pages inside a
     * batch, still under the batch service header.
     */
    public static final String LOAD_DOCUMENTS_PHASE = "LOAD_DOCUMENTS_PHASE";
    public static final String LOAD_BATCH_ITEMS_PHASE = "LOAD_BATCH_ITEMS_PHASE";
    public static final String CREATE_BATCH_ITEM_PHASE = "CREATE_BATCH_ITEM_PHASE";
    public static final String DELETE_BATCH_ITEM_PHASE = "DELETE_BATCH_ITEM_PHASE";
    public static final String LINK_ITEM_TO_DOCUMENT_PHASE = "LINK_ITEM_TO_DOCUMENT_PHASE";
    public static final String CREATE_DOCUMENT_PHASE = "CREATE_DOCUMENT_PHASE";
    public static final String UPDATE_DOCUMENT_PHASE = "UPDATE_DOCUMENT_PHASE";
    public static final String LOAD_DOCUMENT_PAGES_PHASE = "LOAD_DOCUMENT_PAGES_PHASE";
    public static final String DELETE_DOCUMENT_PHASE = "DELETE_DOCUMENT_PAHSE";
    public static final String REMOVE_DOCUMENT_ITEM_PHASE = "REMOVE_DOCUMENT_ITEM_PHASE";

    /**
     * Set apart by a blank line and has no header of its own, so only its position groups it after
     * the batch service keys.
     */
    public static final String EXECUTE_DBSEARCH_PHASE = "EXECUTE_DBSEARCH_PHASE";

    // Storage service metrics:
    public static final String TOTAL_COMMITTED_EVENT = "TOTAL_COMMITTED_EVENT";
    /**
     * Storage keys pair three counters (committed, exceptions, cancelled) with one timing key,
     * TOTAL_COMMIT_TIME_PHASE, which uses the _PHASE suffix.
     */
    public static final String TOTAL_COMMIT_EXCEPTIONS_EVENT = "TOTAL_COMMIT_EXCEPTIONS_EVENT";
    public static final String TOTAL_COMMITS_CANCELLED_EVENT = "TOTAL_COMMITS_CANCELLED_EVENT";
    public static final String TOTAL_COMMIT_TIME_PHASE = "TOTAL_COMMIT_TIME_PHASE";

    // Batch conversion metrics:
    public static final String TOTAL_BATCHES_CONVERTED_EVENT = "TOTAL_BATCHES_CONVERTED_EVENT";
    /**
     * Same shape as the storage group: a success counter, an exception counter and a timing phase
     * for document conversion.
     */
    public static final String TOTAL_CONVERSION_EXCEPTION_EVENT = "TOTAL_CONVERSION_EXCEPTION_EVENT";
    public static final String TOTAL_DOCUMENT_CONVERSION_TIME_PHASE = "TOTAL_DOCUMENT_CONVERSION_TIME_PHASE";

    //
    // Various keys for item and job data properties:
    //

    public static final String KEY_TOTAL_COMMITTED_BATCHES = "KEY_TOTAL_COMMITTED_BATCHES";

    /**
     * These keys carry a KEY_ prefix, which keeps them distinct from metric names built from the
     * same words, such as KEY_TOTAL_COMMITTED_BATCHES beside TOTAL_COMMITTED_EVENT.
     */
    public static final String KEY_TOTAL_IMPORTED_BATCHES = "KEY_TOTAL_IMPORTED_BATCHES";

    public static final String KEY_TOTAL_RECOGNITION_BATCHES = "KEY_TOTAL_RECOGNITION_BATCHES";

    public static final String KEY_TOTAL_CLIENT_BATCHES = "KEY_TOTAL_CLIENT_BATCHES";
    public static final String KEY_TOTAL_ITEMS_UPLOADED = "KEY_TOTAL_ITEMS_UPLOADED";
    public static final String KEY_TOTAL_DOCUMENTS_CONVERTED = "KEY_TOTAL_DOCUMENTS_CONVERTED";

    public static final String KEY_TOTAL_CREATED_BATCHES = "KEY_TOTAL_CREATED_BATCHES";
    public static final String KEY_TOTAL_SYSTEM_ERRORS = "KEY_TOTAL_SYSTEM_ERRORS";

    /**
     * Total batch processing time. The keys below give totals for the barcode, org,
     * classification, indexing and document creation steps, and only those per-step keys end in
     * _PHASE.
     */
    public static final String KEY_TOTAL_TIME_PROCESS_BATCH = "KEY_TOTAL_TIME_PROCESS_BATCH";
    public static final String KEY_TOTAL_TIME_PROCESS_BARCODE_PHASE = "KEY_TOTAL_TIME_PROCESS_BARCODE_PHASE";
    public static final String KEY_TOTAL_TIME_PROCESS_ORG_PHASE = "KEY_TOTAL_TIME_PROCESS_ORG_PHASE";
    public static final String KEY_TOTAL_TIME_PROCESS_CLASSIFICATION_PHASE = "KEY_TOTAL_TIME_PROCESS_CLASSIFICATION_PHASE";
    public static final String KEY_TOTAL_TIME_PROCESS_INDEXING_PHASE = "KEY_TOTAL_TIME_PROCESS_INDEXING_PHASE";
    public static final String KEY_TOTAL_TIME_PROCESS_DOCCREATION_PHASE = "KEY_TOTAL_TIME_PROCESS_DOCCREATION_PHASE";

    /**
     * Count and time for barcode reading form a pair. An average per barcode would be
     * KEY_TOTAL_TIME_PROCESS_BARCODES divided by KEY_TOTAL_BARCODES_READ, so 300 over 60 gives 5.
     */
    public static final String KEY_TOTAL_BARCODES_READ = "KEY_TOTAL_BARCODES_READ";
    public static final String KEY_TOTAL_TIME_PROCESS_BARCODES = "KEY_TOTAL_TIME_PROCESS_BARCODES";

    //
    // Import processor keys (generic):
    //
    public static final String IMPORTPROCESSOR_PROCESS_JOB_PHASE = "IMPORTPROCESSOR_PROCESS_JOB_PHASE";

    // Folder Monitor keys:
    public static final String FOLDER_TOTAL_FOLDERS_IMPORTED = "FOLDER_TOTAL_FOLDERS_IMPORTED";
    /**
     * Folder monitor keys: counters for folders and files, plus phases at the same two levels.
     */
    public static final String FOLDER_TOTAL_FILES_IMPORTED = "FOLDER_TOTAL_FILES_IMPORTED";
    public static final String FOLDER_PROCESS_FOLDER_PHASE = "FOLDER_PROCESS_FOLDER_PHASE";
    public static final String FOLDER_PROCESS_FILE_PHASE = "FOLDER_PROCESS_FILE_PHASE";

    // ListFile Monitor keys:
    public static final String LISTFILE_TOTAL_FOLDERS_IMPORTED = "LISTFILE_TOTAL_FOLDERS_IMPORTED";
    public static final String LISTFILE_TOTAL_FILES_IMPORTED = "LISTFILE_TOTAL_FILES_IMPORTED";
    /**
     * The list-file monitor repeats the folder monitor's folder and file keys and adds a list-file
     * level for both counter and phase. Its LISTFILE_ prefix keeps the two monitors' figures on
     * separate keys.
     */
    public static final String LISTFILE_TOTAL_LISTFILES_IMPORTED = "LISTFILE_TOTAL_LISTFILES_IMPORTED";
    public static final String LISTFILE_PROCESS_FOLDER_PHASE = "LISTFILE_PROCESS_FOLDER_PHASE";
    public static final String LISTFILE_PROCESS_LISTFILE_PHASE = "LISTFILE_PROCESS_LISTFILE_PHASE";
    public static final String LISTFILE_PROCESS_FILE_PHASE = "LISTFILE_PROCESS_FILE_PHASE";

    // Email Monitor keys:
    public static final String EMAIL_TOTAL_ACCOUNTS_IMPORTED = "EMAIL_TOTAL_ACCOUNTS_IMPORTED";
    public static final String EMAIL_TOTAL_FOLDERS_IMPORTED = "EMAIL_TOTAL_FOLDERS_IMPORTED";
    public static final String EMAIL_TOTAL_MESSAGES_IMPORTED = "EMAIL_TOTAL_MESSAGES_IMPORTED";
    public static final String EMAIL_TOTAL_ATTACH_IMPORTED = "EMAIL_TOTAL_ATTACH_IMPORTED";
    /**
     * Email keys follow the same count-and-phase pattern per level (account, folder, message,
     * attachment), plus a connect phase that has no matching counter.
     */
    public static final String EMAIL_PROCESS_ACCOUNT_PHASE = "EMAIL_PROCESS_ACCOUNT_PHASE";
    public static final String EMAIL_PROCESS_FOLDER_PHASE = "EMAIL_PROCESS_FOLDER_PHASE";
    public static final String EMAIL_PROCESS_MESSAGE_PHASE = "EMAIL_PROCESS_MESSAGE_PHASE";
    public static final String EMAIL_PROCESS_ATTACH_PHASE = "EMAIL_PROCESS_ATTACH_PHASE";
    public static final String EMAIL_CONNECT_ACCOUNT_PHASE = "EMAIL_CONNECT_ACCOUNT_PHASE";

    //
    // Import processor keys (search connector job):
    //

    public static final String IMPORTPROCESSOR_TOTAL_FILES_FAILED = "IMPORTPROCESSOR_TOTAL_FILES_FAILED";

    //
    // Import processor keys (doc creation jobs):
    //

    public static final String TOTAL_DOCUMENTS_IMPORTED = "TOTAL_DOCUMENTS_IMPORTED";

    /**
     * Like TOTAL_DOCUMENTS_IMPORTED, this key has no KEY_ or IMPORTPROCESSOR_ prefix, so nothing
     * in its value ties it to one import processor.
     */
    public static final String TOTAL_DOCUMENT_PAGES_IMPORTED = "TOTAL_DOCUMENT_PAGES_IMPORTED";

    //
    // Import processor keys (email connector job):
    //

    //
    // Save Attachment keys:
    public static final String SAVE_ATTACHMENT_JOB_PHASE = "SAVE_ATTACHMENT_JOB_PHASE";
    //
    // Save Message keys:
    public static final String INPUT_STREAM_JOB_PHASE = "INPUT_STREAM_JOB_PHASE";
    /**
     * These values end in _JOB or _COMPLETE rather than _PHASE, so their suffix does not mark them
     * as phases.
     */
    public static final String INPUT_STREAM_WRITE_JOB = "INPUT_STREAM_WRITE_JOB";
    public static final String POST_PROCESS_JOB_COMPLETE = "POST_PROCESS_JOB_COMPLETE";
    //
    // Similar phases for Gmail and Exchange Email Sources
    public static final String TIME_TAKEN_PROCESS_EXCHANGE = "TIME_TAKEN_PROCESS_EXCHANGE";
    /**
     * A separate key from TIME_TAKEN_PROCESS_EXCHANGE, so the two email sources keep separate
     * timing figures.
     */
    public static final String TIME_TAKEN_PROCESS_GRAPH_API = "TIME_TAKEN_PROCESS_GRAPH_API";
    // Save message text job:
    public static final String TEXT_MSG_BODY_PROCESSING_JOB = "TEXT_MSG_BODY_PROCESSING_JOB";
    public static final String SAVE_MSG_TEXT_BODY_JOB = "SAVE_MSG_TEXT_BODY_JOB";
    // Save message job: 
    public static final String SAVE_MSG_PROCESSING_JOB = "SAVE_MSG_PROCESSING_JOB";
    /**
     * Save-message keys cover the body, the clone, part removal and writing the body file, each as
     * its own key.
     */
    public static final String SAVE_MSG_BODY_JOB = "SAVE_MSG_BODY_JOB";
    public static final String SAVE_MSG_CLONE = "SAVE_MSG_CLONE";
    public static final String EMAIL_PART_REMOVAL_JOB = "EMAIL_PART_REMOVAL_JOB";
    public static final String WRITE_MSG_BODY_FILE = "WRITE_MSG_BODY_FILE";
    //Parse message part job:
    public static final String GET_HTML_MESSGAE_BODY = "GET_HTML_MESSGAE_BODY";
    public static final String EXTRACT_MESSGAE_BODY = "EXTRACT_MESSGAE_BODY";
    //Gmail phase
    public static final String TIME_TAKEN_PROCESS_GMAIL = "TIME_TAKEN_PROCESS_GMAIL";

    // XSLT Job Keys
    public static final String XSLT_KEY_TOTAL_TIME_PHASE = "XSLT_KEY_TOTAL_TIME_PHASE";
    /**
     * XSLT timing is kept at three levels: overall, per document and per attachment.
     */
    public static final String XSLT_KEY_TOTAL_TIME_DOCUMENT_PHASE = "XSLT_KEY_TOTAL_TIME_DOCUMENT_PHASE";
    public static final String XSLT_KEY_TOTAL_TIME_ATTACHMENT_PHASE = "XSLT_KEY_TOTAL_TIME_ATTACHMENT_PHASE";

    /**
     * Batch-level XSLT counters: batches handled and batches that raised an exception.
     */
    public static final String XSLT_KEY_TOTAL_BATCHES_EVENT = "XSLT_KEY_TOTAL_BATCHES_EVENT";
    public static final String XSLT_KEY_TOTAL_BATCH_EXCEPTIONS_EVENT = "XSLT_KEY_TOTAL_BATCH_EXCEPTIONS_EVENT";

    public static final String XSLT_KEY_TOTAL_DOCUMENTS_PROCESSED = "XSLT_KEY_TOTAL_DOCUMENTS_PROCESSED";
    /**
     * Documents and attachments each get four outcome counters: processed, completed, failed and
     * timed out. Nothing in this class ties processed to the sum of the other three.
     */
    public static final String XSLT_KEY_TOTAL_DOCUMENTS_COMPLETED = "XSLT_KEY_TOTAL_DOCUMENTS_COMPLETED";
    public static final String XSLT_KEY_TOTAL_DOCUMENTS_FAILED = "XSLT_KEY_TOTAL_DOCUMENTS_FAILED";
    public static final String XSLT_KEY_TOTAL_DOCUMENTS_TIMEOUT = "XSLT_KEY_TOTAL_DOCUMENTS_TIMEOUT";

    public static final String XSLT_KEY_TOTAL_ATTACHMENTS_PROCESSED = "XSLT_KEY_TOTAL_ATTACHMENTS_PROCESSED";
    public static final String XSLT_KEY_TOTAL_ATTACHMENTS_COMPLETED = "XSLT_KEY_TOTAL_ATTACHMENTS_COMPLETED";
    public static final String XSLT_KEY_TOTAL_ATTACHMENTS_FAILED = "XSLT_KEY_TOTAL_ATTACHMENTS_FAILED";
    public static final String XSLT_KEY_TOTAL_ATTACHMENTS_TIMEOUT = "XSLT_KEY_TOTAL_ATTACHMENTS_TIMEOUT";
}
