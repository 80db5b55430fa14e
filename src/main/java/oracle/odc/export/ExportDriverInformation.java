/*
 * Describes an export driver: its name and version, the file extension (without a dot) of the
 * files it writes, whether one file holds all pages of a document and whether it can append to an
 * existing file. Commit drivers read the extension and the multi-page flag from the commit event
 * to name and copy the exported files. Serializable because drivers that are serialized hold one.
 */
package oracle.odc.export;

import java.io.Serializable;

/**
 * Information about an export driver.
 */
public class ExportDriverInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String driverName;
    private String driverVersion;
    private String documentFileExtension;
    private Boolean multiPageDocumentSupport;
    private Boolean canAppend;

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

    public String getDocumentFileExtension() {
        return documentFileExtension;
    }

    public void setDocumentFileExtension(String documentFileExtension) {
        this.documentFileExtension = documentFileExtension;
    }

    /**
     * True when the driver writes all pages of a document into one file.
     */
    public Boolean getMultiPageDocumentSupport() {
        return multiPageDocumentSupport;
    }

    public void setMultiPageDocumentSupport(Boolean multiPageDocumentSupport) {
        this.multiPageDocumentSupport = multiPageDocumentSupport;
    }

    public Boolean getCanAppend() {
        return canAppend;
    }

    public void setCanAppend(Boolean canAppend) {
        this.canAppend = canAppend;
    }
}
