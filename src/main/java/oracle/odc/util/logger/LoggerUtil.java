/*
 * The shared loggers of the capture server. CORE_LOGGER is the "oracle.odc" logger with the
 * ODCMessages bundle, so callers can read message texts through its getResourceBundle().
 */
package oracle.odc.util.logger;

import java.util.logging.Logger;

public class LoggerUtil {

    /**
     * Name of the capture server's logger.
     */
    public static final String CORE_LOGGER_NAME = "oracle.odc";

    /**
     * Bundle of the CAPTURE-nnnnn diagnostic messages.
     */
    public static final String CORE_RESOURCE_BUNDLE = "oracle.odc.resources.messages.ODCMessages";

    public static final Logger CORE_LOGGER = getCaptureLogger(CORE_RESOURCE_BUNDLE);

    private LoggerUtil() {
    }

    /**
     * @return the capture server's logger, localized with the named bundle
     */
    public static Logger getCaptureLogger(String resourceBundleName) {
        return Logger.getLogger(CORE_LOGGER_NAME, resourceBundleName);
    }
}
