/*
 * Stand-in for oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException, the failure a copy
 * plug-in reports to the test-to-production copy framework.
 */
package oracle.as.t2p.sdk.model.exception;

public class FMWT2PCopyConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public FMWT2PCopyConfigException(String message) {
        super(message);
    }
}
