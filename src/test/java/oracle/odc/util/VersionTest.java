/*
 * Checks Version.parse and the Version constructor. Input is trimmed, a leading v or V is dropped,
 * and one to three dotted numbers are read. Blank and non-numeric input gives
 * IllegalArgumentException, and null gives NullPointerException. Versions compare component by
 * component, and a missing component sorts below any number.
 */
package oracle.odc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void parsesDottedAndPrefixedVersions() {
        // Surrounding spaces and a lowercase v are both accepted.
        Version full = Version.parse(" v1.2.3 ");
        assertEquals(1, full.getMajor());
        assertEquals(2, full.getMinor());
        assertEquals(3, full.getMicro());
        Version two = Version.parse("12.4");
        assertEquals(12, two.getMajor());
        assertEquals(4, two.getMinor());
        // A two-part version leaves micro null rather than 0, so toString prints only "12.4".
        assertNull(two.getMicro());
        assertEquals("12.4", two.toString());
        // The constructor strips an uppercase V too, and the label does not appear in toString.
        assertEquals("7", new Version("V7", "label").toString());
    }

    @Test
    void refusesMalformedVersions() {
        assertThrows(IllegalArgumentException.class, () -> Version.parse("  "));
        assertThrows(IllegalArgumentException.class, () -> Version.parse("abc"));
        assertThrows(IllegalArgumentException.class, () -> Version.parse("1.x"));
        // Null is not treated like blank input; it gives a different exception.
        assertThrows(NullPointerException.class, () -> Version.parse(null));
    }

    @Test
    void comparesComponentByComponentWithMissingPartsFirst() {
        assertTrue(Version.parse("2").compareTo(Version.parse("1.9")) > 0);
        // A missing micro sorts before 0, so 1.2 is less than 1.2.0.
        assertTrue(Version.parse("1.2").compareTo(Version.parse("1.2.0")) < 0);
        // Components compare as numbers, not text: 10 > 9, so 1.10 wins.
        assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9.9")) > 0);
        // Labels are ignored when comparing.
        assertEquals(0, new Version(1, 2, 3, "a").compareTo(new Version(1, 2, 3, "b")));
        // Every version sorts after null.
        assertTrue(Version.parse("1.0").compareTo(null) > 0);
        // equals tells 1.2 and 1.2.0 apart, yet their hash codes match, which unequal objects may
        // do.
        assertNotEquals(Version.parse("1.2"), Version.parse("1.2.0"));
        assertEquals(Version.parse("1.2.0").hashCode(), Version.parse("1.2").hashCode());
    }
}
