/*
 * Picks, from the barcodes read on a batch item, the value that satisfies a barcode definition's
 * validation rule, and lets the job script adjust the outcome. Each rule (exact length, mask,
 * regular expression, picklist) returns the first read barcode that passes, or null. Results reach
 * the script through the shared processor context. The caller reads the possibly changed result
 * back from that context, so the context fields are reset before each script call.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.scriptmanager.CaptureScriptEngines;

/**
 * Validates barcodes found during recognition against criteria defined in
 * recognition job: - length - mask - regular expression - picklist
 *
 */
public class BarCodeValidator {

    /**
     * Shared processor context: it supplies the logger, messages, job, script engine and picklist
     * processor, and carries barcode results to and from the script.
     */
    private RecognitionProcessorContext rpCtx = null;

    /**
     * Constructor - the parameter is the recognition processor context.
     *
     * @param rpCtx recognition processor context
     */
    public BarCodeValidator(RecognitionProcessorContext rpCtx) {
        this.rpCtx = rpCtx;
    }

    /**
     * Find barcode value from BarcodeDefinition criteria after validation
     * against validation criteria defined in definition
     *
     * @param barcodesRead - barcode list
     * @param def - barcode definition
     * @return the value of barcode or null if not found
     * @throws CaptureException, PickListDriverException
     */
    public String getBarCodeValue(String[] barcodesRead, BarcodeDefinition def) throws CaptureException, PickListDriverException{
        //If barcode list is null return null
        if (barcodesRead == null) {
           // With nothing read, the script hook is not called either.
           return null;
        }

        //Check for correctess and return result
        String barcodeValue = null;
        // A rule matching none of the four constants leaves the value null, and that null still
        // goes to the script.
        if (def.getValidationRule().intValue() == BarcodeDefinition.VALIDATION_LENGTH.intValue()) {
            barcodeValue = validateLength(barcodesRead, def.getValidationLength());
        } else if (def.getValidationRule().intValue() == BarcodeDefinition.VALIDATION_MASK.intValue()) {
            barcodeValue = validateMask(barcodesRead, def.getValidationMask());
        } else if (def.getValidationRule().intValue() == BarcodeDefinition.VALIDATION_REGULAREXPRESSION.intValue()) {
            barcodeValue = validateRegularExpression(barcodesRead, def.getValidationRegularExpression());
        } else if (def.getValidationRule().intValue() == BarcodeDefinition.VALIDATION_PICKLIST.intValue()) {
            barcodeValue = validatePickList(barcodesRead, def.getPickListSourceID(),
                    def.getPickListID());
        }

        //Execute script method after barcode identification
        rpCtx.setCancelAction(false);
        // The cancel flag and the list field are cleared so the script sees only this single
        // result.
        rpCtx.setValidBarcodes(null);
        rpCtx.setValidBarcode(new ProcessorItem(def.getBarcodeName(), barcodeValue));
        // The script may change or clear the valid barcode on the context, and the return value is
        // read back afterwards. A script that sets it to null therefore makes this method return
        // null even when a barcode matched.
        invokeScriptMethod("batchItemValidBarcode");
        if (rpCtx.getValidBarcode() != null) {
            return rpCtx.getValidBarcode().getValue();
        }
        return null;
    }

    /**
     * Find all barcode values from list of BarcodeDefinition criterias after
     * validation against validation criterias defined in definitions
     *
     * @param barcodesRead - barcode list
     * @param defs - barcode definitions
     * @return the value of all found barcodes
     * @throws CaptureException, PickListDriverException
     */
    public List<ProcessorItem> getValidBarcodes(String[] barcodesRead, List<BarcodeDefinition> defs) throws CaptureException, PickListDriverException {

        // Holds one item per definition, in definition order, including definitions with no match.
        List<ProcessorItem> allValidBarcodes = new ArrayList<>();

        //Check correctness of each barcode definition
        Iterator<BarcodeDefinition> itDefs = defs.iterator();
        while (itDefs.hasNext()) {
            BarcodeDefinition def = itDefs.next();
            String barcodeValue = null;

            //Check validity of barcode value
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BV_FINDVALUE"), new Object[]{def.getBarcodeName()});
            // Here a null read list yields a null value for each definition instead of an early
            // return, so the script still runs.
            if (barcodesRead == null) {
               barcodeValue = null;
            } else if (def.getValidationRule().intValue() == BarcodeDefinition.VALIDATION_LENGTH.intValue()) {
                barcodeValue = validateLength(barcodesRead, def.getValidationLength());
            } else if (def.getValidationRule().intValue() == BarcodeDefinition.VALIDATION_MASK.intValue()) {
                barcodeValue = validateMask(barcodesRead, def.getValidationMask());
            } else if (def.getValidationRule().intValue() == BarcodeDefinition.VALIDATION_REGULAREXPRESSION.intValue()) {
                barcodeValue = validateRegularExpression(barcodesRead, def.getValidationRegularExpression());
            } else if (def.getValidationRule().intValue() == BarcodeDefinition.VALIDATION_PICKLIST.intValue()) {
                barcodeValue = validatePickList(barcodesRead, def.getPickListSourceID(),
                        def.getPickListID());
            }

            //Collect the barcode, with a null value when no valid barcode was found
            if (barcodeValue != null) {
                ProcessorItem validBarcode = new ProcessorItem(def.getBarcodeName(), barcodeValue);
                allValidBarcodes.add(validBarcode);
                rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BV_VALIDBARCODEFOUND"), new Object[]{barcodeValue});
            } else {
                // Items with a null value are kept so the script can see which definitions failed
                // and possibly fill them in.
                ProcessorItem invalidBarcode = new ProcessorItem(def.getBarcodeName(), null);
                allValidBarcodes.add(invalidBarcode);
            }
        }

        //Execute script method after all barcode identification
        rpCtx.setValidBarcodes(allValidBarcodes);
        rpCtx.setCancelAction(false);
        rpCtx.setValidBarcode(null);
        // The script may edit the items in the list before the filter below runs.
        invokeScriptMethod("batchItemAllValidBarcodes");

        //Filter result against valid and invalid barcodes
        List<ProcessorItem> updatedItems = new ArrayList<>();
        // Keeps only items with a non-empty name and value, reading the list the context holds
        // after the script. For example, definitions A and B where only A matched give
        // A=123 and B=null before the script, and only A=123 after filtering.
        if (rpCtx.getValidBarcodes() != null) {
            allValidBarcodes = rpCtx.getValidBarcodes();
        }
        for(int i=0; i<allValidBarcodes.size(); i++) {
            ProcessorItem item = allValidBarcodes.get(i);
            if (item.getName()==null || item.getName().isEmpty() || item.getValue()==null || item.getValue().isEmpty()) {
                continue;
            } else {
                updatedItems.add(item);
            }
        }
        // The context ends up holding the filtered list, the same one that is returned.
        rpCtx.setValidBarcodes(updatedItems);

        return updatedItems;
    }

    /**
     * Runs a named function of the job's script with the context as argument, and does nothing
     * when the job has no script ID.
     */
    private void invokeScriptMethod(String methodName) throws CaptureException {
        //If no script defined return and not execute method
        if (rpCtx.getJob().getScriptID() == null || rpCtx.getJob().getScriptID().isEmpty()) {
            return;
        }

        //Invoke script method
        try {
            CaptureScriptEngines.invokeFunction(rpCtx.getScriptEngine(), methodName, rpCtx);
        } catch (ScriptException e) {
            // A script error aborts processing as a CaptureException.
            throw new CaptureException(e);
        } catch (NoSuchMethodException e) {
            // A script that does not define this function is not an error; the miss is only
            // logged.
            rpCtx.getLogger().log(Level.FINEST, rpCtx.getResourceManager().getString("SCRIPT_NOSUCHMETHOD"), new Object[]{methodName, e});
        } finally {
            // Logged in every case, even when the script failed.
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("SCRIPT_METHODCALLED"), new Object[]{methodName});
        }
    }

    private String validatePickList(String[] barcodesRead, String sourceID, String pickListID) throws CaptureException, PickListDriverException {
        
        // These names are looked up only for the log message; the match itself comes from
        // findPickListItem.
        String sourceName = rpCtx.getPlProcessor().getSourceName(sourceID);
        String pickListName = rpCtx.getPlProcessor().getPicklistName(sourceID, pickListID);        
        if( !sourceName.isEmpty() && !pickListName.isEmpty() )
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BV_USEPICKLIST"), new Object[]{sourceName, pickListName});
        else
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BV_NOPICKLIST"));
        
        String found = null;
        found = rpCtx.getPlProcessor().findPickListItem(sourceID, pickListID, barcodesRead);

        return found;
    }

    private String validateRegularExpression(String[] barcodesRead, String regExp) {
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BV_USERREGEXP"), new Object[]{regExp});
        // The pattern is compiled on every call, and matches() requires the whole barcode to fit.
        // For example, with \d{4} and reads AB12, 1234 and 5678, the result is 1234, the first
        // match in read order.
        Pattern p = Pattern.compile(regExp);
        for (int i = 0; i < barcodesRead.length; i++) {
            Matcher m = p.matcher(barcodesRead[i]);
            if (m.matches()) {
                return barcodesRead[i];
            }
        }
        return null;
    }

    private String validateMask(String[] barcodesRead, String mask) {

        // The mask is turned into a regular expression and then follows the same first-match rule.
        String regExp = MaskConverter.convert2RegularExpression(mask);
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BV_USERMASK"), new Object[]{mask});
        return validateRegularExpression(barcodesRead, regExp);

    }

    private String validateLength(String[] barcodesRead, int length) {
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_BV_VALIDATELENGTH"), new Object[]{length});
        for (int i = 0; i < barcodesRead.length; i++) {
            // Only an exact length counts: with length 8 and reads 1234 and ABCDEFGH, the result
            // is ABCDEFGH. If no read has that length, the result is null.
            if (barcodesRead[i].length() == length) {
                return barcodesRead[i];
            }
        }

        return null;
    }

}
