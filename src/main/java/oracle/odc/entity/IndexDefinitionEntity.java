/*
 * Maps one metadata (index) field definition of a workspace to ECINDEXDEFINITIONS and to XML. The
 * field ID is a UUID string set by the caller before persisting and is also the XML ID that
 * document types and database lookups refer to. FT_ constants are the data type codes and AP_
 * constants the auto-populate codes stored in ECDATATYPE and ECAUTOPOPULATE.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "indexDefinitionEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECINDEXDEFINITIONS")
@NamedQueries({
    // Both take the numeric workspace ID as parameter 1.
    @NamedQuery(name = "IndexDefinitionEntity.loadIndexDefinitions",
                query = "SELECT c FROM IndexDefinitionEntity c WHERE c.workspaceEntity.workspaceID = ?1 ORDER BY c.fieldName"),
    @NamedQuery(name = "IndexDefinitionEntity.deleteWorkspace",
                query = "DELETE FROM IndexDefinitionEntity c WHERE c.workspaceEntity.workspaceID = ?1")
})
public class IndexDefinitionEntity implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  // Data types. A new field starts as alphanumeric (1); numeric values are whole numbers, float
  // values decimals, and date values UTC strings.
  public static final Integer FT_NUMERIC = 0;
  public static final Integer FT_ALPHA_NUMERIC = 1;
  public static final Integer FT_DATE = 3;
  public static final Integer FT_FLOAT = 4;

  // Auto-populate sources used when a document's value for the field is empty.
  public static final Integer AP_NONE = 0;
  public static final Integer AP_BATCH_NAME = 1;
  public static final Integer AP_BATCH_PRIORITY = 2;
  public static final Integer AP_BATCH_STATUS = 3;
  public static final Integer AP_COMPUTER_NAME = 4;
  public static final Integer AP_CURRENT_DATE = 5;
  public static final Integer AP_DEFAULT_VALUE = 6;
  public static final Integer AP_DOCUMENT_TYPE = 7;
  public static final Integer AP_PROFILE_NAME = 8;
  public static final Integer AP_SCAN_DATE = 9;
  public static final Integer AP_USER_ID = 10;

  @Id
  @XmlID
  @Column(name = "ECINDEXFIELDID")
  @XmlElement(name = "indexFieldID")
  private String indexFieldID;

  // Written as the workspace's XML ID, not as a nested workspace.
  @ManyToOne
  @JoinColumn(name = "ECWORKSPACEID")
  @XmlIDREF
  @XmlElement(name = "workspaceID")
  private CaptureWorkspaceEntity workspaceEntity;

  @Column(name = "ECFIELDNAME")
  @XmlElement(name = "fieldName")
  private String fieldName;

  @Column(name = "ECDATATYPE")
  @XmlElement(name = "dataType")
  private Integer dataType = FT_ALPHA_NUMERIC;

  @Column(name = "ECREQUIRED")
  @XmlElement(name = "required")
  private Boolean required = Boolean.FALSE;

  // Never null, so readers can compare it with the AP_ constants directly.
  @Column(name = "ECAUTOPOPULATE")
  @XmlElement(name = "autoPopulate")
  private Integer autoPopulate = AP_NONE;

  @Column(name = "ECDEFAULTVALUE")
  @XmlElement(name = "defaultValue")
  private String defaultValue;

  @Column(name = "ECDISPLAYFORMAT")
  @XmlElement(name = "displayFormat")
  private String displayFormat;

  @Column(name = "ECPICKLISTSOURCEID")
  @XmlElement(name = "pickListSourceID")
  private String pickListSourceID;

  // Regular expression a value must match as a whole.
  @Column(name = "ECVALIDATIONEXPRESSION")
  @XmlElement(name = "validationExpression")
  private String validationExpression;

  // Lower bound for numeric and float fields; 0 means none.
  @Column(name = "ECMINVALUE")
  @XmlElement(name = "minValue")
  private Float minValue = 0f;

  public IndexDefinitionEntity() {
  }

  public String getIndexFieldID() {
    return indexFieldID;
  }

  public void setIndexFieldID(String indexFieldID) {
    this.indexFieldID = indexFieldID;
  }

  public CaptureWorkspaceEntity getWorkspaceEntity() {
    return workspaceEntity;
  }

  public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
    this.workspaceEntity = workspaceEntity;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public Integer getDataType() {
    return dataType;
  }

  public void setDataType(Integer dataType) {
    this.dataType = dataType;
  }

  public Boolean isRequired() {
    return required;
  }

  // The same flag under the getter name that EL and bean tools read for a Boolean.
  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  public Integer getAutoPopulate() {
    return autoPopulate;
  }

  public void setAutoPopulate(Integer autoPopulate) {
    this.autoPopulate = autoPopulate;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getDisplayFormat() {
    return displayFormat;
  }

  public void setDisplayFormat(String displayFormat) {
    this.displayFormat = displayFormat;
  }

  public String getPickListSourceID() {
    return pickListSourceID;
  }

  public void setPickListSourceID(String pickListSourceID) {
    this.pickListSourceID = pickListSourceID;
  }

  public String getValidationExpression() {
    return validationExpression;
  }

  public void setValidationExpression(String validationExpression) {
    this.validationExpression = validationExpression;
  }

  public Float getMinValue() {
    return minValue;
  }

  public void setMinValue(Float minValue) {
    this.minValue = minValue;
  }

  // Shallow copy: the copy shares the workspace reference until the caller replaces it.
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  // Equal when the IDs are equal, so an instance loaded again (e.g. a document type's own, against the list offered
  // on the edit page) matches; one without an ID equals only itself.
  @Override
  public boolean equals(Object object) {
    return object == this || (object instanceof IndexDefinitionEntity && indexFieldID != null
                              && indexFieldID.equals(((IndexDefinitionEntity) object).indexFieldID));
  }

  @Override
  public int hashCode() {
    return indexFieldID != null ? indexFieldID.hashCode() : 0;
  }
}
