/*
 * Stand-in for oracle.security.jps.service.policystore.info.InfoFactory, which builds the entries
 * that describe principals, permissions and granted resource actions. A principal entry is typed
 * by the principal's class; the host's user and group principal classes
 * (org.glassfish.security.common.PrincipalImpl and Group, which the caller principal of an EJB
 * call is) are entered as the WebLogic user and group principal classes the policy code expects.
 */
package oracle.security.jps.service.policystore.info;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;

public final class InfoFactory {

    private static final Map<String, String> HOST_PRINCIPAL_CLASSES = new HashMap<String, String>();

    static {
        HOST_PRINCIPAL_CLASSES.put("org.glassfish.security.common.PrincipalImpl", "weblogic.security.principal.WLSUserImpl");
        HOST_PRINCIPAL_CLASSES.put("org.glassfish.security.common.Group", "weblogic.security.principal.WLSGroupImpl");
    }

    private InfoFactory() {
    }

    /**
     * A null class name or name raises InvalidArgumentException, as an entry is known by both.
     */
    public static PrincipalEntry newPrincipalEntry(String className, String name) throws InvalidArgumentException {
        if (className == null || name == null) {
            throw new InvalidArgumentException("A principal entry needs a class name and a name");
        }
        String entered = HOST_PRINCIPAL_CLASSES.get(className);
        return new BasicPrincipalEntry(entered != null ? entered : className, name);
    }

    public static PermissionEntry newPermissionEntry(String resourceTypeName, String permissionClassName,
            String targetName, String actions) {
        return new PermissionEntry(resourceTypeName, permissionClassName, targetName, actions);
    }

    /**
     * The actions granted on one resource; the application name is not kept.
     */
    public static ResourceActionsEntry newResourceActionsEntry(String resourceTypeName, String resourceName,
            Set<String> actions, String applicationName) {
        return new ResourceActionsEntry(new ResourceEntry(resourceName, null, null, resourceTypeName), actions);
    }
}
