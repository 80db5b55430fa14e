/*
 * Serves system-wide configuration and lookups for the capture application: settings are stored as
 * SystemParameter rows through the JPA EntityManager and copied into JVM system properties, so
 * code that reads System.getProperty sees the same values. Other methods find pluggable commit,
 * export, batch-processor and import-source implementations through ServiceLoader, query roles
 * through CaptureOPSS, and queue email over JMS. Every business method calls requireRolesForRemote
 * first, and that check applies only when the call comes through SystemManagerRemote. Every
 * setting write or delete passes through validateSettingKey, which accepts only exact keys in the
 * persisted allowlist.
 */
package oracle.odc.systemmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import oracle.igf.ids.EntityNotFoundException;
import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.commit.CommitDriver;
import oracle.odc.entity.SystemParameter;
import oracle.odc.exception.CaptureException;
import oracle.odc.export.ExportDriver;
import oracle.odc.importprocessor.ImportSource;
import oracle.odc.security.CaptureIdentity;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.EjbInvocationUtil;
import oracle.odc.util.logger.LoggerUtil;
import oracle.security.idm.IMException;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.util.SubjectUtil;

@Stateless(name = "SystemManagerSessionBean", mappedName = "SystemManagerSessionBean")
public class SystemManagerSessionBean
       implements SystemManagerSession, SystemManagerRemote {

    private static final Logger LOGGER = LoggerUtil.getCaptureLogger("oracle.odc.resources.messages.ODCMessages");
    /**
     * Passed as the product scope to coms.loadWorkspaceObjects when batch-processor jobs for a
     * workspace are loaded.
     */
    public static final String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c79";

    /**
     * Feature ids compared by isFeatureSupported; any other id is reported as supported.
     */
    public static final String FEATURE_RECOGNITION_PROCESSOR = "RECOGNITION_PROCESSOR";
    public static final String FEATURE_SEARCHABLE_PDF = "SEARCHABLE_PDF";
    public static final String FEATURE_OCR = "OCR";
    private static final String ENT_ROLE_CAPTURE_USERS = "CaptureUsers";
    private static final String ENT_ROLE_CAPTURE_ADMINISTRATORS = "CaptureAdministrators";
    private static final String ENT_ROLE_CAPTURE_WORKSPACE_MANAGERS = "CaptureWorkspaceManagers";
    private static final String ENT_ROLE_CAPTURE_WORKSPACE_OBSERVERS = "CaptureWorkspaceViewers";
	  /**
	   * Role lists handed to requireRolesForRemote, ranging from administrators only up to all
	   * four capture roles; pick the list that matches who may call a remote method.
	   */
	  private static final String[] ALL_CAPTURE_ROLES = new String [] {"CaptureAdministrator", "CaptureWorkspaceManager", "CaptureUser", "CaptureWorkspaceViewer"};
    private static final String [] ADMIN_ROLES = new String [] {"CaptureAdministrator"};
    private static final String [] ADMIN_WORKSPACE_MANAGER_ROLES = new String [] {"CaptureAdministrator", "CaptureWorkspaceManager"};
    private static final String [] ADMIN_WORKSPACE_MANAGER_VIEWER_ROLES = new String [] {"CaptureAdministrator", "CaptureWorkspaceManager", "CaptureWorkspaceViewer"};
    /**
     * Allowlist of keys that putSetting, saveSettings and deleteSetting accept and that
     * isLoadableSystemSetting lets through; a key must appear here exactly (case-sensitive) to be
     * configurable.
     */
    private static final Set<String> PERSISTED_SYSTEM_PARAMETERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                "oracle.odc.systemid",
                "oracle.odc.import_job_refresh_interval",
                "oracle.odc.import_token_expiration",
                "oracle.odc.folder_import_directory_list",
                "oracle.odc.emailbroadcast.smtp_host",
                "oracle.odc.emailbroadcast.smtp_port",
                "oracle.odc.emailbroadcast.smtp_userid",
                "oracle.odc.emailbroadcast.smtp_password",
                "oracle.odc.emailbroadcast.smtp_ssl",
                "oracle.odc.emailbroadcast.smtp_start_tls",
                "oracle.odc.emailbroadcast.smtp_message_from",
                "oracle.odc.days_to_retain_batches",
                "oracle.odc.poll_for_client_bundles",
                "oracle.odc.client_user_data_location",
                "oracle.odc.gd_font_path",
                "oracle.odc.max_batch_search_rows",
                "oracle.odc.max_batch_db_rows",
                "oracle.odc.max_processing_attempts",
                "oracle.odc.offlinejob_processing_delay",
                "oracle.odc.audit_ids",
                "oracle.odc.importprocessor.email.connection_timeout",
                "oracle.odc.importprocessor.email.operation_timeout",
                "oracle.odc.importprocessor.email.connection_retries",
                "oracle.odc.importprocessor.email.javamail_debug",
                "oracle.odc.importprocessor.email.buffer_size",
                "oracle.odc.importprocessor.email.javamail.properties",
                "oracle.odc.orphaned_import_token_check_interval",
                "oracle.odc.max_property_updates_t2p",
                "system_upgrade",
                "oracle.odc.doc_conversion_max_paper_size_oit",
                "oracle.odc.external_program_paths",
                "oracle.odc.ipservice.jvmargs",
                "oracle.odc.importprocessor.email.disable_plain_auth",
                "oracle.odc.logout.redirect.url",
                "oracle.odc.admin.logout.redirect.url",
                "oracle.odc.advanced_recognition_symbologies",
                "oracle.odc.advanced_windows_engine_symbologies",
                "oracle.odc.advanced_recognition_timeout",
                "oracle.oddc.clientpage.cookie_allowlist",
                "oracle.odc.script_engine_allowed_packages",
                "cec.capture.oilink.export.timeout.sec"
            )));

    /**
     * Keys that validateSettingKey always rejects, even if they are also added to the persisted
     * allowlist, because the runtime check is evaluated first.
     */
    private static final Set<String> RUNTIME_ONLY_SYSTEM_PARAMETERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                "oracle.odc.capturedsn",
                "oracle.odc.startTime",
                "oracle.odc.native_path_capture",
                "oracle.odc.native_path_oit",
                "oracle.odc.native.oit.fonts",
                "oracle.odc.client_bundle_directory",
                "oracle.odc.xslt_path",
                "capture_third_party_jar",
                "oracle.odc.client_install_directory"
            )));

    /**
     * Keys that a remote caller without the administrator role may still read through getSetting;
     * each also appears in the persisted allowlist.
     */
    private static final Set<String> REMOTE_PUBLIC_READ_SYSTEM_PARAMETERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                "oracle.oddc.clientpage.cookie_allowlist",
                "oracle.odc.logout.redirect.url",
                "oracle.odc.admin.logout.redirect.url",
                "oracle.odc.gd_font_path",
                "cec.capture.oilink.export.timeout.sec"
            )));


    @PersistenceContext(unitName="capture-ds")
    private EntityManager em;

    @Resource
    protected SessionContext ctx;
    @EJB
    private CaptureObjectManagerSession coms;

    /**
     * Local callers pass with no check at all. For remote calls, the current JPS subject is tested
     * against the given roles, and on failure the error names the caller principal, or "current
     * user" when no context or principal is available.
     */
    private void requireRolesForRemote(String... roles) throws CaptureException {
        if (!isRemoteInvocation()) {
            return;
        }
        if (!CaptureOPSS.getInstance().isSubjectInRole(SubjectUtil.getCurrentSubject(), roles)) {
            String user = ctx != null && ctx.getCallerPrincipal() != null
                    ? ctx.getCallerPrincipal().getName() : "current user";
            throw new CaptureException("User " + user + " is not authorized to access this method.");
        }
    }

    private boolean isRemoteInvocation() {
        // The decision rests on the session context, so it reflects how the current bean
        // invocation arrived, including during nested this-calls.
        return EjbInvocationUtil.isInvokedThrough(ctx, SystemManagerRemote.class);
    }
    
    @Override
    public List<SystemParameter> loadSettings() throws CaptureException {
        requireRolesForRemote(ADMIN_ROLES);
        // Returns every stored row as is; rows are not filtered through isLoadableSystemSetting
        // here.
        Query qry = em.createNamedQuery("SystemParameter.loadParameters");
        List<SystemParameter> parameters = null;
        parameters = (List<SystemParameter>) qry.getResultList();
        return parameters;
    }
    
    @Override
    public void saveSettings(List<SystemParameter> parameters) throws CaptureException
    {
        requireRolesForRemote(ADMIN_ROLES);
        // The for header sits outside the try, so a null list fails with a raw
        // NullPointerException rather than a CaptureException.
        for (SystemParameter parameter: parameters)
           try {
               // Each parameter is validated, merged and mirrored in order; the first failure is
               // wrapped and stops the loop, but the system properties set for earlier entries
               // stay changed.
               validateSetting(parameter.getKey(), parameter.getValue());
               em.merge(parameter);
               System.getProperties().put(parameter.getKey(), parameter.getValue());
           }
           catch (Throwable t){
               throw new CaptureException(t);
           }
    }

    @Override
    public String getSetting(String key) throws CaptureException {
        // Remote reads of keys outside the public-read set need the administrator role; local
        // reads of any key are always allowed, and the key is not validated, so stored
        // runtime-only keys can still be read.
        if (isRemoteInvocation() && !REMOTE_PUBLIC_READ_SYSTEM_PARAMETERS.contains(key)) {
            requireRolesForRemote(ADMIN_ROLES);
        }
        SystemParameter sp = em.find(SystemParameter.class, key);
       String value = null;
       if (sp != null){
          // The refresh reloads the row from the database, so a value changed outside this
          // persistence context is picked up instead of a cached copy.
          em.refresh(sp);
             value = sp.getValue();
       }
          // Null is returned when no row exists; this method never falls back to system
          // properties.
          return value;	
    }
 
    @Override
    public void putSetting(String key, String value) throws CaptureException {
        requireRolesForRemote(ADMIN_ROLES);
        // Validation runs before any database access, so a rejected key or a null value never
        // creates a row or a system property.
        validateSetting(key, value);
        SystemParameter sp = em.find(SystemParameter.class, key);
        if(sp == null){
            //put new settings
            sp = new SystemParameter();
            sp.setKey(key);
            sp.setValue(value);
            em.persist(sp);
        }
        else{
            //update settings
            sp.setValue(value);
            em.merge(sp);
        }
        // Mirrors the value into the JVM so in-process readers see it without a database lookup.
        System.getProperties().put(key, value);
    }

    @Override
    public List<CommitDriver> loadCommitDrivers() throws CaptureException {
        requireRolesForRemote(ALL_CAPTURE_ROLES);
        List<CommitDriver> drivers = new ArrayList<>();
        // A new ServiceLoader is created on every call, so each call returns new provider
        // instances; the list is empty when no provider is registered.
        ServiceLoader sl = ServiceLoader.load(CommitDriver.class);
        Iterator ps = sl.iterator();
        while (ps.hasNext()) {
            CommitDriver icd = (CommitDriver) ps.next();
            drivers.add(icd);
        }
        return drivers;
    }
    
    @Override
    public List<ExportDriver> loadExportDrivers() throws CaptureException {
        requireRolesForRemote(ALL_CAPTURE_ROLES);
        List<ExportDriver> drivers = new ArrayList<>();
        ServiceLoader sl = ServiceLoader.load(ExportDriver.class);
        Iterator ps = sl.iterator();
        while (ps.hasNext()) {
            ExportDriver exportDriver =(ExportDriver) ps.next();
            drivers.add(exportDriver);
        }
        return drivers;
    }
    
    @Override
    public List<DCBatchProcessor> loadBatchProcessors() throws CaptureException {
        requireRolesForRemote(ALL_CAPTURE_ROLES);
        List<DCBatchProcessor> batchProcessors = new ArrayList<>();
        ServiceLoader sl = ServiceLoader.load(DCBatchProcessor.class);
        Iterator ps = sl.iterator();
        while (ps.hasNext()) {
            batchProcessors.add((DCBatchProcessor)ps.next());
        }
        return batchProcessors;
    }

    @Override
    public DCBatchProcessor findBatchProcessorByID(String className) throws CaptureException {
        // Providers are instantiated one by one until a match is found.
        requireRolesForRemote(ALL_CAPTURE_ROLES);
        ServiceLoader sl = ServiceLoader.load(DCBatchProcessor.class);
        Iterator ps = sl.iterator();
        while (ps.hasNext()) {
            DCBatchProcessor processor = (DCBatchProcessor)ps.next();
            // Matches Class.getName exactly, so nested provider classes must be named with their
            // binary '$' form; null is returned when nothing matches.
            if (processor.getClass().getName().equals(className))
                return processor;
        }
        return null;
    }
    
    @Override
    public List<BatchProcessorJob> loadBatchProcessorJobs(String workspaceID, String className) throws CaptureException {
        requireRolesForRemote(ADMIN_WORKSPACE_MANAGER_ROLES);
        // The className selects the type of workspace object to load, scoped to this product id.
        return coms.loadWorkspaceObjects(workspaceID, PRODUCT_ID, className);
        
    }
    public void deleteSetting(String key) throws CaptureException {
        requireRolesForRemote(ADMIN_ROLES);
        // A null key is ignored quietly, while an empty key or a key that is not allowlisted
        // throws.
        if(key == null)
            return;

        // Validation limits deletes to configurable keys, so runtime-only entries can never be
        // removed through this method.
        validateSettingKey(key);
        SystemParameter param = em.find(SystemParameter.class, key);
        if(param != null)
            em.remove(param);
        
//        If the key can also be found in system prop, remove it.
        if ( System.getProperties().containsKey(key) )
            System.getProperties().remove(key);
    }

    /**
     * Combines the key rules with a non-null value check; an empty string is an allowed value.
     */
    private static void validateSetting(String key, String value) throws CaptureException {
        validateSettingKey(key);
        if(value == null){
            throw new CaptureException("System setting value cannot be null.");
        }
    }

    /**
     * For example, "oracle.odc.days_to_retain_batches" returns normally, "oracle.odc.xslt_path"
     * throws as not configurable because it is runtime-only, and "   " throws as empty after
     * trimming.
     */
    private static void validateSettingKey(String key) throws CaptureException {
        if (key == null || key.trim().isEmpty()){
            throw new CaptureException("System setting key cannot be empty.");
        }
        if (!RUNTIME_ONLY_SYSTEM_PARAMETERS.contains(key)
                && PERSISTED_SYSTEM_PARAMETERS.contains(key)){
            return;
        }
        throw new CaptureException("System setting is not configurable: " + key);
    }

    /**
     * Gives a yes/no answer for a stored parameter: null parameters are rejected, and a null value
     * is replaced with "" so that only the key decides; rejected keys are logged as warnings
     * instead of thrown.
     */
    public static boolean isLoadableSystemSetting(SystemParameter param) {
        if (param == null) {
            return false;
        }
        try {
            validateSetting(param.getKey(), param.getValue() == null ? "" : param.getValue());
            return true;
        } catch (CaptureException e) {
            LOGGER.warning("Ignoring invalid system setting " + param.getKey()
                    + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public List<String> loadUserRoles(String userName) throws CaptureException {
    	requireRolesForRemote(ADMIN_WORKSPACE_MANAGER_VIEWER_ROLES);
    	List<String> userRoles = null;
    	CaptureOPSS captureOPSS = CaptureOPSS.getInstance();
        try {
			// Only EntityNotFoundException is translated into a user-not-found CaptureException;
			// any other exception propagates unchanged.
			userRoles = captureOPSS.loadUserRoles(userName);
		} catch (EntityNotFoundException e) {
			throw new CaptureException("User " + userName + " not found.");
		}
        return userRoles;
    }
    
    @Override
    public List<String> loadRoleRoles(String roleName) throws CaptureException {
    	requireRolesForRemote(ADMIN_WORKSPACE_MANAGER_VIEWER_ROLES);
    	List<String> roleRoles = null;
    	CaptureOPSS captureOPSS = CaptureOPSS.getInstance();		
		// Returns whatever CaptureOPSS returns, with no translation of exceptions.
		roleRoles = captureOPSS.loadRoleRoles(roleName);
		
        return roleRoles;
    }
    
    @Override
    public List<CaptureIdentity> userSearchInRole(String roleName, String searchString) throws CaptureException {    	
    	requireRolesForRemote(ADMIN_WORKSPACE_MANAGER_VIEWER_ROLES);
    	List<CaptureIdentity> roleUsers = new ArrayList<>();
    	CaptureOPSS captureOPSS = CaptureOPSS.getInstance();
        try {
        	// Search failures are logged and rethrown as a CaptureException, so callers can tell a
        	// failure apart from a search with no match.
        	roleUsers = captureOPSS.userSearchInRole(roleName,searchString);
		} catch (CaptureException | IMException ex) {
			LOGGER.warning(ex.getMessage());
			// A role the policy does not hold has no members.
			if (ex.getCause() instanceof PolicyObjectNotFoundException) {
				return roleUsers;
			}
			throw new CaptureException(ex);
		}
        return roleUsers;
    }
    
    @Override
    public List<CaptureIdentity> groupSearchInRole(String roleName, String searchString) throws CaptureException {    	
    	requireRolesForRemote(ADMIN_WORKSPACE_MANAGER_VIEWER_ROLES);
    	List<CaptureIdentity> roleGroups =  new ArrayList<>();
    	CaptureOPSS captureOPSS = CaptureOPSS.getInstance();
        try {
        	// As with the user search, failures are rethrown after a warning.
        	roleGroups = captureOPSS.groupSearchInRole(roleName,searchString);
		} catch (CaptureException | IMException ex) {
			LOGGER.warning(ex.getMessage());
			if (ex.getCause() instanceof PolicyObjectNotFoundException) {
				return roleGroups;
			}
			throw new CaptureException(ex);
		}
        return roleGroups;
    }
    
    @Override
    public void sendSystemEmail(List<String> recipients, String messageSubject, String messageText) throws CaptureException {
        requireRolesForRemote(ALL_CAPTURE_ROLES);
    	
    	Connection connection = null;
        try {
            InitialContext ic = new InitialContext();
            // Both the connection factory and the delivery queue come from JNDI by fixed names, so
            // they must be configured in the server for email to be queued.
            ConnectionFactory connectionFactory = (ConnectionFactory) ic.lookup("jms/capture-connection-factory");
            connection = connectionFactory.createConnection();
            // A non-transacted, auto-acknowledge session sends the message immediately rather than
            // as part of the caller's transaction.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue emailDeliveryQueue =  (Queue) ic.lookup("jms/capture-emaildelivery-queue");
            MessageProducer producer = session.createProducer(emailDeliveryQueue);
            MapMessage message = session.createMapMessage();
            message.setString("subject", messageSubject);
            message.setString("messageText", messageText);
            // Recipients travel as one newline-separated string, for example ["a@x", "b@x"]
            // becomes "a@x\nb@x"; a null list fails in String.join with an exception that is not
            // caught here.
            message.setString("recipients", String.join("\n", recipients));
            producer.send(message);
        } catch (JMSException | NamingException e) {
            LOGGER.info(e.getMessage());
            // Lookup and JMS failures are logged and then rethrown wrapped in a CaptureException.
            throw new CaptureException(e);
        } finally {
            // Closing the connection also closes the session and producer created from it; a
            // failure while closing is only logged so it does not hide the original outcome.
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    LOGGER.info(e.getMessage());
                }
            }
        }
    }
     @Override
    public List<ImportSource> loadImportSources() throws CaptureException {
        requireRolesForRemote(ALL_CAPTURE_ROLES);
         List<ImportSource> sources = new ArrayList<>();
         // Same discovery pattern as the driver loaders: fresh provider instances on each call,
         // and an empty list when no provider is registered.
         ServiceLoader sl = ServiceLoader.load(ImportSource.class);
         Iterator itr = sl.iterator();
         while (itr.hasNext()) {
             ImportSource icd = (ImportSource) itr.next();
             sources.add(icd);
         }
         return sources;
     }
     
    @Override
    public Boolean isFeatureSupported(String featureID) throws CaptureException {
        requireRolesForRemote(ADMIN_WORKSPACE_MANAGER_VIEWER_ROLES);
        // os.name is upper-cased so the prefix and substring tests ignore case; a null featureID
        // throws NullPointerException at the equals calls below.
        String osName = System.getProperty("os.name").toUpperCase();
        // Both branches of the nested if return, so a searchable-PDF request never falls through;
        // for example "Mac OS X" becomes "MAC OS X" and yields FALSE here and for OCR.
        if (featureID.equals(FEATURE_SEARCHABLE_PDF))
           if (!osName.startsWith("WINDOWS") && !osName.contains("LINUX"))
               return Boolean.FALSE;
           else
                return Boolean.TRUE;
        if (featureID.equals(FEATURE_RECOGNITION_PROCESSOR))
            return Boolean.TRUE;
        if (featureID.equals(FEATURE_OCR))
            return osName.startsWith("WINDOWS");
        // The recognition processor and any unknown feature id are both reported as supported.
        return Boolean.TRUE;
    }
    
    @Override
    public List<BatchProcessorJob> loadAllBatchProcessorJobs(String workspaceID) throws CaptureException{
        requireRolesForRemote(ADMIN_WORKSPACE_MANAGER_ROLES);
    	List<BatchProcessorJob> batchProcessorJob = new ArrayList<>();
    	ServiceLoader<DCBatchProcessor> sl = ServiceLoader.load(DCBatchProcessor.class);
    	Iterator<DCBatchProcessor> iter = sl.iterator();
    	DCBatchProcessor p = null;
    	while(iter.hasNext()){
    		p= iter.next();
    		if(p.getProcessorJobClass()!=null){
	    		// A direct this-call: the nested role check uses the same role list as the outer
	    		// one, and the job class is passed by canonical name, which for nested classes
	    		// differs from Class.getName.
	    		List<BatchProcessorJob> processorJList = loadBatchProcessorJobs(workspaceID, p.getProcessorJobClass().getCanonicalName());
	    		// Job lists from all processors that declare a job class are merged into one list;
	    		// processors with no job class are skipped.
	    		if(processorJList!=null) {
	    			batchProcessorJob.addAll(processorJList);
	    		}
    		}
    	}
    	
    	
    	return batchProcessorJob;
    }
}
