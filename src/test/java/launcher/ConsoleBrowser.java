package launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;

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
