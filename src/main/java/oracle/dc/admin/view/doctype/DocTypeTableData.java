/*
 * One row of the document type table: it wraps the document type entity, which the edit, delete
 * and name checks of DocTypeManager read back through getDocType.
 */
package oracle.dc.admin.view.doctype;

import java.io.Serializable;

import oracle.odc.entity.DocumentTypeEntity;

public class DocTypeTableData implements Serializable {
    private static final long serialVersionUID = 1L;

    private DocumentTypeEntity docType;

    public DocTypeTableData(DocumentTypeEntity docType) {
        this.docType = docType;
    }

    /**
     * The wrapped entity itself, so changes made to it show in the row.
     */
    public DocumentTypeEntity getDocType() {
        return docType;
    }
}
