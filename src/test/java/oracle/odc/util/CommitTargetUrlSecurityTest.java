/*
 * Checks the URL validation for commit targets: absolute http and https addresses with a host
 * pass, and surrounding spaces are tolerated. The host-only check also accepts another scheme that
 * has a host. Refused input throws IllegalArgumentException whose message begins with the given
 * field name.
 */
package oracle.odc.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommitTargetUrlSecurityTest {

    @Test
    void acceptsPlainHttpAndHttpsTargets() {
        assertDoesNotThrow(() -> CommitTargetUrlSecurity.validateHttpUrl(" https://content.example:8443/cs/idcplg ", "url"));
        assertDoesNotThrow(() -> CommitTargetUrlSecurity.validateHttpUrl("http://localhost/docs?x=1", "url"));
        assertDoesNotThrow(() -> CommitTargetUrlSecurity.validateUrlWithHost("idc://content.example:4444", "url"));
    }

    @Test
    void refusesUrlsThatAreNotPlainHttpTargets() {
        // Refused cases include null, blanks, relative paths, other schemes, user info, an empty
        // user part, fragments, a space in the host and a mail address.
        String[] bad = { null, " ", "/relative/path", "ftp://host/x", "file:///etc/passwd", "http://user:pw@host/x",
                "http://@host/x", "https://host/x#frag", "http://bad host/x", "mailto:someone@example.com" };
        for (String url : bad) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> CommitTargetUrlSecurity.validateHttpUrl(url, "serverUrl"), String.valueOf(url));
            assertTrue(e.getMessage().startsWith("serverUrl "), e.getMessage());
        }
        // A scheme with no host part is refused by the host-only check too.
        assertThrows(IllegalArgumentException.class, () -> CommitTargetUrlSecurity.validateUrlWithHost("idc:opaque", "url"));
    }
}
