/*
 * A content server metadata field: its name, the caption shown for it and its server type
 * (for example Text, Memo, Int, Decimal or Date). Used both for the fields loaded from the server
 * and for the custom fields an administrator adds, which have no type.
 */
package oracle.odc.commit.cs;

import java.io.Serializable;

/**
 * Stored in ContentCommitConfiguration's field lists and serialized with them.
 */
public class ContentFieldNameInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String caption;
  private String type;

  public ContentFieldNameInfo()
  {
  }

  public ContentFieldNameInfo(String name, String caption, String type)
  {
    this.name = name;
    this.caption = caption;
    this.type = type;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setCaption(String caption)
  {
    this.caption = caption;
  }

  public String getCaption()
  {
    return caption;
  }

  public String getType()
  {
    return type;
  }
}
