/*
 * Stand-in for oracle.security.jps.service.policystore.PolicyStoreType, the kind of repository
 * behind the policy store. The in-memory store stands in for the file-based (XML) one.
 */
package oracle.security.jps.service.policystore;

public enum PolicyStoreType {
    XML
}
