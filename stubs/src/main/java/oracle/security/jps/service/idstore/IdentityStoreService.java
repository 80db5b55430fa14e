/*
 * Stand-in for oracle.security.jps.service.idstore.IdentityStoreService, the service that opens
 * the identity directory of the server's users and groups.
 */
package oracle.security.jps.service.idstore;

import oracle.igf.ids.IdentityDirectory;

public class IdentityStoreService {

    public IdentityDirectory getIdentityStore() {
        return new IdentityDirectory();
    }
}
