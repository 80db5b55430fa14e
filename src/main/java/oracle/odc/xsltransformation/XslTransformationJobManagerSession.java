/*
 * Exposes the job manager contract as a local EJB interface, adding no methods.
 */
package oracle.odc.xsltransformation;

import javax.ejb.Local;

@Local
public interface XslTransformationJobManagerSession extends
		XslTransformationJobManager {

}
