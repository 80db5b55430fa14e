/*
 * Management interface of GeneralInformation: read-only information about the ODC instance.
 */
package oracle.odc.mbeans;

/**
 * Standard MBean interface implemented by GeneralInformation.
 */
public interface GeneralInformationMBean {

	/**
	 * Returns the time since the instance started, as "HH H : MM Min : SS Sec".
	 * 
	 * @return the formatted uptime
	 */
	String getUptime();

	/**
	 * Returns the ODC version.
	 * 
	 * @return the version
	 */
	String getVersion();
}
