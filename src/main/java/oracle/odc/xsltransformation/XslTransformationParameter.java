/*
 * Pairs an XSLT parameter name with a polymorphic value for JAXB binding and Java serialization,
 * marshalled by field access in the schema namespace. Both the deep copy and the index-usage test
 * delegate to the value, and both treat a missing value as empty.
 */
package oracle.odc.xsltransformation;

import java.io.Serializable;
import java.security.Principal;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.entity.IndexDefinitionEntity;

/**
 * This class represents a named parameter in an XSLT Transformation job
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "xsltParameter", namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "xsltParameter", namespace = "http://www.oracle.com/odc/schema")
public class XslTransformationParameter implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * parameter name
	 */
	private String parameterName;
	
	/**
	 * parameter value
	 */
	@XmlElements({
	      // The element name used during marshalling and unmarshalling selects the concrete value
	      // class, simple or compound; no other implementing class has an element mapping here.
	      @XmlElement(name = "simpleXsltParameterValue", type = SimpleXslTransformationParameterValue.class),
	      @XmlElement(name = "compoundXsltParameterValue", type = CompoundXslTransformationParameterValue.class),
	    })
	private XslTransformationParameterValue parameterValue;
	
	public XslTransformationParameter() {
		super();
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public XslTransformationParameterValue getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(XslTransformationParameterValue parameterValue) {
		this.parameterValue = parameterValue;
	}

	
	/**
	 * Returns a deep copy of the XSLT transformation parameter. If valid indexes are given, the
	 * result will contain valid indexes as well. If the index are invalid, the XSLT transformation parameter's
	 * values referring to these indexes will be null. 
	 * 
	 * @param originator of the change
	 * @param indexes are current set of indexes
	 * @return copy
	 */
	public XslTransformationParameter deepCopy(Principal originator, Map<String, IndexDefinitionEntity> indexes) {
		// The name String is shared because it is immutable. The value is copied through its own
		// deepCopy, with the same originator and index map.
		XslTransformationParameter copy = new XslTransformationParameter();
		copy.parameterName = parameterName;
		
		// A null value stays null. A value's deepCopy may itself return null when its indexes are
		// invalid, which also leaves the copy without a value.
		if (parameterValue != null)
			copy.parameterValue = parameterValue.deepCopy(originator, indexes);
		
		return copy;
	}
	

	/**
	 * Tests whether the XSLT job parameter uses the specified index
	 */
	public boolean uses(IndexDefinitionEntity indexDef) {
		// A parameter with no value never uses any index.
		if (parameterValue != null)
			return parameterValue.uses(indexDef);
		return false;
	}
}
