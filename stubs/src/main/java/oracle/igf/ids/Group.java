/*
 * Stand-in for oracle.igf.ids.Group, a group of the identity directory. Its name also serves as
 * guid and unique name.
 */
package oracle.igf.ids;

public class Group {

    private final String name;

    Group(String name) {
        this.name = name;
    }

    /**
     * The value of name, guid or uniquename (all the group name); null for any other attribute.
     */
    public Object getAttributeValue(String attributeName) {
        return "name".equals(attributeName) || "guid".equals(attributeName) || "uniquename".equals(attributeName)
                ? name : null;
    }
}
