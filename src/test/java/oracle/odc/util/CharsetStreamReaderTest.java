/*
 * Checks which encoding CharsetStreamReader chooses: a leading byte order mark wins over the
 * charset passed in, and without a mark the given charset is used. Each case reads the first line
 * through a BufferedReader, so the mark must not show up in the text.
 */
package oracle.odc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CharsetStreamReaderTest {

    /**
     * Closing the BufferedReader also closes the wrapped reader, so each reader is read only once.
     */
    private static String firstLine(CharsetStreamReader reader) throws Exception {
        try (BufferedReader br = new BufferedReader(reader)) {
            return br.readLine();
        }
    }

    @Test
    void aByteOrderMarkOverridesTheGivenCharset() throws Exception {
        ByteArrayOutputStream utf8 = new ByteArrayOutputStream();
        // The UTF-8 byte order mark comes before text that the given ISO-8859-1 charset would
        // misread, so both the encoding and the decoded line show that the mark won.
        utf8.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
        utf8.write("café;1".getBytes(StandardCharsets.UTF_8));
        CharsetStreamReader reader = new CharsetStreamReader(new ByteArrayInputStream(utf8.toByteArray()), "ISO-8859-1");
        assertEquals("UTF-8", reader.getEncoding());
        assertEquals("café;1", firstLine(reader));

        ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
        // The two-byte little-endian mark must switch the reader to UTF-16LE even though UTF-8 was
        // given.
        utf16.write(new byte[] { (byte) 0xFF, (byte) 0xFE });
        utf16.write("ab".getBytes(StandardCharsets.UTF_16LE));
        reader = new CharsetStreamReader(new ByteArrayInputStream(utf16.toByteArray()), "UTF-8");
        assertEquals("UTF-16LE", reader.getEncoding());
        assertEquals("ab", firstLine(reader));
    }

    @Test
    void withoutAMarkTheGivenCharsetIsUsed() throws Exception {
        byte[] latin1 = "café".getBytes(StandardCharsets.ISO_8859_1);
        CharsetStreamReader reader = new CharsetStreamReader(new ByteArrayInputStream(latin1), "ISO-8859-1");
        assertEquals("ISO-8859-1", reader.getEncoding());
        assertEquals("café", firstLine(reader));

        // A one-byte stream, too short to hold any mark, must still decode with the given charset.
        reader = new CharsetStreamReader(new ByteArrayInputStream(new byte[] { 'x' }), "UTF-8");
        assertEquals("x", firstLine(reader));
    }
}
