/*
 * What the recognition processor keeps about a batch between runs, serialized into the batch's
 * processor state: the last pass reached (one of the RecognitionProcessor.PHASE_* values) and the
 * batch and job modification dates at that time. A rerun compares the dates to tell whether the
 * batch or the job changed since.
 */
package oracle.odc.recognitionprocessor;

import java.io.Serializable;
import java.util.Date;

public class PersistanceData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int processingPass = RecognitionProcessor.PHASE_NONE;
    private Date batchLastModified;
    private Date jobLastModified;

    /**
     * Back to the state of a batch never processed: no pass and no dates.
     */
    public void clearData() {
        processingPass = RecognitionProcessor.PHASE_NONE;
        batchLastModified = null;
        jobLastModified = null;
    }

    public int getProcessingPass() {
        return processingPass;
    }

    public void setProcessingPass(int processingPass) {
        this.processingPass = processingPass;
    }

    public Date getBatchLastModified() {
        return batchLastModified;
    }

    public void setBatchLastModified(Date batchLastModified) {
        this.batchLastModified = batchLastModified;
    }

    public Date getJobLastModified() {
        return jobLastModified;
    }

    public void setJobLastModified(Date jobLastModified) {
        this.jobLastModified = jobLastModified;
    }
}
