/*
 * Stand-in for oracle.i18n.text.DisplayNames: character set choices with their names in the
 * user's language; hands on to java.nio.charset.
 */
package oracle.i18n.text;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DisplayNames {

    private final Locale inLocale;

    /**
     * @param inLocale the language the names are given in
     */
    public DisplayNames(Locale inLocale) {
        this.inLocale = inLocale;
    }

    /**
     * The character sets of the Java platform by canonical name (the name Java's readers and
     * writers take), with their display names, in the order of the canonical names.
     */
    public Map<String, String> getCommonCharacterSets() {
        Map<String, String> charsets = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Charset> entry : Charset.availableCharsets().entrySet()) {
            charsets.put(entry.getKey(), entry.getValue().displayName(inLocale));
        }
        return charsets;
    }
}
