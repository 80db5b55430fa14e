/*
 * Managed bean for the capture workspace being edited in the console. The workspace pages inject
 * it into the managers of the workspace tabs (FieldsManager, StatusManager) as their current
 * workspace.
 */
package oracle.dc.admin.view.workspace;

import java.io.Serializable;

public class WorkspaceManager implements Serializable {

    private static final long serialVersionUID = 1L;

    public WorkspaceManager() {
    }
}
