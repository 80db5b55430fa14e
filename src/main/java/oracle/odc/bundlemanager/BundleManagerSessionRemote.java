/*
 * Remote EJB business interface of the bundle manager, looked up by the management bean to scan,
 * list and delete bundles.
 */
package oracle.odc.bundlemanager;

import javax.ejb.Remote;

@Remote
public interface BundleManagerSessionRemote extends BundleManager
{

}
