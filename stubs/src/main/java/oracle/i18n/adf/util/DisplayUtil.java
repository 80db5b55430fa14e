/*
 * Stand-in for oracle.i18n.adf.util.DisplayUtil: locale choices with their names in the user's
 * language; hands on to java.util.Locale.
 */
package oracle.i18n.adf.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DisplayUtil {

    private final Locale inLocale;

    /**
     * @param inLocale the language the names are given in
     */
    public DisplayUtil(Locale inLocale) {
        this.inLocale = inLocale;
    }

    /**
     * The locales of the Java platform that name a language and a country (and nothing more), with
     * their display names, in the order of those names.
     */
    public Map<Locale, String> getCommonLocales() {
        Map<String, Locale> byName = new TreeMap<String, Locale>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!locale.getLanguage().isEmpty() && !locale.getCountry().isEmpty()
                && locale.getVariant().isEmpty() && locale.getScript().isEmpty()) {
                byName.put(locale.getDisplayName(inLocale), locale);
            }
        }
        Map<Locale, String> locales = new LinkedHashMap<Locale, String>();
        for (Map.Entry<String, Locale> entry : byName.entrySet()) {
            locales.put(entry.getValue(), entry.getKey());
        }
        return locales;
    }
}
