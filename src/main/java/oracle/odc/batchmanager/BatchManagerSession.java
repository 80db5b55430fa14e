/*
 * Local EJB business interface of the batch manager. In-process callers (batch processors, the
 * import manager, the client session and exchange handlers) use the BatchManager operations
 * through it.
 */
package oracle.odc.batchmanager;

import javax.ejb.Local;

@Local
public interface BatchManagerSession extends BatchManager {

}
