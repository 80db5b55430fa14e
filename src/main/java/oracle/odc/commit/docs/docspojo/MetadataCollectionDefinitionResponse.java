/*
 * Reply of the document server for a metadata collection: the fields it defines, in server
 * order. items is null when the reply lists none.
 */
package oracle.odc.commit.docs.docspojo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Other properties in the reply are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataCollectionDefinitionResponse {

    private List<FieldItem> items;

    public List<FieldItem> getItems() {
        return items;
    }

    public void setItems(List<FieldItem> items) {
        this.items = items;
    }
}
