/*
 * Exports a captured document as an image-only PDF in one of two ways. The commit-event path
 * writes a list file of page file paths and runs a native PDFExport program chosen by operating
 * system and word size, checking its exit code. The job path drives an OutsideIn exporter in
 * process: it extracts the pages into a per-job temporary directory, makes the first page the
 * source file and adds the rest, then writes PDF/A-2 output. The logger, timeout and cached
 * version fields are filled during a job export and then read by the helper methods and by
 * cleanup. That cleanup always runs afterwards and removes the temporary directory recorded in the
 * job's output parameters.
 */
package oracle.odc.export;

import com.oracle.outsidein.Exporter;
import com.oracle.outsidein.FileFormat;
import com.oracle.outsidein.OutsideIn;
import com.oracle.outsidein.OutsideInException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.solbero.oilink.OILink;
import net.solbero.oilink.OITVersion;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.commit.CommitEventObject;
import oracle.odc.docconverter.Job;
import oracle.odc.docconverter.oit.OILinkCaller;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;
import oracle.odc.util.logger.BatchProcessorLogger;

/**
 * Implements the ExportDriver lifecycle with no stored state. getDriverState returns an empty
 * array, and the init, validate, pre and post hooks do nothing.
 */
public class PDFImageOnly implements ExportDriver, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Loaded once per class; a missing bundle or DRIVER_NAME key fails class initialization.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle("oracle.odc.export.ExportDriverBundle");

    private static final String DRIVER_NAME = resources.getString("DRIVER_NAME_PDF_IMAGE_ONLY");

    /**
     * Error codes carried by CommitException so callers can tell a bad exit code, I/O failure,
     * interruption or missing font path apart.
     */
    private final static int ERR_BAD_EXIT_CODE = 1001;
    private final static int ERR_PROCESS_IO = 1002;
    private final static int ERR_PROCESS_INTERRUPTION = 1003;
    private final static int ERR_MISSING_FONT_PATH = 1004;

    private final static String DEFAULT_EXTENSION = "PDF";

    // final executables and native paths
    private final String CAPTURE_NATIVE_PATH;
    /**
     * Read once from system properties in the constructor; later property changes are not seen by
     * an existing instance.
     */
    private final String OIT_NATIVE_PATH;
    private final String GD_FONT_PATH;

    public final static String BI_DI_REORDER_METHOD = "BiDiReorderMethod";

    private static final String PDFEXPORT32 = "PDFExport32";
    private static final String PDFEXPORT64 = "PDFExport64";
    /**
     * Executable file name chosen in the constructor and appended to CAPTURE_NATIVE_PATH.
     */
    private final String PDFEXPORT;

    /**
     * Static and shared by all instances; every constructor call writes the same values into it
     * again.
     */
    private final static ExportDriverInformation driverInfo = new  ExportDriverInformation();
    private final String osName;
    private final String osArch;
    private boolean isWindows = false;

    // OITLINK
    private BatchProcessorLogger logger;
    /**
     * Export timeout in milliseconds, derived from the job's timeout in seconds.
     */
    private Integer timeout;
    /**
     * OutsideIn version info, fetched on the first job export of this instance and reused
     * afterwards.
     */
    private OITVersion version;

    /**
     * Computed by the first constructor that finds it null, then reused by every later instance in
     * the JVM.
     */
    private static volatile Boolean is64Bit = null;
    
    /**
     * os.name and os.arch are upper-cased so the contains checks below are case-insensitive.
     */
    public PDFImageOnly() {

        // Constants initialization
        GD_FONT_PATH = System.getProperty("oracle.odc.gd_font_path");
        OIT_NATIVE_PATH = System.getProperty("oracle.odc.native_path_oit");
        CAPTURE_NATIVE_PATH = System.getProperty("oracle.odc.native_path_capture");
        osName = System.getProperty("os.name").toUpperCase();
        osArch = System.getProperty("os.arch").toUpperCase();

        // The bitness starts as "os.arch contains 64", e.g. AMD64 gives true and X86 gives false.
        // On Solaris or SunOS that guess is replaced by the getconf check.
        if (null == is64Bit) {
            is64Bit = osArch.contains("64");
            if (osName.contains("SOLARIS") || osName.contains("SUNOS"))
                is64Bit = is64BitOS();
        }

        // Windows gets a .exe name, e.g. AMD64 gives PDFExport64.exe. HP, Linux, Solaris and SunOS
        // pick 32 or 64 without a suffix, and any other system always gets PDFExport32.
        isWindows = osName.contains("WINDOWS");
        if (isWindows)
            PDFEXPORT = (is64Bit ? PDFEXPORT64 : PDFEXPORT32) + ".exe";
        else if (osName.startsWith("HP") || osName.contains("LINUX") || osName.contains("SOLARIS")
                || osName.contains("SUNOS"))
            PDFEXPORT = is64Bit ? PDFEXPORT64 : PDFEXPORT32;
        else
            PDFEXPORT = PDFEXPORT32;

        // Advertises PDF output with multi-page support and no appending.
        driverInfo.setCanAppend(Boolean.FALSE);
        driverInfo.setDocumentFileExtension(DEFAULT_EXTENSION);
        driverInfo.setDriverName(DRIVER_NAME);
        driverInfo.setDriverVersion("1.0.0");
        driverInfo.setMultiPageDocumentSupport(Boolean.TRUE);
    }

    // Asks "getconf LONG_BIT" whether the operating system is 64-bit
    public boolean is64BitOS() {
        // Waits at most five seconds. A timeout, a non-numeric line or an empty line all give
        // false, and only a line reading exactly 64 returns true.
        try {
            String cmd[] = { "getconf", "LONG_BIT" };

            Process process = Runtime.getRuntime().exec(cmd);
            if (process.waitFor(5, TimeUnit.SECONDS)) {
                try (BufferedReader input =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));) {
                    String line;
                    while ((line = input.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty())
                            break;
                        try {
                            int val = Integer.valueOf(line.trim()).intValue();
                            if (val == 64)
                                return true;
                        } catch (NumberFormatException e) {
                            break;
                        }
                    }
                }

            }
        } catch (IOException | InterruptedException e) {
            // The constructor calls this before any job has set the logger, so failures there are
            // not logged.
            if (logger != null) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public ExportDriverInformation getDriverInformation() {
        return driverInfo;
    }

    @Override
    public byte[] getDriverState() {
        return new byte[0];
    }

    @Override
    public void initDriverState(byte[] Config) {
    }

    @Override
    public void validateDriverConfig(byte[] Config) {
    }

    @Override
    public void preDocumentExport(oracle.odc.commit.CommitEventObject event) {
    }

    /**
     * On Windows each argument is wrapped in double quotes, e.g. -lC:\t\pdf1.log becomes
     * "-lC:\t\pdf1.log"; elsewhere the argument passes through unchanged.
     */
    private String formatParameterForOS(String path) {
        if (isWindows)
            return "\"" + path + "\"";
        else
            return path;
    }

    /**
     * Builds the argument list in a fixed order: executable, -f fonts (non-Windows only), -l log,
     * -o output, -x list, and -a.
     */
    @Override
    public void exportDocument(oracle.odc.commit.CommitEventObject event) throws CommitException {

        File lstFile = null;
        File logFile = null;

        try {
            // The list file names each page image and is passed with -x. Both temporary files are
            // deleted in the finally block whatever the outcome.
            lstFile = createListFile(event);
            if (lstFile == null) {
                throw new IOException("The list file could not be written.");
            }
            logFile = File.createTempFile("pdf", ".log");

            ArrayList<String> parameters = new ArrayList<String>();

            // Export executable in the capture native path
            parameters.add(CAPTURE_NATIVE_PATH + File.separator + PDFEXPORT);

            // A font path is required on non-Windows systems; a null or blank value stops the
            // export before any process starts.
            if (!isWindows) {
                // Non-Windows platforms need the font path to be configured
                if (GD_FONT_PATH == null || GD_FONT_PATH.trim().isEmpty()) {
                    throw new CommitException(Integer.valueOf(ERR_MISSING_FONT_PATH),
                                                                                        "The font path is not specified.");
                }
                File fontPath = new File(GD_FONT_PATH);
                parameters.add(formatParameterForOS("-f" + fontPath.getCanonicalPath()));
            }

            // Logfile location on this machine
            parameters.add(formatParameterForOS("-l" + logFile.getCanonicalPath()));

            // absolute PDF filename
            parameters.add(formatParameterForOS("-o" + event.getDocumentFileName()));

            // LST file location on this machine
            parameters.add(formatParameterForOS("-x" + lstFile.getCanonicalPath()));

            parameters.add("-a");

            ProcessBuilder pb = new ProcessBuilder(parameters);

            // On Windows the process runs from OIT_NATIVE_PATH. Elsewhere that path is appended to
            // the library search variable, e.g. LD_LIBRARY_PATH=/usr/lib becomes /usr/lib:<OIT
            // path>.
            if (isWindows) {
                pb.directory(new File(OIT_NATIVE_PATH));
            } else {
                Map<String, String> envMap = pb.environment();

                String libEnvVar = null;
                // Only an os.name of exactly AIX uses LIBPATH.
                if (osName.equals("AIX"))
                    libEnvVar = "LIBPATH";
                else
                    libEnvVar = "LD_LIBRARY_PATH";

                // Get current path and add OIT Native Path to it
                String libPath = envMap.get(libEnvVar);
                if (libPath != null && !libPath.isEmpty())
                    libPath = libPath + ":" + OIT_NATIVE_PATH;
                else
                    libPath = OIT_NATIVE_PATH;

                envMap.put(libEnvVar, libPath);

            }

            pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = pb.start();

            // See if an error occurred
            process.waitFor();
            // Exit value 1 is the only one treated as success; any other value is reported as a
            // failure.
            int exitValue = process.exitValue();
            if (exitValue != 1) {
                event.getLogger().info("log file: " + logFile.getCanonicalPath());
                event.getLogger().info("document file name: " + event.getDocumentFileName());
                event.getLogger().info("document file exists: " + (new File(event.getDocumentFileName())).exists());
                event.getLogger().info("lst file path: " + lstFile.getCanonicalPath());
                event.getLogger().info("lst file exists: " + lstFile.exists());

                // The native log has to be copied into the batch log here, because the finally
                // block deletes it.
                logErrors(logFile, event.getLogger());
                throw new CommitException(Integer.valueOf(ERR_BAD_EXIT_CODE),
                                          "Failed to export document to an Image-Only PDF. Exit code: " +
                                          String.valueOf(exitValue));
            }
        } catch (IOException e) {
            // I/O and interruption failures are wrapped with their own error codes, keeping the
            // original exception as the cause.
            throw new CommitException(Integer.valueOf(ERR_PROCESS_IO),
                                      "An I/O Exception occurred while trying to export the document to an Image-Only PDF.",
                        e);
        } catch (InterruptedException e) {
            throw new CommitException(Integer.valueOf(ERR_PROCESS_INTERRUPTION),
                                      "An Interruption Exception occurred while trying to export the document to an Image-Only PDF.",
                        e);
        } finally {
            if (lstFile != null) {
                lstFile.delete();
            }
            if (logFile != null) {
                logFile.delete();
            }
        }
    }

    @Override
    public void postDocumentExport(oracle.odc.commit.CommitEventObject event) throws CommitException {
    }

    /**
     * Writes one line per page in document page order, e.g. /work/batch1/ITEM42 followed by a
     * newline, using the platform default charset. An error while creating or writing the list
     * file is printed and null is returned.
     */
    private File createListFile(CommitEventObject event) {
        List<DocumentPageEntity> pages = event.getDocument().getDocumentPages();

        File lstFile = null;
        String baseDir = null;

        try {
            baseDir = event.getWorkingDirectory().getCanonicalPath();
            lstFile = File.createTempFile("lst", ".lst");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(lstFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            lstFile.delete();
            return null;
        }

        for (DocumentPageEntity page: pages) {
            try {
                // Write the file name of the original file into the list file
                String fileName = event.getWorkingDirectory().getCanonicalPath() + File.separator +
                    page.getBatchItemEntity().getItemID() + "\n";
                bos.write(fileName.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    bos.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
                lstFile.delete();
                return null;
            }
        }

        // The stream is flushed and closed before the path is returned, so the native program
        // reads the complete list.
        try {
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
            lstFile.delete();
            return null;
        }

        return lstFile;
    }

    /**
     * Copies each native log line into the batch logger at INFO. Read and close errors are logged
     * rather than thrown, so the caller's CommitException is the one that surfaces.
     */
    private void logErrors(File logFile, BatchProcessorLogger logger) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(logFile));
            String message = reader.readLine();
            while (message != null) {
                logger.info(message);
                message = reader.readLine();
            }
        } catch (IOException e) {
            logger.log(Level.INFO, "Error reading PDF Image-Only log file", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.log(Level.INFO, "Error closing PDF Image-Only log file", e);
                }
            }
        }
    }

    @Override
    public String getFeatureName() {
        return null;
    }

    /**
     * The timeout parameter must be present, because unboxing a missing value throws
     * NullPointerException before the try block. A value of 30 seconds becomes 30000 ms.
     */
    @Override
    public void exportDocument(Job job) throws Exception {

        logger = (BatchProcessorLogger)job.getInputParams().get("logger");
        //Timeout will be second, change to Millisecond
        timeout = (Integer)job.getInputParams().get("timeout") * 1000;

        Exporter exporter = null;

        try {
            // The order of steps matters: the exporter must be configured before a destination and
            // sources are set, and export runs last. The finally block closes the exporter and
            // deletes the temporary directory even when a step fails.
            exporter = getOITExporter();

            setOILinkProperties(exporter);

            // This call records tempDir in the output parameters, which is what cleanup later
            // reads.
            File workingDirectory = setupWorkingDirectory(job);

            File outputFile = setupOutputFile(job);

            exporter.setDestinationFile(outputFile);
            // The output path is published in the job's input parameters so the caller can find
            // the produced file.
            job.getInputParams().put("outputFileUrl", outputFile.getPath());

            extractBatchItems(job, workingDirectory, exporter);

            convert(exporter);
            logger.finest("conversion successfull");
        } finally {
            OILinkCaller.close(exporter);
            cleanup(job);
        }
    }

    /**
     * Sets PDF/A-2 output, suppresses empty cells and applies the millisecond timeout.
     */
    private void setOILinkProperties(Exporter exporter) throws OutsideInException {
        // Output format
        exporter.setDestinationFormat(FileFormat.FI_PDFA_2);

        // Set graphic DPI
        exporter.setGraphicOutputDPI(0L);

        // Enable suppression of empty cells
        exporter.setSuppressEmptyCells(true);

        // Milliseconds before the export timeout is reached.
        exporter.setExportTimeout(timeout);

    }

    private void convert(Exporter exporter) throws OutsideInException {
        exporter.export();
        logger.finest("OILink export finished successfully.");
    }

    /**
     * Creates a fresh temporary root for each call and a subdirectory named after the document ID,
     * e.g. <tmp>/pdf/tmpoitpdf_<32 hex>/DOC1.
     */
    private File setupWorkingDirectory(Job job) {
        File tempDir = getTemporaryDir(job);
        job.getOutputParams().put("tempDir", tempDir);

        // the working directory is named after the document ID
        String documentID = ((DocumentEntity)job.getInputParams().get("document")).getDocumentID();
        File workingDirectory = new File(tempDir, documentID);
        if (!workingDirectory.exists()) {
            workingDirectory.mkdirs();
        }

        return workingDirectory;
    }

    /**
     * Creates any missing parent directories so the exporter can write to the destination path.
     */
    private File setupOutputFile(Job job) {
        File outputFile = new File(String.valueOf(job.getInputParams().get("outputfilename")));
        File outputDir = outputFile.getParentFile();
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        return outputFile;
    }

    /**
     * Extracts each page of the document into the working directory. Null or non-existent results
     * are skipped, the first valid page becomes the source file and later ones are added in page
     * order.
     */
    private void extractBatchItems(Job job, File workingDirectory, Exporter exporter) throws CaptureException,
                                                                                             OutsideInException {
        // load all the pages which belong to the document
        BatchManagerSession bms = (BatchManagerSession)job.getInputParams().get("bms");
        String documentID = ((DocumentEntity)job.getInputParams().get("document")).getDocumentID();

        String outputPath = workingDirectory.getPath();
        List<DocumentPageEntity> pages = bms.loadDocumentPages(documentID);
        boolean isSecondFileOnWards = false;
        for (DocumentPageEntity page: pages) {

            // extract each item into the current working directory
            File pageFile = bms.extractBatchItemToDirectory(outputPath, page.getBatchItemEntity().getItemID());

            // Only add the file to the export list if it is valid
            if (pageFile != null && pageFile.exists()) {
                // The first file needs to be set as the source file
                if (isSecondFileOnWards) {
                    exporter.addSourceFile(pageFile);
                } else {
                    isSecondFileOnWards = true;
                    exporter.setSourceFile(pageFile);
                }
            }
        }
    }

    /**
     * The UUID is stripped of its dashes, giving a 32-character suffix, so that each job gets its
     * own directory under java.io.tmpdir/pdf.
     */
    private File getTemporaryDir(Job job) {
        String defaultTempDir = System.getProperty("java.io.tmpdir") + File.separator + "pdf";

        String path = defaultTempDir;

        path = path + File.separator + "tmpoitpdf_" + UUID.randomUUID().toString().replace("-", "");
        File pathFile = new File(path);

        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        logger.finest("user working directory = " + pathFile);
        return pathFile;
    }

    /**
     * The font property is split on File.pathSeparator, which is ";" on Windows and ":" elsewhere.
     * Empty entries are dropped and non-directories are skipped with a warning, e.g. /a:/missing
     * keeps only /a.
     */
    private Exporter getOITExporter() throws OutsideInException {
        String fontsPath = System.getProperty("oracle.odc.native.oit.fonts");

        Exporter exporter = OutsideIn.newLocalExporter();

        // OILink.init runs only on the first export of this instance, because its version is then
        // cached.
        if (version == null) {
            version = OILink.init().getVersionInfo();
        }
        logger.info("OIT VERSION:" + version);

        if ((fontsPath != null) && (!fontsPath.isEmpty())) {
            List<File> fontDirectories = new ArrayList<>();
            String[] paths = fontsPath.split(File.pathSeparator);
            for (int i = 0; i < paths.length; i++) {
                if (paths[i] != null && !paths[i].isEmpty()) {
                    File fontPath = new File(paths[i]);
                    if (fontPath.isDirectory()) {
                        fontDirectories.add(fontPath);
                    } else {
                        logger.log(Level.WARNING, paths[i] + " is not valid directory and it is ignored.");
                    }
                }
            }

            exporter.setFontDirectories(fontDirectories);
            logger.info("OILink fontsPath set to = " + fontsPath);
        }

        return exporter;
    }

    /**
     * Acts only if setupWorkingDirectory recorded tempDir; otherwise nothing is deleted. It relies
     * on the logger having been set by exportDocument(Job).
     */
    @Override
    public void cleanup(Job job) {
        Object tempDirObject = job.getOutputParams().get("tempDir");
        if (tempDirObject != null) {
            File tempDir = (File)tempDirObject;
            OILinkCaller.deleteFilesInDir(tempDir, logger);
            logger.finest("working directory cleanup = " + tempDir.getPath());
        }
    }
}
