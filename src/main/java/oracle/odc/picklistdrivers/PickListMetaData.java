/*
 * One named setting of a picklist driver's configuration. A database picklist source stores its
 * settings as a serialized map of these, keyed by name, with String or Integer values.
 */
package oracle.odc.picklistdrivers;

import java.io.Serializable;

public class PickListMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
