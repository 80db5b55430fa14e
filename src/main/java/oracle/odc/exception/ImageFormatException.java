/*
 * Thrown when an image file cannot be read or is not a valid image.
 */
package oracle.odc.exception;

public class ImageFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImageFormatException(String message) {
        super(message);
    }

    public ImageFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImageFormatException(Throwable cause) {
        super(cause);
    }
}
