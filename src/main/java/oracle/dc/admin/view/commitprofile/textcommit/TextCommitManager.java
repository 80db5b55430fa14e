/*
 * Holds the text file commit driver settings of the commit profile being edited. The commit
 * profile wizard hands in the workspace's index definitions through setIndexDefs and the stored
 * driver data through setSettingData; the driver page edits getCurrSetting, and getSettingData
 * turns the settings back into the bytes stored on the profile. getFieldList gives the fields a text line or a
 * document name may hold: the index fields, the common metadata and the document's file name.
 */
package oracle.dc.admin.view.commitprofile.textcommit;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.faces.model.SelectItem;

import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.odc.commit.CommitDriverCommonMetadata;
import oracle.odc.commit.TextFileCommitConfiguration;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.IndexDefinitionEntity;

public class TextCommitManager implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Starts as an empty configuration so the page works before setSettingData; replaced whole by
   * setSettingData.
   */
  private TextFileCommitConfiguration currSetting =
    new TextFileCommitConfiguration();

  private List<IndexDefinitionEntity> indexDefs;

  public TextCommitManager()
  {
    super();
  }

  public void setIndexDefs(List<IndexDefinitionEntity> indexDefs)
  {
    this.indexDefs = indexDefs;
  }

  /**
   * Null or empty data gives a default configuration. If the data cannot be read the error is
   * logged and the previous currSetting is kept.
   */
  public void setSettingData(byte[] data)
  {
    try
    {
      this.currSetting = TextFileCommitConfiguration.deserializeFromByteArray(data);
    }
    catch (Exception e)
    {
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_TEXT_DESERIALIZE"), e);
      e.printStackTrace();
    }
  }

  /**
   * An IOException is logged and then rethrown, so callers never receive a null array from a
   * failed serialization.
   */
  public byte[] getSettingData() throws IOException
  {
    byte[] data = null;
    try
    {
      data = this.currSetting.serializeToByteArray();
    }
    catch (IOException e)
    {
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_SERIALIZE_CONFIG"), e);
      throw e;
    }
    return data;
  }

  public TextFileCommitConfiguration getCurrSetting()
  {
    return currSetting;
  }

  /**
   * The index fields (by ID), the common metadata (by ID, named in the session's locale) and the two file name
   * fields, in that order.
   */
  public List<SelectItem> getFieldList()
  {
    List<SelectItem> fields = new ArrayList<SelectItem>();
    if (indexDefs != null)
    {
      for (IndexDefinitionEntity e : indexDefs)
      {
        fields.add(new SelectItem(e.getIndexFieldID(), e.getFieldName()));
      }
    }
    for (NameIdPair nameId : CommitDriverCommonMetadata.getMappableMetadata(CommitDriverCommonMetadata.TYPE_ALL,
                                                                          PreferenceManager.getSessionBean().getLocale()))
    {
      fields.add(new SelectItem(nameId.getId(), nameId.getName()));
    }
    fields.add(new SelectItem(TextFileCommitConfiguration.VAR_FILENAMEFULL, TextFileCommitConfiguration.VAR_FILENAMEFULL));
    fields.add(new SelectItem(TextFileCommitConfiguration.VAR_FILENAMERELATIVE, TextFileCommitConfiguration.VAR_FILENAMERELATIVE));
    return fields;
  }
}
