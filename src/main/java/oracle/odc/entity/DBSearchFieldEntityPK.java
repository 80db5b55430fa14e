/*
 * Composite key that DBSearchFieldEntity names as its IdClass: the owning lookup's search ID and
 * the search field's own ID. Both values must be set for equals and hashCode.
 */
package oracle.odc.entity;

import java.io.Serializable;

public class DBSearchFieldEntityPK implements Serializable {

  private static final long serialVersionUID = 1L;
  private String dbSearchID;
  private String dbSearchFieldID;

  public DBSearchFieldEntityPK() {
  }

  public DBSearchFieldEntityPK(String dbSearchID, String dbSearchFieldID) {
    this.dbSearchID = dbSearchID;
    this.dbSearchFieldID = dbSearchFieldID;
  }

  @Override
  public int hashCode() {
    return dbSearchID.hashCode() ^ dbSearchFieldID.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof DBSearchFieldEntityPK)) {
      return false;
    }
    DBSearchFieldEntityPK other = (DBSearchFieldEntityPK) object;
    return other.dbSearchID.equals(this.dbSearchID) && other.dbSearchFieldID.equals(this.dbSearchFieldID);
  }
}
