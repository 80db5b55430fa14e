/*
 * What ListFileSource and ListFileParser hand to the job's script along with the
 * ImportProcessorContext: the folder being imported (newFolder), the list file being read, deleted
 * or renamed (newListFile, deleteListFile), the line just read (newListFileLine, which may rewrite
 * it), and the full path a list file is about to be renamed to (renameListFile, which may change
 * it). One instance is reused for the whole job, so a value stays until it is overwritten.
 */
package oracle.odc.importprocessor.listfile;

public class ListFileSourceContext {

	private String folderName;
	private String listFilename;
	private String renamedListFilename;
	private String listFileLine;

	/**
	 * @return the absolute path of the folder being imported
	 */
	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * @return the absolute path of the current list file
	 */
	public String getListFilename() {
		return listFilename;
	}

	public void setListFilename(String listFilename) {
		this.listFilename = listFilename;
	}

	/**
	 * @return the full path the current list file is renamed to
	 */
	public String getRenamedListFilename() {
		return renamedListFilename;
	}

	public void setRenamedListFilename(String renamedListFilename) {
		this.renamedListFilename = renamedListFilename;
	}

	/**
	 * @return the text of the line being parsed
	 */
	public String getListFileLine() {
		return listFileLine;
	}

	public void setListFileLine(String listFileLine) {
		this.listFileLine = listFileLine;
	}
}
