/*
 * The texts of the imaging commit (driver name, log lines and error messages), read from the
 * bundle oracle.odc.commit.ipm.IPMCommitMessages.
 */
package oracle.odc.commit.ipm;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class IPMResourceManager {

    /**
     * Loaded when the class is first used; a missing bundle fails class initialization.
     */
    private static final ResourceBundle resources = ResourceBundle
            .getBundle("oracle.odc.commit.ipm.IPMCommitMessages");

    private IPMResourceManager() {
    }

    public static String getString(String key) {
        return resources.getString(key);
    }

    /**
     * The text of the key with its {0}, {1}, ... placeholders filled from the arguments; the texts
     * hold no apostrophes, which MessageFormat would take as quotes.
     */
    public static String getFormattedString(String key, Object[] arguments) {
        return MessageFormat.format(resources.getString(key), arguments);
    }
}
