/*
 * Reply of the document server when a metadata collection is assigned to a folder. On failure the
 * error key tells a missing collection (csMetaCollectionDoesntExist) from other errors.
 */
package oracle.odc.commit.docs.docspojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Other properties in the reply are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssignCollectionResponse {

    private String errorCode;
    private String errorKey;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorKey() {
        return errorKey;
    }

    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
