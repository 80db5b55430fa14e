/*
 * Maps one row of ECDOCUMENTPAGES: page N of a document, linking the document to the batch item
 * (the captured image) shown on that page. One item can back pages of several documents, which
 * its link count tracks. Page numbers start at 1 and the named queries shift them when pages are
 * inserted or removed. The ID is a UUID string that callers assign.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * incrementPageNumbers adds ?1 to every page of document ?2 numbered ?3 or higher, making room
 * for an insert at ?3; decrementPageNumbers closes the gap after page ?2 of document ?1 was
 * removed. loadSelectedPages and deleteSelectedPages take a list of page IDs.
 * bulkDeletePagesForBatch takes the batch ID as an Integer.
 */
@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "documentPageEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECDOCUMENTPAGES")
@NamedQueries({
    @NamedQuery(name = "DocumentPageEntity.loadDocumentPages",
                query = "SELECT c FROM DocumentPageEntity c WHERE c.documentEntity.documentID = ?1 " +
                "ORDER BY c.pageNumber"),
    @NamedQuery(name = "DocumentPageEntity.loadSelectedPages",
                query = "SELECT c FROM DocumentPageEntity c WHERE c.docPageID IN ?1 ORDER BY c.pageNumber"),
    @NamedQuery(name = "DocumentPageEntity.deleteSelectedPages",
                query = "DELETE FROM DocumentPageEntity c WHERE c.docPageID IN ?1"),
    @NamedQuery(name = "DocumentPageEntity.bulkDeletePagesForBatchItem",
                query = "DELETE FROM DocumentPageEntity c WHERE c.batchItemEntity.itemID = ?1"),
    @NamedQuery(name = "DocumentPageEntity.bulkDeletePagesForBatch",
                query = "DELETE FROM DocumentPageEntity c WHERE c.documentEntity IN " +
                "(SELECT d FROM DocumentEntity d WHERE d.batchEntity.id = ?1)"),
    @NamedQuery(name = "DocumentPageEntity.incrementPageNumbers",
                query = "UPDATE DocumentPageEntity c SET c.pageNumber = c.pageNumber + ?1 " +
                "WHERE c.documentEntity.documentID = ?2 AND c.pageNumber >= ?3"),
    @NamedQuery(name = "DocumentPageEntity.decrementPageNumbers",
                query = "UPDATE DocumentPageEntity c SET c.pageNumber = c.pageNumber - 1 " +
                "WHERE c.documentEntity.documentID = ?1 AND c.pageNumber > ?2")
})
public class DocumentPageEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ECDOCPAGEID")
    @XmlElement(name = "docPageID")
    private String docPageID;

    // Written to XML as the document's ID only, since pages are written inside their document.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECDOCUMENTID")
    @XmlElement(name = "documentEntity")
    @XmlIDREF
    private DocumentEntity documentEntity;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECITEMID")
    @XmlElement(name = "batchItemEntity")
    private BatchItemEntity batchItemEntity;

    @Column(name = "ECPAGENUMBER")
    @XmlElement(name = "pageNumber")
    private Integer pageNumber;

    public String getDocPageID() {
        return docPageID;
    }

    public void setDocPageID(String docPageID) {
        this.docPageID = docPageID;
    }

    public DocumentEntity getDocumentEntity() {
        return documentEntity;
    }

    public void setDocumentEntity(DocumentEntity documentEntity) {
        this.documentEntity = documentEntity;
    }

    public BatchItemEntity getBatchItemEntity() {
        return batchItemEntity;
    }

    public void setBatchItemEntity(BatchItemEntity batchItemEntity) {
        this.batchItemEntity = batchItemEntity;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }
}
