/*
 * Manages recognition jobs that are stored as capture objects: it creates, clones, lists, updates
 * and deletes them through the capture object manager, which does the persistence. Each method
 * that touches an existing job first loads the stored entity to learn its workspace. It then
 * checks workspace authorization for the action and confirms that the job and its script belong to
 * that same workspace before saving. Authorization is enforced only for calls that arrive through
 * the remote interface, so local calls skip it. Every refusal is raised as the same
 * CaptureException message.
 */
package oracle.odc.recognition;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.security.AdministrativeAccessUtil;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.EjbInvocationUtil;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.util.SubjectUtil;

/**
 * Stateless Session Bean used to manage recognition jobs.
 *
 */
@Stateless(name = "RecognitionManagerSessionBean", mappedName = "RecognitionManagerSessionBean")
public class RecognitionManagerSessionBean implements RecognitionManagerSession, RecognitionManagerSessionRemote {

    /**
     * Product identifier passed to every capture object manager call, so jobs are stored and
     * looked up under this product.
     */
    public final static String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c79";
    /**
     * Message bundle used here only for the access violation text.
     */
    private final static ResourceBundle RESOURCES = ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");
    @PersistenceContext(unitName = "capture-ds")
    EntityManager em;
    /**
     * Capture Object Manager
     */
    @EJB
    private CaptureObjectManagerSession coms;
    /**
     * Session context of this Session Bean
     */
    @Resource
    private SessionContext sessionContext;

    /**
     * Clone Recognition Job. The cloned object is finally saved in Capture
     * database.
     *
     * @param sourceID - job identifier of the job to be cloned
     * @param jobName - name of the new job
     * @param description - description of the new job
     * @return Recognition Job
     * @throws oracle.odc.exception.CaptureException
     */
    public RecognitionJob cloneJob(String sourceID, String jobName, String description) throws CaptureException {
        CaptureObjectEntity jobEntity;
        try {
            //Find Capture Entity that represents the recognition job using Capture Object Manager
            jobEntity = coms.findCaptureObjectEntityByID(PRODUCT_ID, RecognitionJob.class.getName(), sourceID);

            //Convert entity to object
            RecognitionJob sourceJob = (RecognitionJob) CaptureObjectEntity.captureEntityToObject(jobEntity);
            // The workspace is taken from the stored entity, not from the source job object, so
            // the checks below apply to where the job really lives.
            String workspaceID = getWorkspaceID(jobEntity);
            // Cloning reads the source and creates a new object, so a remote caller needs both
            // read and create rights on the workspace. Both checks run before any field is
            // changed.
            requireWorkspaceAccessForRemote(workspaceID, "read");
            requireWorkspaceAccessForRemote(workspaceID, "create");
            // Rejects a source job whose own workspace field disagrees with the stored one, and
            // requires its script, if any, to live in the same workspace, so a clone cannot pull
            // in a script from another workspace.
            validateJobWorkspace(sourceJob, workspaceID);
            validateScriptWorkspace(sourceJob, workspaceID);

            //Get caller info
            Principal userInfo = this.sessionContext.getCallerPrincipal();

            //Assign job data
            RecognitionJob newJob = sourceJob;
            // newJob is the same object as sourceJob, so these setters overwrite the loaded copy.
            // The fresh random ID makes the manager create a new object instead of overwriting the
            // source.
            newJob.setJobID(UUID.randomUUID().toString());
            newJob.setJobName(jobName);
            newJob.setDescription(description);
            newJob.setLastModifiedDateTime(new Date());
            newJob.setLastModifiedUserID(userInfo.getName());

            //Create the new job in Capture repository using Capture Object Manager
            return coms.createWorkspaceObject(workspaceID, PRODUCT_ID, newJob.getJobID(), newJob);
        } catch (CaptureException ex) {
            throw ex;
        } catch (Throwable t) {
            // Any other failure, including runtime errors from the manager, is wrapped so callers
            // only ever see CaptureException.
            throw new CaptureException(t);
        }
    }

    /**
     * Create new Recognition Job. The job is managed by Capture Object Manager
     * that save the job in Capture database.
     *
     * @param workspaceID - identifier of the workspace to which the job belongs
     * @param jobName - name of the new job
     * @param jobDescription - description of the new job
     * @return Recognition Job
     * @throws oracle.odc.exception.CaptureException
     */
    public RecognitionJob createJob(String workspaceID, String jobName, String jobDescription) throws CaptureException {
        // A new job has no stored entity yet, so the caller-supplied workspace ID is the one
        // checked, and remote callers need create rights on it.
        requireWorkspaceAccessForRemote(workspaceID, "create");
        Principal userInfo = this.sessionContext.getCallerPrincipal();

        //Assign data to job definition object
        RecognitionJob rj = new RecognitionJob();
        rj.setJobID(UUID.randomUUID().toString());
        rj.setJobName(jobName);
        rj.setDescription(jobDescription);
        rj.setLastModifiedDateTime(new Date());
        rj.setLastModifiedUserID(userInfo.getName());
        // Stores the workspace on the job itself too, which later lets validateJobWorkspace detect
        // a job that claims a different workspace.
        rj.setWorkspaceID(workspaceID);

        //Create Recognition Job using Capture Object Manager to persist entity
        rj = coms.createWorkspaceObject(workspaceID, PRODUCT_ID, rj.getJobID(), rj);
        return rj;
    }

    /**
     * Return the list containing all the Recognition jobs that currently exist
     * in Capture database within the workspace identified by the workspace
     * identifier
     *
     * @param workspaceID - identifier of the workspace to which the job belongs
     * @return list of Recognition Jobs of the workspace
     * @throws oracle.odc.exception.CaptureException
     */
    @Override
    public List<RecognitionJob> loadJobs(String workspaceID) throws CaptureException {
        List<RecognitionJob> jobs = new ArrayList<RecognitionJob>();
        try {
            // Read rights are needed to list jobs, and a remote call with a blank workspace ID is
            // refused before any lookup.
            requireWorkspaceAccessForRemote(workspaceID, "read");
            //Use CaptureObjectManager to find all Recognition Jobs in the passed workspace
            jobs = coms.loadWorkspaceObjects(workspaceID, PRODUCT_ID, RecognitionJob.class.getName());
            return jobs;
        } catch (CaptureException ex) {
            throw ex;
        }
    }

    /**
     * Update existing Recognition Job
     *
     * @param job - the Recognition Job to update in the Capture repository
     * @throws oracle.odc.exception.CaptureException
     */
    @Override
    public void updateJob(RecognitionJob job) throws CaptureException {
        CaptureObjectEntity jobEntity;
        try {
            // A missing or blank job ID is treated as an access violation, since there is no
            // stored job to authorize against.
            if (job == null || job.getJobID() == null || job.getJobID().trim().length() == 0) {
                throwAccessViolation();
            }
            jobEntity = coms.findCaptureObjectEntityByID(PRODUCT_ID, RecognitionJob.class.getName(), job.getJobID());
            // The workspace comes from the stored entity, so a caller cannot move a job by editing
            // its workspace field. For example, a job that claims workspace A while stored in B is
            // refused by validateJobWorkspace.
            String workspaceID = getWorkspaceID(jobEntity);
            requireWorkspaceAccessForRemote(workspaceID, "update");
            validateJobWorkspace(job, workspaceID);
            validateScriptWorkspace(job, workspaceID);

            Principal userInfo = this.sessionContext.getCallerPrincipal();
            // Modification stamps are set only after all checks pass, and they overwrite whatever
            // the caller supplied.
            job.setLastModifiedDateTime(new Date());
            job.setLastModifiedUserID(userInfo.getName());

            coms.updateWorkspaceObject(job.getJobID(), job);
        } catch (CaptureException ex) {
            throw ex;
        }
    }

    /**
     * Delete the job that is identified by the job identifier
     *
     * @param jobID - identifier of the job to delete
     * @throws oracle.odc.exception.CaptureException
     */
    public void deleteJob(String jobID) throws CaptureException {
        try {
            // If the lookup yields no entity, or one without a workspace, getWorkspaceID refuses
            // the call, so nothing is deleted without a resolved workspace.
            CaptureObjectEntity jobEntity = coms.findCaptureObjectEntityByID(PRODUCT_ID, RecognitionJob.class.getName(), jobID);
            String workspaceID = getWorkspaceID(jobEntity);
            requireWorkspaceAccessForRemote(workspaceID, "delete");
            coms.deleteCaptureObjectEntityByID(jobID);
        } catch (CaptureException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
    }

    /**
     * Authorizes a remote caller for one action on one workspace, returning normally to allow and
     * throwing to refuse. Administrative callers pass at once. Everyone else must hold the
     * workspace manager role both in the EJB context and in the OPSS subject, and must have a
     * grant on this exact workspace that names the action or all actions.
     */
    private void requireWorkspaceAccessForRemote(String workspaceID, String action) throws CaptureException {
        // Calls made through the local interface are not checked here at all.
        if (!isRemoteInvocation()) {
            return;
        }
        if (workspaceID == null || workspaceID.trim().length() == 0) {
            throwAccessViolation();
        }
        CaptureOPSS opss = CaptureOPSS.getInstance();
        if (AdministrativeAccessUtil.isAdministrativeRemoteCaller(this.sessionContext, null)) {
            return;
        }
        if (!isWorkspaceManagerCaller()) {
            throwAccessViolation();
        }
        if (!opss.isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureWorkspaceManager")) {
            throwAccessViolation();
        }
        Set<ResourceActionsEntry> resources;
        try {
            // A failure while looking up grants is wrapped and rethrown rather than treated as a
            // plain denial.
            resources = opss.findCurrentUserGrantedResources("CaptureWorkspace", workspaceID);
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
        // Only entries whose resource name equals the workspace ID count, and others are skipped.
        // For example, a grant on workspace W with actions read and update allows read on W but
        // not delete.
        for (ResourceActionsEntry resource : resources) {
            if (resource.getResourceEntry() == null || resource.getResourceEntry().getName() == null
                || !workspaceID.equals(resource.getResourceEntry().getName())) {
                continue;
            }
            Set<String> actions = resource.getActions();
            if (resource.isAllAction() || (actions != null && actions.contains(action))) {
                return;
            }
        }
        // Reached when no entry matched, including when the grant set is empty.
        throwAccessViolation();
    }

    /**
     * Accepts either spelling of the role name. With no session context, the caller is never
     * counted as a manager.
     */
    private boolean isWorkspaceManagerCaller() {
        if (this.sessionContext == null) {
            return false;
        }
        return this.sessionContext.isCallerInRole("CaptureWorkspaceManager")
               || this.sessionContext.isCallerInRole("CaptureWorkspaceManagers");
    }

    /**
     * True only when the current call came through the remote business interface.
     */
    private boolean isRemoteInvocation() {
        return EjbInvocationUtil.isInvokedThrough(this.sessionContext, RecognitionManagerSessionRemote.class);
    }

    /**
     * A null entity or a missing workspace is refused here instead of failing later with a null
     * pointer.
     */
    private String getWorkspaceID(CaptureObjectEntity jobEntity) throws CaptureException {
        if (jobEntity == null || jobEntity.getWorkspace() == null) {
            throwAccessViolation();
        }
        return jobEntity.getWorkspace().getWorkspaceID();
    }

    /**
     * A null or blank workspace on the job is accepted and filled in with the expected workspace,
     * while a different non-blank value is refused.
     */
    private void validateJobWorkspace(RecognitionJob job, String workspaceID) throws CaptureException {
        if (job == null) {
            throwAccessViolation();
        }
        if (job.getWorkspaceID() != null && job.getWorkspaceID().trim().length() > 0 && !workspaceID.equals(job.getWorkspaceID())) {
            throwAccessViolation();
        }
        // Reached only after the checks, so the job always leaves here carrying the stored
        // workspace ID.
        job.setWorkspaceID(workspaceID);
    }

    /**
     * Jobs without a script pass. Otherwise the script is read straight from the persistence
     * context and must exist and belong to the given workspace.
     */
    private void validateScriptWorkspace(RecognitionJob job, String workspaceID) throws CaptureException {
        String scriptID = job.getScriptID();
        if (scriptID == null || scriptID.trim().length() == 0) {
            return;
        }
        ScriptEntity script = em.find(ScriptEntity.class, scriptID);
        if (script == null || script.getWorkspace() == null || !workspaceID.equals(script.getWorkspace().getWorkspaceID())) {
            throwAccessViolation();
        }
    }

    /**
     * Always throws, and callers rely on this: code after a call to it never runs.
     */
    private void throwAccessViolation() throws CaptureException {
        throw new CaptureException(RESOURCES.getString("CAPTURE-10144"));
    }
}
