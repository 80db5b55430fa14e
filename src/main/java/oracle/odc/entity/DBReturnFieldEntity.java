/*
 * Maps one return field of a database lookup to ECDBRETURNFIELDS and to XML: a column of the
 * lookup table (dbFieldName) whose value goes into a capture index field (dbReturnIndexDefID) when
 * the lookup finds a row. The key is the lookup's search ID, the search field's ID and the index
 * definition ID, as in DBReturnFieldEntityPK. The first two columns also join the owning search
 * field; that join is read-only, and setting the search field copies its two IDs into the key.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "dbReturnFieldEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECDBRETURNFIELDS")
@IdClass(oracle.odc.entity.DBReturnFieldEntityPK.class)
public class DBReturnFieldEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  @Id
  @Column(name = "ECDBSEARCHID")
  @XmlElement(name = "dbSearchID")
  private String dbSearchID;

  @Id
  @Column(name = "ECSEARCHFIELDID")
  @XmlElement(name = "searchFieldID")
  private String searchFieldID;

  @Id
  @Column(name = "ECRETURNINDEXDEFID")
  @XmlElement(name = "dbReturnIndexDefID")
  private String dbReturnIndexDefID;

  @Column(name = "ECDBRETURNFIELDID")
  @XmlElement(name = "dbReturnFieldID")
  private String dbReturnFieldID;

  @Column(name = "ECDBFIELDNAME")
  @XmlElement(name = "dbFieldName")
  private String dbFieldName;

  // java.sql.Types code of the column.
  @Column(name = "ECFIELDTYPE")
  @XmlElement(name = "fieldType")
  private Integer fieldType;

  // Position among the search field's return fields, from 0; also the column order of a lookup
  // result.
  @Column(name = "ECFIELDORDER")
  @XmlElement(name = "fieldOrder")
  private Integer fieldOrder = 0;

  // Read-only: the two join columns are written through dbSearchID and searchFieldID. In XML,
  // a reference to the search field's ID.
  @ManyToOne
  @JoinColumns({
      @JoinColumn(name = "ECDBSEARCHID", referencedColumnName = "ECDBSEARCHID", insertable = false, updatable = false),
      @JoinColumn(name = "ECSEARCHFIELDID", referencedColumnName = "ECDBSEARCHFIELDID", insertable = false, updatable = false)
  })
  @XmlIDREF
  @XmlElement(name = "dbSearchFieldEntity")
  private DBSearchFieldEntity dbSearchFieldEntity;

  public DBReturnFieldEntity() {
  }

  public String getDbSearchID() {
    return dbSearchID;
  }

  public void setDbSearchID(String dbSearchID) {
    this.dbSearchID = dbSearchID;
  }

  public String getDbReturnIndexDefID() {
    return dbReturnIndexDefID;
  }

  public void setDbReturnIndexDefID(String dbReturnIndexDefID) {
    this.dbReturnIndexDefID = dbReturnIndexDefID;
  }

  public void setDbReturnFieldID(String dbReturnFieldID) {
    this.dbReturnFieldID = dbReturnFieldID;
  }

  public String getDbFieldName() {
    return dbFieldName;
  }

  public void setDbFieldName(String dbFieldName) {
    this.dbFieldName = dbFieldName;
  }

  public Integer getFieldType() {
    return fieldType;
  }

  public void setFieldType(Integer fieldType) {
    this.fieldType = fieldType;
  }

  public void setFieldOrder(Integer fieldOrder) {
    this.fieldOrder = fieldOrder;
  }

  public DBSearchFieldEntity getDbSearchFieldEntity() {
    return dbSearchFieldEntity;
  }

  // A non-null search field also supplies the key's search ID (from its lookup, when it has one)
  // and search field ID, so the row is stored under the field it belongs to. Null only detaches
  // the reference and leaves the key as it was.
  public void setDbSearchFieldEntity(DBSearchFieldEntity dbSearchFieldEntity) {
    this.dbSearchFieldEntity = dbSearchFieldEntity;
    if (dbSearchFieldEntity != null) {
      if (dbSearchFieldEntity.getSearchEntity() != null) {
        this.dbSearchID = dbSearchFieldEntity.getSearchEntity().getSearchID();
      }
      this.searchFieldID = dbSearchFieldEntity.getDbSearchFieldID();
    }
  }

  // Shallow copy: the copy keeps the key and the search field until the caller replaces them.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
