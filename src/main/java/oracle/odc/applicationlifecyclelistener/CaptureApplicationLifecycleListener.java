/*
 * Boots the server side of the capture application when the container starts it as a singleton,
 * and tears it down on shutdown. Startup runs in a fixed order: check the third-party libraries,
 * publish path and native-library system properties, write missing default settings, copy stored
 * settings into the JVM system properties, and run one-time upgrade steps if an upgrade marker is
 * set. It then waits for the security store, registers the management beans and starts a
 * non-persistent interval timer. Each tick of that timer rescans client bundles and re-creates the
 * timer from the current poll setting. Finally it signals readiness to the WebLogic ready-app
 * framework.
 */
package oracle.odc.applicationlifecyclelistener;

import com.oracle.outsidein.OutsideIn;

import java.io.File;
import java.lang.reflect.Field;
import java.security.AccessControlException;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import oracle.odc.bundlemanager.BundleManagerSession;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.SystemParameter;
import oracle.odc.exception.CaptureException;
import oracle.odc.mbeans.ODCSystemMBeanImpl;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionManagerSession;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.systemmanager.SystemManagerSessionBean;
import oracle.odc.util.IPServerUtil;
import oracle.odc.util.logger.LoggerUtil;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.oddc.data.Profile;
import oracle.oddc.data.ReleaseProcess;
import oracle.security.idm.IMException;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;

import org.apache.http.impl.client.HttpClients;

import weblogic.application.ready.ReadyLifecycleManager;

@Startup
@Singleton(name="CaptureApplicationLifecycleListener", mappedName="CaptureApplicationLifecycleListener")
public class CaptureApplicationLifecycleListener
{
	/**
	 * Logger tied to the capture message bundle; used for the OIT setup, upgrade and readiness
	 * messages, while most caught exceptions are only printed to standard error.
	 */
	private static final Logger LOGGER = LoggerUtil.getCaptureLogger( "oracle.odc.resources.messages.ODCMessages" );
	@Resource protected SessionContext ctx;
	@EJB private CaptureObjectManagerSession coms;
	@EJB private BundleManagerSession bms;
	@EJB private SystemManagerSession sysMan;
	@EJB private WorkspaceManagerSession wsms;
	@EJB private RecognitionManagerSession rms;
	
	@PersistenceContext(unitName = "capture-ds")
	private EntityManager em;
	
	/**
	 * Most recent interval timer for the bundle scan; replaced on every timeout, and checked at
	 * shutdown to decide whether to cancel it and unregister the MBeans.
	 */
	private Timer scanForBundlesTimer;
	/**
	 * Raw value of the "system_upgrade" setting, captured by isSystemUpgraded and read right after
	 * in startCapture; it stays set even after the upgrade steps clear the stored setting.
	 */
	private String upgradeFromToVersion;
	/**
	 * Set when an upgrade step fails for any workspace, so the upgrade marker is kept for a retry.
	 */
	private boolean upgradeIncomplete = false;
	private static final String DEFAULT_AUDIT_IDS = "1001,1004,1005,1006,1011,1014,2001,2002,2003";
	private static final String FIRST_UPGRADE = "111180_122100";
	private static final String CAPTURE_RELEASE_VERSION = "12.2.1.4.0";
	/**
	 * Set to true only for 64-bit Windows or Linux in initSystemDefaults, then confirmed or
	 * cleared by setOilinkPermission, and cleared if OutsideIn setup throws.
	 */
	public static boolean isOILinkSupported = false;
	
	@PostConstruct
	public void startCapture()
	{
		System.out.println( "Oracle WebCenter Enterprise Capture is starting..." );
		
		// Clears every timer the timer service reports for this bean before a new scan timer is
		// created, so a restart does not leave two scanners running.
		cancelAllTimers();
		
		try 
		{
			// check if required libraries are in place
			checkLibsEnvReady();
			
			// Any exception in this block, including a CaptureException from the library check, is
			// wrapped in a RuntimeException at the end, which aborts the bean's construction.
			initSystemDefaults();
			initSystemProperties(); // must be called before loadSystemProperties is called.
									// loads default properties
			
			loadSystemProperties();
			
			// Both upgrade steps run only when the "system_upgrade" setting is non-blank; it is
			// cleared after them when no workspace failed, so the next start skips them.
			if ( isSystemUpgraded() )
			{
				upgradeRecognitionJobs();
				
				// Client profiles are converted only when the marker equals FIRST_UPGRADE.
				if ( upgradeFromToVersion.equals(FIRST_UPGRADE))
					upgradeClientProfiles();

				// Cleared once, after both steps, only when no workspace failed in either.
				if (!upgradeIncomplete)
					sysMan.putSetting("system_upgrade", "");
			}
						
			CaptureOPSS opss = null;
			
			// The loop allows attempts numbered 1 to 60; after each failure it sleeps one second,
			// including after the 60th, and the stack trace is printed only for that last failure.
			int     count       = 0;
			
			// retry once a second, up to 60 attempts
			while (count <= 59)
			{
				System.out.println( "Attempt: " + (count + 1) + " to connect to the security store");
				
				try 
				{	// verify connection to opss
					opss = CaptureOPSS.getInstance();
					break;
				}
				catch( Exception t  )
				{	//swallow for now
					if ( count >=59 )
						t.printStackTrace();
				}

				// An interruption here throws InterruptedException, which the outer catch turns
				// into a RuntimeException.
				Thread.sleep( 1000 );
				
				count++;
			}				

			// If all attempts failed, opss stays null and the default-user and upgrade-permission
			// steps are skipped, but startup carries on.
			try 
			{ 
				// add default admin user if necessary 
				if ( opss != null)
					opss.initDefaultUser();
				// register the workspace and object resource types if missing
				if ( opss != null)
					opss.initializeCaptureSecurity();
			}
			catch (AccessControlException ace) 
			{
				ace.printStackTrace();
			}
			catch (IMException ime) 
			{
				ime.printStackTrace();
			}
			catch (InvalidArgumentException iae) 
			{
				iae.printStackTrace();
			}
			catch (PolicyObjectNotFoundException ponfe) 
			{
				ponfe.printStackTrace();
			}
			catch (PolicyStoreException pse) 
			{
				pse.printStackTrace();
			}
			catch (PrivilegedActionException pae) 
			{
				pae.printStackTrace();
			}
			catch (Exception t)
			{
				t.printStackTrace();
			}
			finally 
			{   
				// Runs whatever happens in the default-user step, so the MBeans are registered
				// even when the security store was never reached.
				ODCSystemMBeanImpl.register();
			}
				
			try 
			{	// kick off the client bundle scanner
				bms.scanForBundles();
				String strPoll = sysMan.getSetting("oracle.odc.poll_for_client_bundles");
				TimerConfig config = new TimerConfig();
				config.setPersistent(false);
				config.setInfo(null); 
				
				// The poll setting is in seconds; blank or missing falls back to 30, so the first
				// delay and the interval are both 30 * 1000 = 30000 ms. A non-numeric value throws
				// NumberFormatException, which is not a CaptureException and so aborts startup.
				long timer = Long.parseLong((strPoll != null && !strPoll.trim().isEmpty()) ? strPoll : "30") * 1000;
				
				scanForBundlesTimer = ctx.getTimerService().createIntervalTimer(timer,timer,config);
			}
			catch (CaptureException t)
			{
				t.printStackTrace();
			}
			
			try 
			{   // check for all required upgrade permissions
				if ( opss != null)
					opss.checkUpgradePermissions();
			}
			catch (Exception t)
			{
				t.printStackTrace();
			}
		}
		catch (Exception t)
		{
			throw new RuntimeException(t);
		}
		
		try 
		{
			// Readiness is signalled only after the scan timer exists; a failure here is logged
			// and does not stop the bean.
			ReadyLifecycleManager.getInstance().ready();
			
		} catch (Exception ex) {
			
			LOGGER.severe(ex.getMessage());
		}

		int status = ReadyLifecycleManager.getInstance().getReadyStatus();		
		LOGGER.info("Ready App Framework Status:" + status);
	}

	@PreDestroy
	public void terminateCapture()
	{
		// Marked not ready first, before any services are stopped.
		ReadyLifecycleManager.getInstance().notReady();
		
		try 
		{   //make sure the ipservice is stopped at this point
			IPServerUtil.stopRecognitionServiceInstance();
		}
		catch (CaptureException t1) 
		{
			t1.printStackTrace();
		}
		
	    // MBeans are unregistered only inside this check, so if the scan timer was never created
	    // they stay registered.
	    if ( scanForBundlesTimer != null )
		{
			try
			{
				scanForBundlesTimer.cancel();
			}
			catch  (Throwable t)
			{
				t.printStackTrace();
			}
			
			try
			{   
				ODCSystemMBeanImpl.unregisterMBeans();
			}
			catch  (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	@Timeout
	public void scanForFiles( javax.ejb.Timer timer)
	{
		// Cancels the timer that fired and schedules a fresh one in finally, so each tick re-reads
		// the poll setting; for example a setting of "45" makes the next interval 45000 ms.
		timer.cancel();
		
		try
		{   
			bms.scanForBundles();
		} 
		catch (CaptureException t1) 
		{
			t1.printStackTrace();
		}
		finally 
		{
			// Rescheduling is attempted even when the scan failed; if reading the setting throws
			// CaptureException, no new timer is made and scanning stops until the next start.
			try 
			{
				TimerConfig config = new TimerConfig();
				config.setPersistent(false);
				config.setInfo(null); 
				String strPoll = sysMan.getSetting("oracle.odc.poll_for_client_bundles");
				
				long interval = Long.parseLong((strPoll != null && !strPoll.trim().isEmpty()) ? strPoll : "30") * 1000;
				
				scanForBundlesTimer = ctx.getTimerService().createIntervalTimer(interval,interval,config);
			} 
			catch (CaptureException t2) 
			{
				t2.printStackTrace();
			}
		}
	}

	private void cancelAllTimers() 
	{
		TimerService timerService = ctx.getTimerService();

        Collection<Timer> timers = timerService.getTimers();

        for (Timer timer : timers) {
            try 
            {
                timer.cancel();
            }
            catch (Throwable t) 
            {
                t.printStackTrace();
            }
        }
	}
	
	/**
	 * Depends on the private static usr_paths field of ClassLoader; getDeclaredField throws if it
	 * is absent, and the only caller catches that. The path is compared by exact string match, so
	 * a duplicate is skipped; otherwise ["a","b"] plus "c" becomes ["a","b","c"].
	 */
	private  void addToLibraryPath(String pathToAdd) throws Exception
	{
		// appends the path to the JVM's native library search paths via reflection
	    final Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
	    usrPathsField.setAccessible(true);
	    
	    // The field is static, so the get and set calls pass null as the instance.
	    final String[] paths = (String[])usrPathsField.get(null);
	    
	    //check if the path to add is already present
	    for (final String path : paths) 
	    {
	        if (path.equals(pathToAdd)) 
	        {
	            return;
	        }
	    }

	    //add the path
	    final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
	    newPaths[newPaths.length - 1] = pathToAdd;
	    usrPathsField.set(null, newPaths);
	}
	
	private void  initSystemDefaults()
	{
		// put is used rather than setProperty because the map returns an Object, not a String.
		System.getProperties().put("oracle.odc.capturedsn", em.getProperties().get("javax.persistence.jtaDataSource"));
		
		// record the time capture started
		long currentTime = System.currentTimeMillis();	
		System.setProperty("oracle.odc.startTime", String.valueOf(currentTime));
		
		String oracleHome = System.getProperty("oracle.capture.home");
		String mwHome = System.getenv("MW_HOME");
		
		// Without oracle.capture.home only the data source name and the start time are published;
		// no paths are set and OIT is not set up.
		if ( oracleHome != null)
		{
			String captureNativePath = oracleHome + File.separator + "capture" + File.separator + "bin" + File.separator;
			String oitNativePath = mwHome + File.separator+ "oit" + File.separator;
									
			// Both values are upper-cased, so the branches below compare with upper-case literals.
			// For example, on Linux with os.arch "amd64", captureNativePath ends in
			// "capture/bin/linux" and oitNativePath ends in "oit/linux64/lib/contentaccess".
			String osName = System.getProperty("os.name").toUpperCase();
			String osArch = System.getProperty("os.arch").toUpperCase();
			boolean isWindows = false;

			if (osName.startsWith("WINDOWS"))
			{
				isWindows = true;
				if (osArch.contains("64"))
				{	
					oitNativePath += "windows-amd64";
					captureNativePath += "win64";
					isOILinkSupported = true;
				}
				else
				{	
					oitNativePath += "win32";
					captureNativePath += "win32";
				}
			}
			else if (osName.equals("LINUX"))
			{
				if (osArch.contains("64"))
				{
					isOILinkSupported = true;
					oitNativePath += "linux64";
				}
				else
				{
					oitNativePath += "linux";
				}

				captureNativePath += "linux";
			}		
			else if(osName.equals("AIX"))
			{
				oitNativePath += "aix";
				captureNativePath += "aix";
			}
			else if (osName.startsWith("HP-UX"))
			{
				if (osArch.contains("IA64"))
				{
					captureNativePath += "hpux-ia64";
					oitNativePath += "hpux-ia64";
				}
				else
				{
					captureNativePath += "hpux";
					oitNativePath += "hpux";
				}
			}
			else if (osName.indexOf("SOLARIS") >= 0 || osName.indexOf("SUNOS") >= 0) 
			{	// see if this is an sparc system
				if (osArch.contains("SPARC"))
				{
					oitNativePath += "solaris";
					// The case-insensitive compare matters because osArch is already upper-case.
					if (osArch.equalsIgnoreCase("sparcv9"))
						captureNativePath += "solaris-sparc64";
					else
						captureNativePath += "solaris-sparc32";
				}
				else 
				{	// we'll assume its x86
					oitNativePath += "solaris-x86";
					if (osArch.contains("64"))
						captureNativePath += "solaris-x64";
					else
						captureNativePath += "solaris-x86";
				}
			}
			else
			{	// other platforms have no native paths
				captureNativePath = "";
				oitNativePath = "";
			}
							
			// The contentaccess suffix is not added to the empty path used for other platforms.
			if(!oitNativePath.isEmpty())
				oitNativePath += File.separator + "lib" + File.separator + "contentaccess";
			
			System.getProperties().put("oracle.odc.client_bundle_directory", oracleHome + File.separator + "capture" + File.separator + "clientbundles");
			System.getProperties().put("oracle.odc.xslt_path", oracleHome + File.separator + "capture" + File.separator + "xslt");
			System.getProperties().put("capture_third_party_jar", mwHome + File.separator + "oracle_common" + File.separator + "modules" + File.separator + "thirdparty" ); 
			System.getProperties().put("oracle.odc.native_path_capture", captureNativePath);
			System.getProperties().put("oracle.odc.native_path_oit", oitNativePath);
			System.getProperties().put("oracle.odc.client_install_directory", oracleHome + File.separator + "capture" + File.separator + "clientinstall");
			
			// When setting up OIT fails, the flag is cleared and startup continues with the
			// default method.
			if(isOILinkSupported)
			{
				try 
				{
					//initializing the oilink, on failure allowing default flow to kick in.
					setOilinkPermission(oitNativePath, isWindows);
					OutsideIn.setLocation(new File(oitNativePath));	
				} 
				catch (Exception ex) 
				{
					LOGGER.log(Level.WARNING,  "error initializing oilink, switching back to default method.", ex);
					isOILinkSupported = false;
				}
			}
			
			// Only the Windows branch adds the capture native directory to the library path at
			// runtime; other platforms get only the system property.
			if (isWindows)
			{
				try
				{
					// on windows only, add the capture native libraries to the library path
					addToLibraryPath(captureNativePath);
				}
				catch (Exception ex)
				{	//swallow for now, no retries as of now 
					System.out.println(ex.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * Builds the executable path from the OIT directory, adding ".exe" on Windows. It then tries
	 * to make the file executable for all users, because passing false makes the permission apply
	 * beyond the owner. The flag is finally set from a fresh exists-and-executable check, so a
	 * missing file or a failed chmod always clears it.
	 */
	private void setOilinkPermission(String oitNativePath,boolean isWindows) 
	{
		// uses File.setExecutable to make oilink executable for all users if needed
		
		String oilinkPath = oitNativePath + File.separator + "oilink"+(isWindows ? ".exe":"");
		LOGGER.log(Level.FINE,"oilinkPath = "+oilinkPath);
		
		File file = new File(oilinkPath);
		LOGGER.log(Level.FINE,"file.getAbsolutePath() = "+file.getAbsolutePath());
		LOGGER.log(Level.FINE,"file.exists() = "+file.exists());
		LOGGER.log(Level.FINE,"file.canExecute() = "+file.canExecute());		
		LOGGER.log(Level.FINE,"user.name = "+System.getProperty("user.name"));

		if (!file.exists())
		{
			LOGGER.log(Level.SEVERE,oilinkPath+" does not exist, switching back to default method.");
		}
		else if (!file.canExecute())
		{
			LOGGER.log(Level.INFO,"oilink does not have executable permissions:"+file.canExecute());
			LOGGER.log(Level.INFO,"trying to set executable permission on oilink..");			
			boolean success = file.setExecutable(true, false);			
			if(!success)
			{	
					LOGGER.log(Level.INFO,"failed to set the executable permission on oilink");
			}
			LOGGER.log(Level.INFO,"oilink permission status = "+file.canExecute());
		}

		if (file.exists() && file.canExecute())
		{
			LOGGER.log(Level.INFO,"oilink has executable permissions:"+file.canExecute());
			isOILinkSupported = true;
		}
		else
		{
			isOILinkSupported = false;
		}
	}
	
	
	/**
	 * Settings are read once at the start, and each absent key is written with its default;
	 * existing values are never overwritten. This must come before loadSystemProperties so the
	 * defaults reach the JVM properties.
	 */
	private void initSystemProperties() throws CaptureException
	{
		List<SystemParameter> settings = sysMan.loadSettings();
		
		if(!parameterExists(settings, "oracle.odc.systemid"))
			sysMan.putSetting("oracle.odc.systemid", "Capture_01");
		
		if(!parameterExists(settings, "oracle.odc.days_to_retain_batches"))
			sysMan.putSetting("oracle.odc.days_to_retain_batches", "5");
		
		if(!parameterExists(settings, "oracle.odc.import_job_refresh_interval"))
			sysMan.putSetting("oracle.odc.import_job_refresh_interval", "60");
		
		if(!parameterExists(settings, "oracle.odc.import_token_expiration"))
			sysMan.putSetting( "oracle.odc.import_token_expiration", "5");
		
		if(!parameterExists(settings, "oracle.odc.folder_import_directory_list"))
			sysMan.putSetting("oracle.odc.folder_import_directory_list", "");
		
		if(!parameterExists(settings, "oracle.odc.poll_for_client_bundles"))
			sysMan.putSetting( "oracle.odc.poll_for_client_bundles", "30");
		
		if(!parameterExists(settings, "oracle.odc.max_batch_search_rows"))
			sysMan.putSetting( "oracle.odc.max_batch_search_rows", "100");
		
		if(!parameterExists(settings, "oracle.odc.max_batch_db_rows"))
			sysMan.putSetting("oracle.odc.max_batch_db_rows", "100");
		
		if(!parameterExists(settings, "oracle.odc.emailbroadcast.smtp_host"))
			sysMan.putSetting("oracle.odc.emailbroadcast.smtp_host", "");		
		
		if(!parameterExists(settings, "oracle.odc.emailbroadcast.smtp_port"))
			sysMan.putSetting("oracle.odc.emailbroadcast.smtp_port", "993");
		
		if(!parameterExists(settings, "oracle.odc.emailbroadcast.smtp_port"))
			sysMan.putSetting("oracle.odc.emailbroadcast.smtp_port", "");
		
		if(!parameterExists(settings, "oracle.odc.emailbroadcast.smtp_ssl"))
			sysMan.putSetting("oracle.odc.emailbroadcast.smtp_ssl", Boolean.toString(true));
		
		if(!parameterExists(settings, "oracle.odc.emailbroadcast.smtp_start_tls"))
			sysMan.putSetting("oracle.odc.emailbroadcast.smtp_start_tls", Boolean.toString(false));
		
		if(!parameterExists(settings, "oracle.odc.advanced_recognition_timeout"))
			sysMan.putSetting("oracle.odc.advanced_recognition_timeout", "120");
		
		if(!parameterExists(settings, "oracle.odc.advanced_recognition_symbologies"))
			sysMan.putSetting("oracle.odc.advanced_recognition_symbologies", "0");
		
		if(!parameterExists(settings, "oracle.odc.advanced_windows_engine_symbologies"))
			sysMan.putSetting("oracle.odc.advanced_windows_engine_symbologies", "");
		
		if(!parameterExists(settings, "oracle.odc.gd_font_path"))
			sysMan.putSetting("oracle.odc.gd_font_path", "");
		
		if(!parameterExists(settings, "oracle.odc.max_processing_attempts"))
			sysMan.putSetting("oracle.odc.max_processing_attempts", "5");
		
		if(!parameterExists(settings, "oracle.odc.offlinejob_processing_delay"))
			sysMan.putSetting("oracle.odc.offlinejob_processing_delay", "5");
		
		if(!parameterExists(settings, "oracle.odc.audit_ids"))
			sysMan.putSetting("oracle.odc.audit_ids", DEFAULT_AUDIT_IDS);
		
		if(!parameterExists(settings, "oracle.odc.importprocessor.email.connection_timeout"))
			sysMan.putSetting("oracle.odc.importprocessor.email.connection_timeout", "120000");
		
		if(!parameterExists(settings, "oracle.odc.importprocessor.email.operation_timeout"))
			sysMan.putSetting("oracle.odc.importprocessor.email.operation_timeout", "120000");
		
		if(!parameterExists(settings, "oracle.odc.importprocessor.email.connection_retries"))
			sysMan.putSetting("oracle.odc.importprocessor.email.connection_retries", "0");
		
		if(!parameterExists(settings, "oracle.odc.importprocessor.email.javamail_debug"))
			sysMan.putSetting("oracle.odc.importprocessor.email.javamail_debug", Boolean.toString(false));

		if(!parameterExists(settings, "oracle.odc.importprocessor.email.buffer_size"))
			sysMan.putSetting("oracle.odc.importprocessor.email.buffer_size", "262144");
		
		if(!parameterExists(settings, "oracle.odc.max_property_updates_t2p"))
			sysMan.putSetting("oracle.odc.max_property_updates_t2p", "1");
		
		if(!parameterExists(settings, "oracle.odc.doc_conversion_max_paper_size_oit"))
			sysMan.putSetting("oracle.odc.doc_conversion_max_paper_size_oit", "");

		if(!parameterExists(settings, "oracle.odc.ipservice.jvmargs"))
			sysMan.putSetting("oracle.odc.ipservice.jvmargs", "");
		
		if(!parameterExists(settings, "oracle.odc.importprocessor.email.disable_plain_auth"))
			sysMan.putSetting("oracle.odc.importprocessor.email.disable_plain_auth", Boolean.toString(false));
		
		if(!parameterExists(settings, "oracle.odc.client_user_data_location"))
			sysMan.putSetting("oracle.odc.client_user_data_location", "");
	}
	
	/**
	 * A null list counts as no parameters, which makes initSystemProperties write every default.
	 */
	private Boolean parameterExists( List<SystemParameter> settings, String paramName)
	{
		if (settings == null)
			return false;
		
		for (SystemParameter param : settings)
		{
			if (param.getKey().equals(paramName))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Reads every stored parameter and copies only those that
	 * SystemManagerSessionBean.isLoadableSystemSetting accepts into the JVM-wide system
	 * properties.
	 */
	private void loadSystemProperties()
	{
		Properties props = System.getProperties();
		Query qry = em.createNamedQuery("SystemParameter.loadParameters");
		
		List<SystemParameter> parameters = qry.getResultList();
		
		for (SystemParameter param : parameters)
		{
			if (SystemManagerSessionBean.isLoadableSystemSetting(param) == false)
				continue;
			
			String value = param.getValue();
			// Null is turned into an empty string because Properties, as a Hashtable, rejects null
			// values.
			value = value == null ? "" : value;
			props.put(param.getKey(), value);
		}
	}

	/**
	 * Each workspace is handled in its own try, so one failing workspace does not stop the rest;
	 * failures are logged at WARNING and keep the upgrade marker set.
	 */
	private void upgradeRecognitionJobs() throws CaptureException
	{	// set default decoder settings on jobs that have no decoder
		List<CaptureWorkspaceEntity> allWorkspaces = wsms.loadAllWorkspacesForT2P();
		
		for (CaptureWorkspaceEntity workspace : allWorkspaces)
		{	
			try
			{   //need to iterate on exceptions thrown from t2p
				List<RecognitionJob> jobs = rms.loadJobs(workspace.getWorkspaceID());
				
				for ( RecognitionJob job : jobs)
				{	
					// Only jobs with no decoder are changed; they get the fixed values below. Jobs
					// that already have a decoder are left alone, so running this again changes
					// nothing.
					if ( job.getDecoder() == null)
					{	
						job.setDecoder( 1 );
						job.setMaxBarcodes(1);
						job.setMinHeight(0.5);
						job.setMaxWidth(2.0);
						job.setUnitMeasure(0);
						job.setMinChars(1);
						rms.updateJob(job);
					}
				}
			}
			catch (Throwable t)
			{
				upgradeIncomplete = true;
				LOGGER.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}
	
	/**
	 * Turns each profile's batch processor into a single default release process named from the
	 * resource bundle, keeping the processor and job IDs. It then nulls the batch processor ID, so
	 * a repeated run skips profiles that were already converted.
	 */
	private void upgradeClientProfiles() throws CaptureException
	{
		List<CaptureWorkspaceEntity> allWorkspaces = wsms.loadAllWorkspacesForT2P();
		
		for (CaptureWorkspaceEntity workspace : allWorkspaces)
		{	
			try
			{   //need to iterate on exceptions thrown from t2p
				List<Profile> profiles = coms.loadWorkspaceObjects(workspace.getWorkspaceID(), "8868b691-33c5-4d59-89db-efe7716b9c79", Profile.class.getName());
				
				for ( Profile profile : profiles)
				{	
					String batchProcessorID = profile.getBatchProcessorID();
					
					if ( batchProcessorID != null)
					{
						// Looked up for each profile; a missing bundle or key throws, which the
						// per-workspace catch logs, and that workspace's remaining profiles are
						// skipped.
						ResourceBundle resources = ResourceBundle.getBundle ("oracle.odc.resources.oddc-coreBundle", Locale.getDefault());
						ReleaseProcess releaseProcess = new ReleaseProcess();
						releaseProcess.setName( resources.getString("DEFAULT_RELEASE_PROCESS") );
						releaseProcess.setDefaultRelease(true);
						releaseProcess.setProcessorID(batchProcessorID);
						releaseProcess.setJobID(profile.getBatchProcessorJobID());
						ArrayList<ReleaseProcess> releaseProcesses = new ArrayList<ReleaseProcess>();
						releaseProcesses.add(releaseProcess);
						profile.setReleaseProcesses(releaseProcesses);
						profile.setBatchProcessorID(null);
						coms.updateWorkspaceObject(profile.getProfileID(), profile);
					}
				}
			}
			catch (Throwable t)
			{
				upgradeIncomplete = true;
				LOGGER.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}
	
	/**
	 * Stores the marker in upgradeFromToVersion as a side effect; a blank or whitespace-only value
	 * counts as not upgraded.
	 */
	private boolean isSystemUpgraded() throws CaptureException
	{
		upgradeFromToVersion = sysMan.getSetting("system_upgrade");
		
		if (upgradeFromToVersion != null && ! upgradeFromToVersion.trim().isEmpty())
			return true;
		
		return false;
	}

	/**
	 * With the constant as set, the comparison always holds, so a default HTTP client is always
	 * created to force the Apache HttpClient classes to load. A NoClassDefFoundError becomes a
	 * CaptureException, which startCapture wraps to abort startup; other linkage errors are not
	 * caught here.
	 */
	private void checkLibsEnvReady() throws CaptureException 
	{
		LOGGER.log(Level.INFO, "*** Check if required thirdparty libraries are loaded ... ***");
		
		try 
		{	
			if ("12.2.1.4.0".equals(CAPTURE_RELEASE_VERSION))
        		HttpClients.createDefault();
			
		} 
		catch (NoClassDefFoundError ncdfe) 
		{
			LOGGER.log(Level.SEVERE, "*** Server classpath not updated , Please make appropriate changes to setUserOverrides script (Refer Doc ID 3072581.1) and restart capture server !!! ***");
			throw new CaptureException("Domain setup incomplete , please fix capture thirdparty requirements via setUserOverrides script !!");
		}
		
	}
}
