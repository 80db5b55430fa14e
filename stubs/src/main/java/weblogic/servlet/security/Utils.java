/*
 * Stand-in for weblogic.servlet.security.Utils: encodes a string for output into an HTML page, so
 * that it cannot carry markup or script.
 */
package weblogic.servlet.security;

public final class Utils {

    private Utils() {
    }

    /**
     * Replaces &, <, >, " and ' by their character references.
     */
    public static String encodeXSS(String text) {
        StringBuilder encoded = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                encoded.append("&amp;");
                break;
            case '<':
                encoded.append("&lt;");
                break;
            case '>':
                encoded.append("&gt;");
                break;
            case '"':
                encoded.append("&quot;");
                break;
            case '\'':
                encoded.append("&#39;");
                break;
            default:
                encoded.append(c);
            }
        }
        return encoded.toString();
    }
}
