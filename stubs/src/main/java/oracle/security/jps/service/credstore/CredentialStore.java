/*
 * Stand-in for oracle.security.jps.service.credstore.CredentialStore. The credential maps (map name
 * to credentials by key) are kept in memory in one JVM-wide map, which serves one server process;
 * every CredentialStore instance works on it. Putting a credential into a map that does not exist
 * creates the map.
 */
package oracle.security.jps.service.credstore;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialStore {

    private static final Map<String, CredentialMap> MAPS = new ConcurrentHashMap<String, CredentialMap>();

    public boolean containsMap(String mapName) {
        return MAPS.containsKey(mapName);
    }

    public boolean containsCredential(String mapName, String key) {
        CredentialMap map = MAPS.get(mapName);
        return map != null && map.containsKey(key);
    }

    /**
     * The credential under the key, or null when the map or the key is absent.
     */
    public Credential getCredential(String mapName, String key) {
        CredentialMap map = MAPS.get(mapName);
        return map == null ? null : map.getCredential(key);
    }

    /**
     * The map of this name, or null when there is none.
     */
    public CredentialMap getCredentialMap(String mapName) {
        return MAPS.get(mapName);
    }

    public Set<String> getMapNames() {
        return new HashSet<String>(MAPS.keySet());
    }

    /**
     * Puts the credential under the key, replacing one already there.
     */
    public void setCredential(String mapName, String key, Credential credential) {
        MAPS.computeIfAbsent(mapName, name -> new CredentialMap()).credentials.put(key, credential);
    }

    /**
     * A missing map or key raises CredentialNotFoundException.
     */
    public void deleteCredential(String mapName, String key) throws CredentialNotFoundException {
        CredentialMap map = MAPS.get(mapName);
        if (map == null || map.credentials.remove(key) == null) {
            throw new CredentialNotFoundException("No credential " + key + " in map " + mapName);
        }
    }

    /**
     * A missing map raises CredentialNotFoundException.
     */
    public void deleteCredentialMap(String mapName) throws CredentialNotFoundException {
        if (MAPS.remove(mapName) == null) {
            throw new CredentialNotFoundException("No credential map " + mapName);
        }
    }
}
