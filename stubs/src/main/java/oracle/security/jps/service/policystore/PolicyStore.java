/*
 * Stand-in for oracle.security.jps.service.policystore.PolicyStore. The application policies are
 * kept in memory in one JVM-wide map, which serves one server process; every PolicyStore instance
 * works on that map. An application policy is created the first time it is asked for, as
 * deployment brings an application's policy into the store: it starts with one application role
 * per group of the users-and-groups list capture-users.properties (class path root, lines
 * "user = password,group,group..."), named like the group and holding that group as its member,
 * the way the host maps each group to the role of the same name.
 */
package oracle.security.jps.service.policystore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PolicyStore {

    private static final String USERS_FILE = "capture-users.properties";
    private static final Map<String, ApplicationPolicy> POLICIES = new LinkedHashMap<String, ApplicationPolicy>();

    /**
     * Returns the application policy of this name, creating it on first use. A users-and-groups
     * list that cannot be read raises PolicyStoreException.
     */
    public ApplicationPolicy getApplicationPolicy(String applicationName) throws PolicyStoreException {
        synchronized (POLICIES) {
            ApplicationPolicy policy = POLICIES.get(applicationName);
            if (policy == null) {
                policy = new ApplicationPolicy(applicationName, readGroups());
                POLICIES.put(applicationName, policy);
            }
            return policy;
        }
    }

    public PolicyStoreType getPolicyStoreType() {
        return PolicyStoreType.XML;
    }

    /**
     * The names of the application policies in the store. The store's part of SubjectUtil's role
     * check, which looks in every policy held; not a member the product code calls.
     */
    public Set<String> getApplicationPolicyNames() {
        synchronized (POLICIES) {
            return new HashSet<String>(POLICIES.keySet());
        }
    }

    private static Set<String> readGroups() throws PolicyStoreException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = PolicyStore.class.getClassLoader();
        }
        Properties users = new Properties();
        try (InputStream in = loader.getResourceAsStream(USERS_FILE)) {
            if (in == null) {
                throw new PolicyStoreException(USERS_FILE + " is not on the class path");
            }
            users.load(in);
        } catch (IOException e) {
            throw new PolicyStoreException("Cannot read " + USERS_FILE + ": " + e.getMessage());
        }
        Set<String> groups = new LinkedHashSet<String>();
        for (String user : users.stringPropertyNames()) {
            String[] passwordAndGroups = users.getProperty(user).split(",");
            for (int i = 1; i < passwordAndGroups.length; i++) {
                if (!passwordAndGroups[i].trim().isEmpty()) {
                    groups.add(passwordAndGroups[i].trim());
                }
            }
        }
        return groups;
    }
}
