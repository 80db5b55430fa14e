/*
 * Pulls mail from Gmail accounts through REST label and message clients authorized by OAuth access
 * tokens, and turns each chosen message into a capture batch whose documents are the message body,
 * EML copies and filtered attachments. processGmail walks the job's credentials and calls
 * processAccount, which obtains or refreshes a token, builds the LabelsApi and MessagesApi
 * clients, resolves the configured and move-to labels, builds a Gmail search query and hands each
 * page of results to processGmailMessages. Each message is fetched raw, parsed into a MimeMessage,
 * filtered by attachment masks and passed to processMessage. processMessage guards it with an HA
 * token, builds the batch, imports the files and then runs the configured post-processing (delete,
 * move or forward). The per-account clients, label lists and current note are instance state that
 * dispose resets after each account, so the steps must run in that order.
 */
package oracle.odc.importprocessor.email.google;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.script.ScriptException;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.ImportHATokenEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.ImageFormatException;
import oracle.odc.importmanager.ImportFileWrapper;
import oracle.odc.importmanager.ImportManager;
import oracle.odc.importmanager.ImportManagerListener;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.importprocessor.email.EmailSource;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;
import oracle.odc.importprocessor.email.EmailSourceContext;
import oracle.odc.importprocessor.email.HATokenState;
import oracle.odc.importprocessor.email.OAuthException;
import oracle.odc.importprocessor.email.OAuthToken;
import oracle.odc.importprocessor.email.google.api.LabelsApi;
import oracle.odc.importprocessor.email.google.api.MessagesApi;
import oracle.odc.importprocessor.email.google.api.model.Label;
import oracle.odc.importprocessor.email.google.api.model.ListMessagesResponse;
import oracle.odc.importprocessor.email.google.api.model.Message;
import oracle.odc.importprocessor.email.google.api.model.MessagePart;
import oracle.odc.importprocessor.email.google.api.model.MessagePartHeader;
import oracle.odc.importprocessor.email.google.api.model.ModifyMessageRequest;
import oracle.odc.importprocessor.email.google.api.model.OAuthErrorMessage;
import oracle.odc.importprocessor.email.searchterm.AttachmentTerm;
import oracle.odc.importprocessor.email.util.AttachmentUtil;
import oracle.odc.mbeans.ODCSystemMBeanImpl;
import oracle.odc.util.DateUtil;
import oracle.odc.util.FileEx;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * Imports email messages and their attachments from Gmail accounts.
 */

public class GmailSource extends EmailSource {

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Class-level logger handed to the API clients and used for OAuth and nested-attachment
	 * messages; per-job messages go through the context's logger instead.
	 */
	private final static Logger LOGGER = Logger.getLogger(GmailSource.class.getName());

	/**
	 * Job settings read throughout: accounts, folder list, filters, masks, note and priority
	 * options, post-processing options, and the per-user OAuth token map that is written back
	 * whenever a token is obtained or refreshed.
	 */
	private EmailSourceConfiguration config;

	/**
	 * Shared with job scripts: holds the current account, message, nested attachments and
	 * attachment filename, so script events see the item being processed.
	 */
	private EmailSourceContext emailContext;

	/**
	 * Labels resolved or created by createMovetoFolders for post-processing option 1; each stays
	 * null when its outcome does not use option 1.
	 */
	private transient Label successMoveToFolder;
	private transient Label failureMoveToFolder;

	/**
	 * Set once per account after a token is obtained and cleared by dispose; getLabelsApi and
	 * getMessagesApi return null outside processAccount.
	 */
	private transient LabelsApi labelsApi;

	private transient MessagesApi messagesApi;

	/**
	 * Labels named in the job's folder list, resolved against allFolders; they drive the search
	 * query, the FOLDER metadata value and which labels a move removes.
	 */
	private transient List<Label> configFolders;

	/**
	 * Every label of the account, loaded once per account; findFolder matches names against it
	 * without regard to case.
	 */
	private transient List<Label> allFolders;

	private transient String currentNote;

	private static final Pattern tabCharacterPattern = Pattern.compile("[\\t]");

	private static final Pattern unprintableCharacterPattern = Pattern.compile("[\\p{Cntrl}]");

	/**
	 * Milliseconds of attachment copying after which saveAttachment renews the HA token and
	 * restarts its timer.
	 */
	private static int MAX_ATTACHMENT_PROCESSING_TIME = 30000;

	/**
	 * Supplies the descriptions for every DMS phase and event metric created here; a missing key
	 * throws at the getString call.
	 */
	private static final ResourceBundle DMS_LITERALS = ResourceBundle
			.getBundle("oracle.odc.resources.dms.DMSLiterals");
	private static final String DMS_EMAIL = "/DC/importprocessor/GmailSource";
	private static final String DC_EMAIL_METRICS = "DC_GmailSource";
	
	private static final String SOURCE_VERSION = "1.0.0";
    
	private static final String AUTH_PASS_GRANT_TYPE = "password"; //$NON-NLS
	                                 
	private static final String AUTH_REFRESH_GRANT_TYPE = "refresh_token";               
	
	/**
	 * Header names copied from the Gmail payload into the details map by getGmailMessageDetails;
	 * the match is exact and case-sensitive except for Message-ID, and the map keys are these
	 * strings, so later lookups
	 * must use the same constants.
	 */
	private static final String HEADER_MESSAGEID = "Message-ID";
	
	private static final String HEADER_RECEIVEDDATE = "Date";
	
	private static final String HEADER_SENDER = "From";
	
	private static final String HEADER_SUBJECT = "Subject";
	
	private static final String HEADER_RECEIPIENT_TO = "To";
	
	private static final String HEADER_RECEIPIENT_CC = "Cc";
	
	private static final String HEADER_RECEIPIENT_BCC = "Bcc";
	
	private static final String HEADER_PRIORITY = "X-Priority";

	static {
		// Makes JavaMail decode and encode RFC 2231 parameters and encoded filenames, so
		// attachment names read from parts come back decoded; these are process-wide system
		// properties set once at class load.
		System.setProperty("mail.mime.decodeparameters", "true");
		System.setProperty("mail.mime.decodefilename", "true");
		System.setProperty("mail.mime.encodeparameters", "true");
		System.setProperty("mail.mime.encodefilename", "true");

	}

	/**
	 * Leaves config and emailContext null, and every processing method dereferences them.
	 */
	public GmailSource() {

	}

	/**
	 * Keeps the job settings and the shared script context used by all later steps.
	 */
	public GmailSource(EmailSourceConfiguration config,
			EmailSourceContext emailContext) {
		this.config = config;
		this.emailContext = emailContext;
	}

	/**
	 * Loads the job's account credentials and processes each in turn, timing the whole run. A
	 * CaptureException from one account is logged with the account name and the loop moves on to
	 * the next account. The cast in the handler requires every credential to be a
	 * PasswordCredential.
	 */
	public void processGmail(ImportProcessorContext ctx) throws CaptureException {
		Noun metrics = Noun.create("/DC/importprocessor/GmailSource/"
				+ ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent gmailProcessingTime = PhaseEvent.create(metrics, "processGmail",
				DMS_LITERALS.getString("TIME_TAKEN_PROCESS_GMAIL"));
		gmailProcessingTime.deriveMetric(511);
		long gmailProcessingTimeToken = gmailProcessingTime.start();
		try {
			List<Credential> allCredentials = ctx.getWorkspaceManager()
					.loadCredentialMapForProcessing(
							ctx.getWorkspaceEntity().getWorkspaceID(),
							ctx.getImportJob().getJobID(), config.getEmailAccounts());

			// Only a null list aborts the run; an empty list simply processes no accounts.
			if (allCredentials == null)
				throw new CaptureException("There are no email accounts specified.");
			
			for (Credential credential : allCredentials) {
				try {
					processAccount(ctx, credential);
				} catch (CaptureException ce) {
					PasswordCredential pc = (PasswordCredential) credential;
					ctx.getLogger().log(
							Level.SEVERE,
							"Error Processing Gmail Account : "
									+ pc.getName(), ce);
				}
			}
		} finally {
			// Stopped in finally so the phase timing closes even when the run aborts.
			gmailProcessingTime.stop(gmailProcessingTimeToken);
		}
	}

	/**
	 * Connects one account, resolves its labels, searches and processes its messages, and always
	 * clears the per-account clients through dispose. The credential name is the Gmail user and
	 * its password holds the stored refresh token; the OAuth client ID and secret come from a
	 * separate credential named by config.getAppClientId().
	 */
	private void processAccount(ImportProcessorContext ctx, Credential credential)
			throws CaptureException {
		Noun metrics = Noun.create("/DC/importprocessor/GmailSource/"
				+ ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent accountProcessingTime = PhaseEvent.create(metrics, "processAccount",
				DMS_LITERALS.getString("EMAIL_PROCESS_ACCOUNT_PHASE"));
		accountProcessingTime.deriveMetric(511);
		long accountProcessingToken = accountProcessingTime.start();

		try {
			PasswordCredential pc = (PasswordCredential) credential;
			// Recorded in the script context first; the API clients and OAuth log messages read
			// the account back from there.
			emailContext.setAccount(pc.getName());
			ctx.getLogger().info(
					"Processing Gmail Account : " + pc.getName() + 
					" [Job : " + ctx.getImportJob().getJobName() + "("
							+ ctx.getImportJob().getJobID() + ")"
							+ "][Workspace : " + ctx.getWorkspaceEntity().getWorkspaceName()
							+ "(" + ctx.getWorkspaceEntity().getWorkspaceID() + ")]");
			PhaseEvent accountConnectTime = PhaseEvent.create(metrics, "connectAccount",
					DMS_LITERALS.getString("EMAIL_CONNECT_ACCOUNT_PHASE"));
			accountConnectTime.deriveMetric(511);
			long accountConnectToken = accountConnectTime.start();
			// The retry count comes from a system property parsed with Integer.parseInt, so an
			// unset or non-numeric value throws before any attempt is made.
			String strMax = System.getProperties().getProperty(
					"oracle.odc.importprocessor.email.connection_retries");
			int maxAttempts = Integer.parseInt(strMax);
			int attempts = 0;
			String username = pc.getName();

			
			// Each pass tries to get a usable token and build the clients; a successful pass
			// breaks out, a failing one is logged and counted.
			while (true) {
				try {
					
					
					OAuthToken token = null;
					
					// The stored password is the refresh token, exchanged below for access tokens.
					String storedToken = String.valueOf(pc.getPassword());
					
					PasswordCredential cpc = (PasswordCredential) ctx
							.getWorkspaceManager().loadCredentialForProcessing(
									ctx.getWorkspaceEntity().getWorkspaceID(),
									ctx.getImportJob().getJobID(), config.getAppClientId());
					String clientID= cpc.getName();
					String clientSecret=String.valueOf(cpc.getPassword());
					
					// Tokens are cached per user in the job configuration, so a token from an
					// earlier run is reused until it nears expiry.
					token = (OAuthToken) config.getUserToken().get(username);
					
					// No cached token: exchange the refresh token, cache the result and persist
					// the job so the new token is stored with it.
					if (token == null) {
						
						try {
							OAuthToken oauthToken = GoogleOAuthAdapter.getAccessTokenByRefreshToken(storedToken,
									 clientID, clientSecret);
							config.getUserToken().put(username, oauthToken);
							token = oauthToken;
							ImportManager importManager = ctx.getImportManager();
							importManager.updateImportJob(ctx.getImportJob());
							
						} catch (Exception e) {
							// OAuth errors are logged with the server's error code and
							// description, and the description becomes the CaptureException
							// message; any other failure is wrapped with a generic message. Both
							// reach the retry handler of the enclosing loop.
							if (e instanceof OAuthException) {
								OAuthException ge = (OAuthException) e;
								OAuthErrorMessage err = ge
										.getErrorMessage();
								LOGGER.log(Level.INFO,
										java.text.MessageFormat.format(
												"[{0}].Received an unsuccessful response from google oauth server [error: {1}] [description : {2}]",
												emailContext.getAccount(), err.error(),
												err.errorDescription()), ge);
								throw new CaptureException(err.errorDescription(),
										ge);

							} else
								throw new CaptureException("Error while getting access token",e);

						}
					} else {
						
						OAuthToken freshToken = null;
						
						try {
							
							// Refreshes when fewer than 600000 ms (ten minutes) remain: with
							// expiry 500000 ms from now, now is past expiry minus 600000, so a new
							// token is fetched; with expiry 900000 ms away the cached token is
							// kept and freshToken stays null.
							if (System.currentTimeMillis() > (token.getExpiryTime() - 600000L)) {
								freshToken = GoogleOAuthAdapter
										.getAccessTokenByRefreshToken(
												storedToken, clientID, clientSecret);
								
							} 
							
							// Only a refreshed token is checked and saved; one that comes back
							// without an access token is rejected, so it is never cached.
							if (freshToken != null) {
								token = freshToken;
								if (token.getAccessToken() == null)
									throw new Exception("Invalid Gmail Credentials");
							
								config.getUserToken().put(username, token);
								ImportManager importManager = ctx.getImportManager();
								importManager.updateImportJob(ctx.getImportJob());
							}
						} catch (Exception e) {
							if (e instanceof OAuthException) {
								OAuthException ge = (OAuthException) e;
								OAuthErrorMessage err = ge
										.getErrorMessage();
								LOGGER.log(Level.INFO,
										java.text.MessageFormat.format(
												"[{0}].Received an unsuccessful response from google oauth server [error: {1}] [description : {2}]",
												emailContext.getAccount(), err.error(),
												err.errorDescription()), ge);
								throw new CaptureException(err.errorDescription(),
										ge);

							} else
								throw new CaptureException("Error while getting access token", e);

						}
					}
					
					ctx.getLogger().fine(
							pc.getName() + " connection attempt  " + (attempts + 1));

					// Clients are built only while still null; because dispose clears them after
					// each account, every account gets clients bound to its own access token.
					if (token != null) {
						
						if (labelsApi == null) {
							labelsApi= new LabelsApi(emailContext.getAccount(),
									token.getAccessToken(), LOGGER);
						}
						if (messagesApi == null) {
							messagesApi= new MessagesApi(emailContext.getAccount(),
									token.getAccessToken(), LOGGER);
						}
						
						
						break;
					}

				} catch (Exception e) {
					ctx.getLogger().info(
							pc.getName() + " attempt " + (attempts + 1)
									+ " failed.");
					if (attempts + 1 >= maxAttempts) {
						throw new CaptureException("Error connecting to account", e);
					}
				}
				// Counts the pass and ends the loop after maxAttempts passes; with maxAttempts 3,
				// passes 0, 1 and 2 run before the break.
				if (++attempts >= maxAttempts) {
					break;
				}
			}
			ctx.getLogger().info(pc.getName() + " connection successful");
			accountConnectTime.stop(accountConnectToken);

			ctx.getLogger().fine("Creating move to folders");
			// Labels are loaded before the move-to folders are resolved, because
			// createMovetoFolders looks names up in allFolders and only creates labels it cannot
			// find there.
			PhaseEvent createMoveFolderProcessingTime = PhaseEvent.create(metrics,
					"createMoveFolderProcessingTime",
					DMS_LITERALS.getString("EMAIL_PROCESS_ACCOUNT_PHASE"));
			createMoveFolderProcessingTime.deriveMetric(511);
			long createMoveFolderProcessingTimeToken = createMoveFolderProcessingTime
					.start();
			try {
				allFolders = getAllFolders();
				createMovetoFolders();
			}  catch (GmailApiException ge) {
				// A GmailApiException carries the API error, whose message becomes the
				// CaptureException text; other failures are wrapped as they are.
				throw new CaptureException(ge.getErrorMessage().message(), ge);
			} 
			catch (Exception e) {
				throw new CaptureException(e);
			} finally {
				createMoveFolderProcessingTime.stop(createMoveFolderProcessingTimeToken);
			}

			// check to see that we can get to all the folders we want to process
			configFolders = new ArrayList<>();
			// Every configured folder must exist as a label; one missing name fails the whole
			// account before any message is read.
			for (String folderName : config.getFolderList()) {
				Label configFolder = findFolder(folderName);
				if (configFolder == null) {
					ctx.getLogger()
							.severe("Folder [" + folderName
									+ "] does not exist for account [" + username + "]");
					throw new CaptureException("Folder " + folderName
							+ " does not exist.");
				}
				configFolders.add(configFolder);
			}

			// Holds the failure from the search and processing block so the HA tokens gathered so
			// far can still be deleted in finally before it is rethrown.
			Exception lastException = null;
			List<ImportHATokenEntity> processedTokens = new ArrayList<ImportHATokenEntity>();
			try {

				// Construct the search query string.
				String queryString = createSearchQuery();

				// A fetchSize of 0 stands for no limit; with limiting on it is the configured
				// maximum number of messages to read.
				Integer fetchSize = 0;
				boolean limitEmailsRead = config.isLimitEmailsRead();
				if (limitEmailsRead)
					fetchSize = config.getMaxEmailsRead();

				List<Message> totalMessages = null;
			
				MessagesApi api = getMessagesApi();
			
				// First listing with no page size and no page token; the size of its first page
				// decides which branch below runs.
				ListMessagesResponse allMsgResponse = 	api.listUserMessages(
						null, null, queryString, null,false);
				
				if (allMsgResponse != null)
				  totalMessages = allMsgResponse.messages();
				

				if (totalMessages != null && !totalMessages.isEmpty()) {
					// process all the messages
					String pageToken = null;
					
					ListMessagesResponse listMsgResponse = null;

					List<Message> messages = null;

					// Branch choice, traced: with limiting off fetchSize is 0 and every page is
					// walked. With a limit of 50 and a first page of 20 messages pages are walked
					// until 50 are processed; with a first page of 100, one listing capped at 50 is
					// processed.
					int remaining = fetchSize;
					if (fetchSize == 0 || totalMessages.size() < fetchSize) {
						
						// The first pass reuses the initial listing; later passes fetch the page
						// named by nextPageToken, and the loop ends when a response carries no
						// next token or the limit is reached.
						do {
							
							if (pageToken != null && pageToken.length()>0) {
								allMsgResponse = api.listUserMessages(null, pageToken, queryString, null,
												false);
								
							    if (allMsgResponse != null)
								   totalMessages = allMsgResponse.messages();
							}

							listMsgResponse = allMsgResponse;

							messages = totalMessages;
							if (fetchSize > 0 && messages != null && messages.size() > remaining)
								messages = messages.subList(0, remaining);
							if (messages != null && !messages.isEmpty()) {
								processGmailMessages(ctx, messages, processedTokens);
								remaining -= messages.size();
							}

							pageToken = listMsgResponse.nextPageToken();
							

						} while (pageToken != null && pageToken.length()>0
								&& (fetchSize == 0 || remaining > 0));
					} else {
						// A zero limit becomes null so the listing is requested without a page
						// size.
						if (fetchSize == 0)
							fetchSize = null;
							
						listMsgResponse = api.listUserMessages(fetchSize, pageToken,
									queryString, null, false);
						
					    if (listMsgResponse != null) {
					    	messages = listMsgResponse.messages();
					    }
					    
					    if (messages != null && !messages.isEmpty())
							processGmailMessages(ctx, messages, processedTokens);
							
					}
				}
			} catch (Exception e) {
				// Kept rather than rethrown here so finally can delete the tokens first.
				lastException = e;
			} finally {
				// Delete all the token entries for completed or abandoned messages.
				ImportManager importManager = ctx.getImportManager();
				// Tokens enter this list only after a message's post-processing returns, so only
				// finished messages lose their HA token; a failed delete is logged and the loop
				// goes on. deleteHAToken works on the context's current token, hence
				// setImportHATokenEntity before each call.
				for (ImportHATokenEntity token : processedTokens) {
					ctx.setImportHATokenEntity(token);
					try {
						importManager.deleteHAToken(ctx);
					} catch (CaptureException deleteError) {
						ctx.getLogger().severe(
								"Failed to delete HA token " + token.getTokenID());
					}
				}
				if (lastException != null) {
					// API errors are rethrown with the API's own message text, anything else
					// wrapped as is.
					if (lastException instanceof GmailApiException) {
						GmailApiException ge = (GmailApiException) lastException;
						throw new CaptureException(ge.getErrorMessage().message(),ge);
					} 
						throw new CaptureException(lastException);
				}
			}
		} finally {
			accountProcessingTime.stop(accountProcessingToken);
			// Clears the clients even on failure, so the next account builds them with its own
			// token.
			dispose();
		}

		// Counted only when the account finishes without an exception, since a throw above skips
		// this.
		Event accountsImportedMetric = Event.create(metrics, "totalAccountsImported",
				DMS_LITERALS.getString("EMAIL_TOTAL_ACCOUNTS_IMPORTED"));
		accountsImportedMetric.deriveMetric(511);
		accountsImportedMetric.occurred();
	}
	
	/**
	 * Joins the label, filter and attachment parts with single spaces, skipping empty ones; Gmail
	 * search reads a space as AND. Example: folders INBOX and Scans, subject filter Invoice and
	 * mask *.pdf give 'label:"INBOX" OR label:"Scans" subject:Invoice has:attachment fileName:*.pdf'.
	 * configFolders must already be filled, as processAccount does before calling this.
	 */
	private String createSearchQuery(){
		
		   String folderQuery = createFolderQuery(configFolders);

		   String filterQuery = createMsgFilterQuery();

			StringBuilder queryString = new StringBuilder();

			if (folderQuery != null && !folderQuery.isEmpty()) {
				queryString.append(folderQuery);
			}
			if (filterQuery != null && !filterQuery.isEmpty()) {
				if (queryString.length() > 0) {
					queryString.append(" ");
				}
				queryString.append(filterQuery);
			}

			String attachmentQuery = createIncludeAttachmentQuery();

			if (attachmentQuery != null && !attachmentQuery.isEmpty()) {
				if (queryString.length() > 0) {
					queryString.append(" ");
				}
				queryString.append(attachmentQuery);
			}
			
			return queryString.toString();
	}
	
	
	/**
	 * For each listed message, fetches and parses it, gathers nested-email attachments, applies
	 * the attachment include/exclude filter and decides between a full import and post-processing
	 * only. A CaptureException with a cause during inspection marks the message for failure
	 * post-processing. Errors from processMessage are logged per message, so one message does not
	 * stop the rest of the page.
	 */
	private void processGmailMessages(ImportProcessorContext ctx, List<Message> messages,
			List<ImportHATokenEntity> processedTokens) throws Exception {
		// process each message
		boolean passesIncludeExcludeFilter = false;
		for (Message msg : messages) {
			boolean postProcessOnly = false; 
			javax.mail.Message message = null;
			try {
				// getMimeMessage returns null when the raw message cannot be fetched or parsed,
				// and such a message is left untouched.
				message = getMimeMessage(msg.id());
			
				if (message == null) {
					ctx.getLogger().warning("Message " + msg.id()
							+ " could not be fetched or parsed and was skipped.");
					continue;
				}
				
				// Process nested email messages here
				if (config.isProcessAttachedEmail()) {
					LOGGER.info("GMAIL: Start processing nested email for attachment");
					List<Part> messageAttachmentParts = AttachmentUtil
							.getAttachmentsFromMessage(message);
					List<Part> nestedFileAttachments = new ArrayList<Part>();
					// Only message/rfc822 parts are expanded into their own file attachments; the
					// collected list replaces the context's nested attachments for this message,
					// and both includeExcludeFilter and processMessage read it from there.
					for (Part messageAttachment : messageAttachmentParts) {
						LOGGER.fine("GMAIL: FileName=" + messageAttachment.getFileName()
								+ ", Content Type="
								+ messageAttachment.getContentType()
								+ ", , Disposition="
								+ messageAttachment.getDisposition());
						if (messageAttachment.isMimeType("message/rfc822"))
							nestedFileAttachments
									.addAll(AttachmentUtil
											.processNestedJavaMailMessage(
													messageAttachment, 1));
					}
					LOGGER.info("GMAIL Email : End of processing nested email. Number of attachments="
							+ nestedFileAttachments.size());
					// Set the list of nested attachments in EmailSourceContext
					emailContext.setNestedJavaMailAttachments(nestedFileAttachments);
				}
				
				// Check include/exclude mask on the attachments - if this fails we may want
				// to post process the message.
				passesIncludeExcludeFilter = includeExcludeFilter(message);
				ctx.getLogger().fine(
						"GMAIL: IncludeExcludeFilter for attachment's passed = "
								+ passesIncludeExcludeFilter);
				// Without post-processing on filter failure, a message whose attachments fail the
				// masks is neither imported nor post-processed and stays in the mailbox.
				if (config.isPostProcessIncludeExclude() && !passesIncludeExcludeFilter) {
					// post process if necessary
					postProcessOnly = true;
				} 
			}  catch (CaptureException ce) {
				// Only exceptions that wrap a cause send the message to failure post-processing; a
				// CaptureException with no cause leaves postProcessOnly false.
				if (ce.getCause() != null) {
					// error when processing this message - post-process it now.
					ctx.getLogger().log(Level.WARNING, ce.getMessage(), ce);
					postProcessOnly = true;
				}
			}
			try {
				// Imported when it passes the filter, or only post-processed when marked above;
				// with both false nothing is done to the message.
				if (passesIncludeExcludeFilter || postProcessOnly)
				       processMessage(ctx, message, msg.id(), postProcessOnly, processedTokens);
			} catch (CaptureException ce) {
				ctx.getLogger().log(Level.WARNING, ce.getMessage(), ce);
			}
		}
	}
	
	
	/**
	 * Case-insensitive linear search of allFolders by label name, returning the first match or
	 * null; allFolders must be loaded first.
	 */
	private Label findFolder(String folderName) {
		Label foundLabel = null;
		
		for (Label folder : allFolders) {
			if (folder.name().equalsIgnoreCase(folderName)) {
				return folder;
			}
		}
		return foundLabel;
	}
	
	/**
	 * Lists all labels of the current account through the per-account client. Any failure,
	 * including a null or empty list, is replaced by one CaptureException without a cause, which
	 * processAccount wraps again.
	 */
	private List<Label> getAllFolders() throws CaptureException, GmailApiException
	{
		List<Label> labels = null;
		
		try {
		
		LabelsApi api = getLabelsApi();
		
		OAuthToken token=(OAuthToken)config.getUserToken().get(emailContext.getAccount());
		
		labels = api.listUserLabels();
		if (labels == null || labels.isEmpty()) {
			throw new CaptureException("No folders found.");
		}
		
		}catch(Exception e){
			throw new CaptureException("Failed to obtain account labels");
		}
		return labels;
	}
	
	/**
	 * Joins label: terms with OR, so INBOX and Scans give 'label:"INBOX" OR label:"Scans"'. An
	 * empty list gives an empty string, which createSearchQuery leaves out; names are inserted in
	 * double quotes as stored.
	 */
	private String createFolderQuery(List<Label> foldersList) {
		
		StringBuilder folderQuery = new StringBuilder();
		
		for(Label folder : foldersList){
			if (folderQuery.length() > 0) {
				folderQuery.append(" OR ");
			}
			folderQuery.append("label:\"" + folder.name() + "\"");
		}
		
		return folderQuery.toString();
	}
	
	/**
	 * Builds from:, subject: and quoted body terms from the enabled filters, joined by the search
	 * operator. Example: sender filter billing and subject Invoice with operator 1 give
	 * "from:billing OR subject:Invoice"; any other operator gives AND. A filter that is enabled
	 * but null is left out.
	 */
	private String createMsgFilterQuery() {

		StringBuilder msgQuery = new StringBuilder();

		if (!config.isFilterFromAddressEnabled()
				&& !config.isFilterSubjectEnabled()
				&& !config.isFilterMessageBodyEnabled()) {
			// No filter enabled means no filter terms at all.
			return "";
		}

		// search operator 1 joins the filters with OR, anything else with AND
		boolean andOperator;
		if (config.getSearchOperator() == 1) {
			andOperator = false;
		} else {
			andOperator = true;
		}

		if (config.isFilterFromAddressEnabled()) {
			String filterValue = config.getFilterFromAddress();
			if (filterValue != null) {
				msgQuery.append("from:" + filterValue);
			}
		}

		if (config.isFilterSubjectEnabled()) {
			String filterValue = config.getFilterSubject();
			if (filterValue != null) {
				if (msgQuery.length() > 0) {
					if (andOperator) {
						msgQuery.append(" AND ");
					} else {
						msgQuery.append(" OR ");
					}
				}
				msgQuery.append("subject:" + filterValue);
			}
		}

		if (config.isFilterMessageBodyEnabled()) {
			String filterValue = config.getFilterMessageBody();

			if (filterValue != null) {
				if (msgQuery.length() > 0) {
					if (andOperator) {
						msgQuery.append(" AND ");
					} else {
						msgQuery.append(" OR ");
					}
				}

				// The body value is wrapped in double quotes so Gmail searches for it as an exact
				// phrase.
				msgQuery.append("\"" + filterValue + "\"");
			}
		}

		return msgQuery.toString();

	}
	
	/**
	 * Adds has:attachment plus fileName: terms from the attachment mask, unless the job imports
	 * message bodies even without attachments; then the result is empty so attachment-free mail is
	 * not excluded from the search.
	 */
	private String createIncludeAttachmentQuery() {
		
		StringBuilder attachmentQuery = new StringBuilder();

		boolean includeAttachmentSearch = true;

		if (config.isIncludeMessageBodyFile()
				&& config.isIncludeMessageBodyWithoutAttachments()) {
			includeAttachmentSearch = false;
		}

		if (includeAttachmentSearch) {
			attachmentQuery.append("has:attachment");
			String filenameMask = config.getAttachmentsMask();
			// An empty mask means all files, and the lone *.* mask adds no fileName: terms.
			if (filenameMask == null || filenameMask.isEmpty()) {
				filenameMask = "*.*";
			}
			String filenamePattern = filenameMask;
			// Spaces are stripped and the mask split on commas and semicolons, so "*.pdf; *.tif"
			// gives "has:attachment fileName:*.pdf OR fileName:*.tif".
			filenamePattern = filenamePattern.replace(" ", "");
			String delimiters = "[,;]";
			String[] masks = filenamePattern.split(delimiters);
			if (!(masks.length == 1 && masks[0].equals("*.*"))) {

				StringBuilder fileNameQuery = new StringBuilder();
				for (String mask : masks) {
					if (fileNameQuery.length() > 0) {
						fileNameQuery.append(" OR ");
					}
					fileNameQuery.append("fileName:" + mask.trim());
				}

				attachmentQuery.append(" ");
				attachmentQuery.append(fileNameQuery.toString());
			}
		}

		return attachmentQuery.toString();
	}
	
	/**
	 * Names of the configured folders whose label IDs appear on the message, joined by "; ";
	 * labels outside the configured list are ignored, and a null list gives an empty string.
	 */
	private String getMessageFolder(List<String> messageLabelIds) {
		String names = "";
		
		if (messageLabelIds == null)
			return names;
		
		for (Label folder : configFolders) {
			if (messageLabelIds.contains(folder.id())) {
				if (!names.isEmpty()) {
					names += "; ";
				}
				names += folder.name();
			}
		}
		return names;
	}
	
	/**
	 * Fetches the message in the format at Message.FORMATS[1] and copies selected headers into a
	 * map keyed by the header constants, plus the label IDs under "labels" and the Gmail ID under
	 * "id". Later steps (note, token ID, move, delete, metadata) read everything from this map.
	 */
	public Map getGmailMessageDetails(String msgId) throws CaptureException, GmailApiException {
		
		Map<String, Object> messageDetails = new HashMap<String, Object>();
		try {
			MessagesApi api = getMessagesApi();
			Message fullMessage = 	api.getMessage(msgId, Message.FORMATS[1], null);
			
			List<MessagePartHeader> headers = fullMessage.payload().headers();
			
			for (MessagePartHeader header : headers) {
				
				if (header.name().
						equalsIgnoreCase(HEADER_MESSAGEID)
						|| header.name().
								equals(HEADER_SUBJECT)
						|| header.name().
						       equals(HEADER_SENDER)
						|| header.name().
						       equals(HEADER_RECEIPIENT_TO)
						|| header.name().
						       equalsIgnoreCase(HEADER_RECEIPIENT_CC)
						|| header.name().
						       equalsIgnoreCase(HEADER_RECEIPIENT_BCC)
						|| header.name().
						       equals(HEADER_PRIORITY)) {
					// When a header repeats, the last value read wins in the map.
					messageDetails.put(header.name().equalsIgnoreCase(HEADER_MESSAGEID) ? HEADER_MESSAGEID
							: header.name().equalsIgnoreCase(HEADER_RECEIPIENT_CC) ? HEADER_RECEIPIENT_CC
							: header.name().equalsIgnoreCase(HEADER_RECEIPIENT_BCC) ? HEADER_RECEIPIENT_BCC
							: header.name(), header.value());
				}
				
			    if (header.name().
			    		equals(HEADER_RECEIVEDDATE)) {
			    	// Parsed with the Date(String) constructor and stored as a UTC string; an
			    	// unparsable value throws IllegalArgumentException, which this method does not
			    	// catch.
			    	Date receivedDate = new Date(header.value());
			    	String utcDate = DateUtil.toUTCString(receivedDate);
			    	messageDetails.put(HEADER_RECEIVEDDATE, utcDate);
			    }
				
			}
			
			messageDetails.put("labels", fullMessage.labelIds());		
			messageDetails.put("id", fullMessage.id());
			
			return messageDetails;
			
		} catch (IOException ex ){
			// The IOException becomes a CaptureException with no cause, which processMessage
			// passes on to its caller instead of skipping the message.
			throw new CaptureException("Failed to obtain message headers");
		}
		
		
	}
	
	/**
	 * Concatenates the text/plain part data, falls back to the top-level body data when there is
	 * none, and MIME-Base64-decodes the result as UTF-8; on UnsupportedEncodingException it
	 * returns the message snippet instead.
	 */
	private String getContent(Message message){
		StringBuilder stringBuilder = new StringBuilder();
		String text = null;
		try {
		getPlainTextFromMessageParts(message.payload().parts(), stringBuilder);
		    if (stringBuilder.length() == 0) 
                stringBuilder.append(message.payload().body().data()); 
		    byte[] bodyBytes = Base64.getMimeDecoder().decode(stringBuilder.
		    		toString().replace('-', '+').replace('_', '/'));
	        text = new String(bodyBytes, "UTF-8");

	    } catch (UnsupportedEncodingException e) {
	    	 System.out.println("UnsupportedEncoding: "+e.toString());
	    	 return message.snippet();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return text;
	}
	
	/**
	 * Depth-first walk that appends the body data of every text/plain part in tree order,
	 * recursing into nested parts; a null list adds nothing.
	 */
	private void getPlainTextFromMessageParts(List<MessagePart> messageParts, 
			StringBuilder stringBuilder) {
	    if (messageParts != null) {
	    for (MessagePart messagePart : messageParts) {
	        if (messagePart.mimeType().equals("text/plain"))  
	            stringBuilder.append(messagePart.body().data());
	        if (messagePart.parts() != null) {
	            getPlainTextFromMessageParts(messagePart.parts(), stringBuilder);
	        }
	    }
	    }
	}
	
	/**
	 * Imports one message as one batch under an HA token keyed by its Message-ID, whose saved
	 * state lets a later pass over the same message find and delete a batch left from before.
	 * Steps run in a fixed order: details and note, token, batch, attachment files, import of each
	 * file, release or delete of the batch, then post-processing; the token is queued for deletion
	 * only after post-processing returns.
	 */
	private void processMessage(ImportProcessorContext ctx,
			javax.mail.Message message, String msgId, boolean postProcessOnly,
			List<ImportHATokenEntity> processedTokens) throws CaptureException, GmailApiException {

		// add the message to the context
		emailContext.setMessage(message);

		boolean failedImport = false;
		Map<String, Object> details;
		String messageID = null;

		try {
			details = getGmailMessageDetails(msgId);
			
			String bodyText = new oracle.odc.importprocessor.email.util.MessageUtil(
					message, ctx.getLogger(), ctx.getImportJob().getJobName())
					.getTextMessageBody();
			details.put("body", bodyText);
			
			 messageID  = getMessageID(details);
		} catch (CaptureException ce) {
			// Failures with a cause skip the message, leaving it in the mailbox; ones without a
			// cause, such as a failed header fetch, propagate to processGmailMessages, which logs
			// them.
			if (ce.getCause() != null) {
				ctx.getLogger()
						.info("processMessage: Mail message skipped because it there is an exception while processing.");
				return;
			}
			throw ce;
		}

		ctx.getLogger().fine("Processing message [" + messageID + "]");
		// Log message details
		if (ctx.getLogger().isLoggable(Level.FINE)) {
			// 47 is 1+2+4+8+0x20 in the mask read by getMessageDetails, leaving out only the body
			// bit 0x10.
			try {
				// received date, sender, recipients, subject and message ID
				int detailsMask = 47;

				String msgDetails = getMessageDetails(details,
						ctx, "; ", detailsMask);
				ctx.getLogger().fine("Message Details: " + msgDetails);
			} catch (Exception e) {
				ctx.getLogger().log(Level.FINE,
						"Unable to log message details", e);
			}
		}

		// get a token for this message (if no token found, we can skip it).
		ImportManager importManager = ctx.getImportManager();

		importManager.createHAToken(getTokenID(details), ctx);

		// No token entity on the context after createHAToken means no token was obtained for this
		// Message-ID, and the message is left untouched.
		if (ctx.getImportHATokenEntity() == null) {
			return;
		}

		// Post-process-only messages skip batch creation and always get the failure option, with a
		// fresh token state that is not marked released.
		if (postProcessOnly) {
			postProcessMessage(ctx, message, details, new HATokenState(), true);
			processedTokens.add(ctx.getImportHATokenEntity());
			return;
		}

		Noun metrics = Noun.create("/DC/importprocessor/GmailSource/"
				+ ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent msgProcessingTime = PhaseEvent.create(metrics, "processMessage",
				DMS_LITERALS.getString("EMAIL_PROCESS_MESSAGE_PHASE"));
		msgProcessingTime.deriveMetric(511);
		long msgProcessingToken = msgProcessingTime.start();
		try {

			// The saved state tells whether a batch for this message was already released and
			// which batch lock was last recorded.
			byte[] tokenStateBytes = ctx.getImportHATokenEntity().getTokenState();
			HATokenState tokenState = null;
			try {
				tokenState = HATokenState.deserializeFromByteArray(tokenStateBytes);
			} catch (Exception e) {
				throw new CaptureException("Error reading token state", e);
			}
			TokenListener tokenListener = new TokenListener(tokenState, ctx);

			// With the batch already released, everything up to post-processing is skipped and
			// failedImport stays false, so only success post-processing runs again.
			if (!tokenState.isBatchReleased()) {
				// We don't want to keep looking for a batch once we've already started importing
				// documents.

				// Retrieve an existing batch, if it was specified
				String batchLockID = tokenState.getBatchLockID();
				// A lock ID left in the state points to a batch from an unfinished pass; it is
				// deleted so the message is imported again into a fresh batch, and a lock no
				// longer held is only logged.
				if (batchLockID != null && !batchLockID.trim().isEmpty()) {
					try {
						BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(
								batchLockID);
						ctx.setBatchLock(ble);
						if (ble != null)
							importManager.deleteBatch(ctx, tokenListener);
					} catch (BatchLockException e) {
						ctx.getLogger().info(
								"Attempted to delete a batch we no longer have a lock for.");
					}
				}

				// Create the note for this message so that it can be used.
				try {
					ctx.getLogger().finest("[" + messageID + "] Creating note");
					currentNote = createNote(details, ctx); // make the note available for all
															// objects related to this message.
				} catch (Exception e) {
					throw new CaptureException("Error create batch note.", e);
				}

				// create a new batch
				BatchEntity batchEntity = importManager.initializeBatch(ctx);

				// note location 0: the note goes on the batch
				if (config.getNoteLocation() == EmailSourceConfiguration.NOTE_LOCATION_BATCH) {
					try {
						ctx.getLogger().finest("[" + messageID + "] Setting batch comment");
						// Note location 0 stores the note as UTF-8 bytes on the batch; location 1
						// is applied per document in processAttachment.
						batchEntity.setComment(currentNote.getBytes("UTF8"));
					} catch (UnsupportedEncodingException e) {
						throw new CaptureException("Error encoding note as UTF-8.", e);
					}
				}

				// Priority comes from the X-Priority header through setBatchPriority.
				if (config.isDetermineBatchPriority()) {
					try {
						ctx.getLogger().finest("[" + messageID + "] Setting batch priority");
						setBatchPriority(batchEntity, details);
					} catch (Exception e) {
						throw new CaptureException("Error obtaining priority from message.", e);
					}
				}

				try {
					ctx.getLogger().finest("[" + messageID + "] Creating batch");
					// tokenListener is passed so batch changes are written into the HA token state
					// through updateTokenState.
					importManager.createBatch(batchEntity, ctx, tokenListener);
				} catch (BatchLockException e) {
					throw new CaptureException("Failed to obtain lock on batch.", e);
				}

				// Create directory to hold the attachments if it doesn't exist yet.
				String tempDir = System.getProperty("java.io.tmpdir");
				// The batch is read back through its lock to get the batch ID that names the
				// per-batch folder, tmpdir/CaptureImport/batchID.
				BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(
						ctx.getBatchLock().getId());
				BatchEntity batch = ble.getBatch();
				String batchID = batch.getId();
				File attachmentsDir = new File(tempDir, "CaptureImport" + File.separator
						+ batchID);
				// An existing folder is reused; mkdirs failing when no folder exists aborts the
				// message.
				if (!attachmentsDir.exists()) {
					if (!attachmentsDir.mkdirs()) {
						throw new CaptureException("Failed to create attachments folder "
								+ attachmentsDir.getAbsolutePath());
					}
				}

				List<File> attachments = new ArrayList<File>();
				try {
					// attachmentParts variable here is the complete list of attachments found
					// including nested email attachments processed earlier
					List<Part> attachmentParts = AttachmentUtil
							.getAttachmentsFromMessage(message);
					if (emailContext.getNestedJavaMailAttachments() != null
							&& emailContext.getNestedJavaMailAttachments().size() > 0)
						attachmentParts.addAll(emailContext
								.getNestedJavaMailAttachments());

					// When knownAttachmentTypes rejects the parts, no files are built and the
					// import counts as failed, so the batch is deleted and failure post-processing
					// runs.
					if (knownAttachmentTypes(ctx, attachmentParts)) {

						// process the attachments configured for this message
						List<Integer> attachmentOrder = config.getEmailDocumentOrder();
						if (attachmentOrder == null || attachmentOrder.isEmpty()) {
							// Fix the order if the list has not been initialized:
							// body text, body EML, attachments, entire EML.
							attachmentOrder = Arrays.asList(new Integer[] { EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE, EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE, EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS, EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE });
						}

						// The configured order sets the order of files and so of documents: 0 body
						// text, 1 body EML, 2 whole message EML, 3 filtered attachments; any other
						// value adds nothing.
						for (Integer attachmentType : attachmentOrder) {
							switch (attachmentType) {
							case EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE:
								// the entire message as an EML file
								if (config.isIncludeEntireEMLFile()) {
									File messageFile = new File(attachmentsDir,
											"_Email_Message_.eml");
									new oracle.odc.importprocessor.email.util.MessageUtil(
											message, ctx.getLogger(), ctx.getImportJob()
													.getJobName()).saveMessage(messageFile);
									attachments.add(messageFile);
								}
								break;
							case EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE:
								// the message body as an EML file
								if (config.getIncludeMessageBodyOption() == EmailSourceConfiguration.IMPORT_MSG_BODY_AS_EML) {
									File messageBodyFile = new File(attachmentsDir,
											"_Message_Body_.eml");

									new oracle.odc.importprocessor.email.util.MessageUtil(
											message, ctx.getLogger(), ctx.getImportJob()
													.getJobName()).saveMessageBody(
											messageBodyFile, attachmentParts);
									attachments.add(messageBodyFile);
								}
								break;
							case EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE:
								// the message body as a text file
								if (config.isIncludeMessageBodyFile()) {
									File messageTextFile = new File(attachmentsDir,
											"_Message_Body_.txt");
									new oracle.odc.importprocessor.email.util.MessageUtil(
											message, ctx.getLogger(), ctx.getImportJob()
													.getJobName())
											.saveTextMessageBody(messageTextFile);
									attachments.add(messageTextFile);
								}
								break;
							case EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS:
								// extract all the attachments that match the filter(s).
								extractAttachments(ctx, attachmentParts, attachmentsDir,
										attachments);
							}
						}

						// process each file in the list of attachments
						for (File attachmentFile : attachments) {
							// Files are imported in list order and the loop stops at the first
							// failure, leaving later files unimported; a file skipped by a script
							// counts as success.
							failedImport = !processAttachment(ctx, attachmentFile, message,
									tokenListener, details);
							// stop processing if we have failed for some reason.
							if (failedImport)
								break;
						}
					} else {
						failedImport = true;
					}
				} catch (Exception e) {
					// Any failure while building or importing files aborts the message, but
					// finally still removes the temp folder and its files first.
					throw new CaptureException("Error extracting attachments", e);
				} finally {
					// delete the folder and the attachments
					cleanupAttachmentsDir(attachmentsDir);
				}

				// Release the batch (make it available for processing) if it has items,
				// delete it if it
				// doesn't.
				if (!failedImport && ctx.getBatchLock().getBatch().getItemCount() > 0) {
					// Releasing marks the token state as released through
					// TokenListener.releaseBatch, so a repeated pass goes straight to
					// post-processing.
					importManager.releaseBatch(ctx, tokenListener);
				}
				// A failed import or a batch with no items is deleted, for example when every file
				// was skipped by a script or removed as empty.
				if (failedImport || ctx.getBatchLock().getBatch().getItemCount() == 0) {
					try {
						importManager.deleteBatch(ctx, tokenListener);
					} catch (BatchLockException e) {
						throw new CaptureException("Failed to delete batch for failed Import.",
								e);
					}
				}
			}

			// Reached for both fresh and already-released states; failedImport picks the success
			// or failure option.
			postProcessMessage(ctx, message, details, tokenState, failedImport);

			// Indicate that this token entity needs to be deleted - only when the post-process is
			// successful.
			processedTokens.add(ctx.getImportHATokenEntity());
		} finally {
			msgProcessingTime.stop(msgProcessingToken);
		}

		// Counted only for messages that get this far without an exception; post-process-only
		// messages return earlier and are not counted.
		Event messagesImportedMetric = Event.create(metrics, "totalMessagesImported",
				DMS_LITERALS.getString("EMAIL_TOTAL_MESSAGES_IMPORTED"));
		messagesImportedMetric.deriveMetric(511);
		messagesImportedMetric.occurred();

		
	}
	
   /**
    * Writes the raw RFC 822 bytes of a Gmail message to a file. The raw field uses the URL-safe
    * Base64 alphabet, so - and _ are mapped back to + and / before MIME decoding.
    */
   private void saveMessage(File messageFile, Message message) throws IOException {
		
		String data = message.raw();
		data = data.replace("-", "+").replace("_", "/");
		byte[] decodedString = Base64.getMimeDecoder().decode(data);
		String filename = messageFile.getAbsolutePath();
		Files.write(Paths.get(filename), decodedString);
	}
	

	/**
	 * Note text uses the job's note mask with newline separators; mask 10 (2+8) gives a FROM line
	 * followed by a SUBJ line.
	 */
	private String createNote(Map<String, Object> details, ImportProcessorContext ctx)
			throws CaptureException {
		return getMessageDetails(details, ctx, "\n", config.getNoteMask());
	}

	/**
	 * The HA token ID is the message's Message-ID string.
	 */
	private String getTokenID(Map<String, Object> details)
			throws CaptureException {
		return getMessageID(details);
	}

	/**
	 * Reads the "Message-ID" entry of the details map through String.valueOf; the same string
	 * serves as the HA token ID, the log key and the MESSAGE ID note line.
	 */
	private String getMessageID(Map<String, Object> details)
			throws CaptureException {
		String messageID = null;
		try {
			Object idValue = details.get("Message-ID");
			messageID = (idValue != null) ? String.valueOf(idValue) : null;
		} catch (Exception e) {
			throw new CaptureException(
					"Error retrieving Message-ID from mail message.", e);
		}

		if (messageID == null) {
			throw new CaptureException("Message-ID is null.");
		}

		return messageID;
	}

	/**
	 * Builds labeled lines from the details map in a fixed order: RECV, FROM, TO, CC, BCC, SUBJ,
	 * MESSAGE ID, MESSAGE, each followed by separator. Missing headers become empty strings and
	 * are left out, except RECV, which is written even when empty. With bit 0x20 set, getMessageID
	 * is called, so its CaptureException can surface here.
	 */
	private String getMessageDetails(Map<String, Object> details,
			ImportProcessorContext ctx, String separator, int detailsMask) throws CaptureException {
		StringBuilder note = new StringBuilder();
		String emailReceivedDate = "";
		String emailSubject = "";
		String emailSenders = "";
		String receipientTypeTo = "";
		String receipientTypeCc = "";
		String receipientTypeBcc = "";
		
		
		
		if (details != null && !details.isEmpty()) {
			emailReceivedDate = (details.get(
					HEADER_RECEIVEDDATE) != null) ?
					String.valueOf(details.get(HEADER_RECEIVEDDATE)) : "";
			
			emailSubject = (details.get(HEADER_SUBJECT) != null) ? String.valueOf(details.get(HEADER_SUBJECT)) : "";
					
			emailSenders = (details.get(HEADER_SENDER) != null) ? String.valueOf(details.get(HEADER_SENDER)) : "";
					
			receipientTypeTo = (details.get(HEADER_RECEIPIENT_TO) != null) ? String.valueOf(details.get(HEADER_RECEIPIENT_TO)) : "";
					
			receipientTypeCc = (details.get(HEADER_RECEIPIENT_CC) != null) ? String.valueOf(details.get(HEADER_RECEIPIENT_CC)) : "";
					
			receipientTypeBcc = (details.get(HEADER_RECEIPIENT_BCC) != null) ? String.valueOf(details.get(HEADER_RECEIPIENT_BCC)) : "";
		}
		
		// mask bits: 1 received date, 2 sender, 4 recipients, 8 subject,
		// 0x10 message body, 0x20 message ID
		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_DATETIME) > 0) {
			if (emailReceivedDate != null) {
				note.append("RECV: ").append(emailReceivedDate).append(separator);
			}
		}

		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_FROM) > 0) {
			if (emailSenders != null && !emailSenders.isEmpty()) {
				note.append("FROM: ").append(emailSenders).append(separator);
			}
		}

		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_TO) > 0) {
			if (receipientTypeTo != null && !receipientTypeTo.isEmpty()) {
				note.append("TO: ").append(receipientTypeTo).append(separator);
			}
			if (receipientTypeCc != null && !receipientTypeCc.isEmpty()) {
				note.append("CC: ").append(receipientTypeCc).append(separator);
			}
			if (receipientTypeBcc != null && !receipientTypeBcc.isEmpty()) {
				note.append("BCC: ").append(receipientTypeBcc).append(separator);
			}
		}
		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_SUBJECT) > 0) {
			if (emailSubject != null && !emailSubject.isEmpty()) {
				note.append("SUBJ: ").append(emailSubject).append(separator);
			}
		}
		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_MESSAGE_ID) > 0) {
			String messageID = getMessageID(details);
			if (messageID != null && !messageID.isEmpty()) {
				note.append("MESSAGE ID: ").append(messageID).append(separator);
			}
		}
		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_MESSAGE) > 0) {
			String bodyText = String.valueOf(details.get("body"));
			if (bodyText != null && !bodyText.isEmpty()) {
				note.append("MESSAGE: ").append(bodyText).append(separator);
			}
		}

		return note.toString();
	}

	
	/**
	 * Applies the success or failure option to the Gmail message: 0 deletes it, 1 moves it between
	 * labels, 3 forwards it by SMTP and then deletes it, and any other option does nothing. For
	 * each option a job script's matching event runs first and may cancel the action through the
	 * context's cancel flag; a missing script function is only logged.
	 */
	private void postProcessMessage(ImportProcessorContext ctx,
			javax.mail.Message message, Map<String, Object> details, HATokenState tokenState, boolean failure)
			throws CaptureException, GmailApiException {

		Noun metrics = Noun.create("/DC/importprocessor/GmailSource/"
				+ ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent postProcessingTime = PhaseEvent.create(metrics, "postProcessMessage",
				DMS_LITERALS.getString("POST_PROCESS_JOB_COMPLETE"));
		postProcessingTime.deriveMetric(511);
		long postProcessingTimeToken = postProcessingTime.start();

		// If the batch was released and it's flagged as processed, then we don't need to handle
		// post-processing.
		// This could be a token that wasn't fully processed during a previous run.
		if (tokenState.isBatchReleased()) {
			// For an already-released batch, a message whose parsed copy carries the DELETED flag
			// needs no further work; the flag is read from the local MimeMessage.
			try {
				if (message.isSet(Flags.Flag.DELETED)) {
					return;
				}
			} catch (Exception e) {
				throw new CaptureException("Failed to obtain message flag.", e);
			}
		}

		ctx.getLogger().fine(
				"Post-processing message for " + (failure ? "failed" : "successful")
						+ " condition.");

		// Scripts read the message from the shared context.
		emailContext.setMessage(message);

		int option = failure ? config.getPostProcessingFailureOption() : config
				.getPostProcessingSuccessOption();

		boolean handledByScript = false;
		// option 0: delete the message
		if (option == 0) {
			// Allow the deleteMessage script event to cancel the deletion.
			if (ctx.getImportJob().getScriptID() != null
					&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
				// Script is specified - invoke the deleteMessage event.
				try {
					// Cancel is cleared before the event so only the script's own choice counts
					// afterwards.
					ctx.setCancel(false);
					ctx.getLogger().info("Invoking deleteMessage event.");
					oracle.odc.scriptmanager.CaptureScriptEngines.invokeFunction(
							ctx.getScriptEngine(), "deleteMessage", ctx, emailContext);
				} catch (ScriptException e) {
					throw new CaptureException(e);
				} catch (NoSuchMethodException e) {
					ctx.getLogger().finest(e.getMessage());
				}
				if (ctx.getCancel()) {
					ctx.getLogger().finest("deleteMessage canceled by script.");
					handledByScript = true;
				}
			}

			if (handledByScript) {
				return;
			}

			ctx.getLogger().fine("Marking message for deletion.");
			try {
				// Gmail operations use the Gmail ID stored under "id", not the Message-ID header.
				String msgId  = String.valueOf(details.get("id"));
				MessagesApi api = getMessagesApi();
				api.deleteMessage(msgId);
			} catch (
			IOException e) {
				throw new CaptureException(
						"Failed to delete message during post-processing.", e);
			}
		// option 1: move the message to a folder
		} else if (option == 1) {
			// Allow the moveMessage script event to cancel the move.
			if (ctx.getImportJob().getScriptID() != null
					&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
				// Script is specified - invoke the moveMessage event.
				try {
					ctx.setCancel(false);
					ctx.getLogger().info("Invoking moveMessage event.");
					oracle.odc.scriptmanager.CaptureScriptEngines.invokeFunction(
							ctx.getScriptEngine(), "moveMessage", ctx, emailContext);
				} catch (ScriptException e) {
					throw new CaptureException(e);
				} catch (NoSuchMethodException e) {
					ctx.getLogger().finest(e.getMessage());
				}
				if (ctx.getCancel()) {
					ctx.getLogger().finest("moveMessage canceled by script.");
					handledByScript = true;
				}
			}

			if (handledByScript)
				return;

			// Option 1 for this outcome means createMovetoFolders resolved this label earlier for
			// the account.
			Label moveToFolder = failure ? failureMoveToFolder
					: successMoveToFolder;
			try {
				ctx.getLogger().fine("Moving message to specified folder.");
				moveMessage(details, moveToFolder);
			} catch (IOException e) {
				throw new CaptureException("Failed to move message during post-processing.", e);
			} 
		// option 3: forward the message, then delete it
		} else if (option == 3) {
			if (ctx.getImportJob().getScriptID() != null
					&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
				// Script is specified - invoke the deleteAndForwardMessage event.
				try {
					ctx.setCancel(false);
					ctx.getLogger().info("Invoking deleteAndForwardMessage event.");
					oracle.odc.scriptmanager.CaptureScriptEngines.invokeFunction(
							ctx.getScriptEngine(), "deleteAndForwardMessage", ctx, emailContext);
				} catch (ScriptException e) {
					throw new CaptureException(e);
				} catch (NoSuchMethodException e) {
					ctx.getLogger().finest(e.getMessage());
				}
				if (ctx.getCancel()) {
					ctx.getLogger().finest("deleteAndForwardMessage canceled by script.");
					handledByScript = true;
				} 
			}

			if (handledByScript) 
				return;
			
			try {
				ctx.getLogger().fine("Forwarding newly created message");
				// The message is deleted only after forwarding returns; if forwarding throws, it
				// stays in the mailbox.
				forwardMsg(message, details, failure, ctx.getLogger());
				ctx.getLogger().fine("Marking message for deletion.");
				try {
					String msgId  = String.valueOf(details.get("id"));
					MessagesApi api = getMessagesApi();
					api.deleteMessage(msgId);
					ctx.getLogger().fine("Deleted message after successful forwarding");
				} catch (
				IOException e) {
					throw new CaptureException(
							"Failed to delete message after forwarding during post-processing.", e);
				}
			 }  catch (CaptureException e) {
				// CaptureExceptions pass through unchanged; other exceptions are wrapped.
				throw e;
			}catch (Exception ex) {
				throw new CaptureException("Failed to delete and forward message after forwarding during post-processing.", ex);
			} 
		}

		postProcessingTime.stop(postProcessingTimeToken);
	}
	
	/**
	 * Forwards the parsed message to the success or failure forward address using the system SMTP
	 * settings: builds a session from the system MBean values, wraps the message with
	 * createMessageToForward and sends it with Transport.send. Messaging failures become a
	 * CaptureException that points to the SMTP settings.
	 */
	private void  forwardMsg(javax.mail.Message message,
			Map<String, Object> details, boolean failure, Logger logger)
			throws IOException, GmailApiException, CaptureException, Exception {
		
		
		String forwardEmailAddress = failure ? config
				.getPostProcessingFailureForwardToEmail() : config
				.getPostProcessingSuccessForwardToEmail();
		
	
				ODCSystemMBeanImpl systemMBean  = new ODCSystemMBeanImpl();
				try {
					String username =  systemMBean.getSMTPUserID();
					String  password = systemMBean.getSMTPPassword();
				    String smtpHost =   systemMBean.getSMTPHost();
				    int smtpPort =   systemMBean.getSMTPPort();
				    String messageFrom =   systemMBean.getSMTPMessageFrom();
				    // The SSL and STARTTLS flags are passed on as "true"/"false" strings.
				    String smtpSSL =  Boolean.toString(systemMBean.getSMTPSSL());
				    String smtpStartTLS =  Boolean.toString(systemMBean.getSMTPStartTLS());
				    Session session = createSMTPSession(username, password, smtpHost, smtpPort, smtpSSL, smtpStartTLS);
					logger.fine("Successfully created SMTPSession.");
					MimeMessage forwardMessage = createMessageToForward(session, message, username, messageFrom,  forwardEmailAddress);

					Transport.send(forwardMessage);
				
					logger.fine("Successfully forwarded message");
				
				} catch (MessagingException e) {
					throw new CaptureException(
							"Failed to forward the message during post-processing. Please verify SMTP settings.", e);
				}
		
	}
	
	/**
	 * Moves a message by changing labels: removes every configured source label the message
	 * carries and adds the target label in one modify call through the client; all other labels
	 * stay.
	 */
	private void moveMessage(Map<String, Object> msgDetails,
			Label moveToFolder) throws IOException, GmailApiException {
		
		List<String> labelsToRemove = getLabelsToRemove(msgDetails);
		List<String> labelsToAdd = new ArrayList<String>();
		labelsToAdd.add(moveToFolder.id());
		
		ModifyMessageRequest.create().removeLabelIds(labelsToRemove).addLabelIds(labelsToAdd);
		try{
			
		    String msgId  = String.valueOf(msgDetails.get("id"));	
		    MessagesApi api = getMessagesApi();
		    api.moveMessage(msgId, labelsToRemove, labelsToAdd);
		    
		}catch (IOException e) {
			   throw  e; 
		}
		
	}
	
	/**
	 * Intersects the message's label IDs from the details map with the configured folders; a
	 * message in INBOX and Urgent with only INBOX configured loses just INBOX.
	 */
	private List<String> getLabelsToRemove(Map<String, Object> msgDetails){
		
		List<String> labelsToRemove = new ArrayList<>();
		
		List<String> messageLabelIds = (List<String>) msgDetails.get("labels");
		
		for (Label folder : configFolders) {
			if (messageLabelIds.contains(folder.id())) {
				labelsToRemove.add(folder.id());
			}
		}
		
		return labelsToRemove;
	}
	
	/**
	 * Resolves the move-to label for each outcome whose option is 1; a blank folder name fails the
	 * account before any message is read.
	 */
	private void createMovetoFolders() throws CaptureException, GmailApiException {
		// post-processing option 1 moves the message to a folder
		if (config.getPostProcessingSuccessOption() == EmailSourceConfiguration.POST_PROCESSING_MOVE) {
			String folder = config.getPostProcessingSuccessMoveFolder();
			if (folder == null || folder.trim().isEmpty()) {
				throw new CaptureException(
						"Success Move-To folder not specified.");
			}
			successMoveToFolder = createMovetoFolder(folder);
		}
		if (config.getPostProcessingFailureOption() == EmailSourceConfiguration.POST_PROCESSING_MOVE) {
			String folder = config.getPostProcessingFailureMoveFolder();
			if (folder == null || folder.trim().isEmpty()) {
				throw new CaptureException(
						"Failure Move-To folder not specified.");
			}
			failureMoveToFolder = createMovetoFolder(folder);
		}
	}

	/**
	 * Returns the existing label of that name, matched without regard to case, or creates it
	 * through the labels client.
	 */
	private Label createMovetoFolder(String folderName)
			throws CaptureException, GmailApiException {
		Label folder = null;
		boolean folderExists = false;
		try {
			folder = findFolder(folderName);
			if (folder != null)
				return folder;
			
			folderExists = false;
		} catch (Exception e) {
			throw new CaptureException("Failed to obtain Move-To folder "
					+ folderName, e);
		}
		if (!folderExists) {
			try {
				
				LabelsApi api = getLabelsApi();
				folder = api.createNewLabel(folderName);
				
			} catch (Exception e) {
				throw new CaptureException("Failed to create Move-To folder "
						+ folderName, e);
			}
		}
		return folder;
	}
	
	/**
	 * Maps X-Priority to the job's batch priorities: below 3 high, 3 normal, above 3 low. A
	 * missing or non-numeric header counts as 3, so "1" gives high, "5" gives low, and "2 (High)"
	 * fails to parse and gives normal.
	 */
	private void setBatchPriority(BatchEntity batchEntity, Map<String, Object> details) {

		int mailPriority = 3;

		Object emailPriority = details.get(HEADER_PRIORITY);
		try {
			mailPriority = (emailPriority != null) ? Integer.valueOf(String.valueOf(emailPriority).trim()) : 3;
		} catch (NumberFormatException e) {
			mailPriority = 3;
		}

		int batchPriority;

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
	 * Fetches the message in the format at Message.FORMATS[2], decodes its raw bytes and parses
	 * them into a MimeMessage with a bare session. Messaging, IO and other errors are logged and
	 * give null; only GmailApiException reaches the caller.
	 */
	private MimeMessage getMimeMessage(String messageId) throws GmailApiException {
		
		MimeMessage email = null;
		
		try {
			
			    MessagesApi api =  getMessagesApi();
			    
			     Message message = 	api.getMessage(messageId, Message.FORMATS[2], null);
		     
			     byte[] emailBytes = message.decodeRaw();
			     Properties props = new Properties();
			     Session session = Session.getInstance(props, null);
			     email = new MimeMessage(session, new ByteArrayInputStream(emailBytes));
			     
	    } catch (MessagingException ex) {
	        LOGGER.log(Level.WARNING, "Failed to fetch or parse message " + messageId, ex);
	    } catch (IOException ex) {
	    	LOGGER.log(Level.WARNING, "Failed to fetch or parse message " + messageId, ex);
	    } catch (Exception e) {
	    	if (e instanceof GmailApiException) {
				GmailApiException ge = (GmailApiException) e;
				throw ge;
			} else
			   LOGGER.log(Level.WARNING, "Failed to fetch or parse message " + messageId, e);
	    }
		return email;
	}

	/**
	 * Saves each part whose filename matches the include regex and not a non-empty exclude regex,
	 * both matched case-insensitively against the whole name, into attachDir under an OS-friendly,
	 * unique name, and appends each saved file to attachments.
	 */
	private void extractAttachments(ImportProcessorContext ctx,
			List<Part> attachmentParts, File attachDir, List<File> attachments)
			throws IOException, MessagingException, CaptureException {
		// Use a tree to keep the filenames in alphabetical order.
		TreeMap<String, Integer> usedFilenames = new TreeMap<String, Integer>();
		for (Part part : attachmentParts) {
			String filename = AttachmentUtil.getFilenameFromPart(part);
			String attachmentsMask = config.getAttachmentsIncludeMaskRegEx();
			boolean includeAttachment = Pattern
					.compile(attachmentsMask, Pattern.CASE_INSENSITIVE).matcher(filename)
					.matches();
			//now apply to the exclude mask
			attachmentsMask = config.getAttachmentsExcludeMaskRegEx();
			if (includeAttachment && attachmentsMask != null && !attachmentsMask.isEmpty()) {
				//we already matched the include filter - if this matches the exclude mask, then we'll be excluding it.
				includeAttachment = !Pattern
						.compile(attachmentsMask, Pattern.CASE_INSENSITIVE).matcher(filename)
						.matches();
			}

			if (includeAttachment) {
				// ensure that the filename is OS friendly.
				filename = FileEx.toOSFriendlyFileName(filename);

				// See if this filename has already been used, if so, we'll need to add a unique
				// number to
				// the name.
				if (usedFilenames.containsKey(filename)) {
					// Repeats get a count before the extension: a second and third report.pdf
					// become report_2.pdf and report_3.pdf, and a second README becomes README2.
					Integer useCount = usedFilenames.get(filename) + 1;
					usedFilenames.put(filename, useCount);
					int dotPos = filename.lastIndexOf('.');
					if (dotPos >= 0) {
						filename = filename.substring(0, dotPos) + "_" + useCount.toString()
								+ filename.substring(dotPos);
					} else {
						filename += useCount.toString();
					}
				} else {
					usedFilenames.put(filename, 1);
				}

				File attachmentFile = new File(attachDir, filename);

				// save this file, and store the filename
				saveAttachment(ctx, attachmentFile, part);
				attachments.add(attachmentFile);
			}
		}
	}

	/**
	 * Copies one part to a file in 64 KB reads, timing the stream setup and the write as separate
	 * phases. During the copy the HA token is renewed whenever MAX_ATTACHMENT_PROCESSING_TIME has
	 * passed since the start or the last renewal.
	 */
	private void saveAttachment(ImportProcessorContext ctx, File fileDestination,
			Part part) throws FileNotFoundException, IOException, CaptureException,
			MessagingException {
		FileOutputStream fos = null;
		long startTime = System.currentTimeMillis();

		Noun metrics = Noun.create("/DC/importprocessor/GmailSource/"
				+ ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent saveAttachmentProcessingTime = PhaseEvent.create(metrics,
				"saveAttachment", DMS_LITERALS.getString("SAVE_ATTACHMENT_JOB_PHASE"));
		saveAttachmentProcessingTime.deriveMetric(511);
		long saveAttachmentProcessingTimeToken = saveAttachmentProcessingTime.start();
		InputStream is = null;
		try {

			Noun.create("/DC/importprocessor/GmailSource/"
					+ ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
			PhaseEvent saveAttachmentgetInputStreamTime = PhaseEvent.create(metrics,
					"saveAttachmentgetInputStream",
					DMS_LITERALS.getString("INPUT_STREAM_JOB_PHASE"));
			saveAttachmentgetInputStreamTime.deriveMetric(511);
			long saveAttachmentgetInputStreamTimeToken = saveAttachmentgetInputStreamTime
					.start();
			try {

				// Base64-encoded message/rfc822 parts are decoded from the raw stream so the file
				// holds the enclosed message bytes; all other parts use getInputStream, which
				// decodes the transfer encoding.
				if (part.isMimeType("message/rfc822") && part instanceof MimeBodyPart) {
					if (((MimeBodyPart) part).getEncoding() != null
							&& (((MimeBodyPart) part).getEncoding()
									.equalsIgnoreCase("base64"))) {
						is = ((MimeBodyPart) part).getRawInputStream();
						is = MimeUtility.decode(is, "base64");
					} else {
						is = part.getInputStream();
					}
				} else {
					is = part.getInputStream();
				}
			} finally {
				saveAttachmentgetInputStreamTime
						.stop(saveAttachmentgetInputStreamTimeToken);
			}

			

			fos = new FileOutputStream(fileDestination);

			final int MAX_READ_SIZE = 64 * 1024;

			byte[] buffer = new byte[MAX_READ_SIZE];

			long start = (new Date()).getTime();
			long bytesWritten = 0;
			int len = is.read(buffer);
			Noun.create("/DC/importprocessor/GmailSource/"
					+ ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
			PhaseEvent saveAttachmentgetWriteTime = PhaseEvent.create(metrics,
					"saveAttachmentgetWriteTime",
					DMS_LITERALS.getString("INPUT_STREAM_WRITE_JOB"));
			saveAttachmentgetWriteTime.deriveMetric(511);
			long saveAttachmentgetWriteTimeToken = saveAttachmentgetWriteTime.start();
			try {

				while (len != -1) {
					fos.write(buffer, 0, len);
					bytesWritten += len;
					len = is.read(buffer);

					// Determine if it's time to update tokens' expiration time.
					if (System.currentTimeMillis() - startTime >= MAX_ATTACHMENT_PROCESSING_TIME) {
						// With the 30000 ms limit, a copy that takes 70 s renews the token twice,
						// near 30 s and 60 s.
						ctx.getImportManager().updateHAToken(ctx);
						startTime = System.currentTimeMillis();
					}
				}
			} finally {
				saveAttachmentgetWriteTime.stop(saveAttachmentgetWriteTimeToken);
			}

			long totalTime = (new Date()).getTime() - start;
			ctx.getLogger().fine(
					"saveAttachment wrote " + bytesWritten + " bytes in " + totalTime
							+ " ms");
		} finally {
			if (fos != null)
				fos.close();
			if (is != null)
				is.close();

			saveAttachmentProcessingTime.stop(saveAttachmentProcessingTimeToken);
		}

	}

	/**
	 * Writes the current batch lock ID, or null when no batch is locked, into the state and stores
	 * the serialized bytes on the token entity; if serialization throws, an empty array is stored
	 * instead.
	 */
	private void updateTokenState(ImportHATokenEntity tokenEntity,
			HATokenState tokenState, ImportProcessorContext ctx) {
		BatchLockEntity bl = ctx.getBatchLock();
		if (bl != null) {
			tokenState.setBatchLockID(bl.getId());
		} else {
			tokenState.setBatchLockID(null);
		}
		byte[] tokenStateBytes = new byte[0];
		try {
			tokenStateBytes = tokenState.serializeToByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		tokenEntity.setTokenState(tokenStateBytes);
	}
	
	/**
	 * True when the message's own attachments or any nested attachments pass AttachmentTerm's
	 * include and exclude regexes. It always returns true when bodies are imported even without
	 * attachments, so such messages are never held back by the masks.
	 */
	private boolean includeExcludeFilter(javax.mail.Message message)
			throws CaptureException {
		// save time - short-circuit (assume includeExcludeFilter is always true)
		// for this condition
		if (config.isIncludeMessageBodyFile()
				&& config.isIncludeMessageBodyWithoutAttachments()) {
			return true;
		}

		boolean matches = false;
		String includeFilterValue = config.getAttachmentsIncludeMaskRegEx();
		String excludeFilterValue = config.getAttachmentsExcludeMaskRegEx();

		try {
			// match the message's own attachments, then any nested email attachments
			AttachmentTerm matchTerm = new AttachmentTerm(includeFilterValue,
					excludeFilterValue);
			matches = matchTerm.matches(message);
			if (emailContext.getNestedJavaMailAttachments() != null
					&& emailContext.getNestedJavaMailAttachments().size() > 0) {
				boolean nestedMatches = matchTerm.matches(emailContext
						.getNestedJavaMailAttachments());
				if (nestedMatches)
					matches = true;
			}
		} catch (MessagingException e) {
			throw new CaptureException(
					"Failed to apply attachment search term to message.", e);
		}

		return matches;
	}

	/**
	 * Turns one saved file into a batch document: runs the newAttachment script event, builds a
	 * document titled with the file name, sets note and index values, creates it and imports the
	 * file. Returns true to go on with the next file and false to fail the message; false comes
	 * from a script cancel with a non-zero cancel action or from an image failure when the job
	 * aborts on image errors.
	 */
	private boolean processAttachment(ImportProcessorContext ctx,
			File attachmentFile, javax.mail.Message message,
			ImportManagerListener tokenListener, Map<String, Object> details)
			throws CaptureException {
		ctx.getLogger().fine(
				"Processing attachment " + attachmentFile.getAbsolutePath());

		// start attachment import
		emailContext.setAttachmentFilename(attachmentFile.getAbsolutePath());

		// Allow the caller to skip the rest of the processing via the newAttachment script event.
		boolean handledByScript = false;
		if (ctx.getImportJob().getScriptID() != null
				&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
			// Script is specified - invoke the newAttachment event.
			try {
				ctx.setCancel(false);
				ctx.getLogger().info("Invoking newAttachment event.");
				oracle.odc.scriptmanager.CaptureScriptEngines.invokeFunction(
						ctx.getScriptEngine(), "newAttachment", ctx, emailContext);
			} catch (ScriptException e) {
				throw new CaptureException(e);
			} catch (NoSuchMethodException e) {
				ctx.getLogger().finest(e.getMessage());
			}
			if (ctx.getCancel()) {
				ctx.getLogger().finest("newAttachment canceled by script.");
				handledByScript = true;
			}
		}
		if (handledByScript) {
			return true;
		}

		Noun metrics = Noun.create("/DC/importprocessor/GmailSource/"
				+ ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent attachmentProcessingTime = PhaseEvent.create(metrics,
				"processAttachment", DMS_LITERALS.getString("EMAIL_PROCESS_ATTACH_PHASE"));
		attachmentProcessingTime.deriveMetric(511);
		long attachmentProcessingToken = attachmentProcessingTime.start();

		boolean loop = true;
		boolean result = true;
		// Every path through the body either returns, throws or sets loop to false, so the body
		// runs once.
		while (loop) {
			try {

				ctx.getLogger().finest(
						"[" + attachmentFile.getAbsolutePath() + "] Creating document");
				// create document and document pages for each attachment
				DocumentEntity document = new DocumentEntity();
				document.setDocumentTitle(attachmentFile.getName());
				document.setDocumentPages(new ArrayList<DocumentPageEntity>());

				// note location 1: the note goes on each document
				if (config.getNoteLocation() == EmailSourceConfiguration.NOTE_LOCATION_DOCUMENT) {
					try {
						document.setComment(currentNote.getBytes("UTF8"));
					} catch (UnsupportedEncodingException e) {
						throw new CaptureException("Error encoding note as UTF-8.", e);
					}
				}

				ctx.getLogger().finest(
						"[" + attachmentFile.getAbsolutePath()
								+ "] Setting document metadata");
				// set document metadata (index values)
				setDocumentMetadata(ctx, document, message, details);
				ctx.setDocumentEntity(document);

				// create the document for the batch
				try {
					ctx.getImportManager().createDocument(ctx, tokenListener);

					// If the script canceled document creation, skip this attachment.
					if (ctx.getCancel()) {
						ctx.getLogger().finest("createDocument canceled by script.");
						return true;
					}

					// set the source file
					ctx.setImportSourceFile(attachmentFile.getAbsolutePath());

					// now import the file
					ctx.getLogger()
							.finest(
									"[" + attachmentFile.getAbsolutePath()
											+ "] Importing attachment");
					ctx.getImportManager().importFile(ctx, tokenListener);

					if (ctx.getCancel()) {
						// cancel action 0 skips the file, anything else aborts the batch
						boolean skip = ctx.getImportCancelAction() == 0;
						String msg = "importFile canceled by script. "
								+ (skip ? "Skipping file." : "Aborting batch.");
						ctx.getLogger().finest(msg);
						if (skip)
							deleteEmptyDocument(ctx, tokenListener);
						return skip;
					}

					// A file that produced no pages leaves an empty document, which is removed
					// while the message still counts as successful.
					if (ctx.getDocumentEntity().getDocumentPages().size() == 0) {
						deleteEmptyDocument(ctx, tokenListener);
						loop = false;
					}
					loop = false;
				} catch (BatchLockException e) {
					throw new CaptureException(e.getMessage(), e);
				} catch (ImageFormatException e) {
					// With abort configured the message fails and its batch is deleted; otherwise
					// the invalid file's document is deleted and the next file is tried.
					if (ctx.getImportJob().getImageFailureAction()
							.equals(ImportJob.IMAGE_FAILURE_ACTION_ABORT)) {
						ctx.getLogger()
								.log(Level.WARNING,
										"Image validation failed. The job is configured to delete the batch.",
										e);
						return false;
					}
					ctx.getLogger()
							.warning("Skipping invalid file " + ctx.getImportSourceFile());

					// Catch image exceptions that bubble up here and clean up room for the next
					// one.
					// Delete the document/batchitem.
					try {
						ctx.getImportManager().deleteDocument(ctx, tokenListener);
						return true;
					} catch (BatchLockException f) {
						throw new CaptureException(
								"Error deleting invalid file's document entity.", f);
					}
				} catch (Exception e) {
					throw new CaptureException(e.getMessage(), e);
				}
			} finally {
				attachmentProcessingTime.stop(attachmentProcessingToken);
			}
			// Counted after each pass that neither returns early nor throws.
			Event attachmentsImportedMetric = Event.create(metrics,
					"totalAttachmentsImported",
					DMS_LITERALS.getString("EMAIL_TOTAL_ATTACH_IMPORTED"));
			attachmentsImportedMetric.deriveMetric(511);
			attachmentsImportedMetric.occurred();
		}

		return result;
	}

	/**
	 * Removes the context's current document, wrapping a lost batch lock in a CaptureException.
	 */
	private void deleteEmptyDocument(ImportProcessorContext ctx,
			ImportManagerListener tokenListener) throws CaptureException {
		try {
			ctx.getImportManager().deleteDocument(ctx, tokenListener);
		} catch (BatchLockException f) {
			throw new CaptureException("Error deleting empty document.", f);
		}
	}

	/**
	 * Starts from the workspace's default index values, then overwrites each mapped field with the
	 * value substituteMetadata computes for this message; the resulting list replaces the
	 * document's indexes.
	 */
	private void setDocumentMetadata(ImportProcessorContext ctx, DocumentEntity document,
			javax.mail.Message message, Map<String, Object> details) throws CaptureException {
		// create a collection of index values from the field mappings
		List<IndexValue> indexValues = new ArrayList<IndexValue>();

		populateIndexDefDefault(ctx, indexValues);

		Map<String, FieldMappingInfo> fieldMap = ctx.getImportJob().getFieldMappings();

		if (fieldMap != null) {
			for (Map.Entry<String, FieldMappingInfo> entry : fieldMap.entrySet()) {
				String indexID = entry.getKey();
				String value = "";
				try {
					value = substituteMetadata(ctx, entry.getValue(), message, details);
				} catch (
				MessagingException e) {
					throw new CaptureException("Error obtaining metadata mapping for {1}",
							e);
				}
				updateIndexValue(indexValues, indexID, value, null,
						findIndexDefinition(ctx.getWorkspaceEntity(), indexID));
			}
		}

		// set the index values
		document.setIndexes(indexValues);
	}
	
	/**
	 * A null array, as for an absent header, gives an empty string.
	 */
	private String getAddressesPersonalName(Address... addresses) {
		
		if ( addresses != null) {	
		  List<Address> listAddresses = new ArrayList<Address>(Arrays.asList(addresses));
		  return getAddressesPersonalName(listAddresses);
		}
		
		return "";
	}
	
	/**
	 * Personal names joined by "; ". The separator is added before every InternetAddress once
	 * names is non-empty, even one without a name, so a named address followed by an unnamed one
	 * gives "Sales; ".
	 */
	private String getAddressesPersonalName(List<Address> addresses) {
		String names = "";
		if (addresses == null) {
			return names;
		}

		for (Address address : addresses) {
			if (address != null && address instanceof javax.mail.internet.InternetAddress) {
				if (!names.isEmpty()) {
					names += "; ";
				}
				String personalName = ((javax.mail.internet.InternetAddress) address)
						.getPersonal();
				if (personalName != null && !personalName.isEmpty()) {
					names += personalName;
				}
			}
		}
		return names;
	}
	
	/**
	 * Bare addresses joined by "; "; null entries and non-Internet addresses are skipped.
	 */
	private String getAddressesAddress(Address... addresses) {
		String names = "";
		if (addresses == null) {
			return names;
		}

		for (Address address : addresses) {
			if (address != null
					&& address instanceof javax.mail.internet.InternetAddress) {
				if (!names.isEmpty()) {
					names += "; ";
				}
				String addressString = ((javax.mail.internet.InternetAddress) address)
						.getAddress();
				if (addressString != null && !addressString.isEmpty()) {
					names += addressString;
				}
			}
		}
		return names;
	}
	
	private String getAddressesNameAndAddress(Address... addresses) {
		
		if ( addresses != null) {	
			  List<Address> listAddresses = new ArrayList<Address>(Arrays.asList(addresses));
			  return getAddressesNameAndAddress(listAddresses);
			}
			
		return "";
	}
	
	/**
	 * Each entry is the personal name followed by the address in angle brackets, so a name and
	 * address give "Name< address>"; entries are joined by "; ".
	 */
	private String getAddressesNameAndAddress(List<Address> addresses) {
		String names = "";
		if (addresses == null) {
			return names;
		}

		for (Address address : addresses) {
			if (address != null
					&& address instanceof javax.mail.internet.InternetAddress) {
				if (!names.isEmpty()) {
					names += "; ";
				}
				String personalName = ((javax.mail.internet.InternetAddress) address)
						.getPersonal();
				if (personalName != null && !personalName.isEmpty()) {
					names += personalName;
				}
				String addressString = ((javax.mail.internet.InternetAddress) address)
						.getAddress();
				if (addressString != null && !addressString.isEmpty()) {
					names += "< " + addressString + ">";
				}
			}
		}
		return names;
	}
	

	
	/**
	 * Maps a field mapping to a value: a known MappableAttribute reads the parsed message or the
	 * details map, anything else goes to the inherited substituteMetadata, and the result passes
	 * through validateMetadata. Sender, reply-to and recipient values come from the MimeMessage,
	 * while folder, importance and Message-ID come from the Gmail details.
	 */
	private String substituteMetadata(ImportProcessorContext ctx, FieldMappingInfo mappingInfo,
			javax.mail.Message message, Map<String, Object> details) throws MessagingException {
		String newValue = "";

		MappableAttribute mappableAttrib = MappableAttribute.findByAttribute(mappingInfo.getValue());
		if (mappableAttrib != null) {
			switch (mappableAttrib) {
			case FROM_NAME:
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
				newValue = getAddressesPersonalName(message
						.getRecipients(javax.mail.Message.RecipientType.TO));
				break;
			case RECIPIENT_ADDRESSES:
				newValue = getAddressesAddress(message
						.getRecipients(javax.mail.Message.RecipientType.TO));
				break;
			case FOLDER:
				// FOLDER lists only the configured folders the message is labeled with, not all
				// its labels.
				List<String>  labelIds = (ArrayList<String>) details.get("labels");
				if (labelIds != null) {
					String folderName = getMessageFolder(labelIds);
					if (folderName != null) {
						newValue = folderName;
					}
				}
				break;
			case RECEIVED_DATE:
				Date receivedDate = new oracle.odc.importprocessor.email.util.MessageUtil(
						message, ctx.getLogger(), ctx.getImportJob().getJobName()).getReceivedDate();
				if (receivedDate != null) {
					newValue = DateUtil.toUTCString(receivedDate);
				}
				break;
			case SENT_DATE:
				Date date = message.getSentDate();
				if (date != null) {
					newValue = DateUtil.toUTCString(date);
				}
				break;
			case SUBJECT:
				newValue = message.getSubject();
				break;
			case IMPORTANCE:
				// Importance is the numeric X-Priority, with 3 for a missing or unparsable value,
				// the same rule setBatchPriority uses.
				int mailPriority = 3;
				Object emailPriority = details.get(HEADER_PRIORITY);
				try {
					mailPriority = (emailPriority != null) ? Integer.valueOf(String.valueOf(emailPriority).trim()) : 3;
				} catch (NumberFormatException e) {
					mailPriority = 3;
				}
				
				newValue = String.valueOf(mailPriority);
				break;
			case MESSAGEID:
				newValue = String.valueOf(details.get("Message-ID"));
				break;
			default:
				newValue = mappingInfo.getValue();
				break;
			}
		} else {
			newValue = substituteMetadata(ctx, mappingInfo);
		}

		return validateMetadata(newValue);
	}

	/**
	 * Null outside processAccount, since dispose clears it after each account.
	 */
	public LabelsApi getLabelsApi() {
		return labelsApi;
	}

	public MessagesApi getMessagesApi() {
		return messagesApi;
	}

	/**
	 * Drops both clients so the next account's processAccount builds new ones bound to its own
	 * token.
	 */
	public void dispose(){
		if (labelsApi != null) {
			labelsApi = null;
		}
		if (messagesApi != null) {
			messagesApi = null;
		}
	}
	
	/**
	 * Listener for one message: after batch, document and file events it writes the current batch
	 * lock ID into the message's HA token state. Deleting a batch clears the context's batch lock
	 * first, so the saved state holds no lock ID; releasing marks the state released, which later
	 * passes use to go straight to post-processing.
	 */
	private class TokenListener implements ImportManagerListener {
		private HATokenState tokenState;
		private ImportProcessorContext ctx;

		TokenListener(HATokenState tokenState, ImportProcessorContext ctx) {
			this.tokenState = tokenState;
			this.ctx = ctx;
		}

		@Override
		public void createBatch(ImportHATokenEntity token, BatchEntity batch) {
			updateTokenState(token, tokenState, ctx);
		}

		@Override
		public void createDocument(ImportHATokenEntity token, DocumentEntity document) {
			updateTokenState(token, tokenState, ctx);
		}

		@Override
		public void deleteBatch(ImportHATokenEntity token, BatchEntity batch) {
			ctx.setBatchLock(null);
			updateTokenState(token, tokenState, ctx);
		}

		@Override
		public void importFile(ImportHATokenEntity token,
				DocumentPageEntity documentPage, ImportFileWrapper fileInfo) {
			updateTokenState(token, tokenState, ctx);
		}

		@Override
		public void releaseBatch(ImportHATokenEntity token, BatchEntity batch) {
			tokenState.setBatchReleased(true);
			updateTokenState(token, tokenState, ctx);
		}

		@Override
		public void deleteDocument(ImportHATokenEntity token,
				DocumentEntity document) {
			// nothing to record when a document is deleted
		}

	}
	
	
	

}
