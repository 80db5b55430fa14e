/*
 * Remote EJB business interface of the capture object manager.
 */
package oracle.odc.captureobjectmanager;

import javax.ejb.Remote;

@Remote
public interface CaptureObjectManagerSessionRemote extends CaptureObjectManager {

}
