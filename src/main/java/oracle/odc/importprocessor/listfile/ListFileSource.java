package oracle.odc.importprocessor.listfile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.data.IndexValue;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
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
import oracle.odc.importprocessor.ImportSourceConfiguration;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.util.DateUtil;
import oracle.odc.util.FileFolderList;
import oracle.odc.util.ResourceBundleManager;
import oracle.odc.util.filefilters.FilenameMasksFilter;

/**
 * One instance carries config between calls: pollForWork or preProcess must store it before
 * process runs, because process and every helper read the field without loading it again.
 */
public class ListFileSource extends AbstractImportSource {
	private static final long serialVersionUID = 1L;

    private static final String SOURCE_VERSION = "1.0.0";

	/**
	 * Each constant holds the exact placeholder text that a field mapping value must equal. In
	 * substituteMetadata, LISTFILE_ constants resolve against the current list file and DOC_
	 * constants against the document file named on the line.
	 */
	public static enum MappableAttribute {
		LISTFILE_ATTR_FILE_NAME("%LISTFILE_NAME%"),
		LISTFILE_ATTR_BASE_NAME("%LISTFILE_BASE_NAME%"),
		LISTFILE_ATTR_EXT("%LISTFILE_EXT%"),
		LISTFILE_ATTR_FOLDER_PATH("%LISTFILE_FOLDER_PATH%"),
		LISTFILE_ATTR_FOLDER_NAME("%LISTFILE_FOLDER_NAME%"),
		LISTFILE_ATTR_FULL_FILE_PATH("%LISTFILE_FULL_FILE_PATH%"),
		DOC_FILE_NAME("%DOC_FILE_NAME%"),
		DOC_BASE_FILE_NAME("%DOC_BASE_FILE_NAME%"),
		DOC_FILE_EXT("%DOC_FILE_EXT%"),
		DOC_FOLDER_PATH("%DOC_FOLDER_PATH%"),
		DOC_FOLDER_NAME("%DOC_FOLDER_NAME%"),
		DOC_FULL_FILE_PATH("%DOC_FULL_FILE_PATH%"),
		DOC_FILE_MODIFIED_DATE("%DOC_FILE_MODIFIED_DATE%");

	    private static final long serialVersionUID = 1L;

		private String attribute;

		MappableAttribute (String attribute) {
			this.attribute = attribute;
		}

		public String getAttribute() {
			return this.attribute;
		}

		/**
		 * Scans all constants with a case-sensitive equals on the whole string. It returns null
		 * for null or for anything that is not exactly one placeholder, for example
		 * "%DOC_FILE_NAME% x", and substituteMetadata then tries the field pattern instead.
		 */
		public static MappableAttribute findByAttribute(String attribute) {
			if (attribute == null) {
				return null;
			}
			MappableAttribute foundAttrib = null;
			MappableAttribute[] attribValues = MappableAttribute.values();
			for (MappableAttribute mappedAttrib : attribValues) {
				if (attribute.equals(mappedAttrib.getAttribute())) {
					foundAttrib = mappedAttrib;
					break;
				}
			}
			return foundAttrib;
		}
	};

	private static final ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
	private static final String DMS_LISTFILE = "/DC/importprocessor/ListFileSource";
	private static final String DC_LISTFILE_METRICS = "DC_ListFileSource";
	/**
	 * MessageFormat turns this into the field mapping values that getMappableMetadata offers, for
	 * example "%FIELD_3%". FIELD_REGEX_TEMPLATE parses them back and captures "3" as the one-based
	 * field number.
	 */
	private static final String FIELD_NAME_TEMPLATE = "%FIELD_{0}%";
	private static final String FIELD_REGEX_TEMPLATE = "%FIELD_(\\d+)%";
	/**
	 * Zero-based index of the file name on an attachment line, whose fields are the annotation,
	 * the attachment type name and then the file name.
	 */
	private static final int DOCUMENT_ATTACHMENT_POSITION = 2;

	/**
	 * Set by processLine when it deletes a document whose file produced no pages. When a batch
	 * finishes with zero items, this flag makes doPostProcessing run before the batch is deleted,
	 * and the flag is then cleared.
	 */
	private boolean IF_LIST_FILE_HAS_BLANK_IMAGES;

    private ListFileSourceConfiguration config;
	/**
	 * Passed to every script event; holds the current folder name, the current list file name and
	 * the renamed list file name.
	 */
	private transient ListFileSourceContext listFileContext;
	private transient File currentListFile;
	/**
	 * Compiled once and reused for every mapping value checked in substituteMetadata.
	 */
	private transient Pattern fieldRegExPattern = Pattern.compile(FIELD_REGEX_TEMPLATE);

	// high-availability
	private transient ListFileHATokenState tokenState;
	/**
	 * The token entry for the current list file, keyed by its absolute path. Its status1 holds the
	 * index of the last image imported from a multi-page file.
	 */
	private transient ImportHATokenItemEntity tokenItem;
	/**
	 * Serialized into tokenItem's item state bytes. It records the last line number reached, the
	 * document still in progress and the root document that later attachment lines attach to.
	 */
	private transient ListFileHATokenItemState tokenItemState;
	/**
	 * One-based count of lines read from the current list file. TokenListener.importFile saves it
	 * into tokenItemState so a restart can skip the lines already imported.
	 */
	private transient int lineNumber;

    /**
     * Lazily built name-to-type cache of the workspace's attachment types, filled once per source
     * instance.
     */
    private transient HashMap<String, DocumentAttachmentTypeEntity> docAttachmentsNameMap;

	public ListFileSource() {
		this.listFileContext = new ListFileSourceContext();
	}

	/**
	 * Stores the job's configuration as a side effect and returns TRUE as soon as any folder
	 * result has a non-empty file matching the filter. A missing import folder gives FALSE, not an
	 * error.
	 */
	public Boolean pollForWork(ImportJob job, Logger logger) throws CaptureException {
	    this.config = (ListFileSourceConfiguration) job.getImportSourceConfig();
	    if (this.config == null) {
           throw new CaptureException("Job source configuration is empty.");
        }

		// Create a file filter
        FileFilter filter = createFileFilter();

        // Check the import folder to see if it exists.
        File fileFolder = new File(config.getFolder());
        if (!fileFolder.exists()) {
            return Boolean.FALSE;
        }

        // If the import folder exists, get the list of list files in the folder,
        // excluding empty files.
        FileFolderList ffList = new FileFolderList(fileFolder, filter);
        ffList.setExcludeEmptyFiles(true);

        // See if there are pending list files in the folder.
        boolean moreFolders = ffList.hasNext();
        while (moreFolders) {
            FileFolderList.Result listResult = ffList.next();
            List<File> files = listResult.getFiles();
            if (files.size() > 0) {
                return Boolean.TRUE;
            }
            // When subfolders are off, the loop stops after the first result even if it held no
            // files.
            moreFolders = config.isProcessSubfolders() ? ffList.hasNext() : false;
        }

        return Boolean.FALSE;
	}

    /**
     * Create the FileFilter to use when listing list files in a folder.
     */
    private FileFilter createFileFilter() {
        // Excludes files that post-processing has already renamed, so they are not imported again.
        // For example, option 2 with prefix "done_" excludes "done_*", and option 1 with extension
        // "bak" excludes "*.bak". Option 0 deletes files, so it adds no exclusion, and an empty
        // prefix or extension adds none either.
        FilenameMasksFilter filter = new FilenameMasksFilter(config.getFileMasks());
        // 2: add prefix, 1: change extension
        if (config.getPostProcessingOption() == 2) {
            String filePrefix = config.getFilePrefix();
            if (filePrefix != null && !filePrefix.isEmpty()) {
                filter.setExcludeFileMask(filePrefix + "*");
            }
        }
        else if (config.getPostProcessingOption() == 1) {
            String ext = config.getFileExtension();
            if (ext != null && !ext.isEmpty()) {
                filter.setExcludeFileMask("*." + ext);
            }
        }

        return filter;
    }

	/**
	 * Must run before process, which reads config without fetching it. It throws when the job has
	 * no source configuration.
	 */
	public void preProcess(ImportProcessorContext ctx) throws CaptureException {
        this.config = (ListFileSourceConfiguration) ctx.getImportJob().getImportSourceConfig();
        if (this.config == null) {
           throw new CaptureException("Job source configuration is empty.");
        }
    }

	/**
	 * Walks folders the same way pollForWork does. Folders with no matching files are skipped
	 * without firing newFolder or creating any batch.
	 */
	public void process(ImportProcessorContext ctx) throws CaptureException {
		ctx.getLogger().info("Start of process ListFile job" + ctx.getImportJob().getJobName());

		// Create a file filter
        FileFilter filter = createFileFilter();

        File fileFolder = new File(config.getFolder());

        // Get the list of list files in the folder, excluding empty files.
        FileFolderList ffList = new FileFolderList(fileFolder, filter);
        ffList.setExcludeEmptyFiles(true);

        boolean moreFolders = ffList.hasNext();
        while (moreFolders) {
            FileFolderList.Result listResult = ffList.next();
            List<File> files = listResult.getFiles();
            if (files.size() > 0) {
                processFolder(ctx, listResult.getFileFolder(), files);
            }
            moreFolders = config.isProcessSubfolders() ? ffList.hasNext() : false;
        }

		ctx.getLogger().info("End of process ListFile job" + ctx.getImportJob().getJobName());
	}

	private void processFolder(ImportProcessorContext ctx, File fileFolder, List<File> listFiles)
        throws CaptureException {

        ctx.getLogger().info("Processing List File folder " + fileFolder.getAbsolutePath());
        // Set before newFolder fires so the script sees which folder is about to be processed.
        listFileContext.setFolderName(fileFolder.getAbsolutePath());

        try {
            // The cancel flag is reset so a cancel left over from an earlier event does not skip
            // this folder.
            ctx.setCancel(Boolean.FALSE);
            ctx.getLogger().info("invoking newFolder event");
            CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newFolder", ctx, listFileContext);
        } catch (ScriptException e) {
            throw new CaptureException(e);
        } catch (NoSuchMethodException e) {
            // NoSuchMethodException means the script does not define this function, which is
            // treated as having nothing to do rather than as an error.
            ctx.getLogger().finest(e.getMessage());
        }

        // A canceled folder gets no token and no batch, and its list files are left untouched.
        if (ctx.getCancel()) {
            ctx.getLogger().finest("newFolder event canceled by script.");
            return;
        }

        // Set up high-availability state (batch creation option 1: one batch per folder).
        TokenListener tokenListener = null;
        // Option 1 keys one token to the folder path. A null token state means the context held no
        // token entity, and the folder is skipped.
        if (config.getBatchCreationOption() == 1) {

            tokenState = createTokenState(ctx, fileFolder);
            if (tokenState == null) {
                return;
            }

            tokenListener = new TokenListener(ctx);
            // If the token says the batch was already released, which happens on a restart after
            // release, no batch is looked up or created. Otherwise the saved lock ID is looked up
            // again, and a lock that no longer exists is treated as no lock, so a fresh batch is
            // created.
            if (!tokenState.isBatchReleased()) {
                String lockID = tokenState.getBatchLockID();
                if (lockID != null && !lockID.trim().isEmpty()) {
                    BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(lockID);
                    ctx.setBatchLock(ble);
                    if (ble == null) {
                        lockID = null;
                    }
                }

                // Make sure batch exists.
                if (lockID == null || lockID.trim().isEmpty()) {
                    try {
                        ImportManagerSession importManager = ctx.getImportManager();
                        BatchEntity batchEntity = importManager.initializeBatch(ctx);
                        // Through TokenListener.createBatch, the new batch's lock ID is written
                        // into the token state.
                        importManager.createBatch(batchEntity, ctx, tokenListener);
                    } catch (BatchLockException e) {
                        throw new CaptureException("Failed to obtain lock on batch.", e);
                    }
                }
            }
        }

        Noun metrics = Noun.create(DMS_LISTFILE + "/" + ctx.getImportJob().getJobName(), DC_LISTFILE_METRICS);
        PhaseEvent folderProcessingTime = PhaseEvent.create(metrics, "processFolder", DMS_LITERALS.getString("LISTFILE_PROCESS_FOLDER_PHASE"));
        folderProcessingTime.deriveMetric(511);
        long folderProcessingToken = folderProcessingTime.start();

        try {
            // In option 1 the short-circuit guarantees tokenState is set, because a null one
            // returned earlier. A batch already released means the list files are not read again;
            // only post-processing and token deletion remain.
            if (config.getBatchCreationOption() == 0
                || !tokenState.isBatchReleased()) {

                for (File listFile : listFiles) {
                    // Check if the list file is available.
                    if (config.getBatchCreationOption() == 0
                        && !listFile.exists()) {
                        // In option 0 a list file that has vanished is skipped. In option 1 it
                        // reaches processListFile, which returns false for a missing file and so
                        // aborts the whole folder's batch.
                        continue;
                    }

                    // Shared with processListFile, processLine, findTokenItem, createTokenItem and
                    // substituteMetadata, which all read this field instead of taking a parameter.
                    currentListFile = listFile;

                    if (tokenListener == null) {
                        tokenListener = new TokenListener(ctx);
                    }

                    // A false result deletes the batch and the token. Option 1 then stops the
                    // whole folder, while option 0 moves on to the next list file, since each list
                    // file has its own batch.
                    boolean abortBatch = !processListFile(ctx, tokenListener);
                    if (abortBatch) {
                        ImportManagerSession importManager = ctx.getImportManager();
                        try {
                            ctx.getImportManager().deleteBatch(ctx, tokenListener);
                        } catch (BatchLockException e) {
                            throw new CaptureException("Failed to delete aborted batch.", e);
                        }

                        importManager.deleteHAToken(ctx);

                        if (config.getBatchCreationOption() == 1) {
                            return;
                        }
                    }
                }
            }

            // If all list files have been processed in the folder, delete the high-availability token
            // and release the batch (only applicable when one batch is created per folder).
            if (config.getBatchCreationOption() == 1) {
				// TokenListener.deleteBatch clears every token item, so any doPostProcessing after
				// an empty batch is deleted finds nothing. Running it here first means list files
				// whose documents were all dropped as empty are still renamed or deleted.
				if (IF_LIST_FILE_HAS_BLANK_IMAGES) {
					if (!tokenState.isBatchReleased() && ctx.getBatchLock().getBatch().getItemCount().intValue() == 0) {
            			doPostProcessing(ctx);
						IF_LIST_FILE_HAS_BLANK_IMAGES = false;
					}
				}
                ImportManagerSession importManager = ctx.getImportManager();

                // A batch with items is released unless the token already marks it released; an
                // empty batch is deleted. Post-processing must come before deleteHAToken because
                // it works through the token's items.
                if (tokenState.isBatchReleased() || ctx.getBatchLock().getBatch().getItemCount().intValue() > 0) {
                    if (!tokenState.isBatchReleased()) {
                        importManager.releaseBatch(ctx, tokenListener);
                    }
                }
                else {
                    try {
                        ctx.getImportManager().deleteBatch(ctx, tokenListener);
                    } catch (BatchLockException e) {
                        throw new CaptureException("Failed to delete empty batch.", e);
                    }
                }

                doPostProcessing(ctx);
                importManager.deleteHAToken(ctx);
            }

        }
        finally {
            // Stops the phase timer on every exit, including exceptions and early returns.
            folderProcessingTime.stop(folderProcessingToken);
        }

        // Counted only when the folder finished without an early return or exception.
        Event foldersProcessedEvent = Event.create(metrics, "totalFoldersImported", DMS_LITERALS.getString("LISTFILE_TOTAL_FOLDERS_IMPORTED"));
        foldersProcessedEvent.deriveMetric(511);
        foldersProcessedEvent.occurred();
    }

    /**
     * Returns null when the context holds no token entity after creation; callers then skip the
     * folder or list file.
     */
    private ListFileHATokenState createTokenState(ImportProcessorContext ctx, File fileOrFolder)
        throws CaptureException {

        // Create high-availability token for the file or folder.
        ctx.getImportManager().createHAToken(fileOrFolder.getAbsolutePath(), ctx);

        return readTokenState(ctx.getImportHATokenEntity());
    }

    /**
     * Returns null for a null entity. Any deserialization failure is wrapped in a
     * CaptureException.
     */
    private ListFileHATokenState readTokenState(ImportHATokenEntity tokenEntity) throws CaptureException {
        ListFileHATokenState tokenState = null;
        if (tokenEntity != null) {
            byte[] tokenStateBytes = tokenEntity.getTokenState();
            try {
                tokenState = ListFileHATokenState.deserializeFromByteArray(tokenStateBytes);
            } catch (Exception e) {
                throw new CaptureException("Error reading token state", e);
            }
        }

        return tokenState;
    }

    /**
	 * Returns a boolean that indicates if processing should continue.
	 */
	private boolean processListFile(ImportProcessorContext ctx, TokenListener tokenListener)
        throws CaptureException {

		// Returns false only when the list file is gone before parsing or when a line's import
		// aborts the batch, and the caller then deletes the batch. A script cancel or a missing
		// token returns true, so nothing is deleted.
		ImportManagerSession importManager = ctx.getImportManager();

		// Set before newListFile fires so the script sees the file being processed.
		listFileContext.setListFilename(currentListFile.getAbsolutePath());

        // Unlike newFolder, which is always invoked, this event fires only when the job has a
        // non-blank script ID.
        if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {
            try {
                ctx.setCancel(Boolean.FALSE);
                ctx.getLogger().info("invoking newListFile event");
                CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newListFile", ctx, listFileContext);
            } catch (ScriptException e) {
                throw new CaptureException(e);
            } catch (NoSuchMethodException e) {
                ctx.getLogger().finest(e.getMessage());
            }

            // A canceled list file gets no token and no post-processing, so it stays in the folder
            // and still matches the filter.
            if (ctx.getCancel()) {
                ctx.getLogger().finest("newListFile event canceled by script.");
                return true;
            }
        }

        // Set up high-availability state (batch creation option 0: one batch per list file).
        if (config.getBatchCreationOption() == 0) {
            // Option 0 keys the token to the list file path; it follows the same lookup-or-create
            // steps as the per-folder setup in processFolder.
            tokenState = createTokenState(ctx, currentListFile);
            if (tokenState == null) {
                return true;
            }

            if (!tokenState.isBatchReleased()) {
                String batchLockID = tokenState.getBatchLockID();
                if (batchLockID != null && !batchLockID.trim().isEmpty()) {
                    BatchLockEntity ble = ctx.getBatchManager().findBatchLockByID(batchLockID);
                    ctx.setBatchLock(ble);
                    if (ble == null) {
                        batchLockID = null;
                    }
                }

                // Make sure batch exists.
                if (batchLockID == null || batchLockID.trim().isEmpty()) {
                    try {
                        BatchEntity batchEntity = importManager.initializeBatch(ctx);
                        importManager.createBatch(batchEntity, ctx, tokenListener);
                    }
                    catch (BatchLockException e) {
                        throw new CaptureException("Failed to obtain lock on batch.", e);
                    }
                }
            }
        }

        // tokenState here is the folder's token in option 1 or the list file's in option 0. A
        // missing item starts fresh; an existing item restores the in-progress document so
        // processLine keeps adding to it instead of creating a new one.
        if (!tokenState.isBatchReleased()) {
            tokenItem = findTokenItem(ctx);
            if (tokenItem == null) {
                createTokenItem(ctx);
            }
            else {
                try {
                    tokenItemState = ListFileHATokenItemState.deserializeFromByteArray(tokenItem.getItemState());

                    // Set the document in the context object.
                    String documentID = tokenItemState.getDocumentID();
                    DocumentEntity document = null;
                    // The ID is null once all images of the last document were imported, because
                    // TokenListener.importFile clears it, so the next line starts a new document.
                    if (documentID != null) {
                        document = ctx.getBatchManager().findDocumentByID(documentID);
                    }

                    ctx.setDocumentEntity(document);

                    // Restore the parent document in the token item state.
                    String parentDocumentID = tokenItemState.getParentDocumentID();
                    // Restoring the parent lets attachment lines after a restart still attach to
                    // the last root document.
                    if (parentDocumentID != null) {
                        DocumentEntity parentDocument = ctx.getBatchManager().findDocumentByID(parentDocumentID);
                        tokenItemState.setParentDocumentEntity(parentDocument);
                    }

                    // Set the document in the context object.
                    ctx.setDocumentEntity(document);
                } catch (Exception e) {
                    throw new CaptureException("Error deserializing HA token item state.", e);
                }
            }
        }

		Noun metrics = Noun.create(DMS_LISTFILE + "/" + ctx.getImportJob().getJobName(), DC_LISTFILE_METRICS);
        PhaseEvent listFileProcessingTime = PhaseEvent.create(metrics, "processListFile", DMS_LITERALS.getString("LISTFILE_PROCESS_LISTFILE_PHASE"));
		listFileProcessingTime.deriveMetric(511);
		long listFileProcessingToken = listFileProcessingTime.start();

		try {
            if (!tokenState.isBatchReleased()) {
    			ListFileParser parser = new ListFileParser(config.getFieldDelimiter());
    			try {
    				String encoding = ctx.getImportJob().getEncoding();
	    			// A list file removed since listing makes the method return false, and the
	    			// caller deletes the batch.
	    			if (currentListFile.exists()) {
	    				parser.open(currentListFile, encoding);
	    			}
	    			else {
	    				return false;
	    			}
	
	    			String[] parsed = null;
                    // Counts every line read, skipped or parsed, so the value matches the line's
                    // position in the file.
                    lineNumber = 0;

                    if (tokenItemState.getLineNumber() > 0) {
                        // Skip the lines already processed before a restart.
                        String line = null;
                        do {
                            line = parser.skipLine();
                            lineNumber++;

                        } while (line != null && lineNumber < tokenItemState.getLineNumber());

                        if (line != null) {
                            parsed = parser.parseNextLine(ctx, listFileContext);
                            lineNumber++;
                        }
                    }
                    else {
                        parsed = parser.parseNextLine(ctx, listFileContext);
                        lineNumber++;
                    }

                    while (parsed != null) {
                        // Lines that parse to no fields are skipped but still counted.
                        if (parsed.length > 0) {
                            if (!processLine(ctx, parsed, tokenListener)) {
                                // Leaves the rest of the file unread; the caller deletes the
                                // aborted batch.
                                return false;	// do not finish processing the current list file.
                            }
                        }

                        parsed = parser.parseNextLine(ctx, listFileContext);
                        lineNumber++;
                    }
    			} catch (IOException e) {
    				throw new CaptureException("Error reading from list file ["
    						+ currentListFile.getAbsolutePath() + "]", e);
    			}
    			catch (Exception e) {
    				ctx.getLogger().fine("Error processing list file " + currentListFile.getName() );
    				ctx.getLogger().fine("Error message is " + e.getMessage() );
    				ctx.getLogger().fine( currentListFile.getName() + " exists=" + currentListFile.exists() );
    				throw new CaptureException("Error reading from list file ["
    						+ currentListFile.getAbsolutePath() + "]", e);
    			} finally {
    				try {
    					// Closed in finally so the file handle is released on every path; a close
    					// failure is only logged and does not hide the original exception.
    					parser.close();
    				} catch (IOException e) {
    					// Warning message only.
    					ctx.getLogger().log(
    							Level.WARNING,
    							"Unable to close list file ["
    									+ currentListFile.getAbsolutePath()
    									+ "]", e);
    				}
    			}
            }

            // Option 0 finishes the list file's own batch. An already released batch is only
            // post-processed; a batch with items is released and then post-processed; an empty
            // batch is deleted, and post-processing happens only through the flag branch above.
            if (config.getBatchCreationOption() == 0) {
				if (IF_LIST_FILE_HAS_BLANK_IMAGES) {
					if (!tokenState.isBatchReleased() && ctx.getBatchLock().getBatch().getItemCount().intValue() == 0) {
            			doPostProcessing(ctx);
						IF_LIST_FILE_HAS_BLANK_IMAGES = false;
					}
				}
				if (tokenState.isBatchReleased()) {
				    doPostProcessing(ctx);
				}
                else if (ctx.getBatchLock().getBatch().getItemCount().intValue() > 0) {
                    if (!tokenState.isBatchReleased()) {
                        importManager.releaseBatch(ctx, tokenListener);
                    }
                    doPostProcessing(ctx);
                }
                else {
                    try {
                        ctx.getImportManager().deleteBatch(ctx, tokenListener);
                    } catch (BatchLockException e) {
                        throw new CaptureException("Failed to delete empty batch.", e);
                    }
                }

                // Deleted last, after post-processing has used the token's items.
                importManager.deleteHAToken(ctx);
            }

		} finally {
			listFileProcessingTime.stop(listFileProcessingToken);
		}

        // Counted only for list files processed to the end.
        Event listFilesProcessedEvent = Event.create(metrics, "totalListFilesImported", DMS_LITERALS.getString("LISTFILE_TOTAL_LISTFILES_IMPORTED"));
        listFilesProcessedEvent.deriveMetric(511);
        listFilesProcessedEvent.occurred();

        return true;
	}

    /**
     * Keys the new item by the list file's absolute path, the same key findTokenItem uses, and
     * serializes the fresh state at once so the item has state bytes before the first import.
     */
    private void createTokenItem(ImportProcessorContext ctx) {

        ImportHATokenEntity token = ctx.getImportHATokenEntity();
        Map<String, ImportHATokenItemEntity> tokenItemMap = token.getItems();

		tokenItem = new ImportHATokenItemEntity();
		tokenItem.setHaToken(token);

        String tokenItemID = currentListFile.getAbsolutePath();
        tokenItem.setTokenItemID(tokenItemID);
        tokenItemMap.put(tokenItemID, tokenItem);

        tokenItemState = new ListFileHATokenItemState();
        updateTokenItemState();
    }

	/**
	 * Processes each line.
	 * Returns true if the import should continue importing other lines in the list file.
	 *
	 * @param ctx
	 * @param lineItems
	 * @return
	 * @throws CaptureException
	 */
	private boolean processLine(ImportProcessorContext ctx, String[] lineItems, TokenListener tokenListener)
	    throws CaptureException {

	    // Check the line to see if it needs to be processed.
	    boolean processingDocAttachment = false;
	    // Lines whose first field starts with "@" are annotations. Only @Attachment and @Support
	    // are handled; any other annotation is logged and the line is skipped.
	    if (isAnnotation(lineItems[0])) {
	        if (!isAttachmentAnnotation(lineItems[0])) {
	            ctx.getLogger().info("Ignoring unknown command " + lineItems[0]);
	            return true;
	        }

	        // If we get to this point, a document will only be created if we are processing
	        // a line in a file that contains a root document. We can assume the SupportFileName
	        // has been defined. This is the third field in the document file.
	        processingDocAttachment = true;
        }
        else {
            // The configured position is one-based, so position 3 needs at least 3 fields on the
            // line. Attachment lines skip this check because they use the fixed third field.
            if (config.getDocumentFieldPosition() > lineItems.length) {
                throw new CaptureException("Document Field Position exceeds number of fields per line.");
            }
        }

        Noun metrics = Noun.create(DMS_LISTFILE + "/" + ctx.getImportJob().getJobName(), DC_LISTFILE_METRICS);
        PhaseEvent fileProcessingTime = PhaseEvent.create(metrics, "processFile", DMS_LITERALS.getString("LISTFILE_PROCESS_FILE_PHASE"));
        fileProcessingTime.deriveMetric(511);
        long fileProcessingToken = fileProcessingTime.start();
		ctx.getLogger().info("Processing " + currentListFile.getAbsolutePath() + ", line " + this.lineNumber);

	    try {

    	    String filename = null;
            if (processingDocAttachment) {
                filename = lineItems[DOCUMENT_ATTACHMENT_POSITION];
            }
            else {
                // Get the file referenced on this line.
                filename = lineItems[config.getDocumentFieldPosition() - 1];
            }

    		// The referenced name is resolved against the folder that holds the list file.
    		File file = buildFilePath(currentListFile.getParentFile(), filename);

    		// Set the current import source file in the context object.
    		ctx.setImportSourceFile(file.getAbsolutePath());

    		// Create the document if none is in progress.
    		if (ctx.getDocumentEntity() == null) {
    			// A document is already set only when processListFile restored one still in
    			// progress after a restart; otherwise every line creates a new document, because
    			// each line ends by clearing it.
    			DocumentEntity document = new DocumentEntity();
    			document.setDocumentTitle(file.getName());
    			document.setDocumentPages(new ArrayList<DocumentPageEntity>());

    			if (processingDocAttachment) {
    			    // Ordering: Document attachments are defined AFTER the file they are 
    			    // associated with. We can assume the parent document has been imported
    			    // already.

    			    DocumentEntity parentEntity = tokenItemState.getParentDocumentEntity();
    			    // The parent is the most recent root document created from this list file,
    			    // which TokenListener.createDocument records.
    			    if (parentEntity == null) {
    			        throw new CaptureException("Encountered Import Attachment command prior to importing of a document");
    			    }

    			    String docAttachmentTypeName = lineItems[1];
    			    // An empty type name leaves the type unset; a name not found in the workspace
    			    // sets null.
    			    if (!docAttachmentTypeName.isEmpty()){
    			        document.setDocumentAttachmentType(findDocAttachmentTypeByName(ctx, docAttachmentTypeName));
    			    }
    			    document.setParentDocument(tokenItemState.getParentDocumentEntity());

    			}
    			else {
     			    // Build the index list, if a job index field mapping is found.
                    setDocumentMetadata(ctx, document, file, lineItems);
    			}

    			ctx.setDocumentEntity(document);
    			try {
                    // TokenListener.createDocument stores the new document's ID in the token item
                    // state.
                    ctx.getImportManager().createDocument(ctx, tokenListener);
    			} catch (BatchLockException e) {
    			    throw new CaptureException(e.getMessage(), e);
                }

    			// A cancel during document creation clears the document and moves on to the next
    			// line.
    			if (ctx.getCancel()) {
    				ctx.setDocumentEntity(null);
    				return true;
    			}
    		}

    		// Find the last page number to resume importing wip multi-page TIFF files.
    		String status = tokenItem.getStatus1();
    		if (status != null && (!status.isEmpty())) {
    		    try {
                    int pageNumber = Integer.valueOf(status);
                    ctx.setLastMultiPageTiffNumber(pageNumber);
    		    }
    		    catch (NumberFormatException nfe) {
    		        ctx.getLogger().info("Unknown token item status value " + status);
    		    }
    		}

    		// Import the current file.
    		try {
                ctx.getImportManager().importFile(ctx, tokenListener);
            } catch (BatchLockException e) {
                throw new CaptureException(e.getMessage(), e);
            }
    		catch (ImageFormatException e) {
                // With the abort action, false makes the caller delete the batch. Any other action
                // deletes only this document and continues with the next line.
                if (ctx.getImportJob().getImageFailureAction().equals(ImportJob.IMAGE_FAILURE_ACTION_ABORT)) {
                    ctx.getLogger().warning("Aborting batch due to invalid file " + ctx.getImportSourceFile());
                    return false;
                }
                else {
                    ctx.getLogger().warning("Skipping invalid file " + ctx.getImportSourceFile());
                    try {
                        ctx.getImportManager().deleteDocument(ctx, tokenListener);
                    } catch (BatchLockException f) {
                        throw new CaptureException("Error deleting invalid file's document entity.", f);
                    }
                    ctx.setDocumentEntity(null);
                    IF_LIST_FILE_HAS_BLANK_IMAGES = true;
                    return true;
                }
            }
    		catch (Exception e) {
    			throw new CaptureException(e.getMessage(), e);
    		}

    		// If a script canceled the import process (ctx.getCancel()), either skip
    		// the file or abort the batch, depending on the cancel action.
    		if (ctx.getCancel()) {
    			// Cancel action 0 skips the file and deletes its document; any other value aborts
    			// the batch.
    			boolean skip = ctx.getImportCancelAction().intValue() == 0;
    			String msg = "importFile canceled by script. " + (skip ? "Skipping file." : "Aborting batch.");
    			ctx.getLogger().finest(msg);
    			if (skip) {
                    deleteEmptyDocument(ctx, tokenListener);
    				ctx.setDocumentEntity(null);
    			}
    			return skip;	// If the import process is aborted, do not finish processing the current list file.
    		}

    		// If the file was not imported (e.g., file does not exist), delete the empty document.
            if (ctx.getDocumentEntity().getDocumentPages().size() == 0) {

                try {
                    // A file that produced no pages, for example one that does not exist, leaves
                    // an empty document, which is deleted through the batch manager. The flag then
                    // records it for the batch-completion step.
                    ctx.getBatchManager().deleteDocument(ctx.getBatchLock().getId(), ctx.getDocumentEntity().getDocumentID());
					IF_LIST_FILE_HAS_BLANK_IMAGES = true;
                } catch (BatchLockException f) {
                    throw new CaptureException("Error deleting empty document.", f);
                }
            }

			// Cleared so the next line creates a new document.
			ctx.setDocumentEntity(null);

	    }
	    finally {
	        fileProcessingTime.stop(fileProcessingToken);
	    }
	    // Counted only for lines that ran to the end, including those whose empty document was
	    // deleted.
	    Event filesProcessedEvent = Event.create(metrics, "totalFilesImported", DMS_LITERALS.getString("LISTFILE_TOTAL_FILES_IMPORTED"));
        filesProcessedEvent.deriveMetric(511);
        filesProcessedEvent.occurred();

		return true;
	}

    /**
     * Goes through the import manager with the listener, whose deleteDocument callback records
     * nothing.
     */
    private void deleteEmptyDocument(ImportProcessorContext ctx, TokenListener tokenListener)
        throws CaptureException {

        try {
            ctx.getImportManager().deleteDocument(ctx, tokenListener);
        } catch (BatchLockException f) {
            throw new CaptureException("Error deleting empty document.", f);
        }

    }

    /**
     * Returns null when the token has no item for the current list file's absolute path.
     */
    private ImportHATokenItemEntity findTokenItem(ImportProcessorContext ctx) {
        Map<String, ImportHATokenItemEntity> map = ctx.getImportHATokenEntity().getItems();
        return map.get(currentListFile.getAbsolutePath());
    }

	/**
	 * Create a list of indexes (field-value pairs) for each document and assign them to the document entity object.
	 * @param ctx
	 * @param document
	 * @param file
	 * @param lineItems
	 * @throws CaptureException
	 */
	private void setDocumentMetadata(ImportProcessorContext ctx,
										DocumentEntity document,
										File file,
                                        String[] lineItems)
        throws CaptureException {

		// Starts from the index definitions' default values, then each field mapping replaces the
		// value for its index ID.
		List<IndexValue> indexValues = new ArrayList<IndexValue>();

		// Populate default values defined for the index definition.
		populateIndexDefDefault(ctx, indexValues);

		// Replace mappable attributes defined in the job configuration.
		Map<String, FieldMappingInfo> fieldMap = ctx.getImportJob().getFieldMappings();
		if (fieldMap != null) {
			for (Map.Entry<String, FieldMappingInfo> entry : fieldMap.entrySet()) {
				String indexID = entry.getKey();
				FieldMappingInfo mappingInfo = entry.getValue();
				String value = "";

				value = substituteMetadata(ctx, mappingInfo, file, lineItems);

				// Convert localized value based on the locale and parsing format to a "normalized" string
				// that can be used to populate an IndexValue object.
				Locale locale = ctx.getImportJob().getLocale();
				// The parsing format falls back to the job's default date format when the mapping
				// gives none.
				IndexDefinitionEntity indexDef = findIndexDefinition(ctx.getWorkspaceEntity(), indexID);
				String parsingFormat = mappingInfo.getParsingFormat();
				if (parsingFormat == null || parsingFormat.isEmpty()) {
					parsingFormat = ctx.getImportJob().getDefaultDateFormat();
				}
                try {
                    // Converts the locale-formatted text to the internal form; a parse failure
                    // names the value that failed.
                    value = localizeToInternalValue(value, parsingFormat, indexDef, locale);
                } catch (ParseException e) {
                    throw new CaptureException("Error parsing localized value [" + value + "].", e);
                }

				updateIndexValue(indexValues, indexID, value, null, findIndexDefinition(ctx.getWorkspaceEntity(), indexID));
			}
		}

		document.setIndexes(indexValues);
	}

	/**
	 * Delegates how a list entry becomes a path to ListFileDocumentPathPolicy, so
	 * deleteDocumentFiles and processLine resolve names the same way.
	 */
	private File buildFilePath(File filePath, String filename) throws CaptureException {
	    return ListFileDocumentPathPolicy.resolveDocumentPath(filePath, filename);
	}

	/**
	 * Takes one of three routes: an exact placeholder gives a file attribute, "%FIELD_n%" gives
	 * the nth field of the line (one-based), and anything else goes to the base class
	 * substitution. For "scan.p1.tif" the base name is "scan.p1" and the extension is "tif",
	 * because both split at the last dot; a name with no dot gives the whole name as base name and
	 * an empty extension.
	 */
	private String substituteMetadata(ImportProcessorContext ctx, FieldMappingInfo mappingInfo, File documentFile, String[] lineItems) {
		String value = mappingInfo.getValue();
		String newValue = value;
		MappableAttribute mappableAttrib = MappableAttribute.findByAttribute(value);

		if (mappableAttrib != null) {
			File file = null;
			switch (mappableAttrib) {
			case LISTFILE_ATTR_FILE_NAME:
			case LISTFILE_ATTR_BASE_NAME:
			case LISTFILE_ATTR_EXT:
			case LISTFILE_ATTR_FOLDER_PATH:
			case LISTFILE_ATTR_FOLDER_NAME:
			case LISTFILE_ATTR_FULL_FILE_PATH:
				// These attributes expect the list file
				file = currentListFile;
				break;
			default:
				// These attributes expect the document file.
				file = documentFile;
			}

			switch (mappableAttrib) {
			case LISTFILE_ATTR_FILE_NAME:
			case DOC_FILE_NAME:
				newValue = file.getName();
				break;
			case LISTFILE_ATTR_BASE_NAME:
			case DOC_BASE_FILE_NAME:
				newValue = file.getName();
				int dotPos = newValue.lastIndexOf('.');
				if (dotPos > -1) {
					newValue = newValue.substring(0, dotPos);
				}
				break;
			case LISTFILE_ATTR_EXT:
			case DOC_FILE_EXT:
				newValue = file.getName();
				int dotPos1 = newValue.lastIndexOf('.');
				if (dotPos1 > -1) {
					newValue = newValue.substring(dotPos1 + 1);
				} else {
					newValue = "";
				}
				break;
			case LISTFILE_ATTR_FOLDER_PATH:
			case DOC_FOLDER_PATH:
				File parentFile = file.getParentFile();
				// With no parent folder the placeholder text itself stays as the value.
				if (parentFile != null) {
					newValue = parentFile.getAbsolutePath();
				}
				break;
			case LISTFILE_ATTR_FOLDER_NAME:
			case DOC_FOLDER_NAME:
				parentFile = file.getParentFile();
				if (parentFile != null) {
					newValue = parentFile.getName();
				}
				break;
			case LISTFILE_ATTR_FULL_FILE_PATH:
			case DOC_FULL_FILE_PATH:
				newValue = file.getAbsolutePath();
				break;
			case DOC_FILE_MODIFIED_DATE:
				// File.lastModified returns 0 for a missing file, so the value then becomes the
				// epoch.
				newValue = DateUtil.toUTCString(new Date(file.lastModified()));
				break;
			default:
				// should not get here
				break;
			}
		}
		else {
		    Matcher matcher = fieldRegExPattern.matcher(value);
		    if (matcher.matches()) {
		        String indexAsString = matcher.group(1);
		        int fieldIndex = Integer.valueOf(indexAsString);   // one-based index
		        // An index beyond the line keeps the raw mapping value; for example "%FIELD_7%" on
		        // a line with 5 fields stays "%FIELD_7%".
		        if (fieldIndex <= lineItems.length) {
		            newValue = lineItems[fieldIndex - 1];
		        }
		        else {
		            ctx.getLogger().info("Field index " + fieldIndex + "does not exist. Skipping.");
		        }
		    }
		    else {
		        newValue = substituteMetadata(ctx, mappingInfo);
		    }
		}

		return newValue;
	}

	/**
	 * Handles every item in the token, one per list file processed under it. Only files that still
	 * exist are acted on and removed from the token; items for missing files stay. The token state
	 * is saved at the end, so tokenState must be set.
	 */
	private void doPostProcessing(ImportProcessorContext ctx) throws CaptureException {

        // Do post-processing of list file.
        ImportHATokenEntity token = ctx.getImportHATokenEntity();
        Map<String, ImportHATokenItemEntity> mapItems = token.getItems();

        Iterator<Map.Entry<String, ImportHATokenItemEntity>> itEntry = mapItems.entrySet().iterator();

        while (itEntry.hasNext()) {
            Map.Entry<String, ImportHATokenItemEntity> entry = itEntry.next();
            String listFilename = entry.getKey();

            // Check if the file exists. If it does, do the post-processing actions
            // and remove its token item. Otherwise, ignore it.
            File listFile = new File(listFilename);
            if (listFile.exists()) {
                listFileContext.setListFilename(listFilename);

                String newFilename = null;
                switch (config.getPostProcessingOption()) {
                case 0:	// delete

                    // Fires only when the job has a script. A cancel breaks out of the switch with
                    // no new name, so the file is neither deleted nor renamed, but its item is
                    // still removed below.
                    if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {
                        try {
                            ctx.setCancel(Boolean.FALSE);
                            ctx.getLogger().info("invoking deleteListFile event");
                            CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "deleteListFile", ctx, listFileContext);
                        } catch (ScriptException e) {
                            throw new CaptureException(e);
                        } catch (NoSuchMethodException e) {
                            ctx.getLogger().finest(e.getMessage());
                        }

                        if (ctx.getCancel()) {
                            ctx.getLogger().finest("deleteListFile event canceled by script.");
                            break;
                        }
                    }

                    // Document files are removed before the list file because deleteDocumentFiles
                    // reads the list file to find them.
                    if (config.isDeleteDocumentFiles()) {
                    	deleteDocumentFiles(ctx, listFile);
                    }

                    // Checked with exists first because the script may already have deleted the
                    // file.
                    if (listFile.exists() && !listFile.delete()) {
                        String msg = "Failed to delete list file %s.";
                        throw new CaptureException(String.format(msg, listFile.getAbsolutePath()));
                    }

                    break;
                case 1:	// change extension
                    // Replaces the last extension: "batch1.txt" with extension "done" becomes
                    // "batch1.done", and "batch1" becomes "batch1.done" too.
                    newFilename = listFile.getName();
                    int dotPos = newFilename.lastIndexOf('.');
                    if (dotPos > -1) {
                        newFilename = newFilename.substring(0, dotPos);
                    }
                    newFilename = newFilename + "." + config.getFileExtension();
                    break;
                case 2:	// add prefix
                    // For example, prefix "done_" turns "batch1.txt" into "done_batch1.txt" in the
                    // same folder.
                    newFilename = config.getFilePrefix() + listFile.getName();
                    break;
                default:
                    // should not get here
                    break;
                }

                // After option 0 the file no longer exists, so only options 1 and 2 reach the
                // rename.
                if (listFile.exists() && newFilename != null) {
                    File newFile = new File(listFile.getParentFile(), newFilename);
                    newFilename = newFile.getAbsolutePath();

                    // Evaluate the new file path and name using a script (if defined) and then rename.
                    ctx.setCancel(Boolean.FALSE);
                    if (ctx.getImportJob().getScriptID() != null && !ctx.getImportJob().getScriptID().trim().isEmpty()) {
                        try {
                            listFileContext.setRenamedListFilename(newFilename);
                            ctx.getLogger().info("invoking renameListFile event");
                            CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "renameListFile", ctx, listFileContext);
                            // The script may replace the full target path stored in the context.
                            newFilename = listFileContext.getRenamedListFilename();
                        } catch (ScriptException e) {
                            throw new CaptureException(e);
                        } catch (NoSuchMethodException e) {
                            ctx.getLogger().finest(e.getMessage());
                        }
                    }

                    if (ctx.getCancel()) {
                        ctx.getLogger().info("renameListFile event canceled by script.");
                    }
                    else {
                        // Document files are removed before the rename because they are found by
                        // reading the list file at its original path.
                        if (config.isDeleteDocumentFiles()) {
                        	deleteDocumentFiles(ctx, listFile);
                        }
                        newFile = new File(newFilename);
                        renameFile(listFile, newFile);
                    }
                }

                // Removed through the iterator because the map is being iterated.
                itEntry.remove();
            }
        }

        updateTokenState(token, ctx);
	}

	/**
	 * Removes an existing target file and renames the source file to the target name.
	 * @param fromFile the source file
	 * @param toFile the target file
	 * @throws CaptureException
	 */
	private void renameFile(File fromFile, File toFile) throws CaptureException {

        // An existing target is deleted first, since File.renameTo can fail when the target
        // exists.
        if (toFile.exists() && !toFile.delete()) {
            String msg = "Failed to rename file %s to %s."
                    + "The file already exists and cannot be overwritten.";
            throw new CaptureException(String.format(msg,
                fromFile.getAbsolutePath(), toFile.getAbsolutePath()));
        }

        // File.renameTo reports failure by returning false rather than throwing, so the result
        // must be checked.
        if (!fromFile.renameTo(toFile)) {
            String msg = "Failed to rename file %s to %s.";
            throw new CaptureException(String.format(msg, fromFile.getAbsolutePath(), toFile.getAbsolutePath()));
        }
	}

	/**
	 * Nothing is done after the job; list file post-processing happens per batch in
	 * doPostProcessing.
	 */
	public void postProcess(ImportProcessorContext ctx) throws CaptureException {
	}

	@Override
	public List<NameIdPair> getMappableMetadata(ImportJob importJob, int dataType, Locale locale) {
	    ResourceBundle bundle = ResourceBundle.getBundle("oracle.odc.importprocessor.ImportProcessor", locale);
	    ResourceBundleManager resourceManager = new ResourceBundleManager(bundle);

		List<NameIdPair> list = super.getMappableMetadata(importJob, dataType, locale);

		// Add mappable attributes available only to ListFileSource listfiles...
        if (dataType == IndexDefinitionEntity.FT_ALPHA_NUMERIC || dataType == -1) {
            list.add(new NameIdPair(resourceManager.getString("LISTFILE_ATTR_EXT"), MappableAttribute.LISTFILE_ATTR_EXT.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("LISTFILE_ATTR_BASE_NAME"), MappableAttribute.LISTFILE_ATTR_BASE_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("LISTFILE_ATTR_FILE_NAME"), MappableAttribute.LISTFILE_ATTR_FILE_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("LISTFILE_ATTR_FOLDER_NAME"), MappableAttribute.LISTFILE_ATTR_FOLDER_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("LISTFILE_ATTR_FOLDER_PATH"), MappableAttribute.LISTFILE_ATTR_FOLDER_PATH.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("LISTFILE_ATTR_FULL_FILE_PATH"), MappableAttribute.LISTFILE_ATTR_FULL_FILE_PATH.getAttribute()));
        }

        if (dataType == IndexDefinitionEntity.FT_DATE || dataType == -1) {
            list.add(new NameIdPair(resourceManager.getString("DOC_ATTR_FILE_MODIFIED_DATE"), MappableAttribute.DOC_FILE_MODIFIED_DATE.getAttribute()));
        }

        if (dataType == IndexDefinitionEntity.FT_ALPHA_NUMERIC || dataType == -1) {
            list.add(new NameIdPair(resourceManager.getString("DOC_ATTR_FILE_EXT"), MappableAttribute.DOC_FILE_EXT.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("DOC_ATTR_BASE_FILE_NAME"), MappableAttribute.DOC_BASE_FILE_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("DOC_ATTR_FILE_NAME"), MappableAttribute.DOC_FILE_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("DOC_ATTR_FOLDER_NAME"), MappableAttribute.DOC_FOLDER_NAME.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("DOC_ATTR_FOLDER_PATH"), MappableAttribute.DOC_FOLDER_PATH.getAttribute()));
            list.add(new NameIdPair(resourceManager.getString("DOC_ATTR_FULL_FILE_PATH"), MappableAttribute.DOC_FULL_FILE_PATH.getAttribute()));
        }

		ImportSourceConfiguration config = importJob.getImportSourceConfig();
		if (config != null && config instanceof ListFileSourceConfiguration) {
		    ListFileSourceConfiguration fileConfig = (ListFileSourceConfiguration) config;
			for (int fieldIdx = 1; fieldIdx <= fileConfig.getMaxFieldsPerRecord(); fieldIdx++) {
				list.add(new NameIdPair(
				    resourceManager.getFormattedString("CUSTOM_FIELD_NUMBER", new Object[] { Integer.valueOf(fieldIdx) }),
				    MessageFormat.format(FIELD_NAME_TEMPLATE, Integer.valueOf(fieldIdx))));
			}
		}

		return list;
	}

	/**
	 * A token stays valid only while the file or folder named by its token ID exists; once a list
	 * file is deleted or renamed, its token is invalid.
	 */
	public Boolean isTokenValid(ImportHATokenEntity token) throws CaptureException {
		String fileOrFolderName = token.getTokenID();
		File fileOrFolder = new File(fileOrFolderName);
		return fileOrFolder.exists();
	}

	public String getSourceName() {
		return "List File Source";
	}

	public String getVersion() {
		return SOURCE_VERSION;
	}

	/**
	 * Parses the list file again without scripting and deletes each referenced document file; a
	 * failed delete only logs a warning. Reading stops at the first line that parses to no fields.
	 */
	private void deleteDocumentFiles(ImportProcessorContext ctx, File listFile) throws CaptureException {
		if (!listFile.exists()) {
			return;
		}

        ListFileParser parser = new ListFileParser(config.getFieldDelimiter());
        try {
            String encoding = ctx.getImportJob().getEncoding();
            parser.open(listFile, encoding);

            String[] parsed = parser.parseNextLineNoScripting();
            while (parsed != null && parsed.length > 0) {

            	String documentFilename = null;
            	if (isAnnotation(parsed[0])) {
            		if (! isAttachmentAnnotation(parsed[0])) {
            			// Skip other annotations.
        	            parsed = parser.parseNextLineNoScripting();
            			continue;
            		}
            		// Attachment lines give the file name in the third field; other lines use the
            		// configured one-based position, as in processLine.
            		documentFilename = parsed[DOCUMENT_ATTACHMENT_POSITION];
            	}
            	else {
            		documentFilename = parsed[config.getDocumentFieldPosition() - 1];
            	}

            	File documentFile = buildFilePath(listFile.getParentFile(), documentFilename);
            	if (documentFile.exists() && !documentFile.delete()) {
        			ctx.getLogger().warning("Unable to delete document file ["
        				+ documentFilename + "] in list file ["
        				+ listFile.getAbsolutePath() + "]" );
    			}

            	parsed = parser.parseNextLineNoScripting();
            }
        } catch (IOException e) {
            throw new CaptureException("Failed to read from list file ["
            		+ listFile.getAbsolutePath()
    				+ "] during post-processing deleteDocumentFiles event.", e);
        } finally {
            try {
                parser.close();
            } catch (IOException e) {
                // Warning message only.
                ctx.getLogger().log(
                		Level.WARNING,
                        "Unable to close list file ["
                        + currentListFile.getAbsolutePath()
                        + "] during post-processing.", e);
            }
        }

	}

	/**
	 * Copies the context's current batch lock ID, or null once the lock is cleared, into the
	 * shared tokenState and stores its serialized bytes on the entity. If serialization throws,
	 * the entity receives an empty array.
	 */
	private void updateTokenState(ImportHATokenEntity tokenEntity, ImportProcessorContext ctx) {
        // Update token state.
        BatchLockEntity bl = ctx.getBatchLock();
        if (bl != null) {
            tokenState.setBatchLockID(bl.getId());
        }
        else {
            tokenState.setBatchLockID(null);
        }

        byte[] tokenStateBytes = new byte[0];
        try {
            tokenStateBytes = tokenState.serializeToByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        tokenEntity.setTokenState(tokenStateBytes);
    }

    /**
     * Overwrites the item's state bytes with the serialized tokenItemState, so both tokenItem and
     * tokenItemState must already be set.
     */
    private void updateTokenItemState() {
        byte[] itemStateBytes = null;
        try {
            itemStateBytes = tokenItemState.serializeToByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        tokenItem.setItemState(itemStateBytes);
    }

    private boolean isAnnotation(String lineFragment) {
        // Leading whitespace is ignored, so "  @Support" counts; null is not an annotation.
        return lineFragment != null && lineFragment.trim().startsWith("@");
    }

    private boolean isAttachmentAnnotation(String lineFragment) {
        String fragment = lineFragment.trim();
        return fragment.equalsIgnoreCase("@Attachment") || fragment.equalsIgnoreCase("@Support");
    }

    private DocumentAttachmentTypeEntity findDocAttachmentTypeByName(ImportProcessorContext ctx, String docAttachmentTypeName)
        throws CaptureException {

        // The cache is loaded once per source instance. If two types share a name, the later one
        // wins, and lookups are case-sensitive, returning null for unknown names.
        if (docAttachmentsNameMap == null) {
            String wsID = ctx.getWorkspaceEntity().getWorkspaceID();
            List<DocumentAttachmentTypeEntity> entities = ctx.getWorkspaceManager().loadDocumentAttachmentTypes(wsID);

            docAttachmentsNameMap = new HashMap<>(entities.size());
            for (DocumentAttachmentTypeEntity entity : entities) {
                docAttachmentsNameMap.put(entity.getName(), entity);
            }
        }

        return docAttachmentsNameMap.get(docAttachmentTypeName);
    }

    /**
     * Receives the import manager's notifications after each step that must survive a restart, and
     * writes the shared token and item state back to the token. It is bound to one context.
     */
    private class TokenListener implements ImportManagerListener {
        private ImportProcessorContext ctx;

        TokenListener(ImportProcessorContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void createBatch(ImportHATokenEntity token, BatchEntity batch) {
            // Saves the new batch's lock ID into the token state.
            updateTokenState(token, ctx);
        }

        @Override
        public void createDocument(ImportHATokenEntity token, DocumentEntity document) {
            updateTokenState(token, ctx);
            // Records the document ID; a document with no parent also becomes the parent that
            // later attachment lines attach to.
            tokenItemState.setDocumentID(ctx.getDocumentEntity().getDocumentID());
            if (ctx.getDocumentEntity().getParentDocument() == null) {
                tokenItemState.setParentDocumentEntity(ctx.getDocumentEntity());
            }
            updateTokenItemState();
        }

        @Override
        public void importFile(ImportHATokenEntity token, DocumentPageEntity documentPage, ImportFileWrapper fileInfo) {

            // fileIndex is the zero-based image within the file. With 3 images, index 0 sets the
            // document ID and stores "0", index 1 stores "1", and index 2 stores "" and clears the
            // ID, marking the document complete. The line number is saved after every image.
            int fileIndex = fileInfo.getCurrentFileIndex();

			if (fileIndex == 0) {
                tokenItemState.setDocumentID(ctx.getDocumentEntity().getDocumentID());
            }

            if (fileIndex + 1 == fileInfo.getNumImages().intValue()) {
                // All images imported.
                tokenItem.setStatus1("");	// set the status to the default value
                tokenItemState.setDocumentID(null);
            }
            else {
                tokenItem.setStatus1(String.valueOf(fileIndex));
            }

			// tokenItem.setStatus1 sets the ImportHATokenItem status value (primarily used
			// for multi-TIFF files); whereas tokenItemState is a serialized object that
			// is stored as the token item's state bytes.
            tokenItemState.setLineNumber(lineNumber);

            updateTokenState(token, ctx);
            updateTokenItemState();
        }

        @Override
        public void deleteBatch(ImportHATokenEntity token, BatchEntity batch) {
            // Clears the context's lock and document, and removes all items, so the saved token
            // state holds no lock ID.
            ctx.setBatchLock(null);
            ctx.setDocumentEntity(null);

            // Remove token items not already removed.
            token.getItems().clear();
            updateTokenState(token, ctx);
        }

        @Override
        public void releaseBatch(ImportHATokenEntity token, BatchEntity batch) {
            // Marking the batch released makes a restart skip re-importing and go straight to
            // post-processing.
            tokenState.setBatchReleased(true);
            updateTokenState(token, ctx);
        }

        @Override
        public void deleteDocument(ImportHATokenEntity token, DocumentEntity document) {
        }

    }

}
