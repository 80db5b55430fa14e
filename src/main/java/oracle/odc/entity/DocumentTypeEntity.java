/*
 * Maps one document type of a workspace to ECDOCUMENTTYPES and to XML. A document type lists the
 * index definitions (fields) and attachment types that apply to its documents; both lists are
 * join tables and, in XML, references to the XML IDs of the workspace's own definitions. The ID
 * "0" is reserved for the built-in default type, which is created in memory and never stored.
 * Two document types are equal when their IDs are equal, which is how commit profiles and jobs
 * test whether a document's type is among their types.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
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
@XmlType(name = "documentTypeEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECDOCUMENTTYPES")
// Parameter 1 is the numeric workspace ID; the default type "0" is not stored and so not returned.
@NamedQuery(name = "DocumentTypeEntity.loadDocumentTypes",
            query = "SELECT c FROM DocumentTypeEntity c WHERE c.workspaceEntity.workspaceID = ?1 ORDER BY c.docTypeName")
public class DocumentTypeEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  @Id
  @XmlID
  @Column(name = "ECDOCTYPEID")
  @XmlElement(name = "docTypeID")
  private String docTypeID;

  @Column(name = "ECDOCTYPENAME")
  @XmlElement(name = "docTypeName")
  private String docTypeName;

  @Column(name = "ECDESCRIPTION")
  @XmlElement(name = "description")
  private String description;

  // Written as the workspace's XML ID, not as a nested workspace.
  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  @XmlIDREF
  @XmlElement(name = "workspaceID")
  private CaptureWorkspaceEntity workspaceEntity;

  // The definitions themselves belong to the workspace; only the links are stored here, and they go with a deleted
  // definition (WorkspaceManagerSessionBean.deleteIndexDefinition removes the definition alone).
  @ManyToMany
  @JoinTable(name = "ECDOCTYPEFIELDS",
             joinColumns = @JoinColumn(name = "ECDOCTYPEID"),
             inverseJoinColumns = @JoinColumn(name = "ECINDEXFIELDID"),
             inverseForeignKey = @ForeignKey(name = "FK_ECDOCTYPEFIELDS_ECINDEXFIELDID", foreignKeyDefinition =
                 "FOREIGN KEY (ECINDEXFIELDID) REFERENCES ECINDEXDEFINITIONS (ECINDEXFIELDID) ON DELETE CASCADE"))
  @XmlIDREF
  @XmlElement(name = "fields")
  private List<IndexDefinitionEntity> fields;

  @ManyToMany
  @JoinTable(name = "ECDOCTYPEATTACHMENTTYPES",
             joinColumns = @JoinColumn(name = "ECDOCTYPEID"),
             inverseJoinColumns = @JoinColumn(name = "ECTYPEID"))
  @XmlIDREF
  @XmlElement(name = "attachmentTypes")
  private List<DocumentAttachmentTypeEntity> attachmentTypes;

  public DocumentTypeEntity() {
  }

  public String getDocTypeID() {
    return docTypeID;
  }

  public void setDocTypeID(String docTypeID) {
    this.docTypeID = docTypeID;
  }

  public String getDocTypeName() {
    return docTypeName;
  }

  public void setDocTypeName(String docTypeName) {
    this.docTypeName = docTypeName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public CaptureWorkspaceEntity getWorkspaceEntity() {
    return workspaceEntity;
  }

  public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
    this.workspaceEntity = workspaceEntity;
  }

  public List<IndexDefinitionEntity> getFields() {
    return fields;
  }

  public void setFields(List<IndexDefinitionEntity> fields) {
    this.fields = fields;
  }

  public List<DocumentAttachmentTypeEntity> getAttachmentTypes() {
    return attachmentTypes;
  }

  public void setAttachmentTypes(List<DocumentAttachmentTypeEntity> attachmentTypes) {
    this.attachmentTypes = attachmentTypes;
  }

  // Depends only on docTypeID, matching equals; a null ID hashes to 0.
  @Override
  public int hashCode() {
    return docTypeID != null ? docTypeID.hashCode() : 0;
  }

  // Equal when the IDs are equal, so a new instance with ID "0" matches the default type in a
  // list. Two instances without IDs are equal as well.
  @Override
  public boolean equals(Object object) {
    if (!(object instanceof DocumentTypeEntity)) {
      return false;
    }
    DocumentTypeEntity other = (DocumentTypeEntity) object;
    if ((this.docTypeID != other.docTypeID)
        && (this.docTypeID == null || !this.docTypeID.equals(other.docTypeID))) {
      return false;
    }
    return true;
  }

  // Shallow copy: the copy shares the workspace and both lists until the caller replaces them.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
