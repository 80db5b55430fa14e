/*
 * What the recognition processor shares between its passes and hands to the hook functions of
 * the job's script. It carries the job, the batch log, the resource strings, the script engine,
 * the locked batch and its workspace, the batch manager, the pick-list validator and the DMS noun
 * of the job, and the value being worked on: the pass (RecognitionProcessor.PHASE_*), the batch
 * item, its extract path, barcodes and patch code read, the valid barcodes, the separator page,
 * the document, the database lookup value and the title of the unindexed document. A hook may set
 * cancelAction, and the passes read back the values the hook leaves here. One instance serves the
 * processor's whole life, so a value stays until it is overwritten.
 */
package oracle.odc.recognitionprocessor;

import java.util.List;
import java.util.ResourceBundle;

import javax.script.ScriptEngine;

import oracle.dms.instrument.Noun;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.util.ResourceBundleManager;
import oracle.odc.util.logger.BatchProcessorLogger;

public class RecognitionProcessorContext {
    private RecognitionJob job;
    private BatchProcessorLogger logger;
    private ResourceBundleManager resourceManager;
    private ScriptEngine scriptEngine;
    private BatchLockEntity ble;
    private CaptureWorkspaceEntity workspaceEntity;
    private BatchManagerSession batchManager;
    private PickListValidator plProcessor;
    private Noun processorBase;
    private ResourceBundle DMS_Literals;
    private int phaseID;
    private boolean cancelAction;
    private BatchItemEntity batchItem;
    private String extractPath;
    private List<String> barcodesRead;
    private Integer patchCodeRead;
    private List<ProcessorItem> validBarcodes;
    private ProcessorItem validBarcode;
    private ProcessSeparatorPage separator;
    private ProcessorDocument document;
    private String dbLookupValue;
    private String unIndexedDocTitle;

    public RecognitionJob getJob() {
        return job;
    }

    public void setJob(RecognitionJob job) {
        this.job = job;
    }

    public BatchProcessorLogger getLogger() {
        return logger;
    }

    public void setLogger(BatchProcessorLogger logger) {
        this.logger = logger;
    }

    /**
     * @return the strings of the recognition processor's bundle
     */
    public ResourceBundleManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceBundleManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * @return the engine holding the job's script
     */
    public ScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    public void setScriptEngine(ScriptEngine scriptEngine) {
        this.scriptEngine = scriptEngine;
    }

    /**
     * @return the lock of the batch being processed
     */
    public BatchLockEntity getBle() {
        return ble;
    }

    public void setBle(BatchLockEntity ble) {
        this.ble = ble;
    }

    public CaptureWorkspaceEntity getWorkspaceEntity() {
        return workspaceEntity;
    }

    public void setWorkspaceEntity(CaptureWorkspaceEntity workspaceEntity) {
        this.workspaceEntity = workspaceEntity;
    }

    public BatchManagerSession getBatchManager() {
        return batchManager;
    }

    public void setBatchManager(BatchManagerSession batchManager) {
        this.batchManager = batchManager;
    }

    /**
     * @return the pick-list lookups of the batch's workspace
     */
    public PickListValidator getPlProcessor() {
        return plProcessor;
    }

    public void setPlProcessor(PickListValidator plProcessor) {
        this.plProcessor = plProcessor;
    }

    /**
     * @return the DMS noun of the job, under which the passes create their metrics
     */
    public Noun getProcessorBase() {
        return processorBase;
    }

    public void setProcessorBase(Noun processorBase) {
        this.processorBase = processorBase;
    }

    /**
     * @return the bundle of DMS metric descriptions
     */
    public ResourceBundle getDMS_Literals() {
        return DMS_Literals;
    }

    public void setDMS_Literals(ResourceBundle DMS_Literals) {
        this.DMS_Literals = DMS_Literals;
    }

    /**
     * @return the pass running, one of the RecognitionProcessor.PHASE_* values
     */
    public int getPhaseID() {
        return phaseID;
    }

    public void setPhaseID(int phaseID) {
        this.phaseID = phaseID;
    }

    /**
     * @return true when a hook asked to skip the step it was called for
     */
    public boolean isCancelAction() {
        return cancelAction;
    }

    public void setCancelAction(boolean cancelAction) {
        this.cancelAction = cancelAction;
    }

    public BatchItemEntity getBatchItem() {
        return batchItem;
    }

    public void setBatchItem(BatchItemEntity batchItem) {
        this.batchItem = batchItem;
    }

    /**
     * @return the file the current batch item was extracted to
     */
    public String getExtractPath() {
        return extractPath;
    }

    public void setExtractPath(String extractPath) {
        this.extractPath = extractPath;
    }

    /**
     * @return the barcode texts of the current batch item
     */
    public List<String> getBarcodesRead() {
        return barcodesRead;
    }

    public void setBarcodesRead(List<String> barcodesRead) {
        this.barcodesRead = barcodesRead;
    }

    /**
     * @return the patch code of the current batch item, 1 to 6, or 0 for none
     */
    public Integer getPatchCodeRead() {
        return patchCodeRead;
    }

    public void setPatchCodeRead(Integer patchCodeRead) {
        this.patchCodeRead = patchCodeRead;
    }

    public List<ProcessorItem> getValidBarcodes() {
        return validBarcodes;
    }

    public void setValidBarcodes(List<ProcessorItem> validBarcodes) {
        this.validBarcodes = validBarcodes;
    }

    public ProcessorItem getValidBarcode() {
        return validBarcode;
    }

    public void setValidBarcode(ProcessorItem validBarcode) {
        this.validBarcode = validBarcode;
    }

    /**
     * @return the separator found on the current page, or null when it is no separator
     */
    public ProcessSeparatorPage getSeparator() {
        return separator;
    }

    public void setSeparator(ProcessSeparatorPage separator) {
        this.separator = separator;
    }

    public ProcessorDocument getDocument() {
        return document;
    }

    public void setDocument(ProcessorDocument document) {
        this.document = document;
    }

    public String getDbLookupValue() {
        return dbLookupValue;
    }

    public void setDbLookupValue(String dbLookupValue) {
        this.dbLookupValue = dbLookupValue;
    }

    /**
     * @return the title given to the batch's original document once its pages are organized
     */
    public String getUnIndexedDocTitle() {
        return unIndexedDocTitle;
    }

    public void setUnIndexedDocTitle(String unIndexedDocTitle) {
        this.unIndexedDocTitle = unIndexedDocTitle;
    }
}
