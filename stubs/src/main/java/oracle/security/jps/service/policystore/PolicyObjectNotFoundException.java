/*
 * Stand-in for oracle.security.jps.service.policystore.PolicyObjectNotFoundException: the policy
 * object asked for (application role, resource, resource type, grant) is not in the store.
 */
package oracle.security.jps.service.policystore;

public class PolicyObjectNotFoundException extends PolicyStoreException {

    private static final long serialVersionUID = 1L;

    public PolicyObjectNotFoundException(String message) {
        super(message);
    }
}
