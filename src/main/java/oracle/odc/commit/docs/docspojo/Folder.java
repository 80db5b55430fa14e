/*
 * A folder as the document server describes it (the caller's home folder or a folder read by ID);
 * the callers use its name.
 */
package oracle.odc.commit.docs.docspojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Other properties of the folder are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Folder {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
