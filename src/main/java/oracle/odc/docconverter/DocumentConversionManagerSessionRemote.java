/*
 * Remote EJB business interface of the document conversion manager, bound by the admin console's
 * document conversion job and workspace pages to create, clone, list, update and delete converter jobs.
 */
package oracle.odc.docconverter;

import java.util.List;

import javax.ejb.Remote;

import oracle.odc.exception.CaptureException;

@Remote
public interface DocumentConversionManagerSessionRemote {

    /**
     * Stores job in the workspace workspaceID; the stored job is returned.
     */
    DocConverterJob createDocumentConverterJob(String workspaceID, DocConverterJob job) throws CaptureException;

    List<DocConverterJob> loadDocumentConverterJobs(String workspaceID) throws CaptureException;

    void updateDocumentConverterJob(DocConverterJob job) throws CaptureException;

    DocConverterJob cloneDocumentConverterJob(String sourceID, String jobName, String description) throws CaptureException;

    void deleteDocumentConverterJob(String jobID) throws CaptureException;
}
