/*
 * Stands in for the documents cloud service's REST server (/documents/api/1.1), which can't be had
 * here: a small HTTP server on loopback, kept in memory, answering only the calls the Docs commit
 * driver makes: the home and a folder (GET folders/self, folders/{id}), a folder's items
 * (GET folders/{id}/items?filterName=), a new folder (POST folders/{id}), a metadata collection
 * (GET, POST ?fields=, PUT metadata/{name}), its assignment to a folder (POST
 * folders/{id}/metadata/{name}), an upload (POST files/data, multipart: jsonInputParameters,
 * primaryFile, metadataValues) and a deletion (DELETE files/{id}). Every call needs the Basic
 * credentials given at the start; JSON is read only as far as these calls need (flat string values).
 */
package oracle.docs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Handles every request in one synchronized method, which checks the Basic header, splits the path
 * after the API prefix and picks a branch by its first segment, its number of segments and the
 * HTTP method. All state is held only in this object's maps (items, collections, assignments),
 * which the public createFolder, find and list read and change as well. Folders and uploads take
 * their ids from one shared counter ("F1", then "D2" and so on), and the home folder has the fixed
 * id "self". A RuntimeException in a branch becomes a 500 reply that carries its text.
 */
public class DocsServer {

    private static final String API = "/documents/api/1.1/";
    private static final Pattern STRING_VALUE = Pattern.compile("\"([^\"\\\\]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** A folder or a file: files hold their content and the metadata values they were uploaded with. */
    public static class Item {
        public final String id;
        public final String name;
        public final String parentID;
        public final byte[] content;
        public final Map<String, String> metadata;

        Item(String id, String name, String parentID, byte[] content, Map<String, String> metadata) {
            this.id = id;
            this.name = name;
            this.parentID = parentID;
            this.content = content;
            this.metadata = metadata;
        }

        public boolean isFolder() {
            return content == null;
        }
    }

    private final HttpServer server;
    private final String authorization;
    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    /** Metadata collections by name, with their fields. */
    public final Map<String, Set<String>> collections = new LinkedHashMap<String, Set<String>>();
    /** The collections assigned to each folder, by folder id. */
    public final Map<String, Set<String>> assignments = new LinkedHashMap<String, Set<String>>();
    private int nextID = 1;

    /** Listens on 127.0.0.1 at the port, for the user with the password; the home folder is "self". */
    public DocsServer(int port, String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        items.put("self", new Item("self", "Home", null, null, null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes a folder, as a user would in the service's own pages, and returns its id. */
    public synchronized String createFolder(String parentID, String name) {
        String id = "F" + (nextID++);
        items.put(id, new Item(id, name, parentID, null, null));
        return id;
    }

    /** The item at the path of names below the folder, or null. */
    public synchronized Item find(String folderID, String... path) {
        Item found = items.get(folderID);
        for (String name : path) {
            found = child(found.id, name);
            if (found == null) {
                return null;
            }
        }
        return found;
    }

    /** The items in the folder. */
    public synchronized List<Item> list(String folderID) {
        List<Item> list = new ArrayList<Item>();
        for (Item item : items.values()) {
            if (folderID.equals(item.parentID)) {
                list.add(item);
            }
        }
        return list;
    }

    private Item child(String folderID, String name) {
        for (Item item : items.values()) {
            if (folderID.equals(item.parentID) && item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, error("401", "errorsUnauthorized", "Not signed in"));
                return;
            }
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path[0].equals("folders") && path.length == 2 && method.equals("GET")) {
                Item folder = items.get(path[1]);
                reply(exchange, folder != null ? 200 : 404, folder != null ? json(folder) : error("-1", "errorsNoFolder", path[1]));
            } else if (path[0].equals("folders") && path.length == 3 && method.equals("GET")) {
                String filter = query(exchange).get("filterName");
                List<String> found = new ArrayList<String>();
                for (Item item : items.values()) {
                    if (path[1].equals(item.parentID) && (filter == null || item.name.toLowerCase().contains(filter.toLowerCase()))) {
                        found.add(json(item));
                    }
                }
                reply(exchange, 200, "{\"id\":\"" + path[1] + "\",\"items\":[" + String.join(",", found) + "]}");
            } else if (path[0].equals("folders") && path.length == 2 && method.equals("POST")) {
                String name = values(new String(body, StandardCharsets.UTF_8)).get("name");
                reply(exchange, 201, json(items.get(createFolder(path[1], name))));
            } else if (path[0].equals("folders") && path.length == 4 && method.equals("POST")) {
                if (!collections.containsKey(path[3])) {
                    reply(exchange, 404, error("-1", "csMetaCollectionDoesntExist", path[3]));
                    return;
                }
                assignments.computeIfAbsent(path[1], k -> new LinkedHashSet<String>()).add(path[3]);
                reply(exchange, 200, "{\"errorCode\":\"0\"}");
            } else if (path[0].equals("metadata") && method.equals("GET")) {
                Set<String> fields = collections.get(path[1]);
                if (fields == null) {
                    reply(exchange, 404, error("-1", "csMetaCollectionDoesntExist", path[1]));
                    return;
                }
                List<String> found = new ArrayList<String>();
                for (String field : fields) {
                    found.add("{\"fieldName\":\"" + field + "\"}");
                }
                reply(exchange, 200, "{\"items\":[" + String.join(",", found) + "]}");
            } else if (path[0].equals("metadata") && method.equals("POST")) {
                collections.put(path[1], split(query(exchange).get("fields")));
                reply(exchange, 201, "{\"errorCode\":\"0\"}");
            } else if (path[0].equals("metadata") && method.equals("PUT")) {
                Map<String, String> change = values(new String(body, StandardCharsets.UTF_8));
                Set<String> fields = collections.get(path[1]);
                fields.addAll(split(change.get("addFields")));
                fields.removeAll(split(change.get("removeFields")));
                reply(exchange, 200, "{\"errorCode\":\"0\"}");
            } else if (path[0].equals("files") && path[1].equals("data") && method.equals("POST")) {
                upload(exchange, body);
            } else if (path[0].equals("files") && method.equals("DELETE")) {
                items.remove(path[1]);
                reply(exchange, 200, "{\"errorCode\":\"0\"}");
            } else {
                reply(exchange, 404, error("-1", "errorsNotFound", exchange.getRequestURI().toString()));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error("-1", "errorsServer", String.valueOf(e)));
        }
    }

    /** Stores the primaryFile part in the folder named by jsonInputParameters, with the metadataValues part. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        Map<String, String> metadata = new LinkedHashMap<String, String>();
        String fileName = null;
        byte[] content = null;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] part = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            name.find();
            if (name.group(1).equals("primaryFile")) {
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                fileName = file.find() ? file.group(1) : "file";
                content = part;
            } else if (name.group(1).equals("jsonInputParameters")) {
                parameters = values(new String(part, StandardCharsets.UTF_8));
            } else if (name.group(1).equals("metadataValues")) {
                metadata = values(new String(part, StandardCharsets.UTF_8));
            }
            start = next;
        }
        String parentID = parameters.get("parentID");
        if (content == null || !items.containsKey(parentID)) {
            reply(exchange, 400, error("-1", "errorsBadUpload", "no file or no folder " + parentID));
            return;
        }
        String id = "D" + (nextID++);
        Item file = new Item(id, fileName, parentID, content, metadata);
        items.put(id, file);
        reply(exchange, 201, json(file));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String json(Item item) {
        return "{\"id\":\"" + item.id + "\",\"name\":\"" + item.name.replace("\"", "\\\"") + "\",\"type\":\""
                + (item.isFolder() ? "folder" : "file") + "\"" + (item.isFolder() ? "" : ",\"size\":\"" + item.content.length + "\"") + "}";
    }

    private static String error(String code, String key, String message) {
        return "{\"errorCode\":\"" + code + "\",\"errorKey\":\"" + key + "\",\"errorMessage\":\"" + message.replace("\"", "'") + "\"}";
    }

    /** The string values of a flat JSON object. */
    private static Map<String, String> values(String json) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        Matcher m = STRING_VALUE.matcher(json);
        while (m.find()) {
            values.put(m.group(1), m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return values;
    }

    private static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<String>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.isEmpty()) {
                    set.add(s);
                }
            }
        }
        return set;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
