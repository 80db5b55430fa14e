/*
 * Resolves %TOKEN% placeholders into text by looking up a registered attribute and applying its
 * extractor function to a batch entity, to a document entity, or to no entity at all for values
 * such as the system date or a new unique id. A static initializer builds one immutable master map
 * of the built-in attributes and splits it into text, date, numeric and float maps by attribute
 * type. Every instance copies those five maps, so subclasses can add or remove attributes through
 * the protected methods without affecting other instances. A lookup trims the token, applies the
 * stored function and turns the raw value into a string, through a Format when one is given.
 * getMappableCommonMetadata lists the tokens of one type with localized names for display.
 */
package oracle.odc.data;

import java.text.Format;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.util.DateUtil;

public class CommonMetadata {

  /**
   * These are the attribute type codes. No built-in attribute uses TYPE_ALL; when it is passed to
   * getMappableCommonMetadata it matches none of the branches there and so selects the full map.
   */
  public static final Integer TYPE_ALL = 0;
  public static final Integer TYPE_TEXT = 1;
  public static final Integer TYPE_DATE = 2;
  public static final Integer TYPE_NUMERIC = 3;
  public static final Integer TYPE_FLOAT = 4;


  /**
   * The token strings act as map keys and, with the percent signs removed, as resource bundle
   * keys; for example %BATCH_ID% is looked up as BATCH_ID.
   */
  public static final String BATCH_ID = "%BATCH_ID%";
  public static final String BATCH_NAME = "%BATCH_NAME%";
  public static final String BATCH_STATUS = "%BATCH_STATUS%";
  public static final String BATCH_PRIORITY = "%BATCH_PRIORITY%";
  public static final String BATCH_CREATION_DATE = "%BATCH_CREATION_DATE%";
  public static final String BATCH_CREATION_USER_ID = "%BATCH_CREATION_USER_ID%";
  public static final String BATCH_LAST_MODIFIED_DATE = "%BATCH_LAST_MODIFIED_DATE%";
  public static final String BATCH_LAST_MODIFIED_USER = "%BATCH_LAST_MODIFIED_USER%";

  public static final String DOCUMENT_ID = "%DOCUMENT_ID%";
  public static final String DOCUMENT_TITLE = "%DOCUMENT_TITLE%";
  public static final String DOCUMENT_TYPENAME = "%DOCUMENT_TYPENAME%";
  public static final String DOCUMENT_LAST_MODIFIED_DATE = "%DOCUMENT_LAST_MODIFIED_DATE%";
  public static final String DOCUMENT_LAST_MODIFIED_USER_ID = "%DOCUMENT_LAST_MODIFIED_USER_ID%";

  public static final String WORKSTATION = "%WORKSTATION%";
  public static final String UNIQUEID = "%UNIQUEID%";
  public static final String TITLE = "%TITLE%";

  public static final String SYSTEMDATE_YEAR = "%SYSTEMDATE_YEAR%";
  public static final String SYSTEMDATE_MONTH = "%SYSTEMDATE_MONTH%";
  public static final String SYSTEMDATE_DAY = "%SYSTEMDATE_DAY%";

  /**
   * A document counts as an attachment only when it has both a parent and an attachment type; a
   * child with no attachment type falls through to its own document type. A missing type or a null
   * name gives an empty string, never null.
   */
  private static final Function<DocumentEntity, Object> DOCUMENT_TYPENAME_FUNCTION = document -> {
    String docTypeName = "";
    DocumentTypeEntity documentType = null;
    DocumentAttachmentTypeEntity attachmentType = null;

    if (document.getParentDocument() != null && (attachmentType = document.getDocumentAttachmentType()) != null) {
      // document is an attachment so use the attachment's "document type"
      docTypeName = attachmentType.getName();
    } else if ((documentType = document.getDocumentType()) != null) {
      // document is a regular document, not an attachment, so use it's document type name
      docTypeName = documentType.getDocTypeName();
    }

    return (docTypeName != null ? docTypeName : "");
  };


  private static final Map<String, MappableAttribute<?>> MAPPABLE_ATTRIBUTES;
  private static final Map<String, MappableAttribute<?>> TEXT_MAPPABLE_ATTRIBUTES;
  private static final Map<String, MappableAttribute<?>> DATE_MAPPABLE_ATTRIBUTES;
  private static final Map<String, MappableAttribute<?>> NUMERIC_MAPPABLE_ATTRIBUTES;
  private static final Map<String, MappableAttribute<?>> FLOAT_MAPPABLE_ATTRIBUTES;

  // Note that these maps are NOT thread-safe!
  private Map<String, MappableAttribute<?>> attributeMap = new LinkedHashMap<>(MAPPABLE_ATTRIBUTES);
  /**
   * Each instance copies the static maps when it is constructed, after the static initializer has
   * filled them, so changes made by add or remove stay local to that instance.
   */
  private Map<String, MappableAttribute<?>> textAttributeMap = new LinkedHashMap<>(TEXT_MAPPABLE_ATTRIBUTES);
  private Map<String, MappableAttribute<?>> dateAttributeMap = new LinkedHashMap<>(DATE_MAPPABLE_ATTRIBUTES);
  private Map<String, MappableAttribute<?>> numericAttributeMap = new LinkedHashMap<>(NUMERIC_MAPPABLE_ATTRIBUTES);
  private Map<String, MappableAttribute<?>> floatAttributeMap = new LinkedHashMap<>(FLOAT_MAPPABLE_ATTRIBUTES);

  static {

    // LinkedHashMap keeps insertion order, and these maps iterate in that order. The display order
    // comes from the sort in getMappableCommonMetadata instead.
    Map<String, MappableAttribute<?>> attributes = new LinkedHashMap<>();

    // batch attributes

    attributes.put(BATCH_ID, new MappableAttribute<>(BATCH_ID, TYPE_TEXT, BatchEntity.class, e -> e.getId()));
    attributes.put(BATCH_NAME, new MappableAttribute<>(BATCH_NAME, TYPE_TEXT, BatchEntity.class, e -> e.getBatchName()));
    // Calls a helper so that a batch with no status, or a status with no value, maps to an empty
    // string.
    attributes.put(BATCH_STATUS, new MappableAttribute<>(BATCH_STATUS, TYPE_TEXT, BatchEntity.class, e -> getBatchStatus(e)));
    attributes.put(BATCH_PRIORITY, new MappableAttribute<>(BATCH_PRIORITY, TYPE_NUMERIC, BatchEntity.class, e -> e.getPriority()));
    attributes.put(BATCH_CREATION_DATE, new MappableAttribute<>(BATCH_CREATION_DATE, TYPE_DATE, BatchEntity.class, e -> e.getDateTime()));
    attributes.put(BATCH_CREATION_USER_ID, new MappableAttribute<>(BATCH_CREATION_USER_ID, TYPE_TEXT, BatchEntity.class, e -> e.getUserID()));
    attributes.put(BATCH_LAST_MODIFIED_DATE, new MappableAttribute<>(BATCH_LAST_MODIFIED_DATE, TYPE_DATE, BatchEntity.class, e -> e.getLastModifiedDateTime()));
    attributes.put(BATCH_LAST_MODIFIED_USER, new MappableAttribute<>(BATCH_LAST_MODIFIED_USER, TYPE_TEXT, BatchEntity.class, e -> e.getLastModifiedUserID()));

    // document attributes

    attributes.put(DOCUMENT_ID, new MappableAttribute<>(DOCUMENT_ID, TYPE_TEXT, DocumentEntity.class, e -> e.getDocumentID()));
    attributes.put(DOCUMENT_TITLE, new MappableAttribute<>(DOCUMENT_TITLE, TYPE_TEXT, DocumentEntity.class, e -> (e.getDocumentTitle() != null ? e.getDocumentTitle() : "")));
    attributes.put(DOCUMENT_TYPENAME, new MappableAttribute<>(DOCUMENT_TYPENAME, TYPE_TEXT, DocumentEntity.class, DOCUMENT_TYPENAME_FUNCTION));
    attributes.put(DOCUMENT_LAST_MODIFIED_DATE, new MappableAttribute<>(DOCUMENT_LAST_MODIFIED_DATE, TYPE_DATE, DocumentEntity.class, e -> e.getLastModifiedDateTime()));
    attributes.put(DOCUMENT_LAST_MODIFIED_USER_ID, new MappableAttribute<>(DOCUMENT_LAST_MODIFIED_USER_ID, TYPE_TEXT, DocumentEntity.class, e -> e.getLastModifiedUserID()));

    // other auto-generated document attributes

    attributes.put(WORKSTATION, new MappableAttribute<>(WORKSTATION, TYPE_TEXT, BatchEntity.class, e -> (e.getWorkstationID())));
    // Void attributes take no entity. This one returns a fresh random UUID on every call, so
    // mapping the token twice gives two different values.
    attributes.put(UNIQUEID, new MappableAttribute<>(UNIQUEID, TYPE_TEXT, Void.class, v -> (UUID.randomUUID().toString())));
    attributes.put(TITLE, new MappableAttribute<>(TITLE, TYPE_TEXT, DocumentEntity.class, e -> (e.getDocumentTitle() != null ? e.getDocumentTitle() : "")));

    // system date attributes

    attributes.put(SYSTEMDATE_YEAR, new MappableAttribute<>(SYSTEMDATE_YEAR, TYPE_NUMERIC, Void.class, v -> (LocalDate.now().getYear())));
    // The system date values are computed each time they are mapped, using LocalDate.now() in the
    // default time zone. They are typed numeric, so they go into the numeric map.
    attributes.put(SYSTEMDATE_MONTH, new MappableAttribute<>(SYSTEMDATE_MONTH, TYPE_NUMERIC, Void.class, v -> (LocalDate.now().getMonthValue())));
    attributes.put(SYSTEMDATE_DAY, new MappableAttribute<>(SYSTEMDATE_DAY, TYPE_NUMERIC, Void.class, v -> (LocalDate.now().getDayOfMonth())));

    // assign the mappable attribute list and make it thread-safe

    MAPPABLE_ATTRIBUTES = Collections.unmodifiableMap(attributes);

    // build the type-based maps

    Map<String, MappableAttribute<?>> textAttributes = new LinkedHashMap<>();
    // These type maps are filled from the finished master map, so each built-in attribute ends up
    // in exactly one of them.
    Map<String, MappableAttribute<?>> dateAttributes = new LinkedHashMap<>();
    Map<String, MappableAttribute<?>> numericAttributes = new LinkedHashMap<>();
    Map<String, MappableAttribute<?>> floatAttributes = new LinkedHashMap<>();

    Map<String, MappableAttribute<?>> typeMap = null;

    // Any type other than date, numeric or float goes to the text map, including TYPE_ALL and
    // null. No built-in attribute is float, so the float map starts empty.
    for (Map.Entry<String, MappableAttribute<?>> entry : MAPPABLE_ATTRIBUTES.entrySet()) {
      typeMap = textAttributes;

      if (TYPE_DATE.equals(entry.getValue().getAttributeType())) {
        typeMap = dateAttributes;
      } else if (TYPE_NUMERIC.equals(entry.getValue().getAttributeType())) {
        typeMap = numericAttributes;
      } else if (TYPE_FLOAT.equals(entry.getValue().getAttributeType())) {
        typeMap = floatAttributes;
      }

      typeMap.put(entry.getKey(), entry.getValue());
    }

    // assign the type-based mappable attribute lists and make them thread-safe

    TEXT_MAPPABLE_ATTRIBUTES = Collections.unmodifiableMap(textAttributes);
    DATE_MAPPABLE_ATTRIBUTES = Collections.unmodifiableMap(dateAttributes);
    NUMERIC_MAPPABLE_ATTRIBUTES = Collections.unmodifiableMap(numericAttributes);
    FLOAT_MAPPABLE_ATTRIBUTES = Collections.unmodifiableMap(floatAttributes);
  }

  protected void add(MappableAttribute<?> attribute) {
    add(attribute, true);
  }

  /**
   * Places the attribute in the matching type map the same way the static initializer does, so the
   * text map remains the fallback for unknown types.
   */
  protected void add(MappableAttribute<?> attribute, boolean onlyIfAbsent) {
    if (attribute != null) {
      boolean containsKey = attributeMap.containsKey(attribute.getAttribute());

      if (!containsKey || !onlyIfAbsent) {
        attributeMap.put(attribute.getAttribute(), attribute);
        textAttributeMap.remove(attribute.getAttribute());
        dateAttributeMap.remove(attribute.getAttribute());
        numericAttributeMap.remove(attribute.getAttribute());
        floatAttributeMap.remove(attribute.getAttribute());

        Map<String, MappableAttribute<?>> typeMap = textAttributeMap;

        if (TYPE_DATE.equals(attribute.getAttributeType())) {
          typeMap = dateAttributeMap;
        } else if (TYPE_NUMERIC.equals(attribute.getAttributeType())) {
          typeMap = numericAttributeMap;
        } else if (TYPE_FLOAT.equals(attribute.getAttributeType())) {
          typeMap = floatAttributeMap;
        }

        typeMap.put(attribute.getAttribute(), attribute);
      }
    }
  }

  protected void remove(MappableAttribute<?> attribute) {
    if (attribute != null) {
      remove(attribute.getAttribute());
    }
  }

  /**
   * Trims the name first, so " %TITLE% " removes %TITLE%. A null or blank name, or a name not in
   * attributeMap, changes nothing. The attribute's type is not looked up, so the name is removed
   * from all four type maps, whichever one holds it.
   */
  protected void remove(String attributeName) {
    if (attributeName != null
        && (attributeName = attributeName.trim()).length() > 0
        && attributeMap.remove(attributeName) != null) {
      textAttributeMap.remove(attributeName);
      dateAttributeMap.remove(attributeName);
      numericAttributeMap.remove(attributeName);
      floatAttributeMap.remove(attributeName);
    }
  }

  public boolean attributeExists(String attributeName) {
    MappableAttribute<?> attrib = get(attributeName);
    return attrib != null;
  }

  /**
   * Keys match after trimming but are case-sensitive; a null or blank name returns null instead of
   * throwing.
   */
  public MappableAttribute<?> get(String attributeName) {
    if (attributeName != null && (attributeName = attributeName.trim()).length() > 0) {
      return attributeMap.get(attributeName);
    }

    return null;
  }

  public <T> String mapValue(String attributeName, T entity) {
    return mapValue(attributeName, entity, null);
  }

  /**
   * The cast is unchecked. If the entity is not of the attribute's entity class, the
   * ClassCastException comes when the function runs, not at this line. An unknown token gives
   * null.
   */
  @SuppressWarnings("unchecked")
  public <T> String mapValue(String attributeName, T entity, Format outputFormat) {
    String value = null;
    MappableAttribute<T> attrib = (MappableAttribute<T>) get(attributeName);

    if (attrib != null) {
      value = attrib.getMappableValue(entity, outputFormat);
    }

    return value;
  }

  /**
   * Only Void attributes, such as the system date parts or UNIQUEID, give a value here; for entity
   * attributes the null entity makes getMappableValue return null.
   */
  public String mapVoidValue(String attributeName) {
    return mapValue(attributeName, (Void) null);
  }

  public String mapVoidValue(String attributeName, Format outputFormat) {
    return mapValue(attributeName, (Void) null, outputFormat);
  }

  public String mapBatchEntityValue(String attributeName, BatchEntity entity) {
    return mapValue(attributeName, entity);
  }

  public String mapBatchEntityValue(String attributeName, BatchEntity entity, Format outputFormat) {
    return mapValue(attributeName, entity, outputFormat);
  }

  public String mapDocumentEntityValue(String attributeName, DocumentEntity entity) {
    return mapValue(attributeName, entity);
  }

  public String mapDocumentEntityValue(String attributeName, DocumentEntity entity, Format outputFormat) {
    return mapValue(attributeName, entity, outputFormat);
  }

  public List<NameIdPair> getMappableCommonMetadata(Integer fieldType) {
    return getMappableCommonMetadata(fieldType, Locale.getDefault());
  }

  /**
   * fieldType must not be null, because equals is called on it.
   */
  public List<NameIdPair> getMappableCommonMetadata(Integer fieldType, Locale locale) {

    if (locale == null) {
      locale = Locale.getDefault();
    }

    // ResourceBundle.getString throws MissingResourceException when a token has no key in the
    // bundle, and that includes tokens registered through add.
    ResourceBundle resources = ResourceBundle.getBundle("oracle.odc.data.CommonMetadataBundle", locale);
    Map<String, MappableAttribute<?>> attributes = attributeMap;

    if (fieldType.equals(TYPE_TEXT)) {
      attributes = textAttributeMap;
    } else if (fieldType.equals(TYPE_DATE)) {
      attributes = dateAttributeMap;
    } else if (fieldType.equals(TYPE_NUMERIC)) {
      attributes = numericAttributeMap;
    } else if (fieldType.equals(TYPE_FLOAT)) {
      attributes = floatAttributeMap;
    }

    // Each pair holds the localized name and the raw token. The sort uses String.compareTo on the
    // names, which is case-sensitive and ignores the locale's collation rules.
    return
    attributes.entrySet().stream()
      .map(e -> (new NameIdPair(resources.getString(e.getKey().replace("%", "")), e.getValue().getAttribute())))
      .sorted((idPair1, idPair2) -> idPair1.getName().compareTo(idPair2.getName()))
      .collect(Collectors.toList());

  }

  private static String getBatchStatus(BatchEntity batchEntity) {

    String status = null;

    BatchStatusEntity bse = batchEntity.getStatus();

    if (bse != null) {
      status = bse.getValue();
    }

    return (status == null ? "" : status);
  }

  /**
   * Pairs a token with its type code, the entity class its function accepts, and the function that
   * extracts the raw value; Void as the entity class marks a function that needs no entity.
   */
  public static class MappableAttribute<T> implements Comparable<MappableAttribute<T>> {

    private String attribute;
    private Integer attributeType;
    private Class<T> entityClass;
    private Function<T, Object> mapFunction;

    public MappableAttribute(String attribute, Integer attributeType, Class<T> entityClass, Function<T, Object> mapFunction) {
      this.attribute = attribute;
      this.attributeType = attributeType;
      this.entityClass = entityClass;
      this.mapFunction = mapFunction;
    }

    public String getAttribute() {
      return this.attribute;
    }

    public Integer getAttributeType() {
      return this.attributeType;
    }

    public Class<T> getEntityClass() {
      return this.entityClass;
    }

    public String getDisplayName() {
      return getDisplayName(Locale.getDefault());
    }

    /**
     * The bundle key is the token without its percent signs, and a null locale makes getBundle
     * throw NullPointerException.
     */
    public String getDisplayName(Locale locale) {
      ResourceBundle resources = ResourceBundle.getBundle("oracle.odc.data.CommonMetadataBundle", locale);
      return resources.getString(getAttribute().replace("%", ""));
    }

    @Override
    public boolean equals(Object obj) {
      // Equality looks only at the token and the type, so two attributes with different functions
      // or entity classes are equal.
      if (obj instanceof MappableAttribute) {
        MappableAttribute<?> other = (MappableAttribute<?>) obj;
        return (getAttribute().equals(other.getAttribute()) &&
          getAttributeType().equals(other.getAttributeType()));
      }

      return false;
    }

    @Override
    public int hashCode() {
      // Each step works out to result * 140 + hash; the first step gives 7 * 140 = 980 plus the
      // token's hash.
      int result = 7;
      result += result * 139 + getAttribute().hashCode();
      result += result * 139 + getAttributeType().hashCode();
      result += result * 139 + getClass().hashCode();
      return result;
    }

    @Override
    public int compareTo(MappableAttribute<T> other) {
      // Orders by token text alone and ignores the type.
      return getAttribute().compareTo(other.getAttribute());
    }

    @Override
    public String toString() {
      // Uses the default locale, so this can throw MissingResourceException for a token the bundle
      // lacks.
      return getDisplayName();
    }

    public String getMappableValue(T entity) {
      return getMappableValue(entity, null);
    }

    public String getMappableValue(T entity, Format outputFormat) {

      // A null entity returns null at once unless the attribute is Void-based, in which case null
      // is exactly what the function expects.
      if (entity == null && !getEntityClass().equals(Void.class)) {
        return null;
      }

      return _getMappableValue(mapFunction.apply(entity), outputFormat);
    }

    /**
     * A given Format wins over every other rule, dates included, and java.text.Format throws
     * IllegalArgumentException for a value it cannot format. Without a Format, a date-typed Date
     * goes to DateUtil.toUTCString and every other value, numbers included, goes to
     * String.valueOf. A null raw value stays null.
     */
    protected String _getMappableValue(Object rawValue, Format outputFormat) {
      if (rawValue != null) {
        if (outputFormat != null) {
          return outputFormat.format(rawValue);
        } else if (TYPE_DATE.equals(getAttributeType()) && rawValue instanceof Date) {
          return DateUtil.toUTCString((Date) rawValue);
        }

        return String.valueOf(rawValue);
      }

      return null;
    }

  }

}
