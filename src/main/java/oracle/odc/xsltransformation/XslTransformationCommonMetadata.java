/*
 * Extends the common metadata table with a lookup that reads an attribute's value from whichever
 * batch or document entity it belongs to.
 */
package oracle.odc.xsltransformation;

import oracle.odc.data.CommonMetadata;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;

public class XslTransformationCommonMetadata extends CommonMetadata {

	public String mapXslTransformationValue(String attributeName,
			BatchEntity batch, DocumentEntity document) {

		String value = null;

		CommonMetadata.MappableAttribute<?> attrib = get(attributeName);

		// Unknown names give null. An attribute whose entity is absent falls through to
		// mapVoidValue, e.g. a batch attribute requested with a null batch.
		if (attrib != null) {

			if (attrib.getEntityClass().equals(BatchEntity.class) && (batch != null)) {

				value = mapBatchEntityValue(attributeName, batch);

			} else if (attrib.getEntityClass().equals(DocumentEntity.class)
					&& (document != null)) {

				value = mapDocumentEntityValue(attributeName, document);

			} else {

				value = mapVoidValue(attributeName);

			}

		}

		return value;

	}

}
