/*
 * Local EJB business interface of the capture object manager, through which the other session
 * beans and processors store and load capture objects.
 */
package oracle.odc.captureobjectmanager;

import javax.ejb.Local;

@Local
public interface CaptureObjectManagerSession extends CaptureObjectManager {

}
