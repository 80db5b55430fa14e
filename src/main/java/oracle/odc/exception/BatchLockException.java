/*
 * Thrown when a batch lock cannot be found or used, so the batch it stands for may not be changed.
 */
package oracle.odc.exception;

public class BatchLockException extends Exception {

    private static final long serialVersionUID = 1L;

    public BatchLockException(String message) {
        super(message);
    }
}
