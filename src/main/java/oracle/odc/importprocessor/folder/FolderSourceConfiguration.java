/*
 * Holds the settings of one folder import source: the folder to watch and whether its subfolders
 * are read too, the file masks and the ready file, how batches are made, what happens to a file
 * once imported, and the order files are imported in. An import job holds it and is stored
 * serialized, so it is a plain Serializable bean. The int codes are described on their fields.
 */
package oracle.odc.importprocessor.folder;

import oracle.odc.importprocessor.ImportSourceConfiguration;

public class FolderSourceConfiguration implements ImportSourceConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * What the files of a folder are sorted by before they are imported. None keeps the order
     * the folder listing gives.
     */
    public enum FolderSortType {
        None, FileName, FileExtension, FileModifiedDate;

        private static final long serialVersionUID = 1L;
    }

    public enum FolderSortOrder {
        Ascending, Descending;

        private static final long serialVersionUID = 1L;
    }

    /**
     * The folder to import from; FolderImportDirectoryPolicy checks it against the allowed roots.
     */
    private String folder;

    private boolean processSubfolders;

    /**
     * Removes the subfolders left without files once all folders are imported.
     */
    private boolean deleteSubfolders;

    /**
     * Masks separated by ',' or ';', such as "*.tif; *.pdf"; none means every file.
     */
    private String fileMasks;

    /**
     * Name of a file whose presence marks a folder as ready; its files are listed only when it is
     * there. Null or blank means every folder is ready.
     */
    private String readyFile;

    /**
     * 0: one batch per file, 1: one batch per folder.
     */
    private int batchCreationOption;

    /**
     * With one batch per folder, the most files put into one batch; 0 means no limit.
     */
    private int maxFilesImportedPerBatch;

    /**
     * 0: delete the file, 1: change its extension to fileExtension, 2: add filePrefix to its name.
     */
    private int postProcessingOption;

    private String fileExtension;

    private String filePrefix;

    /**
     * The sort types start at None, which createFileComparator in FolderSource compares against.
     */
    private FolderSortType primarySortType = FolderSortType.None;
    private FolderSortOrder primarySortOrder = FolderSortOrder.Ascending;
    private FolderSortType secondarySortType = FolderSortType.None;
    private FolderSortOrder secondarySortOrder = FolderSortOrder.Ascending;

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public boolean isProcessSubfolders() {
        return processSubfolders;
    }

    public void setProcessSubfolders(boolean processSubfolders) {
        this.processSubfolders = processSubfolders;
    }

    public boolean isDeleteSubfolders() {
        return deleteSubfolders;
    }

    public void setDeleteSubfolders(boolean deleteSubfolders) {
        this.deleteSubfolders = deleteSubfolders;
    }

    public String getFileMasks() {
        return fileMasks;
    }

    public void setFileMasks(String fileMasks) {
        this.fileMasks = fileMasks;
    }

    public String getReadyFile() {
        return readyFile;
    }

    public void setReadyFile(String readyFile) {
        this.readyFile = readyFile;
    }

    public int getBatchCreationOption() {
        return batchCreationOption;
    }

    public void setBatchCreationOption(int batchCreationOption) {
        this.batchCreationOption = batchCreationOption;
    }

    public int getMaxFilesImportedPerBatch() {
        return maxFilesImportedPerBatch;
    }

    public void setMaxFilesImportedPerBatch(int maxFilesImportedPerBatch) {
        this.maxFilesImportedPerBatch = maxFilesImportedPerBatch;
    }

    public int getPostProcessingOption() {
        return postProcessingOption;
    }

    public void setPostProcessingOption(int postProcessingOption) {
        this.postProcessingOption = postProcessingOption;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public void setFilePrefix(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    public FolderSortType getPrimarySortType() {
        return primarySortType;
    }

    public void setPrimarySortType(FolderSortType primarySortType) {
        this.primarySortType = primarySortType;
    }

    public FolderSortOrder getPrimarySortOrder() {
        return primarySortOrder;
    }

    public void setPrimarySortOrder(FolderSortOrder primarySortOrder) {
        this.primarySortOrder = primarySortOrder;
    }

    public FolderSortType getSecondarySortType() {
        return secondarySortType;
    }

    public void setSecondarySortType(FolderSortType secondarySortType) {
        this.secondarySortType = secondarySortType;
    }

    public FolderSortOrder getSecondarySortOrder() {
        return secondarySortOrder;
    }

    public void setSecondarySortOrder(FolderSortOrder secondarySortOrder) {
        this.secondarySortOrder = secondarySortOrder;
    }
}
