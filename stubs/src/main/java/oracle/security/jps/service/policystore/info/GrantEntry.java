/*
 * Stand-in for oracle.security.jps.service.policystore.info.GrantEntry, one grant of an
 * application policy: the permissions given together to a grantee.
 */
package oracle.security.jps.service.policystore.info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GrantEntry {

    private final GranteeEntry granteeEntry;
    private final List<PermissionEntry> permissionEntries;

    public GrantEntry(GranteeEntry granteeEntry, List<PermissionEntry> permissionEntries) {
        this.granteeEntry = granteeEntry;
        this.permissionEntries = Collections.unmodifiableList(new ArrayList<PermissionEntry>(permissionEntries));
    }

    public GranteeEntry getGranteeEntry() {
        return granteeEntry;
    }

    public List<PermissionEntry> getPermissionEntries() {
        return permissionEntries;
    }
}
