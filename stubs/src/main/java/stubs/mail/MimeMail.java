/*
 * Part of the mail service stand-ins (see LoopbackServer): one message of a stand-in mailbox, kept
 * as its MIME bytes (RFC 822) and read with JavaMail into what the services hand out besides the
 * bytes: the headers, the plain-text body and the attachments (file attachments with their bytes,
 * attached messages as MimeMail of their own).
 */
package stubs.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Parses the raw MIME bytes once, in the constructor, with JavaMail. It walks multiparts
 * recursively to collect the attachments, turning each nested message/rfc822 part into a MimeMail
 * of its own, and keeps the first text/plain part as the body. The getters then read headers from
 * the parsed message and wrap JavaMail's MessagingException in IllegalStateException.
 */
public class MimeMail {

    /** An attachment: a file (bytes) or an attached message (message). */
    public static class Attachment {
        public final String name;
        public final String contentType;
        public final String contentId;
        public final boolean inline;
        public final byte[] bytes;
        public final MimeMail message;

        Attachment(String name, String contentType, String contentId, boolean inline, byte[] bytes, MimeMail message) {
            this.name = name;
            this.contentType = contentType;
            this.contentId = contentId;
            this.inline = inline;
            this.bytes = bytes;
            this.message = message;
        }
    }

    private static final Session SESSION = Session.getInstance(new Properties());

    public final byte[] raw;
    public final MimeMessage message;
    public final List<Attachment> attachments = new ArrayList<Attachment>();
    private String text;

    public MimeMail(byte[] raw) {
        this.raw = raw;
        try {
            message = new MimeMessage(SESSION, new ByteArrayInputStream(raw));
            read(message);
        } catch (MessagingException | IOException e) {
            throw new IllegalArgumentException("Not a MIME message", e);
        }
    }

    private void read(Part part) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                read(multipart.getBodyPart(i));
            }
        } else if (part != message && part.isMimeType("message/rfc822")) {
            MimeMail nested = new MimeMail(part.getInputStream().readAllBytes());
            attachments.add(new Attachment(nested.getSubject(), "message/rfc822", null, false, null, nested));
        } else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            String contentType = part.getContentType().split(";")[0].trim().toLowerCase();
            attachments.add(new Attachment(part.getFileName(), contentType, ((MimePart) part).getContentID(),
                    Part.INLINE.equalsIgnoreCase(part.getDisposition()), part.getInputStream().readAllBytes(), null));
        } else if (text == null && part.isMimeType("text/plain")) {
            text = String.valueOf(part.getContent());
        }
    }

    /** The plain-text body, "" when there is none. */
    public String getText() {
        return text == null ? "" : text;
    }

    public String getSubject() {
        try {
            return message.getSubject();
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getMessageId() {
        try {
            return message.getMessageID();
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Date getSentDate() {
        try {
            // A message without a Date header gives the current time here, where JavaMail's
            // getSentDate gives null.
            return message.getSentDate() == null ? new Date() : message.getSentDate();
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first address of the header ("From", "To", "Cc", "Reply-To"), or null. */
    public InternetAddress getAddress(String header) {
        List<InternetAddress> addresses = getAddresses(header);
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public List<InternetAddress> getAddresses(String header) {
        List<InternetAddress> addresses = new ArrayList<InternetAddress>();
        try {
            String value = message.getHeader(header, ",");
            if (value != null) {
                for (Address address : InternetAddress.parseHeader(value, false)) {
                    addresses.add((InternetAddress) address);
                }
            }
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
        return addresses;
    }

    /** The header's first value, or null. */
    public String getHeader(String name) {
        try {
            return message.getHeader(name, null);
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }
}
