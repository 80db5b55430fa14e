/*
 * Validates a configured external converter program, runs it with a tokenized command line to
 * produce a multipage TIFF file, and splits that TIFF into single image files. export drives the
 * flow: it removes any stale output, builds the process through the allowlist check, runs it on a
 * worker thread, and waits in join intervals under one of two timeout policies. The worker thread
 * holds the process, its exit code and any start failure, which export reads only after the thread
 * has ended. Every outcome, success or failure, is reported through an ExportResult rather than
 * thrown.
 */
package oracle.odc.docconverter.external;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.odc.exception.ImageFormatException;
import oracle.odc.util.FileEx;
import oracle.odc.util.ImageFileExtractor;
import oracle.odc.util.logger.LoggerUtil;

public class DocumentExportExternal {
    private static final Logger LOGGER = LoggerUtil.CORE_LOGGER;

    /**
     * Holds the day key of the last empty-allowlist warning so the warning is logged at most once
     * per day across threads.
     */
    private static final AtomicReference<String> EMPTY_ALLOWLIST_WARNING_LOGGED_DAY = new AtomicReference<String>();
    public static final String ALLOWED_EXTERNAL_PROGRAM_PATHS_PROPERTY = "oracle.odc.external_program_paths";
    
    /**
     * Create a multipage TIFF file.
     * 
     * @param outputFile The tiff file to create.
     * @param externalProgram The external program that creates a multipage TIFF file.
     * @param commandLine The command line for the external program.
     * @param successReturnCode The success return code.  null is ignored and this parameter will not be used in determining success/failure.
     *        Otherwise, if the program finishes with a return code different than 'successReturnCode', then the function considers the external process to have failed.
     * @param monitoringMethod The timeout monitoring method: 1 watches the TIFF file for updates, any other value limits the process execution time.
     * @param timeoutMinutes Timeout in minutes.
     * @return ExportResult
     */
    public ExportResult export(File outputFile, String externalProgram, String commandLine, Integer successReturnCode, int monitoringMethod, int timeoutMinutes) {
        ExportResult result = new ExportResult();
        // Since Thread.join(0) waits forever, a timeoutMinutes of 0 makes every join wait until
        // the process ends, so no timeout ever fires.
        long timeoutMillis = timeoutMinutes * 60 * 1000;
        long lastFileSize = 0;

        File destFile = FileEx.findExistingFile(outputFile);
        // The stale output is removed first so that a file found later can only have come from
        // this run, and so the size watch in monitoring method 1 starts from nothing.
        if ((destFile != null) && !destFile.delete()) {
            result.setException(new IOException("Destination multipage TIFF file already exists and cannot be deleted."));
            return result;
        }
        
        ProcessBuilder pb;
        try {
            // Validation failures surface as SecurityException and are returned in the result
            // before any process starts, so the program and command line are recorded only for
            // programs that passed validation.
            pb = createProcessBuilder(externalProgram, commandLine);
        } catch (SecurityException e) {
            result.setException(e);
            return result;
        }
        result.setExternalProgram(externalProgram);
        result.setCommandLine(commandLine);

        DocExportExternalThread processingThread = new DocExportExternalThread(pb);
        processingThread.start();

        boolean timedOut = false;
        boolean doneProcessing = false;
        do {
            try {
                // Each pass waits at most one timeout interval; the loop repeats only under
                // monitoring method 1 while the file keeps growing.
                processingThread.join(timeoutMillis);
            } catch (InterruptedException e) {
                processingThread.interrupt();
                Thread.currentThread().interrupt();
                result.setException(e);
                return result;
            }

            if (monitoringMethod == 1) {
                // Check to see if the file was written to.
                // If it was not, then we have timed out.
                // If so, keep waiting for the external process to finish.
                if (processingThread.isAlive()) {
                    File currentFile = FileEx.findExistingFile(outputFile);
                    long latestFileSize = (currentFile != null) ? currentFile.length() : 0L;
                    // The process is judged stalled when the file did not grow during the last
                    // interval. For example, with a 2 minute timeout, growth from 0 to 10240 bytes
                    // in the first interval keeps waiting, but still 10240 bytes after the next
                    // interval sets timedOut; a file that never appears stays at 0 and times out
                    // after the first interval.
                    if (lastFileSize == latestFileSize) {
                        timedOut = true;
                    } else {
                        lastFileSize = latestFileSize;
                    }
                } else {
                        doneProcessing = true;
                }
            } else {    // Limit on the process execution time
                if (processingThread.isAlive()) {
                    timedOut = true;
                } else {
                    doneProcessing = true;
                }
            }
        } while((!timedOut)&&(!doneProcessing));

        if (timedOut) {
            result.setTimedOut(true);
            // The worker thread is still alive here, so the external process is destroyed before
            // returning a timed-out result with no return code.
            processingThread.killExternalProcess();
            return result;
        }

        // Processing is done,
        if (processingThread.getProcessingException() != null) {
            // Something happened while creating and running the process.
            result.setException(processingThread.getProcessingException());
            return result;
        }

        // Process ended normally.  Check the return code.
        int returnCode = processingThread.getReturnCode();
        result.setReturnCode(returnCode);
        // A null successReturnCode accepts any exit code; otherwise a mismatch returns with the
        // code recorded but tiffCreated left false and no exported files.
        if ((successReturnCode != null) && (successReturnCode != returnCode)) {
            return result;
        }
        destFile = FileEx.findExistingFile(outputFile);
        if (destFile == null) {
            result.setTiffCreated(false);
            return result;
        }
        result.setTiffCreated(true);

        List<File> exportedFiles = new ArrayList<File>();
        try {
            // The single images are written into the directory that holds the TIFF file.
            exportedFiles = exportTiffToImages(destFile, destFile.getParentFile());
        } catch (IOException e) {
            result.setException(e);
        } catch (ImageFormatException e) {
            result.setException(e);
        }
        // If splitting failed, the result carries the exception together with an empty file list.
        result.setExportedFiles(exportedFiles);

        return result;
    }

    /**
     * Splits commandLine on single spaces outside double quotes; quotes toggle the quoted state
     * and stay in the argument. For example, -o "a b.tif" x gives the arguments -o, "a b.tif" and
     * x after the program path. Two spaces in a row outside quotes add an empty argument, and a
     * trailing argument is added only if it is non-empty.
     */
    private ProcessBuilder createProcessBuilder(String externalProgram, String commandLine) {
        // Validation runs before any argument is built, so a rejected program never reaches
        // ProcessBuilder.
        validateExternalProgram(externalProgram);
        List<String> parameters = new ArrayList<String>();
        parameters.add(externalProgram);
        if (commandLine != null) {
            boolean inQuotes = false;
            StringBuilder arg = new StringBuilder(); 
            int stringLen = commandLine.length();
            for (int i = 0; i < stringLen; i++) {
                char c = commandLine.charAt(i);
                if (c == '\"') {
                    inQuotes = !inQuotes;
                    arg.append(c);
                } else if (c == ' ') {
                    if (inQuotes) {
                        arg.append(c);
                    } else {
                        parameters.add(arg.toString());
                        arg.setLength(0);
                    }
                } else {
                    arg.append(c);
                }
            }
            if (arg.length() > 0) {
                parameters.add(arg.toString());
            }
        }
        return new ProcessBuilder(parameters);
    }

    /**
     * Accepts only an absolute path whose canonical form is an existing executable file. If the
     * allowlist property is unset or blank, every such program is accepted with a daily warning;
     * otherwise the canonical program must equal a listed file or lie under a listed directory.
     * Entries are split on File.pathSeparator, so ; on Windows and : elsewhere. Any rejection is
     * thrown as SecurityException.
     */
    public static void validateExternalProgram(String externalProgram) {
        File programFile = getCanonicalExternalProgram(externalProgram);
        if (!programFile.isFile() || !programFile.canExecute()) {
            throw new SecurityException("External converter program is not an executable file: " + externalProgram);
        }

        String allowedPaths = System.getProperty(ALLOWED_EXTERNAL_PROGRAM_PATHS_PROPERTY);
        if (allowedPaths == null || allowedPaths.trim().isEmpty()) {
            logEmptyAllowlistWarning();
            return;
        }

        String[] allowedPathEntries = allowedPaths.split(File.pathSeparator);
        for (String allowedPath : allowedPathEntries) {
            if (isAllowedExternalProgram(programFile, allowedPath)) {
                return;
            }
        }

        throw new SecurityException("External converter program is not allowlisted: " + externalProgram);
    }

    private static void logEmptyAllowlistWarning() {
        String today = getCurrentLocalDay();
        String loggedDay = EMPTY_ALLOWLIST_WARNING_LOGGED_DAY.get();
        // When two threads race on a new day, compareAndSet lets only the one that still sees the
        // old value log the warning.
        if (today.equals(loggedDay)
                || !EMPTY_ALLOWLIST_WARNING_LOGGED_DAY.compareAndSet(loggedDay, today)) {
            return;
        }

        LOGGER.log(Level.WARNING,
                "Security warning: external program execution is using legacy unrestricted behavior because "
                        + ALLOWED_EXTERNAL_PROGRAM_PATHS_PROPERTY
                        + " is empty. Configure the Capture System MBean attribute ExternalProgramPaths with path-separator separated executable files or directories to restrict allowed external programs at runtime. Example "
                        + getExternalProgramPathsExample());
    }

    /**
     * The key is only compared for equality with the previous one, so it just has to change from
     * one day to the next.
     */
    private static String getCurrentLocalDay() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) + "-"
                + calendar.get(Calendar.MONTH) + "-"
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static String getExternalProgramPathsExample() {
        String osName = System.getProperty("os.name", "");
        if (osName.toLowerCase().contains("win")) {
            return "Windows value with a directory and executable file: C:\\capture\\bin;C:\\Program Files\\Capture\\converter.exe";
        }
        return "Linux value with a directory and executable file: /opt/capture/bin:/usr/local/bin/convert";
    }

    /**
     * Canonicalizing resolves . and .. segments and symbolic links, so the allowlist comparison
     * works on the real location of the program.
     */
    private static File getCanonicalExternalProgram(String externalProgram) {
        if (externalProgram == null || externalProgram.trim().isEmpty()) {
            throw new SecurityException("External converter program is required.");
        }

        File suppliedProgram = new File(externalProgram);
        if (!suppliedProgram.isAbsolute()) {
            throw new SecurityException("External converter program must be an absolute path: " + externalProgram);
        }

        try {
            return suppliedProgram.getCanonicalFile();
        } catch (IOException e) {
            throw new SecurityException("External converter program cannot be canonicalized: " + externalProgram, e);
        }
    }

    /**
     * Each entry is trimmed and canonicalized; a file entry must match exactly, while a directory
     * entry admits programs anywhere beneath it. Entries that cannot be canonicalized, or name
     * nothing that exists, admit nothing.
     */
    private static boolean isAllowedExternalProgram(File programFile, String allowedPath) {
        if (allowedPath == null || allowedPath.trim().isEmpty()) {
            return false;
        }

        try {
            File allowedFile = new File(allowedPath.trim()).getCanonicalFile();
            if (allowedFile.isFile()) {
                return programFile.equals(allowedFile);
            }
            // A directory with no parent, that is a filesystem root, is never accepted as an
            // allowed directory.
            return allowedFile.isDirectory() && allowedFile.getParentFile() != null && isSameOrDescendant(programFile, allowedFile);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Walks up from the file itself through each parent, so a file equal to the directory also
     * counts; both arguments are canonical files here.
     */
    private static boolean isSameOrDescendant(File file, File directory) {
        for (File current = file; current != null; current = current.getParentFile()) {
            if (current.equals(directory)) {
                return true;
            }
        }
        return false;
    }

    private List<File> exportTiffToImages(final File tiffFile, File extractionPath) throws IOException, ImageFormatException {
        List<File> exportedFiles = new ArrayList<File>();
        TiffExtractor extractor = new TiffExtractor(extractionPath);
        try {
            extractor.wrapFile(tiffFile, false, false);
            ImageFileExtractor.ImageFileIterator itImage = extractor.getIterator();
            while (itImage.hasNext()) {
                exportedFiles.add(itImage.next().getOutFile());
            }
        } finally {
            // The extractor is closed even when wrapping or iterating fails, and the exception
            // still propagates to export.
            extractor.close(false);
        }
        return exportedFiles;
    }

    private class TiffExtractor extends ImageFileExtractor {
        private File extractionPath;

        TiffExtractor(File extractionPath) {
            this.extractionPath = extractionPath;
        }

        @Override
        protected File getExtractionFilePath() {
            return extractionPath;
        }
    }

    /**
     * Runs the external process off the caller's thread so export can bound its wait with join;
     * the fields it sets are read by export only after join returns.
     */
    private class DocExportExternalThread extends Thread {
        private ProcessBuilder pb;
        private Exception processingException;
        /**
         * Stays 0 when the process could not be started or waiting for it failed.
         */
        private int returnCode = 0;
        private Process process = null;

        DocExportExternalThread(ProcessBuilder pb) {
            this.pb = pb;
        }

        public void run() {
            try {
                pb.redirectErrorStream(true);
                process = pb.start();
                final InputStream output = process.getInputStream();
                Thread drainer = new Thread() {
                    public void run() {
                        byte[] buffer = new byte[8192];
                        try {
                            while (output.read(buffer) != -1) {
                                // Output is read only so the process never blocks on a full pipe.
                            }
                        } catch (IOException e) {
                            // The stream closes when the process ends or is destroyed.
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                // Nothing more to read.
                            }
                        }
                    }
                };
                drainer.setDaemon(true);
                drainer.start();
                returnCode = process.waitFor();
            } catch(InterruptedException e) {
                process.destroy();
                processingException = e;
            } catch(Exception e) {
                processingException = e;
            }
        }

        public void killExternalProcess() {
            process.destroy();
        }

        public Exception getProcessingException() {
            return processingException;
        }

        public int getReturnCode() {
            return returnCode;
        }
    }

    public class ExportResult {
        // The images split out of the multipage TIFF file produced by the external program.
        // Not set if the process failed, timed out or produced no TIFF file.
        private List<File> exportedFiles;

        // The return code of the external program.
        private Integer returnCode;

        // The external program.
        private String externalProgram;

        // The command line options used with the external program.
        private String commandLine;

        // An exception produced by validating, creating or running the external process, or by processing the multipage TIFF file produced by the external process.
        // Otherwise null.
        private Exception exception;

        // Whether the external program produced the multipage TIFF file.
        // Only set once the process has finished with an accepted return code.
        private boolean tiffCreated;

        // Set true if the conversion timed out.
        private boolean timedOut;

        public List<File> getExportedFiles() {
            return exportedFiles;
        }

        public Integer getReturnCode() {
            return returnCode;
        }

        public String getExternalProgram() {
            return externalProgram;
        }

        public String getCommandLine() {
            return commandLine;
        }

        public Exception getException() {
            return exception;
        }

        public boolean isTiffCreated() {
            return tiffCreated;
        }
        
        public boolean isTimedOut() {
            return timedOut;
        }

        void setExportedFiles(List<File> exportedFiles) {
            this.exportedFiles = exportedFiles;
        }

        void setReturnCode(Integer returnCode) {
            this.returnCode = returnCode;
        }

        void setExternalProgram(String externalProgram) {
            this.externalProgram = externalProgram;
        }

        void setCommandLine(String commandLine) {
            this.commandLine = commandLine;
        }

        void setException(Exception exception) {
            this.exception = exception;
        }

        void setTiffCreated(boolean tiffCreated) {
            this.tiffCreated = tiffCreated;
        }

        void setTimedOut(boolean timedOut) {
            this.timedOut = timedOut;
        }
    }
}
