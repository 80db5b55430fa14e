/*
 * Checks a Folder Import directory against the comma-separated allowed roots in the system
 * property oracle.odc.folder_import_directory_list, and either returns the canonical folder or
 * throws CaptureException. All public entry points go through the private validateFolder, which
 * canonicalizes the folder and each root before a path-prefix test. When the property is unset or
 * blank, any non-empty folder is accepted and a deprecation warning is logged.
 */
package oracle.odc.importprocessor.folder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.odc.exception.CaptureException;

public final class FolderImportDirectoryPolicy {

	private static final Logger LOGGER = Logger.getLogger(FolderImportDirectoryPolicy.class.getName());
	private static final String LIST_SEPARATOR = ",";
	/**
	 * Set on the first unrestricted validation so the warning is normally logged once; volatile
	 * makes the set value visible to other threads.
	 */
	private static volatile boolean unrestrictedWarningLogged = false;

	private FolderImportDirectoryPolicy() {
	}

	public static File resolveFolder(FolderSourceConfiguration config, Logger logger) throws CaptureException {
		if (config == null) {
			throw new CaptureException("Job source configuration is empty.");
		}
		return validateFolder(config.getFolder(), logger);
	}

	/**
	 * Unlike resolveFolder, a null configuration is not an error here and yields null.
	 */
	public static File validateConfiguration(FolderSourceConfiguration config) throws CaptureException {
		if (config == null) {
			return null;
		}
		return validateFolder(config.getFolder(), LOGGER);
	}

	public static File validateFolder(String folder) throws CaptureException {
		return validateFolder(folder, LOGGER);
	}

	/**
	 * Lets a setting be checked on its own: a blank list is accepted, while a non-blank one throws
	 * if any root cannot be resolved or if no root remains after trimming.
	 */
	public static void validateDirectoryListSetting(String directoryList) throws CaptureException {
		if (directoryList == null || directoryList.trim().isEmpty()) {
			return;
		}
		canonicalAllowedRoots(directoryList);
	}

	private static File validateFolder(String folder, Logger logger) throws CaptureException {
		// The property is read on every call, so a change made at runtime applies to the next
		// validation.
		final String directoryList = System.getProperty("oracle.odc.folder_import_directory_list");
		if (directoryList == null || directoryList.trim().isEmpty()) {
			logUnrestrictedWarning(logger);
			return canonicalFile(folder, "Folder Import directory");
		}

		// Canonicalizing resolves "..", relative segments and links first, so /data/in/../etc is
		// compared as /data/etc and does not count as under /data/in.
		final File folderFile = canonicalFile(folder, "Folder Import directory");
		// The first root that contains the folder wins; with roots "/a, /b" and folder /b/x, /a
		// fails and /b matches.
		for (final File allowedRoot : canonicalAllowedRoots(directoryList)) {
			if (isSameOrUnder(folderFile, allowedRoot)) {
				return folderFile;
			}
		}

		throw new CaptureException(
			"Folder Import directory [" + folderFile.getPath() + "] is not under an allowed root configured by " +
				"oracle.odc.folder_import_directory_list" + ".");
	}

	private static List<File> canonicalAllowedRoots(String directoryList) throws CaptureException {
		final List<File> allowedRoots = new ArrayList<>();
		// Blank entries such as those in "/a,,/b" are skipped below. Any root that fails to
		// canonicalize aborts the whole list with an exception.
		final String[] rootPaths = directoryList.split(LIST_SEPARATOR);
		for (String rootPath : rootPaths) {
			rootPath = rootPath == null ? null : rootPath.trim();
			if (rootPath == null || rootPath.isEmpty()) {
				continue;
			}
			allowedRoots.add(canonicalFile(rootPath, "Folder Import allowed root"));
		}
		if (allowedRoots.isEmpty()) {
			throw new CaptureException(
				"System setting oracle.odc.folder_import_directory_list does not contain any Folder Import allowed roots.");
		}
		return allowedRoots;
	}

	private static File canonicalFile(String path, String label) throws CaptureException {
		if (path == null || path.trim().isEmpty()) {
			throw new CaptureException(label + " cannot be empty.");
		}

		try {
			return new File(path).getCanonicalFile();
		} catch (IOException e) {
			throw new CaptureException("Unable to resolve " + label + " [" + path + "].", e);
		}
	}

	private static boolean isSameOrUnder(File folder, File allowedRoot) {
		final Path folderPath = folder.toPath();
		final Path allowedRootPath = allowedRoot.toPath();
		// Path.startsWith compares whole name elements, so /data/input2 is not treated as under
		// /data/input.
		return folderPath.equals(allowedRootPath) || folderPath.startsWith(allowedRootPath);
	}

	private static void logUnrestrictedWarning(Logger logger) {
		if (unrestrictedWarningLogged) {
			return;
		}
		unrestrictedWarningLogged = true;

		// Falls back to the class logger when the caller passed none.
		final Logger targetLogger = logger == null ? LOGGER : logger;
		targetLogger.warning("System setting oracle.odc.folder_import_directory_list" +
			" is not configured; unrestricted Folder Import paths are deprecated.");
	}
}
