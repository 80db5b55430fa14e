package oracle.odc.xsltransformation;

import javax.ejb.Remote;

/**
 * This interface represents the remote interface publicly exposed
 * for use by clients by the XsltTransformation Job Manager Session Bean.
 * 
 */
@Remote
public interface XslTransformationJobManagerSessionRemote extends XslTransformationJobManager {

}
