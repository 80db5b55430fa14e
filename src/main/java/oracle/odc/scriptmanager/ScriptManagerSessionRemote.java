/*
 * Remote EJB business interface of the script manager, looked up by the management bean and bound
 * by the admin console's script pages.
 */
package oracle.odc.scriptmanager;

import javax.ejb.Remote;

@Remote
public interface ScriptManagerSessionRemote extends ScriptManager {

}
