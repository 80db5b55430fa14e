/*
 * Reads text from a byte stream in a given character set, unless the stream starts with a byte
 * order mark: then the mark is skipped and the encoding it names is used instead. For example, a
 * list file saved as UTF-8 with a BOM is read as UTF-8 even when the job names ISO-8859-1, and
 * getEncoding reports "UTF-8". A null or empty charset means the platform default.
 */
package oracle.odc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public class CharsetStreamReader extends Reader {

    private static final int BOM_MAX_LENGTH = 3;

    private final InputStreamReader reader;
    private final String encoding;

    public CharsetStreamReader(InputStream in, String charset) throws IOException {
        PushbackInputStream pis = new PushbackInputStream(in, BOM_MAX_LENGTH);
        byte[] bom = new byte[BOM_MAX_LENGTH];
        int read = pis.readNBytes(bom, 0, BOM_MAX_LENGTH);

        String bomEncoding = null;
        int bomLength = 0;
        if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
            bomEncoding = "UTF-8";
            bomLength = 3;
        } else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
            bomEncoding = "UTF-16BE";
            bomLength = 2;
        } else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
            bomEncoding = "UTF-16LE";
            bomLength = 2;
        }
        // Everything after the mark goes back to be read as text.
        if (read > bomLength) {
            pis.unread(bom, bomLength, read - bomLength);
        }

        if (bomEncoding != null) {
            encoding = bomEncoding;
        } else if (charset == null || charset.trim().isEmpty()) {
            encoding = Charset.defaultCharset().name();
        } else {
            encoding = charset.trim();
        }
        reader = new InputStreamReader(pis, encoding);
    }

    /**
     * @return the charset the text is read in, taken from the byte order mark when there is one
     */
    public String getEncoding() {
        return encoding;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
