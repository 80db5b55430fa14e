/*
 * Maps one capture batch to the ECBATCHES table and to XML. The row is first inserted over JDBC
 * by DBUtil.getNextBatchID, which takes ECID from the BATCH_ID counter in ECCAPTUREKEYS, and the
 * batch is then loaded through JPA. The key column is numeric while callers pass the ID around as
 * text, so getId and setId convert between the two; finds and named queries bind it as an Integer.
 * Items, documents and processor states are owned by their own entities and load on first access.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Workspace IDs and batch IDs are bound as Integers (?1 of every query but loadSelectedBatches,
 * which takes a list of IDs for the IN clause). The list queries order batches by name, as the
 * batch search does by default.
 */
@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "batchEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECBATCHES")
@NamedQueries({
    @NamedQuery(name = "BatchEntity.findBatchByID",
                query = "SELECT c FROM BatchEntity c WHERE c.id = ?1"),
    @NamedQuery(name = "BatchEntity.loadBatches",
                query = "SELECT c FROM BatchEntity c WHERE c.workspace.workspaceID = ?1 ORDER BY c.batchName"),
    @NamedQuery(name = "BatchEntity.loadBatchesByUser",
                query = "SELECT c FROM BatchEntity c WHERE c.workspace.workspaceID = ?1 AND c.userID = ?2 " +
                "ORDER BY c.batchName"),
    @NamedQuery(name = "BatchEntity.loadBatchesByUserAndWorkstation",
                query = "SELECT c FROM BatchEntity c WHERE c.workspace.workspaceID = ?1 AND c.userID = ?2 " +
                "AND c.workstationID IN ?3 ORDER BY c.batchName"),
    @NamedQuery(name = "BatchEntity.loadSelectedBatches",
                query = "SELECT c FROM BatchEntity c WHERE c.id IN ?1 ORDER BY c.batchName")
})
public class BatchEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    // Batch states. They are bit values, so a search can ask for several states at once by
    // OR-ing them together.
    public static final int BATCH_STATE_READY = 0x01;
    public static final int BATCH_STATE_LOCKED = 0x02;
    public static final int BATCH_STATE_QA = 0x04;
    public static final int BATCH_STATE_REJECTED = 0x08;
    public static final int BATCH_STATE_ERROR = 0x10;
    public static final int BATCH_STATE_PROCESSING = 0x20;

    @Id
    @Column(name = "ECID")
    @XmlElement(name = "id")
    private Integer id;

    @Column(name = "ECNAME")
    @XmlElement(name = "batchName")
    private String batchName;

    // Written to XML as the workspace's ID only; a batch read back from XML has no workspace, and
    // persistBatch then takes it from the batch lock.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECWORKSPACEID")
    @XmlElement(name = "workspaceID")
    @XmlIDREF
    private CaptureWorkspaceEntity workspace;

    @Column(name = "ECWORKSTATIONID")
    @XmlElement(name = "workstationID")
    private String workstationID;

    @Column(name = "ECUSERID")
    @XmlElement(name = "userID")
    private String userID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ECDATETIME")
    @XmlElement(name = "dateTime")
    private Date dateTime;

    @Column(name = "ECLASTMODIFIEDUSERID")
    @XmlElement(name = "lastModifiedUserID")
    private String lastModifiedUserID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ECLASTMODIFIEDDATETIME")
    @XmlElement(name = "lastModifiedDateTime")
    private Date lastModifiedDateTime;

    // One of the BATCH_STATE values.
    @Column(name = "ECSTATE")
    @XmlElement(name = "state")
    private Integer state;

    // Highest item number handed out so far; item IDs are "<batch id>.<item number>".
    @Column(name = "ECLASTITEMNUMBER")
    @XmlElement(name = "lastItemNumber")
    private Integer lastItemNumber;

    @Column(name = "ECPRIORITY")
    @XmlElement(name = "priority")
    private Integer priority;

    @Column(name = "ECITEMCOUNT")
    @XmlElement(name = "itemCount")
    private Integer itemCount;

    @Lob
    @Column(name = "ECCOMMENT")
    @XmlElement(name = "comment")
    private byte[] comment;

    // Message left by the last batch processor that failed on this batch; processors store whole exception texts
    // (an external converter's command line, a stylesheet compiler's output), so it is wider than the default 255.
    @Column(name = "ECERRORMESSAGE", length = 4000)
    @XmlElement(name = "errorMessage")
    private String errorMessage;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECBATCHSTATUSID")
    @XmlElement(name = "status")
    private BatchStatusEntity status;

    // Removing a batch removes its items, documents and processor states with it.
    @OneToMany(mappedBy = "batchEntity", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    @XmlElement(name = "items")
    private List<BatchItemEntity> items;

    @OneToMany(mappedBy = "batchEntity", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    @OrderBy(value = "documentNumber")
    @XmlElement(name = "documents")
    private List<DocumentEntity> documents;

    // Keyed by the processor's class name; a state put into the map is saved when the batch is
    // merged.
    @OneToMany(mappedBy = "batchEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @MapKey(name = "processorClassName")
    @XmlTransient
    private Map<String, BatchProcessorStateEntity> stateMap;

    public BatchEntity() {
    }

    // The ID as text, e.g. "42"; null until the row exists.
    public String getId() {
        return id == null ? null : id.toString();
    }

    public void setId(String id) {
        this.id = id == null ? null : Integer.valueOf(id);
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public CaptureWorkspaceEntity getWorkspace() {
        return workspace;
    }

    public void setWorkspace(CaptureWorkspaceEntity workspace) {
        this.workspace = workspace;
    }

    public String getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(String workstationID) {
        this.workstationID = workstationID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getLastModifiedUserID() {
        return lastModifiedUserID;
    }

    public void setLastModifiedUserID(String lastModifiedUserID) {
        this.lastModifiedUserID = lastModifiedUserID;
    }

    public Date getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Date lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getLastItemNumber() {
        return lastItemNumber;
    }

    public void setLastItemNumber(Integer lastItemNumber) {
        this.lastItemNumber = lastItemNumber;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public void setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
    }

    public byte[] getComment() {
        return comment;
    }

    public void setComment(byte[] comment) {
        this.comment = comment;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public BatchStatusEntity getStatus() {
        return status;
    }

    public void setStatus(BatchStatusEntity status) {
        this.status = status;
    }

    public List<BatchItemEntity> getItems() {
        return items;
    }

    public void setItems(List<BatchItemEntity> items) {
        this.items = items;
    }

    public List<DocumentEntity> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentEntity> documents) {
        this.documents = documents;
    }

    public Map<String, BatchProcessorStateEntity> getStateMap() {
        return stateMap;
    }

    public void setStateMap(Map<String, BatchProcessorStateEntity> stateMap) {
        this.stateMap = stateMap;
    }
}
