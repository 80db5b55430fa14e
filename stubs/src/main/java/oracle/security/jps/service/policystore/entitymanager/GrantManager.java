/*
 * Stand-in for oracle.security.jps.service.policystore.entitymanager.GrantManager, the search over
 * an application policy's grants.
 */
package oracle.security.jps.service.policystore.entitymanager;

import java.util.List;

import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.search.GrantSearchQuery;

public interface GrantManager {

    /**
     * The grants that meet the query.
     */
    List<GrantEntry> getGrants(GrantSearchQuery query) throws PolicyStoreException;
}
