/*
 * Reports this instance's uptime, measured from a start time kept in a system property, and a
 * fixed version string as read-only MBean attributes.
 */
package oracle.odc.mbeans;

/**
 * Implements read-only information about the ODC instance.
 */
public class GeneralInformation implements GeneralInformationMBean {

	/**
	 * System property key whose value must be the start time in epoch milliseconds, since it is
	 * subtracted from System.currentTimeMillis.
	 */
	protected static final String START_TIME = "oracle.odc.startTime";

	/**
	 * Default constructor
	 */
	public GeneralInformation() {
		super();
	}

	/**
	 * Returns formatted up time as "HH H : MM Min : SS Sec".
	 * 
	 * @return the formatted uptime
	 */
	public String getUptime() {

		// If the property is unset or not numeric, parseLong throws NumberFormatException, so it
		// must be set before this getter is called.
		long StartTime = Long.parseLong(System.getProperty(START_TIME));
		long uptime = System.currentTimeMillis() - StartTime;

		// Units are peeled off by remainder then division: 3725400 elapsed ms gives 5 sec, 2 min
		// and 1 h, returned as 01 H : 02 Min : 05 Sec.
		int UPTIME_MS = (int) (uptime % 1000);
		uptime = uptime / 1000;
		int UPTIME_SEC = (int) (uptime % 60);
		uptime = uptime / 60;
		int UPTIME_MIN = (int) (uptime % 60);
		uptime = uptime / 60;
		int UPTIME_HR = (int) uptime;
		uptime = uptime / 60;

		String UPTIME_HR_STR = (UPTIME_HR < 10 ? "0" + UPTIME_HR : "" + UPTIME_HR) + " H";
		String UPTIME_MIN_STR = (UPTIME_MIN < 10 ? "0" + UPTIME_MIN : "" + UPTIME_MIN) + " Min";
		String UPTIME_SEC_STR = (UPTIME_SEC < 10 ? "0" + UPTIME_SEC : "" + UPTIME_SEC) + " Sec";
		String UPTIME_MS_STR = (UPTIME_MS / 100 == 0 ? (UPTIME_MS / 10 == 0 ? "00" + UPTIME_MS : "0" + UPTIME_MS)
				: "" + UPTIME_MS) + " MilliSeconds";

		return (UPTIME_HR_STR + " : " + UPTIME_MIN_STR + " : " + UPTIME_SEC_STR);
	}

	/**
	 * Returns the ODC version.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return "12.2.1.4.0";
	}
}
