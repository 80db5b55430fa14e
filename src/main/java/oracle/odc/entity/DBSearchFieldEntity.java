/*
 * Maps one search field of a database lookup to ECDBSEARCHFIELDS and to XML: the capture index
 * field whose value is searched for, the schema, table and column it is matched against, whether
 * the match is exact, the default sort columns, and the return fields that copy columns of the
 * found row back into index fields. The key is the lookup's search ID plus the field's own ID, as
 * in DBSearchFieldEntityPK. A new field gets a random UUID as its ID. The lookup join shares the
 * search ID column and is read-only; setting the lookup copies its ID into the key.
 */
package oracle.odc.entity;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "dbSearchFieldEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
// Kept out of the shared cache: return fields are created on their own, so a cached search
// field would keep a stale return field list.
@Cacheable(false)
@Table(name = "ECDBSEARCHFIELDS")
@IdClass(oracle.odc.entity.DBSearchFieldEntityPK.class)
public class DBSearchFieldEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  @Id
  @Column(name = "ECDBSEARCHID")
  @XmlElement(name = "dbSearchID")
  private String dbSearchID;

  @Id
  @XmlID
  @Column(name = "ECDBSEARCHFIELDID")
  @XmlElement(name = "dbSearchFieldID")
  private String dbSearchFieldID;

  // Read-only: the column is written through dbSearchID. In XML, a reference to the lookup's ID.
  @ManyToOne
  @JoinColumn(name = "ECDBSEARCHID", insertable = false, updatable = false)
  @XmlIDREF
  @XmlElement(name = "searchEntity")
  private DBSearchEntity searchEntity;

  // The capture field searched for; in XML, a reference to the workspace's index definition.
  @ManyToOne
  @JoinColumn(name = "ECINDEXFIELDID")
  @XmlIDREF
  @XmlElement(name = "indexField")
  private IndexDefinitionEntity indexField;

  @Column(name = "ECDATABASESCHEMA")
  @XmlElement(name = "databaseSchema")
  private String databaseSchema;

  @Column(name = "ECTABLENAME")
  @XmlElement(name = "table")
  private String table;

  @Column(name = "ECDATABASEFIELD")
  @XmlElement(name = "databaseField")
  private String databaseField;

  // java.sql.Types code of the searched column.
  @Column(name = "ECFIELDTYPE")
  @XmlElement(name = "fieldType")
  private Integer fieldType;

  // False means the column only has to start with the searched value.
  @Column(name = "ECEXACTMATCH")
  @XmlElement(name = "exactMatch")
  private Boolean exactMatch = Boolean.TRUE;

  // Sort orders: 1 is descending, anything else ascending.
  @Column(name = "ECPRIMARYSORTFIELD")
  @XmlElement(name = "primarySortField")
  private String primarySortField;

  @Column(name = "ECPRIMARYSORTORDER")
  @XmlElement(name = "primarySortOrder")
  private Integer primarySortOrder = 0;

  @Column(name = "ECSECONDARYSORTFIELD")
  @XmlElement(name = "secondarySortField")
  private String secondarySortField;

  @Column(name = "ECSECONDARYSORTORDER")
  @XmlElement(name = "secondarySortOrder")
  private Integer secondarySortOrder = 0;

  // Stored with the field; the order is also the column order of a lookup result.
  @OneToMany(mappedBy = "dbSearchFieldEntity", cascade = CascadeType.ALL)
  @OrderBy("fieldOrder ASC")
  @XmlElement(name = "returnFields")
  private List<DBReturnFieldEntity> returnFields;

  public DBSearchFieldEntity() {
    this.dbSearchFieldID = UUID.randomUUID().toString();
  }

  public String getDbSearchFieldID() {
    return dbSearchFieldID;
  }

  public void setDbSearchFieldID(String dbSearchFieldID) {
    this.dbSearchFieldID = dbSearchFieldID;
  }

  public DBSearchEntity getSearchEntity() {
    return searchEntity;
  }

  // A non-null lookup also becomes the first part of the key; null only detaches the reference.
  public void setSearchEntity(DBSearchEntity searchEntity) {
    this.searchEntity = searchEntity;
    if (searchEntity != null) {
      this.dbSearchID = searchEntity.getSearchID();
    }
  }

  public IndexDefinitionEntity getIndexField() {
    return indexField;
  }

  public void setIndexField(IndexDefinitionEntity indexField) {
    this.indexField = indexField;
  }

  public String getDatabaseSchema() {
    return databaseSchema;
  }

  public void setDatabaseSchema(String databaseSchema) {
    this.databaseSchema = databaseSchema;
  }

  public String getTable() {
    return table;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public String getDatabaseField() {
    return databaseField;
  }

  public void setDatabaseField(String databaseField) {
    this.databaseField = databaseField;
  }

  public Integer getFieldType() {
    return fieldType;
  }

  public void setFieldType(Integer fieldType) {
    this.fieldType = fieldType;
  }

  public Boolean isExactMatch() {
    return exactMatch;
  }

  public void setExactMatch(Boolean exactMatch) {
    this.exactMatch = exactMatch;
  }

  public String getPrimarySortField() {
    return primarySortField;
  }

  public void setPrimarySortField(String primarySortField) {
    this.primarySortField = primarySortField;
  }

  public Integer getPrimarySortOrder() {
    return primarySortOrder;
  }

  public void setPrimarySortOrder(Integer primarySortOrder) {
    this.primarySortOrder = primarySortOrder;
  }

  public String getSecondarySortField() {
    return secondarySortField;
  }

  public void setSecondarySortField(String secondarySortField) {
    this.secondarySortField = secondarySortField;
  }

  public Integer getSecondarySortOrder() {
    return secondarySortOrder;
  }

  public void setSecondarySortOrder(Integer secondarySortOrder) {
    this.secondarySortOrder = secondarySortOrder;
  }

  public List<DBReturnFieldEntity> getReturnFields() {
    return returnFields;
  }

  public void setReturnFields(List<DBReturnFieldEntity> returnFields) {
    this.returnFields = returnFields;
  }

  // Shallow copy: the copy keeps the key, the lookup, the index field and the return field list
  // until the caller replaces them.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
