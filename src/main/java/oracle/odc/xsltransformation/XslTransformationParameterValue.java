package oracle.odc.xsltransformation;

import java.io.Serializable;
import java.security.Principal;
import java.util.Map;

import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;

/**
 * This interface represents the value of an XSLT parameter.
 */
public interface XslTransformationParameterValue extends Serializable {

	/**
	 * Returns a readable representation for the value. Typically used
	 * to render the value in the UI.
	 * 
	 * @return text description of the value
	 */
	public String getDisplayValue();
	
	
	/** 
	 * Returns the XSLT parameter value for the given parameter.
	 * 
	 * @param batchEntity 
	 * 		batch in which the job should be run (can be null) 
	 * @param documentEntity the current document
	 * @param parameterName the XSLT parameter name
	 * @param job the XSLT job
	 * @param indexDefinitions the definition of all indexes (can be null)
	 * @param documentIndexes the index values for the document for which the parameter value is computed
	 * @return string containing a value. 
	 * @throws XslTransformationException in case of errors
	 */
	public String getParameterValue(
			BatchEntity batchEntity, 
			DocumentEntity documentEntity,
			String parameterName, 
			XslTransformationJob job, 
			Map<String, IndexDefinitionEntity> indexDefinitions, 
			Map<String, IndexValue> documentIndexes) throws XslTransformationException;

	
	/**
	 * Returns a deep copy of the transformation parameter value. If valid indexes are given, the
	 * result will contain valid indexes as well. If the index are invalid, the XSLT transformation parameter's
	 * values referring to these indexes will be null. 
	 * 
	 * @param originator of the change
	 * @param indexes are current set of indexes
	 * @return copy or null
	 */
	public XslTransformationParameterValue deepCopy(Principal originator, Map<String, IndexDefinitionEntity> indexes);
	

	/**
	 * Tests whether the parameter value uses the specified index
	 */
	public boolean uses(IndexDefinitionEntity indexDef);
	
}
