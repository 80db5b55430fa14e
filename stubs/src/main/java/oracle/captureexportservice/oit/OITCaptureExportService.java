/*
 * Stands in for oracle.captureexportservice.oit.OITCaptureExportService, the export service that
 * ran the native Outside In conversion from the capture and OIT native directories. The stand-in
 * needs no native directories: it hands each conversion to the in-process exporter
 * (com.oracle.outsidein.Exporter), which writes one image file per page, the first to the output
 * path and page n to the output name with "_n" before its extension. When a list file is named,
 * it receives the output directory on its first line and one exported file name per line after
 * it, also after a failed conversion, so the caller can remove what was written.
 *
 * Codes: 1 success (with the page count and the exported files); 2 the document could not be
 * converted, for example a file type the exporter cannot read or the timeout reached (with the
 * message). A page-count request converts into a temporary directory and removes it again.
 */
package oracle.captureexportservice.oit;

import com.oracle.outsidein.Callback;
import com.oracle.outsidein.ExportStatus;
import com.oracle.outsidein.Exporter;
import com.oracle.outsidein.FileFormat;
import com.oracle.outsidein.OutsideIn;
import com.oracle.outsidein.OutsideInException;
import com.oracle.outsidein.options.Options;
import com.oracle.outsidein.options.PageRange;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.captureexportservice.CaptureExportService;
import oracle.captureexportservice.CaptureExportServiceException;
import oracle.captureexportservice.CaptureExportServiceParameters;
import oracle.captureexportservice.ExportStatusCode;

public class OITCaptureExportService implements CaptureExportService {

    private static final int CODE_SUCCESS = 1;
    private static final int CODE_CONVERSION_FAILED = 2;

    /** Export timeout in seconds; 0 or less for none. */
    private int oitNativeTimeout;

    /**
     * @param captureNativeDir the capture native directory; the stand-in does not use it
     * @param oitDir the OIT native directory; the stand-in does not use it
     */
    public OITCaptureExportService(String captureNativeDir, String oitDir) {
    }

    /**
     * @param seconds how long one conversion may take
     */
    public void setOitNativeTimeout(int seconds) {
        this.oitNativeTimeout = seconds;
    }

    @Override
    public ExportStatusCode convert(CaptureExportServiceParameters params) throws CaptureExportServiceException {
        if (params.isPageCount()) {
            return countPages(params);
        }

        final List<File> files = new ArrayList<File>();
        File outputFile = new File(params.getOutputPath());
        ExportStatusCode result;
        try {
            Exporter exporter = newExporter(params, outputFile, files);
            try {
                exporter.export();
                ExportStatus status = exporter.getExportStatus();
                result = new ExportStatusCode(CODE_SUCCESS, (int) status.getPageCount());
                result.setType3Font(status.getStatusFlags().contains(ExportStatus.ExportStatusFlags.TYPETHREEFONT));
                result.setExportedFiles(files);
            } finally {
                exporter.close();
            }
        } catch (OutsideInException e) {
            result = new ExportStatusCode(CODE_CONVERSION_FAILED, e.getMessage());
            result.setCause(e);
            result.setExportedFiles(files);
        }

        if (params.getListFilename() != null) {
            writeList(new File(params.getListFilename()), outputFile.getAbsoluteFile().getParentFile(), files);
        }
        return result;
    }

    private ExportStatusCode countPages(CaptureExportServiceParameters params) throws CaptureExportServiceException {
        File directory = null;
        try {
            directory = Files.createTempDirectory("pagecount").toFile();
            Exporter exporter = newExporter(params, new File(directory, "page.tif"), new ArrayList<File>());
            try {
                exporter.export();
                return new ExportStatusCode(CODE_SUCCESS, (int) exporter.getExportStatus().getPageCount());
            } finally {
                exporter.close();
            }
        } catch (OutsideInException e) {
            ExportStatusCode result = new ExportStatusCode(CODE_CONVERSION_FAILED, e.getMessage());
            result.setCause(e);
            return result;
        } catch (IOException e) {
            throw new CaptureExportServiceException("Unable to create a directory to count pages in", e);
        } finally {
            if (directory != null) {
                File[] written = directory.listFiles();
                if (written != null) {
                    for (File file : written) {
                        file.delete();
                    }
                }
                directory.delete();
            }
        }
    }

    private Exporter newExporter(CaptureExportServiceParameters params, File outputFile, final List<File> files)
        throws OutsideInException {
        Exporter exporter = OutsideIn.newLocalExporter();
        exporter.setCallbackHandler(new Callback() {
            @Override
            public void newFileInfo(FileFormat fileId, FileFormat fileTypeString, Callback.AssociationValue associationStatus,
                                    String name, String assoc) {
                files.add(new File(name));
            }
        });
        exporter.setSourceFile(new File(params.getInputFilename()));
        exporter.setDestinationFile(outputFile);

        String format = params.getFormat();
        if ("FI_JPEG".equalsIgnoreCase(format)) {
            exporter.setDestinationFormat(FileFormat.FI_JPEGFIF);
        } else if ("FI_GIF".equalsIgnoreCase(format)) {
            exporter.setDestinationFormat(FileFormat.FI_GIF);
        } else if ("FI_PNG".equalsIgnoreCase(format)) {
            exporter.setDestinationFormat(FileFormat.FI_PNG);
        } else if ("FI_BMP".equalsIgnoreCase(format)) {
            exporter.setDestinationFormat(FileFormat.FI_BMP);
        } else {
            // A page count passes no format; TIFF is written then.
            exporter.setDestinationFormat(FileFormat.FI_TIFF);
        }

        if (params.getTiffBitDepth() == 1) {
            exporter.setTIFFColorSpace(Options.TIFFColorSpaceValue.BLACKWHITE);
            exporter.setTIFFCompression(Options.TIFFCompressionValue.CCITTGROUP4);
        } else if (params.getTiffBitDepth() == 8) {
            exporter.setTIFFColorSpace(Options.TIFFColorSpaceValue.GRAYSCALE8BIT);
            exporter.setTIFFCompression(Options.TIFFCompressionValue.LZW);
        } else {
            exporter.setTIFFColorSpace(Options.TIFFColorSpaceValue.RGB24BIT);
            exporter.setTIFFCompression(Options.TIFFCompressionValue.PACKBITS);
        }

        int dpi = Math.max(0, params.getDpi());
        exporter.setGraphicOutputDPI(dpi);
        if (params.getStartPage() != 0 || params.getEndPage() != 0) {
            exporter.setPageRange(new PageRange(params.getStartPage(), params.getEndPage()));
        }
        exporter.setJPEGQuality(params.getJpegQuality());
        setPaperSize(exporter, params.getPaperSize(), dpi > 0 ? dpi : 96);
        exporter.setExportTimeout(oitNativeTimeout > 0 ? oitNativeTimeout * 1000 : 0);
        return exporter;
    }

    /**
     * Limits the page images to the named paper size at the given resolution; an empty, DEFAULT
     * or unknown name sets no limit.
     */
    private static void setPaperSize(Exporter exporter, String paperSize, int dpi) {
        if (paperSize == null) {
            return;
        }
        double width;
        double height;
        switch (paperSize.toUpperCase()) {
            case "A1":
                width = 23.4;
                height = 33.1;
                break;
            case "A2":
                width = 16.5;
                height = 23.4;
                break;
            case "A3":
                width = 11.7;
                height = 16.5;
                break;
            case "A4":
                width = 8.3;
                height = 11.7;
                break;
            case "LETTER":
                width = 8.5;
                height = 11.0;
                break;
            case "LEGAL":
                width = 8.5;
                height = 14.0;
                break;
            case "LEDGER":
                width = 11.0;
                height = 17.0;
                break;
            default:
                return;
        }
        exporter.setGraphicWidthLimit((long) (width * dpi));
        exporter.setGraphicHeightLimit((long) (height * dpi));
    }

    private static void writeList(File listFile, File directory, List<File> files) throws CaptureExportServiceException {
        try (Writer writer = Files.newBufferedWriter(listFile.toPath(), StandardCharsets.UTF_8)) {
            writer.write(directory.getPath());
            writer.write('\n');
            for (File file : files) {
                writer.write(file.getName());
                writer.write('\n');
            }
        } catch (IOException e) {
            throw new CaptureExportServiceException("Unable to write the list of exported files to " + listFile, e);
        }
    }
}
