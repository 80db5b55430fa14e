/*
 * Stand-in for oracle.security.jps.service.policystore.entitymanager.AppRoleManager, the
 * application roles of an application policy.
 */
package oracle.security.jps.service.policystore.entitymanager;

import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.AppRoleEntry;

public interface AppRoleManager {

    /**
     * The application role; a missing one raises PolicyObjectNotFoundException.
     */
    AppRoleEntry getAppRole(String name) throws PolicyStoreException;
}
