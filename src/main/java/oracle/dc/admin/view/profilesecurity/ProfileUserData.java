/*
 * A user or group that is granted, or is to be granted or revoked, access to a capture profile:
 * its principal name and its member type, CaptureOPSS.SECURITY_TYPE_USER or SECURITY_TYPE_GROUP.
 */
package oracle.dc.admin.view.profilesecurity;

import java.io.Serializable;

public class ProfileUserData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int memberType;

    public ProfileUserData(String name, int memberType) {
        this.name = name;
        this.memberType = memberType;
    }

    public String getName() {
        return name;
    }

    public int getMemberType() {
        return memberType;
    }
}
