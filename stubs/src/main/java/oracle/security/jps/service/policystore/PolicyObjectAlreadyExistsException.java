/*
 * Stand-in for oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException: the
 * policy object to be created (resource, resource type, grant, role member) is already in the store.
 */
package oracle.security.jps.service.policystore;

public class PolicyObjectAlreadyExistsException extends PolicyStoreException {

    private static final long serialVersionUID = 1L;

    public PolicyObjectAlreadyExistsException(String message) {
        super(message);
    }
}
