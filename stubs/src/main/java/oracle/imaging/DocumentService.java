/*
 * Stand-in for oracle.imaging.DocumentService, which creates and changes documents on the imaging
 * server; here documents are folders of the folder stand-in (see ImagingStore).
 */
package oracle.imaging;

import java.util.List;

public class DocumentService {

    private final ImagingStore store;

    DocumentService(ImagingStore store) {
        this.store = store;
    }

    /**
     * Creates a document of the application from uploaded content and field values; fields left
     * out have no value.
     *
     * @param uploadToken the token DocumentContentService.uploadDocument returned
     * @param application the application, found by its id
     * @param fieldValues values of the application's fields
     * @param useFieldDefaults accepted and not used by this stand-in
     * @return the id of the new document
     * @throws ImagingException when the application does not exist or a required field has no
     *             value
     */
    public String createDocument(String uploadToken, NameId application, List<Document.FieldValue> fieldValues,
            boolean useFieldDefaults) throws ImagingException {
        return store.createDocument(uploadToken, application.getId(), fieldValues);
    }

    /**
     * Locks the document against changes by others; fails when it is locked already.
     */
    public void lockDocument(String documentId, Document.SectionSet sections) throws ImagingException {
        store.lock(documentId);
    }

    public void unlockDocument(String documentId) throws ImagingException {
        store.unlock(documentId);
    }

    /**
     * Applies the page changes in order.
     */
    public void modifyPageOrder(String documentId, List<PageChange> changes) throws ImagingException {
        for (PageChange change : changes) {
            if (change.getChangeType() == PageChange.ChangeType.AppendPage) {
                store.appendPage(documentId, change.getUploadToken());
            }
        }
    }
}
