/*
 * Runs barcode recognition over every page of a batch. It picks and initializes a recognition
 * engine from the job settings, then for each document extracts each page's batch item to disk,
 * decodes barcodes from the file, merges them into the item's stored barcode list and persists the
 * item. Per-item state flows through the shared RecognitionProcessorContext: the current batch
 * item, extract path, barcodes read and patch code are set on it before the optional script hooks
 * "extractBatchItem" and "barcodesFoundOnItem" run, and the values the script leaves there are
 * what get written back. One engine is created per run and cleaned up once all documents finish or
 * any fails.
 */
package oracle.odc.recognitionprocessor;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.script.ScriptException;

import oracle.capture.barcoderecognition.RSBarcode;
import oracle.capture.barcoderecognition.RSConfig;
import oracle.capture.barcoderecognition.RecognitionService;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.util.IPServerUtil;

import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.WorkContextMap;

public class BarcodePhaseIPServer {

    /**
     * Key under which the caller's language tag is looked up in the WebLogic work context map; see
     * getClientLocale.
     */
    public static final String MAP_KEY_LOCALE = "SESSION_LOCALE";

    /**
     * Shared context, read for the job, logger, resources and batch, and written with per-item
     * state that scripts read and may change.
     */
    private RecognitionProcessorContext rpCtx;

    /**
     * Session used to extract batch items to disk and to persist their updated barcode data.
     */
    private BatchManagerSession bms;

    public BarcodePhaseIPServer(RecognitionProcessorContext rpCtx,
                                BatchManagerSession bms) {
        this.rpCtx = rpCtx;
        this.bms = bms;
    }

    /**
     * Documents are processed in batch order, and the first failure ends the run, so later
     * documents are left untouched.
     */
    public void processBarcodeRecognition() throws CaptureException,
                                                   BatchLockException,
                                                   IOException {

        // Created before the try, so a decoder selection or initialization failure propagates
        // directly and cleanup is never reached for an engine that was not returned.
        RecognitionService rs = getDecoder();

        BatchEntity batch = rpCtx.getBle().getBatch();

        try {
            for (DocumentEntity doc : batch.getDocuments()) {
                processDocument(doc, rs);
            }
        } catch (RuntimeException e) {
            // Unchecked errors from the engine or entities are wrapped so callers see
            // CaptureException; checked exceptions pass through unchanged.
            throw new CaptureException(e);
        } finally {
            // Runs on success and on any failure once the engine exists, releasing it once per
            // run.
            rs.cleanup();
        }
    }

    /**
     * Skips the whole document when its first page carries a non-empty source format, logged as a
     * non-image item; otherwise each page is extracted, decoded, merged and persisted in turn.
     */
    private void processDocument(DocumentEntity doc,
                                 RecognitionService rs) throws CaptureException,
                                                               BatchLockException,
                                                               RemoteException {
        rpCtx.getLogger().log(Level.FINE,
                              rpCtx.getResourceManager().getString("LOG_BAR_PROCESSDOC"),
                              new Object[] { doc.getDocumentTitle() });

        // Only the first page is checked; a document with no pages falls through to an empty loop
        // and does nothing.
        if (doc.getDocumentPages().size() > 0) {
            BatchItemEntity batchItem =
                doc.getDocumentPages().get(0).getBatchItemEntity();

            if (batchItem.getSourceFormat() != null &&
                !batchItem.getSourceFormat().isEmpty()) {
                rpCtx.getLogger().log(Level.WARNING,
                                      rpCtx.getResourceManager().getString("LOG_BAR_ITEMNOTIMAGE"));
                return;
            }
        }

        for (DocumentPageEntity page : doc.getDocumentPages()) {
            BatchItemEntity batchItem = page.getBatchItemEntity();

            // Set before extraction so the "extractBatchItem" script sees the page being
            // processed.
            rpCtx.setBatchItem(batchItem);

            rpCtx.getLogger().log(Level.FINE,
                                  rpCtx.getResourceManager().getString("LOG_BAR_EXTRACT"),
                                  new Object[] { batchItem.getItemID() });
            File extractFile =
                bms.extractBatchItemToDirectory(batchItem.getItemID());
            // A null file aborts the whole batch run, not just this page.
            if (extractFile == null) {
                rpCtx.getLogger().log(Level.SEVERE,
                                      rpCtx.getResourceManager().getString("LOG_BAR_FAILEDTOEXTRACT"));
                throw new CaptureException(rpCtx.getResourceManager().getString("LOG_BAR_FAILEDTOEXTRACT"));
            }

            // Reset for every page so a cancel flag left by an earlier script call does not carry
            // over.
            rpCtx.setCancelAction(false);
            rpCtx.setExtractPath(extractFile.getAbsolutePath());
            // No-op when the job has no script; otherwise the script can read the extract path set
            // just above.
            invokeScriptMethod("extractBatchItem");
            if (rpCtx.isCancelAction()) {
                continue;
            }

            rpCtx.getLogger().log(Level.FINE,
                                  rpCtx.getResourceManager().getString("LOG_BAR_READFILE"),
                                  new Object[] { extractFile.getAbsolutePath() });
            try {
                List<RSBarcode> barcodes = rs.processFile(extractFile);

                rpCtx.getLogger().log(Level.FINE,
                                      rpCtx.getResourceManager().getString("LOG_BAR_BARCODESFOUND"),
                                      new Object[] { barcodes.size() });

                // Merges into the item in memory only; nothing is saved until persistBatchItem
                // below.
                updateBatchItemBarcodes(batchItem, barcodes);

                bms.persistBatchItem(rpCtx.getBle().getId(), batchItem);
                rpCtx.getLogger().log(Level.FINE,
                                      rpCtx.getResourceManager().getString("LOG_BAR_PERSISTITEM"));
            } catch (RemoteException ex) {
                ex.printStackTrace();
                rpCtx.getLogger().log(Level.WARNING,
                                      rpCtx.getResourceManager().getString("LOG_ERR_READ_BARCODE"),
                                      new Object[] { ex.getMessage() });
                throw ex;
            }
        }
    }

    private boolean isWindowsOS() {
        // Uppercasing makes the prefix check case-insensitive, so any os.name starting with
        // "windows" in any case counts.
        String osName = System.getProperty("os.name").toUpperCase();
        if (osName.startsWith("WINDOWS")) {
            return true;
        }

        return false;
    }

    /**
     * Chooses the engine from the job's decoder setting: an unset decoder becomes 1 on Windows and
     * is rejected elsewhere, 1 loads the Windows engine and any other value loads the universal
     * engine. The engine is initialized before it is returned.
     */
    private RecognitionService getDecoder() throws CaptureException,
                                                   RemoteException {

        RecognitionJob job = rpCtx.getJob();

        RecognitionService recognitionService = null;

        if (job.getDecoder() == null) {
            // On a non-Windows host an unset decoder is an error rather than a fallback to the
            // universal engine.
            if (!isWindowsOS()) {
                rpCtx.getLogger().log(Level.WARNING,
                                      rpCtx.getResourceManager().getString("LOG_ERR_DECODER"));
                throw new CaptureException(rpCtx.getResourceManager().getString("LOG_ERR_DECODER"));
            }

            // 1 selects the Windows decoder
            job.setDecoder(1);
        }

        // Catches a job explicitly configured with 1 on a non-Windows host; the defaulting above
        // only sets 1 on Windows.
        if (job.getDecoder().equals(1) &&
            !isWindowsOS()) {

            rpCtx.getLogger().log(Level.WARNING,
                                  rpCtx.getResourceManager().getString("LOG_ERR_WIN_DECODER"));
            throw new CaptureException(rpCtx.getResourceManager().getString("LOG_ERR_WIN_DECODER"));
        }

        if (job.getDecoder().equals(1)) {
            recognitionService =
                    IPServerUtil.newRecognitionServiceInstance("oracle.capture.barcoderecognition.windows.WindowsRecognitionEngine",
                                                               rpCtx.getLogger());
            configureWindowsDecoder(recognitionService);
        } else {
            recognitionService =
                    IPServerUtil.newRecognitionServiceInstance("oracle.capture.barcoderecognition.universal.UniversalRecognitionEngine",
                                                               rpCtx.getLogger());
            configureUniversalDecoder(recognitionService);
        }

        return recognitionService;
    }

    /**
     * Universal engine settings: symbologies, barcode count, length and size limits from the job,
     * plus patch code mappings. Initialization must happen before processFile is called.
     */
    private void configureUniversalDecoder(RecognitionService rs) throws RemoteException {
        RecognitionJob job = rpCtx.getJob();
        RSConfig config = new RSConfig();

        config.setClientLocale(getClientLocale());
        config.setSymbologies(getDecoderSymbologies());
        config.setMaxBarcodes(job.getMaxBarcodes());
        config.setMinChars(job.getMinChars());
        config.setUnitMeasure(job.getUnitMeasure());
        config.setMinHeight(job.getMinHeight());
        config.setMaxWidth(job.getMaxWidth());
        config.setPatchCodeMapping(job.getMappings());

        rs.initialize(config);
    }

    /**
     * The Windows engine receives only locale, symbologies, auto-detection and checksum
     * validation; the size and count limits used by the universal engine are not passed.
     */
    private void configureWindowsDecoder(RecognitionService rs) throws RemoteException {
        RSConfig config = new RSConfig();

        config.setClientLocale(getClientLocale());
        config.setSymbologies(getDecoderSymbologies());
        config.setAutoDetectBarcodes(rpCtx.getJob().getAutoDetectBarcodes());
        config.setValidateCheckSum(rpCtx.getJob().getValidateCheckSum());

        rs.initialize(config);
    }

    /**
     * Translates the job's symbology codes into the engine's RSBarcode constants one by one,
     * keeping job order. Codes with no matching branch are dropped without a log, so a job listing
     * only unknown codes yields an empty list.
     */
    private List<Integer> getDecoderSymbologies() {
        Iterator<Integer> it = rpCtx.getJob().getSymbologies().iterator();

        List<Integer> types = new ArrayList<Integer>();

        while (it.hasNext()) {
            int symbology = it.next();
            if (symbology == RecognitionJob.BARCODE_AIRLINE25)
                types.add(RSBarcode.BARCODE_AIRLINE25);
            else if (symbology == RecognitionJob.BARCODE_CODE128)
                types.add(RSBarcode.BARCODE_CODE128);
            else if (symbology == RecognitionJob.BARCODE_CODE32)
                types.add(RSBarcode.BARCODE_CODE32);
            else if (symbology == RecognitionJob.BARCODE_CODE39)
                types.add(RSBarcode.BARCODE_CODE39);
            else if (symbology == RecognitionJob.BARCODE_CODE93)
                types.add(RSBarcode.BARCODE_CODE93);
            else if (symbology == RecognitionJob.BARCODE_CODEABAR)
                types.add(RSBarcode.BARCODE_CODEABAR);
            else if (symbology == RecognitionJob.BARCODE_DATALOGIC25)
                types.add(RSBarcode.BARCODE_DATALOGIC25);
            else if (symbology == RecognitionJob.BARCODE_EAN13)
                types.add(RSBarcode.BARCODE_EAN13);
            else if (symbology == RecognitionJob.BARCODE_EAN8)
                types.add(RSBarcode.BARCODE_EAN8);
            else if (symbology == RecognitionJob.BARCODE_INDUSTRIAL25)
                types.add(RSBarcode.BARCODE_INDUSTRIAL25);
            else if (symbology == RecognitionJob.BARCODE_INTERLEAVED25)
                types.add(RSBarcode.BARCODE_INTERLEAVED25);
            else if (symbology == RecognitionJob.BARCODE_ISBNADDON2)
                types.add(RSBarcode.BARCODE_ISBNADDON2);
            else if (symbology == RecognitionJob.BARCODE_ISBNADDON5)
                types.add(RSBarcode.BARCODE_ISBNADDON5);
            else if (symbology == RecognitionJob.BARCODE_MATRIX25)
                types.add(RSBarcode.BARCODE_MATRIX25);
            else if (symbology == RecognitionJob.BARCODE_PATCHCODE)
                types.add(RSBarcode.BARCODE_PATCHCODE);
            else if (symbology == RecognitionJob.BARCODE_POSTNETPLANET)
                types.add(RSBarcode.BARCODE_POSTNETPLANET);
            else if (symbology == RecognitionJob.BARCODE_UCCEAN128)
                types.add(RSBarcode.BARCODE_UCCEAN128);
            else if (symbology == RecognitionJob.BARCODE_UPCA)
                types.add(RSBarcode.BARCODE_UPCA);
            else if (symbology == RecognitionJob.BARCODE_UPCE)
                types.add(RSBarcode.BARCODE_UPCE);
            else if (symbology == RecognitionJob.BARCODE_PDF417)
                types.add(RSBarcode.BARCODE_PDF417);
            else if (symbology == RecognitionJob.BARCODE_QRCODE)
                types.add(RSBarcode.BARCODE_QRCODE);
            else if (symbology == RecognitionJob.BARCODE_DATAMATRIX)
                types.add(RSBarcode.BARCODE_DATAMATRIX);
        }

        return types;
    }

    /**
     * Uses the language tag stored in the caller's work context, for example "fr-FR" gives
     * Locale.FRANCE; when none is present the JVM default locale is used.
     */
    private Locale getClientLocale() {
        WorkContextMap map =
            WorkContextHelper.getWorkContextHelper().getWorkContextMap();
        WorkContext languageTag = map.get(MAP_KEY_LOCALE);
        if (languageTag != null) {
            return Locale.forLanguageTag(languageTag.toString());
        } else {
            return Locale.getDefault();
        }
    }

    /**
     * Calls the named function in the job's script with the context as argument, and does nothing
     * when the job has no script ID. A script error becomes CaptureException, while a missing
     * function is only logged at FINEST, so scripts need define only the hooks they use; the
     * "method called" message is logged in every case.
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
     * Derives a patch code number from decoded patch barcodes, merges non-patch barcode texts with
     * the item's existing ones without duplicates, lets the "barcodesFoundOnItem" script adjust
     * both, then writes the results onto the item.
     */
    private void updateBatchItemBarcodes(BatchItemEntity batchItem,
                                         List<RSBarcode> barcodes) throws CaptureException {

        int patchIntValue = 0;
        String patchValue;

        // When several patch codes are decoded, the last recognized one wins; unrecognized texts
        // leave the previous value, and 0 means none was found.
        for (int i = 0; i < barcodes.size(); i++) {

            // Check for patch code
            if (barcodes.get(i).getType() ==
                RSBarcode.BARCODE_PATCHCODE.intValue()) {

                patchValue = barcodes.get(i).getText();
                rpCtx.getLogger().log(Level.FINE,
                                      rpCtx.getResourceManager().getString("LOG_BAR_PATCH"),
                                      new Object[] { patchValue });
                // Text to number: "I" gives 1, "II" gives 2, "III" gives 3, "IV" gives 4, "VI"
                // gives 5 and "T" gives 6.
                if (patchValue != null && !patchValue.isEmpty()) {
                    if (patchValue.equals("I")) {
                        patchIntValue = 1;
                    } else if (patchValue.equals("II")) {
                        patchIntValue = 2;
                    } else if (patchValue.equals("III")) {
                        patchIntValue = 3;
                    } else if (patchValue.equals("IV")) {
                        patchIntValue = 4;
                    } else if (patchValue.equals("VI")) {
                        patchIntValue = 5;
                    } else if (patchValue.equals("T")) {
                        patchIntValue = 6;
                    }
                }
            }

        }

        List<String> allBarCodes = new ArrayList<String>();

        //Add existing barcodes to allBarCodes
        String[] existingBarcodes = batchItem.getBarcodes();

        // Stored barcodes are kept only when the stored count is positive, and empty strings among
        // them are dropped.
        if ((existingBarcodes != null) &&
            batchItem.getBarcodeCount().intValue() > 0) {
            for (int count = 0; count < existingBarcodes.length; count++) {

                if (!existingBarcodes[count].isEmpty()) {
                    // add to the list
                    rpCtx.getLogger().log(Level.FINE,
                                          rpCtx.getResourceManager().getString("LOG_BAR_EXISTING"),
                                          new Object[] { existingBarcodes[count] });
                    allBarCodes.add(existingBarcodes[count]);
                }
            }

        }

        // Now add the new barcodes
        Iterator<RSBarcode> it = barcodes.iterator();

        while (it.hasNext()) {
            RSBarcode newBarcode = it.next();
            // Patch codes never enter the text list; they are carried only as the numeric patch
            // code.
            if (newBarcode.getType() != RSBarcode.BARCODE_PATCHCODE.intValue()) {

                //Check if its already in the List
                if (!isBarcodeExist(allBarCodes, newBarcode.getText())) {

                    allBarCodes.add(newBarcode.getText());
                }

            }
        }

        // The context is filled just before the script runs, so the script sees the merged list
        // and may replace it or the patch code.
        Integer patchCodeRead = new Integer(patchIntValue);

        //call the script method to get values from user if needed.
        rpCtx.setPatchCodeRead(patchCodeRead);
        rpCtx.setBarcodesRead(allBarCodes);
        rpCtx.setBatchItem(batchItem);
        invokeScriptMethod("barcodesFoundOnItem");

        // Read back from the context, so whatever the script left there is what gets stored.
        List<String> updatedBarCodes = rpCtx.getBarcodesRead();
        // before updating batch item check for empty list.
        if ((updatedBarCodes.size() > 0)) {
            int barcodeCount = updatedBarCodes.size();
            String[] itemBarCodes =
                updatedBarCodes.toArray(new String[barcodeCount - 1]);
            batchItem.setBarcodes(itemBarCodes);
            batchItem.setBarcodeCount(barcodeCount);

        }

        // Only values 1 to 6 are written; 0 for none found, or an out-of-range value set by the
        // script, keeps the item's current patch code.
        if ((rpCtx.getPatchCodeRead() > 0) && (rpCtx.getPatchCodeRead() <= 6)) {
            batchItem.setPatchCode(rpCtx.getPatchCodeRead());
        }
    }

    /**
     * Linear scan with case-sensitive String.equals over the merged list.
     */
    private boolean isBarcodeExist(List<String> existingBarcodes,
                                   String newBarcode) {

        for (int count = 0; count < existingBarcodes.size(); count++)
            if (existingBarcodes.get(count).equals(newBarcode))
                return true;

        return false;
    }

}
