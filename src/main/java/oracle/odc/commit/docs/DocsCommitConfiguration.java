/*
 * Holds the settings for committing captured documents to a document server over REST (server
 * address, parent folder, subfolder and file-naming fields, invalid-character handling, attachment
 * and metadata options) and turns them into Java-serialized bytes and back.
 * deserializeFromByteArray and serializeToByteArray do that conversion, and the HTTP client field
 * is transient, so it is never written. login must run first on an instance: it checks the URL
 * against policy, builds docsClient, sends a Basic-auth GET for the home folder, then checks
 * parentFolderID and refreshes parentFolderName from the server. createAppLink reuses that client
 * and returns null if login has not run on this instance.
 */
package oracle.odc.commit.docs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import oracle.odc.commit.docs.docspojo.AppLink;
import oracle.odc.commit.docs.docspojo.Folder;
import oracle.odc.data.NameIdPair;
import oracle.odc.exception.CaptureException;
import oracle.odc.util.CommitTargetUrlSecurity;
import oracle.odc.util.RestrictedObjectInputStream;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class DocsCommitConfiguration implements Serializable
{
  private static final long serialVersionUID = 7207427312042671443L;
  /**
   * These values go into folderInvalidCharOption and docFileInvalidCharOption; the setters store
   * any int without checking it is one of them.
   */
  public static final int INVALID_CHARS_REMOVE = 0;
  public static final int INVALID_CHARS_ABORT = 1;
  
  /**
   * These values are for attachmentOption, which starts at ATTACHMENT_SUBFOLDERS rather than the
   * int default of 0 (ATTACHMENT_EXCLUDE).
   */
  public static final int ATTACHMENT_EXCLUDE = 0;
  public static final int ATTACHMENT_SUBFOLDERS = 1;
  
  /**
   * Tokens stored in field lists such as subFolderFields; getSystemDateFields pairs each one with
   * a localized display name.
   */
  public static final String SYSTEMDATE_YEAR = "%SYSTEMDATE_YEAR%";
  public static final String SYSTEMDATE_MONTH = "%SYSTEMDATE_MONTH%";
  public static final String SYSTEMDATE_DAY = "%SYSTEMDATE_DAY%";
  
  /**
   * Every REST path here is appended to getDocsURL(); a server value of "srv" gives
   * "srv/documents/api/1.1/folders/self" for DOCS_HOME.
   */
  private static final String APPLINK_HOME = "/api/1.1/applinks/folder/self"; // NOI18N

  public static final String DOCS_HOME = "/api/1.1/folders/self"; // NOI18N
  /**
   * A folder ID is appended after DOCS_FOLDER, as in validateParentFolder.
   */
  public static final String DOCS_FOLDER = "/api/1.1/folders/"; // NOI18N
  public static final String DOCS_ITEMS = "/items"; // NOI18N
  public static final String DOCS_DATA = "/api/1.1/files/data"; // NOI18N
  public static final String DOCS_FILES = "/api/1.1/files/"; // NOI18N
  public static final String CONTEXT_ROOT = "documents";
  public static final String DOCS_METADATA = "/metadata"; // NOI18N
  public static final String DOCS_CREATE_METADATA = "/api/1.1/metadata/"; // NOI18N
    
  private String serverURL;
  private String parentFolderName;
  /**
   * Null means the top level; validateParentFolder also turns an empty ID into null.
   */
  private String parentFolderID;

  private List<String> subFolderFields;
  private boolean createSubFolders;
  private int folderInvalidCharOption;
    
  private boolean useOriginalFileName;
  private boolean nameDoc;
  private int docFileInvalidCharOption;
  private String docFileDelimiter;
  private List<String> docFileFields;
    
  private int attachmentOption = ATTACHMENT_SUBFOLDERS;
  
  private boolean enableMetadata;
  private List<String> systemMetadata;
  
  private String scriptId;

  private String failureEmail;
  
  /**
   * Transient, so it is null after deserialization until login sets it again, and createAppLink
   * returns null until then.
   */
  private transient Client docsClient;
  
  public static DocsCommitConfiguration deserializeFromByteArray(byte[] data) throws IOException, ClassNotFoundException
  {
    // Null or empty input gives a default configuration rather than an error.
    DocsCommitConfiguration config = null;
    if (data == null || data.length == 0)
      config = new DocsCommitConfiguration();
    else
    {
      ObjectInputStream ois = null;
      // Only the first failure is kept, so a close failure is reported only when the read itself
      // succeeded.
      Exception firstException = null;
      try
      {
        ois = new RestrictedObjectInputStream(new ByteArrayInputStream(data), DocsCommitConfiguration.class);
        config = (DocsCommitConfiguration)ois.readObject();
      }
      catch (Exception e)
      {
        firstException = e;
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
            if (firstException == null)
              firstException = e;
          }
        }

        // Only IOException and ClassNotFoundException are rethrown; any other exception, such as a
        // ClassCastException when the stream holds another type, leaves config null, and the
        // method returns null.
        if (firstException != null)
        {
          if (firstException instanceof IOException)
            throw (IOException)firstException;
          if (firstException instanceof ClassNotFoundException)
            throw (ClassNotFoundException)firstException;
          throw new IOException(firstException);
        }
      }
    }
    return config;
  }
  
  public byte[] serializeToByteArray() throws IOException
  {
    ObjectOutputStream oss;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    oss = null;
    // Same first-failure rule as deserializeFromByteArray, so a write error is not hidden by a
    // later close error.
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
      if (oss != null)
      {
        try
        {
          oss.close();
        }
        catch (IOException e)
        {
          if (firstException == null)
            firstException = e;
        }
      }
      if (firstException != null)
      {
         throw firstException;
      }
    }
    
    // The bytes are taken only after close, so anything the stream still held is in the array.
    return data.toByteArray();
  }
    
  public void setServerURL(String serverURL)
  {
    this.serverURL = serverURL;
  }

  public String getServerURL()
  {
    return serverURL;
  }

  public void setParentFolderName(String parentFolder)
  {
    parentFolderName = parentFolder;
  }

  public String getParentFolderName()
  {
    return parentFolderName;
  }

  public void setSubFolderFields(List<String> subFolderFields)
  {
    this.subFolderFields = subFolderFields;
  }

  /**
   * Gets the subFolderFields value.
   * @return subFolderFields, never null (a new List is returned if needed)
   */
  public List<String> getSubFolderFields()
  {
    // The new list is stored in the field, so a caller who adds to the returned list changes this
    // configuration.
    if (subFolderFields == null)
    {
      subFolderFields = new ArrayList<String>();
    }
    return subFolderFields;
  }
    
  public void setFolderInvalidCharOption(int folderInvalidCharOption)
  {
    this.folderInvalidCharOption = folderInvalidCharOption;
  }
    
  public int getFolderInvalidCharOption()
  {
    return folderInvalidCharOption;
  }

  public void setUseOriginalFileName(boolean useOriginalFileName)
  {
    this.useOriginalFileName = useOriginalFileName;
  }

  public boolean isUseOriginalFileName()
  {
    return useOriginalFileName;
  }

  public void setNameDoc(boolean nameDoc)
  {
    this.nameDoc = nameDoc;
  }

  public boolean isNameDoc()
  {
    return nameDoc;
  }

  public void setDocFileInvalidCharOption(int docFileInvalidCharOption)
  {
    this.docFileInvalidCharOption = docFileInvalidCharOption;
  }
    
  public int getDocFileInvalidCharOption()
  {
    return docFileInvalidCharOption;
  }

  public void setDocFileDelimiter(String docFileDelimiter)
  {
    this.docFileDelimiter = docFileDelimiter;
  }

  public String getDocFileDelimiter()
  {
    return docFileDelimiter;
  }

  public void setDocFileFields(List<String> docFileFields)
  {
    this.docFileFields = docFileFields;
  }

  /**
   * Gets the docFileFields value.
   * @return docFileFields, never null (a new List is returned if needed)
   */
  public List<String> getDocFileFields()
  {
    if (docFileFields == null)
    {
      docFileFields = new ArrayList<String>();
    }
    return docFileFields;
  }
  
  public boolean login(String userName, char[] password) throws CaptureException
  {
    try
    {
      CommitTargetUrlSecurity.validateHttpUrl(serverURL, "Docs server URL"); //Don't send credentials to URLs disallowed by policy.
      // now test it
      if (docsClient != null)
        docsClient.close();
      docsClient = getClient();
      // A GET on the caller's own home folder serves as the credential check.
      WebTarget homeResource = docsClient.target(getDocsURL() + DOCS_HOME);
      // Basic auth
      String authString = userName + ":" + String.valueOf(password);
      try
      {
        // The Basic header value is the base64 of the UTF-8 bytes of "user:password".
        authString = DatatypeConverter.printBase64Binary(authString.getBytes("UTF-8")); // NOI18N
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
    
      Response response = null;
      try
      {
        // If the request throws, response is still null here, so the close below does nothing and
        // only the wrapped exception reaches the caller.
        response = homeResource.request().header("Authorization", "Basic " + authString).get();
      }
      catch (Exception ex)
      {
        try
        {
          if (response != null)
            response.close();
        }
        catch (Exception e)
        {
        }
        
        throw new CaptureException(ex);
      }

      // Any status other than 200, including other 2xx codes, is treated as failure; the message
      // is the code followed by the status info.
      if (response.getStatus() != 200)
      {
        // error
        String error = response.getStatus() + ": " + response.getStatusInfo();
        try
        {
          response.close();
        }
        catch (Exception e)
        {
        }

        throw new CaptureException(error);
      }

      // Reading the entity uses up the response; login's result then comes from the parent folder
      // check, which sends the same encoded credentials.
      Folder docsHome = response.readEntity(Folder.class);
      return validateParentFolder(authString);
    }
    catch (Exception e)
    {
      // This catch also takes the CaptureException thrown above, so callers get a CaptureException
      // wrapped in another.
      throw new CaptureException(e);
    }
  }
  
  public String getDocsURL()
  {
    // Examples: "srv/documents" is returned unchanged, while "srv/" and "srv" both become
    // "srv/documents"; null gives "", so the request paths start with just the API path.
    String server = this.serverURL;
    if (server == null)
    {
      return "";
    }

    if (server.endsWith("/" + CONTEXT_ROOT))
    {
      // already has /documents so leave as-is.
      return server;
    }

    if (server.endsWith("/" + CONTEXT_ROOT + "/"))
    {
      return server.substring(0, server.length() - 1);
    }

    if (server.endsWith("/"))
    {
      return server + CONTEXT_ROOT;
    }
    
    return server + "/" + CONTEXT_ROOT;
  }

  /**
   * Needs docsClient from login. Returns false on a non-200 status or any exception; on success
   * the server's folder name replaces parentFolderName, so a renamed folder is picked up.
   */
  private boolean validateParentFolder(String authString)
  {
    if (parentFolderID == null)
      // it's setup as top level
      return true;
    if (parentFolderID.isEmpty())
    {
      // an empty ID is treated as top level
      parentFolderID = null;
      return true;
    }
    Response response = null;
    try
    {
      String resourceURL = getDocsURL() + DOCS_FOLDER + parentFolderID;
      WebTarget folderResource = docsClient.target(resourceURL);
      response = folderResource.request().header("Authorization", "Basic " + authString).get();
      
      if (response.getStatus() != 200)
      {
        // error
        try
        {
          response.close();
        }
        catch (Exception e)
        {
        }
        return false;
      }
      
      Folder f = response.readEntity(Folder.class);
      this.parentFolderName = f.getName();
      return true;
    }
    catch (Exception ex)
    {
      // Got exception
      try
      {
        if (response != null)
          response.close();
      }
      catch (Exception e)
      {
      }
    }
    return false;
  }

  public static Client getClient()
  {
    // Each call builds a new client with JSON (Jackson) and multipart support; only login stores
    // one in docsClient.
    ClientConfig cc = new ClientConfig();
    Client client = null;
    client = ClientBuilder.newClient(cc);
    client.register(JacksonFeature.class);
    client.register(MultiPartFeature.class);
    return client;
  }
  
  public AppLink createAppLink(String userName, char[] password) throws CaptureException
  {
    // No client means login has not run on this instance, and null is returned without any
    // request.
    if (docsClient == null)
      return null;
    Response response = null;
    try
    {
      CommitTargetUrlSecurity.validateHttpUrl(serverURL, "Docs server URL"); //Don't send credentials to URLs disallowed by policy.
      // escape the user name so it cannot break out of the JSON string
      String jsonUserName = String.valueOf(userName).replace("\\", "\\\\").replace("\"", "\\\"");
      String jsonPayload; 
      jsonPayload = "{\"assignedUser\":\"" + jsonUserName + "\",\"role\":\"viewer\"}";
      
      WebTarget webResource = docsClient.target(getDocsURL()  + APPLINK_HOME);
      
      String authString = userName + ":" + String.valueOf(password);
      try
      {
        authString = DatatypeConverter.printBase64Binary(authString.getBytes("UTF-8")); // NOI18N
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      // The body is sent as JSON with the same Basic credentials that login used.
      response = webResource.request().header("Authorization", "Basic " + authString).header("Content-Type", "application/json").post(Entity.json(jsonPayload));
      
      if (response.getStatus() != 200)
      {
        // error
        String error = response.getStatus() + ": " + response.getStatusInfo();
        try
        {
          response.close();
        }
        catch (Exception e)
        {
        }

        throw new CaptureException(error);
      }
      return response.readEntity(AppLink.class);
    }
    catch (CaptureException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      try
      {
        if (response != null)
          response.close();
      }
      catch (Exception e)
      {
      }
      
      throw new CaptureException(ex);
    }
  }

  public void setParentFolderID(String parentFolderID)
  {
    this.parentFolderID = parentFolderID;
  }

  public String getParentFolderID()
  {
    return parentFolderID;
  }

  public void setCreateSubFolders(boolean createSubFolders)
  {
    this.createSubFolders = createSubFolders;
  }

  public boolean isCreateSubFolders()
  {
    return createSubFolders;
  }
  
  public static List<NameIdPair> getSystemDateFields(Locale locale)
  {
    // A missing bundle or key throws MissingResourceException from ResourceBundle.
    ResourceBundle resources = ResourceBundle.getBundle(
        "oracle.odc.commit.docs.DocsCommitMessages", locale);

    // A new list is built on each call, always in year, month, day order, and each display name is
    // paired with its token.
    List<NameIdPair> list = new ArrayList<NameIdPair>();
    list.add(new NameIdPair(resources.getString("SYSTEMDATE_YEAR"),
                            SYSTEMDATE_YEAR));
    list.add(new NameIdPair(resources.getString("SYSTEMDATE_MONTH"),
                            SYSTEMDATE_MONTH));
    list.add(new NameIdPair(resources.getString("SYSTEMDATE_DAY"),
                            SYSTEMDATE_DAY));
    
    return list;
  }

  public void setAttachmentOption(int attachmentOption)
  {
    this.attachmentOption = attachmentOption;
  }

  public int getAttachmentOption()
  {
    return attachmentOption;
  }

  public void setEnableMetadata(boolean enableMetadata)
  {
    this.enableMetadata = enableMetadata;
  }

  public boolean isEnableMetadata()
  {
    return enableMetadata;
  }
  
  public void setSystemMetadata(List<String> systemMetadata)
  {
    this.systemMetadata = systemMetadata;
  }

  /**
   * Gets the systemMetadata value.
   * @return systemMetadata, never null (a new List is returned if needed)
   */
  public List<String> getSystemMetadata()
  {
    // Same lazy creation as getSubFolderFields: the stored list is the one returned, so changes to
    // it change this configuration.
    if (systemMetadata == null)
    {
      systemMetadata = new ArrayList<String>();
    }
    return systemMetadata;
  }

  public String getScriptId()
  {
    return this.scriptId;
  }
  
  public void setScriptId(String scriptId)
  {
    this.scriptId = scriptId;
  }

  public void setFailureEmail(String failureEmail)
  {
    this.failureEmail = failureEmail;
  }

  public String getFailureEmail()
  {
    return failureEmail;
  }
}
