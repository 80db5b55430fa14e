/*
 * Commits a batch by copying each document's files, any matching .txt OCR files and any attachment
 * files into a configured commit folder tree, and by optionally appending delimited text lines to
 * one text file per batch. The host loads the configuration through initDriverState or
 * validateDriverConfig and calls beginCommit once to open the text file. It then calls
 * preReleaseDocument and releaseDocument for each document, and finally endCommit to close the
 * file and move it into place. Instance fields carry state between these calls: the commit date,
 * the current document and attachment folders, the duplicate-name counters and the open writer.
 * The fields therefore hold the state of one batch at a time.
 */
package oracle.odc.commit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

import oracle.odc.data.IndexValue;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;
import oracle.odc.util.DateUtil;

/**
 * Commit driver that copies the document (and attachment) files to a commit folder
 * and writes an output text file based on the index values of the document.
 *
 */
public class TextFileCommitDriver implements CommitDriver, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * All user-facing messages and several error texts come from this bundle, so a missing bundle
	 * fails class initialization before any driver can be built.
	 */
	private static final ResourceBundle resources = ResourceBundle
			.getBundle("oracle.odc.commit.TextFileCommitMessages");
	private static final String DRIVER_NAME = resources.getString("DRIVER_NAME");
	private static final String DRIVER_VERSION = "1.0.0";
	/**
	 * Error numbers passed to CommitException so the host can tell failures apart; some of them,
	 * such as ERR_TEXT_FILE_IO and ERR_COPY_DOC_FILE, cover several different causes.
	 */
	private static final int ERR_TEXT_FILE_FOLDER_CREATION = 101;
	private static final int ERR_DOC_FOLDER_CREATION = 102;
	private static final int ERR_INVALIDFILENAME =103;
	private static final int ERR_EMPTYFILENAME =104;
	private static final int ERR_DOCNAME = 105;
	private static final int ERR_INVALIDFIELD = 106;
	private static final int ERR_TEXT_FILE_IO = 107;
	private static final int ERR_COPY_DOC_FILE = 108;
	private static final int ERR_INVALIDSUBFOLDERINDEX = 109;
	private static final int ERR_INVALIDSUBFOLDER = 110;
	private static final int ERR_LOADINGINDEXES = 111;
	private static final int ERR_ATTACH_FOLDER_CREATION = 112;
	
	/**
	 * Transient, like outputDateFormat and mapIndexDefinitions, so it is not part of the
	 * serialized form; only the non-transient fields and the config survive serialization.
	 */
	private transient CommitDriverInformation driverInfo = new CommitDriverInformation();
	/**
	 * Rebuilt in every beginCommit from the commit profile's locale and format text, then used for
	 * date index values, common metadata values and date-valued subfolder names.
	 */
	private transient DateFormat outputDateFormat;
	/**
	 * Set only by initDriverState; every commit-time method reads it without a null check, so a
	 * configuration must be loaded before beginCommit.
	 */
	private TextFileCommitConfiguration config;
	/**
	 * Captured once per batch in beginCommit, so every date-based text or document subfolder in
	 * the batch uses the same year, month and day even if the batch spans midnight.
	 */
	private Date dateCommitted;
	/**
	 * Canonical absolute destination for the current document, recomputed by every
	 * preReleaseDocument and read by copyDocFile and getFilename.
	 */
	private File documentFolder;
	/**
	 * Path of documentFolder relative to the configured document folder, "." when no subfolder
	 * applies; it feeds the relative file name field and the attachment text lines.
	 */
	private File relativeDocumentFolder;
	private File relativeAttachmentFolder;
	private File attachmentFolder;
	/**
	 * During the batch, lines go to tempTextFile in the same folder; endCommit renames it to
	 * textFile or deletes it if it is empty.
	 */
	private File textFile;
	private File tempTextFile;
	private Writer fileWriter;
	/**
	 * Per-batch counters of reused destination names for document items and attachment items, used
	 * only when duplicate linked items are kept; created in beginCommit and set to null in
	 * endCommit.
	 */
	private HashMap<String, Integer> itemUsageMap;
	private HashMap<String, Integer> attachUsageMap;
	/**
	 * Index definitions keyed by field ID, filled only by initIndexFieldMap, which
	 * validateDriverConfig calls; formatIndexData and getDocumentFileName read it during commit.
	 */
	private transient HashMap<String, IndexDefinitionEntity> mapIndexDefinitions;

	/**
	 * Constructor for the driver. 
	 */
	public TextFileCommitDriver() 
	{
		// The constructor fills only driverInfo; the configuration arrives later through
		// initDriverState.
		driverInfo.setDocFormatSupport(Boolean.FALSE);
		driverInfo.setDriverName(DRIVER_NAME);
		driverInfo.setDriverVersion(DRIVER_VERSION);
	}

	public CommitDriverInformation getDriverInformation() {
		if (driverInfo == null) // transient: null after deserialization
			driverInfo = new TextFileCommitDriver().driverInfo;
		return driverInfo;
	}
	/* (non-Javadoc)
	 * @see oracle.odc.commit.CommitDriver#beginCommit(oracle.odc.commit.CommitEventObject)
	 */
	@Override
	public void beginCommit(CommitEventObject event) throws CommitException {
		// Fresh maps for each batch make duplicate-name numbering restart at _2 in every batch.
		itemUsageMap = new HashMap<String, Integer>();
		attachUsageMap = new HashMap<String, Integer>();
		textFile = null;
		
		// retrieve the date format for commit driver
		String formatText = event.getCommitProfile().getDefaultDateFormat();
		Locale locale = event.getCommitProfile().getDefaultLocale();
		outputDateFormat = CommitDriverCommonMetadata.createDateFormat(locale,formatText);
		dateCommitted = new Date();

		// if need to create a text file
		if (!config.isDoNotCreateTextFile()) 
		{
			// create the folder for the text file if it doesn't exist
			File textFileFolder = new File(config.getTextFileFolder());
			// A missing base folder is created with all of its parents; a false return from mkdirs
			// or a SecurityException both abort the batch, and secEx becomes the cause, which is
			// null when mkdirs only returned false.
			if (!textFileFolder.exists()) 
			{
				// use mkdirs since it will create the entire path if it doesn't exist
				boolean folderCreated = false;
				SecurityException secEx = null;
				try {
					folderCreated = textFileFolder.mkdirs();
				} catch (SecurityException se) {
					secEx = se;
				}

				if (folderCreated == false || secEx != null) {
					// error creating the text file folder
					throw new CommitException(ERR_TEXT_FILE_FOLDER_CREATION,
							resources.getString("ERR_TEXT_FILE_FOLDER_CREATION"),secEx);
				}
			}
			
			// check if we need to create the subfolder for the text file
			if (config.isUseTextSubFolder()) {
				// Option 0 gives base/yyyy, any non-zero option adds MM, and option 2 adds dd as
				// well, all taken from dateCommitted.
				textFileFolder = new File(textFileFolder, 
						new SimpleDateFormat("yyyy").format(dateCommitted));
			
				if (config.getTextSubFolderOption() != 0) {
					textFileFolder = new File (textFileFolder, 
							new SimpleDateFormat("MM").format(dateCommitted));
					if (config.getTextSubFolderOption() == 2) {
						textFileFolder = new File (textFileFolder, 
								new SimpleDateFormat("dd").format(dateCommitted));
					}
				}
				// The dated subfolder is checked and created separately because the base folder
				// may already exist while the dated path under it does not.
				if (!textFileFolder.exists()) 
				{
					// use mkdirs since it will create the entire path if it doesn't exist
					boolean folderCreated = false;
					SecurityException secEx = null;
					try {
						folderCreated = textFileFolder.mkdirs();
					} catch (SecurityException se) {
						secEx = se;
					}
	
					if (folderCreated == false || secEx != null) {
						// error creating the text file folder
						throw new CommitException(ERR_TEXT_FILE_FOLDER_CREATION,
								resources.getString("ERR_TEXT_FILE_FOLDER_CREATION"),secEx);
					}
				}
			}

			// The file name is the prefix, then the batch ID, then an optional extension; for
			// example prefix "exp_", batch "B7" and extension "csv" give exp_B7.csv, while an
			// empty extension gives exp_B7 with no dot.
			String textFilename = config.getTextFilePrefix();
			textFilename += event.getBatch().getId();
			if (!config.getTextFileExtension().isEmpty())
				textFilename += "." + config.getTextFileExtension();
			textFile = new File (textFileFolder, textFilename );

			if (!config.isDoNotCreateTextFile()) {
				// The temp file is created in the text file's own folder, so the rename in
				// endCommit stays within one directory.
				try {
					//create a temp file while in commit
					tempTextFile = File.createTempFile("commit", ".tmp",textFile.getParentFile());
					//remove the temp file and rename the text file if it already exists
					if (textFile.exists()) {
						// If a text file from an earlier run of the same batch exists, it is moved
						// onto the temp name. Because the writer below opens in append mode, the
						// new lines follow the old ones instead of replacing them.
						tempTextFile.delete();						 
						textFile.renameTo(tempTextFile);
					}

					//use buffered i/o for better performance
					String encoding = event.getCommitProfile().getEncoding();
					// A null or blank profile encoding falls back to the platform default charset
					// of OutputStreamWriter.
					if ((encoding != null) && (!encoding.trim().isEmpty())) {
						FileOutputStream tempStream = new FileOutputStream(tempTextFile, true);
						try {
							fileWriter = new BufferedWriter(new OutputStreamWriter(tempStream, encoding));
						} catch (IOException ex) {
							tempStream.close();
							if (tempTextFile.length() > 0)
								tempTextFile.renameTo(textFile);
							else
								tempTextFile.delete();
							throw ex;
						}
					}
					else
						fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempTextFile, true)));
				} 
				catch (IOException e) {
					// Failures to create the temp file or open the writer are reported with the
					// final text file path, not the temp path.
					throw new CommitException(ERR_TEXT_FILE_IO,
							getFormattedString("ERR_TEXT_FILE_IO",textFile.getAbsolutePath()),e);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see oracle.odc.commit.CommitDriver#endCommit(oracle.odc.commit.CommitEventObject)
	 */
	@Override
	public void endCommit(CommitEventObject event) throws CommitException {
		itemUsageMap = null;	
		attachUsageMap = null;
		// close the file writer
		if (fileWriter != null) {
			try {
				// Closing flushes the buffered writer; a failure here is only logged. Afterwards a
				// non-empty temp file is renamed to textFile, and an empty one, where no lines
				// were written and no earlier file was carried over, is deleted so that no empty
				// text file remains.
				fileWriter.close();
			}
			catch (Exception ex) {
				 event.getLogger().info(ex.getMessage());
			}
			//rename the file back to the text file if text file written to
			if (tempTextFile.length() > 0)
				tempTextFile.renameTo(textFile);
			else
				tempTextFile.delete();
		}
	}

	/**
	 * Returns the serialized configuration, or null when no configuration has been loaded yet.
	 */
	public byte[] getDriverState() throws CaptureException {
		byte[] configData = null;
		if (config != null) {			
			try {
				configData = config.serializeToByteArray();
			} catch (IOException e) {
				throw new CaptureException(
						resources.getString("ERR_SAVE_DRIVER_STATE"), e);
			}
		}
		return configData;
	}

	/* (non-Javadoc)
	 * @see oracle.odc.commit.CommitDriver#initDriverState(byte[])
	 */
	@Override
	public void initDriverState(byte[] state) throws CaptureException {
		// recreate driver configuration object
		try {
			// Any exception from deserializing the state is wrapped in a CaptureException with the
			// load message and the original cause.
			config = TextFileCommitConfiguration
					.deserializeFromByteArray(state);
		} catch (Exception e) {
			throw new CaptureException(resources.getString("ERR_LOAD_DRIVER_STATE"),
					e);
		}
		
	}

	/* (non-Javadoc)
	 * @see oracle.odc.commit.CommitDriver#postReleaseDocument(oracle.odc.commit.CommitEventObject)
	 */
	@Override
	public void postReleaseDocument(CommitEventObject event)
			throws CommitException {
	}

	/* (non-Javadoc)
	 * @see oracle.odc.commit.CommitDriver#preReleaseDocument(oracle.odc.commit.CommitEventObject)
	 */
	@Override
	public void preReleaseDocument(CommitEventObject event)
			throws CommitException {
		// base folder for the committed documents
		File baseDocumentFolder = new File(config.getDocFolder());
		// documentFolder starts at the base and relativeDocumentFolder at ".", so with no
		// subfolder options and no per-batch folder, documents land directly in the base folder.
		documentFolder = baseDocumentFolder;
		relativeDocumentFolder = new File(".");
		if (!documentFolder.exists()) {
			// create all the folders in the path
			boolean folderCreated = false;
			SecurityException secEx = null;
			try {
				folderCreated = documentFolder.mkdirs();
			} catch (SecurityException se) {
				secEx = se;
			}

			if (folderCreated == false || secEx != null) {
				// error creating the document folder
				throw new CommitException(ERR_DOC_FOLDER_CREATION,
						resources.getString("ERR_DOC_FOLDER_CREATION"),secEx);
			}
		}
		
		if (config.isUseDocSubFolder()) {
			// Option 3 builds the subfolder from index values; it may return null when every value
			// is blank, and the null check below then leaves documentFolder at the base.
			if (config.getDocSubFolderOption() == 3) {
				relativeDocumentFolder = createSubfolderByIndexes(event.getDocument());
			} else {
				// The date-based options follow the same yyyy, MM, dd rule as the text file
				// subfolder, also using dateCommitted.
				relativeDocumentFolder = new File(
						new SimpleDateFormat("yyyy").format(dateCommitted));
				
				if (config.getDocSubFolderOption() != 0) {
					relativeDocumentFolder = new File(relativeDocumentFolder, 
							new SimpleDateFormat("MM").format(dateCommitted));
					if (config.getDocSubFolderOption() == 2) {
						relativeDocumentFolder = new File(relativeDocumentFolder, 
								new SimpleDateFormat("dd").format(dateCommitted));
					}
				}
			}
		}

		// check if we need to use a separate folder for the batch
		if (config.isOneFolderPerBatch()) {
			// Appends a batchID.workspaceID level; for example batch B7 in workspace W1 gives
			// sub/B7.W1, or ./B7.W1 when no subfolder was set.
			String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
			String batchID = event.getBatch().getId();
			relativeDocumentFolder = new File(relativeDocumentFolder,batchID + "." + workspaceID);
		}
		
	    // For a path built on ".", such as ./B7.W1, substring(2) drops the dot and the separator
	    // before joining, giving base/B7.W1.
	    if (relativeDocumentFolder != null && !relativeDocumentFolder.getPath().equals(".")) {
	    	if (!relativeDocumentFolder.getPath().startsWith("." + File.separator))
	    		documentFolder = new File (documentFolder, relativeDocumentFolder.getPath());
	    	else
	    		documentFolder = new File(documentFolder, relativeDocumentFolder.getPath().substring(2));
	    }

	    // Canonicalizing resolves ".." segments and links that come from index values. The result
	    // must be the base folder itself or lie below it, or the document fails with the folder
	    // creation error; documentFolder is then replaced by its canonical form.
	    documentFolder = resolvePathUnderBase(baseDocumentFolder,
	    		documentFolder, ERR_DOC_FOLDER_CREATION,
	    		resources.getString("ERR_DOC_FOLDER_CREATION"));
		
	    if (!documentFolder.exists()) {
			// create all the folders in the path
			boolean folderCreated = false;
			SecurityException secEx = null;
			try {
				folderCreated = documentFolder.mkdirs();
			} catch (SecurityException se) {
				secEx = se;
			}

			if (folderCreated == false || secEx != null) {
				// error creating the document folder
				throw new CommitException(ERR_DOC_FOLDER_CREATION,
						resources.getString("ERR_DOC_FOLDER_CREATION"),secEx);
			}
		}
		// attachFolderName stays null when the export driver has no multipage support, and
		// initAttachmentFolder then fails only if the document has attachments.
		String attachFolderName = null; 
		// Without multipage support each page item is copied under its own name, so a
		// configuration that names documents from fields is refused here.
		if (!event.getExportDriverInformation().getMultiPageDocumentSupport()) {
			//file names only allowed when multipage is supported by the driver
			if (config.isNameDoc())
				throw new CommitException(ERR_DOCNAME,resources.getString("ERR_DOCNAME"));
		} else {
			//get the file name for the main doc
			File documentFile = null;
			try {
				// The resolved name is placed under the working directory, and its absolute path
				// is stored in the event so that the export and releaseDocument use the same file.
				documentFile = new File(event.getWorkingDirectory(), getDocumentFileName(event));
			} catch (ParseException e) {
				throw new CommitException(ERR_DOCNAME, resources.getString("ERR_DOCNAME"), e);
			}
			
			// The attachment folder is named after the document file without its last extension;
			// for example INV-42.pdf gives INV-42 and a.b.tif gives a.b.
			String nameOnly = documentFile.getName();
			if (nameOnly.contains("."))
			{
				int pos = nameOnly.lastIndexOf(".");
				attachFolderName = nameOnly.substring(0, pos);
			} else
				attachFolderName = nameOnly;
			String docFilename = documentFile.getAbsolutePath();
			event.setDocumentFileName(docFilename);
		}
		//create sub folder of attachments if document has any attachments
		if (!config.isExcludeAttachment()) {
			initAttachmentFolder(attachFolderName, event);
		}
	}
	
	/**
	 * Creates or empties the document's attachment folder and computes one output file name per
	 * attachment, in attachment order, storing them in the event; releaseAttachment later reads
	 * them back by the same index.
	 */
	private void initAttachmentFolder (String attachFolderName, CommitEventObject event) throws CommitException {		
		// check if we have attachments in the document
		if ((event.getDocument().getAttachments() != null) && (event.getDocument().getAttachments().size() > 0))
		{
			// Blank names and "." or ".." are rejected before any folder is built from the name.
			if (isEmptyOrUnsafePathSegment(attachFolderName)) {
				throw new CommitException(ERR_ATTACH_FOLDER_CREATION,resources.getString("ERR_ATTACH_FOLDER_CREATION"));
			}

			// Unlike the document folder, the attachment folder must lie strictly below
			// documentFolder and can never be documentFolder itself.
			attachmentFolder = resolveChildPathUnderBase(documentFolder,
					new File(documentFolder, attachFolderName), ERR_ATTACH_FOLDER_CREATION,
					resources.getString("ERR_ATTACH_FOLDER_CREATION"));
			relativeAttachmentFolder = new File(relativeDocumentFolder, attachFolderName);
			if (!attachmentFolder.exists()) {
				// create Attach folder if it does not exist
				boolean folderCreated = false;
				SecurityException secEx = null;
				//Create the folder
				try {
					folderCreated = attachmentFolder.mkdirs();
				} catch (SecurityException se) {
					secEx = se;
				}

				if ((folderCreated == false) || (secEx != null)) {
					// error creating the attachment folder
					throw new CommitException(ERR_ATTACH_FOLDER_CREATION,resources.getString("ERR_ATTACH_FOLDER_CREATION"),secEx);
				}
			} else // if it exist, let's delete any files under it before the new
					// set of commit files are generated
			{
				// An existing folder is emptied so that files from an earlier commit of the same
				// document do not stay next to the new set.
				File[] files = attachmentFolder.listFiles();
				for (File file : files) {
					file.delete();
				}
			}
			// count is incremented before use, so converted attachments are numbered from 1.
			int count = 0 ;
			// This map is local, so attachment names are made unique only within one document,
			// unlike the batch-wide usage maps used during copying.
			HashMap<String, Integer> filenameUsageMap = new HashMap<String, Integer>();
			List<String> attachFiles = new ArrayList<String>();
			for (DocumentEntity attachment : event.getDocument().getAttachments()) {
				File attachmentFile = null;
				count ++;
				try {
					attachmentFile = new File(event.getWorkingDirectory(),getAttachmentFileName(event, attachment, attachFolderName, count, filenameUsageMap));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String attachmentFilename = attachmentFile.getAbsolutePath();
				attachFiles.add(attachmentFilename);
			}
			event.setAttachmentFileNames(attachFiles);
		}
	}
	
	/**
	 * Unconverted attachments keep their cleaned source file name, made unique within the
	 * document, while converted ones are named from the document base name, their position and the
	 * attachment export driver's extension.
	 */
	private String getAttachmentFileName(CommitEventObject event, DocumentEntity attachment, String baseName, int count, HashMap<String, Integer>fileNames) throws CommitException, ParseException
	{
		String attachmentFileName = null;

		// Only the first page's batch item decides whether the attachment was converted and
		// supplies its source name.
		String sourceFormat = attachment.getDocumentPages().get(0).getBatchItemEntity().getSourceFormat();
		
		// if attachment item not converted
		if ((sourceFormat != null) && (!sourceFormat.trim().isEmpty()))
		{
			String origName = attachment.getDocumentPages().get(0).getBatchItemEntity().getSourceFileName(); 
			// A missing source file name fails the attachment at once, because there is nothing to
			// name the copy after.
			if (origName == null) {
				throw new CommitException(ERR_INVALIDFILENAME,
						getFormattedString("ERR_INVALIDFILENAME",origName));
			}

			// validate the filename to remove invalid characters in filename
			String validatedName = validateFileName(origName);
			// invalidate if option for no invalid character is active and a character was removed from the name
			if ((config.getDocNameInvalidCharOption() == 1) && !validatedName.equals(origName)) {
				throw new CommitException(ERR_INVALIDFILENAME,
						getFormattedString("ERR_INVALIDFILENAME",origName));
			}
			// check if filename is empty or unsafe
			if (isEmptyOrUnsafePathSegment(validatedName)) {
				throw new CommitException(ERR_INVALIDFILENAME,
						getFormattedString("ERR_INVALIDFILENAME",origName));
			}
			// From here origName holds the cleaned name, which also serves as the key in
			// fileNames. With option 1, any removed character rejected the name above instead of
			// accepting the stripped version.
			origName = validatedName;
			// has this file name already been used?
			// if so, create a unique name based off the original name
			// and update the filename count
			Integer usageCount = fileNames.get(origName);
			// The first use keeps the name and stores 1; each repeat inserts the stored count
			// before the last extension and then increments it. Three attachments named report.pdf
			// therefore become report.pdf, report(1).pdf and report(2).pdf.
			if (usageCount != null) {
				int nPos = origName.lastIndexOf(".") ; 
				// nPos must be above 0, so a name that starts with its only dot, such as .cfg,
				// becomes .cfg(1).
				if (nPos > 0) {
					attachmentFileName = origName.substring(0,nPos) + "(" + usageCount + ")" + origName.substring(nPos);
				} else {
					attachmentFileName = origName + "(" + usageCount + ")";
				}
				usageCount += 1;
			} else {
				attachmentFileName = origName;
				usageCount = new Integer(1);
			}
			fileNames.put(origName, usageCount);
		} else {
			//converted attachment: name it after the base doc name with the
			//attachment count and the extension of the attachment export driver
			String extension = event.getAttachExportDriverInfo().getDocumentFileExtension();
			
			// For example base INV-42, the second attachment and extension pdf give
			// INV-42_attachment2.pdf.
			attachmentFileName = baseName + "_attachment"+ count + "." + extension; 
		}

		return attachmentFileName;
	}

	
	/* (non-Javadoc)
	 * @see oracle.odc.commit.CommitDriver#releaseDocument(oracle.odc.commit.CommitEventObject)
	 */
	@Override
	public void releaseDocument(CommitEventObject event) throws CommitException {
		DocumentEntity document = event.getDocument();
		String textOutput = null;
		// releaseDocument relies on documentFolder, the attachment folder and the file names that
		// preReleaseDocument set for this same document.
		boolean usingTextFile = !config.isDoNotCreateTextFile();
		try {
			//if the driver supports multi page document file (combining all pages into one file)
			if (event.getExportDriverInformation().getMultiPageDocumentSupport()) {
				// With multipage support, the single file named in preReleaseDocument is copied
				// and yields one text line.
				File documentFile = new File (event.getDocumentFileName());
				//copy the docs file 
				copyDocFile(documentFile, null);
				// add the document output text if need to
				if (usingTextFile) 
					textOutput = getCommitText(event, documentFile.getName());
			} else {
				// Otherwise every page item is copied on its own and yields its own line, with
				// lines joined by CRLF. When duplicate linked items are kept, the batch-wide
				// itemUsageMap gives a clashing name a _N suffix; with null, an existing file of
				// the same name is overwritten.
				for (DocumentPageEntity docPage : document.getDocumentPages()) {
					//get the item file name in the batch folder
					String itemFilename = docPage.getBatchItemEntity().getItemID();
					//construct the item file object under the batch folder
					File fileItem = new File (event.getWorkingDirectory(),itemFilename);
					//copy the file of each page item
					File destFile = copyDocFile(fileItem, (config.isDuplicateLinkedItems() ? itemUsageMap : null));
					
					// add the document output text if need to
					if (usingTextFile) {
						String buffer = getCommitText(event, destFile.getName());
						if (textOutput == null)
							textOutput = buffer;
						else
							textOutput += "\r\n" + buffer;
					}
				}
			}
			// release the attachment if ordered
			if (!config.isExcludeAttachment())
			{
				// index follows attachment order, which matches the order of names stored by
				// initAttachmentFolder.
				int index = 0;
				for (DocumentEntity attachment : document.getAttachments()) {
					// When no text file is used, every part is null and textOutput stays null, so
					// nothing is written below.
					String returnText = releaseAttachment(attachment, event, index, usingTextFile);
					if (textOutput == null) 
						textOutput = returnText;
					else
						textOutput += "\r\n" + returnText;
					index++;
				}
			}
			// write to the text file
			if (fileWriter != null && textOutput != null ) {
				// A document's lines are written in one append with a closing CRLF and flushed
				// before the next document is released.
				fileWriter.append(textOutput).append("\r\n");
				fileWriter.flush();
			}
			
			// Each attachment gets a successful result entry for this profile, and the entry is
			// created when none exists yet.
			for (DocumentEntity attachment : document.getAttachments()) {
				DocumentCommitResultEntity e = findCommitResultForProfile(attachment, event.getCommitProfile());
				e.setResult(true);
			}
		} 
		catch (IOException e) {
			// I/O, security and date-parsing failures are all reported as text file errors naming
			// the final text file.
			throw new CommitException(ERR_TEXT_FILE_IO,
					getFormattedString("ERR_TEXT_FILE_IO",textFile.getAbsolutePath()),e);
		} catch (SecurityException se) {
			throw new CommitException(ERR_TEXT_FILE_IO,
					getFormattedString("ERR_TEXT_FILE_IO",textFile.getAbsolutePath()),se);
		} catch (ParseException ex) {
			throw new CommitException(ERR_TEXT_FILE_IO,
					getFormattedString("ERR_TEXT_FILE_IO",textFile.getAbsolutePath()),ex);
		}
	}
	
	/**
	 * Looks up the document's result by profile ID. When none exists, a new entry with a random
	 * UUID is created, linked to both the document and the profile, and added to the document's
	 * list so later calls find it.
	 */
	private DocumentCommitResultEntity findCommitResultForProfile(DocumentEntity document, CommitProfileEntity cpe) {
		DocumentCommitResultEntity result = null;
		for (DocumentCommitResultEntity drre : document.getCommitResults()) {
			CommitProfileEntity resultProfileEntity = drre.getCommitProfile();
			// Entries without a profile are skipped rather than matched.
			if ((resultProfileEntity != null) &&
					(resultProfileEntity.getProfileID().equals(cpe.getProfileID()))) {
				return drre;
			}
		}
		result = new DocumentCommitResultEntity();
		result.setResultID(UUID.randomUUID().toString());
		result.setDocumentEntity(document);
		result.setCommitProfile(cpe);
		result.setCommitProfileName(cpe.getProfileName());
		document.getCommitResults().add(result);
		return result;
	}
	
	/**
	 * Mirrors the document release but follows the attachment export driver's multipage support,
	 * copies into attachmentFolder and uses attachUsageMap; it returns null when no text file is
	 * used.
	 */
	private String releaseAttachment(DocumentEntity attachment, CommitEventObject event, int index, boolean usingTextFile) throws CommitException, IOException, ParseException 
	{
		String attachmentText = null;
		//if the driver supports multi page document file (combining all pages into one file)
		if (event.getAttachExportDriverInfo().getMultiPageDocumentSupport()) {
			// index selects the name that initAttachmentFolder precomputed for this attachment.
			File attachmentFile = new File (event.getAttachmentFileNames().get(index));
			//copy the docs file 
			copyAttachmentFile(attachmentFile, null);
			// add the document output text if need to
			if (usingTextFile) 
				attachmentText = getAttachmentText(attachment.getDocumentAttachmentType(), attachmentFile.getName());
		} else {
			for (DocumentPageEntity docPage : attachment.getDocumentPages()) {
				//get the item file name in the batch folder
				String itemFilename = docPage.getBatchItemEntity().getItemID();
				//construct the item file object under the batch folder
				File fileItem = new File (event.getWorkingDirectory(),itemFilename);
				//copy the file of each page item
				File destFile = copyAttachmentFile(fileItem, (config.isDuplicateLinkedItems() ? attachUsageMap : null));
				
				// add the document output text if need to
				if (usingTextFile) {
					String buffer = getAttachmentText(attachment.getDocumentAttachmentType(), destFile.getName());
					if (attachmentText == null)
						attachmentText = buffer;
					else
						attachmentText += "\r\n" + buffer;
				}
			}
		}
		return attachmentText;
	}
	
	private String getAttachmentText(DocumentAttachmentTypeEntity attachmentType, String fileName) {
		String textQualifier = getTextQualifier();
		String delim = null;
		String type = null;
		// An attachment without a type yields an empty qualified field, so the line keeps its
		// shape.
		if (attachmentType == null)
			type = "";
		else
			type = attachmentType.getName();
		
		// Option 1 gives ";", option 2 the configured delimiter, and anything else ",", which is
		// the same rule getCommitText uses.
		if (config.getDelimiterOption() == 1)
			delim = ";";
		else if (config.getDelimiterOption() == 2)
			delim = config.getFormatDelimiter();
		else
			delim = ",";

		// The path is relative to the document base; for example with no subfolders it becomes
		// ./INV-42/file.pdf.
		String relativeFileName = new File (relativeAttachmentFolder.getPath(),fileName).getPath();
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("@Attachment");
		stringBuffer.append(delim);		
		stringBuffer.append(textQualifier);
		stringBuffer.append(type);
		stringBuffer.append(textQualifier);
		stringBuffer.append(delim);		
		stringBuffer.append(textQualifier);
		stringBuffer.append(relativeFileName);
		stringBuffer.append(textQualifier);

		return stringBuffer.toString();
	}
	
	/* (non-Javadoc)
	 * @see oracle.odc.commit.CommitDriver#validateDriverConfig(byte[], oracle.odc.commit.CommitEventObject)
	 */
	@Override
	public void validateDriverConfig(byte[] state, CommitEventObject event)
			throws CaptureException {
		//check if anything was in the config
		if ((state == null) || (state.length == 0))
			throw new CaptureException(resources.getString("ERR_CONFIG_EMPTY"));
		
		// Index definitions are loaded first so that field IDs in the configuration can be
		// checked; a load failure is rethrown with its message only.
		try {
			initIndexFieldMap(event);
		} catch (CommitException e) {
			throw new CaptureException(e.getMessage());
		}
		//initialize the driver configuration to retrieve the values
		initDriverState(state);

		// perform the initial validation of the config data
		List<String> errors = new ArrayList<String>();

		//check for the folder if the text file is to be written
		//must be a valid windows folder
		if (!config.isDoNotCreateTextFile()) {
			// Folder fields are checked only for format, not existence, because subfolders may be
			// created at commit time.
			if (config.getTextFileFolder().isEmpty())
				errors.add(resources.getString("TXT_EMPTYTEXTFILEFOLDER"));
			else if (!validateFolderFormat(config.getTextFileFolder()))
				errors.add(resources.getString("TXT_INVALIDTEXTFILEFOLDER"));
		}

		//check for the commit document folder
		//must be a valid windows folder
		if (config.getDocFolder().isEmpty()) { 
			errors.add(resources.getString("TXT_EMPTYCOMMITDOCFOLDER"));
		} else if (!validateFolderFormat(config.getDocFolder())){
			errors.add(resources.getString("TXT_INVALIDCOMMITDOCFOLDER"));
		}
		
		// Fields that look like lowercase UUIDs are taken as index field IDs and must exist in the
		// workspace. Other entries, such as common metadata or the file name fields, are not
		// checked here.
		String metadataRegex = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

		if (!config.isDoNotCreateTextFile()) {
			//make sure we have at least one format field
			if (config.getFormatFields().size() == 0)
				errors.add(resources.getString("TXT_NOFORMATFIELDS"));
			else {
				//check that index fields are defined in the workspace
				for (String formatField : config.getFormatFields())
				{
					if (formatField.matches(metadataRegex)) {
						if (mapIndexDefinitions.get(formatField) == null)
							errors.add(getFormattedString("TXT_INVALIDFORMATFIELD",formatField));
					}
				}
			}
		}

		//check for the document naming fields if the document are to the named
		if (config.isNameDoc()) {
			//make sure there is at lease one field to name the document
			if (config.getDocNameFields().size() == 0) 
				errors.add(resources.getString("TXT_NONAMINGFIELDS"));
			else {
				//check that index fields are defined in the workspace
				for (String docNameField : config.getDocNameFields())
				{
					if (docNameField.matches(metadataRegex)) {
						if (mapIndexDefinitions.get(docNameField) == null)
							errors.add(getFormattedString("TXT_INVALIDNAMINGFIELD",docNameField));
					}
				}
			}
		}

		//check for subfolder index if they are used
		if (config.isUseDocSubFolder()) {
			// Index-based subfolders need at least one index; the other subfolder options need no
			// further settings.
			if (config.getDocSubFolderOption() == 3) { 
				if (config.getSubFolderIndexes().size() == 0)
					errors.add(resources.getString("TXT_NOSUBFOLDERINDEXES"));
			}
		}
		// All problems are collected and reported together, one per line, rather than stopping at
		// the first.
		if (errors.size() > 0) {			
			StringBuilder sb = new StringBuilder();

			for(String error : errors) {
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(error);
			}			
			throw new CaptureException(sb.toString());
		}		
	}

	/**
	 * Builds mapIndexDefinitions from the workspace of the event's batch; if two definitions share
	 * an ID, the later one wins.
	 */
	private void initIndexFieldMap(CommitEventObject event)
			throws CommitException {
		String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
		List<IndexDefinitionEntity> indexDefs;
		try {
			indexDefs = event.getWorkspaceManager().loadIndexDefinitions(
					workspaceID);
		} catch (CaptureException e) {
			throw new CommitException(ERR_LOADINGINDEXES, e.getMessage());
		}

		mapIndexDefinitions = new HashMap<String, IndexDefinitionEntity>();
		for (IndexDefinitionEntity indexDef : indexDefs) {
			String indexID = indexDef.getIndexFieldID();
			mapIndexDefinitions.put(indexID, indexDef);
		}
	}

	
	/**
	 * Same steps as copyDocFile, but relative to attachmentFolder and with the attachment usage
	 * map.
	 */
	private File copyAttachmentFile(File sourceFile, HashMap<String, Integer> attachUsageMap) throws CommitException
	{
		String destFilename = sourceFile.getName();
		String ocrFileName = null;
		File destFile = new File(attachmentFolder, destFilename);
		//the OCR text file shares the base name of the item file
		int pos = destFilename.lastIndexOf('.');
		// The OCR companion shares the base name with .txt; it is looked for beside the source
		// item and copied beside the destination.
		ocrFileName = (pos > -1 ? destFilename.substring(0,pos) : destFilename) + ".txt";
		File ocrDestFile = new File(attachmentFolder,ocrFileName);
		File ocrSourceFile = new File (sourceFile.getParentFile(), ocrFileName);
		try {

			boolean destExists = destFile.exists();
			 
			// check if destination file name already exists
			if (attachUsageMap != null && destExists) {
				Integer usageCount = attachUsageMap.get(destFilename);

				if (usageCount != null) {
					usageCount += 1;
				} else {
					usageCount = new Integer(2);
				}

				attachUsageMap.put(destFilename, usageCount);
				pos = destFilename.lastIndexOf('.');
				if (pos > -1) {
					destFilename = destFilename.substring(0, pos) + "_" + String.valueOf(usageCount)
							+ destFilename.substring(pos);
				} else {
					destFilename = destFilename + "_" + String.valueOf(usageCount);
				}
				destFile = new File(attachmentFolder, destFilename);
			}

			destFile = resolvePathUnderBase(attachmentFolder, destFile,
					ERR_COPY_DOC_FILE, resources.getString("ERR_COPY_DOC_FILE"));
			ocrDestFile = resolvePathUnderBase(attachmentFolder, ocrDestFile,
					ERR_COPY_DOC_FILE, resources.getString("ERR_COPY_DOC_FILE"));

			copyFile(sourceFile, destFile);
			
			if (ocrSourceFile.exists())
				copyFile(ocrSourceFile,ocrDestFile);
			
			return destFile;

		} catch (IOException e) {
			throw new CommitException(ERR_COPY_DOC_FILE,resources.getString("ERR_COPY_DOC_FILE"),e);
		}
	}
	/**
	 * Method to copy the document source files depending on whether the
	 * duplicate setting is set to overwrite or not.
	 * @param sourceFile
	 * @param itemUsageMap
	 */
	private File copyDocFile(File sourceFile, HashMap<String, Integer> itemUsageMap) throws CommitException
	{
		String destFilename = sourceFile.getName();
		String ocrFileName = null;
		File destFile = new File(documentFolder, destFilename);
		//the OCR text file shares the base name of the item file
		int pos = destFilename.lastIndexOf('.');
		// The OCR companion shares the base name with .txt; for example item 0001.tif looks for
		// 0001.txt beside the source and copies it into documentFolder if it is present.
		ocrFileName = (pos > -1 ? destFilename.substring(0,pos) : destFilename) + ".txt";
		File ocrDestFile = new File(documentFolder,ocrFileName);
		File ocrSourceFile = new File (sourceFile.getParentFile(), ocrFileName);
		try {

			// A new name is chosen only when a map is given and the name already exists in the
			// folder; otherwise the copy replaces the existing file.
			boolean destExists = destFile.exists();
			 
			// check if destination file name already exists
			if (itemUsageMap != null && destExists) {
				// The first clash gets _2 and later ones count up from the stored value; for
				// example an existing 0001.tif yields 0001_2.tif, then 0001_3.tif.
				Integer usageCount = itemUsageMap.get(destFilename);

				if (usageCount != null) {
					usageCount += 1;
				} else {
					usageCount = new Integer(2);
				}

				itemUsageMap.put(destFilename, usageCount);
				pos = destFilename.lastIndexOf('.');
				if (pos > -1) {
					destFilename = destFilename.substring(0, pos) + "_" + String.valueOf(usageCount)
							+ destFilename.substring(pos);
				} else {
					destFilename = destFilename + "_" + String.valueOf(usageCount);
				}
				destFile = new File(documentFolder, destFilename);
			}

			// Both the item and its OCR target must resolve to documentFolder or below it, or the
			// copy fails with the copy error.
			destFile = resolvePathUnderBase(documentFolder, destFile,
					ERR_COPY_DOC_FILE, resources.getString("ERR_COPY_DOC_FILE"));
			ocrDestFile = resolvePathUnderBase(documentFolder, ocrDestFile,
					ERR_COPY_DOC_FILE, resources.getString("ERR_COPY_DOC_FILE"));

			copyFile(sourceFile, destFile);
			
			if (ocrSourceFile.exists())
				copyFile(ocrSourceFile,ocrDestFile);
			
			return destFile;

		} catch (IOException e) {
			throw new CommitException(ERR_COPY_DOC_FILE,resources.getString("ERR_COPY_DOC_FILE"),e);
		}
	}

	/**
	 * Copies the full content through FileChannel.transferFrom; opening a FileOutputStream
	 * truncates an existing destination, so the copy replaces it.
	 */
	private void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel fcSource = null;
		FileChannel fcDestination = null;
		
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
		try {
			fcSource = new FileInputStream(sourceFile).getChannel();
			fcDestination = new FileOutputStream(destFile).getChannel();
			fcDestination.transferFrom(fcSource, 0, fcSource.size());
		} finally {
			// Channels are closed in finally, and close errors are only printed, so they never
			// replace an exception thrown by the transfer.
			if (fcSource != null) {
				try {
					fcSource.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (fcDestination != null ) {
				try {
					fcDestination.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}		
	}

	/**
	 * Method to create a subfolder for the documents based on whether the
	 * subfolder indexes are available for the current doc
	 * 
	 * @param document
	 * @throws CommitException
	 */
	private File createSubfolderByIndexes(DocumentEntity document) throws CommitException 
	{
		// Joins one folder level per configured index, in configured order, and skips blank
		// values; for example Region=East followed by a blank value gives East.
		String path = "";

		for (String indexName : config.getSubFolderIndexes()) {
			IndexValue indexValue = getIndexValue(document, indexName);
			// An index that is missing from the document aborts the release instead of producing a
			// shorter path.
			if (indexValue == null)
				throw new CommitException(ERR_INVALIDSUBFOLDERINDEX, getFormattedString("ERR_INVALIDSUBFOLDERINDEX",indexName) );
			String subfolderName = indexValue.getFieldValue();
			String origName = subfolderName;
			//check if the value is a date
			boolean isDateValue = DateUtil.isUTCString(subfolderName);
			
			//if it is date, then let's format it into user defined format
			if (isDateValue) {
				if (this.outputDateFormat != null) {
					try {
						Date date = DateUtil.dateFromUTCString(subfolderName);
						subfolderName = outputDateFormat.format(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// cut out the time if there is one
				subfolderName = subfolderName.split(" ")[0];
			}
			
			String unvalidatedName = subfolderName;
			// validate the filename to remove invalid characters in filename
			subfolderName = validateFileName(subfolderName);
			// invalidate if option for no invalid character is active and a character was removed from the name
			if ((config.getInvalidCharOption() == 1) && !subfolderName.equals(unvalidatedName)) {
				throw new CommitException(ERR_INVALIDSUBFOLDER,
						getFormattedString("ERR_INVALIDSUBFOLDER",origName));
			}
			// reject "." and ".." as folder names
			if (isTraversalPathSegment(subfolderName)) {
				throw new CommitException(ERR_INVALIDSUBFOLDER,
						getFormattedString("ERR_INVALIDSUBFOLDER",origName));
			}
			// A value that is blank after cleaning adds no level and no separator.
			if (!subfolderName.isEmpty()) {
				if (!path.isEmpty()) path += File.separator; 
				path += subfolderName;
			}
		}

		// Returns null rather than an empty path; preReleaseDocument treats null as "no
		// subfolder".
		if (!path.isEmpty())
			return new File(path);
		else
			return null;
		
	}
	
	/**
	 * Appends the delimiter and then the qualified text; the first field passes an empty
	 * delimiter, and null text becomes an empty qualified field.
	 */
	private void formatTextLine(StringBuffer stringBuffer, String delim, String textQualifier, String text) 
	{
		stringBuffer.append(delim);		
		stringBuffer.append(textQualifier);
		stringBuffer.append(text != null ? text : "");
		stringBuffer.append(textQualifier);
	}

	/**
	 * @param event
	 * @param filename
	 * @return String
	 * @throws ParseException 
	 */
	private String getCommitText(CommitEventObject event, String filename) throws ParseException 
	{
		// Builds one line from the format fields in order. Each field is tried as common metadata,
		// then as one of the two file name fields, then as a document index value.
		DocumentEntity document = event.getDocument();
		String textQualifier = getTextQualifier();
		String delim = "";
		StringBuffer stringBuffer = new StringBuffer();
		String invalids = "";
		
		//for each index
		boolean firstPass = true;
		for (String fieldName : config.getFormatFields()) 
		{
			String commonValue = CommitDriverCommonMetadata.getCommonMetadataValue(fieldName, event, outputDateFormat);
			//add the common metadata value
			if (commonValue != null)
				formatTextLine(stringBuffer, delim, textQualifier, commonValue);
			else {
				// The full-path field uses the canonical documentFolder; the relative field uses
				// relativeDocumentFolder.
				if (fieldName.equals("<File Name (full path)>")) {
					formatTextLine(stringBuffer, delim, textQualifier, getFilename(filename, false));
				} else if (fieldName.equals("<File Name (relative path)>")) {
					formatTextLine(stringBuffer, delim, textQualifier, getFilename(filename, true));
				} else {
					// An index that is absent from the document still writes an empty field, so
					// the column count stays fixed.
					IndexValue indexValue = getIndexValue(document, fieldName);
					String commitValue = "";
					if (indexValue != null) {
						commitValue = formatIndexData(event, indexValue);
					} else
						invalids += fieldName + ", ";	
					formatTextLine(stringBuffer, delim, textQualifier, commitValue);
				}
			}
			//set the delimiter for the following fields
			if (firstPass) {
				// The delimiter is empty only for the first field; for example three fields with
				// ";" and a double-quote qualifier give "a";"b";"c".
				firstPass = false;
				if (config.getDelimiterOption() == 1)
					delim = ";";
				else if (config.getDelimiterOption() == 2)
					delim = config.getFormatDelimiter();
				else
					delim = ",";
			}
		}
		
		return stringBuffer.toString(); 

	}

	/**
	 * @param event 
	 * @param indexValue
	 * @return
	 * @throws ParseException 
	 */
	private String formatIndexData(CommitEventObject event, IndexValue indexValue) throws ParseException {
		// Blank values return unchanged. Dates stored as UTC strings are reformatted with
		// outputDateFormat, and floats have "." replaced by the locale's decimal separator, so 3.5
		// becomes 3,5 under a locale that uses a comma. Other types pass through.
		String returnData = indexValue.getFieldValue();
		if ((returnData == null) || (returnData.trim().isEmpty()))
			return returnData;
		
		// Requires mapIndexDefinitions to be loaded and to contain this field ID.
		IndexDefinitionEntity idx = mapIndexDefinitions.get(indexValue.getFieldID());
		
		if (idx.getDataType() == IndexDefinitionEntity.FT_DATE)
		{
			returnData = outputDateFormat.format(DateUtil.dateFromUTCString(returnData));
		} else if (idx.getDataType() == IndexDefinitionEntity.FT_FLOAT) {
			Locale locale = event.getCommitProfile().getDefaultLocale();
			if (locale == null)
				locale = Locale.getDefault();
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
			returnData = returnData.replace('.', dfs.getDecimalSeparator());
		}
		return returnData;
	}

	/**
	 * @param event
	 * @return String
	 * @throws CommitException
	 * @throws ParseException
	 */
	private String getDocumentFileName(CommitEventObject event) throws CommitException, ParseException
	{
		String docFilename = "";
		DocumentEntity document = event.getDocument();
		
		//if a name by name is specified
		if (config.isNameDoc()) {
			// Each name field is tried as common metadata, then as a document index; an index that
			// is defined but unset adds an empty part. Names that are neither are collected and
			// reported together after the loop.
			String invalidIndexNames = "";
			String nameDelim = config.getDocNameDelimiter();
			//for each name-by index used in the document name
			for (String nameField : config.getDocNameFields()) 
			{
				//retrieve the value
				String namePart = CommitDriverCommonMetadata.getCommonMetadataValue(nameField, event, outputDateFormat);
				if (namePart == null)
				{
					IndexValue indexValue = getIndexValue(document, nameField);
					if (indexValue != null) {
						namePart = formatIndexData(event, indexValue);
					}
					else if (mapIndexDefinitions.containsKey(nameField)) {
						//index defined but not set on the document -- use an empty part
						namePart = "";
					}
					else {
						if (invalidIndexNames.isEmpty())
							invalidIndexNames = nameField;
						else
							invalidIndexNames += ", " + nameField;
					}
				}
				//add to the final document name
				if (namePart != null) {
					// The delimiter goes before a part whenever the name so far is non-empty; with
					// "_" the parts "", A, B give A_B, while A, "", B give A__B.
					if (!docFilename.isEmpty())
						docFilename += nameDelim;
					docFilename += namePart;
				}
			}

			if (!invalidIndexNames.isEmpty()) {
				throw new CommitException(ERR_INVALIDFIELD,getFormattedString("ERR_INVALIDFIELD",invalidIndexNames));
			}
		} else {
			//get the item file name in the batch folder
			docFilename = document.getDocumentPages().get(0).getBatchItemEntity().getItemID();
		}

		// check if docFileName is empty
		if (docFilename.trim().isEmpty()) {
			throw new CommitException(ERR_EMPTYFILENAME,resources.getString("ERR_EMPTYFILENAME"));
		}
		// check if there's an extension of the document type
		String extension = null;

		// For an item that was not converted, the extension comes from the original name in the
		// event, and for a converted item from the export driver. It is added only when the name
		// does not already end with it, compared case-insensitively: INV-42 with pdf gives
		// INV-42.pdf, but INV-42.PDF stays as it is.
		String sourceFormat = document.getDocumentPages().get(0).getBatchItemEntity().getSourceFormat();
		String originalName = event.getDocumentFileName();
		// if original item not converted then retrieve the extension from the
		// original name, otherwise from the export driver
		if ((sourceFormat != null) && (!sourceFormat.trim().isEmpty()))
		{
			if (originalName.contains("."))
			{
				extension = originalName.substring(originalName.lastIndexOf(".") + 1);
			}

		}
		else
		{
			extension = event.getExportDriverInformation().getDocumentFileExtension();
		}

		if (extension != null && !extension.isEmpty() && !docFilename.toLowerCase().endsWith("." + extension.toLowerCase())) {
			docFilename += "." + extension;
		}

		// Cleaning runs after the extension is added, so the whole final name is checked, and
		// origFilename keeps the raw name for the error message.
		String origFilename = docFilename;
		// validate the filename to remove invalid characters in filename
		docFilename = validateFileName(docFilename);
		// invalidate if option for no invalid character is active and a character was removed from the name
		if ((config.getDocNameInvalidCharOption() == 1) && !docFilename.equals(origFilename)) {
			throw new CommitException(ERR_INVALIDFILENAME,
					getFormattedString("ERR_INVALIDFILENAME",origFilename));
		}
		// A name that is blank, ".", or ".." after cleaning is rejected before it becomes a path
		// under the working directory.
		if (isEmptyOrUnsafePathSegment(docFilename)) {
			throw new CommitException(ERR_INVALIDFILENAME,
					getFormattedString("ERR_INVALIDFILENAME",origFilename));
		}

		return docFilename;
	}

	/**
	 * Relative names join relativeDocumentFolder, giving for example ./0001.tif with no
	 * subfolders; full names join the canonical documentFolder.
	 */
	private String getFilename(String filename, boolean relative) {
		if (relative) {
			filename = new File (relativeDocumentFolder != null ? relativeDocumentFolder.getPath() : ".",filename).getPath();
		} else {
			filename = new File (documentFolder,filename).getAbsolutePath();
		}
		return filename;
	}
	
	private static String getFormattedString(String sKey, Object...args)
	{
		String value = resources.getString(sKey);
		// Apostrophes are doubled before MessageFormat, so text such as can't open {0} keeps its
		// apostrophe instead of starting a quoted section, and {0} is still filled.
		value = value.replaceAll("'","''");
		value = MessageFormat.format(value, args);
		return value;
	}

	/**
	 * Method to return the specified index based on the fieldname
	 * 
	 * @param documentEntity
	 * @param fieldName
	 * @return
	 */
	private IndexValue getIndexValue(DocumentEntity documentEntity, String fieldName) 
	{
		// Linear search by field ID; the first match wins, and null means the document has no such
		// index.
		IndexValue returnValue = null;
		
		for (IndexValue indexValue : documentEntity.getIndexes()) 
		{
			if (indexValue.getFieldID().equals(fieldName))
			{
				returnValue = indexValue;
				break;
			}
		}
		return returnValue;
	}


	/**
	 * Method to return the text qualifier defined for the document
	 * 
	 * @return
	 */
	private String getTextQualifier() {
		// 1 gives a double quote, 2 a single quote, and any other value no qualifier at all.
		String qualifier = "";
		switch (config.getTextQualifier()) {
			case 1:
				qualifier = "\"";
				break;
			case 2:
				qualifier = "'";
				break;
		}
		return qualifier;
	}

	/**
	 * Method to return the value corresponding to the timer for use with file
	 * naming
	 * 
	 * @param date
	 * @return String
	 */
	private String getTimerValue(Date date) {
		// Milliseconds since the epoch, as decimal text.
		return String.valueOf(date.getTime());
	}

	private String validateFileName(String filename) {
		String validatedFilename = filename;

		// The OS check runs on every call. On Windows the characters \ / : * ? " < > | are
		// removed, with regex metacharacters escaped because replaceAll takes patterns; for
		// example a:b?.pdf becomes ab.pdf. Elsewhere only "/" is removed.
		boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS"); 
		if (isWindows) {
			String[] invalidChars = { "\\\\", "/", ":", "\\*", "\\?", "\"", "<", ">", "\\|" };

			for (int index = 0; index < invalidChars.length; index++)
			{
				validatedFilename = validatedFilename.replaceAll(invalidChars[index],"");
			}
		} else {
			//non-windows doesn't care about other characters
			validatedFilename = validatedFilename.replaceAll("/", "");
		}
		return validatedFilename;
	}

	/**
	 * After trimming, null, blank, "." and ".." all count as unusable as a single path segment.
	 */
	private boolean isEmptyOrUnsafePathSegment(String name) {
		if (name == null) {
			return true;
		}
		String trimmedName = name.trim();
		return trimmedName.isEmpty() || isTraversalPathSegment(trimmedName);
	}

	/**
	 * Unlike isEmptyOrUnsafePathSegment, null returns false here, so callers must handle null
	 * themselves.
	 */
	private boolean isTraversalPathSegment(String name) {
		if (name == null) {
			return false;
		}
		String trimmedName = name.trim();
		return trimmedName.equals(".") || trimmedName.equals("..");
	}

	/**
	 * Canonicalizes both paths and requires the target to equal the base or lie below it; the
	 * canonical target is returned, and canonicalization errors are wrapped with the same error
	 * number.
	 */
	private File resolvePathUnderBase(File baseFolder, File target, int errorNum, String errorMessage)
			throws CommitException {
		try {
			File canonicalBaseFolder = baseFolder.getCanonicalFile();
			File canonicalTarget = target.getCanonicalFile();
			if (!isSameOrChildPath(canonicalBaseFolder, canonicalTarget)) {
				throw new CommitException(errorNum, errorMessage);
			}
			return canonicalTarget;
		} catch (IOException e) {
			throw new CommitException(errorNum, errorMessage, e);
		}
	}

	/**
	 * Same as resolvePathUnderBase, except that the target must lie strictly below the base.
	 */
	private File resolveChildPathUnderBase(File baseFolder, File target, int errorNum, String errorMessage)
			throws CommitException {
		try {
			File canonicalBaseFolder = baseFolder.getCanonicalFile();
			File canonicalTarget = target.getCanonicalFile();
			if (!isChildPath(canonicalBaseFolder, canonicalTarget)) {
				throw new CommitException(errorNum, errorMessage);
			}
			return canonicalTarget;
		} catch (IOException e) {
			throw new CommitException(errorNum, errorMessage, e);
		}
	}

	private boolean isSameOrChildPath(File baseFolder, File target) {
		String basePath = baseFolder.getPath();
		String targetPath = target.getPath();
		// The separator is appended before comparing, so a sibling such as /out/docs2 is not taken
		// to be inside /out/docs.
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	private boolean isChildPath(File baseFolder, File target) {
		String basePath = baseFolder.getPath();
		String targetPath = target.getPath();
		return targetPath.startsWith(basePath + File.separator);
	}
	/**
	 * Checks the format of the folder name only; the folder does not have
	 * to exist since subfolders may be created at commit time
	 * 
	 * @param folderName
	 * @return
	 */
	public boolean validateFolderFormat(String folderName) {
		boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
		if (isWindows) {
			// A network path must have a non-blank server and a non-blank rest, so \\srv\share
			// passes and \\srv fails. Any other path must have ":\" at positions 1 to 2, so
			// d:\commit passes and d:commit fails.
			if (folderName.startsWith("\\\\")) {
				//string starting with \\ indicates a network path
				String[] parts = folderName.substring(2).split("\\\\", 2);
				if ((parts.length < 2) || (parts[0].trim().isEmpty()) || (parts[1].trim().isEmpty()))
					return false;
			} else
				//must have , for example, d:\\
				if (folderName.length() < 3 || !folderName.substring(1, 3).equals(":\\"))
					return false;
		}
		// On other systems every folder name passes this format check.
		return true;
	}
}
