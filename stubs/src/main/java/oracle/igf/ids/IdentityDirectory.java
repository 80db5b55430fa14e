/*
 * Stand-in for oracle.igf.ids.IdentityDirectory, the directory of the server's users and groups.
 * It is fed from the users-and-groups list capture-users.properties at the class path root (lines
 * "user = password,group,group..."), the list the launcher also puts into the host's file realm.
 * The list is read once per JVM.
 */
package oracle.igf.ids;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IdentityDirectory {

    private static final String USERS_FILE = "capture-users.properties";
    private static Map<String, List<String>> usersAndGroups;

    /**
     * A list that cannot be read raises IDSException.
     */
    public UserManager getUserManager() throws IDSException {
        return new UserManager(usersAndGroups());
    }

    private static synchronized Map<String, List<String>> usersAndGroups() throws IDSException {
        if (usersAndGroups == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = IdentityDirectory.class.getClassLoader();
            }
            Properties users = new Properties();
            try (InputStream in = loader.getResourceAsStream(USERS_FILE)) {
                if (in == null) {
                    throw new IDSException(USERS_FILE + " is not on the class path");
                }
                users.load(in);
            } catch (IOException e) {
                throw new IDSException("Cannot read " + USERS_FILE + ": " + e.getMessage());
            }
            Map<String, List<String>> read = new LinkedHashMap<String, List<String>>();
            for (String user : users.stringPropertyNames()) {
                String[] passwordAndGroups = users.getProperty(user).split(",");
                List<String> groups = new ArrayList<String>();
                for (int i = 1; i < passwordAndGroups.length; i++) {
                    if (!passwordAndGroups[i].trim().isEmpty()) {
                        groups.add(passwordAndGroups[i].trim());
                    }
                }
                read.put(user, Collections.unmodifiableList(groups));
            }
            usersAndGroups = Collections.unmodifiableMap(read);
        }
        return usersAndGroups;
    }
}
