/*
 * The checked exception of the capture services. Besides the message and cause it carries a retry
 * flag: a batch processor or import source that catches it retries the work only while the flag
 * is set. The flag is set unless a constructor is given false or setRetry clears it.
 */
package oracle.odc.exception;

public class CaptureException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * True when the failed work may be attempted again.
     */
    private boolean retry = true;

    public CaptureException() {
        super();
    }

    public CaptureException(String message) {
        super(message);
    }

    public CaptureException(String message, Throwable cause) {
        super(message, cause);
    }

    public CaptureException(Throwable cause) {
        super(cause);
    }

    public CaptureException(String message, Boolean retry) {
        super(message);
        this.retry = retry.booleanValue();
    }

    public CaptureException(Throwable cause, Boolean retry) {
        super(cause);
        this.retry = retry.booleanValue();
    }

    public boolean getRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }
}
