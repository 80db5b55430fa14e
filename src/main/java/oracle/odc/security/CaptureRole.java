/*
 * A group identity, as found among the members of an application role or the grantees of a
 * workspace or object.
 */
package oracle.odc.security;

public class CaptureRole extends CaptureIdentity {

    private static final long serialVersionUID = 1L;

    public CaptureRole(String name, String displayName) {
        super(name, displayName);
    }
}
