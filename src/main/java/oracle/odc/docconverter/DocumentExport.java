package oracle.odc.docconverter;

import java.io.File;
import java.util.Properties;

import oracle.captureexportservice.ExportStatusCode;

/**
 * This is the DocumentExport interface. It performs the actual
 * format conversion of the document. A batch processor can create
 * its own implementation in order to plug into the document converter batch
 * processor architecture.<br/>
 * <br/>
 */

public interface DocumentExport {

    // returns a DocInfo object with the page count set if requested and available
    public DocInfo openFile(File documentFile, boolean docPagecount) throws DocExportException;

    // Returns return code
    public ExportStatusCode export(DocInfo docInfo, String filename, String outpath, Integer dpi, Integer jpegquality, Integer embeddedtext, Integer resetpage, Integer timeout, String params) throws DocExportException;

    /*
     * closes the file of the document converter
     */
    public void closeFile(DocInfo docInfo) throws DocExportException;

    /**
     * Configures the document exporter service with the provided properties
     * 
     * @param properties The capture configuration properties
     */
    public void configureService(Properties properties);
}
