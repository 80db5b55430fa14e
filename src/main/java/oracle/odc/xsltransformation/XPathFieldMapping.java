/*
 * Maps one capture field to an XPath expression, holding a parsing format string and the target
 * field's id, name and data type, all bound to XML by field. deepCopy re-points the mapping onto
 * another set of index definitions. uses tests whether it targets a given definition, and
 * isValidXPathExpression checks only that the expression compiles.
 */
package oracle.odc.xsltransformation;

import java.io.Serializable;
import java.security.Principal;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.odc.entity.IndexDefinitionEntity;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlRootElement(name = "xPathFieldMapping", namespace = "http://schema.example/odc/schema")
@XmlType(name = "xPathFieldMapping", namespace = "http://schema.example/odc/schema")
public class XPathFieldMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private String captureFieldId;

	private String captureField;

	private String xpathExpression;

	private String parsingFormat;

	private Integer dataType;

	public XPathFieldMapping deepCopy(Principal caller,
			Map<String, IndexDefinitionEntity> indexes) {

		XPathFieldMapping copy = new XPathFieldMapping();
		copy.captureFieldId = captureFieldId;
		copy.captureField = captureField;
		copy.xpathExpression = xpathExpression;
		copy.parsingFormat = parsingFormat;
		copy.dataType = dataType;

		IndexDefinitionEntity indexDef = null;

		// The lookup key is the old field id. A match replaces id, name and data type with the
		// definition's current ones. Otherwise only the id is replaced, with a fixed constant, and
		// name and data type stay as copied.
		if ((indexDef = indexes.get(captureFieldId)) != null) {

			// We are OK...

			copy.captureFieldId = indexDef.getIndexFieldID();
			copy.captureField = indexDef.getFieldName();
			copy.dataType = indexDef.getDataType();

		} else {

			// Give the caller a hint, that something's wrong...

			copy.captureFieldId = "00000000-0000-0000-0000-000000000000";

		}

		return copy;

	}

	public boolean uses(IndexDefinitionEntity indexDef) {

		// False whenever either id is missing, so a mapping without a field never matches.
		return (captureFieldId != null) && (indexDef != null)
				&& (captureFieldId.equals(indexDef.getIndexFieldID()));

	}

	public String getCaptureFieldId() {
		return captureFieldId;
	}

	public void setCaptureFieldId(String captureFieldId) {
		this.captureFieldId = captureFieldId;
	}

	public String getCaptureField() {
		return captureField;
	}

	public void setCaptureField(String captureField) {
		this.captureField = captureField;
	}

	public String getXpathExpression() {
		return xpathExpression;
	}

	public void setXpathExpression(String xpathExpression) {
		this.xpathExpression = xpathExpression;
	}

	public String getParsingFormat() {
		return parsingFormat;
	}

	public void setParsingFormat(String parsingFormat) {
		this.parsingFormat = parsingFormat;
	}

	public Integer getDataType() {
		return dataType;
	}

	public void setDataType(Integer dataType) {
		this.dataType = dataType;
	}

	public boolean isValidXPathExpression() {

		String expression = getXpathExpression();

		// A null or blank expression counts as valid. Otherwise it is trimmed and compiled with a
		// new XPath from the default factory, and only a compile error makes it invalid.
		if ((expression != null) && (expression = expression.trim()).length() > 0) {

			try {

				XPathFactory.newInstance().newXPath().compile(expression);

			} catch (XPathExpressionException e) {

				return false;

			}

		}

		return true;

	}

}
