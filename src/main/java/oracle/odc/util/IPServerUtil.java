/*
 * Launches a separate JVM running IPServer with the barcode RecognitionService class, reaches its
 * RMI registry on a localhost port, and asks the Service Manager bound there for a service
 * instance. newRecognitionServiceInstance drives the flow: it picks a port and calls
 * startIPServerForRecognition. That method assembles JVM options for startIPServerJVM, which
 * starts the process and polls for the registry. The lookup is then retried until a service is
 * created. The static ipServerPort is the only shared state, letting later calls and
 * stopRecognitionServiceInstance reach the same server.
 */
package oracle.odc.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;

import oracle.capture.barcoderecognition.RecognitionService;
import oracle.capture.ipservice.IPServer;
import oracle.capture.ipservice.ServiceManager;
import oracle.odc.exception.CaptureException;
import oracle.odc.util.logger.BatchProcessorLogger;

/**
 *
 * IPServerUtil is responsible for starting the IPServer as a separate
 * process where it loads and instantiates a service that will process and return results
 * to ODC. This will include
 *     starting a barcoder service for providing barcoding capabilities to ODC
 *
 */
public class IPServerUtil
{

	private static final String ENV_IPSERVER_JVMARGS 	= "IPSERVER_JVM_ARGS";
	private static final String ENV_IPSERVER_CLASSPATH 	= "IPSERVER_CLASSPATH";

	private static final String SERVICE_MANAGER 	= "Service Manager";
	private static final String DEFAULT_MAX_HEAP 	= "-Xmx1024m";
	/**
	 * Bounds both the start loop and the lookup loop in newRecognitionServiceInstance, so each
	 * gives up on its fifth failure.
	 */
	private static final int MAX_CONNECTION_RETRIES = 5;   		// for port retries in the OS
	private static final int MAX_START_CHECKS		= 20;   	// 20 checks for the ipserver process to be started
	private static final int CHECK_PAUSE			= 500;   	// 500ms pause between checks
	
	/**
	 * 0 means no start has succeeded in this JVM. It is written only after
	 * startIPServerForRecognition returns and is never reset, so after a stop the next request
	 * still tries the same port first.
	 */
	private static int ipServerPort = 0; 						// will be originally set to 0 or some legitimate port

	/**
	 *
	 * @param serviceProvider Name of the barcode service to load in the IPService
	 * @param logger BatchProcessorLogger to write traces to the server side as well
	 * @return
	 * @throws CaptureException throws a CapturException if IPConnection problem or cannot create a recognition service
	 */
	public static synchronized RecognitionService newRecognitionServiceInstance(String serviceProvider, BatchProcessorLogger logger) throws CaptureException
	{
		Registry reg = null;
		RecognitionService recService = null;
		int attempts = 0;
		// A remembered port is tried first; if LocateRegistry fails, reg stays null and the loop
		// below starts a server.
		Integer port = ipServerPort; 	// static variable initially 0

		// first check to see if a server is already running at this port and there is a registry bound at that address
		if (port != 0)
		{
			try
			{
				reg = LocateRegistry.getRegistry("localhost", port);
				reg.list();
			}
			catch (RemoteException ex)
			{
				logger.finest(ex.getMessage());
				reg = null;   // null out the registry
			}
		}

		// Start IPServer on an open real and usable port
		// On Linux, the connect to the RMI registry could initially fail
		// even after the IPServer process has been started (or was left over from a previous execution)
		while(reg == null)
		{
			attempts++;

			// find avaialbe port to start the IPServer
			if (port == null || port == 0)
			{
				// A port is chosen only when none is set: on a first run, and after each failed
				// start, which zeroes port so the next attempt uses another one. Failing to find a
				// port ends the method at once.
				try
				{
					port = NetworkUtil.findNextAvailablePort();
				}
				catch (IOException e)
				{
					throw new CaptureException(e);
				}
			}

			try
			{
				// will attempt to start the IPserver with whatever the currently set port
				logger.info("Attempt [" + attempts + "] to start the Service Registry using port: " + port);
				reg = startIPServerForRecognition(port, logger);
				// start of IPServer call succeeded so we can use this port again in the future should
				// the ipserver be terminated
				ipServerPort = port;
			}
			catch (IOException ex)
			{
				logger.info("Service Registry startup attempt ["+ attempts+"] " + ex.getMessage());
				// Only IOException is retried here; a CaptureException from the start path
				// propagates. Four failed starts each loop again with a new port, and the fifth
				// throws, wrapping the last IOException.
				if (attempts >= MAX_CONNECTION_RETRIES)
				{
					throw new CaptureException("Unable to acquire an available port", ex);
				}

				// failed to connect to the service runtime/registry so zero out the port and it will be
				// retried until MAX connections have been attempted
				port = 0;
			}
		}

		// if we have gotten here we should have a valid registry associated with a created IPServer process
		// or a previously running IPServer that we previously started
		if (reg != null)
		{

			// the port just assigned to the server may not be ready to use again at the OS level.
			// Make up to 5 attempts to connect to the RMI Registry to locate a recognition service.
			attempts = 0;
			// The lookup is retried because a new or reused server may not yet answer registry
			// calls. Each NotBoundException or RemoteException costs 500 ms, and the fifth is
			// rethrown as CaptureException.
			while(recService == null)
			{
				attempts++;

				try
				{
					logger.info("Attempt [" + attempts + "] to connect to the IPServer using port " + port);
					ServiceManager serviceManager = (ServiceManager) reg.lookup(SERVICE_MANAGER);
					recService = serviceManager.createServiceInstance(serviceProvider);
				}
				catch (NotBoundException | RemoteException ex)
				{
					if (attempts >= MAX_CONNECTION_RETRIES)
					{
						throw new CaptureException(ex);
					}

					logger.info("IPServer Connection attempt: " + attempts + " [" + ex.getMessage() + "]");
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						throw new CaptureException(e);
					}
				}
			}
		}
		else
		{
			throw new CaptureException("Attempted to use a null registry. The registry failed to initialize");
		}

		return recService;
	}

	/**
	 * Attempts to stop the IPServer process by shutting it down.
	 *
	 * @throws CaptureException
	 */
	public static synchronized void stopRecognitionServiceInstance() throws CaptureException
	{
		// Does nothing until a start has succeeded; ipServerPort keeps its value after the
		// shutdown request.
		if (ipServerPort != 0)
		{
			stopIPServer(ipServerPort);
		}
	}

	/**
	 * Shuts down the IPServer process residing at the input port.
	 * @param port
	 * @throws CaptureException if the ipserver is not found, thrown with a NotBoundException
	 */
	public static void stopIPServer(int port) throws CaptureException
	{
		// Any RemoteException, from the lookup or from shutDown itself, is printed as a normal
		// termination and not thrown. Only a registry lacking the Service Manager binding raises
		// CaptureException.
		try
		{
			Registry reg = LocateRegistry.getRegistry("localhost", port);
			ServiceManager serviceManager = (ServiceManager) reg.lookup(SERVICE_MANAGER);
			serviceManager.shutDown();
		}
		catch(RemoteException e)
		{
			System.out.println("Connection to ipserver has been ternminated normally.");
		}
		catch (NotBoundException e)
		{
			throw new CaptureException(e);
		}
	}

	/**
	 * Starts the IPServer process and loads the RecognitionService.
	 * @param port
	 * @param logger
	 * @return
	 * @throws java.io.IOException
	 * @throws CaptureException
	 */
	public static Registry startIPServerForRecognition(Integer port, BatchProcessorLogger logger) throws IOException, CaptureException
	{

		// Options from the system property come first. The default heap flag is appended when they
		// lack any -Xmx, and used alone when the property is missing or blank. The
		// IPSERVER_JVM_ARGS value goes last, so -Xms256m with -Dx=1 in the environment gives
		// -Xms256m -Xmx1024m -Dx=1.
		String jvmArgs = System.getProperty("oracle.odc.ipservice.jvmargs");    // can be specified as a system property
		String jvmOSEnv = System.getenv(ENV_IPSERVER_JVMARGS);          // can be specified at the OS environment level

		if (jvmArgs != null && !jvmArgs.trim().isEmpty())
		{
			if ( !jvmArgs.contains("-Xmx"))
			{
				jvmArgs +=  " " + DEFAULT_MAX_HEAP;
			}
		}
		else
		{
			jvmArgs = DEFAULT_MAX_HEAP;
		}

		if (jvmOSEnv != null && !jvmOSEnv.trim().isEmpty())
		{
			jvmArgs +=  " " + jvmOSEnv;
		}

		// Normalizing is required because startIPServerJVM splits on single spaces, and extra
		// spaces would become empty command-line arguments.
		jvmArgs = normalizeIPServerJvmArgs(jvmArgs);

		// start the IPServer in new process with the RecognitionService loaded
		return startIPServerJVM(port, "oracle.capture.barcoderecognition.RecognitionService", jvmArgs, logger);
	}

	/**
	 * Normalizes JVM arguments into a single-space separated token list.
	 *
	 * @param jvmArgs raw JVM argument string
	 * @return normalized JVM argument string, or the default heap setting when
	 *         no explicit argument was provided
	 */
	private static String normalizeIPServerJvmArgs(String jvmArgs)
	{
		// '  -Xmx2g \t -Dx=1 ' becomes '-Xmx2g -Dx=1'. Because splitting is on any whitespace, an
		// option containing a space cannot be passed through.
		if (jvmArgs == null || jvmArgs.trim().isEmpty())
		{
			return DEFAULT_MAX_HEAP;
		}

		StringBuilder normalizedJvmArgs = new StringBuilder();
		String[] tokens = jvmArgs.trim().split("\\s+");

		for (String token : tokens)
		{
			if (!token.isEmpty())
			{
				if (normalizedJvmArgs.length() > 0)
				{
					normalizedJvmArgs.append(' ');
				}

				normalizedJvmArgs.append(token);
			}
		}

		return normalizedJvmArgs.toString();
	}

	/**
	 * Will start the IPServer process using the supplied port, class and JVM args.
	 *
	 * @param port
	 * @param services
	 * @param jvmArgs
	 * @param logger
	 * @return
	 * @throws IOException
	 * @throws CaptureException
	 */
	public static Registry startIPServerJVM(Integer port, String services, String jvmArgs, BatchProcessorLogger logger) throws IOException, CaptureException
	{
		char fileSep = File.separatorChar;
		char pathSep = File.pathSeparatorChar;

		String javaBinary 		= System.getProperty("java.home") + fileSep + "bin" + fileSep + "java";
		String mwHome 			= System.getenv("MW_HOME");
		String thirdPartyLib 	= mwHome + fileSep + "oracle_common" + fileSep + "modules" + fileSep + "thirdparty";
		String imagingLib 		= mwHome + fileSep + "wccontent" + fileSep +"ucm" + fileSep + "idc" + fileSep + "components" + fileSep + "Imaging" + fileSep + "lib";

		File ipserverJar =  null;
		try
		{
			ipserverJar = jarFileForClass(IPServer.class);
		}
		catch (URISyntaxException e)
		{
			throw new CaptureException(e);
		}

		// The classpath starts with the jar holding IPServer, followed by jars found under
		// MW_HOME, joined with the platform path separator.
		StringBuilder classPath = new StringBuilder();
		classPath.append(ipserverJar);
		classPath.append(pathSep).append(imagingLib + fileSep +"jai_imageio.jar")
				 .append(pathSep).append(thirdPartyLib + fileSep + "core-3.2.1.jar")
				 .append(pathSep).append(thirdPartyLib + fileSep + "oem.sdk-8.3.4524.1134.jar")
				 ;


		String libPath 		= System.getProperty(("oracle.odc.native_path_capture"));
		String className 	= IPServer.class.getCanonicalName();

		logger.info("IPServer launch details: java=[" + javaBinary + "] jvmArgs=[" + jvmArgs + "] libpath=[" + libPath + "] IPServer jarpath=[" + ipserverJar.getCanonicalPath() + "]");
		logger.info("IPServer CLASSPATH details: cp=[" + classPath.toString() + "]");

		// JVM options and -Djava.library.path must precede -cp and the main class; the port and
		// the services class name follow it as IPServer's two program arguments.
		List<String> pbArgs = new ArrayList<>();
		pbArgs.add(javaBinary);
		for (String jvmArg: jvmArgs.split(" "))
		{
			pbArgs.add(jvmArg);
		}
		pbArgs.add("-Djava.library.path=" + libPath);
		pbArgs.add("-cp");
		pbArgs.add(classPath.toString());
		pbArgs.add(className);
		pbArgs.add(Integer.toString(port));
		pbArgs.add(services);

		ProcessBuilder pb = new ProcessBuilder(pbArgs);

		// Need to clear the process builder environment
		pb.environment().clear();
		// The working directory is the folder holding the IPServer jar, and inheritIO sends the
		// child's output to this process's console.
		pb.directory(new File(ipserverJar.getParent()));
		pb.inheritIO();

		// only on windows platforms does the environment need SYSTEMROOT to be set
		if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
		{
			// String.valueOf turns a missing variable into the text null, so SYSTEMROOT is copied
			// only when it is set.
			if (!String.valueOf(System.getenv("SYSTEMROOT")).equals("null"))
			{
				pb.environment().put("SYSTEMROOT", System.getenv("SYSTEMROOT"));
			}
		}

		String ipserverCP = System.getenv(ENV_IPSERVER_CLASSPATH);
		if (ipserverCP != null && !ipserverCP.trim().isEmpty())
		{
			pb.environment().put("CLASSPATH", ipserverCP);
		}

		String advancedRecognitionSymbologies     = System.getProperty("oracle.odc.advanced_recognition_symbologies");
		String advancedWindowsEngineSymbologies   = System.getProperty("oracle.odc.advanced_windows_engine_symbologies");
		String advancedRecognitionTimeout         = System.getProperty("oracle.odc.advanced_recognition_timeout");

		if (advancedRecognitionSymbologies != null && !advancedRecognitionSymbologies.trim().isEmpty())
		{
			pb.environment().put("ADVANCED_RECOGNITION_SYMBOLOGIES", advancedRecognitionSymbologies);
		}

		if (advancedWindowsEngineSymbologies != null && !advancedWindowsEngineSymbologies.trim().isEmpty())
		{
			pb.environment().put("ADVANCED_WINDOWS_ENGINE_SYMBOLOGIES", advancedWindowsEngineSymbologies);
		}
		if (advancedRecognitionTimeout != null && !advancedRecognitionTimeout.trim().isEmpty())
		{
			pb.environment().put("ADVANCED_RECOGNITION_TIMEOUT", advancedRecognitionTimeout);
		}

		String ipserverLogFile = System.getenv("IPSERVER_LOGFILE");
		if (ipserverLogFile != null && !ipserverLogFile.trim().isEmpty())
		{
			pb.environment().put("IPSERVER_LOGFILE", ipserverLogFile);
		}

		Process process = pb.start();

		if (process != null && process.isAlive())
		{
			// the registry of a just started process may not be available right away,
			// so we will verify up to 20 times that we can connect to the registry associated with the IPServer/ServiceManager
			Registry reg = null;
			int check = 0;
			// Each check sleeps 500 ms before trying the registry, so twenty checks take about ten
			// seconds. After the twentieth without a registry, the child's exit value is printed
			// and the start fails.
			do
			{
				check++;

				try
				{
					Thread.sleep(CHECK_PAUSE);
				}
				catch (InterruptedException e)
				{
					throw new CaptureException("Interrupted exception waiting for ipserver to start");
				}

				try
				{
					reg = LocateRegistry.getRegistry("localhost", port);
					reg.list();
				}
				catch (RemoteException ex)
				{
					logger.finest(ex.getMessage());
					reg = null;   // null out the registry that was returned by "get"
				}

				if (check >= MAX_START_CHECKS && reg == null)
				{
					System.out.println(process.exitValue());
					throw new CaptureException("Failed to establish a connection to the ipserver RMI registry");
				}
			}
			while (reg == null && (check <= MAX_START_CHECKS));

			return reg;
		}
		else
		{
			if (process != null)
			{
				throw new CaptureException("Failed to start ipserver exitvalue=" + process.exitValue());
			}
			else
			{
				throw new CaptureException("Failed to start ipserver process returned was null");
			}
		}
	}

	/**
	 * Finds where a class was loaded from through its code source. toURI and getPath decode
	 * escapes such as %20, and a malformed location raises URISyntaxException, which the caller
	 * wraps. A web application's class loader names the class file itself, for example
	 * WEB-INF/classes/oracle/capture/ipservice/IPServer.class; the folder above its package
	 * folders (WEB-INF/classes) is then the class path entry.
	 */
	private static File jarFileForClass(Class clazz) throws URISyntaxException
	{
		File jarFile = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
		if (jarFile.getName().endsWith(".class"))
		{
			for (int i = clazz.getName().split("\\.").length; i > 0; i--)
			{
				jarFile = jarFile.getParentFile();
			}
		}

		return jarFile;
	}
}
