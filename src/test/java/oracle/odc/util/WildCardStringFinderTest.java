/*
 * Checks WildCardStringFinder.isStringMatching(text, pattern). A star matches any run of
 * characters, including none, and a question mark matches exactly one. The pattern must cover the
 * whole text, case counts, and null text never matches.
 */
package oracle.odc.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WildCardStringFinderTest {

    private final WildCardStringFinder finder = new WildCardStringFinder();

    @Test
    void starMatchesAnyRunAndQuestionMarkExactlyOneCharacter() {
        assertTrue(finder.isStringMatching("", "*"));
        assertTrue(finder.isStringMatching("admins", "adm*"));
        // The star also matches an empty run after "adm".
        assertTrue(finder.isStringMatching("adm", "adm*"));
        assertTrue(finder.isStringMatching("aXbYbZc", "a*b*c"));
        assertTrue(finder.isStringMatching("admin", "a?min"));
        // The question mark cannot match zero characters, so "amin" is one character short.
        assertFalse(finder.isStringMatching("amin", "a?min"));
    }

    @Test
    void theWholeStringMustMatchWithCaseCounted() {
        assertFalse(finder.isStringMatching("xadmin", "admin"));
        assertFalse(finder.isStringMatching("admins", "admin"));
        assertFalse(finder.isStringMatching("Admin", "admin"));
        assertFalse(finder.isStringMatching(null, "*"));
    }
}
