/*
 * Exports a captured document as a searchable PDF by running the native ocr2file program, found in
 * the directory named by the oracle.odc.native_path_capture system property. Driver state is a
 * serialized PDFSearchableConfiguration, and exportDocument reads that configuration to build the
 * command line, so initDriverState must run first. exportDocument writes a temporary list file
 * naming the page images, starts the program with options taken from the configuration, and runs
 * it again while the exit value is not 1. The list file and the temporary OCR file are deleted
 * whatever the outcome, while the output document is left in place.
 */
package oracle.odc.export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import oracle.odc.commit.CommitEventObject;
import oracle.odc.docconverter.Job;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;

public class PDFSearchable implements ExportDriver, Serializable
{
   private static final long                  serialVersionUID = 1L;

   /**
    * The bundle and driver name are read once at class load; a missing bundle or key makes class
    * initialization fail.
    */
   private static final ResourceBundle        resources        =
                                                                   ResourceBundle.getBundle("oracle.odc.export.ExportDriverBundle");
   private static final String                DRIVER_NAME      =
                                                                   resources.getString("DRIVER_NAME_PDF_SEARCHABLE");
   /**
    * Number of times ocr2file is started for one document; the last of these runs with only the
    * executable path.
    */
   private static final int                   MAX_RETRIES =
                                                                 5;

   private static final String 			 DEFAULT_EXTENSION   = "PDF";

   private static final String                OCR2FILE         =
                                                                   "ocr2file";

   // driver information shared by every instance of the driver
   private static final ExportDriverInformation driverInfo     =
                                                                   new ExportDriverInformation();

   /**
    * Set only by initDriverState; exportDocument dereferences it without a null check, so
    * initDriverState must run before any export.
    */
   private PDFSearchableConfiguration         config;

   /**
    * Computed in the constructor from os.name; it chooses the .exe suffix and whether options are
    * wrapped in quotes, and being transient it is not written with the serialized driver.
    */
   private transient boolean                  isWindows;

   public PDFSearchable()
   {
      // Every construction writes the same values into the one static ExportDriverInformation, so
      // all instances report identical information.
      driverInfo.setCanAppend(Boolean.FALSE);
      driverInfo.setDocumentFileExtension(DEFAULT_EXTENSION);
      driverInfo.setDriverName(DRIVER_NAME);
      driverInfo.setDriverVersion("1.0.0");
      driverInfo.setMultiPageDocumentSupport(Boolean.TRUE);

      // Upper-casing makes the prefix test below case-insensitive, e.g. "Windows 10" becomes
      // "WINDOWS 10".
      String osName =
         System.getProperty("os.name").toUpperCase();

      this.isWindows =
         osName.startsWith("WINDOWS");
   }

   @Override
   public ExportDriverInformation getDriverInformation()
   {
      return driverInfo;
   }

   @Override
   public byte[] getDriverState()
      throws CaptureException
   {
      // Returns null, not an empty array, when no configuration has been set.
      byte[] configData = null;
      if (config != null)
      {
         try
         {
            configData =
               config.serializeToByteArray();
         }
         catch (IOException e)
         {
            throw new CaptureException(e.getMessage(), e);
         }

      }
      return configData;
   }

   @Override
   public void initDriverState(byte[] state)
      throws CaptureException
   {
      try
      {
         // A null or empty state yields a default configuration; any failure while reading is
         // wrapped in CaptureException.
         this.config =
               PDFSearchableConfiguration.deserializeFromByteArray(state);
      }
      catch (Exception ex)
      {

         throw new CaptureException(ex.getMessage(), ex);
      }
   }

   @Override
   public void validateDriverConfig(byte[] driverConfig)
   {
   }

   @Override
   public void preDocumentExport(CommitEventObject event)
   {
   }

   /**
    * On Windows wraps the whole option, flag letter included, in double quotes, e.g. -oC:\out
    * dir\a.pdf becomes "-oC:\out dir\a.pdf"; on other systems the option is returned unchanged.
    */
   private String formatParameterForOS(String param)
   {
      if (isWindows)
      {
         return "\"" + param + "\"";
      }
      return param;
   }

   @Override
   public void exportDocument(CommitEventObject event)
      throws CommitException
   {
      // Directory holding the ocr2file executable; it also becomes the working directory of the
      // started process.
      String baseDir =
         System.getProperty("oracle.odc.native_path_capture");

      File lstFile = null;

      File ocrTempFile = null;

      try
      {

         File documentFile =
            new File(event.getDocumentFileName());

         // The returned list file names the page images and is handed to ocr2file with the -x
         // option.
         lstFile =
            createListFile(event);

         // Created in the default temporary directory and passed with -t; it is deleted before
         // each attempt and again in the finally block.
         ocrTempFile =
            File.createTempFile("ocr", ".ocr");

         ArrayList<String> parameters =
            new ArrayList<String>();

         // Set executable name
         String exePath =
            baseDir + File.separator + OCR2FILE + (this.isWindows ? ".exe" : "");

         // The executable path always comes first and is never quoted; on Windows the name gets
         // .exe, giving <baseDir>\ocr2file.exe.
         parameters.add(exePath);

         // Each option carries its value directly after the flag letter with no space; these four
         // can hold paths or free text and so go through formatParameterForOS.
         parameters.add(formatParameterForOS("-t" + ocrTempFile.toString()));

         parameters.add(formatParameterForOS("-o" + event.getDocumentFileName()));

         parameters.add(formatParameterForOS("-l" + config.getLanguage()));

         parameters.add(formatParameterForOS("-x" + lstFile.getCanonicalPath()));

         // -p1 and -c are added without OS quoting.
         parameters.add("-p1");

         // Attempting to set OCR2FILE codepage
         parameters.add("-c" + config.getCodePage());

         // A null text format or the value 0 leaves out -f; any other value is wrapped in literal
         // quotes on every OS, e.g. 3 gives -f"3".
         if (config.getTextFormat() != null && !config.getTextFormat().toString().equals("0"))
         {
            parameters.add("-f\"" + config.getTextFormat().toString() + "\"");
         }

         if (config.isSingleLangPerPage())
         {
            parameters.add("-d1LANG=1");
         }

         // Quality becomes -dQUALITY=MIN, GOOD or SUPERB, and -dPDF always follows with the
         // compatibility string, by default -dPDF=PDF16.
         parameters.add(formatColorImageQualityParam(config.getColorImageQuality()));

         parameters.add("-dPDF=" + config.getCompatibility());

         if (config.isLinearized())
         {
            parameters.add("-dLINEAR=1");
         }
         if (config.isKeepImgOrientation())
         {
            parameters.add("-dKEEPIMG=1");
         }

         String paramValue =
            config.getProfDictionary();

         // A null dictionary, or one of only spaces, adds no -v option.
         if (paramValue != null && !paramValue.trim().isEmpty())
         {
            parameters.add(formatParameterForOS("-v" + paramValue));
         }

         // Holds the message of the previous failed attempt; the final attempt reports that
         // message rather than one of its own.
         String error = null;

         // This loop is used to retry if we get an error from ocr2file; the
         // last attempt runs with a plain set of parameters

         for (int tryCount = 0; tryCount < MAX_RETRIES; tryCount++)
         {

            // delete temp file
            if (ocrTempFile != null)
            {
               // Leftovers are removed before every attempt so each run starts without files from
               // an earlier try; a failed delete is only logged.
               ocrTempFile.delete();
               if (ocrTempFile.exists())
               {
                  event.getLogger().severe("Failed to delete temp file: " + ocrTempFile.getCanonicalPath());
               }
            }

            // delete output file
            if (documentFile != null)
            {
               documentFile.delete();
               if (documentFile.exists())
               {
                  event.getLogger().severe("Failed to delete document file: " + documentFile.getCanonicalPath());
               }
            }

            // If this is the last attempt, we attempt to play safe and start over

            if (tryCount == 4)
            {
               // reset parameters.
               parameters.clear();
               // With MAX_RETRIES at 5, tryCount 4 is the final pass, and it runs the executable
               // with no options at all.
               parameters.add(exePath);
            }


            ProcessBuilder pb =
               new ProcessBuilder(parameters);

            Process process = null;

            pb.directory(new File(baseDir));

            pb.redirectErrorStream(true);

            process =
               pb.start();

            InputStream processOutput = process.getInputStream();
            byte[] outputBuffer = new byte[4096];
            while (processOutput.read(outputBuffer) != -1)
            {
            }
            processOutput.close();

            // Blocks until ocr2file exits; an interrupt while waiting lands in the
            // InterruptedException catch below.
            process.waitFor();

            // Check return status
            int exitValue =
               process.exitValue();

            // no need to attempt reset if this is our last attempt

            if (tryCount >= MAX_RETRIES - 1)
            {
               // On the final pass the method always ends in CommitException carrying that pass's
               // exit value, with an administrator hint appended unless the value is 2. Example:
               // earlier passes exit with 3 and the last with 5, giving code 5 and the message
               // "OCR2FILE failed with error (3)." followed by the hint.
               if (process.exitValue() != 2)
               {
                  error += " Please consult an administrator to ensure the Searchable PDF prerequisites are met.";
               }
               
               throw new CommitException(Integer.valueOf(exitValue), error); // abort
            }

            // Exit value 1 is the only value treated as success; returning here still runs the
            // finally block that deletes the list and temp files.
            if (exitValue == 1)
            {
               // succeeded;
               return;
            }

            // Logged now and kept for the final pass's exception message.
            error = "OCR2FILE failed with error (" + exitValue + ").";

            // Failed, log and try again

            event.getLogger().severe(error);
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
         throw new RuntimeException(e);
      }
      catch (InterruptedException e)
      {
         e.printStackTrace();
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }
      finally
      {
         // Runs on success, failure and exception alike; only the two helper files are removed.
         if (lstFile != null)
         {
            lstFile.delete();
         }
         if (ocrTempFile != null)
         {
            ocrTempFile.delete();
         }
      }
   }

   @Override
   public void postDocumentExport(CommitEventObject event)
   {
   }

   /**
    * Writes a temporary .lst file with one line per page: the working directory's canonical path,
    * a separator and the item ID, ending in \n, e.g. /work/batch1/item7. Pages whose batch item
    * has a non-empty source format are left out, and the caller owns and deletes the returned
    * file.
    */
   private File createListFile(CommitEventObject event)
   {
      List<DocumentPageEntity> pages =
         event.getDocument().getDocumentPages();

      File lstFile =
         null;

      String baseDir =
         null;

      try
      {
         baseDir =
            event.getWorkingDirectory().getCanonicalPath();

         lstFile =
            File.createTempFile("lst", ".lst");
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      BufferedOutputStream bos =
         null;

      try
      {
         bos =
            new BufferedOutputStream(new FileOutputStream(lstFile));
      }
      catch (FileNotFoundException e)
      {
         e.printStackTrace();
      }

      for (DocumentPageEntity page : pages)
      {

         BatchItemEntity bie = page.getBatchItemEntity();

         if (bie.getSourceFormat() == null || bie.getSourceFormat().equals(""))
         {
            try
            {
               String fileName = event.getWorkingDirectory().getCanonicalPath() + File.separator + page.getBatchItemEntity().getItemID() + "\n";

               // getBytes encodes the line with the platform default charset.
               bos.write(fileName.getBytes());
            }
            catch (IOException e)
            {
               e.printStackTrace();
               throw new RuntimeException(e);
            }
         }
      }

      try
      {
         // Flushing and closing here completes the file before ocr2file reads it.
         bos.flush();
         bos.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new RuntimeException(e);
      }

      return lstFile;
   }

   @Override
   public String getFeatureName()
   {
      // Feature key reported for this driver.
      return "SEARCHABLE_PDF";
   }

   /**
    * Formats a color image quality setting into a -d parameter for
    * OCR2File.
    * 
    * @param imageQuality
    *           - the color image quality setting.
    * @return OCR2File friendly string.
    */
   private String formatColorImageQualityParam(int imageQuality) {
	   String quality = "MIN"; // Default
	   // Only BEST and GOOD have their own mapping; MIN and any other number fall back to MIN,
	   // e.g. 2 gives -dQUALITY=SUPERB and 7 gives -dQUALITY=MIN.
	   if (imageQuality == PDFSearchableConfiguration.COLOR_IMAGE_QUALITY_BEST) {
	      quality = "SUPERB";
	   } else if (imageQuality == PDFSearchableConfiguration.COLOR_IMAGE_QUALITY_GOOD) {
	      quality = "GOOD";
	   }

	   return "-dQUALITY=" + quality;
   }

/**
 * The Job-based entry points have empty bodies in this driver.
 */
@Override
public void exportDocument(Job job) throws Exception {
}

@Override
public void cleanup(Job job) {
}

}
