/*
 * Stands in for Exchange Web Services (…/EWS/Exchange.asmx, SOAP), which can't be had here: a small
 * HTTP server on loopback holding one mailbox per user, with a folder tree (Inbox, Drafts, Sent
 * Items, Deleted Items under the message folder root) filled through createFolder and deliver. It
 * answers the operations the Exchange email source and its client (EWS Java API) send: GetFolder,
 * FindFolder, CreateFolder, FindItem (newest first, paged), GetItem (MIME content when asked for),
 * GetAttachment (file content, attached messages with their own attachments), UpdateItem (IsRead),
 * MoveItem and DeleteItem; any other operation is answered with ErrorInvalidOperation. Every
 * request needs Basic credentials of a mailbox (setPassword) or a bearer token the sign-in
 * stand-in issued; without them it answers 401 asking for Basic, as an Exchange server does.
 */
package stubs.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

/**
 * Keeps in-memory mailboxes per user and answers SOAP requests over HTTP. handle finds the caller
 * from Basic credentials checked against setPassword or from a bearer token the SignInServer
 * knows, parses the operation inside the SOAP Body and acts on that user's Mailbox. It then wraps
 * one response message per requested id in a matching …Response envelope. A mailbox is made on
 * first use with a root, the message folder root and the four well-known folders. All folder and
 * item ids come from one counter shared by every mailbox. deliver and createFolder fill mailboxes
 * from outside the HTTP path, and mail and path let callers inspect the result.
 */
public class ExchangeServer extends FolderMailServer {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    private static final String[][] WELL_KNOWN = { { "inbox", "Inbox" }, { "drafts", "Drafts" },
            { "sentitems", "Sent Items" }, { "deleteditems", "Deleted Items" } };

    private static class Mailbox {
        final Map<String, String> wellKnown = new LinkedHashMap<String, String>();
        final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
        final List<Mail> mails = new ArrayList<Mail>();
    }

    private final SignInServer signIn;
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<String, Mailbox>();
    private int nextID = 1;

    /** Listens on 127.0.0.1 at the port (0: any), accepting also the tokens the sign-in stand-in issues. */
    public ExchangeServer(int port, SignInServer signIn) throws IOException {
        super(port);
        this.signIn = signIn;
    }

    /** The service address to configure (…/EWS/Exchange.asmx). */
    @Override
    public String getUrl() {
        return super.getUrl() + "/EWS/Exchange.asmx";
    }

    /** The password of the user's mailbox for Basic sign-in. */
    public synchronized void setPassword(String user, String password) {
        passwords.put(user, password);
    }

    /** Makes the folders of the path ("Inbox/Orders") under the message folder root where missing; returns the last one's id. */
    public synchronized String createFolder(String user, String path) {
        Mailbox mailbox = mailbox(user);
        String parentID = mailbox.wellKnown.get("msgfolderroot");
        for (String name : path.split("/")) {
            Folder folder = child(mailbox.folders, parentID, name);
            parentID = folder != null ? folder.id : add(mailbox, parentID, name).id;
        }
        return parentID;
    }

    /** Puts a message (RFC 822 bytes) into the folder of the path, made where missing; returns its id. */
    public synchronized String deliver(String user, String folderPath, byte[] rfc822) {
        Mail mail = new Mail("AAMk" + nextID++, new MimeMail(rfc822));
        mail.folderID = createFolder(user, folderPath);
        mailbox(user).mails.add(mail);
        return mail.id;
    }

    /** The message, or null when it was deleted. */
    public synchronized Mail mail(String user, String messageID) {
        return find(mailbox(user), messageID);
    }

    /** The path of the folder ("Inbox/Orders"). */
    public synchronized String path(String user, String folderID) {
        Mailbox mailbox = mailbox(user);
        Folder folder = mailbox.folders.get(folderID);
        return folder.parentID.equals(mailbox.wellKnown.get("msgfolderroot")) ? folder.name
                : path(user, folder.parentID) + "/" + folder.name;
    }

    private Mailbox mailbox(String user) {
        return mailboxes.computeIfAbsent(user, u -> {
            Mailbox mailbox = new Mailbox();
            mailbox.wellKnown.put("root", add(mailbox, "", "Top of Information Store").id);
            mailbox.wellKnown.put("msgfolderroot", add(mailbox, mailbox.wellKnown.get("root"), "IPM_SUBTREE").id);
            for (String[] folder : WELL_KNOWN) {
                mailbox.wellKnown.put(folder[0], add(mailbox, mailbox.wellKnown.get("msgfolderroot"), folder[1]).id);
            }
            return mailbox;
        });
    }

    private Folder add(Mailbox mailbox, String parentID, String name) {
        Folder folder = new Folder("AAMkF" + nextID++, name, parentID);
        mailbox.folders.put(folder.id, folder);
        return folder;
    }

    private static Mail find(Mailbox mailbox, String id) {
        for (Mail mail : mailbox.mails) {
            if (mail.id.equals(id)) {
                return mail;
            }
        }
        return null;
    }

    /** The user the request signs in as, or null. */
    private String user(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0])) ? credentials[0] : null;
        }
        return signIn.userOf(bearer(exchange));
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String user = user(exchange);
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"127.0.0.1\"");
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body(exchange)));
        Element operation = firstElement((Element) request.getElementsByTagNameNS(SOAP, "Body").item(0));
        String name = operation.getLocalName();
        Mailbox mailbox = mailbox(user);
        StringBuilder out = new StringBuilder();
        switch (name) {
        case "GetFolder":
            for (String id : folderIDs(mailbox, child(operation, "FolderIds"))) {
                Folder folder = mailbox.folders.get(id);
                out.append(folder == null ? error(name, "ErrorFolderNotFound", "The specified folder could not be found in the store.")
                        : success(name, "<m:Folders>" + folder(mailbox, folder) + "</m:Folders>"));
            }
            break;
        case "FindFolder":
            // FindFolder lists only the direct children of each parent and ignores any Traversal
            // attribute, whereas Exchange returns the whole subtree for Deep traversal.
            for (String id : folderIDs(mailbox, child(operation, "ParentFolderIds"))) {
                StringBuilder folders = new StringBuilder();
                int count = 0;
                for (Folder folder : mailbox.folders.values()) {
                    if (folder.parentID.equals(id)) {
                        folders.append(folder(mailbox, folder));
                        count++;
                    }
                }
                out.append(success(name, "<m:RootFolder IndexedPagingOffset=\"" + count + "\" TotalItemsInView=\"" + count
                        + "\" IncludesLastItemInRange=\"true\"><t:Folders>" + folders + "</t:Folders></m:RootFolder>"));
            }
            break;
        case "CreateFolder":
            String parentID = folderIDs(mailbox, child(operation, "ParentFolderId")).get(0);
            for (Element folder : elements(child(operation, "Folders"), "Folder")) {
                String folderName = child(folder, "DisplayName").getTextContent();
                out.append(child(mailbox.folders, parentID, folderName) != null
                        ? error(name, "ErrorFolderExists", "A folder with the specified name already exists.")
                        : success(name, "<m:Folders><t:Folder>" + id("FolderId", add(mailbox, parentID, folderName).id)
                                + "</t:Folder></m:Folders>"));
            }
            break;
        case "FindItem":
            findItems(mailbox, operation, out);
            break;
        case "GetItem":
            boolean mime = requests(operation, "item:MimeContent");
            for (String id : ids(child(operation, "ItemIds"), "ItemId")) {
                Mail mail = find(mailbox, id);
                out.append(mail == null ? notFound(name)
                        : success(name, "<m:Items>" + message(mail.mime, mail.id, mail, mime) + "</m:Items>"));
            }
            break;
        case "GetAttachment":
            getAttachments(mailbox, operation, out);
            break;
        case "UpdateItem":
            for (Element change : elements(child(operation, "ItemChanges"), "ItemChange")) {
                Mail mail = find(mailbox, child(change, "ItemId").getAttribute("Id"));
                NodeList read = change.getElementsByTagNameNS(TYPES, "IsRead");
                if (mail != null && read.getLength() > 0) {
                    mail.read = Boolean.parseBoolean(read.item(0).getTextContent().trim());
                }
                out.append(mail == null ? notFound(name) : success(name, "<m:Items><t:Message>" + id("ItemId", mail.id)
                        + "</t:Message></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>"));
            }
            break;
        case "MoveItem":
            String toID = folderIDs(mailbox, child(operation, "ToFolderId")).get(0);
            for (String id : ids(child(operation, "ItemIds"), "ItemId")) {
                // A moved item keeps its id. A target folder that does not exist leaves the item
                // where it was but still answers Success, whereas Exchange gives the moved item a
                // new id and answers ErrorToFolderNotFound.
                Mail mail = find(mailbox, id);
                if (mail != null && mailbox.folders.containsKey(toID)) {
                    mail.folderID = toID;
                }
                out.append(mail == null ? notFound(name)
                        : success(name, "<m:Items><t:Message>" + id("ItemId", mail.id) + "</t:Message></m:Items>"));
            }
            break;
        case "DeleteItem":
            for (String id : ids(child(operation, "ItemIds"), "ItemId")) {
                Mail mail = find(mailbox, id);
                if (mail != null) {
                    mailbox.mails.remove(mail);
                    // Every delete type other than HardDelete, SoftDelete included, moves the item
                    // to Deleted Items, whereas Exchange sends soft-deleted items to the
                    // recoverable items store instead.
                    if (!"HardDelete".equals(operation.getAttribute("DeleteType"))) {
                        mail.folderID = mailbox.wellKnown.get("deleteditems");
                        mailbox.mails.add(mail);
                    }
                }
                out.append(mail == null ? notFound(name) : success(name, ""));
            }
            break;
        default:
            out.append(error(name, "ErrorInvalidOperation", "The stand-in does not answer " + name + "."));
        }
        // The header always reports Exchange2010_SP2, whatever RequestServerVersion the request
        // names.
        String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header>"
                + "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\" MinorBuildNumber=\"3\""
                + " Version=\"Exchange2010_SP2\" xmlns:h=\"" + TYPES + "\"/></s:Header><s:Body><m:" + name
                + "Response xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>" + out
                + "</m:ResponseMessages></m:" + name + "Response></s:Body></s:Envelope>";
        send(exchange, 200, "text/xml; charset=utf-8", soap.getBytes(StandardCharsets.UTF_8));
    }

    private void findItems(Mailbox mailbox, Element operation, StringBuilder out) {
        Element view = child(operation, "IndexedPageItemView");
        int offset = view == null ? 0 : Integer.parseInt(view.getAttribute("Offset"));
        int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE
                : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        for (String id : folderIDs(mailbox, child(operation, "ParentFolderIds"))) {
            List<Mail> found = new ArrayList<Mail>();
            // Any Restriction or SortOrder in the request is ignored. Items come newest-delivered
            // first, because each match is inserted at the front of the list.
            for (Mail mail : mailbox.mails) {
                if (mail.folderID.equals(id)) {
                    found.add(0, mail);
                }
            }
            StringBuilder items = new StringBuilder();
            int end = (int) Math.min(found.size(), (long) offset + max);
            for (Mail mail : found.subList(Math.min(offset, end), end)) {
                items.append(message(mail.mime, mail.id, mail, false));
            }
            out.append(success("FindItem", "<m:RootFolder IndexedPagingOffset=\"" + end + "\" TotalItemsInView=\""
                    + found.size() + "\" IncludesLastItemInRange=\"" + (end == found.size()) + "\"><t:Items>" + items
                    + "</t:Items></m:RootFolder>"));
        }
    }

    /** Attachment ids are the message id and the attachment's position, nested ones with the position inside. */
    private void getAttachments(Mailbox mailbox, Element operation, StringBuilder out) {
        boolean mime = requests(operation, "item:MimeContent");
        for (String id : ids(child(operation, "AttachmentIds"), "AttachmentId")) {
            String[] path = id.split("_");
            Mail mail = find(mailbox, path[0]);
            MimeMail.Attachment attachment = null;
            MimeMail holder = mail == null ? null : mail.mime;
            for (int i = 1; holder != null && i < path.length; i++) {
                int index = Integer.parseInt(path[i]);
                attachment = index < holder.attachments.size() ? holder.attachments.get(index) : null;
                holder = attachment == null ? null : attachment.message;
            }
            if (attachment == null) {
                out.append(error("GetAttachment", "ErrorInvalidIdMalformed", "Id is malformed."));
            } else if (attachment.message == null) {
                out.append(success("GetAttachment", "<m:Attachments><t:FileAttachment>" + id("AttachmentId", id)
                        + element("Name", attachment.name) + element("ContentType", attachment.contentType)
                        + element("ContentId", attachment.contentId) + element("Size", attachment.bytes.length)
                        + element("IsInline", attachment.inline) + element("Content",
                        Base64.getEncoder().encodeToString(attachment.bytes)) + "</t:FileAttachment></m:Attachments>"));
            } else {
                out.append(success("GetAttachment", "<m:Attachments><t:ItemAttachment>" + id("AttachmentId", id)
                        + element("Name", attachment.name) + element("ContentType", "message/rfc822")
                        + element("Size", attachment.message.raw.length) + element("IsInline", false)
                        + message(attachment.message, id, null, mime) + "</t:ItemAttachment></m:Attachments>"));
            }
        }
    }

    /** A message with its properties; mail is null for an attached message (id is then its attachment's). */
    private String message(MimeMail mime, String id, Mail mail, boolean withMime) {
        StringBuilder message = new StringBuilder("<t:Message>");
        if (withMime) {
            message.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(mime.raw))
                    .append("</t:MimeContent>");
        }
        if (mail != null) {
            message.append(id("ItemId", mail.id)).append(id("ParentFolderId", mail.folderID));
        }
        message.append(element("ItemClass", "IPM.Note")).append(element("Subject", mime.getSubject()))
                .append("<t:Body BodyType=\"Text\">").append(escape(mime.getText())).append("</t:Body>");
        if (!mime.attachments.isEmpty()) {
            message.append("<t:Attachments>");
            for (int i = 0; i < mime.attachments.size(); i++) {
                MimeMail.Attachment attachment = mime.attachments.get(i);
                String kind = attachment.message == null ? "FileAttachment" : "ItemAttachment";
                message.append("<t:").append(kind).append('>').append(id("AttachmentId", id + "_" + i))
                        .append(element("Name", attachment.name))
                        .append(element("ContentType", attachment.message == null ? attachment.contentType : "message/rfc822"))
                        .append(element("ContentId", attachment.contentId))
                        .append(element("Size", attachment.message == null ? attachment.bytes.length : attachment.message.raw.length))
                        .append(element("IsInline", attachment.inline)).append("</t:").append(kind).append('>');
            }
            message.append("</t:Attachments>");
        }
        Date received = mail == null ? mime.getSentDate() : mail.received;
        message.append(element("DateTimeReceived", date(received))).append(element("Size", mime.raw.length))
                .append(element("Importance", "Normal")).append(element("DateTimeSent", date(mime.getSentDate())))
                .append(element("DateTimeCreated", date(received))).append(element("HasAttachments", !mime.attachments.isEmpty()))
                .append("<t:InternetMessageHeaders>");
        try {
            for (Enumeration<?> e = mime.message.getAllHeaders(); e.hasMoreElements();) {
                Header header = (Header) e.nextElement();
                message.append("<t:InternetMessageHeader HeaderName=\"").append(escape(header.getName())).append("\">")
                        .append(escape(header.getValue())).append("</t:InternetMessageHeader>");
            }
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
        message.append("</t:InternetMessageHeaders>").append(mailboxes("ToRecipients", mime.getAddresses("To")))
                .append(mailboxes("CcRecipients", mime.getAddresses("Cc"))).append(element("IsRead", mail != null && mail.read));
        if (mime.getAddress("From") != null) {
            message.append("<t:From>").append(mailbox(mime.getAddress("From"))).append("</t:From>");
        }
        message.append(element("InternetMessageId", mime.getMessageId()))
                .append(mailboxes("ReplyTo", mime.getAddresses("Reply-To"))).append("</t:Message>");
        return message.toString();
    }

    private String folder(Mailbox mailbox, Folder folder) {
        int children = 0;
        for (Folder f : mailbox.folders.values()) {
            children += f.parentID.equals(folder.id) ? 1 : 0;
        }
        int total = 0;
        int unread = 0;
        for (Mail mail : mailbox.mails) {
            total += mail.folderID.equals(folder.id) ? 1 : 0;
            unread += mail.folderID.equals(folder.id) && !mail.read ? 1 : 0;
        }
        return "<t:Folder>" + id("FolderId", folder.id) + (folder.parentID.isEmpty() ? "" : id("ParentFolderId", folder.parentID))
                + element("FolderClass", "IPF.Note") + element("DisplayName", folder.name) + element("TotalCount", total)
                + element("ChildFolderCount", children) + element("UnreadCount", unread) + "</t:Folder>";
    }

    private static String mailboxes(String name, List<InternetAddress> addresses) {
        if (addresses.isEmpty()) {
            return "";
        }
        StringBuilder list = new StringBuilder("<t:" + name + ">");
        for (InternetAddress address : addresses) {
            list.append(mailbox(address));
        }
        return list.append("</t:").append(name).append('>').toString();
    }

    private static String mailbox(InternetAddress address) {
        return "<t:Mailbox>" + element("Name", address.getPersonal() == null ? address.getAddress() : address.getPersonal())
                + element("EmailAddress", address.getAddress()) + element("RoutingType", "SMTP") + "</t:Mailbox>";
    }

    /** The folder ids named in the element: distinguished ones resolved in the mailbox. */
    private static List<String> folderIDs(Mailbox mailbox, Element parent) {
        List<String> ids = new ArrayList<String>();
        for (Element id : elements(parent, null)) {
            ids.add(id.getLocalName().equals("DistinguishedFolderId")
                    ? String.valueOf(mailbox.wellKnown.get(id.getAttribute("Id"))) : id.getAttribute("Id"));
        }
        return ids;
    }

    private static List<String> ids(Element parent, String name) {
        List<String> ids = new ArrayList<String>();
        for (Element id : elements(parent, name)) {
            ids.add(id.getAttribute("Id"));
        }
        return ids;
    }

    /** Whether the shape asks for the property (FieldURI) among its additional properties. */
    private static boolean requests(Element operation, String field) {
        NodeList uris = operation.getElementsByTagNameNS(TYPES, "FieldURI");
        for (int i = 0; i < uris.getLength(); i++) {
            if (field.equals(((Element) uris.item(i)).getAttribute("FieldURI"))) {
                return true;
            }
        }
        return false;
    }

    private static Element firstElement(Element parent) {
        List<Element> children = elements(parent, null);
        return children.isEmpty() ? null : children.get(0);
    }

    private static Element child(Element parent, String name) {
        List<Element> children = elements(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static String success(String operation, String content) {
        return "<m:" + operation + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                + content + "</m:" + operation + "ResponseMessage>";
    }

    private static String error(String operation, String code, String text) {
        return "<m:" + operation + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + escape(text)
                + "</m:MessageText><m:ResponseCode>" + code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:"
                + operation + "ResponseMessage>";
    }

    private static String notFound(String operation) {
        return error(operation, "ErrorItemNotFound", "The specified object was not found in the store.");
    }

    private static String id(String element, String id) {
        // Every folder, item and attachment id carries the same fixed ChangeKey, which stays the
        // same after an update, unlike Exchange, where the change key changes with each version of
        // an item.
        return "<t:" + element + " Id=\"" + escape(id) + "\" ChangeKey=\"CQAAAA==\"/>";
    }

    private static String element(String name, Object value) {
        return value == null ? "" : "<t:" + name + ">" + escape(String.valueOf(value)) + "</t:" + name + ">";
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<': escaped.append("&lt;"); break;
            case '>': escaped.append("&gt;"); break;
            case '&': escaped.append("&amp;"); break;
            case '"': escaped.append("&quot;"); break;
            default:
                if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                    escaped.append(c);
                }
            }
        }
        return escaped.toString();
    }
}
