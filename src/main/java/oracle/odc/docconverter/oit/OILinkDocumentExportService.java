/*
 * Implements the DocumentExport contract by delegating each export to OILinkCaller. export()
 * copies the document's batch item, logger, output format and system settings into a new Job's
 * parameter map under the keys OILinkCaller reads. It validates the conversion options into a
 * CaptureExportServiceParameters and runs the caller, then either returns its status or, on
 * failure code 3, removes the working directory and throws. openFile, configureService and
 * closeFile keep no state.
 */
package oracle.odc.docconverter.oit;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.captureexportservice.CaptureExportServiceParameters;
import oracle.captureexportservice.ExportStatusCode;
import oracle.odc.docconverter.DocExportException;
import oracle.odc.docconverter.DocInfo;
import oracle.odc.docconverter.DocumentExport;
import oracle.odc.docconverter.Job;
import oracle.odc.util.SystemManagerLookup;
import oracle.odc.util.logger.BatchProcessorLogger;

 /**
 * An instance of this service wraps the OIT document conversion library call.
 * 
 */
public class OILinkDocumentExportService implements DocumentExport 
{
    /** A static reference to the class logger. */
    private static final Logger LOGGER = Logger.getLogger(OILinkDocumentExportService.class.getName());

    /**
     * Open a {@link DocInfo} based on the {@link File}.
     */
    @Override
    public DocInfo openFile(File documentFile, boolean bpagecount) 
    {
        // No file is opened; the DocInfo gets -1 as its numeric argument, and bpagecount is
        // ignored.
        return new DocInfo(documentFile, -1);
    }
    
    /**
     * The properties are ignored; settings are read from SystemManagerLookup on every export
     * instead.
     */
    @Override
    public void configureService(Properties props)
    {
    }
    
    /**
     * Exports the {@link File} associated with the passed in {@link DocInfo}.
     */
    @Override
    public ExportStatusCode export(DocInfo docInfo, String outputPath, String format, Integer jpegQuality, Integer tiffBitDepth, Integer start, Integer end, Integer dpi, String paperSize)
        throws DocExportException 
    {
        BatchProcessorLogger logger = docInfo.getLogger();
        // Both the OIT location and the font setting are fetched on every call; the font setting
        // is never null, because getSystemFontSetting substitutes an empty string.
        String OIT_DIR = System.getProperty("oracle.odc.native_path_oit");
        String OIT_FONTS_PATH = getSystemFontSetting();
        Job job = new Job( );

        job.getInputParams().put("oracle.odc.native_path_oit", OIT_DIR);
		job.getInputParams().put("oracle.odc.native.oit.fonts", OIT_FONTS_PATH);
        job.getInputParams().put("itemID", docInfo.getItemId());
        job.getInputParams().put("bms", docInfo.getBms());
        job.getInputParams().put("outputimageformat", docInfo.getOutPutImageFormat());
        job.getInputParams().put("logger", logger);
        // Passed in seconds; OILinkCaller multiplies it by 1000.
        Integer timeoutInSeconds = getOILinkTimeout();
        job.getInputParams().put("timeout", timeoutInSeconds);

        // The input file name starts as null and is filled in by OILinkCaller after extraction;
        // pages 0 and 0 mean no page range, and page counting is off.
        CaptureExportServiceParameters params = createParamClass( null, outputPath, format, jpegQuality, tiffBitDepth, 0, 0, false, dpi, paperSize);
        job.getInputParams().put("params", params);
        OILinkCaller caller = new OILinkCaller(job);
        ExportStatusCode result = caller.call();
        List<File> exportedFiles = result.getExportedFiles();
        // Code 3 is the failure result OILinkCaller builds from any Throwable.
        if(3 == result.getCode())
        {
            // We have to undo the partially created files when the conversion fails
            // Delete the output dirs and files
            if(exportedFiles != null && exportedFiles.size() > 0)
            {
                // Relies on OILinkCaller always appending its working directory after the output
                // files.
                File dir = exportedFiles.get(exportedFiles.size() - 1); // get the temp dir
                // Clean up if everything didn't go as planned
                if (dir.exists() && dir.isDirectory())
                {
                    OILinkCaller.deleteFilesInDir(dir, logger);
                }
            }
            // Throw the exception to the parent
            throw new DocExportException(result.getMessage());
        }

        return result;
    }

    /**
     * Defaults to 300 seconds; a blank setting keeps the default, and so does a non-numeric one
     * such as 5m, via NumberFormatException. Any other lookup failure is logged and the default is
     * returned.
     */
    private Integer getOILinkTimeout() {
        Integer oilinkTimeout = 300;
        try {
            String timeout = SystemManagerLookup.getSettingWithRemoteFallback(
                "cec.capture.oilink.export.timeout.sec");
            if (timeout != null && !timeout.trim().isEmpty()) {
                oilinkTimeout = Integer.valueOf(timeout);
            }
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Invalid oilink timeout, using default value "
                + oilinkTimeout, e);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error retrieving oilink timeout, using default value "
                + oilinkTimeout, e);
        }
        return oilinkTimeout;
    }

    /**
     * Get the gd font path setting through SystemManagerLookup.
     * 
     * @return string containing the font path, or an empty string if it is not available. 
     */
    private String getSystemFontSetting() {
        // A lookup error is logged, and both an error and a missing setting yield an empty string,
        // which makes OILinkCaller skip font directories.
        String fontPath = null;
        try {
            fontPath = SystemManagerLookup.getSettingWithRemoteFallback("oracle.odc.gd_font_path");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error retrieving fonts path using mbean", e);
        }
        return (fontPath == null) ? "" : fontPath;
    }

    @Override
    public void closeFile(DocInfo docInfo) 
    {
    }

    /**
     * Creates a wrapper class for the OILink utility call.
     *
     * @param inputFilename the input filename
     * @param outputPath the output path
     * @param format the format
     * @param jpegQuality the jpeg quality
     * @param tiffBitDepth the tiff bit depth
     * @param startPage the start page
     * @param endPage the end page
     * @param pageCount the page count
     * @param dpi the dpi
     * @param paperSize the paper size
     * @return the wrapper class
     */
    private CaptureExportServiceParameters createParamClass( String inputFilename,
                                                             String outputPath,
                                                             String format,
                                                             Integer jpegQuality,
                                                             Integer tiffBitDepth,
                                                             Integer startPage,
                                                             Integer endPage,
                                                             boolean pageCount,
                                                             Integer dpi,
                                                             String paperSize) throws DocExportException
    {

        // Null options other than DPI are left at the parameter object's own defaults.
        CaptureExportServiceParameters params = new CaptureExportServiceParameters();

        params.setInputFilename(inputFilename);
        params.setOutputPath(outputPath);
        params.setFormat(format);

        if (jpegQuality != null)
        {
            params.setJpegQuality(jpegQuality);
        }

        if (tiffBitDepth != null)
        {
            params.setTiffBitDepth(tiffBitDepth);
        }

        if (startPage != null)
        {
            params.setStartPage(startPage);
        }

        if (endPage != null)
        {
            params.setEndPage(endPage);
        }
        
        params.setPageCount(pageCount);

        // A null DPI or a DPI of 0 becomes 96, values above 2400 are rejected with DocExportException, and
        // anything else, including negatives such as -1, is kept as given.
        if(dpi == null || dpi == 0){
            params.setDpi(96);
        }else if(dpi > 2400){
                throw new DocExportException("Invalid DPI value: " + dpi);
        }else{
            params.setDpi(dpi);
        }
        
        // The name is uppercased, so a4 matches A4; null or empty becomes DEFAULT.
        if(paperSize != null && !paperSize.isEmpty()){
            paperSize = paperSize.toUpperCase();
        } else {
            paperSize = PaperSize.DEFAULT.toString();
        }
        
        // A name outside the enum makes valueOf throw IllegalArgumentException rather than
        // DocExportException. DEFAULT leaves the paper size unset, so OILinkCaller applies no
        // graphic size limits.
        PaperSize paperSizeEnum = PaperSize.valueOf(paperSize);
        switch (paperSizeEnum){
            case A1:
            case A2:
            case A3:
            case A4:
            case LETTER:
            case LEGAL:
            case LEDGER:
                params.setPaperSize(paperSizeEnum.toString());
                break;
            case DEFAULT: break;
                default: throw new DocExportException("Invalid Paper Size");
        }
        
        return params;
    }
}
