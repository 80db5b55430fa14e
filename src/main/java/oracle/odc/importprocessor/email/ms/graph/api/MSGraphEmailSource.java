/*
 * Imports mail from Microsoft Graph mailboxes into capture batches. For each configured account,
 * processMails loads a stored credential and processAccount gets or refreshes an OAuth token,
 * builds a Graph client, and reads the mailbox folders into a tree under a placeholder root.
 * processFolder then reads one delta-sync page for each configured folder. processMessage writes
 * the body and attachment files of each message that passes the filters into a temp directory and
 * turns them into one batch, and postProcessMessage then marks the message read and deletes, moves
 * or forwards it. Per-message HA tokens record batch progress through TokenListener, and a
 * folder's delta or skip link is saved only when no message was skipped or left for retry.
 */
package oracle.odc.importprocessor.email.ms.graph.api;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.google.common.collect.ImmutableList;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.AttachmentCollectionResponse;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.MailFolderCollectionResponse;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.OutlookItem;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.User;
import com.microsoft.graph.users.item.mailfolders.item.messages.delta.DeltaGetResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.internet.MimeUtility;
import javax.script.ScriptException;

import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.data.IndexValue;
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
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.importprocessor.email.EmailSource;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.DOCUMENT_ORDERING_ATTACHMENTS;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.DOCUMENT_ORDERING_ENTIRE_EMLFILE;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.DOCUMENT_ORDERING_MESSAGE_BODY_FILE;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.IMPORT_MSG_BODY_AS_EML;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.IMPORT_MSG_BODY_AS_TEXT;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.NOTEMASK_DATETIME;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.NOTEMASK_FROM;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.NOTEMASK_MESSAGE;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.NOTEMASK_SUBJECT;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.NOTEMASK_TO;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.NOTE_LOCATION_BATCH;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.NOTE_LOCATION_DOCUMENT;
import static oracle.odc.importprocessor.email.EmailSourceConfiguration.POST_PROCESSING_MOVE;
import oracle.odc.importprocessor.email.EmailSyncState;
import oracle.odc.importprocessor.email.ExchangeEmailSource;
import oracle.odc.importprocessor.email.ExchangeOAuthAdapter;
import oracle.odc.importprocessor.email.HATokenState;
import oracle.odc.importprocessor.email.OAuthException;
import oracle.odc.importprocessor.email.OAuthToken;
import oracle.odc.importprocessor.email.google.api.model.OAuthErrorMessage;
import oracle.odc.importprocessor.email.util.GraphApiMessageUtil;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.util.FileEx;
import oracle.odc.util.StringUtil;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.PasswordCredential;

import reactor.core.publisher.Mono;

/**
 * MS Graph API EmailSource
 */
public class MSGraphEmailSource extends ExchangeEmailSource {
	/**
	 * Job configuration that every step reads: accounts, folders, filters, post-processing
	 * options, and the per-user token map, which is persisted through updateImportJob whenever a
	 * token changes.
	 */
	private final EmailSourceConfiguration config;

	/**
	 * Per-message state that is handed to script events. It caches the body text and the
	 * attachment list so each is fetched from Graph at most once per message, and
	 * clearMessageDetails resets both before the next message.
	 */
	private final MSGraphEmailSourceContext emailContext;

	private static final String SOURCE_VERSION = "1.0.0";

	private static final Logger LOGGER = Logger.getLogger(MSGraphEmailSource.class.getName());

	/**
	 * True only when both the exchange.proxyHost and exchange.proxyPort system properties are set.
	 * It is read once, when the class loads.
	 */
	private static boolean useProxy = ((System.getProperty("exchange.proxyHost") != null)
			&& (System.getProperty("exchange.proxyPort") != null));

	/**
	 * Graph client that processAccount builds for the current account. Every later mail and folder
	 * call goes through it, so it must be set before listFolders or processFolder run.
	 */
	private Graph graph;
	/**
	 * Destination folders for post-processing option 1, resolved or created by
	 * createMovetoFolders. Each stays null when its outcome does not use the move option.
	 */
	private Node<MailFolder> successMoveToFolder;
	private Node<MailFolder> failureMoveToFolder;
	/**
	 * Name of the account being processed. It is written onto each batch as the workstation ID and
	 * onto new sync-state records.
	 */
	private String importAccountID;
	/**
	 * Set when a message could not get an HA token, and with erroredImports, when a failed message
	 * should be retried. Either flag stops shouldUpdateSyncState from saving the folder link. Both
	 * are reset only per account, so a flag raised in one folder also holds for the later folders
	 * of that account.
	 */
	private boolean skippedImports;
	private boolean erroredImports;

	/**
	 * processMails
	 *
	 * @throws CaptureException
	 */
	public void processMails(ImportProcessorContext ctx) throws CaptureException {

		// Metrics are grouped under a noun keyed by the job name. The phase is stopped in the
		// finally block, so its time is recorded even when an account throws.
		Noun metrics = Noun.create("/DC/importprocessor/ExchangeEmailSource/" + ctx.getImportJob().getJobName(),
				"DC_ExchangeEmailSource");
		// Create a PhaseEvent with Noun and Event Name
		PhaseEvent msGraphProcessingTime = PhaseEvent.create(metrics, "processGraphAPI",
				DMS_LITERALS.getString("TIME_TAKEN_PROCESS_GRAPH_API"));
		// Set DMS Request Metric
		msGraphProcessingTime.deriveMetric(511);
		// Start Event
		long msGraphProcessingTimeToken = msGraphProcessingTime.start();

		try {
			// Accounts are processed one after another. A CaptureException from one account is
			// logged and the loop moves on to the next, but a missing credential ends the whole
			// run.
			for (String emailAccount : config.getEmailAccounts()) {
				// Per-account state is reset before any folder of this account is read.
				importAccountID = emailAccount;
				erroredImports = false;
				skippedImports = false;
				Credential credential = ctx.getWorkspaceManager().loadCredentialForProcessing(
						ctx.getWorkspaceEntity().getWorkspaceID(), ctx.getImportJob().getJobID(), emailAccount);
				if (credential != null) {
					ctx.getLogger().info("Credential found for MS Graph Account : " + emailAccount);

					try {
						processAccount(ctx, credential);
					} catch (CaptureException ce) {
						// The credential is cast only to log the account name for the failure.
						PasswordCredential pc = (PasswordCredential) credential;
						ctx.getLogger().info("Error Processing MS Graph Account : " + pc.getName());
						ctx.getLogger().log(Level.SEVERE, ce.getMessage(), ce);
					}
				} else {
					throw new CaptureException("There are no email accounts specified.");
				}
			}
		}

		finally {
			// Stop Event
			msGraphProcessingTime.stop(msGraphProcessingTimeToken);
		}
	}

	/**
	 * Connects one account, builds its folder tree, makes sure any move-to folders exist, and then
	 * processes the configured folders in order. The first folder that throws stops the remaining
	 * folders of this account.
	 */
	private void processAccount(ImportProcessorContext ctx, Credential credential) throws CaptureException {
		Noun metrics = Noun.create("/DC/importprocessor/ExchangeEmailSource/" + ctx.getImportJob().getJobName(),
				"DC_ExchangeEmailSource");

		PhaseEvent accountProcessingTime = PhaseEvent.create(metrics, "processAccount",
				DMS_LITERALS.getString("EMAIL_PROCESS_ACCOUNT_PHASE"));
		accountProcessingTime.deriveMetric(511);
		long accountProcessingToken = accountProcessingTime.start();
		try {
			PasswordCredential pc = (PasswordCredential) credential;

			emailContext.setAccount(pc.getName());
			ctx.getLogger().info("Processing Account using MS Graph API: " + pc.getName());

			PhaseEvent accountConnectTime = PhaseEvent.create(metrics, "connectAccount",
					DMS_LITERALS.getString("EMAIL_CONNECT_ACCOUNT_PHASE"));
			// Set DMS Request Metric
			accountConnectTime.deriveMetric(511);
			// Start Event
			long accountConnectToken = accountConnectTime.start();

			// The retry count must be an integer system property. Integer.parseInt throws
			// NumberFormatException if the property is missing or not numeric, and this happens
			// before any connection attempt.
			String strMax = System.getProperties().getProperty("oracle.odc.importprocessor.email.connection_retries");
			Integer maxAttempts = Integer.parseInt(strMax);
			int attempts = 0;

			// Each pass builds a token and a Graph client, and a small folder read proves that the
			// connection works. Any exception from these steps counts as one failed attempt.
			while (true) {
				try {
					// Service type 0 is basic authentication, which is refused with a
					// RuntimeException. The catch below counts it as a failed attempt, so it is
					// repeated until the attempts run out.
					boolean isExchangeOnline = config.getExchangeServiceType() != 0;

					if (!isExchangeOnline) {
						LOGGER.info("Connecting MS Graph endpoint using basic authentication");
						throw new RuntimeException("GraphAPI: Basic authentication is not supported");
					}

					String username = pc.getName();
					String password = String.valueOf(pc.getPassword());
					// The app's client ID and secret come from a second stored credential, keyed
					// by the configured app client ID.
					Credential clientCredential = ctx.getWorkspaceManager().loadCredentialForProcessing(
							ctx.getWorkspaceEntity().getWorkspaceID(), ctx.getImportJob().getJobID(),
							config.getAppClientId());
					PasswordCredential cpc = (PasswordCredential) clientCredential;
					String clientId = cpc.getName();
					String clientSecret = String.valueOf(cpc.getPassword());
					String tenantID = config.getAppTenantId();

					// Tokens are cached in the job configuration by user name. Putting a new one
					// and calling updateImportJob persists it for later runs.
					OAuthToken token = (OAuthToken) config.getUserToken().get(username);
					// Type 1 uses the password grant the first time and a refresh after that.
					// Other non-zero types only refresh a token that is already cached.
					if (config.getExchangeServiceType() == 1) {
						LOGGER.info("Connecting to MS Graph API endpoint using OAuth Email Account Credentials");
						if (token == null) {
							try {
								token = getAccessTokenByPassword(clientId, clientSecret, config.getAppScope(), username,
										password, "password", config.getAppTenantId());

								config.getUserToken().put(username, token);
								ImportManager importManager = ctx.getImportManager();
								importManager.updateImportJob(ctx.getImportJob());
							} catch (Exception e) {
								throw new CaptureException("Error while getting to access token", e);
							}
						} else {

							LOGGER.info("Getting fresh token");
							// getFreshTokenIfRequires returns null while more than ten minutes of
							// the token remain, so in that case the cached token is kept
							// unchanged.
							OAuthToken freshToken = getFreshTokenIfRequires(ctx, token.getRefreshToken(),
									token.getExpiryTime());
							if (freshToken != null) {
								token = freshToken;
								try {
									if (token.getAccessToken() == null) {
										throw new Exception("Invalid MS Graph Credentials");
									}
									config.getUserToken().put(username, token);
									ImportManager importManager = ctx.getImportManager();
									importManager.updateImportJob(ctx.getImportJob());
								} catch (Exception e) {
									throw new CaptureException(e.getMessage(), e);
								}

							}

						}

					} else {

						LOGGER.info("Connecting to MS Graph API endpoint using OAuth Authorization Code Flow");
						if (token != null) {
							OAuthToken freshToken = null;
							try {
								// A refresh starts once less than ten minutes remain. For example,
								// a token expiring at 1,000,000 ms is refreshed on any call after
								// 400,000 ms, because 1,000,000 minus 600,000 is 400,000.
								if (System.currentTimeMillis() > (token.getExpiryTime() - 10 * 60 * 1000)) {
									LOGGER.info("Getting refresh token");
									freshToken = ExchangeOAuthAdapter.getAccessTokenByRefreshToken(
											token.getRefreshToken(), clientId, clientSecret, tenantID);
								}

								if (freshToken != null) {
									ctx.getLogger().info("GraphAPI: received fresh token");
									token = freshToken;
									if (token.getAccessToken() == null) {
										throw new Exception("Invalid Graph Credentials");
									}
									config.getUserToken().put(username, token);
									ImportManager importManager = ctx.getImportManager();
									importManager.updateImportJob(ctx.getImportJob());
								}
							} catch (Exception e) {
								// An OAuth server error is logged with its code and description
								// and rethrown with the description as its message. The outer
								// catch then counts it as a failed connection attempt.
								if (e instanceof OAuthException) {
									OAuthException ge = (OAuthException) e;
									OAuthErrorMessage err = ge.getErrorMessage();
									LOGGER.log(Level.WARNING, MessageFormat.format(
											"[{0}].Received an unsuccessful response from oauth server [error: {1}] [description : {2}]",
											emailContext.getAccount(), err.error(), err.errorDescription()),
											ge);
									throw new CaptureException(err.errorDescription(), ge);
								} else {

									throw new CaptureException("Error while updating access token", e);
								}
							}

						}

					}
					LOGGER.info(
							"Creating OAuth Credentials using OAuth Token Object and setting to graph api service");
					// The token is copied to an effectively final local so the lambda can capture
					// it. The credential always hands back this one token and its expiry,
					// converted from epoch milliseconds to a UTC time, and never requests a new
					// one by itself.
					final OAuthToken finalToken = token;
					TokenCredential tokenCredential = request -> Mono.fromCallable(() -> new AccessToken(
							finalToken.getAccessToken(),
							OffsetDateTime.ofInstant(Instant.ofEpochMilli(finalToken.getExpiryTime()), ZoneOffset.UTC)));
					ctx.getLogger().info(pc.getName() + " connection attempt  " + (attempts + 1));

					// Define required scopes
					final List<String> graphUserScopes = ImmutableList.of("user.read", "mail.readwrite", "mail.send");
					// The client keeps the OAuth token so that processFolder can later swap it
					// through setOauthToken. The loop exits only after the test folder read
					// succeeds.
					graph = new Graph(tokenCredential, graphUserScopes, token);
					// get folders and test connection
					graph.getFolders(2);
					break;
				} catch (Exception e) {

					ctx.getLogger().log(Level.SEVERE, pc.getName() + " attempt " + (attempts + 1) + " failed because of "
							+ e.getClass().getName() + ":" + e.getMessage());
					// Retries stop after maxAttempts tries in total. With 3, the failures raise
					// attempts to 1, then 2, then 3, and the third failure throws. With 0, the
					// first failure throws.
					if (attempts < maxAttempts) {
						attempts++;
					} else {
						throw new CaptureException("Error connecting to account", e);
					}
					if (attempts < maxAttempts) {
						continue;
					}
					throw new CaptureException("Error connecting to account", e);
				}
			}

			// Connection timing is stopped here, after a successful connect.
			ctx.getLogger().info(pc.getName() + " connection successful");
			accountConnectTime.stop(accountConnectToken);

			ctx.getLogger().info("Creating move to folders");
			// The folder tree must exist before createMovetoFolders and findSubFolder run, because
			// both search from dummyRootFolder.
			listFolders();

			// 1 = move to folder
			if ((config.getPostProcessingSuccessOption() == POST_PROCESSING_MOVE)
					|| (config.getPostProcessingFailureOption() == POST_PROCESSING_MOVE)) {

				// Move-to folders are resolved or created only when either outcome uses option 1,
				// and their creation time is measured as a separate phase.
				PhaseEvent createMoveFolderProcessingTime = PhaseEvent.create(metrics, "createMoveFolderProcessingTime",
						DMS_LITERALS.getString("EMAIL_PROCESS_ACCOUNT_PHASE"));
				createMoveFolderProcessingTime.deriveMetric(511);
				long createMoveFolderProcessingTimeToken = createMoveFolderProcessingTime.start();
				try {
					createMovetoFolders();
				} finally {
					createMoveFolderProcessingTime.stop(createMoveFolderProcessingTimeToken);
				}
			}

			for (String folderName : config.getFolderList()) {
				// A configured name that contains slashes is a path, resolved one level at a time.
				// A plain name is searched up to five levels deep. A folder that is not found is
				// logged and skipped, but an exception aborts the rest of the account.
				folderName = folderName.trim();
				ctx.getLogger().info("Processing Folder:" + folderName);

				try {
					Node<MailFolder> folder = findSubFolder(dummyRootFolder, folderName);
					if (folder != null) {
						processFolder(ctx, folder);
					} else {
						String msg = "Folder [" + folderName + "] does not exist for account [" + pc.getName() + "]";
						ctx.getLogger().severe(msg);
					}

				} catch (Exception e) {
					ctx.getLogger().severe("Failed to get folder [" + folderName + "]");
					throw new CaptureException("Failed to get folder " + folderName, e);
				}
			}
		} finally {
			accountProcessingTime.stop(accountProcessingToken);

		}
	}

	/**
	 * Reads one delta-sync page for the folder, processes each returned message, and saves the new
	 * delta or skip link. The HA tokens of finished messages are deleted in the finally block
	 * whether the folder succeeded or not.
	 */
	private void processFolder(ImportProcessorContext ctx, Node<MailFolder> folder) throws CaptureException {
		Noun metrics = Noun.create("/DC/importprocessor/ExchangeEmailSource/" + ctx.getImportJob().getJobName(),
				"DC_ExchangeEmailSource");
		// Create a PhaseEvent with Noun and Event Name for processFolder
		PhaseEvent folderProcessingTime = PhaseEvent.create(metrics, "processFolder",
				DMS_LITERALS.getString("EMAIL_PROCESS_FOLDER_PHASE"));
		// Set DMS Request Metric
		folderProcessingTime.deriveMetric(511);
		// Start Event
		long folderProcessingToken = folderProcessingTime.start();
		try {
			ctx.getLogger().info("Processing folder: " + folder.getData().getDisplayName());
			emailContext.setFolder(folder);
			// Tokens of messages whose processing finished. They are deleted after the loop so
			// those messages are not taken as still in progress.
			List<ImportHATokenEntity> processedTokens = new ArrayList<ImportHATokenEntity>();
			Exception lastException = null;
			try {
				// The page size defaults to 100 messages per request, or the configured maximum
				// when reading is limited.
				Integer fetchSize = 100;
				boolean lmtEmailRead = config.isLimitEmailsRead();
				if (lmtEmailRead) {
					fetchSize = config.getMaxEmailsRead();
				}
				String deltaOrSkipLink = null;
				boolean isSkipToken = false;
				// The sync-state key concatenates the folder ID and the job ID, so two jobs that
				// read the same folder keep separate positions.
				String syncStateID = folder.getData().getId() + ctx.getImportJob().getJobID();
				EmailSyncState syncState = ctx.getImportManager().loadEmailSyncState(syncStateID);
				if (syncState != null && Objects.equals(folder.getData().getId(), syncState.getFolderID())) {
					String tokenValue = syncState.getSyncState();
					if (!StringUtil.isEmpty(tokenValue)) {
						// The stored value has the form link, then "::::", then the skip flag. For
						// example, "L::::true" gives the link L and the flag true. A value without
						// the separator is taken whole as the link, with the flag false.
						if (tokenValue.contains("::::")) {
							deltaOrSkipLink = tokenValue.substring(0, tokenValue.indexOf("::::"));
							isSkipToken = Boolean.parseBoolean(
									tokenValue.substring(tokenValue.indexOf("::::") + "::::".length()));
						} else {
							deltaOrSkipLink = tokenValue;
						}
					}
				}

				// A value that does not start with https holds only a token, and it is turned into
				// a query string. For example, token T with the flag true becomes "?$skiptoken=T",
				// and with false it becomes "?$deltatoken=T".
				if (deltaOrSkipLink != null && !deltaOrSkipLink.startsWith("https")) {
					LOGGER.finest("initial deltaOrSkipLink = " + deltaOrSkipLink);
					LOGGER.finest("isSkipToken = " + isSkipToken);
					LOGGER.finest("deltaTokenLink = " + deltaOrSkipLink);
					LOGGER.info("migrating current token to full delta url ");
					deltaOrSkipLink = "?$" + (isSkipToken ? "skip" : "delta") + "token=" + deltaOrSkipLink;
					LOGGER.info("deltaTokenLink = " + deltaOrSkipLink);
				}
				LOGGER.finest("initial deltaOrSkipLink = " + deltaOrSkipLink);
				LOGGER.finest("isSkipToken = " + isSkipToken);

				List<Message> messages = new ArrayList<>();
				// Only one page of at most fetchSize messages is read per run. The next run
				// continues from the link that is saved below.
				DeltaGetResponse deltaResponse = graph.incrementalSync(folder.getData().getId(), fetchSize,
						deltaOrSkipLink);
				if (deltaResponse.getValue() != null) {
					if (deltaResponse.getValue().isEmpty() == false) {
						messages.addAll(deltaResponse.getValue());
					}

					LOGGER.info("messages.size() => " + messages.size());
					// A delta link means the folder has been read to the end, so later runs
					// receive only changes. Otherwise the next-page link is kept and marked with
					// the skip flag.
					if (deltaResponse.getOdataDeltaLink() != null) {
						LOGGER.info("received deltaResponse.getOdataDeltaLink()");
						deltaOrSkipLink = deltaResponse.getOdataDeltaLink();
						isSkipToken = false;
						LOGGER.log(Level.FINEST, "deltaLink = " + deltaOrSkipLink);
					} else {
						LOGGER.info("received deltaResponse.getOdataNextLink() = ");
						deltaOrSkipLink = deltaResponse.getOdataNextLink();
						isSkipToken = true;
						LOGGER.log(Level.FINEST, "skipLink = " + deltaOrSkipLink);
					}
					LOGGER.info("isSkipToken = " + isSkipToken);
				}

				LOGGER.info("total messages fetched => " + messages.size());

				// Only service type 1 refreshes the token between messages.
				boolean isExchangeOnline = config.getExchangeServiceType() == 1;
				for (Message emailMessage : messages) {
					// Cached data is cleared first so the body text and attachments of the
					// previous message are never reused.
					emailContext.clearMessageDetails();
					emailContext.setMessage(emailMessage);
					boolean passedFilter = false;
					boolean postProcessOnly = false;
					boolean isIncludeExcludeFilter = false;
					LOGGER.info("isExchangeOnline = " + isExchangeOnline);
					try {
						// The token is checked before each message so a long page cannot outlast
						// it. A refreshed token is stored under the mailbox's mail address, or
						// under the user principal name when there is no mail address. A refresh
						// failure aborts the whole folder.
						if (isExchangeOnline) {
							OAuthToken currentToken = graph.getOauthToken();
							OAuthToken token = (OAuthToken) getFreshTokenIfRequires(ctx, currentToken.getRefreshToken(),
									currentToken.getExpiryTime());
							if (token != null) {

								if (Objects.isNull((token.getAccessToken()))) {
									throw new Exception("Invalid MS Graph Credentials");
								}
								graph.setOauthToken(token);

								User user = graph.getUser();
								String email = (user.getMail() == null) ? user.getUserPrincipalName()
										: user.getMail();
								LOGGER.finest("emailid => " + email);
								config.getUserToken().put(email, token);
								ImportManager importManager = ctx.getImportManager();
								importManager.updateImportJob(ctx.getImportJob());
							}
						}
					} catch (Exception e) {
						ctx.getLogger().severe("Failed to get refresh token.");
						throw new CaptureException(e.getMessage(), e);
					}
					try {
						// Nested message attachments are expanded before filtering. This lets
						// their inner file attachments be extracted together with the outer
						// message's own attachments in extractAttachments.
						if (config.isProcessAttachedEmail()) {
							LOGGER.info("MS Graph: Start processing nested email for attachment");
							ctx.getLogger().info("MS Graph: Start processing nested email for attachment");
							if (emailMessage.getHasAttachments()) {
								if (emailContext.getAttachmentList() == null) {
									fetchAttachments();
								}
								List<Attachment> nestedAttachedFiles = new ArrayList<Attachment>();
								for (Attachment attachment : emailContext.getAttachmentList()) {
									if (attachment instanceof ItemAttachment
											&& ("message/rfc822".equalsIgnoreCase(attachment.getContentType()))) {

										List<Attachment> nestedEmailAttachments = graph
												.getNestedEmailAttachments(emailMessage.getId(), attachment.getId());
										nestedAttachedFiles.addAll(processNestedEmailMessage(nestedEmailAttachments));

									}
								}

								if (nestedAttachedFiles.size() > 0) {
									ctx.getLogger().info("Adding nested file attachment for processing, count="
											+ nestedAttachedFiles.size());
									emailContext.setNestedExchangeAttachments(nestedAttachedFiles);
								}
								ctx.getLogger()
										.info("Graph API Email : End of processing nested email. number of attachments = "
												+ nestedAttachedFiles.size());
							}
						}
						// A message is imported when it passes the search filters and the
						// attachment filter. With post-process include/exclude enabled, a miss on
						// the attachment filter instead marks the message for post-processing
						// only, with no import.
						passedFilter = passesFilter(emailMessage);

						// file filter
						isIncludeExcludeFilter = includeExcludeFilter();

						if (config.isPostProcessIncludeExclude()) {
							if (!isIncludeExcludeFilter) {
								ctx.getLogger().info(
										"Marking email for post processing as all the filter criteria failed.");
								postProcessOnly = true;
							}
						} else {
							passedFilter = passedFilter && isIncludeExcludeFilter;
						}

					} catch (RuntimeException ce) {
						// A runtime failure whose cause is set and is not a ServiceLocalException
						// marks the message for post-processing only. Otherwise the flags already
						// set decide what happens to it.
						if (ce.getCause() != null && ce.getCause() instanceof ServiceLocalException == false) {
							ctx.getLogger().log(Level.WARNING, ce.getMessage(), ce);
							postProcessOnly = true;
						}
					}

					try {
						LOGGER.info("passedFilter = " + passedFilter);
						LOGGER.info("isIncludeExcludeFilter = " + isIncludeExcludeFilter);
						if (passedFilter || postProcessOnly) {
							processMessage(ctx, emailMessage, postProcessOnly, processedTokens);
						}
					} catch (CaptureException ce) {
						ctx.getLogger().log(Level.WARNING, ce.getMessage(), ce);
						// A retryable failure sets erroredImports, so the sync link does not
						// advance and the message is read again next run. Other failures are only
						// logged.
						if (shouldRetry(ce, ctx, processedTokens)) {
							erroredImports = true;
						}

					}

				}

				// The link is saved only if no message in this account so far was skipped or left
				// for retry.
				boolean shouldUpdateSyncState = shouldUpdateSyncState();

				if (shouldUpdateSyncState) {
					// update SyncState.
					if (syncState == null) {

						// First run for this folder and job, so a new record is created. The
						// folder ID is stored as both the folder path and the folder ID.
						syncState = new EmailSyncState();
						syncState.setJobID(ctx.getImportJob().getJobID());
						syncState.setAccountID(importAccountID);
						syncState.setFolderPath(folder.getData().getId());
						syncState.setFolderID(folder.getData().getId());
						syncState.setSyncState(deltaOrSkipLink + "::::" + isSkipToken);
						syncState.setSyncStateID(syncStateID);
						syncState.setDateCreated(System.currentTimeMillis());
						syncState.setDateModified(System.currentTimeMillis());
						ctx.getImportManager().createEmailSyncState(syncState);
						ctx.getLogger().info("Created new graph sync status for job id = " + ctx.getImportJob().getJobID()
								+ " , Account id =" + importAccountID);
					} else {

						// An existing record keeps its creation data; only the link, the folder ID
						// and the modified time change.
						syncState.setFolderID(folder.getData().getId());
						syncState.setSyncState(deltaOrSkipLink + "::::" + isSkipToken);
						syncState.setDateModified(System.currentTimeMillis());
						ctx.getImportManager().updateEmailSyncState(syncState);
						ctx.getLogger().info("Updated graph sync status for job id = " + ctx.getImportJob().getJobID()
								+ " , Account id =" + importAccountID);
					}

				}
			} catch (Exception e) {
				// The error is held back so the HA tokens are still cleaned up before it is
				// rethrown.
				lastException = e;
			} finally {
				ImportManager importManager = ctx.getImportManager();
				for (ImportHATokenEntity token : processedTokens) {
					// deleteHAToken reads the token from the context, so each token is placed on
					// the context before it is deleted. A failed delete is logged and does not
					// stop the others.
					ctx.setImportHATokenEntity(token);
					try {
						importManager.deleteHAToken(ctx);
					} catch (CaptureException e) {
						ctx.getLogger().severe("Failed to delete HA token " + token.getTokenID());
					}
				}
				if (lastException != null) {
					throw new CaptureException(lastException);
				}

			}
		}

		catch (Exception e) {
			// Every failure, including the one rethrown above, is logged here and wrapped again,
			// so the caller always gets a CaptureException.
			ctx.getLogger().log(Level.WARNING, e.getMessage(), e);
			throw new CaptureException(e);
		} finally {
			folderProcessingTime.stop(folderProcessingToken);
		}
		// DMS PhaseMetric
		Event foldersImportedMetric = Event.create(metrics, "totalFoldersImported",
				DMS_LITERALS.getString("EMAIL_TOTAL_FOLDERS_IMPORTED"));
		// The folder counter rises only when the folder finished without an exception.
		foldersImportedMetric.deriveMetric(511);
		foldersImportedMetric.occurred();
	}

	/**
	 * Imports one message as one batch. The order of steps matters: script event, HA token, token
	 * state, cleanup of a stale batch, note, batch creation, file extraction, document import,
	 * release or delete, and then post-processing. A return before processedTokens is updated
	 * leaves the HA token in place.
	 */
	private void processMessage(ImportProcessorContext processorContext, Message message, boolean postProcessOnly,
			List<ImportHATokenEntity> processedTokens) throws CaptureException {
		boolean failedImport = false;

		String messageID = getMessageID(message);
		processorContext.getLogger()
				.fine("Processing message [" + messageID + "][" + message.getSubject() + "]");
		if (processorContext.getLogger().isLoggable(Level.FINE)) {
			try {
				// all details except the message body
				int detailsMask = 15;
				String details = getMessageDetails(message, processorContext, "; ", detailsMask);

				processorContext.getLogger().fine("Message Details: " + details);
			} catch (Exception e) {
				processorContext.getLogger().log(Level.WARNING, "Unable to log message details", e);
			}

		}

		// The newMessage script runs only for messages being imported, and only when the job has a
		// script. If the script sets cancel, the message is left without an HA token, a batch or
		// post-processing.
		if (!postProcessOnly && processorContext.getImportJob().getScriptID() != null
				&& !processorContext.getImportJob().getScriptID().trim().isEmpty()) {
			try {
				processorContext.setCancel(Boolean.FALSE);
				processorContext.getLogger().info("Invoking newMessage event.");
				CaptureScriptEngines.invokeFunction(processorContext.getScriptEngine(), "newMessage", processorContext,
						emailContext);
			} catch (ScriptException e) {
				throw new CaptureException(e);
			} catch (NoSuchMethodException e) {
				// No problem. No handler defined.
				processorContext.getLogger().warning(e.getMessage());
			}

			if (processorContext.getCancel()) {
				processorContext.getLogger().finest("processMessage canceled by script.");
				return;
			}
		}
		ImportManager importManager = processorContext.getImportManager();
		// The token ID is the Internet message ID. If the context holds no token after
		// createHAToken, the message is skipped, and skippedImports keeps the folder's sync link
		// from advancing.
		importManager.createHAToken(getTokenID(message), processorContext);
		if (processorContext.getImportHATokenEntity() == null) {
			skippedImports = true;

			return;
		}
		// A post-process-only message gets the failure action and no batch.
		if (postProcessOnly) {
			postProcessMessage(processorContext, message, true);
			processedTokens.add(processorContext.getImportHATokenEntity());
			return;
		}

		Noun metrics = Noun.create(
				"/DC/importprocessor/ExchangeEmailSource/" + processorContext.getImportJob().getJobName(),
				"DC_ExchangeEmailSource");
		PhaseEvent msgProcessingTime = PhaseEvent.create(metrics, "processMessage",
				DMS_LITERALS.getString("EMAIL_PROCESS_MESSAGE_PHASE"));
		msgProcessingTime.deriveMetric(511);
		// Start Event
		long msgProcessingToken = msgProcessingTime.start();
		try {
			byte[] tokenStateBytes = processorContext.getImportHATokenEntity().getTokenState();
			HATokenState tokenState;
			try {
				// Token state carries over between attempts. The attempt counter is raised before
				// any work, and TokenListener writes it back on the next batch or document event,
				// which lets shouldRetry stop after more than three attempts.
				tokenState = HATokenState.deserializeFromByteArray(tokenStateBytes);
			} catch (Exception e) {
				throw new CaptureException("Error reading token state", e);
			}
			tokenState.setAttemptsCount(tokenState.getAttemptsCount() + 1);

			TokenListener tokenListener = new TokenListener(tokenState, processorContext);
			// If an earlier attempt already released the batch, no new batch is built. The message
			// goes straight to the delete check and post-processing.
			if (!tokenState.isBatchReleased()) {
				String batchLockID = tokenState.getBatchLockID();
				// A lock ID left by an earlier attempt points to a batch that may be partial, so
				// that batch is deleted first and the retry starts clean. A BatchLockException
				// here only means the lock is already gone.
				if (batchLockID != null && !batchLockID.trim().isEmpty()) {
					try {
						BatchLockEntity ble = processorContext.getBatchManager().findBatchLockByID(batchLockID);
						processorContext.setBatchLock(ble);
						if (ble != null) {
							importManager.deleteBatch(processorContext, tokenListener);
						}
					} catch (BatchLockException e) {
						processorContext.getLogger().info("Attempted to delete a batch we no longer have a lock for.");
					}
				}
				processorContext.getLogger().info("[" + messageID + "] Creating note");
				// The note is kept in currentNote, which processAttachment also reads when notes
				// are stored on documents.
				currentNote = createNote(message, processorContext);

				BatchEntity batchEntity = importManager.initializeBatch(processorContext);
				LOGGER.finest("config.getNoteLocation() = " + config.getNoteLocation() + "\nNOTE_LOCATION_BATCH = "
						+ NOTE_LOCATION_BATCH + "\ncurrentNote = " + currentNote);
				if (config.getNoteLocation() == NOTE_LOCATION_BATCH) {
					processorContext.getLogger().info("[" + messageID + "] Setting batch comment");
					batchEntity.setComment(currentNote.getBytes(StandardCharsets.UTF_8));
				}
				// The account name is recorded as the batch's workstation ID.
				batchEntity.setWorkstationID(importAccountID);

				// Set batch priority
				if (config.isDetermineBatchPriority()) {
					try {
						processorContext.getLogger().info("[" + messageID + "] Setting batch priority");
						setBatchPriority(batchEntity, message);
					} catch (Exception e) {
						throw new CaptureException("Error obtaining priority from message.", e);
					}
				}

				try {
					processorContext.getLogger().info("[" + messageID + "] Creating batch");
					importManager.createBatch(batchEntity, processorContext, tokenListener);
				} catch (BatchLockException e) {
					throw new CaptureException("Failed to obtain lock on batch.", e);
				}
				String tempDir = System.getProperty("java.io.tmpdir");

				// get the batchID
				BatchLockEntity ble = processorContext.getBatchManager()
						.findBatchLockByID(processorContext.getBatchLock().getId());
				BatchEntity batch = ble.getBatch();
				String batchID = batch.getId();
				File attachmentsDir = new File(tempDir, "CaptureImport" + File.separator + batchID);
				if (!attachmentsDir.exists()) {
					// If the directory cannot be created, the message fails before any file is
					// written.
					if (!attachmentsDir.mkdirs()) {
						throw new CaptureException(
								"Failed to create attachments folder " + attachmentsDir.getAbsolutePath());
					}
				}
				List<File> attachments = new ArrayList<File>();
				try {
					// Order codes map to the switch below: 0 is the body as text, 1 is the body as
					// eml, 2 is the whole message as eml, and 3 is the attachments. Each code is
					// also gated by its own configuration flag, so a listed code can produce no
					// file.
					List<Integer> attachmentOrder = config.getEmailDocumentOrder();
					if (attachmentOrder == null || attachmentOrder.isEmpty()) {
						// body text, body eml, attachments, entire email
						attachmentOrder = Arrays.asList(DOCUMENT_ORDERING_MESSAGE_BODY_FILE, DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE, DOCUMENT_ORDERING_ATTACHMENTS, DOCUMENT_ORDERING_ENTIRE_EMLFILE);
					}
					for (Integer attachmentType : attachmentOrder) {
						switch (attachmentType.intValue()) {
							case DOCUMENT_ORDERING_MESSAGE_BODY_FILE:
								// message body as text
								if (config.isIncludeMessageBodyFile()
										&& config.getIncludeMessageBodyOption() == IMPORT_MSG_BODY_AS_TEXT) {
									File messageTextFile = new File(attachmentsDir, "_Message_Body_.txt");
									// The text body is fetched only if filtering or the note has
									// not already cached it.
									if (emailContext.getBodyText() == null) {
										emailContext.setBodyText(graph.getMessageInText(message.getId()));
									}
									new GraphApiMessageUtil(graph, message,
											processorContext.getImportJob().getJobName())
													.saveTextMessageBody(messageTextFile, emailContext.getBodyText());
									attachments.add(messageTextFile);
								}
								break;
							case DOCUMENT_ORDERING_MESSAGE_BODY_EMLFILE:
								// message body as eml
								if (config.isIncludeMessageBodyFile()
										&& config.getIncludeMessageBodyOption() == IMPORT_MSG_BODY_AS_EML) {
									File messageBodyFile = new File(attachmentsDir, "_Message_Body_.eml");

									new GraphApiMessageUtil(graph, message,
											processorContext.getImportJob().getJobName())
													.saveMessageBody(messageBodyFile, null);
									attachments.add(messageBodyFile);
								}
								break;
							case DOCUMENT_ORDERING_ENTIRE_EMLFILE:
								// entire email message
								if (config.isIncludeEntireEMLFile()) {
									File messageBodyFile = new File(attachmentsDir, "_Email_Message_.eml");
									new GraphApiMessageUtil(graph, message,
											processorContext.getImportJob().getJobName())
													.saveMessageBody(messageBodyFile, null);
									attachments.add(messageBodyFile);
								}
								break;
							case DOCUMENT_ORDERING_ATTACHMENTS:
								// attachments
								if (emailContext.getAttachmentList() == null) {
									fetchAttachments();
								}
								extractAttachments(processorContext, attachmentsDir, attachments);
								break;
						}
					}

					for (File attachmentFile : attachments) {
						// Files are imported in the order they were collected. The first file that
						// reports failure stops the rest and marks the import as failed.
						failedImport = !processAttachment(processorContext, attachmentFile, message, tokenListener);
						if (failedImport) {
							processorContext.getLogger().warning("Importing of attachments failed");
							break;
						}
					}
				} catch (Exception e) {
					throw new CaptureException("Error extracting attachments", e);
				} finally {
					// The temporary directory is removed whether extraction and import succeeded
					// or not.
					cleanupAttachmentsDir(attachmentsDir);
				}
				// Only a successful batch with at least one item is released. Through
				// TokenListener, releaseBatch also marks the token state as released.
				if (!failedImport && (processorContext.getBatchLock().getBatch().getItemCount() > 0)) {
					importManager.releaseBatch(processorContext, tokenListener);
				}
			}
			// && binds tighter than ||, so the batch is deleted when the import failed, or when a
			// lock is still held on a batch that has no items.
			if (failedImport || processorContext.getBatchLock() != null
					&& processorContext.getBatchLock().getBatch().getItemCount() == 0) {
				try {
					importManager.deleteBatch(processorContext, tokenListener);
				} catch (BatchLockException e) {
					throw new CaptureException("Failed to delete batch for failed Import.", e);
				}
			}

			// Post-processing runs for both outcomes, passing the failure flag. Only after it
			// finishes is the token queued for deletion.
			postProcessMessage(processorContext, message, failedImport);

			processedTokens.add(processorContext.getImportHATokenEntity());
		}

		finally {
			// Stop Event
			msgProcessingTime.stop(msgProcessingToken);
		}
		// DMS PhaseMetric
		Event messagesImportedMetric = Event.create(metrics, "totalMessagesImported",
				DMS_LITERALS.getString("EMAIL_TOTAL_MESSAGES_IMPORTED"));
		// This counter rises only for messages that reached the end of processMessage without an
		// exception.
		messagesImportedMetric.deriveMetric(511);
		messagesImportedMetric.occurred();

	}

	/**
	 * Marks the message read, then applies the option for the outcome: 0 deletes, 1 moves, and 3
	 * forwards then deletes. Any other value leaves the message in place, marked read. A script
	 * may cancel a delete or a move, but not a forward.
	 */
	private void postProcessMessage(ImportProcessorContext ctx, Message message, boolean failure)
			throws CaptureException {

		Noun metrics = Noun.create("/DC/importprocessor/ExchangeEmailSource/" + ctx.getImportJob().getJobName(),
				"DC_ExchangeEmailSource");
		PhaseEvent postProcessMessage = PhaseEvent.create(metrics, "postProcessMessage",
				DMS_LITERALS.getString("POST_PROCESS_JOB_COMPLETE"));
		postProcessMessage.deriveMetric(511);
		long postProcessMessageToken = postProcessMessage.start();
		try {
			{
				try {
					// The message is marked read first, so it stays read even if the later delete,
					// move or forward fails.
					graph.markMessageAsRead(message.getId());
				} catch (Exception e) {
					throw new CaptureException("Failed to mark message as read", e);
				}

				ctx.getLogger().info("Post-processing message for " + (failure ? "failed" : "successful") + " condition.");
				int option = failure ? config.getPostProcessingFailureOption()
						: config.getPostProcessingSuccessOption();

				if (option == 0) {
					// delete

					if (ctx.getImportJob().getScriptID() != null
							&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
						try {
							ctx.setCancel(Boolean.FALSE);
							ctx.getLogger().info("Invoking deleteMessage event.");
							CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "deleteMessage", ctx, emailContext);
						} catch (ScriptException e) {
							throw new CaptureException(e);
						} catch (NoSuchMethodException e) {
							// No problem. No handler defined.
							ctx.getLogger().warning(e.getMessage());
						}

						if (ctx.getCancel()) {
							ctx.getLogger().finest("deleteMessage canceled by script.");
							// A cancel from the script leaves the message in the mailbox, already
							// marked read.
							return;
						}
					}

					// delete from server
					ctx.getLogger().info("Marking message for deletion.");
					try {
						graph.deleteMessage(message.getId());
					} catch (Exception e) {
						throw new CaptureException("Failed to delete message during post-processing.", e);
					}
				} else if (option == 1) {
					// move to folder
					if (ctx.getImportJob().getScriptID() != null
							&& !ctx.getImportJob().getScriptID().trim().isEmpty()) {
						try {
							ctx.setCancel(Boolean.FALSE);
							ctx.getLogger().info("Invoking moveMessage event.");
							CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "moveMessage", ctx, emailContext);
						} catch (ScriptException e) {
							throw new CaptureException(e);
						} catch (NoSuchMethodException e) {
							// No problem. No handler defined.
							ctx.getLogger().finest(e.getMessage());
						}

						if (ctx.getCancel()) {
							ctx.getLogger().finest("moveMessage canceled by script.");
							return;
						}
					}

					// The destination is the folder that createMovetoFolders resolved for this
					// outcome.
					Node<MailFolder> moveToFolder = failure ? failureMoveToFolder : successMoveToFolder;
					try {
						ctx.getLogger().info("Moving message to specified folder.");
						graph.moveMessage(message.getId(), moveToFolder.getData().getId());
					} catch (Exception e) {
						throw new CaptureException("Failed to move message during post-processing.", e);
					}
				} else if (option == 3) {
					// forward and delete
					String recipientEmailId = (failure) ? config.getPostProcessingFailureForwardToEmail()
							: config.getPostProcessingSuccessForwardToEmail();
					try {
						ctx.getLogger().info("Forwarding message to a specified email ID.");
						// The forward comes before the delete, so a failed forward leaves the
						// message in the mailbox.
						graph.forwardMessage(message.getId(), recipientEmailId);
						ctx.getLogger().info("Forwarded the message");
						ctx.getLogger().info("Marking message for deletion");
						graph.deleteMessage(message.getId());
						ctx.getLogger().info("Message Deleted");
					} catch (Exception e) {
						throw new CaptureException("Failed to delete and forward the message during post-processing.",
								e);
					}
				}
			}
		} finally {
			postProcessMessage.stop(postProcessMessageToken);
		}
	}

	private String getMessageID(Message message) {
		// The Internet message ID doubles as the HA token ID. A message without one fails here
		// with a NullPointerException.
		Objects.requireNonNull(message.getInternetMessageId(), "message id can not be null");
		return message.getInternetMessageId();
	}

	private String getTokenID(Message message) {
		return getMessageID(message);
	}

	/**
	 * A blank folder name for a selected move option is a configuration error and stops the
	 * account.
	 */
	private void createMovetoFolders() throws CaptureException {
		// 1 = move to folder
		if (config.getPostProcessingSuccessOption() == POST_PROCESSING_MOVE) {
			String folder = config.getPostProcessingSuccessMoveFolder();
			if ((folder == null) || folder.trim().isEmpty()) {
				throw new CaptureException("Success Move-To folder not specified.");
			}
			successMoveToFolder = createFolderStructure(folder);
		}
		if (config.getPostProcessingFailureOption() == POST_PROCESSING_MOVE) {
			String folder = config.getPostProcessingFailureMoveFolder();
			if ((folder == null) || folder.trim().isEmpty()) {
				throw new CaptureException("Failure Move-To folder not specified.");
			}
			failureMoveToFolder = createFolderStructure(folder);
		}
	}

	/**
	 * Random display name and initial ID of the placeholder root, created once per instance.
	 * scanFolders later replaces the ID with the real top-level parent ID so that folders can be
	 * created under it.
	 */
	private final String uuid_root = UUID.randomUUID().toString();
	private Node<MailFolder> dummyRootFolder = null;

	/**
	 * A path with slashes is walked one segment at a time. Each segment is looked for in the
	 * current node and its direct children (depth 1) and created when absent. For example,
	 * "Done/Ok" finds or creates Done under the root, then Ok under Done. A single name is
	 * searched up to five levels deep and otherwise created directly under the root.
	 */
	private Node<MailFolder> createFolderStructure(String dir) {
		String[] paths = dir.split("/");
		Node<MailFolder> root = dummyRootFolder;
		if (paths.length > 1) {
			for (String path : paths) {
				Node<MailFolder> folder = findFolder(root, path, 1);
				if (folder == null) {
					root = createSubFolder(root, path);
				} else {
					root = folder;
				}
			}
		} else {
			Node<MailFolder> folder = findFolder(root, dir, 5);
			if (folder == null) {
				root = createSubFolder(root, dir);
			} else {
				root = folder;
			}
		}
		return root;
	}

	/**
	 * Reads the top-level folders in pages of 25 and builds the whole tree under a hidden
	 * placeholder root, which every folder lookup starts from. It runs once per account, after the
	 * connection succeeds.
	 */
	private void listFolders() {
		MailFolderCollectionResponse folders = graph.getFolders(25);
		// Hidden placeholder root that holds the mailbox's top-level folders
		MailFolder folder = new MailFolder();
		folder.setIsHidden(true);
		folder.setId(uuid_root);
		folder.setDisplayName(uuid_root);

		dummyRootFolder = new Node<>(folder);

		scanFolders(folders, dummyRootFolder);
	}

	// Recursively builds the folder tree below the given parent, following page links.
	private void scanFolders(MailFolderCollectionResponse folders, Node<MailFolder> parent) {
		String nextPageLink;
		// Each page is walked fully before the next-page link is followed. Child folders are
		// loaded recursively, so the tree is complete before any lookup.
		while (folders != null) {
			for (MailFolder folder : folders.getValue()) {
				// the placeholder root takes the id of the real top-level parent folder
				if (uuid_root.equals(parent.getData().getDisplayName())) {
					parent.getData().setId(folder.getParentFolderId());
				}
				Node<MailFolder> child = parent.addChild(folder);
				// If the folder has more sub-folders call this method
				// recursively.
				if (folder.getChildFolderCount().intValue() > 0) {
					scanFolders(graph.getChildFolders(folder.getId()), child);
				}
			}
			nextPageLink = folders.getOdataNextLink();
			// A missing or empty next-page link ends paging.
			if (nextPageLink == null || nextPageLink.isEmpty()) {
				break;
			}
			folders = graph.getFolders(nextPageLink, 25);
		}
	}

	/**
	 * Creates the folder in the mailbox and adds it to the in-memory tree, so later lookups in the
	 * same run find it without another scan. A null node creates a top-level folder under the
	 * placeholder root.
	 */
	private Node<MailFolder> createSubFolder(Node<MailFolder> node, String folderName) {
		try {
			if (node == null) {
				MailFolder newFolder = graph.createMailFolder(null, folderName);

				return dummyRootFolder.addChild(newFolder);
			} else {
				MailFolder newFolder = graph.createMailFolder(node.getData().getId(), folderName);
				return node.addChild(newFolder);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			throw e;
		}
	}

	/**
	 * Read-only counterpart of createFolderStructure: a path segment that is not found returns
	 * null instead of creating a folder.
	 */
	private Node<MailFolder> findSubFolder(Node<MailFolder> rootNode, String dir) {
		String[] paths = dir.split("/");
		Node<MailFolder> root = rootNode;
		if (paths.length > 1) {
			for (String path : paths) {
				Node<MailFolder> folder = findFolder(root, path, 1);
				if (folder == null) {
					return null;
				} else {
					root = folder;
				}
			}
		} else {
			return findFolder(root, dir, 5);
		}
		return root;
	}

	/**
	 * Depth-first, case-insensitive search by display name. The start node is checked first, then
	 * its children in order, descending into a child only while the reduced depth stays above
	 * zero. Depth 5 reaches five levels below the start, while depth 1 checks only the start and
	 * its direct children. The first match in pre-order wins, so a name nested under an earlier
	 * sibling can be found before a later sibling with the same name.
	 */
	private Node<MailFolder> findFolder(Node<MailFolder> rootNode, String folderName, int depth) {
		Node<MailFolder> node;
		--depth;
		if (folderName.equalsIgnoreCase(rootNode.getData().getDisplayName())) {

			return rootNode;
		} else {
			List<Node<MailFolder>> list = rootNode.getChildren();
			if (list != null) {
				Iterator<Node<MailFolder>> iterator = list.iterator();
				while (iterator.hasNext()) {
					node = iterator.next();
					if (folderName.equalsIgnoreCase(node.getData().getDisplayName())) {
						return node;
					} else {
						if (depth > 0) {
							if (node.hasChildren()) {
								Node<MailFolder> childNode = findFolder(node, folderName, depth);
								if (childNode != null) {
									return childNode;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	private List<InternetMessageHeader> loadInternetMessageHeaders(Message message) {
		// Headers are fetched only on first use and stored on the message object for later calls.
		if (message.getInternetMessageHeaders() == null) {
			message.setInternetMessageHeaders(graph.getInternetMessageHeadersForMessage(message.getId()));
		}
		return message.getInternetMessageHeaders();
	}

	/**
	 * The note uses the configured mask and puts each detail on its own line.
	 */
	private String createNote(Message message, ImportProcessorContext ctx) {
		return getMessageDetails(message, ctx, "\n", config.getNoteMask());
	}

	/**
	 * Builds labelled entries from the mask bits: 1 is RECV, 2 is FROM, 4 is TO, CC and BCC (each
	 * only when not empty), 8 is SUBJ, and NOTEMASK_MESSAGE is the plain-text body, fetched once
	 * and cached. For example, mask 3 with a newline separator gives a RECV line followed by a
	 * FROM line.
	 */
	private String getMessageDetails(Message message, ImportProcessorContext ctx, String separator, int detailsMask) {
		String emailReceivedDate = String.valueOf(message.getReceivedDateTime());
		String emailSubject = message.getSubject();
		String addresses = "";
		LOGGER.info("detailsMask = " + detailsMask);
		LOGGER.info("(detailsMask & NOTEMASK_MESSAGE) = " + (detailsMask & NOTEMASK_MESSAGE));
		StringBuilder note = new StringBuilder();
		// received date
		if ((detailsMask & NOTEMASK_DATETIME) > 0) {
			note.append("RECV: ").append(emailReceivedDate).append(separator);
		}
		// The sender is formatted as "Name <address>", or as "<address>" when there is no name. A
		// message without a sender leaves FROM empty.
		if (message.getFrom() != null && message.getFrom().getEmailAddress() != null)
			addresses = getAddressesNameAndAddress(Collections.singletonList(message.getFrom()));
		// from
		if ((detailsMask & NOTEMASK_FROM) > 0) {
			note.append("FROM: ").append(addresses).append(separator);
		}
		// recipients
		if ((detailsMask & NOTEMASK_TO) > 0) {
			String addressString = getAddressesNameAndAddress(message.getToRecipients());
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
		// subject
		if ((detailsMask & NOTEMASK_SUBJECT) > 0) {
			note.append("SUBJ: ").append(emailSubject).append(separator);
		}
		if ((detailsMask & NOTEMASK_MESSAGE) > 0) {
			if (emailContext.getBodyText() == null) {
				emailContext.setBodyText(graph.getMessageInText(message.getId()));
			}
			note.append("MESSAGE: ").append(emailContext.getBodyText()).append(separator);
		}
		return note.toString();
	}

	/**
	 * Maps Graph importance to a mail priority from 1 to 5 (high 1, normal 3, low 5), then maps
	 * that to a batch priority: below 3 is high, 3 is normal, and above 3 is low.
	 */
	private void setBatchPriority(BatchEntity batchEntity, Message message) {
		int mailPriority = 3;
		// String.valueOf turns a null importance into "null", which contains no keyword and no
		// digit, so the priority stays 3.
		String mailPriorityStrings = String.valueOf(message.getImportance());
		if (mailPriorityStrings != null && !mailPriorityStrings.isEmpty()) {

			String priorityString = mailPriorityStrings.toUpperCase();
			if (priorityString.contains("HIGH")) {
				mailPriority = 1;
			} else if (priorityString.contains("LOW")) {
				mailPriority = 5;
			} else if (priorityString.contains("NORMAL")) {
				mailPriority = 3;
			} else {
				// When there is no keyword, the first digit decides. For example, "P2" gives 2,
				// which becomes the high batch priority.
				for (int idx = 0; idx < priorityString.length(); ++idx) {
					if (Character.isDigit(priorityString.charAt(idx))) {
						mailPriority = Integer.parseInt(priorityString.substring(idx, idx + 1));
						break;
					}
				}
			}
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
	 * Returns true without looking at attachments when the body file is imported even for messages
	 * without attachments, or in the default case below. Otherwise at least one non-inline
	 * attachment must pass both masks.
	 */
	private boolean includeExcludeFilter() {

		if (config.isIncludeMessageBodyFile() && config.isIncludeMessageBodyWithoutAttachments()) {
			return true;
		}

		String includeAttachmentRegex = config.getAttachmentsIncludeMaskRegEx();

		String excludeAttachmentRegex = config.getAttachmentsExcludeMaskRegEx();
		LOGGER.info("excludeAttachmentRegex = " + excludeAttachmentRegex);
		LOGGER.info("StringUtil.isEmpty(excludeAttachmentRegex) = " + StringUtil.isEmpty(excludeAttachmentRegex));
		// to match default scenario
		if (".*\\..*".equals(includeAttachmentRegex) && StringUtil.isEmpty(excludeAttachmentRegex)) {
			LOGGER.info("standard filter ");
			return true;
		}
		return isIncludeExcludeAttachment(includeAttachmentRegex, excludeAttachmentRegex);
	}

	/**
	 * Case-insensitive substring test that slides regionMatches over each start position. For
	 * example, "Invoice 42" with "voice" matches at index 2. A pattern longer than the text gives
	 * a negative bound, so the loop never runs and the result is false. A null on either side also
	 * gives false.
	 */
	protected boolean containsIgnoreCase(String text, String pattern) {
		if ((pattern == null) || text == null) {
			return false;
		}
		int len = text.length() - pattern.length();
		for (int i = 0; i <= len; ++i) {
			if (text.regionMatches(true, i, pattern, 0, pattern.length())) {
				return true;
			}
		}
		return false;
	}

	private boolean isFromAddressMatches(Message message, String filterValue) {

		return containsIgnoreCase(message.getFrom().getEmailAddress().getAddress(), filterValue);
	}

	private boolean isSubjectMatches(Message message, String filterValue) {

		return containsIgnoreCase(message.getSubject(), filterValue);
	}

	/**
	 * Body filtering shares the cached text body with the note and the body file, so the body is
	 * fetched only once.
	 */
	private boolean isContentMatches(Message message, String filterValue) {
		if (emailContext.getBodyText() == null) {
			emailContext.setBodyText(graph.getMessageInText(message.getId()));
		}
		return containsIgnoreCase(emailContext.getBodyText(), filterValue);
	}

	/**
	 * Loads all attachments of the current message and caches them in the context as a mutable
	 * LinkedList. extractAttachments later appends nested attachments to that list. An already
	 * cached list is not replaced.
	 */
	private void fetchAttachments() {
		List<Attachment> attachmentList = new LinkedList<Attachment>();
		AttachmentCollectionResponse attachments = graph.getAttachments(emailContext.getMessage().getId());
		if (emailContext.getAttachmentList() == null) {
			LOGGER.info("attachments.getValue().size() = " + attachments.getValue().size());
			emailContext.setAttachmentList(attachmentList);
			if (attachments.getValue().isEmpty() == false) {
				attachmentList.addAll(attachments.getValue());
			}
			LOGGER.info("attachmentList.size() = " + attachmentList.size());
		} else {
			LOGGER.info("emailContext.getMessage().getAttachments() is not null");

		}
	}

	/**
	 * Returns true as soon as one non-inline attachment with a name fully matches the include mask
	 * and does not match the exclude mask. Both are case-insensitive. For example, include
	 * ".*\.pdf" accepts "a.PDF" but not "a.pdf.txt". With no attachments the result is false.
	 */
	private boolean isIncludeExcludeAttachment(String regexIncludePattern, String regexExcludePattern) {

		Pattern includePattern = null;
		Pattern excludePattern = null;
		boolean filenameMatches = false;
		if (regexIncludePattern != null && !regexIncludePattern.isEmpty()) {
			includePattern = Pattern.compile(regexIncludePattern, Pattern.CASE_INSENSITIVE);
		}
		if (regexExcludePattern != null && !regexExcludePattern.isEmpty()) {
			excludePattern = Pattern.compile(regexExcludePattern, Pattern.CASE_INSENSITIVE);
		}
		if (emailContext.getAttachmentList() == null) {
			fetchAttachments();
		}
		for (Attachment attachment : emailContext.getAttachmentList()) {
			if (!attachment.getIsInline()) {

				String filename = attachment.getName();
				if (filename == null)
					continue;
				filenameMatches = includePattern.matcher(filename).matches();
				if (!filenameMatches)
					continue;
				if (excludePattern != null) {
					filenameMatches = !excludePattern.matcher(filename).matches();
				}
				if (filenameMatches)
					break;
			}
		}
		return filenameMatches;
	}

	/**
	 * Saves each non-inline attachment that passes both masks into the batch directory and adds
	 * the file to the list. Nested attachments are appended to the cached list first, so they pass
	 * through the same masks.
	 */
	private void extractAttachments(ImportProcessorContext ctx, File attachDir, List<File> attachments)
			throws Exception {
		TreeMap<String, Integer> usedFilenames = new TreeMap<String, Integer>();
		List<Attachment> allAttachments = emailContext.getAttachmentList();
		if (emailContext.getNestedExchangeAttachments() != null
				&& emailContext.getNestedExchangeAttachments().size() > 0) {
			ctx.getLogger().info("Adding all nested attachments for extraction.");
			allAttachments.addAll(emailContext.getNestedExchangeAttachments());
		}
		for (Attachment attachment : allAttachments) {
			if (attachment.getIsInline()) {
				continue;
			}

			// Names may be MIME encoded-words, and decodeText turns them into plain text before
			// the masks are applied.
			String filename = MimeUtility.decodeText(attachment.getName());

			// Embedded messages get an .eml extension so they import as mail files.
			if ("message/rfc822".equalsIgnoreCase(attachment.getContentType()) && !filename.endsWith(".eml")) {
				filename = filename + ".eml";
			}
			String attachmentsMask = config.getAttachmentsIncludeMaskRegEx();

			boolean includeAttachment = Pattern.compile(attachmentsMask, Pattern.CASE_INSENSITIVE).matcher(filename)
					.matches();
			attachmentsMask = config.getAttachmentsExcludeMaskRegEx();
			if (includeAttachment && (attachmentsMask != null) && !attachmentsMask.isEmpty()) {
				includeAttachment = !Pattern.compile(attachmentsMask, Pattern.CASE_INSENSITIVE).matcher(filename)
						.matches();
			}
			if (includeAttachment) {
				filename = FileEx.toOSFriendlyFileName(filename);

				// The count is keyed by the cleaned name, and a repeat gets its count inserted
				// before the extension. For example, a second "scan.pdf" becomes "scan_2.pdf", a
				// third becomes "scan_3.pdf", and a second "README" becomes "README2".
				if (usedFilenames.containsKey(filename)) {
					Integer useCount = usedFilenames.get(filename) + 1;
					usedFilenames.put(filename, useCount);
					int dotPos = filename.lastIndexOf('.');
					if (dotPos >= 0) {
						filename = filename.substring(0, dotPos) + '_' + useCount + filename.substring(dotPos);
					} else {
						filename = filename + useCount.toString();
					}

				} else {
					usedFilenames.put(filename, 1);
				}
				File attachmentFile = new File(attachDir, filename);
				saveAttachment(ctx, attachmentFile, attachment);
				attachments.add(attachmentFile);
			}

		}
	}

	/**
	 * File attachments are written from their content bytes. Item attachments are exported by
	 * GraphApiMessageUtil using the attachment ID. Any other attachment type writes nothing.
	 */
	private void saveAttachment(ImportProcessorContext ctx, File fileDestination, Attachment attachment)
			throws Exception {
		FileOutputStream fos = null;
		long startTime = System.currentTimeMillis();
		Noun metrics = Noun.create("/DC/importprocessor/ExchangeEmailSource/" + ctx.getImportJob().getJobName(),
				"DC_ExchangeEmailSource");
		PhaseEvent saveAttachmentProcessingTime = PhaseEvent.create(metrics, "saveAttachment",
				DMS_LITERALS.getString("SAVE_ATTACHMENT_JOB_PHASE"));
		saveAttachmentProcessingTime.deriveMetric(511);
		long saveAttachmentProcessingTimeToken = saveAttachmentProcessingTime.start();
		try {
			if (attachment instanceof FileAttachment) {
				fos = new FileOutputStream(fileDestination);
				FileAttachment fileAttachment = (FileAttachment) attachment;
				fos.write(fileAttachment.getContentBytes());
			} else if (attachment instanceof ItemAttachment) {
				new GraphApiMessageUtil(graph, emailContext.getMessage(), ctx.getImportJob().getJobName()).saveMessageBody(fileDestination,
						attachment.getId());
			}
			// When a save takes at least MAX_ATTACHMENT_PROCESSING_TIME milliseconds,
			// updateHAToken is called for the current token.
			if ((System.currentTimeMillis() - startTime) >= MAX_ATTACHMENT_PROCESSING_TIME) {
				ctx.getImportManager().updateHAToken(ctx);
			}

			long totalTime = (System.currentTimeMillis() - startTime);
			ctx.getLogger().info("saveAttachment completed in " + totalTime + " ms");
		} finally {
			// The stream is closed in finally even if the write throws.
			if (fos != null) {
				fos.close();
			}
			saveAttachmentProcessingTime.stop(saveAttachmentProcessingTimeToken);
		}
	}

	/**
	 * Returns true to go on to the next file and false to fail the whole message. A cancel from
	 * newAttachment or createDocument, or a skip-mode importFile cancel, returns true. An
	 * abort-mode cancel, or an image error when the job's action is abort, returns false. Other
	 * errors throw.
	 */
	private boolean processAttachment(ImportProcessorContext ctx, File attachmentFile, Message message,
			ImportManagerListener tokenListener) throws CaptureException {

		ctx.getLogger().info("Processing attachment " + attachmentFile.getAbsolutePath());
		emailContext.setAttachmentFilename(attachmentFile.getAbsolutePath());
		if ((ctx.getImportJob().getScriptID() != null) && !ctx.getImportJob().getScriptID().trim().isEmpty()) {
			try {
				ctx.setCancel(Boolean.FALSE);
				ctx.getLogger().info("Invoking newAttachment event.");
				CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newAttachment", ctx, emailContext);
			} catch (ScriptException e) {
				throw new CaptureException(e);
			} catch (NoSuchMethodException e) {
				// No problem. No handler defined.
				ctx.getLogger().warning(e.getMessage());
			}

			if (ctx.getCancel()) {
				ctx.getLogger().finest("newAttachment canceled by script.");
				return true;
			}
		}
		Noun metrics = Noun.create("/DC/importprocessor/ExchangeEmailSource/" + ctx.getImportJob().getJobName(),
				"DC_ExchangeEmailSource");

		// Create a PhaseEvent with Noun and Event Name
		PhaseEvent attachmentProcessingTime = PhaseEvent.create(metrics, "processAttachment",
				DMS_LITERALS.getString("EMAIL_PROCESS_ATTACH_PHASE"));
		// Set DMS Request Metric
		attachmentProcessingTime.deriveMetric(511);
		// Start Event
		long attachmentProcessingToken = attachmentProcessingTime.start();
		try {
			ctx.getLogger().info("[" + attachmentFile.getAbsolutePath() + "] Creating document");
			DocumentEntity document = new DocumentEntity();
			document.setDocumentTitle(attachmentFile.getName());
			document.setDocumentPages(new ArrayList<DocumentPageEntity>());
			// 1 = note stored on the document
			if (config.getNoteLocation() == NOTE_LOCATION_DOCUMENT) {
				// currentNote was set by processMessage before any attachment was processed.
				document.setComment(currentNote.getBytes(StandardCharsets.UTF_8));
			}
			ctx.getLogger().info("[" + attachmentFile.getAbsolutePath() + "] Setting document metadata");
			setDocumentMetadata(ctx, document, message);
			ctx.setDocumentEntity(document);
			try {
				ctx.getImportManager().createDocument(ctx, tokenListener);
				if (ctx.getCancel()) {
					ctx.getLogger().info("createDocument canceled by script.");
					return true;
				}
				ctx.setImportSourceFile(attachmentFile.getAbsolutePath());
				ctx.getLogger().info("[" + attachmentFile.getAbsolutePath() + "] Importing attachment");
				ctx.getImportManager().importFile(ctx, tokenListener);
				if (ctx.getCancel()) {
					// 0 = skip the file, otherwise abort the batch
					boolean skip = ctx.getImportCancelAction().intValue() == 0;
					String msg = "importFile canceled by script. " + (skip ? "Skipping file." : "Aborting batch.");
					ctx.getLogger().info(msg);
					if (skip) {
						deleteEmptyDocument(ctx, tokenListener);
					}
					return skip;
				}
				// A document that has no pages after import is removed, so the batch is not left
				// with an empty document.
				if (ctx.getDocumentEntity().getDocumentPages().size() == 0) {
					deleteEmptyDocument(ctx, tokenListener);
				}
			} catch (BatchLockException e) {
				throw new CaptureException(e.getMessage(), e);
			} catch (ImageFormatException e) {
				// Under the abort action, returning false makes processMessage delete the whole
				// batch. Otherwise only this file's document is removed.
				if (ctx.getImportJob().getImageFailureAction()
						.equals(ImportJob.IMAGE_FAILURE_ACTION_ABORT) == true) {
					ctx.getLogger().log(Level.WARNING,
							"Image validation failed. The job is configured to delete the batch.", e);
					return false;
				}
				ctx.getLogger().warning("Skipping invalid file " + ctx.getImportSourceFile());
				try {
					ctx.getImportManager().deleteDocument(ctx, tokenListener);
				} catch (BatchLockException f) {
					throw new CaptureException("Error deleting invalid file's document entity.", f);
				}
				return true;
			} catch (Exception e) {
				throw new CaptureException(e.getMessage(), e);
			}
		} finally {
			attachmentProcessingTime.stop(attachmentProcessingToken);
		}
		// DMS AttachmentImport Metric
		Event attachmentsImportedMetric = Event.create(metrics, "totalAttachmentsImported",
				DMS_LITERALS.getString("EMAIL_TOTAL_ATTACH_IMPORTED"));
		// This counter counts only attachments that reached the end of the import path.
		attachmentsImportedMetric.deriveMetric(511);
		attachmentsImportedMetric.occurred();
		return true;
	}

	/**
	 * Starts from the index defaults, then overwrites each mapped index with a value taken from
	 * the message or from the inherited substitution.
	 */
	private void setDocumentMetadata(ImportProcessorContext ctx, DocumentEntity document, Message message) {
		List<IndexValue> indexValues = new ArrayList<>();
		populateIndexDefDefault(ctx, indexValues);
		Map<String, FieldMappingInfo> fieldMap = ctx.getImportJob().getFieldMappings();
		if (fieldMap != null) {
			for (Map.Entry<String, FieldMappingInfo> entry : fieldMap.entrySet()) {
				String indexID = entry.getKey();
				IndexDefinitionEntity indexDefEntity = findIndexDefinition(ctx.getWorkspaceEntity(), indexID);
				String value = substituteMetadata(ctx, entry.getValue(), message, indexDefEntity);
				updateIndexValue(indexValues, indexID, value, null, indexDefEntity);
			}
		}
		document.setIndexes(indexValues);
	}

	/**
	 * A mapping value that names a known mail attribute is read from the message, and any other
	 * value goes to the inherited substituteMetadata. Every result passes through
	 * validateMetadata. IMPORTANCE uses the raw X-Priority header rather than Graph's importance
	 * field and stays empty when the header is absent.
	 */
	private String substituteMetadata(ImportProcessorContext ctx, FieldMappingInfo mappingInfo, Message message,
			IndexDefinitionEntity indexDefinition) {
		String newValue = "";
		EmailSource.MappableAttribute mappableAttrib = EmailSource.MappableAttribute
				.findByAttribute(mappingInfo.getValue());
		if (mappableAttrib != null) {
			switch (mappableAttrib) {
				case FROM_NAME:
					newValue = message.getFrom().getEmailAddress().getName();
					break;
				case FROM_ADDRESS:
					newValue = message.getFrom().getEmailAddress().getAddress();
					break;
				case REPLY_TO_NAME:
					newValue = getAddressesPersonalName(message.getReplyTo());
					break;
				case REPLY_TO_ADDRESS:
					newValue = getAddressesAddress(message.getReplyTo());
					break;
				case RECIPIENT_NAMES:
					newValue = getAddressesPersonalName(message.getToRecipients());
					break;
				case RECIPIENT_ADDRESSES:
					newValue = getAddressesAddress(message.getToRecipients());
					break;
				case FOLDER:
					// The folder comes from the context, set by processFolder for the folder being
					// read.
					newValue = emailContext.getFolder().getData().getDisplayName();
					break;
				case RECEIVED_DATE:
					newValue = String.valueOf((message.getReceivedDateTime()));
					break;
				case SENT_DATE:
					newValue = String.valueOf(message.getSentDateTime());
					break;
				case SUBJECT:
					newValue = message.getSubject();
					break;
				case IMPORTANCE:
					for (InternetMessageHeader header : loadInternetMessageHeaders(message)) {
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
					newValue = mappingInfo.getValue();
					break;
			}
		} else {
			newValue = substituteMetadata(ctx, mappingInfo);
		}
		return validateMetadata(newValue);
	}

	/**
	 * Joins the names of recipients with "; " and drops recipients that have no name. For example,
	 * Ann, an unnamed recipient and Bob give "Ann; Bob". A null list gives an empty string.
	 */
	private String getAddressesPersonalName(List<Recipient> recipients) {
		return (recipients == null) ? ""
				: recipients.stream().filter(recipient -> recipient.getEmailAddress().getName() != null)
						.map(recipient -> recipient.getEmailAddress().getName()).collect(Collectors.joining("; ", "", ""));
	}

	/**
	 * Same as the names version, but joins addresses and drops recipients with no address.
	 */
	private String getAddressesAddress(List<Recipient> recipients) {
		return (recipients == null) ? ""
				: recipients.stream().filter(recipient -> recipient.getEmailAddress().getAddress() != null)
						.map(recipient -> recipient.getEmailAddress().getAddress())
						.collect(Collectors.joining("; ", "", ""));
	}

	/**
	 * Wraps a lock failure in a CaptureException so callers handle a single exception type.
	 */
	private void deleteEmptyDocument(ImportProcessorContext ctx, ImportManagerListener tokenListener)
			throws CaptureException {
		try {
			ctx.getImportManager().deleteDocument(ctx, tokenListener);
		} catch (BatchLockException f) {
			throw new CaptureException("Error deleting empty document.", f);
		}
	}

	/**
	 * Each recipient becomes "Name <address>", or "<address>" when the name is empty, joined by ";
	 * ". For example, Ann at a@x and an unnamed b@x give "Ann <a@x>; <b@x>".
	 */
	private String getAddressesNameAndAddress(List<Recipient> recipients) {
		return (recipients == null) ? ""
				: recipients.stream().map(recipient -> {
					String name = StringUtil.getNonNullValue(recipient.getEmailAddress().getName());
					String address = StringUtil.getNonNullValue(recipient.getEmailAddress().getAddress());
					if (!name.isEmpty()) {
						return name + " <" + address + ">";
					}
					return "<" + address + ">";
				}).collect(Collectors.joining("; ", "", ""));
	}

	/**
	 * Evaluates each enabled filter that has a value set. AND needs every evaluated filter to
	 * match, and OR needs any one. For example, a subject match with a sender miss gives false
	 * under AND and true under OR. With no filter enabled, every message passes in either mode,
	 * because orFlag is forced true and andFlag starts true.
	 */
	private boolean passesFilter(Message message) throws CaptureException {
		boolean andFlag = true;
		boolean orFlag = false;
		try {
			if (config.isFilterFromAddressEnabled() || config.isFilterSubjectEnabled()
					|| config.isFilterMessageBodyEnabled())
				;
			else {
				// no filter enabled: every message passes
				orFlag = true;
			}

			if (config.isFilterFromAddressEnabled()) {
				String filterValue = config.getFilterFromAddress();
				if (filterValue != null) {

					boolean addressFlag = isFromAddressMatches(message, filterValue);
					andFlag = addressFlag;
					orFlag = orFlag || addressFlag;
				}
			}
			if (config.isFilterSubjectEnabled()) {
				String filterValue = config.getFilterSubject();
				if (filterValue != null) {
					boolean subjectFlag = isSubjectMatches(message, filterValue);
					andFlag = andFlag && subjectFlag;
					orFlag = orFlag || subjectFlag;
				}
			}
			if (config.isFilterMessageBodyEnabled()) {
				String filterValue = config.getFilterMessageBody();
				if (filterValue != null) {
					boolean messageBodyFlag = isContentMatches(message, filterValue);
					andFlag = andFlag && messageBodyFlag;
					orFlag = orFlag || messageBodyFlag;
				}
			}
			// 1 = OR search operator
			boolean orAndMatch = (config.getSearchOperator() == 1) ? orFlag : andFlag;
			if (orAndMatch) {
				return true;
			}
			return false;
		} catch (Exception e) {
			throw new CaptureException("Failed to apply search terms to message.", e);
		}
	}

	/**
	 * Constructor for MS Graph Email Source
	 *
	 * @param config
	 */
	public MSGraphEmailSource(EmailSourceConfiguration config, MSGraphEmailSourceContext emailContext) {
		// Both collaborators are supplied by the caller. The Graph client and the folder state are
		// built later, by processAccount.
		this.config = config;
		this.emailContext = emailContext;
	}

	/**
	 * Get the source name
	 *
	 */
	@Override
	public String getSourceName() {
		return "Graph API Email Source";
	}

	/**
	 * Get the version
	 *
	 */
	@Override
	public String getVersion() {
		return SOURCE_VERSION;
	}

	@Override
	public Boolean isTokenValid(ImportHATokenEntity token) {
		// Every stored HA token is accepted as valid.
		return Boolean.TRUE;
	}

	/**
	 * Records the current batch lock ID in the token state, or null once the batch is gone, and
	 * writes the serialized state onto the token entity. If serialization fails, an empty array is
	 * stored, and shouldRetry treats that as no known state.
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
	 * Callback from ImportManager that keeps the HA token's saved state in step with batch
	 * progress. Each batch, document or file event rewrites the state with the current lock ID, so
	 * a later attempt knows which batch to delete or that the batch was already released.
	 */
	private class TokenListener implements ImportManagerListener {
		private final HATokenState tokenState;

		private final ImportProcessorContext ctx;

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
			// The lock is cleared before saving, so the stored state no longer points to the
			// deleted batch.
			ctx.setBatchLock(null);
			updateTokenState(token, tokenState, ctx);
		}
		@Override
		public void deleteDocument(ImportHATokenEntity token, DocumentEntity document) {
		}

		@Override
		public void releaseBatch(ImportHATokenEntity token, BatchEntity batch) {
			// The released flag tells a later attempt to skip batch creation for this message.
			tokenState.setBatchReleased(true);
			updateTokenState(token, tokenState, ctx);
		}
	}

	/** Start of utility method for MS Graph Email Source */

	private static List<Attachment> getNestedEmailFileAttachments(ItemAttachment nestedItem, int nestedLevel) {
		// Flattens an embedded message into its file attachments, recursing into further embedded
		// messages. When MAX_NESTED_LEVEL is reached, or the inner message has no attachments
		// loaded, it returns an empty list.
		LOGGER.fine("getNestedEmailFileAttachments start for email message level " + nestedLevel);
		List<Attachment> fileAttachments = new ArrayList<Attachment>();
		OutlookItem oItem = nestedItem.getItem();
		if (oItem instanceof Message) {
			if (nestedLevel == MAX_NESTED_LEVEL || ((Message) oItem).getAttachments() == null) {
				LOGGER.fine("Exiting as not further nested attachment to be processed " + nestedItem.getName());
				return fileAttachments;
			}

			List<Attachment> emailAttachments = ((Message) oItem).getAttachments();

			for (Attachment emailAttachment : emailAttachments) {
				if (emailAttachment instanceof ItemAttachment
						&& ("message/rfc822".equalsIgnoreCase(emailAttachment.getContentType()))) {
					// recursive these methods to process nested email attachments
					LOGGER.fine("Processing nested email message '" + emailAttachment.getName()
							+ "'  for file attachments ");

					List<Attachment> attachments = getNestedEmailFileAttachments(
							(ItemAttachment) emailAttachment,
							nestedLevel + 1);
					fileAttachments.addAll(attachments);
				} else {
					LOGGER.fine("Adding file attachment '" + emailAttachment.getName() + "' of email message '"
							+ nestedItem.getName() + "'");
					fileAttachments.add(emailAttachment);
				}
			}
		}
		LOGGER.fine("getNestedEmailFileAttachments end for email message level " + nestedLevel);
		return fileAttachments;
	}

	private static List<Attachment> processNestedEmailMessage(List<Attachment> emailAttachments)
			throws CaptureException {
		// Given the attachments of one embedded message, it keeps the plain attachments and
		// expands each further embedded message starting at level 1. processFolder merges the flat
		// result into the outer message's attachments.
		LOGGER.info("processNestedEmailMessage start");

		List<Attachment> nestedAttachment = new ArrayList<Attachment>();
		try {
			for (Attachment emailAttachment : emailAttachments) {
				if (emailAttachment instanceof ItemAttachment
						&& ("message/rfc822".equalsIgnoreCase(emailAttachment.getContentType()))) {
					LOGGER.fine("Processing nested email message '" + emailAttachment.getName()
							+ "'  for file attachments ");
					// recursive these methods to process nested email attachments
					nestedAttachment
							.addAll(getNestedEmailFileAttachments((ItemAttachment) emailAttachment, 1));
				} else {

					nestedAttachment.add(emailAttachment);
				}
			}
		} catch (Exception exe) {
			throw new CaptureException("Failed to process nested email's ", exe);
		}

		LOGGER.info("processNestedEmailMessage end");
		return nestedAttachment;
	}

	/**
	 * @param ce
	 * @param ctx
	 * @param processedTokens
	 * @return
	 */
	protected boolean shouldRetry(CaptureException ce, ImportProcessorContext ctx,
			List<ImportHATokenEntity> processedTokens) {
		// Only exceptions flagged as retryable count. A token that is already processed, or no
		// token at all, means retry. Otherwise the attempt count stored on the token decides: a
		// fourth attempt gives 4, which is more than 3, so retrying stops and the sync link may
		// advance. State that cannot be read allows a retry.
		if (!ce.getRetry()) {
			return false;
		}

		ImportHATokenEntity importHATokenEntity = ctx.getImportHATokenEntity();
		if (processedTokens.contains(importHATokenEntity)) {
			importHATokenEntity = null;
		}

		if (importHATokenEntity == null) {
			return true;
		}
		byte[] tokenStateBytes = importHATokenEntity.getTokenState();
		HATokenState tokenState = null;
		if (tokenStateBytes != null && tokenStateBytes.length > 0) {
			try {
				tokenState = HATokenState.deserializeFromByteArray(tokenStateBytes);
			} catch (Exception e) {
			}
		}
		// no retry once the number of attempts is exceeded
		if (tokenState != null && tokenState.getAttemptsCount() > 3) {
			return false;
		}

		return true;
	}

	// If retry enabled on error, dont update the sync status.
	protected boolean shouldUpdateSyncState() {

		// A skipped message also blocks the update, so it is read again from the same link on the
		// next run.
		if (skippedImports) {

			return false;

		}

		if (erroredImports) {
			return false;

		}

		return true;

	}

	/**
	 * Returns null while more than ten minutes of the token remain. After that it loads the app
	 * client credential and requests a new token with the refresh_token grant. For example, an
	 * expiry of 1,000,000 ms leads to a refresh for any current time above 400,000 ms.
	 */
	private OAuthToken getFreshTokenIfRequires(ImportProcessorContext ctx, String refreshToken,
			long curTokenExpiryTime) throws Exception {
		OAuthToken token = null;

		if (System.currentTimeMillis() > (curTokenExpiryTime - 10 * 60 * 1000)) {
			ctx.getLogger().fine("Graph API: need to refresh token");
			Credential clientCredential = ctx.getWorkspaceManager().loadCredentialForProcessing(
					ctx.getWorkspaceEntity().getWorkspaceID(), ctx.getImportJob().getJobID(),
					config.getAppClientId());
			PasswordCredential pc = (PasswordCredential) clientCredential;
			String clientId = pc.getName();
			String clientSecret = String.valueOf(pc.getPassword());
			token = getAccessTokenByRefreshToken(clientId, clientSecret, config.getAppScope(), refreshToken,
					"refresh_token", config.getAppTenantId());

		}
		return token;
	}
	/** End of utility method for MS Graph Email Source */

}
