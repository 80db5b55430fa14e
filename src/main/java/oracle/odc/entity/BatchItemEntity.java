/*
 * Maps one item of a capture batch to the ECBATCHITEMS table and to XML. Barcodes are not a mapped
 * column. The transient String array is Java-serialized into bytes that DBUtil stores and loads,
 * keyed by itemID. storeRawBarcodes writes them and must be called explicitly, since setting
 * barcodes alone persists nothing. After each load, the PostLoad hook reads the bytes back through
 * a stream restricted to String[]. Two named queries serve batch-wide work: removing all items of
 * a batch and counting its document pages.
 */
package oracle.odc.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.util.DBUtil;
import oracle.odc.util.RestrictedObjectInputStream;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "batchItemEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECBATCHITEMS")
@NamedQueries( {
                 // Both queries take the batch id as positional parameter 1; totalDocumentPages
                 // counts DocumentPageEntity rows across every document of the batch, not only
                 // this item's.
                 @NamedQuery(name = "BatchItemEntity.deleteItemsForBatch",
                             query = "DELETE FROM BatchItemEntity c WHERE c.batchEntity.id=?1"),
                 @NamedQuery(name = "BatchItemEntity.totalDocumentPages",
                             query = "SELECT COUNT(c.docPageID) FROM DocumentPageEntity c WHERE c.documentEntity.batchEntity.id=?1") })
public class BatchItemEntity extends AbstractCaptureEntity { //NO_UCD
  private static final long serialVersionUID = 1L;
  // Kept out of XML so the item does not serialize its parent batch; the batch row loads only when
  // first accessed.
  @XmlTransient
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "ECBATCHID")
  private BatchEntity batchEntity;
  // Primary key, and also the key DBUtil uses to store and load this item's barcodes.
  @Id
  @Column(name = "ECITEMID")
  @XmlElement(name = "itemID")
  private String itemID = "";
  @Column(name = "ECSOURCEFILENAME")
  @XmlElement(name = "sourceFileName")
  private String sourceFileName = "";
  @Column(name = "ECSOURCEFORMAT")
  @XmlElement(name= "sourceFormat")
  private String sourceFormat;
  @Column(name = "ECORIGINALITEMID")
  @XmlElement(name = "originalItemID")
  private String originalItemID;
  @Column(name = "ECORIGINALITEMINDEX")
  @XmlElement(name = "originalItemIndex")
  private Integer originalItemIndex = 0;
  // Serialized form of barcodes, neither a column nor XML; refreshed on load and on store.
  @XmlTransient
  @Transient
  private byte[] rawBarcodes;
  @Column(name = "ECPATCHCODE")
  @XmlElement(name = "patchCode")
  private Integer patchCode = 0;
  @Column(name = "ECANNOTATION")
  @XmlElement(name = "annotation")
  private String annotation = "";
  @Column(name = "ECENDORSEMENT")
  @XmlElement(name = "endorsement")
  private String endorsement = "";
  @Column(name = "ECSTATUS")
  @XmlElement(name = "status")
  private String status = "";
  @Column(name = "ECBARCODECOUNT")
  @XmlElement(name = "barcodeCount")
  private Integer barcodeCount = 0;
  @Column(name = "ECDOCUMENTLINKCOUNT")
  @XmlElement(name = "linkCount")
  private Integer linkCount = 0;
  // Owned by DocumentPageEntity.batchItemEntity and excluded from XML.
  @XmlTransient
  @OneToMany(mappedBy = "batchItemEntity")
  private List<DocumentPageEntity> documentPages;
  @Column(name = "ECFILELENGTH")
  @XmlElement(name = "fileLength")
  private Long fileLength = 0L;
  // Ignored by JPA but written to XML as repeated "barcode" elements.
  @Transient
  @XmlElement(name = "barcode")
  private String[] barcodes;
  @Column(name = "ECLASTMODIFIED")
  @XmlElement(name = "lastModified")
  private Long lastModified = 0L;

  public BatchItemEntity() {
    this.barcodeCount = 0;
  }

  public String getItemID() {
    return itemID;
  }

  public void setItemID(String itemID) {
    this.itemID = itemID;
  }

  public void setOriginalItemID(String originalItemID) {
    this.originalItemID = originalItemID;
  }

  public String getOriginalItemID() {
    return originalItemID;
  }

  public void setOriginalItemIndex(Integer originalItemIndex) {
    this.originalItemIndex = originalItemIndex;
  }

  public Integer getOriginalItemIndex() {
    return originalItemIndex;
  }

  public Integer getPatchCode() {
    return patchCode;
  }

  public void setPatchCode(Integer patchCode) {
    this.patchCode = patchCode;
  }

  public String getAnnotation() {
    return annotation;
  }

  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }

  public String getEndorsement() {
    return endorsement;
  }

  public void setEndorsement(String endorsement) {
    this.endorsement = endorsement;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Integer getBarcodeCount() {
    return barcodeCount;
  }

  public void setBarcodeCount(Integer barcodeCount) {
    this.barcodeCount = barcodeCount;
  }

  public Long getFileLength() {
    return fileLength;
  }

  public void setFileLength(Long fileLength) {
    this.fileLength = fileLength;
  }

  public String[] getBarcodes() {
    return barcodes;
  }

  // Stores the array reference only; call storeRawBarcodes to persist it.
  public void setBarcodes(String[] barcodes) {
    this.barcodes = barcodes;
  }

  public BatchEntity getBatchEntity() {
    return batchEntity;
  }

  public void setBatchEntity(BatchEntity batchEntity) {
    this.batchEntity = batchEntity;
  }

  public Integer getLinkCount() {
    return linkCount;
  }

  public void setLinkCount(Integer linkCount) {
    this.linkCount = linkCount;
  }

  public List<DocumentPageEntity> getDocumentPages() {
    return documentPages;
  }

  public void setDocumentPages(List<DocumentPageEntity> documentPages) {
    this.documentPages = documentPages;
  }

  public String getSourceFileName() {
    return sourceFileName;
  }

  public void setSourceFileName(String sourceFileName) {
    this.sourceFileName = sourceFileName;
  }
  
  public String getSourceFormat() {
    return sourceFormat;
  }
  
  public void setSourceFormat(String format) {
    this.sourceFormat = format;
  }
  public Long getLastModified() {
    return lastModified;
  }

  // The only setter for lastModified.
  public void setModified(Long modified) {
    this.lastModified = modified;
  }

  // Called by the persistence provider after the entity is loaded; a null result from DBUtil means
  // no barcodes were stored, and barcodes is then left untouched.
  @PostLoad
  private void parseBarcodes() {
    rawBarcodes = DBUtil.loadItemBarcodes(itemID);
    if (rawBarcodes != null) {
      ObjectInputStream ois = null;
      try {
        // A read failure is printed and swallowed, leaving barcodes as it was before loading.
        barcodes = deserializeBarcodes(rawBarcodes);
      } catch (IOException ex) {
        ex.printStackTrace();
      } catch (ClassNotFoundException ex) {
        ex.printStackTrace();
      } finally {
        if (ois != null) {
          try {
            ois.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  // The stream is limited to String[], so data holding any other class is rejected with an
  // exception rather than returned. The stream is always closed, even when reading fails.
  static String[] deserializeBarcodes(byte[] rawBarcodes) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = null;
    try {
      ois = new RestrictedObjectInputStream(new ByteArrayInputStream(rawBarcodes), String[].class);
      return (String[]) ois.readObject();
    } finally {
      if (ois != null) {
        ois.close();
      }
    }
  }

  // Null barcodes write nothing, but an empty array is still serialized and stored. For {"A","B"}
  // the array is written with ObjectOutputStream and the bytes handed to DBUtil under itemID. Any
  // failure is rethrown as an unchecked exception, so callers learn the barcodes were not stored.
  public void storeRawBarcodes() {
    if (barcodes == null) {
      return;
    }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ObjectOutputStream oss = null;
    try {
      oss = new ObjectOutputStream(data);
      oss.writeObject(barcodes);
      // rawBarcodes is set before the DBUtil call, so it already holds the new bytes even if
      // persisting throws.
      rawBarcodes = data.toByteArray();
      ByteArrayInputStream bis = new ByteArrayInputStream(rawBarcodes);
      DBUtil.persistItemBarcodes(itemID, bis);
    } catch (Exception ex) {
      throw new IllegalStateException("Could not store barcodes for item " + itemID, ex);
    } finally {
      if (oss != null) {
        try {
          oss.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }
}
