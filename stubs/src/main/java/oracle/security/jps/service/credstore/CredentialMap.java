/*
 * Stand-in for oracle.security.jps.service.credstore.CredentialMap, one named map of the credential
 * store: credentials by key. It is the live map of the store, not a copy.
 */
package oracle.security.jps.service.credstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialMap {

    final Map<String, Credential> credentials = new ConcurrentHashMap<String, Credential>();

    CredentialMap() {
    }

    public boolean containsKey(String key) {
        return credentials.containsKey(key);
    }

    /**
     * The credential under the key, or null when there is none.
     */
    public Credential getCredential(String key) {
        return credentials.get(key);
    }
}
