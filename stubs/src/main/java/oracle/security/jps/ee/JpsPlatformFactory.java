/*
 * Stand-in for oracle.security.jps.ee.JpsPlatformFactory, which tells whether the code runs inside
 * a Java EE container. The host's JACC context, which serves the caller's Subject inside the
 * container, is the test.
 */
package oracle.security.jps.ee;

import javax.security.jacc.PolicyContext;

import oracle.security.jps.JpsException;

public class JpsPlatformFactory {

    private static final JpsPlatformFactory FACTORY = new JpsPlatformFactory();

    private JpsPlatformFactory() {
    }

    /**
     * Declares JpsException as the platform lookup does; the single factory here never fails.
     */
    public static JpsPlatformFactory getPlatformFactory() throws JpsException {
        return FACTORY;
    }

    /**
     * True when the host has registered the JACC handler that serves the container's Subject.
     */
    public static boolean inJEEContainer() {
        return PolicyContext.getHandlerKeys().contains("javax.security.auth.Subject.container");
    }
}
