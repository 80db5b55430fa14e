/*
 * Pulls mail from Exchange Web Services mailboxes and turns each qualifying message into an import
 * batch. processExchange walks the job's credentials. processAccount authenticates each one, using
 * basic credentials or OAuth tokens kept in the configuration's per-user token map, then creates
 * any Move-To folders and walks the configured folders. processFolder lists items, applies the
 * search and attachment filters and hands each message to processMessage. That method creates an
 * HA token and a batch, writes the body and attachments to a temporary directory and imports each
 * file as a document. postProcessMessage then marks the message read and deletes, moves or
 * forwards it. The instance fields exchangeService, the Move-To folders, currentNote and
 * emailContext are shared by these calls, so one instance handles one account at a time.
 */
package oracle.odc.importprocessor.email;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.script.ScriptException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;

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
import oracle.odc.importprocessor.email.google.api.model.OAuthErrorMessage;
import oracle.odc.importprocessor.email.util.ExchangeMessageUtil;
import oracle.odc.mbeans.ODCSystemMBeanImpl;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.util.DateUtil;
import oracle.odc.util.FileEx;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * The class ExchangeEmailSource manages access to the Exchange mail
 * connection, including retries, and makes calls back to the workspace
 * manager to obtain credentials.
 * </p>
 */
public class ExchangeEmailSource extends EmailSource {
	/**
	 * Used by the static token methods and the nested-email code, which have no context logger to
	 * write to.
	 */
	private static final Logger LOGGER = Logger.getLogger(ExchangeEmailSource.class.getName());
	/**
	 * Read throughout: folder list, filters, masks, post-processing options, service type and the
	 * per-user OAuth token map, which this class writes into before persisting the job.
	 */
	private EmailSourceConfiguration config;
	/**
	 * Passed to every script event. It is updated with the current account, folder, message,
	 * nested attachments and attachment file name before the events that need them fire.
	 */
	private EmailSourceContext emailContext;
	/**
	 * Static, so it is shared by every instance; processExchange reassigns it from the context
	 * each run.
	 */
	private static Logger logger;
	/**
	 * Set by createMovetoFolders only when the matching post-processing option is 1, which is the
	 * only option that reads it in postProcessMessage.
	 */
	private transient Folder successMoveToFolder;
	private transient Folder failureMoveToFolder;
	/**
	 * Built per message by createNote in processMessage and read by processAttachment when notes
	 * go on documents, so attachments must be processed after createNote for the same message.
	 */
	protected transient String currentNote;
	/**
	 * Replaced for every account in processExchange and closed in processAccount's finally.
	 * substituteMetadata also reads it to resolve the FOLDER attribute.
	 */
	private transient ExchangeService exchangeService;
	private static final Pattern tabCharacterPattern = Pattern.compile("[\\t]");
	private static final Pattern unprintableCharacterPattern = Pattern.compile("[\\p{Cntrl}]");
	/**
	 * In milliseconds: a saveAttachment that takes 30000 ms or longer refreshes the HA token
	 * before returning.
	 */
	protected static int MAX_ATTACHMENT_PROCESSING_TIME = 30000;
	/**
	 * Nested-email recursion returns an empty list once the level reaches this value.
	 */
	protected static int MAX_NESTED_LEVEL = 10;

	protected static final ResourceBundle DMS_LITERALS = ResourceBundle
			.getBundle("oracle.odc.resources.dms.DMSLiterals");

	/**
	 * Metric noun prefix; each method appends the job name, so all phases of one job share a noun.
	 */
	protected static final String DMS_EMAIL = "/DC/importprocessor/ExchangeEmailSource";
	protected static final String DC_EMAIL_METRICS = "DC_ExchangeEmailSource";

	/**
	 * Returned by getVersion.
	 */
	private static final String SOURCE_VERSION = "1.0.0";

	/**
	 * grant_type form values for the token endpoint: password for the first login, refresh_token
	 * for renewals.
	 */
	protected static final String AUTH_PASS_GRANT_TYPE = "password";
	protected static final String AUTH_REFRESH_GRANT_TYPE = "refresh_token";

	/**
	 * Evaluated once at class load; both properties must be present. The port is parsed as an
	 * integer at each use, so a non-numeric port fails there.
	 */
	private static boolean useProxy = System.getProperty("exchange.proxyHost") != null
			&& System.getProperty("exchange.proxyPort") != null;

	/**
	 * Sets the mail.mime.* System properties to true.
	 */
	static {
		// These are JVM-wide System properties, so they affect every JavaMail user in the process.
		// They make MIME parameters and file names encoded per RFC 2231 get decoded and encoded,
		// which matters for MimeUtility.decodeText in extractAttachments.
		System.setProperty("mail.mime.decodeparameters", "true");
		System.setProperty("mail.mime.decodefilename", "true");
		System.setProperty("mail.mime.encodeparameters", "true");
		System.setProperty("mail.mime.encodefilename", "true");
	}

	/**
	 * Leaves config and emailContext null. The processing methods dereference both, so this form
	 * only suits members that use neither, such as exportEWSEmailMessage and the name and version
	 * getters.
	 */
	public ExchangeEmailSource() {
	}

	public ExchangeEmailSource(EmailSourceConfiguration config, EmailSourceContext emailContext) {
		this.config = config;
		this.emailContext = emailContext;
	}

	/**
	 * This method processes all account credentials specified by the
	 * ImportProcessor. For each account a connection is established and all
	 * mail folders are processed.
	 *
	 * @throws CaptureException
	 */

	public void processExchange(ImportProcessorContext ctx) throws CaptureException {

		// One noun per job name; every phase event and counter in this class is created under the
		// same path.
		Noun metrics = Noun.create(DMS_EMAIL + "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent exchangeProcessingTime = PhaseEvent.create(metrics, "processExchange",
				DMS_LITERALS.getString("TIME_TAKEN_PROCESS_EXCHANGE"));
		exchangeProcessingTime.deriveMetric(511);
		long exchangeProcessingTimeToken = exchangeProcessingTime.start();

		try {
			// Loads only the accounts named in the configuration. A null result aborts the job,
			// while an empty list simply processes nothing.
			List<Credential> allCredentials = ctx.getWorkspaceManager().loadCredentialMapForProcessing(
					ctx.getWorkspaceEntity().getWorkspaceID(), ctx.getImportJob().getJobID(), config.getEmailAccounts());

			if (allCredentials == null) {
				throw new CaptureException("There are no email accounts specified.");
			} else {
				// The static logger is reassigned here, so the last job run decides which logger
				// it holds.
				logger = ctx.getLogger();
				ctx.getLogger().fine("EWS: Fetched credential map for the job");
				for (Credential credential : allCredentials) {
					// A new service per credential is required because processAccount closes the
					// service in its finally block.
					exchangeService = new ExchangeService();
					try {
						processAccount(ctx, credential);
					} catch (CaptureException ce) {
						// A failing account is only logged and the loop moves on to the next
						// credential; only the null-list case aborts the whole run.
						PasswordCredential pc = (PasswordCredential) credential;
						ctx.getLogger().fine("Error Processing Exchange Account : " + pc.getName());
						ctx.getLogger().log(Level.SEVERE, "Error Log", ce);
					}

				}

			} // else

		} finally {
			// Runs on every exit, including the throw for missing accounts, so the phase timer is
			// always closed.
			exchangeProcessingTime.stop(exchangeProcessingTimeToken);
		}

	}

	/**
	 * Connects one account with retries, then creates the Move-To folders and processes each
	 * configured folder in list order. Any failure while finding or processing a folder throws,
	 * skipping that account's remaining folders. The service is closed in finally whatever
	 * happens.
	 */
	private void processAccount(ImportProcessorContext ctx, Credential credential) throws CaptureException {
		Noun metrics = Noun.create(DMS_EMAIL + "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent accountProcessingTime = PhaseEvent.create(metrics, "processAccount",
				DMS_LITERALS.getString("EMAIL_PROCESS_ACCOUNT_PHASE"));
		accountProcessingTime.deriveMetric(511);
		long accountProcessingToken = accountProcessingTime.start();

		try {
			PasswordCredential pc = (PasswordCredential) credential;
			// The account name is put in emailContext before any script event can fire for this
			// account.
			emailContext.setAccount(pc.getName());
			ctx.getLogger().fine("Processing Account exchange: " + pc.getName());

			// first connect
			PhaseEvent accountConnectTime = PhaseEvent.create(metrics, "connectAccount",
					DMS_LITERALS.getString("EMAIL_CONNECT_ACCOUNT_PHASE"));
			accountConnectTime.deriveMetric(511);
			long accountConnectToken = accountConnectTime.start();
			// The property must hold an integer, or parseInt throws before any connection is
			// tried. The total tries are maxAttempts + 1: with 2, attempts 0, 1 and 2 fail, and
			// the third failure sees 2 >= 2 and throws.
			String strMax = System.getProperties().getProperty("oracle.odc.importprocessor.email.connection_retries");
			int maxAttempts = Integer.parseInt(strMax);
			int attempts = 0;
			// The proxy is applied once to the account's service, before the retry loop.
			if (useProxy){
				exchangeService.setWebProxy(new WebProxy(System.getProperty("exchange.proxyHost"),
						Integer.parseInt(System.getProperty("exchange.proxyPort"))));
			}
			// Token acquisition sits inside the retried try block, so a failed token request
			// counts as an attempt and is retried like a failed bind. There is no pause between
			// attempts.
			while (true) {
				try {
					ExchangeCredentials creds = null;
					OAuthToken token = null;
					// Service type 0 uses basic web credentials. Type 1 uses the password (ROPC)
					// grant. Any other value uses the code-flow token that is already stored.
					boolean isExchangeOnline = config.getExchangeServiceType() != 0;
					if (isExchangeOnline) {
						/*
						 * get credentials from credmap
						 */
						String username = pc.getName();
						String password = String.valueOf(pc.getPassword());
						String origPasswd = String.valueOf(pc.getPassword());

						// The app client id and secret come from a separate stored credential,
						// keyed by config.getAppClientId, not from the mailbox credential.
						Credential clientCredential = ctx.getWorkspaceManager().loadCredentialForProcessing(
								ctx.getWorkspaceEntity().getWorkspaceID(), ctx.getImportJob().getJobID(),
								config.getAppClientId());
						PasswordCredential cpc = (PasswordCredential) clientCredential;
						String clientId = cpc.getName();
						String clientSecret = String.valueOf(cpc.getPassword());
						String tenantID = config.getAppTenantId();
						// get token information, if it is already generated
						token = (OAuthToken) config.getUserToken().get(username);
						if (config.getExchangeServiceType() == 1) {
							if (token == null) {
								try {
									ctx.getLogger().info(" Getting Token information using ROPC flow");

									// get token information by passing password
									token = getAccessTokenByPassword(clientId, clientSecret, config.getAppScope(),
											username, password, AUTH_PASS_GRANT_TYPE, config.getAppTenantId());
									// after successfully getting user information and token, put it in hash map
									config.getUserToken().put(username, token);

									// update the import job with the new token
									ImportManager importManager = ctx.getImportManager();
									importManager.updateImportJob(ctx.getImportJob());

								} catch (Exception e) {
									throw new CaptureException("Error while getting to access token", e);
								}
							} else {
								ctx.getLogger().info(" Getting Refresh Token information for ROPC flow");
								// This returns null while the stored token still has more than ten
								// minutes left, and the stored token is then used unchanged.
								OAuthToken freshToken = getFreshTokenIfRequires(ctx, token.getRefreshToken(),
										token.getExpiryTime());
								if (freshToken != null) {
									token = freshToken;
									try {
										if (token.getAccessToken() == null) {
											throw new Exception("Invalid Exchange Credentials");
										}
										// after successfully getting user information and token, put it in hash map
										config.getUserToken().put(username, token);

										// update the import job with the new token
										ImportManager importManager = ctx.getImportManager();
										importManager.updateImportJob(ctx.getImportJob());
									} catch (Exception e) {
										throw new CaptureException(e.getMessage(), e);
									}
								}
							}
						} else {
							// In this flow the token is only refreshed, never first obtained; the
							// map must already hold one for this user.
							ctx.getLogger().info(" Exchange OAuth Code Flow Starts");
							if (token != null) {
								ctx.getLogger().info(" Token is not null, checking whether token is expired");
								OAuthToken freshToken = null;
								try {
									// Same ten-minute buffer as getFreshTokenIfRequires: with
									// expiry time T in milliseconds, a refresh happens once now is
									// greater than T − 600000.
									if (System.currentTimeMillis() > (token.getExpiryTime() - (10 * 60 * 1000))) {
										ctx.getLogger().info("Token Expired, getting fresh token");
										freshToken = ExchangeOAuthAdapter.getAccessTokenByRefreshToken(
												token.getRefreshToken(), clientId, clientSecret, tenantID);
									}

									if (freshToken != null) {
										ctx.getLogger().fine("EWS: received fresh token");
										token = freshToken;
										if (token.getAccessToken() == null) {
											throw new Exception("Invalid Exchange Credentials");
										}

										config.getUserToken().put(username, token);

										// update the import job to store token info automatically
										ImportManager importManager = ctx.getImportManager();
										importManager.updateImportJob(ctx.getImportJob());
									}
								} catch (Exception e) {
									// OAuthException errors keep the server's error description as
									// the CaptureException message; any other failure gets a
									// generic message.
									if (e instanceof OAuthException) {
										OAuthException ge = (OAuthException) e;
										OAuthErrorMessage err = ge.getErrorMessage();
										LOGGER.log(Level.WARNING, MessageFormat.format(
												"[{0}].Received an unsuccessful response from google oauth server [error: {1}] [description : {2}]",
												emailContext.getAccount(), err.error(), err.errorDescription()),
												ge);
										throw new CaptureException(err.errorDescription(), ge);
									}
									throw new CaptureException("Error while updating access token", e);
								}
							}
						}

						// OAuthCredentials carries the refresh token and expiry as well, so
						// processFolder can read them back from the service and refresh between
						// messages.
						creds = new OAuthCredentials(token.getAccessToken(), token.getRefreshToken(),
								token.getExpiryTime(), username);
						exchangeService.setCredentials(creds);
					} else {
						creds = new WebCredentials(pc.getName(), String.valueOf(pc.getPassword()));
						exchangeService.setCredentials(creds);
					}

					ctx.getLogger().fine(pc.getName() + " connection attempt  " + (attempts + 1));
					// The URL is set on every attempt, after the credentials for that attempt.
					exchangeService.setUrl(new URI(config.getExchangeServiceURL()));
					// Binding the Inbox only proves that the URL and credentials work; the folder
					// returned is discarded.
					Folder.bind(exchangeService, WellKnownFolderName.Inbox);
				} catch (Exception e) {
					ctx.getLogger().fine(pc.getName() + " attempt " + (attempts + 1) + " failed.");
					// attempts counts failures so far, so the throw happens on the failure that
					// follows maxAttempts earlier failures.
					if (attempts >= maxAttempts) {
						ctx.getLogger().log(Level.SEVERE, "Max retry attempt reached, error =  ", e);
						throw new CaptureException("Error connecting to account", e);
					}
					attempts++;
					continue;
				}
				ctx.getLogger().fine(pc.getName() + " connection successful");
				break;
			}
			// Reached only after a successful bind; when the retries run out, the throw skips this
			// stop call.
			accountConnectTime.stop(accountConnectToken);

			ctx.getLogger().fine("Creating move to folders");
			// create move to folders if need to, will throw CaptureException if
			// there is a
			// problem with folder name being invalid
			PhaseEvent createMoveFolderProcessingTime = PhaseEvent.create(metrics, "createMoveFolderProcessingTime",
					DMS_LITERALS.getString("EMAIL_PROCESS_ACCOUNT_PHASE"));
			createMoveFolderProcessingTime.deriveMetric(511);
			long createMoveFolderProcessingTimeToken = createMoveFolderProcessingTime.start();
			try {
				// Runs before any folder is read, so a blank or uncreatable Move-To folder fails
				// the account before any message is touched.
				createMovetoFolders(exchangeService);
			} finally {
				createMoveFolderProcessingTime.stop(createMoveFolderProcessingTimeToken);
			}

			for (String folderName : config.getFolderList()) {
				ctx.getLogger().info("Processing Folder:" + folderName);
				boolean folderExists = true;
				Folder folder = null;

				try {
					// check if the folderName we provide exists
					folder = findSubFolder(exchangeService, folderName);
					if (folder == null) {
						folderExists = false;
					}
					if (folderExists) {
						processFolder(ctx, exchangeService, folder);
					} else {
						ctx.getLogger()
								.severe("Folder [" + folderName + "] does not exist for account [" + pc.getName() + "]");
					}
				} catch (Exception e) {
					ctx.getLogger().fine("Failed to get folder [" + folderName + "]");
					// Any exception here, including one from processFolder, aborts this account's
					// remaining folders and propagates to processExchange.
					throw new CaptureException("Failed to get folder " + folderName, e);
				}

			}

		} finally {
			accountProcessingTime.stop(accountProcessingToken);
			// Closing here ends the account's connection; processExchange builds a new service for
			// the next credential.
			if (exchangeService != null) {
				exchangeService.close();
			}
		}

	}

	/**
	 * Processes all email messages in the specified folder.
	 *
	 * @param ctx
	 *            The ImportProcessorContext
	 */
	private void processFolder(ImportProcessorContext ctx, ExchangeService exchangeService, Folder folder)
			throws CaptureException {
		Noun metrics = Noun.create(DMS_EMAIL + "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent folderProcessingTime = PhaseEvent.create(metrics, "processFolder",
				DMS_LITERALS.getString("EMAIL_PROCESS_FOLDER_PHASE"));
		folderProcessingTime.deriveMetric(511);
		long folderProcessingToken = folderProcessingTime.start();

		try {
			ctx.getLogger().fine("Processing folder: " + folder.getDisplayName());
			// Scripts see the current folder through emailContext.
			emailContext.setExchangeFolder(folder);
			// Collects the HA token of each message that finished post-processing. All of them are
			// deleted together in the finally below, after the whole folder is done.
			List<ImportHATokenEntity> processedTokens = new ArrayList<ImportHATokenEntity>();

			Exception lastException = null;
			try {
				FindItemsResults<Item> results = null;
				// With a limit, the view holds the newest N items by received time, newest first.
				// Without one, a single view of Integer.MAX_VALUE items returns everything in the
				// server's default order.
				boolean limitEmailsRead = config.isLimitEmailsRead();
				if (limitEmailsRead) {
					Integer fetchSize = config.getMaxEmailsRead();
					ItemView view = new ItemView(fetchSize);
					view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Descending);
					results = exchangeService.findItems(folder.getId(), view);
				} else {
					results = exchangeService.findItems(folder.getId(), new ItemView(Integer.MAX_VALUE));
				}

				/*
				 * lastException contains the last caught exception, if any.
				 * This needs to be tracked because multiple messages are
				 * placed in exception handling blocks, so a single catch block
				 * is needed to invoke the finally to delete tokens.
				 */
				EmailMessage message = null;

				// Only service type 1 refreshes the token between messages. The current
				// credentials' expiry decides, with the same ten-minute buffer, and a new token is
				// stored in the map and persisted with the job.
				boolean isExchangeOnline = config.getExchangeServiceType() == 1;
				for (Item i : results.getItems()) {
					ctx.getLogger().fine("Processing email with subject : " + i.getSubject());
					boolean passedFilter = false;
					boolean postProcessOnly = false;
					boolean isIncludeExcludeFilter = false;

					// First-class properties with a plain-text body, so the body filter and the
					// note work on text rather than HTML.
					PropertySet ps = new PropertySet(BasePropertySet.FirstClassProperties);
					ps.setRequestedBodyType(BodyType.Text);

					if (isExchangeOnline) {
						OAuthCredentials curCreds = (OAuthCredentials) exchangeService.getCredentials();
						if (curCreds != null) {
							ctx.getLogger().fine("EWS: Fetched exchange credentials");
						}
						OAuthToken token = getFreshTokenIfRequires(ctx, curCreds.getRefreshToken(),
								curCreds.getExpiryTime());
						if (token != null) {
							exchangeService.setCredentials(new OAuthCredentials(token.getAccessToken(),
									token.getRefreshToken(), token.getExpiryTime(), curCreds.getUser()));
							ctx.getLogger().fine("EWS: Credentials set for exchange service");
							config.getUserToken().put(curCreds.getUser(), token);
							ImportManager importManager = ctx.getImportManager();
							importManager.updateImportJob(ctx.getImportJob());
						}

					}

					try {
						// Each listed item is bound again by id to get a full EmailMessage with
						// the requested properties.
						message = null;
						emailContext.setNestedExchangeAttachments(new ArrayList<Attachment>());
						message = EmailMessage.bind(exchangeService, Item.bind(exchangeService, i.getId(), ps).getId());

						// Only item attachments of type message/rfc822 are searched, starting at
						// level 1. The files found are stored in emailContext, and both the
						// attachment filter and extractAttachments append them to the message's
						// own attachments.
						if (config.isProcessAttachedEmail()) {
							// find all the nested email attachment and process them recursively
							LOGGER.fine("Exchange Email : Start processing nested email for attachment");
							if (message.getHasAttachments()) {
								List<Attachment> nestedAttachedFiles = new ArrayList<Attachment>();
								for (Attachment attachment : message.getAttachments().getItems()) {
									if (attachment instanceof ItemAttachment) {
										if ("message/rfc822".equalsIgnoreCase(attachment.getContentType())) {
											if (attachment instanceof ItemAttachment) {
												nestedAttachedFiles.addAll(processNestedEmailMessage((ItemAttachment) attachment, 1));
											}
										}
									}
								}
								if (nestedAttachedFiles.size() > 0) {
									LOGGER.fine("Adding nested file attachment for processing, count="
											+ nestedAttachedFiles.size());
									emailContext.setNestedExchangeAttachments(nestedAttachedFiles);
								}
								LOGGER.fine(
										"Exchange Email : End of processing nested email. number of attachments="
												+ nestedAttachedFiles.size());
							}
						}

						// passesFilter applies the from, subject and body rules;
						// includeExcludeFilter applies the attachment masks.
						passedFilter = passesFilter(message);
						ctx.getLogger().fine("EWS: passesFilter :" + String.valueOf(passedFilter));

						isIncludeExcludeFilter = includeExcludeFilter(message);
						ctx.getLogger().fine("EWS: passes attachment filter :" + String.valueOf(isIncludeExcludeFilter));

						// With post-process include/exclude on, a message whose attachments fail
						// the masks is not imported but is still post-processed. processMessage
						// then treats it as a failure, so the failure option decides whether it is
						// deleted, moved or forwarded.
						if (config.isPostProcessIncludeExclude()) {
							if (isIncludeExcludeFilter) {
								passedFilter = passedFilter && isIncludeExcludeFilter;
							} else {
								postProcessOnly = true;
							}
						} else {
							// By default a message needs to pass both the search filter and the
							// attachment masks.
							passedFilter = passedFilter && isIncludeExcludeFilter;
						}

					} catch (CaptureException ce) {
						/*
						 * Primarily a concern during HA scenarios. If token is
						 * lost, then exception is thrown. Just log message in
						 * this scenario.
						 */
						if (null != ce.getCause() && !(ce.getCause() instanceof ServiceLocalException)) {
							// Only causes other than ServiceLocalException reach here, and such
							// messages go to post-processing only. A null or ServiceLocalException
							// cause leaves the flags as they were before the throw.
							ctx.getLogger().log(Level.WARNING, ce.getMessage(), ce);
							ctx.getLogger().warning(ce.getMessage());
							postProcessOnly = true;
						}

					} catch (ServiceRequestException sre) {
						// A server-side request error on this message sends it to post-processing
						// only, without importing.
						ctx.getLogger().log(Level.WARNING, sre.getMessage(), sre);
						ctx.getLogger().warning(sre.getMessage());
						postProcessOnly = true;
					}

					try {
						// A message with neither flag is left untouched, unread and in its folder,
						// so the next run will list it again.
						if (message != null && (passedFilter || postProcessOnly)) {
							processMessage(ctx, message, postProcessOnly, processedTokens);
						}
					} catch (CaptureException ce) {
						// Failures in processMessage are logged per message, and the loop
						// continues with the next item.
						ctx.getLogger().log(Level.WARNING, ce.getMessage(), ce);
						ctx.getLogger().warning(ce.getMessage());
					}

				}

			} catch (Exception e) {
				// Only failures outside the per-message try blocks end up here, such as findItems,
				// a token refresh or updateImportJob. They stop the loop, and the error is
				// rethrown after the tokens are cleared.
				lastException = e;
			} finally {
				ImportManager importManager = ctx.getImportManager();
				// Each token is set on the context before deleteHAToken, so the context is left
				// holding the last one. A failed delete is logged and does not stop the others.
				for (ImportHATokenEntity token : processedTokens) {
					ctx.setImportHATokenEntity(token);
					try {
						importManager.deleteHAToken(ctx);
					} catch (CaptureException e) {
						ctx.getLogger().severe("Failed to delete HA token " + token.getTokenID());
					}
				}
				// Rethrown only after every collected token has had its delete attempt.
				if (null != lastException) {
					throw new CaptureException(lastException);
				}
			}
		} catch (ServiceLocalException se) {
			ctx.getLogger().log(Level.WARNING, se.getMessage(), se);
			throw new CaptureException(se);
		} finally {
			folderProcessingTime.stop(folderProcessingToken);
		}

		// Counted only when the folder finished without throwing.
		Event foldersImportedMetric = Event.create(metrics, "totalFoldersImported",
				DMS_LITERALS.getString("EMAIL_TOTAL_FOLDERS_IMPORTED"));
		foldersImportedMetric.deriveMetric(511);
		foldersImportedMetric.occurred();

	}

	/**
	 * Gets access token by using Resource Owner Password Credentials
	 *
	 * @param clientId
	 *            The azure App client ID
	 * @param clientSecret
	 *            The Azure App client secret
	 * @param scope
	 *            The scope defined in config file
	 * @param username
	 *            The Username of the Import credential
	 * @param password
	 *            The Password of the user from Import credential
	 * @param grantType
	 *            The grantType defined by the Microsoft Authentication API
	 * @param tenant
	 *            The Azure tenant
	 * @throws IOException
	 *             if there are issues in generating request, or sending request
	 *             to the server or Parsing exception while parsing the JSON
	 *             response.
	 *
	 **/
	public static OAuthToken getAccessTokenByPassword(String clientId, String clientSecret, String scope,
			String username, String password, String grantType, String tenant)
			throws CaptureException, IOException {
		// The tenant id forms the path of the OAuth2 v2.0 token endpoint of the Microsoft identity
		// platform (the system property capture.microsoft.login.url names another server).
		HttpPost post = new HttpPost(System.getProperty("capture.microsoft.login.url", "https://login.microsoftonline.com") + "/" + tenant + "/oauth2/v2.0/token");
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("client_id", clientId));
		// offline_access is appended so that the response includes a refresh token; the refresh
		// call sends the configured scope without it.
		urlParameters.add(new BasicNameValuePair("scope", scope+" offline_access"));
		urlParameters.add(new BasicNameValuePair("grant_type", grantType));
		urlParameters.add(new BasicNameValuePair("client_secret", clientSecret));
		urlParameters.add(new BasicNameValuePair("username", username));
		urlParameters.add(new BasicNameValuePair("password", password));

		// The proxy is reached over plain http. Host and port come from the same properties that
		// decide useProxy.
		if (useProxy) {
			LOGGER.log(Level.INFO, "Using proxy to access exchange, Host: " + System.getProperty("exchange.proxyHost")
					+ " Port: " + System.getProperty("exchange.proxyPort"));
			HttpHost proxy = new HttpHost(System.getProperty("exchange.proxyHost"),
					Integer.parseInt(System.getProperty("exchange.proxyPort")), "http");
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			post.setConfig(config);
			LOGGER.log(Level.INFO, "Proxy Setting Done");
		}

		post.setEntity(new UrlEncodedFormEntity(urlParameters));

		String accessToken = null;
		String refreshToken = null;
		long expiryTime = 0;

		// Try-with-resources closes both the response and the client, even when the status check
		// throws.
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post)) {
			ObjectMapper mapper = new ObjectMapper();
			String responseString = EntityUtils.toString(response.getEntity());
			int responseCode = response.getStatusLine().getStatusCode();
			// If the body is not JSON, the empty map is kept, so the error logging below still
			// runs and prints nulls instead of failing.
			Map<?, ?> token = Collections.emptyMap();
			try {
				token = mapper.readValue(responseString, HashMap.class);
			} catch(Exception exe) {
				LOGGER.severe("Invalid Json response, creating empty token map");
			}
			

			// Any status other than 200 is logged with the error fields and turned into a
			// CaptureException with a fixed message.
			if (responseCode != 200) {
				LOGGER.log(Level.SEVERE, "Response string :: " + responseString);
				LOGGER.log(Level.SEVERE, "failed to get access token with response code: " + responseCode);
				LOGGER.log(Level.SEVERE, "error: " + token.get("error"));
				LOGGER.log(Level.SEVERE, "error_description: " + token.get("error_description"));
				LOGGER.log(Level.SEVERE, "error_uri: " + token.get("error_uri"));
				throw new CaptureException("Failed to get access token.");
			}
			accessToken = (String) token.get("access_token");
			refreshToken = (String) token.get("refresh_token");
			// expires_in is in seconds and must arrive as a JSON integer: a value of 3599 gives an
			// expiry of now + 3,599,000 ms.
			expiryTime = System.currentTimeMillis()
					+ Math.round(Double.valueOf((Integer) token.get("expires_in")) * 1000);
		}

		return new OAuthToken(accessToken, refreshToken, expiryTime);
	}

	/**
	 * Gets access token by using refresh token
	 *
	 * @param clientId
	 *            The azure App client ID
	 * @param clientSecret
	 *            The Azure App client secret
	 * @param scope
	 *            The scope defined in config file
	 * @param refreshToken
	 *            The refresh token of the user from Import credential
	 * @param grantType
	 *            The grantType defined by the Microsoft Authentication API
	 * @param tenant
	 *            The Azure tenant
	 * @throws IOException
	 *             if there are issues in generating request, or sending request
	 *             to the server or Parsing exception while parsing the JSON
	 *             response.
	 *
	 ***/
	public static OAuthToken getAccessTokenByRefreshToken(String clientId, String clientSecret, String scope,
			String refreshToken, String grantType, String tenant) throws IOException, CaptureException {

		HttpPost post = new HttpPost(System.getProperty("capture.microsoft.login.url", "https://login.microsoftonline.com") + "/" + tenant + "/oauth2/v2.0/token");
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("client_id", clientId));
		// Unlike the password grant, the configured scope is sent without offline_access.
		urlParameters.add(new BasicNameValuePair("scope", scope));
		urlParameters.add(new BasicNameValuePair("grant_type", grantType));
		urlParameters.add(new BasicNameValuePair("client_secret", clientSecret));
		urlParameters.add(new BasicNameValuePair("refresh_token", refreshToken));

		if (useProxy) {
			LOGGER.log(Level.FINE, "Using proxy to access exchange");
			HttpHost proxy = new HttpHost(System.getProperty("exchange.proxyHost"),
					Integer.parseInt(System.getProperty("exchange.proxyPort")), "http");
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			post.setConfig(config);
		}

		post.setEntity(new UrlEncodedFormEntity(urlParameters));

		String newAccessToken = null;
		String newRefreshToken = null;
		long expiryTime = 0;

		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post)) {
			ObjectMapper mapper = new ObjectMapper();
			String responseString = EntityUtils.toString(response.getEntity());
			// Parsing is not guarded here, so a non-JSON body throws from readValue before the
			// status code is checked.
			Map<?, ?> token = mapper.readValue(responseString, HashMap.class);

			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode != 200) {
				LOGGER.log(Level.SEVERE, "failed to get access token with response code: " + responseCode);
				LOGGER.log(Level.SEVERE, "error: " + token.get("error"));
				LOGGER.log(Level.SEVERE, "error_description: " + token.get("error_description"));
				LOGGER.log(Level.SEVERE, "error_uri: " + token.get("error_uri"));
				throw new CaptureException("Failed to get access token.");
			}

			newAccessToken = (String) token.get("access_token");
			// The returned token carries whatever refresh token the response holds, and callers
			// store it as returned.
			newRefreshToken = (String) token.get("refresh_token");
			expiryTime = System.currentTimeMillis()
					+ Math.round(Double.valueOf((Integer) token.get("expires_in")) * 1000);
		}
		return new OAuthToken(newAccessToken, newRefreshToken, expiryTime);
	}

	/**
	 * Gets fresh token if the current token is expired
	 *
	 * @param ctx
	 *            The context
	 * @param refreshToken
	 *            The current refresh token
	 * @param curTokenExpiryTime
	 *            The expiry time of the current token
	 **/
	private OAuthToken getFreshTokenIfRequires(ImportProcessorContext ctx, String refreshToken,
			long curTokenExpiryTime) throws Exception {
		// Null means that the current token is still good for more than ten minutes and the caller
		// should keep it.
		OAuthToken token = null;

		// refresh access token if it is near to expire, keeping 10 min as a buffer
		if (System.currentTimeMillis() > (curTokenExpiryTime - (10 * 60 * 1000))) {
			ctx.getLogger().fine("EWS: need to refresh token");

			// get the clientID and client secret
			Credential clientCredential = ctx.getWorkspaceManager().loadCredentialForProcessing(
					ctx.getWorkspaceEntity().getWorkspaceID(), ctx.getImportJob().getJobID(), config.getAppClientId());
			PasswordCredential cpc = (PasswordCredential) clientCredential;
			String clientId = cpc.getName();
			String clientSecret = String.valueOf(cpc.getPassword());

			token = getAccessTokenByRefreshToken(clientId, clientSecret, config.getAppScope(), refreshToken,
					AUTH_REFRESH_GRANT_TYPE, config.getAppTenantId());
		}
		return token;
	}

	/**
	 * Processes a single email message.
	 *
	 * @param ctx
	 *            The ImportProcessorContext
	 * @param message
	 *            The EmailMessage to be processed
	 * @param postProcessOnly
	 *            True or False, if true, marks this message for
	 *            PostProcess-Only, in some cases, such as a dynamic
	 *            include/exclude filter or HA scenario
	 * @param processedTokens
	 *            List of message-level tokens, to be cleared on completion of
	 *            all messages
	 */
	private void processMessage(ImportProcessorContext ctx, EmailMessage message, boolean postProcessOnly,
			List<ImportHATokenEntity> processedTokens) throws CaptureException {
		// The message is put on emailContext before the newMessage script event and before any
		// later event for it.
		emailContext.setExchangeMessage(message);
		boolean failedImport = false;

		String messageID = null;
		try {
			// If reading the Message-ID throws ServiceLocalException, the message is skipped
			// quietly. A null Message-ID raises a CaptureException with no cause, which is
			// rethrown.
			messageID = getMessageID(message);
		} catch (CaptureException ce) {
			if (null != ce.getCause() && ce.getCause() instanceof ServiceLocalException) {
				ctx.getLogger().info("processMessage: Mail message skipped because it there is an "
						+ "exception while processing.");
				return;
			} else {
				throw ce;
			}
		}
		ctx.getLogger().fine("Processing message [" + messageID + "]");

		if (ctx.getLogger().isLoggable(Level.FINE)) {
			try {
				// received date, from, to and subject
				int detailsMask = 15;
				String details = getMessageDetails(message, ctx, "; ", detailsMask);
				ctx.getLogger().fine("Message Details: " + details);
			} catch (Exception e) {
				ctx.getLogger().log(Level.FINE, "Unable to log message details", e);
			}
		}

		// newMessage fires only for a full import, never for post-process-only messages. A script
		// without that function raises NoSuchMethodException, which is ignored.
		if (!postProcessOnly && ctx.getImportJob().getScriptID() != null
				&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
			try {
				ctx.setCancel(Boolean.FALSE);
				ctx.getLogger().info("Invoking newMessage event.");
				CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newMessage", ctx, emailContext);
			} catch (ScriptException e) {
				throw new CaptureException(e);
			} catch (NoSuchMethodException e) {
				ctx.getLogger().finest(e.getMessage());
			}

			// A cancel returns before any HA token exists, so the message stays unread in place
			// and is seen again next run.
			if (ctx.getCancel()) {
				ctx.getLogger().finest("processMessage canceled by script.");
				return;
			}
		}

		ImportManager importManager = ctx.getImportManager();
		String tokenID = getTokenID(message);
		// Token ids are capped at 255 characters: a 300-character Message-ID keeps its first 255,
		// so two ids that share that prefix map to one token.
		tokenID = tokenID.substring(0, Math.min(tokenID.length(), 255));
		// createHAToken is expected to set the context's token entity. When it stays null, the
		// message is neither imported nor post-processed.
		importManager.createHAToken(tokenID, ctx);

		if (ctx.getImportHATokenEntity() == null) {
			ctx.getLogger().fine("EWS: token is null, do not process this message");
			return;
		} else {
			ctx.getLogger().fine("EWS: HA Token created");
		}

		if (postProcessOnly) {
			ctx.getLogger().fine("EWS: post-process this message , it has been previously processed.");
			// A fresh HATokenState is never marked released, and failure=true selects the failure
			// post-processing option.
			postProcessMessage(ctx, message, new HATokenState(), true);
			processedTokens.add(ctx.getImportHATokenEntity());
			/*
			 * Mark PostProcess-Only Message as already processed for purpose of
			 * clearing HA tokens in processFolder method.
			 */
			return;
		}

		Noun metrics = Noun.create(DMS_EMAIL + "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent msgProcessingTime = PhaseEvent.create(metrics, "processMessage",
				DMS_LITERALS.getString("EMAIL_PROCESS_MESSAGE_PHASE"));
		msgProcessingTime.deriveMetric(511);
		long msgProcessingToken = msgProcessingTime.start();
		try {
			// The stored state records how far an earlier attempt at this same message got, which
			// lets a rerun resume rather than duplicate.
			byte[] tokenStateBytes = ctx.getImportHATokenEntity().getTokenState();
			HATokenState tokenState = null;
			try {
				tokenState = HATokenState.deserializeFromByteArray(tokenStateBytes);
			} catch (Exception e) {
				throw new CaptureException("Error reading token state", e);
			}
			TokenListener tokenListener = new TokenListener(tokenState, ctx);

			// When an earlier run already released the batch, creation and import are skipped, and
			// the message goes straight to cleanup and success post-processing.
			if (!tokenState.isBatchReleased()) {
				String batchLockID = tokenState.getBatchLockID();
				// A leftover unreleased batch from an earlier attempt is deleted first. The
				// listener's deleteBatch clears the lock and rewrites the token state, and then a
				// fresh batch is built.
				if (batchLockID != null && !batchLockID.trim().isEmpty()) {
					try {
						BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(batchLockID);
						ctx.setBatchLock(ble);
						if (ble != null)
							importManager.deleteBatch(ctx, tokenListener);
					} catch (BatchLockException e) {
						ctx.getLogger().info("Attempted to delete a batch we no longer have a lock for.");
					}
				}

				try {
					ctx.getLogger().finest("[" + messageID + "] Creating note");
					// The note uses the configured mask and newline separators; processAttachment
					// reads it again when notes go on documents.
					currentNote = createNote(message, ctx);
				} catch (ServiceLocalException e) {
					throw new CaptureException("Error create batch note.", e);
				}

				// Create batch.
				BatchEntity batchEntity = importManager.initializeBatch(ctx);

				// Note location 0 puts the note on the batch comment; location 1 puts it on each
				// document in processAttachment.
				if (config.getNoteLocation() == EmailSourceConfiguration.NOTE_LOCATION_BATCH) {
					try {
						ctx.getLogger().finest("[" + messageID + "] Setting batch comment");
						batchEntity.setComment(currentNote.getBytes("UTF8"));
					} catch (UnsupportedEncodingException e) {
						throw new CaptureException("Error encoding note as UTF-8.", e);
					}
				}

				if (config.isDetermineBatchPriority()) {
					try {
						ctx.getLogger().finest("[" + messageID + "] Setting batch priority");
						setBatchPriority(batchEntity, message);
					} catch (ServiceLocalException e) {
						throw new CaptureException("Error obtaining priority from message.", e);
					}
				}

				try {
					ctx.getLogger().finest("[" + messageID + "] Creating batch");
					// createBatch takes the batch lock, and the listener records the lock id in
					// the token state.
					importManager.createBatch(batchEntity, ctx, tokenListener);
				} catch (BatchLockException e) {
					throw new CaptureException("Failed to obtain lock on batch.", e);
				}

				String tempDir = System.getProperty("java.io.tmpdir");
				// The lock is read back by id to reach the batch and its id, which names the
				// temporary folder.
				BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(ctx.getBatchLock().getId());
				BatchEntity batch = ble.getBatch();
				String batchID = batch.getId();
				// Files go under java.io.tmpdir/CaptureImport/<batch id>, so concurrent batches
				// never share a folder.
				File attachmentsDir = new File(tempDir, "CaptureImport" + File.separator + batchID);
				// An existing folder is reused; the throw happens only when the folder is missing
				// and cannot be created.
				if (!attachmentsDir.exists() && !attachmentsDir.mkdirs()) {
					throw new CaptureException("Failed to create attachments folder " + attachmentsDir.getAbsolutePath());
				} else {
					List<File> attachments = new ArrayList<File>();
					try {
						List<Integer> attachmentOrder = config.getEmailDocumentOrder();
						if (null == attachmentOrder || attachmentOrder.isEmpty()) {
							// Type codes follow the switch below: 0 text body file, 1 body .eml, 3
							// attachments, 2 whole-message .eml. The default order therefore
							// imports text body, body .eml, attachments, then the full message.
							attachmentOrder = Arrays.asList(new Integer[] { EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE, EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE, EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS, EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE });
						}
						File messageTextFile = null;
						// The text body file is written before the loop, and only when code 0 is
						// in the order and the body file option is on.
						if (attachmentOrder.contains(new Integer(EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE)) && config.isIncludeMessageBodyFile()) {
							messageTextFile = new File(attachmentsDir, "_Message_Body_.txt");
							new ExchangeMessageUtil(message, ctx.getLogger(), ctx.getImportJob().getJobName())
									.saveTextMessageBody(messageTextFile);
						}
						for (Integer attachmentType : attachmentOrder) {
							switch (attachmentType.intValue()) {
							case EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE:
								if (config.isIncludeMessageBodyFile()) {
									if (messageTextFile != null) {
										attachments.add(messageTextFile);
									} else {
										ctx.getLogger().warning("Message Text File object is null, Please check.");
									}
								}
								break;
							case EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE:
								// Based on Import Manager configuration set the object
								// whether to pass the message body file or not.
								if (config.getIncludeMessageBodyOption() == EmailSourceConfiguration.IMPORT_MSG_BODY_AS_EML) {
									File messageBodyFile = new File(attachmentsDir, "_Message_Body_.eml");
									new ExchangeMessageUtil(message, ctx.getLogger(), ctx.getImportJob().getJobName())
											.saveMessageBody(messageBodyFile);
									attachments.add(messageBodyFile);
								}
								;
								// Option 1 writes the body .eml; it uses the same saveMessageBody
								// as code 2 but a different file name.
								break;
							case EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE:
								if (config.isIncludeEntireEMLFile()) {
									File messageBodyFile = new File(attachmentsDir, "_Email_Message_.eml");
									new ExchangeMessageUtil(message, ctx.getLogger(), ctx.getImportJob().getJobName())
											.saveMessageBody(messageBodyFile);
									attachments.add(messageBodyFile);
								}
								break;
							case EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS:
								extractAttachments(ctx, message, attachmentsDir, attachments);
								break;
							}
						}

						// The first attachment that returns false stops the loop, and the rest of
						// the files are not imported.
						for (File attachmentFile : attachments) {
							failedImport = !processAttachment(ctx, attachmentFile, message, tokenListener);
							if (failedImport)
								break;
						}
					} catch (Exception e) {
						throw new CaptureException("Error extracting attachments", e);
					} finally {
						// The temporary folder is cleaned up whether extraction and import succeed
						// or throw.
						cleanupAttachmentsDir(attachmentsDir);
					}
				}

				/*
				 * If no failures and the batch has items, release the batch.
				 */

				if (!failedImport && (ctx.getBatchLock().getBatch().getItemCount() > 0)) {
					importManager.releaseBatch(ctx, tokenListener);
				}
			}
			/*
			 * Delete failed or empty batch
			 */
			if ((failedImport)
					|| (ctx.getBatchLock() != null && ctx.getBatchLock().getBatch().getItemCount() == 0)) {
				try {
					importManager.deleteBatch(ctx, tokenListener);
				} catch (BatchLockException e) {
					throw new CaptureException("Failed to delete batch for failed Import.", e);
				}
			}
			// The outcome flag chooses between the success and failure post-processing options.
			postProcessMessage(ctx, message, tokenState, failedImport);
			// The token is recorded only after post-processing succeeds. If anything above throws,
			// it is not in the list, so processFolder does not delete it and the stored state
			// remains for the next run.
			processedTokens.add(ctx.getImportHATokenEntity());
		} finally {
			msgProcessingTime.stop(msgProcessingToken);
		}

		Event messagesImportedMetric = Event.create(metrics, "totalMessagesImported",
				DMS_LITERALS.getString("EMAIL_TOTAL_MESSAGES_IMPORTED"));
		messagesImportedMetric.deriveMetric(511);
		messagesImportedMetric.occurred();
	}

	/**
	 * Post processes the message, based on tokenState and failure setting
	 *
	 * @param ctx
	 *            ImportProcessorContext
	 * @param message
	 *            The current Exchange message
	 * @param tokenState
	 *            The state of the message
	 * @param failure
	 *            True, if indicates processing failure on previous attempts, or
	 *            current attempt
	 */

	private void postProcessMessage(ImportProcessorContext ctx, EmailMessage message, HATokenState tokenState,
			boolean failure) throws CaptureException {
		Noun metrics = Noun.create(DMS_EMAIL + "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent postProcessMessage = PhaseEvent.create(metrics, "postProcessMessage",
				DMS_LITERALS.getString("POST_PROCESS_JOB_COMPLETE"));
		postProcessMessage.deriveMetric(511);
		long postProcessMessageToken = postProcessMessage.start();
		try {
			if (tokenState.isBatchReleased()) {
				try {
					message.getBody();
				} catch (ServiceLocalException e) {
					throw new CaptureException("Failed to obtain message flag.", e);
				}

			}

			// Mark message as read.
			try {
				// The message is marked read before the option is applied. A cancelled script, or
				// an option with no action, still leaves it read in its folder.
				message.setIsRead(true);
				message.update(ConflictResolutionMode.AutoResolve);
			} catch (Exception e) {
				throw new CaptureException("Failed to mark message as read", e);
			}

			ctx.getLogger().fine("Post-processing message for " + (failure ? "failed" : "successful") + " condition.");

			emailContext.setExchangeMessage(message);

			// Option 0 deletes, 1 moves and 3 forwards then deletes. Any other value stops after
			// marking the message read.
			int option = failure ? config.getPostProcessingFailureOption() : config.getPostProcessingSuccessOption();

			if (option == 0) {
				// Every scripted option follows the same pattern: the cancel flag is reset, the
				// event fires, and a cancel returns with the message left read in place.
				if (ctx.getImportJob().getScriptID() != null
						&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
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
				} // script event
				ctx.getLogger().fine("Marking message for deletion.");
				try {
					// HardDelete removes the item permanently instead of moving it to Deleted
					// Items.
					message.delete(DeleteMode.HardDelete);
					return;
				} catch (Exception e) {
					throw new CaptureException("Failed to delete message during post-processing.", e);
				}
			} else if (option == 1) {

				if (ctx.getImportJob().getScriptID() != null
						&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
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
				} // script event
				// The folder matches the outcome. It was created by createMovetoFolders, which
				// runs whenever this same option equals 1.
				Folder moveToFolder = failure ? failureMoveToFolder : successMoveToFolder;
				try {
					ctx.getLogger().fine("Copying message to specified folder.");
					message.move(moveToFolder.getId());
					return;
				} catch (Exception e) {
					throw new CaptureException("Failed to move message during post-processing.", e);
				}

			} else if (option == 3) {

				if (ctx.getImportJob().getScriptID() != null
						&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
					try {
						ctx.setCancel(Boolean.FALSE);
						ctx.getLogger().info("Invoking deleteAndForwardMessage event.");
						CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "deleteAndForwardMessage", ctx,
								emailContext);
					} catch (ScriptException e) {
						throw new CaptureException(e);
					} catch (NoSuchMethodException e) {
						ctx.getLogger().finest(e.getMessage());
					}

					if (ctx.getCancel()) {
						ctx.getLogger().finest("deleteAndForwardMessage canceled by script.");
						return;
					}
				} // script event

				// The forwarding address depends on the outcome, just like the Move-To folder.
				String forwardEmailAddress = failure ? config.getPostProcessingFailureForwardToEmail()
						: config.getPostProcessingSuccessForwardToEmail();

				// The SMTP user, password and host from the system settings serve as the sender's
				// Exchange credentials and service URL.
				ODCSystemMBeanImpl systemMBean = new ODCSystemMBeanImpl();

				ExchangeService senderExchangeService = null;
				try {
					String username = systemMBean.getSMTPUserID();
					String password = systemMBean.getSMTPPassword();
					String exchangeUrl = systemMBean.getSMTPHost();

					senderExchangeService = createSenderExchangeService(ctx, username, password,
							exchangeUrl);
					ctx.getLogger().fine("Successfully created senderExchangeService.");
					if (useProxy) {
						ctx.getLogger().fine("Using proxy for exchange.");
						senderExchangeService.setWebProxy(new WebProxy(System.getProperty("exchange.proxyHost"),
								Integer.parseInt(System.getProperty("exchange.proxyPort"))));
					}

					// The copy is created and saved in the sender's mailbox, not in the account
					// being read.
					EmailMessage forwardMessage = createMessageToForward(senderExchangeService, message);

					/*
					 * Forward to the configured address.
					 */
					EmailAddress[] forwardEmailAddresses = new EmailAddress[1];
					forwardEmailAddresses[0] = new EmailAddress(forwardEmailAddress);

					// The copy is forwarded with an empty extra body to a single address. The
					// original is hard-deleted only after this call returns, so a failed forward
					// leaves it in place, already marked read.
					forwardMessage.forward(new MessageBody(), forwardEmailAddresses);
					ctx.getLogger().fine("Forwarded newly created message");

					/*
					 * Delete the existing message within the primary account.
					 */
					message.delete(DeleteMode.HardDelete);
					ctx.getLogger().fine("Deleted existing message");
				} catch (Exception e) {
					throw new CaptureException(
							"Failed to delete and forward the message during post-processing. Kindly verify SMTP settings on EM.",
							e);
				} finally {
					if (senderExchangeService != null) {
						senderExchangeService.close();
					}
				}
			}
		} finally {
			postProcessMessage.stop(postProcessMessageToken);
		}
	}

	/**
	 * Builds the sender service. Service type 1 gets a fresh password-grant token on every call,
	 * which is not stored in the token map. Any other type uses basic credentials. The caller adds
	 * the proxy.
	 */
	private ExchangeService createSenderExchangeService(ImportProcessorContext ctx, String username, String password,
			String exchangeUrl) throws Exception {
		ExchangeService senderExchangeService = new ExchangeService();
		ExchangeCredentials creds = null;
		OAuthToken token = null;
		boolean isExchangeOnline = config.getExchangeServiceType() == 1;
		if (isExchangeOnline) {
			// get the clientID and client secret
			Credential clientCredential = ctx.getWorkspaceManager().loadCredentialForProcessing(
					ctx.getWorkspaceEntity().getWorkspaceID(), ctx.getImportJob().getJobID(), config.getAppClientId());
			PasswordCredential cpc = (PasswordCredential) clientCredential;

			String clientId = cpc.getName();
			String clientSecret = String.valueOf(cpc.getPassword());
			try {
				token = getAccessTokenByPassword(clientId, clientSecret, config.getAppScope(), username, password,
						AUTH_PASS_GRANT_TYPE, config.getAppTenantId());
				creds = new OAuthCredentials(token.getAccessToken(), token.getRefreshToken(), token.getExpiryTime(),
						username);
			} catch (Exception e) {
				ctx.getLogger().severe("Erro while getting access token in SenderExchangeService");
				throw new CaptureException("Error while getting to access token", e);
			}
		} else {
			creds = new WebCredentials(username, password);
		}

		// The URL is the configured SMTP host value, used as the sender's service endpoint.
		senderExchangeService.setUrl(new URI(exchangeUrl));
		senderExchangeService.setCredentials(creds);
		return senderExchangeService;
	}

	/**
	 * Creates and saves a copy of the message through the sender service.
	 *
	 * @param senderExchangeService
	 *            An instance of ExchangeService to save the message
	 * @param message
	 *            The message from which the new message is created
	 * @throws Exception
	 *             if error occurs with exchange service
	 **/
	private EmailMessage createMessageToForward(ExchangeService senderExchangeService, EmailMessage message)
			throws Exception {
		EmailMessage forwardMessage = new EmailMessage(senderExchangeService);
		forwardMessage.setSubject(message.getSubject());
		forwardMessage.setBody(message.getBody());
		// MIME content is loaded explicitly because the property set used when binding the message
		// does not request it.
		message.load(new PropertySet(ItemSchema.MimeContent));
		MimeContent mc = message.getMimeContent();
		// The raw MIME bytes and their character set are copied, so the forwarded copy keeps the
		// original's attachments and headers.
		forwardMessage.setMimeContent(new MimeContent(mc.getCharacterSet(), mc.getContent()));
		// The copy is saved so that it exists on the server before postProcessMessage forwards it.
		forwardMessage.save();
		return forwardMessage;
	}

	/**
	 * Returns the token ID for the message, which is its Message-ID.
	 *
	 * @param message
	 *            The EmailMessage
	 * @return A unique message ID
	 */
	private String getTokenID(EmailMessage message) throws CaptureException {
		// Keying the HA token on the Message-ID means that the same message seen again, for
		// example after a restart, finds its earlier token.
		return getMessageID(message);
	}

	/**
	 * Returns the message's Internet Message-ID.
	 *
	 * @param message
	 *            The EmailMessage
	 * @return A unique message ID
	 * @throws CaptureException
	 *             if the Message-ID cannot be read or is null
	 */
	private String getMessageID(EmailMessage message) throws CaptureException {
		String messageID = null;
		try {
			// A ServiceLocalException here is wrapped so that processMessage can recognize it by
			// its cause and skip the message.
			messageID = message.getInternetMessageId();
		} catch (ServiceLocalException e) {
			throw new CaptureException("Error retrieving Message-ID from mail message.", e);
		}
		if (messageID == null)
			throw new CaptureException("Message-ID is null.");

		return messageID;
	}

	/**
	 * Uses the configured note mask with newline separators, while the debug log in processMessage
	 * uses "; ".
	 */
	private String createNote(EmailMessage message, ImportProcessorContext ctx)
			throws CaptureException, ServiceLocalException {
		return getMessageDetails(message, ctx, "\n", config.getNoteMask());
	}

	/**
	 * Each mask bit adds one section. The output order is fixed: received, from, to/cc/bcc,
	 * subject, message id (0x20), then body (0x10). A mask of 0x3F yields all six sections, with
	 * the id before the body even though its bit is higher.
	 */
	private String getMessageDetails(EmailMessage message, ImportProcessorContext ctx, String separator,
			int detailsMask) throws ServiceLocalException, CaptureException {
		try {
			PropertySet ps = new PropertySet(BasePropertySet.FirstClassProperties);
			ps.setRequestedBodyType(BodyType.Text);
			// The message is reloaded with a text body so the MESSAGE section contains plain text.
			message.load(ps);
		} catch (Exception e) {
			throw new CaptureException("Exception thrown while loading property set.", e);
		}
		StringBuilder note = new StringBuilder();

		String addressString;

		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_DATETIME) > 0) {
			note.append("RECV: ").append(DateUtil.toUTCString(message.getDateTimeReceived())).append(separator);
		}

		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_FROM) > 0) {
			// The single From address is wrapped in a collection so that it goes through the same
			// formatter as the recipient lists.
			EmailAddressCollection fromAddresses = new EmailAddressCollection();
			fromAddresses.add(message.getFrom());
			if (fromAddresses != null) {
				note.append("FROM: ").append(getAddressesNameAndAddress(fromAddresses)).append(separator);
			}
		}

		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_TO) > 0) {

			addressString = getAddressesNameAndAddress(message.getToRecipients());
			// Empty recipient lists are left out rather than written as blank lines.
			if (!addressString.isEmpty()) {
				note.append("TO: ").append(addressString).append(separator);
			}
			addressString = getAddressesNameAndAddress(message.getCcRecipients());
			if (!addressString.isEmpty()) {
				note.append("CC: ").append(addressString).append(separator);
			}
			addressString = getAddressesNameAndAddress(message.getBccRecipients());
			if (!addressString.isEmpty()) {
				note.append("BCC: ").append(addressString).append(separator);
			}
		}

		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_SUBJECT) > 0) {
			note.append("SUBJ: ").append(message.getSubject()).append(separator);
		}
		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_MESSAGE_ID) > 0) {
			note.append("MESSAGE ID: ").append(message.getInternetMessageId()).append(separator);
		}

		if ((detailsMask & EmailSourceConfiguration.NOTEMASK_MESSAGE) > 0) {
			note.append("MESSAGE: ").append(ExchangeMessageUtil.extractMessageBody(message)).append(separator);
		}

		return note.toString();

	}

	/**
	 * Converts the message importance into one of three configured batch priorities. The default
	 * mail priority is 3, which means normal.
	 */
	private void setBatchPriority(BatchEntity batchEntity, EmailMessage message) throws ServiceLocalException {
		int batchPriority;
		int mailPriority = 3;
		String mailPriorityStrings = message.getImportance().toString();
		if (mailPriorityStrings != null && !mailPriorityStrings.isEmpty()) {
			String priorityString = mailPriorityStrings.toUpperCase();
			// Keywords are matched case-insensitively by substring. HIGH gives 1 and LOW gives 5,
			// and either is checked before NORMAL.
			if (priorityString.contains("HIGH")) {
				mailPriority = 1;
			} else if (priorityString.contains("LOW")) {
				mailPriority = 5;
			} else if (priorityString.contains("NORMAL")) {
				mailPriority = 3;
			} else {
				// With no keyword, the first digit found decides: "X2" gives 2, which maps to
				// high. With no digit at all, the value stays at 3.
				for (int idx = 0; idx < priorityString.length(); idx++) {
					if (Character.isDigit(priorityString.charAt(idx))) {
						mailPriority = Integer.valueOf(priorityString.substring(idx, idx + 1));
						break;
					}
				}
			}
		}
		// Values below 3 map to high, exactly 3 to normal and anything above to low; for example 5
		// maps to low.
		if (mailPriority < 3) {
			batchPriority = config.getBatchPriorityHigh();
		} else if (mailPriority == 3) {
			batchPriority = config.getBatchPriorityNormal();
		} else {
			batchPriority = config.getBatchPriorityLow();
		}
		batchEntity.setPriority(Integer.valueOf(batchPriority));
	}

	/**
	 * Joins the entries with "; ", each written as the name followed by "< address>". Null entries
	 * are skipped, and a null collection gives an empty string.
	 */
	private String getAddressesNameAndAddress(EmailAddressCollection addresses) {
		String names = "";

		if (addresses == null) {
			return names;
		}

		for (EmailAddress address : addresses) {
			if (address != null) {
				if (!names.isEmpty()) {
					names += "; ";
				}

				String personalName = address.getName();
				if (personalName != null && !personalName.isEmpty()) {
					names += personalName;
				}

				String addressString = address.getAddress();
				if (addressString != null && !addressString.isEmpty()) {
					names += "< " + addressString + ">";
				}
			}
		}
		return names;
	}

	/**
	 * Applies filter configuration to the specified EmailMessage.
	 *
	 * @param message
	 *            The EmailMessage to be evaluated.
	 * @return Returns true if the message passes the filter rules, otherwise
	 *         false.
	 * @throws CaptureException
	 */
	private boolean passesFilter(EmailMessage message) throws CaptureException {
		/*
		 * Obtain search flags only on tests that are enabled. Left at false for
		 * disabled tests.
		 */
		boolean addressFlag = false;
		boolean subjectFlag = false;
		boolean messageBodyFlag = false;

		// AND starts true and OR starts false, so enabled filters can only narrow AND and widen
		// OR.
		boolean andFlag = true;
		boolean orFlag = false;

		try {
			// With no filter enabled, both flags are true, so the message passes under either
			// operator.
			if (!config.isFilterFromAddressEnabled() && !config.isFilterSubjectEnabled()
					&& !config.isFilterMessageBodyEnabled()) {
				// When no filter is enabled, every message passes
				orFlag = true;
			}
			if (config.isFilterFromAddressEnabled()) {
				String filterValue = config.getFilterFromAddress();
				// An enabled filter whose value is null is ignored and changes neither flag.
				if (filterValue != null) {
					addressFlag = isFromAddressMatches(message, filterValue);
					andFlag = andFlag && addressFlag;
					orFlag = orFlag || addressFlag;
				}
			}

			if (config.isFilterSubjectEnabled()) {
				String filterValue = config.getFilterSubject();
				if (filterValue != null) {
					subjectFlag = isSubjectMatches(message, filterValue);
					andFlag = andFlag && subjectFlag;
					orFlag = orFlag || subjectFlag;
				}
			}

			if (config.isFilterMessageBodyEnabled()) {
				String filterValue = config.getFilterMessageBody();
				if (filterValue != null) {
					messageBodyFlag = isContentMatches(message, filterValue);
					andFlag = andFlag && messageBodyFlag;
					orFlag = orFlag || messageBodyFlag;
				}
			}

			boolean orAndMatch = false;
			// Operator 1 means OR; any other value means AND. With from and subject enabled, a
			// match on from only passes OR but fails AND.
			if (config.getSearchOperator() == 1) {
				orAndMatch = orFlag;
			} else {
				orAndMatch = andFlag;
			}

			if (orAndMatch) {
				return true;
			} else {
				return false;
			}
		} catch (ServiceLocalException e) {
			throw new CaptureException("Failed to apply search terms to message.", e);
		}
	}

	/**
	 * When the body file is imported and body-only messages are allowed, the attachment masks are
	 * skipped and every message passes.
	 */
	private boolean includeExcludeFilter(EmailMessage message) throws CaptureException {

		boolean matches = false;

		if (config.isIncludeMessageBodyFile() && config.isIncludeMessageBodyWithoutAttachments()) {
			return true;
		}

		String includeRegExValue = config.getAttachmentsIncludeMaskRegEx();
		String excludeRegExValue = config.getAttachmentsExcludeMaskRegEx();

		try {
			matches = isIncludeExcluseAttachment(message, includeRegExValue, excludeRegExValue);
		} catch (ServiceLocalException sle) {
			throw new CaptureException("Failed to apply include and exclude to message.", sle);
		}

		return matches;
	}

	/**
	 * Creates the Move-To folders specified in the configuration.
	 *
	 * @throws CaptureException
	 */
	private void createMovetoFolders(ExchangeService exchangeService) throws CaptureException {
		// A Move-To folder is prepared only for an outcome whose option is 1. A blank name throws
		// before any message is processed.
		if (config.getPostProcessingSuccessOption() == EmailSourceConfiguration.POST_PROCESSING_MOVE) {
			String folder = config.getPostProcessingSuccessMoveFolder();
			if (folder == null || folder.trim().isEmpty()) {
				throw new CaptureException("Success Move-To folder not specified.");
			}
			successMoveToFolder = createMovetoFolder(exchangeService, folder);
		}

		if (config.getPostProcessingFailureOption() == EmailSourceConfiguration.POST_PROCESSING_MOVE) {
			String folder = config.getPostProcessingFailureMoveFolder();
			if (folder == null || folder.trim().isEmpty()) {
				throw new CaptureException("Failure Move-To folder not specified.");
			}
			failureMoveToFolder = createMovetoFolder(exchangeService, folder);
		}
	}

	/**
	 * Obtains the specified mailbox folder. If the folder doesn't exist, it is
	 * created. If the folder cannot be obtained or created, a CaptureException
	 * is thrown.
	 *
	 * @param folderName
	 *            The name of the folder to be obtained.
	 * @return An instance of the Folder.
	 * @throws CaptureException
	 */
	private Folder createMovetoFolder(ExchangeService exchangeService, String folderName) throws CaptureException {
		Folder folder = null;
		boolean folderExists = false;

		/* Obtain all root level folders */
		try {
			// Only root-level folders are compared, by exact case-sensitive display name. A nested
			// path such as "a/b" never matches here, so it falls through to createNestedFolder,
			// which finds existing levels and creates the missing ones.
			FindFoldersResults findResults = exchangeService.findFolders(WellKnownFolderName.MsgFolderRoot,
					new FolderView(Integer.MAX_VALUE));
			Iterator<Folder> iterator = findResults.getFolders().iterator();
			folderExists = false;

			while (iterator.hasNext()) {
				Folder f = iterator.next();
				if (folderName.equals(f.getDisplayName())) {
					folder = f;
					folderExists = true;
					break;
				}
			}
		} catch (Exception e) {
			throw new CaptureException("Failed to obtain Move-To folder " + folderName, e);
		}

		if (!folderExists) {
			try {
				folder = createNestedFolder(exchangeService, folderName);
			} catch (Exception e) {
				throw new CaptureException("Failed to create Move-To folder " + folderName, e);
			}
		}

		return folder;
	}

	/**
	 * A case-sensitive substring test on the sender's address.
	 */
	private boolean isFromAddressMatches(EmailMessage msg, String filterValue) throws ServiceLocalException {

		return msg.getFrom().getAddress().contains(filterValue);
	}

	/**
	 * A case-sensitive substring test; a message with no subject never matches.
	 */
	private boolean isSubjectMatches(EmailMessage msg, String filterValue) throws ServiceLocalException {

		if(msg.getSubject()!=null)
			return msg.getSubject().contains(filterValue);
		
		return false;		
	}

	/**
	 * The body was requested as text when the message was bound, so the test runs on plain text.
	 */
	private boolean isContentMatches(EmailMessage msg, String filterValue) throws ServiceLocalException {

		return msg.getBody().toString().contains(filterValue);
	}

	/**
	 * Returns true as soon as one non-inline, named attachment matches the include pattern and
	 * does not match the exclude pattern. It returns false when there are no attachments or none
	 * is accepted.
	 */
	private boolean isIncludeExcluseAttachment(EmailMessage msg, String regexIncludePattern, String regexExcludePattern)
			throws ServiceLocalException {
		Pattern includePattern = null;
		Pattern excludePattern = null;
		boolean filenameMatches = false;

		// Patterns are case-insensitive and tested with matches(), so they must match the whole
		// file name.
		if (regexIncludePattern != null && !regexIncludePattern.isEmpty()) {
			includePattern = Pattern.compile(regexIncludePattern, Pattern.CASE_INSENSITIVE);
		}

		if (regexExcludePattern != null && !regexExcludePattern.isEmpty()) {
			excludePattern = Pattern.compile(regexExcludePattern, Pattern.CASE_INSENSITIVE);
		}

		List<Attachment> allAttachments = msg.getAttachments().getItems();
		// if include nested email, then add them to allAttachments
		if (emailContext.getNestedExchangeAttachments() != null
				&& emailContext.getNestedExchangeAttachments().size() > 0) {
			// Files from nested emails are appended so that they count toward the mask test too.
			allAttachments.addAll(emailContext.getNestedExchangeAttachments());
		}

		for (Attachment attachment : allAttachments) {
			// Inline parts, such as images in signatures, never count toward the filter.
			if (attachment.getIsInline()) {
				continue;
			}

			String filename = attachment.getName();
			if (filename == null) {
				/* Skip attachments without a filename. */
				continue;
			}

			if (attachment instanceof ItemAttachment) {
				if (attachment.getContentType() != null
						&& attachment.getContentType().equalsIgnoreCase("message/rfc822")) {
					if (!filename.contains(".")) {
						// Item attachments with no extension are tested as .eml, the same naming
						// that extractAttachments uses, so the filter and the extraction agree.
						filename += ".eml";
					}
				} else {
					if (!filename.contains(".")) {
						filename += ".eml"; // default extension
					}
				}

			}

			filenameMatches = includePattern != null && includePattern.matcher(filename).matches();
			/*
			 * Have included an attachment, check against excludes to determine if
			 * it is excluded.
			 */
			if (filenameMatches) {
				if (excludePattern != null) {
					filenameMatches = !excludePattern.matcher(filename).matches();
				}
				/* If the filename has been excluded, keep looking, */
				/*
				 * If file has been accepted (filenameMatches eq true), stop
				 * looking.
				 */
				if (filenameMatches)
					break;
			}
		}
		// The result reflects the last attachment examined unless an accepted one ended the loop
		// earlier.
		return filenameMatches;
	}

	/**
	 * Saves all valid attachments extracted from the message to the attachDir
	 * and adds them to the given list. Valid meaning each attachment is tested
	 * against the configured include and exclude masks.
	 *
	 * @param ctx
	 *            The ImportProcessorContext
	 * @param message
	 *            The EmailMessage to extract attachments from.
	 * @param attachDir
	 *            The directory into which the attachments will be saved.
	 * @param attachments
	 *            The list into which all valid attachments are stored.
	 * @throws IOException
	 * @throws ServiceLocalException
	 * @throws CaptureException
	 * @throws Exception
	 */
	private void extractAttachments(ImportProcessorContext ctx, EmailMessage message, File attachDir,
			List<File> attachments) throws IOException, ServiceLocalException, CaptureException, Exception {
		/*
		 * Use this map to store filenames already used, maintains a count that
		 * can be used to generate an alternate filename.
		 */
		TreeMap<String, Integer> usedFilenames = new TreeMap<String, Integer>();
		// The message's own attachments come first and nested-email files after them, so the
		// import order follows that sequence.
		List<Attachment> allAttachments = message.getAttachments().getItems();

		// if include nested email, then add them to allAttachments
		if (emailContext.getNestedExchangeAttachments() != null
				&& emailContext.getNestedExchangeAttachments().size() > 0) {
			allAttachments.addAll(emailContext.getNestedExchangeAttachments());
		}

		for (Attachment a : allAttachments) {
			/*
			 * only retrieve regular attachments, do not get inline. Inline
			 * normally includes email signatures.
			 */
			if (!a.getIsInline()) {
				/* File names can be null. */
				String attachmentName = a.getName();
				// Null names become "unnamed" so every attachment still gets a file.
				if (attachmentName == null)
					attachmentName = "unnamed";
				// Decodes MIME encoded-word names into readable text before the masks are applied.
				String filename = MimeUtility.decodeText(attachmentName);

				if (a instanceof ItemAttachment) {
					if (a.getContentType() != null && a.getContentType().equalsIgnoreCase("message/rfc822")) {
						if (!filename.contains(".")) {
							filename += ".eml";
						}
					} else {
						if (!filename.contains(".")) {
							filename += ".eml"; // default extension
						}
					}

				} else {
					// File attachments typed message/rfc822 always end in .eml; other file
					// attachments keep their names as they are.
					if (a.getContentType() != null && a.getContentType().equalsIgnoreCase("message/rfc822")) {
						if (!filename.endsWith(".eml"))
							filename += ".eml";
					}
				}

				String attachmentsMask = config.getAttachmentsIncludeMaskRegEx();
				// A case-insensitive whole-name match: a mask of .*\.pdf accepts "scan.PDF" but
				// not "scan.pdf.txt".
				boolean includeAttachment = Pattern.compile(attachmentsMask, Pattern.CASE_INSENSITIVE).matcher(filename)
						.matches();

				attachmentsMask = config.getAttachmentsExcludeMaskRegEx();
				// The exclude mask is tried only on included names and only when it is non-empty.
				if (includeAttachment && null != attachmentsMask && !attachmentsMask.isEmpty()) {
					includeAttachment = !Pattern.compile(attachmentsMask, Pattern.CASE_INSENSITIVE).matcher(filename)
							.matches();
				}
				if (includeAttachment) {
					// Names are made OS-friendly before the duplicate check, so two names that
					// become equal after conversion count as duplicates.
					filename = FileEx.toOSFriendlyFileName(filename);
					/* Make duplicate file names unique */
					if (usedFilenames.containsKey(filename)) {
						// The second "a.pdf" raises the count to 2 and is saved as "a_2.pdf". The
						// second "readme" becomes "readme2".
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
						usedFilenames.put(filename, Integer.valueOf(1));
					}

					File attachmentFile = new File(attachDir, filename);
					saveAttachment(ctx, attachmentFile, a);
					attachments.add(attachmentFile);
				}
			}
		}
	}

	/**
	 * Saves the specified attachment into the specified file destination.
	 *
	 * @param ctx
	 *            The ImportProcessorContext
	 * @param fileDestination
	 *            The destination File were the attachment will be saved.
	 * @param attachment
	 *            The attachment to be saved.
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws CaptureException
	 * @throws Exception
	 */
	private void saveAttachment(ImportProcessorContext ctx, File fileDestination, Attachment attachment)
			throws FileNotFoundException, IOException, CaptureException, Exception {
		// The stream is opened first and closed in finally, so the destination file exists even if
		// loading the attachment fails.
		FileOutputStream fos = null;
		long startTime = System.currentTimeMillis();
		Noun metrics = Noun.create(DMS_EMAIL + "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent saveAttachmentProcessingTime = PhaseEvent.create(metrics, "saveAttachment",
				DMS_LITERALS.getString("SAVE_ATTACHMENT_JOB_PHASE"));
		saveAttachmentProcessingTime.deriveMetric(511);
		long saveAttachmentProcessingTimeToken = saveAttachmentProcessingTime.start();
		try {
			fos = new FileOutputStream(fileDestination);

			if (attachment instanceof ItemAttachment) {
				ItemAttachment itemAttachment = (ItemAttachment) attachment;
				// Item attachments need their MIME content loaded before it can be written.
				itemAttachment.load(new PropertySet(ItemSchema.MimeContent));
				Item item = itemAttachment.getItem();
				// Only embedded email items write content; any other item leaves an empty file.
				if (item instanceof EmailMessage) {
					MimeContent mimeContent = item.getMimeContent();
					byte[] content = mimeContent.getContent();
					fos.write(content);
				}
			} else {
				FileAttachment fa = (FileAttachment) attachment;
				// The file attachment's content is streamed straight into the open file.
				fa.load(fos);
			}

			// A save of 30 s or more refreshes the HA token so that the token's record reflects
			// the long-running work.
			if (System.currentTimeMillis() - startTime >= MAX_ATTACHMENT_PROCESSING_TIME) {
				/*
				 * Refresh the HA token after a long-running save.
				 */
				ctx.getImportManager().updateHAToken(ctx);
			}

			long totalTime = System.currentTimeMillis() - startTime;
			ctx.getLogger().fine("saveAttachment completed in " + totalTime + " ms");
		} finally {
			if (fos != null)
				fos.close();
			saveAttachmentProcessingTime.stop(saveAttachmentProcessingTimeToken);
		}

	}

	/**
	 * This method is invoked for each attachment.
	 *
	 * @param ctx
	 *            The ImportProcessorContext
	 * @param attachmentFile
	 *            The File object of the attachment.
	 * @param message
	 *            The reference EmailMessage.
	 * @param tokenListener
	 *            A TokenListener object to register changes to the import
	 *            batch/document processing state.
	 * @return True if successful or the file is skipped, false if processing
	 *         of the batch is to be aborted. If false, the caller is
	 *         responsible for deleting the subject batchEntity.
	 * @throws CaptureException
	 */
	private boolean processAttachment(ImportProcessorContext ctx, File attachmentFile, EmailMessage message,
			ImportManagerListener tokenListener) throws CaptureException {

		ctx.getLogger().fine("Processing attachment " + attachmentFile.getAbsolutePath());
		// The script sees the full path of the file about to be imported.
		emailContext.setAttachmentFilename(attachmentFile.getAbsolutePath());
		if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {
			try {
				ctx.setCancel(Boolean.FALSE);
				ctx.getLogger().info("Invoking newAttachment event.");
				CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newAttachment", ctx, emailContext);
			} catch (ScriptException e) {
				throw new CaptureException(e);
			} catch (NoSuchMethodException e) {
				ctx.getLogger().finest(e.getMessage());
			}

			// Cancelling newAttachment skips this file only; returning true lets the batch
			// continue.
			if (ctx.getCancel()) {
				// return true to indicate continue processing.
				ctx.getLogger().finest("newAttachment canceled by script.");
				return true;
			}
		}

		Noun metrics = Noun.create(DMS_EMAIL + "/" + ctx.getImportJob().getJobName(), DC_EMAIL_METRICS);
		PhaseEvent attachmentProcessingTime = PhaseEvent.create(metrics, "processAttachment",
				DMS_LITERALS.getString("EMAIL_PROCESS_ATTACH_PHASE"));
		attachmentProcessingTime.deriveMetric(511);
		long attachmentProcessingToken = attachmentProcessingTime.start();
		try {
			// Create the document entity.
			ctx.getLogger().finest("[" + attachmentFile.getAbsolutePath() + "] Creating document");
			DocumentEntity document = new DocumentEntity();
			document.setDocumentTitle(attachmentFile.getName());
			document.setDocumentPages(new ArrayList<DocumentPageEntity>());
			if (config.getNoteLocation() == EmailSourceConfiguration.NOTE_LOCATION_DOCUMENT) {
				try {
					document.setComment(currentNote.getBytes("UTF8"));
				} catch (UnsupportedEncodingException e) {
					throw new CaptureException("Error encoding note as UTF-8.", e);
				}
			}

			ctx.getLogger().finest("[" + attachmentFile.getAbsolutePath() + "] Setting document metadata");
			// Index values are set before createDocument so they are stored with the document.
			setDocumentMetadata(ctx, document, message);
			ctx.setDocumentEntity(document);

			try {
				ctx.getImportManager().createDocument(ctx, tokenListener);

				// After createDocument, a set cancel flag skips this file, and the batch
				// continues.
				if (ctx.getCancel()) {
					// return true to indicate continue processing.
					ctx.getLogger().finest("createDocument canceled by script.");
					return true;
				}

				ctx.setImportSourceFile(attachmentFile.getAbsolutePath());
				ctx.getLogger().finest("[" + attachmentFile.getAbsolutePath() + "] Importing attachment");
				ctx.getImportManager().importFile(ctx, tokenListener);

				if (ctx.getCancel()) {
					// Script cancelled import of this attachment, either
					// continue or abort.
					boolean skip = (ctx.getImportCancelAction() == 0);
					String msg = "importFile canceled by script. " + (skip ? "Skipping file." : "Aborting batch.");
					ctx.getLogger().finest(msg);

					if (skip) {
						deleteEmptyDocument(ctx, tokenListener);
					}
					return skip;
				}

				// Nothing imported? Then delete empty document.
				if (ctx.getDocumentEntity().getDocumentPages().size() == 0) {
					deleteEmptyDocument(ctx, tokenListener);
				}

			} catch (BatchLockException e) {
				throw new CaptureException(e.getMessage(), e);
			} catch (ImageFormatException e) {
				// An invalid image either aborts the whole batch or just drops this file's
				// document, depending on the job's image failure action.
				if (ctx.getImportJob().getImageFailureAction()
						.equals(ImportJob.IMAGE_FAILURE_ACTION_ABORT)) {
					ctx.getLogger().log(Level.WARNING,
							"Image validation failed. The job is configured to delete the batch.", e);
					return false;
				}
				ctx.getLogger().warning("Skipping invalid file " + ctx.getImportSourceFile());
				try {
					ctx.getImportManager().deleteDocument(ctx, tokenListener);
					return true;
				} catch (BatchLockException f) {
					throw new CaptureException("Error deleting invalid file's document entity.", f);
				}
			} catch (Exception e) {
				// Other errors are wrapped and propagate to processMessage, which stops importing
				// and deletes the temporary files.
				throw new CaptureException(e.getMessage(), e);
			}
		} finally {
			attachmentProcessingTime.stop(attachmentProcessingToken);
		}

		// Counted only when the file imported normally, not on the skip or abort returns above.
		Event attachmentsImportedMetric = Event.create(metrics, "totalAttachmentsImported",
				DMS_LITERALS.getString("EMAIL_TOTAL_ATTACH_IMPORTED"));
		attachmentsImportedMetric.deriveMetric(511);
		attachmentsImportedMetric.occurred();
		return true;
	}

	/**
	 * Applies metadata mapping to the specified document.
	 *
	 * @param ctx
	 *            The ImportProcessorContext
	 * @param document
	 *            The DocumentEntity for which metadata will be set.
	 * @param message
	 *            The EmailMessage from which the metadata will be obtained.
	 * @throws CaptureException
	 */
	private void setDocumentMetadata(ImportProcessorContext ctx, DocumentEntity document, EmailMessage message)
			throws CaptureException {
		List<IndexValue> indexValues = new ArrayList<IndexValue>();
		// Default index values are filled first, and the job's field mappings then overwrite the
		// matching ones.
		populateIndexDefDefault(ctx, indexValues);

		Map<String, FieldMappingInfo> fieldMap = ctx.getImportJob().getFieldMappings();
		if (fieldMap != null) {
			String indexID;
			String value;
			for (Map.Entry<String, FieldMappingInfo> entry : fieldMap.entrySet()) {
				indexID = entry.getKey();
				value = "";
				try {
					value = substituteMetadata(ctx, entry.getValue(), message);
				} catch (ServiceLocalException e) {
					throw new CaptureException("Error obtaining metadata mapping for {1}", e);
				}
				// Each mapping writes its value into the index that has the same id.
				updateIndexValue(indexValues, indexID, value, null,
						findIndexDefinition(ctx.getWorkspaceEntity(), indexID));
			}
		} // if (fieldMap != null)

		document.setIndexes(indexValues);
	}

	private String substituteMetadata(ImportProcessorContext ctx, FieldMappingInfo mappingInfo, EmailMessage message)
			throws ServiceLocalException {
		String newValue = "";
		// Mapping values that name a known mail attribute are read from the message. Any other
		// value is resolved by the inherited substituteMetadata.
		MappableAttribute mappableAttrib = MappableAttribute.findByAttribute(mappingInfo.getValue());
		if (mappableAttrib != null) {
			switch (mappableAttrib) {
			case FROM_NAME:
				newValue = message.getFrom().getName();
				break;
			case FROM_ADDRESS:
				newValue = message.getFrom().getAddress();
				break;
			case REPLY_TO_NAME:
				newValue = getAddressesPersonalName(message.getReplyTo().getItems());
				break;
			case REPLY_TO_ADDRESS:
				newValue = getAddressesAddress(message.getReplyTo().getItems());
				break;
			case RECIPIENT_NAMES:
				newValue = getAddressesPersonalName(message.getToRecipients().getItems());
				break;
			case RECIPIENT_ADDRESSES:
				newValue = getAddressesAddress(message.getToRecipients().getItems());
				break;
			case FOLDER:
				try {
					// Uses the account-level exchangeService field to look up the parent folder's
					// display name.
					newValue = Folder.bind(exchangeService, message.getParentFolderId()).getDisplayName();
				} catch (Exception e) {
					throw new ServiceLocalException(e.getMessage(), e);
				}
				break;
			case RECEIVED_DATE:
				Date date = message.getDateTimeReceived();
				if (date != null) {
					newValue = DateUtil.toUTCString(date);
				}
				break;
			case SENT_DATE:
				date = message.getDateTimeSent();
				if (date != null) {
					newValue = DateUtil.toUTCString(date);
				}
				break;
			case SUBJECT:
				newValue = message.getSubject();
				break;
			case IMPORTANCE:
				// Takes the first X-Priority header only; when that header is absent, the value
				// stays empty.
				for (InternetMessageHeader header : message.getInternetMessageHeaders().getItems()) {
					if ("X-Priority".equals(header.getName())) {
						newValue = header.getValue();
						break;
					}
				}
				break;
			case MESSAGEID:
				newValue = message.getInternetMessageId();
				break;
			default:
				// An attribute with no case here yields the mapping's own value.
				newValue = mappingInfo.getValue();
				break;
			}
		} else {
			newValue = substituteMetadata(ctx, mappingInfo);
		}
		// Every resolved value, whichever branch produced it, passes through validateMetadata
		// before use.
		return validateMetadata(newValue);
	}

	/**
	 * Joins the personal names with "; ". An entry without a name adds nothing itself but still
	 * gets a separator once text exists: [A, no name, B] gives "A; ; B".
	 */
	private String getAddressesPersonalName(List<EmailAddress> addresses) {
		String names = "";

		if (addresses == null) {
			return names;
		}

		for (EmailAddress address : addresses) {
			if (address != null) {
				if (!names.isEmpty()) {
					names += "; ";
				}

				String personalName = address.getName();

				if (personalName != null && !personalName.isEmpty()) {
					names += personalName;
				}
			}
		}

		return names;
	}

	/**
	 * Same joining rules as getAddressesPersonalName, but using the bare address.
	 */
	private String getAddressesAddress(List<EmailAddress> addresses) {
		String names = "";

		if (addresses == null) {
			return names;
		}

		for (EmailAddress address : addresses) {
			if (address != null) {
				if (!names.isEmpty()) {
					names += "; ";
				}

				String addressString = address.getAddress();

				if (addressString != null && !addressString.isEmpty()) {
					names += addressString;
				}
			}
		}

		return names;
	}

	/**
	 * Wraps the lock error, so callers only deal with CaptureException.
	 */
	private void deleteEmptyDocument(ImportProcessorContext ctx, ImportManagerListener tokenListener)
			throws CaptureException {
		try {
			ctx.getImportManager().deleteDocument(ctx, tokenListener);
		} catch (BatchLockException f) {
			throw new CaptureException("Error deleting empty document.", f);
		}
	}

	/*
	 * Finds a sub folder nested within mailbox folder(s)
	 */
	private Folder findSubFolder(ExchangeService service, String subFolder) throws Exception {
		// The path is split on "/", and each segment is matched case-insensitively, starting from
		// the mailbox root. "inbox/orders" finds Inbox, then its child Orders.
		String[] path = subFolder.split("/");
		Folder parent = null;
		Folder child = null;
		for (int i = 0; i < path.length; i++) {
			if (i == 0) {
				// find the root first
				FolderView view = new FolderView(Integer.MAX_VALUE);
				FindFoldersResults findResults = service.findFolders(WellKnownFolderName.MsgFolderRoot, view);

				for (Folder f : findResults.getFolders()) {
					if (f.getDisplayName().equalsIgnoreCase(path[i])) {
						parent = f;
						child = f;
						break;
					}
				}

				if (parent == null) {
					// When the first segment does not match, child is still null, so the method
					// returns null.
					return child; // does not exist
				}
			} else {
				if (parent == null) {
					return null; // does not exist
				} else {
					child = getFolder(service, parent.getId(), path[i]);
					if (child == null) {
						return null; // does not exist
					} else {
						parent = child;
					}
				}
			}
		}
		return child;
	}

	/**
	 * Searches direct children only and returns the first case-insensitive match, or null.
	 */
	private Folder getFolder(ExchangeService service, FolderId id, String folderName) throws Exception {
		FolderView view = new FolderView(Integer.MAX_VALUE);
		FindFoldersResults findResults = service.findFolders(id, view);

		Folder folder = null;
		for (Folder f : findResults.getFolders()) {

			if (f.getDisplayName().equalsIgnoreCase(folderName)) {
				folder = f;
				break;
			}
		}
		return folder;
	}

	/*
	 * Creates a sub folder nested within mailbox folders. Nested folders are
	 * created if a path such as aaa/bbb/ccc is provided. For other operations,
	 * use findSubFolder method
	 */
	private Folder createNestedFolder(ExchangeService service, String nestedFolderName) throws Exception {
		// Walks the path from the mailbox root, reusing levels that already exist
		// (case-insensitive) and creating the missing ones. With "Done/Failed" where Done exists,
		// only Failed is created under it.
		String[] path = nestedFolderName.split("/");

		Folder parent = null;
		for (int i = 0; i < path.length; i++) {
			if (i == 0) {
				boolean folderExists = false; // find the root first
				FolderView view = new FolderView(Integer.MAX_VALUE);
				FindFoldersResults findResults = service.findFolders(WellKnownFolderName.MsgFolderRoot, view);

				for (Folder f : findResults.getFolders()) {

					if (f.getDisplayName().equalsIgnoreCase(path[i])) {
						parent = f;
						folderExists = true;
						break;
					}
				}

				if (!folderExists) {
					// The root is bound only to obtain its id as the parent of the new top-level
					// folder.
					Folder fldr = Folder.bind(service, WellKnownFolderName.MsgFolderRoot);
					parent = createFolder(service, fldr.getId(), path[i]);
				}
			} else {
				FolderView view = new FolderView(Integer.MAX_VALUE);
				FindFoldersResults findResults = service.findFolders(parent.getId(), view);

				boolean folderExists = false;
				for (Folder f : findResults.getFolders()) {

					if (f.getDisplayName().equalsIgnoreCase(path[i])) {
						parent = f;
						folderExists = true;
						break;
					}
				}

				if (!folderExists) {
					parent = createFolder(service, parent.getId(), path[i]);
				}
			}
		}

		return parent;
	}

	/**
	 * save(parent) creates the folder on the server under that parent, and the returned object
	 * then refers to the new folder.
	 */
	private Folder createFolder(ExchangeService service, FolderId parent, String folderName) throws Exception {
		Folder folder = new Folder(service);
		folder.setDisplayName(folderName);
		folder.save(parent);
		return folder;
	}

	/**
	 * A fixed display name for this source.
	 */
	@Override
	public String getSourceName() {
		return "Exchange Email Source";
	}

	@Override
	public String getVersion() {
		return SOURCE_VERSION;
	}

	/**
	 * Every stored token is accepted as valid for this source.
	 */
	@Override
	public Boolean isTokenValid(ImportHATokenEntity token) {
		/*
		 * Tokens are always treated as valid.
		 */
		return true;
	}

	/**
	 * Copies the current batch lock id into the state and serializes it onto the token entity. A
	 * serialization failure stores an empty byte array.
	 */
	private void updateTokenState(ImportHATokenEntity tokenEntity, HATokenState tokenState,
			ImportProcessorContext ctx) {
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
	 * This utility method only supports EWS emails. It exports the email
	 * message with the given message id to the given file.
	 */

	public void exportEWSEmailMessage(String exchangeServiceURL, String emailAddress, String password,
			String messageId, String searchFolder, String exportFileName) throws Exception {

		// Uses basic credentials and no proxy, whatever the job configuration says.
		ExchangeService service = null;
		File exportFile = new File(exportFileName);

		// Refuses to overwrite: an existing file stops the export before any connection.
		if (exportFile.exists()) { // already exist
			throw new CaptureException("Export file already exist in given path");
		}
		/**
		 * Start connecting account
		 */

		try {
			service = new ExchangeService();
			service.setUrl(new URI(exchangeServiceURL));
			ExchangeCredentials creds = new WebCredentials(emailAddress, password);
			service.setCredentials(creds);
			// Binding the Inbox checks the URL and credentials before searching.
			Folder.bind(service, WellKnownFolderName.Inbox);
		} catch (Exception e) {
			throw new CaptureException("Error connecting to account", e);
		}

		/**
		 * Start Finding Message
		 */
		Folder folder = null;

		try {
			/*
			 * Get the folder to process
			 */
			folder = findSubFolder(service, searchFolder);

			if (folder != null) {
				// got folder

			} else {
				throw new CaptureException(
						"Folder " + searchFolder + " does not exist for account [" + emailAddress + "]");
			}
			// Every item in the folder is listed and bound one by one until a match is found.
			FindItemsResults<Item> results = service.findItems(folder.getId(), new ItemView(Integer.MAX_VALUE));

			EmailMessage emailMessage = null;

			boolean messageIdFound = false;
			for (Item i : results.getItems()) {
				PropertySet ps = new PropertySet(BasePropertySet.FirstClassProperties);
				ps.setRequestedBodyType(BodyType.Text);
				emailMessage = EmailMessage.bind(service, Item.bind(service, i.getId(), ps).getId());
				String curMessageId = emailMessage.getInternetMessageId();
				// Matches by substring on the Internet Message-ID and saves the first hit as .eml.
				if (curMessageId != null && curMessageId.contains(messageId)) {
					// we found the message, lets save this message in eml format
					new ExchangeMessageUtil(emailMessage, LOGGER).saveMessageBody(exportFile);
					messageIdFound = true;
					break;
				}
			} // for
			if (!messageIdFound) {
				throw new CaptureException("Could not find message with given messageId " + messageId);
			}

		} catch (Exception e) {
			throw new CaptureException(e.getMessage(), e);
		} finally {
			if (null != service) {
				// The service is closed on every path after it was created.
				service.close();
			}
		}

	}

	/**
	 * Called back by the import manager, it writes the token state onto the HA token after each
	 * batch, document and file step, so an interrupted message can resume from the last recorded
	 * point.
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
		public void importFile(ImportHATokenEntity token, DocumentPageEntity documentPage, ImportFileWrapper fileInfo) {
			updateTokenState(token, tokenState, ctx);
		}

		@Override
		public void deleteBatch(ImportHATokenEntity token, BatchEntity batch) {
			// The lock is cleared first so that the serialized state records a null lock id.
			ctx.setBatchLock(null);
			updateTokenState(token, tokenState, ctx);
		}

		/**
		 * Deleting a document leaves the recorded state unchanged.
		 */
		@Override
		public void deleteDocument(ImportHATokenEntity token, DocumentEntity document) {

		}

		@Override
		public void releaseBatch(ImportHATokenEntity token, BatchEntity ba) {
			// processMessage checks this flag on a later attempt to skip re-importing a released
			// batch.
			tokenState.setBatchReleased(true);
			updateTokenState(token, tokenState, ctx);
		}

	}

	/**
	 * This method finds all the attachments of the nested emails inside the
	 * given email attachment. It processes child nested emails recursively.
	 *
	 * @param email
	 *            The attached email to be processed.
	 * @param nestedLevel
	 *            The current nesting level.
	 * @return The list of attachments found in the nested emails.
	 * @throws Exception
	 */
	private List<Attachment> processNestedEmailMessage(ItemAttachment email, int nestedLevel) throws Exception {
		LOGGER.fine("processNestedEmailMessage : Start, nestedLevel=" + nestedLevel);
		List<Attachment> nestedAttachment = new ArrayList<Attachment>();
		try {
			// The attachment is loaded so its embedded item and that item's attachments can be
			// read.
			email.load();
			LOGGER.fine("processNestedEmailMessage : Processing email=" + email.getName());
			// At level 10, or when the embedded item has no attachments, an empty list is
			// returned.
			if (nestedLevel == MAX_NESTED_LEVEL || !email.getItem().getHasAttachments()) {
				LOGGER.fine("processNestedEmailMessage : Exiting the recursive call = " + nestedLevel);
				return nestedAttachment;
			}
			for (Attachment attachment1 : email.getItem().getAttachments().getItems()) {
				LOGGER.fine("processNestedEmailMessage : Content type of attachment =" + email.getContentType());
				// The content type tested is the outer email's, and every item attachment inside
				// it goes into the recursion.
				if (attachment1 instanceof ItemAttachment
						&& email.getContentType().equalsIgnoreCase("message/rfc822")) {
					LOGGER.fine("processNestedEmailMessage : found, processing nested email = " + nestedLevel);
					// Each embedded email recurses one level deeper: at level 1, two embedded
					// emails both recurse at level 2.
					List<Attachment> attachments = processNestedEmailMessage((ItemAttachment) attachment1, nestedLevel + 1);
					nestedAttachment.addAll(attachments);
				} else { // not an email
					LOGGER.fine("processNestedEmailMessage : Adding file attachment");
					// Non-item attachments are collected into one flat list, whatever depth they
					// came from.
					nestedAttachment.add(attachment1);
				}
			}
		} catch (ServiceLocalException exe) {
			throw new CaptureException("Failed to process nested email's ", exe);
		}
		LOGGER.fine("processNestedEmailMessage : End, nestedLevel=" + nestedLevel);
		return nestedAttachment;
	}

}
