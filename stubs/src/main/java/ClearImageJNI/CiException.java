/*
 * Stand-in for ClearImageJNI.CiException of the ClearImage barcode library, a native Windows
 * library that is not available here. Thrown where the library reports a failure.
 */
package ClearImageJNI;

public class CiException extends Exception {

    private static final long serialVersionUID = 1L;

    public CiException(String message) {
        super(message);
    }
}
