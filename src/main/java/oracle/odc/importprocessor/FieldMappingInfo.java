/*
 * What an import job maps to one index field: a value, which is either one of the source's
 * attribute IDs (such as %FILE_NAME%) or text used as it is, and the format that dates read from
 * the source are parsed with. Import jobs keep these in a map keyed by index field ID and are
 * stored serialized.
 */
package oracle.odc.importprocessor;

import java.io.Serializable;

public class FieldMappingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;
	/**
	 * Null or empty means the job's default date format.
	 */
	private String parsingFormat;

	/**
	 * @param value the mapped value, null for no mapping
	 */
	public FieldMappingInfo(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getParsingFormat() {
		return parsingFormat;
	}

	public void setParsingFormat(String parsingFormat) {
		this.parsingFormat = parsingFormat;
	}
}
