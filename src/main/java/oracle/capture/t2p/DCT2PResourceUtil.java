/*
 * The texts of the configuration-copy plug-in's messages, from the bundle
 * oracle.capture.t2p.DCT2PMessages, keyed by message id (e.g. CLONE-73013-ERR).
 */
package oracle.capture.t2p;

import java.util.ResourceBundle;

public final class DCT2PResourceUtil {

	static final String BUNDLE = "oracle.capture.t2p.DCT2PMessages";

	private DCT2PResourceUtil() {
	}

	public static String getMessage(String key) {
		return ResourceBundle.getBundle(BUNDLE).getString(key);
	}
}
