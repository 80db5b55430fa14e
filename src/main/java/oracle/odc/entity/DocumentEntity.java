/*
 * Maps one captured document row in ECDOCUMENTS for both JPA and JAXB, linking it to its batch,
 * pages, commit results and type, and to a parent document, so a document can own attachment
 * documents. Index values are not stored in a column. packIndexes serializes the indexes list and
 * hands the bytes to BlobManager under documentID, and the PostLoad hook reads them back and
 * deserializes them after each load. Because the blob is keyed by documentID, the ID must be set
 * before packIndexes runs. Top-level documents and attachments are numbered separately within a
 * batch by the named queries.
 */
package oracle.odc.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.data.IndexValue;
import oracle.odc.util.BlobManager;
import oracle.odc.util.RestrictedObjectInputStream;

/**
 * Top-level documents have a null parentDocument, and attachments are numbered among siblings with
 * the same parent. The renumber queries add ?1 to every number at or above ?3; for example, a
 * shift of 1 from 3 turns 3, 4, 5 into 4, 5, 6 and frees number 3 for an insert. The MAX queries
 * yield null, not 0, when nothing matches.
 */
@XmlRootElement(namespace = "http://www.capture.example/odc/schema")
@XmlType(name = "documentEntity", namespace = "http://www.capture.example/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECDOCUMENTS")
@NamedQueries({@NamedQuery(name = 
        "DocumentEntity.loadDocumentsForBatch", query = "SELECT c FROM " +
        "DocumentEntity c WHERE c.batchEntity.id=?1 AND c.parentDocument IS NULL ORDER " +
        "BY c.documentNumber"),
        @NamedQuery(name = "DocumentEntity.loadAttachmentsForDocument", 
        query = "SELECT c FROM DocumentEntity c WHERE c.parentDocument =?1 " +
        "ORDER BY c.documentNumber"),
        @NamedQuery(name = "DocumentEntity.deleteDocumentsForBatch", 
        query = "DELETE FROM DocumentEntity c WHERE c.batchEntity.id=?1"),
        @NamedQuery(name = "DocumentEntity.getLastDocumentNumber", query = 
        "SELECT MAX(d.documentNumber) FROM DocumentEntity d WHERE d.batchEntity.id=?1 " +
        "AND d.parentDocument IS NULL"),
        @NamedQuery(name = "DocumentEntity.getLastDocumentAttachmentNumber", query = 
        "SELECT MAX(d.documentNumber) FROM DocumentEntity d WHERE d.batchEntity.id=?1 " +
        "AND d.parentDocument.documentID=?2"),
        @NamedQuery(name = "DocumentEntity.renumberDocuments", query = 
        "UPDATE DocumentEntity d SET d.documentNumber = d.documentNumber + ?1 " +
        "WHERE d.batchEntity.id=?2 " +
        "AND d.documentNumber >= ?3 AND d.parentDocument IS NULL"),
        @NamedQuery(name = "DocumentEntity.renumberDocumentAttachments", query = 
        "UPDATE DocumentEntity d SET d.documentNumber = d.documentNumber + ?1 " +
        "WHERE d.batchEntity.id=?2 " +
        "AND d.documentNumber >= ?3 AND d.parentDocument.documentID=?4"),
        @NamedQuery(name = "DocumentEntity.loadDocumentsByNumber", query = 
        "SELECT d FROM DocumentEntity d WHERE d.batchEntity.id=?1 AND d.documentNumber >= ?2 " +
        "AND d.parentDocument IS NULL ORDER BY d.documentNumber")})
public class DocumentEntity extends AbstractCaptureEntity {
        // Document States
    public static final Integer DOCUMENT_READY = 1;
    // These are the values documentState is meant to hold; the field is a plain Integer, so the
    // database column accepts any number.
    public static final Integer DOCUMENT_HOLD = 2;

    private static final long serialVersionUID = 1L;
    @Id
    @XmlID
    @Column(name = "ECDOCUMENTID")
    @XmlElement(name = "documentID")
    private String documentID;

    @Column(name = "ECDOCUMENTTITLE")
    @XmlElement(name = "documentTitle")
    private String documentTitle;
    
    // Starts at 0, so a new entity has a number before one is assigned; the named queries order
    // and shift documents by this column.
    @Column(name = "ECDOCUMENTNUMBER")
    @XmlElement(name = "documentNumber")
    private Integer documentNumber = 0;
    
    // Serialized form of indexes as last packed or loaded; being transient, JPA never writes it to
    // ECDOCUMENTS.
    @Transient
    @XmlTransient
    private byte[] documentIndexes;
    
    // Left out of XML so a document's output does not pull in its batch; the join column is
    // non-nullable, so a batch must be set before persisting.
    @XmlTransient    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ECBATCHID", nullable = false)
    private BatchEntity batchEntity;

    // Only REMOVE cascades, so deleting a document deletes its pages, but new pages must be
    // persisted on their own.
    @OneToMany(mappedBy = "documentEntity", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    @OrderBy(value = "pageNumber ASC")
    @XmlElement(name = "documentPages")
    @XmlElementWrapper(name="documentPagesWrapper")
    private List<DocumentPageEntity> documentPages;

    // With orphanRemoval, dropping an entry from this list deletes its row on flush; ALL also
    // cascades persist and merge.
    @XmlElement(name = "documentCommitResults")
    @XmlElementWrapper(name="documentCommitResultsWrapper")
    @OneToMany(mappedBy = "documentEntity", cascade = { CascadeType.ALL }, fetch = FetchType.EAGER, orphanRemoval =
            true)
    private List<DocumentCommitResultEntity> commitResults;

    // Only REFRESH cascades, so saving a document never creates or changes a document type row.
    @ManyToOne(cascade = { CascadeType.REFRESH }, fetch = FetchType.EAGER)
    @JoinColumn(name = "ECDOCTYPEID")
    @XmlElement(name = "documentType")
    private DocumentTypeEntity documentType;

    // Filled from the blob after a load and written back only through packIndexes; it is never a
    // database column.
    @Transient
    @XmlElement(name = "indexes")
    @XmlElementWrapper(name="indexesWrapper")
    private List<IndexValue> indexes;
    
    @Column(name = "ECSTATE")
    @XmlElement(name = "state")
    private Integer documentState;

    @Lob
    @Column(name = "ECCOMMENT")
    private byte[] comment;

    @Temporal(value = TemporalType.TIMESTAMP)
    @Column(name = "ECLASTMODIFIEDDATETIME")
    private Date lastModifiedDateTime;

    @Column(name = "ECLASTMODIFIEDUSERID")
    private String lastModifiedUserID;
    
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECTYPEID")
    @XmlElement(name = "documentAttachmentType")
    private DocumentAttachmentTypeEntity documentAttachmentType;

    // XmlIDREF writes the parent as its documentID instead of a nested element, which keeps XML
    // output from looping between a parent and its attachments.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECPARENTID")
    @XmlElement(name = "parentDocument")
    @XmlIDREF
    private DocumentEntity parentDocument;
    
    // ALL cascades, so persisting or removing a parent does the same to its attachments.
    @XmlElement(name = "attachments")
    @XmlElementWrapper(name="attachmentsWrapper")
    @OneToMany(mappedBy = "parentDocument", cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
    @OrderBy(value = "documentNumber")    
    private List<DocumentEntity> attachments;

    // Starts with an empty list, so getIndexMap and packIndexes work on a fresh entity without a
    // null check.
    public DocumentEntity() {
        super();
        setIndexes(new ArrayList<IndexValue>());
    }

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String id) {
        this.documentID = id;
    }
    
    // Runs after JPA loads the row. If BlobManager returns no bytes, indexes keeps the list it
    // already had, which is the constructor's empty list. A deserialization failure is printed and
    // the previous list is kept, so the load itself does not fail.
    @PostLoad
    private void unpackIndexes() {
        BlobManager bm = new BlobManager();
        documentIndexes = bm.retriableLoadDocumentIndexes(this.documentID);
        
        if(this.documentIndexes!=null) {
            ObjectInputStream ois = null;  
            try {
                this.setIndexes(deserializeIndexes(this.documentIndexes));
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } finally {
                if(ois != null) {
                    try {
                        ois.close();
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }            
        }
    }
    
    // Rebuilds the list that packIndexes wrote. It reads through RestrictedObjectInputStream with
    // ArrayList and IndexValue as the classes to accept. The stream is closed on both success and
    // failure, and IOException or ClassNotFoundException reach the caller.
    static ArrayList<IndexValue> deserializeIndexes(byte[] documentIndexes) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = null;
        try {
            ois = new RestrictedObjectInputStream(new ByteArrayInputStream(documentIndexes), ArrayList.class,
                    IndexValue.class);
            @SuppressWarnings("unchecked")
            ArrayList<IndexValue> indexes = (ArrayList<IndexValue>)ois.readObject();
            return indexes;
        } finally {
            if(ois!=null)
                ois.close();
        }
    }    

    // Call this after indexes change and once documentID is set, since the blob is stored under
    // that ID. A null list writes nothing and leaves any stored blob as it was. Serialization or
    // storage failures are printed and not rethrown, so the method returns normally either way.
    public void packIndexes() {
        
        if(this.indexes==null)
            return;
        
        ByteArrayOutputStream data = new ByteArrayOutputStream();  
            ObjectOutputStream oss = null;
            try {
                oss = new ObjectOutputStream(data);
                oss.writeObject(this.indexes);
            
                // Now copy it to the DB
                this.documentIndexes = data.toByteArray();
                
                // documentIndexes was assigned just above, before the store call, so it holds the
                // new bytes even if BlobManager then fails.
                ByteArrayInputStream bais = new ByteArrayInputStream(this.documentIndexes);
                BlobManager bm = new BlobManager();
                bm.retriablePersistDocumentIndexes(this.documentID, bais);               
           } catch(Exception ex) {
                throw new IllegalStateException("Could not store index values for document " + this.documentID, ex);
            } finally {
                if(oss != null) {
                    try {
                        oss.close();
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
    }
    
    // Depends only on documentID, matching equals; a null ID hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (documentID != null ? documentID.hashCode() : 0);
        return hash;
    }

    // Two entities are equal when their IDs are equal, including when both IDs are null, so
    // unsaved documents without IDs all compare equal.
    @Override
    public boolean equals(Object object) {
        if(!(object instanceof DocumentEntity)) {
            return false;
        }
        DocumentEntity other = (DocumentEntity)object;
        if((this.documentID != other.documentID) && (this.documentID ==
                null || !this.documentID.equals(other.documentID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "oracle.odc.entity.DocumentEntity[id=" + documentID + "]";
    }


    public BatchEntity getBatchEntity() {
        return batchEntity;
    }

    public void setBatchEntity(BatchEntity batchEntity) {
        this.batchEntity = batchEntity;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public List<DocumentPageEntity> getDocumentPages() {
        return documentPages;
    }

    public void setDocumentPages(List<DocumentPageEntity> documentPages) {
        this.documentPages = documentPages;
    }

    public List<IndexValue> getIndexes() {
        return indexes;
    }

    // Replaces the list that packIndexes writes; passing null makes packIndexes do nothing and
    // getIndexMap throw.
    public void setIndexes(List<IndexValue> indexes) {
        this.indexes = indexes;
    }

    public List<DocumentCommitResultEntity> getCommitResults() {
        return commitResults;
    }

    public void setCommitResults(List<DocumentCommitResultEntity> releaseResults) {
        this.commitResults = releaseResults;
    }

    public DocumentTypeEntity getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentTypeEntity documentType) {
        this.documentType = documentType;
    }

    public Integer getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(Integer documentNumber) {
        this.documentNumber = documentNumber;
    }

    public Integer getDocumentState() {
        return documentState;
    }

    public void setDocumentState(Integer documentState) {
        this.documentState = documentState;
    }

    public byte[] getComment() {
        return comment;
    }

    public void setComment(byte[] comment) {
        this.comment = comment;
    }

    public Date getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Date lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public String getLastModifiedUserID() {
        return lastModifiedUserID;
    }

    public void setLastModifiedUserID(String lastModifiedUserID) {
        this.lastModifiedUserID = lastModifiedUserID;
    }

    public DocumentAttachmentTypeEntity getDocumentAttachmentType() {
        return documentAttachmentType;
    }

    public void setDocumentAttachmentType(DocumentAttachmentTypeEntity documentAttachmentType) {
        this.documentAttachmentType = documentAttachmentType;
    }

    // Runs before insert; a type whose docTypeID is "0" is cleared, so the row is saved with no
    // ECDOCTYPEID.
    @PrePersist
    private void validateDocumentType() {
        if (documentType != null && getDocumentType().getDocTypeID().equals("0"))
            setDocumentType(null);
    }    
 
    // Builds a new map from field ID to value on each call; if two values share a field ID, the
    // later one in the list wins. An empty list gives an empty map.
    public Map<String,IndexValue> getIndexMap() {
        List<IndexValue> indexes = getIndexes();
        Iterator<IndexValue> iter = indexes.iterator();
        
        HashMap<String, IndexValue> idxMap = new HashMap<String, IndexValue>();
        while(iter.hasNext()) {
            IndexValue idxValue = iter.next();
            idxMap.put(idxValue.getFieldID(), idxValue);
        }
        
        return idxMap;
    }
    
    public DocumentEntity getParentDocument() {
        return parentDocument;
    }

    public void setParentDocument(DocumentEntity parentDocument) {
        this.parentDocument = parentDocument;
    }

    public List<DocumentEntity> getAttachments() {
        return this.attachments;
    }

    public void setAttachments(List<DocumentEntity> attachments) {
        this.attachments = attachments;
    }

}
