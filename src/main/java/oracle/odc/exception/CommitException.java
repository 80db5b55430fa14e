/*
 * Thrown by commit and export drivers. The error number tells the commit processor how to go on:
 * for example, CommitProcessor.COMMIT_NORETRY_ERROR puts the batch in the error state, while other
 * numbers leave it to be retried.
 */
package oracle.odc.exception;

public class CommitException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Integer errorNum;

    public CommitException(Integer errorNum, String message) {
        super(message);
        this.errorNum = errorNum;
    }

    public CommitException(Integer errorNum, String message, Throwable cause) {
        super(message, cause);
        this.errorNum = errorNum;
    }

    public Integer getErrorNum() {
        return errorNum;
    }
}
