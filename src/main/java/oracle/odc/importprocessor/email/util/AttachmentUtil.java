/*
 * Collects attachment parts from JavaMail messages by different rules. getAttachmentsFromMessage
 * sends multipart content to getAttachmentsFromMultipart and other content to a file name check.
 * getAttachmentsFromMultipart combines parts marked with an attachment disposition with named
 * parts that are not shown inline. getAttachments and getAttachmentPartsOnlyFromMessage keep only
 * parts with an attachment disposition. processNestedJavaMailMessage uses them to flatten attached
 * messages into their file attachments, down to MAX_NESTED_LEVEL. Walking the part tree is left to
 * PartProcessor subclasses, whose callbacks add to one shared list.
 */
package oracle.odc.importprocessor.email.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import oracle.odc.exception.CaptureException;
import oracle.odc.importprocessor.email.PartProcessor;

public class AttachmentUtil
{
    private static final Logger LOGGER          = Logger.getLogger(AttachmentUtil.class.getName());
    /**
     * Depth at which processNestedJavaMailMessage stops descending; it is public and not final, so
     * other code can change it at run time.
     */
    public static int MAX_NESTED_LEVEL          = 10;
    
    /**
     * Return the attachment parts of the specified message.
     * 
     * @param message
     * @return A list with the attachment parts of the message
     */
    public static List<Part> getAttachmentsFromMessage( Message message ) throws MessagingException , IOException
    {
        List<Part> attachments = null;
        Object content = message.getContent();

        if( content instanceof Multipart )
        {
            attachments = AttachmentUtil.getAttachmentsFromMultipart( (Multipart)content );
        }
        else
        {
            // Handle non-multipart e-mail messages
            attachments = AttachmentUtil.getAttachmentsFromNonMultipart( message );
        }

        return attachments;
    }

    public static List<Part> getAttachmentsFromMultipart( Multipart mp ) throws MessagingException, IOException
    {
        final List<Part> attachments = new ArrayList<Part>();

        // A null multipart gives an empty, modifiable list.
        if( mp == null )
            return attachments;
        
        // First pass: collects every part whose disposition is attachment, in any letter case; the
        // multipart callback does nothing here.
        new PartProcessor()
        {
            @Override
            protected void processPart( Part part ) throws MessagingException
            {
                String disposition = part.getDisposition();
                if( disposition != null && disposition.equalsIgnoreCase( Part.ATTACHMENT ) )
                {
                    attachments.add( part );
                }
            }

            @Override
            protected void processMultipart( Multipart multipart ) throws MessagingException {}
        }.process( mp );
        
        // The second pass runs after the first, so its contains checks can skip parts already
        // collected. It acts only in processMultipart, looking at the direct body parts of each
        // multipart it is given.
        new PartProcessor()
        {
            @Override
            protected void processPart( Part part ) throws MessagingException {}

            @Override
            protected void processMultipart( Multipart multipart ) throws MessagingException, IOException
            {   
                // In a multipart/related container, a named non-HTML part counts as an attachment
                // unless it is an image the HTML body can refer to.
                if( multipart.getContentType().toLowerCase().indexOf( "multipart/related" ) > -1 )
                {
                    String htmlBodyText = MessageUtil.getHtmlMessageBody(multipart);
                    // A missing HTML body is treated as empty, which makes every qualifying part
                    // orphaned.
                    if( htmlBodyText == null ) htmlBodyText = "";
                    int bodyCount = multipart.getCount();
                    for( int i=0; i < bodyCount; i++ )
                    {
                        Part part = multipart.getBodyPart(i);
                        if( isOrphanedAttachment(part, htmlBodyText) )
                        {
                            attachments.add(part);
                        }
                    }
                }
                else 
                {
                    // In any other multipart, a named MIME part that is not yet collected and has
                    // no attachment disposition is added, for example an inline PDF with a file
                    // name.
                    int bodyCount = multipart.getCount();
                    for( int i=0; i < bodyCount; i++ )
                    {
                        Part part = multipart.getBodyPart(i);
                        if( !attachments.contains(part) && isOtherAttachment(part) )
                        {
                            attachments.add(part);
                        }
                    }
                }
                
            }

            // Orphaned means the part would not be shown within the HTML body. Trace with a
            // non-empty body: an image/png that has a Content-ID, or whose name appears in the
            // body, is skipped as inline. An application/pdf with a Content-ID is still added. Any
            // part with neither a Content-ID nor its name in the body is added.
            private boolean isOrphanedAttachment(Part part, String htmlBodyText) throws MessagingException
            {
                boolean orphaned = false;
                if( part != null && part instanceof MimePart && !part.isMimeType("text/html") && part.getFileName() != null && !part.getFileName().isEmpty() && !attachments.contains(part) )
                {
                    MimePart mimePart = (MimePart)part;
                    
                    String filename = part.getFileName();
                    if( htmlBodyText.isEmpty() )
                        orphaned = true;
                    else if( (mimePart.getContentID() != null && !mimePart.getContentID().isEmpty()) || htmlBodyText.indexOf(filename) != -1 )
                    {
                        if( !mimePart.isMimeType("image/*") )
                        {
                            orphaned = true;
                        }
                    }
                    else
                        orphaned = true;
                }
                
                return orphaned;
            }
        }.process( mp );

        return attachments;
    }

    /**
     * Never returns null. An encoded name is decoded with MimeUtility.decodeText. A nameless
     * attached message becomes "untitled.eml" and any other nameless part becomes "unknown.unk".
     */
    public static String getFilenameFromPart( Part attachmentPart ) throws MessagingException, UnsupportedEncodingException
    {
        String filename = attachmentPart.getFileName();
        if( filename != null )
            filename = MimeUtility.decodeText( filename );
        else
        {
            if( attachmentPart.isMimeType( "message/rfc822" ) )
            {
                filename = "untitled.eml";
            }
            else
                filename = "unknown.unk";
        }

        return filename;
    }

    /**
     * A non-multipart part counts as a single attachment only when it has a file name; a null part
     * gives an empty list.
     */
    public static List<Part> getAttachmentsFromNonMultipart( Part part ) throws MessagingException, IOException
    {
        final List<Part> attachments = new ArrayList<Part>();

        if( part == null )
            return attachments;

        String filename = part.getFileName();
        if( filename != null )
        {
            attachments.add( part );
        }

        return attachments;
    }
    
    /**
     * True for a named MIME part whose disposition is missing or is anything but attachment, that
     * is, a part the first pass did not pick up.
     */
    private static boolean isOtherAttachment( Part part ) throws MessagingException
    {
        boolean otherAttachment = false;
        if( part != null && part instanceof MimePart && part.getFileName() != null && !part.getFileName().isEmpty() )
        {
            String disposition = part.getDisposition();
            if( disposition == null || !disposition.equalsIgnoreCase( Part.ATTACHMENT ) )
            {
                otherAttachment = true;
            }
        }
        
        return otherAttachment;
    }
    
    /**
     * Unlike getAttachmentsFromMessage, returns only parts with an attachment disposition, with no
     * orphan or named-inline rules. If the content is itself a Message, its multipart body is
     * searched one level down; any other content gives an empty list.
     */
    public static List<Part> getAttachmentPartsOnlyFromMessage(Part message ) throws MessagingException, IOException
    {
        LOGGER.fine("getAttachmentPartsOnlyFromMessage : Start");
        
        List<Part> attachments = new ArrayList<Part>();
        
        Object content = message.getContent();

        if (content instanceof Multipart) {
            attachments.addAll(getAttachments((Multipart) content));
        } else if (content instanceof Message) {
            Object messageContent = ((Message) content).getContent();
            // A nested message without parts has no attachments
            if (messageContent instanceof Multipart) {
                attachments.addAll(getAttachments((Multipart) messageContent));
            }
        }
        
        LOGGER.fine("getAttachmentPartsOnlyFromMessage : End");
        return attachments;
    }
    
    /**
     * Get the Attachment only from the Multi Part.
     */
    public static List<Part> getAttachments( Multipart mp ) throws MessagingException, IOException
    {
        
        // Same disposition check as the first pass of getAttachmentsFromMultipart, used on its
        // own.
        final List<Part> attachments = new ArrayList<Part>();
        
        if( mp == null )
            return attachments;
        
        new PartProcessor()
        {
            @Override
            protected void processPart( Part part ) throws MessagingException
            {
                String disposition = part.getDisposition();
                if( disposition != null && disposition.equalsIgnoreCase( Part.ATTACHMENT ) )
                {
                    attachments.add( part );
                }
            }

            @Override
            protected void processMultipart( Multipart multipart ) throws MessagingException {}
        }.process( mp );
        
        return attachments;
    }

    /**
     * This method can also be used recursively to get the multiple emails in the nested
     * form 
     */
    public static List<Part> processNestedJavaMailMessage(Part messagePart, int nestedLevel) throws CaptureException
    {
        // Returns the file attachments of messagePart, replacing each attached message/rfc822 part
        // with the result of a recursive call one level deeper. The level is checked after the
        // attachments are read, so a call at MAX_NESTED_LEVEL returns an empty list. Starting at 0
        // with the default of 10, a message attached inside the level-9 message adds nothing, not
        // even itself.
        LOGGER.fine("processNestedJavaMailMessages : Start, nestedLevel=" +nestedLevel);
        
        List<Part> extractedFileAttachments = new ArrayList<Part>();
        
        try
        {    
            List<Part> messagePartAttachments = null;
            
            messagePartAttachments = getAttachmentPartsOnlyFromMessage(messagePart);
            
            if (nestedLevel >= AttachmentUtil.MAX_NESTED_LEVEL ||
            	    messagePartAttachments == null || 
                        (messagePartAttachments != null && messagePartAttachments.size() == 0))
            {
                 LOGGER.fine("processNestedJavaMailMessages : Exiting the recursive call = " + nestedLevel);
                 return extractedFileAttachments;
            }
            
            for (Part messageAttachment: messagePartAttachments) 
            {
                LOGGER.fine("processNestedJavaMailMessages : File Name=" +messageAttachment.getFileName() +
                                                                                                                                           ", Content type =" +messageAttachment.getContentType()+ ", Disposition=" +messageAttachment.getDisposition());
             
                // Attached messages are never returned themselves, only the files found inside
                // them.
                if (messageAttachment.isMimeType("message/rfc822")) 
                {
                    LOGGER.fine("processNestedJavaMailMessages : processing nested email = " + nestedLevel);
                        extractedFileAttachments.addAll(processNestedJavaMailMessage(messageAttachment, nestedLevel + 1));
                } 
                else
                {
                          LOGGER.fine("processNestedJavaMailMessages : Adding file attachment");
                          extractedFileAttachments.add(messageAttachment);
                }
            }
        }
        catch (MessagingException | IOException exe) 
        {
            // Mail and I/O failures anywhere in the recursion both surface as one
            // CaptureException.
            throw new CaptureException("Failed to process nested email's ",exe);
        } 
        
        LOGGER.fine("processNestedJavaMailMessages : End, nestedLevel=" +nestedLevel);
            
        return extractedFileAttachments;
    }
}
