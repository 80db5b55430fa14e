/*
 * One dynamic assignment entry of a content server commit profile: a field value (or picklist
 * item ID) and the document type, security group and account a document with that value is
 * checked in with. Each of the three may hold the literal <DEFAULT_TYPE>,
 * <DEFAULT_SECURITY_GROUP> or <DEFAULT_ACCOUNT> to keep the profile's default.
 */
package oracle.odc.commit.cs;

import java.io.Serializable;

/**
 * Stored in ContentCommitConfiguration's attribute mapping list and serialized with it.
 */
public class ContentAttributeMappingInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String fieldValue;
  private String docType;
  private String docSecurityGroup;
  private String docAccount;

  public ContentAttributeMappingInfo()
  {
  }

  public void setFieldValue(String fieldValue)
  {
    this.fieldValue = fieldValue;
  }

  public String getFieldValue()
  {
    return fieldValue;
  }

  public void setDocType(String docType)
  {
    this.docType = docType;
  }

  public String getDocType()
  {
    return docType;
  }

  public void setDocSecurityGroup(String docSecurityGroup)
  {
    this.docSecurityGroup = docSecurityGroup;
  }

  public String getDocSecurityGroup()
  {
    return docSecurityGroup;
  }

  public void setDocAccount(String docAccount)
  {
    this.docAccount = docAccount;
  }

  public String getDocAccount()
  {
    return docAccount;
  }
}
