/*
 * Remote EJB business interface of the recognition job manager, bound by the admin console's
 * workspace, document type and index field pages to list a workspace's recognition jobs. Jobs are
 * also created, cloned, updated and deleted through it; the bean checks workspace access only for
 * calls that come through this interface.
 */
package oracle.odc.recognition;

import java.util.List;

import javax.ejb.Remote;

import oracle.odc.exception.CaptureException;

@Remote
public interface RecognitionManagerSessionRemote {

    List<RecognitionJob> loadJobs(String workspaceID) throws CaptureException;

    RecognitionJob createJob(String workspaceID, String jobName, String jobDescription) throws CaptureException;

    RecognitionJob cloneJob(String sourceID, String jobName, String description) throws CaptureException;

    void updateJob(RecognitionJob job) throws CaptureException;

    void deleteJob(String jobID) throws CaptureException;
}
