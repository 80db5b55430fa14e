/*
 * Describes a commit driver: the name shown in the commit profile settings, its version and
 * whether it supports a document format of its own. Each driver fills one in its constructor and
 * returns it from getDriverInformation.
 */
package oracle.odc.commit;

/**
 * Information about a commit driver.
 */
public class CommitDriverInformation {
	private String driverName;
	private String driverVersion;
	private Boolean docFormatSupport;

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	public Boolean getDocFormatSupport() {
		return docFormatSupport;
	}

	public void setDocFormatSupport(Boolean docFormatSupport) {
		this.docFormatSupport = docFormatSupport;
	}
}
