package oracle.odc.xsltransformation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.odc.data.CommonMetadata;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;

class CompoundXslTransformationParameterValueTest {

    @Test
    void commonMetadataResolvesForADocumentWithoutIndexValues() throws Exception {
        CompoundXslTransformationParameterValue value = new CompoundXslTransformationParameterValue();
        value.getFields().add(new NameIdPair("Batch", CommonMetadata.BATCH_ID));
        BatchEntity batch = new BatchEntity();
        batch.setId("42");
        assertEquals("42", value.getParameterValue(batch, new DocumentEntity(), "reference", new XslTransformationJob(), Map.of(), Map.of()));
    }
}
