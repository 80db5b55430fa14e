/*
 * Manages XSLT transformation jobs stored as capture objects under a fixed product identifier.
 * Persistence goes to the injected capture object manager session, and execution goes to a
 * short-lived XslTransformationRunner. Every public entry point first runs an access check, but
 * the checks only act when the call arrives through the remote business interface; local calls
 * skip them. A remote check resolves the job's workspace and lets administrative callers through.
 * Anyone else needs the workspace manager role from both the container and OPSS, plus a grant on
 * that workspace for the requested action. Failures surface as CaptureException, and access
 * problems all carry one fixed resource-bundle message.
 */
package oracle.odc.xsltransformation;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.security.AdministrativeAccessUtil;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.EjbInvocationUtil;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.util.SubjectUtil;

import org.w3c.dom.Document;

/**
 * This class implements the management service for Xslt Transformation jobs.
 * 
 */
@Stateless(
	      name="XslTransformationJobManagerSessionBean",
	      mappedName="XslTransformationJobManagerSessionBean"
	   )
@TransactionManagement(TransactionManagementType.BEAN)
public class XslTransformationJobManagerSessionBean implements XslTransformationJobManagerSession, XslTransformationJobManagerSessionRemote {

	// unique identifier for the product
	public static final String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c79";
	
	// default maximum wait time for a transformation, in seconds
	public static final int DEFAULT_MAX_WAIT_TIME_IN_SECONDS = 30;
	
	// resource bundle for messages
	private final static ResourceBundle RESOURCES = ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");
	
	// EJB reference to CaptureObjectManagerSession
	@EJB
	private CaptureObjectManagerSession coms;
	
	// EJB session context
	@Resource
	private SessionContext sessionContext;
	
	/**
	 * Creates a new Xslt Transformation Job.  The workspace identifier
	 * indicates which workspace the job will be created in.
	 * @param workspaceID
	 * 		The workspace identifier for the workspace in which a new job
	 * 		will be created
	 * @param xsltJob
	 * 		The new Xslt Transformation Job to be created
	 * @return
	 * 		The capture object that was created
	 */
	public XslTransformationJob createXslTransformationJob(String workspaceID, XslTransformationJob xsltJob)
		throws CaptureException {

		// The access check runs before the job is touched, so a rejected remote call leaves the
		// caller's object unmodified.
		requireWorkspaceAccessForRemote(workspaceID, "create");

		// if the GUID has not been set, generate one for the Job
		if ((xsltJob.getJobID() == null) || (xsltJob.getJobID().length() == 0)){
			// A null or empty ID gets a random UUID; a non-empty ID supplied by the caller is kept
			// and used as the storage key.
			xsltJob.setJobID(UUID.randomUUID().toString());
		}
		
		// set the workspace identifier for the object
		xsltJob.setWorkspaceID(workspaceID);

		// store the object
		xsltJob = coms.createWorkspaceObject(workspaceID, PRODUCT_ID, xsltJob.getJobID(), xsltJob);
		
		// The returned instance is whatever the capture object manager yields from storage, which
		// need not be the same object as the argument.
		return xsltJob;
	}
	
	
	/**
	 * Clones an instance of XslTransformationJob.
	 * 
	 * @param sourceID the identifier of the source instance
	 * @param jobName the name for the new job (the original will remain unchanged)
	 * @param description the new description
	 * @return a copy of the original
	 * @throws CaptureException
	 */
	public XslTransformationJob cloneXslTransformationJob(String sourceID, String jobName, String description) 
			throws CaptureException {

		// set the rollback flag
		boolean isRollback = false;
		// Every failure, including access violations already raised as CaptureException, is
		// wrapped again in a new CaptureException.
		try {
			// clone the Xslt job
			CaptureObjectEntity jobEntity = coms.findCaptureObjectEntityByID(
	      			PRODUCT_ID, 
	      			XslTransformationJob.class.getName(), 
	      			sourceID);
			// Cloning is authorized as a create in the source job's workspace. getWorkspaceID is
			// evaluated even for local calls, so if the lookup yields no entity, the access
			// violation is raised for every caller.
			requireWorkspaceAccessForRemote(getWorkspaceID(jobEntity), "create");
			XslTransformationJob sourceJob = (XslTransformationJob)CaptureObjectEntity.captureEntityToObject(jobEntity);
			// newJob and sourceJob are the same deserialized instance, not a copy, so after these
			// setters sourceJob also carries the new ID, name and description.
			XslTransformationJob newJob = sourceJob;
			newJob.setJobID(UUID.randomUUID().toString());
			newJob.setJobName(jobName);
			newJob.setDescription(description);
			// The clone is stored in the workspace recorded on the deserialized source job, keyed
			// by the freshly generated UUID.
			newJob = coms.createWorkspaceObject(sourceJob.getWorkspaceID(), PRODUCT_ID, newJob.getJobID(), newJob);
			return newJob;
		}
		catch(Throwable th){
			isRollback = true;
			throw new CaptureException(th);
		}
	}
	
	
	/**
	 * Loads all Xslt Transformation Jobs for the specified workspace.
	 * @param workspaceID
	 * 		The workspace identifier for the workspace from which all
	 * 		Xslt Transformation Jobs are loaded
	 * @return
	 * 		A list of the Xslt Transformation Jobs for the workspace
	 */
	public List<XslTransformationJob> loadXslTransformationJobs(String workspaceID) throws CaptureException {
		requireWorkspaceAccessForRemote(workspaceID, "read");
		// The list is cast unchecked; its element type rests only on the class name passed as the
		// filter.
		return coms.loadWorkspaceObjects(workspaceID, PRODUCT_ID, XslTransformationJob.class.getName());
	}
	
	
	/**
	 * Loads an existing Xslt Transformation Job with the specified
	 * capture object ID.
	 * @param jobID
	 * 		The capture object identifier of the Xslt Transformation Job
	 * @return
	 * 		The loaded Xslt Transformation Job
	 */
	public XslTransformationJob loadXslTransformationJob(String jobID) throws CaptureException {
		// Remote callers need read rights on the job's workspace; local callers go straight to the
		// load.
		requireJobAccessForRemote(jobID, "read");
		return (XslTransformationJob)coms.loadCaptureObject(jobID);
	}


	/**
	 * Updates an Xslt Transformation Job.  The Xslt Transformation Job
	 * will be updated using the specified definition of the object.
	 * @param xsltJob
	 * 		The Xslt Transformation Job to be updated
	 * @throws CaptureException
	 */
	public void updateXslTransformationJob(XslTransformationJob xsltJob) throws CaptureException {

		// set the rollback flag
		boolean isRollback = false;
		try {
		
			CaptureObjectEntity storedJob = findJobEntity(xsltJob == null ? null : xsltJob.getJobID());
			String workspaceID = getWorkspaceID(storedJob);
			// Authorization uses the stored workspace with the update action, whatever workspace
			// the incoming job claims.
			requireWorkspaceAccessForRemote(workspaceID, "update");
							
			// set the workspace identifier on the Xslt Transformation Job
			xsltJob.setWorkspaceID(workspaceID);
			
			// call the CaptureObjectManagerSession to handle 
			// the update
			coms.updateWorkspaceObject(xsltJob.getJobID(), xsltJob);
		}			
		catch(Throwable th){
			isRollback = true;
			throw new CaptureException(th);
		}
	}


	/**
	 * Runs an Xslt Transformation Job.  The Xslt Transformation Job 
	 * will be run using the specified definition of the Xslt Transformation Job.
	 * Waits at most the job's maximum wait time, or 30 seconds if the job has none.
	 * 
	 * @param xsltJob
	 * 		The Xslt Transformation Job to be run
	 * @return
	 * 		Text output of the Xslt Transformation Job
	 * @throws CaptureException
	 * 		if the transformation job caused an error
	 */
	public String runTransformation(XslTransformationJob xsltJob) throws CaptureException {
		// Each convenience overload checks access and then delegates to the seven-argument
		// overload, which checks again with the same job.
		requireRunTransformationAccessForRemote(xsltJob);
		// This overload takes the stylesheet and input document from the job's own stored
		// stylesheet and test content, with no batch, document or index context.
		return runTransformation(null, null, xsltJob, null, null, xsltJob.getXmlStylesheetDocument(), xsltJob.getXmlTestContentDocument());
	}


	/**
	 * Runs an Xslt Transformation Job.  The Xslt Transformation Job 
	 * will be run using the specified definition of the Xslt Transformation Job.
	 * Waits at most the job's maximum wait time, or 30 seconds if the job has none.
	 * 
	 * @throws CaptureException
	 * 		if the transformation job caused an error
	 */
	public String runTransformation(
			XslTransformationJob xsltJob, 
			Document styleSheet, 
			Document document) throws CaptureException {
		requireRunTransformationAccessForRemote(xsltJob);
		return runTransformation(null, null, xsltJob, null, null, styleSheet, document);
	}


	/**
	 * Runs an Xslt Transformation Job.  The Xslt Transformation Job 
	 * will be run using the specified definition of the Xslt Transformation Job.
	 * Waits at most the job's maximum wait time, or 30 seconds if the job has none.
	 * 
	 * @throws CaptureException
	 * 		if the transformation job caused an error
	 */
	public String runTransformation(
			XslTransformationJob xsltJob, 
			Map<String, IndexDefinitionEntity> indexDefinitions, 
			DocumentEntity documentEntity, 
			Document styleSheet, 
			Document document) throws CaptureException {
		requireRunTransformationAccessForRemote(xsltJob);
		// Without a document entity the index map is null, and the entity passed on is null as
		// well.
		Map<String, IndexValue> documentIndexes = documentEntity != null ? documentEntity.getIndexMap() : null; 
		return runTransformation(null, documentEntity, xsltJob, indexDefinitions, documentIndexes, styleSheet, document);
	}

	
	/**
	 * Runs an Xslt Transformation Job.  The Xslt Transformation Job 
	 * will be run using the specified definition of the Xslt Transformation Job.
	 * Waits at most the job's maximum wait time, or 30 seconds if the job has none.
	 * 
	 * @throws CaptureException
	 * 		if the transformation job caused an error
	 */
	public String runTransformation(
			XslTransformationJob xsltJob, 
			Map<String, IndexDefinitionEntity> indexDefinitions, 
			Map<String, IndexValue> documentIndexes, 
			Document styleSheet, 
			Document document) throws CaptureException {
		requireRunTransformationAccessForRemote(xsltJob);
		return runTransformation(null, null, xsltJob, indexDefinitions, documentIndexes, styleSheet, document);
	}


	/**
	 * Maps the XPath expressions of an Xslt Transformation Job to index values.
	 * Waits at most the job's maximum wait time, or 30 seconds if the job has none.
	 * 
	 * @throws CaptureException
	 * 		if the transformation job caused an error
	 */
	public List<IndexValue> mapXPathExpressions(
			XslTransformationJob xsltJob, 
			Map<String, IndexDefinitionEntity> indexDefinitions, 
			DocumentEntity documentEntity,
			Document document) throws CaptureException {
		requireRunTransformationAccessForRemote(xsltJob);
		return mapXPathExpressions(null, null, xsltJob, indexDefinitions, documentEntity, document);
	}

	
	/**
	 * Runs an Xslt Transformation Job.  The Xslt Transformation Job 
	 * will be run using the specified definition of the Xslt Transformation Job.
	 * Waits at most the job's maximum wait time, or 30 seconds if the job has none.
	 * 
	 * @param batchEntity 
	 * 		batch in which the job should be run (can be null) 
	 * @param documentEntity
	 * 		current document (can be null)
	 * @param xsltJob
	 * 		The Xslt Transformation Job to be run
	 * @param indexDefinitions
	 *   	document index definitions (can be null)
	 * @param documentIndexes
	 * 		document index values
	 * @param styleSheet
	 * 		the style sheet for the transformation
	 * @param document
	 * 		the document to transform
	 * @return
	 * 		Text output of the Xslt Transformation Job
	 * 
	 * @throws CaptureException
	 * 		if the transformation job caused an error
	 */
	public String runTransformation(
			BatchEntity batchEntity, 
			DocumentEntity documentEntity,
			XslTransformationJob xsltJob, 
			Map<String, IndexDefinitionEntity> indexDefinitions, 
			Map<String, IndexValue> documentIndexes,
			Document styleSheet, 
			Document document) 
					throws CaptureException {
		requireRunTransformationAccessForRemote(xsltJob);
		// A null job wait time falls back to the 30-second default, which
		// getMaxWaitTimeMilliseconds returns as 30000. A value set on the job is passed to the
		// runner as-is, with no unit conversion.
		long maxWaitTime = xsltJob.getMaxWaitTime() == null ? getMaxWaitTimeMilliseconds() : xsltJob.getMaxWaitTime();
	    // try-with-resources closes the runner after the result is returned or an exception
	    // escapes, so each call gets its own runner bounded by maxWaitTime.
	    try (XslTransformationRunner runner = new XslTransformationRunner(maxWaitTime)) {
	    	return runner.runTransformation(
	    			batchEntity, 
	    			documentEntity, 
	    			xsltJob, 
	    			indexDefinitions, 
	    			documentIndexes, 
	    			styleSheet, 
	    			document);
	    }
	}

	
	/**
	 * Maps the XPath expressions of an Xslt Transformation Job to index values.
	 * Waits at most the job's maximum wait time, or 30 seconds if the job has none.
	 * 
	 * @param batchEntity 
	 * 		batch in which the job should be run (can be null) 
	 * @param documentEntity
	 * 		the current document (can be null)
	 * @param xsltJob
	 * 		The Xslt Transformation Job to be run
	 * @param indexDefinitions
	 *   	document index definitions (can be null)
	 * @param document
	 * 		the document entity whose indexes are mapped
	 * @param xmlDocument
	 * 		the XML document to evaluate the expressions against
	 * @return
	 * 		List of index values
	 * 
	 * @throws CaptureException
	 * 		if the transformation job caused an error
	 */
	public List<IndexValue> mapXPathExpressions(
			BatchEntity batchEntity, 
			DocumentEntity documentEntity,
			XslTransformationJob xsltJob, 
			Map<String, IndexDefinitionEntity> indexDefinitions, 
			DocumentEntity document,
			Document xmlDocument) 
					throws CaptureException {
		requireRunTransformationAccessForRemote(xsltJob);
		// Same wait-time rule as runTransformation: null on the job means 30000, otherwise the
		// job's value is used unchanged.
		long maxWaitTime = xsltJob.getMaxWaitTime() == null ? getMaxWaitTimeMilliseconds() : xsltJob.getMaxWaitTime();
	    try (XslTransformationRunner runner = new XslTransformationRunner(maxWaitTime)) {
	    	return runner.mapXPathExpressions(
	    			batchEntity, 
	    			documentEntity,
	    			xsltJob, 
	    			indexDefinitions, 
	    			document, 
	    			xmlDocument);
	    }
	}


	/**
	 * Deletes an existing Xslt Transformation Job with the specified
	 * capture object ID.
	 * @param jobID
	 * 		The capture object identifier of the Xslt Transformation Job
	 * @throws CaptureException
	 */
	public void deleteXslTransformationJob(String jobID) throws CaptureException {

		// set the rollback flag
		boolean isRollback = false;
		try {
			
			// The delete is gated only for remote callers; local callers delete by ID without any
			// workspace lookup.
			requireJobAccessForRemote(jobID, "delete");
				
			// call the CaptureObjectManagerSession to handle 
			// the deletion
			coms.deleteCaptureObjectEntityByID(jobID);

		}			
		catch(Throwable th){
			isRollback = true;
			throw new CaptureException(th);
		}
	}
	
	
	/**
	 * Return the maximum transformation wait time in milliseconds.
	 * 
	 * @return maximum wait time
	 */
	public Long getMaxWaitTimeMilliseconds() {
		int maxWaitTimeSeconds = DEFAULT_MAX_WAIT_TIME_IN_SECONDS;		
		// The long literal makes the multiplication long, so 30 seconds becomes 30000 milliseconds
		// without int arithmetic.
		return maxWaitTimeSeconds * 1000l;
	}
	
	/**
	 * Checks if the caller really has access to the job under remote EJB invocation.
	 * Does not check if the caller has this access if the method is invoked locally.
	 * 
	 * @param jobID
	 * @param action
	 * @throws CaptureException if the caller does not have access to the job
	 */
	private void requireJobAccessForRemote(String jobID, String action) throws CaptureException {
		// Local calls return before the lookup, so they neither query the job entity nor fail on a
		// missing one.
		if (!isRemoteInvocation()) return;
		
		// find the workspace and perform the check
		requireWorkspaceAccess(getWorkspaceID(findJobEntity(jobID)), action, false);
	}
	
	
	/**
	 * Checks if the caller really has access to the workspace under remote EJB invocation.
	 * Does not check if the caller has this access if the method is invoked locally.
	 * 
	 * @param workspaceID
	 * @param action 
	 * @throws CaptureException if the caller does not have access to the workspace
	 */
	private void requireWorkspaceAccessForRemote(String workspaceID, String action) throws CaptureException {
		// Local calls skip everything, including the rejection of a blank workspace ID further
		// down.
		if (!isRemoteInvocation()) return;
		
		// perform the check on the workspace
		requireWorkspaceAccess(workspaceID, action, false);
	}
	
	
	/**
	 * Checks if the caller really has access to the workspace with an 
	 * XSLT job under remote EJB invocation.
	 * Does not check anything if the method is invoked locally.
	 * 
	 * @param job 
	 * @throws CaptureException if the caller does not have access the job
	 */
	private void requireRunTransformationAccessForRemote(XslTransformationJob job) throws CaptureException {
		if (!isRemoteInvocation()) return;					
		
		// A null job is treated the same as a job with no workspace.
		String workspaceID = job == null ? null : job.getWorkspaceID();
		// A whitespace-only workspace ID counts as unset and takes the privileged-only path.
		if (workspaceID != null && workspaceID.trim().length() != 0) {
			// find the workspace and perform the check
			requireWorkspaceAccess(workspaceID, "read", false);
		} 
		else {
			// if the workspace has not been set, only privileged callers can run the job
			requireWorkspaceAccess(null, null, true);
		}
	}
	

	/**
	 * Checks if the caller can have access to the workspace.
	 * 
	 * @param workspaceID
	 * @param action
	 * @param privilegedOnly 
	 * @throws CaptureException if the caller does not have access the job
	 */
	private void requireWorkspaceAccess(String workspaceID, String action, boolean privilegedOnly) throws CaptureException {
		// Checks run from broadest to most specific: administrative callers pass at once, then the
		// container role, then the OPSS subject role, and only then the per-workspace grant.
		CaptureOPSS opss = CaptureOPSS.getInstance();
		
		// administrative callers have access to everything
		if (AdministrativeAccessUtil.isAdministrativeRemoteCaller(sessionContext, null)) {
			return;
		}

		// Either the singular or the plural role name satisfies the container check; with no
		// session context it fails.
		if (!isWorkspaceManagerCaller()) {
			throwAccessViolation();
		}
		
		// check if the user can play the role of a workspace manager
		if (!opss.isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureWorkspaceManager")) {
			// Holding the container role is not enough; OPSS must also place the current subject
			// in the workspace manager role.
			throwAccessViolation();
		}
		
		// at this point, the caller is a workspace manager without 
		// administrative privileges, check for specific workspace rights

		if (privilegedOnly) return;
		
		// A blank workspace cannot match any grant, so it is rejected before the policy lookup.
		if ((workspaceID == null) || (workspaceID.trim().length() == 0)) {
			throwAccessViolation();
		}
				
		// check the caller's access to the workspace
		Set<ResourceActionsEntry> resources = null;
		try {
			// Any failure from the policy lookup, checked or not, becomes a plain CaptureException
			// rather than the access-violation message.
			resources = opss.findCurrentUserGrantedResources("CaptureWorkspace", workspaceID);
		} catch (Throwable t) {
			throw new CaptureException(t);
		}
			
		// A grant counts only when its resource name equals the workspace ID exactly
		// (case-sensitive String.equals); entries with no resource entry or no name are skipped.
		for (ResourceActionsEntry resource: resources) {
			if (resource.getResourceEntry() != null) {
				if (resource.getResourceEntry().getName() != null && 
					workspaceID.equals(resource.getResourceEntry().getName())) {
					// check for permission, either all actions or the requested one must be granted
					Set<String> actions = resource.getActions();
					// A grant of all actions passes any action. Otherwise the action string must
					// be in the granted set; for example, a grant of read alone rejects update.
					if (resource.isAllAction() || 
						(actions != null && actions.contains(action))) {
						return;
					}
				}
			}
		}
		// Reached when no entry matched, including when the granted set is empty.
		throwAccessViolation();
	}


	/**
	 * Checks if the caller can act as a workspace manger.
	 * @return true if the caller has the role of the workspace manager, false otherwise
	 */
	private boolean isWorkspaceManagerCaller() {
		// Without an injected context the caller is never treated as a workspace manager.
		if (sessionContext == null) return false;

		return sessionContext.isCallerInRole("CaptureWorkspaceManager") || sessionContext.isCallerInRole("CaptureWorkspaceManagers");
	}

	
	/**
	 * Determines whether the current method is invoked as a remote EJB
	 */
	private boolean isRemoteInvocation() {
		// Remote means invoked through XslTransformationJobManagerSessionRemote, as judged from
		// the session context; this decides whether any of the checks run at all.
		return EjbInvocationUtil.isInvokedThrough(sessionContext, XslTransformationJobManagerSessionRemote.class);		
	}

	
	/**
	 * Returns the entity of the Xslt Transformation job with the specified identifier 
	 * 
	 * @param jobID to look for, never null or empty
	 * @return entity
	 * @throws CaptureException if the job identifier is null or empty
	 */
	private CaptureObjectEntity findJobEntity(String jobID) throws CaptureException {
		// Blank IDs are reported as access violations rather than passed to the lookup.
		if (jobID == null || jobID.trim().length() == 0) throwAccessViolation();
		return coms.findCaptureObjectEntityByID(
      			PRODUCT_ID, 
      			XslTransformationJob.class.getName(), 
      			jobID);
	}
	
	
	/**
	 * Returns the workspace ID of the specified job entity 
	 * 
	 * @param jobEntity the job entity
	 * @return workspace ID  never null
	 * @throws CaptureException in the case the job entity or its workspace does not exist
	 */
	private String getWorkspaceID(CaptureObjectEntity jobEntity) throws CaptureException {
		// A missing entity, workspace or workspace ID all produce the same access violation, so a
		// nonexistent job looks the same as a denied one.
		if (jobEntity == null || jobEntity.getWorkspace() == null || 
			jobEntity.getWorkspace().getWorkspaceID() == null) throwAccessViolation();
		return jobEntity.getWorkspace().getWorkspaceID();
	}
	
	
	private void throwAccessViolation() throws CaptureException {
		// Always throws, with the message text taken from the bundle loaded once into RESOURCES.
		// The checks above rely on this to stop, since nothing after their calls returns.
		throw new CaptureException(RESOURCES.getString("CAPTURE-10144"));
	}
}
