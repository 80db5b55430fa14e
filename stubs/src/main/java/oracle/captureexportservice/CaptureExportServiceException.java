/*
 * Stands in for oracle.captureexportservice.CaptureExportServiceException: the export service
 * could not run a conversion (for example, it could not write its list of output files).
 */
package oracle.captureexportservice;

public class CaptureExportServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public CaptureExportServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
