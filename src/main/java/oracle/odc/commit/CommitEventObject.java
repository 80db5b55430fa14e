/*
 * The event that CommitProcessor hands to commit drivers, export drivers and commit scripts. One
 * object is made per batch with the sessions, the logger, the working directory the batch items
 * were extracted to and the batch; the processor then points it at the current commit profile and
 * document, sets the export driver information and the file names the drivers read and write,
 * and reads the cancel flag that a script may set.
 */
package oracle.odc.commit;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.export.ExportDriverInformation;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.util.logger.BatchProcessorLogger;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

/**
 * Carries the batch, document and commit profile being committed.
 */
public class CommitEventObject extends EventObject {
	private static final long serialVersionUID = 1L;

	private WorkspaceManagerSession workspaceManager;
	private BatchManagerSession batchManager;
	private PickListManagerSession picklistManager;
	private BatchProcessorLogger logger;
	private File workingDirectory;
	private BatchEntity batch;
	private DocumentEntity document;
	private CommitProfileEntity commitProfile;
	private String documentFileName;
	private List<String> attachmentFileNames = new ArrayList<String>();
	private ExportDriverInformation exportDriverInformation;
	private ExportDriverInformation attachExportDriverInfo;
	private Date dateCommitted;
	private boolean cancel;

	/**
	 * @param source the processor that commits the batch
	 * @param workspaceManager the workspace manager
	 * @param batchManager the batch manager
	 * @param logger the logger of the batch
	 * @param workingDirectory the directory the batch items were extracted to
	 * @param batch the batch being committed
	 */
	public CommitEventObject(Object source, WorkspaceManagerSession workspaceManager,
			BatchManagerSession batchManager, BatchProcessorLogger logger,
			File workingDirectory, BatchEntity batch) {
		super(source);
		this.workspaceManager = workspaceManager;
		this.batchManager = batchManager;
		this.logger = logger;
		this.workingDirectory = workingDirectory;
		this.batch = batch;
	}

	public WorkspaceManagerSession getWorkspaceManager() {
		return workspaceManager;
	}

	public BatchManagerSession getBatchManager() {
		return batchManager;
	}

	public PickListManagerSession getPicklistManager() {
		return picklistManager;
	}

	public void setPicklistManager(PickListManagerSession picklistManager) {
		this.picklistManager = picklistManager;
	}

	public BatchProcessorLogger getLogger() {
		return logger;
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}

	public BatchEntity getBatch() {
		return batch;
	}

	public DocumentEntity getDocument() {
		return document;
	}

	public void setDocument(DocumentEntity document) {
		this.document = document;
	}

	public CommitProfileEntity getCommitProfile() {
		return commitProfile;
	}

	public void setCommitProfile(CommitProfileEntity commitProfile) {
		this.commitProfile = commitProfile;
	}

	/**
	 * The file the current document was exported to.
	 */
	public String getDocumentFileName() {
		return documentFileName;
	}

	public void setDocumentFileName(String documentFileName) {
		this.documentFileName = documentFileName;
	}

	/**
	 * The files the attachments of the current document were exported to, in attachment order.
	 * The list is kept and cleared by the processor for every document.
	 */
	public List<String> getAttachmentFileNames() {
		return attachmentFileNames;
	}

	public void setAttachmentFileNames(List<String> attachmentFileNames) {
		this.attachmentFileNames = attachmentFileNames;
	}

	public ExportDriverInformation getExportDriverInformation() {
		return exportDriverInformation;
	}

	public void setExportDriverInformation(ExportDriverInformation exportDriverInformation) {
		this.exportDriverInformation = exportDriverInformation;
	}

	public ExportDriverInformation getAttachExportDriverInfo() {
		return attachExportDriverInfo;
	}

	public void setAttachExportDriverInfo(ExportDriverInformation attachExportDriverInfo) {
		this.attachExportDriverInfo = attachExportDriverInfo;
	}

	public Date getDateCommitted() {
		return dateCommitted;
	}

	public void setDateCommitted(Date dateCommitted) {
		this.dateCommitted = dateCommitted;
	}

	/**
	 * True when a commit script cancelled the commit of the current document.
	 */
	public boolean getCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
