/*
 * One row of a content server commit profile's field mapping: the capture side (an index field
 * ID or a common metadata key, null when unmapped) and the content server field it fills.
 */
package oracle.odc.commit.cs;

import java.io.Serializable;

/**
 * Stored in ContentCommitConfiguration's field mapping list and serialized with it.
 */
public class CaptureToContentFieldMapping implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String captureField;
  private String contentField;

  public CaptureToContentFieldMapping()
  {
  }

  public CaptureToContentFieldMapping(String captureField, String contentField)
  {
    this.captureField = captureField;
    this.contentField = contentField;
  }

  public void setCaptureField(String captureField)
  {
    this.captureField = captureField;
  }

  public String getCaptureField()
  {
    return captureField;
  }

  public void setContentField(String contentField)
  {
    this.contentField = contentField;
  }

  public String getContentField()
  {
    return contentField;
  }
}
