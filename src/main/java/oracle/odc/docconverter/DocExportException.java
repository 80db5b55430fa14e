/*
 * Thrown by the DocumentExport implementations and the document converter processor when a
 * document cannot be opened or converted to images: a missing native path, a failed export
 * service call, an unreadable image list, a failed external conversion, or a cancel requested by
 * a script.
 */
package oracle.odc.docconverter;

public class DocExportException extends Exception {

    private static final long serialVersionUID = 1L;

    public DocExportException(String message) {
        super(message);
    }

    public DocExportException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocExportException(Throwable cause) {
        super(cause);
    }
}
