/*
 * Holds the text file commit driver settings of the commit profile being edited. The commit
 * profile wizard hands in the workspace's index definitions through setIndexDefs and the stored
 * driver data through setSettingData; the driver page edits getCurrSetting, and getSettingData
 * turns the settings back into the bytes stored on the profile.
 */
package oracle.dc.admin.view.commitprofile.textcommit;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;

import oracle.dc.admin.view.AdminUtil;
import oracle.odc.commit.TextFileCommitConfiguration;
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
}
