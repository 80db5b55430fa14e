/*
 * Wraps the platform CredentialStore so Capture code can create, read, replace and delete password
 * credentials and credential maps, limited to maps whose names start with CAPTURE_MAP_PREFIX. A
 * single lazily created instance shares one store that is looked up once from JpsServiceLocator.
 * Each public store operation first validates the map name and then runs the store call inside
 * AccessController.doPrivileged. Any checked failure is logged at INFO and its underlying
 * exception is rethrown wrapped in CaptureException. setCredential and deleteWorkspaceMaps are
 * built on deleteCredential and deleteCredentialMap, so the rules of those two methods apply to
 * them as well.
 */
package oracle.odc.security;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.odc.exception.CaptureException;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.JpsServiceLocator;
import oracle.security.jps.service.credstore.CredStoreException;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialExpiredException;
import oracle.security.jps.service.credstore.CredentialFactory;
import oracle.security.jps.service.credstore.CredentialInvalidException;
import oracle.security.jps.service.credstore.CredentialMap;
import oracle.security.jps.service.credstore.CredentialNotFoundException;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * Singleton class used to access Capture specific credentials
 * held in the CredentialStore.  The users of this class should obtain the
 * instance of the class by using {@link CaptureCSF#getInstance()}
 */
public class CaptureCSF {

    /**
     * Prefix for capture credential maps.
     */
    public static final String CAPTURE_MAP_PREFIX = "Capture_";

    /**
     * Capture Logger Object
     */
    private static final Logger LOGGER = Logger.getLogger(CaptureOPSS.class.getName());
    /**
     * The CredentialStore obtained from the JpsServiceLocator
     */
    private CredentialStore store = null;

    /**
     * The private constructor for the CaptureCSF class.
     * This will get the CredentialStore service from the JpsServiceLocator.
     */
    private CaptureCSF() {
        // Delegates to the package constructor, so the looked-up store and a store supplied by
        // other package code follow the same path. The lookup runs once, when the holder class
        // builds the singleton.
        this(lookupCredentialStore());
    }

    /*
     * Package-protected constructor taking the credential store to use
     */
    CaptureCSF(CredentialStore store) {
        // The store is kept exactly as given, including null. Every later operation calls it from
        // inside a privileged block.
        this.store = store;
    }

    /**
     * A JpsException is logged at SEVERE and swallowed, and null is returned, so building the
     * singleton never fails because of this lookup.
     */
    private static CredentialStore lookupCredentialStore() {
        try {
            JpsServiceLocator serviceLocator = JpsServiceLocator.getServiceLocator();

            return serviceLocator.lookup(CredentialStore.class);
        } catch (JpsException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);

            return null;
        }
    }

    /**
     * Returns the single instance of {@link CaptureCSF}.
     * <p>
     * @return A CaptureCSF object
     * </p>
     */
    public static CaptureCSF getInstance() {
        // INSTANCE is created on the first call here, when the JVM initializes CaptureCSFHolder.
        // Class initialization runs once, so concurrent first callers all receive the same object.
        return CaptureCSFHolder.INSTANCE;
    }

    /**
     * Creates a new password credential
     * <p>
     * @param name a name for the password credential
     * @param password a password
     * @return a new password credential
     * @throws CaptureException Wraps any exceptions thrown during the
     *                          password credential creation
     * </p>
     */
    public PasswordCredential createPasswordCredential(final String name, final char[] password) throws CaptureException {

        PasswordCredential cred = null;
        try {
            // The factory call runs privileged, so it is checked against this class's permissions
            // rather than those of every caller on the stack. The factory receives a copy of the
            // password, not the caller's array.
            cred = AccessController.doPrivileged(new PrivilegedExceptionAction<PasswordCredential>() {
                @Override
                public PasswordCredential run() throws CredentialExpiredException, CredStoreException,
                                                       CredentialInvalidException {
                    return CredentialFactory
                        .newPasswordCredential(name, Arrays.copyOf(password, password.length));
                }
            });
        } catch (PrivilegedActionException e) {
            // The wrapper carries the checked exception thrown from run. That cause, not the
            // wrapper, is placed in the CaptureException.
            LOGGER.log(Level.INFO, e.getMessage(), e);
            Exception internalException = e.getException();
            throw new CaptureException(internalException);
        } finally {
            // Runs on both success and failure and overwrites every element of the caller's array
            // with spaces. A caller therefore cannot reuse the password array after this call.
            Arrays.fill(password, ' ');
        }
        return cred;
    }

    /**
     * Retrieves a credential from a credential map using the key passed in.
     * <p>
     * @param map the credential map name
     * @param key the key used to identify the credential to retrieve
     * @return the credential, or null if the map holds no credential for the key
     * @throws CaptureException Wraps any exceptions thrown during the retrieval
     *                          of the credential
     * </p>
     */
    public Credential getCredential(final String map, final String key) throws CaptureException {
        Credential cred = null;
        // Validation happens before the privileged block, so a name outside the Capture prefix
        // throws CaptureException without touching the store.
        validateCaptureMapName(map);

        try {
            cred = AccessController.doPrivileged(new PrivilegedExceptionAction<Credential>() {
                @Override
                public Credential run() throws CredentialExpiredException, CredStoreException,
                                               CredentialInvalidException {
                    // Checking containsCredential first turns a missing key into a null result.
                    // For example, a lookup of key ftp in map Capture_A, when that map holds no
                    // ftp entry, returns null.
                    if (store.containsCredential(map, key)) {
                        return store.getCredential(map, key);
                    } else {
                        return null;
                    }
                }
            });
        } catch (PrivilegedActionException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            Exception internalException = e.getException();
            throw new CaptureException(internalException);
        }

        return cred;
    }

    /**
     * Get a credential map from the underlying credential store.
     * <p>
     * @param mapName name of the credential map to access
     * @return A CredentialMap object set on the credential map
     * @throws CaptureException Wraps any exceptions thrown during the retrieval
     *                          of the map
     * </p>
     */
    public CredentialMap getCredentialMap(final String mapName) throws CaptureException {

        CredentialMap map = null;
        validateCaptureMapName(mapName);

        try {
            map = AccessController.doPrivileged(new PrivilegedExceptionAction<CredentialMap>() {
                @Override
                public CredentialMap run() throws CredentialExpiredException, CredStoreException,
                                               CredentialInvalidException {
                    // Returns whatever the store gives for this name. No existence check is made
                    // here, unlike in deleteCredentialMap.
                    return store.getCredentialMap(mapName);
                }
            });
        } catch (PrivilegedActionException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            Exception internalException = e.getException();
            throw new CaptureException(internalException);
        }

        return map;
    }

    /**
     * Puts a new credential into an existing credential map.
     * <br><strong>Note:</strong> If the key is already used (the map already
     * contains a credential with this name), this call will delete the old one
     * first, then add it again.
     * <p>
     * @param map  a credential map name
     * @param key the key or name of the credential to be stored
     * @param cred a credential to store
     * @throws CaptureException Wraps any exceptions thrown during storage of
     *                          the credential
     * </p>
     */
    public void setCredential(final String map, final String key,
                              final Credential cred) throws CaptureException {
        validateCaptureMapName(map);

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {

                @Override
                public String run() throws CredentialNotFoundException,
                                           CredStoreException,
                                           CredentialInvalidException, CaptureException {
                    // If the key exists, then delete it so it can be added again.
                    if (store.containsCredential(map, key)) {
                        // Replacement is done as a delete followed by a set, not an overwrite.
                        // deleteCredential validates the map again and opens its own privileged
                        // block. A CaptureException it throws leaves run as a checked exception
                        // and is wrapped once more by the catch below.
                        deleteCredential(map, key);
                    }
                    // Runs whether or not an old entry was removed, so a new key is simply added.
                    store.setCredential(map, key, cred);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            Exception internalException = e.getException();
            throw new CaptureException(internalException);
        }
    }

    /**
     * Deletes a credential with a specified key in a credential map
     * <p>
     * @param map the Capture name of the credential map
     * @param key the key (or the "name")
     * @throws CaptureException Wraps any exceptions thrown during the deletion
     *                          of the request credential
     * </p>
     */
    public void deleteCredential(final String map, final String key) throws CaptureException {
        validateCaptureMapName(map);

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {

                @Override
                public String run() throws CredentialNotFoundException,
                                           CredStoreException {
                    // No existence check is made first, so a missing key is handled however the
                    // store handles it. Any checked exception from the store is wrapped in
                    // CaptureException.
                    store.deleteCredential(map, key);
                    return null;
                }
            });

        } catch (PrivilegedActionException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            Exception internalException = e.getException();
            throw new CaptureException(internalException);
        }
    }

    /**
     * Deletes the credential maps of a given workspace.
     * Any credential maps whose name contains "Capture_" + workspace ID will be deleted.
     * <p>
     * @param workspaceID    The workspace ID to match
     * @throws CaptureException Wraps any exceptions thrown during the deletion
     *                          of the request credential maps
     * </p>
     */
    public void deleteWorkspaceMaps(String workspaceID) throws CaptureException {
        // A failure partway through leaves the maps already processed deleted. Every exception,
        // CaptureException included, is wrapped again in a new CaptureException.
        try {
            // Get only the workspace map names
            Set<String> workspaceMaps = findWorkspaceMapNames(workspaceID);
            // Delete all the workspace maps
            for (String name : workspaceMaps) {
                // Each matched name must also pass the prefix check in deleteCredentialMap. A name
                // that contains the pattern but does not start with it throws there, which ends
                // the loop.
                deleteCredentialMap(name);
            }
        } catch (Exception e) {
            throw new CaptureException(e);
        }
    }

    /**
     * Deletes a credential map.
     * <br><strong>Note:</strong> This method only allows the deletion of Capture
     * credential maps.
     * <p>
     * @param map a credential map name
     * @throws CaptureException Wraps any exceptions thrown during the deletion
     *                          of the request credential map
     * </p>
     */
    public void deleteCredentialMap(final String map) throws CaptureException {

        validateCaptureMapName(map);

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {

                @Override
                public String run() throws CredentialNotFoundException,
                                           CredStoreException {
                    // The containsMap check makes deleting an absent map a no-op, so repeating the
                    // call for the same name succeeds.
                    if (store.containsMap(map)) {
                        store.deleteCredentialMap(map);
                    }
                    return null;
                }
            });

        } catch (PrivilegedActionException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            Exception internalException = e.getException();
            throw new CaptureException(internalException);
        }
    }

    /*
     * Returns a set of map names for the matching workspace
     */
    private Set<String> findWorkspaceMapNames(String workspaceID) throws CredStoreException {

        // A separate set is built and iterated by the caller, so deleting maps while looping does
        // not touch the collection being iterated.
        Set<String> workspaceMapNames = new HashSet<String>();
        Set<String> mapNames;
        try {
            mapNames = AccessController.doPrivileged(new PrivilegedExceptionAction<Set<String>>() {
                @Override
                public Set<String> run() throws CredStoreException {
                    return store.getMapNames();
                }
            });
        } catch (PrivilegedActionException e) {
            throw (CredStoreException) e.getException();
        }
        for (String name : mapNames) {
            // If the name contains the capture prefix and workspace ID, add this map name
            if (name.contains(CAPTURE_MAP_PREFIX + workspaceID)) {
                workspaceMapNames.add(name);
            }
        }
        return workspaceMapNames;
    }

    /**
     * Validates the map name to make sure it has the Capture specific prefix.
     *
     * @param map the map name to validate
     * @throws CaptureException If the map name is invalid.
     */
    private void validateCaptureMapName(String map) throws CaptureException {
        // The prefix test is case-sensitive. A null name or capture_X throws, while Capture_X
        // passes.
        if (map != null && map.startsWith(CAPTURE_MAP_PREFIX)) {
            return;
        } else {
            throw new CaptureException("Credential map access is restricted " +
                     "to the Capture namespace.");
        }
    }

    /**
     * Holds the singleton in its own nested class, so the store lookup is deferred until
     * getInstance first touches INSTANCE, not when CaptureCSF itself is loaded.
     */
    private static final class CaptureCSFHolder {

        private static final CaptureCSF INSTANCE = new CaptureCSF();
    }
}
