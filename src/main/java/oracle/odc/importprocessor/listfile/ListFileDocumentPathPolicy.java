/*
 * Resolves a document path named in a list file to a canonical File and rejects any result outside
 * the list file's own canonical directory. Empty input and I/O failures are wrapped in
 * CaptureException. Relative names are joined to the directory after FileEx normalizes their
 * separators; absolute names are used as given but must still land inside the directory.
 */
package oracle.odc.importprocessor.listfile;

import java.io.File;
import java.io.IOException;

import oracle.odc.exception.CaptureException;
import oracle.odc.util.FileEx;

final class ListFileDocumentPathPolicy {

	private ListFileDocumentPathPolicy() {
	}

	static File resolveDocumentPath(File listFileDirectory, String filename) throws CaptureException {
		if (listFileDirectory == null) {
			throw new CaptureException("List file directory is not available.");
		}
		if (filename == null || filename.trim().isEmpty()) {
			throw new CaptureException("List file document path is empty.");
		}

		try {
			final File canonicalDirectory = listFileDirectory.getCanonicalFile();
			final String normalizedFilename = FileEx.switchPathToValidSeparator(filename);
			// The original filename decides whether the path is absolute. For example,
			// "sub/../doc.tif" becomes <dir>/doc.tif and is accepted, while "../doc.tif" resolves
			// to the parent directory and is rejected.
			final File candidate = FileEx.isAbsolutePath(filename) ?
				new File(normalizedFilename) : new File(canonicalDirectory, normalizedFilename);
			final File canonicalCandidate = candidate.getCanonicalFile();
			if (!isWithinDirectory(canonicalDirectory, canonicalCandidate)) {
				throw new CaptureException(
					"List file document path [" + filename + "] resolves outside list file directory [" +
						canonicalDirectory.getAbsolutePath() + "].");
			}
			return canonicalCandidate;
		} catch (IOException e) {
			throw new CaptureException("Failed to resolve list file document path [" + filename + "].", e);
		}
	}

	private static boolean isWithinDirectory(File allowedDirectory, File candidate) {
		final String allowedPath = allowedDirectory.getPath();
		final String candidatePath = candidate.getPath();
		if (candidatePath.equals(allowedPath)) {
			return true;
		}
		// Appending the separator stops a sibling such as /lists/in2/x from matching /lists/in. A
		// path like "/" already ends with the separator, so nothing is added.
		final String allowedPrefix = allowedPath.endsWith(File.separator) ? allowedPath : allowedPath + File.separator;
		return candidatePath.startsWith(allowedPrefix);
	}
}
