/*
 * Holds an ordered list of field references plus a delimiter, and resolves them into one delimited
 * string for an XSL transformation parameter. Each field id is resolved in one of two ways:
 * through the shared common-metadata table against the batch or document, or else through the
 * index definition and index value maps, where typed values are normalized. deepCopy re-points
 * field ids onto another set of index definitions, and uses reports whether any field refers to a
 * given definition.
 */
package oracle.odc.xsltransformation;

import java.security.Principal;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.data.IndexValue;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.util.DateUtil;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlRootElement(name = "compoundXsltParameterValue", namespace = "http://schema.example/odc/schema")
@XmlType(name = "compoundXsltParameterValue", namespace = "http://schema.example/odc/schema")
public class CompoundXslTransformationParameterValue implements
		XslTransformationParameterValue {

	private static final long serialVersionUID = 1L;

	private static final XslTransformationCommonMetadata COMMON_METADATA = new XslTransformationCommonMetadata();

	private static final ResourceBundle XSLTRANSFORMATION_BUNDLE = ResourceBundle
			.getBundle("oracle.odc.xsltransformation.XslTransformationBundle");

	public static final String DEFAULT_FIELD_DELIMITER = ",";

	private String delimiter;

	@XmlElement(name = "field")
	@XmlElementWrapper(name = "fields")
	private List<NameIdPair> fields;

	public CompoundXslTransformationParameterValue() {

		setDelimiter(DEFAULT_FIELD_DELIMITER);

	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * Creates the list lazily so callers can add to it; the other methods read the field directly
	 * and never allocate it.
	 */
	public List<NameIdPair> getFields() {

		if (fields == null) {
			fields = new ArrayList<NameIdPair>();
		}

		return fields;

	}

	public void setFields(List<NameIdPair> fields) {

		this.fields = fields;

	}

	@XmlTransient
	@Override
	public String getDisplayValue() {
		// Joins field names, not ids; a null list yields an empty string and null entries are
		// skipped.
		String retVal = "";
		if (fields != null) {
			String dl = getDelimiter();
			StringBuilder sb = new StringBuilder();
			for (NameIdPair field : getFields()) {
				if ((field != null)) {
					sb.append(field.getName()).append(dl);
				}
			}
			// Drops the trailing delimiter, so names A and B with "," give "A,B".
			if (sb.length() > dl.length())
				sb.setLength(sb.length() - dl.length());
			retVal = sb.toString();
		}
		return retVal;
	}

	@Override
	public String getParameterValue(BatchEntity batchEntity,
			DocumentEntity documentEntity, String parameterName,
			XslTransformationJob xsltJob,
			Map<String, IndexDefinitionEntity> indexDefinitions,
			Map<String, IndexValue> indexes) throws XslTransformationException {
		// Missing index maps are read as empty, so common metadata fields still resolve; an empty
		// field list leaves nothing to resolve, so null is returned.
		if (indexDefinitions == null) {
			indexDefinitions = Collections.emptyMap();
		}
		if (indexes == null) {
			indexes = Collections.emptyMap();
		}
		if ((fields == null) || (fields.size() == 0)) {
			return null;
		}
		StringBuilder paramValue = new StringBuilder();
		String delimiter = (getDelimiter() != null) ? getDelimiter() : "";
		Locale locale = xsltJob.getDefaultLocale();
		if (locale == null)
			locale = Locale.getDefault();
		String fieldId = null;
		String value = null;
		IndexValue idxValue = null;
		IndexDefinitionEntity idxDef = null;
		for (NameIdPair field : fields) {
			value = null;
			fieldId = (field != null) ? field.getId() : null;
			// Ids are trimmed before lookup, and blank ids are skipped, such as those deepCopy
			// leaves for unmatched indexes.
			if ((fieldId != null) && (fieldId = fieldId.trim()).length() > 0) {
				// Common metadata ids take priority and are never read from the index maps.
				if (COMMON_METADATA.attributeExists(fieldId)) {
					value = COMMON_METADATA.mapXslTransformationValue(fieldId,
							batchEntity, documentEntity);
				} else {
					idxDef = indexDefinitions.get(fieldId);
					idxValue = indexes.get(fieldId);
					// An empty value is skipped like an empty text, and is not parsed.
					if ((idxDef != null) && (idxValue != null) && (idxValue.getFieldValue() != null)
							&& (idxValue.getFieldValue().trim().length() > 0)) {
						try {
							if (IndexDefinitionEntity.FT_ALPHA_NUMERIC.equals(idxDef.getDataType())) {
								value = idxValue.getFieldValue();
							}
							// Dates become ISO_INSTANT text in UTC, and numeric and float values
							// are reparsed to normalize their text, e.g. "007" gives "7" and
							// "1.50" gives "1.5". Any other type leaves the value null and the
							// field is skipped.
							if (IndexDefinitionEntity.FT_DATE.equals(idxDef.getDataType())) {
								value = DateTimeFormatter.ISO_INSTANT
										.format(DateUtil.parseNoonInstant(idxValue.getFieldValue()));
							} else if (IndexDefinitionEntity.FT_NUMERIC.equals(idxDef.getDataType())) {
								value = String.valueOf(Long
										.valueOf(idxValue.getFieldValue()));
							} else if (IndexDefinitionEntity.FT_FLOAT.equals(idxDef.getDataType())) {
								value = String.valueOf(Double
										.valueOf(idxValue.getFieldValue()));
							}
						} catch (Throwable t) {
							// Any failure becomes a non-retriable exception whose localized
							// message names the field, the raw value and the parameter.
							String message = MessageFormat.format(
									XSLTRANSFORMATION_BUNDLE
											.getString("FAILED_TO_FORMAT_VALUE_FOR_XSLT"),
									idxDef.getFieldName(),
									idxValue.getFieldValue(), parameterName);
							throw new XslTransformationException(message, t);
						}
					}
				}
				// Only non-blank trimmed values are appended, so empty fields never double the
				// delimiter: " x ", "" and "y" with "," give "x,y".
				if ((value != null) && (value = value.trim()).length() > 0)
					paramValue.append(value).append(delimiter);
			}
		}
		// Removes the one trailing delimiter; if no field produced a value the result is null.
		if (paramValue.length() > 0) {
			paramValue.setLength(paramValue.length() - delimiter.length());
			return paramValue.toString();
		}
		return null;
	}

	@Override
	public CompoundXslTransformationParameterValue deepCopy(
			Principal caller, Map<String, IndexDefinitionEntity> indexes) {

		CompoundXslTransformationParameterValue copy = new CompoundXslTransformationParameterValue();

		copy.delimiter = delimiter;

		String fieldId = null;

		IndexDefinitionEntity indexDef = null;

		if (fields != null) {

			copy.fields = new ArrayList<NameIdPair>(fields.size());

			for (NameIdPair field : fields) {

				if (field == null)
					continue;

				fieldId = field.getId();

				// Ids wrapped in percent signs are copied without lookup. Other ids are looked up
				// in the supplied map, and a match gives the definition's id with its field name
				// in square brackets. Unmatched ids get an empty id, which getParameterValue
				// skips.
				if ((fieldId != null) && fieldId.startsWith("%") && fieldId.endsWith("%")) {

					// Nothing to translate...

					copy.fields.add(new NameIdPair(field.getName(), field
							.getId()));

				} else if ((fieldId != null) && (indexDef = indexes.get(fieldId)) != null) {

					// We are OK...

					copy.fields.add(new NameIdPair("[" + indexDef.getFieldName()
							+ "]", indexDef.getIndexFieldID()));

				} else {

					// Give the caller a hint, that something's wrong...

					copy.fields.add(new NameIdPair(field.getName(), ""));

				}

			}

		}

		return copy;

	}

	/**
	 * Matches each field id exactly against the definition's index field id.
	 */
	@Override
	public boolean uses(IndexDefinitionEntity indexDef) {

		if (fields != null) {

			String fieldId = null;

			for (NameIdPair field : fields) {

				fieldId = (field != null) ? field.getId() : null;

				if ((fieldId != null) && fieldId.equals(indexDef.getIndexFieldID()))
					return true;

			}

		}

		return false;

	}

}
