/*
 * Stand-in for oracle.security.jps.JpsContext, the security context that serves the policy store,
 * the credential store and the identity store service. Each of them keeps its data in one
 * JVM-wide place, so every instance handed out works on the same data.
 */
package oracle.security.jps;

import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.idstore.IdentityStoreService;
import oracle.security.jps.service.policystore.PolicyStore;

public class JpsContext {

    JpsContext() {
    }

    /**
     * Returns the service of the given type; a type other than the three above raises JpsException.
     */
    public <T> T getServiceInstance(Class<T> serviceType) throws JpsException {
        if (serviceType == PolicyStore.class) {
            return serviceType.cast(new PolicyStore());
        }
        if (serviceType == CredentialStore.class) {
            return serviceType.cast(new CredentialStore());
        }
        if (serviceType == IdentityStoreService.class) {
            return serviceType.cast(new IdentityStoreService());
        }
        throw new JpsException("No security service of type " + serviceType.getName());
    }
}
