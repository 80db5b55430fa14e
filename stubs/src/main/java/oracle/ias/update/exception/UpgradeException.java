/*
 * Stand-in for oracle.ias.update.exception.UpgradeException, the failure a schema upgrade
 * assistant and its plug-ins report: a message key and the values that go with it.
 */
package oracle.ias.update.exception;

import java.util.Arrays;

public class UpgradeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the key followed by the values, e.g. UNKNOWN_SCHEMA [CAPTURE].
     */
    public UpgradeException(String key, Object[] args) {
        super(args == null || args.length == 0 ? key : key + " " + Arrays.toString(args));
    }
}
