/*
 * What the document converter processor hands to the hook functions of its job's script. It
 * carries the job, the batch log, the script engine, the locked batch and the document,
 * attachment and page being converted. A hook may set cancel to stop the current stage, and
 * before an external conversion it may override the external program, its command line,
 * monitoring method, success code, timeout and output file. One instance serves the processor's
 * whole life, so a value stays until it is overwritten; -1 and null mean no override.
 */
package oracle.odc.docconverterprocessor;

import java.io.File;

import javax.script.ScriptEngine;

import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.util.logger.BatchProcessorLogger;

public class DocumentConverterContext
{
    private DocConverterJob docConverterJob;
    private BatchProcessorLogger logger;
    private ScriptEngine scriptEngine;
    private BatchLockEntity ble;
    private boolean cancel;
    private DocumentEntity activeDocument;
    private DocumentEntity activeAttachment;
    private DocumentPageEntity activePage;
    private String externalProgramPath;
    private String externalProgramCommandLine;
    private int externalProgramMonitoringMethod = -1;
    private int externalProgramSuccessCode = -1;
    private int externalProgramTimeout = -1;
    private File externalProgramDestFile;

    public DocConverterJob getDocConverterJob()
    {
        return docConverterJob;
    }

    public void setDocConverterJob(DocConverterJob docConverterJob)
    {
        this.docConverterJob = docConverterJob;
    }

    public BatchProcessorLogger getLogger()
    {
        return logger;
    }

    public void setLogger(BatchProcessorLogger logger)
    {
        this.logger = logger;
    }

    public ScriptEngine getScriptEngine()
    {
        return scriptEngine;
    }

    public void setScriptEngine(ScriptEngine scriptEngine)
    {
        this.scriptEngine = scriptEngine;
    }

    /**
     * @return the lock of the batch being converted
     */
    public BatchLockEntity getBle()
    {
        return ble;
    }

    public void setBle(BatchLockEntity ble)
    {
        this.ble = ble;
    }

    /**
     * @return true when a hook asked to cancel the current stage
     */
    public boolean getCancel()
    {
        return cancel;
    }

    public void setCancel(boolean cancel)
    {
        this.cancel = cancel;
    }

    public DocumentEntity getActiveDocument()
    {
        return activeDocument;
    }

    public void setActiveDocument(DocumentEntity activeDocument)
    {
        this.activeDocument = activeDocument;
    }

    public DocumentEntity getActiveAttachment()
    {
        return activeAttachment;
    }

    public void setActiveAttachment(DocumentEntity activeAttachment)
    {
        this.activeAttachment = activeAttachment;
    }

    public DocumentPageEntity getActivePage()
    {
        return activePage;
    }

    public void setActivePage(DocumentPageEntity activePage)
    {
        this.activePage = activePage;
    }

    /**
     * @return the external program to run instead of the job's, or null
     */
    public String getExternalProgramPath()
    {
        return externalProgramPath;
    }

    public void setExternalProgramPath(String externalProgramPath)
    {
        this.externalProgramPath = externalProgramPath;
    }

    /**
     * @return the command line to use instead of the job's, or null; it may hold the
     *         &lt;Input File&gt;, &lt;Output File&gt; and &lt;Output Dir&gt; placeholders
     */
    public String getExternalProgramCommandLine()
    {
        return externalProgramCommandLine;
    }

    public void setExternalProgramCommandLine(String externalProgramCommandLine)
    {
        this.externalProgramCommandLine = externalProgramCommandLine;
    }

    /**
     * @return the monitoring method to use instead of the job's, or -1
     */
    public int getExternalProgramMonitoringMethod()
    {
        return externalProgramMonitoringMethod;
    }

    public void setExternalProgramMonitoringMethod(int externalProgramMonitoringMethod)
    {
        this.externalProgramMonitoringMethod = externalProgramMonitoringMethod;
    }

    /**
     * @return the return code that means success instead of the job's, or -1
     */
    public int getExternalProgramSuccessCode()
    {
        return externalProgramSuccessCode;
    }

    public void setExternalProgramSuccessCode(int externalProgramSuccessCode)
    {
        this.externalProgramSuccessCode = externalProgramSuccessCode;
    }

    /**
     * @return the timeout to use instead of the job's, or -1
     */
    public int getExternalProgramTimeout()
    {
        return externalProgramTimeout;
    }

    public void setExternalProgramTimeout(int externalProgramTimeout)
    {
        this.externalProgramTimeout = externalProgramTimeout;
    }

    /**
     * @return the output file the external program writes instead of the default, or null
     */
    public File getExternalProgramDestFile()
    {
        return externalProgramDestFile;
    }

    public void setExternalProgramDestFile(File externalProgramDestFile)
    {
        this.externalProgramDestFile = externalProgramDestFile;
    }
}
