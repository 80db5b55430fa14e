/*
 * Maps one script of a workspace to ECSCRIPTS and to XML. The script text itself is stored as the
 * data of a CaptureObjectEntity that the script points to; this row holds its name, the ID of the
 * product (component) it runs in, and who changed it last and when. Scripts are found by name or
 * product within a workspace through the named queries.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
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
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "scriptEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECSCRIPTS")
@NamedQueries({
    // Parameter 1 is always the numeric workspace ID; parameter 2 is the product ID or the
    // script name.
    @NamedQuery(name = "ScriptEntity.loadAllOrderByName",
                query = "SELECT c FROM ScriptEntity c WHERE c.workspace.workspaceID = ?1 ORDER BY c.scriptName"),
    @NamedQuery(name = "ScriptEntity.findScriptsForProduct",
                query = "SELECT c FROM ScriptEntity c WHERE c.workspace.workspaceID = ?1 AND c.productID = ?2 ORDER BY c.scriptName"),
    @NamedQuery(name = "ScriptEntity.findScriptByName",
                query = "SELECT c FROM ScriptEntity c WHERE c.workspace.workspaceID = ?1 AND c.scriptName = ?2")
})
public class ScriptEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  @Id
  @XmlID
  @Column(name = "ECSCRIPTID")
  @XmlElement(name = "scriptID")
  private String scriptID;

  @Column(name = "ECSCRIPTNAME")
  @XmlElement(name = "scriptName")
  private String scriptName;

  @Column(name = "ECPRODUCTID")
  @XmlElement(name = "productID")
  private String productID;

  // Written as the workspace's XML ID, not as a nested workspace.
  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  @XmlIDREF
  @XmlElement(name = "workspaceID")
  private CaptureWorkspaceEntity workspace;

  // Holder of the script text; in XML, a reference to one of the workspace's capture objects.
  @OneToOne
  @JoinColumn(name = "ECOBJECTID")
  @XmlIDREF
  @XmlElement(name = "scriptObjectEntity")
  private CaptureObjectEntity scriptObjectEntity;

  @Column(name = "ECLASTMODIFIEDUSERID")
  @XmlElement(name = "lastModifiedUserID")
  private String lastModifiedUserID;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "ECLASTMODIFIEDDATETIME")
  @XmlElement(name = "lastModifiedDateTime")
  private Date lastModifiedDateTime;

  public ScriptEntity() {
  }

  public String getScriptID() {
    return scriptID;
  }

  public void setScriptID(String scriptID) {
    this.scriptID = scriptID;
  }

  public String getScriptName() {
    return scriptName;
  }

  public void setScriptName(String scriptName) {
    this.scriptName = scriptName;
  }

  public String getProductID() {
    return productID;
  }

  public void setProductID(String productID) {
    this.productID = productID;
  }

  public CaptureWorkspaceEntity getWorkspace() {
    return workspace;
  }

  public void setWorkspace(CaptureWorkspaceEntity workspace) {
    this.workspace = workspace;
  }

  public CaptureObjectEntity getScriptObjectEntity() {
    return scriptObjectEntity;
  }

  public void setScriptObjectEntity(CaptureObjectEntity scriptObjectEntity) {
    this.scriptObjectEntity = scriptObjectEntity;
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

  // Shallow copy: the copy keeps the ID, workspace and capture object until the caller replaces
  // them.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
