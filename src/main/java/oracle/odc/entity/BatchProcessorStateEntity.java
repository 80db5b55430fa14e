/*
 * Stores one batch processor's state as Java-serialized bytes, linked to its batch and identified
 * by a random UUID. serializeProcessorState fills the byte array from an object.
 * deserializeProcessorState rebuilds it. When processorClassName is set, reading is restricted to
 * that class. Otherwise a plain stream with CaptureObjectInputFilter is used. The named query
 * removes every state of a batch at once.
 */
package oracle.odc.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import oracle.odc.exception.CaptureException;
import oracle.odc.util.CaptureObjectInputFilter;
import oracle.odc.util.RestrictedObjectInputStream;

import java.io.ObjectInputFilter;

@Entity
@Table(name="ECBATCHPROCESSORSTATES")
@NamedQueries({
  // Parameter 1 is the batch id.
  @NamedQuery(name = "BatchProcessorStateEntity.deleteStatesForBatch", query = "DELETE FROM BatchProcessorStateEntity c WHERE c.batchEntity.id=?1"),
})
public class BatchProcessorStateEntity implements Serializable {
private static final long serialVersionUID = 1L;
  
  @Id
  @Column(name = "ECPROCESSORSTATEID")
  private String batchProcessorStateID;  
  @Column(name = "ECCLASSNAME")
  private String processorClassName;  
  @Lob
  @Column(name = "ECSTATE")
  private byte[] processorState;
  // Eager, so loading a state always loads its batch.
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "ECBATCHID")
  private BatchEntity batchEntity;
  
  // Every new instance gets a fresh UUID; when the provider loads a row, it sets the field to the
  // stored id.
  public BatchProcessorStateEntity() {
    setBatchProcessorStateID(UUID.randomUUID().toString());
  }

  @Override
  public int hashCode() {
    int hash = 0;
    hash += (getBatchProcessorStateID() != null ? getBatchProcessorStateID().hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof BatchProcessorStateEntity)) {
      return false;
    }
    BatchProcessorStateEntity other = (BatchProcessorStateEntity)object;
    if ((this.getBatchProcessorStateID() != other.getBatchProcessorStateID() && this.getBatchProcessorStateID() == null) || 
        !this.getBatchProcessorStateID().equals(other.getBatchProcessorStateID())) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "[batchProcessorStateID=" + getBatchProcessorStateID() + "]";
  }
  
  // T is chosen by the caller and not checked, so a wrong T fails with ClassCastException where
  // the result is assigned. An unknown class name throws ClassNotFoundException, and
  // processorState must be non-null.
  @SuppressWarnings("unchecked")
  public <T> T deserializeProcessorState() throws CaptureException, IOException, ClassNotFoundException {
    ObjectInputStream ois = null;
    try {
      if (processorClassName != null && processorClassName.length() > 0) {
        ois = new RestrictedObjectInputStream(new ByteArrayInputStream(processorState),
                                              Class.forName(processorClassName));
      } else {        
        ois = new ObjectInputStream(new ByteArrayInputStream(processorState));
        // The filter has to be installed before readObject for it to govern the read.
        ois.setObjectInputFilter(CaptureObjectInputFilter.INSTANCE);
      }
      
      return (T)ois.readObject();
      
    } finally {
      if (ois != null)
        ois.close();
    }
  }
  
  // Writes the whole object graph, so everything reachable must be Serializable.
  // processorClassName is not set here; a caller wanting the restricted read must set it.
  public <T> void serializeProcessorState(T object) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ObjectOutputStream oss = new ObjectOutputStream(data);
    oss.writeObject(object);
    processorState = data.toByteArray(); 
    oss.close();    
  }  
  
  public String getBatchProcessorStateID() {
    return batchProcessorStateID;
  }

  public void setBatchProcessorStateID(String batchProcessorStateID) {
    this.batchProcessorStateID = batchProcessorStateID;
  }

  public String getProcessorClassName() {
    return processorClassName;
  }

  public void setProcessorClassName(String processorClassName) {
    this.processorClassName = processorClassName;
  }

  public byte[] getProcessorState() {
    return processorState;
  }

  public void setProcessorState(byte[] processorState) {
    this.processorState = processorState;
  }

  public BatchEntity getBatchEntity() {
    return batchEntity;
  }

  public void setBatchEntity(BatchEntity batchEntity) {
    this.batchEntity = batchEntity;
  }
  
}
