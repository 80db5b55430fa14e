/*
 * Holds the persisted settings of one document conversion job: file filters, output image format
 * and resolution, merge and metadata rules, success and error routing, external converter settings
 * and attachment handling. Most members simply store and return values, while a few derived
 * getters turn stored integer codes and flags into the merge, metadata, attachment-include and
 * image-format values used by processing code. Three comma- or semicolon-separated wildcard
 * patterns are compiled into transient regular expressions only while an instance is being
 * deserialized, so the regex getters return null on a freshly built object and do not follow later
 * pattern changes until it is written and read again. readObject also fills in defaults for groups
 * of fields that a stream did not carry.
 */
package oracle.odc.docconverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import oracle.odc.batchmanager.MetadataMergeOption;
import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.docconverterprocessor.DocAttachmentIncludeOption;
import oracle.odc.docconverterprocessor.DocumentMergeOption;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentTypeEntity;

/**
 * Serializable configuration of a document converter job
 */
public class DocConverterJob implements BatchProcessorJob, Serializable {
    /**
     * The serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Codes for extConvMonitoringMethod; PROCESS_DURATION (0) is the default both for new objects
     * and when readObject fills in the external converter group.
     */
    public static final int MONITORING_METHOD_PROCESS_DURATION = 0;
    public static final int MONITORING_METHOD_OUTPUT_FILE = 1;

    /**
     * Marker strings published as constants; no method of this class reads or substitutes them.
     */
    public static final String PLACEHOLDER_INPUT_FILE = "<Input File>";
    public static final String PLACEHOLDER_OUTPUT_FILE = "<Output File>";
    public static final String PLACEHOLDER_OUTPUT_DIR = "<Output Dir>";

    /**
     * Key under which the job is stored; DocumentConversionManagerSessionBean assigns a random
     * UUID when it is null or empty at creation, and a clone always receives a new one.
     */
    private String jobID;

    /**
     * Overwritten by createDocumentConverterJob with its workspaceID argument, so a value set by
     * the caller beforehand does not survive creation; a clone is stored in the source job's
     * workspace.
     */
    private String workspaceID;

    private String jobName;
    /**
     * Exposed through the BatchProcessorJob methods setOnline and isOnline; a new job starts
     * online, and because the field is primitive it reads false only when the stream says so.
     */
    private boolean online = Boolean.TRUE;

    /**
     * Default quality 85; nothing in this class clamps or checks the range, so any limits belong
     * to the code that applies it.
     */
    private Integer jpegQuality = 85;

    /** The file filter for main Document Conversion. Default is all files */
    private Boolean docFilter = Boolean.FALSE;

    /** The file filter for Document Attachment Conversion. Default is all files */
    private Boolean docAttachmentFilter = Boolean.FALSE;

    /** The type of the output image - OFL mapping 0 = FI_TIFF, 1 = FI_JPEG */
    private Integer outputImageFormat = 0;

    /** The list of filter patterns for file names separated by commas and semicolons */
    private String filterpattern = "*.*";

    /** The type of document merge used */
    private Integer documentMergeType = 0;

    /** Flag indicating if the pages should be merged at the beginning of the document */
    private boolean mergeToBeginning = Boolean.FALSE;

    /** Flag indicating to apply the metadata from the source document to the destination document */
    private boolean applySourceMetadata = Boolean.FALSE;

    /** Flag indicating to overwrite the metadata from the source document to the destination document */
    private boolean overwriteDestinationMetadata = Boolean.FALSE;

    /** Flag indicating to unlink the original document */
    private boolean unlinkOrigDocument = Boolean.FALSE;

    /** Flag indicating to merge only tiff documents */
    private boolean mergeOnlyTiffDoc = Boolean.FALSE;

    /** The description of the Document Converter process */
    private String description;

    /** Detailed information related to the specific processor */
    private String processorID;
    /**
     * Stored and returned exactly as given; this class neither validates nor combines
     * processorJobID, the rename values and the priority, it only carries them alongside
     * processorID.
     */
    private String processorJobID;
    private String renamePrefix;
    private String renameEmail;
    private String renameStatus;
    private Integer renamePriority;

    /** Detailed information related to the specific processor for error conditions */
    private String errProcessorID;
    /**
     * Same shape as the success fields above but kept separately, so error handling can name a
     * different processor, job, prefix, email, status and priority.
     */
    private String errProcessorJobID;
    private String errRenamePrefix;
    private String errRenameEmail;
    private String errRenameStatus;
    private Integer errRenamePriority;

    /** The resolution of the output images */
    private Integer dpi = 200;

    /** External converter settings **/
    private Boolean extConvEnabled = Boolean.FALSE;
    /**
     * With the default *.* the derived regex is .*\..* (any name containing a dot), since
     * filterpatternToRegEx escapes the dot and turns each * into .*.
     */
    private String extConvFilterPattern = "*.*";
    private String extConvProgram;
    private String extConvCommandLine;
    /**
     * The defaults of this group (0, 15 and 0 below) match what readObject restores when a stream
     * has no extConvEnabled, so old and new jobs start from the same external converter settings.
     */
    private Integer extConvMonitoringMethod = MONITORING_METHOD_PROCESS_DURATION;
    /**
     * Timeout default 15, held without units and handed on unchanged; no getter converts it.
     */
    private Integer extConvTimeout = 15;
    private Integer extConvSuccessReturnCode = 0;

    /** Document attachment settings **/
    private Boolean doNotConvertDocs = Boolean.FALSE;
    /**
     * By default main documents are converted and attachments are not; readObject restores exactly
     * this pair when documentAttachmentMergeType is missing.
     */
    private Boolean doNotConvertDocAttachments = Boolean.TRUE;
    private String attachmentFilterPattern = "*.*";
    /**
     * Read by getAttachmentIncludeOption: 1 gives includeAll, 2 gives includeOnlyMatches, any
     * other value doNotInclude.
     */
    private Integer documentAttachmentMergeType = 1;
    /**
     * Transient, so never written to a stream; readObject rebuilds all three from the matching
     * pattern fields, and the pattern setters do not touch them.
     */
    private transient String filterpatternRegEx;
    private transient String extConvFilterPatternRegEx;
    private transient String attachmentFilterPatternRegEx;

    /** Supported document types */
    private List<DocumentTypeEntity> documentTypes;
    /**
     * The setter keeps the caller's list reference and the getter returns that same list, so
     * changes made on either side are shared with this job.
     */
    private List<DocumentAttachmentTypeEntity> attachmentTypes;
    
    private String scriptID;

    /**
     * Primitive, so it is 0 for a new job and for any stream without this field; no default is set
     * here.
     */
    private  long blankByteThreshold;

    /**
     * Primitive flag that starts false and is only changed through setFallback or a stream value.
     */
    private boolean fallback;
    
    public void setAttachmentTypes(List<DocumentAttachmentTypeEntity> attachmentTypes) {
        this.attachmentTypes = attachmentTypes;
    }

    public List<DocumentAttachmentTypeEntity> getAttachmentTypes() {
        return attachmentTypes;
    }

    /**
     * Sets the workspaceID attribute of the DocConverterJob object
     *
     * @param workspaceID The new workspaceID value
     */
    public void setWorkspaceID(String workspaceID) {
        this.workspaceID = workspaceID;
    }

    /**
     * The workspace ID
     *
     * @return String The workspaceID value
     */
    @Override
    public String getWorkspaceID() {
        return workspaceID;
    }

    /**
     * Sets the jobName attribute of the DocConverterJob object
     *
     * @param jobName The new jobName value
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * Gets the jobName attribute of the DocConverterJob object
     *
     * @return String The jobName value
     */
    @Override
    public String getJobName() {
        return jobName;
    }

    /**
     * Sets the jpegQuality attribute of the DocConverterJob object
     *
     * @param jpegQuality The new jpegQuality value
     */
    public void setJpegQuality(Integer jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /**
     * Gets the jpegQuality attribute of the DocConverterJob object
     *
     * @return Integer The jpegQuality value
     */
    public Integer getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Sets the jobID attribute of the DocConverterJob object
     *
     * @param jobID The jobID of the DocConverterJob object
     */
    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    /**
     * Gets the jobID attribute of the DocConverterJob object
     *
     * @return String The jobID value
     */
    @Override
    public String getJobID() {
        return jobID;
    }

    /**
     * Sets the docFilter attribute of the DocConverterJob object
     *
     * @param docFilter The new docFilter value
     */
    public void setDocFilter(Boolean docFilter) {
        // Only stored; filterpattern and its derived regex are kept whatever this flag holds.
        this.docFilter = docFilter;
    }

    /**
     * Gets the docFilter attribute of the DocConverterJob object
     *
     * @return Boolean The docFilter value
     */
    public Boolean getDocFilter() {
        return docFilter;
    }

    /**
     * Sets the filterpattern attribute
     *
     * @param filterpattern The new filterpattern value
     */
    public void setFilterpattern(String filterpattern) {
        // Changing the pattern here leaves filterpatternRegEx as it was; the regex is recomputed
        // only in readObject, so code that needs the new regex must not rely on
        // getFilterpatternRegEx right after this call.
        this.filterpattern = filterpattern;
    }

    /**
     * Gets the filterpattern attribute of the DocConverterJob object
     *
     * @return String The filterpattern value
     */
    public String getFilterpattern() {
        return filterpattern;
    }

    /**
     * Sets the outputImageFormat attribute of the DocConverterJob object
     *
     * @param outputImageFormat The new outputImageFormat value
     */
    public void setOutputImageFormat(Integer outputImageFormat) {
        // getOutImageFormat maps 0 and 2 to FI_TIFF and 1 to FI_JPEG; any other non-null value
        // also yields FI_TIFF, while null makes that getter throw.
        this.outputImageFormat = outputImageFormat;
    }

    /**
     * Gets the outputImageFormat attribute of the DocConverterJob object
     *
     * @return Integer The outputImageFormat value
     */
    public Integer getOutputImageFormat() {
        return outputImageFormat;
    }

    /**
     * Sets the documentMergeType attribute of the DocConverterJob object
     *
     * @param documentMergeType The new documentMergeType value
     */
    public void setDocumentMergeType(Integer documentMergeType) {
        // Values 1 to 3 select a merge in getMergeOption and everything else means no merge; a
        // null is accepted here but makes getMergeOption throw when it unboxes the value.
        this.documentMergeType = documentMergeType;
    }

    /**
     * Gets the documentMergeType attribute of the DocConverterJob object
     *
     * @return Integer The documentMergeType value
     */
    public Integer getDocumentMergeType() {
        return documentMergeType;
    }

    /**
     * Sets the applySourceMetadata attribute of the DocConverterJob object
     *
     * @param applySourceMetadata The new applySourceMetadata value
     */
    public void setApplySourceMetadata(boolean applySourceMetadata) {
        this.applySourceMetadata = applySourceMetadata;
    }

    /**
     * Gets the applySourceMetadata attribute of the DocConverterJob object
     *
     * @return boolean The applySourceMetadata value
     */
    public boolean isApplySourceMetadata() {
        return applySourceMetadata;
    }

    /**
     * Sets the overwriteDestinationMetadata attribute of the DocConverterJob object
     *
     * @param overwriteDestinationMetadata The new overwriteDestinationMetadata value
     */
    public void setOverwriteDestinationMetadata(boolean overwriteDestinationMetadata) {
        // Has effect only while applySourceMetadata is true; getMetaDataOption never reads it
        // otherwise.
        this.overwriteDestinationMetadata = overwriteDestinationMetadata;
    }

    /**
     * Gets the overwriteDestinationMetadata attribute of the DocConverterJob object
     *
     * @return boolean The overwriteDestinationMetadata value
     */
    public boolean isOverwriteDestinationMetadata() {
        return overwriteDestinationMetadata;
    }

    /**
     * Sets the description attribute of the DocConverterJob object
     *
     * @param description The new description value
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the description attribute of the DocConverterJob object
     *
     * @return String The description value
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the unlinkOrigDocument attribute of the DocConverterJob object
     *
     * @param unlinkOrigDocument The unlinkOrigDocument value
     */
    public void setUnlinkOrigDocument(boolean unlinkOrigDocument) {
        this.unlinkOrigDocument = unlinkOrigDocument;
    }

    /**
     * Gets the unlinkOrigDocument attribute of the DocConverterJob object
     *
     * @return boolean The unlinkOrigDocument value
     */
    public boolean isUnlinkOrigDocument() {
        return unlinkOrigDocument;
    }

    /**
     * Gets the merge option as an API enum
     *
     * @return DocumentMergeOption
     */
    public DocumentMergeOption getMergeOption() {
        // The switch unboxes documentMergeType, so it must not be null. The default 0 and any
        // value outside 1 to 3 fall through to doNotMerge; for example 3 returns mergeAllDocuments
        // and 7 returns doNotMerge.
        switch (this.documentMergeType) {
            case 1: return DocumentMergeOption.mergeFirstDocument;
            case 2: return DocumentMergeOption.mergeLastDocument;
            case 3: return DocumentMergeOption.mergeAllDocuments;
        }

        return DocumentMergeOption.doNotMerge;
    }

    /**
     * Gets the meta data option as an API enum
     *
     * @return MetadataMergeOption
     */
    public MetadataMergeOption getMetaDataOption() {
        // Two flags give three outcomes: apply and overwrite gives applySourceValuesOverwrite,
        // apply without overwrite gives applySourceValuesDoNOTOverwrite, and no apply gives
        // discardSourceValues whatever the overwrite flag holds.
        if (this.applySourceMetadata) {
            if (this.overwriteDestinationMetadata)
                return MetadataMergeOption.applySourceValuesOverwrite;
            else
                return MetadataMergeOption.applySourceValuesDoNOTOverwrite;
        }
        else
            return MetadataMergeOption.discardSourceValues;
    }

    /**
     * Sets the processorID attribute of the DocConverterJob object
     *
     * @param processorID The new processorID value
     */
    public void setProcessorID(String processorID) {
        this.processorID = processorID;
    }

    /**
     * Gets the processorID attribute of the DocConverterJob object
     *
     * @return String The processorID value
     */
    public String getProcessorID() {
        return processorID;
    }

    /**
     * Sets the processorJobID attribute of the DocConverterJob object
     *
     * @param processorJobID The new processorJobID value
     */
    public void setProcessorJobID(String processorJobID) {
        this.processorJobID = processorJobID;
    }

    /**
     * Gets the processorJobID attribute of the DocConverterJob object
     *
     * @return String The processorJobID value
     */
    public String getProcessorJobID() {
        return processorJobID;
    }

    /**
     * Sets the renamePrefix attribute of the DocConverterJob object
     *
     * @param renamePrefix The new renamePrefix value
     */
    public void setRenamePrefix(String renamePrefix) {
        this.renamePrefix = renamePrefix;
    }

    /**
     * Gets the renamePrefix attribute of the DocConverterJob object
     *
     * @return String The renamePrefix value
     */
    public String getRenamePrefix() {
        return renamePrefix;
    }

    /**
     * Sets the renameEmail attribute of the DocConverterJob object
     *
     * @param renameEmail The new renameEmail value
     */
    public void setRenameEmail(String renameEmail) {
        this.renameEmail = renameEmail;
    }

    /**
     * Gets the renameEmail attribute of the DocConverterJob object
     *
     * @return String The renameEmail value
     */
    public String getRenameEmail() {
        return renameEmail;
    }

    /**
     * Sets the renameStatus attribute of the DocConverterJob object
     *
     * @param renameStatus The new renameStatus value
     */
    public void setRenameStatus(String renameStatus) {
        this.renameStatus = renameStatus;
    }

    /**
     * Gets the renameStatus attribute of the DocConverterJob object
     *
     * @return String The renameStatus value
     */
    public String getRenameStatus() {
        return renameStatus;
    }

    /**
     * Sets the renamePriority attribute of the DocConverterJob object
     *
     * @param renamePriority The new renamePriority value
     */
    public void setRenamePriority(Integer renamePriority) {
        this.renamePriority = renamePriority;
    }

    /**
     * Gets the renamePriority attribute of the DocConverterJob object
     *
     * @return Integer The renamePriority value
     */
    public Integer getRenamePriority() {
        return renamePriority;
    }

    /**
     * Gets the outImageFormat attribute of the DocConverterJob object,
     * mapping the output image format to its OFS name
     *
     * @return String The outImageFormat value
     */
    public String getOutImageFormat() {
        // Starting from FI_TIFF means a code not listed in the switch, such as 5, still returns
        // FI_TIFF.
        String imageOutFormat = "FI_TIFF";

        // Unboxes outputImageFormat, so a null value throws NullPointerException instead of
        // reaching the FI_TIFF fallback.
        switch (this.outputImageFormat) {
            case 0:
                imageOutFormat = "FI_TIFF";
                break;
            case 1:
                imageOutFormat = "FI_JPEG";
                break;
            case 2:
                imageOutFormat = "FI_TIFF";
                break;
        }

        return imageOutFormat;
    }

    /**
     * Parse the file filter pattern into a regular expression
     */
    private void parseFilterToRegEx() {
        // This and the two helpers below each pass one stored pattern through
        // filterpatternToRegEx; readObject is their only caller.
        this.filterpatternRegEx = filterpatternToRegEx(getFilterpattern());
    }

    private void parseExtConvFilterToRegEx() {
        this.extConvFilterPatternRegEx = filterpatternToRegEx(getExtConvFilterPattern());
    }

    /**
     * Parse the attachment file filter pattern into a regular expression
     */
    private void parseAttachmentFilterToRegex() {
        this.attachmentFilterPatternRegEx = filterpatternToRegEx(getAttachmentFilterPattern());
    }

    /**
     * Replaces the derived attachment regex without changing attachmentFilterPattern; the next
     * readObject recomputes it from the pattern and discards the value set here.
     */
    public void setAttachmentFilterPatternRegEx(String attachmentFilterPatternRegEx) {
        this.attachmentFilterPatternRegEx = attachmentFilterPatternRegEx;
    }

    public String getAttachmentFilterPatternRegEx() {
        return attachmentFilterPatternRegEx;
    }

    /**
     * Convert the filter pattern to a reg ex
     */
    private String filterpatternToRegEx(String filePattern) {
        String filenamePattern;

        // Null or empty input gives an empty string, not null, so after deserialization a blank
        // pattern yields "" from the regex getters.
        if ((filePattern == null) || filePattern.isEmpty())
            return "";

        // The filter pattern is matched in lower case
        filenamePattern = filePattern.toLowerCase();

        // Split the pattern at , or ;
        String delimiters = "[,;]";
        // String.split drops trailing empty pieces, so "*.pdf;" gives one mask; a leading empty
        // piece adds nothing because no | is written while the result is still empty.
        String[] masks = filenamePattern.split(delimiters);

        // init the return buffer
        filenamePattern = "";

        // Parse the input string and build the reg ex
        for (String mask : masks) {
            // add a token delimiter
            if (!filenamePattern.isEmpty())
                filenamePattern = filenamePattern + "|";

            // Now look manual for any characters like ( and ) that would break the reg ex even if they are valid file characters
            mask = mask.trim().replaceAll("([^a-zA-Z0-9])", "\\\\$1");

            // The pattern ? match any character and * matches any set of characters. In a regular
            // expression, this would be equivalent to . and .* respectively.
            mask = mask.replace("\\?", ".");
            // Escaping runs before this translation so the inserted dots stay regex wildcards;
            // after escaping, a * appears as \* and is matched literally by replace. Example: "
            // *.TIF" becomes "*.tif" after lower-casing, "\*\.tif" after trim and escape, and
            // ".*\.tif" here.
            mask = mask.replace("\\*", ".*");

            // Add to the result
            filenamePattern = filenamePattern + mask.trim();
        }

        // Masks are joined with |, so "*.TIF; *.pdf" returns ".*\.tif|.*\.pdf" with no anchors of
        // its own. Only the pattern is lower-cased, so a name such as REPORT.TIF matches only once
        // the name is lower-cased too.
        return filenamePattern;
    }

    /**
     * Gets the transient version of the filter pattern (reg ex)
     *
     * @return String The regular expression used to filter documents
     */
    public String getFilterpatternRegEx() {
        // Null until readObject has run on this instance, and after that reflects filterpattern as
        // it stood when the object was read.
        return filterpatternRegEx;
    }

    /**
     * Gets the external conversion filter pattern (reg ex)
     * 
     * @return The external conversion filter pattern
     */
    public String getExtConvFilterpatternRegEx() {
        return extConvFilterPatternRegEx;
    }

    /**
     * Invoked by Java serialization instead of plain field restoring; defaultReadObject must run
     * first so the persisted fields exist before the null checks and the regex rebuilding read
     * them.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // First read in the default object
        in.defaultReadObject();

        // If the external converter values are missing then initialize them to defaults.
        if (this.extConvEnabled == null) {
            // Field initializers do not run during deserialization, so a null here means the
            // stream had no value for the flag; the whole group is then reset to the constructor
            // defaults, while extConvProgram and extConvCommandLine stay null.
            this.extConvEnabled = Boolean.FALSE;
            this.extConvFilterPattern = "*.*";
            this.extConvMonitoringMethod = MONITORING_METHOD_PROCESS_DURATION;
            this.extConvTimeout = 15;
            this.extConvSuccessReturnCode = 0;
        }

        // If the document attachment merge type is not set then assign default values
        if (this.documentAttachmentMergeType == null) {
            // A null merge type likewise marks a stream without the attachment fields; the four
            // are reset together, giving includeAll, converted documents and skipped attachments.
            this.documentAttachmentMergeType = 1;
            this.doNotConvertDocs = Boolean.FALSE;
            this.doNotConvertDocAttachments = Boolean.TRUE;             
            this.attachmentFilterPattern = "*.*";
        }

        // Now, initialize the transient values based on the current persistent value
        parseFilterToRegEx();
        // Rebuilt after the defaults above so a filled-in *.* pattern also gets its regex, .*\..*
        // in that case.
        parseExtConvFilterToRegEx();
        parseAttachmentFilterToRegex();        
    }


    /**
    * @param online True if the job should be available for processing 
    */
    @Override
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * If this value is set to true, the pages should be merged at the beginning of the document.<br/>
     * Otherwise, the pages are merged at the end of the document.
     * <p>
     * @param   mergeToBeginning <code>true</code> to merge the Micro Document pages at the beginning of the base document<br/>
     *          <code>false</code> to merge the Micro Document pages at the end of the base document
     */
    public void setMergeToBeginning(boolean mergeToBeginning) {
        this.mergeToBeginning = mergeToBeginning;
    }

    /**
     * Gets the flag indicating if micro document pages should be merged at the beginning or end of the base document
     *
     * @return  true if micro document pages should be merged at the beginning of the base document<br/>
     *          false if micro document pages should be merged at the end of the base document
     */
    public boolean isMergeToBeginning() {
        return mergeToBeginning;
    }

    /**
     * Sets the errProcessorID attribute of the DocConverterJob object
     *
     * @param errProcessorID The new errProcessorID value
     */
    public void setErrProcessorID(String errProcessorID) {
        this.errProcessorID = errProcessorID;
    }

    /**
     * Gets the errProcessorID attribute of the DocConverterJob object
     *
     * @return String The errProcessorID value
     */
    public String getErrProcessorID() {
        return errProcessorID;
    }

    /**
     * Sets the errProcessorJobID attribute of the DocConverterJob object
     *
     * @param errProcessorJobID The new errProcessorJobID value
     */
    public void setErrProcessorJobID(String errProcessorJobID) {
        this.errProcessorJobID = errProcessorJobID;
    }

    /**
     * Gets the errProcessorJobID attribute of the DocConverterJob object
     *
     * @return String The errProcessorJobID value
     */
    public String getErrProcessorJobID() {
        return errProcessorJobID;
    }

    /**
     * Sets the errRenamePrefix attribute of the DocConverterJob object
     *
     * @param errRenamePrefix The new errRenamePrefix value
     */
    public void setErrRenamePrefix(String errRenamePrefix) {
        this.errRenamePrefix = errRenamePrefix;
    }

    /**
     * Gets the errRenamePrefix attribute of the DocConverterJob object
     *
     * @return String The errRenamePrefix value
     */
    public String getErrRenamePrefix() {
        return errRenamePrefix;
    }

    /**
     * Sets the errRenameEmail attribute of the DocConverterJob object
     *
     * @param errRenameEmail The new errRenameEmail value
     */
    public void setErrRenameEmail(String errRenameEmail) {
        this.errRenameEmail = errRenameEmail;
    }

    /**
     * Gets the errRenameEmail attribute of the DocConverterJob object
     *
     * @return String The errRenameEmail value
     */
    public String getErrRenameEmail() {
        return errRenameEmail;
    }

    /**
     * Sets the errRenameStatus attribute of the DocConverterJob object
     *
     * @param errRenameStatus The new errRenameStatus value
     */
    public void setErrRenameStatus(String errRenameStatus) {
        this.errRenameStatus = errRenameStatus;
    }

    /**
     * Gets the errRenameStatus attribute of the DocConverterJob object
     *
     * @return String The errRenameStatus value
     */
    public String getErrRenameStatus() {
        return errRenameStatus;
    }

    /**
     * Sets the errRenamePriority attribute of the DocConverterJob object
     *
     * @param errRenamePriority The new errRenamePriority value
     */
    public void setErrRenamePriority(Integer errRenamePriority) {
        this.errRenamePriority = errRenamePriority;
    }

    /**
     * Gets the errRenamePriority attribute of the DocConverterJob object
     *
     * @return Integer The errRenamePriority value
     */
    public Integer getErrRenamePriority() {
        return errRenamePriority;
    }

    /**
     * Sets the dpi attribute of the DocConverterJob object
     *
     * @param DPI The new dpi value
     */
    public void setDpi(Integer DPI) {
        this.dpi = DPI;
    }

    /**
     * Gets the dpi attribute of the DocConverterJob object
     *
     * @return Integer The dpi value
     */
    public Integer getDpi() {
        return dpi;
    }

    /**
     * Sets the external converter enabled/disabled flag.
     * 
     * @param extConvEnabled Is external conversion enabled.
     */
    public void setExtConvEnabled(Boolean extConvEnabled) {
        // When TRUE, create, update and clone in DocumentConversionManagerSessionBean pass
        // extConvProgram to DocumentExportExternal.validateExternalProgram and turn a
        // SecurityException into a CaptureException.
        this.extConvEnabled = extConvEnabled;
    }

    /**
     * Gets the extConvEnabled attribute of the DocConverterJob object
     *
     * @return Boolean true = enabled, false = disabled
     */
    public Boolean getExtConvEnabled() {
        return extConvEnabled;
    }

    /**
     * Sets the extConvFilter attribute of the DocConverterJob object
     *
     * @param extConvFilter The file filter for the external converter
     */
    public void setExtConvFilterPattern(String extConvFilter) {
        // Like setFilterpattern, leaves extConvFilterPatternRegEx unchanged until the next
        // readObject.
        this.extConvFilterPattern = extConvFilter;
    }

    /**
     * Gets the extConvFilter attribute of the DocConverterJob object
     *
     * @return String The external converter file filter
     */
    public String getExtConvFilterPattern() {
        return extConvFilterPattern;
    }

    /**
     * Sets the external converter program attribute of the DocConverterJob object
     *
     * @param extConvProgram The external converter program
     */
    public void setExtConvProgram(String extConvProgram) {
        this.extConvProgram = extConvProgram;
    }

    /**
     * Gets the external converter program attribute of the DocConverterJob object
     *
     * @return String The external converter program
     */
    public String getExtConvProgram() {
        return extConvProgram;
    }

    /**
     * Sets the extConvCommandLine attribute of the DocConverterJob object
     *
     * @param extConvCommandLine The external converter command line string
     */
    public void setExtConvCommandLine(String extConvCommandLine) {
        this.extConvCommandLine = extConvCommandLine;
    }

    /**
     * Gets the extConvCommandLine attribute of the DocConverterJob object
     *
     * @return String The external converter command line string
     */
    public String getExtConvCommandLine() {
        return extConvCommandLine;
    }

    /**
     * Sets the extConvMonitoringMethod attribute of the DocConverterJob object
     *
     * @param extConvMonitoringMethod The external converter monitoring method value
     */
    public void setExtConvMonitoringMethod(Integer extConvMonitoringMethod) {
        // Expected values are MONITORING_METHOD_PROCESS_DURATION or MONITORING_METHOD_OUTPUT_FILE;
        // anything else is stored as given.
        this.extConvMonitoringMethod = extConvMonitoringMethod;
    }

    /**
     * Gets the extConvMonitoringMethod attribute of the DocConverterJob object
     *
     * @return Integer The external converter monitoring method value
     */
    public Integer getExtConvMonitoringMethod() {
        return extConvMonitoringMethod;
    }

    /**
     * Sets the extConvSuccessReturnCode attribute of the DocConverterJob object
     *
     * @param extConvSuccessReturnCode The extConvSuccessReturnCode value
     */
    public void setExtConvSuccessReturnCode(Integer extConvSuccessReturnCode) {
        this.extConvSuccessReturnCode = extConvSuccessReturnCode;
    }

    /**
     * Gets the extConvSuccessReturnCode attribute of the DocConverterJob object
     *
     * @return Integer The extConvSuccessReturnCode value
     */
    public Integer getExtConvSuccessReturnCode() {
        return extConvSuccessReturnCode;
    }

    /**
     * Sets the extConvTimeout attribute of the DocConverterJob object
     *
     * @param extConvTimeout The extConvTimeout value
     */
    public void setExtConvTimeout(Integer extConvTimeout) {
        this.extConvTimeout = extConvTimeout;
    }

    /**
     * Gets the extConvTimeout attribute of the DocConverterJob object
     *
     * @return Integer The extConvTimeout value
     */
    public Integer getExtConvTimeout() {
        return extConvTimeout;
    }

    public void setDocAttachmentFilter(Boolean docAttachmentFilter) {
        this.docAttachmentFilter = docAttachmentFilter;
    }

    public Boolean getDocAttachmentFilter() {
        return docAttachmentFilter;
    }

    /**
     * Sets the doNotConvertDocs attribute of the DocConverterJob object
     *
     * @param doNotConvertDocs The doNotConvertDocs value
     */
    public void setDoNotConvertDocs(boolean doNotConvertDocs) {
        // Takes a primitive but stores into a Boolean field, so it never sets null;
        // isDoNotConvertDocs unboxes the field and would throw only if it were null.
        this.doNotConvertDocs = doNotConvertDocs;
    }

    /**
     * Gets the doNotConvertDocs attribute of the DocConverterJob object
     *
     * @return boolean The doNotConvertDocs value
     */
    public boolean isDoNotConvertDocs() {
        return doNotConvertDocs;
    }

    /**
     * Sets the doNotConvertDocAttachments attribute of the DocConverterJob object
     *
     * @param doNotConvertDocAttachments The doNotConvertDocAttachments value
     */
    public void setDoNotConvertDocAttachments(boolean doNotConvertDocAttachments) {
        this.doNotConvertDocAttachments = doNotConvertDocAttachments;
    }

    /**
     * Gets the doNotConvertDocAttachments attribute of the DocConverterJob object
     *
     * @return boolean The doNotConvertDocAttachments value
     */
    public boolean isDoNotConvertDocAttachments() {
        return doNotConvertDocAttachments;
    }

    /**
     * Sets the attachmentFilterPattern attribute of the DocConverterJob object
     *
     * @param attachmentFilterPattern The file filter for the document attachment types
     */
    public void setAttachmentFilterPattern(String attachmentFilterPattern) {
        // Leaves attachmentFilterPatternRegEx unchanged; it is refreshed only by
        // setAttachmentFilterPatternRegEx or by readObject.
        this.attachmentFilterPattern = attachmentFilterPattern;
    }

    /**
     * Gets the attachmentFilter attribute of the DocConverterJob object
     *      
     * @return String The document attachment type file filter
     */
    public String getAttachmentFilterPattern() {
        return attachmentFilterPattern;
    }

    /**
     * Gets the list of document types
     * 
     * @return The list of document types
     */
    public List<DocumentTypeEntity> getDocumentTypes() {
        return documentTypes;
    }
    
    /**
     * Sets the current list of document types
     * 
     * @param documentTypes The list of document types
     */
    public void setDocumentTypes(List<DocumentTypeEntity> documentTypes) {
        this.documentTypes = documentTypes;
    }

    /**
     * Sets the documentAttachmentMergeType attribute of the DocConverterJob object
     *
     * @param documentAttachmentMergeType The documentAttachmentMergeType value
     */
    public void setDocumentAttachmentMergeType(Integer documentAttachmentMergeType) {
        // Read by getAttachmentIncludeOption; readObject also treats null in this field as the
        // sign that the whole attachment group needs defaults.
        this.documentAttachmentMergeType = documentAttachmentMergeType;
    }

    /**
     * Gets the documentAttachmentMergeType attribute of the DocConverterJob object
     *
     * @return Integer The documentAttachmentMergeType value
     */
    public Integer getDocumentAttachmentMergeType() {
        return documentAttachmentMergeType;
    }
    
    /**
     * Gets the attachment include option as an API enum
     * 
     * @return DocAttachmentIncludeOption
     */
    public DocAttachmentIncludeOption getAttachmentIncludeOption() {
        // Unboxes documentAttachmentMergeType, so it must not be null; 0, 3 and any other unlisted
        // value give doNotInclude, and the default 1 gives includeAll.
        switch (this.documentAttachmentMergeType) {
            case 1: return DocAttachmentIncludeOption.includeAll;
            case 2: return DocAttachmentIncludeOption.includeOnlyMatches;
        }

        return DocAttachmentIncludeOption.doNotInclude;        
    }

    /**
     * Sets the scriptID attribute of this job
     * 
     * @param scriptID The ID of the script to be executed
     */
    public void setScriptID(String scriptID) {
       this.scriptID = scriptID;
    }

    /**
     * @return The script ID executed by this job
     */
    public String getScriptID() {
        return scriptID;
    }


    /**
     * @return The blank byte threshold used for this job
     */
    public long getBlankByteThreshold() {
        return blankByteThreshold;
    }

    /**
     * Sets the blank byte thresholds for this job
     * 
     * @param blankByteThreshold The byte threshold for this job
     */
    public void setBlankByteThreshold(long blankByteThreshold) {
        this.blankByteThreshold = blankByteThreshold;
    }

    public void setMergeOnlyTiffDoc(boolean mergeOnlyTiffDoc) {
       this.mergeOnlyTiffDoc = mergeOnlyTiffDoc;
    }

    /**
     * @return True if this job should only merge TIFF documents
     */
    public boolean isMergeOnlyTiffDoc() {
        return mergeOnlyTiffDoc;
    }

    /**
     * @return True if the fallback conversion is required
     */
    public boolean isFallback() {
        return fallback;
    }

  /*
   * Sets the fallback attribute of this job
   */
    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }    
}
