/*
 * Stands in for the sign-in (OAuth 2.0) endpoints of Google (accounts.google.com) and Microsoft
 * (login.microsoftonline.com), which can't be had here; a plain stand-in. Its consent page answers
 * the browser's GET of the authorize address, GET /o/oauth2/v2/auth (Google) and GET
 * /{tenant}/oauth2/v2.0/authorize (Microsoft), for a registered client: a form that signs a
 * registered user in with the password and sends the browser back to redirect_uri with a code and
 * the state (or with error=access_denied when the user cancels). It answers the token endpoints,
 * POST /o/oauth2/token (Google) and POST /{tenant}/oauth2/v2.0/token (Microsoft), for the grants
 * the code asks for: password (a user registered with its password), refresh_token (a new refresh
 * token comes back from Microsoft, not from Google) and authorization_code (a code handed out by
 * the consent page or by authorizationCode; Microsoft adds an id token, unsigned, naming the client
 * and the user's address); POST /o/oauth2/revoke; and Google's GET /oauth2/v2/userinfo (id, email,
 * verified_email, name) for the user of the bearer token.
 * Clients must be registered with their secret. Access tokens last tokenLifetime seconds; the mail
 * stand-ins ask userOf whose a bearer token is. Errors answer 400 or 401 with error and
 * error_description, as both services do.
 */
package stubs.mail;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

public class SignInServer extends LoopbackServer {

    private final Map<String, String> clients = new HashMap<String, String>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final Map<String, Long> expiries = new HashMap<String, Long>();
    private int tokenLifetime = 3599;
    private int tokensIssued;

    public SignInServer(int port) throws IOException {
        super(port);
    }

    public synchronized void registerClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** A user who signs in with a password (Microsoft's password grant). */
    public synchronized void registerUser(String user, String password) {
        passwords.put(user, password);
    }

    /** A refresh token for the user, as a completed consent leaves one with the application. */
    public synchronized String refreshToken(String user) {
        String token = "refresh-" + UUID.randomUUID();
        refreshTokens.put(token, user);
        return token;
    }

    /** A one-time code for the user, as the consent page hands it to the redirect address. */
    public synchronized String authorizationCode(String user) {
        String code = "code-" + UUID.randomUUID();
        codes.put(code, user);
        return code;
    }

    /** Seconds an access token lasts (expires_in); the code refreshes tokens with less than ten minutes left. */
    public synchronized void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** How many access tokens were handed out so far. */
    public synchronized int getTokensIssued() {
        return tokensIssued;
    }

    /** The user a live access token was issued to, or null. */
    public synchronized String userOf(String accessToken) {
        Long expiry = accessToken == null ? null : expiries.get(accessToken);
        return expiry == null || expiry < System.currentTimeMillis() ? null : accessTokens.get(accessToken);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> form = query(new String(body(exchange), StandardCharsets.UTF_8));
        if (path.equals("/o/oauth2/v2/auth") || path.matches("/[^/]+/oauth2/v2\\.0/authorize")) {
            authorize(exchange, form);
        } else if (path.equals("/oauth2/v2/userinfo")) {
            String user = userOf(bearer(exchange));
            if (user == null) {
                sendJson(exchange, 401, error("invalid_token", "Invalid Credentials"));
            } else {
                sendJson(exchange, 200, object("id", Long.toString(user.toLowerCase().hashCode() & 0xffffffffL),
                        "email", user, "verified_email", Boolean.TRUE, "name", user.split("@")[0]));
            }
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, error("invalid_request", "Use POST."));
        } else if (path.equals("/o/oauth2/revoke")) {
            String token = first(form, "token");
            if (refreshTokens.remove(token) == null && accessTokens.remove(token) == null) {
                sendJson(exchange, 400, error("invalid_token", "Token expired or revoked"));
            } else {
                sendJson(exchange, 200, object());
            }
        } else if (path.equals("/o/oauth2/token") || path.matches("/[^/]+/oauth2/v2\\.0/token")) {
            token(exchange, form, path.startsWith("/o/"));
        } else {
            sendJson(exchange, 404, error("invalid_request", "No endpoint " + path));
        }
    }

    /**
     * The consent page: GET shows the sign-in form, whose POST (to the same address) signs the user in
     * and sends the browser back to redirect_uri with a code and the state; Cancel sends it back with
     * error=access_denied. An unknown client or a missing redirect_uri is answered on the page.
     */
    private void authorize(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        Map<String, List<String>> request = query(exchange.getRequestURI().getRawQuery());
        String redirect = first(request, "redirect_uri");
        if (!clients.containsKey(first(request, "client_id")) || redirect == null) {
            send(exchange, 400, "text/html; charset=UTF-8", page("<p>The application (client_id) is not registered or gives no redirect_uri.</p>"));
            return;
        }
        String back = null;
        String message = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            String user = first(form, "username");
            if (form.containsKey("cancel")) {
                back = "error=access_denied";
            } else if (user != null && passwords.containsKey(user) && passwords.get(user).equals(first(form, "password"))) {
                back = "code=" + URLEncoder.encode(authorizationCode(user), StandardCharsets.UTF_8);
            } else {
                message = "<p>The user name or password is not right.</p>";
            }
        }
        if (back != null) {
            String state = first(request, "state");
            exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + back
                    + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
            send(exchange, 302, null, new byte[0]);
            return;
        }
        String action = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
        send(exchange, 200, "text/html; charset=UTF-8", page(message
                + "<p>" + html(first(request, "client_id")) + " asks to read your mail (" + html(String.valueOf(first(request, "scope"))) + ").</p>"
                + "<form method=\"post\" action=\"" + html(action) + "\">"
                + "<label>User <input name=\"username\" value=\"" + html(form.containsKey("username") ? first(form, "username") : "") + "\"></label> "
                + "<label>Password <input type=\"password\" name=\"password\"></label> "
                + "<button type=\"submit\" name=\"signin\">Sign in and allow</button> "
                + "<button type=\"submit\" name=\"cancel\">Cancel</button></form>"));
    }

    private static byte[] page(String body) {
        return ("<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Google answers a refresh without a new refresh token, Microsoft with one. */
    private void token(HttpExchange exchange, Map<String, List<String>> form, boolean google) throws IOException {
        String clientId = first(form, "client_id");
        if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(first(form, "client_secret"))) {
            sendJson(exchange, 401, error("invalid_client", "The client id or secret is not known."));
            return;
        }
        String grant = String.valueOf(first(form, "grant_type"));
        String user = null;
        boolean newRefreshToken = true;
        if (grant.equals("password")) {
            String name = first(form, "username");
            if (name != null && passwords.containsKey(name) && passwords.get(name).equals(first(form, "password"))) {
                user = name;
            }
        } else if (grant.equals("refresh_token")) {
            user = refreshTokens.get(first(form, "refresh_token"));
            newRefreshToken = !google;
        } else if (grant.equals("authorization_code")) {
            user = codes.remove(first(form, "code"));
        } else {
            sendJson(exchange, 400, error("unsupported_grant_type", "Grant " + grant + " is not supported."));
            return;
        }
        if (user == null) {
            sendJson(exchange, 400, error("invalid_grant", "The credentials, code or refresh token are not valid."));
            return;
        }
        String accessToken = "access-" + UUID.randomUUID();
        accessTokens.put(accessToken, user);
        expiries.put(accessToken, System.currentTimeMillis() + tokenLifetime * 1000L);
        tokensIssued++;
        Map<String, Object> answer = object("access_token", accessToken, "token_type", "Bearer", "expires_in",
                Integer.valueOf(tokenLifetime), "scope", String.valueOf(first(form, "scope")));
        if (newRefreshToken) {
            answer.put("refresh_token", refreshToken(user));
        }
        if (!google && grant.equals("authorization_code")) {
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            answer.put("id_token", base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(("{\"aud\":\"" + clientId + "\",\"email\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8))
                    + ".unsigned");
        }
        sendJson(exchange, 200, answer);
    }

    private static Map<String, Object> error(String error, String description) {
        return object("error", error, "error_description", description);
    }
}
