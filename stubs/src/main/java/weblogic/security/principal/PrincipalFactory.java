/*
 * Stand-in for weblogic.security.principal.PrincipalFactory, which makes user and group principals.
 * A principal is known by its name (names are unique in the server's realm), so the guid and
 * unique name given are not kept.
 */
package weblogic.security.principal;

import weblogic.security.spi.WLSGroup;
import weblogic.security.spi.WLSUser;

public class PrincipalFactory {

    private static final PrincipalFactory FACTORY = new PrincipalFactory();

    private PrincipalFactory() {
    }

    public static PrincipalFactory getInstance() {
        return FACTORY;
    }

    public WLSUser createWLSUser(String name, String guid, String uniqueName) {
        return new WLSUserImpl(name);
    }

    public WLSGroup createWLSGroup(String name, String guid, String uniqueName) {
        return new WLSGroupImpl(name);
    }
}
