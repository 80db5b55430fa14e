/*
 * Converts one extracted batch item into image files with the Outside In exporter and reports the
 * result as an ExportStatusCode. call() runs the steps in a fixed order, because each one fills
 * fields that the next one reads: a private working directory, the extracted input, the output
 * path in params, a new exporter, its options, then the export. A callback collects every produced
 * file into files, and the working directory is always appended last so the caller can clean it
 * up. A PDF reported as bidirectional is exported a second time with BiDi reordering enabled.
 */
package oracle.odc.docconverter.oit;

import com.oracle.outsidein.Callback;
import com.oracle.outsidein.Document;
import com.oracle.outsidein.ExportStatus;
import com.oracle.outsidein.Exporter;
import com.oracle.outsidein.FileFormat;
import com.oracle.outsidein.OutsideIn;
import com.oracle.outsidein.OutsideInException;
import com.oracle.outsidein.options.Options;
import com.oracle.outsidein.options.PageRange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;

import net.solbero.oilink.OILink;
import net.solbero.oilink.OITVersion;

import oracle.captureexportservice.CaptureExportServiceParameters;
import oracle.captureexportservice.ExportStatusCode;
import oracle.captureexportservice.oilink.FileInfo;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.docconverter.Job;
import oracle.odc.exception.CaptureException;
import oracle.odc.util.logger.BatchProcessorLogger;

public class OILinkCaller {
	/** The Constant OI_LINK_LOCATION. */
	public static final String OI_LINK_LOCATION = "OILinkLocation";

    /** The job. */
    private final Job job;

	/**
	 * Font directories for the exporter, separated by the platform path separator; read once in
	 * the constructor and applied each time an exporter is built.
	 */
	private final String fontsPath;
    
    /** The params. */
    private final CaptureExportServiceParameters params;

    /** The oit install location. */
    private final String oitInstalledLocation;


	/** The files. */
	private final List<File> files;

    /** The temp directory. */
    private final String tempDirectory;

	/** The logger. */
	private final BatchProcessorLogger logger;

    /** The Oracle OIT timeout in milliseconds. */
    private final int timeout;

    /** The oit exporter. */
    private Exporter oitExporter;

    /** The temp dir. */
    private File tempDir;

    /**
     * OIT version info cached for the whole JVM and shared by every instance, so OILink.init()
     * runs only while this is still null.
     */
    private static OITVersion version;

	/**
	 * Set by setupOILink() when the source is detected as PDF, PDF/A or PDF/A-2; call() reads it
	 * after the first export to decide on a BiDi re-export, and nothing resets it to false.
	 */
	private boolean isPDF = false;

    /**
     * Instantiates a new oI link caller.
     * 
     * @param job
     *            the job
     */
    public OILinkCaller(Job job) {
        this.job = job;

        // Both paths are read through String.valueOf; oitInstalledLocation is never null, and
        // fontsPath is null when the job has no font entry.
        oitInstalledLocation = String.valueOf(job.getInputParams().get("oracle.odc.native_path_oit"));
		fontsPath = job.getInputParams().get("oracle.odc.native.oit.fonts") == null ? null : String.valueOf(job.getInputParams().get("oracle.odc.native.oit.fonts"));

        params = (CaptureExportServiceParameters) job.getInputParams().get("params");

        files = new ArrayList<File>();
        tempDirectory = (String) job.getInputParams().get("temp.dir");
        logger = (BatchProcessorLogger) job.getInputParams().get("logger");
        
        // The job carries the timeout in seconds and it is stored in milliseconds for the
        // exporter, e.g. 300 becomes 300000; the entry must be present because the Integer is
        // unboxed.
        timeout = (Integer) job.getInputParams().get("timeout") * 1000;

    }

	/**
	 * Delete files in dir.
	 *
	 * @param dir
	 *            the dir
	 * @param logger
	 *            the logger
	 */
	public static void deleteFilesInDir(File dir, BatchProcessorLogger logger) {

		// Recursively removes the contents of dir and then dir itself; a null or non-directory
		// argument does nothing. Failures are logged rather than thrown, so a partial delete
		// leaves the remaining files in place.
		if (dir == null || !dir.isDirectory()) {
			return;
		}

		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		try {
			for (File file : files) {
				if (file.isDirectory()) {

					// Subdirectories are emptied and removed by the recursive call before this
					// level's own directory is deleted at the end of the loop.
					deleteFilesInDir(file, logger);
				} else {
					try {
						file.delete();
					} catch (Exception ioe) {

						logger.severe("Unable to delete file... " + file.getAbsolutePath());
					}
				}
			}

			dir.delete();
		} catch (Exception e) {
			// A warning is logged only if the directory survived; the exception message is logged
			// in every case.
			if (dir.exists()) {
				logger.log(Level.WARNING, "Unable to delete batch directory: " + dir.getPath());
			}
			logger.severe(e.getMessage());
		}

	}

    /**
     * Close.
     *
     * @param autoCloseable the auto closeable
     */
    public static void close(AutoCloseable autoCloseable) {
        // Ignores null and swallows every Throwable after printing it to standard error, so
        // cleanup in call() cannot replace the result being returned.
        try {
            if (autoCloseable != null) {
                autoCloseable.close();
            }
        } catch (final Throwable ex) {
            System.err.println("WARNING: Error closing OIT Exporter.");
            ex.printStackTrace();
        }
    }

    /**
     * Returns code 1 with the page count, exported files and Type 3 font flag on success; any
     * Throwable becomes code 3 carrying its message and cause instead of propagating. The finally
     * block closes the exporter and appends tempDir after the output files in both cases.
     */
    public ExportStatusCode call() {
        try {
            logger.finest("OILinkCaller.export");
            tempDir = getTemporaryDir();
            // Must follow getTemporaryDir(): extraction writes into tempDir and sets the params
            // input file name, which setupOILink() later opens.
            File inputFile = extractBatchItems();
            setupOutputDirectory(inputFile);

            // A fresh exporter is built for each pass; setupOILink() then configures it and
            // detects the source format, which sets isPDF.
            getOITExporter();
            setupOILink();
			ExportStatus exportStatus = convert();

			boolean isBidi = exportStatus.getStatusFlags().contains(ExportStatus.ExportStatusFlags.ISBIDI);
			logger.info("isBidi => "+ isBidi);
			// Only a PDF whose first export reports ISBIDI is converted again; the old exporter is
			// closed, its output and the collected file names are discarded, and the output path
			// is rebuilt before the second pass.
			if (isPDF & isBidi) {
				logger.log(Level.WARNING, "converting again => ");
				close(this.oitExporter);
				deleteOutputDirIfExists();
				setupOutputDirectory(inputFile);
				// Request BiDi reordering for the second conversion
				job.getInputParams().put("BiDiReorderMethod", isBidi);
				// setupOILink() now reads BiDiReorderMethod as true and, since isPDF is still set,
				// enables UNICODELTOR reordering on the new exporter.
				getOITExporter();
				setupOILink();
				exportStatus = convert();
			}

            // The page count comes from whichever export ran last and is narrowed from long to
            // int.
            ExportStatusCode statusCode = new ExportStatusCode(1, (int)exportStatus.getPageCount());
            logger.info("oitExporter.getExportStatus().getPageCount() = " + exportStatus.getPageCount());
            statusCode.setExportedFiles(files);
            logger.info("Input file has Type 3 Font = " + exportStatus.getStatusFlags().contains
					(ExportStatus.ExportStatusFlags.TYPETHREEFONT));
			statusCode.setType3Font(exportStatus.getStatusFlags().contains(ExportStatus.ExportStatusFlags.TYPETHREEFONT));
            
            for (File file : files) {
                logger.finest("output file created = "  + file);
            }
            return statusCode;

        } catch (Throwable t) {
            ExportStatusCode error = new ExportStatusCode(3, t.getMessage());
            error.setExportedFiles(files);
            error.setCause(t.getCause());
            logger.log(Level.SEVERE, "OILink ERROR", t);
            return error;
        } finally {
            if (this.oitExporter != null) {
                close(this.oitExporter);
            }
            // tempDir always follows every output file, including on failure, so the export
            // service can take the last list entry as the directory to delete.
            if (tempDir != null) {
                files.add(tempDir);
            }
        }
    }

    /**
     * Gets the file name without extension.
     * 
     * @param file
     *            the file
     * @return the file name without extension
     */
    private String getFileNameWithoutExtension(File file) {
        String fileName = file.getName();
        // Cuts at the first dot, so report.final.pdf gives report; a name without a dot is
        // returned whole.
        int indexOf = fileName.indexOf('.');
        indexOf = indexOf == -1 ? fileName.length() : indexOf;
        return fileName.substring(0, indexOf);
    }

    /**
     * Returns the OIT version.
     */
    public String getVersion() {
        return OILink.getStatus().getVersionInfo().getVersionString();
    }

    /**
     * Initialize the OIT.
     * 
     * @throws OutsideInException
     *             OIT exception.
     */
    private Exporter getOITExporter() throws OutsideInException {
        // Replaces oitExporter with a new local exporter; a previous exporter must be closed
        // first, as call() does before the re-export.
        oitExporter = OutsideIn.newLocalExporter();
		if (fontsPath != null && !fontsPath.isEmpty()) {
			List<File> fontDirectories = new ArrayList<File>();
			// Empty entries are skipped, and entries that are not directories are logged and
			// dropped, so the exporter receives only existing directories, possibly an empty list.
			String paths[] = fontsPath.split(File.pathSeparator);
			for (int i = 0; i < paths.length; i++) {
				if (paths[i] != null && !paths[i].isEmpty()) {
					File fontPath = new File(paths[i]);
					if (fontPath.isDirectory()) {
						fontDirectories.add(fontPath);
					} else {
						logger.log(Level.WARNING, paths[i]+" is not valid directory and it is ignored.");
					}
				}
			}
			oitExporter.setFontDirectories(fontDirectories);
			logger.finest("Font paths:"+ fontDirectories);
		}

		if (version == null) {
            version = OILink.init().getVersionInfo();
        }
		/* For Oracle OIT versions newer than 8.5.6.38, OIT's DST related behavior is kept
	     * in sync with that of JAVA.
	    */
        logger.info("OIT VERSION:"+ version);
        // The exporter gets the default zone's name and DST handling only when isDstTimeCompatible
        // accepts the cached version string.
        if(isDstTimeCompatible(version.getVersionString())) {
			logger.info("Setting OIT DSSTimezone to TRUE");
			// getDisplayName(false, SHORT) gives the standard-time name, e.g. PST rather than PDT,
			// and daylight handling is left to setDSTTimezone.
			oitExporter.setTimeZoneText(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
			oitExporter.setDSTTimezone(true);
		}

        return oitExporter;
    }

    /**
     * Copy batch file.
     * 
     * @throws CaptureException
     *             the capture exception
     */
    private File extractBatchItems() throws CaptureException {
        BatchManagerSession bms = (BatchManagerSession) job.getInputParams().get("bms");
		String itemId = (String) job.getInputParams().get("itemID");

        // The item is written under tempDir, and its absolute path replaces the null input file
        // name the export service started with.
        File inputFile = bms.extractBatchItemToDirectory(tempDir.getPath(), itemId);
        params.setInputFilename(inputFile.getAbsolutePath());
        logger.finest("inputFile = "  + inputFile);
        return inputFile;
    }

    /**
     * Setup output directory.
     * 
     * @param inputFile
     *            the input file
     */
    private void setupOutputDirectory(File inputFile) {
        String outPath = tempDir.getPath();
        // Output goes to an out subdirectory of tempDir; a single-level mkdir suffices because
        // tempDir already exists.
        String outputExtractPath = outPath + File.separator + "out";
        File outputDir = new File(outputExtractPath);
        if (!outputDir.exists()) {
            outputDir.mkdir();
        }
        String outputImageFormat = (String) job.getInputParams().get("outputimageformat");
        // The extension is the output image format with its first three characters dropped and the
        // rest lowercased, so input scan.pdf with FI_TIFF gives out/scan.tiff.
        String outputFile = outputExtractPath + File.separator + getFileNameWithoutExtension(inputFile) + "." + outputImageFormat.substring(3).toLowerCase();

        params.setOutputPath(outputFile);
        logger.finest("output files would be created in = " + outputExtractPath);
    }

    /**
     * Deletes any previously generated conversion files, and its parent directory, if they exist.
     */
    private void deleteOutputDirIfExists() {
        // Clearing files discards the first pass's output names, so only the second export's files
        // are returned.
        files.clear();
        File outputDir = new File(tempDir.getPath() + File.separator + "out");
        if (outputDir.exists()) {
            deleteFilesInDir(outputDir, logger);
            logger.log(Level.FINEST , "outputDir cleaned up.");
        } 
    }
    
    /**
     * Converts the named size from inches to pixels at dpi and sets the results as the exporter's
     * graphic width and height limits. A4 at 96 dpi gives 8.3×96 = 796.8 and 11.7×96 = 1123.2,
     * truncated to 796 by 1123. DEFAULT keeps both limits at 0, and a name outside the enum makes
     * valueOf throw IllegalArgumentException.
     */
    private void setPaperSize(final String paperSize, final int dpi) {
        double paperSizeWidth = 0.0;
        double paperSizeHeight = 0.0;
        
        PaperSize paperSizeEnum = PaperSize.valueOf(paperSize);
        
        switch (paperSizeEnum) {
            case A1:
                paperSizeWidth = 23.4;
                paperSizeHeight = 33.1;
                break;
            case A2:
                paperSizeWidth = 16.5;
                paperSizeHeight = 23.4;
                break;
            case A3:
                paperSizeWidth = 11.7;
                paperSizeHeight = 16.5;
                break;
            case A4:
                paperSizeWidth = 8.3;
                paperSizeHeight = 11.7;
                break;
            case LETTER:
                paperSizeWidth = 8.5;
                paperSizeHeight = 11.0;
                break;
            case LEGAL:
                paperSizeWidth = 8.5;
                paperSizeHeight = 14.0;
                break;
            case LEDGER:
                paperSizeWidth = 11.0;
                paperSizeHeight = 17.0;
                break;
            default: break;
        }
        
        if (paperSizeHeight > 0.0 || paperSizeWidth > 0.0){
            paperSizeWidth = paperSizeWidth * dpi;
            paperSizeHeight = paperSizeHeight * dpi;
        }
        // The long cast truncates rather than rounds.
        oitExporter.setGraphicWidthLimit((long)paperSizeWidth);
        oitExporter.setGraphicHeightLimit((long)paperSizeHeight);
    }
    
    /**
     * Gets the temporary dir.
     * 
     * @return the temporary dir
     */
    private File getTemporaryDir() {
        // save it in Java tmp directory.
        String defaultTempDir = System.getProperty("java.io.tmpdir") + File.separator + "tif";
        String path = defaultTempDir;

        String random = UUID.randomUUID().toString();
        // Only the UUID's first group of eight hex digits is kept, giving
        // java.io.tmpdir/tif/tmpoittiff_ plus those digits.
        random = random.substring(0, random.indexOf('-'));
        // use the tiff prefix to isolate the operations
        path += File.separator + "tmpoittiff_" + random;

        File pathFile = new File(path);

        if (!pathFile.exists()) {
            // mkdirs also creates the shared tif parent on first use.
            pathFile.mkdirs();
        }

        logger.finest("working directory = "  + pathFile);
        return pathFile;
    }

    /**
     * Setup oi link.
     * 
     * @throws Exception
     *             the exception
     */
    private void setupOILink() throws Exception {
        // Each file the exporter reports through newFileInfo is added to files; this is how call()
        // learns which output files were produced.
        oitExporter.setCallbackHandler(new Callback() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void newFileInfo(FileFormat fileId, FileFormat fileTypeString, com.oracle.outsidein.Callback.AssociationValue associationStatus, String name, String assoc) throws IOException {
                super.newFileInfo(fileId, fileTypeString, associationStatus, name, assoc);
                OILinkCaller.this.files.add(new File(name));
            }

        });

        oitExporter.setSourceFile(new File(params.getInputFilename()));

        FileFormat fileFormat = FileFormat.FI_TIFF;
        // Format names match case-insensitively, and FI_JPEG maps to JPEG/JFIF output; an
        // unmatched name sets no destination format here.
        if ("FI_TIFF".equalsIgnoreCase(params.getFormat())) {
            oitExporter.setDestinationFormat(FileFormat.FI_TIFF);
        } else if ("FI_JPEG".equalsIgnoreCase(params.getFormat())) {
            oitExporter.setDestinationFormat(FileFormat.FI_JPEGFIF);
        } else if ("FI_GIF".equalsIgnoreCase(params.getFormat())) {
            oitExporter.setDestinationFormat(FileFormat.FI_GIF);
        } else if ("FI_PNG".equalsIgnoreCase(params.getFormat())) {
            oitExporter.setDestinationFormat(FileFormat.FI_PNG);
        } else if ("FI_BMP".equalsIgnoreCase(params.getFormat())) {
            oitExporter.setDestinationFormat(FileFormat.FI_BMP);
        }
        oitExporter.setDestinationFile(new File(params.getOutputPath()));

        // A DPI of -1 is passed to the exporter as 0.
        if(params.getDpi() == -1){
            oitExporter.setGraphicOutputDPI(0L);
        } else {
            oitExporter.setGraphicOutputDPI(params.getDpi());
        }

        // Bit depth 1 gives black-and-white CCITT Group 4, 8 gives 8-bit grayscale with LZW, and
        // any other value gives 24-bit RGB with PackBits.
        if (params.getTiffBitDepth() == 1) {
            oitExporter.setTIFFColorSpace(Options.TIFFColorSpaceValue.BLACKWHITE);
            oitExporter.setTIFFCompression(Options.TIFFCompressionValue.CCITTGROUP4);
        } else if (params.getTiffBitDepth() == 8) {
            oitExporter.setTIFFColorSpace(Options.TIFFColorSpaceValue.GRAYSCALE8BIT);
            oitExporter.setTIFFCompression(Options.TIFFCompressionValue.LZW);
        } else { // 24;
            oitExporter.setTIFFColorSpace(Options.TIFFColorSpaceValue.RGB24BIT);
            oitExporter.setTIFFCompression(Options.TIFFCompressionValue.PACKBITS);
        }
        
        // A range is set only if either bound is non-zero; the export service passes 0 and 0, so
        // the whole document is exported.
        if(params.getStartPage() != 0 || params.getEndPage() != 0){
            oitExporter.setPageRange(new PageRange(params.getStartPage(), params.getEndPage()));
        }
        
        oitExporter.setJPEGQuality(params.getJpegQuality());
        
        // The export service stores a paper size only for the named sizes; DEFAULT leaves it
        // unset, so no graphic limits are applied.
        if(params.getPaperSize() != null && !params.getPaperSize().isEmpty()){
            setPaperSize(params.getPaperSize(), params.getDpi() == -1 ? 0 : params.getDpi());
        }
        
        oitExporter.setExportTimeout(timeout);
        oitExporter.setSuppressEmptyCells(true);

        Boolean exportOrNot = false;
        String logMessages = "";

        // When PAGE_COUNT is true, the source's file id is checked against FileInfo; a false
        // result aborts after configuration with an exception whose cause carries the
        // display-engine message, which call() returns as code 3.
        boolean isCount = Boolean.parseBoolean(String.valueOf(job.getInputParams().get("PAGE_COUNT")));
        if(isCount) {
					FileFormat f = oitExporter.getFileId(Document.FileIdInfoFlagValue.NORMAL);
					int ID = f.getId();
					final FileInfo info = FileInfo.getInstance();
					exportOrNot = info.checkValue(ID);
        }

		// The detected source format decides isPDF, which must be known before the BiDi option
		// below is considered.
		FileFormat fileFormatN = oitExporter.getFileId(Document.FileIdInfoFlagValue.NORMAL);
		logMessages += System.lineSeparator() + "fileFormat = " + fileFormatN;
		if (FileFormat.FI_PDF.equals(fileFormatN) || FileFormat.FI_PDFA.equals(fileFormatN) || FileFormat.FI_PDFA_2.equals(fileFormatN)) {
			isPDF = true;
		}

		logMessages += System.lineSeparator() + "isPDF = "+ isPDF;
		// call() sets this entry to true before the second export, so the reorder option is
		// normally applied only on that pass.
		boolean isBidi = Boolean.parseBoolean(String.valueOf(job.getInputParams().get("BiDiReorderMethod")));
		logMessages += System.lineSeparator()+ "isBidi = "+ isBidi;
		if (isPDF & isBidi) {
			logMessages += System.lineSeparator()+ "setting BiDi reorder to "+ Options.BiDiReorderMethodValue.UNICODELTOR;
			oitExporter.setBiDiReorderMethod(Options.BiDiReorderMethodValue.UNICODELTOR);
		}
        if(isCount && !exportOrNot) {
            logger.log(Level.FINEST, "OILink Export Excluded.");
            Throwable t = new Throwable("OI EXRunExport failed - display engine not available for this file type");
            throw new Exception("Excluded. OIT do not process this file, hence excluded it", t);
        }
    }

    /**
     * Convert.
     * 
     * @return the export status
     * @throws Exception
     *             the exception
     */
	private ExportStatus convert() throws Exception {
		// Runs the export, then logs the BiDi, missing map, colour space and font flags from its
		// status; the status itself is returned so call() can check ISBIDI and TYPETHREEFONT.
		oitExporter.export();

		EnumSet<ExportStatus.ExportStatusFlags> statusFlags = oitExporter.getExportStatus()
				.getStatusFlags();

		boolean isBidi = statusFlags.contains(ExportStatus.ExportStatusFlags.ISBIDI);
		boolean isMissingMap = statusFlags.contains(ExportStatus.ExportStatusFlags.MISSINGMAP);
		boolean isUnsupportedColorSpace = statusFlags
				.contains(ExportStatus.ExportStatusFlags.UNSUPPORTEDCOLORSPACE);
		boolean isUnsupportedFont = statusFlags
				.contains(ExportStatus.ExportStatusFlags.UNSUPPORTEDFONT);
		logger.info("statusFlags => "+ statusFlags);
		logger.info("PDF conversion flags " + "Export has BIDI: " + isBidi + "\n"
				+ "Export missing toUnicode table: " + isMissingMap + "\n"
				+ "Export had unsupported color space: " + isUnsupportedColorSpace + "\n"
				+ "Export had unsupported font: " + isUnsupportedFont);

        logger.finest("OILink export finished successfully.");
        System.out.println("OILink Export Finished Successfully.");
		return oitExporter.getExportStatus();
	}

	public static boolean isDstTimeCompatible(String version) {
		int majorVersion = -1;
		int minorVersion = -1;
		int patchVersion = -1;
		int buildVersion = -1;
		String splitVer[] = version.split("\\.");
		if (splitVer.length > 0) {
			majorVersion = Integer.parseInt(splitVer[0]);
			minorVersion = Integer.parseInt(splitVer[1]);
			patchVersion = Integer.parseInt(splitVer[2]);
			// The fourth, build part is optional and is only read when present.
			if (splitVer.length > 3) {
				buildVersion = Integer.parseInt(splitVer[3]);
			}
			if (majorVersion > 8) {
				return true;
			} else {
				if (majorVersion == 8) {
					if (minorVersion > 5) {
						return true;
					} else {
						if (minorVersion == 5) {
							if (patchVersion > 6) {
								return true;
							} else {
								if (patchVersion == 6) {
									if (buildVersion > 38) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

}
