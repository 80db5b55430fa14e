/*
 * Holds the settings of one list file import source: the folder holding the list files and
 * whether its subfolders are read too, the masks that pick the list files, how a line is split
 * into fields and which field names the document file, how batches are made, and what happens to
 * a list file (and the document files it names) once imported. An import job holds it and is
 * stored serialized, so it is a plain Serializable bean. The int codes are described on their
 * fields.
 */
package oracle.odc.importprocessor.listfile;

import oracle.odc.importprocessor.ImportSourceConfiguration;

public class ListFileSourceConfiguration implements ImportSourceConfiguration {

	private static final long serialVersionUID = 1L;

	private String folder;

	private boolean processSubfolders;

	/**
	 * Masks separated by ',' or ';', such as "*.txt"; none means every file.
	 */
	private String fileMasks;

	/**
	 * The literal text between the fields of a line.
	 */
	private String fieldDelimiter;

	/**
	 * One-based number of the field that holds the document file name.
	 */
	private int documentFieldPosition;

	/**
	 * The number of fields a line holds; the field mappings offer fields 1 to this number.
	 */
	private int maxFieldsPerRecord;

	/**
	 * 0: one batch per list file, 1: one batch per folder.
	 */
	private int batchCreationOption;

	/**
	 * 0: delete the list file, 1: change its extension to fileExtension, 2: add filePrefix to its
	 * name.
	 */
	private int postProcessingOption;

	private String fileExtension;

	private String filePrefix;

	/**
	 * Also deletes the document files a list file names when the list file is post-processed.
	 */
	private boolean deleteDocumentFiles;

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

	public String getFileMasks() {
		return fileMasks;
	}

	public void setFileMasks(String fileMasks) {
		this.fileMasks = fileMasks;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public int getDocumentFieldPosition() {
		return documentFieldPosition;
	}

	public void setDocumentFieldPosition(int documentFieldPosition) {
		this.documentFieldPosition = documentFieldPosition;
	}

	public int getMaxFieldsPerRecord() {
		return maxFieldsPerRecord;
	}

	public void setMaxFieldsPerRecord(int maxFieldsPerRecord) {
		this.maxFieldsPerRecord = maxFieldsPerRecord;
	}

	public int getBatchCreationOption() {
		return batchCreationOption;
	}

	public void setBatchCreationOption(int batchCreationOption) {
		this.batchCreationOption = batchCreationOption;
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

	public boolean isDeleteDocumentFiles() {
		return deleteDocumentFiles;
	}

	public void setDeleteDocumentFiles(boolean deleteDocumentFiles) {
		this.deleteDocumentFiles = deleteDocumentFiles;
	}
}
