/*
 * Stores Java-serialized objects as rows keyed by object ID, product, class name and workspace,
 * and converts between those rows and live objects. captureObjectToByteArray and
 * captureEntityFromObject write an object with standard Java serialization. captureEntityToObject
 * reads it back through a chain of checks. The stored class name must be one of six root types,
 * and the bytes must be at most 10 MiB. Every class met in the stream must pass an allow list, and
 * the first non-JDK class must be the stored root. The finished object must match the stored name
 * again. The allow lists are built once in static fields and shared by every read, and a system
 * property can extend them at run time.
 */
package oracle.odc.entity;

import com.microsoft.graph.core.requests.BaseGraphRequestAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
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

import oracle.odc.batchmanager.MetadataMergeOption;
import oracle.odc.data.NameIdPair;
import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.docconverterprocessor.DocAttachmentIncludeOption;
import oracle.odc.docconverterprocessor.DocumentMergeOption;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.email.EmailConnectionSecurity;
import oracle.odc.importprocessor.email.EmailConnectionType;
import oracle.odc.importprocessor.email.EmailProtocol;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;
import oracle.odc.importprocessor.email.EmailSyncState;
import oracle.odc.importprocessor.email.OAuthToken;
import oracle.odc.importprocessor.folder.FolderSourceConfiguration;
import oracle.odc.importprocessor.listfile.ListFileSourceConfiguration;
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.recognition.DocumentDefinition;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionJobField;
import oracle.odc.recognition.SeparatorDefinition;
import oracle.odc.recognition.SeparatorRuleDefinition;
import oracle.odc.xsltransformation.CompoundXslTransformationParameterValue;
import oracle.odc.xsltransformation.SimpleXslTransformationParameterValue;
import oracle.odc.xsltransformation.XPathFieldMapping;
import oracle.odc.xsltransformation.XslTransformationDestination;
import oracle.odc.xsltransformation.XslTransformationJob;
import oracle.odc.xsltransformation.XslTransformationParameter;
import oracle.odc.xsltransformation.XslTransformationProcessor;
import oracle.oddc.data.Profile;
import oracle.oddc.data.ReleaseProcess;

import java.io.ObjectInputFilter;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "captureObjectEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECCAPTUREOBJECTS")
@NamedQueries({
    // Parameters are positional: product ID, class name and then object or parent ID.
    // loadObjectsForWorkspace takes the workspace ID first, and loadObjectsByID takes a collection
    // for the IN clause.
    @NamedQuery(name = "CaptureObjectEntity.findObjectByID", query = "SELECT c FROM CaptureObjectEntity c WHERE c.productID = ?1 AND c.className=?2 AND c.objectID=?3"),
    @NamedQuery(name = "CaptureObjectEntity.findObjectChildren", query = "SELECT c FROM CaptureObjectEntity c WHERE c.productID = ?1 AND c.className=?2 AND c.parentObjectID=?3"),
    @NamedQuery(name = "CaptureObjectEntity.loadObjectsByType", query = "SELECT c FROM CaptureObjectEntity c WHERE c.productID = ?1 AND c.className=?2"),
    @NamedQuery(name = "CaptureObjectEntity.loadObjectsForWorkspace", query = "SELECT c FROM CaptureObjectEntity c WHERE c.workspace.workspaceID=?1 AND c.productID = ?2 AND c.className=?3"),
    @NamedQuery(name = "CaptureObjectEntity.loadObjectsByID", query = "SELECT c FROM CaptureObjectEntity c WHERE c.objectID IN ?1")
        })
public class CaptureObjectEntity implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(CaptureObjectEntity.class.getName());
  // 10 * 1024 * 1024 = 10,485,760 bytes, checked against the stored array before any stream is
  // opened.
  private static final long MAX_DESERIALIZATION_BYTES = 10L * 1024L * 1024L;
  // The deepest object graph read, counted in nested objects; a stored job with its workspace's
  // entities and their lazy lists stays well within it.
  private static final int MAX_DESERIALIZATION_DEPTH = 25;
  // The stored className must name one of these exactly before any bytes are read. Each root must
  // also appear in the nested list below, because resolveClass rejects any class that is missing
  // there.
  private static final Set<String> ALLOWED_ROOT_CLASS_NAMES = allowedClassNames(
      Profile.class,
      ImportJob.class,
      EmailSyncState.class,
      RecognitionJob.class,
      DocConverterJob.class,
      XslTransformationJob.class);
  // These are exact binary names allowed anywhere in the object graph. Subclasses of a listed
  // class are not covered unless they are listed themselves.
  private static final Set<String> ALLOWED_DESERIALIZATION_CLASS_NAMES =
      buildAllowedDeserializationClassNames();
  // These are matched against packagePattern(name, 3), so "org.eclipse.persistence.*" admits every
  // class under that package at any depth.
  private static final Set<String> ALLOWED_DESERIALIZATION_CLASS_NAME_PATTERNS =
      buildAllowedDeserializationClassNamePatterns();
  // These are matched against the class's own package, so "java.util.*" admits no class of
  // java.util.concurrent or another subpackage.
  private static final Set<String> ALLOWED_JDK_CLASS_NAME_PATTERNS =
      buildAllowedJdkClassNamePatterns();
  private static final String ECLIPSELINK_PACKAGE_PREFIX = "org.eclipse.persistence.";
  // This names a system property that holds a comma-separated list of extra classes or package
  // patterns; see runtimeAllowedDeserializationFilter.
  private static final String ALLOWED_CAPTURE_OBJECT_ENTITIES_PROPERTY =
      "allowedCaptureObjectEntities";

  // This is the primary key and the only field used by equals and hashCode.
  @Id
  @Column(name = "ECOBJECTID", nullable = false)
  @XmlID
  @XmlElement(name = "objectID")
  private String objectID;

  @XmlElement(name = "parentObjectID")
  @Column(name = "ECPARENTOBJECTID", nullable = true)
  private String parentObjectID;

  @XmlElement(name = "productID")
  @Column(name = "ECPRODUCTID", nullable = false)
  private String productID;

  // The workspace is loaded eagerly with the row. In XML it is written as a reference to the
  // workspace's XmlID rather than as a nested element.
  @XmlElement(name = "workspaceID")
  @XmlIDREF
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "ECWORKSPACEID", nullable = false)
  private CaptureWorkspaceEntity workspace;

  // This must be the exact class name of the object serialized in objectData, because the read
  // path compares the two.
  @XmlElement(name = "className")
  @Column(name = "ECCLASSNAME", nullable = false)
  private String className;

  // These are the raw bytes produced by ObjectOutputStream. Any serializable type is accepted
  // here; restrictions apply only when reading.
  @XmlElement(name = "objectData")
  @Lob
  @Column(name = "ECOBJECTDATA")
  private byte[] objectData;

  public CaptureObjectEntity() {
  }

  public CaptureObjectEntity(String id) {
    this.objectID = id;
  }

  public CaptureObjectEntity(String objectID, String productID) {
    this.objectID = objectID;
    this.productID = productID;
  }

  public String getObjectID() {
    return objectID;
  }

  public void setObjectID(String objectID) {
    this.objectID = objectID;
  }

  public String getParentObjectID() {
    return parentObjectID;
  }

  public void setParentObjectID(String parentObjectID) {
    this.parentObjectID = parentObjectID;
  }

  public String getProductID() {
    return productID;
  }

  public void setProductID(String productID) {
    this.productID = productID;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public byte[] getObjectData() {
    return objectData;
  }

  public void setObjectData(byte[] profileData) {
    this.objectData = profileData;
  }

  @Override
  public int hashCode() {
    int hash = 0;
    hash += (objectID != null ? objectID.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof CaptureObjectEntity)) {
      return false;
    }
    CaptureObjectEntity other = (CaptureObjectEntity) object;
    // If both IDs are null the references match and the entities are equal. If only this ID is
    // null the second clause returns false. Otherwise the IDs are compared by value.
    if ((this.objectID != other.objectID)
        && (this.objectID == null || !this.objectID.equals(other.objectID))) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "oracle.odc.entity.CaptureObjectEntity[objectID=" + objectID + "]";
  }

  // Turns stored bytes back into an object only after the name check, the size check, the
  // per-class stream filter and a final check on the result's type have all passed.
  public static <T> T captureEntityToObject(final CaptureObjectEntity entity)
      throws IOException, ClassNotFoundException {
    validateExpectedCaptureObjectClass(entity.getClassName());
    validateSerializedObjectData(entity);
    ObjectInputStream ois = null;
    try {
      // A new stream is created per call because it records whether the root type has been seen.
      ois =
          new RestrictedCaptureObjectInputStream(
                  new ByteArrayInputStream(entity.getObjectData()),
                  entity.getClassName());
      // The cast is unchecked. T is inferred at the call site, so a mismatch surfaces as a
      // ClassCastException where the result is assigned.
      T object = (T) ois.readObject();
      // Arrays of the root type pass because baseComponentType strips array dimensions, so a
      // Profile[] is compared as Profile.
      validateResolvedCaptureObjectClass(entity.getClassName(), object);
      return object;
    } finally {
      if (ois != null) {
        ois.close();
      }
    }
  }

  // Only objectData is written, and className is left unchanged. The caller must set className to
  // the object's exact class, or captureEntityToObject will reject the row later.
  public static <T> void captureEntityFromObject(CaptureObjectEntity entity, T object)
      throws IOException {
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    final ObjectOutputStream oss = new ObjectOutputStream(data);
    oss.writeObject(object);

    entity.setObjectData(data.toByteArray());

    oss.close();
    data.close();
  }

  // Uses the same serialization as captureEntityFromObject but returns the bytes without touching
  // an entity.
  public static <T> byte[] captureObjectToByteArray(final T object) throws IOException {
    ByteArrayOutputStream data = null;
    ObjectOutputStream oss = null;
    try {
      data = new ByteArrayOutputStream();
      oss = new ObjectOutputStream(data);
      oss.writeObject(object);
      return data.toByteArray();
    } finally {
      if (oss != null) {
        oss.close();
      }
      if (data != null) {
        data.close();
      }
    }
  }

  // Null data is not rejected here. Only lengths above 10,485,760 fail, so an array of exactly 10
  // MiB is accepted.
  private static void validateSerializedObjectData(CaptureObjectEntity entity)
      throws InvalidClassException {
    byte[] objectData = entity.getObjectData();
    if (objectData != null && objectData.length > MAX_DESERIALIZATION_BYTES) {
      throw new InvalidClassException(
          entity.getClassName(), "Serialized capture object exceeds maximum size");
    }
  }

  // Names come from getName(), so nested types are stored in binary form, for example
  // FolderSourceConfiguration$FolderSortOrder. Stream descriptors use that same form.
  private static Set<String> buildAllowedDeserializationClassNames() {
    Set<String> classNames = new HashSet<String>();
    addAllowedClasses(classNames, BaseGraphRequestAdapter.Clouds.class);
    addAllowedClasses(classNames, MetadataMergeOption.class, NameIdPair.class);
    addAllowedClasses(
        classNames,
        DocConverterJob.class,
        DocAttachmentIncludeOption.class,
        DocumentMergeOption.class);
    addAllowedClasses(
        classNames,
        BatchStatusEntity.class,
        BundleEntity.class,
        CaptureWorkspaceEntity.class,
        CommitProfileEntity.class,
        DBReturnFieldEntity.class,
        DBSearchEntity.class,
        DBSearchFieldEntity.class,
        DocumentAttachmentTypeEntity.class,
        DocumentTypeEntity.class,
        ExtensionProfileEntity.class,
        ImportHATokenEntity.class,
        ImportHATokenItemEntity.class,
        IndexDefinitionEntity.class);
    addAllowedClasses(
        classNames,
        PickListEntity.class,
        PickListItemEntity.class,
        PickListLinkEntity.class,
        PickListLinkProfileEntity.class,
        PickListSourceEntity.class,
        ScriptEntity.class);
    addAllowedClasses(classNames, FieldMappingInfo.class, ImportJob.class);
    addAllowedClasses(
        classNames,
        EmailConnectionSecurity.class,
        EmailConnectionType.class,
        EmailProtocol.class,
        EmailSourceConfiguration.class,
        EmailSyncState.class,
        OAuthToken.class);
    addAllowedClasses(
        classNames,
        FolderSourceConfiguration.class,
        FolderSourceConfiguration.FolderSortOrder.class,
        FolderSourceConfiguration.FolderSortType.class,
        ListFileSourceConfiguration.class);
    addAllowedClasses(
        classNames,
        BarcodeDefinition.class,
        DocumentDefinition.class,
        RecognitionJob.class,
        RecognitionJobField.class,
        SeparatorDefinition.class,
        SeparatorRuleDefinition.class);
    addAllowedClasses(
        classNames,
        CompoundXslTransformationParameterValue.class,
        SimpleXslTransformationParameterValue.class,
        XPathFieldMapping.class,
        XslTransformationDestination.class,
        XslTransformationJob.class,
        XslTransformationParameter.class,
        XslTransformationProcessor.class);
    addAllowedClasses(classNames, Profile.class, ReleaseProcess.class);
    return classNames;
  }

  private static Set<String> buildAllowedDeserializationClassNamePatterns() {
    Set<String> classNamePatterns = new HashSet<String>();
    classNamePatterns.add("org.eclipse.persistence.*");
    return classNamePatterns;
  }

  private static Set<String> buildAllowedJdkClassNamePatterns() {
    Set<String> classNamePatterns = new HashSet<String>();
    classNamePatterns.add("java.lang.*");
    classNamePatterns.add("java.math.*");
    classNamePatterns.add("java.sql.*");
    classNamePatterns.add("java.time.*");
    classNamePatterns.add("java.util.*");
    return classNamePatterns;
  }

  private static Set<String> allowedClassNames(Class<?>... classes) {
    Set<String> classNames = new HashSet<String>();
    addAllowedClasses(classNames, classes);
    return classNames;
  }

  private static void addAllowedClasses(Set<String> classNames, Class<?>... classes) {
    for (Class<?> allowedClass : classes) {
      classNames.add(allowedClass.getName());
    }
  }

  // Uses an exact string match, so a null name, a subclass name or an array name is rejected.
  private static void validateExpectedCaptureObjectClass(String className)
      throws InvalidClassException {
    if (!ALLOWED_ROOT_CLASS_NAMES.contains(className)) {
      throw new InvalidClassException(className, "Unauthorized capture object type");
    }
  }

  private static void validateResolvedCaptureObjectClass(
      String expectedClassName,
      Object object)
      throws InvalidClassException {
    // A null result or a resolved base type other than the stored name fails. For example, a
    // stored "Profile" row that yields an ImportJob is rejected even if every class in the stream
    // was allowed.
    if (object == null || !expectedClassName.equals(baseComponentType(object.getClass()).getName())) {
      throw new InvalidClassException(
          object == null ? null : object.getClass().getName(), "Unexpected capture object root instance");
    }
  }

  // Peels every array level off, so Profile[][] resolves to Profile. A non-array class is returned
  // unchanged.
  private static Class<?> baseComponentType(Class<?> serialClass) {
    Class<?> resolvedClass = serialClass;
    while (resolvedClass.isArray()) {
      resolvedClass = resolvedClass.getComponentType();
    }
    return resolvedClass;
  }

  // Checks every class descriptor met while reading. The rootTypeResolved flag holds state for one
  // stream only, so an instance must not be reused across reads.
  private static final class RestrictedCaptureObjectInputStream extends ObjectInputStream {
    private final String expectedRootClassName;
    private boolean rootTypeResolved;

    private RestrictedCaptureObjectInputStream(
        ByteArrayInputStream input,
        String expectedRootClassName)
        throws IOException {
      super(input);
      // Nested collections deeper than this are refused before their hashing can hang the reader.
      setObjectInputFilter(ObjectInputFilter.Config.createFilter("maxdepth=" + MAX_DESERIALIZATION_DEPTH));
      this.expectedRootClassName = expectedRootClassName;
    }

    @Override
    protected ObjectStreamClass readClassDescriptor()
        throws IOException, ClassNotFoundException {
      ObjectStreamClass descriptor = super.readClassDescriptor();
      String className = descriptor.getName();
      // Descriptors outside the EclipseLink package pass through untouched.
      if (!className.startsWith(ECLIPSELINK_PACKAGE_PREFIX)) {
        return descriptor;
      }
      // The class is loaded without running its static initializers, only to read its local
      // descriptor.
      Class<?> localClass =
          Class.forName(className, false, CaptureObjectEntity.class.getClassLoader());
      ObjectStreamClass localDescriptor = ObjectStreamClass.lookup(localClass);
      // When the serialVersionUID in the stream differs from the local class, the local descriptor
      // is returned. This avoids the InvalidClassException a mismatch would otherwise raise, and
      // the data is read against the local class's fields.
      if (localDescriptor != null
          && localDescriptor.getSerialVersionUID() != descriptor.getSerialVersionUID()) {
        LOGGER.log(
            Level.WARNING,
            "39479522: applying backward compatibility for EclipseLink serialized descriptor {0}",
            className);
        return localDescriptor;
      }
      return descriptor;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
      // Super resolves the class first, so an unknown class fails with ClassNotFoundException
      // before any allow-list check.
      Class<?> serialClass = super.resolveClass(desc);
      Class<?> resolvedClass = CaptureObjectEntity.baseComponentType(serialClass);
      // Primitive types and primitive arrays such as byte[] are accepted with no check, and they
      // do not use up the root slot.
      if (resolvedClass.isPrimitive()) {
        return serialClass;
      }
      String className = resolvedClass.getName();
      if (!isAllowedDeserializationClass(resolvedClass)) {
        throw new InvalidClassException(className, "Unauthorized capture object deserialization type");
      }
      // The first non-JDK class in stream order must be the expected root. Later classes only need
      // the allow list. JDK classes such as java.lang.Integer never take the root slot.
      if (!isAllowedJdkClass(className) && !rootTypeResolved) {
        rootTypeResolved = true;
        if (!expectedRootClassName.equals(className)) {
          throw new InvalidClassException(className, "Unexpected capture object root type");
        }
      }
      return serialClass;
    }

    private boolean isAllowedDeserializationClass(Class<?> resolvedClass) {
      String className = resolvedClass.getName();
      // Cheap set lookups come first, and the system property is parsed only when all of them
      // fail.
      return isAllowedJdkClass(className)
          || CaptureObjectEntity.ALLOWED_DESERIALIZATION_CLASS_NAMES.contains(className)
          || isAllowedDeserializationClassNamePattern(className)
          || isRuntimeAllowedDeserializationClass(resolvedClass);
    }

    private boolean isAllowedDeserializationClassNamePattern(String className) {
      return CaptureObjectEntity.ALLOWED_DESERIALIZATION_CLASS_NAME_PATTERNS
          .contains(packagePattern(className, 3));
    }

    private boolean isAllowedJdkClass(String className) {
      return CaptureObjectEntity.ALLOWED_JDK_CLASS_NAME_PATTERNS
          .contains(className.substring(0, Math.max(className.lastIndexOf('.'), 0)) + ".*");
    }

    /**
     * The property is read on every call, so a change to it affects later reads. A missing or
     * blank value allows nothing extra.
     */
    private boolean isRuntimeAllowedDeserializationClass(Class<?> resolvedClass) {
      String configuredValues =
          System.getProperty(ALLOWED_CAPTURE_OBJECT_ENTITIES_PROPERTY);
      if (configuredValues == null || configuredValues.trim().isEmpty()) {
        return false;
      }
      ObjectInputFilter filter =
          ObjectInputFilter.Config.createFilter(runtimeAllowedDeserializationFilter(
              configuredValues));
      // Only ALLOWED counts. Because the filter string ends in "!*", any class that matches no
      // configured entry is REJECTED.
      return filter.checkInput(new RuntimeAllowedFilterInfo(resolvedClass))
          == ObjectInputFilter.Status.ALLOWED;
    }

    /**
     * For example, "a.b.C, x.y.*" becomes "a.b.C;a.b.C.**;x.y.*;!*". An entry without a wildcard
     * admits the class itself and anything in a package of that name. Empty entries such as those
     * from ",," are skipped.
     */
    private String runtimeAllowedDeserializationFilter(String configuredValues) {
      StringBuilder filter = new StringBuilder();
      for (String configuredValue : configuredValues.split(",")) {
        String candidate = configuredValue.trim();
        if (!candidate.isEmpty()) {
          if (candidate.endsWith(".*") || candidate.endsWith(".**")) {
            filter.append(candidate).append(';');
          } else {
            filter.append(candidate).append(';');
            filter.append(candidate).append(".**;");
          }
        }
      }
      filter.append("!*");
      return filter.toString();
    }

    /**
     * Keeps the first packageSegments dot-separated segments and appends ".*". A name with too few
     * dots is returned whole and so matches no pattern. For example, "a.b.C" with 3 segments
     * returns "a.b.C".
     */
    private String packagePattern(String className, int packageSegments) {
      int firstSegmentEnd = className.indexOf('.');
      if (firstSegmentEnd < 0) {
        return className;
      }
      int secondSegmentEnd = className.indexOf('.', firstSegmentEnd + 1);
      // With 2 segments, "java.util.concurrent.TimeUnit" gives second end 9 and so returns
      // "java.util.*".
      if (secondSegmentEnd < 0 || packageSegments == 2) {
        return secondSegmentEnd < 0
            ? className
            : className.substring(0, secondSegmentEnd) + ".*";
      }
      int thirdSegmentEnd = className.indexOf('.', secondSegmentEnd + 1);
      if (thirdSegmentEnd < 0) {
        return className;
      }
      // For example, "org.eclipse.persistence.sessions.Project" gives "org.eclipse.persistence.*".
      return className.substring(0, thirdSegmentEnd) + ".*";
    }
  }

  // Supplies only the class to the pattern filter. The fixed values mean that any limit entries in
  // the property are judged as a non-array (-1) at depth 1 with one reference and zero stream
  // bytes.
  private static final class RuntimeAllowedFilterInfo implements ObjectInputFilter.FilterInfo {
    private final Class<?> serialClass;

    private RuntimeAllowedFilterInfo(Class<?> serialClass) {
      this.serialClass = serialClass;
    }

    @Override
    public Class<?> serialClass() {
      return serialClass;
    }

    @Override
    public long arrayLength() {
      return -1L;
    }

    @Override
    public long depth() {
      return 1L;
    }

    @Override
    public long references() {
      return 1L;
    }

    @Override
    public long streamBytes() {
      return 0L;
    }
  }

  public CaptureWorkspaceEntity getWorkspace() {
    return workspace;
  }

  // The join column is not nullable, so a workspace must be set before the entity is persisted.
  public void setWorkspace(CaptureWorkspaceEntity workspaceEntity) {
    this.workspace = workspaceEntity;
  }
}
