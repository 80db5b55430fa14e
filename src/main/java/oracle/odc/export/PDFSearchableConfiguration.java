/*
 * Holds the searchable-PDF options that PDFSearchable turns into ocr2file command-line options,
 * and converts itself to and from a byte array stored as driver state. serializeToByteArray writes
 * the whole object with Java serialization. deserializeFromByteArray reads it back through a
 * RestrictedObjectInputStream given this class, and returns a fresh default object for null or
 * empty input. Defaults are language "0", code page UTF-8, text format 0, minimum color quality,
 * compatibility PDF16 and every flag off.
 */
package oracle.odc.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import oracle.odc.util.RestrictedObjectInputStream;

public class PDFSearchableConfiguration implements Serializable
{
   private static final long    serialVersionUID             = 1L;

   /**
    * Color quality levels; PDFSearchable maps GOOD and BEST to their own -dQUALITY values and
    * treats anything else as MIN.
    */
   public static final int      COLOR_IMAGE_QUALITY_MIN      = 0;

   public static final int      COLOR_IMAGE_QUALITY_GOOD     = 1;

   public static final int      COLOR_IMAGE_QUALITY_BEST     = 2;

   /**
    * Text format passed to ocr2file; 0 means no text format option is passed.
    */
   private Integer              textFormat                   =
                                                                   0;

   /**
    * Passed to ocr2file as -l followed by this value.
    */
   private String               language                     =
                                                                   "0";

   /**
    * Passed as -c followed by this value.
    */
   private String               codePage                     =
                                                                   "UTF-8";

   /**
    * Null by default, in which case no -v option is passed.
    */
   private String               profDictionary;

   private int                  colorImageQuality            =
                                                                   COLOR_IMAGE_QUALITY_MIN;

   /**
    * Appended after -dPDF= on the command line.
    */
   private String               compatibility                =
                                                                   "PDF16";

   /**
    * When true, each of these three flags adds one option: -dLINEAR=1, -dKEEPIMG=1 and -d1LANG=1
    * respectively.
    */
   private boolean              linearized                   =
                                                                   false;

   private boolean              keepImgOrientation           =
                                                                   false;

   private boolean              singleLangPerPage            =
                                                                   false;

   public String getLanguage()
   {
      return language;
   }

   public void setLanguage(String language)
   {
      this.language =
         language;
   }

   public String getCodePage()
   {
      return codePage;
   }

   public void setCodePage(String codePage)
   {
      this.codePage =
         codePage;
   }

   /**
    * Null or zero-length data gives a default object rather than an error, so a driver with no
    * saved state still has settings. The stream is closed before any stored exception is rethrown,
    * and a read failure takes precedence over a close failure.
    */
   public static PDFSearchableConfiguration deserializeFromByteArray(byte[] data) throws IOException, ClassNotFoundException
   {
      if (data == null || data.length == 0)
      {
         return new PDFSearchableConfiguration();
      }

      PDFSearchableConfiguration config =
         null;

      ObjectInputStream ois =
         null;

      Exception firstException =
         null;

      try
      {
         // The restricted stream is handed this class as the type it is to read.
         ois =
            new RestrictedObjectInputStream(new ByteArrayInputStream(data), PDFSearchableConfiguration.class);

         config =
            (PDFSearchableConfiguration) ois.readObject();
      }
      catch (Exception e)
      {
         // if there was an exception reading the stream in, we don't yet know
         // what it is, so store it in case we need it, and close the stream
         // to release resources
         firstException =
            e;

      }
      finally
      {
         if (ois != null)
         {
            try
            {
               ois.close();
            }
            catch (IOException e)
            {
               // if there wasn't an issue deserializing the bytestream but just
               // closing the stream, then that's the issue we want the methed
               // to bubble up to the caller. however, if we're told the
               // deserialization of the bytestream went boom, then that error
               // is of much greater interested to the caller than this one.
               if (firstException == null)
               {
                  firstException =
                     e;
               }
            }
         }

         // if an exception got trapped above, we can now guarantee the stream is
         // closed/resources released, so throw the stored exception.
         if (firstException != null)
         {
            if (firstException instanceof IOException)
            {
               throw (IOException) firstException;
            }
            else if (firstException instanceof ClassNotFoundException)
            {
               throw (ClassNotFoundException) firstException;
            }
            else if (firstException instanceof RuntimeException)
            {
               throw (RuntimeException) firstException;
            }
            else
            {
               throw new IOException(firstException);
            }

         }
      }

      return config;
   }

   /**
    * Writes this object with all its non-transient fields in Java serialization form;
    * deserializeFromByteArray reads the result back.
    */
   public byte[] serializeToByteArray() throws IOException
   {
      ByteArrayOutputStream data =
         new ByteArrayOutputStream();

      ObjectOutputStream oss =
         null;

      IOException firstException =
         null;

      try
      {
         oss =
            new ObjectOutputStream(data);

         oss.writeObject(this);
      }
      catch (IOException e)
      {
         firstException =
            e;
      }
      finally
      {
         if (oss != null)
         {
            try
            {
               // Closing also flushes buffered bytes into data, so it has to happen before
               // toByteArray.
               oss.close();
            }
            catch (IOException e)
            {
               // if there wasn't an issue serializing the object but just
               // closing the stream, then that's the issue we want the methed
               // to bubble up to the caller. however, if we're told the
               // serialization of the object went boom, then that error
               // is of much greater interested to the caller than this one.
               if (firstException == null)
               {
                  firstException =
                     e;
               }
            }
         }

         // if an exception got trapped above, we can now guarantee the stream is
         // closed/resources released, so throw the stored exception.
         if (firstException != null)
         {
            // A write failure is rethrown in preference to a close failure.
            throw firstException;
         }
      }

      // Read only after the stream is closed, so the array holds the complete serialized form.
      return data.toByteArray();
   }

   /**
    * Null has the same effect as 0: PDFSearchable then passes no -f option.
    */
   public void setTextFormat(Integer textFormat)
   {
      this.textFormat =
         textFormat;
   }

   public Integer getTextFormat()
   {
      return textFormat;
   }

   public void setProfDictionary(String profDictionary)
   {
      this.profDictionary =
         profDictionary;
   }

   public String getProfDictionary()
   {
      return profDictionary;
   }

   /**
    * Not range-checked; values other than 1 and 2 become MIN when the command line is built.
    */
   public void setColorImageQuality(int colorImageQuality)
   {
      this.colorImageQuality =
         colorImageQuality;
   }

   public int getColorImageQuality()
   {
      return this.colorImageQuality;
   }

   public void setCompatibility(String compatibility)
   {
      this.compatibility =
         compatibility;
   }

   public String getCompatibility()
   {
      return compatibility;
   }

   public void setLinearized(boolean linearized)
   {
      this.linearized =
         linearized;
   }

   public boolean isLinearized()
   {
      return linearized;
   }

   public void setKeepImgOrientation(boolean keepImgOrientation)
   {
      this.keepImgOrientation =
         keepImgOrientation;
   }

   public boolean isKeepImgOrientation()
   {
      return keepImgOrientation;
   }

   public void setSingleLangPerPage(boolean singleLangPerPage)
   {
      this.singleLangPerPage =
         singleLangPerPage;
   }

   public boolean isSingleLangPerPage()
   {
      return singleLangPerPage;
   }

}
