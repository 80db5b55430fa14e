/*
 * Stand-in for oracle.imaging.DocumentContentService, which takes document content to the imaging
 * server ahead of the call that adds it to a document.
 */
package oracle.imaging;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;

public class DocumentContentService {

    private final ImagingStore store;

    DocumentContentService(ImagingStore store) {
        this.store = store;
    }

    /**
     * Stores the content under the file name and returns the upload token that
     * DocumentService.createDocument and PageChange.setUploadToken take.
     */
    public String uploadDocument(DataHandler content, String fileName) throws ImagingException {
        try (InputStream in = content.getInputStream()) {
            return store.upload(in, fileName);
        } catch (IOException e) {
            throw new ImagingException("Cannot read the content of " + fileName, e);
        }
    }
}
