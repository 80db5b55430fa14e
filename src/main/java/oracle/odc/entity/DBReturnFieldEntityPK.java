/*
 * Composite key made of a search ID, a search field ID and a return index definition ID, with
 * value equality over all three. In the code shown, the fields are set only by the three-argument
 * constructor, and there are no setters.
 */
package oracle.odc.entity;

import java.io.Serializable;

public class DBReturnFieldEntityPK implements Serializable{

  private static final long serialVersionUID = 1L;
  private String dbSearchID;
  private String searchFieldID;
  private String dbReturnIndexDefID;

  public DBReturnFieldEntityPK() {
  }

  public DBReturnFieldEntityPK(String searchID, String searchFieldID, String returnIndexDefID) {
    this.dbSearchID = searchID;
    this.searchFieldID = searchFieldID;
    this.dbReturnIndexDefID = returnIndexDefID;
  }

  public String getDbSearchID() {
    return dbSearchID;
  }

  public String getSearchFieldID() {
    return searchFieldID;
  }

  public String getDbReturnIndexDefID() {
    return dbReturnIndexDefID;
  }

  @Override
  public int hashCode() {
    // All three IDs must be non-null, here and in equals, or a NullPointerException is thrown.
    // Because XOR is order-independent, swapped field values give the same hash, but equals still
    // tells them apart.
    return dbSearchID.hashCode() ^ searchFieldID.hashCode() ^ dbReturnIndexDefID.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof DBReturnFieldEntityPK)) {
      return false;
    }
    // Two keys are equal only when every field matches by value; the object's runtime class beyond
    // instanceof is not compared.
    return ((DBReturnFieldEntityPK) object).dbSearchID.equals(this.dbSearchID)
           && ((DBReturnFieldEntityPK) object).searchFieldID.equals(this.searchFieldID)
           && ((DBReturnFieldEntityPK) object).dbReturnIndexDefID.equals(this.dbReturnIndexDefID);
  }

  @Override
  public String toString() {
    return "Search ID = " + dbSearchID + ", Search Field ID = " + searchFieldID +
           ", Return Field ID = " + dbReturnIndexDefID;
  }
}
