/*
 * Stand-in for weblogic.security.spi.WLSUser, the kind of a user principal.
 */
package weblogic.security.spi;

import weblogic.security.principal.WLSPrincipal;

public interface WLSUser extends WLSPrincipal {
}
