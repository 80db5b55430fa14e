/*
 * Stand-in for oracle.igf.ids.UserManager, the user search of the identity directory.
 */
package oracle.igf.ids;

import java.util.List;
import java.util.Map;

public class UserManager {

    private final Map<String, List<String>> usersAndGroups;

    UserManager(Map<String, List<String>> usersAndGroups) {
        this.usersAndGroups = usersAndGroups;
    }

    /**
     * The user whose attribute (name, guid or uniquename) equals the value; none raises
     * EntityNotFoundException.
     */
    public User searchUser(String attributeName, String value, ReadOptions options) throws IDSException {
        for (Map.Entry<String, List<String>> user : usersAndGroups.entrySet()) {
            User candidate = new User(user.getKey(), user.getValue());
            if (value != null && value.equals(candidate.getAttributeValue(attributeName))) {
                return candidate;
            }
        }
        throw new EntityNotFoundException("No user with " + attributeName + " " + value);
    }
}
