/*
 * Resource bundle helpers. An instance reads strings from one bundle. getLocalizedBundle gives a
 * bundle in the locale of the current client: the language tag that the client session stored in
 * the work context under SESSION_LOCALE, for example "fr-FR". Without one, or for a bundle that
 * was not loaded by name, the bundle passed in is returned.
 */
package oracle.odc.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.WorkContextMap;

public class ResourceBundleManager {

    /**
     * Work context key of the client's language tag, set when the client session starts.
     */
    public static final String MAP_KEY_LOCALE = "SESSION_LOCALE";

    private final ResourceBundle bundle;

    public ResourceBundleManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * The bundle text of the key with its {0}, {1}, ... placeholders filled from the arguments.
     */
    public String getFormattedString(String key, Object[] arguments) {
        return MessageFormat.format(bundle.getString(key), arguments);
    }

    /**
     * @param bundle a bundle loaded by ResourceBundle.getBundle, in any locale
     * @return the same family of bundle for the client's locale
     */
    public static ResourceBundle getLocalizedBundle(ResourceBundle bundle) {
        String baseName = bundle.getBaseBundleName();
        if (baseName == null) {
            return bundle;
        }
        WorkContextMap map = WorkContextHelper.getWorkContextHelper().getWorkContextMap();
        WorkContext languageTag = map.get(MAP_KEY_LOCALE);
        if (languageTag == null) {
            return bundle;
        }
        return ResourceBundle.getBundle(baseName, Locale.forLanguageTag(languageTag.toString()));
    }
}
