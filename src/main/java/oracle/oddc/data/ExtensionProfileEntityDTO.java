/*
 * Carries one extension of a capture profile to the capture client as XML: the extension's ID,
 * the bundle that implements it and its optional script. ExtensionProfileEntity itself is not
 * bound to XML and loads both lazily, so ODDCClientSession copies each entity into one of these
 * before returning the list.
 */
package oracle.oddc.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.entity.BundleEntity;
import oracle.odc.entity.ExtensionProfileEntity;
import oracle.odc.entity.ScriptEntity;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "extensionProfileEntityDTO", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtensionProfileEntityDTO {

    @XmlElement(name = "extensionProfileID")
    private String extensionProfileID;

    @XmlElement(name = "extensionDriver")
    private BundleEntity extensionDriver;

    /**
     * Null when the extension has no script.
     */
    @XmlElement(name = "extensionScript")
    private ScriptEntity extensionScript;

    /**
     * JAXB needs a no-arg constructor.
     */
    public ExtensionProfileEntityDTO() {
    }

    public ExtensionProfileEntityDTO(ExtensionProfileEntity profile) {
        this.extensionProfileID = profile.getExtensionProfileID();
        this.extensionDriver = profile.getExtensionDriver();
        this.extensionScript = profile.getExtensionScript();
    }
}
