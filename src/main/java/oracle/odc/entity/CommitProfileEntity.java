/*
 * Maps one commit profile of a workspace to ECCOMMITPROFILES and to XML. A profile names the
 * commit driver and, optionally, the export drivers for documents and attachments, each with its
 * own serialized configuration bytes. Profiles run in executionOrder; an inactive profile is
 * skipped, and errorHandlingPolicy says what a failed document does to the run (1 ends this
 * profile, 2 ends all profiles, anything else goes on). An empty document type list means every
 * type. The default locale is kept as a language tag so it can be stored and written as text.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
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
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "commitProfileEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECCOMMITPROFILES")
// Parameter 1 is the numeric workspace ID; profiles come back in the order they run.
@NamedQuery(name = "CommitProfileEntity.loadCommitProfilesForWorkspace",
            query = "SELECT c FROM CommitProfileEntity c WHERE c.workspaceEntity.workspaceID = ?1 ORDER BY c.executionOrder")
public class CommitProfileEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  // Field names below are also looked up by reflection (profileID, commitDriverID, configData,
  // exportDriverID, docExportData), so they must keep these names.
  @Id
  @XmlID
  @Column(name = "ECPROFILEID")
  @XmlElement(name = "profileID")
  private String profileID;

  @Column(name = "ECPROFILENAME")
  @XmlElement(name = "profileName")
  private String profileName;

  // Never null, so the commit run can test it directly.
  @Column(name = "ECACTIVE")
  @XmlElement(name = "active")
  private Boolean active = Boolean.TRUE;

  @Column(name = "ECCOMMITDRIVERID")
  @XmlElement(name = "commitDriverID")
  private String commitDriverID;

  @Lob
  @Column(name = "ECCONFIGDATA")
  @XmlElement(name = "configData")
  private byte[] configData;

  @Column(name = "ECEXPORTDRIVERID")
  @XmlElement(name = "exportDriverID")
  private String exportDriverID;

  @Lob
  @Column(name = "ECDOCEXPORTDATA")
  @XmlElement(name = "docExportData")
  private byte[] docExportData;

  @Column(name = "ECATTACHEXPORTDRIVERID")
  @XmlElement(name = "attachExportDriverID")
  private String attachExportDriverID;

  @Lob
  @Column(name = "ECATTACHEXPORTDATA")
  @XmlElement(name = "attachExportData")
  private byte[] attachExportData;

  @Column(name = "ECERRORHANDLINGPOLICY")
  @XmlElement(name = "errorHandlingPolicy")
  private Integer errorHandlingPolicy = 0;

  @Column(name = "ECEXECUTIONORDER")
  @XmlElement(name = "executionOrder")
  private Integer executionOrder = 0;

  @Column(name = "ECDEFAULTDATEFORMAT")
  @XmlElement(name = "defaultDateFormat")
  private String defaultDateFormat;

  // Language tag of the default locale, for example "en-US".
  @Column(name = "ECDEFAULTLOCALE")
  @XmlElement(name = "defaultLocale")
  private String defaultLocale;

  @Column(name = "ECENCODING")
  @XmlElement(name = "encoding")
  private String encoding;

  // Written as the workspace's XML ID, not as a nested workspace.
  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  @XmlIDREF
  @XmlElement(name = "workspaceID")
  private CaptureWorkspaceEntity workspaceEntity;

  // Links to the workspace's document types; in XML, references to their IDs.
  @ManyToMany
  @JoinTable(name = "ECCOMMITPROFILEDOCTYPES",
             joinColumns = @JoinColumn(name = "ECPROFILEID"),
             inverseJoinColumns = @JoinColumn(name = "ECDOCTYPEID"))
  @XmlIDREF
  @XmlElement(name = "documentTypes")
  private List<DocumentTypeEntity> documentTypes;

  // Results of documents committed through this profile; batch data, so kept out of XML.
  @XmlTransient
  @OneToMany(mappedBy = "commitProfile")
  private List<DocumentCommitResultEntity> commitResults;

  public CommitProfileEntity() {
  }

  public String getProfileID() {
    return profileID;
  }

  public void setProfileID(String profileID) {
    this.profileID = profileID;
  }

  public String getProfileName() {
    return profileName;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public String getCommitDriverID() {
    return commitDriverID;
  }

  public void setCommitDriverID(String commitDriverID) {
    this.commitDriverID = commitDriverID;
  }

  public byte[] getConfigData() {
    return configData;
  }

  public void setConfigData(byte[] configData) {
    this.configData = configData;
  }

  public String getExportDriverID() {
    return exportDriverID;
  }

  public void setExportDriverID(String exportDriverID) {
    this.exportDriverID = exportDriverID;
  }

  public byte[] getDocExportData() {
    return docExportData;
  }

  public void setDocExportData(byte[] docExportData) {
    this.docExportData = docExportData;
  }

  public String getAttachExportDriverID() {
    return attachExportDriverID;
  }

  public void setAttachExportDriverID(String attachExportDriverID) {
    this.attachExportDriverID = attachExportDriverID;
  }

  public byte[] getAttachExportData() {
    return attachExportData;
  }

  public void setAttachExportData(byte[] attachExportData) {
    this.attachExportData = attachExportData;
  }

  public Integer getErrorHandlingPolicy() {
    return errorHandlingPolicy;
  }

  public void setErrorHandlingPolicy(Integer errorHandlingPolicy) {
    this.errorHandlingPolicy = errorHandlingPolicy;
  }

  public Integer getExecutionOrder() {
    return executionOrder;
  }

  public void setExecutionOrder(Integer executionOrder) {
    this.executionOrder = executionOrder;
  }

  public String getDefaultDateFormat() {
    return defaultDateFormat;
  }

  public void setDefaultDateFormat(String defaultDateFormat) {
    this.defaultDateFormat = defaultDateFormat;
  }

  // Null when no locale was set.
  public Locale getDefaultLocale() {
    return defaultLocale == null ? null : Locale.forLanguageTag(defaultLocale);
  }

  public void setDefaultLocale(Locale defaultLocale) {
    this.defaultLocale = defaultLocale == null ? null : defaultLocale.toLanguageTag();
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public CaptureWorkspaceEntity getWorkspaceEntity() {
    return workspaceEntity;
  }

  public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
    this.workspaceEntity = workspaceEntity;
  }

  public List<DocumentTypeEntity> getDocumentTypes() {
    return documentTypes;
  }

  public void setDocumentTypes(List<DocumentTypeEntity> documentTypes) {
    this.documentTypes = documentTypes;
  }

  public List<DocumentCommitResultEntity> getCommitResults() {
    return commitResults;
  }

  public void setCommitResults(List<DocumentCommitResultEntity> commitResults) {
    this.commitResults = commitResults;
  }

  // Shallow copy: the copy shares the workspace, the lists and the configuration arrays until the
  // caller replaces them.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
