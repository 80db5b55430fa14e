/*
 * Remote EJB business interface of the import manager, looked up by the management bean to read,
 * check and delete import HA tokens.
 */
package oracle.odc.importmanager;

import javax.ejb.Remote;

@Remote
public interface ImportManagerSessionRemote extends ImportManager {

}
