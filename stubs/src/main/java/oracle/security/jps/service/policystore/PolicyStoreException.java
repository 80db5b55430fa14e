/*
 * Stand-in for oracle.security.jps.service.policystore.PolicyStoreException, a failure of a policy
 * store operation.
 */
package oracle.security.jps.service.policystore;

import oracle.security.jps.JpsException;

public class PolicyStoreException extends JpsException {

    private static final long serialVersionUID = 1L;

    public PolicyStoreException(String message) {
        super(message);
    }
}
