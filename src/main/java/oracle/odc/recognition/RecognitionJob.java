/*
 * Holds the complete configuration of a recognition batch job as a serializable bean. It covers
 * barcode decoding settings, how pages are grouped into documents, document type detection,
 * database lookup, and the rename and handoff settings for the success and failure cases. Field
 * initializers and the constructor give most settings a default, and the option codes declared at
 * the top are the values the Integer and int option fields carry. Every accessor simply stores or
 * returns its field, except getBlankPageThreshold, which turns null into 0. Lists and arrays are
 * held by reference, so what a caller passes in or gets back is the job's own live object.
 */
package oracle.odc.recognition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.odc.batchprocessor.BatchProcessorJob;

/**
 * Maintains info about recognition jobs.
 */
public class RecognitionJob implements BatchProcessorJob, Serializable {

    /**
     * Fixed version number for Java serialization; changing it makes previously serialized jobs
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Codes for the decoder field; these are int constants, autoboxed when stored into the Integer
     * field, and the constructor picks DECODER_UNIVERSAL.
     */
    public static final int DECODER_UNIVERSAL = 0;
    public static final int DECODER_WINDOWS = 1;

    /**
     * Symbology codes numbered 0 to 21 without gaps. Being Integer objects, they should be
     * compared to stored values with equals; == only happens to work because Integer.valueOf
     * caches small values.
     */
    public static final Integer BARCODE_CODEABAR = 0;
    public static final Integer BARCODE_CODE128 = 1;
    public static final Integer BARCODE_CODE39 = 2;
    public static final Integer BARCODE_CODE93 = 3;
    public static final Integer BARCODE_EAN13 = 4;
    public static final Integer BARCODE_EAN8 = 5;
    public static final Integer BARCODE_INTERLEAVED25 = 6;
    public static final Integer BARCODE_UCCEAN128 = 7;
    public static final Integer BARCODE_UPCA = 8;
    public static final Integer BARCODE_UPCE = 9;
    public static final Integer BARCODE_AIRLINE25 = 10;
    public static final Integer BARCODE_CODE32 = 11;
    public static final Integer BARCODE_DATALOGIC25 = 12;
    public static final Integer BARCODE_INDUSTRIAL25 = 13;
    public static final Integer BARCODE_ISBNADDON2 = 14;
    public static final Integer BARCODE_ISBNADDON5 = 15;
    public static final Integer BARCODE_MATRIX25 = 16;
    public static final Integer BARCODE_POSTNETPLANET = 17;
    public static final Integer BARCODE_PATCHCODE = 18;
    public static final Integer BARCODE_DATAMATRIX = 19;
    public static final Integer BARCODE_PDF417 = 20;
    public static final Integer BARCODE_QRCODE = 21;

    /**
     * Codes for batchOrganization; the constructor defaults it to ORGANIZE_MULTIPAGE_SEP.
     */
    public static final Integer ORGANIZE_SINGLEPAGE = 0;
    public static final Integer ORGANIZE_SINGLEDOC = 1;
    public static final Integer ORGANIZE_MULTIPAGE_BARCODE = 2;
    public static final Integer ORGANIZE_MULTIPAGE_SEP = 3;
    public static final Integer ORGANIZE_MULTIPAGE_OTHER = 4;

    /**
     * Codes for dblookupUsing; the constructor defaults it to DBLOOKUP_NONE.
     */
    public static final Integer DBLOOKUP_NONE = 0;
    public static final Integer DBLOOKUP_BARCODE = 1;
    public static final Integer DBLOOKUP_INDEXFIELD = 2;

    /**
     * Codes for dblookupMultipleRecordAction; the constructor starts it at
     * DBMULTIPLERECORD_USEFIRST.
     */
    public static final Integer DBMULTIPLERECORD_USEFIRST = 0;
    public static final Integer DBMULTIPLERECORD_DONOTLINK = 1;

    /**
     * Codes for dblookupNoMatchAction; the constructor starts it at DBNOMATCH_ALLOWCOMMIT.
     */
    public static final Integer DBNOMATCH_ALLOWCOMMIT = 0;
    public static final Integer DBNOMATCH_NOCOMMIT = 1;

    public static final Integer OPERATOR_OR = 0;
    public static final Integer OPERATOR_AND = 1;

    /**
     * Codes for dynamicDocType; the constructor starts it at DOCTYPE_NONE.
     */
    public static final Integer DOCTYPE_NONE = 0;
    public static final Integer DOCTYPE_BARCODE = 1;
    public static final Integer DOCTYPE_SEPARATOR = 2;

    /**
     * Codes for multiBarcodeValuesOption; the constructor starts it at MULTIBARCODE_USEFIRST.
     */
    public static final Integer MULTIBARCODE_USEFIRST = 0;
    public static final Integer MULTIBARCODE_USELAST = 1;
    public static final Integer MULTIBARCODE_CLEAR = 2;

    /**
     * Codes for sourceDocAttachments; the constructor starts it at ATTACHMENT_INCLUDEALL.
     */
    public static final Integer ATTACHMENT_INCLUDEALL = 0;
    public static final Integer ATTACHMENT_INCLUDEMATCH = 1;
    public static final Integer ATTACHMENT_NOTINCLUDE = 2;

    /**
     * Codes for unitMeasure, whose field initializer picks UNIT_INCH.
     */
    public static final int UNIT_INCH = 0;
    public static final int UNIT_CM = 1;

    /**
     * Lower bounds that seed minHeightAllowed and minCharsAllowed. MIN_CHARS_ALLOWED also seeds
     * minChars, so both character limits start at 1.
     */
    public static final double MIN_HEIGHT_ALLOWED = 0.2;
    public static final int MIN_CHARS_ALLOWED = 1;

    /**
     * Defaults for minHeight and maxWidth. No unit conversion is applied to them anywhere here.
     */
    public static final double MIN_HEIGHT = 0.5;
    public static final double MAX_WIDTH = 2.0;

    private String workspaceName;

    private String workspaceID;
    private String jobID;

    private Date lastModifiedDateTime;
    private String lastModifiedUserID;
    private String name;
    private String description;

    private String scriptID;

    /**
     * Initialized by unboxing Boolean.TRUE, so every new job starts online; read and written
     * through the BatchProcessorJob overrides.
     */
    private boolean online = Boolean.TRUE;
    /**
     * Primitive, so it starts false and can never be null, unlike the Boolean barcode flags below.
     */
    private boolean doNotPerformBarCodeScan;

    private Integer decoder;

    private List<BarcodeDefinition> barcodes;
    private Boolean autoDetectBarcodes;
    private Boolean validateCheckSum;
    private Boolean includeRawData;

    /**
     * Left null by the constructor, unlike barcodes, so reading it before setSymbologies returns
     * null.
     */
    private List<Integer> symbologies;

    /**
     * Starts at 1; setMaxBarcodes stores any int, including 0 or negatives.
     */
    private int maxBarcodes = 1;

    private int unitMeasure = UNIT_INCH;

    private double minHeight = MIN_HEIGHT;
    private double maxWidth = MAX_WIDTH;
    private int minChars = MIN_CHARS_ALLOWED;

    /**
     * Null until setMappings. The array is stored and returned as is, so element changes made by a
     * caller are seen by this job.
     */
    private String[] mappings;

    /**
     * Per-job copies of the static lower bounds. They are set independently of minHeight and
     * minChars, and no accessor compares the two.
     */
    private double minHeightAllowed = MIN_HEIGHT_ALLOWED;
    private int minCharsAllowed = MIN_CHARS_ALLOWED;

    private Integer batchOrganization;
    private Integer documentPageCount;

    private Integer pagesPerDoc2ReadBarcodes;
    private Integer maxPageCountPerDoc;

    private BarcodeDefinition multiPageDocBarcode;

    private Boolean optimizeBarcodeDetection;

    private List<SeparatorDefinition> coverPages;

    private Integer multiBarcodeValuesOption;

    private Integer sourceDocAttachments;

    private Integer dynamicDocType;

    private String defaultDocTypeID;

    private BarcodeDefinition docTypeBarCode;

    private List<DocumentDefinition> docTypeMappings;

    /**
     * Starts as an empty list, like barcodes, docTypeMappings and coverPages.
     */
    private List<RecognitionJobField> jobFields;

    private Integer dblookupUsing;
    private BarcodeDefinition dblookupBarcodeField;
    private String dblookupIndexDefID;
    private String dblookupProfile;
    private String dblookupSearchField;

    private Integer dblookupMultipleRecordAction;
    private Integer dblookupNoMatchAction;

    /**
     * Handoff settings for the success case. A separate failure set follows, and the two groups
     * are never copied into each other.
     */
    private String renamePrefix;
    private String renameEmail;
    private String renameStatus;
    private Integer renamePriority;
    private String processorID;
    private String processorJobID;

    /**
     * Failure counterparts of the rename and processor fields above, each stored and returned on
     * its own.
     */
    private String failureRenamePrefix;
    private String failureRenameEmail;
    private String failureRenameStatus;
    private Integer failureRenamePriority;
    private String failureProcessorID;
    private String failureProcessorJobID;

    /**
     * Boxed so it can hold null, which getBlankPageThreshold converts to 0.
     */
    private Integer blankPageThreshold;
    private boolean removeBlankPages;

    /**
     * Field initializers run before this body, so online, maxBarcodes, unitMeasure, minHeight,
     * maxWidth, minChars and the allowed bounds already hold their defaults here. Fields this body
     * skips stay null, including symbologies, documentPageCount,
     * pagesPerDoc2ReadBarcodes, maxPageCountPerDoc and every rename, processor and lookup string.
     */
    public RecognitionJob() {
	// barcodes, docTypeMappings, coverPages and jobFields start as empty ArrayLists, so callers can add to
	// what the getters return without calling a setter first.
	this.barcodes = new ArrayList<BarcodeDefinition>();
	this.docTypeMappings = new ArrayList<DocumentDefinition>();

	this.coverPages = new ArrayList<SeparatorDefinition>();
	this.jobFields = new ArrayList<RecognitionJobField>();

	this.autoDetectBarcodes = Boolean.TRUE;
	this.validateCheckSum = Boolean.FALSE;
	this.includeRawData = Boolean.FALSE;

	this.batchOrganization = ORGANIZE_MULTIPAGE_SEP;
	this.optimizeBarcodeDetection = Boolean.TRUE;

	this.dynamicDocType = DOCTYPE_NONE;

	this.dblookupUsing = DBLOOKUP_NONE;
	this.dblookupMultipleRecordAction = DBMULTIPLERECORD_USEFIRST;
	this.dblookupNoMatchAction = DBNOMATCH_ALLOWCOMMIT;

	this.multiBarcodeValuesOption = MULTIBARCODE_USEFIRST;

	this.sourceDocAttachments = ATTACHMENT_INCLUDEALL;

	this.decoder = DECODER_UNIVERSAL;
	
	// Autoboxed 0. getBlankPageThreshold also falls back to 0 if null is set later.
	this.blankPageThreshold=0;
    }

    public Integer getBatchOrganization() {
	return this.batchOrganization;
    }

    public void setBatchOrganization(Integer batchOrganization) {
	this.batchOrganization = batchOrganization;
    }

    public Integer getDocumentPageCount() {
	return this.documentPageCount;
    }

    public void setDocumentPageCount(Integer documentPageCount) {
	this.documentPageCount = documentPageCount;
    }

    public String getDblookupProfile() {
	return this.dblookupProfile;
    }

    public void setDblookupProfile(String profile) {
	this.dblookupProfile = profile;
    }

    public String getDblookupSearchField() {
	return this.dblookupSearchField;
    }

    public void setDblookupSearchField(String searchField) {
	this.dblookupSearchField = searchField;
    }

    public BarcodeDefinition getDblookupBarcodeField() {
	return this.dblookupBarcodeField;
    }

    public void setDblookupBarcodeField(BarcodeDefinition dblookupBarcodeField) {
	this.dblookupBarcodeField = dblookupBarcodeField;
    }

    public Integer getDblookupUsing() {
	return this.dblookupUsing;
    }

    public void setDblookupUsing(Integer dblookupUsing) {
	this.dblookupUsing = dblookupUsing;
    }

    public Integer getDblookupMultipleRecordAction() {
	return this.dblookupMultipleRecordAction;
    }

    public void setDblookupMultipleRecordAction(
	    Integer dblookupMultipleRecordAction) {
	this.dblookupMultipleRecordAction = dblookupMultipleRecordAction;
    }

    public Integer getDblookupNoMatchAction() {
	return this.dblookupNoMatchAction;
    }

    public void setDblookupNoMatchAction(Integer dblookupNoMatchAction) {
	this.dblookupNoMatchAction = dblookupNoMatchAction;
    }

    /**
     * @return the autoDetectBarcodes
     */
    public Boolean getAutoDetectBarcodes() {
	return this.autoDetectBarcodes;
    }

    /**
     * @param autoDetectBarcodes
     *            the autoDetectBarcodes to set
     */
    public void setAutoDetectBarcodes(Boolean autoDetectBarcodes) {
	this.autoDetectBarcodes = autoDetectBarcodes;
    }

    /**
     * @return the validateCheckSum
     */
    public Boolean getValidateCheckSum() {
	return this.validateCheckSum;
    }

    /**
     * @param validateCheckSum
     *            the validateCheckSum to set
     */
    public void setValidateCheckSum(Boolean validateCheckSum) {
	this.validateCheckSum = validateCheckSum;
    }

    /**
     * @return the includeRawData
     */
    public Boolean getIncludeRawData() {
	return this.includeRawData;
    }

    /**
     * @param includeRawData
     *            the includeRawData to set
     */
    public void setIncludeRawData(Boolean includeRawData) {
	this.includeRawData = includeRawData;
    }

    public List<Integer> getSymbologies() {
	return this.symbologies;
    }

    public void setSymbologies(List<Integer> symbologies) {
	this.symbologies = symbologies;
    }

    /**
     * Satisfies BatchProcessorJob by returning the name field, which only setJobName writes.
     */
    @Override
    public String getJobName() {
	return this.name;
    }

    public void setJobName(String jobName) {
	this.name = jobName;
    }

    public String getDescription() {
	return this.description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public String getScriptID() {
	return this.scriptID;
    }

    public void setScriptID(String scriptID) {
	this.scriptID = scriptID;
    }

    public String getRenamePrefix() {
	return this.renamePrefix;
    }

    public void setRenamePrefix(String renamePrefix) {
	this.renamePrefix = renamePrefix;
    }

    public String getRenameEmail() {
	return this.renameEmail;
    }

    public void setRenameEmail(String renameEmail) {
	this.renameEmail = renameEmail;
    }

    public String getRenameStatus() {
	return this.renameStatus;
    }

    public void setRenameStatus(String renameStatus) {
	this.renameStatus = renameStatus;
    }

    /**
     * Replaces the list reference. Passing null makes getBarcodes return null, because nothing
     * restores the empty default.
     */
    public void setBarcodes(List<BarcodeDefinition> barcodes) {
	this.barcodes = barcodes;
    }

    /**
     * Returns the live list, so additions or removals by the caller change this job's barcode set.
     */
    public List<BarcodeDefinition> getBarcodes() {
	return this.barcodes;
    }

    public void setPagesPerDoc2ReadBarcodes(Integer pagesPerDoc2ReadBarcodes) {
	this.pagesPerDoc2ReadBarcodes = pagesPerDoc2ReadBarcodes;
    }

    public Integer getPagesPerDoc2ReadBarcodes() {
	return this.pagesPerDoc2ReadBarcodes;
    }

    public void setMaxPageCountPerDoc(Integer maxPageCountPerDoc) {
	this.maxPageCountPerDoc = maxPageCountPerDoc;
    }

    public Integer getMaxPageCountPerDoc() {
	return this.maxPageCountPerDoc;
    }

    public void setMultiPageDocBarcode(BarcodeDefinition multiPageDocBarcode) {
	this.multiPageDocBarcode = multiPageDocBarcode;
    }

    public BarcodeDefinition getMultiPageDocBarcode() {
	return this.multiPageDocBarcode;
    }

    public void setOptimizeBarcodeDetection(Boolean optimizeBarcodeDetection) {
	this.optimizeBarcodeDetection = optimizeBarcodeDetection;
    }

    public Boolean getOptimizeBarcodeDetection() {
	return this.optimizeBarcodeDetection;
    }

    public void setDynamicDocType(Integer dynamicDocType) {
	this.dynamicDocType = dynamicDocType;
    }

    public Integer getDynamicDocType() {
	return this.dynamicDocType;
    }

    public void setDefaultDocTypeID(String defaultDocTypeID) {
	this.defaultDocTypeID = defaultDocTypeID;
    }

    public String getDefaultDocTypeID() {
	return this.defaultDocTypeID;
    }

    public void setDocTypeBarCode(BarcodeDefinition docTypeBarCode) {
	this.docTypeBarCode = docTypeBarCode;
    }

    public BarcodeDefinition getDocTypeBarCode() {
	return this.docTypeBarCode;
    }

    public void setWorkspaceName(String workspaceName) {
	this.workspaceName = workspaceName;
    }

    public String getWorkspaceName() {
	return this.workspaceName;
    }

    public void setWorkspaceID(String workspaceID) {
	this.workspaceID = workspaceID;
    }

    /**
     * BatchProcessorJob accessor; workspaceID stays null until setWorkspaceID runs.
     */
    @Override
    public String getWorkspaceID() {
	return this.workspaceID;
    }

    public void setJobID(String jobID) {
	this.jobID = jobID;
    }

    /**
     * BatchProcessorJob accessor; jobID stays null until setJobID runs.
     */
    @Override
    public String getJobID() {
	return this.jobID;
    }

    public void setJobFields(List<RecognitionJobField> jobFields) {
	this.jobFields = jobFields;
    }

    public List<RecognitionJobField> getJobFields() {
	return this.jobFields;
    }

    /**
     * Replaces the reference given by the constructor. A null argument is kept as null.
     */
    public void setCoverPages(List<SeparatorDefinition> coverPages) {
	this.coverPages = coverPages;
    }

    public List<SeparatorDefinition> getCoverPages() {
	return this.coverPages;
    }

    public void setRenamePriority(Integer renamePriority) {
	this.renamePriority = renamePriority;
    }

    public Integer getRenamePriority() {
	return this.renamePriority;
    }

    public void setProcessorID(String processorID) {
	this.processorID = processorID;
    }

    public String getProcessorID() {
	return this.processorID;
    }

    public void setProcessorJobID(String processorJobID) {
	this.processorJobID = processorJobID;
    }

    public String getProcessorJobID() {
	return this.processorJobID;
    }

    /**
     * Same reference handling as setBarcodes: the argument, even null, replaces the empty list
     * from the constructor.
     */
    public void setDocTypeMappings(List<DocumentDefinition> docTypeMappings) {
	this.docTypeMappings = docTypeMappings;
    }

    public List<DocumentDefinition> getDocTypeMappings() {
	return this.docTypeMappings;
    }

    public void setDblookupIndexDefID(String dblookupIndexDefID) {
	this.dblookupIndexDefID = dblookupIndexDefID;
    }

    public String getDblookupIndexDefID() {
	return this.dblookupIndexDefID;
    }

    public void setMultiBarcodeValuesOption(Integer multiBarcodeValuesOption) {
	this.multiBarcodeValuesOption = multiBarcodeValuesOption;
    }

    public Integer getMultiBarcodeValuesOption() {
	return this.multiBarcodeValuesOption;
    }

    public void setSourceDocAttachments(Integer sourceDocAttachments) {
	this.sourceDocAttachments = sourceDocAttachments;
    }

    public Integer getSourceDocAttachments() {
	return this.sourceDocAttachments;
    }

    public void setFailureRenamePrefix(String failureRenamePrefix) {
	this.failureRenamePrefix = failureRenamePrefix;
    }

    public String getFailureRenamePrefix() {
	return this.failureRenamePrefix;
    }

    public void setFailureRenameEmail(String failureRenameEmail) {
	this.failureRenameEmail = failureRenameEmail;
    }

    public String getFailureRenameEmail() {
	return this.failureRenameEmail;
    }

    public void setFailureRenameStatus(String failureRenameStatus) {
	this.failureRenameStatus = failureRenameStatus;
    }

    public String getFailureRenameStatus() {
	return this.failureRenameStatus;
    }

    public void setFailureRenamePriority(Integer failureRenamePriority) {
	this.failureRenamePriority = failureRenamePriority;
    }

    public Integer getFailureRenamePriority() {
	return this.failureRenamePriority;
    }

    public void setFailureProcessorID(String failureProcessorID) {
	this.failureProcessorID = failureProcessorID;
    }

    public String getFailureProcessorID() {
	return this.failureProcessorID;
    }

    public void setFailureProcessorJobID(String failureProcessorJobID) {
	this.failureProcessorJobID = failureProcessorJobID;
    }

    public String getFailureProcessorJobID() {
	return this.failureProcessorJobID;
    }

	/**
	 * Stores the Date reference as given, so later changes the caller makes to that Date object
	 * are also seen here.
	 */
	public void setLastModifiedDateTime(Date lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public Date getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	public void setLastModifiedUserID(String lastModifiedUserID) {
		this.lastModifiedUserID = lastModifiedUserID;
	}

	public String getLastModifiedUserID() {
		return lastModifiedUserID;
	}

	/**
	 * BatchProcessorJob setter for the flag that starts true from its field initializer.
	 */
	@Override
	public void setOnline(boolean online) {
	this.online = online;
    }

    @Override
    public boolean isOnline() {
	return this.online;
    }

    public void setDoNotPerformBarCodeScan(boolean doNotPerformBarCodeScan) {
	this.doNotPerformBarCodeScan = doNotPerformBarCodeScan;
    }

    public boolean isDoNotPerformBarCodeScan() {
	return this.doNotPerformBarCodeScan;
    }

    /**
     * Relies on Object.clone, which copies field values one by one. When the copy succeeds, it
     * shares the same lists, mappings array, Date and BarcodeDefinition objects with this job, so
     * editing a list through one job changes it for the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
	return super.clone();
    }
    

    /**
     * Stores any Integer unchanged, including null or values other than DECODER_UNIVERSAL and
     * DECODER_WINDOWS.
     */
    public void setDecoder(Integer decoder)
    {
    	this.decoder = decoder;
    }

    public Integer getDecoder()
    {
    	return this.decoder;
    }
    
	public void setMaxBarcodes(int maxBarcodes)
	{
		// Stored without a bound; the field initializer's 1 is the only default.
		this.maxBarcodes = maxBarcodes;
	}

	public int getMaxBarcodes() 
	{
		return maxBarcodes;
	}

	/**
	 * 
	 * @param minHeight min height of barcode 
	 */
	public void setMinHeight(double minHeight)
	{
		this.minHeight = minHeight;
	}
	
	/**
	 * 
	 * @return min height of barcode
	 */
	public double getMinHeight() {
		return minHeight;
	}

	/**
	 * 
	 * @param unitHeight either "1" means cm or "0" means inch
	 */
	public void setUnitMeasure(int unitHeight)
	{
		// Only the code is stored; minHeight and maxWidth keep their numbers. For example, the
		// default minHeight of 0.5 stays 0.5 after switching from UNIT_INCH to UNIT_CM.
		this.unitMeasure = unitHeight;
	}
	
	/**
	 * 
	 * @return unitHeight either "1" means cm or "0" means inch
	 */
	public int getUnitMeasure() {
		return unitMeasure;
	}
	
	/**
	 * 
	 * @param maxWidth width of barcode 
	 */
	public void setMaxWidth(double maxWidth)
	{
		this.maxWidth = maxWidth;
	}
	/**
	 * 
	 * @return max width of barcode
	 */
	public double getMaxWidth() {
		return maxWidth;
	}
	
	public void setMinChars(int minChars)
	{
		// Stored without checking minCharsAllowed. For example, setMinChars(0) is kept even though
		// minCharsAllowed defaults to 1.
		this.minChars = minChars;
	}
	
	/**
	 * 
	 * @return min characters
	 */
	public int getMinChars() {
		return minChars;
	}

	public void setMappings(String[] mappings)
	{
		this.mappings = mappings;
	}
	
	public String[] getMappings() {
		return mappings;
	}
	
	/**
	 * Method that accepts minHeightAllowed barcode
	 * @param minHeightAllowed
	 */
	public void setMinHeightAllowed(double minHeightAllowed)
	{
		// Kept separately from minHeight, which this setter leaves as it is even when it is now
		// below the new bound.
		this.minHeightAllowed = minHeightAllowed;
	}
	
	/**
	 * Min height of allowed barcode
	 * @return minHeightAllowed
	 */
	public double getMinHeightAllowed() {
		return minHeightAllowed;
	}
	
	/**
	 *  Method to set min character allowed in Bar code
	 * @param minCharsAllowed
	 */
	public void setMinCharsAllowed(int minCharsAllowed)
	{
		// Independent of minChars, which keeps its value when this bound changes.
		this.minCharsAllowed = minCharsAllowed;
	}
	
	/**
	 * Min character allowed in Bar Code
	 * @return min character allowed minCharsAllowed
	 */
	public int getMinCharsAllowed() {
		return minCharsAllowed;
	}
	
	
	public void setBlankPageThreshold(Integer blankPageThreshold) {
		this.blankPageThreshold = blankPageThreshold;
	}

	/**
	 * Writes 0 back into the field when it is null, so the result is never null. For example,
	 * after setBlankPageThreshold(null), the first call stores and returns 0, and later calls
	 * return that 0 with no further write.
	 */
	public Integer getBlankPageThreshold() {
		if (blankPageThreshold == null){
			this.blankPageThreshold = 0;
		}
		return blankPageThreshold;
	}
	
	/**
	 * Primitive flag that starts false. It is independent of blankPageThreshold, which keeps its
	 * value whichever way this flag is set.
	 */
	public void setRemoveBlankPages(boolean removeBlankPages) {
		this.removeBlankPages = removeBlankPages;
	}

	public boolean isRemoveBlankPages() {
		return removeBlankPages;
	}

    
}
