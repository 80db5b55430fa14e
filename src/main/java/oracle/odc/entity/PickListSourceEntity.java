/*
 * Maps one pick-list source of a workspace to ECPICKLISTSOURCES and to XML. A source names the
 * pick-list driver that serves its lists and keeps that driver's serialized configuration. Lists
 * stored in the capture database hang off their source and go with it. A new source gets a random
 * UUID as its ID, which is also its XML ID.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "pickListSourceEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECPICKLISTSOURCES")
// Parameter 1 is the source ID.
@NamedQuery(name = "PickListSourceEntity.findPickListSourceByID",
            query = "SELECT c FROM PickListSourceEntity c WHERE c.id = ?1")
public class PickListSourceEntity implements Serializable {
  private static final long serialVersionUID = 1L;

  @Id
  @XmlID
  @Column(name = "ECSOURCEID")
  @XmlElement(name = "id")
  private String id;

  @Column(name = "ECSOURCENAME")
  @XmlElement(name = "sourceName")
  private String sourceName;

  @Column(name = "ECDESCRIPTION")
  @XmlElement(name = "description")
  private String description;

  // Name of the pick-list driver, as the driver reports it.
  @Column(name = "ECDRIVERNAME")
  @XmlElement(name = "driverName")
  private String driverName;

  // The driver's own serialized settings.
  @Lob
  @Column(name = "ECCONFIGURATION")
  @XmlElement(name = "configuration")
  private byte[] configuration;

  // Written as the workspace's XML ID, not as a nested workspace.
  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  @XmlIDREF
  @XmlElement(name = "workspaceID")
  private CaptureWorkspaceEntity workspaceEntity;

  @OneToMany(mappedBy = "parentSource", cascade = CascadeType.ALL)
  @XmlElement(name = "pickListEntities")
  private List<PickListEntity> pickListEntities;

  public PickListSourceEntity() {
    this.id = UUID.randomUUID().toString();
  }

  public PickListSourceEntity(String sourceName, String description, String driverName) {
    this();
    this.sourceName = sourceName;
    this.description = description;
    this.driverName = driverName;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSourceName() {
    return sourceName;
  }

  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDriverName() {
    return driverName;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }

  public byte[] getConfiguration() {
    return configuration;
  }

  public void setConfiguration(byte[] configuration) {
    this.configuration = configuration;
  }

  public CaptureWorkspaceEntity getWorkspaceEntity() {
    return workspaceEntity;
  }

  public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
    this.workspaceEntity = workspaceEntity;
  }

  public List<PickListEntity> getPickListEntities() {
    return pickListEntities;
  }
}
