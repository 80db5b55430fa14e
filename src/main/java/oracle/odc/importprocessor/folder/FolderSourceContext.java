/*
 * What FolderSource hands to the job's script along with the ImportProcessorContext: the folder
 * being imported (newFolder), the document file being imported or deleted (deleteDocumentFile),
 * and the full path a file is about to be renamed to (renameDocumentFile), which the script may
 * change. One instance is reused for the whole job, so a value stays until it is overwritten.
 */
package oracle.odc.importprocessor.folder;

public class FolderSourceContext
{
    private String folderName;
    private String documentFilename;
    private String renamedDocumentFilename;

    /**
     * @return the absolute path of the folder being imported
     */
    public String getFolderName()
    {
        return folderName;
    }

    public void setFolderName(String folderName)
    {
        this.folderName = folderName;
    }

    /**
     * @return the path of the current document file
     */
    public String getDocumentFilename()
    {
        return documentFilename;
    }

    public void setDocumentFilename(String documentFilename)
    {
        this.documentFilename = documentFilename;
    }

    /**
     * @return the full path the current document file is renamed to
     */
    public String getRenamedDocumentFilename()
    {
        return renamedDocumentFilename;
    }

    public void setRenamedDocumentFilename(String renamedDocumentFilename)
    {
        this.renamedDocumentFilename = renamedDocumentFilename;
    }
}
