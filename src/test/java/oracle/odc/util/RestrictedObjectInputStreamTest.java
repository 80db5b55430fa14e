/*
 * Checks that RestrictedObjectInputStream reads back classes named to it, classes in the package
 * of a named class, platform value types and arrays. Classes of other packages, including java.net
 * types, are refused with InvalidClassException. Every object is first written with
 * SerializationUtil.serializeToByteArray and then read through a stream limited to the allowed
 * classes.
 */
package oracle.odc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RestrictedObjectInputStreamTest {

    /**
     * Holds an ArrayList, a boxed Integer and a BigDecimal, so reading it also needs those
     * platform classes to be admitted besides Config.
     */
    static class Config implements Serializable {
        private static final long serialVersionUID = 1L;
        List<Entry> entries = new ArrayList<Entry>();
        Integer count = 7;
        BigDecimal amount = new BigDecimal("1.5");
    }

    /**
     * Carries a String and an int array, so strings and primitive arrays have to pass the filter
     * too.
     */
    static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        String name = "a";
        int[] values = { 1, 2 };
    }

    /**
     * Serializes the object, then reads it back with only the listed classes allowed. The
     * try-with-resources closes the stream even when the read is refused.
     */
    private static Object read(Object written, Class<?>... allowed) throws IOException, ClassNotFoundException {
        byte[] data = SerializationUtil.serializeToByteArray(written);
        try (RestrictedObjectInputStream ois = new RestrictedObjectInputStream(new ByteArrayInputStream(data), allowed)) {
            return ois.readObject();
        }
    }

    @Test
    void readsTheNamedClassesWithPlatformValuesAndArrays() throws Exception {
        Config config = new Config();
        config.entries.add(new Entry());
        // Both classes are named here. The next test shows Entry passing without being named.
        Config copy = (Config) read(config, Config.class, Entry.class);
        assertEquals(7, copy.count);
        assertEquals(new BigDecimal("1.5"), copy.amount);
        assertEquals("a", copy.entries.get(0).name);
        assertEquals(2, copy.entries.get(0).values[1]);

        // An array whose element class is allowed passes: Entry[] is read with only Entry named.
        Entry[] entries = (Entry[]) read(new Entry[] { new Entry() }, Entry.class);
        assertEquals(1, entries.length);
    }

    @Test
    void refusesClassesOfOtherPackagesNotAdmittedByTheCaptureFilter() throws Exception {
        Config config = new Config();
        config.entries.add(new Entry());
        // Entry is not named but lives in Config's package, as a processor's state does.
        assertEquals(1, ((Config) read(config, Config.class)).entries.size());
        // A product class of another package is refused.
        assertThrows(InvalidClassException.class, () -> read(new oracle.odc.data.NameIdPair("n", "1"), Config.class));
        // java.net is outside the platform packages the capture filter admits.
        assertThrows(InvalidClassException.class, () -> read(URI.create("http://example.com"), Config.class));
    }
}
