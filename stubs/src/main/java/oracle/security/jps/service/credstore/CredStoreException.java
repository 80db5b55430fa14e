/*
 * Stand-in for oracle.security.jps.service.credstore.CredStoreException, a failure of a credential
 * store operation.
 */
package oracle.security.jps.service.credstore;

import oracle.security.jps.JpsException;

public class CredStoreException extends JpsException {

    private static final long serialVersionUID = 1L;

    public CredStoreException(String message) {
        super(message);
    }
}
