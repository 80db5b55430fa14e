/*
 * Plays the capture client over HTTP against the embedded host for the REST tests. signedIn starts
 * the host if needed and fetches the login page to get a session cookie and the JSF view state. It
 * then posts the form, and counts a 302 answer as a successful sign-in. The cookie manager carries
 * the session on to every later get or send, and sessionCookie exposes it for requests built
 * outside this client.
 */
package launcher;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The capture client's side of HTTP: signs in through the login page and keeps the session cookie. */
final class CaptureClient {

    /**
     * Every request path is appended to this base, so paths passed in start with "/".
     */
    static final String BASE = "http://localhost:" + CaptureHost.HTTP_PORT + "/capture";
    /**
     * Captures the value attribute of the hidden JSF view-state field; it only matches when name
     * comes before value in that tag.
     */
    static final Pattern VIEW_STATE = Pattern.compile("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"");

    private final CookieManager cookies = new CookieManager();
    /**
     * Redirects are never followed, so a caller sees the login's 302 itself rather than the page
     * it points to.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies)
            .followRedirects(HttpClient.Redirect.NEVER).build();

    /** A client whose user has signed in with the password of capture-users.properties. */
    static CaptureClient signedIn(String user) throws Exception {
        CaptureClient client = new CaptureClient();
        HttpResponse<String> answer = client.login(user, "welcome1");
        // A successful sign-in answers with a redirect; any other status is reported together with
        // the page body.
        if (answer.statusCode() != 302) {
            throw new IllegalStateException("login of " + user + " failed: " + answer.body());
        }
        return client;
    }

    /** Fills in and sends the login page's form. */
    HttpResponse<String> login(String user, String password) throws Exception {
        CaptureHost.start();
        // The GET comes first because it opens the session and yields the view state that the form
        // post must carry back.
        Matcher viewState = VIEW_STATE.matcher(get("/faces/dc-client-login.jspx").body());
        if (!viewState.find()) {
            throw new IllegalStateException("the login page has no form");
        }
        // Values are form-encoded in UTF-8, so a space in a user name is sent as "+".
        String form = "login=login&userName=" + encode(user) + "&password=" + encode(password)
                + "&signIn=Sign+In&javax.faces.ViewState=" + encode(viewState.group(1));
        return send(request("/faces/dc-client-login.jspx").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    HttpResponse<String> get(String path) throws Exception {
        return send(request(path).GET());
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<byte[]> sendForBytes(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The session cookie, for a request written by hand. */
    String sessionCookie() {
        // The first JSESSIONID cookie, rendered by HttpCookie.toString; throws
        // NoSuchElementException if no session was ever opened.
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID"))
                .map(Object::toString).findFirst().orElseThrow();
    }

    static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(BASE + path));
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
