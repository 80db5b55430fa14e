/*
 * Holds the settings for a text-file commit as a plain serializable bean and converts it to and
 * from a byte array. Callers fill it through the setters, store it with serializeToByteArray and
 * rebuild it with deserializeFromByteArray, which returns a default instance for null or empty
 * input. Most string getters turn a null field into an empty string; getSubFolderPath, getScriptId
 * and getFailureEmail do not. Each list getter creates and keeps an empty ArrayList on first use,
 * so readers never get null from it.
 */
package oracle.odc.commit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.odc.util.RestrictedObjectInputStream;

/**
 * Every non-static field is part of the serialized form, and serialVersionUID stays 1L. Adding or
 * removing a field therefore keeps older byte arrays readable, with new fields left at their Java
 * defaults. Changing a field's type makes those arrays fail to load.
 */
public class TextFileCommitConfiguration implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Int codes 0 to 3 for a subfolder option. The setters store any int without checking that it is
   * one of these.
   */
  public static final int SUBFOLDER_YYYY = 0;
  public static final int SUBFOLDER_YYYYMM = 1;
  public static final int SUBFOLDER_YYYYMMDD = 2;
  public static final int SUBFOLDER_INDEXES = 3;

  /**
   * Codes 0 to 2 that setTextQualifier stores and getTextQualifier returns unchecked.
   */
  public static final int TEXT_QUALIFIER_NONE = 0;
  public static final int TEXT_QUALIFIER_DOUBLE_QUOTES = 1;
  public static final int TEXT_QUALIFIER_SINGLE_QUOTES = 2;

  /**
   * Codes 0 to 2 for delimiterOption. Like the other option codes, they are not validated on set.
   */
  public static final int TEXT_DELIMITER_COMMA = 0;
  public static final int TEXT_DELIMITER_SEMICOLON = 1;
  public static final int TEXT_DELIMITER_OTHER = 2;
  
  /**
   * When never set, invalidCharOption and docNameInvalidCharOption both default to 0, which is the
   * value of INVALID_CHARS_REMOVE.
   */
  public static final int INVALID_CHARS_REMOVE = 0;
  public static final int INVALID_CHARS_ABORT = 1;
  
  public static final String VAR_FILENAMEFULL = "<File Name (full path)>"; //$NON-NLS-1$
  public static final String VAR_FILENAMERELATIVE = "<File Name (relative path)>"; //$NON-NLS-1$

  // general
  private boolean doNotCreateTextFile;
  private boolean useTextSubFolder;
  private boolean excludeAttachment;
  
  /**
   * Defaults to 0, the value of SUBFOLDER_YYYY, on an instance where it was never set.
   */
  private int textSubFolderOption;
  /**
   * May be null until getSubFolderIndexes or the setter runs. Code inside the class must go
   * through the getter to avoid a null list.
   */
  private List<String> subFolderIndexes;
  private String subFolderPath;
  private String textFileFolder;
  private String textFileExtension;
  private boolean oneFolderPerBatch;
  private String textFilePrefix;
  private boolean duplicateLinkedItems;

  // format
  private int delimiterOption;
  private int textQualifier;
  private String formatDelimiter;
  private List<String> formatFields;
  
  // document
  private boolean useDocSubFolder;
  private int docSubFolderOption;
  private String docFolder;
  private boolean nameDoc;
  private int docNameInvalidCharOption;
  private String docNameDelimiter;
  private List<String> docNameFields;
  private int invalidCharOption;
  
  private String scriptId;
  private String failureEmail;
  
  /**
   * The argument is stored as given. Passing true makes isDoNotCreateTextFile return true.
   */
  public void setDoNotCreateTextFile(boolean doNotCreateTextFile)
  {
    this.doNotCreateTextFile = doNotCreateTextFile;
  }
  
  public void setExcludeAttachment(boolean excludeAttachment)
  {
    this.excludeAttachment = excludeAttachment;
  }
  
  public boolean isExcludeAttachment()
  {
    return excludeAttachment;
  }
  
  public boolean isDoNotCreateTextFile()
  {
    return doNotCreateTextFile;
  }

  public void setUseTextSubFolder(boolean useTextSubFolder)
  {
    this.useTextSubFolder = useTextSubFolder;
  }

  public boolean isUseTextSubFolder()
  { 
    return useTextSubFolder;
  }

  public void setTextSubFolderOption(int textSubFolderOption)
  {
    this.textSubFolderOption = textSubFolderOption;
  }

  public int getTextSubFolderOption()
  {
    return textSubFolderOption;
  }

  public void setTextFileFolder(String textFileFolder)
  {
    this.textFileFolder = textFileFolder;
  }

  public String getTextFileFolder()
  {
    // Returns "" instead of null so callers can concatenate or test the length without a null
    // check. The field itself can still hold null.
    return (textFileFolder == null) ? "" : textFileFolder; //$NON-NLS-1$
  }

  public void setTextFileExtension(String textFileExtension)
  {
    this.textFileExtension = textFileExtension;
  }

  public String getTextFileExtension()
  {
    return (textFileExtension == null) ? "" : textFileExtension; //$NON-NLS-1$
  }

  public void setOneFolderPerBatch(boolean oneFolderPerBatch)
  {
    this.oneFolderPerBatch = oneFolderPerBatch;
  }

  public boolean isOneFolderPerBatch()
  {
    return oneFolderPerBatch;
  }

  public void setUseDocSubFolder(boolean useDocSubFolder)
  {
    this.useDocSubFolder = useDocSubFolder;
  }

  public boolean isUseDocSubFolder()
  {
    return useDocSubFolder;
  }

  public void setInvalidCharOption(int option)
  {
    this.invalidCharOption = option;
  }
  
  public int getInvalidCharOption()
  {
    return invalidCharOption;
  }
  
  public void setDocSubFolderOption(int docSubFolderOption)
  {
    this.docSubFolderOption = docSubFolderOption;
  }
  
  public int getDocSubFolderOption()
  {
    return docSubFolderOption;
  }
  
  public void setDocFolder(String docFolder)
  {
    this.docFolder = docFolder;
  }
  
  public String getDocFolder()
  {
    return (docFolder == null) ? "" : docFolder; //$NON-NLS-1$
  }
  
  public void setSubFolderIndexes(List<String> subFolderIndexes)
  {
    this.subFolderIndexes = subFolderIndexes;
  }
  
  public List<String> getSubFolderIndexes()
  {
    // Lazily creates the list and stores it in the field. The field itself is returned, so items
    // added to the result are kept and later serialized. A list passed to the setter is held as
    // the same object and is not copied.
    if (subFolderIndexes == null) 
    {
      subFolderIndexes = new ArrayList<String>();
    }
    return subFolderIndexes;
  }
  
  public void setDelimiterOption(int delimiterOption)
  {
    this.delimiterOption = delimiterOption;
  }
  
  public int getDelimiterOption()
  {
    return delimiterOption;
  }
  
  public void setFormatDelimiter(String formatDelimiter)
  {
    this.formatDelimiter = formatDelimiter;
  }
  
  public String getFormatDelimiter()
  {
    return (formatDelimiter == null) ? "" : formatDelimiter; //$NON-NLS-1$
  }
  
  public void setTextQualifier(int textQualifier)
  {
    this.textQualifier = textQualifier;
  }
  
  public int getTextQualifier()
  {
    return textQualifier;
  }
  
  public void setFormatFields(List<String> formatFields)
  {
    this.formatFields = formatFields;
  }
  
  public List<String> getFormatFields()
  {
    if (formatFields == null) 
    {
      formatFields = new ArrayList<String>();
    }
    return formatFields;
  }

  public void setNameDoc(boolean nameDoc)
  {
    this.nameDoc = nameDoc;
  }
  
  public boolean isNameDoc()
  {
    return nameDoc;
  }
  
  public void setDocNameInvalidCharOption(int option)
  {
    this.docNameInvalidCharOption = option;
  }
  
  public int getDocNameInvalidCharOption()
  {
    return docNameInvalidCharOption;
  }
  
  public void setDocNameDelimiter(String docNameDelimiter)
  {
    this.docNameDelimiter = docNameDelimiter;
  }
  
  public String getDocNameDelimiter()
  {
    return (docNameDelimiter == null) ? "" : docNameDelimiter; //$NON-NLS-1$
  }
  
  public void setDocNameFields(List<String> docNameFields)
  {
    this.docNameFields = docNameFields;
  }
 
  public List<String> getDocNameFields()
  {
    if (docNameFields == null) 
    {
      docNameFields = new ArrayList<String>();
    }
    return docNameFields;
  }
  
  public void setTextFilePrefix(String textFilePrefix)
  {
    this.textFilePrefix = textFilePrefix;
  }
  
  public String getTextFilePrefix()
  {
    return (textFilePrefix == null) ? "" : textFilePrefix; //$NON-NLS-1$
  }
  
  public void setDuplicateLinkedItems(boolean duplicateLinkedItems)
  {
    this.duplicateLinkedItems = duplicateLinkedItems;
  }
  
  public boolean isDuplicateLinkedItems()
  {
    return duplicateLinkedItems;
  }
  
  /**
   * Rebuilds a configuration from bytes written by serializeToByteArray. Null or zero-length input
   * gives a new instance with every field at its default rather than an error.
   */
  public static TextFileCommitConfiguration deserializeFromByteArray(byte[] data) throws IOException,
      ClassNotFoundException
  {
    if (data == null || data.length == 0)
    {
      return new TextFileCommitConfiguration();
    }

    TextFileCommitConfiguration config = null;
    ObjectInputStream ois = null;
    Exception firstException = null;
    try
    {
      // The stream is given TextFileCommitConfiguration.class as its only class argument, and the
      // result of readObject is cast to that type.
      ois = new RestrictedObjectInputStream(new ByteArrayInputStream(data), TextFileCommitConfiguration.class);
      config = (TextFileCommitConfiguration)ois.readObject();
    }
    catch (Exception e)
    {
      firstException = e;
    }
    finally
    {
      //Close the stream and keep the first exception encountered
      if (ois != null)
      {
        try
        {
          ois.close();
        }
        catch (IOException e)
        {
          //Only kept if no earlier exception occurred
          if (firstException == null)
            firstException = e;
        }
      }
      //Rethrow the first exception encountered, wrapping any other type in an IOException
      if (firstException != null)
      {
        if (firstException instanceof IOException)
          throw (IOException)firstException;
        else if (firstException instanceof ClassNotFoundException)
          throw (ClassNotFoundException)firstException;
        else
          throw new IOException(firstException);
      }
    }
    return config;
  }

  /**
   * Writes this object with standard Java serialization into memory. The bytes are taken only
   * after the finally block, because closing the ObjectOutputStream flushes its buffered data;
   * reading the buffer earlier could give an incomplete array.
   */
  public byte[] serializeToByteArray() throws IOException
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ObjectOutputStream oss = null;
    IOException firstException = null;
    try
    {
      // The ObjectOutputStream constructor already writes the stream header into data. If it
      // throws, oss stays null and the close step is skipped.
      oss = new ObjectOutputStream(data);
      oss.writeObject(this);
    }
    catch (IOException e)
    {
      firstException = e;
    }
    finally
    {
      // Close the stream and keep the first exception encountered
      if (oss != null)
      {
        try
        {
          oss.close();
        }
        catch (IOException e)
        {
          // Only kept if no earlier exception occurred
          if (firstException == null)
            firstException = e;
        }
      }
      // Rethrow the first exception encountered when opening, using or closing the stream
      if (firstException != null)
      {
        throw firstException;
      }
    }

    // Runs only when no exception was kept, so a partly written array is never returned.
    return data.toByteArray();
  }

  public void setSubFolderPath(String subFolderPath) 
  {
    this.subFolderPath = subFolderPath;
  }
  
  /**
   * Unlike the other string getters, this returns null when the path was never set.
   */
  public String getSubFolderPath()
  {
    return this.subFolderPath;
  }

  public String getScriptId()
  {
    return scriptId;
  }

  public void setScriptId(String scriptId)
  {
    this.scriptId = scriptId;
  }
  
  public void setFailureEmail(String email)
  {
    // Stored as given, with no format check.
    failureEmail = email;
  }
  
  public String getFailureEmail()
  {
    return failureEmail;
  }
  
}
