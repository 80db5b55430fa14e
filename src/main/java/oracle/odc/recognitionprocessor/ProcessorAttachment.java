/*
 * An attachment that the hierarchy organizer builds inside a document: the pages from an
 * attachment separator up to the next separator. Its separator page comes first in the item list;
 * document creation turns it into an attachment document of the given attachment type.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.List;

import oracle.odc.entity.BatchItemEntity;

public class ProcessorAttachment {
    private String attachmentTypeID;
    private ProcessSeparatorPage separator;
    /**
     * Starts empty; organizers add pages to the live list.
     */
    private List<BatchItemEntity> batchItems = new ArrayList<BatchItemEntity>();

    public String getAttachmentTypeID() {
        return attachmentTypeID;
    }

    public void setAttachmentTypeID(String attachmentTypeID) {
        this.attachmentTypeID = attachmentTypeID;
    }

    public ProcessSeparatorPage getSeparator() {
        return separator;
    }

    public void setSeparator(ProcessSeparatorPage separator) {
        this.separator = separator;
    }

    public List<BatchItemEntity> getBatchItems() {
        return batchItems;
    }
}
