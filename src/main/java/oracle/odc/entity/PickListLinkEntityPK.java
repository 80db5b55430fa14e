/*
 * Composite key class that PickListLinkEntity names as its IdClass, holding the same six values so
 * JPA can find or compare links by primary key. Its equals and hashCode follow the entity's, field
 * for field.
 */
package oracle.odc.entity;

import java.io.Serializable;

public class PickListLinkEntityPK implements Serializable {
    private static final long serialVersionUID = 1L;
    private String profileID;
    private String parentSourceID;
    private String parentListID;
    private String parentItemID;
    private String childSourceID;
    private String childListID;
    
        /**
         * No-argument constructor that JPA needs to create keys itself.
         */
        public PickListLinkEntityPK() {
        
    }
    
    /**
     * Sets all six parts in the entity's column order; a key built with every value can be passed
     * to find.
     */
    public PickListLinkEntityPK(String profileID, String parentSourceID, String parentListID,
    String parentItemID, String childSourceID, String childListID) {
        this.setProfileID(profileID);
        this.setParentSourceID(parentSourceID);
        this.setParentListID(parentListID);
        this.setParentItemID(parentItemID);
        this.setChildSourceID(childSourceID);
        this.setChildListID(childListID);
    }
       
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
     * Reads the argument through getters and this key through fields. Every value on the argument
     * must be non-null for the comparison to run, and all six must match.
     */
    public boolean equals (Object o) {

        if (!(o instanceof PickListLinkEntityPK)) {
            return false;
        }
        
        PickListLinkEntityPK pk = (PickListLinkEntityPK)o;
        
        if (pk.getProfileID().equals(this.profileID) && 
                pk.getParentSourceID().equals(this.parentSourceID) &&
                pk.getParentListID().equals(this.parentListID) &&
                pk.getParentItemID().equals(this.parentItemID) &&
                pk.getChildSourceID().equals(this.childSourceID) && 
                pk.getChildListID().equals(this.childListID)) {
                return true;
        }
        
        return false;
    } 
    
    /**
     * Same XOR scheme as PickListLinkEntity.hashCode, so a key and a link with the same values
     * hash alike; every field must be set.
     */
    public int hashCode () {
        return getProfileID().hashCode() ^
                getParentSourceID().hashCode() ^
                getParentListID().hashCode() ^
                getParentItemID().hashCode() ^
                getChildSourceID().hashCode() ^
                getChildListID().hashCode();
    }    
}
