/*
 * Server information handed to capture clients by BundleManager.getSystemInfo: the system ID and,
 * for Windows clients, the build time of the client installer. It is JAXB-bound, since the bundle
 * REST service returns it as XML, and Java-serializable for the remote interface.
 */
package oracle.odc.bundlemanager.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "systemInfo", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "systemID")
    private String systemID;
    /**
     * Build time of the client installer, as read from its Build-Time property; 0 when unknown.
     */
    @XmlElement(name = "clientInstallerDate")
    private long clientInstallerDate;

    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    public void setClientInstallerDate(long clientInstallerDate) {
        this.clientInstallerDate = clientInstallerDate;
    }
}
