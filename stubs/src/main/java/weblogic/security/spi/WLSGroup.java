/*
 * Stand-in for weblogic.security.spi.WLSGroup, the kind of a group principal.
 */
package weblogic.security.spi;

import weblogic.security.principal.WLSPrincipal;

public interface WLSGroup extends WLSPrincipal {
}
