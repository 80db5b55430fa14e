/*
 * Imports the files found under a configured folder into capture batches, either one batch per
 * folder or one batch per file, and then deletes or renames each imported source file. pollForWork
 * only checks whether any listed folder holds matching files, while preProcess stores the job
 * configuration in the config field that process and every helper read, so one of them must run
 * first. process walks the folders through FileFolderList and can split a folder's files into
 * capped groups. processFolder creates or resumes a batch from a stored HA token, calls
 * processFile for each file, and then releases the batch and post-processes its files.
 * TokenListener receives the import manager's callbacks and writes progress into the token, so an
 * interrupted import resumes where it stopped, and the script functions newFolder,
 * deleteDocumentFile and renameDocumentFile can cancel steps through the context's cancel flag.
 */
package oracle.odc.importprocessor.folder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.script.ScriptException;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.data.IndexValue;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.ImportHATokenEntity;
import oracle.odc.entity.ImportHATokenItemEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.ImageFormatException;
import oracle.odc.importmanager.ImportFileWrapper;
import oracle.odc.importmanager.ImportManagerListener;
import oracle.odc.importmanager.ImportManagerSession;
import oracle.odc.importprocessor.AbstractImportSource;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.util.DateUtil;
import oracle.odc.util.FileFolderList;
import oracle.odc.util.ResourceBundleManager;
import oracle.odc.util.SerializationUtil;
import oracle.odc.util.filefilters.FilenameMasksFilter;

/**
 * Mappings whose value is not a built-in file attribute are handled by the two-argument
 * substituteMetadata, populateIndexDefDefault, updateIndexValue and findIndexDefinition, which
 * this class inherits.
 */
public class FolderSource extends AbstractImportSource
{
    private static final long serialVersionUID = 1L;

    /**
     * Returned unchanged by getVersion.
     */
    private static final String SOURCE_VERSION = "1.0.0";
    /**
     * Written to a token item's status1 once every image of the file has been imported, and
     * processFile then skips importFile for that file. Any other non-empty status is the index of
     * the last image stored.
     */
    private static final String STATUS_IMPORTED = "I";

    /**
     * Placeholders that a field mapping's value may hold. substituteMetadata replaces each with an
     * attribute of the file being imported, and getMappableMetadata offers them as choices.
     */
    public enum MappableAttribute
    {
        FILE_NAME("%FILE_NAME%"),
        BASE_FILE_NAME("%BASE_FILE_NAME%"),
        FILE_EXT("%FILE_EXT%"),
        FOLDER_PATH("%FOLDER_PATH%"),
        FOLDER_NAME("%FOLDER_NAME%"),
        FULL_FILE_PATH("%FULL_FILE_PATH%"),
        FILE_MODIFIED_DATE("%FILE_MODIFIED_DATE%");

        private static final long serialVersionUID = 1L;
        private String attribute;
        private MappableAttribute(String attribute)
        {
            this.attribute = attribute;
        }
        public String getAttribute()
        {
            return attribute;
        }
        /**
         * Scans all constants with a case-sensitive exact match, so "%FILE_NAME%" finds FILE_NAME
         * but "%file_name%" returns null. Null input also returns null, and the caller then treats
         * the value as an ordinary mapping.
         */
        public static MappableAttribute findByAttribute(String attribute)
        {
            if (attribute == null)
            {
                return null;
            }
            MappableAttribute foundAttrib = null;
            for (MappableAttribute mappedAttrib : MappableAttribute.values())
            {
                if (attribute.equals(mappedAttrib.getAttribute()))
                {
                    foundAttrib = mappedAttrib;
                    break;
                }
            }
            return foundAttrib;
        }
    }

    /**
     * Supplies the display labels for the phase and event metrics. It is loaded when the class
     * initializes, so a missing bundle makes class initialization fail.
     */
    private static final ResourceBundle DMS_LITERALS =
        ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    /**
     * Each job appends "/" and its job name to this path, so every job's metrics sit under a noun
     * of their own.
     */
    private static final String DMS_FOLDER = "/DC/importprocessor/FolderSource";
    private static final String DC_FOLDER_METRICS = "DC_FolderSource";

    /**
     * Passed to every script function. It carries the current folder name, document filename and
     * renamed filename between processFolder, processFile and doPostProcessing. The same instance
     * is reused, so a value stays in place until it is next overwritten. Being transient, it is
     * not part of the serialized form.
     */
    private transient FolderSourceContext folderContext = new FolderSourceContext();
    /**
     * Set by pollForWork and preProcess and read by every helper below. It must be set for the
     * current job before process runs.
     */
    private FolderSourceConfiguration config;

    /**
     * Returns TRUE as soon as one listing result holds at least one file that passes the filter.
     * It imports nothing, and it returns FALSE when the resolved folder does not exist.
     */
    public Boolean pollForWork(ImportJob job, Logger logger) throws CaptureException
    {
        logger.fine("Checking Work for Folder Job");

        // Storing the configuration in the field is a side effect that createFileFilter relies on
        // just below.
        config = (FolderSourceConfiguration)job.getImportSourceConfig();
        if (config == null)
        {
            throw new CaptureException("Job source configuration is empty.");
        }

        // The filter leaves out files already renamed by post-processing, so finished files do not
        // count as new work.
        FileFilter filter = createFileFilter();

        File fileFolder = FolderImportDirectoryPolicy.resolveFolder(config, logger);
        if (!fileFolder.exists())
        {
            logger.fine("Path [" + fileFolder.getPath() + "] does not exist.");
            return Boolean.FALSE;
        }

        FileFolderList ffList = new FileFolderList(fileFolder, filter, config.getReadyFile());
        boolean moreFolders = ffList.hasNext();
        while (moreFolders)
        {
            FileFolderList.Result listResult = ffList.next();
            List<File> files = listResult.getFiles();

            if (files.size() > 0)
            {
                return Boolean.TRUE;
            }

            // With subfolder processing turned off, the loop ends after the first listing result.
            moreFolders = config.isProcessSubfolders() ? ffList.hasNext() : false;
        }

        return Boolean.FALSE;
    }

    /**
     * Caches the job's configuration. It throws when the configuration is absent, so process never
     * runs with a null config.
     */
    public void preProcess(ImportProcessorContext ctx) throws CaptureException
    {
        config = (FolderSourceConfiguration)ctx.getImportJob().getImportSourceConfig();
        if (config == null)
        {
            throw new CaptureException("Job source configuration is empty.");
        }
    }

    /**
     * Each listing result that holds files goes either to a single processFolder call or to
     * processFolderWithMaxFiles. Folder existence is not checked here, unlike in pollForWork.
     */
    public void process(ImportProcessorContext ctx) throws CaptureException
    {
        ctx.getLogger().info("Start of process Folder Job " + ctx.getImportJob().getJobName());

        FileFilter filter = createFileFilter();
        File fileFolder = FolderImportDirectoryPolicy.resolveFolder(config, ctx.getLogger());
        FileComparator fileComparator = createFileComparator();
        FileFolderList ffList = new FileFolderList(fileFolder, filter, config.getReadyFile(), fileComparator);
        boolean moreFolders = ffList.hasNext();
        while (moreFolders)
        {
            FileFolderList.Result listResult = ffList.next();
            List<File> files = listResult.getFiles();

            if (files.size() > 0)
            {
                // The file cap applies only when a maximum is set and the batch option is not 0.
                // Option 0 gives every file its own batch inside processFolder, so grouping would
                // change nothing there. With a maximum of 0, for example, the whole folder goes to
                // one processFolder call.
                if (config.getMaxFilesImportedPerBatch() == 0 || config.getBatchCreationOption() == 0)
                {
                    processFolder(ctx, listResult.getFileFolder(), files);
                }
                else
                {
                    processFolderWithMaxFiles(ctx, listResult.getFileFolder(), files);
                }
            }

            // As in pollForWork, only the first listing result is handled unless subfolders are
            // enabled.
            moreFolders = config.isProcessSubfolders() ? ffList.hasNext() : false;
        }

        // Runs once, after all folders are done. delTree removes directories that hold no plain
        // files, working from the deepest level up.
        if (config.isDeleteSubfolders())
        {
            for (File subDir : fileFolder.listFiles())
            {
                if (subDir.isDirectory())
                {
                    delTree(subDir);
                }
            }
        }

        ctx.getLogger().info("End of process Folder Job " + ctx.getImportJob().getJobName());
    }

    /**
     * Splits a folder's files into groups of at most maxFilesPerBatch and calls processFolder once
     * per group, so with one batch per folder each group becomes its own batch. Files recorded in
     * a leftover token for this folder are handled before the others.
     */
    private void processFolderWithMaxFiles(ImportProcessorContext ctx, File fileFolder, List<File> files) throws CaptureException
    {
        int maxFilesPerBatch = config.getMaxFilesImportedPerBatch();

        // getUnProcessedFiles also removes the returned files from the caller's files list, so no
        // file is processed twice.
        List<File> unProcessedFiles = getUnProcessedFiles(ctx, fileFolder, files);
        if (!unProcessedFiles.isEmpty())
        {
            // When more leftover files remain than the cap allows, they all go through one
            // processFolder call, which keeps the resumed batch together. The remaining files are
            // then grouped as usual.
            if (unProcessedFiles.size() > maxFilesPerBatch)
            {
                ctx.getLogger().info("Ignoring file limit for current batch");
                processFolder(ctx, fileFolder, unProcessedFiles);
            }
            else
            {
                // Otherwise the leftover files are placed at the front, so the first group
                // contains them. With a cap of 5, 2 leftover files and 8 new ones, the groups are
                // the 2 leftover files plus 3 new ones, then the last 5.
                files.addAll(0, unProcessedFiles);
            }
        }
        List<File> maxFiles = new ArrayList<File>();
        for (File file : files)
        {
            maxFiles.add(file);
            // The list is cleared after each flush, so this test is true exactly when the group is
            // full. With a cap of 3 and 7 files, the groups are 3 and 3, and the single remaining
            // file is handled after the loop.
            if ((maxFiles.size() % maxFilesPerBatch) == 0)
            {
                processFolder(ctx, fileFolder, maxFiles);
                maxFiles.clear();
            }
        }
        if (!maxFiles.isEmpty())
        {
            processFolder(ctx, fileFolder, maxFiles);
        }
    }

    /**
     * Looks up the token stored under the folder's absolute path, which is the key that
     * one-per-folder processing uses. It returns the files named by that token's items that are
     * also in files, and it moves them out of files. Entries are matched with File.equals, meaning
     * by path.
     */
    private List<File> getUnProcessedFiles(ImportProcessorContext ctx, File fileFolder, List<File> files)
    {
        List<File> unProcessedFiles = new ArrayList<File>();
        try
        {
            // When no token can be loaded, the CaptureException below is absorbed and an empty
            // list is returned.
            ImportHATokenEntity token = ctx.getImportManager().loadImportHAToken(fileFolder.getAbsolutePath());
            Map<String, ImportHATokenItemEntity> mapItems = token.getItems();
            if (mapItems.size() > 0)
            {
                Iterator<Map.Entry<String, ImportHATokenItemEntity>> itEntry = mapItems.entrySet().iterator();
                while (itEntry.hasNext())
                {
                    Map.Entry<String, ImportHATokenItemEntity> entry = itEntry.next();
                    File file = new File(entry.getKey());
                    if (files.contains(file))
                    {
                        files.remove(file);
                        unProcessedFiles.add(file);
                    }
                }
            }
        }
        catch (CaptureException e)
        {
            // File may not have a token
        }
        return unProcessedFiles;
    }


    /**
     * Builds the filter from the configured file masks. When post-processing renames files, it
     * also excludes the names that renaming produces. For example, a prefix "done_" adds the
     * exclude mask "done_*", and an extension "bak" adds "*.bak". Delete (option 0) and any other
     * option add no exclusion.
     */
    private FileFilter createFileFilter()
    {
        FilenameMasksFilter filter = new FilenameMasksFilter(config.getFileMasks());
        if (config.getPostProcessingOption() == 2) // 2 = Add prefix to file name
        {
            String filePrefix = config.getFilePrefix();
            if (filePrefix != null && !filePrefix.isEmpty())
            {
                filter.setExcludeFileMask(filePrefix + "*");
            }
        }
        else if (config.getPostProcessingOption() == 1) // 1 = Change file extension
        {
            String ext = config.getFileExtension();
            if (ext != null && !ext.isEmpty())
            {
                filter.setExcludeFileMask("*." + ext);
            }
        }
        return filter;
    }


    /**
     * Returns null when the primary sort type is None, so no explicit order is passed to
     * FileFolderList. The secondary level is added only after a primary level exists.
     */
    private FileComparator createFileComparator()
    {
        FileComparator fileComparator = null;
        if (config.getPrimarySortType() != FolderSourceConfiguration.FolderSortType.None)
        {
            fileComparator = new FileComparator();
            addSortOrderToFileComparator(fileComparator, config.getPrimarySortType(), config.getPrimarySortOrder());
            if (config.getSecondarySortType() != FolderSourceConfiguration.FolderSortType.None)
            {
                addSortOrderToFileComparator(fileComparator, config.getSecondarySortType(), config.getSecondarySortOrder());
            }
        }
        return fileComparator;
    }


    /**
     * Translates the configuration enums into FileComparator enums. Any sort type other than
     * FileExtension or FileModifiedDate becomes FileName, and any order other than Descending
     * becomes Ascending.
     */
    private void addSortOrderToFileComparator(FileComparator fileComparator, FolderSourceConfiguration.FolderSortType sortType, FolderSourceConfiguration.FolderSortOrder sortOrder)
    {
        FileComparator.SortType comparatorSortType;
        FileComparator.SortOrder comparatorSortOrder;

        switch (sortType)
        {
            case FileExtension :
                comparatorSortType = FileComparator.SortType.FileExtension;
                break;
            case FileModifiedDate:
                comparatorSortType = FileComparator.SortType.FileModifiedDate;
                break;
            default:
                comparatorSortType = FileComparator.SortType.FileName;
                break;
        }

        if (sortOrder == FolderSourceConfiguration.FolderSortOrder.Descending)
        {
            comparatorSortOrder = FileComparator.SortOrder.Descending;
        }
        else
        {
            comparatorSortOrder = FileComparator.SortOrder.Ascending;
        }

        fileComparator.addSortLevel(comparatorSortType, comparatorSortOrder);
    }


    /**
     * Handles one folder, or one capped group of a folder. It runs the newFolder script, then
     * creates or resumes the folder batch when the batch option is 1. It then processes each file,
     * creating a batch per file when the option is 0. After that it finishes the folder batch,
     * deletes the ready file once no listed file remains, and records timing and count metrics.
     */
    private void processFolder(ImportProcessorContext ctx, File fileFolder, List<File> files) throws CaptureException
    {
        ctx.getLogger().info("Processing folder " + fileFolder.getAbsolutePath());
        // Set before the script call, so newFolder can read the folder being processed.
        folderContext.setFolderName(fileFolder.getAbsolutePath());
        try
        {
            // The flag is reset first, so a cancel left over from an earlier event cannot skip
            // this folder.
            ctx.setCancel(Boolean.FALSE);
            ctx.getLogger().info("invoking newFolder event");
            CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newFolder", ctx, folderContext);
        }
        catch (ScriptException e)
        {
            // If there is a script error, fail the job.
            throw new CaptureException(e);
        }
        catch (NoSuchMethodException e)
        {
            // not implemented by the script, safe to ignore
            ctx.getLogger().finest(e.getMessage());
        }

        // A script cancel skips the whole folder before any token or batch is created.
        if (ctx.getCancel())
        {
            ctx.getLogger().finest("newFolder event canceled by script.");
            return;
        }

        // Initialize batch listener used only for batch-per-folder applications.
        // If appropriate, register the listener with ImportManager and create the batch.
        // For batch-per-file batches are created elsewhere.
        TokenListener tokenListener = null;
        if (config.getBatchCreationOption() == 1) // One Per Folder
        {
            // The token is keyed by the folder's absolute path. When it already exists from an
            // interrupted run, its stored state lets processing resume.
            FolderHATokenState tokenState = createTokenState(ctx, fileFolder);
            // A null result means the import manager supplied no token for this path.
            if (tokenState == null)
            {
                // Null token can mean that job is stopping
                return;
            }

            tokenListener = new TokenListener(tokenState, ctx);
            // When the token says the batch was released in an earlier run, no batch work is done.
            // The file loop below is skipped, and only post-processing runs.
            if (!tokenState.isBatchReleased())
            {
                // A stored lock ID is reused when the batch manager still knows it. The context
                // receives the lookup result even when it is null, and a lock that can no longer
                // be found leads to a new batch.
                String batchLockID = tokenState.getBatchLockID();
                if (batchLockID != null && !batchLockID.trim().isEmpty())
                {
                    BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(batchLockID);
                    ctx.setBatchLock(ble);
                    if (ble == null)
                    {
                        batchLockID = null;
                    }
                }
                if (batchLockID == null || batchLockID.trim().isEmpty())
                {
                    try
                    {
                        ImportManagerSession importManager = ctx.getImportManager();
                        BatchEntity batchEntity = importManager.initializeBatch(ctx);
                        // The listener's createBatch callback writes the context's lock ID into
                        // the token state, so a restart can find this batch again.
                        importManager.createBatch(batchEntity, ctx, tokenListener);
                    }
                    catch (BatchLockException e)
                    {
                        throw new CaptureException("Failed to obtain lock on batch.", e);
                    }
                }
            }
        }

        // Timing starts here and is stopped in the finally block, so the early returns below still
        // close the phase.
        Noun metrics = Noun.create(DMS_FOLDER + "/" + ctx.getImportJob().getJobName(),DC_FOLDER_METRICS);
        PhaseEvent folderProcessingTime = PhaseEvent.create(metrics, "processFolder",DMS_LITERALS.getString("FOLDER_PROCESS_FOLDER_PHASE"));
        folderProcessingTime.deriveMetric(511);
        long folderProcessingToken = folderProcessingTime.start();
        try
        {
            // With option 0 the first operand decides, so the null tokenListener is never read.
            // With option 1, files are processed only while the folder's batch is unreleased.
            if (config.getBatchCreationOption() == 0 || !tokenListener.getTokenState().isBatchReleased())
            {
                for (File file : files)
                {
                    // One batch per file uses the same token and lock steps as the folder case
                    // above, with the token keyed by the file's absolute path instead.
                    if (config.getBatchCreationOption() == 0)
                    {
                        FolderHATokenState tokenState = createTokenState(ctx, file);
                        if (tokenState == null)
                        {
                            // Null token can mean that job is stopping
                            return;
                        }

                        tokenListener = new TokenListener(tokenState, ctx);
                        if (!tokenState.isBatchReleased())
                        {
                            String batchLockID = tokenState.getBatchLockID();
                            if (batchLockID != null && !batchLockID.trim().isEmpty())
                            {
                                BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(batchLockID);
                                ctx.setBatchLock(ble);
                                if (ble == null)
                                {
                                    batchLockID = null;
                                }
                            }
                            if (batchLockID == null || batchLockID.trim().isEmpty())
                            {
                                try
                                {
                                    ImportManagerSession importManager = ctx.getImportManager();
                                    BatchEntity batchEntity = importManager.initializeBatch(ctx);
                                    importManager.createBatch(batchEntity, ctx, tokenListener);
                                }
                                catch (BatchLockException e)
                                {
                                    throw new CaptureException("Failed to obtain lock on batch.", e);
                                }
                            }
                        }
                    }

                    // processFile returns false only when an image is invalid and the job's
                    // failure action is abort. Skipped files return true.
                    boolean abortBatch = !processFile(ctx, file, tokenListener);
                    if (abortBatch)
                    {
                        ImportManagerSession importManager = ctx.getImportManager();
                        try
                        {
                            // An abort deletes the whole batch and its token. With one batch per
                            // folder the folder ends here, while with one batch per file the loop
                            // moves on to the next file with a fresh batch.
                            ctx.getImportManager().deleteBatch(ctx, tokenListener);
                        }
                        catch (BatchLockException e)
                        {
                            throw new CaptureException("Failed to delete aborted batch.", e);
                        }
                        importManager.deleteHAToken(ctx);
                        if (config.getBatchCreationOption() == 1)
                        {
                            // One per folder, just exit
                            return;
                        }
                    }
                }
            }
            // Finishes the folder batch. An already released batch is only post-processed, a batch
            // with items is released and then post-processed, and an empty batch is deleted. In
            // all three cases the token is deleted afterwards.
            if (config.getBatchCreationOption() == 1)
            {
                // The current tokenState is the folder's tokenState.
                ImportManagerSession importManager = ctx.getImportManager();
                if (tokenListener.getTokenState().isBatchReleased())
                {
                    doPostProcessing(ctx, tokenListener);
                }
                else if (ctx.getBatchLock().getBatch().getItemCount().intValue() > 0)
                {
                    if (!tokenListener.getTokenState().isBatchReleased())
                    {
                        importManager.releaseBatch(ctx, tokenListener);
                    }
                    doPostProcessing(ctx, tokenListener);
                }
                else // No files were added to the batch, so delete it.
                {
                    try
                    {
                        ctx.getImportManager().deleteBatch(ctx, tokenListener);
                    }
                    catch (BatchLockException e)
                    {
                        throw new CaptureException("Failed to delete empty batch.", e);
                    }
                }
                importManager.deleteHAToken(ctx);
            }

            // Delete ready file if it is present.
            String readyFileName = config.getReadyFile();
            // The ready file is removed only when none of the files passed to this call still
            // exist, that is, when post-processing deleted or renamed every one of them. With no
            // post-processing the files remain, and so does the ready file.
            if (readyFileName != null && !readyFileName.trim().isEmpty())
            {
                File fileReadyFile = new File(fileFolder, readyFileName);
                if (fileReadyFile.exists())
                {
                    // Check whether any of the files in the folder are still there.
                    // If none remain, then it's time to clean up.
                    boolean filesExist = false;
                    for (File file : files)
                    {
                        // A renamed file no longer exists under its old path, so it counts as gone
                        // here.
                        filesExist = file.exists();
                        if (filesExist)
                        {
                            break;
                        }
                    }

                    if (!filesExist)
                    {
                        if (!fileReadyFile.delete())
                        {
                            ctx.getLogger().warning("Unable to delete Ready File "
                                    + fileReadyFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        finally
        {
            folderProcessingTime.stop(folderProcessingToken);
        }

        // The folder count event fires only when processing reaches the end. The early returns
        // above skip it.
        Event foldersProcessedEvent = Event.create(metrics, "totalFoldersImported", DMS_LITERALS.getString("FOLDER_TOTAL_FOLDERS_IMPORTED"));
        foldersProcessedEvent.deriveMetric(511);
        foldersProcessedEvent.occurred();
    }

    /**
     * Recurses into every subdirectory first. It then tries to delete dir when dir holds no plain
     * files directly. For root/a/x.tif and an empty root/b, b is deleted and a is kept. Root is
     * also not removed, because File.delete fails while a still exists.
     */
    private void delTree(File dir)
    {
        File[] files = dir.listFiles();

        // True if dir only contain subdir, false if dir contain any file.
        boolean isEmpty = true;

        for(File subDir : files)
        {
            if(subDir.isDirectory())
            {
                delTree(subDir);
            }
            else
            {
                isEmpty = false;
            }
        }

        if(isEmpty)
        {
            dir.delete();
        }
    }

    /**
     * Asks the import manager to create or load the HA token for this path. The manager places the
     * token in the context, and the token's bytes are turned into a FolderHATokenState that holds
     * the batch lock ID and the released flag. Any error while reading the state becomes a
     * CaptureException, which fails the job.
     */
    private FolderHATokenState createTokenState(ImportProcessorContext ctx, File fileOrFolder) throws CaptureException
    {
        ImportManagerSession importManager = ctx.getImportManager();
        importManager.createHAToken(fileOrFolder.getAbsolutePath(), ctx);

        if (ctx.getImportHATokenEntity() == null)
        {
            // No token was obtained
            return null;
        }

        byte[] tokenStateBytes = ctx.getImportHATokenEntity().getTokenState();
        FolderHATokenState tokenState = null;
        try
        {
            tokenState = FolderHATokenState.deserializeFromByteArray(tokenStateBytes);
        }
        catch (Exception e)
        {
            throw new CaptureException("Error reading token state", e);
        }
        return tokenState;
    }

    /**
     * Imports one file into the current batch. It returns true when the file was processed or
     * skipped, and false when the batch must be aborted. On a resumed run it reuses the document
     * recorded in the token and skips images already stored. With one batch per file it also
     * releases, post-processes or deletes that file's batch.
     */
    private boolean processFile(ImportProcessorContext ctx, File file, TokenListener tokenListener) throws CaptureException
    {
        ImportManagerSession importManager = ctx.getImportManager();

        // Set so the script events, including any fired during post-processing, see the file being
        // handled.
        folderContext.setDocumentFilename(file.getAbsolutePath());
        Noun metrics = Noun.create(DMS_FOLDER + "/" + ctx.getImportJob().getJobName(),DC_FOLDER_METRICS);
        PhaseEvent fileProcessingTime = PhaseEvent.create(metrics, "processFile",DMS_LITERALS.getString("FOLDER_PROCESS_FILE_PHASE"));
        fileProcessingTime.deriveMetric(511);
        long fileProcessingToken = fileProcessingTime.start();
        try
        {
            // The absolute path is the key into the token's item map, for both findTokenItem and
            // TokenListener.
            ctx.setImportSourceFile(file.getAbsolutePath());
            // When the token's batch was already released, document creation and import are
            // skipped, and the code goes straight to the finishing steps below.
            if (!tokenListener.getTokenState().isBatchReleased())
            {
                // A missing item means this file has no document yet. An existing item means an
                // earlier run created one, and its ID is reused so no duplicate document is made.
                ImportHATokenItemEntity tokenItem = findTokenItem(ctx);
                if (tokenItem == null)
                {
                    // create document
                    DocumentEntity document = new DocumentEntity();
                    document.setDocumentTitle(file.getName());
                    document.setDocumentPages(new ArrayList<DocumentPageEntity>());
                    // Index values are attached before createDocument, so the new document carries
                    // them.
                    setDocumentMetadata(ctx, document, file);
                    ctx.setDocumentEntity(document);
                    try
                    {
                        ctx.getImportManager().createDocument(ctx, tokenListener);
                        // A cancel raised during createDocument skips the file. Only a per-file
                        // batch is removed, and returning true tells processFolder not to abort.
                        if (ctx.getCancel())
                        {
                            // Cleanup and remove the document
                            if (config.getBatchCreationOption() == 0) // One Per File
                            {
                                deleteEmptyBatch(ctx, tokenListener);
                            }
                            return true; // true = Skip File
                        }
                    }
                    catch (BatchLockException e)
                    {
                        throw new CaptureException(e.getMessage(), e);
                    }
                }
                else
                {
                    try
                    {
                        // The item state holds the document ID that TokenListener.createDocument
                        // serialized.
                        FolderHATokenItemState itemState = FolderHATokenItemState.deserializeFromByteArray(tokenItem.getItemState());
                        String documentID = itemState.getDocumentID();
                        DocumentEntity document = ctx.getBatchManager().findDocumentByID(documentID);
                        ctx.setDocumentEntity(document);
                    }
                    catch (Exception e)
                    {
                        throw new CaptureException("Error deserializing HA token item state.", e);
                    }
                }

                // Import the image unless the file status indicates it was already imported.
                boolean doImport = true;
                // A status of "I" means every image was stored. A numeric status is the index of
                // the last stored image of a multi-image file. For example, "2" is handed to the
                // context through setLastMultiPageTiffNumber.
                if (tokenItem != null)
                {
                    String status = tokenItem.getStatus1();
                    if (status != null && !status.isEmpty())
                    {
                        if (status.equals(STATUS_IMPORTED))
                        {
                            doImport = false;
                        }
                        else
                        {
                            // Must be a page number from a multi-page TIFF
                            try
                            {
                                int pageNumber = Integer.valueOf(status);
                                ctx.setLastMultiPageTiffNumber(pageNumber);
                            }
                            catch (NumberFormatException nfe)
                            {
                                ctx.getLogger().info("Unknown token item status value " + status);
                            }
                        }
                    }
                }
                if (doImport)
                {
                    try
                    {
                        ctx.getImportManager().importFile(ctx, tokenListener);
                    }
                    catch (BatchLockException e)
                    {
                        throw new CaptureException(e.getMessage(), e);
                    }
                    catch (ImageFormatException e)
                    {
                        // With the abort action the caller deletes the whole batch. Otherwise only
                        // this file's document is deleted, and the page check below then treats
                        // the file as empty.
                        if (ctx.getImportJob().getImageFailureAction().equals(ImportJob.IMAGE_FAILURE_ACTION_ABORT))
                        {
                            ctx.getLogger().warning("Aborting batch due to invalid file " + ctx.getImportSourceFile());
                            return false; // Abort Batch
                        }
                        else
                        {
                            ctx.getLogger().warning("Skipping invalid file " + ctx.getImportSourceFile());
                            try
                            {
                                ctx.getImportManager().deleteDocument(ctx, tokenListener);
                            }
                            catch (BatchLockException f)
                            {
                                throw new CaptureException("Error deleting invalid file's document entity.", f);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        throw new CaptureException(e.getMessage(), e);
                    }

                    // Handles a cancel raised during importFile. ImportCancelAction 0 means skip
                    // the file, and any other value means abort the batch. A skip deletes the
                    // per-file batch or just this document, then returns true. An abort returns
                    // false, and processFolder deletes the batch.
                    if (ctx.getCancel())
                    {
                        boolean skip = ctx.getImportCancelAction().intValue() == 0;
                        String msg = "importFile canceled by script. " + (skip ? "Skipping file." : "Aborting batch.");
                        ctx.getLogger().finest(msg);
                        if (skip)
                        {
                            if (config.getBatchCreationOption() == 0) // One Per File
                            {
                                deleteEmptyBatch(ctx, tokenListener);
                                return skip;
                            }
                            else
                            {
                                deleteEmptyDocument(ctx, tokenListener);
                            }
                        }
                        return skip;
                    }
                }
                // A document left with no pages, for example after a skipped invalid image, is not
                // kept. With one batch per file, the recorded files are post-processed and the
                // empty batch is deleted. With a folder batch, the document is deleted through the
                // batch manager by lock ID, without the token listener.
                if (ctx.getDocumentEntity().getDocumentPages().size() == 0)
                {
                    if (config.getBatchCreationOption() == 0) // One Per File
                    {
                        doPostProcessing(ctx, tokenListener);
                        deleteEmptyBatch(ctx, tokenListener);
                        return true;
                    }
                    try
                    {
                        ctx.getBatchManager().deleteDocument(ctx.getBatchLock().getId(), ctx.getDocumentEntity().getDocumentID());
                        return true;
                    }
                    catch (BatchLockException f)
                    {
                        throw new CaptureException("Error deleting empty document.", f);
                    }
                }
            }
            // Finishes a per-file batch with the same three cases as the folder batch in
            // processFolder. The token is deleted afterwards.
            if (config.getBatchCreationOption() == 0) // One Per File
            {
                // The current tokenState is the file's tokenState.

                // If the tokenListener has a TokenState with the ReleaseBatch flag it true,
                // then this batch was resumed, and was released after the token was initially loaded.
                if (tokenListener.getTokenState().isBatchReleased())
                {
                    doPostProcessing(ctx, tokenListener);
                }
                else if (ctx.getBatchLock().getBatch().getItemCount().intValue() > 0)
                {
                    if (!tokenListener.getTokenState().isBatchReleased())
                    {
                        importManager.releaseBatch(ctx, tokenListener);
                    }
                    doPostProcessing(ctx, tokenListener);
                }
                else // No files were added to the batch, so delete it.
                {
                    try
                    {
                        ctx.getImportManager().deleteBatch(ctx, tokenListener);
                    }
                    catch (BatchLockException e)
                    {
                        throw new CaptureException("Failed to delete empty batch.", e);
                    }
                }
                importManager.deleteHAToken(ctx);
            }
        }
        finally
        {
            fileProcessingTime.stop(fileProcessingToken);
        }

        // Counted only for files that reach the end. Skip and abort returns leave this count
        // unchanged.
        Event filesProcessedEvent = Event.create(metrics, "totalFilesImported", DMS_LITERALS.getString("FOLDER_TOTAL_FILES_IMPORTED"));
        filesProcessedEvent.deriveMetric(511);
        filesProcessedEvent.occurred();

        return true;
    }

    /**
     * Deletes the batch first. The listener's deleteBatch callback clears the context's lock and
     * the token's items, and then the token itself is removed.
     */
    private void deleteEmptyBatch(ImportProcessorContext ctx, TokenListener tokenListener) throws CaptureException
    {
        try
        {
            ctx.getImportManager().deleteBatch(ctx, tokenListener);
        }
        catch (BatchLockException e)
        {
            throw new CaptureException("Failed to delete empty batch.", e);
        }
        ctx.getImportManager().deleteHAToken(ctx);
    }

    private void deleteEmptyDocument(ImportProcessorContext ctx, TokenListener tokenListener) throws CaptureException
    {
        try
        {
            ctx.getImportManager().deleteDocument(ctx, tokenListener);
        }
        catch (BatchLockException f)
        {
            throw new CaptureException("Error deleting empty document.", f);
        }
    }

    /**
     * Returns null when the current file has no entry in the token, meaning no earlier run created
     * its document.
     */
    private ImportHATokenItemEntity findTokenItem(ImportProcessorContext ctx)
    {
        Map<String, ImportHATokenItemEntity> map = ctx.getImportHATokenEntity().getItems();
        return map.get(ctx.getImportSourceFile());
    }

    /**
     * Index defaults are filled in first. Each field mapping then sets the index named by its key,
     * using the mapped value of the file.
     */
    private void setDocumentMetadata(ImportProcessorContext ctx, DocumentEntity document, File file) throws CaptureException
    {
        List<IndexValue> indexValues = new ArrayList<IndexValue>();
        populateIndexDefDefault(ctx, indexValues);
        Map<String, FieldMappingInfo> fieldMap = ctx.getImportJob().getFieldMappings();
        if (fieldMap != null)
        {
            for (Map.Entry<String, FieldMappingInfo> entry : fieldMap.entrySet())
            {
                String indexID = entry.getKey();
                String value = "";

                // Check if this is a built-in attribute of the file
                value = substituteMetadata(ctx, entry.getValue(), file);
                updateIndexValue(indexValues, indexID, value, null, findIndexDefinition(ctx.getWorkspaceEntity(), indexID));
            }
        }
        document.setIndexes(indexValues);
    }

    /**
     * Map index to value.
     * @param ctx
     * @param mappingInfo
     * @param file
     * @return
     */
    private String substituteMetadata(ImportProcessorContext ctx, FieldMappingInfo mappingInfo, File file)
    {
        final String value = mappingInfo.getValue();

        String newValue = "";

        // Check if this is a built-in attribute of the file
        MappableAttribute mappableAttrib = MappableAttribute.findByAttribute(value);

        // Values that are not placeholders go to the inherited two-argument overload. For
        // "scan.page1.tif", BASE_FILE_NAME gives "scan.page1" and FILE_EXT gives "tif", because
        // only the last dot splits the name.
        if (mappableAttrib != null)
        {
            switch (mappableAttrib)
            {
                case FILE_NAME :
                    newValue = file.getName();
                    break;

                case BASE_FILE_NAME :
                    newValue = file.getName();
                    int dotPos = newValue.lastIndexOf('.');
                    if (dotPos > -1)
                    {
                        newValue = newValue.substring(0, dotPos);
                    }
                    break;

                case FILE_EXT :
                    newValue = file.getName();
                    int dotPosExt = newValue.lastIndexOf('.');
                    if (dotPosExt > -1)
                    {
                        newValue = newValue.substring(dotPosExt + 1);
                    }
                    else
                    {
                        newValue = "";
                    }
                    break;

                case FOLDER_PATH :
                    File parentFile = file.getParentFile();
                    // A bare relative name has no parent, so FOLDER_PATH and FOLDER_NAME then stay
                    // "".
                    if (parentFile != null)
                    {
                        newValue = parentFile.getAbsolutePath();
                    }
                    break;

                case FOLDER_NAME :
                    File parentFile2 = file.getParentFile();
                    if (parentFile2 != null)
                    {
                        newValue = parentFile2.getName();
                    }
                    break;

                case FULL_FILE_PATH :
                    newValue = file.getAbsolutePath();
                    break;

                case FILE_MODIFIED_DATE :
                    // File.lastModified returns 0 for a missing file, which gives the epoch as the
                    // date.
                    newValue = DateUtil.toUTCString(new Date(file.lastModified()));
                    break;
            }
        }
        else
        {
            newValue = substituteMetadata(ctx, mappingInfo);
        }

        return newValue;
    }

    /**
     * Perform post-processing for each file.  Post-processing involve deleting the file,
     * renaming the file or nothing.
     * @param ctx
     * @param tokenListener
     * @throws CaptureException
     */
    private void doPostProcessing(ImportProcessorContext ctx, TokenListener tokenListener) throws CaptureException
    {
        ctx.getLogger().info("Performing post-processing.");

        ImportHATokenEntity token = ctx.getImportHATokenEntity();
        Map<String, ImportHATokenItemEntity> mapItems = token.getItems();
        Iterator<Map.Entry<String, ImportHATokenItemEntity>> itEntry = mapItems.entrySet().iterator();
        while (itEntry.hasNext())
        {
            Map.Entry<String, ImportHATokenItemEntity> entry = itEntry.next();
            String filename = entry.getKey();


            folderContext.setDocumentFilename(filename);

            File file = new File(filename);
            String newFilename = null;
            switch (config.getPostProcessingOption())
            {
                case 0 : // Delete File
                    // Call deleteDocumentFile script event
                    if (ctx.getImportJob().getScriptID() != null &&
                            !ctx.getImportJob().getScriptID().trim().isEmpty())
                    {
                        try
                        {
                            // Reset before the event, so only a cancel raised by
                            // deleteDocumentFile prevents the deletion.
                            ctx.setCancel(Boolean.FALSE);
                            ctx.getLogger().info("invoking deleteDocumentFile event");
                            CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "deleteDocumentFile", ctx, folderContext);
                        }
                        catch (ScriptException e)
                        {
                            // If there is a script error, fail the job.
                            throw new CaptureException(e);
                        }
                        catch (NoSuchMethodException e)
                        {
                            // not implemented by the script, safe to ignore
                            ctx.getLogger().finest(e.getMessage());
                        }

                        if (ctx.getCancel())
                        {
                            ctx.getLogger().finest("deleteDocumentFile event canceled by script.");
                            // Breaking out of the switch leaves newFilename null, so the file is
                            // neither deleted nor renamed, although its item is still removed
                            // below.
                            break;
                        }
                    }
                    // A file that is already gone is accepted. A failed delete throws, which ends
                    // post-processing and leaves the remaining items in the token.
                    if (file.exists() && !file.delete())
                    {
                        String msg = "Failed to delete file %s.";
                        throw new CaptureException(String.format(msg, file.getAbsolutePath()));
                    }
                    break;
                case 1 : // Change File Extension
                    newFilename = file.getName();
                    // With extension "done", "scan.tif" becomes "scan.done" and "scan" also
                    // becomes "scan.done".
                    int dotPos = newFilename.lastIndexOf('.');
                    if (dotPos > -1)
                    {
                        newFilename = newFilename.substring(0, dotPos);
                    }
                    newFilename += "." + config.getFileExtension();
                    break;
                case 2 : // Add File Prefix
                    // With prefix "done_", "scan.tif" becomes "done_scan.tif".
                    newFilename = config.getFilePrefix() + file.getName();
                    break;
                default : // None
                    ; // Do nothing
                    break;
            }

            // The exists check skips a file that an earlier, interrupted run already moved.
            if (file.exists() && newFilename != null)
            {
                File newFile = new File(file.getParentFile(), newFilename);
                newFilename = newFile.getAbsolutePath();
                // The cancel check below runs even when the job has no script, so the flag is
                // cleared first.
                ctx.setCancel(Boolean.FALSE);
                // Call renameDocumentFile script event
                if (ctx.getImportJob().getScriptID() != null &&
                        !ctx.getImportJob().getScriptID().trim().isEmpty())
                {
                    try
                    {
                        folderContext.setRenamedDocumentFilename(newFilename);
                        ctx.getLogger().info("invoking renameDocumentFile event");
                        CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "renameDocumentFile", ctx, folderContext);
                        // The script may replace the target path through folderContext, and that
                        // returned path is the one used for the rename.
                        newFilename = folderContext.getRenamedDocumentFilename();
                    }
                    catch (ScriptException e)
                    {
                        // If there is a script error, fail the job.
                        throw new CaptureException(e);
                    }
                    catch (NoSuchMethodException e)
                    {
                        // not implemented by the script, safe to ignore
                        ctx.getLogger().finest(e.getMessage());
                    }
                }
                if (ctx.getCancel())
                {
                    ctx.getLogger().finest("renameDocumentFile event canceled by script.");
                }
                else
                {
                    newFile = new File(newFilename);
                    renameFile(file, newFile);
                }
            }

            // Remove file entry from token
            itEntry.remove();
        }

        // The item map was changed on the entity itself, and this call also stores the current
        // lock ID and the serialized state.
        updateTokenState(token, tokenListener.getTokenState(), ctx);
    }

    /**
     * Renames fromFile to have the name specified by toFile.
     * @param fromFile The file to rename
     * @param toFile The filename to rename to
     * @throws CaptureException If the rename fails.
     */
    private void renameFile(File fromFile, File toFile) throws CaptureException
    {
        if (toFile.exists())
        {
            if (!toFile.delete())
            {
                String msg = "Failed to rename file %s to %s.The file already exists and cannot be overwritten.";
                throw new CaptureException(String.format(msg, fromFile.getAbsolutePath(), toFile.getAbsolutePath()));
            }
        }
        if (!fromFile.renameTo(toFile))
        {
            String msg = "Failed to rename file %s to %s.";
            throw new CaptureException(String.format(msg, fromFile.getAbsolutePath(), toFile.getAbsolutePath()));
        }
    }

    public void postProcess(ImportProcessorContext ctx) throws CaptureException
    {
    }

    /**
     * Adds the file-attribute placeholders that fit the requested index data type. A date type
     * gets the modified date, an alphanumeric type gets the name and path attributes, and -1 gets
     * both groups. The labels come from the locale's resource bundle.
     */
    @Override
    public List<NameIdPair> getMappableMetadata(ImportJob importJob, int dataType, Locale locale)
    {
        ResourceBundle bundle = ResourceBundle.getBundle("oracle.odc.importprocessor.ImportProcessor", locale);
        ResourceBundleManager resourceManager = new ResourceBundleManager(bundle);

        List<NameIdPair> list = super.getMappableMetadata(importJob, dataType, locale);

        if (dataType == IndexDefinitionEntity.FT_DATE.intValue() || dataType == -1)
        {
            list.add(new NameIdPair(resourceManager.getString("FOLDER_ATTR_FILE_MODIFIED_DATE"),
                    MappableAttribute.FILE_MODIFIED_DATE.getAttribute()));
        }

        if (dataType == IndexDefinitionEntity.FT_ALPHA_NUMERIC.intValue() || dataType == -1)
        {
            list.add(new NameIdPair(resourceManager.getString("FOLDER_ATTR_FILE_EXT"),
                    MappableAttribute.FILE_EXT.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("FOLDER_ATTR_BASE_FILE_NAME"),
                    MappableAttribute.BASE_FILE_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("FOLDER_ATTR_FILE_NAME"),
                    MappableAttribute.FILE_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("FOLDER_ATTR_FOLDER_NAME"),
                    MappableAttribute.FOLDER_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("FOLDER_ATTR_FOLDER_PATH"),
                    MappableAttribute.FOLDER_PATH.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("FOLDER_ATTR_FULL_FILE_PATH"),
                    MappableAttribute.FULL_FILE_PATH.getAttribute()));
        }

        return list;
    }

    /**
     * The token ID is the absolute path the token was created for, either a folder or a file. The
     * token stays valid only while that path exists, so a file that has already been deleted or
     * renamed invalidates its token.
     */
    public Boolean isTokenValid(ImportHATokenEntity token) throws CaptureException
    {
        String fileOrFolderName = token.getTokenID();
        File fileOrFolder = new File(fileOrFolderName);
        return fileOrFolder.exists();
    }

    public String getSourceName()
    {
        return "Folder Source";
    }

    public String getVersion()
    {
        return SOURCE_VERSION;
    }

    /**
     * Copies the context's batch lock ID into the state, or null when no lock is held, such as
     * after deleteBatch. The state is then serialized back into the token entity.
     */
    private void updateTokenState(ImportHATokenEntity tokenEntity, FolderHATokenState tokenState, ImportProcessorContext ctx)
    {
        BatchLockEntity bl = ctx.getBatchLock();
        if (bl != null)
        {
            tokenState.setBatchLockID(bl.getId());
        }
        else
        {
            tokenState.setBatchLockID(null);
        }
        byte[] tokenStateBytes = new byte[0];
        try
        {
            tokenStateBytes = tokenState.serializeToByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        tokenEntity.setTokenState(tokenStateBytes);
    }

    /**
     * Receives the import manager's callbacks for one token, either a folder's or a file's. After
     * each change it rewrites the token's state, so the stored token always reflects the latest
     * progress.
     */
    private class TokenListener implements ImportManagerListener
    {
        private FolderHATokenState tokenState;
        private ImportProcessorContext ctx;

        TokenListener(FolderHATokenState tokenState, ImportProcessorContext ctx)
        {
            this.tokenState = tokenState;
            this.ctx = ctx;
        }

        /**
         * Records the lock ID that the context holds once the batch exists.
         */
        public void createBatch(ImportHATokenEntity token, BatchEntity batch)
        {
            updateTokenState(token, tokenState, ctx);
        }

        /**
         * Adds one item per source file, keyed by its absolute path. The item's serialized state
         * carries the new document ID, which processFile reads when it resumes.
         */
        public void createDocument(ImportHATokenEntity token, DocumentEntity document)
        {
            Map<String, ImportHATokenItemEntity> tokenItemMap = token.getItems();

            ImportHATokenItemEntity tokenItem = new ImportHATokenItemEntity();
            tokenItem.setHaToken(token);
            tokenItem.setTokenItemID(ctx.getImportSourceFile());

            tokenItemMap.put(ctx.getImportSourceFile(), tokenItem);

            FolderHATokenItemState itemState = new FolderHATokenItemState();
            itemState.setDocumentID(document.getDocumentID());

            byte[] itemStateBytes = null;
            try
            {
                itemStateBytes = SerializationUtil.serializeToByteArray(itemState);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            tokenItem.setItemState(itemStateBytes);

            updateTokenState(token, tokenState, ctx);
        }

        /**
         * Marks import progress on the file's item. For a file of 3 images, indexes 0 and 1 store
         * "0" and "1", and index 2 stores "I" because 2 + 1 equals 3.
         */
        public void importFile(ImportHATokenEntity token, DocumentPageEntity documentPage, ImportFileWrapper fileInfo)
        {
            Map<String, ImportHATokenItemEntity> tokenItemMap = token.getItems();
            ImportHATokenItemEntity tokenItem = tokenItemMap.get(ctx.getImportSourceFile());

            int fileIndex = fileInfo.getCurrentFileIndex();
            if (fileIndex + 1 == fileInfo.getNumImages().intValue())
            {
                tokenItem.setStatus1(STATUS_IMPORTED);
            }
            else
            {
                tokenItem.setStatus1(String.valueOf(fileIndex));
            }

            updateTokenState(token, tokenState, ctx);
        }

        /**
         * Clearing the lock means the next state write stores a null lock ID. Clearing the items
         * means post-processing has nothing left to act on for this token.
         */
        public void deleteBatch(ImportHATokenEntity token, BatchEntity batch)
        {
            ctx.setBatchLock(null);
            token.getItems().clear();
            updateTokenState(token, tokenState, ctx);
        }

        /**
         * The stored released flag makes a resumed run skip straight to post-processing.
         */
        public void releaseBatch(ImportHATokenEntity token, BatchEntity batch)
        {
            tokenState.setBatchReleased(true);
            updateTokenState(token, tokenState, ctx);
        }

        FolderHATokenState getTokenState()
        {
            return tokenState;
        }

        @Override
        public void deleteDocument(ImportHATokenEntity token, DocumentEntity document)
        {
            Map<String, ImportHATokenItemEntity> tokenItemMap = token.getItems();
            if (tokenItemMap.containsKey(ctx.getImportSourceFile()))
            {
                tokenItemMap.remove(ctx.getImportSourceFile());
                updateTokenState(token, tokenState, ctx);
            }
        }
    }
}
