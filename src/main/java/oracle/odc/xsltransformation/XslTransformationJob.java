/*
 * Holds the configuration of one XSLT transformation job as a JAXB-bound, serializable bean, plus
 * static helpers that turn stylesheet and sample XML text into DOM documents and compare a
 * stylesheet's top-level param declarations with the configured parameter list. Most state is
 * plain fields read and written through accessors. A few getters derive values instead: one builds
 * a processor descriptor from three name and version strings, and two build ID-keyed maps from the
 * type lists. Stylesheet and test content are kept as raw strings and parsed again on every call,
 * so a parse error surfaces only when a Document getter or a helper is invoked. All parsing goes
 * through one factory builder that rejects DOCTYPE declarations and turns off external entity and
 * DTD loading.
 */
package oracle.odc.xsltransformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.util.Version;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An in-memory representation of an XSL Transformation job
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement (name = "xslTransformationJob", namespace="http://www.oracle.com/odc/schema")
@XmlType(name="xslTransformationJob", namespace="http://www.oracle.com/odc/schema")
public class XslTransformationJob implements BatchProcessorJob, Serializable
{
  // A fixed UID keeps previously serialized jobs readable after compatible field changes; without
  // it Java would compute one from the class shape, and any change would alter it.
  private static final long serialVersionUID = 1;
  
  /** Whether the job should be automatically started */
  public static final boolean DEFAULT_ONLINE = true;
  
  /** Whether the job should process input documents (Default: true) */
  public static final boolean DEFAULT_CONVERT_DOCUMENTS = true;
  
  /** Whether the job should process input attachments (Default: false) */
  public static final boolean DEFAULT_CONVERT_ATTACHMENTS = false;

  /** Whether the job should process (transform) files (Default: true) */
  public static final boolean DEFAULT_PERFORM_TRANSFORM = true;
  
  /** Whether the job should map data (Default: true) */
  public static final boolean DEFAULT_PERFORM_MAPPING = true;
  
  /** Whether the job should fail, if a parsing error occurs (default: false) */
  public static final boolean DEFAULT_FAIL_ON_PARSING_ERRORS = false;

  /** Default file extension for output XML Content Files */
  public static final String DEFAULT_OUTPUT_FILE_EXTENSION = "xml";
    
  // Loaded once at class initialization; getBundle throws MissingResourceException if the bundle
  // is absent, which makes the class fail to initialize. The keys used below are formatted with
  // MessageFormat, so their texts receive the cause message as argument {0}.
  private static final ResourceBundle XSLTRANSFORMATION_BUNDLE = ResourceBundle.getBundle("oracle.odc.xsltransformation.XslTransformationBundle");
  
  /** The ID of the workspace where this job is to be applied */
  private String workspaceID;
  
  // With field access, JAXB reads and writes these fields directly, so getter logic such as lazy
  // list creation and the processor-version rewrite does not run during marshalling or
  // unmarshalling.
  private String jobID;
  private String jobName;
  private String description;
  private boolean online;
  private boolean processDocuments;
  private boolean processAttachments;
  private boolean performTransform;
  private boolean performMapping;
  // Not touched by the constructor; the Java default false matches DEFAULT_FAIL_ON_PARSING_ERRORS.
  private boolean failOnParsingErrors;
  // These three strings are combined only when getXslTransformationProcessor is called; if all
  // three are null, the system default processor is selected.
  private String xsltVersion;
  private String xsltProcessorName;
  private String xsltProcessorVersion;
  private String outputFileExtension;
  
  // Raw text only; parsed on each call to getXmlStylesheetDocument or getXmlTestContentDocument
  // and never cached, so changing the string takes effect on the next call.
  private String xmlStylesheet;
  private String xmlTestContent;
  
  // Marshalled as an xsltParameters wrapper with one xsltParameter element per entry; a null list
  // produces no wrapper, because field access bypasses the lazy creation in the getter.
  @XmlElement(name = "xsltParameter")
  @XmlElementWrapper(name = "xsltParameters")
  private List<XslTransformationParameter> xsltParameters;
  
  @XmlElement(name = "xpathFieldMapping")
  @XmlElementWrapper(name = "xpathFieldMappings")
  private List<XPathFieldMapping> xPathFieldMappings;
    
  // Rename settings for files transformed without error; the err-prefixed group below is the
  // counterpart applied on a transformation error. The boxed Integer lets an unset priority stay
  // null instead of zero.
  private String renamePrefix;
  private String renameStatus;
  private Integer renamePriority;
  
  private String errRenamePrefix;
  private String errRenameStatus;
  private Integer errRenamePriority;
  
  // Continuation targets: the processor pair after success, the err pair when data is in error.
  private String processorID;
  private String processorJobID;
  
  private String errProcessorID;
  private String errProcessorJobID;
  
  private String successEmail;
  private String failureEmail;
  
  // Lists are stored exactly as set, null included; the map getters tolerate both null lists and
  // null entries.
  @XmlElement(name = "documentType")
  @XmlElementWrapper(name = "documentTypes")
  private List<DocumentTypeEntity> documentTypes;
  
  @XmlElement(name = "attachmentType")
  @XmlElementWrapper(name = "attachmentTypes")
  private List<DocumentAttachmentTypeEntity> attachmentTypes;
  
  private XslTransformationDestination documentDestination;
  private XslTransformationDestination attachmentDestination;

  private DocumentTypeEntity newDocumentType;
  
  private DocumentAttachmentTypeEntity newDocumentAttachmentType;
  private DocumentAttachmentTypeEntity newAttachmentAttachmentType;
  private DocumentAttachmentTypeEntity preserveOriginalDocumentAttachmentType;
  private DocumentAttachmentTypeEntity preserveOriginalAttachmentAttachmentType;

  private String documentCaptureFieldDestinationId;
  private String attachmentCaptureFieldDestinationId;

  private Locale defaultLocale;
  
  // Explicit element names equal the field names, so for these three the XML name stays fixed even
  // if the Java field is renamed.
  @XmlElement(name = "defaultDateFormat")
  private String defaultDateFormat;
  
  @XmlElement(name = "defaultNumberFormat")
  private String defaultNumberFormat;
  
  @XmlElement(name = "defaultFloatFormat")
  private String defaultFloatFormat;
  
  // Boxed so an unset wait time is null rather than zero.
  private Long maxWaitTime;
  
  // Sets the starting configuration for new jobs and for JAXB-unmarshalled ones, since JAXB calls
  // this no-arg constructor before filling fields from XML; elements missing from the XML keep
  // these values. Java deserialization does not run it, because the first non-serializable
  // superclass is Object, so there every field comes from the stream. online gets the literal
  // true, equal to DEFAULT_ONLINE; lists, types and destinations start null.
  public XslTransformationJob()
  {
    this.setOnline(true);
    this.setProcessDocuments(DEFAULT_CONVERT_DOCUMENTS);
    this.setProcessAttachments(DEFAULT_CONVERT_ATTACHMENTS);
    this.setPerformTransform(DEFAULT_PERFORM_TRANSFORM);
    this.setPerformMapping(DEFAULT_PERFORM_MAPPING);
    this.setOutputFileExtension(DEFAULT_OUTPUT_FILE_EXTENSION);
  }

  /**
   * Get the ID of the workspace where this job is to be applied
   * @return the workspace ID
   */
  @Override
  public String getWorkspaceID()
  {
    return workspaceID;
  }

  /**
   * Set ID of the workspace where this job is to be applied.
   * @param workspaceID the workspace ID
   */
  public void setWorkspaceID(String workspaceID)
  {
    this.workspaceID = workspaceID;
  }
    
  /**
   * Get the unique identifier of this Job
   * @return Job ID
   */
  @Override
  public String getJobID()
  {
    return jobID;
  }

  /**
   * Set the unique identifier of this Job
   * @param jobID the Job ID
   */
  public void setJobID(String jobID)
  {
    this.jobID = jobID;
  }

  /**
   * Get the name of this Job
   * @return Job name
   */
  @Override
  public String getJobName()
  {
    return jobName;
  }

  /**
   * Set the name of this Job
   * @param jobName the Job name
   */
  public void setJobName(String jobName)
  {
    this.jobName = jobName;
  }

  /**
   * Get description of this Job
   * @return Job description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Set description of this Job
   * @param description the Job description
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Get an indicator as to whether the Job should be run automatically when it is created (default: true)
   * @return <code>true</code> if the Job should be run automatically when it is created (default: true)
   */
  @Override
  public boolean isOnline()
  {
    return online;
  }
  
  /**
   * Set an indicator as to whether the Job should be run automatically when it is created (default: true)
   * @param online <code>true</code> if the Job should be run automatically when it is created (default: true)
   */
  @Override
  public void setOnline(boolean online)
  {
    this.online = online;
  }
  
  /**
   * Get an indicator as to whether input Documents should be processed.<br/><br/>
   * Set to <code>false</code> if you only wish to process attachments.
   * @return <code>true</code> if input Documents should be processed 
   */
  public boolean isProcessDocuments()
  {
    return processDocuments;
  }
  
  /**
   * Set an indicator as to whether input Documents should be processed.<br/><br/>
   * Set to <code>false</code> if you only wish to process attachments.
   * @param processDocuments <code>true</code> if input Documents should be processed
   */
  public void setProcessDocuments(boolean processDocuments)
  {
    this.processDocuments = processDocuments;
  }
  
  /**
   * Get an indicator as to whether input Attachments should be processed.<br/><br/>
   * Set to <code>true</code> if you wish to process both Documents and Attachments 
   * @return <code>true</code> if input Attachments should be processed 
   */
  public boolean isProcessAttachments()
  {
    return processAttachments;
  }
  
  /**
   * Set an indicator as to whether input Attachments should be processed.<br/><br/>
   * Set to <code>true</code> if you wish to process both Documents and Attachments.
   * @param processAttachments <code>true</code> if input Attachments should be processed
   */
  public void setProcessAttachments(boolean processAttachments)
  {
    this.processAttachments = processAttachments;
  }
  
  /**
   * Get an indicator as to whether the input content should be transformed using the XSLT stylesheet.
   * @return <code>true</code> if the input content should be transformed using the XSLT stylesheet
   */
  public boolean isPerformTransform()
  {
    return performTransform;
  }
  
  /**
   * Set an indicator as to whether the input content should be transformed using the XSLT stylesheet.
   * @param performTransform <code>true</code> if the input content should be transformed
   */
  public void setPerformTransform(boolean performTransform)
  {
    this.performTransform = performTransform;
  }
  
  /**
   * Get an indicator as to whether mapping of XML field data to Content Field Values should be performed.
   * @return <code>true</code> if mapping of data should be performed
   */
  public boolean isPerformMapping()
  {
    return performMapping;
  }
  
  /**
   * Set an indicator as to whether mapping of XML field data to Content Field Values should be performed.
   * @param performMapping <code>true</code> if mapping of data should be performed
   */
  public void setPerformMapping(boolean performMapping)
  {
    this.performMapping = performMapping;
  }

  // No default is applied beyond the field's initial false.
  public boolean isFailOnParsingErrors()
  {
    return failOnParsingErrors;
  }
  
  public void setFailOnParsingErrors(boolean failOnParsingErrors)
  {
    this.failOnParsingErrors = failOnParsingErrors;
  }

  
  // Null means no XSLT version was specified; it is parsed into a Version only inside
  // getXslTransformationProcessor.
  public String getXsltVersion()
  {
    return xsltVersion;
  }
  
  public void setXsltVersion(String xsltVersion)
  {
    this.xsltVersion = xsltVersion;
  }
  
  /**
   * Get the name of the XSLT processor.
   * @return the XSLT processor name
   */
  public String getXsltProcessorName()
  {
    return xsltProcessorName;
  }
  
  /**
   * Set the name of the XSLT processor.
   * @param xsltProcessorName the XSLT processor name
   */
  public void setXsltProcessorName(String xsltProcessorName)
  {
    this.xsltProcessorName = xsltProcessorName;
  }
  
  /**
   * Get the minimum version of the XSLT processor.
   * @return the XSLT processor version
   */
  public String getXsltProcessorVersion()
  {
    // A stored Saxon-HE version of 10.5 is replaced by 12.2
    if ("Saxon-HE".equals(this.getXsltProcessorName()) && "10.5".equals(xsltProcessorVersion))
    {
      // Assigns the field, not a local, so the replacement persists on this job after the first
      // read; until some code calls this getter, the field and any marshalled form keep the stored
      // value.
      xsltProcessorVersion = "12.2";
    }
    return xsltProcessorVersion;
  }
  
  /**
   * Set the minimum version of the XSLT processor.
   * @param xsltProcessorVersion the XSLT processor version
   */
  public void setXsltProcessorVersion(String xsltProcessorVersion)
  {
    this.xsltProcessorVersion = xsltProcessorVersion;
  }
  
  /**
   * Get an XslTransformationProcessor instance, for the XSLT processor specified for this Job.
   * @return the XSLT Transformation Processor; <code>XslTransformationProcessor.SystemDefault</code> if no version or processor is specified
   */
  @XmlTransient
  public XslTransformationProcessor getXslTransformationProcessor()
  {
    String xVersion = this.getXsltVersion();
    String pName = this.getXsltProcessorName();
    // Reading through the getter applies the stored-version replacement before the descriptor is
    // built.
    String pVersion = this.getXsltProcessorVersion();
    
    // Returns XslTransformationProcessor.SystemDefault itself rather than a new instance when
    // nothing is set. Otherwise a new processor carries only the parts that are set; for example,
    // a name with both versions null yields a processor on which only setProcessorName was called.
    if (xVersion == null && pName == null && pVersion == null)
    {
      return XslTransformationProcessor.SystemDefault;
    }
    
    XslTransformationProcessor processor = new XslTransformationProcessor();
    if (xVersion != null)
    {
      // The version strings are parsed into Version objects here at read time; the setters store
      // them unchecked.
      processor.setXsltVersion(new Version(xVersion));
    }
    if (pName != null)
    {
      processor.setProcessorName(pName);
    }
    if (pVersion != null)
    {
      processor.setProcessorVersion(new Version(pVersion));
    }
    return processor;
  }
  
  /**
   * Get the file extension for XML Content files written to the destination (default: "xml").
   * @return the file extension (excluding the leading ".")
   */
  public String getOutputFileExtension()
  {
    return outputFileExtension;
  }
  
  /**
   * Set the file extension for XML Content files written to the destination (default: "xml").
   * @param outputFileExtension the file extension (excluding the leading ".")
   */
  public void setOutputFileExtension(String outputFileExtension)
  {
    this.outputFileExtension = outputFileExtension;
  }
      
  /**
   * Get the content of the XML Stylesheet (xsl file content)
   * @return xmlStylesheet XSLT stylesheet
   */
  public String getXmlStylesheet()
  {
    return xmlStylesheet;
  }
    
  /**
   * Set the content of the XML Stylesheet (xsl file content)
   * @param xmlStylesheet XSLT stylesheet
   */
  public void setXmlStylesheet(String xmlStylesheet)
  {
    this.xmlStylesheet = xmlStylesheet;
  }
  
  /**
   * Get the content of a sample XML document (used for testing/simulation)
   * @return xmlTestContent Sample XML document
   */
  public String getXmlTestContent()
  {
    return xmlTestContent;
  }
  
  /**
   * Set the content of a sample XML document (used for testing/simulation)
   * @param xmlTestContent Sample XML document
   */
  public void setXmlTestContent(String xmlTestContent)
  {
    this.xmlTestContent = xmlTestContent;
  }
  
  /**
   * Get the list of XSLT Transformation Parameters defined for this Job
   * @return XSLT Transformation Parameters
   */
  public List<XslTransformationParameter> getXsltParameters()
  {
    // Lazily creates an empty list, so callers can add to the result directly. It is the live
    // field, so additions change this job, and a null passed to the setter is replaced on the next
    // get.
    if (xsltParameters == null)
    {
      xsltParameters = new ArrayList<>();
    }
    return this.xsltParameters;
  }
  
  /**
   * Set the list of XSLT Transformation Parameters defined for this Job
   * @param xsltParameters XSLT Transformation Parameters
   */
  public void setXsltParameters(List<XslTransformationParameter> xsltParameters)
  {
    this.xsltParameters = xsltParameters;
  }
  
  /**
   * Get the list of configured XPath to Field Value mappings.
   * @return List of XPath to Field Value mappings.
   */
  public List<XPathFieldMapping> getXPathFieldMappings()
  {
    // Same lazy creation as getXsltParameters; the returned list is the job's own.
    if (xPathFieldMappings == null) 
    {
      xPathFieldMappings = new ArrayList<>();
    }
    return this.xPathFieldMappings;
  }
  
  /**
   * Set the list of XPath to Field Value mappings.
   * @param xPathFieldMappings List of XPath to Field Value mappings.
   */
  public void setXPathFieldMappings(List<XPathFieldMapping> xPathFieldMappings)
  {
    this.xPathFieldMappings = xPathFieldMappings;
  }
      
  /**
   * Get the prefix to apply to transformed files
   * @return the renamePrefix prefix (i.e. '@@'); may be <code>null</code>
   */  
  public String getRenamePrefix()
  {
    return renamePrefix;
  }
  
  /**
   * Set the prefix to apply to transformed files
   * @param prefix prefix (i.e. '@@')
   */  
  public void setRenamePrefix(String prefix)
  {
    this.renamePrefix = prefix;
  }
  
  /**
   * Get the new status to assign to the Job, given a Rename Prefix
   * @return the new status
   */
  public String getRenameStatus()
  {
    return renameStatus;
  }
  
  /**
   * Set the new status to assign to the Job, given a Rename Prefix
   * @param renameStatus the new status
   */
  public void setRenameStatus(String renameStatus)
  {
    this.renameStatus = renameStatus;
  }
  
  /**
   * Get the new priority to assign to the Job, given a Rename Prefix
   * @return the new priority
   */
  public Integer getRenamePriority()
  {
    return renamePriority;
  }
  
  /**
   * Set the new priority to assign to the Job, given a Rename Prefix
   * @param renamePriority the new priority
   */
  public void setRenamePriority(Integer renamePriority)
  {
    this.renamePriority = renamePriority;
  }
  
  /**
   * Get the prefix to apply to Files for which a transformation error was encountered
   * @return the error renamePrefix prefix (i.e. '@@ERROR'); may be <code>null</code>
   */  
  public String getErrRenamePrefix()
  {
    return errRenamePrefix;
  }
  
  /**
   * Set the prefix to apply to Files for which a transformation error was encountered
   * @param errPrefix prefix (i.e. '@@ERROR')
   */  
  public void setErrRenamePrefix(String errPrefix)
  {
    this.errRenamePrefix = errPrefix;
  }
  
  /**
   * Get the new status to assign to the Job, given an Error Rename Prefix
   * @return the new status
   */
  public String getErrRenameStatus()
  {
    return errRenameStatus;
  }
  
  /**
   * Set the new status to assign to the Job, given an Error Rename Prefix
   * @param renameStatus the new status
   */
  public void setErrRenameStatus(String renameStatus)
  {
    this.errRenameStatus = renameStatus;
  }
  
  /**
   * Get the new priority to assign to the Job, given an Error Rename Prefix
   * @return the new priority
   */
  public Integer getErrRenamePriority()
  {
    return errRenamePriority;
  }
  
  /**
   * Set the new priority to assign to the Job, given an Error Rename Prefix
   * @param renamePriority the new priority
   */
  public void setErrRenamePriority(Integer renamePriority)
  {
    this.errRenamePriority = renamePriority;
  }
  
  /**
   * Gets the ID of the 'Processor' Job to jump to when processing is complete
   * @return the Job ID
   */
  public String getProcessorID()
  {
    return processorID;
  }
  
  /**
   * Sets the ID of the 'Processor' Job to jump to when processing is complete
   * @param processorID the Job ID
   */
  public void setProcessorID(String processorID)
  {
    this.processorID = processorID;
  }
  
  /**
   * Get the Job ID of the Job to jump to, to continue processing.
   * @return the Job ID of the Job to jump to
   */
  public String getProcessorJobID()
  {
    return processorJobID;
  }
  
  /**
   * Set the Job ID of the Job to jump to, to continue processing.
   * @param processorJobID the Job ID of the Job to jump to
   */
  public void setProcessorJobID(String processorJobID)
  {
    this.processorJobID = processorJobID;
  }
  
  /**
   * The Job ID of the JobControlJob to which to jump, if data is in errant state
   * @return Job ID
   */
  public String getErrProcessorID()
  {
    return errProcessorID;
  }
  
  /**
   * The Job ID of the JobControlJob to which to jump, if data is in errant state
   * @param errProcessorID Job ID
   */
  public void setErrProcessorID(String errProcessorID)
  {
    this.errProcessorID = errProcessorID;
  }
    
  /**
   * Get the JobControlJob to jump to when an error is encountered
   * @return Job Control Job ID
   */
  public String getErrProcessorJobID()
  {
    return errProcessorJobID;
  }
  
  /**
   * Set the JobControlJob to jump to when an error is encountered
   * @param errProcessorJobID Job Control Job ID
   */
  public void setErrProcessorJobID(String errProcessorJobID)
  {
    this.errProcessorJobID = errProcessorJobID;
  }
  
  /**
   * Gets the email address to send job successes to
   * @return the success email address
   */
  public String getSuccessEmail()
  {
    return successEmail;
  }
  
  /**
   * Sets the email address to send job successes to
   * @param successEmail the success email address 
   */
  public void setSuccessEmail(String successEmail)
  {
    this.successEmail = successEmail;
  }
  
  /**
   * Gets the email address to send job failures to
   * @return the failure email address 
   */
  public String getFailureEmail()
  {
    return failureEmail;
  }
  
  /**
   * Sets the email address to send job failures to
   * @param failureEmail the failure email address
   */
  public void setFailureEmail(String failureEmail)
  {
    this.failureEmail = failureEmail;
  }
  
  /**
   * Get the list of Document Type Definitions available for use with this Job
   * @return List of available Document Types
   */
  public List<DocumentTypeEntity> getDocumentTypes()
  {
    // Unlike the parameter lists, there is no lazy creation; this returns null when nothing was
    // set.
    return documentTypes;
  }
  
  /**
   * Set the list of Document Type Definitions available for use with this Job
   * @param documentTypes List of available Document Types
   */
  public void setDocumentTypes(List<DocumentTypeEntity> documentTypes)
  {
    this.documentTypes = documentTypes;
  }
  
  /**
   * Get the map of Document Type Definitions (by ID) available for use with this Job
   * @return Map of available Document Types
   */
  @XmlTransient
  public Map<String, DocumentTypeEntity> getDocumentTypesMap()
  {
    // Builds a fresh HashMap on every call, keyed by getDocTypeID. Null entries are skipped, a
    // later entry with a duplicate ID replaces the earlier one, and a null ID becomes the null
    // key. Example: A (ID 1), null, B (ID 1) yields {1 → B}. Changes to the map do not touch the
    // list.
    List<DocumentTypeEntity> documentTypes = this.getDocumentTypes();
    
    // Capacity follows the list size, or 16 without a list; with no list the result is empty but
    // never null.
    Map<String, DocumentTypeEntity> results = new HashMap<>(documentTypes == null ? 16 : documentTypes.size());
    if (documentTypes != null)
    {
      for (DocumentTypeEntity documentType : documentTypes)
      {  
        if (documentType != null)
        {
          results.put(documentType.getDocTypeID(), documentType);
        }
      }
    }
          
    return results;
  }
  
  /**
   * Get the list of Document Attachment Types available for use with this Job
   * @return List of available Document Attachment Types
   */
  public List<DocumentAttachmentTypeEntity> getAttachmentTypes()
  {
    return attachmentTypes;
  }
  
  /**
   * Set the list of Document Attachment Types available for use with this Job
   * @param attachmentTypes List of available Document Attachment Types
   */
  public void setAttachmentTypes(List<DocumentAttachmentTypeEntity> attachmentTypes)
  {
    this.attachmentTypes = attachmentTypes;
  }
  
  /**
   * Get the map of Document Attachment Types (by ID) available for use with this Job
   * @return Map of available Document Attachment Types
   */
  @XmlTransient
  public Map<String, DocumentAttachmentTypeEntity> getAttachmentTypesMap()
  {
    // Same rules as getDocumentTypesMap, keyed by getDocumentAttachmentTypeID.
    List<DocumentAttachmentTypeEntity> attachmentTypes = this.getAttachmentTypes();
    
    Map<String, DocumentAttachmentTypeEntity> results = new HashMap<>(attachmentTypes == null ? 16 : attachmentTypes.size());
    if (attachmentTypes != null)
    {
      for (DocumentAttachmentTypeEntity attachmentType : attachmentTypes)
      {  
        if (attachmentType != null)
        {
          results.put(attachmentType.getDocumentAttachmentTypeID(), attachmentType);
        }
      }
    }
          
    return results;
  }
  
  /**
   * Get the Document Files Destination
   * @return Document Files Destination
   */
  public XslTransformationDestination getDocumentDestination()
  {
    return documentDestination;
  }
  
  /**
   * Set the Document Files Destination
   * @param documentDestination Document Files Destination
   */
  public void setDocumentDestination(XslTransformationDestination documentDestination)
  {
    this.documentDestination = documentDestination;
  }
  
  /**
   * Get the Attachment Files Destination
   * @return Attachment Files Destination
   */
  public XslTransformationDestination getAttachmentDestination()
  {
    return attachmentDestination;
  }
  
  /**
   * Set the Attachment Files Destination
   * @param attachmentDestination Attachment Files Destination
   */
  public void setAttachmentDestination(XslTransformationDestination attachmentDestination)
  {
    this.attachmentDestination = attachmentDestination;
  }
  
  
  /**
   * Get the 'new' Document Type to assign to input documents
   * @return the new Document Type
   */
  public DocumentTypeEntity getNewDocumentType()
  {
    return newDocumentType;
  }
  
  /**
   * Set the 'new' Document Type to assign to input documents
   * @param newDocumentType the new Document Type
   */
  public void setNewDocumentType(DocumentTypeEntity newDocumentType)
  {
    this.newDocumentType = newDocumentType;
  }
  
  /**
   * Get the 'new' Document Attachment Type to assign to input Document Type files
   * @return the new Document Attachment Type
   */
  public DocumentAttachmentTypeEntity getNewDocumentAttachmentType()
  {
    return newDocumentAttachmentType;
  }
  
  /**
   * Set the 'new' Document Attachment Type to assign to input Document Type files
   * @param newAttachmentType the new Document Attachment Type
   */
  public void setNewDocumentAttachmentType(DocumentAttachmentTypeEntity newAttachmentType)
  {
    this.newDocumentAttachmentType = newAttachmentType;
  }
  
  /**
   * Get the 'new' Document Attachment Type to assign to input Attachment Type files
   * @return the new Document Attachment Type
   */
  public DocumentAttachmentTypeEntity getNewAttachmentAttachmentType()
  {
    return newAttachmentAttachmentType;
  }
  
  /**
   * Set the 'new' Document Attachment Type to assign to input Attachment Type files
   * @param newAttachmentType the new Document Attachment Type
   */
  public void setNewAttachmentAttachmentType(DocumentAttachmentTypeEntity newAttachmentType)
  {
    this.newAttachmentAttachmentType = newAttachmentType;
  }
  
  /**
   * Get the Document Attachment Type to assign to Input Document files, to retain the Original Document, after transformation (<code>null</code> to not preserve).
   * i.e. the Document Attachment which is either generated or assigned, to the output XML Content File.
   * @return Document Attachment Type
   * @see getDocumentDestination
   */
  public DocumentAttachmentTypeEntity getPreserveOriginalDocumentAttachmentType()
  {
    return preserveOriginalDocumentAttachmentType;
  }
  
  /**
   * Set the Document Attachment Type to assign to Input Document files, to retain the Original Document, after transformation (<code>null</code> to not preserve).
   * i.e. the Document Attachment which is either generated or assigned, to the output XML Content File.
   * @param attachmentType Document Attachment Type
   * @see setDocumentDestination
   */
  public void setPreserveOriginalDocumentAttachmentType(DocumentAttachmentTypeEntity attachmentType)
  {
    this.preserveOriginalDocumentAttachmentType = attachmentType;
  }
  
  /**
   * Get the Document Attachment Type to assign to Input Document Attachment files, to retain the Original Attachment, after transformation (<code>null</code> to not preserve).
   * i.e. the Document Attachment which is either generated or assigned, to the output XML Content File.
   * @return Document Attachment Type
   * @see getAttachmentDestination
   */
  public DocumentAttachmentTypeEntity getPreserveOriginalAttachmentAttachmentType()
  {
    return this.preserveOriginalAttachmentAttachmentType;
  }
  
  /**
   * Set the Document Attachment Type to assign to Input Document Attachment files, to retain the Original Attachment, after transformation (<code>null</code> to not preserve).
   * i.e. the Document Attachment which is either generated or assigned, to the output XML Content File.
   * @param attachmentType Document Attachment Type
   * @see setAttachmentDestination
   */
  public void setPreserveOriginalAttachmentAttachmentType(DocumentAttachmentTypeEntity attachmentType)
  {
    this.preserveOriginalAttachmentAttachmentType = attachmentType;
  }
  
  
  public String getDocumentCaptureFieldDestinationId()
  {
    return documentCaptureFieldDestinationId;
  }

  public void setDocumentCaptureFieldDestinationId(final String documentCaptureFieldDestinationId)
  {
    this.documentCaptureFieldDestinationId = documentCaptureFieldDestinationId;
  }

  public String getAttachmentCaptureFieldDestinationId()
  {
    return attachmentCaptureFieldDestinationId;
  }

  public void setAttachmentCaptureFieldDestinationId(final String attachmentCaptureFieldDestinationId)
  {
    this.attachmentCaptureFieldDestinationId = attachmentCaptureFieldDestinationId;
  }

  public Locale getDefaultLocale()
  {
    return defaultLocale;
  }
  
  public void setDefaultLocale(Locale defaultLocale)
  {
    this.defaultLocale = defaultLocale;
  }
  
  /**
   * Get the Default Date Format pattern which can be used when transforming XML Date Field Values. Refer to the {@link java.text.SimpleDateFormat} class.
   * @return the date format pattern
   * @see java.text.SimpleDateFormat
   */
  public String getDefaultDateFormat()
  {
    return defaultDateFormat;
  }
  
  /**
   * Set the Default Date Format pattern which can be used when transforming XML Date Field Values. Refer to the {@link java.text.SimpleDateFormat} class.
   * @param defaultDateFormat the date format pattern
   * @see java.text.SimpleDateFormat
   */
  public void setDefaultDateFormat(String defaultDateFormat)
  {
    this.defaultDateFormat = defaultDateFormat;
  }
  
  /**
   * Get the Default Number Format pattern which can be used when transforming XML Number Field Values. Refer to the {@link java.text.DecimalFormat} class.
   * @return the number format pattern
   * @see java.text.DecimalFormat
   */
  public String getDefaultNumberFormat()
  {
    return defaultNumberFormat;
  }
  
  /**
   * Set the Default Number Format pattern which can be used when transforming XML Number Field Values. Refer to the {@link java.text.DecimalFormat} class.
   * @param defaultNumberFormat the number format pattern
   * @see java.text.DecimalFormat
   */
  public void setDefaultNumberFormat(String defaultNumberFormat)
  {
    this.defaultNumberFormat = defaultNumberFormat;
  }
  
  /**
   * Get the Default Float Format pattern which can be used when transforming XML Float Field Values. Refer to the {@link java.text.DecimalFormat} class.
   * @return the float format pattern
   * @see java.text.DecimalFormat
   */
  public String getDefaultFloatFormat()
  {
    return defaultFloatFormat;
  }
  
  /**
   * Set the Default Float Format pattern which can be used when transforming XML Float Field Values. Refer to the {@link java.text.DecimalFormat} class.
   * @param defaultFloatFormat the float format pattern
   * @see java.text.DecimalFormat
   */
  public void setDefaultFloatFormat(String defaultFloatFormat)
  {
    this.defaultFloatFormat = defaultFloatFormat;
  }
  
  /**
   * Gets the maximum amount of time that this Job processor should wait
   * @return the amount of time to wait
   */
  public Long getMaxWaitTime()
  {
    return maxWaitTime;
  }
  
  /**
   * Sets the maximum amount of time that this Job processor should wait
   * @param maxWaitTime the amount of time to wait
   */
  public void setMaxWaitTime(Long maxWaitTime)
  {
    this.maxWaitTime = maxWaitTime;
  }
  
  // Parses the stored stylesheet text into a DOM Document and returns null for null or blank text.
  // Any failure, Errors included since Throwable is caught, becomes an XslTransformationException
  // whose message is the UNABLE_TO_PARSE_XSLT text with the cause message filled in; the cause is
  // kept.
  @XmlTransient
  public Document getXmlStylesheetDocument() throws XslTransformationException
  {
    Document xmlDocument = null;
    
    String content = this.getXmlStylesheet();
    // The trimmed text is assigned back, so only it is parsed; whitespace-only content counts as
    // empty.
    if (content != null && (content = content.trim()).length() > 0)
    {
      try
      {
        xmlDocument = XslTransformationJob.parseXml(content);
      }
      catch (Throwable t)
      {
        String message = MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString("UNABLE_TO_PARSE_XSLT"), t.getMessage() );
        throw new XslTransformationException(message, t);
      }
    }
    
    return xmlDocument;
  }
  
  // Same flow as getXmlStylesheetDocument for the sample content, reported under
  // UNABLE_TO_PARSE_XML. It needs no XmlTransient because, with field access, JAXB binds only
  // getters that are explicitly annotated.
  public Document getXmlTestContentDocument() throws XslTransformationException
  {
    Document xmlDocument = null;
    
    String content = this.getXmlTestContent();
    if (content != null && (content = content.trim()).length() > 0)
    {
      try
      {
        xmlDocument = XslTransformationJob.parseXml(content);
      }
      catch (Throwable t)
      {
        String message = MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString("UNABLE_TO_PARSE_XML"), t.getMessage() );
        throw new XslTransformationException(message, t);
      }
    }
    
    return xmlDocument;
  }
  
  /**
   * Determine if the specified parameter is a pre-defined (<code>xsl:param</code> parameter).
   * @param xmlStylesheet XSLT Stylesheet (xml document content)
   * @param parameterName Parameter Name
   * @return <code>true</code> if the specified parameter is defined within the XSLT stylesheet; <code>false</code> otherwise
   */
  public static boolean isParameterInStylesheet(String xmlStylesheet, String parameterName)
  {
    // Parses the text and delegates to the Document overload; a blank stylesheet or blank name
    // returns false without parsing. RuntimeExceptions, including those the overload has already
    // wrapped, are rethrown unchanged so they are not wrapped twice; checked parse exceptions are
    // wrapped once here.
    try
    {
      if (xmlStylesheet != null && (xmlStylesheet = xmlStylesheet.trim()).length() > 0)
      {
        // The name is trimmed here and again in the overload, so " p " matches a declared p.
        if (parameterName != null && (parameterName = parameterName.trim()).length() > 0)
        {
          Document stylesheet = XslTransformationJob.parseXml(xmlStylesheet);
          return XslTransformationJob.isParameterInStylesheet(stylesheet, parameterName);
        }
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RuntimeException("Error occurred while attempting to find parameter defintions in XML stylesheet", t);
    }
    
    return false;
  }
  
  /**
   * Determine if the specified parameter is a pre-defined (<code>xsl:param</code> parameter).
   * @param stylesheet XSLT Stylesheet (xml document)
   * @param parameterName Parameter Name
   * @return <code>true</code> if the specified parameter is defined within the XSLT stylesheet; <code>false</code> otherwise
   */
  public static boolean isParameterInStylesheet(Document stylesheet, String parameterName)
  {
    // Wraps every failure, runtime ones included, in a RuntimeException. Example: declared params
    // {a, b} with name " b " returns true, and "c" returns false.
    try
    {
      if (stylesheet != null && parameterName != null && (parameterName = parameterName.trim()).length() > 0)
      {
        Set<String> stylesheetParams = XslTransformationJob._getStylesheetParameters(stylesheet);
        return stylesheetParams.contains(parameterName);
      }
    }
    catch (Throwable t)
    {
      throw new RuntimeException("Error occurred while attempting to find parameter defintions in XML stylesheet", t);
    }
    
    return false;
  }
  
  /**
   * Determine what parameters are not pre-defined (<code>xsl:param</code> parameter).
   * @param xmlStylesheet XSLT Stylesheet (xml document content)
   * @param parameters Configured parameters
   * @return Configured parameters which are not defined within the XSLT stylesheet
   */
  public static Set<String> findMissingParameters(String xmlStylesheet, List<XslTransformationParameter> parameters)
  {
    // A null or empty parameter list returns Collections.emptySet() without parsing; that set is
    // immutable, whereas the Document overload returns a mutable TreeSet, so callers cannot rely
    // on being able to modify the result.
    try
    {
      if (xmlStylesheet != null && (xmlStylesheet = xmlStylesheet.trim()).length() > 0)
      {
        if (parameters != null && parameters.size() > 0)
        {
          Document stylesheet = XslTransformationJob.parseXml(xmlStylesheet);
          return XslTransformationJob.findMissingParameters(stylesheet, parameters);
        }
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RuntimeException("Error occurred while attempting to find parameter defintions in XML stylesheet", t);
    }
    
    return Collections.emptySet();
  }
  
  /**
   * Determine what parameters are not pre-defined (<code>xsl:param</code> parameter).
   * @param stylesheet XSLT Stylesheet (xml document)
   * @param parameters Configured parameters
   * @return Configured parameters which are not defined within the XSLT stylesheet
   */
  public static Set<String> findMissingParameters(Document stylesheet, List<XslTransformationParameter> parameters)
  {
    // Uses a TreeSet, so missing names come out sorted and deduplicated. Example: the stylesheet
    // declares {a, b} and the configured names are [b, c, c], giving {c}. Configured names are
    // compared untrimmed while declared names are trimmed, so " b " is reported missing. A
    // configured null name makes TreeSet.contains throw NullPointerException, which is rewrapped
    // below.
    Set<String> missingParams = new TreeSet<>();
    
    try
    {
      if (stylesheet != null && parameters != null && parameters.size() > 0)
      {
        Set<String> stylesheetParams = XslTransformationJob._getStylesheetParameters(stylesheet);
        for (XslTransformationParameter param : parameters)
        {
          if (!stylesheetParams.contains(param.getParameterName()))
          {
            missingParams.add(param.getParameterName());
          }
        }
      }
    }
    catch (Throwable t)
    {
      throw new RuntimeException("Error occurred while attempting to find parameter defintions in XML stylesheet", t);
    }
    
    return missingParams;
  }
  
  /**
   * Determine what parameters have not been defined in the configured set (<code>xsl:param</code> parameter).
   * @param xmlStylesheet XSLT Stylesheet (xml document content)
   * @param parameters Configured parameters
   * @return Pre-defined XSL Parameters which have not been configured
   */
  public static Set<String> findUnassignedParameters(String xmlStylesheet, List<XslTransformationParameter> parameters)
  {
    // Unlike findMissingParameters, this parses even when parameters is null or empty, because in
    // that case every declared parameter is unassigned.
    try
    {
      if (xmlStylesheet != null && (xmlStylesheet = xmlStylesheet.trim()).length() > 0)
      {
        Document stylesheet = XslTransformationJob.parseXml(xmlStylesheet);
        return XslTransformationJob.findUnassignedParameters(stylesheet, parameters);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RuntimeException("Error occurred while attempting to find parameter defintions in XML stylesheet", t);
    }
    
    return Collections.emptySet();
  }
  
  /**
   * Determine what parameters have not been defined in the configured set (<code>xsl:param</code> parameter).
   * @param stylesheet XSLT Stylesheet (xml document)
   * @param parameters Configured parameters
   * @return Pre-defined XSL Parameters which have not been configured
   */
  public static Set<String> findUnassignedParameters(Document stylesheet, List<XslTransformationParameter> parameters)
  {
    // The reverse of findMissingParameters: it returns declared names absent from the configured
    // set, with a null list treated as empty. Example: declared {a, b} and configured [b, c] give
    // {a}. Configured names are collected into a HashSet, which accepts a null name without
    // failing.
    Set<String> unassignedParams = new TreeSet<>();
    
    try
    {
      if (parameters == null)
      {
        parameters = Collections.emptyList();
      }
      
      if (stylesheet != null)
      {
        Set<String> stylesheetParams = XslTransformationJob._getStylesheetParameters(stylesheet);
        if (stylesheetParams != null && stylesheetParams.size() > 0)
        {
          Set<String> currentParams = parameters.stream().map(x -> x.getParameterName()).collect(Collectors.toSet());
          for (String param : stylesheetParams)
          {
            if (!currentParams.contains(param))
            {
              unassignedParams.add(param);
            }
          }
        }
      }
    }
    catch (Throwable t)
    {
      throw new RuntimeException("Error occurred while attempting to find parameter defintions in XML stylesheet", t);
    }
    
    return unassignedParams;
  }
  
  /**
   * Get the names of pre-defined XSLT parameters present in the specified XSLT stylesheet Document
   * @param stylesheet XSLT Stylesheet (xml document)
   * @return Pre-defined XSL Parameters
   */
  private static Set<String> _getStylesheetParameters(Document stylesheet) throws XPathExpressionException
  {
    // A TreeSet keeps names sorted and drops duplicates, so a parameter declared twice appears
    // once.
    Set<String> stylesheetParams = new TreeSet<>();
    
    // Top-level "param" elements of the "stylesheet" root element
    XPathExpression expression = XPathFactory.newInstance().newXPath().compile("/stylesheet/param");

    // Fetch the params from the document
    NodeList nodeList = (NodeList)(expression.evaluate(stylesheet, XPathConstants.NODESET));
        
    if ( (nodeList != null) && (nodeList.getLength() > 0) )
    {
      String name = null;
      Element element = null;
      for (int i = 0; i < nodeList.getLength(); i++) 
      {
        // The cast holds because the path selects only element nodes.
        element = (Element)(nodeList.item(i));
        
        // Get the param name, trimmed; blank names are skipped
        if (element.hasAttribute("name"))
        {
          if ((name = element.getAttribute("name")) != null && (name = name.trim()).length() > 0)
          {
            // Example: names " x ", "x" and "  " produce the single entry x.
            stylesheetParams.add(name);
          }
        }
      }
    }
    
    return stylesheetParams;
  }
  
  /**
   * Parse and normalize the specified XML Document
   * @param input the XML Document
   * @return the XML Document object
   * @throws IOException
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  public static Document parseXml(InputStream input) 
    throws IOException, ParserConfigurationException, SAXException 
  {
    // Parse the document
    DocumentBuilderFactory dbFactory = XslTransformationJob.newSecureDocumentBuilderFactory();
    // A new factory and builder are created on every parse, so no DocumentBuilder, which is not
    // thread-safe, is ever shared between callers.
    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    // Malformed input, or any DOCTYPE declaration given the factory settings, makes parse throw
    // SAXException. The stream is not closed here; the caller owns it.
    Document doc = dBuilder.parse(input);
    // normalize merges adjacent text nodes and removes empty ones below the root, so later XPath
    // lookups see one text node per run of text.
    doc.getDocumentElement().normalize();
    return doc;
  }
  
  /**
   * Parse and normalize the specified XML Content
   * @param xmlString the XML Content
   * @return the XML Document object; <code>null</code> if the content is empty
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  public static Document parseXml(String xmlString) 
      throws ParserConfigurationException, SAXException, IOException
  {
    // Trims before encoding as UTF-8 because an XML declaration is only legal at the very start,
    // so leading whitespace before it would make the parser reject the input. Null or blank text
    // returns null.
    Document doc = null;
    
    // Test the content, ensure that it is valid XML
    if (xmlString != null && (xmlString = xmlString.trim()).length() > 0)
    {
      // try-with-resources closes the byte stream this method created, matching the rule that
      // whoever opens the stream closes it.
      try (InputStream input = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)))
      {
        doc = XslTransformationJob.parseXml(input);
      }
    }
    
    return doc;
  }
  
  /**
   * Create a DocumentBuilderFactory with DOCTYPE declarations, external entities and external DTD/schema access disabled
   * @return DocumentBuilderFactory object
   */
  private static DocumentBuilderFactory newSecureDocumentBuilderFactory() 
      throws ParserConfigurationException
  {
    // Each setFeature throws ParserConfigurationException if the implementation does not recognise
    // the feature, so an unsupporting parser fails here instead of parsing with its defaults.
    // XInclude processing and entity-reference expansion are switched off as well.
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbFactory.setXIncludeAware(false);
    dbFactory.setExpandEntityReferences(false);

    // These two go through setAttributeIfSupported because setAttribute throws
    // IllegalArgumentException on implementations that do not recognise them. Lacking one of these
    // is tolerated, whereas every feature above is mandatory.
    XslTransformationJob.setAttributeIfSupported(dbFactory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
    XslTransformationJob.setAttributeIfSupported(dbFactory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

    return dbFactory;
  }
  
  /**
   * Set the specified attribute on the DocumentBuilderFactory, if the implementation supports it
   * @param dbFactory the DocumentBuilderFactory
   * @param name the attribute name
   * @param value the attribute value
   */
  private static void setAttributeIfSupported(DocumentBuilderFactory dbFactory, String name, String value)
  {
    // Swallows only IllegalArgumentException; in that case the factory is left without the
    // attribute and the caller continues.
    try
    {
      dbFactory.setAttribute(name, value);
    }
    catch (IllegalArgumentException ex)
    {
      // attribute not supported by this implementation
    }
  }
  
  /**
   * Print the specified XML Document to a String, using indentation.
   * @param document the XML Document
   * @return XML (String); <code>null</code> if the document is <code>null</code>
   * @throws TransformerException
   */
  public static String printPrint(Document document) throws TransformerException
  {
    // Serialises the document through an identity Transformer (newTransformer with no stylesheet)
    // into a string with indentation; a null document returns null.
    if (document != null)
    {
      StringWriter buffer = new StringWriter(1024);
      
      TransformerFactory tFactory = TransformerFactory.newInstance();
      Transformer transformer = tFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // The indent-amount key is sent only when the factory class name contains "xalan" in any
      // letter case, so other implementations never receive that vendor key and keep their own
      // indentation width.
      if (tFactory.getClass().toString().toLowerCase().contains("xalan"))
      {
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      }
      
      Source input = new DOMSource(document);
      Result output = new StreamResult(buffer);
      transformer.transform(input, output);
      return buffer.toString();
    }
    
    return null;
  }
}
