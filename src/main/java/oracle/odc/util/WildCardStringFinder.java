/*
 * Matches a whole string against a pattern in which '*' stands for any run of characters, also
 * none, and '?' for exactly one character; every other character matches only itself, with case
 * counted. For example "adm*" matches "admins", "a?min" matches "admin", and "*" matches
 * everything, the empty string included.
 */
package oracle.odc.util;

public class WildCardStringFinder {

    public WildCardStringFinder() {
    }

    /**
     * @return true when the whole of text matches pattern; false when either is null
     */
    public boolean isStringMatching(String text, String pattern) {
        if (text == null || pattern == null) {
            return false;
        }
        int t = 0;
        int p = 0;
        // Position of the last '*' seen and of the text where its run started, to go back to
        // when a later character fails to match.
        int starPos = -1;
        int starText = 0;
        while (t < text.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                t++;
                p++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                starPos = p;
                starText = t;
                p++;
            } else if (starPos >= 0) {
                // Let the last '*' take one more character and try again after it.
                p = starPos + 1;
                starText++;
                t = starText;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
