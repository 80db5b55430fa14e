/*
 * Carries one document file through conversion together with its page count and the item ID, batch
 * manager session, output image format and logger that later steps read from it.
 * DocumentExport.openFile returns such an object and export and closeFile take it back, so it
 * holds the per-document state between those calls.
 */
package oracle.odc.docconverter;

import java.io.File;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.util.logger.BatchProcessorLogger;

public class DocInfo {
    /**
     * Sentinel -1 for an unknown count; there is no setter, so only the two-argument constructor
     * can supply a real count.
     */
    public static final int PAGECOUNT_UNDEFINED = -1;
    private File documentFile;
    private int pagecount = PAGECOUNT_UNDEFINED;
    private String itemId;
    private BatchManagerSession bms;
    private String outPutImageFormat;
    private BatchProcessorLogger logger;    
    
    public DocInfo(File documentFile) {
        this.documentFile = documentFile;
        this.pagecount = PAGECOUNT_UNDEFINED;
    }
    
    public DocInfo(File documentFile, int pagecount) {
        this.documentFile = documentFile;
        this.pagecount = pagecount;
    }
    
    public File getDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(File documentFile) {
        this.documentFile = documentFile;
    }

    public int getPagecount() {
        return pagecount;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public BatchManagerSession getBms() {
        return bms;
    }

    public void setBms(BatchManagerSession bms) {
        this.bms = bms;
    } 

    public String getOutPutImageFormat() {
        return outPutImageFormat;
    }

    public void setOutPutImageFormat(String outPutImageFormat) {
        this.outPutImageFormat = outPutImageFormat;
    }

    public BatchProcessorLogger getLogger() {
        return logger;
    }

    public void setLogger(BatchProcessorLogger logger) {
        this.logger = logger;
    }      
}
