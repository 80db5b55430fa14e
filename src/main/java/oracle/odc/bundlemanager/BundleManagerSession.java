/*
 * Local EJB business interface of the bundle manager, used by the bundle REST service, the bundle
 * exchange handler and the application lifecycle listener.
 */
package oracle.odc.bundlemanager;

import javax.ejb.Local;

@Local
public interface BundleManagerSession extends BundleManager
{

}
