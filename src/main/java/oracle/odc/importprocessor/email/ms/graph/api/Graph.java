/*
 * The Microsoft Graph calls of the Graph email source and of the admin console's connection
 * check, made for the signed-in mailbox (/me) through the Graph SDK client. The client signs
 * its requests with the OAuth token it was built with; setOauthToken swaps in a refreshed token.
 * Failed calls throw the SDK's unchecked exceptions.
 */
package oracle.odc.importprocessor.email.ms.graph.api;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.microsoft.graph.core.authentication.AzureIdentityAuthenticationProvider;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.AttachmentCollectionResponse;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.MailFolderCollectionResponse;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.User;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.mailfolders.item.messages.delta.DeltaGetResponse;
import com.microsoft.graph.users.item.mailfolders.item.messages.delta.DeltaRequestBuilder;
import com.microsoft.graph.users.item.messages.item.MessageItemRequestBuilder;
import com.microsoft.graph.users.item.messages.item.forward.ForwardPostRequestBody;
import com.microsoft.graph.users.item.messages.item.move.MovePostRequestBody;
import com.microsoft.kiota.RequestAdapter;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.odc.importprocessor.email.OAuthToken;

import reactor.core.publisher.Mono;

public class Graph {

	/**
	 * Scopes asked for by getGraphInstance, the same the email source asks for.
	 */
	private static final List<String> USER_SCOPES = Arrays.asList("user.read", "mail.readwrite", "mail.send");

	/**
	 * The service's address; the system property capture.graph.url points the client at another
	 * server, which then gets the token too.
	 */
	private static final String BASE_URL = System.getProperty("capture.graph.url", "https://graph.microsoft.com/v1.0");

	private final List<String> scopes;
	private GraphServiceClient client;
	private OAuthToken oauthToken;

	/**
	 * @param tokenCredential gives the access token that signs each request
	 * @param scopes the scopes the token is asked for
	 * @param oauthToken the token behind tokenCredential, kept for getOauthToken
	 */
	public Graph(TokenCredential tokenCredential, List<String> scopes, OAuthToken oauthToken) {
		this.scopes = scopes;
		this.oauthToken = oauthToken;
		this.client = clientOf(tokenCredential, scopes);
	}

	/**
	 * A client for BASE_URL; the address is set on the request adapter before the client that
	 * keeps it is made.
	 */
	private static GraphServiceClient clientOf(TokenCredential tokenCredential, List<String> scopes) {
		RequestAdapter adapter = new GraphServiceClient(new AzureIdentityAuthenticationProvider(tokenCredential,
				new String[] { URI.create(BASE_URL).getHost() }, scopes.toArray(new String[0]))).getRequestAdapter();
		adapter.setBaseUrl(BASE_URL);
		return new GraphServiceClient(adapter);
	}

	/**
	 * A client signed with the given token, with the user and mail scopes.
	 */
	public static Graph getGraphInstance(OAuthToken token) {
		return new Graph(credentialOf(token), USER_SCOPES, token);
	}

	/**
	 * A credential that always hands back this token, with its expiry (epoch milliseconds) as a
	 * UTC time; it never asks for a new one.
	 */
	private static TokenCredential credentialOf(OAuthToken token) {
		return request -> Mono.fromCallable(() -> new AccessToken(token.getAccessToken(),
				OffsetDateTime.ofInstant(Instant.ofEpochMilli(token.getExpiryTime()), ZoneOffset.UTC)));
	}

	public OAuthToken getOauthToken() {
		return oauthToken;
	}

	/**
	 * Signs every later request with the given token.
	 */
	public void setOauthToken(OAuthToken oauthToken) {
		this.oauthToken = oauthToken;
		this.client = clientOf(credentialOf(oauthToken), scopes);
	}

	/**
	 * The signed-in user.
	 */
	public User getUser() {
		return client.me().get();
	}

	/**
	 * The first page of the mailbox's top-level folders, at most pageSize of them.
	 */
	public MailFolderCollectionResponse getFolders(int pageSize) {
		return client.me().mailFolders().get(rc -> rc.queryParameters.top = pageSize);
	}

	/**
	 * The folder page that a next-page link of an earlier folder page names. The link already
	 * carries the page size of the first request, so pageSize is not sent again.
	 */
	public MailFolderCollectionResponse getFolders(String nextPageLink, int pageSize) {
		return client.me().mailFolders().withUrl(nextPageLink).get();
	}

	/**
	 * The first page of the folder's sub-folders.
	 */
	public MailFolderCollectionResponse getChildFolders(String folderId) {
		return client.me().mailFolders().byMailFolderId(folderId).childFolders().get();
	}

	/**
	 * Creates a folder with the given name under the parent folder, or at the top level when
	 * parentFolderId is null.
	 */
	public MailFolder createMailFolder(String parentFolderId, String folderName) {
		MailFolder folder = new MailFolder();
		folder.setDisplayName(folderName);
		if (parentFolderId == null) {
			return client.me().mailFolders().post(folder);
		}
		return client.me().mailFolders().byMailFolderId(parentFolderId).childFolders().post(folder);
	}

	/**
	 * One page of the messages created in the folder, at most pageSize of them. Without a link the
	 * folder is read from its start. A full link (a next-page or delta link of an earlier page)
	 * is followed as it is; a link that is only a query string ("?$deltatoken=..." or
	 * "?$skiptoken=...") is applied to the folder's delta request.
	 */
	public DeltaGetResponse incrementalSync(String folderId, Integer pageSize, String deltaOrSkipLink)
			throws URISyntaxException {
		DeltaRequestBuilder delta = client.me().mailFolders().byMailFolderId(folderId).messages().delta();
		String pageSizePreference = "odata.maxpagesize=" + pageSize;
		if (deltaOrSkipLink == null) {
			return delta.get(rc -> {
				rc.queryParameters.changeType = "created";
				rc.headers.add("Prefer", pageSizePreference);
			});
		}
		String link = deltaOrSkipLink.startsWith("?")
				? delta.toGetRequestInformation().getUri().toString() + deltaOrSkipLink
				: deltaOrSkipLink;
		return delta.withUrl(link).get(rc -> rc.headers.add("Prefer", pageSizePreference));
	}

	/**
	 * The message's body as plain text.
	 */
	public String getMessageInText(String messageId) {
		Message message = client.me().messages().byMessageId(messageId).get(rc -> {
			rc.queryParameters.select = new String[] { "body" };
			rc.headers.add("Prefer", "outlook.body-content-type=\"text\"");
		});
		return message.getBody().getContent();
	}

	/**
	 * The MIME content of the message, or with an attachment ID, of that item attachment (an
	 * attached message). The caller closes the stream.
	 */
	public InputStream getMessageInEML(String messageId, String attachmentId) throws URISyntaxException {
		MessageItemRequestBuilder message = client.me().messages().byMessageId(messageId);
		if (attachmentId == null) {
			return message.content().get();
		}
		String attachmentUrl = message.attachments().byAttachmentId(attachmentId).toGetRequestInformation().getUri()
				.toString();
		return message.content().withUrl(attachmentUrl + "/$value").get();
	}

	/**
	 * The message's attachments, file attachments with their content.
	 */
	public AttachmentCollectionResponse getAttachments(String messageId) {
		return client.me().messages().byMessageId(messageId).attachments().get();
	}

	/**
	 * The attachments of the message attached to the given message as item attachment, with the
	 * message expanded so that its own attached messages carry their attachments too. An
	 * attachment that holds no message, or a message without attachments, gives an empty list.
	 */
	public List<Attachment> getNestedEmailAttachments(String messageId, String attachmentId) {
		Attachment attachment = client.me().messages().byMessageId(messageId).attachments().byAttachmentId(attachmentId)
				.get(rc -> rc.queryParameters.expand = new String[] { "microsoft.graph.itemattachment/item" });
		if (attachment instanceof ItemAttachment && ((ItemAttachment) attachment).getItem() instanceof Message) {
			List<Attachment> attachments = ((Message) ((ItemAttachment) attachment).getItem()).getAttachments();
			if (attachments != null) {
				return attachments;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * The message's Internet headers.
	 */
	public List<InternetMessageHeader> getInternetMessageHeadersForMessage(String messageId) {
		return client.me().messages().byMessageId(messageId)
				.get(rc -> rc.queryParameters.select = new String[] { "internetMessageHeaders" })
				.getInternetMessageHeaders();
	}

	public void markMessageAsRead(String messageId) {
		Message update = new Message();
		update.setIsRead(Boolean.TRUE);
		client.me().messages().byMessageId(messageId).patch(update);
	}

	public void deleteMessage(String messageId) {
		client.me().messages().byMessageId(messageId).delete();
	}

	public void moveMessage(String messageId, String destinationFolderId) {
		MovePostRequestBody body = new MovePostRequestBody();
		body.setDestinationId(destinationFolderId);
		client.me().messages().byMessageId(messageId).move().post(body);
	}

	/**
	 * Forwards the message, without a comment, to the one address given.
	 */
	public void forwardMessage(String messageId, String recipientEmailId) {
		EmailAddress address = new EmailAddress();
		address.setAddress(recipientEmailId);
		Recipient recipient = new Recipient();
		recipient.setEmailAddress(address);
		ForwardPostRequestBody body = new ForwardPostRequestBody();
		body.setToRecipients(Collections.singletonList(recipient));
		client.me().messages().byMessageId(messageId).forward().post(body);
	}
}
