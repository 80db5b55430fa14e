/*
 * Stands in for the Gmail API (gmail.googleapis.com/gmail/v1/users/), which can't be had here: a
 * small HTTP server on loopback holding one mailbox per user, filled through deliver, answering the
 * calls the Gmail email source makes: the user's labels (GET and POST labels), the ids of the
 * messages a search finds (GET messages?q=&maxResults=&pageToken=&includeSpamTrash=), one message
 * (GET messages/{id}?format=full, raw, metadata or minimal), and its trash and label changes (POST
 * messages/{id}/trash and messages/{id}/modify). Every call needs a bearer token the sign-in
 * stand-in issued to that user. The search knows the terms the source writes: label:, from:,
 * subject:, "words" in the body, has:attachment and fileName: masks (* wildcards, also on the files
 * of attached messages); terms joined by OR form one alternative, the rest must all hold, as in
 * Gmail. Messages in SPAM or TRASH are found only with includeSpamTrash. The message history
 * (users.history) is not answered: nothing in the code asks for it.
 */
package stubs.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimePart;

import com.sun.net.httpserver.HttpExchange;

/**
 * Answers the Gmail calls from one in-memory mailbox per user, the user being the one the bearer
 * token names, so "me" and that user's address reach the same mailbox. It does less than Gmail:
 * every message is its own thread, attachments can't be downloaded, and page tokens are plain
 * offsets.
 */
public class GmailServer extends LoopbackServer {

    private static final Pattern PATH = Pattern.compile("/gmail/v1/users/([^/]+)/(labels|messages)(?:/([^/]+))?(?:/(trash|modify))?");
    private static final Pattern TERM = Pattern.compile("\"([^\"]*)\"|((?:[^\\s\"]|\"[^\"]*\")+)");
    /**
     * Gmail also has system labels such as STARRED and the CATEGORY_ ones; here those exist only
     * once deliver or a POST makes them, and then with a Label_ id and as user labels.
     */
    private static final String[] SYSTEM_LABELS = { "INBOX", "SENT", "DRAFT", "SPAM", "TRASH", "UNREAD", "IMPORTANT" };

    /** A message of a mailbox: its MIME bytes and the ids of its labels. */
    public static class Mail {
        public final String id;
        public final MimeMail mime;
        public final Set<String> labelIds = new LinkedHashSet<String>();
        final long internalDate = System.currentTimeMillis();

        Mail(String id, MimeMail mime) {
            this.id = id;
            this.mime = mime;
        }
    }

    private static class Mailbox {
        final Map<String, String> labels = new LinkedHashMap<String, String>();
        final List<Mail> mails = new ArrayList<Mail>();
    }

    private final SignInServer signIn;
    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<String, Mailbox>();
    private int nextID = 1;

    /** Listens on 127.0.0.1 at the port (0: any), accepting the tokens the sign-in stand-in issues. */
    public GmailServer(int port, SignInServer signIn) throws IOException {
        super(port);
        this.signIn = signIn;
    }

    /** Puts a message (RFC 822 bytes) into the user's mailbox with the labels, made where missing; returns its id. */
    public synchronized String deliver(String user, byte[] rfc822, String... labelNames) {
        Mail mail = new Mail(Integer.toHexString(0x18000000 + nextID++), new MimeMail(rfc822));
        for (String name : labelNames) {
            mail.labelIds.add(labelId(user, name, true));
        }
        mailbox(user).mails.add(0, mail);
        return mail.id;
    }

    /** The names of the message's labels. */
    public synchronized List<String> labelsOf(String user, String messageID) {
        List<String> names = new ArrayList<String>();
        for (Mail mail : mailbox(user).mails) {
            if (mail.id.equals(messageID)) {
                for (String id : mail.labelIds) {
                    names.add(mailbox(user).labels.get(id));
                }
            }
        }
        return names;
    }

    /** The names of the user's labels. */
    public synchronized List<String> labels(String user) {
        return new ArrayList<String>(mailbox(user).labels.values());
    }

    private Mailbox mailbox(String user) {
        return mailboxes.computeIfAbsent(user, u -> {
            Mailbox mailbox = new Mailbox();
            for (String label : SYSTEM_LABELS) {
                mailbox.labels.put(label, label);
            }
            return mailbox;
        });
    }

    private String labelId(String user, String name, boolean create) {
        Mailbox mailbox = mailbox(user);
        for (Map.Entry<String, String> label : mailbox.labels.entrySet()) {
            if (label.getValue().equalsIgnoreCase(name) || label.getKey().equals(name)) {
                return label.getKey();
            }
        }
        if (!create) {
            return null;
        }
        String id = "Label_" + nextID++;
        mailbox.labels.put(id, name);
        return id;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            sendError(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
            return;
        }
        String user = path.group(1);
        String owner = signIn.userOf(bearer(exchange));
        if (owner == null || !(user.equals("me") || user.equalsIgnoreCase(owner))) {
            sendError(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            return;
        }
        user = owner;
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        if (path.group(2).equals("labels") && path.group(3) == null) {
            if (method.equals("POST")) {
                String name = (String) JSON.readValue(body(exchange), Map.class).get("name");
                if (labelId(user, name, false) != null) {
                    sendError(exchange, 409, "ALREADY_EXISTS", "Label name exists or conflicts");
                    return;
                }
                sendJson(exchange, 200, label(labelId(user, name, true), name));
            } else {
                List<Object> labels = new ArrayList<Object>();
                for (Map.Entry<String, String> label : mailbox(user).labels.entrySet()) {
                    labels.add(label(label.getKey(), label.getValue()));
                }
                sendJson(exchange, 200, object("labels", labels));
            }
        } else if (path.group(2).equals("messages") && path.group(3) == null) {
            list(exchange, user, query);
        } else if (path.group(2).equals("messages")) {
            Mail mail = null;
            for (Mail m : mailbox(user).mails) {
                if (m.id.equals(path.group(3))) {
                    mail = m;
                }
            }
            if (mail == null) {
                sendError(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
                return;
            }
            if ("trash".equals(path.group(4))) {
                mail.labelIds.remove("INBOX");
                mail.labelIds.add("TRASH");
            } else if ("modify".equals(path.group(4))) {
                Map<?, ?> change = JSON.readValue(body(exchange), Map.class);
                for (Object id : list(change.get("removeLabelIds"))) {
                    mail.labelIds.remove(id);
                }
                for (Object id : list(change.get("addLabelIds"))) {
                    if (!mailbox(user).labels.containsKey(id)) {
                        sendError(exchange, 400, "INVALID_ARGUMENT", "Invalid label: " + id);
                        return;
                    }
                    mail.labelIds.add((String) id);
                }
            }
            // Gmail's messages.get defaults to format full; here a GET without format, and every
            // trash or modify answer, gets the minimal form.
            String format = path.group(4) == null && first(query, "format") != null ? first(query, "format") : "minimal";
            sendJson(exchange, 200, message(mail, format));
        } else {
            sendError(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
        }
    }

    private void list(HttpExchange exchange, String user, Map<String, List<String>> query) throws IOException {
        boolean spamTrash = Boolean.parseBoolean(first(query, "includeSpamTrash"));
        List<List<String>> search = search(first(query, "q"));
        List<Object> found = new ArrayList<Object>();
        for (Mail mail : mailbox(user).mails) {
            if ((spamTrash || !(mail.labelIds.contains("SPAM") || mail.labelIds.contains("TRASH")))
                    && (!query.containsKey("labelIds") || mail.labelIds.containsAll(query.get("labelIds")))
                    && matches(user, mail, search)) {
                // Gmail groups replies into one thread; here threadId is always the message's own
                // id.
                found.add(object("id", mail.id, "threadId", mail.id));
            }
        }
        int start = first(query, "pageToken") == null ? 0 : Integer.parseInt(first(query, "pageToken"));
        // Gmail caps maxResults at 500; here any size is taken, and pageToken is the plain index
        // of the page's first match, e.g. "100" after a first page of 100.
        int size = first(query, "maxResults") == null ? 100 : Integer.parseInt(first(query, "maxResults"));
        int end = Math.min(found.size(), start + size);
        // An exact count of all matches, where Gmail gives only an estimate.
        Map<String, Object> page = object("resultSizeEstimate", Integer.valueOf(found.size()));
        if (end > start) {
            page.put("messages", found.subList(start, end));
        }
        if (end < found.size()) {
            page.put("nextPageToken", String.valueOf(end));
        }
        sendJson(exchange, 200, page);
    }

    /** The query as alternatives: each inner list holds terms joined by OR, all lists must hold. */
    private static List<List<String>> search(String q) {
        List<List<String>> groups = new ArrayList<List<String>>();
        boolean or = false;
        Matcher term = TERM.matcher(q == null ? "" : q);
        while (term.find()) {
            String word = term.group(1) != null ? "\"" + term.group(1) : term.group(2);
            if (word.equals("OR")) {
                or = true;
            } else if (!word.equals("AND")) {
                if (or && !groups.isEmpty()) {
                    groups.get(groups.size() - 1).add(word);
                } else {
                    groups.add(new ArrayList<String>(List.of(word)));
                }
                or = false;
            }
        }
        return groups;
    }

    private boolean matches(String user, Mail mail, List<List<String>> search) {
        for (List<String> group : search) {
            boolean any = false;
            for (String term : group) {
                any |= matches(user, mail, term);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gmail's - exclusion, parentheses and {} groups mean nothing here: such a term falls through
     * to the body-text test as a word. A bare word matches any part of the text, case ignored,
     * where Gmail matches whole words.
     */
    private boolean matches(String user, Mail mail, String term) {
        String lower = term.toLowerCase();
        if (term.startsWith("\"")) {
            return mail.mime.getText().toLowerCase().contains(lower.substring(1));
        } else if (lower.startsWith("label:")) {
            return mail.labelIds.contains(labelId(user, term.substring(6).replace("\"", ""), false));
        } else if (lower.startsWith("from:")) {
            return String.valueOf(mail.mime.getHeader("From")).toLowerCase().contains(lower.substring(5));
        } else if (lower.startsWith("subject:")) {
            return String.valueOf(mail.mime.getSubject()).toLowerCase().contains(lower.substring(8));
        } else if (lower.equals("has:attachment")) {
            return !mail.mime.attachments.isEmpty();
        } else if (lower.startsWith("filename:")) {
            String mask = "\\Q" + lower.substring(9).replace("*", "\\E.*\\Q") + "\\E";
            return hasFile(mail.mime, Pattern.compile(mask));
        }
        return mail.mime.getText().toLowerCase().contains(lower);
    }

    private static boolean hasFile(MimeMail mime, Pattern mask) {
        for (MimeMail.Attachment attachment : mime.attachments) {
            if (attachment.message != null ? hasFile(attachment.message, mask)
                    : attachment.name != null && mask.matcher(attachment.name.toLowerCase()).matches()) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> message(Mail mail, String format) throws Exception {
        Map<String, Object> message = object("id", mail.id, "threadId", mail.id, "labelIds",
                new ArrayList<String>(mail.labelIds), "snippet", snippet(mail.mime.getText()), "historyId",
                String.valueOf(nextID), "internalDate", String.valueOf(mail.internalDate), "sizeEstimate",
                Integer.valueOf(mail.mime.raw.length));
        if (format.equals("raw")) {
            message.put("raw", Base64.getUrlEncoder().encodeToString(mail.mime.raw));
        } else if (format.equals("full")) {
            message.put("payload", part(mail.mime.message, ""));
        } else if (format.equals("metadata")) {
            message.put("payload", object("mimeType", mail.mime.message.getContentType(), "headers",
                    headers(mail.mime.message)));
        }
        return message;
    }

    /** A part as Gmail hands it out: text in body.data, attachments only by id and size. */
    private static Map<String, Object> part(Part part, String partID) throws Exception {
        Map<String, Object> payload = object("partId", partID, "mimeType", part.getContentType().split(";")[0].trim()
                .toLowerCase(), "filename", part.getFileName() == null ? "" : part.getFileName(), "headers",
                headers(part));
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            List<Object> parts = new ArrayList<Object>();
            for (int i = 0; i < multipart.getCount(); i++) {
                parts.add(part(multipart.getBodyPart(i), (partID.isEmpty() ? "" : partID + ".") + i));
            }
            payload.put("body", object("size", Integer.valueOf(0)));
            payload.put("parts", parts);
        } else {
            byte[] data = part.getInputStream().readAllBytes();
            // Gmail serves such an attachmentId at messages/{id}/attachments/{id}; PATH has no
            // such route, so asking for it gives 404.
            payload.put("body", part.getFileName() == null && part.isMimeType("text/*")
                    ? object("size", Integer.valueOf(data.length), "data", Base64.getUrlEncoder().encodeToString(data))
                    : object("attachmentId", "ANGj" + partID, "size", Integer.valueOf(data.length)));
        }
        return payload;
    }

    private static List<Object> headers(Part part) throws Exception {
        List<Object> headers = new ArrayList<Object>();
        for (Enumeration<?> e = ((MimePart) part).getAllHeaders(); e.hasMoreElements();) {
            Header header = (Header) e.nextElement();
            headers.add(object("name", header.getName(), "value", header.getValue()));
        }
        return headers;
    }

    private static String snippet(String text) {
        String oneLine = text.replaceAll("\\s+", " ").trim();
        return oneLine.length() > 100 ? oneLine.substring(0, 100) : oneLine;
    }

    private static Map<String, Object> label(String id, String name) {
        return object("id", id, "name", name, "type", id.equals(name) ? "system" : "user", "messageListVisibility",
                "show", "labelListVisibility", "labelShow");
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    private static void sendError(HttpExchange exchange, int status, String reason, String message) throws IOException {
        sendJson(exchange, status, object("error", object("code", Integer.valueOf(status), "message", message, "status",
                reason)));
    }
}
