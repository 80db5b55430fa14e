/*
 * Per-message state of the Microsoft Graph email source, handed to the job's script events
 * (newMessage, newAttachment, deleteMessage, moveMessage): the account, the folder node being
 * read, the current Graph message and the attachment file being imported. It also caches the
 * message's plain-text body and its attachment list, so each is fetched from Graph at most once
 * per message, and the file attachments found inside attached messages.
 */
package oracle.odc.importprocessor.email.ms.graph.api;

import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;

import java.util.List;

public class MSGraphEmailSourceContext {

	private String account;
	private Node<MailFolder> folder;
	private Message message;
	private String attachmentFilename;
	private String bodyText;
	private List<Attachment> attachmentList;
	private List<Attachment> nestedExchangeAttachments;

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	public void setFolder(Node<MailFolder> folder) {
		this.folder = folder;
	}

	public Node<MailFolder> getFolder() {
		return folder;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	public void setAttachmentFilename(String attachmentFilename) {
		this.attachmentFilename = attachmentFilename;
	}

	public String getAttachmentFilename() {
		return attachmentFilename;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	/**
	 * @return the cached plain-text body, or null when it was not fetched for this message
	 */
	public String getBodyText() {
		return bodyText;
	}

	public void setAttachmentList(List<Attachment> attachmentList) {
		this.attachmentList = attachmentList;
	}

	/**
	 * @return the cached attachments, or null when they were not fetched for this message
	 */
	public List<Attachment> getAttachmentList() {
		return attachmentList;
	}

	public void setNestedExchangeAttachments(List<Attachment> nestedExchangeAttachments) {
		this.nestedExchangeAttachments = nestedExchangeAttachments;
	}

	public List<Attachment> getNestedExchangeAttachments() {
		return nestedExchangeAttachments;
	}

	/**
	 * Forgets what was cached for the previous message: its body text, its attachments and the
	 * attachments found in its attached messages.
	 */
	public void clearMessageDetails() {
		bodyText = null;
		attachmentList = null;
		nestedExchangeAttachments = null;
	}
}
