/*
 * Declares the service contract for transformation jobs: create, clone, load, update and delete
 * them, run a transformation to a String result, and map XPath expressions to index values. Every
 * method declares CaptureException. The runTransformation overloads differ in how much context the
 * caller supplies, ranging from the job alone up to batch, document, index definitions, index
 * values and parsed XML and XSL documents.
 */
package oracle.odc.xsltransformation;

import java.util.List;
import java.util.Map;

import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;

import org.w3c.dom.Document;

public interface XslTransformationJobManager {

	/**
	 * Takes the owner separately from the job being created.
	 */
	public XslTransformationJob createXslTransformationJob(String owner,
			XslTransformationJob job) throws CaptureException;

	/**
	 * Identifies the source job by id and gives the clone its own name and description.
	 */
	public XslTransformationJob cloneXslTransformationJob(String cloneName,
			String cloneDesc, String sourceJobId) throws CaptureException;

	/**
	 * Returns the jobs for one owner as a list.
	 */
	public List<XslTransformationJob> loadXslTransformationJobs(String owner)
			throws CaptureException;

	public XslTransformationJob loadXslTransformationJob(String jobId)
			throws CaptureException;

	public void updateXslTransformationJob(XslTransformationJob job)
			throws CaptureException;

	public void deleteXslTransformationJob(String jobId)
			throws CaptureException;

	public String runTransformation(XslTransformationJob job)
			throws CaptureException;

	public String runTransformation(XslTransformationJob job,
			Document xmlDocument, Document xslDocument)
			throws CaptureException;

	public String runTransformation(XslTransformationJob job,
			Map<String, IndexDefinitionEntity> indexDefinitions,
			DocumentEntity document, Document xmlDocument, Document xslDocument)
			throws CaptureException;

	public String runTransformation(XslTransformationJob job,
			Map<String, IndexDefinitionEntity> indexDefinitions,
			Map<String, IndexValue> indexes, Document xmlDocument,
			Document xslDocument) throws CaptureException;

	// Returns the index values mapped for the
	// capture document.
	public List<IndexValue> mapXPathExpressions(XslTransformationJob job,
			Map<String, IndexDefinitionEntity> indexDefinitions,
			DocumentEntity document, Document xmlDocument)
			throws CaptureException;

	/**
	 * The fullest overload: supplies the batch and document alongside the index definitions, index
	 * values and both parsed documents.
	 */
	public String runTransformation(BatchEntity batch, DocumentEntity document,
			XslTransformationJob job,
			Map<String, IndexDefinitionEntity> indexDefinitions,
			Map<String, IndexValue> indexes, Document xmlDocument,
			Document xslDocument) throws CaptureException;

	// Returns the index values mapped for the
	// capture document.
	public List<IndexValue> mapXPathExpressions(BatchEntity batch,
			DocumentEntity document, XslTransformationJob job,
			Map<String, IndexDefinitionEntity> indexDefinitions,
			DocumentEntity parentDocument, Document xmlDocument)
			throws CaptureException;

}
