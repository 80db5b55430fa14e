/*
 * Managed bean for the console's list of capture workspaces. Its class name is also the name of
 * the logger AdminUtil.getLogger gives to every console bean.
 */
package oracle.dc.admin.view.workspace;

import java.io.Serializable;

public class WorkspacesManager implements Serializable {

    private static final long serialVersionUID = 1L;

    public WorkspacesManager() {
    }
}
