/*
 * Stand-in for oracle.security.jps.JpsException, the checked exception at the root of the platform
 * security services' failures (policy store, credential store, service lookup).
 */
package oracle.security.jps;

public class JpsException extends Exception {

    private static final long serialVersionUID = 1L;

    public JpsException(String message) {
        super(message);
    }
}
