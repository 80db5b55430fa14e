/*
 * Messages of the recognition engines, read from the bundle
 * oracle.capture.barcoderecognition.BarcodeRecognitionBundle in the client's locale, or in the
 * default locale when none is given.
 */
package oracle.capture.barcoderecognition;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceManager {

    private static final String BUNDLE_NAME = "oracle.capture.barcoderecognition.BarcodeRecognitionBundle";

    private final ResourceBundle bundle;

    public ResourceManager() {
        this(Locale.getDefault());
    }

    public ResourceManager(Locale locale) {
        bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * The text of the key with its {0}, {1}, ... placeholders filled from the arguments.
     */
    public String getFormattedString(String key, Object[] arguments) {
        return MessageFormat.format(bundle.getString(key), arguments);
    }
}
