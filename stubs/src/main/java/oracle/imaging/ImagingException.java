/*
 * Stand-in for oracle.imaging.ImagingException, the checked error of the imaging client's
 * services.
 */
package oracle.imaging;

public class ImagingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImagingException(String message) {
        super(message);
    }

    public ImagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
