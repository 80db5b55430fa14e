/*
 * The common metadata that commit drivers can map or use in names: the batch, document and
 * generated attributes of CommonMetadata, without the system date parts, which the drivers that
 * offer them fill in from the current date themselves. The static methods give the admin pages
 * the list of attributes of one type with localized names, and give the drivers the value of an
 * attribute for the batch and document of a commit event, with dates written through the
 * profile's date format (or as UTC strings when no format is given).
 */
package oracle.odc.commit;

import java.text.DateFormat;
import java.text.Format;
import java.util.List;
import java.util.Locale;

import oracle.odc.data.CommonMetadata;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.util.FormatUtilities;

public class CommitDriverCommonMetadata extends CommonMetadata {

	/**
	 * Only read after construction, so one instance serves every caller.
	 */
	private static final CommitDriverCommonMetadata COMMIT_METADATA = new CommitDriverCommonMetadata();

	private CommitDriverCommonMetadata() {
		remove(SYSTEMDATE_YEAR);
		remove(SYSTEMDATE_MONTH);
		remove(SYSTEMDATE_DAY);
	}

	/**
	 * Lists the attributes of one type (TYPE_ALL for every attribute) as pairs of localized name
	 * and attribute ID, sorted by name.
	 */
	public static List<NameIdPair> getMappableMetadata(Integer fieldType, Locale locale) {
		return COMMIT_METADATA.getMappableCommonMetadata(fieldType, locale);
	}

	/**
	 * Returns the value of a common metadata attribute for the event's batch or document, or null
	 * when the field ID is not a common metadata attribute. Date attributes are formatted with
	 * dateFormat, or given as UTC strings when it is null; an attribute without a value gives an
	 * empty string.
	 */
	public static String getCommonMetadataValue(String fieldID, CommitEventObject event, DateFormat dateFormat) {
		MappableAttribute<?> attrib = COMMIT_METADATA.get(fieldID);
		if (attrib == null) {
			return null;
		}

		Format format = TYPE_DATE.equals(attrib.getAttributeType()) ? dateFormat : null;
		String value;
		if (attrib.getEntityClass().equals(BatchEntity.class)) {
			value = COMMIT_METADATA.mapBatchEntityValue(fieldID, event.getBatch(), format);
		} else if (attrib.getEntityClass().equals(DocumentEntity.class)) {
			value = COMMIT_METADATA.mapDocumentEntityValue(fieldID, event.getDocument(), format);
		} else {
			value = COMMIT_METADATA.mapVoidValue(fieldID, format);
		}
		return (value != null ? value : "");
	}

	/**
	 * Creates the output date format of a commit profile from its locale and format text.
	 */
	public static DateFormat createDateFormat(Locale locale, String formatText) {
		return FormatUtilities.createDateFormat(locale, formatText);
	}
}
