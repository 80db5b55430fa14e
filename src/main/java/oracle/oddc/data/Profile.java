/*
 * Holds one profile's settings as a plain bean that JAXB maps to and from XML and that Java
 * serialization can also carry. Because access is by field, each annotated field sets its XML
 * element name, and the getters and setters play no part in marshalling. Every setter stores its
 * argument as given, with no range or null checks. Fields with initializers keep those values
 * after a no-arg construction, and also after an unmarshal whose XML omits the element. The
 * release process list is the only collection created up front; the other lists stay null until
 * set.
 */
package oracle.oddc.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root-element annotation lets an instance be marshalled as a whole XML document on its own.
 * The type annotation names the same class for use inside other schema types, and both use the
 * same namespace.
 */
@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "profile", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class Profile implements Serializable {
    /**
     * Fixed stream version for Java serialization. Changing it makes streams written under the old
     * value fail to deserialize with InvalidClassException.
     */
    static final long serialVersionUID = 1L;

    @XmlElement(name = "profileID")
    private String profileID;

    @XmlElement(name = "profileName")
    private String profileName;
    
    @XmlElement(name = "profileDesc")
    private String profileDesc;
    
    /**
     * Starts true, so a profile built here, or read from XML without this element, counts as
     * enabled until it is set to false.
     */
    @XmlElement(name = "profileStatus")
    private boolean profileStatus = true;
    
    @XmlElement(name = "autoPopDocIndexed")
    private boolean autoPopDocIndexed;

    @XmlElement(name = "applyBrightness")
    private boolean applyBrightness;
    
    @XmlElement(name = "workspaceName")
    private String workspaceName;
    
    @XmlElement(name = "batchPrefix")
    private String batchPrefix;
    
    @XmlElement(name = "scanningType")
    private int scanningType;
    
    /**
     * Defaults to 25. The setter accepts any int, including zero or negative values.
     */
    @XmlElement(name = "maxPages")
    private int maxPages = 25;
    
    @XmlElement(name = "defaultStatus")
    private String defaultStatus;
    
    @XmlElement(name = "defaultPriority")
    private int defaultPriority;
    
    @XmlElement(name = "docOption")
    private int docOption;
    
    /**
     * Stored as an int, while the blank threshold below is a long. Only the blank threshold can
     * hold values beyond about 2.1 billion.
     */
    @XmlElement(name = "sepByteThreshold")
    private int sepByteThreshold;
    
    @XmlElement(name = "blankByteThreshold")
    private long blankByteThreshold;

    @XmlElement(name = "dbLookupProfile")
    private String dbLookupProfile;
    
    @XmlElement(name = "dbLookupHitList")
    private boolean dbLookupHitList;
    
    @XmlElement(name = "pickListRelationshipProfile")
    private String pickListRelationshipProfile;
    
    @XmlElement(name = "dbLookupMaxRecords")
    private int dbLookupMaxRecords;

    @XmlElement(name = "assignPatchCodeToDocument")
    private String assignPatchCodeToDocument;
    
    @XmlElement(name = "brightness")
    private int brightness;
    
    @XmlElement(name = "contrast")
    private int contrast;
    
    @XmlElement(name = "batchVisibility")
    private int batchVisibility;

    @XmlElement(name = "workspaceID")
    private String workspaceID;

    /**
     * Plain int code with no enum or range check in this class. Unset, it reads as 0.
     */
    @XmlElement(name = "nonImageImportAction")
    private int nonImageImportAction;
    
    @XmlElement(name = "filterPrefix")
    private String filterPrefix;
  
    @XmlElement(name = "filterDaysFrom")
    private int filterDaysFrom;
  
    @XmlElement(name = "filterDaysTo")
    private int filterDaysTo;
  
    /**
     * Null until set. When present, each string marshals as its own repeated filterStatus element,
     * with no wrapper element around them.
     */
    @XmlElement(name = "filterStatus")
    private List<String> filterStatus;

    /**
     * Null until set. Each Integer becomes a repeated filterPriority element, in list order.
     */
    @XmlElement(name = "filterPriority")
    private List<Integer> filterPriority;
  
    @XmlElement(name = "filterPrimarySort")
    private String filterPrimarySort;
  
    @XmlElement(name = "filterPrimaryOrder")
    private int filterPrimaryOrder;
  
    @XmlElement(name = "filterSecondarySort")
    private String filterSecondarySort;
  
    @XmlElement(name = "filterSecondaryOrder")
    private int filterSecondaryOrder;

    /**
     * Null until set, like the filter lists. An empty list and a null list both produce no
     * supportedDocumentTypes elements in the XML.
     */
    @XmlElement(name = "supportedDocumentTypes")
    private List<String> supportedDocumentTypes;

    /**
     * Boxed so that "no filter" (null) stays distinct from a filter value of 0. A null value
     * writes no element.
     */
    @XmlElement(name = "batchStateFilter")
    private Integer batchStateFilter;

    @XmlElement(name = "defaultColor")
    private int defaultColor;

    @XmlElement(name = "defaultDPI")
    private int defaultDPI;

    @XmlElement(name = "preventDefaultColorOverride")
    private boolean preventDefaultColorOverride;

    @XmlElement(name = "preventDefaultDPIOverride")
    private boolean preventDefaultDPIOverride;

    /**
     * The explicit 0 equals the int default. Only quality (85) and DPI (200) actually change the
     * starting state.
     */
    @XmlElement(name = "convertColor")
    private int convertColor = 0;

    @XmlElement(name = "convertQuality")
    private int convertQuality = 85;

    @XmlElement(name = "convertDPI")
    private int convertDPI = 200;

    @XmlElement(name = "batchProcessorID")
    private String batchProcessorID;

    @XmlElement(name = "batchProcessorJobID")
    private String batchProcessorJobID;

    /**
     * Initialized in the constructor rather than here. Every element must itself be serializable,
     * or Java serialization of the profile throws NotSerializableException.
     */
    @XmlElement(name = "releaseProcesses")
    private List<ReleaseProcess> releaseProcesses;

    /**
     * This class does no unit conversion. The stored number means something only when read
     * together with sourceFileLengthUnit.
     */
    @XmlElement(name = "maxSourceFileLength")
    private long maxSourceFileLength;

    @XmlElement(name = "sourceFileLengthUnit")
    private int sourceFileLengthUnit;

    /**
     * Boxed with a true default, so the setter can store null. After that the getters return null,
     * and unboxing the result into a boolean throws NullPointerException.
     */
    @XmlElement(name = "batchStatusEnabled")
    private Boolean batchStatusEnabled = true;

    @XmlElement(name = "batchPriorityEnabled")
    private Boolean batchPriorityEnabled = true;

    @XmlElement(name = "batchNotesEnabled")
    private Boolean batchNotesEnabled = true;

    /**
     * JAXB needs this no-arg constructor to create instances. It also makes getReleaseProcesses
     * return an empty list rather than null until setReleaseProcesses replaces it.
     */
    public Profile() {
        releaseProcesses = new ArrayList<ReleaseProcess>();
    }

    public String getProfileID() {
        return profileID;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileDesc() {
        return profileDesc;
    }

    public void setProfileDesc(String profileDesc) {
        this.profileDesc = profileDesc;
    }

    /**
     * Uses the get prefix on a primitive boolean, unlike isApplyBrightness below. With field
     * access this naming has no effect on the XML.
     */
    public boolean getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(boolean profileStatus) {
        this.profileStatus = profileStatus;
    }

    public boolean getAutoPopDocIndexed() {
        return autoPopDocIndexed;
    }

    public void setAutoPopDocIndexed(boolean autoPopDocIndexed) {
        this.autoPopDocIndexed = autoPopDocIndexed;
    }

    public boolean isApplyBrightness() {
        return applyBrightness;
    }

    public void setApplyBrightness(boolean applyBrightness) {
        this.applyBrightness = applyBrightness;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    public String getBatchPrefix() {
        return batchPrefix;
    }

    public void setBatchPrefix(String batchPrefix) {
        this.batchPrefix = batchPrefix;
    }

    public int getScanningType() {
        return scanningType;
    }

    public void setScanningType(int scanningType) {
        this.scanningType = scanningType;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    public String getDefaultStatus() {
        return defaultStatus;
    }

    public void setDefaultStatus(String defaultStatus) {
        this.defaultStatus = defaultStatus;
    }

    public int getDefaultPriority() {
        return defaultPriority;
    }

    public void setDefaultPriority(int defaultPriority) {
        this.defaultPriority = defaultPriority;
    }

    public int getDocOption() {
        return docOption;
    }

    public void setDocOption(int docOption) {
        this.docOption = docOption;
    }

    public int getSepByteThreshold() {
        return sepByteThreshold;
    }

    public void setSepByteThreshold(int sepByteThreshold) {
        this.sepByteThreshold = sepByteThreshold;
    }

    public long getBlankByteThreshold() {
        return blankByteThreshold;
    }

    /**
     * Takes a long to match its field, so callers passing an int widen it without a cast.
     */
    public void setBlankByteThreshold(long blankByteThreshold) {
        this.blankByteThreshold = blankByteThreshold;
    }

    public String getDbLookupProfile() {
        return dbLookupProfile;
    }

    public void setDbLookupProfile(String dbLookupProfile) {
        this.dbLookupProfile = dbLookupProfile;
    }

    public boolean isDbLookupHitList() {
        return dbLookupHitList;
    }

    public void setDbLookupHitList(boolean dbLookupHitList) {
        this.dbLookupHitList = dbLookupHitList;
    }

    public String getPickListRelationshipProfile() {
        return pickListRelationshipProfile;
    }

    public void setPickListRelationshipProfile(String pickListRelationshipProfile) {
        this.pickListRelationshipProfile = pickListRelationshipProfile;
    }

    public int getDbLookupMaxRecords() {
        return dbLookupMaxRecords;
    }

    public void setDbLookupMaxRecords(int dbLookupMaxRecords) {
        this.dbLookupMaxRecords = dbLookupMaxRecords;
    }

    public String getAssignPatchCodeToDocument() {
        return assignPatchCodeToDocument;
    }

    public void setAssignPatchCodeToDocument(String assignPatchCodeToDocument) {
        this.assignPatchCodeToDocument = assignPatchCodeToDocument;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }
  
    /**
     * Returns only the name, so the text form is null when no name is set, and two profiles with
     * equal names print the same.
     */
    public String toString() {
        return profileName;
    }

    public int getBatchVisibility() {
        return batchVisibility;
    }

    public void setBatchVisibility(int batchVisibility) {
        this.batchVisibility = batchVisibility;
    }

    public String getWorkspaceID() {
        return workspaceID;
    }

    public void setWorkspaceID(String workspaceID) {
        this.workspaceID = workspaceID;
    }

    public void setNonImageImportAction(int nonImageImportAction) {
        this.nonImageImportAction = nonImageImportAction;
    }

    public int getNonImageImportAction() {
        return nonImageImportAction;
    }

    public void setFilterPrefix(String filterPrefix) {
        this.filterPrefix = filterPrefix;
    }

    public String getFilterPrefix() {
        return filterPrefix;
    }

    public void setFilterDaysFrom(int filterDaysFrom) {
        this.filterDaysFrom = filterDaysFrom;
    }

    public int getFilterDaysFrom() {
        return filterDaysFrom;
    }

    public void setFilterDaysTo(int filterDaysTo) {
        this.filterDaysTo = filterDaysTo;
    }

    public int getFilterDaysTo() {
        return filterDaysTo;
    }

    /**
     * Keeps the caller's list reference without copying. Later changes the caller makes to that
     * list show up in this profile.
     */
    public void setFilterStatus(List<String> filterStatus) {
        this.filterStatus = filterStatus;
    }

    /**
     * Returns the live list, or null. Changes made through the returned list alter this profile
     * directly.
     */
    public List<String> getFilterStatus() {
        return filterStatus;
    }

    /**
     * Stores the reference as given, the same as setFilterStatus, so the list is shared with the
     * caller.
     */
    public void setFilterPriority(List<Integer> filterPriority) {
        this.filterPriority = filterPriority;
    }

    public List<Integer> getFilterPriority() {
        return filterPriority;
    }

    public void setFilterPrimarySort(String filterPrimarySort) {
        this.filterPrimarySort = filterPrimarySort;
    }

    public String getFilterPrimarySort() {
        return filterPrimarySort;
    }

    public void setFilterPrimaryOrder(int filterPrimaryOrder) {
        this.filterPrimaryOrder = filterPrimaryOrder;
    }

    public int getFilterPrimaryOrder() {
        return filterPrimaryOrder;
    }

    public void setFilterSecondarySort(String filterSecondarySort) {
        this.filterSecondarySort = filterSecondarySort;
    }

    public String getFilterSecondarySort() {
        return filterSecondarySort;
    }

    public void setFilterSecondaryOrder(int filterSecondaryOrder) {
        this.filterSecondaryOrder = filterSecondaryOrder;
    }

    public int getFilterSecondaryOrder() {
        return filterSecondaryOrder;
    }

    public List<String> getSupportedDocumentTypes() {
        return supportedDocumentTypes;
    }

    /**
     * Shares the caller's list rather than copying it. Passing null brings back the unset state.
     */
    public void setSupportedDocumentTypes(List<String> supportedDocumentTypes) {
        this.supportedDocumentTypes = supportedDocumentTypes;
    }
    
    public Integer getBatchStateFilter() {
        return batchStateFilter;
    }

    /**
     * Accepts null to clear the filter. Passing an int autoboxes it.
     */
    public void setBatchStateFilter(Integer batchStateFilter) {
        this.batchStateFilter = batchStateFilter;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultDPI(int defaultDPI) {
        this.defaultDPI = defaultDPI;
    }

    public int getDefaultDPI() {
        return defaultDPI;
    }

    public void setPreventDefaultColorOverride(boolean preventDefaultColorOverride) {
        this.preventDefaultColorOverride = preventDefaultColorOverride;
    }

    public boolean isPreventDefaultColorOverride() {
        return preventDefaultColorOverride;
    }

    public void setPreventDefaultDPIOverride(boolean preventDefaultDPIOverride) {
        this.preventDefaultDPIOverride = preventDefaultDPIOverride;
    }

    public boolean isPreventDefaultDPIOverride() {
        return preventDefaultDPIOverride;
    }

    /**
     * No check against the default of 0 or any other range. The value is stored exactly as passed.
     */
    public void setConvertColor(int convertColor) {
        this.convertColor = convertColor;
    }

    public int getConvertColor() {
        return convertColor;
    }

    /**
     * Overwrites the default of 85 with any int, including values outside 0 to 100.
     */
    public void setConvertQuality(int convertQuality) {
        this.convertQuality = convertQuality;
    }

    public int getConvertQuality() {
        return convertQuality;
    }

    public void setConvertDPI(int convertDPI) {
        this.convertDPI = convertDPI;
    }

    public int getConvertDPI() {
        return convertDPI;
    }

    /**
     * Replaces the list created in the constructor. Passing null makes getReleaseProcesses return
     * null again.
     */
    public void setReleaseProcesses(List<ReleaseProcess> releaseProcesses) {
        this.releaseProcesses = releaseProcesses;
    }

    /**
     * Returns the live list, so adding to it changes this profile without calling the setter.
     */
    public List<ReleaseProcess> getReleaseProcesses() {
        return releaseProcesses;
    }

    public void setBatchProcessorID(String batchProcessorID) {
        this.batchProcessorID = batchProcessorID;
    }

    public String getBatchProcessorID() {
        return batchProcessorID;
    }

    public void setBatchProcessorJobID(String batchProcessorJobID) {
        this.batchProcessorJobID = batchProcessorJobID;
    }

    public String getBatchProcessorJobID() {
        return batchProcessorJobID;
    }

    /**
     * Stores the raw number. Its unit comes only from the separate setSourceFileLengthUnit call,
     * and the two can be set in either order.
     */
    public void setMaxSourceFileLength(long maxSourceFileLength) {
        this.maxSourceFileLength = maxSourceFileLength;
    }

    public long getMaxSourceFileLength() {
        return maxSourceFileLength;
    }

    public void setSourceFileLengthUnit(int sourceFileLengthUnit) {
        this.sourceFileLengthUnit = sourceFileLengthUnit;
    }

    public int getSourceFileLengthUnit() {
        return sourceFileLengthUnit;
    }

    /**
     * This getter and isBatchStatusEnabled return the same field. Both can return null once null
     * has been set.
     */
    public Boolean getBatchStatusEnabled() {
        return batchStatusEnabled;
    }

    public Boolean isBatchStatusEnabled() {
        return batchStatusEnabled;
    }

    public void setBatchStatusEnabled(Boolean batchStatusEnabled) {
        this.batchStatusEnabled = batchStatusEnabled;
    }

    /**
     * Same pairing as the batch status accessors: both names read one boxed field that may be
     * null.
     */
    public Boolean getBatchPriorityEnabled() {
        return batchPriorityEnabled;
    }

    public Boolean isBatchPriorityEnabled() {
        return batchPriorityEnabled;
    }

    public void setBatchPriorityEnabled(Boolean batchPriorityEnabled) {
        this.batchPriorityEnabled = batchPriorityEnabled;
    }

    /**
     * Same pairing again. A caller that tests the result with if or !, and so unboxes it, throws
     * on null.
     */
    public Boolean getBatchNotesEnabled() {
        return batchNotesEnabled;
    }

    public Boolean isBatchNotesEnabled() {
        return batchNotesEnabled;
    }

    /**
     * Accepts null, which replaces the true default and survives Java serialization unchanged.
     */
    public void setBatchNotesEnabled(Boolean batchNotesEnabled) {
        this.batchNotesEnabled = batchNotesEnabled;
    }
}
