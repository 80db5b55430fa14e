/*
 * Remote EJB business interface of the recognition job manager, bound by the admin console's
 * workspace, document type and index field pages to list a workspace's recognition jobs.
 */
package oracle.odc.recognition;

import java.util.List;

import javax.ejb.Remote;

import oracle.odc.exception.CaptureException;

@Remote
public interface RecognitionManagerSessionRemote {

    List<RecognitionJob> loadJobs(String workspaceID) throws CaptureException;
}
