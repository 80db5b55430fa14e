/*
 * Assigns a document type to each processed document according to the job's dynamic classification
 * mode: from the value of a named barcode matched against document mappings, or from the deepest
 * separator page's name matched against cover page definitions. When neither yields a type, the
 * job's default type is used if one is set; otherwise a warning is logged for dynamic modes. After
 * each document the context is pointed at it and the optional "determineDocType" script hook runs,
 * so the script can override the choice.
 */
package oracle.odc.recognitionprocessor;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.script.ScriptException;

import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.recognition.DocumentDefinition;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.SeparatorDefinition;
import oracle.odc.scriptmanager.CaptureScriptEngines;

public class ClassificationPhase {

    /**
     * Shared context supplying the job, logger, resources, script engine and pick-list processor;
     * the current document is written to it for the script.
     */
    private RecognitionProcessorContext rpCtx;

    public ClassificationPhase(RecognitionProcessorContext rpCtx) {
        this.rpCtx = rpCtx;
    }

    /**
     * Documents are classified in list order; a script or pick-list error ends the loop, leaving
     * later documents unprocessed.
     */
    public void classifyDocuments(List<ProcessorDocument> docs) throws CaptureException,
                                                                       PickListDriverException {
        RecognitionJob job = rpCtx.getJob();

        for (int i = 0; i < docs.size(); i++) {
            ProcessorDocument doc = docs.get(i);
            rpCtx.getLogger().log(Level.FINE,
                                  rpCtx.getResourceManager().getString("LOG_CLA_BEGINDOC"),
                                  new Object[] { i });

            String docTypeID = null;

            // Separator classification applies only when the batch is organized as
            // ORGANIZE_MULTIPAGE_OTHER; with any other organization it finds no type and falls
            // through to the default.
            if (job.getDynamicDocType().intValue() ==
                RecognitionJob.DOCTYPE_BARCODE) {
                docTypeID = getDocTypeFromBarcode(doc, job);
            } else if (job.getDynamicDocType().intValue() ==
                       RecognitionJob.DOCTYPE_SEPARATOR &&
                       job.getBatchOrganization().intValue() ==
                       RecognitionJob.ORGANIZE_MULTIPAGE_OTHER) {
                docTypeID = getDocTypeFromSeparator(doc, job);
            }

            if (docTypeID == null && job.getDefaultDocTypeID() != null &&
                !job.getDefaultDocTypeID().isEmpty()) {
                // Use the default document type.

                docTypeID = job.getDefaultDocTypeID();

                rpCtx.getLogger().log(Level.FINE,
                                      rpCtx.getResourceManager().getString("LOG_CLA_DEFAULTDOCTYPE"),
                                      new Object[] { job.getDefaultDocTypeID() });
            }

            // A null type leaves any type already set on the document unchanged.
            if (docTypeID != null) {
                doc.setDocTypeID(docTypeID);
            } else if (job.getDynamicDocType().intValue() !=
                       RecognitionJob.DOCTYPE_NONE) {
                // Dynamic document classification has been specified but we couldn't detect it. Log a warning.
                rpCtx.getLogger().log(Level.WARNING,
                                      rpCtx.getResourceManager().getString("LOG_CLA_NODOCTYPE"));
            }

            // Set before the hook so the script acts on this document, and the cancel flag is
            // reset for each one.
            rpCtx.setDocument(doc);
            rpCtx.setCancelAction(false);
            invokeScriptMethod("determineDocType");
        }
    }

    /**
     * No-op without a script ID; script errors become CaptureException, a missing function is only
     * logged at FINEST, and the call is logged either way.
     */
    private void invokeScriptMethod(String methodName) throws CaptureException {
        if (rpCtx.getJob().getScriptID() == null ||
            rpCtx.getJob().getScriptID().isEmpty())
            return;

        try {
            CaptureScriptEngines.invokeFunction(rpCtx.getScriptEngine(),
                                                methodName, rpCtx);
        } catch (ScriptException e) {
            throw new CaptureException(e);
        } catch (NoSuchMethodException e) {
            rpCtx.getLogger().log(Level.FINEST,
                                  rpCtx.getResourceManager().getString("SCRIPT_NOSUCHMETHOD"),
                                  new Object[] { methodName, e });
        } finally {
            rpCtx.getLogger().log(Level.FINE,
                                  rpCtx.getResourceManager().getString("SCRIPT_METHODCALLED"),
                                  new Object[] { methodName });
        }
    }

    /**
     * Picks the separator with the highest level among those with a non-empty batch item ID,
     * keeping the first on ties, and matches its name exactly against the job's cover pages, first
     * match winning. For example levels 1 "Invoice" and 2 "Claim" pick "Claim". Since level starts
     * at 0, separators at level 0 are never chosen and the name stays null, which matches no cover
     * page.
     */
    private String getDocTypeFromSeparator(ProcessorDocument doc,
                                           RecognitionJob job) {
        List<ProcessSeparatorPage> separators = doc.getHierarchySeparators();

        if (separators == null || separators.size() == 0)
            return null;

        int level = 0;
        String name = null;
        for (ProcessSeparatorPage sep : separators) {
            if (sep.getBatchItem() != null &&
                !sep.getBatchItem().getItemID().isEmpty()) {
                if (sep.getLevel() > level) {
                    level = sep.getLevel();
                    name = sep.getName();
                }
            }
        }

        rpCtx.getLogger().log(Level.FINE,
                              rpCtx.getResourceManager().getString("LOG_CLA_SEP"),
                              new Object[] { name });

        for (int i = 0; i < job.getCoverPages().size(); i++) {
            SeparatorDefinition def = job.getCoverPages().get(i);
            if (def.getName().equals(name)) {
                rpCtx.getLogger().log(Level.FINE,
                                      rpCtx.getResourceManager().getString("LOG_CLA_SEPDOCTYPE"),
                                      new Object[] { def.getDocTypeID() });
                return def.getDocTypeID();
            }
        }

        return null;
    }

    /**
     * Finds the first valid barcode whose name equals the job's doc-type barcode name, then
     * returns the type of the first mapping that matches its value; returns null when the name is
     * unset, no barcode matches, the value is empty or no mapping matches.
     */
    private String getDocTypeFromBarcode(ProcessorDocument doc,
                                         RecognitionJob job) throws CaptureException,
                                                                    PickListDriverException {
        String docTypeBarCode = job.getDocTypeBarCode().getBarcodeName();
        String value = null;

        if (docTypeBarCode == null || docTypeBarCode.isEmpty())
            return null;

        List<ProcessorItem> barCodes = doc.getValidBarCodes();
        for (ProcessorItem barcode : barCodes) {
            if (docTypeBarCode.equals(barcode.getName())) {
                value = barcode.getValue();
                break;
            }
        }

        rpCtx.getLogger().log(Level.FINE,
                              rpCtx.getResourceManager().getString("LOG_CLA_BAR"),
                              new Object[] { value });

        if (value == null || value.isEmpty())
            return null;

        List<DocumentDefinition> docTypeMappings = job.getDocTypeMappings();

        if (docTypeMappings == null || docTypeMappings.isEmpty())
            return null;

        Iterator<DocumentDefinition> it = docTypeMappings.iterator();
        while (it.hasNext()) {
            DocumentDefinition def = it.next();

            if (isMatchDef(def, value)) {
                rpCtx.getLogger().log(Level.FINE,
                                      rpCtx.getResourceManager().getString("LOG_CLA_BARDOCTYPE"),
                                      new Object[] { def.getDocTypeID() });
                return def.getDocTypeID();
            }
        }

        return null;
    }

    /**
     * BARCODE_VALUE mappings compare case-insensitively, so "inv" matches "INV"; BARCODE_PICKLIST
     * mappings ask the pick-list processor whether the value is in the list, and its errors
     * propagate. Any other mapping type never matches.
     */
    private boolean isMatchDef(DocumentDefinition def,
                               String value) throws CaptureException,
                                                    PickListDriverException {
        int type = def.getMappingType();

        if (type == DocumentDefinition.BARCODE_VALUE) {
            if (def.getValue() != null && !def.getValue().isEmpty() &&
                def.getValue().equalsIgnoreCase(value)) {
                return true;
            }
        } else if (type == DocumentDefinition.BARCODE_PICKLIST) {
            if (def.getPickListSourceID() != null && def.getPickListID() != null) {

                if (rpCtx.getPlProcessor().isItemInPicklist(def.getPickListSourceID(),
                                                            def.getPickListID(),
                                                            value))
                    return true;
            }
        }

        return false;
    }
}
