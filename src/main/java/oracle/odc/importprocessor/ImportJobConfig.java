/*
 * Serializable holder pairing an import source with an import job ID through plain accessors; this
 * class does not itself use its two string constants.
 */
package oracle.odc.importprocessor;

import java.io.Serializable;

public class ImportJobConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String IMPORT_SOURCE = "ODC_IMPORT_SOURCE";
	public static final String IMPORT_JOB_ID = "ODC_IMPORT_JOB_ID";

	private String importSource;
	private String importJobID;

	public String getImportSource() {
		return importSource;
	}

	public void setImportSource(String importSource) {
		this.importSource = importSource;
	}

	public String getImportJobID() {
		return importJobID;
	}

	public void setImportJobID(String importJobID) {
		this.importJobID = importJobID;
	}

}
