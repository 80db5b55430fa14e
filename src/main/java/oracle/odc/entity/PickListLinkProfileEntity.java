/*
 * Maps one pick-list link profile of a workspace to ECPICKLISTLINKPROFILES and to XML. A profile
 * groups PickListLinkEntity rows (kept in ECPICKLISTLINKS under the profile's ID) that chain lists
 * into drill-downs: choosing an item in a parent list selects the child list. A new profile gets a
 * random UUID as its ID.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "pickListLinkProfileEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECPICKLISTLINKPROFILES")
@NamedQueries({
    // Both work on the profile's links: deleteProfileLinks removes every link of the profile given
    // as parameter 1; findItemLink returns the link whose parent is the given item, list and
    // source, bound by name.
    @NamedQuery(name = "PickListLinkProfileEntity.deleteProfileLinks",
                query = "DELETE FROM PickListLinkEntity c WHERE c.profileID = ?1"),
    @NamedQuery(name = "PickListLinkProfileEntity.findItemLink",
                query = "SELECT c FROM PickListLinkEntity c WHERE c.parentItemID = :parentItemID AND c.parentSourceID = :parentSourceID AND c.parentListID = :parentListID")
})
public class PickListLinkProfileEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  @Id
  @XmlID
  @Column(name = "ECPICKLISTPROFILEID")
  @XmlElement(name = "id")
  private String id;

  @Column(name = "ECPROFILENAME")
  @XmlElement(name = "profileName")
  private String profileName;

  // Written as the workspace's XML ID, not as a nested workspace.
  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  @XmlIDREF
  @XmlElement(name = "workspaceID")
  private CaptureWorkspaceEntity workspaceEntity;

  public PickListLinkProfileEntity() {
    this.id = UUID.randomUUID().toString();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getProfileName() {
    return profileName;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public CaptureWorkspaceEntity getWorkspaceEntity() {
    return workspaceEntity;
  }

  public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
    this.workspaceEntity = workspaceEntity;
  }

  // Shallow copy: the copy keeps the ID and workspace until the caller replaces them.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
