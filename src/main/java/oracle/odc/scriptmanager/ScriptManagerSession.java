/*
 * Local EJB business interface of the script manager, used by the processors and the script
 * exchange handler to load scripts.
 */
package oracle.odc.scriptmanager;

import javax.ejb.Local;

@Local
public interface ScriptManagerSession extends ScriptManager {

}
