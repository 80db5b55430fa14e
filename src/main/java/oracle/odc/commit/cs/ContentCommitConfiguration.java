/*
 * Holds the settings for committing to a Content Server and fetches lists of document types,
 * accounts, security groups and metadata fields from that server. login checks serverURL, opens an
 * RIDC client and runs two loaders in a fixed order; the loaders overwrite the contentServer
 * lists. getFieldType then maps a field name to a CommitDriverCommonMetadata type using the loaded
 * field list. serializeToByteArray and deserializeFromByteArray convert the whole object to and
 * from bytes, including any lists login loaded. Most string getters turn null into "", and list
 * getters create empty lists on first use.
 */
package oracle.odc.commit.cs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.odc.commit.CommitDriverCommonMetadata;
import oracle.odc.exception.CaptureException;
import oracle.odc.util.CommitTargetUrlSecurity;
import oracle.odc.util.RestrictedObjectInputStream;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * No field is transient, so server lists loaded by login are saved with the rest of the
 * configuration. Because serialVersionUID is fixed at 1L, added or removed fields still load from
 * older bytes at their defaults.
 */
public class ContentCommitConfiguration implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Codes for dynamicMappingOption. An instance where it was never set reads as 0, which is
   * DYNAMIC_MAP_BY_FIELD_MAPPING.
   */
  public static final int DYNAMIC_MAP_BY_FIELD_MAPPING = 0;
  public static final int DYNAMIC_MAP_BY_INDEX_FIELD = 1;

  public static final String DEFAULT_TYPE = "<DEFAULT_TYPE>"; //$NON-NLS-1$
  public static final String DEFAULT_SECURITYGROUP = "<DEFAULT_SECURITY_GROUP>"; //$NON-NLS-1$
  public static final String ACCOUNT = "<ACCOUNT>"; //$NON-NLS-1$
  public static final String CONTENT_TYPE = "<CONTENT_TYPE>"; //$NON-NLS-1$
  public static final String SECURITY_GROUP = "<SECURITY_GROUP>"; //$NON-NLS-1$
  public static final String DEFAULT_ACCOUNT = "<DEFAULT_ACCOUNT>"; //$NON-NLS-1$

  // resultset
  private static final String RS_DOCMETADEF = "DocMetaDefinition"; //$NON-NLS-1$

  // resultset
  private static final String RS_DOCTYPE = "DocTypes"; //$NON-NLS-1$
  private static final String RS_ACCOUNTS = "Accounts"; //$NON-NLS-1$
  private static final String RS_SECURITYGROUPS = "SecurityGroups"; //$NON-NLS-1$

  // service
  private static final String IDC_SERVICE = "IdcService"; //$NON-NLS-1$
  private static final String IDC_DOCTYPE = "dDocType"; //$NON-NLS-1$
  private static final String SERVICE_GETDOCCONFIGINFO = "GET_DOC_CONFIG_INFO"; //$NON-NLS-1$
  private static final String SERVICE_GETDOCMETADATA = "GET_DOC_METADATA_INFO"; //$NON-NLS-1$

  public static final String VAR_DASH = "-"; //$NON-NLS-1$
  public static final String VAR_SPACE = " "; //$NON-NLS-1$

  // General
  private String serverURL;

  // Naming
  private boolean documentFileNaming;
  private String documentFilename;
  private boolean removeDocFilenameInvalidChars;

  private String documentTitle;
  private String documentAccount;
  private String documentSecurityGroup;
  private String documentType;

  // Dynamic Assignment
  private boolean dynamicAssignment;
  private int dynamicMappingOption;
  private String dynamicMappingIndexField;
  private String dynamicMappingPicklistSourceId;
  private String dynamicMappingPicklistId;

  private String accountMappingField;
  private String contentTypeMappingField;
  private String securityGroupMappingField;

  /**
   * The list fields have no setters. Callers change them by editing the list returned from the
   * lazy getter, which is the field itself.
   */
  private List<ContentAttributeMappingInfo> attributeMappingList;

  // Advanced
  private boolean bypassWorkflow;
  private String alternateCheckInService;

  // Mapping
  private java.util.List<CaptureToContentFieldMapping> fieldMappingList;
  private List<ContentFieldNameInfo> customMetadataList;
  private boolean excludeAttachments;
  
  private String scriptId;
  // email to be notified of failures
  private String failureEmail;

  /**
   * Content Server Specific Information
   */
  private List<String> contentServerDocumentTypes;
  private List<String> contentServerSecurityGroups;
  private List<String> contentServerAccounts;
  private List<ContentFieldNameInfo> contentServerFieldNames;

  /*
   * General
   */
  public void setServerURL(String serverURL)
  {
    this.serverURL = serverURL;
  }

  public String getServerURL()
  {
    return (serverURL == null) ? "" : serverURL; //$NON-NLS-1$
  }

  /**
   * Static, so a URL can be checked before any instance holds it. login catches an
   * IllegalArgumentException from this call and rethrows it as a CaptureException with the same
   * message and cause.
   */
  static public void validateServerURL(final String serverURL)
  {
    CommitTargetUrlSecurity.validateUrlWithHost(serverURL, "Content Server URL"); //$NON-NLS-1$
  }

  /*
   * Naming
   */

  public void setDocumentFileNaming(boolean docuentFileNaming)
  {
    // The argument is stored as given and read back by isDocumentFileNaming.
    this.documentFileNaming = docuentFileNaming;
  }

  public boolean isDocumentFileNaming()
  {
    return documentFileNaming;
  }
  
  public void setDocumentFilename(String documentFilename)
  {
    this.documentFilename = documentFilename;
  }

  public String getDocumentFilename()
  {
    return (documentFilename == null) ? "" : documentFilename; //$NON-NLS-1$
  }
  
  public void setRemoveDocFilenameInvalidChars(boolean removeDocFilenameInvalidChars)
  {
    this.removeDocFilenameInvalidChars = removeDocFilenameInvalidChars;
  }
  
  public boolean isRemoveDocFilenameInvalidChars()
  {
    return removeDocFilenameInvalidChars;
  }

  public void setDocumentTitle(String documentTitle)
  {
    this.documentTitle = documentTitle;
  }

  public String getDocumentTitle()
  {
    return (documentTitle == null) ? "" : documentTitle; //$NON-NLS-1$
  }

  public void setDocumentAccount(String documentAccount)
  {
    this.documentAccount = documentAccount;
  }

  public String getDocumentAccount()
  {
    return (documentAccount == null) ? "" : documentAccount; //$NON-NLS-1$
  }

  public void setDocumentSecurityGroup(String documentSecurityGroup)
  {
    this.documentSecurityGroup = documentSecurityGroup;
  }

  public String getDocumentSecurityGroup()
  {
    return (documentSecurityGroup == null) ? "" : documentSecurityGroup; //$NON-NLS-1$
  }

  public void setDocumentType(String documentType)
  {
    this.documentType = documentType;
  }

  public String getDocumentType()
  {
    return (documentType == null) ? "" : documentType; //$NON-NLS-1$
  }

  /*
   * Dynamic Assignment
   */
  public void setDynamicAssignment(boolean dynamicAssignment)
  {
    this.dynamicAssignment = dynamicAssignment;
  }

  public boolean isDynamicAssignment()
  {
    return dynamicAssignment;
  }

  public void setDynamicMappingOption(int dynamicMappingOption)
  {
    this.dynamicMappingOption = dynamicMappingOption;
  }

  public int getDynamicMappingOption()
  {
    return dynamicMappingOption;
  }

  public void setDynamicMappingIndexField(String dynamicMappingIndexField)
  {
    this.dynamicMappingIndexField = dynamicMappingIndexField;
  }

  public String getDynamicMappingIndexField()
  {
    return (dynamicMappingIndexField == null) ? "" : dynamicMappingIndexField; //$NON-NLS-1$
  }

  public void setAccountMappingField(String accountMappingField)
  {
    this.accountMappingField = accountMappingField;
  }

  public String getAccountMappingField()
  {
    return (accountMappingField == null) ? "" : accountMappingField; //$NON-NLS-1$
  }

  public void setContentTypeMappingField(String contentTypeMappingField)
  {
    this.contentTypeMappingField = contentTypeMappingField;
  }

  public String getContentTypeMappingField()
  {
    return (contentTypeMappingField == null) ? "" : contentTypeMappingField; //$NON-NLS-1$
  }

  public void setSecurityGroupMappingField(String securityGroupMappingField)
  {
    this.securityGroupMappingField = securityGroupMappingField;
  }

  public String getSecurityGroupMappingField()
  {
    return (securityGroupMappingField == null) ? "" : securityGroupMappingField; //$NON-NLS-1$
  }

  /*
   * Advanced
   */
  public void setBypassWorkflow(boolean bypassWorkflow)
  {
    this.bypassWorkflow = bypassWorkflow;
  }

  public boolean isBypassWorkflow()
  {
    return bypassWorkflow;
  }

  public void setAlternateCheckInService(String alternateCheckInService)
  {
    this.alternateCheckInService = alternateCheckInService;
  }

  public String getAlternateCheckInService()
  {
    return (alternateCheckInService == null) ? "" : alternateCheckInService; //$NON-NLS-1$
  }

  /**
   * Field Mapping
   */
  public List<ContentAttributeMappingInfo> getAttributeMappingList()
  {
    // Lazily created and kept, so additions to the returned list persist and are serialized.
    if (attributeMappingList == null)
    {
      attributeMappingList = new ArrayList<ContentAttributeMappingInfo>();
    }
    return attributeMappingList;
  }

  public List<CaptureToContentFieldMapping> getFieldMappingList()
  {
    if (fieldMappingList == null)
    {
      fieldMappingList = new ArrayList<CaptureToContentFieldMapping>();
    }
    return fieldMappingList;
  }

  public void setDynamicMappingPicklistSourceId(String dynamicMappingPicklistSourceId)
  {
    this.dynamicMappingPicklistSourceId = dynamicMappingPicklistSourceId;
  }

  public String getDynamicMappingPicklistSourceId()
  {
    // Unlike most string getters here, returns null when never set.
    return dynamicMappingPicklistSourceId;
  }

  public void setDynamicMappingPicklistId(String dynamicMappingPicklistId)
  {
    this.dynamicMappingPicklistId = dynamicMappingPicklistId;
  }

  public String getDynamicMappingPicklistId()
  {
    return dynamicMappingPicklistId;
  }

  public List<ContentFieldNameInfo> getCustomMetadataList()
  {
    if (customMetadataList == null)
    {
      customMetadataList = new ArrayList<ContentFieldNameInfo>();
    }
    return customMetadataList;
  }

  /**
   * Rebuilds a configuration from bytes written by serializeToByteArray. Null or zero-length input
   * gives a fresh instance with default fields and empty lazy lists.
   */
  public static ContentCommitConfiguration deserializeFromByteArray(byte[] data) throws IOException,
      ClassNotFoundException
  {
    if (data == null || data.length == 0)
    {
      return new ContentCommitConfiguration();
    }

    ContentCommitConfiguration config = null;
    ObjectInputStream ois = null;
    Exception firstException = null;
    try
    {
      // Besides this class, the declared element types of its mapping and field lists are passed
      // to the stream.
      ois = new RestrictedObjectInputStream(new ByteArrayInputStream(data), ContentCommitConfiguration.class,
          ContentAttributeMappingInfo.class, CaptureToContentFieldMapping.class, ContentFieldNameInfo.class);
      config = (ContentCommitConfiguration)ois.readObject();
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
      //Rethrow the first IOException or ClassNotFoundException encountered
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
   * Serializes the whole object, including server lists loaded by login, and returns the bytes
   * only after the stream is closed. Closing flushes the ObjectOutputStream's buffer into the
   * array.
   */
  public byte[] serializeToByteArray() throws IOException
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ObjectOutputStream oss = null;
    IOException firstException = null;
    try
    {
      oss = new ObjectOutputStream(data);
      oss.writeObject(this);
    }
    catch (IOException e)
    {
      firstException = e;
    }
    finally
    {
      //Close the stream and keep the first exception encountered
      if (oss != null)
      {
        try
        {
          oss.close();
        }
        catch (IOException e)
        {
          //Only kept if no earlier exception occurred
          if (firstException == null)
            firstException = e;
        }
      }
      //Rethrow the first exception encountered when opening, using or closing the stream
      if (firstException != null)
      {
        throw firstException;
      }
    }

    return data.toByteArray();
  }

  /**
   * retrieve the meta data from the Content Server
   * 
   * @throws CaptureException
   */
  public void login(String userName, char[] password) throws CaptureException
  {
    try
    {
      validateServerURL(serverURL);
    }
    catch (IllegalArgumentException ex)
    {
      throw new CaptureException(ex.getMessage(), ex);
    }

    IdcClientManager manager = new IdcClientManager();
    IdcClient idcClient = null;
    try
    {
      // Any exception from createClient, checked or not, becomes a CaptureException with the same
      // message.
      idcClient = manager.createClient(serverURL);
    }
    catch (Exception ex)
    {
      throw new CaptureException(ex.getMessage());
    }

    // The char array is turned into a String because the context takes one. The same context
    // authenticates both requests below.
    IdcContext userPasswordContext = new IdcContext(userName, String.valueOf(password));
    try
    {
      // The order matters for partial failure. If the second loader throws, the document types,
      // accounts and security groups from the first call stay in place, while the field names keep
      // their earlier contents.
      this.loadContentServerDocMetadata(idcClient, userPasswordContext);
      this.loadContentServerFieldNames(idcClient, userPasswordContext);
    }
    catch (IdcClientException e)
    {
      throw new CaptureException("Failed to retrieve Content Server data.", e); //$NON-NLS-1$
    }
  }

  /**
   * Loads the document types, accounts and security groups from the Content Server.
   * 
   * @throws IdcClientException
   */
  private void loadContentServerDocMetadata(IdcClient idcClient, IdcContext userPasswordContext)
      throws IdcClientException
  {
    DataBinder binder = idcClient.createBinder();
    binder.putLocal(IDC_SERVICE, SERVICE_GETDOCMETADATA);

    ServiceResponse response = idcClient.sendRequest(userPasswordContext, binder);
    DataBinder serverBinder = response.getResponseAsBinder();

    // Goes through the getter so the list is never null. It is then cleared in place, so other
    // holders of the same list see the new contents.
    List<String> docTypes = this.getContentServerDocumentTypes();
    // clear the list
    docTypes.clear();
    DataResultSet rsDocTypes = serverBinder.getResultSet(RS_DOCTYPE);
    // A reply without the result set leaves the type list empty rather than failing.
    if (rsDocTypes != null)
    {
      for (DataObject dataObject : rsDocTypes.getRows())
      {
        String docType = (String)dataObject.get(IDC_DOCTYPE);
        docTypes.add(docType);
      }
    }

    // These fields are replaced rather than cleared. Lists obtained earlier from
    // getContentServerAccounts or getContentServerSecurityGroups keep their old contents. If
    // either call returns null, the matching getter later creates an empty list.
    contentServerAccounts = serverBinder.getOptionList(RS_ACCOUNTS);
    contentServerSecurityGroups = serverBinder.getOptionList(RS_SECURITYGROUPS);
  }

  /**
   * Loads the metadata field names and types from the Content Server.
   * 
   * @throws IdcClientException
   */
  private void loadContentServerFieldNames(IdcClient idcClient, IdcContext userPasswordContext)
      throws IdcClientException
  {
    DataBinder binder = idcClient.createBinder();
    binder.putLocal(IDC_SERVICE, SERVICE_GETDOCCONFIGINFO);

    ServiceResponse response = idcClient.sendRequest(userPasswordContext, binder);
    DataBinder serverBinder = response.getResponseAsBinder();
    DataResultSet rs = serverBinder.getResultSet(RS_DOCMETADEF);

    List<ContentFieldNameInfo> fieldNames = this.getContentServerFields();
    // clear the list
    fieldNames.clear();

    for (DataObject row : rs.getRows())
    {
      String dName = (String)row.get("dName"); //$NON-NLS-1$
      String dType = (String)row.get("dType"); //$NON-NLS-1$
      // the field name is used as caption
      String dCaption = dName;
      fieldNames.add(new ContentFieldNameInfo(dName, dCaption, dType));
    }
  }

  /**
   * Looks up name in the loaded field list and maps its server type string to a
   * CommitDriverCommonMetadata constant. For example, with an entry named xAmount of type Decimal,
   * getFieldType("XAMOUNT") matches ignoring case and returns TYPE_FLOAT. An entry of type Memo
   * gives TYPE_TEXT, and a name absent from the list gives TYPE_ALL.
   */
  public Integer getFieldType(String name)
  {
    // The field is null when no getter or loader has run yet. In that case every name is reported
    // as TYPE_ALL.
    if (contentServerFieldNames == null)
    {
      return CommitDriverCommonMetadata.TYPE_ALL;
    }
    for (Iterator<ContentFieldNameInfo> it = contentServerFieldNames.iterator(); it.hasNext();)
    {
      ContentFieldNameInfo info = it.next();
      // The name comparison ignores case, and the first matching entry in list order wins.
      if (name.equalsIgnoreCase(info.getName()))
      {
        String type = info.getType();
        if (type == null)
        {
          return CommitDriverCommonMetadata.TYPE_ALL;
        }
        // The type comparisons are case-sensitive, so a type of "int" falls through to TYPE_TEXT.
        if (type.equals("Int")) //$NON-NLS-1$
        {
          return CommitDriverCommonMetadata.TYPE_NUMERIC;
        }
        else if (type.equals("Decimal")) //$NON-NLS-1$
        {
          return CommitDriverCommonMetadata.TYPE_FLOAT;
        }
        else if (type.equals("Date")) //$NON-NLS-1$
        {
          return CommitDriverCommonMetadata.TYPE_DATE;
        }
        else
        // default
        {
          return CommitDriverCommonMetadata.TYPE_TEXT;
        }
      }
    }
    return CommitDriverCommonMetadata.TYPE_ALL;
  }

  /**
   * Returns the same list the loader clears and refills, creating it on first use.
   */
  public List<ContentFieldNameInfo> getContentServerFields()
  {
    if (contentServerFieldNames == null)
    {
      contentServerFieldNames = new ArrayList<ContentFieldNameInfo>();
    }
    return contentServerFieldNames;
  }

  public List<String> getContentServerDocumentTypes()
  {
    if (contentServerDocumentTypes == null)
    {
      contentServerDocumentTypes = new ArrayList<String>();
    }
    return contentServerDocumentTypes;
  }

  public List<String> getContentServerSecurityGroups()
  {
    if (contentServerSecurityGroups == null)
    {
      contentServerSecurityGroups = new ArrayList<String>();
    }
    return contentServerSecurityGroups;
  }

  public List<String> getContentServerAccounts()
  {
    if (contentServerAccounts == null)
    {
      contentServerAccounts = new ArrayList<String>();
    }
    return contentServerAccounts;
  }

  public void setExcludeAttachments(boolean excludeAttachments)
  {
    // Stored as given and serialized with the rest of the configuration.
    this.excludeAttachments = excludeAttachments;
  }

  public boolean isExcludeAttachments()
  {
    return excludeAttachments;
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
    // Stored as given, with no format check. getFailureEmail can return null.
    failureEmail = email;
  }
  
  public String getFailureEmail()
  {
    return failureEmail;
  }
}
