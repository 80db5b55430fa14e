/*
 * Stand-in for oracle.igf.ids.User, a user of the identity directory. Users of the
 * users-and-groups list have unique names, so the name also serves as guid and unique name.
 */
package oracle.igf.ids;

import java.util.ArrayList;
import java.util.List;

public class User {

    private final String name;
    private final List<String> groups;

    User(String name, List<String> groups) {
        this.name = name;
        this.groups = groups;
    }

    /**
     * The value of name, guid or uniquename (all the user name); null for any other attribute.
     */
    public Object getAttributeValue(String attributeName) {
        return "name".equals(attributeName) || "guid".equals(attributeName) || "uniquename".equals(attributeName)
                ? name : null;
    }

    /**
     * The groups the user belongs to. Groups in the list hold users only, so every level gives the
     * same groups; the filter (callers pass null) is not applied.
     */
    public ResultSet<Group> getMemberOfGroups(int nLevels, Object filter, SearchOptions options) {
        List<Group> memberOf = new ArrayList<Group>();
        for (String group : groups) {
            memberOf.add(new Group(group));
        }
        return new ResultSet<Group>(memberOf);
    }
}
