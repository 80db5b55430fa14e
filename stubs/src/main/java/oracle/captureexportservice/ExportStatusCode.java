/*
 * Stands in for oracle.captureexportservice.ExportStatusCode: the result of a document export.
 * Code 1 means success and carries the page count and the exported files; any other code is a
 * failure and carries a message (and, from OILink, the cause). The document converter treats
 * code 3 as a failed run of the conversion engine.
 */
package oracle.captureexportservice;

import java.io.File;
import java.util.List;

public class ExportStatusCode {

    private final int code;
    private int pagecount;
    private String message;
    private Throwable cause;
    private List<File> exportedFiles;
    private boolean type3Font;

    public ExportStatusCode(int code, int pagecount) {
        this.code = code;
        this.pagecount = pagecount;
    }

    public ExportStatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getPagecount() {
        return pagecount;
    }

    public String getMessage() {
        return message;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    /**
     * @return the exported files in page order; the callers may add to the list
     */
    public List<File> getExportedFiles() {
        return exportedFiles;
    }

    public void setExportedFiles(List<File> exportedFiles) {
        this.exportedFiles = exportedFiles;
    }

    /**
     * @return true when the document uses Type 3 fonts, which the converter may hand to its
     *         fallback conversion
     */
    public boolean isType3Font() {
        return type3Font;
    }

    public void setType3Font(boolean type3Font) {
        this.type3Font = type3Font;
    }
}
