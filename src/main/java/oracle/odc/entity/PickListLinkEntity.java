/*
 * Maps one row of ECPICKLISTLINKS, which links an item in a parent pick list to a child list,
 * scoped to one pick-list profile. All six columns together form the key, which JPA maps through
 * PickListLinkEntityPK. loadProfileLinks fetches every link for a profileID bound by name.
 * Equality and hashing use the same six fields, so instances act as set and map keys consistent
 * with the database key.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The profileID parameter is named, not positional, so callers bind it with
 * setParameter("profileID", ...).
 */
@XmlRootElement(namespace = "http://www.capture.example/odc/schema")
@XmlType(name = "pickListLinkEntity", namespace = "http://www.capture.example/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECPICKLISTLINKS")
@IdClass(oracle.odc.entity.PickListLinkEntityPK.class)
@NamedQuery(name = "PickListLinkEntity.loadProfileLinks", query = "SELECT c FROM " +
"PickListLinkEntity c WHERE c.profileID=:profileID")
public class PickListLinkEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    @Id
    @Column(name = "ECPICKLISTPROFILEID")
    @XmlElement(name = "profileID")
    private String profileID;
    @Id
    @Column(name = "ECPARENTSOURCEID")
    @XmlElement(name = "parentSourceID")
    private String parentSourceID;
    @Id
    @Column(name = "ECPARENTPICKLISTID")
    @XmlElement(name = "parentListID")
    private String parentListID;
    @Id
    @Column(name = "ECPARENTPICKLISTITEMID")
    @XmlElement(name = "parentItemID")
    private String parentItemID;
    @Id
    @Column(name = "ECCHILDSOURCEID")
    @XmlElement(name = "childSourceID")
    private String childSourceID;
    @Id
    @Column(name = "ECCHILDLISTID")
    @XmlElement(name = "childListID")
    private String childListID;

    public String getProfileID() {
        return profileID;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    public String getParentSourceID() {
        return parentSourceID;
    }

    public void setParentSourceID(String parentSourceID) {
        this.parentSourceID = parentSourceID;
    }

    public String getParentListID() {
        return parentListID;
    }

    public void setParentListID(String parentListID) {
        this.parentListID = parentListID;
    }

    public String getParentItemID() {
        return parentItemID;
    }

    public void setParentItemID(String parentItemID) {
        this.parentItemID = parentItemID;
    }

    public String getChildSourceID() {
        return childSourceID;
    }

    public void setChildSourceID(String childSourceID) {
        this.childSourceID = childSourceID;
    }

    public String getChildListID() {
        return childListID;
    }

    public void setChildListID(String childListID) {
        this.childListID = childListID;
    }

    /**
     * Two links are equal only when all six key fields match; each field must be set on both
     * objects for the comparison to run.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PickListLinkEntity)) {
            return false;
        }
        
        PickListLinkEntity pk = (PickListLinkEntity)o;
        
        return pk.getProfileID().equals(this.getProfileID()) && 
                pk.getParentSourceID().equals(this.getParentSourceID()) &&
                pk.getParentListID().equals(this.getParentListID()) &&
                pk.getParentItemID().equals(this.getParentItemID()) &&
                pk.getChildSourceID().equals(this.getChildSourceID()) && 
                pk.getChildListID().equals(this.getChildListID());
    }

    /**
     * XOR of the six field hashes, so it agrees with equals. Because XOR ignores which field a
     * value sits in, swapping the parent and child list IDs leaves the hash unchanged, and equal
     * strings in two fields cancel each other out.
     */
    @Override
    public int hashCode() {
        return getProfileID().hashCode() ^
                getParentSourceID().hashCode() ^
                getParentListID().hashCode() ^
                getParentItemID().hashCode() ^
                getChildSourceID().hashCode() ^
                getChildListID().hashCode();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
