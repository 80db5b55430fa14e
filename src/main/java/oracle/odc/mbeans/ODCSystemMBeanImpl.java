/*
 * Publishes the capture system's administration through JMX and carries out every attribute and
 * operation by delegating to session beans. register() builds this bean, a GeneralInformation bean
 * and a J2EEComponent, then registers each under a globally translated name; unregisterMBeans()
 * unregisters the names in the MBEAN_* constants from a server found through JNDI. Most attributes
 * are getter/setter pairs over string settings held by a SystemManagerSession that is looked up
 * again on every call, with absent or blank values read back as 0, false or an empty string.
 * Batch, workspace, bundle, import-token, script and T2P operations forward to JNDI-located
 * session beans and usually rethrow failures as a RuntimeException that keeps only the message.
 * SMTP user and password live in a credential store, and a half-supplied pair is held on the
 * instance until its other half arrives.
 */
package oracle.odc.mbeans;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.as.jmx.framework.annotations.Name;
import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.bundlemanager.BundleManagerSessionRemote;
import oracle.odc.data.CaptureObjectProperty;
import oracle.odc.data.CaptureT2PData;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.BundleEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.ImportHATokenEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.entity.SystemParameter;
import oracle.odc.importmanager.ImportManagerSessionRemote;
import oracle.odc.importprocessor.email.EmailSource;
import oracle.odc.importprocessor.email.ExchangeEmailSource;
import oracle.odc.importprocessor.folder.FolderImportDirectoryPolicy;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.scriptmanager.ScriptManagerSessionRemote;
import oracle.odc.security.AdministrativeAccessUtil;
import oracle.odc.security.CaptureCSF;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.BlobManager;
import oracle.odc.util.SystemManagerLookup;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.PasswordCredential;

public class ODCSystemMBeanImpl extends StandardMBean implements ODCSystemMBean
{
  /**
   * Lower bound for the import HA token expiration; setImportHATokenExpiration replaces any
   * smaller or null value with 5.
   */
  private static final Integer MINIMUM_HATOKEN_EXPIRATION = 5;

  /**
   * Name that register() registers the bean under and unregisterMBeans removes, each placing it in
   * the global name space first.
   */
  protected static final String MBEAN_SYSMANAGER_NAME = "oracle.capture:name=Config,type=config,EMTargetType=oracle_oddc";
  
  /**
   * JNDI name lookupServer resolves to get the MBeanServer used for unregistration; register()
   * gets its server from PortableMBeanFactory instead.
   */
  protected static final String MBEAN_SERVER_NAME = "java:comp/env/jmx/runtime";
  
  protected static final String MBEAN_GENINF_NAME = "oracle.capture:name=GeneralInformation,type=geninf,EMTargetType=oracle_oddc";

  protected static final Logger LOGGER = Logger.getLogger(ODCSystemMBeanImpl.class.getName());

    /**
     * Creates the three beans up front, then registers each one in its own try block, so a failure
     * on one name is logged and the remaining registrations still run. If the factory or its
     * server cannot be obtained, the method logs and returns before anything is registered.
     */
    public static void register()
    {
        LOGGER.log(Level.INFO, "Registering Capture MBeans");
        ODCSystemMBeanImpl mgr = new ODCSystemMBeanImpl();
        GeneralInformation generalInfo = new GeneralInformation();
        PortableMBeanFactory portableMBeanFactory;
        MBeanServer runtimeMBeanServer;
        try {
            portableMBeanFactory =new PortableMBeanFactory();
            runtimeMBeanServer =portableMBeanFactory.getMBeanServer();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, e.toString());
            return;
        }
        LOGGER.info("Have located the server, have to create the Bean");
        // Create the runtime app mbean
        try {
            // The first translation serves only to read the Application key from the translated
            // name. That value is then placed into the name the J2EEComponent is actually
            // registered under.
            J2EEComponent mbean = new J2EEComponent();
            ObjectName oname = portableMBeanFactory.translateObjectNameToGlobalNameSpace(new ObjectName("EMDomain:type=EMIntegration,EMTargetType=oracle_oddc"));
            String appname = oname.getKeyProperty("Application");
            ObjectName name = portableMBeanFactory.translateObjectNameToGlobalNameSpace(new ObjectName("EMDomain:name=" + appname + ",type=EMIntegration,EMTargetType=oracle_oddc"));
            // Register only if not already registered
            boolean foundIt = runtimeMBeanServer.isRegistered(name);
            if (!foundIt)
                runtimeMBeanServer.registerMBean(mbean,name);
          // Anything goes wrong in this EM-specific registration step, simply log it
          // and continue
        } catch (MBeanRegistrationException | NamingException | InstanceAlreadyExistsException | MalformedObjectNameException | NotCompliantMBeanException e) {
            LOGGER.log(Level.SEVERE, e.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
        // Holds the name being registered so that the catch blocks can include it in the log. It
        // stays empty if the ObjectName constructor fails before the name is known.
        String strName = "";
        // general system config
        try {
            ObjectName name_sys = portableMBeanFactory.translateObjectNameToGlobalNameSpace(new ObjectName(MBEAN_SYSMANAGER_NAME));
            strName = name_sys.toString();
            LOGGER.info(strName);
            // Register only if not already registered
            boolean foundIt_sys = runtimeMBeanServer.isRegistered(name_sys);
            if (!foundIt_sys)
                runtimeMBeanServer.registerMBean(mgr, name_sys);
        } catch (MBeanRegistrationException | NamingException | InstanceAlreadyExistsException | MalformedObjectNameException | NotCompliantMBeanException e) {
            LOGGER.log(Level.SEVERE, strName + " " + e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, strName + " " + e, e);
        }
        // general information
        try {
            ObjectName name_geninf = portableMBeanFactory.translateObjectNameToGlobalNameSpace(new ObjectName(MBEAN_GENINF_NAME));
            strName = name_geninf.toString();
            LOGGER.info(strName);
            // Register only if not already registered
            boolean foundIt_geninf = runtimeMBeanServer.isRegistered(name_geninf);
            if (!foundIt_geninf)
                runtimeMBeanServer.registerMBean(generalInfo, name_geninf);
        } catch (MBeanRegistrationException | NamingException | InstanceAlreadyExistsException | MalformedObjectNameException | NotCompliantMBeanException e) {
            LOGGER.log(Level.SEVERE, strName + " " + e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, strName + " " + e, e);
        }
        LOGGER.log(Level.INFO, "Capture MBean registration complete");
    }

    /**
     * Both unregistrations share one try, so if the first name is not registered, the
     * InstanceNotFoundException skips the second and is only logged as a warning.
     */
    public static void unregisterMBeans() {
        LOGGER.log(Level.INFO, "Unregistering ODC MBeans");
        try {
            MBeanServer server = lookupServer();
            unregisterMBean(server, MBEAN_SYSMANAGER_NAME);
            unregisterMBean(server, MBEAN_GENINF_NAME);
          
        } catch (MBeanRegistrationException | NamingException | MalformedObjectNameException | InstanceNotFoundException e) {
            LOGGER.log(Level.WARNING, e.toString());
        } finally {
            LOGGER.log(Level.INFO, "Capture MBean unregistration complete.");
        }
    }

    /**
     * Parses the string into an ObjectName, places it in the global name space as register() does
     * and removes it from the given server; a malformed or unregistered name propagates to the
     * caller.
     */
    private static void unregisterMBean(MBeanServer server, String mbeanName)
    throws MalformedObjectNameException, InstanceNotFoundException, MBeanRegistrationException, NamingException
    {
        ObjectName on = new PortableMBeanFactory().translateObjectNameToGlobalNameSpace(new ObjectName(mbeanName));
        server.unregisterMBean(on);
    }

    /**
     * Each call creates a new InitialContext and looks up the server again; nothing is cached.
     */
    private static MBeanServer lookupServer()
    throws NamingException, MalformedObjectNameException
    {
        InitialContext ctx = new InitialContext();
        return (MBeanServer)ctx.lookup(MBEAN_SERVER_NAME);
    }

   /**
    * The false argument asks StandardMBean to build a standard MBean, not an MXBean, from the
    * ODCSystemMBean interface. The management interface is therefore exactly that interface's
    * methods.
    */
   public ODCSystemMBeanImpl()
   {
       super(ODCSystemMBean.class, false);
   }
   
   /**
    * Stores the string as given. getAuditableActions reads the same key and turns a missing value
    * into an empty string.
    */
   public void setAuditableActions(String actions) throws Exception
   {
       getSystemManagerSession().putSetting("oracle.odc.audit_ids", actions);
   }
   
   public void setGDFontPath(String gdFontPath) throws Exception
   {
       getSystemManagerSession().putSetting("oracle.odc.gd_font_path", gdFontPath);
   }
   
   /**
    * A missing setting is returned as an empty string, so callers never get null.
    */
   public String getGDFontPath() throws Exception
   {
       String path = getSystemManagerSession().getSetting("oracle.odc.gd_font_path");
       path = path==null ? "" : path;
       return path; 
   }
   
   /**
    * A null argument is ignored, leaving the stored value unchanged rather than clearing it. The
    * same applies to the other Integer setters that return early on null.
    */
   public void setOffLineJobProcessingDelay(Integer delayInMinutes) throws Exception
   {
       if ( delayInMinutes==null )
           return;
       
       getSystemManagerSession().putSetting("oracle.odc.offlinejob_processing_delay", delayInMinutes.toString());
   }
   
   /**
    * Missing or whitespace-only values read as 0. Any other text goes to Integer.parseInt, so a
    * non-numeric stored value raises NumberFormatException.
    */
   public Integer getOffLineJobProcessingDelay() throws Exception
   {
       String delay = getSystemManagerSession().getSetting("oracle.odc.offlinejob_processing_delay");
       return (delay==null || delay.trim().length()==0 ? 0 : Integer.parseInt(delay));
   }
   
   public void setBatchRefreshLimit(Integer limit) throws Exception
   {
       if ( limit==null )
           return;
       
       getSystemManagerSession().putSetting("oracle.odc.max_batch_search_rows", limit.toString());
   }
   
   /**
    * Same conversion as the other integer getters: null or blank gives 0, otherwise the text is
    * parsed as an int.
    */
   public Integer getBatchRefreshLimit() throws Exception
   {
       String limit = getSystemManagerSession().getSetting("oracle.odc.max_batch_search_rows");
       return (limit==null || limit.trim().length()==0 ? 0 : Integer.parseInt(limit));
   }

   public String getCaptureSystemID() throws Exception {
      return getSystemManagerSession().getSetting("oracle.odc.systemid");
   }

   public void setCaptureSystemID(String id) throws Exception {
      getSystemManagerSession().putSetting("oracle.odc.systemid", id);
   }
   
   public void deleteBundle(String bundleName) throws Exception
   {
       getBundleManagerSession().deleteBundle(bundleName);
   }
   
   /**
    * Joins the symbolic names of the installed bundles with commas and no spaces, for example
    * "a,b,c" for three bundles. An empty list gives "". Any failure is rethrown unchecked with the
    * original exception as its cause.
    */
   public String getInstalledBundles()
   {
       StringBuilder strInstalledBundles = new StringBuilder();

       try {
           List<BundleEntity>installedBundles = getBundleManagerSession().getInstalledBundles();
           Iterator iter = installedBundles.iterator();
           // The flag suppresses the separator before the first name, so "a,b" is built rather
           // than ",a,b".
           boolean firsttime = true;
           while (iter.hasNext()) {
               if (!firsttime)
                   strInstalledBundles.append(",");
               else
                   firsttime = false;
              strInstalledBundles.append(((BundleEntity)iter.next()).getBundleSymbolicName());
           }
       } catch (Exception e) {
           throw new RuntimeException(e);
       }
       return strInstalledBundles.toString();
   }
   
   /**
    * Reads the stored interval; null or blank reads as 0, otherwise the text is parsed as an int.
    */
   public Integer getImportJobRefreshInterval() throws Exception
   {
       String interval = getSystemManagerSession().getSetting("oracle.odc.import_job_refresh_interval");
       return (interval == null || interval.trim().length()==0 ? 0 : Integer.parseInt(interval));
   }
   
   public void setImportJobRefreshInterval(Integer interval) throws Exception
   {
       if ( interval==null )
           return;
       
       getSystemManagerSession().putSetting("oracle.odc.import_job_refresh_interval", interval.toString());
   }

   /**
    * Null or blank reads as 0; otherwise the stored text is parsed as an int.
    */
   public Integer getEMailProcessorConnectionRetries() throws Exception
   {
       String strRetries = getSystemManagerSession().getSetting("oracle.odc.importprocessor.email.connection_retries"); 
       return (strRetries != null && strRetries.trim().length()!=0 ? Integer.parseInt(strRetries) : 0);
   }
   
   public void setEMailProcessorConnectionRetries(Integer retries) throws Exception 
   {
       if ( retries==null )
           return;
       
        getSystemManagerSession().putSetting("oracle.odc.importprocessor.email.connection_retries", retries.toString());
   }

   public Integer getEMailProcessorConnectionTimeout() throws Exception
   {
       String strTimeout = getSystemManagerSession().getSetting("oracle.odc.importprocessor.email.connection_timeout"); 
       return (strTimeout != null && strTimeout.trim().length()!=0 ? Integer.parseInt(strTimeout) : 0);
   }
   
    public void setEMailProcessorConnectionTimeout(Integer timeout) throws Exception 
    {
        if ( timeout==null )
            return;
       
        getSystemManagerSession().putSetting("oracle.odc.importprocessor.email.connection_timeout", timeout.toString());
   }

   public Integer getEMailProcessorOperationTimeout() throws Exception
   {
       String strTimeout = getSystemManagerSession().getSetting("oracle.odc.importprocessor.email.operation_timeout"); 
       return (strTimeout != null && strTimeout.trim().length()!=0 ? Integer.parseInt(strTimeout) : 0);
   }
    
   /**
    * Boolean.parseBoolean is true only for "true" in any letter case, so any other stored text,
    * like a missing or blank value, gives false.
    */
   public Boolean getEMailProcessorJavaMailDebug() throws Exception
   {
       String strDebug = getSystemManagerSession().getSetting("oracle.odc.importprocessor.email.javamail_debug");
       return (strDebug != null && strDebug.trim().length()!=0 ? Boolean.parseBoolean(strDebug) : false);
   }

   public void setEMailProcessorJavaMailDebug(Boolean debug) throws Exception {
       if ( debug==null )
           return;

        getSystemManagerSession().putSetting("oracle.odc.importprocessor.email.javamail_debug", debug.toString());
   }

   public void setEMailProcessorOperationTimeout(Integer timeout) throws Exception
   {
       if ( timeout==null )
           return;
       
       getSystemManagerSession().putSetting("oracle.odc.importprocessor.email.operation_timeout", timeout.toString());
   }

    /**
     * A null size is ignored and the stored buffer size is left as it was.
     */
    public void setEMailProcessorJavaMailBufferSize(Integer size) throws Exception
    {
        if ( size==null )
            return;

        getSystemManagerSession().putSetting("oracle.odc.importprocessor.email.buffer_size", size.toString());
    }

   public Integer getEMailProcessorJavaMailBufferSize() throws Exception
   {
       String strSize = getSystemManagerSession().getSetting("oracle.odc.importprocessor.email.buffer_size");
       return (strSize != null && strSize.trim().length()!=0 ? Integer.parseInt(strSize) : 0);
   }

   /**
    * Returns 0 when nothing is stored, even though the setter never stores less than
    * MINIMUM_HATOKEN_EXPIRATION.
    */
   public Integer getImportHATokenExpiration() throws Exception
   {
       String expiration = getSystemManagerSession().getSetting("oracle.odc.import_token_expiration");
       return (expiration != null && expiration.trim().length()!=0 ? Integer.parseInt(expiration) : 0);
   }

   /**
    * Values below the minimum are raised to 5 rather than rejected; for example 3 is stored as
    * "5", 10 as "10", and null as "5".
    */
   public void setImportHATokenExpiration(Integer expiration) throws Exception
   {
        if (expiration == null || expiration < MINIMUM_HATOKEN_EXPIRATION) {
            expiration = 5;
        }
       getSystemManagerSession().putSetting("oracle.odc.import_token_expiration", expiration.toString());
    }

    /**
     * Passes the stored list through the same normalization as the setter, so an unset value is
     * read back as "".
     */
    public String getFolderImportDirectoryList() throws Exception
    {
        String directoryList = getSystemManagerSession().getSetting("oracle.odc.folder_import_directory_list");
        return normalizeFolderImportDirectoryList(directoryList);
    }

    /**
     * Validation runs on the normalized text and before putSetting, so a list that
     * FolderImportDirectoryPolicy rejects is never persisted and its exception reaches the caller.
     */
    public void setFolderImportDirectoryList(String directoryList) throws Exception
    {
        String normalizedDirectoryList = normalizeFolderImportDirectoryList(directoryList);
        FolderImportDirectoryPolicy.validateDirectoryListSetting(normalizedDirectoryList);
        getSystemManagerSession().putSetting("oracle.odc.folder_import_directory_list", normalizedDirectoryList);
    }

    /**
     * Copies the persisted list into the JVM system properties under the same key, so code that
     * reads that system property sees the stored value. The value is validated first, so a
     * rejected list never reaches the system properties.
     */
    public String reloadFolderImportDirectoryList() throws Exception
    {
        String directoryList = getFolderImportDirectoryList();
        FolderImportDirectoryPolicy.validateDirectoryListSetting(directoryList);
        System.getProperties().put("oracle.odc.folder_import_directory_list", directoryList);
        LOGGER.log(Level.INFO, "Reloaded oracle.odc.folder_import_directory_list from persisted settings.");
        return directoryList;
    }

    /**
     * Maps null to "" and returns every other value untouched, including whitespace.
     */
    private String normalizeFolderImportDirectoryList(String directoryList)
    {
        return directoryList == null ? "" : directoryList;
    }
    
    /**
     * Whitespace-only host names are reported as "", the same as an unset one.
     */
    @Override
    public String getSMTPHost() throws Exception
    {
        String SMTPHost = getSystemManagerSession().getSetting("oracle.odc.emailbroadcast.smtp_host");
        return (SMTPHost != null && SMTPHost.trim().length()!=0 ? SMTPHost : "");
    }

    @Override
    public void setSMTPHost(String hostName) throws Exception
    {
        getSystemManagerSession().putSetting("oracle.odc.emailbroadcast.smtp_host", hostName);
    }

    @Override
    public Integer getSMTPPort() throws Exception
    {
        // Null or blank reads as 0; other text is parsed as an int.
        String SMTPPort = getSystemManagerSession().getSetting("oracle.odc.emailbroadcast.smtp_port");
        return (SMTPPort != null && SMTPPort.trim().length()!=0 ? Integer.parseInt(SMTPPort) : 0);
    }

    /**
     * Null is stored as "0" rather than being ignored like most other Integer setters here.
     */
    @Override
    public void setSMTPPort(Integer port) throws Exception
    {
        if ( port==null )
            port = 0;

        getSystemManagerSession().putSetting("oracle.odc.emailbroadcast.smtp_port", port.toString());
    }

    /**
     * The user name is read from the credential stored under the SMTP password key, because user
     * and password are kept together as one PasswordCredential. The method returns "" when there
     * is no credential or it is of another kind. Store failures are logged and rethrown.
     */
    @Override
    public String getSMTPUserID() throws Exception
    {
        CaptureCSF csf = CaptureCSF.getInstance();
        String user = "";

        try
        {
            Credential cred  = csf.getCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password");

            if (cred != null && cred instanceof PasswordCredential) {
                user = ((PasswordCredential) cred).getName();
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }

        return user;
    }

    /**
     * Pending halves of the SMTP login: each holds its value only while no credential exists and
     * the other half has not been supplied yet.
     */
    private String smtpUserID;
    private char[] smtpPassword;

    @Override
    public void setSMTPUserID(String userID) throws Exception
    {
        CaptureCSF csf = CaptureCSF.getInstance();
        try
        {
            PasswordCredential cred = (PasswordCredential) csf.getCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password");
            // no user ID given: remove the stored credential
            if ((userID == null || userID.isEmpty()) && cred != null)
            {
                csf.deleteCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password");
                return;
            }

            if (cred != null)
            {
                // A new credential is created instead of renaming the existing one, and
                // setCredential writes it back under the same map and key.
                cred = csf.createPasswordCredential(userID, cred.getPassword());
                csf.setCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password", cred);
            }
            else if (smtpPassword != null)
            {
                cred = csf.createPasswordCredential(userID, smtpPassword);
                csf.setCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password", cred);
                this.smtpPassword = null;
            }
            else // none exists, save pending config
            {
                this.smtpUserID = userID;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Reads the password from the same credential the user name comes from and converts it to a
     * String; with no password credential stored, the result is "".
     */
    public String getSMTPPassword() throws Exception
    {
        CaptureCSF csf = CaptureCSF.getInstance();
        char[] password = null;

        try
        {
            Credential cred  = csf.getCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password");

            if (cred != null && cred instanceof PasswordCredential) {
                password = ((PasswordCredential) cred).getPassword();
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }

        if (password != null) return new String(password);

        return "";
    }

    @Override
    public void setSMTPPassword(String password) throws Exception
    {
        CaptureCSF csf = CaptureCSF.getInstance();
        if (password != null && !password.isEmpty())
        {
            try
            {
                PasswordCredential cred = (PasswordCredential) csf.getCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password");

                if (cred != null)
                {
                    // The stored user name is kept and only the password is replaced.
                    cred = csf.createPasswordCredential(cred.getName(),password.toCharArray());
                    csf.setCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password", cred);
                }
                else if (smtpUserID != null)
                {
                    cred = csf.createPasswordCredential(smtpUserID, password.toCharArray());
                    csf.setCredential("Capture_System", "oracle.odc.emailbroadcast.smtp_password", cred);
                    this.smtpUserID = null;
                }
                else
                {
                    this.smtpPassword = password.toCharArray();
                }
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * A missing or blank value falls back to "False", so the result is true only when the stored
     * text is "true" in any letter case.
     */
    @Override
    public Boolean getSMTPSSL() throws Exception
    {
        String useSSL = getSystemManagerSession().getSetting("oracle.odc.emailbroadcast.smtp_ssl");
        useSSL =(useSSL != null && !useSSL.trim().isEmpty())? useSSL : "False";
        return Boolean.parseBoolean(useSSL);
    }

    @Override
    public void setSMTPSSL(Boolean useSSL) throws Exception
    {
        getSystemManagerSession().putSetting("oracle.odc.emailbroadcast.smtp_ssl",useSSL.toString());
    }

    @Override
    public Boolean getSMTPStartTLS() throws Exception
    {
        // Only null falls back to "False" here; a blank value also parses to false, because
        // parseBoolean accepts nothing but "true".
        String startTLS = getSystemManagerSession().getSetting("oracle.odc.emailbroadcast.smtp_start_tls");
        startTLS= startTLS!=null?startTLS:"False";
        return Boolean.parseBoolean(startTLS);
    }

    @Override
    public void setSMTPStartTLS(Boolean startTLS) throws Exception
    {
        getSystemManagerSession().putSetting("oracle.odc.emailbroadcast.smtp_start_tls",startTLS.toString());
    }

    @Override
    public String getSMTPMessageFrom() throws Exception
    {
        return getSystemManagerSession().getSetting("oracle.odc.emailbroadcast.smtp_message_from");
    }

    @Override
    public void setSMTPMessageFrom(String messageFrom) throws Exception
    {
        getSystemManagerSession().putSetting("oracle.odc.emailbroadcast.smtp_message_from",messageFrom);
    }

    /**
     * Null or blank reads as 0; other text is parsed as an int.
     */
    public Integer getAdvancedRecognitionTimeout() throws Exception
    {
       String timeout = getSystemManagerSession().getSetting("oracle.odc.advanced_recognition_timeout"); 
       return (timeout != null && timeout.trim().length()!=0 ? Integer.parseInt(timeout) : 0);
    }

    /**
     * Null is stored as "0" rather than leaving the previous value in place.
     */
    public void setAdvancedRecognitionTimeout(Integer timeout) throws Exception
    {
        if ( timeout==null )
            timeout = 0;

        getSystemManagerSession().putSetting("oracle.odc.advanced_recognition_timeout", timeout.toString());
    }

    /**
     * An unset value is returned as "" so callers never get null.
     */
    public String getAdvancedRecognitionSymbologies() throws Exception
    {
       String symbologies = getSystemManagerSession().getSetting("oracle.odc.advanced_recognition_symbologies");
       return (symbologies != null ? symbologies : "");
    }

    public void setAdvancedRecognitionSymbologies(String symbologies) throws Exception
    {
        getSystemManagerSession().putSetting("oracle.odc.advanced_recognition_symbologies", symbologies);
    }

    public String getAdvancedWindowsEngineSymbologies() throws Exception
    {
        String symbologies = getSystemManagerSession().getSetting("oracle.odc.advanced_windows_engine_symbologies");
        return (symbologies != null ? symbologies : "");
    }

    public void setAdvancedWindowsEngineSymbologies(String symbologies) throws Exception
    {
        getSystemManagerSession().putSetting("oracle.odc.advanced_windows_engine_symbologies", symbologies);
    }

   public void setDefaultDaysToRetainBatches(Integer days) throws Exception
   {       
       getSystemManagerSession().putSetting("oracle.odc.days_to_retain_batches", days.toString() );
   }


   /**
    * Null or blank reads as 0; other text is parsed as an int.
    */
   public Integer getDefaultDaysToRetainBatches() throws Exception
   {
       String days = getSystemManagerSession().getSetting("oracle.odc.days_to_retain_batches");
       return (days != null && days.trim().length()!=0 ? Integer.parseInt(days) : 0);
   }
   
   public void setPollForBundles(Integer poll) throws Exception
   {       
       getSystemManagerSession().putSetting("oracle.odc.poll_for_client_bundles", poll.toString() );
   }


   /**
    * Only a missing value becomes "0" before parsing; any stored text goes straight to
    * Integer.parseInt.
    */
   public Integer getPollForBundles() throws Exception
   {
       String pollStr = getSystemManagerSession().getSetting("oracle.odc.poll_for_client_bundles");
       return Integer.parseInt(pollStr != null ? pollStr : "0");
   }

   public String getClientUserDataLocation() throws Exception
   {
       return getSystemManagerSession().getSetting("oracle.odc.client_user_data_location");
   }

   public void setClientUserDataLocation(String clientUserDataLocation) throws Exception
   {
       getSystemManagerSession().putSetting("oracle.odc.client_user_data_location", clientUserDataLocation);
   }

   /**
    * Read from JVM system properties rather than persisted settings, so the result is null when
    * the property is not set in this JVM.
    */
   public String getCaptureNativePath()
   {
       return (String) System.getProperties().get("oracle.odc.native_path_capture");
   }

   public String getOITNativePath()
   {
       return (String) System.getProperties().get("oracle.odc.native_path_oit");
   }


   /**
    * A missing setting parses as 0; any stored text goes straight to Integer.parseInt.
    */
   public Integer getMaxBatchProcessingAttempts() throws Exception
   {
      String attempts = getSystemManagerSession().getSetting("oracle.odc.max_processing_attempts");
      return Integer.parseInt(attempts!=null ? attempts : "0");
   }


   public void setMaxBatchProcessingAttempts(Integer attempts) throws Exception
   {     
      getSystemManagerSession().putSetting("oracle.odc.max_processing_attempts", attempts.toString());
   }
   
   public String getCookieAllowlist() throws Exception
   {
      return getSystemManagerSession().getSetting("oracle.oddc.clientpage.cookie_allowlist");
   }

   public void setCookieAllowlist(String cookieNames) throws Exception
   {   
      getSystemManagerSession().putSetting("oracle.oddc.clientpage.cookie_allowlist", cookieNames);
   }

   /**
    * An unset list is reported as "" so callers never get null.
    */
   public String getScriptEngineAllowedPackages() throws Exception
   {
       String packageNames = getSystemManagerSession().getSetting("oracle.odc.script_engine_allowed_packages");
       return packageNames == null ? "" : packageNames;
   }

   /**
    * Null is stored as "". The refresh runs only after the new list has been persisted, so that
    * CaptureScriptEngines picks up the value just written.
    */
   public void setScriptEngineAllowedPackages(String packageNames) throws Exception
   {
      getSystemManagerSession().putSetting("oracle.odc.script_engine_allowed_packages", packageNames==null ? "" : packageNames);
      
      CaptureScriptEngines.refreshAllowedPackages();
   }
   
   /**
    * Each row is the workspace ID and name separated by two tabs. A header row is put in front
    * only when at least one workspace exists, so an empty result is an empty list. Failures are
    * rethrown without their cause, keeping only the message.
    */
   public List<String> listWorkspaces()
   {
      List<String> workspaces = new ArrayList<String>();

      try
      {
         // get a list of the available workspaces
         List<CaptureWorkspaceEntity> workspaceEntities = getWorkspaceManagerSession().loadWorkspaces();

         for ( CaptureWorkspaceEntity workspace : workspaceEntities )
         {
            workspaces.add(workspace.getWorkspaceID() + "\t\t" + workspace.getWorkspaceName());  
         }
      }
      catch(Exception e)
      {
         throw new RuntimeException(e.getMessage());
      }

      if( workspaces.size()>0 )
         workspaces.add(0, "<WORKSPACE_ID>\t<WORKSPACE_NAME>");

      return workspaces;
   }
   
   /**
    * Each row holds ID, name, owner, last modifier and the last-modified date in the default
    * locale's short date style, separated by tabs. A header row is added only when there is at
    * least one batch.
    */
   public List<String> listBatches(String workspaceID)
   {
      List<String> batches = new ArrayList<String>();

      try
      {
         DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
         // get a list of batches for the workspace
         List<BatchEntity> batchEntities = getBatchManagerSession().loadBatches(workspaceID, 0, 0);

         for ( BatchEntity batch : batchEntities )
         {
            batches.add(batch.getId() + "\t\t" + batch.getBatchName() + "\t\t" + batch.getUserID()+"\t"+
                        batch.getLastModifiedUserID()+"\t\t"+df.format(batch.getLastModifiedDateTime()) );  
         }
      }
      catch(Exception e)
      {
         throw new RuntimeException(e.getMessage());
      }

      if( batches.size()>0 )
         batches.add(0, "<BATCH_ID>\t<BATCH_NAME>\t<USERID>\t<LASTMODIFIED_USERID>\t<LASTMODIFIED_DATE>");

      return batches;
   }

   
   /**
    * Splits the IDs on commas and trims the whitespace around them; for example "a, b ,c" becomes
    * [a, b, c]. The session returns the IDs it could not delete. If any remain, a summary message
    * is put at the front of that list; a fully successful call returns an empty list.
    */
   public List<String> deleteBatches(String batchIDs)
   {
       String [] batchIdsArr = batchIDs.split("\\s*,\\s*");
       List<String> batchIdsList = new ArrayList<String> (Arrays.asList(batchIdsArr));
       List<String> undeletedBatchIds;

       try
      {
          undeletedBatchIds = getBatchManagerSession().deleteBatchesById(batchIdsList);
      }
      catch(Exception e)
      {
         throw new RuntimeException(e.getMessage());
      }

      if( undeletedBatchIds.size()>0 )
      {
          // Subtraction is evaluated before the string concatenation; three IDs with one failure
          // give "2 batch(es) successfully deleted...".
          String msg = batchIdsList.size()-undeletedBatchIds.size() + " batch(es) successfully deleted. Failed to delete the following batch(es)";
          undeletedBatchIds.add(0, msg);
      }
      return undeletedBatchIds;
   }

   /**
    *  Exports the batch with the specified ID.
    *
    * @param batchID
    * @param exportFileName
    */
   public void exportBatch(String batchID, String exportFileName) 
   {
      try
      {
         getBatchManagerSession().exportBatch(batchID, exportFileName);
      }
      catch(Exception e)
      {
         // Unlike most operations here, the stack trace is printed before the exception is
         // rethrown with only its message.
         e.printStackTrace();
         throw new RuntimeException(e.getMessage());
      }
   }

   /**
    *  Exports the workspace with the specified ID.
    *
    * @param workspaceID
    * @param exportFileName
    */
   public void exportWorkspace(String workspaceID, String exportFileName) 
   {
      try
      {
         getWorkspaceManagerSession().exportWorkspace(workspaceID, exportFileName);
      }
      catch(Exception e)
      {
         throw new RuntimeException(e.getMessage());
      }
   }

   /**
    *  Imports a workspace from the specified file.
    *
    * @param exportFileName
    */
   public void importWorkspace(String exportFileName) 
   {
      try
      {
         getWorkspaceManagerSession().importWorkspace(exportFileName);
      }
      catch(Exception e)
      {
         throw new RuntimeException(e.getMessage());
      }
   }

   /**
    * Delegates to resetBatch, which is what releases the lock here; failures are rethrown with
    * only their message.
    */
   public void clearBatchLock(String batchID) 
   {
      try
      {
         getBatchManagerSession().resetBatch(batchID);
      }
      catch(Exception e)
      {
         throw new RuntimeException(e.getMessage());
      }
   }

   /**
    * Each row gives the workspace ID, batch ID, batch name, lock holder, workstation and the lock
    * date in short style. Locks whose batch is null are skipped, and the header is added only when
    * a row was produced.
    */
   public List<String> listLockedBatchesForWorkspace(String workspaceID)
    {
       try
       {
          List<BatchLockEntity> batchList = getBatchManagerSession().listLockedBatchesForWorkspace(workspaceID);
          List<String> lockedBatches = new ArrayList<String>();
          DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

          for ( BatchLockEntity batchLock : batchList )
          {
             BatchEntity batch = batchLock.getBatch();

             if ( batch != null )
             {
                 String date = df.format(batchLock.getLockDate());
                 lockedBatches.add(batch.getWorkspace().getWorkspaceID()+ "\t\t" + batch.getId() + "\t\t" + batch.getBatchName() + 
                                   "\t\t" + batchLock.getUserID() + "\t" + batchLock.getComputerName() + "\t\t" + date);  
             }
          }

          if( lockedBatches.size()>0 )
             lockedBatches.add(0, "<WORKSPACE_ID>\t<BATCH_ID>\t<BATCH_NAME>\t<USERID>\t<WORKSTATION>\t\t\t\t<BATCH_LOCKDATE>");

          return lockedBatches;
       }
       catch(Exception e)
       {
          throw new RuntimeException(e.getMessage());
       }
   }
   
   /**
    * Unlike the other batch and bundle operations, a failure here is logged and an empty list is
    * returned instead of an exception.
    */
   public List<String> scanForClientBundles()
   {
       List<String> bundles = new ArrayList<String>();
       
       try
       {
           bundles = getBundleManagerSession().scanForBundles();
       }
       catch (Exception e)
       {
           // log and return an empty list
           LOGGER.log(Level.SEVERE, e.getMessage(), e);   
       }
       
       return bundles;
   }


   /**
    * Builds a CaptureT2PData containing all settings, every workspace and a set of placeholder
    * property entries, then marshals it to indented XML. The placeholders give t2pPaste its
    * template: each key names the fields in order and each value starts empty, to be filled with
    * pipe-separated values.
    */
   public String t2pCopy() throws Exception
   {
      StringWriter t2pWriter = null;
      CaptureT2PData t2pData = new CaptureT2PData();
      String t2pOut;

      try
      {
         // get the system parameters
         t2pData.setSystemParameters(getSystemManagerSession().loadSettings());

         //get workspaces
         t2pData.setWorkspaces(getLocalWorkspaceManagerSession().loadAllWorkspacesForT2P());
                 
         // create sample key value pairs
         List<CaptureObjectProperty> propertyList = new ArrayList<CaptureObjectProperty>();
         
         String limit = getSystemManagerSession().getSetting("oracle.odc.max_property_updates_t2p");
         // The number of placeholders comes from the stored max_property_updates_t2p setting,
         // which setMaxPropertyUpdatesT2P keeps at 1 or more.
         int maxPropertyUpdatesT2P = Integer.parseInt(limit);
         
         for(int i=0; i<maxPropertyUpdatesT2P; i++ )
         {
             CaptureObjectProperty objectProperty = new CaptureObjectProperty();
             // With a limit of 3, the keys are
             // "0|WorkspaceName|ClassName|ObjectId|Property|UpdateValue" up to "2|...", each with
             // an empty value.
             objectProperty.setKey(i + "|" + "WorkspaceName" + "|" + "ClassName" + "|" + "ObjectId" + "|" + "Property" + "|" + "UpdateValue" );
             // To store values to be updated in the format strings separated by |
                  objectProperty.setValue( "" );
             propertyList.add(objectProperty);
         }
         t2pData.setObjectProperties(propertyList);
         
         // marshal t2pData to xml
         JAXBContext context = JAXBContext.newInstance(CaptureT2PData.class);
         Marshaller m = context.createMarshaller();
         m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
         t2pWriter = new StringWriter();
         m.marshal(t2pData, t2pWriter);

         t2pOut = t2pWriter.toString();
      }
      catch ( Exception e )
      {
         LOGGER.log(Level.SEVERE, e.getMessage(), e);
         throw e;
      }
      finally
      {
         // StringWriter.close has no effect, but the writer is still closed on every path; a
         // failure while closing is only logged.
         if ( t2pWriter != null ) 
         {
            try 
            {
               t2pWriter.close();
            }
            catch ( Throwable e )
            {
               LOGGER.log(Level.SEVERE, e.getMessage(), e);  
            } 
         }
      }

      return t2pOut;
   }

   /**
    * Applies T2P XML in a fixed order: system settings first, then workspace imports, then
    * property updates. Property updates name a workspace, so they run after the workspaces are
    * imported. Any section missing from the XML is skipped, and the first failure stops the rest
    * and is rethrown.
    */
   public void t2pPaste(String t2pData) throws Exception
   {
      StringReader reader = new StringReader(t2pData);

      try
      {
         // unmarshal the xml
         JAXBContext context = JAXBContext.newInstance(CaptureT2PData.class);
         Unmarshaller m = context.createUnmarshaller();
         CaptureT2PData t2p = (CaptureT2PData) m.unmarshal(reader);
         
         // get components of t2pData
         List<SystemParameter> systemParameters = t2p.getSystemParameters();
         List<CaptureWorkspaceEntity> workspaces = t2p.getWorkspaces();
         List<CaptureObjectProperty> objectProperties = t2p.getObjectProperties();
         
         if ( systemParameters != null )
         {
            // update the server parameters
            getSystemManagerSession().saveSettings(systemParameters);
         }

         // update list of workspaces
         if( workspaces != null)
         {
            WorkspaceManagerSessionRemote workspaceManager = getWorkspaceManagerSession();
   
            for ( CaptureWorkspaceEntity workspace : workspaces )
            {
               workspaceManager.importWorkspace(workspace);
            }
         }

         //update object properties
         if ( objectProperties != null )
         {
            for ( CaptureObjectProperty objectProperty : objectProperties )
            {
                String value = objectProperty.getValue();
                
                if( value == null || value.isEmpty() )
                    continue;
                // StringTokenizer drops empty tokens, so a value with an empty field such as
                // "WS||Obj|Prop|V" counts only 4 tokens and is rejected as wrong syntax.
                StringTokenizer st = new StringTokenizer(value, "|");
                
                if( st.countTokens() != 5 )
                {
                    throw new RuntimeException("The value '" + value + "' + set in the moveplan has incorrect syntax.");
                }
                LOGGER.log(Level.INFO, "Value obtained from moveplan : " + value);
                
                String workspaceName = st.nextToken();
                String className = st.nextToken();
                String objectIdentifier = st.nextToken();
                String property = st.nextToken();
                String updateValue = st.nextToken();
                // Unescape &lt; and &gt; in the field name.
                property = property.replaceAll("&lt;", "<");
                property = property.replaceAll("&gt;", ">");
                LOGGER.log(Level.INFO, "Updating property : " + property + "");

                // "WS1|Cls|Obj|Name|42" becomes setObjectProperty("WS1", "Cls", "Obj", "Name=42").
                // The property name has already had &lt; and &gt; turned back into angle brackets.
                getWorkspaceManagerSession().setObjectProperty(workspaceName, className, objectIdentifier, property + "=" + updateValue);
                LOGGER.log(Level.INFO, "Property successfully updated.");
            }
         }
      }
      catch ( Exception e )
      {
          LOGGER.log(Level.SEVERE, e.getMessage(), e);
          throw e;
      }
      finally
      {
         // Closing the reader in finally releases it whether the paste succeeds or fails.
         reader.close();
      }
   }


   /**
    * Creates a new workspace with the given name and description from an exported file; the stack
    * trace is printed before the message-only rethrow.
    */
   public void cloneWorkspaceFromFile(String exportFileName, String workspaceName, String description)
   {
      try
      {
         getWorkspaceManagerSession().cloneWorkspaceFromFile(exportFileName, workspaceName, description);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         throw new RuntimeException(e.getMessage());
      }
   }


   /**
    * Copies an existing workspace, given by ID, into a new one with the given name and
    * description.
    */
   public void cloneWorkspaceFromID(String workspaceID, String workspaceName, String description)
   {
      try
      {
         getWorkspaceManagerSession().cloneWorkspace(workspaceID, workspaceName, description);
      }
      catch(Exception e)
      {
         throw new RuntimeException(e.getMessage());
      }
  }


  /**
   * Formats each HA token of the workspace as a multi-line block with its ID, source class and
   * short-style creation and modification dates. A workspace with no tokens yields an empty list.
   */
  public List<String> listImportHATokens(String workspaceID)
  {
     List<String> importHATokensForWS = new ArrayList<String>();

     try
     {
        CaptureWorkspaceEntity workspace = getWorkspaceManagerSession().loadWorkspace(workspaceID);
        List<ImportHATokenEntity> importHATokens = workspace.getImportHATokens();

        if ( importHATokens != null )
        {
           for ( ImportHATokenEntity token : importHATokens )
           {
              DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
              String createdDate = df.format(token.getDateCreated());
              String modifiedDate =df.format(token.getDateModifed());
              importHATokensForWS.add("Token ID: " + token.getTokenID() + "\n"+ "Source Class Name: "
                  + token.getSourceClassName() + "\n" + "Date Created: "+createdDate+"\n"+"Date Modified: "+modifiedDate+"\n\n" );
           }  
        }

        return importHATokensForWS;
     }
     catch(Exception e)
     {
        throw new RuntimeException(e.getMessage());
     }
  }


  public void deleteImportHAToken(String tokenID)
  {
     try
     {
        getImportManagerSession().deleteImportHAToken(tokenID);
     }
     catch ( Exception e )
     {
        throw new RuntimeException(e.getMessage());
     }
  }



  /**
   * Reports presence only: a null from getImportHAToken means false. Expiry is checked separately
   * by hasImportHATokenExpired.
   */
  public boolean checkImportHATokenExists(String tokenID)
  {
     try
     {
        ImportHATokenEntity token = getImportManagerSession().getImportHAToken(tokenID);
  
        return token != null;
     }
     catch ( Exception e )
     {
        throw new RuntimeException(e.getMessage());
     }
  }



  public boolean hasImportHATokenExpired(String tokenID)
  {
     try
     {
        return getImportManagerSession().hasImportHATokenExpired(tokenID);
     }
     catch ( Exception e )
     {
        throw new RuntimeException(e.getMessage());
     }
  }



  
  /**
   * Null or blank reads as 0; other text is parsed as an int.
   */
  public Integer getOrphanedImportTokensCheckInterval() throws Exception
  {
      String interval = getSystemManagerSession().getSetting("oracle.odc.orphaned_import_token_check_interval");
      return (interval != null && interval.trim().length()!=0 ? Integer.parseInt(interval) : 0);
  }
  
  public void setOrphanedImportTokensCheckInterval(Integer interval) throws Exception 
  {
      if ( interval==null )
          return;
      
      getSystemManagerSession().putSetting("oracle.odc.orphaned_import_token_check_interval", interval.toString());
  }
  /**
   *  Gets the maximum number of property updates allowed for each t2p.
   *  @return Maximum number of property updates allowed for each t2p.
   * @throws Exception
   */
  public Integer getMaxPropertyUpdatesT2P() throws Exception
  {
      String limit = getSystemManagerSession().getSetting("oracle.odc.max_property_updates_t2p");
      return Integer.valueOf(limit);
  }

  /**
   *  Sets the maximum number of property updates allowed for each t2p.
   *  @param limit Maximum number of property updates allowed for each t2p.
   * @throws Exception
   */
  public void setMaxPropertyUpdatesT2P(Integer limit) throws Exception
  {
      if( limit == null)
          return ;
      else if( limit < 1 )
          throw new RuntimeException("Invalid value. The minimum acceptable value for this attribute is 1.");
      
      getSystemManagerSession().putSetting("oracle.odc.max_property_updates_t2p", limit.toString());
  }

  
  /**
   *    Gets the value of an object's property, resolved by the workspace manager.
   *    
   *  @param workspaceName WorkspaceName specified in the values column of the moveplan
   *  @param className ObjectName specified in the values column of the moveplan
   *  @param objectIdentifier identifier specified in the values column of the moveplan
   *  @param propertyName name of the property
   *  @return Value of an object's property
   *    
   **/
  public String getObjectProperty(String workspaceName, String className, String objectIdentifier, String propertyName)
  {

      try
      {
          return  getWorkspaceManagerSession().getObjectProperty(workspaceName, className, objectIdentifier, propertyName);
      }
      catch( Exception e )
      {
          throw new RuntimeException (e.getMessage());
      }
  }

  
  /**
   *    Sets the value of an object's property through the workspace manager.
   *    
   *  @param propertyAssignmentString  assignment of the form PropertyName=value
   */
  public void setObjectProperty(String workspaceName, String className, String objectIdentifier, String propertyAssignmentString)
  {
      try
      {
          getWorkspaceManagerSession().setObjectProperty(workspaceName, className, objectIdentifier, propertyAssignmentString);
      }
      catch( Exception e )
      {
          throw new RuntimeException (e.getMessage());
      }
  }

  /**
   *    Sets the credentials to the values specified in the userName and password parameters. 
   *  @param objectIdentifier identifier specified in the values column of the moveplan
   *  @param userName username for the credentials
   *  @param password password for the credentials
   */
  public void setObjectCredentials(String workspaceName, String className, String objectIdentifier, String userName, String password) throws Exception
  {
      try
      {
          getWorkspaceManagerSession().setObjectCredentials(workspaceName, className, objectIdentifier, userName, password);
      }
      catch( Exception e )
      {
          throw new RuntimeException (e.getMessage());
      }
  }

  @Override
  public void updateScript(String workspaceName, String scriptName, String scriptFile) throws Exception {
      assertAdministrativeCaller();
      ScriptEntity updateScript = null;
      CaptureWorkspaceEntity workspace = null;
      File updateScriptFile = null;
      InputStream scriptIS = null;
      List<CaptureWorkspaceEntity> workspaces = getWorkspaceManagerSession().loadWorkspaces();
      if(workspaces.size() == 0){
          throw new RuntimeException("The current user doesnot have rights to any workspace");
      }
      // Validate workspace
      for(CaptureWorkspaceEntity sourceWS : workspaces){
          if(sourceWS.getWorkspaceName().equals(workspaceName)){
              workspace = sourceWS;
              break;
          }
      }
      if(workspace == null){
          throw new RuntimeException("No workspace found with the specified name");
      }
      try {
          // Validate script by scriptname in the workspace
          ScriptManagerSessionRemote scriptManager = getScriptManagerSession();
          List<ScriptEntity> allScripts = scriptManager.loadAllScripts(workspace.getWorkspaceID());
          if (allScripts != null) {
              for (ScriptEntity script : allScripts) {
                  if (scriptName.equals(script.getScriptName())) {
                      updateScript = script;
                      break;
                  }
              }
          }
          if (updateScript == null) {
              throw new RuntimeException("No script with name '" + scriptName
                      + "' was found in the specified workspace.");
          }
          // Update script database details
          updateScriptFile = new File(scriptFile);
          scriptIS = new FileInputStream(updateScriptFile);
          scriptManager.updateCaptureScript(updateScript);
          // Update script lob details
          if (scriptIS != null) {
              // Stream errors are rewrapped with a "Failed to import script." prefix, and the
              // stream is closed even when streaming fails.
              try{
                  BlobManager blobManager = new BlobManager();
                  blobManager.streamObjectToDatabase(updateScript.getScriptObjectEntity(), scriptIS);
              } catch (Exception ex) {
                  throw new RuntimeException("Failed to import script. " + ex.getMessage());
              } finally {
                  scriptIS.close();
              }
          }
      } catch (Exception e) {
          throw new RuntimeException(e.getMessage());
      } finally {
          if (scriptIS != null) {
              scriptIS.close();
          }
      }
  }

  // dynamic mbean stuff

  /**
    * Look up a description in the resource bundle. The key is the attribute
    * or operation name with the suffix _shortDescription.
    */
   @Override
   protected String getDescription(MBeanOperationInfo op)
   {
       String descKey = op.getName() + "_shortDescription";
       return descResBundle.getString(descKey);
   }

   @Override
   protected String getDescription(MBeanAttributeInfo attr)
   {
       String descKey = attr.getName() + "_shortDescription";
       return descResBundle.getString(descKey);
   }
   
    /**
     * Retrieve the name of this parameter, reflection does not give us the
     * parameter names -- however, we can get the annotation
     */
    @Override
    protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int paramNo)
    {
        String name = param.getName();
        Method m = getMethod(getMBeanInterface(), op);
        if (m != null) {
            Name pname = null;
            for (Annotation a: m.getParameterAnnotations()[paramNo]) {
                if (a instanceof Name)
                    pname = (Name)a;
            }
            if (pname != null)
                name = pname.value();
        }
        return name;
    }
    
    /**
     * Maps primitive type names such as "int" to their classes, because Class.forName cannot load
     * primitive types by name.
     */
    private static final Map<String, Class<?>> PRIMITIVES;
    static {
        PRIMITIVES = new HashMap<String, Class<?>>();
        Class<?>[] primitives = new Class[] {
            byte.class, 
            short.class, 
            int.class, 
            long.class, 
            float.class, 
            double.class, 
            char.class, 
            boolean.class };
        for (Class<?> c: primitives)
            PRIMITIVES.put(c.getName(), c);
    }
    
    /**
     * Rebuilds the interface Method from the operation's name and its parameter type names.
     * Primitives come from PRIMITIVES, and other types are loaded with the interface's class
     * loader without initializing them. Any lookup failure is rethrown unchecked with only the
     * message.
     */
    private static Method getMethod(Class<?> mbeanInterface, MBeanOperationInfo op)
    {
        String name = op.getName();
        MBeanParameterInfo[] params = op.getSignature();
        String[] paramTypes = new String[params.length];
        for (int i = 0; i < params.length; i++)
            paramTypes[i] = params[i].getType();
        
        try {
            ClassLoader loader = mbeanInterface.getClassLoader();
            Class<?>[] paramClasses = new Class[paramTypes.length];
            for (int i = 0; i < paramTypes.length; i++) {
                Class<?> c = PRIMITIVES.get(paramTypes[i]);
                if (c == null)
                    c = Class.forName(paramTypes[i], false, loader);
                paramClasses[i] = c;
            }
            return mbeanInterface.getMethod(name, paramClasses);
        } 
        catch (Exception e) 
        {
            throw new RuntimeException(e.getMessage());
        }
    }

   /**
    * Each session getter creates a new InitialContext and performs a fresh JNDI lookup on every
    * call; no reference is cached in this class.
    */
   private BundleManagerSessionRemote getBundleManagerSession() throws NamingException
   {
       InitialContext ctx = new InitialContext();       

       BundleManagerSessionRemote bundleManager = (BundleManagerSessionRemote) ctx.lookup(
           "BundleManagerSessionBean#oracle.odc.bundlemanager.BundleManagerSessionRemote");

       return bundleManager;
   }

   private ScriptManagerSessionRemote getScriptManagerSession() throws NamingException {
        InitialContext ctx = new InitialContext();
        return (ScriptManagerSessionRemote) ctx.lookup("ScriptManagerSessionBean#oracle.odc.scriptmanager.ScriptManagerSessionRemote");
    }
   
   /**
    * The system settings session is obtained through SystemManagerLookup.lookupLocal rather than a
    * remote JNDI name.
    */
   private SystemManagerSession getSystemManagerSession() throws NamingException
   {
      return SystemManagerLookup.lookupLocal(new InitialContext());
   }

   private WorkspaceManagerSessionRemote getWorkspaceManagerSession() throws NamingException
   {
       InitialContext ctx = new InitialContext();
      
       WorkspaceManagerSessionRemote workspaceManager = (WorkspaceManagerSessionRemote) ctx.lookup(
           "WorkspaceManagerSessionBean#oracle.odc.workspacemanager.WorkspaceManagerSessionRemote");

       return workspaceManager;
   }
   
   /**
    * Tries each candidate JNDI name in order and returns the first that resolves, logging each
    * failure at FINE. If all fail, the last NamingException is rethrown; the array is never empty,
    * so that exception is set whenever the loop finishes without a match.
    */
   private WorkspaceManagerSession getLocalWorkspaceManagerSession() throws NamingException
   {
       InitialContext ctx = new InitialContext();

       NamingException lastException = null;

       String[] lookupNames = {
           "WorkspaceManagerSessionBean#oracle.odc.workspacemanager.WorkspaceManagerSession",
           "WorkspaceManagerSessionBean!oracle.odc.workspacemanager.WorkspaceManagerSession",
           "java:global/capture/oddc-core/WorkspaceManagerSessionBean!oracle.odc.workspacemanager.WorkspaceManagerSession",
           "java:global/oddc-core/WorkspaceManagerSessionBean!oracle.odc.workspacemanager.WorkspaceManagerSession",
           "java:app/oddc-core/WorkspaceManagerSessionBean!oracle.odc.workspacemanager.WorkspaceManagerSession"
       };

       for (String lookupName : lookupNames)
       {
           try
           {
               WorkspaceManagerSession lookup = (WorkspaceManagerSession) ctx.lookup(lookupName);
               LOGGER.log(Level.FINE, "WorkspaceManagerSession lookup succeeded for " + lookupName);
               return lookup;
           }
           catch (NamingException e)
           {
               lastException = e;
               LOGGER.log(Level.FINE, "WorkspaceManagerSession lookup failed for " + lookupName, e);
           }
       }

       throw lastException;
   }

   private ImportManagerSessionRemote getImportManagerSession() throws NamingException
   {
       InitialContext ctx = new InitialContext();
      
       ImportManagerSessionRemote importManager = (ImportManagerSessionRemote) ctx.lookup(
           "ImportManagerSessionBean#oracle.odc.importmanager.ImportManagerSessionRemote");

       return importManager;
   }
   
   private BatchManagerSessionRemote getBatchManagerSession() throws NamingException
   {
       InitialContext ctx = new InitialContext();
      
       BatchManagerSessionRemote batchManager = (BatchManagerSessionRemote) ctx.lookup(
           "BatchManagerSessionBean#oracle.odc.batchmanager.BatchManagerSessionRemote");

       return batchManager;
   }

    /**
     * A missing value is reported as "" so callers never get null.
     */
    @Override
    public String getAuditableActions() throws Exception
    {
        String actions = getSystemManagerSession().getSetting("oracle.odc.audit_ids");
        actions =actions==null ? "" : actions ;
        return actions;
    }

   @Override
    public String getDocConversionMaxPaperSizeOIT() throws Exception
    {
        return getSystemManagerSession().getSetting("oracle.odc.doc_conversion_max_paper_size_oit");
    }

    @Override
    public void setDocConversionMaxPaperSizeOIT(String size) throws Exception
    {
      getSystemManagerSession().putSetting("oracle.odc.doc_conversion_max_paper_size_oit", size);
    }
   
    @Override
    public String getExternalProgramPaths() throws Exception
    {
        String paths = getSystemManagerSession().getSetting("oracle.odc.external_program_paths");
        return paths == null ? "" :paths;
    }

    /**
     * Null is stored as "", matching the getter's empty default.
     */
    @Override
    public void setExternalProgramPaths(String paths) throws Exception
    {
        getSystemManagerSession().putSetting("oracle.odc.external_program_paths", paths==null?"":paths);
    }

    @Override
    public String getRecognitionServiceJVMArgs()
            throws Exception {
        return getSystemManagerSession().getSetting("oracle.odc.ipservice.jvmargs");
    }

    @Override
    public void setRecognitionServiceJVMArgs(String args)
            throws Exception {
        getSystemManagerSession().putSetting("oracle.odc.ipservice.jvmargs", args);
    }

    @Override
    public String getEMailProcessorJavaMailProps() throws Exception
    {
        return getSystemManagerSession().getSetting("oracle.odc.importprocessor.email.javamail.properties");
    }

    @Override
    public void setEMailProcessorJavaMailProps(String properties) throws Exception
    {
        getSystemManagerSession().putSetting("oracle.odc.importprocessor.email.javamail.properties", properties);
    }

    /**
     * Null becomes the default of 300, and any value below 1 is rejected before it is stored; for
     * example 0 raises IllegalArgumentException and null stores "300".
     */
    @Override
    public void setOITTimeout(Integer timeout) throws Exception
    {
        timeout = timeout==null ? 300 : timeout;
        if ( timeout < 1 )
        {
            throw new IllegalArgumentException("value can not be less than 1");
        }
        getSystemManagerSession().putSetting("cec.capture.oilink.export.timeout.sec", String.valueOf(timeout));
    }

    /**
     * An unset or empty value reads as 300, the same default setOITTimeout applies to null.
     */
    @Override
    public Integer getOITTimeout() throws Exception
    {
        String timeout = getSystemManagerSession().getSetting("cec.capture.oilink.export.timeout.sec");
        return timeout != null && ! timeout.isEmpty() ? Integer.valueOf(timeout) : 300;
    }

    /**
     * The administrative check runs before EmailSource is created, so an unauthorized caller never
     * reaches the mail server. Any export failure is rethrown with only its message.
     */
    @Override
    public void exportIMAPEmailMessage(String emailServerName, Integer port, Integer iMAPConnectionSecurity,
                                       String emailAddress, String password, String messageId, String searchFolder, String exportFileName)
    {
        assertAdministrativeCaller();
        EmailSource emailSource = new EmailSource();

        try
        {
            emailSource.exportIMAPEmailMessage(emailServerName, port, iMAPConnectionSecurity, emailAddress, password,
                                                messageId, searchFolder, exportFileName);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Uses ExchangeEmailSource instead of EmailSource, with the same administrative check and the
     * same message-only rethrow.
     */
    @Override
    public void exportEWSEmailMessage(String exchangeServiceURL,String emailAddress, String password, String messageId, String searchFolder,
                                      String exportFileName) {
        assertAdministrativeCaller();
        ExchangeEmailSource exchangeEmailSource = new ExchangeEmailSource();
        try
        {
            exchangeEmailSource.exportEWSEmailMessage(exchangeServiceURL, emailAddress, password, messageId, searchFolder, exportFileName);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Null or blank reads as false; otherwise the result is true only for "true" in any letter
     * case.
     */
    @Override
    public Boolean getEMailProcessorDisablePlainAuth() throws Exception
    {
        String strDisableAuth = getSystemManagerSession().getSetting("oracle.odc.importprocessor.email.disable_plain_auth");
        return (strDisableAuth != null && strDisableAuth.trim().length()!=0?
                Boolean.parseBoolean(strDisableAuth) : false);
    }

    @Override
    public void setEMailProcessorDisablePlainAuth(Boolean disablePlainAuth) throws Exception
    {
        if (disablePlainAuth == null)
            return;

        getSystemManagerSession().putSetting("oracle.odc.importprocessor.email.disable_plain_auth",
                disablePlainAuth.toString());
    }

    /**
     * 
     * @return logoutRedirectURL
     * @throws Exception
     */
    public String getlogoutRedirectURL() throws Exception
    {
        return getSystemManagerSession().getSetting("oracle.odc.logout.redirect.url");
    }

    /**
     * 
     * @param logoutRedirectURL
     * @throws Exception
     */
    public void setlogoutRedirectURL(String logoutRedirectURL) throws Exception
    {
        if(logoutRedirectURL == null)
            logoutRedirectURL = "";

        getSystemManagerSession().putSetting("oracle.odc.logout.redirect.url", logoutRedirectURL);
    }

    public String getAdminLogoutRedirectURL() throws Exception
    {
        return getSystemManagerSession().getSetting("oracle.odc.admin.logout.redirect.url");
    }

    /**
     * As with setlogoutRedirectURL, null is stored as "", under the separate admin key.
     */
    public void setAdminLogoutRedirectURL(String adminLogoutRedirectURL) throws Exception
    {
        if (adminLogoutRedirectURL == null)
            adminLogoutRedirectURL = "";

        getSystemManagerSession().putSetting("oracle.odc.admin.logout.redirect.url",
                adminLogoutRedirectURL);
    }

    /**
     * Passes no subject and a logger to AdministrativeAccessUtil, and turns a negative answer into
     * an unchecked exception that stops the operation.
     */
    protected void assertAdministrativeCaller() {
        if (!AdministrativeAccessUtil.isAdministrativeRemoteCaller(null, LOGGER)) {
            throw new RuntimeException("The current user is not authorized to perform this action.");
        }
    }

    protected boolean isAdministrativeSubject(Subject subject) {
        return AdministrativeAccessUtil.isAdministrativeSubject(subject);
    }
    
    /**
     * Loaded once per instance for the JVM default locale when the instance is created; both
     * getDescription overrides read from it.
     */
    private final ResourceBundle descResBundle = ResourceBundle.getBundle("oracle.odc.resources.mbeans.mbeanResourceBundle", Locale.getDefault());
    
  }
