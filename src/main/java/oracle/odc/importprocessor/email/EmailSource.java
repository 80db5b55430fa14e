/*
 * Imports email messages from mail accounts as capture batches, one batch per message. process
 * picks a path from the configuration: the MS Graph or Exchange sources, the Gmail source, or
 * JavaMail, which connects one Store, walks each account and configured folder, filters each
 * message and hands it to processMessage. For each message, an HA token keyed by the Message-ID is
 * created, and a batch is built with a note and a priority. Body files and matching attachments
 * are written to a temporary directory, imported as documents, and the batch is released or
 * deleted before the message is deleted, moved or forwarded. The inner TokenListener writes the
 * batch lock ID and released flag into the token after each import step, and tokens are deleted
 * only after the folder is closed. preProcess must run before process because it loads config, and
 * the emailContext and currentNote fields carry per-message state into scripts and documents.
 */
package oracle.odc.importprocessor.email;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.StoreClosedException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;
import javax.script.ScriptException;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.data.IndexValue;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.ImportHATokenEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.ImageFormatException;
import oracle.odc.importmanager.ImportFileWrapper;
import oracle.odc.importmanager.ImportManager;
import oracle.odc.importmanager.ImportManagerListener;
import oracle.odc.importprocessor.AbstractImportSource;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.importprocessor.email.google.GmailSource;
import oracle.odc.importprocessor.email.ms.graph.api.MSGraphEmailSource;
import oracle.odc.importprocessor.email.ms.graph.api.MSGraphEmailSourceContext;
import oracle.odc.importprocessor.email.searchterm.AttachmentTerm;
import oracle.odc.importprocessor.email.util.AttachmentUtil;
import oracle.odc.importprocessor.email.util.MessageUtil;
import oracle.odc.mbeans.ODCSystemMBeanImpl;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.util.DateUtil;
import oracle.odc.util.FileEx;
import oracle.odc.util.ResourceBundleManager;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * Import source for email accounts. One instance holds the job configuration plus mutable per-run
 * state (emailContext, move-to folders, currentNote), so a single instance processes one message
 * at a time.
 */
public class EmailSource extends AbstractImportSource {

    private static final long serialVersionUID = 1L;

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(EmailSource.class.getName());

    /**
     * Interval in milliseconds between HA token refreshes while saveAttachment copies a part. It
     * is compared with System.currentTimeMillis differences, so 30000 means the token is updated
     * after each 30 seconds of copying.
     */
    private static int MAX_ATTACHMENT_PROCESSING_TIME = 30000;

    /** Version of the email source. */
    private static final String SOURCE_VERSION = "1.0.0";

    /** Attributes from the email that can be mapped to meta-data. */
    public static enum MappableAttribute {
        /**
         * The placeholder strings are the values a job's field mappings store. substituteMetadata
         * replaces them with data read from the message, and getMappableMetadata offers them to
         * the user.
         */
        FROM_NAME                   ("%FROM_NAME%"),
        FROM_ADDRESS                ("%FROM_ADDRESS%"),
        REPLY_TO_NAME               ("%REPLY_TO_NAME%"),
        REPLY_TO_ADDRESS            ("%REPLY_TO_ADDRESS%"),
        RECIPIENT_NAMES             ("%RECIPIENT_NAMES%"),
        RECIPIENT_ADDRESSES         ("%RECIPIENT_ADDRESSES%"),
        FOLDER                      ("%FOLDER%"),
        RECEIVED_DATE               ("%RECEIVED_DATE%"),
        SENT_DATE                   ("%SENT_DATE%"),
        SUBJECT                     ("%SUBJECT%"),
        IMPORTANCE                  ("%IMPORTANCE%"),
        MESSAGEID                   ("%MESSAGEID%");

        /** Serial version id for this enum. */
        private static final long serialVersionUID = 1L;

        /**
         * Placeholder text, including the surrounding percent signs, that a field mapping value
         * must equal exactly.
         */
        private String attribute;
        private MappableAttribute(String attribute) {
            this.attribute = attribute;
        }
        public String getAttribute() {
            return attribute;
        }
        /**
         * Linear scan over values() with a case-sensitive equals. Returns null for a null or
         * unknown string, and null makes substituteMetadata fall back to the inherited
         * substitution. For example, "%SUBJECT%" gives SUBJECT, while "%subject%" gives null.
         */
        public static MappableAttribute findByAttribute(String attribute) {
            if (attribute == null) {
                return null;
            }
            MappableAttribute foundAttrib = null;
            for (MappableAttribute mappedAttrib : MappableAttribute.values()) {
                if (attribute.equals(mappedAttrib.getAttribute())) {
                    foundAttrib = mappedAttrib;
                    break;
                }
            }
            return foundAttrib;
        }
    };

    /**
     * Holds the display descriptions for every phase timer and event metric below. getString
     * throws MissingResourceException when a key is absent, so each metric key used here must
     * exist in the bundle.
     */
    private static final ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    /**
     * Base path of the metrics noun. Each method appends "/" plus the job name, so metrics are
     * grouped per import job.
     */
    private static final String DMS_EMAIL = "/DC/importprocessor/EmailSource";
    private static final String DC_EMAIL_METRICS = "DC_EmailSource";

    /** Filters tab characters from index values. */
    private static final Pattern tabCharacterPattern = Pattern.compile("[\\t]");

    /** Filters unprintable control characters from index values. */
    private static final Pattern unprintableCharacterPattern = Pattern.compile("[\\p{Cntrl}]");
    
    /**
     * Runs once when the class loads and sets JVM-wide system properties. Every JavaMail session
     * built from system properties sees them, including the SMTP session in createSMTPSession,
     * which starts from System.getProperties().
     */
    static
    {
        // enable RFC2231 long filename decoding using system properties 
        // allowing JavaMail library to pick it up if job or system configuration has not been taken care
        System.setProperty("mail.mime.decodeparameters", "true");
        // Turns on decoding of encoded file names in attachments, so getFileName callers see the
        // decoded name.
        System.setProperty("mail.mime.decodefilename", "true");
        System.setProperty("mail.mime.decodetext.strict", "false");
        
        // enable RFC2231 encoding of long filename using system properties 
        System.setProperty("mail.mime.encodeparameters", "true");
        // Turns on parameter and file name encoding for outgoing MIME parts, such as the forwarded
        // copy built by createMessageToForward.
        System.setProperty("mail.mime.encodefilename", "true");
    }    
    /** Import source configuration. */
    private EmailSourceConfiguration config;
    /**
     * A single context reused for every account, folder, message and attachment. Its account,
     * folder, message, nested attachments and attachment filename are overwritten as processing
     * moves on, and it is the object passed to the script events.
     */
    private transient EmailSourceContext emailContext = new EmailSourceContext();
    /**
     * Set by createMovetoFolders only when the success post-processing option is 1 (move). It is
     * bound to the Store that was connected when it was created.
     */
    private transient Folder successMoveToFolder;
    /**
     * Set by createMovetoFolders only when the failure post-processing option is 1 (move). It is
     * used by postProcessMessage when an import failed.
     */
    private transient Folder failureMoveToFolder;

    /** Stored notes for multiple document attachments. */
    private transient String currentNote;

    /**
     * Always reports work, so the mailbox check itself happens in process.
     */
    public Boolean pollForWork(ImportJob job, Logger logger)
            throws CaptureException {
        // Always give it a try.
        return Boolean.TRUE;
    }

    /**
     * Caches the job's source configuration. process dereferences config without a null check, so
     * this must be called first for every run.
     */
    public void preProcess(ImportProcessorContext ctx) throws CaptureException {
        // Grab the config from the batchContext.
        config = (EmailSourceConfiguration)ctx.getImportJob().getImportSourceConfig();
        if (config == null) {
            throw new CaptureException("Job configuration is empty.");
        }
    }

    /**
     * Dispatches on configuration. The Exchange option wins over the connection type. Inside it,
     * MS_GRAPH selects the Graph source and anything else selects the Exchange source. GOOGLE is
     * checked only when the Exchange option is off, and every other setting uses JavaMail with the
     * per-account loop below.
     */
    public void process(ImportProcessorContext ctx) throws CaptureException     
    {
    	// With the Exchange option on, a GOOGLE connection type is never reached, because this
    	// branch is tested first.
    	if (config.isIsExchangeMailOption()) 
    	{
    		// Only the Graph path uses its own context. The Exchange and Gmail paths share the
    		// emailContext field.
    		if(config.getConnectionType()== EmailConnectionType.MS_GRAPH){
    			
    			ctx.getLogger().info("Starting to process MSGraph API");
    			// A new Graph context is created on every run, so no state carries over between
    			// runs on this path.
    			MSGraphEmailSourceContext emailSourceContext=new MSGraphEmailSourceContext(); 			
    			MSGraphEmailSource graph=new MSGraphEmailSource(config,emailSourceContext); 
    			graph.processMails(ctx);
    		}
    		else {
    			ctx.getLogger().info("Starting to process Exchange Email message.");    			
    			ctx.getLogger().fine("MS Exchange mail service operation initiated.");
    			// The Exchange source receives the shared emailContext, so scripts see the same
    			// context type as on the JavaMail path.
    			ExchangeEmailSource xchnge = new ExchangeEmailSource(config, emailContext);
    			xchnge.processExchange(ctx);  
    		}    		
    		ctx.getLogger().info("Processing Exchange Email message completed.");
		}
    	else if (config.getConnectionType()== EmailConnectionType.GOOGLE)
    	{
    		// The Gmail path returns early. The Exchange and JavaMail paths fall through to their
    		// own completion logs.
    		ctx.getLogger().info("Starting to process Google Email message.");    			
			ctx.getLogger().fine("Google mail service operation initiated.");
			GmailSource gSource = new GmailSource(config, emailContext);
			gSource.processGmail(ctx);
			ctx.getLogger().info("Processing Google Email message completed.");	
			// Returning here skips the JavaMail branch entirely. Account handling for Gmail lives
			// inside GmailSource.
			return;
    	}
    	else
    	{
    		// The JavaMail path: one Store object is created once and connected and closed in turn
    		// for each credential.
    		ctx.getLogger().info("Starting to process Email message using Java Mail API.");
    		// Declared outside the try so it stays visible to the loop. processAccount closes it
    		// in its own finally after each account.
    		Store store = null;
            try {
                // createStore only builds the Store from protocol, security and timeout settings.
                // No connection is made until processAccount.
                store = createStore(config);
                // Credentials are looked up for the configured account names, scoped by workspace
                // ID and job ID. A null result is an error, while an empty list just ends the run
                // after the completion log.
                List<Credential> allCredentials = ctx.getWorkspaceManager().loadCredentialMapForProcessing(ctx.getWorkspaceEntity().getWorkspaceID(),
                                                                                                           ctx.getImportJob().getJobID(),
                                                                                                           config.getEmailAccounts());
                // Null means no account mapping could be loaded at all, which is treated as a
                // configuration error.
                if (allCredentials == null)
                {
                    throw new CaptureException("There are no email accounts specified.");
                }

                // Accounts are processed in list order. A CaptureException from one account
                // propagates and stops the remaining accounts.
                for (Credential credential : allCredentials)
                {
                    // The same Store instance is reconnected for each credential, because
                    // processAccount closes it when it finishes.
                    processAccount(ctx, store, credential);
                }
            } catch (NoSuchProviderException e) {
                // Only a missing protocol provider is wrapped here. CaptureExceptions from
                // processAccount pass through unchanged.
                throw new CaptureException("Error locating email provider.", e);
            }
            ctx.getLogger().info("Processing Java Mail message completed.");
    	}
    }

    /**
     * Process a single email account.
     * 
     * @param ctx
     *          Import processor context.
     * @param store
     *          Email store.
     * @param credentials
     *          User credentials.
     * @throws CaptureException
     */
    private void processAccount(ImportProcessorContext ctx, Store store, Credential credentials) throws CaptureException
    {
    	// Metrics noun for this job. The phase timer brackets the whole account, including
    	// connecting and every folder.
    	Noun metrics = Noun.create(DMS_EMAIL +  "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent accountProcessingTime = PhaseEvent.create(metrics, "processAccount", DMS_LITERALS.getString("EMAIL_PROCESS_ACCOUNT_PHASE"));
		accountProcessingTime.deriveMetric(511);  
		long accountProcessingToken = accountProcessingTime.start();
		
        try {
            // Every credential is assumed to be a PasswordCredential. Any other type fails here
            // with a ClassCastException before the Store is touched.
            PasswordCredential pc = (PasswordCredential)credentials;
            // Records the account name so script events invoked later for this account's messages
            // can read it.
            this.emailContext.setAccount(pc.getName());
            ctx.getLogger().fine("Processing Account: " + pc.getName());
            PhaseEvent accountConnectTime = PhaseEvent.create(metrics, "connectAccount", DMS_LITERALS.getString("EMAIL_CONNECT_ACCOUNT_PHASE"));
            accountConnectTime.deriveMetric(511);          
            long accountConnectToken = accountConnectTime.start();
            
            // Counts failed connection attempts, not successful ones.
            int attempts = 0;
            // get from system properties
            String strMax = System.getProperties().getProperty("oracle.odc.importprocessor.email.connection_retries");
            // The property must hold an integer, otherwise parseInt throws NumberFormatException
            // before any connection is tried.
            int maxAttempts = Integer.parseInt( strMax );
            
            // Retry loop with no delay between tries. Each MessagingException increments attempts,
            // and the loop retries while attempts < maxAttempts. With maxAttempts 3, the third
            // failure makes attempts 3 and throws. A value of 0 or 1 allows a single try.
            for(;;)
            {
                try {
                    ctx.getLogger().fine(pc.getName() + " connection attempt " + " " + ( attempts + 1));
                    // The password char array is turned into a String only for the connect call.
                    // Server name and port come from the job configuration.
                    store.connect(config.getServerName(), config.getPort(), pc.getName(), String.valueOf(pc.getPassword()));
                   
                }
                catch( MessagingException e )
                {
                    // Logs the 1-based attempt number before incrementing the counter.
                    ctx.getLogger().fine(pc.getName() + " attempt " + ( attempts + 1)+ " failed."); 
                    attempts++;
                    if( attempts < maxAttempts)
                    {
                        // retry
                        continue;
                    }
                  
                    // time to leave
                    throw new CaptureException( "Error connecting to account", e);
                } // end catch( MessagingException e )
                
                // Reached only after connect returns without throwing, which ends the retry loop.
                break;
                
            }  // end for(;;)

            // The connect timer is stopped only on this success path.
            ctx.getLogger().fine(pc.getName() + " connection successful");
            accountConnectTime.stop(accountConnectToken);          

            ctx.getLogger().fine("Creating move to folders");
            // Move-to folders are resolved or created before any source folder is opened. A
            // missing folder name for a move option therefore fails the account before any message
            // is touched.
            createMovetoFolders(store);

            // Folders are handled in configured order. A folder that cannot be fetched or does not
            // exist throws and stops the remaining folders for this account.
            for (String folderName : config.getFolderList())
            {
                boolean folderExists = false;
                Folder folder = null;
                try
                {
                    // getFolder only builds a handle. exists() is what contacts the server and can
                    // throw.
                    folder = store.getFolder(folderName);
                    folderExists = folder.exists();
                }
                catch (MessagingException e)
                {
                    ctx.getLogger().fine("Failed to get folder [" + folderName + "]");
                    throw new CaptureException("Failed to get folder " + folderName, e);
                }
                // Only an existing folder is processed. A missing one is treated as a
                // configuration error rather than skipped.
                if (folderExists)
                {
                    processFolder(ctx, folder);
                }
                else
                {
                    ctx.getLogger().fine("Folder [" + folderName + "] does not exist.");
                    // Throwing here skips the folders listed after the missing one.
                    throw new CaptureException("Folder " + folderName + " does not exist.");
                }
            }
        }
        finally
        {
        	// The finally stops the account timer and closes the Store whether processing
        	// succeeded or not. This is what allows the next credential to reconnect the same
        	// Store object.
        	accountProcessingTime.stop(accountProcessingToken);
            try
            {
                // A close failure is only logged, so it never hides the exception that ended the
                // account.
                store.close();
            }
            catch (MessagingException e)
            {
                ctx.getLogger().log(Level.INFO, "Unable to close IMAP store.", e);
            }
        }
		// Placed after the finally, so the accounts-imported event counts only accounts that
		// finished without an exception.
		Event accountsImportedMetric = Event.create(metrics, "totalAccountsImported", DMS_LITERALS.getString("EMAIL_TOTAL_ACCOUNTS_IMPORTED"));           
		accountsImportedMetric.deriveMetric(511);          
		accountsImportedMetric.occurred();
    }

    /**
     * Process all the mail messages in a single folder.
     * 
     * @param ctx
     * @param folder
     * @throws CaptureException
     */
    private void processFolder(ImportProcessorContext ctx,
                               Folder folder) throws CaptureException {
    	// Phase timer for one folder. It covers opening, the message loop, closing and token
    	// deletion.
    	Noun metrics = Noun.create(DMS_EMAIL +  "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
        PhaseEvent folderProcessingTime = PhaseEvent.create(metrics, "processFolder", DMS_LITERALS.getString("EMAIL_PROCESS_FOLDER_PHASE"));
        folderProcessingTime.deriveMetric(511);  
		long folderProcessingToken = folderProcessingTime.start();

        ctx.getLogger().fine("Processing folder: " + folder.getName());
        try
        {
	        // Exposes the current folder to scripts through the shared context.
	        emailContext.setFolder(folder);
	
	        // Collection of all the token ids we have examined so far in the current batch
	        List<ImportHATokenEntity> processedTokens = new ArrayList<ImportHATokenEntity>();
	
	        // Holds the exception that ended the message loop, so closing the folder and deleting
	        // tokens still run before it is rethrown.
	        Exception lastException = null;
	
	        try {
	            // Opened READ_WRITE because post-processing sets DELETED flags and copies
	            // messages. The close(true) in the finally then expunges the flagged messages.
	            folder.open(Folder.READ_WRITE);
	        } catch (MessagingException e) {
	            ctx.getLogger().fine("Unable to open folder [" + folder.getName() + "]");
	            throw new CaptureException("Could not open folder " + folder.getName(), e);
	        }
	
	        try {
	            // Starts as an empty array so the variable is never null.
	            Message[] messages = new Message[0];
	            try {
	                messages = folder.getMessages();
	            } catch (MessagingException e) {
	                ctx.getLogger().fine("Unable to load messages from folder [" + folder.getName() + "]");
	                throw new CaptureException("Error retrieving messages from folder " + folder.getName(), e);
	            }
	
	            // If the number of emails read is limited, keep only the first
	            // maxEmailsRead messages (none if it is 0).
	            boolean limitEmailsRead = config.isLimitEmailsRead();
	            if (limitEmailsRead)
	            {
	                // Unboxed in the comparison below, so a limit must be configured whenever
	                // limiting is on.
	                Integer fetchSize = config.getMaxEmailsRead();
	                // Truncates only when needed. With 10 messages and a limit of 4, the first 4
	                // are kept. With 3 messages and a limit of 4, the array is left alone, since
	                // copyOfRange would pad it with nulls. A limit of 0 yields an empty array.
	                if ( (fetchSize == 0) || (messages.length > fetchSize) )
	                {
	                    // Keeps the messages in the order the folder returned them, starting at
	                    // index 0.
	                    messages = Arrays.copyOfRange(messages, 0, fetchSize);
	                }
	            }
	
	            // Each message is judged and processed on its own. Errors are logged and the loop
	            // moves on, so one bad message does not stop the folder.
	            for (Message message : messages) {
	                boolean passedFilter = false;
	                boolean postProcessOnly = false;
	                boolean isIncludeExcludeFilter = false;
	                try {
	                	// Start : Process Nested emails for attachment
	            		if (config.isProcessAttachedEmail()) { 
	            			// With nested-email processing on, file attachments found inside
	            			// attached messages are gathered before filtering, so the
	            			// include/exclude test and the import both see them.
	            			LOGGER.info("IMAP : Start processing nested email for attachment");
	            			// Top-level attachment parts of the message. Only those that are
	            			// message/rfc822 are opened further.
	            			List<Part> messageAttachmentParts = AttachmentUtil.getAttachmentsFromMessage(message); 
	            			List<Part> nestedFileAttachments = new ArrayList<Part>();
	                		if (!messageAttachmentParts.isEmpty()) {
	                			for(Part messageAttachment : messageAttachmentParts) {
	                				LOGGER.fine("IMAP: FileName=" + messageAttachment.getFileName() 
	                						+ ", Content Type=" + messageAttachment.getContentType() + ", "
	                						+ ", Disposition=" + messageAttachment.getDisposition());
	                				
	                				// If the attachment is nested email then process it otherwise ignore
	                				if(messageAttachment.isMimeType("message/rfc822" )) {
		                				// Collects file attachments from the attached message,
		                				// passing 1 as the starting depth value.
		                				nestedFileAttachments.addAll(AttachmentUtil.processNestedJavaMailMessage(messageAttachment, 1));
		                			}
	                			}
	                    	}
	                		// Replaced for every message, so nested attachments from the previous
	                		// message never leak into this one.
	                		emailContext.setNestedJavaMailAttachments(nestedFileAttachments);	
	                		LOGGER.info("IMAP : End of processing nested email. Number of attachments=" + nestedFileAttachments.size());
	                	}
	            		// End : Process Nested emails for attachment
	                	
	                    passedFilter = passesFilter(message, ctx);
	                    // Tests the attachment masks, including the nested attachments stored in
	                    // emailContext just above, so the nested step must run first.
	                    isIncludeExcludeFilter = includeExcludeFilter(message);
	                    ctx.getLogger().fine("IMAP: IncludeExcludeFilter for attachment's passed = " + isIncludeExcludeFilter);

	                    // With post-processing of non-matching messages on, a message whose
	                    // attachments fail the masks is sent to post-processing only, and the
	                    // failure option applies. Because postProcessOnly ignores passedFilter,
	                    // such a message is post-processed even when it also failed the search
	                    // filters.
	                    if (config.isPostProcessIncludeExclude())
	                    {
	                        // Attachments match, so the message is imported only if it also passed
	                        // the search filters.
	                        if (isIncludeExcludeFilter) {
	                            // Regular processing
	                            passedFilter = passedFilter && isIncludeExcludeFilter;
	                        } else {
	                            // No matching attachments on this message. We're going
	                            // to do post-processing but not regular processing.
	                            postProcessOnly = true;
	                            // Regular import is skipped for this message, but it will still be
	                            // deleted, moved or forwarded under the failure option.
	                            ctx.getLogger().log(Level.FINEST, "Message doesn't match include/exclude filters so only post-process. Subject : " + message.getSubject());
	                        }	                            
	                    }
	                    else
	                    {
	                        // In this mode, a message must pass both the search filters and the
	                        // attachment masks, and failing either only logs and skips it.
	                        if (!passedFilter)
	                        {
	                            ctx.getLogger().log(Level.FINEST, "Skipped Message .Doesn't match filters . Subject : " + message.getSubject());
	                        }
	                        if (!isIncludeExcludeFilter)
	                        {
	                            ctx.getLogger().log(Level.FINEST, "Skipped Message .Doesn't match include/exclude filters . Subject : " + message.getSubject());
	                        }
	                        
	                        // Both conditions are required. A message that fails either one is
	                        // neither imported nor post-processed.
	                        passedFilter = passedFilter && isIncludeExcludeFilter;
	                    }
	                }
	                catch (CaptureException ce) {
		                // if the message has been deleted just skip it silently
		                if (ce.getCause() != null && ce.getCause() instanceof MessageRemovedException) {
		                    // A message removed from the folder during the run is skipped without
		                    // post-processing.
		                    ctx.getLogger().info("processFolder: Mail message skipped because it no longer exists.");		                        
		                    continue;
		                }	                    
	                    // if we could not determine whether to process the object or not due
	                    // to some error then still do the post processing job 
	                    ctx.getLogger().log( Level.WARNING, ce.getMessage(), ce);                 	                        
	                    // A null cause, or a closed folder or store, leaves postProcessOnly false.
	                    // Any other underlying cause marks the message for post-processing only.
	                    if ( ce.getCause() == null || 
	                                ce.getCause() instanceof FolderClosedException ||
	                                ce.getCause() instanceof StoreClosedException ) {
	                                    
	                        // no post-processing for these, just move on to the next message
	                    } else {
	                        // The filter outcome is unknown, so the message is only deleted, moved
	                        // or forwarded under the failure option.
	                        postProcessOnly = true;
	                    }
	                    
	                }  // end catch CaptureException
	
	                try { 
	                    // processMessage runs for messages that passed, or that were marked for
	                    // post-processing only. Its CaptureExceptions are logged as warnings and
	                    // the loop continues.
	                    if (passedFilter || postProcessOnly) {
	                        processMessage(ctx, message, postProcessOnly, processedTokens);
	                    }
	                } catch (CaptureException ce) {
	                    // Logged rather than rethrown, so a failed message leaves the loop
	                    // running. Its token is not added to processedTokens, so it is not deleted
	                    // at the end of the folder.
	                    ctx.getLogger().log( Level.WARNING, ce.getMessage(), ce);
	                }      
	                
	            }
	        } catch (Exception e) {
	            // Catches anything from the loop, including the CaptureException thrown when the
	            // message list cannot be loaded. The folder is then still closed below.
	            lastException = e;
	        } finally {
	            try {
	                ctx.getLogger().fine("Closing folder: " + folder.getName());
	                // close(true) expunges every message flagged DELETED during post-processing,
	                // and it is the point where deletes and moves take effect on the server.
	                folder.close(true);
	            } catch (MessagingException e) {
	                ctx.getLogger().fine("Unable to close folder [" + folder.getName() + "]");
	                // A close failure is reported in place of the loop's error only when the loop
	                // itself succeeded.
	                if (lastException == null) {
	                    lastException = new CaptureException("Error closing folder " + folder.getName(), e);
	                }
	                // Throwing here leaves the loop's tokens undeleted, because the token loop
	                // below is skipped.
	                throw new CaptureException(lastException);
	            }
	
	            ImportManager importManager = ctx.getImportManager();
	            // Tokens are deleted only after the folder has closed and expunged, so the records
	            // for messages handled in this pass outlive the point where their deletions and
	            // moves take effect.
	            for (ImportHATokenEntity token : processedTokens) {
	                // deleteHAToken reads the token from the context, so it is set before each
	                // call.
	                ctx.setImportHATokenEntity(token);
	                try {
	                    // A failed delete is logged as severe and the remaining tokens are still
	                    // processed.
	                    importManager.deleteHAToken(ctx);
	                } catch (CaptureException e) {
	                    ctx.getLogger().severe("Failed to delete HA token " + token.getTokenID());
	                }
	            }

	            // Any error from the loop is rethrown only now, after the folder is closed and the
	            // tokens are cleaned up.
	            if (lastException != null) {
	                throw new CaptureException(lastException);
	            }
	        }
        }
        finally
        {
        	// The folder timer is stopped on both success and failure.
        	folderProcessingTime.stop(folderProcessingToken);
        }
        // Placed after the finally, so the folders-imported event counts only folders that
        // finished without an exception.
        Event foldersImportedMetric = Event.create(metrics, "totalFoldersImported", DMS_LITERALS.getString("EMAIL_TOTAL_FOLDERS_IMPORTED"));           
        foldersImportedMetric.deriveMetric(511);          
        foldersImportedMetric.occurred();
    }

    /**
     * Test to see if a message should be processed.
     * 
     * @param message
     *          Email message.
     * @param ctx
     *          Import processor context.
     * @return true if the message should be processed.
     * @throws CaptureException
     */
    private boolean passesFilter(Message message, ImportProcessorContext ctx) throws CaptureException {

        // Don't bother to examine messages marked for deletion.
        try {
            // Messages already flagged DELETED in this session, for example by an earlier
            // post-processing step, are never processed again.
            if (message.isSet(Flags.Flag.DELETED)) {
                ctx.getLogger().log(Level.FINEST, "Skipping message marked for deletion. Subject : " + message.getSubject());
                return false;
            }
        } catch (MessagingException e) {
            throw new CaptureException( "Failed to obtain message flag", e);
        }

        
        // Builds one JavaMail search term per enabled, non-empty filter. When none apply, the
        // method returns true, so every message passes.
        ArrayList<SearchTerm> searchTerms = new ArrayList<SearchTerm>();
        // From address filter
        if (config.isFilterFromAddressEnabled()) {
            String filterValue = config.getFilterFromAddress();
            if (filterValue != null && ! filterValue.isEmpty()) {
                // JavaMail string terms are case-insensitive substring matches, so a filter value
                // matches anywhere in the From address text.
                searchTerms.add(new FromStringTerm(filterValue));
            }
        }

        // Subject filter
        if (config.isFilterSubjectEnabled()) {
            String filterValue = config.getFilterSubject();
            if (filterValue != null && ! filterValue.isEmpty()) {
                // Subject filter, also a case-insensitive substring match on the subject.
                searchTerms.add(new SubjectTerm(filterValue));
            }
        }

        // Message Body filter
        if (config.isFilterMessageBodyEnabled()) {
            String filterValue = config.getFilterMessageBody();
            if (filterValue != null && ! filterValue.isEmpty()) {
                // Body filter. Matching reads the message's text content, so it can download the
                // body.
                searchTerms.add(new BodyTerm(filterValue));
            }
        }

        // Only reached when at least one filter is configured.
        if (searchTerms.size() > 0) {
            try {
                SearchTerm searchTerm = null;
                // 1 combines the terms with OR, anything else with AND
                if (config.getSearchOperator() == 1) {
                    // Operator 1 means any term may match, and every other value requires all
                    // terms. For example, with From and Subject filters set, operator 1 passes a
                    // message that matches either one, while operator 0 needs both.
                    searchTerm = new OrTerm(searchTerms.toArray(new SearchTerm[0]));
                } else {
                    searchTerm = new AndTerm(searchTerms.toArray(new SearchTerm[0]));
                }
                // Message.match evaluates the term against this message locally rather than
                // running a server-side search.
                if (message.match(searchTerm)) {
                    return true;
                } else {
                    return false;
                }
            } catch (MessagingException e) {
                throw new CaptureException("Failed to apply search terms to message.", e);
            }
        }
        // No filter configured, so the message passes.
        return true;
    }

    /**
     * Test whether the message's attachments match the include/exclude masks.
     * 
     * @param message
     *          Email message.
     * @return true if the message should be processed.
     * @throws CaptureException
     */
    private boolean includeExcludeFilter(Message message) throws CaptureException {
        
        // When the body file is imported and messages without attachments are allowed, every
        // message passes and the masks are not checked here.
        if (config.isIncludeMessageBodyFile()  && config.isIncludeMessageBodyWithoutAttachments()) {
            return true;
        } else {
            boolean matches = false;
            String includeFilterValue = config.getAttachmentsIncludeMaskRegEx();
            String excludeFilterValue = config.getAttachmentsExcludeMaskRegEx();
            try {
                // One term built from the include and exclude regex masks is tested against both
                // the message and the nested attachments.
                AttachmentTerm matchTerm = new AttachmentTerm(includeFilterValue, excludeFilterValue);
                // Verify if message have configured attachments mask
                matches = matchTerm.matches(message);
            	// Verify if message in nested email have configured attachments mask
                if(emailContext.getNestedJavaMailAttachments()!=null && emailContext.getNestedJavaMailAttachments().size()>0) {
	        		// Nested attachments can make the result true but never false. A match in
	        		// either place is enough.
	        		boolean nestedMatches=matchTerm.matches(emailContext.getNestedJavaMailAttachments());
	        		if(nestedMatches) {
	        			matches = true;
	        		}
                }
                // Returns the combined result of the top-level and nested attachment checks.
                return matches;
            } catch (MessagingException e) {
                throw new CaptureException("Failed to apply attachment search term to message.", e);
            }
        }
    }

    /**
     * Process a single mail message.
     * 
     * @param ctx       
     *          Import processor context. 
     * @param message   
     *          Mail message.
     * @param postProcessOnly
     *          Set to true if we only want to do post processing on the
     *          message (do not import the message attachments).
     * @param processedTokens  
     *          All the Tokens used in current message processing cycle.
     * @throws CaptureException
     */
    private void processMessage(ImportProcessorContext ctx, Message message, boolean postProcessOnly,
            List<ImportHATokenEntity> processedTokens) throws CaptureException {
        
        // Makes the message visible to scripts before any event fires for it.
        emailContext.setMessage(message);
        boolean failedImport = false;
        
        
        String messageID = null;
        try 
        {
            // A Message-ID is required because it becomes the HA token ID. Its absence throws, and
            // processFolder logs that as a warning.
            messageID = getMessageID(message);
        } catch (CaptureException ce ) {
            // A message removed from the folder during the run is skipped without an error.
            if ( ce.getCause()!= null && ce.getCause() instanceof MessageRemovedException) {
                ctx.getLogger().info("processMessage: Mail message skipped because it no longer exists.");
                return;
            }
            throw ce;
        }
        
        ctx.getLogger().fine("Processing message [" + messageID + "]");

        // Details are built only when FINE logging is on, because assembling them reads several
        // headers.
        if (ctx.getLogger().isLoggable(Level.FINE)) {
            if (message instanceof MimeMessage) {
                try {
                    // received date, from, to and subject
                    int detailsMask = 15;
            
                    // A mask of 15 is 1+2+4+8: received date, sender, recipients and subject. It
                    // leaves out the body (0x10) and the message ID (0x20).
                    String details = getMessageDetails((MimeMessage)message, ctx, "; ", detailsMask);
                    ctx.getLogger().fine("Message Details: " + details);
                } catch (Exception e) {
                    // Any failure while assembling the details is logged and ignored, so
                    // diagnostics never block the import.
                    ctx.getLogger().log(Level.FINE, "Unable to log message details", e);
                }
            }
        }

        // run the newMessage script event only if we are about to import the message
        if ( !postProcessOnly )
        {
            // Script events run only when the job has a non-blank script ID. A script without a
            // newMessage function raises NoSuchMethodException, which is logged and ignored.
            if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {
                try {
                    // The cancel flag is cleared first, so a cancel left over from an earlier
                    // event cannot stop this message.
                    ctx.setCancel(Boolean.FALSE);
                    ctx.getLogger().info("Invoking newMessage event.");
                    CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newMessage", ctx, emailContext);
                } catch (ScriptException e) {
                    throw new CaptureException(e);
                } catch (NoSuchMethodException e) {
                    ctx.getLogger().finest(e.getMessage());
                }
                // A cancelled message gets no token, no batch and no post-processing, so it stays
                // in the folder.
                if (ctx.getCancel()) {
                    ctx.getLogger().finest("processMessage canceled by script.");
                    return;
                }
            }
        }
        
        ImportManager importManager = ctx.getImportManager();

        // The token ID is the Message-ID, cut to at most 255 characters. A 300-character ID keeps
        // its first 255, so two IDs that share those 255 characters map to the same token.
        String tokenID = getTokenID(message);
        
        // Truncate tokenID to at most 255 characters
        tokenID = tokenID.substring(0, Math.min(tokenID.length(), 255));
        // Creates or loads the token and stores it in the context. A null token entity afterwards
        // means this message is skipped.
        importManager.createHAToken(tokenID, ctx);

        // Without a token, the message is neither imported nor post-processed, and it stays in the
        // folder.
        if (ctx.getImportHATokenEntity() == null) {
            try {
                ctx.getLogger().log(Level.FINEST, "Skipped email since token is null . Subject : " + message.getSubject());
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            return;
        }

        // Post-process-only messages get a new token state, so postProcessMessage skips its
        // released-batch check. The failure option is applied.
        if (postProcessOnly) {
            // The token is recorded so processFolder deletes it after the folder closes.
            postProcessMessage(ctx, message, new HATokenState(), true);
            processedTokens.add(ctx.getImportHATokenEntity());
            return;
        }

    	Noun metrics = Noun.create(DMS_EMAIL +  "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent msgProcessingTime = PhaseEvent.create(metrics, "processMessage", DMS_LITERALS.getString("EMAIL_PROCESS_MESSAGE_PHASE"));
		msgProcessingTime.deriveMetric(511);  
		long msgProcessingToken = msgProcessingTime.start();
		
		try {
			// Get the token state object, if this message has already been processed partially.
			byte[] tokenStateBytes = ctx.getImportHATokenEntity().getTokenState();
			// Stored token state from an earlier, interrupted run carries the batch lock ID and
			// the released flag that drive the branches below.
			HATokenState tokenState = null;
			try {
				// Any deserialization problem aborts this message with a CaptureException.
				tokenState = HATokenState.deserializeFromByteArray(tokenStateBytes);
			} catch (Exception e) {
				throw new CaptureException("Error reading token state", e);
			}

			// Passed to every import manager call, so each step writes the current batch lock ID
			// and released flag back into the token.
			TokenListener tokenListener = new TokenListener(tokenState, ctx);

			// Set up the batch.
			if (!tokenState.isBatchReleased()) {
				// A leftover lock ID means a batch was started but never released. That batch is
				// deleted before a new one is built, so a restart does not leave a duplicate.
				String batchLockID = tokenState.getBatchLockID();
				if (batchLockID != null && !batchLockID.trim().isEmpty()) {
					// Need to delete batch that we haven't commited
					try {
						// The lock is looked up by ID and set on the context, because deleteBatch
						// works on the context's lock. A null lock means nothing remains to
						// delete.
						BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(batchLockID);
						ctx.setBatchLock(ble);
						if (ble != null) {
							importManager.deleteBatch(ctx, tokenListener);
						}
					} catch (BatchLockException e) {
						// Losing the lock on the old batch is only logged, and a new batch is
						// still created.
						ctx.getLogger().info("Attempted to delete a batch we no longer have a lock for.");
					}
				}

				// Create a note for every email we process
				try {
					ctx.getLogger().finest("[" + messageID + "] Creating note");
					// The note is kept in currentNote because processAttachment reuses it for each
					// document when notes go on documents. The cast assumes a MimeMessage.
					currentNote = createNote((MimeMessage) message, ctx);
				} catch (MessagingException e) {
					throw new CaptureException("Error create batch note.", e);
				}
				// Builds the batch entity in memory. Comment and priority are set on it before
				// createBatch stores it.
				BatchEntity batchEntity = importManager.initializeBatch(ctx);

				// Set the batch comment
				if (config.getNoteLocation() == EmailSourceConfiguration.NOTE_LOCATION_BATCH) {
					try {
						ctx.getLogger().finest("[" + messageID + "] Setting batch comment");
						// Note location 0 puts the note on the batch. Location 1 is handled per
						// document in processAttachment.
						batchEntity.setComment(currentNote.getBytes("UTF8"));
					} catch (UnsupportedEncodingException e) {
						throw new CaptureException("Error encoding note as UTF-8.", e);
					}
				}

				// Set the priority of the batch.
				if (config.isDetermineBatchPriority()) {
					try {
						ctx.getLogger().finest("[" + messageID + "] Setting batch priority");
						// Maps the message's X-Priority header onto one of the three configured
						// batch priorities.
						setBatchPriority(batchEntity, message);
					} catch (MessagingException e) {
						throw new CaptureException("Error obtaining priority from message.", e);
					}
				}

				try {
					ctx.getLogger().finest("[" + messageID + "] Creating batch");
					// createBatch triggers TokenListener.createBatch, which saves the new batch
					// lock ID into the token so a restart can find and delete this batch.
					importManager.createBatch(batchEntity, ctx, tokenListener);
				} catch (BatchLockException e) {
					throw new CaptureException("Failed to obtain lock on batch.", e);
				}

				// Create a folder for this email's attachments.
				String tempDir = System.getProperty("java.io.tmpdir");
				// The lock is re-read by ID to get the stored batch, whose ID names the working
				// directory.
				BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(ctx.getBatchLock().getId());
				BatchEntity batch = ble.getBatch();
				String batchID = batch.getId();
				// Each batch gets its own directory, CaptureImport under java.io.tmpdir followed
				// by the batch ID, so files from different messages never mix.
				File attachmentsDir = new File(tempDir, "CaptureImport" + File.separator + batchID);
				// An existing directory is reused. A failed mkdirs aborts the message with a
				// CaptureException.
				if (!attachmentsDir.exists()) {
					if (!attachmentsDir.mkdirs()) {
						throw new CaptureException("Failed to create attachments folder " + attachmentsDir.getAbsolutePath());
					}
				}

				// Extract the attachments in the configured order
				List<File> attachments = new ArrayList<File>();
				
				try {
				    // Top-level attachments of the message, extended with nested attachments
				    // gathered earlier when nested processing is on.
				    List<Part> attachmentParts = AttachmentUtil.getAttachmentsFromMessage(message);
					// Nested parts are appended after the top-level ones, so they are saved and
					// imported after them.
					if(emailContext.getNestedJavaMailAttachments()!=null && emailContext.getNestedJavaMailAttachments().size()>0) {
						attachmentParts.addAll(emailContext.getNestedJavaMailAttachments());
					}

				    // Any MS-TNEF part fails the whole message before anything is written, and the
				    // batch is then deleted.
				    if(knownAttachmentTypes(ctx,attachmentParts)) {	
						// The order list drives which files are produced and their import order.
						// Codes are 0 text body, 1 body EML, 2 entire EML and 3 attachments.
						List<Integer> attachmentOrder = config.getEmailDocumentOrder();
						// Default order: body text, body EML, attachments, entire EML
						if ((attachmentOrder == null) || (attachmentOrder.isEmpty())) {
							// Default order: text body, body EML, attachments, then the entire
							// message.
							attachmentOrder = Arrays.asList(EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE, EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE, EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS, EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE);
						}
						// Codes outside 0 to 3 match no case and are ignored. A repeated code
						// produces its output again.
						for (int attachmentType : attachmentOrder) {
							switch (attachmentType) {
								// Saves matching attachments under unique names. The
								// duplicate-name counter is local to each call.
								case EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS:
									// Get attachments matching filter criteria
									extractAttachments(ctx, attachmentParts, attachmentsDir, attachments);
									break;
									
								// The body EML is produced only when the body option equals 1. The
								// attachment parts are passed along to saveMessageBody.
								case EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE:
									// Save the message body as an EML file if configured
		                            if( config.getIncludeMessageBodyOption()==EmailSourceConfiguration.IMPORT_MSG_BODY_AS_EML )
		                            {  
		                                // Fixed file names, so each body file appears at most once
		                                // per directory.
		                                File messageFile = new File(attachmentsDir, "_Message_Body_.eml");
		                                new MessageUtil(message, ctx.getLogger(), ctx.getImportJob().getJobName()).saveMessageBody(messageFile, attachmentParts);
		                                attachments.add(messageFile);
		                            }
									break;
									
								// The plain-text body is written only when the body-file setting
								// is on.
								case EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE:
									// Save the plain-text body of the message.
									if (config.isIncludeMessageBodyFile()) {
		                                File messageTextFile = new File(attachmentsDir, "_Message_Body_.txt");
		                                new MessageUtil(message, ctx.getLogger(), ctx.getImportJob().getJobName()).saveTextMessageBody(messageTextFile);
		                                attachments.add(messageTextFile);
		                            }
		                            break;
									
								// The entire message, with all parts, is saved as an EML file when
								// configured.
								case EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE:
									// Save the entire message.
		                            if (config.isIncludeEntireEMLFile()) {                               
		                                File messageFile = new File(attachmentsDir, "_Email_Message_.eml");
		                                new MessageUtil(message, ctx.getLogger(), ctx.getImportJob().getJobName()).saveMessage(messageFile);
		                                attachments.add(messageFile);
		                            }
									break;
							}

						}
						
	
						// Process the attachments.
						for (File attachmentFile : attachments) {
							// Files are imported in list order. The first false result stops the
							// loop and marks the import as failed. Script-cancelled or skipped
							// files return true and do not stop it.
							failedImport = !processAttachment(ctx, attachmentFile, message, tokenListener);
		
							// If one attachment of an email fails to import or is skipped due to
							// invalid format, we abort the whole email. We will have revert the
							// batch and all of its objects.
							if (failedImport) {
								break;
							}
						}
	                }
	                else {
	                    // Unsupported attachment types fail the message, and the batch is deleted
	                    // below.
	                    failedImport = true;
	                }
					
				} catch (Exception e) {
					// Any error while writing or importing files aborts the message. The cleanup
					// in the finally still runs.
					throw new CaptureException("Error extracting attachments", e);
				} finally {
					// The working directory is always emptied and removed, so saved files exist
					// only while this message is being imported.
					cleanupAttachmentsDir(attachmentsDir); 
				}

				// Release the batch if it was not aborted due to failed
				// documents and if it has at least 1 item in it.
				if (!failedImport) {
					// A batch is released only when every file succeeded and it holds at least one
					// item. Release sets the token's released flag through TokenListener.
					if (ctx.getBatchLock().getBatch().getItemCount().intValue() > 0) {
						importManager.releaseBatch(ctx, tokenListener);
					}
				}

			} // end if

			// Delete the batch if the import failed, or if 
			// there are no attachments.
			if (failedImport
					|| ((ctx.getBatchLock() != null) && (ctx.getBatchLock().getBatch().getItemCount().intValue() == 0))) {
				// Deletes the batch when the import failed or the batch ended up empty. The delete
				// clears the context's batch lock through TokenListener.
				try {
					importManager.deleteBatch(ctx, tokenListener);
				} catch (BatchLockException e) {
					throw new CaptureException("Failed to delete batch for failed Import.", e);
				}
			}

			// Delete or move the message to a different folder.
			postProcessMessage(ctx, message, tokenState, failedImport);

			// Only messages that reach this point have their tokens deleted after the folder
			// closes. An exception above leaves the token for a later run.
			processedTokens.add(ctx.getImportHATokenEntity());
		}
        finally
        {
        	// Stopped in the finally, so the message timer always ends, even when an exception
        	// propagates.
        	msgProcessingTime.stop(msgProcessingToken);
        }
    	// Counts only messages that completed without an exception, whether they were imported or
    	// failed.
    	Event messagesImportedMetric = Event.create(metrics, "totalMessagesImported", DMS_LITERALS.getString("EMAIL_TOTAL_MESSAGES_IMPORTED"));           
    	messagesImportedMetric.deriveMetric(511);          
    	messagesImportedMetric.occurred();
    }


    /**
     * Rejects a message if any part's content type contains MS-TNEF, compared in upper case. For
     * example, application/ms-tnef fails, and the scan stops at the first such part.
     */
    protected boolean knownAttachmentTypes(ImportProcessorContext ctx,
                                           List<Part> attachmentParts) throws MessagingException {
        boolean knownTypes = true;

        // MS-TNEF attachments cannot be extracted. Must fail.
        for(Part part : attachmentParts) 
        {
            String contentType = part.getContentType();
            if (contentType != null && contentType.toUpperCase().contains("MS-TNEF")) {
                ctx.getLogger().log( Level.WARNING, "Unsupported message attachment type, {0}.", contentType );
                knownTypes = false;
                break;
            }
        }

        return knownTypes;
    }


    /**
     * Removes only the directory's direct children and then the directory. Return values of delete
     * are ignored, and the directory stays if anything is left in it.
     */
    protected void cleanupAttachmentsDir(File attachmentsDir) {
        // Clean up the attachments folder.
        for (File file : attachmentsDir.listFiles()) {
            file.delete();
        }

        attachmentsDir.delete();
    }


    /**
     * Set the batch priority based on the email priority.
     * 
     * @param batchEntity
     * @param message
     * @throws MessagingException 
     */
    private void setBatchPriority(BatchEntity batchEntity,
                                  Message message) throws MessagingException {

        // X-Priority: 1 is highest, 3 is normal, 5 is lowest.
        int mailPriority = 3;

        // Only the first X-Priority header value is examined, and when none is present the normal
        // level 3 is used.
        String[] mailPriorityStrings = message.getHeader("X-Priority");
        if ((mailPriorityStrings != null) && (mailPriorityStrings.length > 0) &&
            (mailPriorityStrings[0] != null) && (!mailPriorityStrings[0].isEmpty())) {

            // Upper-casing makes the keyword checks case-insensitive. Keywords are checked before
            // digits, so "5 (Lowest)" gives 5 through LOW, and "1 (Highest)" gives 1 through HIGH.
            String priorityString = mailPriorityStrings[0].toUpperCase();

            if (priorityString.contains("HIGH")) {
                mailPriority = 1;                
            } else if (priorityString.contains("LOW")) {
                mailPriority = 5;
            } else if (priorityString.contains("NORMAL")) {
                mailPriority = 3;
            } else {
                // look for a number
                for (int idx = 0; idx < priorityString.length(); idx++) {
                    if (Character.isDigit(priorityString.charAt(idx))) {
                        // Only the first digit is used. "10" gives 1, and a value with no keyword
                        // and no digit, such as "Urgent", keeps the default 3.
                        mailPriority = Integer.valueOf(priorityString.substring(idx, idx+1));
                        break;
                    }
                }
            }
        }

        int batchPriority;
        // Levels below 3 map to the high batch priority, exactly 3 to normal, and above 3 to low.
        // For example, 2 is high, 4 is low, and a digit 0 counts as high.
        if (mailPriority < 3) {
            batchPriority = config.getBatchPriorityHigh();
        } else if (mailPriority == 3) {
            batchPriority = config.getBatchPriorityNormal();
        } else {
            batchPriority = config.getBatchPriorityLow();
        }

        batchEntity.setPriority(batchPriority);
    }


    /**
     * Calculate the string we'll use to identify the message in the list of tokens.
     * 
     * @param message
     *          Email message.
     * @return Token id.
     * @throws CaptureException
     */
    private String getTokenID(Message message) throws CaptureException {
        // The token ID is simply the Message-ID. processMessage truncates it to 255 characters.
        return getMessageID(message);
    }


    /**
     * Get the message ID from the mail header.
     * 
     * @param message
     *          Email message.
     * @return Unique ID associated with this message.
     * @throws CaptureException
     */
    private String getMessageID(Message message) throws CaptureException {
        String messageID = null;
        // Only MimeMessage instances can provide an ID. Any other Message type ends with the
        // null-ID exception below.
        if (message instanceof MimeMessage) {
            try {
                messageID = ((MimeMessage)message).getMessageID();
            } catch (MessagingException e) {
                throw new CaptureException("Error retrieving Message-ID from mail message.", e);
            }
        }
        // A message without a Message-ID header cannot be imported, because the ID keys its HA
        // token.
        if (messageID == null) {
            throw new CaptureException("Message-ID is null.");
        }
        return messageID;
    }


    /**
     * Save the attachments that match the include/exclude masks.
     * 
     * @param ctx
     *          Import processor context.
     * @param attachmentParts
     *          Attachment parts of the message.
     * @param attachDir
     *          Directory where attachments will be stored.
     * @param attachments
     *          List that gets filled with the saved attachment files.
     * @throws IOException
     * @throws MessagingException 
     * @throws CaptureException 
     */
    private void extractAttachments(ImportProcessorContext ctx, List<Part> attachmentParts, 
                                    File attachDir, List<File> attachments)
                                                throws IOException, MessagingException, CaptureException  
   {
        // Maps each OS-friendly file name already used in this call to its use count, so
        // duplicates get numbered names.
        TreeMap<String, Integer> usedFilenames = new TreeMap<String, Integer>();

        for (Part part : attachmentParts)
        {
            // The name comes from the part through AttachmentUtil and is tested against the masks
            // before any renaming.
            String filename = AttachmentUtil.getFilenameFromPart(part); 

            boolean includeAttachment = false;

            // Extract attachments on the inclusion list
            String attachmentsMask = config.getAttachmentsIncludeMaskRegEx();  

            // The include mask must match the whole file name, ignoring case. For example,
            // ".*\.pdf" accepts "Scan.PDF" but rejects "Scan.pdf.txt".
            includeAttachment = Pattern.compile(attachmentsMask, Pattern.CASE_INSENSITIVE).matcher(filename).matches();  
            
            // Extract attachments not on exclusion list

            attachmentsMask = config.getAttachmentsExcludeMaskRegEx();
            // The exclude mask is applied only to names already included, and only when it is set.
            // A match there drops the attachment.
            if (includeAttachment && attachmentsMask != null && !attachmentsMask.isEmpty()) {
                includeAttachment = ! Pattern.compile(attachmentsMask, Pattern.CASE_INSENSITIVE).matcher(filename).matches();
            }

            if (includeAttachment) {
                // Need to make sure the filename is valid for the OS.
                filename = FileEx.toOSFriendlyFileName(filename);

                // Check to see if we've already used this filename. If so, we
                // have to change it or we'll have filename collisions.
                if (usedFilenames.containsKey(filename)) {
                    // Repeats are numbered from 2. A second "a.pdf" becomes "a_2.pdf" and a third
                    // becomes "a_3.pdf". A name with no dot just gets the number appended, so
                    // "readme" becomes "readme2".
                    Integer useCount = usedFilenames.get(filename) + 1;
                    usedFilenames.put(filename, useCount);

                    // Change the filename to append the new useCount.
                    int dotPos = filename.lastIndexOf('.');
                    if (dotPos >= 0) {
                        // append the useCount before the extension.
                        filename = filename.substring(0, dotPos) + "_" + useCount.toString() + filename.substring(dotPos);
                    } else {
                        // just append
                        filename = filename + useCount.toString();
                    }
                }
                else
                {
                    // The first use of a name is stored with count 1 and keeps its name unchanged.
                    usedFilenames.put(filename, 1);
                }

                // Saved into the per-batch directory and appended to the list, which sets its
                // import position.
                File attachmentFile = new File(attachDir, filename);  
                saveAttachment(ctx, attachmentFile, part);  
                attachments.add(attachmentFile); 
            }
        }  
    }


    /**
     * Save a single mail attachment to a local file.
     * 
     * @param ctx
     *          Import processor context.
     * @param fileDestination
     *          File to save the attachment into.
     * @param part
     *          Mail attachment.
     * @throws FileNotFoundException
     * @throws IOException
     * @throws CaptureException
     * @throws MessagingException 
     */
    private void saveAttachment(ImportProcessorContext ctx, File fileDestination, Part part)
            throws FileNotFoundException, IOException, CaptureException, MessagingException {

        FileOutputStream fos = null;
        InputStream is = null;
        // Timing base for HA token refreshes, reset after each refresh. It is separate from the
        // start value used for the byte-rate log.
        long startTime =  System.currentTimeMillis();

    	// Metrics noun for this job. The outer timer covers the whole save, and two inner timers
    	// split stream setup from writing.
    	Noun metrics = Noun.create(DMS_EMAIL +  "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent saveAttachmentProcessingTime = PhaseEvent.create(metrics, "saveAttachment", DMS_LITERALS.getString("SAVE_ATTACHMENT_JOB_PHASE"));
		saveAttachmentProcessingTime.deriveMetric(511);  
		long saveAttachmentProcessingTimeToken = saveAttachmentProcessingTime.start();        
        	
        try
        {

            Noun.create(DMS_EMAIL +  "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
    		PhaseEvent saveAttachmentgetInputStreamTime = PhaseEvent.create(metrics, "saveAttachmentgetInputStream", DMS_LITERALS.getString("INPUT_STREAM_JOB_PHASE"));
    		saveAttachmentgetInputStreamTime.deriveMetric(511);  
    		long saveAttachmentgetInputStreamTimeToken = saveAttachmentgetInputStreamTime.start();        
            // For a base64-encoded message/rfc822 part, the raw encoded stream is decoded with
            // MimeUtility directly. Every other part uses getInputStream, which applies the part's
            // own transfer decoding.
            try
            {
            
                // base64-encoded message/rfc822 parts are decoded from the raw stream
                if( part.isMimeType("message/rfc822") && 
                    part instanceof MimeBodyPart &&
                    ((MimeBodyPart)part).getEncoding()!=null  &&
                    ((MimeBodyPart)part).getEncoding().equalsIgnoreCase("base64")
                )
                {
                    is = ((MimeBodyPart)part).getRawInputStream();
                    is = MimeUtility.decode(is, "base64");
                
                }
                else
                {
                    is = part.getInputStream();
                }
               
            }
            finally
            {
            	// The stream-setup timer is stopped even when obtaining the stream throws.
            	saveAttachmentgetInputStreamTime.stop(saveAttachmentgetInputStreamTimeToken);
            }
            // FileOutputStream replaces any existing file with the same name in the directory.
            fos = new FileOutputStream(fileDestination);  

            // Use a 64K buffer on the file stream.
            byte[] buffer = new byte[65536];
            int len;
            long start = (new Date()).getTime();
            long bytesWritten = 0;
            // The first read happens before the loop. Each pass writes the len bytes just read and
            // then reads again, until read returns -1.
            len = is.read(buffer);

            Noun.create(DMS_EMAIL +  "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
    		PhaseEvent saveAttachmentgetWriteTime = PhaseEvent.create(metrics, "saveAttachmentgetWriteTime", DMS_LITERALS.getString("INPUT_STREAM_WRITE_JOB"));
    		saveAttachmentgetWriteTime.deriveMetric(511);  
    		long saveAttachmentgetWriteTimeToken = saveAttachmentgetWriteTime.start();  
            try
            {
                // The copy loop writes through a 64 KB buffer and counts the bytes written for the
                // log below.
                while (len != -1)  
                {  
                    fos.write(buffer, 0, len);
                    bytesWritten += len;
                    len = is.read(buffer);
                  
                    // keep the HA token alive while writing large attachments
                    if( ( System.currentTimeMillis() - startTime ) >= MAX_ATTACHMENT_PROCESSING_TIME )
                    {
                        // Refreshes the HA token while a large attachment is being copied. The
                        // check runs only after a read returns, so a single slow read can delay a
                        // refresh. A 100-second copy triggers about three refreshes.
                        ctx.getImportManager().updateHAToken(ctx);
                        startTime =  System.currentTimeMillis();
                    }
                }
            }
            finally
            {
            	saveAttachmentgetWriteTime.stop(saveAttachmentgetWriteTimeToken);
            }

            // Elapsed time for the log only, measured from just before the first read.
            long totalTime = (new Date()).getTime() - start;
            ctx.getLogger().fine("saveAttachment wrote " + bytesWritten + " bytes in " + totalTime + " ms");

        } finally {
            // The input and output streams are closed and the outer timer stopped even when
            // reading or writing fails.
            try {
                if (fos != null) {
                    fos.close();  
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        	saveAttachmentProcessingTime.stop(saveAttachmentProcessingTimeToken);
        }  
    }


    /**
     * Process an attachment. Create a document and import the attachment into it.
     * 
     * @param ctx 
     *          Import processor context.
     * @param attachmentFile
     *          Attachment to upload.
     * @param message
     *          Email message.
     * @return
     *          true if the attachment was processed.
     * @throws CaptureException
     */
    private boolean processAttachment(ImportProcessorContext ctx, File attachmentFile, Message message, ImportManagerListener tokenListener)
            throws CaptureException { 

        // Returns false only when the batch must be aborted. Skipped or cancelled files return
        // true, so the rest of the message still imports.
        ctx.getLogger().fine("Processing attachment " + attachmentFile.getAbsolutePath());

        // The absolute path is exposed to scripts before the newAttachment event so they can
        // inspect the saved file.
        emailContext.setAttachmentFilename(attachmentFile.getAbsolutePath());  
        if (ctx.getImportJob().getScriptID() != null && 
            !ctx.getImportJob().getScriptID().trim().isEmpty()) {
            try {
                ctx.setCancel(Boolean.FALSE);
                ctx.getLogger().info("Invoking newAttachment event.");
                CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newAttachment", ctx, emailContext);
            } catch (ScriptException e) {
                throw new CaptureException(e);
            } catch (NoSuchMethodException e) {
                ctx.getLogger().finest(e.getMessage());
            }
            // A newAttachment cancel skips this file without creating a document, and the batch
            // continues.
            if (ctx.getCancel()) {
                ctx.getLogger().finest("newAttachment canceled by script.");
                return true; 
            }
        }       

    	// Metrics noun for this job. The phase timer covers creating the document and importing
    	// the file.
    	Noun metrics = Noun.create(DMS_EMAIL +  "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent attachmentProcessingTime = PhaseEvent.create(metrics, "processAttachment", DMS_LITERALS.getString("EMAIL_PROCESS_ATTACH_PHASE"));
		attachmentProcessingTime.deriveMetric(511);  
		long attachmentProcessingToken = attachmentProcessingTime.start();
		
        try
        {
        	ctx.getLogger().finest("[" + attachmentFile.getAbsolutePath() + "] Creating document");
        	// One document per file, titled with the saved file name. Its page list starts empty
        	// and is filled by importFile.
        	DocumentEntity document = new DocumentEntity();             
        	document.setDocumentTitle(attachmentFile.getName());
        	document.setDocumentPages(new ArrayList<DocumentPageEntity>());  
        	// Set the document note if the notes are set to document objects.
        	if (config.getNoteLocation() == EmailSourceConfiguration.NOTE_LOCATION_DOCUMENT) {
        		try {
        			document.setComment(currentNote.getBytes("UTF8"));
        		} catch (UnsupportedEncodingException e) {
        			throw new CaptureException("Error encoding note as UTF-8.", e);
        		}
        	}

        	ctx.getLogger().finest("[" + attachmentFile.getAbsolutePath() + "] Setting document metadata");
        	// Index values are filled from the message through the job's field mappings before the
        	// document is created.
        	setDocumentMetadata(ctx, document, message);

        	// The import manager reads the document from the context, so it is set before
        	// createDocument.
        	ctx.setDocumentEntity(document);
        	try {
        		// createDocument can run a script that cancels it. A cancel then skips the file
        		// and keeps the batch.
        		ctx.getImportManager().createDocument(ctx, tokenListener);
        		if (ctx.getCancel()) {
        			ctx.getLogger().finest("createDocument canceled by script.");
        			return true; 
        		}
        		// Set the import source file to the attachment.
        		ctx.setImportSourceFile(attachmentFile.getAbsolutePath());

        		ctx.getLogger().finest("[" + attachmentFile.getAbsolutePath() + "] Importing attachment");
        		// Imports the file as pages of the current document. The token listener records
        		// progress into the token state.
        		ctx.getImportManager().importFile(ctx, tokenListener);
        		if( ctx.getCancel() ) {

        			// cancel action 0 skips the file
        			boolean skip = (ctx.getImportCancelAction().intValue() == 0); 
        			String msg = "importFile canceled by script. " + ( skip ? "Skipping file." : "Aborting batch.");
        			ctx.getLogger().finest(msg);
        			if (skip) {
        				deleteEmptyDocument(ctx, tokenListener);
        			}
        			return skip;  // if we skip this file then we still want to release the batch, otherwise we abort. 
        		}

        		// Delete the document if the import failed to retrieve any attachment.
        		if (ctx.getDocumentEntity().getDocumentPages().size() == 0) {
        			deleteEmptyDocument(ctx, tokenListener);
        		}
        	}
        	catch (BatchLockException e) {
        		throw new CaptureException(e.getMessage(), e);
        	} catch (ImageFormatException e) {
        		// With the abort image-failure action, an invalid image fails the whole batch.
        		// Otherwise the document is deleted and the file skipped.
        		if (ctx.getImportJob().getImageFailureAction().equals(ImportJob.IMAGE_FAILURE_ACTION_ABORT)) {
        			ctx.getLogger().log(Level.WARNING, "Image validation failed. The job is configured to delete the batch.", e);
        			return false;
        		} else {
        			ctx.getLogger().warning("Skipping invalid file " + ctx.getImportSourceFile());
        			try {
        				ctx.getImportManager().deleteDocument(ctx, tokenListener); 
        			} catch (BatchLockException f) {
        				throw new CaptureException("Error deleting invalid file's document entity.", f);
        			}
        			return true;
        		}
        	} catch (Exception e) {
        		// Any other failure, such as an I/O error, is wrapped and propagates up to
        		// processMessage.
        		throw new CaptureException(e.getMessage(), e);
        	}
        }
        finally
        {    
        	attachmentProcessingTime.stop(attachmentProcessingToken);
        }
    	// Counts only attachments that finished without a cancel or an image error, because those
    	// cases return earlier.
    	Event attachmentsImportedMetric = Event.create(metrics, "totalAttachmentsImported", DMS_LITERALS.getString("EMAIL_TOTAL_ATTACH_IMPORTED"));           
    	attachmentsImportedMetric.deriveMetric(511);          
    	attachmentsImportedMetric.occurred();     
    	return true;
    }


    /**
     * Wraps deleteDocument so a lost batch lock surfaces as a CaptureException.
     */
    private void deleteEmptyDocument(ImportProcessorContext ctx, ImportManagerListener tokenListener) throws CaptureException {
        try {
            ctx.getImportManager().deleteDocument(ctx, tokenListener);
        }
        catch (BatchLockException f)
        {
            throw new CaptureException("Error deleting empty document.", f);
        }
    }
    /**
     * Every index definition first gets a default value, then each field mapping overwrites the
     * value for its index ID. The message is cast to MimeMessage for the lookups.
     */
    protected void setDocumentMetadata(ImportProcessorContext ctx,
                                       DocumentEntity document,
                                       Message message) throws CaptureException
    {
        List<IndexValue> indexValues = new ArrayList<IndexValue>();
        
        // Fill out index values with empty strings by default.
        populateIndexDefDefault(ctx, indexValues);
        
        // Set metadata values based on the index field mappings from the operator.
        Map<String,FieldMappingInfo> fieldMap = ctx.getImportJob().getFieldMappings();
        if (fieldMap != null) {
            for (Map.Entry<String, FieldMappingInfo> entry : fieldMap.entrySet()) {
                String indexID = entry.getKey();
                String value = "";
                try {
                    // The mapped value comes from the message when it is a known placeholder, and
                    // from the inherited substitution otherwise.
                    value = substituteMetadata(ctx, entry.getValue(), (MimeMessage)message);
                } catch (MessagingException e) {
                    throw new CaptureException("Error obtaining metadata mapping for {1}", e);
                }
                // The matching index definition is passed along so updateIndexValue can use it for
                // the value.
                IndexDefinitionEntity is = findIndexDefinition(ctx.getWorkspaceEntity(), indexID );
                updateIndexValue(indexValues, indexID, value, null, is );
            }
        }

        document.setIndexes(indexValues);
    }


    private String substituteMetadata(ImportProcessorContext ctx,
                                      FieldMappingInfo mappingInfo,
                                      MimeMessage message) throws MessagingException
    {
        String newValue = "";

        // Only exact placeholder strings select a case. Any other mapping value goes to the
        // inherited substitution.
        MappableAttribute mappableAttrib = MappableAttribute.findByAttribute(mappingInfo.getValue());
        if (mappableAttrib != null) {
            switch (mappableAttrib)
            {
                case FROM_NAME:
                    // getFrom can return null, and the varargs helper returns an empty string in
                    // that case.
                    newValue = getAddressesPersonalName(message.getFrom());
                    break;

                case FROM_ADDRESS:
                    newValue = getAddressesAddress(message.getFrom());
                    break;

                case REPLY_TO_NAME:
                    newValue = getAddressesPersonalName(message.getReplyTo());
                    break;

                case REPLY_TO_ADDRESS:
                    newValue = getAddressesAddress(message.getReplyTo());
                    break;

                case RECIPIENT_NAMES:
                    // Recipient mappings use only TO recipients. CC and BCC are not included.
                    newValue = getAddressesPersonalName(message.getRecipients(Message.RecipientType.TO));
                    break;

                case RECIPIENT_ADDRESSES:
                    newValue = getAddressesAddress(message.getRecipients(Message.RecipientType.TO));
                    break;

                case FOLDER:                     
                    // Uses the folder's simple name, not its full path.
                    Folder folder = message.getFolder();
                    if (folder != null){
                        newValue = folder.getName();
                    }
                    break;

                case RECEIVED_DATE:
                    Date date = message.getReceivedDate();
                    if (date != null){                                       
                        // Dates are written as UTC strings. A missing date leaves the value empty.
                        newValue = DateUtil.toUTCString(date);
                    }
                    break;

                case SENT_DATE: 
                    date = message.getSentDate();
                    if (date != null){  
                        newValue = DateUtil.toUTCString(date);
                    }                    
                    break;

                case SUBJECT:
                    newValue = message.getSubject();
                    break;

                case IMPORTANCE:
                    // With a null delimiter, JavaMail returns only the first X-Priority value,
                    // unmapped. For example, "1 (Highest)" is stored as written.
                    newValue = message.getHeader("X-Priority", null);
                    break;

                case MESSAGEID:
                    newValue = message.getMessageID();
                    break;

                default:
                    newValue = mappingInfo.getValue();
            }
        } else {
            newValue = substituteMetadata(ctx, mappingInfo);
        }

        // Every result is scrubbed, and a null result such as a missing subject becomes an empty
        // string.
        newValue = validateMetadata(newValue);

        return newValue;
    }


    /**
     * Get the personal name from all of the given addresses.
     *
     * @param addresses
     *          Array of Address parts.
     * @return Personal names separated by "; ".
     */
    private String getAddressesPersonalName(Address... addresses) {
        // The array is copied into a list for the list overload. A null array gives an empty
        // string.
        if (addresses != null) {
            List<Address> listAddresses = new ArrayList<Address>(Arrays.asList(addresses));
            return getAddressesPersonalName(listAddresses);
        } else {
            return "";
        }
    }


    /**
     * Joins personal names with "; ". The separator is added only once names is non-empty, so
     * leading missing names vanish while later ones leave gaps. Names [missing, B] give "B", and
     * [A, missing, B] give "A; ; B".
     */
    private String getAddressesPersonalName(List<Address> addresses) {
        String names = "";

        if (addresses == null)
        {
            return names;
        }

        for (Address address : addresses) {
            // Non-InternetAddress entries and null entries are skipped entirely and add no
            // separator.
            if ((address != null) && (address instanceof InternetAddress)) {
                if (!names.isEmpty()) {
                    names += "; ";
                }
                String personalName = ((InternetAddress)address).getPersonal();
                if (personalName != null && !personalName.isEmpty()) {
                    names += personalName;
                }
            }
        }

        return names;
    }


    /**
     * Get the email address from all of the given addresses.
     *
     * @param addresses
     *          Array of Address parts.
     * @return Email addresses separated by "; ".
     */
    private String getAddressesAddress(Address... addresses) {
        // Joins address strings with "; ", using the same separator rule as the name helper. A
        // null array gives an empty string.
        String names = "";

        if (addresses == null)
        {
            return names;
        }

        for (Address address : addresses) {
            if ((address != null) && (address instanceof InternetAddress)) {
                if (!names.isEmpty()) {
                    names += "; ";
                }

                // Only the address part is used, without the personal name.
                String addressString = ((InternetAddress)address).getAddress();
                if (addressString != null && !addressString.isEmpty()) {
                    names += addressString;
                }
            }
        }

        return names;
    }


    /**
     * Get name and address for all of the given addresses.
     *
     * @param addresses
     *          Array of Address parts.
     * @return Email names and addresses separated by "; ".
     */
    private String getAddressesNameAndAddress(Address... addresses) {
        // Array form of the name-and-address helper. A null array gives an empty string.
        if (addresses != null)
        {
            List<Address> listAddresses = new ArrayList<Address>(Arrays.asList(addresses));
            return getAddressesNameAndAddress(listAddresses);
        }
        else
        {
            return "";
        }
    }


    /**
     * Formats each InternetAddress as the personal name followed by "< " and the address and ">".
     * Name N with address A gives "N< A>". Entries are joined with "; ".
     */
    private String getAddressesNameAndAddress(List<Address> addresses) {
        String names = "";

        if (addresses == null) {
            return names;
        }

        for (Address address : addresses) {
            if ((address != null) && (address instanceof InternetAddress)) {
                if (!names.isEmpty()) {
                    names += "; ";
                }

                String personalName = ((InternetAddress)address).getPersonal();
                if (personalName != null && !personalName.isEmpty()) {
                    names += personalName;
                }

                String addressString = ((InternetAddress)address).getAddress();
                if (addressString != null && !addressString.isEmpty()) {
                    // The address is bracketed only when present, so an entry with just a name
                    // shows the name alone.
                    names += "< " + addressString + ">";
                }
            }
        }

        return names;
    }


    /**
     * Create a note about an email so that the resulting batch or document
     * has information such as email sender/recipient associated with it.
     *
     * @param message
     *          Email message.
     * @param ctx
     *          Import processor context.
     * @return Details of this email.
     * @throws MessagingException 
     * @throws CaptureException 
     */
    private String createNote(MimeMessage message, ImportProcessorContext ctx)
            throws MessagingException, CaptureException {

        // Uses the configured note mask with newline separators, so each selected detail sits on
        // its own line.
        return getMessageDetails(message, ctx, "\n", config.getNoteMask());
    }


    private String getMessageDetails(MimeMessage message, ImportProcessorContext ctx,
                                     String separator, int detailsMask)
                                             throws MessagingException, CaptureException {
        // Builds the selected details in a fixed order, with each line ending in the separator.
        // For example, mask 11 (1+2+8) gives the RECV, FROM and SUBJ lines, each followed by the
        // separator.
        StringBuilder note = new StringBuilder();

        // received date
        if ((detailsMask & EmailSourceConfiguration.NOTEMASK_DATETIME) > 0)
        {
            // Bit 1: received date as a UTC string.
            note.append("RECV: ").append(DateUtil.toUTCString(message.getReceivedDate())).append(separator);
        }

        // from
        if ((detailsMask & EmailSourceConfiguration.NOTEMASK_FROM) > 0)
        {
            Address[] fromAddresses = message.getFrom();
            // Bit 2: the FROM line is written only when the From header exists.
            if (fromAddresses != null) {
                note.append("FROM: ").append(getAddressesNameAndAddress(fromAddresses)).append(separator);
            }
        }

        // to, cc and bcc
        if ((detailsMask & EmailSourceConfiguration.NOTEMASK_TO) > 0)
        {
            // Bit 4 covers TO, CC and BCC. Each line is omitted when its list is empty.
            String addressString = getAddressesNameAndAddress(message.getRecipients(Message.RecipientType.TO));
            if (! addressString.isEmpty()) {
                note.append("TO: ").append(addressString).append(separator);
            }

            addressString = getAddressesNameAndAddress(message.getRecipients(Message.RecipientType.CC));
            if (! addressString.isEmpty()) {
                note.append("CC: ").append(addressString).append(separator);
            }

            addressString = getAddressesNameAndAddress(message.getRecipients(Message.RecipientType.BCC));
            if (! addressString.isEmpty()) {
                note.append("BCC: ").append(addressString).append(separator);
            }
        }

        // subject
        if ((detailsMask & EmailSourceConfiguration.NOTEMASK_SUBJECT) > 0)
        {
            // Bit 8: a null subject appends the text "null", per StringBuilder.append.
            note.append("SUBJ: ").append(message.getSubject()).append(separator);
        }

        // message id
        if ((detailsMask & EmailSourceConfiguration.NOTEMASK_MESSAGE_ID) > 0)
        {
            // Bit 0x20 adds the Message-ID. It is placed before the body even though its bit is
            // higher, and a missing ID throws here.
            note.append("MESSAGE ID: ").append(getMessageID(message)).append(separator);
        }

        // message body
        if ((detailsMask & EmailSourceConfiguration.NOTEMASK_MESSAGE) > 0)
        {
            // Bit 0x10 appends the full text body, which can make notes long.
            String bodyText = new MessageUtil(message, ctx.getLogger(), ctx.getImportJob().getJobName()).getTextMessageBody();
            note.append("MESSAGE: ").append(bodyText).append(separator);
        }

        return note.toString();
    }


    /**
     * Delete, move, forward or leave the message.
     * 
     * @param ctx
     *          Import processor context.
     * @param message
     *          Mail message.
     * @param tokenState
     *          Message's token state.
     * @param failure
     *          Set to true if processing failed to import all the message's attachments.
     * @throws CaptureException
     */
    private void postProcessMessage(ImportProcessorContext ctx,
                                    Message message,
                                    HATokenState tokenState,
                                    boolean failure) throws CaptureException {  
    	// Applies the success or failure option to the message. Options are 0 delete, 1 move, 3
    	// delete and forward. Any other value leaves the message in place.
    	Noun metrics = Noun.create(DMS_EMAIL +  "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
    	PhaseEvent postProcessingTime = PhaseEvent.create(metrics, "postProcessMessage", DMS_LITERALS.getString("POST_PROCESS_JOB_COMPLETE"));
    	postProcessingTime.deriveMetric(511);  
    	long postProcessingTimeToken = postProcessingTime.start();
        
        // If the batch was already released, skip messages that have been
        // marked for deletion in the meantime.
        if (tokenState.isBatchReleased()) {
            try {
                if (message.isSet(Flags.Flag.DELETED)) {
                    ctx.getLogger().finest("Skipping message marked for deletion. Subject : " + message.getSubject());
                    return;
                }
            } catch (MessagingException e) {
                throw new CaptureException("Failed to obtain message flag.", e);
            }
        }
    
        ctx.getLogger().fine("Post-processing message for " + (failure ? "failed" : "successful") + " condition.");

        // Refreshed so script events see this message, including on the post-process-only path.
        emailContext.setMessage(message);

        // 0 = delete, 1 = move to folder, 3 = delete and forward
        int option = failure ? config.getPostProcessingFailureOption() : config.getPostProcessingSuccessOption();
        // Delete: fires the deleteMessage event when a script is set. A cancel leaves the message
        // untouched.
        if (option == 0) {            
            // Execute the deleteMessage script event
            if (ctx.getImportJob().getScriptID() != null && 
                    !ctx.getImportJob().getScriptID().trim().isEmpty()) {
                try {
                    ctx.setCancel(Boolean.FALSE);
                    ctx.getLogger().info("Invoking deleteMessage event.");
                    CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "deleteMessage", ctx, emailContext);
                } catch (ScriptException e) {
                    throw new CaptureException(e);
                } catch (NoSuchMethodException e) {
                    ctx.getLogger().finest(e.getMessage());
                }
                if (ctx.getCancel()) {
                    ctx.getLogger().finest("deleteMessage canceled by script.");
                    return;
                }
            }
            // Mark the message for deletion from the folder.
            ctx.getLogger().fine("Marking message for deletion.");
            try {
                // Only flags the message. Removal happens when processFolder closes the folder
                // with expunge.
                message.setFlag(Flags.Flag.DELETED, true);
            } catch (MessagingException e) {
                throw new CaptureException("Failed to delete message during post-processing.", e);
            }
        } else if (option == 1) {
            // Execute the moveMessage script event
            if (ctx.getImportJob().getScriptID() != null && 
                    !ctx.getImportJob().getScriptID().trim().isEmpty()) {
                try {
                    ctx.setCancel(Boolean.FALSE);
                    ctx.getLogger().info("Invoking moveMessage event.");
                    CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "moveMessage", ctx, emailContext);
                } catch (ScriptException e) {
                    throw new CaptureException(e);
                } catch (NoSuchMethodException e) {
                    ctx.getLogger().finest(e.getMessage());
                }
                if (ctx.getCancel()) {
                    ctx.getLogger().finest("moveMessage canceled by script.");
                    return;
                }
            }  
            // The move folder matching the outcome, prepared by createMovetoFolders for the
            // current account.
            Folder moveToFolder = failure ? failureMoveToFolder : successMoveToFolder;
            // The move folder was already verified earlier.
            Message[] messages = {message};
            try {
                ctx.getLogger().fine("Copying message to specified folder.");
                // A move is a copy followed by a DELETED flag. If the copy fails, the flag is not
                // set and the message stays.
                message.getFolder().copyMessages(messages, moveToFolder);
                // Mark the message for deletion from the folder.
                ctx.getLogger().fine("Marking message for deletion.");
                message.setFlag(Flags.Flag.DELETED, true);
            } catch (MessagingException e) {
                throw new CaptureException("Failed to move message during post-processing.", e);
            }  
        } else if (option == 3) {
            // Execute the deleteAndForwardMessage script event
            if (ctx.getImportJob().getScriptID() != null && 
                    !ctx.getImportJob().getScriptID().trim().isEmpty()) {
                try {
                    ctx.setCancel(Boolean.FALSE);
                    ctx.getLogger().info("Invoking deleteAndForwardMessage event.");
                    CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "deleteAndForwardMessage", ctx,  emailContext);
                } catch (ScriptException e) {
                    throw new CaptureException(e);
                } catch (NoSuchMethodException e) {
                    ctx.getLogger().finest(e.getMessage());
                }
                if (ctx.getCancel()) {
                    ctx.getLogger().finest("deleteAndForwardMessage canceled by script.");
                    return;
                }
            }
            // Delete message and forward

            String forwardEmailAddress = failure ? config.getPostProcessingFailureForwardToEmail() :
                                                   config.getPostProcessingSuccessForwardToEmail();

            // get SMTP config from the system MBean
            ODCSystemMBeanImpl systemMBean = new ODCSystemMBeanImpl();
            try
            {
                String username =  systemMBean.getSMTPUserID();
                String password =  systemMBean.getSMTPPassword();
                String smtpHost =  systemMBean.getSMTPHost();
                int smtpPort =  systemMBean.getSMTPPort();
                String messageFrom =  systemMBean.getSMTPMessageFrom();
                String smtpSSL = Boolean.toString(systemMBean.getSMTPSSL());
                String smtpStartTLS = Boolean.toString(systemMBean.getSMTPStartTLS());
    
                // A session built from the system SMTP settings. The SSL and STARTTLS flags arrive
                // as "true" or "false" strings.
                Session session  = createSMTPSession(username, password, smtpHost, smtpPort, smtpSSL, smtpStartTLS);
                ctx.getLogger().fine("Successfully created SMTPSession.");
    
                MimeMessage forwardMessage = createMessageToForward(session, message, username, messageFrom, forwardEmailAddress);
                // The original is flagged for deletion only after the forward was sent.
                Transport.send(forwardMessage);
                ctx.getLogger().fine("Forwarded newly created message");
                message.setFlag(Flags.Flag.DELETED, true);
                ctx.getLogger().fine("Deleted existing message");
            } 
            catch (MessagingException e)
            {
                // A MessagingException and any other failure both become a CaptureException with
                // an error message.
                throw new CaptureException("Failed to delete and forward the message during post-processing. Kindly verify SMTP settings on EM.", e);
            }
            catch (Exception e)
            {
                throw new CaptureException("Failed to delete and forward the message during post-processing due to some error. Kindly verify SMTP settings on EM.", e);
            } 
        }
        
    	// Stops the post-processing timer once the chosen option has run.
    	postProcessingTime.stop(postProcessingTimeToken);
    }

    /**
     * Creates SMTP Session 
     * 
     * @param username
     * @param password
     * @param host
     * @param port
     * @param smtpSSL
     * @param smtpStartTLS
     * @return Session instance
     */
    protected Session createSMTPSession(final String username, final String password, String host, int port,
                                        String smtpSSL, String smtpStartTLS) {
        // Set up mail properties.
        Properties props = new Properties(System.getProperties());
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        // The port is stored as an Integer here and again as a String for the socket factory port.
        props.put("mail.smtp.port", port);
        // Blank flags are not written. The caller always passes "true" or "false", so both keys
        // are set on every call.
        if( smtpStartTLS!=null && !smtpStartTLS.equals(""))
        {
            props.put("mail.smtp.starttls.enable", smtpStartTLS);
        }
        if( smtpSSL!=null && !smtpSSL.equals("") )
        {
            props.put("mail.smtp.ssl.enable", smtpSSL);
        }
        props.put("mail.smtp.socketFactory.port", Integer.toString(port));
        // The SSL socket factory class is set only when smtpSSL is "true".
        if ("true".equalsIgnoreCase(smtpSSL)) {
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        props.put("mail.smtp.auth", "true");
        // getInstance creates a new Session each call. The authenticator returns the captured
        // username and password.
        Session session = Session.getInstance(props,
                                              new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
        return session;

    }

    /**
     * Creates a new message with the content and headers of the given message,
     * addressed to the forward address.
     * @param session
     * @param message
     * @param username
     * @param messageFrom
     * @param forwardEmailAddress
     * @return MimeMessage instance
     * @throws MessagingException
     */
    public MimeMessage createMessageToForward(Session session, Message message, String username,
                                              String messageFrom, String forwardEmailAddress) throws MessagingException {
        // Builds a new message addressed to the forward address that reuses the original content
        // and most of its headers.
        MimeMessage forwardMessage = new MimeMessage(session);
        //set from and TO first
        try
        {
            // The SMTP user ID is the sender address and messageFrom the display name. If the name
            // cannot be encoded, the bare address is used.
            forwardMessage.setFrom(new InternetAddress(username, messageFrom));
        }
        catch (UnsupportedEncodingException e)
        {
            forwardMessage.setFrom(new InternetAddress(username));
        }
        forwardMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(forwardEmailAddress));
        //set content of original message
        forwardMessage.setDataHandler(message.getDataHandler());
        //set headers
        for (Enumeration<?> allHeaders = message.getAllHeaders(); allHeaders.hasMoreElements(); ) {
            Object headerInstance = allHeaders.nextElement();
            if (headerInstance instanceof Header) {
                Header header = (Header)headerInstance;
                // From, To, Cc, Date and Received are skipped, compared ignoring case, so the
                // forward keeps its own sender and recipient. Headers are copied after the data
                // handler, so the original Content-Type replaces any set from the handler.
                if (header.getName().equalsIgnoreCase("From") || header.getName().equalsIgnoreCase("To") ||
                    header.getName().equalsIgnoreCase("Cc") || header.getName().equalsIgnoreCase("Date") ||
                    header.getName().equalsIgnoreCase("Received")) {
                    continue;
                }
                // setHeader replaces any existing value, so a repeated header keeps only its last
                // occurrence.
                forwardMessage.setHeader(header.getName(), header.getValue());
            }
        }
        return forwardMessage;
    }


    private Store createStore(EmailSourceConfiguration config ) throws NoSuchProviderException
    {
        // Builds an unconnected Store from the job's protocol, security, fallback, timeout, debug
        // and buffer settings. processAccount connects it.
        return MessageStoreFactory.createStore( config.getProtocol(),
                                                config.getImapConnectSecurity(),
                                                config.isAllowFallback(),
                                                config.getTimeout(),
                                                config.getConnectionTimeout(),
                                                config.getJavamailDebug(),
                                                config.getBufferSize()
                                                );
    }
    

    /**
     * Create the folders messages are moved to during post-processing.
     * 
     * @param store
     *          Connection to the email server.
     * @throws CaptureException
     */
    private void createMovetoFolders(Store store) throws CaptureException {
        // Move-To folder is only required if a post-processing option is "move".
        if (config.getPostProcessingSuccessOption() == EmailSourceConfiguration.POST_PROCESSING_MOVE) {
            // A move option with a blank folder name fails the account before any folder is
            // opened.
            String folder = config.getPostProcessingSuccessMoveFolder();
            if (folder == null || folder.trim().isEmpty()) {
                throw new CaptureException("Success Move-To folder not specified.");
            }
            // The folder is bound to the current Store, so it is resolved again for every account.
            successMoveToFolder = createMovetoFolder(store, folder);
        }

        if (config.getPostProcessingFailureOption() == EmailSourceConfiguration.POST_PROCESSING_MOVE) {
            String folder = config.getPostProcessingFailureMoveFolder();
            if (folder == null || folder.trim().isEmpty()) {
                throw new CaptureException("Failure Move-To folder not specified.");
            }
            // Resolved the same way for the failure option, which can name a different folder.
            failureMoveToFolder = createMovetoFolder(store, folder);
        }
    }


    /**
     * Returns the named folder, creating it to hold messages if it does not exist. An existing
     * folder is returned without checking its type.
     */
    private Folder createMovetoFolder(Store store, String folderName) throws CaptureException {

        Folder folder = null;

        boolean folderExists = false;
        try {
            folder = store.getFolder(folderName);
            folderExists = folder.exists();
        } catch (MessagingException e) {
            throw new CaptureException("Failed to obtain Move-To folder " + folderName, e);
        }

        if (!folderExists) {
            try {
                // HOLDS_MESSAGES makes the new folder a target for copyMessages in
                // postProcessMessage.
                folder.create(Folder.HOLDS_MESSAGES);
            } catch (MessagingException e) {
                throw new CaptureException("Failed to create Move-To folder " + folderName, e);
            }
        }

        return folder;
    }


    /**
     * Per-message post-processing already ran in postProcessMessage, so nothing is left for the
     * job-level hook.
     */
    public void postProcess(ImportProcessorContext ctx) throws CaptureException {
    // Nothing to do here.
    // message-specific post-processing is done per message in postProcessMessage
    }


    /**
     * The list of the attributes of the email that can be mapped
     * into document meta-data field index values.
     *
     * @param importJob
     *          Email import job.
     * @param dataType
     *          Use -1 to get meta-data for all data types.
     * @param locale
     *          Used to find the other default sources of mappable attributes.
     * @return List of mappable attributes for the given job that apply to dataType.
     */
    @Override
    public List<NameIdPair> getMappableMetadata(ImportJob importJob, int dataType, Locale locale) {
        
        // Labels come from the ImportProcessor bundle for the given locale, and the IDs are the
        // placeholder strings.
        ResourceBundle bundle = ResourceBundle.getBundle("oracle.odc.importprocessor.ImportProcessor", locale);
        ResourceBundleManager resourceManager = new ResourceBundleManager(bundle);

        // Get mappable attributes of default sources.
        List<NameIdPair> list = super.getMappableMetadata(importJob, dataType, locale);

        // String index definitions.
        if (dataType == IndexDefinitionEntity.FT_ALPHA_NUMERIC || dataType == -1) {
            // Text fields (FT_ALPHA_NUMERIC) and -1 get the sender, reply-to, recipient and folder
            // attributes. Other types get only the inherited list plus any matching block below.
            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_FROM_NAME"), MappableAttribute.FROM_NAME.getAttribute()));

            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_FROM_ADDRESS"), MappableAttribute.FROM_ADDRESS.getAttribute()));

            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_REPLY_TO_NAME"), MappableAttribute.REPLY_TO_NAME.getAttribute()));

            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_REPLY_TO_ADDRESS"), MappableAttribute.REPLY_TO_ADDRESS.getAttribute()));

            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_RECIPIENT_NAMES"), MappableAttribute.RECIPIENT_NAMES.getAttribute()));

            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_RECIPIENT_ADDRESSES"), MappableAttribute.RECIPIENT_ADDRESSES.getAttribute()));

            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_FOLDER"), MappableAttribute.FOLDER.getAttribute()));
        }

        // Date index definitions.
        if (dataType == IndexDefinitionEntity.FT_DATE || dataType == -1) {
            // Date fields get the received and sent dates, so FT_DATE returns the inherited list
            // plus these two entries.
            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_RECEIVED_DATE"), MappableAttribute.RECEIVED_DATE.getAttribute()));

            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_SENT_DATE"), MappableAttribute.SENT_DATE.getAttribute()));
        }

        if (dataType == IndexDefinitionEntity.FT_ALPHA_NUMERIC || dataType == -1) {
            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_SUBJECT"), MappableAttribute.SUBJECT.getAttribute()));
        }

        // Importance is offered for text, float and numeric fields, because the raw X-Priority
        // value often starts with a digit.
        if (dataType == IndexDefinitionEntity.FT_ALPHA_NUMERIC ||
            dataType == IndexDefinitionEntity.FT_FLOAT ||
            dataType == IndexDefinitionEntity.FT_NUMERIC ||
            dataType == -1) {
            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_IMPORTANCE"), MappableAttribute.IMPORTANCE.getAttribute()));
        }

        if (dataType == IndexDefinitionEntity.FT_ALPHA_NUMERIC || dataType == -1) {
            list.add(new NameIdPair(resourceManager.getString("EMAIL_ATTRIBUTE_MESSAGEID"), MappableAttribute.MESSAGEID.getAttribute()));
        }

        // The list starts from the inherited default sources, and email attributes are appended in
        // this order.
        return list;
    }
    public String getSourceName() {    
        // Display name of this import source.
        return "Email Source";
    }

    public String getVersion() {     
        // Returns the constant version string above.
        return SOURCE_VERSION;                
    }
    
    public Boolean isTokenValid(ImportHATokenEntity token) {
        // Every token is treated as valid, so token reuse is driven by the stored token state
        // instead.
        return Boolean.TRUE;  
    }


    /**
     * Save the import token's state.
     * 
     * @param tokenEntity
     * @param tokenState
     * @param ctx
     */
    private void updateTokenState(ImportHATokenEntity tokenEntity, HATokenState tokenState, ImportProcessorContext ctx) {

        // Saves the context's current batch lock ID, or null once a batch has been deleted, into
        // the state before serializing it into the token entity.
        BatchLockEntity bl = ctx.getBatchLock();

        if (bl != null) {
            tokenState.setBatchLockID(bl.getId());
        } else {
            tokenState.setBatchLockID(null);
        }

        byte[] tokenStateBytes = new byte[0];
        try {
            // If serialization fails, the stack trace is printed and an empty byte array is
            // stored.
            tokenStateBytes = tokenState.serializeToByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tokenEntity.setTokenState(tokenStateBytes);   
    }


    /**
     * Replace tab and control characters in metadata.
     *
     * @param metadata 
     *          Original meta data value.
     * @return Scrubbed meta data value.
     */
    protected String validateMetadata(String metadata) {
        // Tabs become spaces first, then other control characters become "?". The order matters
        // because a tab is also a control character. "A\tB\nC" becomes "A B?C", and null becomes
        // "".
        if (metadata != null) {
            metadata = tabCharacterPattern.matcher(metadata).replaceAll(" ");
            metadata = unprintableCharacterPattern.matcher(metadata).replaceAll("?");
        } else {
            metadata = "";
        }

        return metadata;
    }
  
	/**
	 * A separate entry point outside the import flow. It opens its own IMAP store, finds the first
	 * message in searchFolder whose Message-ID contains messageId, and saves it as an .eml file at
	 * exportFileName.
	 */
	public void exportIMAPEmailMessage(String emailServerName, Integer port, Integer iMAPConnectionSecurity,
			String emailAddress, String password, String messageId, String searchFolder, String exportFileName) throws Exception {
		
			Store store = null;
			File exportFile = new File(exportFileName);
			// The method refuses to overwrite, so the target path must not exist yet.
			if(exportFile.exists()){
				throw new CaptureException("Export file already exist in given path");
			} 
			EmailConnectionSecurity security = EmailConnectionSecurity.NONE;
			// Codes 0, 1 and 2 select none, SSL/TLS and STARTTLS. Any other code keeps NONE.
			switch(iMAPConnectionSecurity)
			{			
			case 0 : security=EmailConnectionSecurity.NONE; 
				break;
			
			case 1 : security=EmailConnectionSecurity.SSL_TLS; 
				break;
			
			case 2 : security=EmailConnectionSecurity.STARTTLS; 
				break;
			}
			
	        // Holds the first failure, so the folder and store are still closed in the finally.
	        Exception lastException = null;
	        Folder folderToProcess=null;
	        	
				try {
					// Connects with the same retry rule as processAccount, using timeouts and
					// buffer size from system properties.
					store = getExportEmailStore(emailServerName,port,emailAddress,password,security);
					boolean folderExists=false;
					try{
						folderToProcess = store.getFolder(searchFolder);
						folderExists = folderToProcess.exists();
					}
		            catch (MessagingException e)
		            {
		                LOGGER.fine("Failed to get folder [" + searchFolder + "]");
		                throw new CaptureException("Failed to get folder " + searchFolder, e);
		            }

		            try {
		                // Opened read-only, because export never changes the message.
		                folderToProcess.open(Folder.READ_ONLY);
		            } catch (MessagingException e) {
		            	LOGGER.fine("Unable to open folder [" + folderToProcess.getName() + "]");
		                throw new CaptureException("Could not open folder " + folderToProcess.getName(), e);
		            }
		            
		              // A custom term that JavaMail evaluates against each message. A Message-ID
		              // containing messageId anywhere counts as a match, so a short value can
		              // match several messages.
		              SearchTerm searchCondition = new SearchTerm() {

						@Override
						public boolean match(Message message) {
							  
							 try {
								 
								 String msgStr=((MimeMessage)message).getMessageID();
								 if(msgStr != null && msgStr.contains(messageId)){									
									 return true;
								 }				 
									 return false;								
							} catch (MessagingException ex) {
								ex.printStackTrace();
							}
							return false;
						}	     
					};

				    Message[] foundMessages = folderToProcess.search(searchCondition);
				    if(foundMessages.length > 0){
				    	// Only the first match in folder order is exported, and any others are
				    	// ignored.
				    	Message message = foundMessages[0];
				    	// exported message will be in .eml format
				    	new MessageUtil(message,LOGGER).saveMessage(exportFile);
				    }
				    else{
				    	// No match is an error and no file is written.
				    	throw new CaptureException("Could not find message with given messageId "+ messageId);
				    }
					
				}
	            catch (Exception e) {
	                lastException = e;
	            }
				finally {
	            
	                try {
	                	if (folderToProcess != null && folderToProcess.isOpen()) {
	                	LOGGER.fine("Closing folder: " + folderToProcess.getName());
	                	// The folder is closed before the store in the finally. A close failure is
	                	// rethrown wrapped with the first error's message after the store is closed.
	                	folderToProcess.close(true);
	                	}
	                } catch (MessagingException e) {
	                	LOGGER.fine("Unable to close folder [" + folderToProcess.getName() + "]");
	                    if (lastException == null) {
	                        lastException = new CaptureException("Error closing folder " + folderToProcess.getName(), e);
	                    }
	                }
				
		            try
	                {	            	
	                	// The store is closed after the folder, and a failure here is reported the
	                	// same way.
	                	if (store != null) {
	                		store.close();
	                	}
	                }
	                catch (MessagingException e)
	                {
	                	LOGGER.fine("Unable to close IMAP store.");
	                	if (lastException == null) {
	                        lastException = new CaptureException("Unable to close IMAP store.", e);
	                    }
	                    throw new CaptureException(lastException.getMessage(), lastException);
	                }
				}
				if (lastException != null) {
					throw new CaptureException(lastException.getMessage(), lastException);
				}
	}
	
    private Store getExportEmailStore(String emailServerName, int port, 
    		String emailAddress, String password, EmailConnectionSecurity security ) throws CaptureException
    {
    	// Builds an IMAP store with fallback allowed. Operation timeout, connection timeout, debug
    	// flag and buffer size come from system properties, which must hold parseable values.
    	Store store = null;
    	try{
    		
    		store = MessageStoreFactory.createStore(  EmailProtocol.IMAP,                                          				 
                    														security,
                    														true,
                    														Integer.parseInt(System.getProperties().getProperty("oracle.odc.importprocessor.email.operation_timeout")),
                    														Integer.parseInt(System.getProperties().getProperty("oracle.odc.importprocessor.email.connection_timeout")),
                    														Boolean.parseBoolean(System.getProperties().getProperty("oracle.odc.importprocessor.email.javamail_debug")),
                    														Integer.parseInt(System.getProperties().getProperty("oracle.odc.importprocessor.email.buffer_size"))
                    													   );
	

                int attempts = 0;
                // get from system properties
                String strMax = System.getProperties().getProperty("oracle.odc.importprocessor.email.connection_retries");
                int maxAttempts = Integer.parseInt( strMax );

                // Same retry rule as processAccount. The loop retries while the failure count
                // stays below the connection_retries property, with no delay, then throws.
                for(;;)
                {
                    try {
                        LOGGER.fine( emailServerName + " connection attempt " + " " + ( attempts + 1));
		              	store.connect( emailServerName, port, emailAddress, password);


                    }
                    catch( MessagingException e )
                    {
                        LOGGER.fine( emailServerName + " attempt " + ( attempts + 1)+ " failed."); 
                        attempts++;
                        if( attempts < maxAttempts)
                        {
                            // retry
                            continue;
                        }
                      
                        // time to leave
                        throw new CaptureException( "Error connecting to account", e);
                    } // end catch( MessagingException e )
                    
                    // Reached only after a successful connect.
                    break;
                    
                }  // end for(;;)


    	}
    	catch( NoSuchProviderException ex )
        {
            throw new CaptureException( "Error locating email provider.", ex);
        }
    	// Returns the connected store. The caller closes it.
    	return store;
    }
	
	

    /**
     * Receives callbacks from the import manager after each step and writes the token state back
     * into the token entity. This is what lets a restarted run delete an unfinished batch or skip
     * straight to post-processing.
     */
    private class TokenListener implements ImportManagerListener {

        /**
         * The same state object that processMessage reads. Changes made here are visible to its
         * later checks.
         */
        private HATokenState tokenState;
        private ImportProcessorContext ctx;

        /**
         * Bound to one message's token state and context for the duration of processMessage.
         */
        TokenListener(HATokenState tokenState, ImportProcessorContext ctx) {
            this.tokenState = tokenState;
            this.ctx = ctx;
        }

        @Override
        public void createBatch(ImportHATokenEntity token, BatchEntity batch) {
            // Saves the new batch lock ID so a restart can find and delete this batch.
            updateTokenState(token, tokenState, ctx);
        }

        @Override
        public void createDocument(ImportHATokenEntity token, DocumentEntity document) {
            // Saves the token state again after a document is created.
            updateTokenState(token, tokenState, ctx);
        }

        @Override
        public void importFile(ImportHATokenEntity token, DocumentPageEntity documentPage, ImportFileWrapper fileInfo) {
            // Saves the token state again after a file is imported into a document.
            updateTokenState(token, tokenState, ctx);
        }

        @Override
        public void deleteDocument(ImportHATokenEntity token, DocumentEntity document) {
            // token state is not updated when a document is deleted
        }

        @Override
        public void deleteBatch(ImportHATokenEntity token, BatchEntity batch) {
            // The batch lock is cleared before saving, so the token stores a null lock ID. A
            // restart then has nothing to delete, and processMessage's empty-batch check skips a
            // second delete.
            ctx.setBatchLock(null);
            updateTokenState(token, tokenState, ctx);
        }

        @Override
        public void releaseBatch(ImportHATokenEntity token, BatchEntity batch) {
            // Sets the released flag before saving, so a restart skips the import and only
            // post-processes the message.
            tokenState.setBatchReleased(true);
            updateTokenState(token, tokenState, ctx);
        }

    }  // end class TokenListener
}
