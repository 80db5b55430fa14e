/*
 * Stand-in for oracle.dss.util.BASE64Decoder; hands on to java.util.Base64.
 */
package oracle.dss.util;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public BASE64Decoder() {
    }

    /**
     * Returns the bytes the Base64 text stands for; text that is not Base64 raises IOException.
     */
    public byte[] decode(String text) throws IOException {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
