/*
 * Stand-in for oracle.dss.util.BASE64Encoder; hands on to java.util.Base64.
 */
package oracle.dss.util;

import java.util.Base64;

public class BASE64Encoder {

    public BASE64Encoder() {
    }

    /**
     * Returns the bytes as Base64 text.
     */
    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
