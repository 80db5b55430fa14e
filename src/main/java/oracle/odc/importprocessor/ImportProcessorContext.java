/*
 * Holds the state that import processing code passes around: the import, workspace and batch
 * manager sessions, the current job and batch lock, the document, page and HA token entities being
 * worked on, the script engine and logger, and the cancel and search flags. It has no logic of its
 * own; each field is read and written through a plain getter and setter, and the fields are
 * protected so subclasses can also reach them directly. Only cancel, importCancelAction and
 * lastMultiPageTiffNumber start with values; everything else is null or false until a caller sets
 * it, so code using this context must set whatever it later reads.
 */
package oracle.odc.importprocessor;

import java.util.logging.Logger;

import javax.script.ScriptEngine;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.data.DBSearchResults;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.ImportHATokenEntity;
import oracle.odc.importmanager.ImportManagerSession;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

public class  ImportProcessorContext {
    /**
     * Values for importCancelAction; the constructor selects CANCEL_ACTION_SKIP (0), and
     * setImportCancelAction accepts any Integer without checking it against these two.
     */
    public final static int CANCEL_ACTION_SKIP = 0;
    public final static int CANCEL_ACTION_ABORT = 1;
    
    /**
     * Boxed Boolean: the constructor sets false, but setCancel(null) is allowed, and a caller that
     * unboxes the result, for example in an if condition, would then throw NullPointerException.
     */
    protected Boolean cancel;
    /**
     * Never initialized, so getCancelDBSearch returns null until setCancelDBSearch is called;
     * unboxing that null throws NullPointerException.
     */
    protected Boolean cancelDBSearch;
    protected DBSearchResults dbSearchResults;

    protected String sourceName;
    protected Logger logger;
    protected ImportManagerSession importManager;
    protected ScriptEngine scriptEngine;       
    protected ImportJob importJob;
    protected BatchLockEntity batchLock;
    protected String importSourceFile;
    protected DocumentEntity documentEntity;
    protected DocumentPageEntity documentPageEntity;
    protected ImportHATokenEntity importHATokenEntity;
    /**
     * Starts at -1 rather than null, so getLastMultiPageTiffNumber returns -1 until a value is
     * stored.
     */
    protected Integer lastMultiPageTiffNumber = -1;
    protected CaptureWorkspaceEntity workspaceEntity;
    protected WorkspaceManagerSession workspaceManager;
    protected BatchManagerSession batchManager;
    protected Integer importCancelAction;
    /**
     * Primitive, so it reads false until setIsExchangeMail(true) is called; it is separate from
     * the boxed flags above.
     */
    protected boolean isExchangeMail;

    /**
     * Only the cancel flag and cancel action get defaults here; lastMultiPageTiffNumber comes from
     * its field initializer, and all other references stay null.
     */
    public ImportProcessorContext() {
        this.cancel = false;
        this.importCancelAction = CANCEL_ACTION_SKIP;
    }

    public void setCancel(Boolean cancel) {
        this.cancel = cancel;
    }

    public Boolean getCancel() {
        return cancel;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setScriptEngine(ScriptEngine scriptEngine) {
        this.scriptEngine = scriptEngine;
    }

    public ScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    public ImportJob getImportJob() {
        return importJob;
    }

    public void setImportJob(ImportJob importJob) {
        this.importJob = importJob;
    }

    public ImportManagerSession getImportManager() {
        return importManager;
    }

    public void setImportManager(ImportManagerSession importManager) {
        this.importManager = importManager;
    }

    public String getImportSourceFile() {
        return importSourceFile;
    }

    public void setImportSourceFile(String importSourceFile) {
        this.importSourceFile = importSourceFile;
    }

    public DocumentEntity getDocumentEntity() {
        return documentEntity;
    }

    public void setDocumentEntity(DocumentEntity documentEntity) {
        this.documentEntity = documentEntity;
    }

    public DocumentPageEntity getDocumentPageEntity() {
        return documentPageEntity;
    }

    public void setDocumentPageEntity(DocumentPageEntity documentPageEntity) {
        this.documentPageEntity = documentPageEntity;
    }

    public ImportHATokenEntity getImportHATokenEntity() {
        return importHATokenEntity;
    }

    public void setImportHATokenEntity(ImportHATokenEntity importHATokenEntity) {
        this.importHATokenEntity = importHATokenEntity;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setLastMultiPageTiffNumber(Integer lastMultiPageTiffNumber) {
        this.lastMultiPageTiffNumber = lastMultiPageTiffNumber;
    }

    public Integer getLastMultiPageTiffNumber() {
        return lastMultiPageTiffNumber;
    }

    public Boolean getCancelDBSearch() {
        return cancelDBSearch;
    }

    public void setCancelDBSearch(Boolean cancelDBSearch) {
        this.cancelDBSearch = cancelDBSearch;
    }

    public DBSearchResults getDBSearchResults() {
        return dbSearchResults;
    }

    public void setDBSearchResults(DBSearchResults dbSearchResults) {
        this.dbSearchResults = dbSearchResults;
    }

    public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
        this.workspaceEntity = workspaceEntity;
    }

    public CaptureWorkspaceEntity getWorkspaceEntity() {
        return workspaceEntity;
    }

    public WorkspaceManagerSession getWorkspaceManager() {
        return workspaceManager;
    }

    public void setWorkspaceManager(WorkspaceManagerSession workspaceManager) {
        this.workspaceManager = workspaceManager;
    }

    public void setBatchManager(BatchManagerSession batchManager) {
        this.batchManager = batchManager;
    }

    public BatchManagerSession getBatchManager() {
        return batchManager;
    }

    public void setBatchLock(BatchLockEntity batchLock) {
        this.batchLock = batchLock;
    }

    public BatchLockEntity getBatchLock() {
        return batchLock;
    }

    /**
     * Stores the value unchecked, including null; getImportCancelAction then returns exactly what
     * was set.
     */
    public void setImportCancelAction(Integer importCancelAction) {
        this.importCancelAction = importCancelAction;
    }

    public Integer getImportCancelAction() {
        return importCancelAction;
    }
    
    public void setIsExchangeMail(boolean isExchangeMail) {
        this.isExchangeMail = isExchangeMail;
    }

    public boolean getIsExchangeMail() {
        return isExchangeMail;
    }
}
