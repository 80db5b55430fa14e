/*
 * Carries the documents and the batch items they use as one JAXB root element, the XML body a
 * client sends to create documents or document attachments in a batch.
 */
package oracle.odc.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DocumentEntity;

@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "documentDataWrapper", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentDataWrapper {

    @XmlElement(name = "documents")
    private List<DocumentEntity> documents;

    @XmlElement(name = "batchItems")
    private List<BatchItemEntity> batchItems;

    public List<DocumentEntity> getDocuments() {
        return documents;
    }

    public List<BatchItemEntity> getBatchItems() {
        return batchItems;
    }
}
