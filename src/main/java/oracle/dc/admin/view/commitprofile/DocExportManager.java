/*
 * Holds the searchable-PDF export settings of one commit profile output (documents or
 * attachments) while the commit profile wizard edits them. CommitProfileManager loads the stored
 * export data with setCurrSetting, the output page edits getSearchablePDFSetting, and
 * getSettingData turns the settings back into the bytes stored on the profile.
 */
package oracle.dc.admin.view.commitprofile;

import java.io.IOException;
import java.io.Serializable;

import oracle.odc.export.PDFSearchableConfiguration;

public class DocExportManager implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Starts with the default settings, so a manager that never loaded data still has a language
   * and code page; setCurrSetting replaces it whole.
   */
  private PDFSearchableConfiguration searchablePDFSetting =
    new PDFSearchableConfiguration();

  public DocExportManager()
  {
    super();
  }

  /**
   * Loads the settings from stored export data; null or empty data gives the default settings.
   * If the data cannot be read the exception is passed on and the earlier settings are kept.
   */
  public void setCurrSetting(byte[] data) throws IOException, ClassNotFoundException
  {
    this.searchablePDFSetting = PDFSearchableConfiguration.deserializeFromByteArray(data);
  }

  /**
   * The current settings in their stored form.
   */
  public byte[] getSettingData() throws IOException
  {
    return this.searchablePDFSetting.serializeToByteArray();
  }

  public PDFSearchableConfiguration getSearchablePDFSetting()
  {
    return searchablePDFSetting;
  }
}
