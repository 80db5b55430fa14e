/*
 * Stand-in for oracle.security.jps.service.policystore.info.PrincipalEntry, the description of a
 * principal in a policy (grantee or role member): its type, which here is its class name, and its
 * name.
 */
package oracle.security.jps.service.policystore.info;

import java.security.Principal;

public interface PrincipalEntry {

    String getType();

    String getClassName();

    String getName();

    String getDisplayName();

    /**
     * The principal this entry describes.
     */
    Principal getPrincipal();
}
