/*
 * Holds the per-message state passed between the steps that turn one email into import artifacts:
 * the account, the current folder and message (JavaMail or Exchange form), the attachment file
 * name being handled, and attachments found nested inside the message. It is a plain mutable bean
 * with no checks, so every field stays null until a caller sets it. Nothing ties the JavaMail
 * fields to the Exchange fields, so either pair, both or neither may be filled, and readers must
 * null-check the one they use.
 */
package oracle.odc.importprocessor.email;

import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Part;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;

/**
 * This bean contains the EmailSource specific information that is shared between various artifacts when building the ODC batch
 * and/or executing the EmailSource method used to generate ODC artifacts
 */
public class EmailSourceContext
{
    /**
     * Free-form account string, stored as given with no format or null check.
     */
    private String           account;
    private Folder           folder;
    private Message          message;

    private String          attachmentFilename;
    /**
     * Fully qualified because the simple name Folder already refers to the imported
     * javax.mail.Folder used by the folder field.
     */
    private microsoft.exchange.webservices.data.core.service.folder.Folder exchangeFolder;
    private EmailMessage exchangeMessage;
    
    // this is for processing attachments that are nested inside the email itself
    private List<Attachment> nestedExchangeAttachments;
    /**
     * JavaMail counterpart of nestedExchangeAttachments, holding parts from inside the message
     * rather than Exchange attachment objects.
     */
    private List<Part> nestedJavaMailAttachments;

    /**
     * @param account the account to set
     */
    public void setAccount(String account)
    {
        this.account = account;
    }

    /**
     * @return the account
     */
    public String getAccount()
    {
        return account;
    }

    /**
     * @param folder the folder to set
     */
    public void setFolder(Folder folder)
    {
        this.folder = folder;
    }

    /**
     * @return the folder
     */
    public Folder getFolder()
    {
        return folder;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(Message message)
    {
        this.message = message;
    }

    /**
     * @return the message
     */
    public Message getMessage()
    {
        return message;
    }

    /**
     * @param attachmentFilename the attachmentFilename to set
     */
    public void setAttachmentFilename(String attachmentFilename)
    {
        this.attachmentFilename = attachmentFilename;
    }

    /**
     * @return the attachmentFilename
     */
    public String getAttachmentFilename()
    {
        return attachmentFilename;
    }
    
    public void setExchangeFolder(microsoft.exchange.webservices.data.core.service.folder.Folder exchangeFolder) {
        this.exchangeFolder = exchangeFolder;
    }

    public microsoft.exchange.webservices.data.core.service.folder.Folder getExchangeFolder() {
        return exchangeFolder;
    }
    
    public void setExchangeMessage(EmailMessage exchangeMessage) {
        this.exchangeMessage = exchangeMessage;
    }
    
    public EmailMessage getExchangeMessage() {
        return exchangeMessage;
    }
    
    /**
     * Returns the stored list reference itself, so a caller's edits to it change what later
     * readers of this context see; null until set.
     */
    public List<Attachment> getNestedExchangeAttachments() {
        return nestedExchangeAttachments;
    }
    
    /**
     * Keeps the caller's list reference rather than a copy, so the caller and this context share
     * one list.
     */
    public void setNestedExchangeAttachments(List<Attachment> nestedExchangeAttachments) {
        this.nestedExchangeAttachments = nestedExchangeAttachments;
    }
    
    public List<Part> getNestedJavaMailAttachments() {
        return nestedJavaMailAttachments;
    }
    
    public void setNestedJavaMailAttachments(List<Part> nestedJavaMailAttachments) {
        this.nestedJavaMailAttachments = nestedJavaMailAttachments;
    }
}
