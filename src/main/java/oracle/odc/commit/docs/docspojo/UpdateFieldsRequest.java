/*
 * Body of the request that changes a metadata collection's fields: comma-separated lists of
 * fields to add and to remove, and the settings value ("enable").
 */
package oracle.odc.commit.docs.docspojo;

/**
 * Written as JSON through its getters.
 */
public class UpdateFieldsRequest {

    private String addFields;
    private String removeFields;
    private String settings;

    public String getAddFields() {
        return addFields;
    }

    public void setAddFields(String addFields) {
        this.addFields = addFields;
    }

    public String getRemoveFields() {
        return removeFields;
    }

    public void setRemoveFields(String removeFields) {
        this.removeFields = removeFields;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }
}
