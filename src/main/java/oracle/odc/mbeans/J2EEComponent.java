/*
 * Describes the ODDC component to a management framework by giving a fixed name, a two-entry map
 * of version strings and the ObjectName of the WebLogic server it runs in, which it finds through
 * the runtime MBean server.
 */
package oracle.odc.mbeans;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;

/**
 * Implements J2EEComponentMXBean.
 */
public class J2EEComponent implements J2EEComponentMXBean {

	/**
	 * Default constructor.
	 */
	public J2EEComponent() {
		super();
	}

	/**
	 * Returns the name of this component.
	 */
	@Override
	public String getName() throws Exception {

		return "ODDC";
	}

	/**
	 * Returns a Map of java.lang.String for the name of the property and the value
	 * of the property.
	 */
	@Override
	public Map<String, String> getEMInstanceProperties() {

		// A new map is built on every call, so a caller that changes it does not change later
		// results.
		Map<String, String> emProps = new HashMap<String, String>(2);

		emProps.put("version", "12.2.1.4.0");
		emProps.put("ODDCVersion", "12.2.1.4.0");

		return emProps;
	}

	/**
	 * Returns the ObjectName of the WebLogic server that hosts the ODDC MBeans, or
	 * null if the name cannot be built.
	 */
	@Override
	public ObjectName getParent() throws Exception {

		String serverName = null;
		InitialContext ctx = null;
		try {
			ObjectName obj = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
			ctx = new InitialContext();
			// Looks up WebLogic's runtime MBean server through JNDI; the ServerName attribute is
			// then read from its RuntimeService MBean.
			MBeanServer mbeanServer = (MBeanServer) ctx.lookup("java:comp/jmx/runtime");
			serverName = (String) mbeanServer.getAttribute(obj, "ServerName");
			// Name and Location both take the server name, so server1 yields
			// com.bea:Name=server1,Location=server1,Type=Server.
			return new ObjectName("com.bea:Name=" + serverName + ",Location=" + serverName + ",Type=Server");
		} catch (MalformedObjectNameException ex) {
			// Only a malformed name becomes null; naming, lookup and attribute errors propagate to
			// the caller through the throws clause.
			return null;
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}

	}

}
