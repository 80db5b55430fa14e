/*
 * Names the permission class that grants on Capture's policy resources (workspaces and other
 * capture objects) are made of; CaptureOPSS uses it both for the resource types it creates and
 * for the permission entries it grants, revokes and searches.
 */
package oracle.odc.security;

public final class ResourceConstants {
    /** The security store's generic resource permission, named by class. */
    public static final String RESOURCE_PERM_CLASS = "oracle.security.jps.ResourcePermission";

    private ResourceConstants() { }
}
