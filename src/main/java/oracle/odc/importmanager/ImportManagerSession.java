/*
 * Local EJB business interface of the import manager, used by the import sources, the import
 * processor and the import job scheduler.
 */
package oracle.odc.importmanager;

import javax.ejb.Local;

@Local
public interface ImportManagerSession extends ImportManager {

}
