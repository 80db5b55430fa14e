/*
 * Stand-in for oracle.as.t2p.sdk.util.WLSUtil, the copy framework's access to the domain over JMX.
 * On this host the domain is one server, named server: it runs the applications and its JMX
 * connector (service:jmx:rmi:///jndi/rmi://host:port/jmxrmi) serves both the domain and the runtime
 * connections, for the administrators of the host's admin realm. An application is present when
 * MBeans carrying its name as the key Application are registered, as the application's MBean
 * registration (PortableMBeanFactory) names them.
 */
package oracle.as.t2p.sdk.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import oracle.as.t2p.sdk.model.bean.ServerBean;

public final class WLSUtil {

    private static MBeanServerConnection domainConnection;
    private static String domainHost;
    private static int domainPort;

    private WLSUtil() {
    }

    /**
     * Connects to the domain; the later domain queries go through this connection.
     */
    public static MBeanServerConnection getRunTimeMBeanServerConnection(String host, int port, String user,
                                                                        String password) throws IOException {
        domainConnection = connect(host, port, user, password);
        domainHost = host;
        domainPort = port;
        return domainConnection;
    }

    public static boolean isApplicationPresentInDomain(String application)
            throws IOException, MalformedObjectNameException {
        return !domainConnection.queryNames(new ObjectName("*:Application=" + application + ",*"), null).isEmpty();
    }

    /**
     * The server that runs the application, reached where the domain connection went, or null when
     * the application is not present.
     */
    public static ServerBean getManagedServer(String application) throws IOException, MalformedObjectNameException {
        return isApplicationPresentInDomain(application) ? new ServerBean("server", domainHost, domainPort, 0, 0) : null;
    }

    /**
     * The address of the host the domain connection went to.
     */
    public static String getMSListenAddressFromDefaultUrl(MBeanServerConnection connection, String serverName)
            throws UnknownHostException {
        return InetAddress.getByName(domainHost).getHostAddress();
    }

    public static MBeanServerConnection getManagedServerRuntimeServerConnection(String host, int port, String user,
                                                                                String password) throws IOException {
        return connect(host, port, user, password);
    }

    private static MBeanServerConnection connect(String host, int port, String user, String password) throws IOException {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
        JMXConnector connector = JMXConnectorFactory.connect(url,
                Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { user, password }));
        return connector.getMBeanServerConnection();
    }
}
