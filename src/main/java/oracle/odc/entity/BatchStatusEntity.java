/*
 * Maps one row of ECBATCHSTATUSES: a named batch status defined in a workspace, which batches
 * refer to through ECBATCHSTATUSID. The ID is a UUID string that callers assign; a new entity has
 * none, which the admin pages take to mean "not saved yet". clone gives a shallow copy, used when
 * a workspace is copied.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both queries take the workspace ID as an Integer in parameter 1.
 */
@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "batchStatusEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECBATCHSTATUSES")
@NamedQueries({
    @NamedQuery(name = "BatchStatus.loadForWorkspace",
                query = "SELECT c FROM BatchStatusEntity c WHERE c.workspaceEntity.workspaceID = ?1"),
    @NamedQuery(name = "BatchStatus.deleteForWorkspace",
                query = "DELETE FROM BatchStatusEntity c WHERE c.workspaceEntity.workspaceID = ?1")
})
public class BatchStatusEntity implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ECSTATUSID")
    @XmlElement(name = "statusID")
    private String statusID;

    // The status name shown to users.
    @Column(name = "ECSTATUSVALUE")
    @XmlElement(name = "value")
    private String value;

    // Written to XML as the workspace's ID only; statuses are written inside their workspace, so
    // reading an exported workspace back links each status to it.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECWORKSPACEID")
    @XmlElement(name = "workspaceID")
    @XmlIDREF
    private CaptureWorkspaceEntity workspaceEntity;

    public String getStatusID() {
        return statusID;
    }

    public void setStatusID(String statusID) {
        this.statusID = statusID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
        this.workspaceEntity = workspaceEntity;
    }

    // The copy shares the workspace reference and keeps the ID, so callers set both before
    // persisting it.
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
