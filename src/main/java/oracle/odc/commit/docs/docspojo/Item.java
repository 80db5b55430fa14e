/*
 * An entry of a folder listing, or the reply to a file upload: its ID, name, type ("folder" for
 * folders) and size in bytes as text. On a failed upload the error code and message are set.
 */
package oracle.odc.commit.docs.docspojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Other properties of the item are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {

    private String id;
    private String name;
    private String type;
    private String size;
    private String errorCode;
    private String errorMessage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
