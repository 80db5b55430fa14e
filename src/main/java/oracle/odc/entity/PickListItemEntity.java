/*
 * Maps one item of a pick list kept in the capture database to ECPICKLISTITEMS and to XML: the
 * value stored in a field and the text shown for it, at a 0-based position in its list. The list
 * ID column is written through pickListID; the parentPickList reference reads the same column. A
 * new item gets a random UUID as its ID; items read from other drivers carry the ID that driver
 * gives them.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "pickListItemEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECPICKLISTITEMS")
public class PickListItemEntity implements Serializable {
  private static final long serialVersionUID = 1L;

  @Id
  @Column(name = "ECITEMID")
  @XmlElement(name = "id")
  private String id;

  @Column(name = "ECITEMVALUE")
  @XmlElement(name = "itemValue")
  private String itemValue;

  @Column(name = "ECDISPLAYVALUE")
  @XmlElement(name = "displayValue")
  private String displayValue;

  @Column(name = "ECFLAGS")
  @XmlElement(name = "flags")
  private Integer flags;

  @Column(name = "ECSEQUENCE")
  @XmlElement(name = "sequence")
  private Integer sequence;

  @Column(name = "ECPICKLISTID")
  @XmlElement(name = "pickListID")
  private String pickListID;

  // Read-only view of ECPICKLISTID; in XML, a reference to the list's ID.
  @ManyToOne
  @JoinColumn(name = "ECPICKLISTID", insertable = false, updatable = false)
  @XmlIDREF
  @XmlElement(name = "parentPickList")
  private PickListEntity parentPickList;

  public PickListItemEntity() {
    this.id = UUID.randomUUID().toString();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getItemValue() {
    return itemValue;
  }

  public void setItemValue(String itemValue) {
    this.itemValue = itemValue;
  }

  public String getDisplayValue() {
    return displayValue;
  }

  public void setDisplayValue(String displayValue) {
    this.displayValue = displayValue;
  }

  public Integer getFlags() {
    return flags;
  }

  public void setFlags(Integer flags) {
    this.flags = flags;
  }

  public Integer getSequence() {
    return sequence;
  }

  public void setSequence(Integer sequence) {
    this.sequence = sequence;
  }

  public String getPickListID() {
    return pickListID;
  }

  public void setPickListID(String pickListID) {
    this.pickListID = pickListID;
  }

  public PickListEntity getParentPickList() {
    return parentPickList;
  }

  public void setParentPickList(PickListEntity parentPickList) {
    this.parentPickList = parentPickList;
  }
}
