/*
 * Converts documents to image files through the OIT capture export service, whose native
 * directories come from system properties. openFile checks those directories and can run a
 * page-count-only conversion to build a DocInfo. export runs the real conversion, which writes the
 * output images and a list file naming them; the list is read into the result and then deleted. On
 * a failed conversion the files named in the list are deleted and a DocExportException is thrown
 * with the status code and, for code 3 off Windows, hints about the X Windows setup.
 */
package oracle.odc.docconverter.oit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.captureexportservice.CaptureExportService;
import oracle.captureexportservice.CaptureExportServiceException;
import oracle.captureexportservice.CaptureExportServiceParameters;
import oracle.captureexportservice.ExportStatusCode;
import oracle.captureexportservice.oit.OITCaptureExportService;
import oracle.odc.docconverter.DocExportException;
import oracle.odc.docconverter.DocInfo;
import oracle.odc.docconverter.DocumentExport;
import oracle.odc.util.SystemManagerLookup;

public class DocumentExportImpl implements DocumentExport {
    private CaptureExportService exportService = null;
    private int startpage;
    private int endpage;
    private boolean runningWindows;
    private final String CAPTURE_NATIVE_DIR = System.getProperty("oracle.odc.native_path_capture");
    private final String OIT_DIR            = System.getProperty("oracle.odc.native_path_oit");
 
    public DocumentExportImpl() {
        exportService = new OITCaptureExportService(CAPTURE_NATIVE_DIR, OIT_DIR);
        ((OITCaptureExportService) exportService).setOitNativeTimeout( getNativeOITTimeout() ) ;
        startpage = 0;
        endpage = 0;
        runningWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
    }
    
    private int getNativeOITTimeout() {
        
        // 300 is the value used when the setting is absent, blank, non-numeric, or cannot be read.
        Integer oilinkTimeout = 300 ;
            
        try {
            String timeout = SystemManagerLookup.getSettingWithRemoteFallback("cec.capture.oilink.export.timeout.sec");
            
            if( ! ( timeout==null || timeout.trim().isEmpty() ) ) {
                oilinkTimeout = Integer.valueOf( timeout ) ;
            }
            
        } catch( NumberFormatException e ) {
            System.err.println("Invalid oilink timeout, using default value 300");
            
        } catch( Exception e ) {
            System.err.println("Error retrieving oilink timeout ");
        
        }
            
        return oilinkTimeout ;
        
    }

    public void configureService(Properties props){
    }


    public DocInfo openFile(File documentFile, boolean bpagecount)
    throws DocExportException {

        DocInfo docinfo = null;

        // Both native directories are required before any conversion is tried, even when no page
        // count is requested.
        if (CAPTURE_NATIVE_DIR == null) {
            throw new DocExportException("Unable to get Capture native path");
        }
        if (OIT_DIR == null) {
            throw new DocExportException("Unable to get OIT Path");
        }

        if (bpagecount) {
            ExportStatusCode result = null;
            try {
                // A page-count-only run passes no output path, format or list file, so no image
                // files are expected from it.
                CaptureExportServiceParameters params =
                    createParamClass(documentFile.getAbsolutePath(), "", "", 0, 1, startpage,
                                     endpage, true, null, 0, "");
                result = exportService.convert(params);
            } catch (CaptureExportServiceException e) {
                throw new DocExportException(e);
            }
            // Status code 1 means the conversion succeeded.
            if (result.getCode() == 1) {
                docinfo = new DocInfo(documentFile, result.getPagecount());
            } else {
                throw new DocExportException("Failed to get pagecount");
            }
        } else {
            // -1 marks a page count that was not requested.
            docinfo = new DocInfo(documentFile, -1);
        }
        return docinfo;
    }

    public ExportStatusCode export(DocInfo docInfo, String outputPath, String format,
                                   Integer jpegQuality, Integer tiffBitDepth, Integer start,
                                   Integer end, Integer dpi, String paperSize)
    throws DocExportException {

        List<File> exportfiles = new ArrayList<File>();
       
        File outputFile = new File(outputPath);
        // When the output path is an existing directory, output goes to a path named after the
        // document inside it, created as a directory if missing. For example, /out with report.pdf
        // gives /out/report.pdf and a list file /out/report.pdf.lst.
        if(outputFile.isDirectory()) {
            String filename = docInfo.getDocumentFile().getName();
            File file = new File(filename);
            outputPath = outputPath + File.separatorChar + file.getName();
            File tmp = new File(outputPath);
            if ( ! tmp.exists() ) {
                tmp.mkdirs();
            }
        }
        // The converter writes the list of produced images here, next to the output path.
        String listFilename = outputPath + ".lst";
        ExportStatusCode result = null;
        try {
            CaptureExportServiceParameters params =
                createParamClass(docInfo.getDocumentFile().getAbsolutePath(), outputPath, format,
                                 jpegQuality, tiffBitDepth, start, end, false, listFilename,
                                 dpi, paperSize);
            result = exportService.convert(params);
        } catch (CaptureExportServiceException e) {
            throw new DocExportException(e);
        }

        if (result.getCode() == 1) {
            try {
                exportfiles = readImageFileList(listFilename);
            } catch (IOException e) {
                throw new DocExportException("Failed to read image list file", e);
            }
            result.setExportedFiles(exportfiles);
            return result;
        } else {
            // Remove any partial output before reporting the failure.
            try {
                // A list file that cannot be read leaves the list empty, so no files are deleted.
                exportfiles = readImageFileList(listFilename);
            } catch (IOException ignore) {
            }

            for (File f: exportfiles) {
                f.delete();
            }

            String msg = "Image export failed with code " + result.getCode() + ".";

            // On non-Windows systems, code 3 is explained with hints about the X Windows setup.
            if (result.getCode() == 3 && !runningWindows) {
                // DISPLAY is read only to show its current value in the message; it may be null.
                String displayVal = System.getenv("DISPLAY");
                msg =
msg += ". Some possibilities for this error include: " + " 1) Your DISPLAY environment variable, currently set to " +
displayVal + ", is not set correctly. " + " 2) Your X server is not running. " +
" 3) Your system may be lacking a required X Windows component, such as libXm.so.3, " +
"which is required by libos_xwin.so. Therefore, ensure that your system has either openmotif-2.3.2+ " +
"or lesstif-0.9.x+ installed.";
            }

            throw new DocExportException(msg);
        }
    }

    public void closeFile(DocInfo docInfo) throws DocExportException {
    }

    private CaptureExportServiceParameters createParamClass(String inputFilename, String outputPath,
                                                            String format, Integer jpegQuality,
                                                            Integer tiffBitDepth, Integer startPage,
                                                            Integer endPage, boolean pageCount,
                                                            String listFilename, Integer dpi,
                                                            String paperSize) {
        CaptureExportServiceParameters params = new CaptureExportServiceParameters();
        params.setInputFilename(inputFilename);
        params.setOutputPath(outputPath);
        params.setFormat(format);
        if (jpegQuality != null) {
            params.setJpegQuality(jpegQuality.intValue());
        }
        if (tiffBitDepth != null) {
            params.setTiffBitDepth(tiffBitDepth.intValue());
        }
        if (startPage != null) {
            params.setStartPage(startPage.intValue());
        }
        if (endPage != null) {
            params.setEndPage(endPage.intValue());
        }
        params.setPageCount(pageCount);
        params.setListFilename(listFilename);
        if (dpi != null) {
            params.setDpi(dpi.intValue());
        }
        params.setPaperSize(paperSize);
        return params;
    }

    // The list file holds the output directory on its first line and one image file name per following line.
    private List<File> readImageFileList(String listFilename) throws IOException {
        List<File> filenames = new ArrayList<File>();
        IOException ioe = null;
        BufferedReader reader = null;
        File fileListFile = new File(listFilename);
        try{
          FileInputStream fis = new FileInputStream(fileListFile);
          reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
          String path = reader.readLine();
          if (path != null) {
              if (path.length() > 0 ) {
                  if ( path.startsWith("\uFEFF")) {
                  path = path.substring(1);
                  }
              }
              String filename = reader.readLine();
              while (filename != null) {
                  filenames.add(new File(path, filename));
                  filename = reader.readLine();
              }
          }
        } catch (IOException e) {
            ioe = e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            
            fileListFile.delete();
            if (ioe != null) {
                throw ioe;
            }
        }
        return filenames;
    }
}
