/*
 * Extends java.io.File with static helpers for paths written with either separator style. The
 * helpers rewrite separators to the host's, classify a string as a bare name or a path and as
 * absolute or relative, take basenames, and strip characters the host file system rejects. They
 * also look for a file whose extension differs only in case. switchPathToValidSeparator is the
 * first step of the String constructor, isFileNameOnly and isRelativePath, so their answers depend
 * on the host separator. resolveInsideDirectory builds a path and ensureInsideDirectory rejects it
 * when its canonical form leaves the base directory.
 */
package oracle.odc.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class FileEx extends File
{
	private static final long serialVersionUID = 1L;

	// regular expression for windows ^[a-zA-Z]:\\[^\\].*
	// UNC path \\computername\share\dir\othefilename.txt
	private static final String WIN_LOCAL_DRIVE_REGEX	= "^[a-zA-Z]:\\\\[^\\\\].*";
	/**
	 * Requires two leading backslashes, a server name without backslash or '?', then a share and
	 * at least one more segment, so \\server\share alone does not match while \\server\share\f.txt
	 * does.
	 */
	private static final String WIN_UNC_REGEX			= "^\\\\\\\\[^\\\\\\?]+\\\\[^\\\\]+\\\\[^\\\\]+.*";					// this is the more relaxed where computername could be alpha, numeric,unicode,space, even the server name could be punct characters like "."
	private static final String WIN_LONG_UNC_NETWORK_REGEX = "\\\\\\\\\\?\\\\([Uu][Nn][Cc])\\\\[^\\\\?]+\\\\[^\\\\]+\\\\[^\\\\]+.*";				// this is the usual long UNC path form that is being used when moving more than 255 chars in the path. //\\?\UNC\computername\share\file.txt
	private static final String WIN_LONG_UNC_LOCAL_REGEX = "^\\\\\\\\\\?\\\\[A-Za-z]:\\\\[^\\\\?]+.*";
	/**
	 * Matches a slash followed by any character other than a slash, so /home/a counts as absolute;
	 * every pattern runs through String.matches, which must cover the whole input.
	 */
	private static final String LINUX_PATH_REGEX		= "^/[^/].*";

	public FileEx(URI uri)
	{
		super(uri);
	}

	public FileEx(File parent, String child)
	{
		super(parent, child);
	}

	public FileEx(String parent, String child)
	{
		super(parent, child);
	}

	/**
	 * Only this constructor normalizes separators; the URI and parent/child constructors hand
	 * their arguments to File unchanged.
	 */
	public FileEx(String pathname)
	{
		super(switchPathToValidSeparator(pathname));
	}

	/**
	 * Because the text is normalized first, both a/b.txt and a\b.txt count as containing a
	 * directory on any host, while report.pdf returns true.
	 */
	static public boolean isFileNameOnly(String file)
	{
		String filePath = FileEx.switchPathToValidSeparator(file);

		if (filePath.indexOf(File.separator) == -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	static public boolean isDirectoryAndFile(String file)
	{
		return !isFileNameOnly(file);
	}

	/**
	 * A path is absolute only if its normalized form matches one of the patterns; anything else,
	 * including an empty string, is relative. On Windows //srv/share/x has no backslash, becomes
	 * \\srv\share\x, matches the UNC pattern and gives false.
	 */
	static public boolean isRelativePath(String path)
	{
		String pathname = switchPathToValidSeparator(path);

		if(	pathname.matches(LINUX_PATH_REGEX)
			|| pathname.matches(WIN_LOCAL_DRIVE_REGEX)
			|| pathname.matches(WIN_UNC_REGEX)
			|| pathname.matches(WIN_LONG_UNC_NETWORK_REGEX)
			|| pathname.matches(WIN_LONG_UNC_LOCAL_REGEX)
			)
		{
			return false;
		}

		return true;
	}

	static public boolean isAbsolutePath(String path)
	{
		return !isRelativePath(path);
	}

	/**
	 * Text already holding the host separator is returned as is, even if it also holds the other
	 * one. On Linux a\b\c becomes a/b/c, but a/b\c stays unchanged. pathname must not be null.
	 */
	static public String switchPathToValidSeparator(String pathname)
	{
		String path;

		if (pathname.indexOf(File.separator) > -1)
		{
			path = pathname;
		}
		else
		{
			char wrongSeparator;

			if (File.separator.equals("/") == true)
			{
				wrongSeparator = '\\';
			}
			else
			{
				wrongSeparator = '/';
			}

			path = pathname.replace(wrongSeparator, File.separatorChar);
		}

		return path;
	}

	/**
	 * Strips the path from a filename. For example,
	 * "C:\Users\joeuser\document.pdf" or
	 * "/home/joeuser/document.pdf" becomes
	 * "document.pdf".
	 * <p>
	 * This is different from File{link #getName()},
	 * which leaves Windows file paths as-is.
	 * This method will also handle Windows-style
	 * file path separators ("\") on Unix.
	 * </p>
	 *
	 * @param  filename the filename
	 * @return the file's basename with no path
	 */
	static public String basenameOnly(String filename)
	{
		if (filename == null)
		{
			return "";
		}

		// Normalize file path separators
		filename = filename.replace('\\', '/');

		// Backslashes become slashes on every host, so the last slash ends the directory part;
		// dir/ yields an empty string and a name without separators is returned whole.
		int lastSeparator = filename.lastIndexOf('/');
		return lastSeparator >= 0 ? filename.substring(lastSeparator + 1) : filename;
	}

	/**
	 * Resolves a filename relative to a directory and ensures that
	 * the final path stays inside that directory.
	 *
	 * <p>
	 * Absolute paths are also allowed only if they still resolve
	 * under the provided base directory.
	 * </p>
	 *
	 * @param directory base parent directory
	 * @param filename filename to resolve
	 * @return resolved file under the parent directory
	 * @throws IOException if the resolved path escapes the parent directory
	 */
	static public File resolveInsideDirectory(File directory, String filename) throws IOException
	{
		// An absolute name is kept and a relative one is joined to directory, then checked. With
		// directory /data, ../etc/x resolves to /etc/x and throws, while sub/../x is accepted.
		File resolved = new File(filename);

		if (!resolved.isAbsolute())
		{
			resolved = new File(directory, filename);
		}

		ensureInsideDirectory(directory, resolved);
		return resolved;
	}

	/**
	 * Ensures that a resolved non-null
	 * file path includes the full base path name.
	 *
	 * @param directory base parent directory
 	 * @param file file to verify
	 * @throws IOException if the resolved path escapes the parent directory
	 */
	static public void ensureInsideDirectory(File directory, File file) throws IOException
	{
		String directoryCanonical = directory.getCanonicalPath();
		String fileCanonical = file.getCanonicalPath();

		// Canonical forms remove . and .. segments. The file may equal the directory; otherwise it
		// must start with the directory plus a separator, so /data2/x is rejected for /data.
		if (!fileCanonical.equals(directoryCanonical)
			&& !fileCanonical.startsWith(directoryCanonical + File.separator))
		{
			throw new IOException("File path escapes directory: " + fileCanonical);
		}
	}

	/**
	 * Returns an OS friendly filename for the caller provided filename.
	 *
	 * <p>used to ensure a file name that is legal on a target Operating System
	 *
	 * @param filename name of the file used to create the proper path from
	 * @return the os friendly filename
	 */
	static public String toOSFriendlyFileName(String filename)
	{
		String validatedFilename = filename;
		// The host is read from os.name on every call, so the result follows where the code runs.
		boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");

		if (isWindows)
		{
			// remove characters that aren't allowed...
			String invalidChars[] = { "\\\\", "/", ":", "\\*", "\\?", "\"", "<", ">", "\\|" } ;

			for (int index = 0; index < invalidChars.length; index++)
			{
				validatedFilename = validatedFilename.replaceAll(invalidChars[index], "");
			}
		}
		else
		{
			validatedFilename = validatedFilename.replaceAll("/", "");
		}

		return validatedFilename;
	}

	/**
	 * The Windows File system is case insensitive, while Linux File system is case sensitive.
	 * This helper method is to check if the caller provided fill exists on the Linux File system
	 * with a different case.
	 * Note: this method will work for the extention differences(i.e. lower tif vs upper TIF) only.
	 * It won't work if the base file name differences(i.e. FILE1.tif vs file1.tif) with the extentions the same.
	 * This is the limitation of this implementation.
	 *
	 * @param file The file with all the right path to find the file with different case
	 * @return the parameter File if it exists, otherwise the found file with a different case for the
	 * 		   file extension, or null if no such file can be found.
	 */
	static public File findExistingFile(File file)
	{
		String ext = null;

		try
		{
			if (file.exists())
			{
				return file;
			}

			String filename = file.getName();
			// Only the text after the last dot is the extension, and its first character decides
			// the direction: a missing report.TIF or report.Tif is retried once as the ImageUtil
			// base name plus .tif, and report.tif as .TIF.
			int dotPos = filename.lastIndexOf('.');

			if (dotPos > -1)
			{
				ext = filename.substring(dotPos+1);
			}

			// With no dot ext stays null, and with a trailing dot it is empty; either way this
			// call throws and the catch returns null.
			char first = ext.charAt(0);
			File newFile;

			if (Character.isUpperCase(first))
			{
				newFile = new File(file.getParentFile(), ImageUtil.getFileNameWithoutExtension(filename) + "." + ext.toLowerCase());
			}
			else
			{
				newFile = new File(file.getParentFile(), ImageUtil.getFileNameWithoutExtension(filename) + "." + ext.toUpperCase());
			}

			if (!newFile.exists())
			{
				return null;
			}

			return newFile;
		}
		catch (Exception eIgnore)
		{
			return null;
		}
	}
}
