/*
 * Stand-in for oracle.security.jps.service.JpsServiceLocator, a shortcut to the services of the
 * server's security context.
 */
package oracle.security.jps.service;

import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;

public class JpsServiceLocator {

    private static final JpsServiceLocator LOCATOR = new JpsServiceLocator();

    private JpsServiceLocator() {
    }

    public static JpsServiceLocator getServiceLocator() {
        return LOCATOR;
    }

    /**
     * Returns the context's service of this type; see JpsContext.getServiceInstance.
     */
    public <T> T lookup(Class<T> serviceType) throws JpsException {
        return JpsContextFactory.getContextFactory().getContext().getServiceInstance(serviceType);
    }
}
