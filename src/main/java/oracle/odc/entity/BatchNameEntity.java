/*
 * Maps one row of ECBATCHNAMES: the running counter behind generated batch names. There is one
 * row per capture object (a profile) and batch-name prefix, and a name is the prefix followed by
 * the count, e.g. "SCAN" and 7 give "SCAN7". Each row has its own random UUID as key; callers find
 * rows by object ID and prefix through the named query.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Parameter 1 is the profile's object ID and parameter 2 the prefix.
 */
@Entity
@Table(name = "ECBATCHNAMES")
@NamedQuery(name = "BatchNameEntity.findBatchNameForProfile",
            query = "SELECT c FROM BatchNameEntity c WHERE c.objectID = ?1 AND c.batchPrefix = ?2")
public class BatchNameEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ECBATCHNAMEID")
    private String batchNameID;

    @Column(name = "ECOBJECTID")
    private String objectID;

    @Column(name = "ECBATCHPREFIX")
    private String batchPrefix;

    // The number used in the last name handed out for this prefix.
    @Column(name = "ECCOUNT")
    private Integer count;

    // Every new counter gets a fresh UUID; a loaded one gets its stored ID.
    public BatchNameEntity() {
        this.batchNameID = UUID.randomUUID().toString();
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getBatchPrefix() {
        return batchPrefix;
    }

    public void setBatchPrefix(String batchPrefix) {
        this.batchPrefix = batchPrefix;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
