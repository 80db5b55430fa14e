/*
 * The shared part of the import sources: the mapping of a job's field mappings onto the index
 * values of an imported document. A source first fills every index field of the workspace with
 * its default value (populateIndexDefDefault), then, for each field mapping, replaces the value
 * of the mapped field (updateIndexValue) with the value its own attributes give, or, for values
 * that are none of its attributes, with the value substituteMetadata gives here. The mapping value
 * COMMON_ATTR_IMPORT_DEFAULTVALUE keeps the field's default value. getMappableMetadata lists the
 * attributes offered by every source; the sources add their own to that list.
 */
package oracle.odc.importprocessor;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.odc.data.IndexValue;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.util.DateUtil;
import oracle.odc.util.FormatUtilities;

public abstract class AbstractImportSource implements ImportSource, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Mapping value that keeps the index field's default value.
	 */
	public static final String COMMON_ATTR_IMPORT_DEFAULTVALUE = "%COMMON_ATTR_IMPORT_DEFAULTVALUE%";

	/**
	 * Lists the attributes every source offers, for index fields of any data type. The list is a
	 * new, changeable one, so a source can add its own attributes.
	 */
	public List<NameIdPair> getMappableMetadata(ImportJob importJob, int dataType, Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle("oracle.odc.importprocessor.ImportProcessor", locale);
		List<NameIdPair> list = new ArrayList<NameIdPair>();
		list.add(new NameIdPair(bundle.getString("COMMON_ATTR_IMPORT_DEFAULTVALUE"), COMMON_ATTR_IMPORT_DEFAULTVALUE));
		return list;
	}

	/**
	 * The value of a field mapping that names none of the source's own attributes: the mapping
	 * value itself, which updateIndexValue turns into the field's default value when it is
	 * COMMON_ATTR_IMPORT_DEFAULTVALUE.
	 */
	protected String substituteMetadata(ImportProcessorContext ctx, FieldMappingInfo mappingInfo) {
		return mappingInfo.getValue();
	}

	/**
	 * Adds one index value per index field of the context's workspace, holding the field's default
	 * value, or an empty string when it has none.
	 */
	protected void populateIndexDefDefault(ImportProcessorContext ctx, List<IndexValue> indexValues) {
		List<IndexDefinitionEntity> indexDefs = ctx.getWorkspaceEntity().getIndexDefinitions();
		if (indexDefs == null) {
			return;
		}
		for (IndexDefinitionEntity indexDef : indexDefs) {
			String value = defaultValueOf(indexDef);
			indexValues.add(new IndexValue(indexDef.getIndexFieldID(), value, value));
		}
	}

	/**
	 * Sets the value of the index field indexID, adding an index value when the list has none for
	 * it. A mapping to a field the workspace no longer defines (indexDef null) is skipped, and
	 * COMMON_ATTR_IMPORT_DEFAULTVALUE sets the field's default value. A null display value means
	 * the value itself.
	 */
	protected void updateIndexValue(List<IndexValue> indexValues, String indexID, String value,
			String displayValue, IndexDefinitionEntity indexDef) {
		if (indexDef == null) {
			return;
		}
		if (COMMON_ATTR_IMPORT_DEFAULTVALUE.equals(value)) {
			value = defaultValueOf(indexDef);
		}
		if (displayValue == null) {
			displayValue = value;
		}
		for (IndexValue indexValue : indexValues) {
			if (indexID.equals(indexValue.getFieldID())) {
				indexValue.setFieldValue(value);
				indexValue.setDisplayValue(displayValue);
				return;
			}
		}
		indexValues.add(new IndexValue(indexID, value, displayValue));
	}

	/**
	 * The index field of the workspace with the given ID, or null.
	 */
	protected IndexDefinitionEntity findIndexDefinition(CaptureWorkspaceEntity workspace, String indexID) {
		if (workspace == null || workspace.getIndexDefinitions() == null) {
			return null;
		}
		for (IndexDefinitionEntity indexDef : workspace.getIndexDefinitions()) {
			if (indexDef.getIndexFieldID().equals(indexID)) {
				return indexDef;
			}
		}
		return null;
	}

	/**
	 * Turns a value written for the job's locale into the stored form of the index field's data
	 * type: dates become UTC strings (read with parsingFormat, see FormatUtilities), whole and
	 * decimal numbers are read with the locale's number format and written in plain Java form.
	 * Empty values, values already in the stored date form, COMMON_ATTR_IMPORT_DEFAULTVALUE and
	 * values of text fields stay as they are.
	 *
	 * @throws ParseException if the value cannot be read as the field's data type
	 */
	protected String localizeToInternalValue(String value, String parsingFormat, IndexDefinitionEntity indexDef,
			Locale locale) throws ParseException {
		if (value == null || value.isEmpty() || indexDef == null || COMMON_ATTR_IMPORT_DEFAULTVALUE.equals(value)) {
			return value;
		}
		if (IndexDefinitionEntity.FT_DATE.equals(indexDef.getDataType())) {
			if (DateUtil.isUTCString(value)) {
				return value;
			}
			return DateUtil.toUTCString(FormatUtilities.createDateFormat(locale, parsingFormat).parse(value));
		}
		if (IndexDefinitionEntity.FT_NUMERIC.equals(indexDef.getDataType())) {
			return String.valueOf(numberFormat(locale).parse(value).longValue());
		}
		if (IndexDefinitionEntity.FT_FLOAT.equals(indexDef.getDataType())) {
			return String.valueOf(numberFormat(locale).parse(value).doubleValue());
		}
		return value;
	}

	private static NumberFormat numberFormat(Locale locale) {
		return NumberFormat.getNumberInstance(locale != null ? locale : Locale.getDefault());
	}

	private static String defaultValueOf(IndexDefinitionEntity indexDef) {
		return indexDef.getDefaultValue() != null ? indexDef.getDefaultValue() : "";
	}
}
