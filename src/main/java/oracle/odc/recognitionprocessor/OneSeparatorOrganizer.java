/*
 * Splits the pages of a batch into documents, using the job's first separator definition.
 * organize() walks the pages of the batch's first document in order and maps each page to its
 * batch item. It then tests the item's valid barcodes, patch code and blank-page size against the
 * separator rules, and lets an optional user script confirm or replace that decision through the
 * shared context. A separator page starts a new document; any other page joins the current one.
 * After all pages are placed, documents over the job's maximum page count are flagged. Both
 * getters return null until organize() has run.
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

/**
 * This processor implements the following document organization rules. 1) If
 * there is no document at the beginning, create a new document 2) For the
 * subsequent pages, if a page is a separator page, finish the current document
 * and start a new document with that page. 3) For the subsequent pages, if
 * a page is not a separator, add the page to the current document.
 */
public class OneSeparatorOrganizer implements OrganizationPhase
{
    /**
     * Context shared with BarCodeValidator and the user script. The current batch item and
     * separator stored on it carry each page's decision from the rule check, through the script,
     * to the document-building step.
     */
    private RecognitionProcessorContext rpCtx;

    /**
     * Filled by organize() in page order and replaced by a new list on every call, so repeated
     * calls do not accumulate documents.
     */
    private List<ProcessorDocument> organizedDocuments;

    /**
     * Reset to a new empty list on each organize() call and null before the first call.
     */
    private List<String>             undeterminedItems;

    public OneSeparatorOrganizer(RecognitionProcessorContext rpCtx)
    {
        this.rpCtx = rpCtx;
    }

    /**
     * @see oracle.odc.recognitionprocessor.OrganizationPhase#getOrganizedDocuments()
     */
    @Override
    public List<ProcessorDocument> getOrganizedDocuments()
    {
        return organizedDocuments;
    }

    /**
     * @see oracle.odc.recognitionprocessor.OrganizationPhase#getUndeterminedItems()
     */
    @Override
    public List<String> getUndeterminedItems()
    {
        return undeterminedItems;
    }

    /**
     * @see oracle.odc.recognitionprocessor.OrganizationPhase#organize()
     */
    @Override
    public void organize() throws CaptureException, PickListDriverException
    {
        RecognitionJob job = rpCtx.getJob();
        BatchEntity batch = rpCtx.getBle().getBatch();
        // The organizer cannot work without a separator definition, so a job with no cover pages
        // stops here with a CaptureException rather than putting every page into one document.
        if (job.getCoverPages() == null || job.getCoverPages().size() == 0)
        {
            // if no cover pages are defined, not intent to use this organizer
            rpCtx.getLogger().log(Level.SEVERE,
                    rpCtx.getResourceManager().getString("LOG_ORG4_NOSEP"));
            throw new CaptureException(rpCtx.getResourceManager().getString(
                    "LOG_ORG4_NOSEP"));
        }
        // Only the first cover page definition is used, and any others are ignored.
        SeparatorDefinition def = job.getCoverPages().get(0);

        undeterminedItems = new ArrayList<String>();
        organizedDocuments = new ArrayList<ProcessorDocument>();

        ProcessorDocument currDoc = null;
        // The input sequence is the pages of the batch's first document, in their listed order.
        DocumentEntity cDoc = batch.getDocuments().get(0);
        for (int i = 0; i < cDoc.getDocumentPages().size(); i++)
        {
            DocumentPageEntity cPage = cDoc.getDocumentPages().get(i);
            // The batch item, not the page, supplies the barcodes, patch code and file length used
            // below.
            BatchItemEntity batchItem = getItemByID(cPage
                    .getBatchItemEntity().getItemID());
            rpCtx.setBatchItem(batchItem);
            rpCtx.getLogger().log(
                    Level.FINE,
                    rpCtx.getResourceManager().getString(
                            "LOG_ORG4_PROCESSITEM"),
                    new Object[] { batchItem.getItemID() });
            // get valid barcodes from the batch item
            BarCodeValidator barCodeValidator = new BarCodeValidator(rpCtx);
            // Barcodes read on the item, filtered against the job's barcode definitions; the same
            // list drives the separator test and the document-level barcodes.
            List<ProcessorItem> batchItemValidBarcodes = barCodeValidator
                    .getValidBarcodes(batchItem.getBarcodes(),
                            job.getBarcodes());
            // a threshold of 0 disables blank page detection
            boolean isPageBlank = job.getBlankPageThreshold().intValue() != 0
                    && batchItem.getFileLength() <= job
                            .getBlankPageThreshold().intValue();
            // This is the rule-based decision only, before the script has a say. With a threshold
            // of 1000, an item of length 800 counts as blank and one of length 1200 does not.
            boolean isSep = SeparatorPageValidator.isPageSeparator(def,
                    batchItemValidBarcodes, batchItem.getPatchCode(),
                    isPageBlank);
            // Create Separator
            // Flows: 1. Separator rules
            // 2. determineSeparatorPage script
            // 3. Create document
            rpCtx.setBatchItem(batchItem);
            // Cleared for each page so that a value set while handling an earlier page does not
            // carry over.
            rpCtx.setCancelAction(false);

            // For pages P1 (plain), P2 (separator), P3 (plain) and P4 (separator), the result is
            // [P1], [P2, P3], [P4].
            if (isSep)
            {
                ProcessSeparatorPage sep = new ProcessSeparatorPage(
                        0, def.getName(),
                        !def.getDeleteUponCommit());
                sep.setBatchItem(batchItem);
                // Left on the context so the script can inspect it, replace it or clear it.
                rpCtx.setSeparator(sep);
            }
            else
            {
                // Cleared so that the previous page's separator is not taken as this one's; the
                // script may still set one.
                rpCtx.setSeparator(null);
            }

            // let the user script confirm or change the separator
            invokeScriptMethod("determineSeparatorPage");

            // The script's result, not isSep, decides from here; when the job has no script, the
            // two agree.
            ProcessSeparatorPage returnSep = rpCtx.getSeparator();

            // -------------------------------------------------------------
            // Add the batch item to a document based on the rules above.
            // 2) Current page is a separator; create a new document with the page
            if (returnSep != null)
            {
                rpCtx.getLogger().log(
                        Level.FINE,
                        rpCtx.getResourceManager().getString(
                                "LOG_ORG4_CREATEDOC"));
                // Replacing currDoc ends the previous document, because later pages are appended
                // only to the newest one.
                currDoc = new ProcessorDocument();
                currDoc.initBarcodes(job.getBarcodes());
                currDoc.getBatchItems().add(batchItem);
                organizedDocuments.add(currDoc);
                // Only documents started by a separator carry one; a leading document created in
                // the last branch has none.
                currDoc.setSeparator(returnSep);
                // add the document level barcodes from this batch item to
                // currDoc
                currDoc.updateValidBarCodes(job.getMultiBarcodeValuesOption(), batchItemValidBarcodes, rpCtx.getLogger());
            }
            // 3) Add page to current document
            else if (currDoc != null)
            {
                currDoc.getBatchItems().add(batchItem);
                rpCtx.getLogger().log(
                        Level.FINE,
                        rpCtx.getResourceManager().getString("LOG_ORG4_APPEND"));
                // update valid barcodes for existing document
                currDoc.updateValidBarCodes(job.getMultiBarcodeValuesOption(), batchItemValidBarcodes, rpCtx.getLogger());
            }
            // 1) No document at beginning; create a new document with the page
            else
            {
                rpCtx.getLogger().log(
                        Level.FINE,
                        rpCtx.getResourceManager().getString(
                                "LOG_ORG4_CREATEDOC"));
                // Reached only when the first page is not a separator; after that, currDoc is
                // never null again.
                currDoc = new ProcessorDocument();
                currDoc.initBarcodes(job.getBarcodes());
                currDoc.getBatchItems().add(batchItem);
                organizedDocuments.add(currDoc);
                // add valid barcodes for new document
                currDoc.updateValidBarCodes(job.getMultiBarcodeValuesOption(), batchItemValidBarcodes, rpCtx.getLogger());
            }
            // -------------------------------------------------------------
        }

        // Check if a document exceeds Maximum Page Count
        if (job.getMaxPageCountPerDoc() != null
                && job.getMaxPageCountPerDoc().intValue() > 0)
        {
            // A null or non-positive maximum disables this check. With max 3, a document of 4
            // items is flagged.
            int max = job.getMaxPageCountPerDoc().intValue();
            rpCtx.getLogger().log(
                    Level.FINE,
                    rpCtx.getResourceManager().getString("LOG_ORG4_CHECKMAX"));
            for (ProcessorDocument pDoc : organizedDocuments)
            {
                rpCtx.getLogger().log(
                        Level.FINE,
                        rpCtx.getResourceManager().getString(
                                "LOG_ORG4_PAGECOUNT"),
                        new Object[] { pDoc.getBatchItems().size() });
                // Only documents with failure status 0 are marked, so an existing failure status
                // is never overwritten.
                if (pDoc.getBatchItems().size() > max
                        && pDoc.getFailureStatus() == 0)
                {
                    pDoc.setFailureStatus(2);
                    pDoc.setComment(rpCtx.getResourceManager().getString(
                            "LOG_ORG5_EXCEEDMAX"));
                    rpCtx.getLogger().log(
                            Level.FINE,
                            rpCtx.getResourceManager().getString(
                                    "LOG_ORG5_EXCEEDMAX"));
                }
            }
        }

    }

    /**
     * An empty or null script ID returns before the try, so nothing is logged. A ScriptException
     * aborts organize() as a CaptureException, while a missing function is logged at FINEST and
     * ignored. The finally block logs the call whether it succeeded or threw.
     */
    private void invokeScriptMethod(String methodName) throws CaptureException
    {
        // if the job has no user script specified, we do not call
        // <methodName>()
        if (rpCtx.getJob().getScriptID() == null
                || rpCtx.getJob().getScriptID().isEmpty())
            return;

        try
        {
            CaptureScriptEngines.invokeFunction(rpCtx.getScriptEngine(),
                    methodName, rpCtx);
        }
        catch (ScriptException e)
        {
            throw new CaptureException(e);
        }
        catch (NoSuchMethodException e)
        {
            // a missing script method is not an error
            rpCtx.getLogger().log(
                    Level.FINEST,
                    rpCtx.getResourceManager().getString(
                            "SCRIPT_NOSUCHMETHOD"),
                    new Object[] { methodName, e });
        }
        finally
        {
            rpCtx.getLogger().log(
                    Level.FINE,
                    rpCtx.getResourceManager().getString(
                            "SCRIPT_METHODCALLED"),
                    new Object[] { methodName });
        }

    }

    /**
     * Linear search over all batch items on every page, returning null when no item ID equals id.
     */
    private BatchItemEntity getItemByID(String id)
    {
        BatchEntity batch = rpCtx.getBle().getBatch();
        for (BatchItemEntity item : batch.getItems())
        {
            if (item.getItemID().equals(id))
                return item;
        }
        return null;
    }

}
