/*
 * Maps one attachment type of a workspace to ECDOCUMENTATTACHMENTTYPES and to XML. Document types
 * list the attachment types they accept, and a document attachment names its type through
 * ECTYPEID. A required type must be present among a document's attachments before commit. The ID
 * is a UUID string assigned before persisting and is the XML ID document types refer to.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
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
@XmlType(name = "documentAttachmentTypeEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECDOCUMENTATTACHMENTTYPES")
// Parameter 1 is the numeric workspace ID.
@NamedQuery(name = "DocumentAttachmentTypeEntity.loadDocumentAttachmentTypes",
            query = "SELECT c FROM DocumentAttachmentTypeEntity c WHERE c.workspace.workspaceID = ?1 ORDER BY c.name")
public class DocumentAttachmentTypeEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  @Id
  @XmlID
  @Column(name = "ECTYPEID")
  @XmlElement(name = "documentAttachmentTypeID")
  private String documentAttachmentTypeID;

  @Column(name = "ECNAME")
  @XmlElement(name = "name")
  private String name;

  @Column(name = "ECDESCRIPTION")
  @XmlElement(name = "description")
  private String description;

  // A null value counts as not required.
  @Column(name = "ECREQUIRED")
  @XmlElement(name = "required")
  private Boolean required;

  // Written as the workspace's XML ID, not as a nested workspace.
  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  @XmlIDREF
  @XmlElement(name = "workspaceID")
  private CaptureWorkspaceEntity workspace;

  public DocumentAttachmentTypeEntity() {
  }

  public String getDocumentAttachmentTypeID() {
    return documentAttachmentTypeID;
  }

  public void setDocumentAttachmentTypeID(String documentAttachmentTypeID) {
    this.documentAttachmentTypeID = documentAttachmentTypeID;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  public CaptureWorkspaceEntity getWorkspace() {
    return workspace;
  }

  public void setWorkspace(CaptureWorkspaceEntity workspace) {
    this.workspace = workspace;
  }

  // Shallow copy: the copy shares the workspace reference until the caller replaces it.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  // Equal when the IDs are equal, so an instance loaded again (e.g. a document type's own, against the list offered
  // on the edit page) matches; one without an ID equals only itself.
  @Override
  public boolean equals(Object object) {
    return object == this || (object instanceof DocumentAttachmentTypeEntity && documentAttachmentTypeID != null
                              && documentAttachmentTypeID.equals(((DocumentAttachmentTypeEntity) object).documentAttachmentTypeID));
  }

  @Override
  public int hashCode() {
    return documentAttachmentTypeID != null ? documentAttachmentTypeID.hashCode() : 0;
  }
}
