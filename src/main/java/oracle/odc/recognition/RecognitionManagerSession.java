/*
 * Local EJB business interface of the recognition job manager, used by the application lifecycle
 * listener to load and update recognition jobs.
 */
package oracle.odc.recognition;

import java.util.List;

import javax.ejb.Local;

import oracle.odc.exception.CaptureException;

@Local
public interface RecognitionManagerSession {

    List<RecognitionJob> loadJobs(String workspaceID) throws CaptureException;

    void updateJob(RecognitionJob job) throws CaptureException;
}
