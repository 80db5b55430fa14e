/*
 * Maps one workspace row of ECWORKSPACES for JPA and JAXB. A workspace owns its index definitions,
 * document and attachment types, commit profiles, batch statuses, database lookups, pick-list
 * sources and link profiles, scripts, capture objects and import HA tokens; all of them cascade
 * from the workspace, so persisting an unmarshalled workspace stores the whole tree and removing a
 * workspace removes it. The numeric ID comes from the WORKSPACE_ID row of ECCAPTUREKEYS, one value
 * at a time, so an import that raises that row keeps later IDs free. Callers see the ID as a
 * String, which is also the XML ID the children refer to.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "captureWorkspaceEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
// Kept out of the shared cache: children are created on their own, so a cached workspace
// would keep stale child lists.
@Cacheable(false)
@Table(name = "ECWORKSPACES")
@NamedQueries({
    // loadWorkspacesByID takes a name pattern for LIKE (?1) and the collection of granted
    // workspace IDs (?2); the two by-name queries compare the whole name.
    @NamedQuery(name = "CaptureWorkspaceEntity.loadWorkspaces",
                query = "SELECT c FROM CaptureWorkspaceEntity c ORDER BY c.workspaceName"),
    @NamedQuery(name = "CaptureWorkspaceEntity.loadWorkspacesByID",
                query = "SELECT c FROM CaptureWorkspaceEntity c WHERE c.workspaceName LIKE ?1 AND c.workspaceID IN ?2 ORDER BY c.workspaceName"),
    @NamedQuery(name = "CaptureWorkspaceEntity.findWorkspaceByName",
                query = "SELECT c FROM CaptureWorkspaceEntity c WHERE c.workspaceName = ?1"),
    @NamedQuery(name = "CaptureWorkspaceEntity.loadWorkspacesByName",
                query = "SELECT c FROM CaptureWorkspaceEntity c WHERE c.workspaceName = ?1")
})
public class CaptureWorkspaceEntity implements Serializable {
  private static final long serialVersionUID = 1L;

  // Written to XML through the String property below, which is the XML ID.
  @XmlTransient
  @Id
  @TableGenerator(name = "WorkspaceIDGenerator", table = "ECCAPTUREKEYS", pkColumnName = "ECID",
                  valueColumnName = "ECVALUE", pkColumnValue = "WORKSPACE_ID", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.TABLE, generator = "WorkspaceIDGenerator")
  @Column(name = "ECWORKSPACEID")
  private Integer workspaceID;

  @Column(name = "ECWORKSPACENAME")
  @XmlElement(name = "workspaceName")
  private String workspaceName;

  @Column(name = "ECDESCRIPTION")
  @XmlElement(name = "description")
  private String description;

  @Column(name = "ECCREATEDBY")
  @XmlElement(name = "createdBy")
  private String createdBy;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "ECDATECREATED")
  @XmlElement(name = "dateCreated")
  private Date dateCreated;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "ECDATELASTMODIFIED")
  @XmlElement(name = "dateLastModified")
  private Date dateLastModified;

  @Column(name = "ECLASTMODIFIEDBY")
  @XmlElement(name = "lastModifiedBy")
  private String lastModifiedBy;

  @OneToMany(mappedBy = "workspaceEntity", cascade = CascadeType.ALL)
  @XmlElement(name = "indexDefinitions")
  private List<IndexDefinitionEntity> indexDefinitions;

  @OneToMany(mappedBy = "workspace", cascade = CascadeType.ALL)
  @XmlElement(name = "documentAttachmentTypes")
  private List<DocumentAttachmentTypeEntity> documentAttachmentTypes;

  @OneToMany(mappedBy = "workspaceEntity", cascade = CascadeType.ALL)
  @XmlElement(name = "documentTypes")
  private List<DocumentTypeEntity> documentTypes;

  @OneToMany(mappedBy = "workspaceEntity", cascade = CascadeType.ALL)
  @XmlElement(name = "commitProfiles")
  private List<CommitProfileEntity> commitProfiles;

  @OneToMany(mappedBy = "workspaceEntity", cascade = CascadeType.ALL)
  @XmlElement(name = "statuses")
  private List<BatchStatusEntity> statuses;

  @OneToMany(mappedBy = "workspaceEntity", cascade = CascadeType.ALL)
  @XmlElement(name = "dbSearches")
  private List<DBSearchEntity> dbSearches;

  @OneToMany(mappedBy = "workspaceEntity", cascade = CascadeType.ALL)
  @XmlElement(name = "picklistSources")
  private List<PickListSourceEntity> picklistSources;

  @OneToMany(mappedBy = "workspaceEntity", cascade = CascadeType.ALL)
  @XmlElement(name = "picklistLinkProfiles")
  private List<PickListLinkProfileEntity> picklistLinkProfiles;

  @OneToMany(mappedBy = "workspace", cascade = CascadeType.ALL)
  @XmlElement(name = "scripts")
  private List<ScriptEntity> scripts;

  // Empty rather than null when an unmarshalled workspace has none: import and clone from a file
  // walk it without a check.
  @OneToMany(mappedBy = "workspace", cascade = CascadeType.ALL)
  @XmlElement(name = "captureObjects")
  private List<CaptureObjectEntity> captureObjects = new ArrayList<CaptureObjectEntity>();

  // Runtime state, not configuration, so it stays out of exports. Eager, because the tokens are
  // read from workspaces handed out through the remote interface.
  @XmlTransient
  @OneToMany(mappedBy = "workspace", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  private List<ImportHATokenEntity> importHATokens;

  public CaptureWorkspaceEntity() {
  }

  // The numeric key as text, or null before the workspace is persisted.
  @XmlID
  @XmlElement(name = "workspaceID")
  public String getWorkspaceID() {
    return workspaceID == null ? null : workspaceID.toString();
  }

  public void setWorkspaceID(String workspaceID) {
    this.workspaceID = workspaceID == null ? null : Integer.valueOf(workspaceID);
  }

  public String getWorkspaceName() {
    return workspaceName;
  }

  public void setWorkspaceName(String workspaceName) {
    this.workspaceName = workspaceName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public Date getDateCreated() {
    return dateCreated;
  }

  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  public Date getDateLastModified() {
    return dateLastModified;
  }

  public void setDateLastModified(Date dateLastModified) {
    this.dateLastModified = dateLastModified;
  }

  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  public void setLastModifiedBy(String lastModifiedBy) {
    this.lastModifiedBy = lastModifiedBy;
  }

  public List<IndexDefinitionEntity> getIndexDefinitions() {
    return indexDefinitions;
  }

  public void setIndexDefinitions(List<IndexDefinitionEntity> indexDefinitions) {
    this.indexDefinitions = indexDefinitions;
  }

  public List<DocumentAttachmentTypeEntity> getDocumentAttachmentTypes() {
    return documentAttachmentTypes;
  }

  public List<DocumentTypeEntity> getDocumentTypes() {
    return documentTypes;
  }

  public void setDocumentTypes(List<DocumentTypeEntity> documentTypes) {
    this.documentTypes = documentTypes;
  }

  public List<CommitProfileEntity> getCommitProfiles() {
    return commitProfiles;
  }

  public void setCommitProfiles(List<CommitProfileEntity> commitProfiles) {
    this.commitProfiles = commitProfiles;
  }

  public List<BatchStatusEntity> getStatuses() {
    return statuses;
  }

  public List<DBSearchEntity> getDbSearches() {
    return dbSearches;
  }

  public void setDbSearches(List<DBSearchEntity> dbSearches) {
    this.dbSearches = dbSearches;
  }

  public List<PickListSourceEntity> getPicklistSources() {
    return picklistSources;
  }

  public void setPicklistSources(List<PickListSourceEntity> picklistSources) {
    this.picklistSources = picklistSources;
  }

  public List<PickListLinkProfileEntity> getPicklistLinkProfiles() {
    return picklistLinkProfiles;
  }

  public void setPicklistLinkProfiles(List<PickListLinkProfileEntity> picklistLinkProfiles) {
    this.picklistLinkProfiles = picklistLinkProfiles;
  }

  public List<ScriptEntity> getScripts() {
    return scripts;
  }

  public void setScripts(List<ScriptEntity> scripts) {
    this.scripts = scripts;
  }

  public List<CaptureObjectEntity> getCaptureObjects() {
    return captureObjects;
  }

  public void setCaptureObjects(List<CaptureObjectEntity> captureObjects) {
    this.captureObjects = captureObjects;
  }

  public List<ImportHATokenEntity> getImportHATokens() {
    return importHATokens;
  }
}
