/*
 * Local EJB business interface of the system manager, used by the processors, the lifecycle
 * listener, the import scheduler, the email delivery bean and the management bean. Calls through
 * it skip the role checks that SystemManagerRemote calls go through.
 */
package oracle.odc.systemmanager;

import javax.ejb.Local;

@Local
public interface SystemManagerSession extends SystemManager {

}
