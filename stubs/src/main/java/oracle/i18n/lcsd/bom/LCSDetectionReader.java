/*
 * Stand-in for oracle.i18n.lcsd.bom.LCSDetectionReader: a reader that works out the character set
 * of a byte stream and gives its characters. The character set is the one a byte-order mark names
 * (UTF-8, UTF-16BE, UTF-16LE; the mark itself is given as the first character, U+FEFF), else UTF-8
 * when the bytes are valid UTF-8, else ISO-8859-1. The whole stream is read on construction.
 */
package oracle.i18n.lcsd.bom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class LCSDetectionReader extends Reader {

    private final InputStream in;
    private final Reader reader;

    /**
     * @param in the bytes; closed when this reader is closed
     * @param unused callers pass false; not used
     */
    public LCSDetectionReader(InputStream in, boolean unused) throws IOException {
        this.in = in;
        byte[] bytes = in.readAllBytes();
        reader = new InputStreamReader(new ByteArrayInputStream(bytes), detect(bytes));
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        reader.close();
        in.close();
    }

    private static Charset detect(byte[] bytes) {
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
            && (bytes[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return StandardCharsets.UTF_16BE;
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return StandardCharsets.UTF_16LE;
        }
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return StandardCharsets.UTF_8;
        } catch (CharacterCodingException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }
}
