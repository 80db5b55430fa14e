package launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the admin console tests share: a browser's session, the page it saw last, and its forms sent as a browser does. */
abstract class ConsoleBrowser {

    CaptureClient client = new CaptureClient();
    String page;

    String open(String path) throws Exception {
        page = client.get(path).body();
        return page;
    }

    /** Sends the form of the page last seen with these fields, as its submit button does. */
    HttpResponse<String> post(String path, String form, String fields) throws Exception {
        String body = form + "=" + form + "&" + fields + "&javax.faces.ViewState=" + CaptureClient.encode(viewState());
        HttpResponse<String> answer = client.send(CaptureClient.request(path)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)));
        page = answer.body();
        return answer;
    }

    /**
     * Sends the form of the page last seen as a browser does: every input as the page drew it (texts, ticked boxes,
     * chosen options in the order drawn), these fields in place of those of the same names, and these fields.
     */
    HttpResponse<String> postAsDrawn(String path, String form, String fields) throws Exception {
        int start = page.indexOf("<form id=\"" + form + "\"");
        assertTrue(start >= 0, page);
        String html = page.substring(start, page.indexOf("</form>", start));
        Set<String> given = new HashSet<String>();
        for (String field : fields.split("&")) {
            given.add(field.substring(0, field.indexOf('=')));
        }
        StringBuilder body = new StringBuilder(fields);
        Matcher control = CONTROL.matcher(html);
        while (control.find()) {
            String attributes = control.group(1) != null ? control.group(1) : control.group(2) != null ? control.group(2) : control.group(4);
            String name = attribute(attributes, "name");
            if (name == null || given.contains(CaptureClient.encode(name)) || attribute(attributes, "disabled") != null) {
                continue;
            }
            if (control.group(1) != null) {
                String type = String.valueOf(attribute(attributes, "type"));
                if (type.matches("submit|button|image|reset|file")
                        || type.matches("checkbox|radio") && attribute(attributes, "checked") == null) {
                    continue;
                }
                String value = attribute(attributes, "value");
                add(body, name, value != null ? value : type.matches("checkbox|radio") ? "on" : "");
            } else if (control.group(2) != null) {
                Matcher option = Pattern.compile("<option\\b([^>]*)>").matcher(control.group(3));
                String first = null;
                boolean chosen = false;
                while (option.find()) {
                    first = first == null ? attribute(option.group(1), "value") : first;
                    if (attribute(option.group(1), "selected") != null) {
                        add(body, name, attribute(option.group(1), "value"));
                        chosen = true;
                    }
                }
                if (!chosen && first != null && attribute(attributes, "multiple") == null) {
                    add(body, name, first);
                }
            } else {
                add(body, name, decode(control.group(5)));
            }
        }
        HttpResponse<String> answer = client.send(CaptureClient.request(path)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        page = answer.body();
        return answer;
    }

    /** The values of the options of the page's list of that name, in the order drawn, the chosen ones marked with a star. */
    List<String> options(String name) {
        int start = page.indexOf("name=\"" + name + "\"");
        assertTrue(start >= 0, page);
        Matcher option = Pattern.compile("<option\\b([^>]*)>").matcher(page.substring(start, page.indexOf("</select>", start)));
        List<String> options = new ArrayList<String>();
        while (option.find()) {
            options.add(attribute(option.group(1), "value") + (attribute(option.group(1), "selected") != null ? "*" : ""));
        }
        return options;
    }

    private static final Pattern CONTROL = Pattern.compile(
            "<input\\b([^>]*)>|<select\\b([^>]*)>(.*?)</select>|<textarea\\b([^>]*)>(.*?)</textarea>", Pattern.DOTALL);

    /** The attribute's value as the browser reads it, "" for one without a value, null for one not there. */
    private static String attribute(String attributes, String name) {
        Matcher attribute = Pattern.compile("(?:^|\\s)" + name + "(?:=\"([^\"]*)\")?(?=[\\s/>]|$)").matcher(attributes);
        return !attribute.find() ? null : attribute.group(1) == null ? "" : decode(attribute.group(1));
    }

    private static String decode(String html) {
        Matcher entity = Pattern.compile("&(#\\d+|amp|lt|gt|quot|apos);").matcher(html);
        StringBuilder text = new StringBuilder();
        while (entity.find()) {
            String name = entity.group(1);
            String character = name.startsWith("#") ? String.valueOf((char) Integer.parseInt(name.substring(1)))
                    : name.equals("amp") ? "&" : name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("quot") ? "\"" : "'";
            entity.appendReplacement(text, Matcher.quoteReplacement(character));
        }
        return entity.appendTail(text).toString();
    }

    private static void add(StringBuilder body, String name, String value) {
        body.append('&').append(CaptureClient.encode(name)).append('=').append(CaptureClient.encode(value));
    }

    /** The view state of the page last seen, which its forms send back. */
    String viewState() {
        Matcher viewState = CaptureClient.VIEW_STATE.matcher(page);
        assertTrue(viewState.find(), page);
        return viewState.group(1);
    }

    /** Sends the multipart form of the page last seen with one file, as its submit button of that name does. */
    void postFile(String path, String form, String button, String field, String fileName, String contentType, String fileText) throws Exception {
        String boundary = "----capture" + UUID.randomUUID();
        StringBuilder body = new StringBuilder();
        for (String[] part : new String[][] { { form, form }, { button, button }, { "javax.faces.ViewState", viewState() } }) {
            body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0] + "\"\r\n\r\n" + part[1] + "\r\n");
        }
        body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n" + fileText + "\r\n--" + boundary + "--\r\n");
        page = client.send(CaptureClient.request(path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))).body();
    }

    /** Signs in on the console's login page. */
    HttpResponse<String> signIn(String user, String password) throws Exception {
        CaptureHost.start();
        open("/faces/login.jspx");
        return post("/faces/login.jspx", "login", "userName=" + user + "&password=" + password + "&signIn=Sign+In");
    }
}
