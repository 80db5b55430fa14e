/*
 * Holds the filter and sort criteria for a batch search as a plain bean that JAXB can turn into
 * XML and back, and that Java serialization can also write. Callers fill it through the setters
 * and pass it on; nothing here checks the values or combines them. With field access JAXB binds
 * the annotated fields directly, so the XML element names come from the @XmlElement names and not
 * from the getters and setters.
 */
package oracle.odc.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "batchSearchConfiguration", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchSearchConfiguration implements Serializable {

  /**  
   * This property is used for the serialization operations within this class
   */
  private static final long serialVersionUID = 1L;

  public static final String BATCH_COMMITTED_ITEM_COUNT = "BatchCommittedPageCount";
  public static final String BATCH_DATE = "BatchDate";
  public static final String BATCH_NAME = "BatchName";
  public static final String BATCH_PAGE_COUNT = "BatchPageCount";
  public static final String BATCH_PRIORITY = "BatchPriority";
  public static final String BATCH_STATUS = "BatchStatus";

  /**
   * These are the two sort-direction values. primarySortType and secondarySortType both start as
   * ASCENDING, so a search sorts ascending unless a caller sets another value.
   */
  public static final String ASCENDING = "Asc";
  public static final String DESCENDING = "Desc";

  /**
   * The three filter lists start empty, not null, so a caller can add to a fresh instance through
   * the getters without a null check; a setter can still replace a list with null.
   */
  @XmlElement(name = "prefixes")
  private List<String> prefixes = new ArrayList<>();

  @XmlElement(name = "priorities")
  private List<Integer> priorities = new ArrayList<>();
  
  @XmlElement(name = "statuses")
  private List<String> statuses = new ArrayList<>();
  
  /**
   * Both date bounds stay null until they are set, and nothing here keeps fromDate before toDate.
   */
  @XmlElement(name = "fromDate")
  private Date fromDate = null;

  @XmlElement(name = "toDate")
  private Date toDate = null;

  /**
   * batchState and resultLimit default to 0, but they are boxed Integers, so a setter can store
   * null and a caller that unboxes the getter result would then get a NullPointerException.
   */
  @XmlElement(name = "batchState")
  private Integer batchState = 0;

  @XmlElement(name = "primarySortType")
  private String primarySortType = ASCENDING;

  @XmlElement(name = "secondarySortType")
  private String secondarySortType = ASCENDING;
  
  /**
   * The sort fields start null while their directions start as ASCENDING, so a direction is
   * present even when no field has been chosen.
   */
  @XmlElement(name = "primarySortField")
  private String primarySortField = null;

  @XmlElement(name = "secondarySortField")
  private String secondarySortField = null;

  @XmlElement(name = "resultLimit")
  private Integer resultLimit = 0;

  @XmlElement(name = "workspaceID")
  private String workspaceID;
  
  @XmlElement(name = "note")
  private String note;
 
  @XmlElement(name = "batchName")
  private String batchName;

  @XmlElement(name = "userID")
  private String userID;

  @XmlElement(name = "workStationID")
  private String workStationID;
  
  /**
   * This is a primitive, so it is never null; it stays true unless a setter or the XML input turns
   * it off.
   */
  @XmlElement(name = "alwaysShowLockedBatches")
  private boolean alwaysShowLockedBatches = true;

  /**
   * Returns the live list, not a copy, so changes made through it change this configuration.
   */
  public List<String> getPrefixes() {
    return prefixes;
  }

  /**
   * Stores the given reference as it is, so later changes made by the caller show up here, and
   * passing null replaces the empty default.
   */
  public void setPrefixes(List<String> prefixes) {
    this.prefixes = prefixes;
  }

  public Date getFromDate() {
    return fromDate;
  }

  public void setFromDate(Date fromDate) {
    this.fromDate = fromDate;
  }

  public Date getToDate() {
    return toDate;
  }

  public void setToDate(Date toDate) {
    this.toDate = toDate;
  }

  public String getPrimarySortField() {
    return primarySortField;
  }

  public void setPrimarySortField(String primarySortField) {
    this.primarySortField = primarySortField;
  }

  public String getSecondarySortField() {
    return secondarySortField;
  }

  public void setSecondarySortField(String secondarySortField) {
    this.secondarySortField = secondarySortField;
  }

  public Integer getResultLimit() {
    return resultLimit;
  }

  public void setResultLimit(Integer resultLimit) {
    this.resultLimit = resultLimit;
  }

  public String getPrimarySortType() {
    return primarySortType;
  }

  public void setPrimarySortType(String primarySortType) {
    this.primarySortType = primarySortType;
  }

  public String getSecondarySortType() {
    return secondarySortType;
  }

  public void setSecondarySortType(String secondarySortType) {
    this.secondarySortType = secondarySortType;
  }
  
  public String getWorkspaceID() {
    return workspaceID;
  }

  /**
   * The parameter name differs in case from the field, but JAXB binds the field, so the XML is not
   * affected.
   */
  public void setWorkspaceID(String workspaceId) {
    this.workspaceID = workspaceId;
  }

  public List<Integer> getPriorities() {
    return priorities;
  }

  public void setPriorities(List<Integer> priorities) {
    this.priorities = priorities;
  }

  public List<String> getStatuses() {
    return statuses;
  }

  public void setStatuses(List<String> statuses) {
    this.statuses = statuses;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }  
  
  public void setUserID(String user) {
    this.userID = user;
  }

  public String getUserID() {
    return this.userID;
  }

  public void setWorkStationID(String workStation) {
    this.workStationID = workStation;
  }

  public String getWorkStationID() {
    return this.workStationID;
  }
  
  public void setBatchName(String batchName) {
    this.batchName = batchName;
  }

  public String getBatchName() {
    return this.batchName;
  }

  public void setBatchState(Integer batchState) {
    this.batchState = batchState;
  }

  public Integer getBatchState() {
    return this.batchState;
  }

  public boolean isAlwaysShowLockedBatches() {
    return alwaysShowLockedBatches;
  }

  public void setAlwaysShowLockedBatches(boolean alwaysShowLockedBatches) {
    this.alwaysShowLockedBatches = alwaysShowLockedBatches;
  }

}
