/*
 * Supplies a fixed transformation parameter. The stored string is returned both as the resolved
 * value and as the display value, whatever batch, document or index data is passed, so it depends
 * on no index definition.
 */
package oracle.odc.xsltransformation;

import java.security.Principal;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlRootElement(name = "simpleXsltParameterValue", namespace = "http://schema.example/odc/schema")
@XmlType(name = "simpleXsltParameterValue", namespace = "http://schema.example/odc/schema")
public class SimpleXslTransformationParameterValue implements
		XslTransformationParameterValue {

	private static final long serialVersionUID = 1L;

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getParameterValue(BatchEntity batchEntity,
			DocumentEntity documentEntity, String parameterName,
			XslTransformationJob xsltJob,
			Map<String, IndexDefinitionEntity> indexDefinitions,
			Map<String, IndexValue> indexes) throws XslTransformationException {
		// Ignores every argument; a null value is returned as null.
		return getValue();
	}

	@XmlTransient
	@Override
	public String getDisplayValue() {
		return getValue();
	}

	@Override
	public SimpleXslTransformationParameterValue deepCopy(
			Principal caller, Map<String, IndexDefinitionEntity> indexes) {

		SimpleXslTransformationParameterValue copy = new SimpleXslTransformationParameterValue();

		// Sharing the string reference is enough because strings are immutable; the index map is
		// not used.
		copy.value = value;

		return copy;

	}

	@Override
	public boolean uses(IndexDefinitionEntity indexDef) {
		// Always false because this value never reads an index field.
		return false;
	}

}
