/*
 * Checks that getParameterValue of CompoundXslTransformationParameterValue resolves its fields
 * from the batch, the document and the given definition and value maps. A common-metadata field
 * such as the batch ID resolves even when the document has no index values. A numeric index field
 * whose value is empty adds nothing to the result.
 */
package oracle.odc.xsltransformation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.odc.data.CommonMetadata;
import oracle.odc.data.IndexValue;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;

class CompoundXslTransformationParameterValueTest {

    @Test
    void commonMetadataResolvesForADocumentWithoutIndexValuesOrWithEmptyOnes() throws Exception {
        CompoundXslTransformationParameterValue value = new CompoundXslTransformationParameterValue();
        value.getFields().add(new NameIdPair("Batch", CommonMetadata.BATCH_ID));
        BatchEntity batch = new BatchEntity();
        batch.setId("42");
        // A fresh document and two empty maps give no index values at all, yet the batch field
        // still yields the batch ID "42".
        assertEquals("42", value.getParameterValue(batch, new DocumentEntity(), "reference", new XslTransformationJob(), Map.of(), Map.of()));
        // an empty number field is skipped, as an empty text is
        IndexDefinitionEntity amount = new IndexDefinitionEntity();
        // The definition makes field "7" numeric, and the IndexValue given for "7" has an empty
        // value.
        amount.setIndexFieldID("7");
        amount.setDataType(IndexDefinitionEntity.FT_NUMERIC);
        // Inserted at position 0, so the empty Amount field is met before Batch, and the result is
        // still just "42".
        value.getFields().add(0, new NameIdPair("Amount", "7"));
        assertEquals("42", value.getParameterValue(batch, new DocumentEntity(), "reference", new XslTransformationJob(),
                Map.of("7", amount), Map.of("7", new IndexValue("7", "", ""))));
    }
}
