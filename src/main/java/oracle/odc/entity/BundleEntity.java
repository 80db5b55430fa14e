/*
 * Maps one row of ECBUNDLES: a client extension bundle (a jar) imported from the client bundle
 * directory, described by its manifest. The bundle's symbolic name is the key, so importing a
 * newer jar of the same bundle updates its row. Only the jar's file name is stored; the file stays
 * in the bundle directory. Bundles are written to XML for the client's bundle manager.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * findBundleByNameAndVersion takes the bundle name (Bundle-Name) and version; findByInterface
 * takes the name of the extension interface the bundle implements.
 */
@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "bundleEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECBUNDLES")
@NamedQueries({
    @NamedQuery(name = "BundleEntity.loadAllOrderByName",
                query = "SELECT c FROM BundleEntity c ORDER BY c.bundleName"),
    @NamedQuery(name = "BundleEntity.findBundleByNameAndVersion",
                query = "SELECT c FROM BundleEntity c WHERE c.bundleName = ?1 AND c.bundleVersion = ?2"),
    @NamedQuery(name = "BundleEntity.findByInterface",
                query = "SELECT c FROM BundleEntity c WHERE c.extensionInterface = ?1")
})
public class BundleEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    // Bundle-SymbolicName from the manifest.
    @Id
    @Column(name = "ECBUNDLESYMBOLICNAME")
    @XmlElement(name = "bundleSymbolicName")
    private String bundleSymbolicName;

    // Bundle-Name from the manifest.
    @Column(name = "ECBUNDLENAME")
    @XmlElement(name = "bundleName")
    private String bundleName;

    // Bundle-Version from the manifest, a dotted version string.
    @Column(name = "ECBUNDLEVERSION")
    @XmlElement(name = "bundleVersion")
    private String bundleVersion;

    // Bare jar name inside the client bundle directory, e.g. "scanner.jar".
    @Column(name = "ECFILENAME")
    @XmlElement(name = "fileName")
    private String fileName;

    // Size of the jar in bytes.
    @Column(name = "ECBUNDLESIZE")
    @XmlElement(name = "bundleSize")
    private Long bundleSize;

    // ExtensionInterface from the manifest.
    @Column(name = "ECEXTENSIONINTERFACE")
    @XmlElement(name = "extensionInterface")
    private String extensionInterface;

    // Snapshot from the manifest; a changed value with the same version also counts as an update.
    @Column(name = "ECSNAPSHOT")
    @XmlElement(name = "snapshot")
    private String snapshot;

    public String getBundleSymbolicName() {
        return bundleSymbolicName;
    }

    public void setBundleSymbolicName(String bundleSymbolicName) {
        this.bundleSymbolicName = bundleSymbolicName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setBundleSize(Long bundleSize) {
        this.bundleSize = bundleSize;
    }

    public void setExtensionInterface(String extensionInterface) {
        this.extensionInterface = extensionInterface;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }
}
