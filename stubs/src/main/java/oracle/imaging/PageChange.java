/*
 * Stand-in for oracle.imaging.PageChange, one change to the pages of a stored document, made with
 * DocumentService.modifyPageOrder.
 */
package oracle.imaging;

public class PageChange {

    public enum ChangeType {
        /**
         * Adds the uploaded content after the document's last page.
         */
        AppendPage
    }

    private final ChangeType changeType;
    private String uploadToken;

    public PageChange(ChangeType changeType) {
        this.changeType = changeType;
    }

    /**
     * @param uploadToken the token DocumentContentService.uploadDocument returned for the content
     */
    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    ChangeType getChangeType() {
        return changeType;
    }

    String getUploadToken() {
        return uploadToken;
    }
}
