/*
 * A user or group that can be granted access in Capture, as the name the security store knows it
 * by and a name to show. Lists of identities are returned from remote session bean calls, so the
 * class is serializable; CaptureUser and CaptureRole tell the two kinds apart.
 */
package oracle.odc.security;

import java.io.Serializable;

public abstract class CaptureIdentity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String displayName;

    protected CaptureIdentity(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
