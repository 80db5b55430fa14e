/*
 * Remote EJB business interface of the batch manager, looked up by the management bean to list,
 * export, reset and delete batches.
 */
package oracle.odc.batchmanager;

import javax.ejb.Remote;

@Remote
public interface BatchManagerSessionRemote extends BatchManager {

}
