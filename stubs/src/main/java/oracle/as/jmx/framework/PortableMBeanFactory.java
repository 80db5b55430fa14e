/*
 * Stand-in for oracle.as.jmx.framework.PortableMBeanFactory, which gives the MBean server to
 * register an application's MBeans on and places their names in the server's global name space.
 * On this host the server is the platform MBean server, and a name is placed in the global name
 * space by adding the key Application with the name of the running application.
 */
package oracle.as.jmx.framework;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class PortableMBeanFactory {

    public PortableMBeanFactory() {
    }

    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Returns the name with the key Application set to the application's name (java:app/AppName),
     * for example EMDomain:type=EMIntegration becomes EMDomain:type=EMIntegration,Application=oddc-core.
     */
    public ObjectName translateObjectNameToGlobalNameSpace(ObjectName name)
            throws NamingException, MalformedObjectNameException {
        String appName = (String) new InitialContext().lookup("java:app/AppName");
        Hashtable<String, String> keys = new Hashtable<>(name.getKeyPropertyList());
        keys.put("Application", appName);
        return new ObjectName(name.getDomain(), keys);
    }
}
