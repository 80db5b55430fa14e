/*
 * Stand-in for oracle.security.jps.service.policystore.info.common.InvalidArgumentException: a
 * policy object was described with an argument it cannot be built from.
 */
package oracle.security.jps.service.policystore.info.common;

import oracle.security.jps.service.policystore.PolicyStoreException;

public class InvalidArgumentException extends PolicyStoreException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}
