/*
 * Management interface of J2EEComponent: describes the ODDC component to a management framework.
 */
package oracle.odc.mbeans;

import java.util.Map;

import javax.management.ObjectName;

/**
 * MXBean interface implemented by J2EEComponent.
 */
public interface J2EEComponentMXBean {

	/**
	 * Returns the name of this component.
	 */
	String getName() throws Exception;

	/**
	 * Returns a Map of java.lang.String for the name of the property and the value
	 * of the property.
	 */
	Map<String, String> getEMInstanceProperties();

	/**
	 * Returns the ObjectName of the server that hosts the ODDC MBeans.
	 */
	ObjectName getParent() throws Exception;
}
