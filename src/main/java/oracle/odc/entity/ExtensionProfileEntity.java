/*
 * Maps one client extension attached to a capture profile to ECEXTENSIONPROFILES. The owner is
 * the profile's ID (the column and attribute keep the name onwerID that the queries use); the
 * extension is an installed bundle (the driver) and, optionally, a script, both loaded on first
 * access. Extensions of an owner run in executionOrder. A new instance gets a random UUID as its
 * ID, so it can be saved with merge.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "ECEXTENSIONPROFILES")
// Parameter 1 is the owner (capture profile) ID.
@NamedQuery(name = "ExtensionProfileEntity.findExtensionsForOwner",
            query = "SELECT e FROM ExtensionProfileEntity e WHERE e.onwerID = ?1 ORDER BY e.executionOrder")
public class ExtensionProfileEntity implements Serializable {
  private static final long serialVersionUID = 1L;

  @Id
  @Column(name = "ECEXTENSIONPROFILEID")
  private String extensionProfileID;

  @Column(name = "ECOWNERID")
  private String onwerID;

  @Column(name = "ECEXECUTIONORDER")
  private Integer executionOrder = 0;

  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  private CaptureWorkspaceEntity workspace;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "ECBUNDLEID")
  private BundleEntity extensionDriver;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "ECSCRIPTID")
  private ScriptEntity extensionScript;

  public ExtensionProfileEntity() {
    this.extensionProfileID = UUID.randomUUID().toString();
  }

  public String getExtensionProfileID() {
    return extensionProfileID;
  }

  public void setOnwerID(String onwerID) {
    this.onwerID = onwerID;
  }

  public void setExecutionOrder(Integer executionOrder) {
    this.executionOrder = executionOrder;
  }

  public void setWorkspace(CaptureWorkspaceEntity workspace) {
    this.workspace = workspace;
  }

  public BundleEntity getExtensionDriver() {
    return extensionDriver;
  }

  public ScriptEntity getExtensionScript() {
    return extensionScript;
  }
}
