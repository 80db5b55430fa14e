/*
 * Remote EJB business interface of the workspace manager, looked up by the management bean to
 * export, import, clone and load workspaces and to read or set object properties.
 */
package oracle.odc.workspacemanager;

import javax.ejb.Remote;

@Remote
public interface WorkspaceManagerSessionRemote extends WorkspaceManager {

}
