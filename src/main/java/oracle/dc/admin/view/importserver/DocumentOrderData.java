/*
 * One entry of the email import document order: the document type code the email source
 * configuration stores (0 message body text, 1 message body EML, 2 EML file, 3 attachments) and
 * its localized name. ImportJobManager keeps one instance per code and compares entries by
 * identity.
 */
package oracle.dc.admin.view.importserver;

import java.io.Serializable;

public class DocumentOrderData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int docType;
    private String displayName;

    public DocumentOrderData(int docType, String displayName) {
        this.docType = docType;
        this.displayName = displayName;
    }

    public int getDocType() {
        return docType;
    }

    public String getDisplayName() {
        return displayName;
    }
}
