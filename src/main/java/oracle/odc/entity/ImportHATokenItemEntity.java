/*
 * Maps one row of ECIMPORTHATOKENITEMS: the progress of one source file under an import HA token.
 * The ID is chosen by the import source, the file's absolute path, and is also the key of the
 * item in its token's item map. status1 holds a short progress marker and itemState the source's
 * own serialized state for the file. The named query removes every item of a token at once.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Parameter 1 is the token ID.
 */
@XmlType(name = "importHATokenItemEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECIMPORTHATOKENITEMS")
@NamedQuery(name = "ImportHATokenItemEntity.deleteItemsForToken",
            query = "DELETE FROM ImportHATokenItemEntity c WHERE c.haToken.tokenID = ?1")
public class ImportHATokenItemEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ECTOKENITEMID")
    @XmlElement(name = "tokenItemID")
    private String tokenItemID;

    // Owned side of ImportHATokenEntity.items.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECTOKENID")
    @XmlTransient
    private ImportHATokenEntity haToken;

    @Column(name = "ECSTATUS1")
    @XmlElement(name = "status1")
    private String status1;

    @Lob
    @Column(name = "ECITEMSTATE")
    @XmlElement(name = "itemState")
    private byte[] itemState;

    public void setTokenItemID(String tokenItemID) {
        this.tokenItemID = tokenItemID;
    }

    public void setHaToken(ImportHATokenEntity haToken) {
        this.haToken = haToken;
    }

    public String getStatus1() {
        return status1;
    }

    public void setStatus1(String status1) {
        this.status1 = status1;
    }

    public byte[] getItemState() {
        return itemState;
    }

    public void setItemState(byte[] itemState) {
        this.itemState = itemState;
    }
}
