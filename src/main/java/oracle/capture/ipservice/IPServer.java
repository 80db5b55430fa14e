/*
 * Runs a command-line RMI host that hands out recognition service instances to clients on the same
 * machine. main checks the arguments, sets up logging and calls bootRMI. bootRMI reads
 * META-INF/services descriptors to map each requested service type to its provider classes, then
 * starts a registry and binds one management object as "Service Manager". Clients ask that object
 * for a service's provider names, then ask for an instance of one provider by class name; only
 * names found at startup are accepted. The registry, port and management object are static state
 * set once by bootRMI and read by the management object's methods.
 */
package oracle.capture.ipservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.capture.barcoderecognition.RecognitionService;

/**
 * RMI server side object to create recognition objects.
 */
public class IPServer {

    /**
     * Exit code when a bad parameter is passed.
     */
    public static final int EXIT_BADPARMS_CODE = 10;

    /**
     * Exit code when a problem occurs in setting up RMI registry
     */
    public static final int EXIT_REGISTRYERROR_CODE = 20;
    
    
    /**
     * Exit code when a problem occurs when trying to create a log file
     */
    public static final int EXIT_BAD_LOGFILE = 30;
    
    /**
     * Environment variable that can be used to specify a log file to output logging information to.
     */
    public static final String ENV_IPSERVER_LOGFILE = "IPSERVER_LOGFILE";
    
    /**
     * Name of the environment variable for advanced recognition symbologies.
     */
    public static final String ENV_ADVANCED_RECOGNITION_SYMBOLOGIES = "ADVANCED_RECOGNITION_SYMBOLOGIES";
    
    /**
     * Name of the environment variable for the advanced Windows engine symbologies.
     */
    public static final String ENV_ADVANCED_WINDOWS_ENGINE_SYMBOLOGIES = "ADVANCED_WINDOWS_ENGINE_SYMBOLOGIES";
    
    /**
     * Name of the environment variable for the advanced recognition timeout.
     */
    public static final String ENV_ADVANCED_RECOGNITION_TIMEOUT = "ADVANCED_RECOGNITION_TIMEOUT";
    
    /**
     * RMI Registry connection.
     */
    private static Registry registry;

    /**
     * The name to be used for the management object when registered in the RMI Registry object.
     */
    private static final String SERVICE_MANAGER = "Service Manager";
    
    /**
     * The port number for the IPServer RMI Registry.
     */
    private static int serverPort;
    
    /**
     * A rmi socket factory that ensures that any socket opened by the methods in this class
     * will only accept connections on the loopback local address of the machine.
     */
    private static final RMIServerSocketFactory LOCAL_ONLY_SERVER_SOCKET_FACTORY = new LocalOnlyRMIServerSocketFactory();

    /**
     * Management object for this RMI Registry.
     */
    private static ServiceManager serviceManager;

    /**
     * configureLogging adds handlers to this logger's parent, and setLogLevel changes the parent's
     * level, so both apply to every logger that forwards to that parent.
     */
    private static final Logger LOGGER = Logger.getLogger(IPServer.class.getName());

    /**
     * Creates the RMI registry and registers the management object in it
     * under the name "Service Manager".
     *
     * @param port The port number to use for the RMI Registry. All objects
     * created on the IPServer's host will be registered on this port.
     * @param services An array of recognition service class names offered by this server.
     */
    protected void bootRMI(int port, String[] services) {

        System.setProperty("java.rmi.server.useLocalHostname", "true");
        // Set before the registry and manager are exported, so the stubs handed to clients point
        // at the loopback address.
        System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());
        serverPort = port;
        // Both collections are unmodifiable and built before the registry starts, so the remote
        // methods only read them; services that failed to load are already dropped here.
        Map<String, List<String>> configuredProviders = buildConfiguredProviders(services);
        Set<String> allowedServiceNames = buildAllowedServiceNames(configuredProviders);

        try {
            LOGGER.log(Level.INFO, "Starting RMI Registry on port {0}", port);
            // The null client factory leaves clients on default sockets, while the server side
            // listens only through the loopback factory. If the port is taken, the RemoteException
            // reaches the catch below and the JVM exits with EXIT_REGISTRYERROR_CODE.
            registry = LocateRegistry.createRegistry(port,
                    null, LOCAL_ONLY_SERVER_SOCKET_FACTORY);
            
            /**
             * Anonymous class that implements the ServiceManager interface.
             */
            serviceManager = new ServiceManager() {

                /**
                 * Destroy all the objects in the RMI Registry.
                 */
                public void shutDown() {

                    try {
                        // The list includes the manager's own "Service Manager" binding, so the
                        // whole registry is emptied.
                        String[] services = registry.list();
                        for (String service : services) {
                            try {
                                /**
                                 * Unregister the object.
                                 */
                                registry.unbind(service);
                            } catch (NotBoundException e) {
                                /**
                                 * Catch the Exception and just continue with the next object to be destroyed.
                                 */
                                LOGGER.info(e.getMessage());
                            }
                        }
                    } catch (AccessException e) {
                        /**
                         * Catch the Exception and just continue with
                         * shutdown.
                         */
                        LOGGER.info(e.getMessage());
                    } catch (RemoteException e) {
                        /**
                         * Catch the Exception and just continue with
                         * shutdown.
                         */
                        LOGGER.info(e.getMessage());
                    }
                    // Reached even when listing or unbinding failed, so a shutdown request always
                    // ends the JVM with status 0.
                    System.exit(0);
                }

                @Override
                public List<String> getServiceProiderNames(String serviceName) throws RemoteException {
                    // Keys are service type names as given on the command line. A service that
                    // loaded but has no valid providers maps to an empty list and returns it; only
                    // unknown names throw.
                    List<String> providerNames = configuredProviders.get(serviceName);
                    if (providerNames == null) {
                        throw new AccessException("Service is not registered with this IPServer instance: " + serviceName);
                    }
                    return providerNames;
                }

                @Override
                public void setLogLevel(Level level) throws RemoteException {
                    // configureLogging set the parent's handlers to ALL, so this level alone
                    // decides what they output.
                    LOGGER.getParent().setLevel(level);
                }

                /**
                 * Create a new recognition service object.
                 *
                 * @return The new recognition service object. May return null.
                 */
                public RecognitionService createServiceInstance(String serviceName) throws RemoteException {
                    RecognitionService svc = null;
                    try {
                        // The name must be a provider class found at startup, not a service type
                        // name. The check runs before Class.forName, so a client request can never
                        // load a class outside that list.
                        if (!allowedServiceNames.contains(serviceName)) {
                            throw new AccessException("Service is not registered with this IPServer instance: " + serviceName);
                        }
                        Class serviceClass = Class.forName(serviceName);
                        if (!RecognitionService.class.isAssignableFrom(serviceClass)) {
                            throw new AccessException("Service is not a recognition service: " + serviceName);
                        }
                        // Startup checked that each provider has a public constructor taking an
                        // int; it receives the registry port.
                        svc = (RecognitionService) serviceClass.getConstructor(int.class).newInstance(serverPort);
                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                        throw new RemoteException(ex.getMessage(), ex);
                    } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException ex) {
                        // Constructor lookup failures and exceptions thrown inside the provider's
                        // constructor are only logged, so svc stays null and the client receives
                        // null.
                        Logger.getLogger(IPServer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return svc;
                }
            };
            // Port 0 lets the system choose a free port; it uses the same loopback-only factory as
            // the registry.
            ServiceManager smStub
                    = (ServiceManager) UnicastRemoteObject.exportObject(
                            serviceManager, 0, null, LOCAL_ONLY_SERVER_SOCKET_FACTORY);
            registry.rebind(SERVICE_MANAGER, smStub);
            LOGGER.info("Management object registered");
        } catch (RemoteException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            LOGGER.info("Terminating JVM due to error");
            System.exit(EXIT_REGISTRYERROR_CODE);
        }
    }

    /**
     * Build a consolidated set of registered provider class names.
     *
     * @param configuredProviders Providers configured for each registered
     * service.
     *
     * @return The unique registered provider class names.
     */
    private static Set<String> buildAllowedServiceNames(Map<String, List<String>> configuredProviders) {
        // A provider listed under several service types appears once: A listing P1 and P2 plus B
        // listing P2 gives {P1, P2}.
        Set<String> allowedServiceNames = new HashSet<>();
        for (List<String> providerNames : configuredProviders.values()) {
            allowedServiceNames.addAll(providerNames);
        }
        LOGGER.log(Level.INFO, "Registered IPServer recognition providers: {0}", allowedServiceNames);
        return Collections.unmodifiableSet(allowedServiceNames);
    }

    /**
     * Build and validate the service/provider mapping offered by this server.
     *
     * @param services Requested recognition service class names.
     *
     * @return The valid service/provider mapping keyed by service class name.
     */
    private static Map<String, List<String>> buildConfiguredProviders(String[] services) {
        Map<String, List<String>> configuredProviders = new HashMap<>();

        for (String service : services) {
            try {
                // Unknown class names and unreadable descriptors are logged and skipped, so
                // startup continues with the remaining services.
                Class serviceClass = IPServer.class.getClassLoader().loadClass(service);
                if (!RecognitionService.class.isAssignableFrom(serviceClass)) {
                    LOGGER.log(Level.WARNING, "Ignoring unsupported IPServer service type: {0}", service);
                    continue;
                }
                List<String> providerNames = loadProviderNames(service, serviceClass);
                // The entry is added even when no provider survived, which keeps the service known
                // to getServiceProiderNames.
                configuredProviders.put(service, Collections.unmodifiableList(providerNames));
            } catch (ClassNotFoundException | IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to load IPServer service type: " + service, ex);
            }
        }
        return Collections.unmodifiableMap(configuredProviders);
    }

    /**
     * Load provider class names from {@code META-INF/services} resources.
     *
     * @param service Requested recognition service class name.
     * @param serviceClass Requested recognition service class.
     *
     * @return Provider class names validated for this IPServer.
     *
     * @throws IOException If the provider resources cannot be read.
     */
    private static List<String> loadProviderNames(String service, Class serviceClass) throws IOException {
        List<String> providerNames = new ArrayList<>();
        String resourceName = "META-INF/services/" + service;
        // Every descriptor with this name on the class path is read, so providers from several
        // jars are merged in class path order.
        Enumeration<URL> resources = IPServer.class.getClassLoader().getResources(resourceName);

        while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            // An IOException while opening or reading any descriptor leaves this method and drops
            // the whole service, including providers already read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String providerName = stripProviderComment(line).trim();
                    // Blank lines, comment-only lines and names already seen in any descriptor are
                    // skipped, so each provider appears once, in first-seen order.
                    if (providerName.isEmpty() || providerNames.contains(providerName)) {
                        continue;
                    }
                    try {
                        Class providerClass = IPServer.class.getClassLoader().loadClass(providerName);
                        // A provider must be assignable to both the requested type and
                        // RecognitionService; failing either only drops it.
                        if (!serviceClass.isAssignableFrom(providerClass)
                                || !RecognitionService.class.isAssignableFrom(providerClass)) {
                            LOGGER.log(Level.WARNING, "Ignoring provider that does not implement recognition service {0}: {1}",
                                    new Object[]{service, providerName});
                            continue;
                        }
                        // Only checks that the public int constructor used by
                        // createServiceInstance exists; if it does not, NoSuchMethodException
                        // drops the provider.
                        providerClass.getConstructor(int.class);
                        providerNames.add(providerName);
                    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException ex) {
                        LOGGER.log(Level.WARNING, "Ignoring invalid IPServer provider: " + providerName, ex);
                    }
                }
            }
        }
        return providerNames;
    }

    /**
     * Remove service descriptor comments from a provider line.
     *
     * @param line Provider descriptor line.
     *
     * @return The line content without comments.
     */
    private static String stripProviderComment(String line) {
        // Everything from the first '#' on is removed: "a.B # note" becomes "a.B ", and the caller
        // trims the space. A line without '#' comes back unchanged.
        int commentIndex = line.indexOf('#');
        if (commentIndex >= 0) {
            return line.substring(0, commentIndex);
        }
        return line;
    }

    /**
     * Start the IPServer RMI Registry.
     *
     * @param args args[0] is the port. If the RMI Registry could not be created
     * for this port, the JVM terminates.
     * args[1]...args[n] are the names of
     * recognition services that this RMI Registry is willing to serve.
     */
    public static void main(String[] args) {

        // Runs before logging is configured, so the message goes only to standard output.
        if (args.length < 2) {
            System.out.println("A port must be specified and at least one service must be specified.");
            System.exit(EXIT_BADPARMS_CODE);
        }
        
        configureLogging();

        // For args {"1099", "X", "Y"}, services becomes {"X", "Y"}.
        String[] services = Arrays.copyOfRange(args,1,args.length);
                
        // A non-numeric port makes parseInt throw before any registry is created.
        new IPServer().bootRMI(Integer.parseInt(args[0]), services);
    }

    private static void configureLogging() {
        String logFile = System.getenv(ENV_IPSERVER_LOGFILE);
        System.out.println("log file=" + logFile);
        // A missing or blank variable keeps only the existing handlers; a file that cannot be
        // opened ends the JVM with EXIT_BAD_LOGFILE.
        if ((logFile != null) && (!logFile.trim().isEmpty())) {
            try {
                FileHandler fh = new FileHandler(logFile);
                fh.setFormatter(new SimpleFormatter());
                Logger parent = LOGGER.getParent();
                parent.addHandler(fh);
            } catch (IOException | SecurityException ex) {
                System.out.println("Error creating FileHandler: " + ex.getMessage());
                System.exit(IPServer.EXIT_BAD_LOGFILE);
            }
        }

        // All logging output is sent to the parent by default. We simply need to change the
        // level on each handler to ensure all messages are logged
        Logger parent = LOGGER.getParent();
        // This includes the file handler just added, so filtering then depends only on logger
        // levels, such as the one setLogLevel sets.
        Handler[] handlers = parent.getHandlers();
        for (Handler handler : handlers) {
            handler.setLevel(Level.ALL);
        }
    }

}
