/*
 * Bundles the manager sessions, the logger and the job that one batch processor run may use.
 * BatchProcessorBean builds a new context for each message, sets the script manager through
 * setScriptms after construction, and passes the context to the processor's initialize before
 * processBatch. The getters return the same references they were given, so processors work with
 * the bean's own sessions.
 */
package oracle.odc.batchprocessor;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.dbsearchmanager.DBSearchManagerSession;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.logger.BatchProcessorLogger;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.odc.xsltransformation.XslTransformationJobManagerSession;

/**
 * Runtime properties associated with a batch processor batch processing invocation.
 * 
 */
public class BatchProcessorContext {
	/**
	 * Fields are protected so subclasses can read them directly; after construction only coms and
	 * scriptms can be changed, through their setters.
	 */
	protected CaptureObjectManagerSession	coms;
	protected BatchManagerSession			bms;
	protected WorkspaceManagerSession		wms;
	protected SystemManagerSession			sms;
	protected PickListManagerSession		plms;
	protected DBSearchManagerSession		dbms;
	protected ScriptManagerSession			scriptms;
	/**
	 * Null when the request named no job, which processMessage allows only for CommitProcessor.
	 */
	protected BatchProcessorJob				job;
	
	/**
	 * Its underlying logger is named after the processor ID and tied to the batch being processed.
	 */
	protected BatchProcessorLogger 			logger;
	/**
	 * Null when the bean that built this context used its seven-argument constructor.
	 */
	protected XslTransformationJobManagerSession xsltms;

	/**
	 * @param logger the logger to be associated with the batch processor context
	 * @param bms the batch manager
	 * @param wms the workspace manager
	 * @param sms the system manager
	 * @param plms the picklist manager
	 * @param dbms the database search manager
	 * @param job the batch processor job
	 */
	public BatchProcessorContext(BatchProcessorLogger logger,
								 BatchManagerSession bms, 
								 WorkspaceManagerSession wms, 
                                 SystemManagerSession sms,
                                 PickListManagerSession plms,
                                 DBSearchManagerSession dbms, 
                                 CaptureObjectManagerSession coms, 
                                 XslTransformationJobManagerSession xsltms,
                                 BatchProcessorJob job) {
		// The script manager is not a parameter, so getScriptms returns null until setScriptms is
		// called.
		this.bms = bms;
		this.wms = wms;
		this.sms = sms;
		this.plms = plms;
		this.dbms = dbms;
		this.job = job;
		this.coms = coms;
		this.logger = logger;
		this.xsltms = xsltms;
	}
	/**
	 * Retrieve the batch manager associated with the batch processor.
	 * @return the batch manager
	 */
	public BatchManagerSession getBatchManager() {
		return bms;
	}
	/**
	 * Retrieve the workspace manager associated with the batch processor.
	 * @return the workspace manager
	 */
	public WorkspaceManagerSession getWorkspaceManager() {
		return wms;
	}
	/**
	 * Retrieve the system manager associated with the batch processor.
	 * @return the system manager
	 */
	public SystemManagerSession getSystemManager() {
		return sms;
	}
	/**
	 * Retrieve the pick list manager associated with the batch processor.
	 * @return the pick list manager
	 */
	public PickListManagerSession getPickListManager() {
		return plms;
	}
	/**
	 * Retrieve the database search manager associated with the batch processor.
	 * @return the database search manager 
	 */
	public DBSearchManagerSession getDBSearchManager() {
		return dbms;
	}
	/**
	 * Retrieve the batch processor job of this invocation.
	 * 
	 * @return the batch processor job
	 */
	public BatchProcessorJob getJob() {
		return job;
	}
	/**
	 * Retrieve the logger associated with the batch processor.
	 * @return the logger
	 */
	public BatchProcessorLogger getLogger() {
		return logger;
	}
	/**
	 * Retrieve the Capture object manager associated with the batch processor.
	 * 
	 * @return the Capture object manager
	 */
	public CaptureObjectManagerSession getCaptureObjectManager() {
		return coms;
	}
	/**
	 * Assign the Capture object manager for use by the batch processor.
	 * 
	 * @param coms the Capture object manager
	 */
	public void setCaptureObjectManager(CaptureObjectManagerSession coms) {
		// Replacing coms changes only this context, not the bean that built it.
		this.coms = coms;
	}
	
	/**
	 * processMessage calls this right after construction, so the script manager is already set
	 * when initialize runs.
	 */
	public void setScriptms(ScriptManagerSession scriptms) {
		this.scriptms = scriptms;
	}
	
	public ScriptManagerSession getScriptms() {
		return this.scriptms;
	}

	public XslTransformationJobManagerSession getXslTransformationJobManager(){
		return xsltms;
	}
}
