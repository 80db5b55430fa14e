/*
 * The post-processing decisions the document converter processor takes for a batch once its
 * documents are converted: the new batch name, status, priority and state, the processor and job
 * the batch is released to, and the notification email. Fields left null (or a priority of 0)
 * mean no change.
 */
package oracle.odc.docconverterprocessor;

import java.util.List;

import oracle.odc.entity.BatchStatusEntity;

public class PostProcessContext
{
    private String renameBatch;
    private BatchStatusEntity status;
    private int priority;
    private int batchState;
    private String processorID;
    private String processorJobID;
    private List<String> emailRecipients;
    private String emailSubject;
    private String emailMessage;

    /**
     * @return the new batch name, or null to keep the current one
     */
    public String getRenameBatch()
    {
        return renameBatch;
    }

    public void setRenameBatch(String renameBatch)
    {
        this.renameBatch = renameBatch;
    }

    /**
     * @return the new batch status, or null to keep the current one
     */
    public BatchStatusEntity getStatus()
    {
        return status;
    }

    public void setStatus(BatchStatusEntity status)
    {
        this.status = status;
    }

    /**
     * @return the new batch priority; only 1 to 10 is applied
     */
    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * @return the batch state to set, one of the BatchEntity.BATCH_STATE_* values
     */
    public int getBatchState()
    {
        return batchState;
    }

    public void setBatchState(int batchState)
    {
        this.batchState = batchState;
    }

    /**
     * @return the processor the batch is released to, or null
     */
    public String getProcessorID()
    {
        return processorID;
    }

    public void setProcessorID(String processorID)
    {
        this.processorID = processorID;
    }

    /**
     * @return the job of that processor, or null
     */
    public String getProcessorJobID()
    {
        return processorJobID;
    }

    public void setProcessorJobID(String processorJobID)
    {
        this.processorJobID = processorJobID;
    }

    public List<String> getEmailRecipients()
    {
        return emailRecipients;
    }

    public void setEmailRecipients(List<String> emailRecipients)
    {
        this.emailRecipients = emailRecipients;
    }

    public String getEmailSubject()
    {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject)
    {
        this.emailSubject = emailSubject;
    }

    public String getEmailMessage()
    {
        return emailMessage;
    }

    public void setEmailMessage(String emailMessage)
    {
        this.emailMessage = emailMessage;
    }
}
