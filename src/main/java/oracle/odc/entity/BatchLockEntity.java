/*
 * Maps one row of ECBATCHLOCKS: the lock a user or process holds on a batch, and the workstation
 * it was taken from. A lock is identified by a random UUID, which callers pass around as the
 * batch lock ID; a batch has at most one lock, found through its batch ID. Locks are written to
 * XML together with their batch.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Batch and workspace IDs are bound as Integers; the computer-name queries take a list of names
 * for the IN clause. The workspace query is also registered under the doubled name
 * "BatchLockEntity.BatchLockEntity.loadLockedBatchesForWorkspace" that one caller uses, with the
 * workspace ID bound as a String.
 */
@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "batchLockEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECBATCHLOCKS")
@NamedQueries({
    @NamedQuery(name = "BatchLockEntity.findLockedBatch",
                query = "SELECT c FROM BatchLockEntity c WHERE c.batch.id = ?1"),
    @NamedQuery(name = "BatchLockEntity.deleteAllLocks",
                query = "DELETE FROM BatchLockEntity c WHERE c.workspace.workspaceID = ?1"),
    @NamedQuery(name = "BatchLockEntity.loadLockedBatchesByUser",
                query = "SELECT c FROM BatchLockEntity c WHERE c.userID = ?1"),
    @NamedQuery(name = "BatchLockEntity.loadLockedBatchesByUserAndComputer",
                query = "SELECT c FROM BatchLockEntity c WHERE c.userID = ?1 AND c.computerName IN ?2"),
    @NamedQuery(name = "BatchLockEntity.loadLockedBatchesByComputer",
                query = "SELECT c FROM BatchLockEntity c WHERE c.computerName IN ?1"),
    @NamedQuery(name = "BatchLockEntity.loadLockedBatchesForWorkspace",
                query = "SELECT c FROM BatchLockEntity c WHERE c.workspace.workspaceID = ?1"),
    // Same result, but its caller binds the workspace ID as text, so the ID is compared as text.
    @NamedQuery(name = "BatchLockEntity.BatchLockEntity.loadLockedBatchesForWorkspace",
                query = "SELECT c FROM BatchLockEntity c WHERE CAST(c.workspace.workspaceID AS VARCHAR) = ?1")
})
public class BatchLockEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    // Not named ECID: the batch search's subquery on this table refers to the batch's ECID.
    @Id
    @Column(name = "ECLOCKID")
    @XmlElement(name = "id")
    private String id;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECBATCHID")
    @XmlElement(name = "batch")
    private BatchEntity batch;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECWORKSPACEID")
    @XmlElement(name = "workspaceID")
    @XmlIDREF
    private CaptureWorkspaceEntity workspace;

    @Column(name = "ECLOCKEDBYUSER")
    @XmlElement(name = "userID")
    private String userID;

    @Column(name = "ECCOMPUTERNAME")
    @XmlElement(name = "computerName")
    private String computerName;

    @Column(name = "ECPROCESSID")
    @XmlElement(name = "processID")
    private String processID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ECLOCKDATE")
    @XmlElement(name = "lockDate")
    private Date lockDate;

    // Every new lock gets a fresh UUID; a lock loaded from the database gets its stored ID.
    public BatchLockEntity() {
        this.id = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public BatchEntity getBatch() {
        return batch;
    }

    public void setBatch(BatchEntity batch) {
        this.batch = batch;
    }

    // The locked batch's name.
    public String getBatchName() {
        return batch.getBatchName();
    }

    public CaptureWorkspaceEntity getWorkspace() {
        return workspace;
    }

    public void setWorkspace(CaptureWorkspaceEntity workspace) {
        this.workspace = workspace;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getProcessID() {
        return processID;
    }

    public void setProcessID(String processID) {
        this.processID = processID;
    }

    public Date getLockDate() {
        return lockDate;
    }

    public void setLockDate(Date lockDate) {
        this.lockDate = lockDate;
    }
}
