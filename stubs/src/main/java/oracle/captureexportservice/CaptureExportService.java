/*
 * Stands in for oracle.captureexportservice.CaptureExportService, the document export service
 * that turns a document into image files (see oit.OITCaptureExportService).
 */
package oracle.captureexportservice;

public interface CaptureExportService {

    /**
     * Converts the document the parameters name, or only counts its pages when they ask for a page
     * count.
     *
     * @return code 1 with the page count and the exported files on success, another code on failure
     */
    ExportStatusCode convert(CaptureExportServiceParameters params) throws CaptureExportServiceException;
}
