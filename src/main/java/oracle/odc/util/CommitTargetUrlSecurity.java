/*
 * Validates configured URL strings and throws `IllegalArgumentException` naming the property on
 * failure. Both public methods first call `parseUrl`, which rejects null, blank, malformed or
 * relative input. They then call `validateAuthority`, which requires a host and forbids user info
 * and fragments. Only `validateHttpUrl` also limits the scheme.
 */
package oracle.odc.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class CommitTargetUrlSecurity {
    private CommitTargetUrlSecurity() { }

    public static void validateHttpUrl(String rawUrl, String propertyName) {
        URI uri = parseUrl(rawUrl, propertyName);
        String scheme = uri.getScheme();

        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException(propertyName + " must use http or https: " + rawUrl);
        }
        validateAuthority(uri, rawUrl, propertyName);
    }

    public static void validateUrlWithHost(String rawUrl, String propertyName) {
        URI uri = parseUrl(rawUrl, propertyName);
        validateAuthority(uri, rawUrl, propertyName);
    }

    private static URI parseUrl(String rawUrl, String propertyName) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            throw new IllegalArgumentException(propertyName + " is required.");
        }
        try {
            // Input is trimmed before parsing, but every error message echoes the untrimmed
            // string.
            URI uri = new URI(rawUrl.trim());
            if (!uri.isAbsolute()) {
                throw new IllegalArgumentException(propertyName + " must be an absolute URL: " + rawUrl);
            }
            return uri;
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(propertyName + " is invalid: " + rawUrl, ex);
        }
    }

    private static void validateAuthority(URI uri, String rawUrl, String propertyName) {
        // The raw authority includes user info and port. Testing it for '@' also catches
        // authorities the parser could only keep as registry-based, where `getUserInfo` returns
        // null.
        String host = uri.getRawAuthority();
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException(propertyName + " must include a host: " + rawUrl);
        }
        if (host.indexOf('@') >= 0 || uri.getUserInfo() != null) {
            throw new IllegalArgumentException(propertyName + " must not include user information: " + rawUrl);
        }
        if (uri.getFragment() != null) {
            throw new IllegalArgumentException(propertyName + " must not include a fragment: " + rawUrl);
        }
    }
}
