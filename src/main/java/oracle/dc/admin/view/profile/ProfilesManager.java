/*
 * Manager of the capture profile list of a workspace. The workspace detail page hands it the
 * profile table through WorkspaceDetailBacking when it binds that table.
 */
package oracle.dc.admin.view.profile;

import java.io.Serializable;

import oracle.adf.view.rich.component.rich.data.RichTable;

public class ProfilesManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The page component; transient, since a component is not kept when the bean is serialized.
     */
    private transient RichTable profileTable;

    public ProfilesManager() {
    }

    public void setProfileTable(RichTable profileTable) {
        this.profileTable = profileTable;
    }
}
