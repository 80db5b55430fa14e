/*
 * Splits the pages of a batch's first document into documents using a hierarchy of separator
 * sheets, one level per cover-page definition, with the last level optionally marking attachments.
 * organize() walks the pages in order and classifies each page, first through
 * SeparatorPageValidator and then through the optional "determineSeparatorPage" script, which may
 * replace or clear the separator stored on the shared context. The most recent separator at each
 * level is kept in currSeparatorPages, and every new document copies that hierarchy. Results are
 * read through the getters only after organize() has run, since it rebuilds both lists.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.script.ScriptException;

import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.SeparatorDefinition;
import oracle.odc.scriptmanager.CaptureScriptEngines;

public class HierarchySeparatorOrganizer implements OrganizationPhase {

    /**
     * Shared context that carries the job, batch, logger and script engine, and passes the current
     * page and separator to and from the script.
     */
    private RecognitionProcessorContext rpCtx;

    private List<ProcessorDocument> organizedDocuments;
    private List<String> undeterminedItems;
    /**
     * Slot i holds the latest separator page seen at level i + 1; slots at deeper levels are
     * cleared whenever a higher level changes.
     */
    private List<ProcessSeparatorPage> currSeparatorPages;

    public HierarchySeparatorOrganizer(RecognitionProcessorContext rpCtx) {
        this.rpCtx = rpCtx;
    }

    @Override
    public List<ProcessorDocument> getOrganizedDocuments() {
        return organizedDocuments;
    }

    @Override
    public List<String> getUndeterminedItems() {
        return undeterminedItems;
    }

    @Override
    public void organize() throws CaptureException, PickListDriverException {
        RecognitionJob job = rpCtx.getJob();
        BatchEntity batch = rpCtx.getBle().getBatch();

        if (job.getCoverPages() == null || job.getCoverPages().isEmpty()) {
            rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_ORG5_NOSEP"));
            throw new CaptureException(rpCtx.getResourceManager().getString("LOG_ORG5_NOSEP"));
        }

        SeparatorDefinition top = job.getCoverPages().get(0);
        if ((top.getAttachmentTypeID() != null) && (!top.getAttachmentTypeID().isEmpty())) {
            rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_ORG5_INVALIDATTACHMENT"));
            throw new CaptureException(rpCtx.getResourceManager().getString("LOG_ORG5_INVALIDATTACHMENT"));
        }
        if (job.getCoverPages().size() > 2) {
            for (int i = 1; i < (job.getCoverPages().size() - 1); i++) {
                SeparatorDefinition s = job.getCoverPages().get(i);
                if ((s.getAttachmentTypeID() != null) && (!s.getAttachmentTypeID().isEmpty())) {
                    rpCtx.getLogger().log(Level.SEVERE, rpCtx.getResourceManager().getString("LOG_ORG5_INVALIDATTACHMENT"));
                    throw new CaptureException(rpCtx.getResourceManager().getString("LOG_ORG5_INVALIDATTACHMENT"));
                }
            }
        }

        initSeparatorPages();
        undeterminedItems = new ArrayList<String>();
        organizedDocuments = new ArrayList<ProcessorDocument>();
        ProcessorDocument currDoc = null;
        ProcessorAttachment currAttachment = null;

        // Only the first document of the batch is walked, in page order; each page is resolved to
        // its batch item by ID.
        DocumentEntity cDoc = batch.getDocuments().get(0);

        for (int i = 0; i < cDoc.getDocumentPages().size(); i++) {
            DocumentPageEntity cPage = cDoc.getDocumentPages().get(i);
            BatchItemEntity batchItem = getItemByID(cPage.getBatchItemEntity().getItemID());
            rpCtx.setBatchItem(batchItem);
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_PROCESSITEM"), new Object[]{batchItem.getItemID()});

            //Filter the page barcodes
            BarCodeValidator barCodeValidator = new BarCodeValidator(rpCtx);
            List<ProcessorItem> batchItemValidBarcodes = barCodeValidator.getValidBarcodes(batchItem.getBarcodes(), job.getBarcodes());
            //Determine if this item is a separator or not

            boolean isPageBlank = job.getBlankPageThreshold().intValue() != 0
                    && batchItem.getFileLength() <= job.getBlankPageThreshold().intValue();

            // A positive result is the 1-based level of the matching cover page, so the definition
            // sits at index level - 1.
            int level = SeparatorPageValidator.isPageSeparator(job.getCoverPages(), batchItemValidBarcodes, batchItem.getPatchCode(), isPageBlank);

            rpCtx.setBatchItem(batchItem);
            rpCtx.setCancelAction(false);
            if (level > 0) {
                SeparatorDefinition def = job.getCoverPages().get(level - 1);

                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_SEPARATOR"), new Object[]{def.getName()});
                // The include flag is the inverse of the definition's delete-upon-commit setting.
                ProcessSeparatorPage sep = new ProcessSeparatorPage(level, def.getName(), def.getDeleteUponCommit() != true);
                sep.setBatchItem(batchItem);
                sep.setValidBarcodes(batchItemValidBarcodes);
                sep.setAttachmentTypeID(def.getAttachmentTypeID());
                rpCtx.setSeparator(sep);
            } else {
                rpCtx.setSeparator(null);
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_NOSEPARATOR"));
            }

            // The script sees the separator (or null) set on the context above and may replace or
            // clear it; the result read back below is what decides the page.
            invokeScriptMethod("determineSeparatorPage");

            ProcessSeparatorPage returnSep = rpCtx.getSeparator();

            // A plain page goes to the open attachment first, then to the open document, otherwise
            // it starts a new document if any separator has been seen, and only before any
            // separator does it stay undetermined.
            if (returnSep == null) {
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_NOTSEPARATOR"));
                if (currAttachment != null) {
                    currAttachment.getBatchItems().add(batchItem);
                    rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_ADDPAGETOATTACHMENT"), new Object[]{batchItem.getItemID()});
                } else if (currDoc != null) {
                    currDoc.getBatchItems().add(batchItem);
                    rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_ADDNOSEPTODOC"), new Object[]{batchItem.getItemID()});
                    currDoc.updateValidBarCodes(job.getMultiBarcodeValuesOption(), batchItemValidBarcodes, rpCtx.getLogger());
                } else if (anySeparatorPageFound()) {
                    //New Document without separator
                    currDoc = createProcessorDocument(batchItem);
                    currDoc.updateValidBarCodes(job.getMultiBarcodeValuesOption(), batchItemValidBarcodes, rpCtx.getLogger());
                } else {
                    undeterminedItems.add(batchItem.getItemID());
                    rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_NODOC"));
                }
            } else {
                // A script may return any level, so it is clamped into 1..number of cover pages,
                // e.g. 0 becomes 1 and 5 with three levels becomes 3.
                level = returnSep.getLevel();
                if (level <= 0) {
                    level = 1;
                }
                if (level > job.getCoverPages().size()) {
                    level = job.getCoverPages().size();
                }
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_SEP"));
                if ((returnSep.getAttachmentTypeID() != null) && (!returnSep.getAttachmentTypeID().isEmpty())) {
                    //Attachment Separator
                    if (currDoc == null && anySeparatorPageFound()) {
                        currDoc = createProcessorDocument(null);
                    }
                    if (currDoc != null) {
                        currAttachment = new ProcessorAttachment();
                        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_NEWATTACHMENT"));
                        currAttachment.setAttachmentTypeID(returnSep.getAttachmentTypeID());
                        currAttachment.setSeparator(returnSep);
                        currAttachment.getBatchItems().add(batchItem);
                        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_ADDSEPTOATTACHMENT"), new Object[]{batchItem.getItemID()});
                        currDoc.getAttachments().add(currAttachment);
                    } else {
                        undeterminedItems.add(batchItem.getItemID());
                        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_NOPARENTDOC"));
                    }
                } else //New separator page found
                {
                    // A hierarchy separator ends any open attachment.
                    currAttachment = null;

                    // If separators at this level or deeper are already stored and no document was
                    // opened since, they were followed by no content, so they are emitted as a
                    // document of separators only, e.g. two level-1 sheets in a row.
                    if (currDoc == null && existSeparatorData(level)) {
                        currDoc = createProcessorDocument(null);
                    }

                    updateSeparatorData(level, batchItem, returnSep);
                    // Closing the document makes the next plain page open a new one carrying the
                    // updated hierarchy; e.g. with levels Box and Folder, pages Box, Folder, p1,
                    // p2, Folder, p3 give documents [Box, Folder, p1, p2] and [Box, Folder, p3].
                    currDoc = null;
                }
            }
        }
        // Trailing separators with no content after them still become a document.
        if (currDoc == null && anySeparatorPageFound()) {
            currDoc = createProcessorDocument(null);
        }
    }

    /**
     * Does nothing when the job has no script; a script error aborts organizing as a
     * CaptureException, while a missing function is only logged, and the call is logged in every
     * case.
     */
    private void invokeScriptMethod(String methodName) throws CaptureException {
        if ((rpCtx.getJob().getScriptID() == null) || (rpCtx.getJob().getScriptID().isEmpty())) {
            return;
        }
        try {
            CaptureScriptEngines.invokeFunction(rpCtx.getScriptEngine(), methodName, rpCtx);
        } catch (ScriptException e) {
            throw new CaptureException(e);
        } catch (NoSuchMethodException e) {
            rpCtx.getLogger().log(Level.FINEST, rpCtx.getResourceManager().getString("SCRIPT_NOSUCHMETHOD"), new Object[]{methodName, e});
        } finally {
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("SCRIPT_METHODCALLED"), new Object[]{methodName});
        }
    }

    /**
     * Levels outside 1..size are ignored; the slot keeps its own level and name but takes the
     * page, barcodes and include flag from the separator found.
     */
    private void updateSeparatorData(int level, BatchItemEntity item, ProcessSeparatorPage sepData) {
        if (level > currSeparatorPages.size() || level <= 0) {
            return;
        }
        ProcessSeparatorPage sep = currSeparatorPages.get(level - 1);

        sep.setBatchItem(item);

        sep.setValidBarcodes(sepData.getValidBarcodes());
        sep.setInclude(sepData.isInclude());
        //Clean hierarchically lower values
        for (int i = level; i < currSeparatorPages.size(); i++) {
            ProcessSeparatorPage s = currSeparatorPages.get(i);
            s.clearData();
        }
    }

    /**
     * True when this level or any deeper one holds a page with a non-empty item ID.
     */
    private boolean existSeparatorData(int level) {
        if (level > currSeparatorPages.size() || level <= 0) {
            return false;
        }
        for (int i = level - 1; i < currSeparatorPages.size(); i++) {
            ProcessSeparatorPage sp = currSeparatorPages.get(i);
            if ((sp.getBatchItem() != null) && (sp.getBatchItem().getItemID() != null) && (!sp.getBatchItem().getItemID().isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The document is added to organizedDocuments before it is filled.
     */
    private ProcessorDocument createProcessorDocument(BatchItemEntity item) {
        RecognitionJob job = rpCtx.getJob();

        ProcessorDocument doc = new ProcessorDocument();
        doc.initBarcodes(job.getBarcodes());
        organizedDocuments.add(doc);
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_NEWDOC"));
        // Every level is copied into the document's hierarchy, including empty ones, but only
        // filled levels add their separator page to the batch items, ahead of the content page.
        for (ProcessSeparatorPage p : currSeparatorPages) {
            if (p.getBatchItem() != null) {
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_ADDSEPTODOC"), new Object[]{p.getBatchItem().getItemID()});
                doc.getBatchItems().add(p.getBatchItem());
            }
            // A fresh copy keeps later updates to the shared slots from altering documents already
            // built.
            ProcessSeparatorPage newSep = new ProcessSeparatorPage(p.getLevel(), p.getName(), p.isInclude());
            newSep.setBatchItem(p.getBatchItem());
            newSep.setValidBarcodes(p.getValidBarcodes());
            doc.getHierarchySeparators().add(newSep);
            // Barcodes from each separator level are merged into the document's values under the
            // job's multi-value option.
            doc.updateValidBarCodes(job.getMultiBarcodeValuesOption(), p.getValidBarcodes(), rpCtx.getLogger());
        }
        if (item != null) {
            doc.getBatchItems().add(item);
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG5_ADDNOSEPTODOC"), new Object[]{item.getItemID()});
        }
        return doc;
    }

    /**
     * True once any level holds a separator page, which is what allows content pages to form
     * documents.
     */
    private boolean anySeparatorPageFound() {
        for (ProcessSeparatorPage p : currSeparatorPages) {
            if (p.getBatchItem() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * One slot per cover-page definition, levels starting at 1, each with no page yet.
     */
    private void initSeparatorPages() {
        currSeparatorPages = new ArrayList<ProcessSeparatorPage>();
        RecognitionJob job = rpCtx.getJob();
        for (int i = 0; i < job.getCoverPages().size(); i++) {
            SeparatorDefinition def = job.getCoverPages().get(i);
            // one separator page per level, levels start at 1
            ProcessSeparatorPage psp = new ProcessSeparatorPage(i + 1, def.getName(), def.getDeleteUponCommit() != true);
            currSeparatorPages.add(psp);
        }
    }

    /**
     * Linear search of the batch items; returns null when no ID matches.
     */
    private BatchItemEntity getItemByID(String id) {
        BatchEntity batch = rpCtx.getBle().getBatch();
        for (BatchItemEntity item : batch.getItems()) {
            if (item.getItemID().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
