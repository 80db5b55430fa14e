/*
 * Maps one pick list kept in the capture database to ECPICKLISTS and to XML. The source ID column
 * is written through sourceID; the parentSource reference reads the same column. Items hang off
 * their list and go with it. A new list gets a random UUID as its ID; lists read from other
 * drivers carry the ID that driver gives them.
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "pickListEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECPICKLISTS")
public class PickListEntity implements Serializable {
  private static final long serialVersionUID = 1L;

  @Id
  @XmlID
  @Column(name = "ECPICKLISTID")
  @XmlElement(name = "id")
  private String id;

  @Column(name = "ECPICKLISTNAME")
  @XmlElement(name = "pickListName")
  private String pickListName;

  @Column(name = "ECLISTTYPE")
  @XmlElement(name = "listType")
  private Integer listType;

  @Column(name = "ECFLAGS")
  @XmlElement(name = "flags")
  private Integer flags;

  @Column(name = "ECSOURCEID")
  @XmlElement(name = "sourceID")
  private String sourceID;

  // Read-only view of ECSOURCEID; in XML, a reference to the source's ID.
  @ManyToOne
  @JoinColumn(name = "ECSOURCEID", insertable = false, updatable = false)
  @XmlIDREF
  @XmlElement(name = "parentSource")
  private PickListSourceEntity parentSource;

  @OneToMany(mappedBy = "parentPickList", cascade = CascadeType.ALL)
  @OrderBy("sequence ASC")
  @XmlElement(name = "pickListItemEntities")
  private List<PickListItemEntity> pickListItemEntities;

  public PickListEntity() {
    this.id = UUID.randomUUID().toString();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPickListName() {
    return pickListName;
  }

  public void setPickListName(String pickListName) {
    this.pickListName = pickListName;
  }

  public Integer getListType() {
    return listType;
  }

  public void setListType(Integer listType) {
    this.listType = listType;
  }

  public Integer getFlags() {
    return flags;
  }

  public void setFlags(Integer flags) {
    this.flags = flags;
  }

  public String getSourceID() {
    return sourceID;
  }

  public void setSourceID(String sourceID) {
    this.sourceID = sourceID;
  }

  public PickListSourceEntity getParentSource() {
    return parentSource;
  }

  public void setParentSource(PickListSourceEntity parentSource) {
    this.parentSource = parentSource;
  }

  public List<PickListItemEntity> getPickListItemEntities() {
    return pickListItemEntities;
  }
}
