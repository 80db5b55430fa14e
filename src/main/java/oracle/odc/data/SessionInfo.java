/*
 * Carries per-call session data as a bean that is both JAXB-bound and Java-serializable: the
 * principal, a system ID, batch retention days, a session timeout and an admin flag. JAXB reads
 * and writes the fields directly, and callers use the plain accessors.
 */
package oracle.odc.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains meta information about the service call, such as principle name.
 */
@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "sessionInfo", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionInfo implements Serializable {
    /**
     * A fixed serialVersionUID stops Java from deriving one from the class shape, so streams
     * written before a field was added still deserialize, with that field left at its Java
     * default.
     */
    private static final long serialVersionUID = 1L;
    
    @XmlElement(name = "principalName")
    private String principalName;
    @XmlElement(name="systemID")
    private String systemID;
    /**
     * The 5 and the other initializers apply only when the no-arg constructor runs, as under JAXB,
     * so an omitted element keeps them. Java deserialization skips initializers, so a stream
     * lacking this field yields null.
     */
    @XmlElement(name = "daysToRetainBatches")
    private Integer daysToRetainBatches = 5;
    /**
     * Integer rather than int, so the setter accepts null and the getter can then return null.
     */
    @XmlElement(name = "sessionTimeout")
    private Integer sessionTimeout = 0;
    /**
     * A primitive, so an absent element unmarshals to false and the value is never null.
     */
    @XmlElement(name = "captureAdmin")
    private boolean captureAdmin = false;

    /**
     * Creates a new instance of SessionInfo.
     */
    public SessionInfo() {
    }

    /**
     * Returns the principal name.
     * @return Returns the principal name.
     */
    public String getPrincipalName() {
        return principalName;
    }

    /**
     * Sets the principal name.
     * @param name Sets the principal name.
     */
    public void setPrincipalName(String name) {
        this.principalName = name;
    }

	public String getSystemID() {
		return systemID;
	}

	public void setSystemID(String systemID) {
		this.systemID = systemID;
	}

    public Integer getDaysToRetainBatches() {
        return daysToRetainBatches;
    }

    public void setDaysToRetainBatches(Integer daysToRetainBatches) {
        this.daysToRetainBatches = daysToRetainBatches;
    }

    public void setSessionTimeout(Integer sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    public void setCaptureAdmin(boolean captureAdmin) {
        this.captureAdmin = captureAdmin;
    }

    public boolean isCaptureAdmin() {
        return captureAdmin;
    }
}
