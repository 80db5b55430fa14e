/*
 * Stand-in for oracle.security.jps.service.policystore.search.ComparatorType, how a searched
 * property is compared with the value; the string rule itself is the query's MATCHER.
 */
package oracle.security.jps.service.policystore.search;

public enum ComparatorType {
    EQUALITY
}
