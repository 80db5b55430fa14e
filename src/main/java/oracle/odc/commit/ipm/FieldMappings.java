/*
 * The field mappings of an imaging commit profile, keyed by imaging field name, together with the
 * name and id of the imaging application (direct commit) or input definition (input agent commit)
 * they belong to, and the commit mode they were made for.
 */
package oracle.odc.commit.ipm;

import java.util.HashMap;

public class FieldMappings extends HashMap<String, FieldMapping> {

    private static final long serialVersionUID = 1L;

    /**
     * 1 for direct commit, 2 for input agent commit, 0 when neither is chosen.
     */
    private int mode = 0;
    /**
     * Empty and 0 until an application or input definition is chosen.
     */
    private String name = "";
    private long id = 0;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
