/*
 * Stand-in for oracle.security.jps.service.policystore.search.GrantSearchQuery, a query over the
 * grants of an application policy. A simple query matches a grant when one of its grantee
 * principals (PRINCIPAL_NAME), or one of its permissions' targets (RESOURCE_NAME) or resource types
 * (RESOURCETYPE_NAME) matches the value; a complex query combines child queries, all of which must
 * match unless isORMatch is set. Negation inverts the result.
 */
package oracle.security.jps.service.policystore.search;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import oracle.security.jps.search.SearchQuery;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;

public class GrantSearchQuery extends SearchQuery implements Predicate<GrantEntry> {

    public enum SEARCH_PROPERTY {
        PRINCIPAL_NAME,
        RESOURCE_NAME,
        RESOURCETYPE_NAME
    }

    private final SEARCH_PROPERTY property;
    private final String value;
    private final MATCHER matcher;
    private final List<GrantSearchQuery> queries;
    private final boolean orMatch;
    private final boolean negation;

    /**
     * A simple query. EQUALITY is the only comparator, so it is not kept.
     */
    public GrantSearchQuery(SEARCH_PROPERTY property, boolean negation, ComparatorType comparator, String value,
            MATCHER matcher) {
        this.property = property;
        this.negation = negation;
        this.value = value;
        this.matcher = matcher;
        this.queries = null;
        this.orMatch = false;
    }

    /**
     * A complex query over child queries.
     */
    public GrantSearchQuery(List<GrantSearchQuery> queries, boolean negation, boolean isORMatch) {
        this.property = null;
        this.negation = negation;
        this.value = null;
        this.matcher = null;
        this.queries = new ArrayList<GrantSearchQuery>(queries);
        this.orMatch = isORMatch;
    }

    /**
     * Tells whether the grant meets this query; GrantManager.getGrants runs it over the stored grants.
     */
    @Override
    public boolean test(GrantEntry grant) {
        boolean result;
        if (queries != null) {
            result = orMatch ? queries.stream().anyMatch(q -> q.test(grant)) : queries.stream().allMatch(q -> q.test(grant));
        } else if (property == SEARCH_PROPERTY.PRINCIPAL_NAME) {
            result = false;
            for (PrincipalEntry principal : grant.getGranteeEntry().getPrincipalEntries()) {
                result |= matches(principal.getName(), value, matcher);
            }
        } else {
            result = false;
            for (PermissionEntry permission : grant.getPermissionEntries()) {
                String candidate = property == SEARCH_PROPERTY.RESOURCE_NAME
                        ? permission.getTargetName() : permission.getResourceTypeName();
                result |= matches(candidate, value, matcher);
            }
        }
        return result != negation;
    }
}
