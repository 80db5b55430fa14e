/*
 * Reply of the document server for a folder: a listing of its items (GET .../items), or the
 * folder just created (POST), whose ID and name the driver uses. On a failed creation the error
 * code and message are set.
 */
package oracle.odc.commit.docs.docspojo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Other properties in the reply are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderItems {

    private String id;
    private String name;
    private List<Item> items;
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

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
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
