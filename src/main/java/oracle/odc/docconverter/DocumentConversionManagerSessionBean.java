/*
 * Stateless EJB that creates, clones, lists, updates and deletes document converter jobs, storing
 * each as a workspace object under PRODUCT_ID through CaptureObjectManagerSession. Every mutating
 * call first checks that the current subject holds the CaptureWorkspaceManager role, and create,
 * update and clone also vet the external converter program when external conversion is enabled;
 * loading performs no role check. Failures reach callers as CaptureException.
 */
package oracle.odc.docconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.docconverter.external.DocumentExportExternal;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.security.CaptureOPSS;
import oracle.security.jps.util.SubjectUtil;

/**
 * Stateless session bean implementation.
 */
@Stateless(name="DocumentConversionManagerSessionBean", mappedName="DocumentConversionManagerSessionBean")
public class DocumentConversionManagerSessionBean implements DocumentConversionManagerSessionRemote, DocumentConversionManagerSession {

    /**
     * Fixed key passed to every create, find and load call, tying stored jobs to this manager.
     */
    public static final String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c79";
    private static final String CAPTURE_WORKSPACE_MNG_ROLE = "CaptureWorkspaceManager";
    
    @EJB
    private CaptureObjectManagerSession coms;
    
    /**
     * Constructor
     */
    public DocumentConversionManagerSessionBean() {
    }
    
    /**
     * Creates a new DocumentConverterConfiguration
     *
     * @param workspaceID The workspaceID
     * @param job The DocConverterJob representing the data that can be configured
     * @return The DocConverterJob with the persisted data
     * @throws CaptureException If an error is encountered
     */
    public DocConverterJob createDocumentConverterJob(String workspaceID, DocConverterJob job) throws CaptureException {

        // Role and external program checks run before an ID is assigned, so a rejected job is
        // returned to the caller unchanged.
        validateJobMutation(job);
        // An existing ID is kept; only a null or empty ID is replaced with a random UUID.
        if (job.getJobID() == null || job.getJobID().length() == 0) job.setJobID(UUID.randomUUID().toString());
        job.setWorkspaceID(workspaceID);
        // The object returned by createWorkspaceObject replaces the argument, so callers should
        // use the return value.
        job = coms.createWorkspaceObject(workspaceID, PRODUCT_ID, job.getJobID(), job);        
        return job;
    }
    
    /**
     * Clones the source job into a new job with the provided name and description.
     *  
     * @param sourceID The source ID of the object from which the data is cloned
     * @param jobName The name of the new job
     * @param description The description of the new job
     * @return A {@link DocConverterJob} instance that hold the values of the source job with the changes 
     * @throws CaptureException 
     */
    public DocConverterJob cloneDocumentConverterJob(String sourceID, String jobName, String description) throws CaptureException {
       validateWorkspaceManager();
       
       try {
          CaptureObjectEntity jobEntity = coms.findCaptureObjectEntityByID(PRODUCT_ID, DocConverterJob.class.getName(), sourceID);
          DocConverterJob sourceJob = (DocConverterJob)CaptureObjectEntity.captureEntityToObject(jobEntity);

          // The loaded source job is reused as the new job with a fresh ID, name and description
          DocConverterJob newJob = sourceJob;
          // newJob and sourceJob are the same object, so the workspace ID read on the store call
          // below is still the source's while ID, name and description are the new ones.
          newJob.setJobID(UUID.randomUUID().toString());
          newJob.setJobName(jobName);
          newJob.setDescription(description);
          validateExternalConverterConfiguration(newJob);
          
          newJob = coms.createWorkspaceObject(sourceJob.getWorkspaceID(), PRODUCT_ID, newJob.getJobID(), newJob);        
          return newJob;
       } catch(Throwable t) {
          // Lookup, cast and validation failures are all wrapped here, so a CaptureException from
          // the external program check reaches the caller inside another CaptureException.
          throw new CaptureException(t);
       }
    }

    /**
     * Load all of the DocConverterJobs for the given workspaceID
     *
     * @param workspaceID The workspace ID
     * @return List of DocConverterJob objects
     */
    public List<DocConverterJob> loadDocumentConverterJobs(String workspaceID) throws CaptureException {
        List<DocConverterJob> jobs = new ArrayList<DocConverterJob>();
        try {
          // Any caller may list jobs; no role check is made for reads.
          jobs = coms.loadWorkspaceObjects(workspaceID, PRODUCT_ID, DocConverterJob.class.getName());
        } catch(CaptureException ex) { throw ex; }
        return jobs;
    }
    
    /**
     * Updates the given DocConverterJob
     *
     * @param job The DocConverterJob to update
     * @throws CaptureException 
     */
    public void updateDocumentConverterJob(DocConverterJob job) throws CaptureException {
       validateJobMutation(job);
       
       try {        
          // Update is keyed by the job's own ID only; the workspace ID on the job is not passed.
          coms.updateWorkspaceObject(job.getJobID(), job);
       } catch(CaptureException ex) { throw ex; }
    }
    
    /**
     * Deletes the DocConverterJob that matches the given ID
     * 
     * @param jobID The ID of the DocConverterJob to delete
     * @throws CaptureException If an error is encountered
     */
    public void deleteDocumentConverterJob(String jobID) throws CaptureException {
       validateWorkspaceManager();
       
       try {
          // Deletion is by ID alone, and any Throwable, checked or not, is wrapped in
          // CaptureException.
          coms.deleteCaptureObjectEntityByID(jobID);
       } catch(Throwable t) { 
          throw new CaptureException(t); 
       }
    }
    
    /**
     * Validate job entity mutations
     * 
     * @param job The job to validate
     */
    private void validateJobMutation(DocConverterJob job) throws CaptureException {
       validateWorkspaceManager();
       validateExternalConverterConfiguration(job);
    }
    
    /**
     * Validate a job's external converter configuration
     * 
     * @param job The job to validate
     */
    private void validateExternalConverterConfiguration(DocConverterJob job) throws CaptureException {
       // A null or false flag skips the check, so an empty program is accepted while external
       // conversion is off.
       if (job != null && Boolean.TRUE.equals(job.getExtConvEnabled())) {
          try {
             DocumentExportExternal.validateExternalProgram(job.getExtConvProgram());
          } catch (SecurityException e) {
             throw new CaptureException(e);
          }
       }
    }
    
    /**
     * Validate that the subject is in the CaptureWorkspaceManager role
     */
    private void validateWorkspaceManager() throws CaptureException {
       // Checks the subject of the current call; without the role the method throws before any
       // storage call is made.
       if (!CaptureOPSS.getInstance().isSubjectInRole(SubjectUtil.getCurrentSubject(), CAPTURE_WORKSPACE_MNG_ROLE)) {
          throw new CaptureException("You do not have permissions to manage document conversion jobs.");
       }
    }
}
