/*
 * The JAXB root of the T2P (test-to-production) copy: the system settings, the workspaces and the
 * object property entries. It is written as a captureT2PData element, without a namespace, whose
 * repeated systemParameters and objectProperties children each hold key and value elements, the
 * shape the T2P plug-in reads with plain XPath.
 */
package oracle.odc.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.SystemParameter;

@XmlRootElement(name = "captureT2PData")
@XmlType(name = "captureT2PData")
@XmlAccessorType(XmlAccessType.FIELD)
public class CaptureT2PData {

    @XmlElement(name = "systemParameters")
    private List<SystemParameter> systemParameters;

    @XmlElement(name = "workspaces")
    private List<CaptureWorkspaceEntity> workspaces;

    @XmlElement(name = "objectProperties")
    private List<CaptureObjectProperty> objectProperties;

    public List<SystemParameter> getSystemParameters() {
        return systemParameters;
    }

    public void setSystemParameters(List<SystemParameter> systemParameters) {
        this.systemParameters = systemParameters;
    }

    public List<CaptureWorkspaceEntity> getWorkspaces() {
        return workspaces;
    }

    public void setWorkspaces(List<CaptureWorkspaceEntity> workspaces) {
        this.workspaces = workspaces;
    }

    public List<CaptureObjectProperty> getObjectProperties() {
        return objectProperties;
    }

    public void setObjectProperties(List<CaptureObjectProperty> objectProperties) {
        this.objectProperties = objectProperties;
    }
}
