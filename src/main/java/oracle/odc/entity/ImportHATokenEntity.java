/*
 * Maps one row of ECIMPORTHATOKENS: the high-availability token an import source holds while it
 * works on one source (a folder, a list file, a mailbox), so that a server taking over an expired
 * token can resume where the previous one stopped. The ID is chosen by the import source, e.g. the
 * folder's absolute path. tokenState holds the source's own serialized progress, and items holds
 * per-file progress keyed by the item ID. Items put into or removed from the map are saved or
 * deleted when the token is merged.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "importHATokenEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECIMPORTHATOKENS")
public class ImportHATokenEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ECTOKENID")
    @XmlElement(name = "tokenID")
    private String tokenID;

    // Left out of XML: tokens are written inside their workspace.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECWORKSPACEID")
    @XmlTransient
    private CaptureWorkspaceEntity workspace;

    // Host name of the server that holds the token.
    @Column(name = "ECHOSTID")
    @XmlElement(name = "hostID")
    private String hostID;

    @Column(name = "ECJOBID")
    @XmlElement(name = "jobID")
    private String jobID;

    // Class name of the import source that created the token.
    @Column(name = "ECSOURCECLASSNAME")
    @XmlElement(name = "sourceClassName")
    private String sourceClassName;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ECDATECREATED")
    @XmlElement(name = "dateCreated")
    private Date dateCreated;

    // Refreshed while the holder works; a token not refreshed within the expiration period is
    // taken over by another server.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ECDATEMODIFIED")
    @XmlElement(name = "dateModified")
    private Date dateModified;

    @Lob
    @Column(name = "ECTOKENSTATE")
    @XmlElement(name = "tokenState")
    private byte[] tokenState;

    @OneToMany(mappedBy = "haToken", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @MapKey(name = "tokenItemID")
    @XmlTransient
    private Map<String, ImportHATokenItemEntity> items = new HashMap<String, ImportHATokenItemEntity>();

    public String getTokenID() {
        return tokenID;
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public CaptureWorkspaceEntity getWorkspace() {
        return workspace;
    }

    public void setWorkspace(CaptureWorkspaceEntity workspace) {
        this.workspace = workspace;
    }

    public void setHostID(String hostID) {
        this.hostID = hostID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public String getSourceClassName() {
        return sourceClassName;
    }

    public void setSourceClassName(String sourceClassName) {
        this.sourceClassName = sourceClassName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateModifed() {
        return dateModified;
    }

    public void setDateModifed(Date dateModified) {
        this.dateModified = dateModified;
    }

    public byte[] getTokenState() {
        return tokenState;
    }

    public void setTokenState(byte[] tokenState) {
        this.tokenState = tokenState;
    }

    public Map<String, ImportHATokenItemEntity> getItems() {
        return items;
    }
}
