/*
 * Stands in for the mail part of Microsoft Graph (graph.microsoft.com/v1.0), which can't be had
 * here: a small HTTP server on loopback holding one mailbox per user, with a folder tree (Inbox,
 * Drafts, Sent Items, Deleted Items at the top) filled through createFolder and deliver. It answers
 * the calls the Graph email source and its client make for the signed-in user (/me, also as
 * /users/TokenToReplace): the user; the top-level folders ($top, $skip) and a folder's child
 * folders, and new ones (POST); a folder's message delta (messages/delta, new messages only, with
 * the Prefer odata.maxpagesize page size); a message (GET, PATCH isRead, DELETE, POST move and
 * forward), its MIME content ($value), its attachments (file attachments with contentBytes, item
 * attachments expanded with $expand) and an attached message's MIME content. Every call needs a
 * bearer token the sign-in stand-in issued. The delta and next links it hands out are the bare
 * tokens, which the source turns into $deltatoken and $skiptoken queries on the folder's delta
 * request (it follows only https links as they are, and this server speaks plain http); a token
 * is the arrival number of the last message seen.
 */
package stubs.mail;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

import com.sun.net.httpserver.HttpExchange;

/**
 * Answers the Graph mail calls from one in-memory mailbox per user, with root-, folder- and msg-
 * ids drawn from one counter and an arrival counter behind the delta tokens. It does less than
 * Graph: deleted messages vanish, moved ones keep their id, and bodies are plain text only.
 */
public class GraphServer extends FolderMailServer {

    private static final Pattern PAGE_SIZE = Pattern.compile("odata\\.maxpagesize=(\\d+)");
    /**
     * Graph mailboxes also hold well-known folders such as Outbox, Junk Email and Archive; only
     * these four are made here.
     */
    private static final String[] TOP_FOLDERS = { "Inbox", "Drafts", "Sent Items", "Deleted Items" };

    private static class Mailbox {
        final String rootID;
        final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
        final Map<String, Mail> mails = new LinkedHashMap<String, Mail>();

        Mailbox(String rootID) {
            this.rootID = rootID;
        }
    }

    private final SignInServer signIn;
    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<String, Mailbox>();
    /** The addresses each message was forwarded to, by message id. */
    public final Map<String, List<String>> forwards = new LinkedHashMap<String, List<String>>();
    private long arrivals;
    private int nextID = 1;

    /** Listens on 127.0.0.1 at the port (0: any), accepting the tokens the sign-in stand-in issues. */
    public GraphServer(int port, SignInServer signIn) throws IOException {
        super(port);
        this.signIn = signIn;
    }

    /** The Graph address to point the client at (…/v1.0). */
    @Override
    public String getUrl() {
        return super.getUrl() + "/v1.0";
    }

    /** Makes the folders of the path ("Inbox/Orders") where missing; returns the last one's id. */
    public synchronized String createFolder(String user, String path) {
        Mailbox mailbox = mailbox(user);
        String parentID = mailbox.rootID;
        for (String name : path.split("/")) {
            Folder folder = child(mailbox.folders, parentID, name);
            parentID = folder != null ? folder.id : add(mailbox, parentID, name).id;
        }
        return parentID;
    }

    /** Puts a message (RFC 822 bytes) into the folder of the path, made where missing; returns its id. */
    public synchronized String deliver(String user, String folderPath, byte[] rfc822) {
        Mail mail = new Mail("msg-" + nextID++, new MimeMail(rfc822));
        mail.folderID = createFolder(user, folderPath);
        mail.arrival = ++arrivals;
        mailbox(user).mails.put(mail.id, mail);
        return mail.id;
    }

    /** The message, or null when it was deleted. */
    public synchronized Mail mail(String user, String messageID) {
        return mailbox(user).mails.get(messageID);
    }

    /** The path of the folder ("Inbox/Orders"). */
    public synchronized String path(String user, String folderID) {
        Mailbox mailbox = mailbox(user);
        Folder folder = mailbox.folders.get(folderID);
        return folder.parentID.equals(mailbox.rootID) ? folder.name : path(user, folder.parentID) + "/" + folder.name;
    }

    private Mailbox mailbox(String user) {
        return mailboxes.computeIfAbsent(user, u -> {
            Mailbox mailbox = new Mailbox("root-" + nextID++);
            for (String name : TOP_FOLDERS) {
                add(mailbox, mailbox.rootID, name);
            }
            return mailbox;
        });
    }

    private Folder add(Mailbox mailbox, String parentID, String name) {
        Folder folder = new Folder("folder-" + nextID++, name, parentID);
        mailbox.folders.put(folder.id, folder);
        return folder;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String user = signIn.userOf(bearer(exchange));
        if (user == null) {
            sendError(exchange, 401, "InvalidAuthenticationToken", "Access token is empty or not valid.");
            return;
        }
        Mailbox mailbox = mailbox(user);
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        // Any users/{id} segment is dropped, so the request acts on the token's user whatever id
        // it names, unlike Graph.
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/v1\\.0/(me|users/[^/]+)", "").split("/");
        if (path.length == 1) {
            sendJson(exchange, 200, object("id", "user-" + user, "displayName", user, "mail", user, "userPrincipalName", user));
        } else if (path[1].equals("mailFolders")) {
            if (path.length == 2 || path.length == 4 && path[3].equals("childFolders")) {
                String parentID = path.length == 2 ? mailbox.rootID : path[2];
                if (!parentID.equals(mailbox.rootID) && !mailbox.folders.containsKey(parentID)) {
                    sendError(exchange, 404, "ErrorItemNotFound", "The specified folder could not be found in the store.");
                } else if (method.equals("POST")) {
                    String name = (String) JSON.readValue(body(exchange), Map.class).get("displayName");
                    if (child(mailbox.folders, parentID, name) != null) {
                        sendError(exchange, 409, "ErrorFolderExists", "A folder with the specified name already exists.");
                    } else {
                        sendJson(exchange, 201, folder(mailbox, add(mailbox, parentID, name)));
                    }
                } else {
                    folders(exchange, mailbox, parentID, query);
                }
            } else if (path.length == 5 && path[3].equals("messages") && path[4].startsWith("delta")) {
                delta(exchange, mailbox, path[2], query);
            } else {
                sendError(exchange, 400, "BadRequest", "Unsupported request.");
            }
        } else if (path[1].equals("messages") && path.length > 2) {
            Mail mail = mailbox.mails.get(path[2]);
            if (mail == null) {
                sendError(exchange, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
            } else {
                message(exchange, mailbox, mail, path, query);
            }
        } else {
            sendError(exchange, 400, "BadRequest", "Unsupported request.");
        }
    }

    private void folders(HttpExchange exchange, Mailbox mailbox, String parentID, Map<String, List<String>> query)
            throws IOException {
        List<Object> folders = new ArrayList<Object>();
        for (Folder folder : mailbox.folders.values()) {
            if (folder.parentID.equals(parentID)) {
                folders.add(folder(mailbox, folder));
            }
        }
        int skip = first(query, "$skip") == null ? 0 : Integer.parseInt(first(query, "$skip"));
        int top = first(query, "$top") == null ? 10 : Integer.parseInt(first(query, "$top"));
        Map<String, Object> page = object("value", folders.subList(Math.min(skip, folders.size()),
                Math.min(skip + top, folders.size())));
        if (skip + top < folders.size()) {
            String base = exchange.getRequestURI().getPath();
            page.put("@odata.nextLink", super.getUrl() + base + "?$top=" + top + "&$skip=" + (skip + top));
        }
        sendJson(exchange, 200, page);
    }

    private void delta(HttpExchange exchange, Mailbox mailbox, String folderID, Map<String, List<String>> query)
            throws IOException {
        if (!mailbox.folders.containsKey(folderID)) {
            sendError(exchange, 404, "ErrorItemNotFound", "The specified folder could not be found in the store.");
            return;
        }
        String token = first(query, "$deltatoken") != null ? first(query, "$deltatoken") : first(query, "$skiptoken");
        long since = token == null ? 0 : Long.parseLong(token);
        String prefer = exchange.getRequestHeaders().getFirst("Prefer");
        Matcher size = PAGE_SIZE.matcher(prefer == null ? "" : prefer);
        int pageSize = size.find() ? Integer.parseInt(size.group(1)) : 10;
        List<Object> value = new ArrayList<Object>();
        long last = since;
        boolean more = false;
        // Only messages whose arrival number is past the token come back, so a folder's delta
        // shows deliveries and moves into it; read changes, deletions and moves out never show,
        // whereas Graph's delta reports updated messages and @removed entries.
        for (Mail mail : mailbox.mails.values()) {
            if (mail.folderID.equals(folderID) && mail.arrival > since) {
                if (value.size() == pageSize) {
                    more = true;
                    break;
                }
                value.add(message(mailbox, mail, false));
                last = mail.arrival;
            }
        }
        Map<String, Object> page = object("value", value);
        page.put(more ? "@odata.nextLink" : "@odata.deltaLink", String.valueOf(more ? last : arrivals));
        sendJson(exchange, 200, page);
    }

    private void message(HttpExchange exchange, Mailbox mailbox, Mail mail, String[] path, Map<String, List<String>> query)
            throws IOException {
        String method = exchange.getRequestMethod();
        if (path.length == 3 && method.equals("GET")) {
            // internetMessageHeaders come with every plain GET here; Graph returns them only when
            // $select asks for them.
            sendJson(exchange, 200, message(mailbox, mail, true));
        } else if (path.length == 3 && method.equals("PATCH")) {
            // Only isRead is applied; Graph's other writable properties in the body are ignored.
            Object read = JSON.readValue(body(exchange), Map.class).get("isRead");
            if (read != null) {
                mail.read = (Boolean) read;
            }
            sendJson(exchange, 200, message(mailbox, mail, false));
        } else if (path.length == 3 && method.equals("DELETE")) {
            // The message is gone for good; Graph's DELETE moves it to Deleted Items.
            mailbox.mails.remove(mail.id);
            send(exchange, 204, null, new byte[0]);
        } else if (path.length == 4 && path[3].equals("$value")) {
            send(exchange, 200, "text/plain", mail.mime.raw);
        } else if (path.length == 4 && path[3].equals("move")) {
            String destination = (String) field(JSON.readValue(body(exchange), Map.class), "destinationId");
            if (!mailbox.folders.containsKey(destination)) {
                sendError(exchange, 404, "ErrorItemNotFound", "The specified folder could not be found in the store.");
                return;
            }
            // The message keeps its id and gets a fresh arrival number, so it shows in the target
            // folder's next delta; Graph gives the moved message a new id.
            mail.folderID = destination;
            mail.arrival = ++arrivals;
            sendJson(exchange, 201, message(mailbox, mail, false));
        } else if (path.length == 4 && path[3].equals("forward")) {
            // Nothing is sent: only the recipient addresses are kept in forwards, and any comment
            // in the body is ignored.
            List<String> to = forwards.computeIfAbsent(mail.id, id -> new ArrayList<String>());
            for (Object recipient : (List<?>) field(JSON.readValue(body(exchange), Map.class), "toRecipients")) {
                to.add(String.valueOf(field((Map<?, ?>) field((Map<?, ?>) recipient, "emailAddress"), "address")));
            }
            send(exchange, 202, null, new byte[0]);
        } else if (path.length >= 4 && path[3].equals("attachments")) {
            List<Object> attachments = attachments(mail.mime, "att");
            if (path.length == 4) {
                sendJson(exchange, 200, object("value", attachments));
                return;
            }
            int index = path[4].startsWith("att-") ? Integer.parseInt(path[4].substring(4)) : -1;
            if (index < 0 || index >= attachments.size()) {
                sendError(exchange, 404, "ErrorItemNotFound", "The attachment id is not valid.");
            } else if (path.length == 6 && path[5].equals("$value")) {
                MimeMail.Attachment attachment = mail.mime.attachments.get(index);
                send(exchange, 200, "text/plain", attachment.message != null ? attachment.message.raw : attachment.bytes);
            } else {
                sendJson(exchange, 200, attachment(mail.mime.attachments.get(index), path[4],
                        String.valueOf(first(query, "$expand")).contains("item")));
            }
        } else {
            sendError(exchange, 400, "BadRequest", "Unsupported request.");
        }
    }

    private Map<String, Object> folder(Mailbox mailbox, Folder folder) {
        int children = 0;
        for (Folder f : mailbox.folders.values()) {
            children += f.parentID.equals(folder.id) ? 1 : 0;
        }
        int total = 0;
        int unread = 0;
        for (Mail mail : mailbox.mails.values()) {
            total += mail.folderID.equals(folder.id) ? 1 : 0;
            unread += mail.folderID.equals(folder.id) && !mail.read ? 1 : 0;
        }
        return object("id", folder.id, "displayName", folder.name, "parentFolderId", folder.parentID, "childFolderCount",
                Integer.valueOf(children), "unreadItemCount", Integer.valueOf(unread), "totalItemCount",
                Integer.valueOf(total), "isHidden", Boolean.FALSE);
    }

    private Map<String, Object> message(Mailbox mailbox, Mail mail, boolean headers) {
        Map<String, Object> message = message(mail.mime, mail.id, mail.received);
        message.put("parentFolderId", mail.folderID);
        message.put("isRead", Boolean.valueOf(mail.read));
        if (headers) {
            List<Object> list = new ArrayList<Object>();
            try {
                for (java.util.Enumeration<?> e = mail.mime.message.getAllHeaders(); e.hasMoreElements();) {
                    javax.mail.Header header = (javax.mail.Header) e.nextElement();
                    list.add(object("name", header.getName(), "value", header.getValue()));
                }
            } catch (javax.mail.MessagingException e) {
                throw new IllegalStateException(e);
            }
            message.put("internetMessageHeaders", list);
        }
        return message;
    }

    private static Map<String, Object> message(MimeMail mime, String id, Date received) {
        // The body is always plain text; Graph gives HTML unless the Prefer
        // outlook.body-content-type header asks for text.
        return object("@odata.type", "#microsoft.graph.message", "id", id, "receivedDateTime", date(received),
                "sentDateTime", date(mime.getSentDate()), "hasAttachments", Boolean.valueOf(!mime.attachments.isEmpty()),
                "internetMessageId", mime.getMessageId(), "subject", mime.getSubject(), "importance", "normal",
                "bodyPreview", mime.getText().length() > 255 ? mime.getText().substring(0, 255) : mime.getText(),
                "body", object("contentType", "text", "content", mime.getText()), "from", recipient(mime.getAddress("From")),
                "sender", recipient(mime.getAddress("From")), "toRecipients", recipients(mime.getAddresses("To")),
                "ccRecipients", recipients(mime.getAddresses("Cc")), "bccRecipients", new ArrayList<Object>(),
                "replyTo", recipients(mime.getAddresses("Reply-To")));
    }

    private static List<Object> attachments(MimeMail mime, String prefix) {
        List<Object> attachments = new ArrayList<Object>();
        for (int i = 0; i < mime.attachments.size(); i++) {
            attachments.add(attachment(mime.attachments.get(i), prefix + "-" + i, false));
        }
        return attachments;
    }

    private static Map<String, Object> attachment(MimeMail.Attachment attachment, String id, boolean expand) {
        if (attachment.message == null) {
            return object("@odata.type", "#microsoft.graph.fileAttachment", "id", id, "name", attachment.name,
                    "contentType", attachment.contentType, "size", Integer.valueOf(attachment.bytes.length), "isInline",
                    Boolean.valueOf(attachment.inline), "contentId", attachment.contentId, "contentBytes",
                    Base64.getEncoder().encodeToString(attachment.bytes));
        }
        Map<String, Object> item = object("@odata.type", "#microsoft.graph.itemAttachment", "id", id, "name",
                attachment.name, "contentType", "message/rfc822", "size", Integer.valueOf(attachment.message.raw.length),
                "isInline", Boolean.FALSE);
        if (expand) {
            Map<String, Object> message = message(attachment.message, id + "-item", attachment.message.getSentDate());
            message.put("attachments", attachments(attachment.message, id));
            item.put("item", message);
        }
        return item;
    }

    private static Map<String, Object> recipient(InternetAddress address) {
        return address == null ? null : object("emailAddress", object("name", address.getPersonal() == null
                ? address.getAddress() : address.getPersonal(), "address", address.getAddress()));
    }

    private static List<Object> recipients(List<InternetAddress> addresses) {
        List<Object> recipients = new ArrayList<Object>();
        for (InternetAddress address : addresses) {
            recipients.add(recipient(address));
        }
        return recipients;
    }

    private static String date(Date date) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(date.getTime()).atOffset(ZoneOffset.UTC));
    }

    /** The value of a JSON field whatever the case of its first letter (action parameters come as "DestinationId"). */
    private static Object field(Map<?, ?> object, String name) {
        for (Map.Entry<?, ?> entry : object.entrySet()) {
            if (name.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        sendJson(exchange, status, object("error", object("code", code, "message", message)));
    }
}
