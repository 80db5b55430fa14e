/*
 * Maps one database lookup profile of a workspace to ECDBSEARCHES and to XML: a name, the JNDI
 * name of the external data source, and the search fields that say which table column each
 * capture field is looked up in. execSearch runs the lookup for one search field on a connection
 * the caller opened and closes; the value is always bound as a parameter, and table, column and
 * sort names are written as quoted identifiers.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "dbSearchEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
// Kept out of the shared cache: search fields are created on their own, so a cached lookup
// would keep a stale field list.
@Cacheable(false)
@Table(name = "ECDBSEARCHES")
public class DBSearchEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  @Id
  @XmlID
  @Column(name = "ECSEARCHID")
  @XmlElement(name = "searchID")
  private String searchID;

  @Column(name = "ECDBSEARCHNAME")
  @XmlElement(name = "dbSearchName")
  private String dbSearchName;

  @Column(name = "ECCONNECTIONJNDI")
  @XmlElement(name = "connectionJNDI")
  private String connectionJNDI;

  // Written as the workspace's XML ID, not as a nested workspace.
  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  @XmlIDREF
  @XmlElement(name = "workspaceID")
  private CaptureWorkspaceEntity workspaceEntity;

  @OneToMany(mappedBy = "searchEntity", cascade = CascadeType.ALL)
  @XmlElement(name = "searchFields")
  private List<DBSearchFieldEntity> searchFields;

  public DBSearchEntity() {
  }

  public String getSearchID() {
    return searchID;
  }

  public void setSearchID(String searchID) {
    this.searchID = searchID;
  }

  public String getDbSearchName() {
    return dbSearchName;
  }

  public void setDbSearchName(String dbSearchName) {
    this.dbSearchName = dbSearchName;
  }

  public String getConnectionJNDI() {
    return connectionJNDI;
  }

  public void setConnectionJNDI(String connectionJNDI) {
    this.connectionJNDI = connectionJNDI;
  }

  public CaptureWorkspaceEntity getWorkspaceEntity() {
    return workspaceEntity;
  }

  public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
    this.workspaceEntity = workspaceEntity;
  }

  public List<DBSearchFieldEntity> getSearchFields() {
    return searchFields;
  }

  public void setSearchFields(List<DBSearchFieldEntity> searchFields) {
    this.searchFields = searchFields;
  }

  /**
   * Selects the field's return columns, in return field order, from its schema and table where
   * its column matches value, and returns the open result set; null when there is no field or it
   * has no return fields. Example: return fields NAME and CITY on table HR.VENDORS searched by ID
   * gives SELECT "NAME", "CITY" FROM "HR"."VENDORS" WHERE "ID" = ?.
   * A null exactMatch takes the field's own setting; a non-exact match on a character column
   * becomes LIKE value% , other columns always compare for equality, with the value converted to
   * the column's type. A null or empty sort field falls back to the field's own sort field and
   * order; order 1 sorts descending. maxRows limits the rows when it is greater than 0.
   */
  public ResultSet execSearch(Connection conn, DBSearchFieldEntity field, String value, Boolean exactMatch,
                              String primarySortField, Integer primarySortOrder, String secondarySortField,
                              Integer secondarySortOrder, Integer maxRows) throws SQLException {
    if (field == null || field.getReturnFields() == null || field.getReturnFields().isEmpty()) {
      return null;
    }

    boolean exact = exactMatch != null ? exactMatch.booleanValue()
                                       : (field.isExactMatch() == null || field.isExactMatch().booleanValue());
    boolean like = !exact && isCharacterType(field.getFieldType());

    StringBuilder sql = new StringBuilder("SELECT ");
    List<DBReturnFieldEntity> returnFields = field.getReturnFields();
    for (int i = 0; i < returnFields.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      sql.append(quoteIdentifier(returnFields.get(i).getDbFieldName()));
    }
    sql.append(" FROM ");
    if (field.getDatabaseSchema() != null && field.getDatabaseSchema().length() > 0) {
      sql.append(quoteIdentifier(field.getDatabaseSchema())).append('.');
    }
    sql.append(quoteIdentifier(field.getTable()));
    sql.append(" WHERE ").append(quoteIdentifier(field.getDatabaseField()));
    sql.append(like ? " LIKE ?" : " = ?");

    String sort1 = primarySortField;
    Integer order1 = primarySortOrder;
    if (sort1 == null || sort1.length() == 0) {
      sort1 = field.getPrimarySortField();
      order1 = field.getPrimarySortOrder();
    }
    String sort2 = secondarySortField;
    Integer order2 = secondarySortOrder;
    if (sort2 == null || sort2.length() == 0) {
      sort2 = field.getSecondarySortField();
      order2 = field.getSecondarySortOrder();
    }
    if (sort1 != null && sort1.length() > 0) {
      sql.append(" ORDER BY ").append(quoteIdentifier(sort1)).append(sortDirection(order1));
      if (sort2 != null && sort2.length() > 0) {
        sql.append(", ").append(quoteIdentifier(sort2)).append(sortDirection(order2));
      }
    }

    PreparedStatement stmt = conn.prepareStatement(sql.toString());
    boolean ok = false;
    try {
      if (maxRows != null && maxRows.intValue() > 0) {
        stmt.setMaxRows(maxRows.intValue());
      }
      if (like) {
        stmt.setString(1, (value == null ? "" : value) + "%");
      } else if (field.getFieldType() != null) {
        stmt.setObject(1, value, field.getFieldType().intValue());
      } else {
        stmt.setString(1, value);
      }
      ResultSet rs = stmt.executeQuery();
      ok = true;
      return rs;
    } finally {
      if (!ok) {
        try {
          stmt.close();
        } catch (SQLException ignored) {
          // the original exception is the one passed on
        }
      }
    }
  }

  // Character columns, and columns of unknown type, can take a LIKE match.
  private static boolean isCharacterType(Integer fieldType) {
    if (fieldType == null) {
      return true;
    }
    switch (fieldType.intValue()) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
        return true;
      default:
        return false;
    }
  }

  private static String sortDirection(Integer order) {
    return (order != null && order.intValue() == 1) ? " DESC" : " ASC";
  }

  // A name as a delimited identifier, with embedded double quotes doubled.
  private static String quoteIdentifier(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  // Shallow copy: the copy keeps the workspace and the search field list until the caller
  // replaces them.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
