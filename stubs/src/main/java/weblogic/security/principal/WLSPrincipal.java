/*
 * Stand-in for weblogic.security.principal.WLSPrincipal, a principal made by the server's security
 * realm (a user or a group).
 */
package weblogic.security.principal;

import java.security.Principal;

public interface WLSPrincipal extends Principal {
}
