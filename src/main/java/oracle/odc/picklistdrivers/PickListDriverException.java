/*
 * Thrown by picklist drivers. It carries the driver's error number and a description, which is
 * also the exception message (the REST mapper sends the message as the response body).
 */
package oracle.odc.picklistdrivers;

public class PickListDriverException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorNumber;

    /**
     * @param errorNumber the driver's error number
     * @param errorDescription the description of the error
     */
    public PickListDriverException(int errorNumber, String errorDescription) {
        super(errorDescription);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
