/*
 * Logging of the configuration-copy plug-in through java.util.logging: messages named by id are
 * looked up in the plug-in's bundle (see DCT2PResourceUtil), others are logged as given.
 */
package oracle.capture.t2p;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class DCT2PLoggerUtil {

	private static final Logger LOGGER = Logger.getLogger("oracle.capture.t2p", DCT2PResourceUtil.BUNDLE);

	private DCT2PLoggerUtil() {
	}

	public static void logInfoId(String id) {
		LOGGER.log(Level.INFO, id);
	}

	/**
	 * The message's {0}, {1}, ... take the values.
	 */
	public static void logInfoId(String id, Object[] params) {
		LOGGER.log(Level.INFO, id, params);
	}

	/**
	 * Logs an error with its cause and the action to take: the messages id-ERR, id-CAUSE and
	 * id-ACTION.
	 */
	public static void logErrorCauseActionId(String id) {
		LOGGER.log(Level.SEVERE, DCT2PResourceUtil.getMessage(id + "-ERR") + " Cause: "
				+ DCT2PResourceUtil.getMessage(id + "-CAUSE") + " Action: " + DCT2PResourceUtil.getMessage(id + "-ACTION"));
	}

	public static void logInfoMessage(String message) {
		LOGGER.log(Level.INFO, message);
	}

	public static void logTraceMessage(String message) {
		LOGGER.log(Level.FINE, message);
	}
}
