/*
 * Stands in for the sign-in (OAuth 2.0) endpoints of Google (accounts.google.com) and Microsoft
 * (login.microsoftonline.com), which can't be had here; a plain stand-in, the sign-in pages are not
 * rebuilt. It answers the token endpoints, POST /o/oauth2/token (Google) and POST
 * /{tenant}/oauth2/v2.0/token (Microsoft), for the grants the code asks for: password (a user
 * registered with its password), refresh_token (a new refresh token comes back from Microsoft,
 * not from Google) and authorization_code (a code handed out by
 * authorizationCode, as the consent page would through its redirect; Microsoft adds an id token,
 * unsigned, naming the client and the user's address); and POST /o/oauth2/revoke.
 * Clients must be registered with their secret. Access tokens last tokenLifetime seconds; the mail
 * stand-ins ask userOf whose a bearer token is. Errors answer 400 or 401 with error and
 * error_description, as both services do.
 */
package stubs.mail;

import java.io.IOException;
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
        if (!"POST".equals(exchange.getRequestMethod())) {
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
