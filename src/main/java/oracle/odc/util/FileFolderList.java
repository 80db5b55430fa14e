/*
 * Walks a folder and its subfolders, handing out one Result per folder: the folder itself first,
 * then each subfolder, depth first, subfolders in name order. A Result lists the folder's plain
 * files that the filter accepts, sorted by the comparator when one is given. When a ready file
 * name is set, a folder's files are listed only if that file is present in the folder, and the
 * ready file itself is never listed; a folder without it gives an empty list.
 */
package oracle.odc.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

public class FileFolderList {

    /**
     * The files found in one folder.
     */
    public static class Result {
        private final File fileFolder;
        private final List<File> files;

        public Result(File fileFolder, List<File> files) {
            this.fileFolder = fileFolder;
            this.files = files;
        }

        public File getFileFolder() {
            return fileFolder;
        }

        public List<File> getFiles() {
            return files;
        }
    }

    private final FileFilter filter;
    private final String readyFile;
    private final Comparator<File> comparator;
    private boolean excludeEmptyFiles;

    /**
     * Folders still to be listed; the next one is taken from the front.
     */
    private final Deque<File> folders = new ArrayDeque<File>();

    public FileFolderList(File fileFolder, FileFilter filter) {
        this(fileFolder, filter, null, null);
    }

    public FileFolderList(File fileFolder, FileFilter filter, String readyFile) {
        this(fileFolder, filter, readyFile, null);
    }

    /**
     * @param comparator order of the files in each Result; null keeps the order the folder
     *        listing gives
     */
    public FileFolderList(File fileFolder, FileFilter filter, String readyFile, Comparator<File> comparator) {
        this.filter = filter;
        this.readyFile = (readyFile == null || readyFile.trim().isEmpty()) ? null : readyFile.trim();
        this.comparator = comparator;
        folders.push(fileFolder);
    }

    /**
     * When true, zero-length files are left out of every Result.
     */
    public void setExcludeEmptyFiles(boolean excludeEmptyFiles) {
        this.excludeEmptyFiles = excludeEmptyFiles;
    }

    public boolean hasNext() {
        return !folders.isEmpty();
    }

    /**
     * Lists the next folder and queues its subfolders; null when no folder is left.
     */
    public Result next() {
        if (folders.isEmpty()) {
            return null;
        }
        File folder = folders.pop();
        File[] entries = folder.listFiles();
        if (entries == null) {
            entries = new File[0];
        }

        List<File> subFolders = new ArrayList<File>();
        for (File entry : entries) {
            if (entry.isDirectory()) {
                subFolders.add(entry);
            }
        }
        subFolders.sort(Comparator.comparing(File::getName));
        // Pushed last to first, so the first subfolder is listed next.
        for (int i = subFolders.size() - 1; i >= 0; i--) {
            folders.push(subFolders.get(i));
        }

        List<File> files = new ArrayList<File>();
        if (readyFile == null || new File(folder, readyFile).isFile()) {
            for (File entry : entries) {
                if (!entry.isFile()) {
                    continue;
                }
                if (readyFile != null && entry.getName().equals(readyFile)) {
                    continue;
                }
                if (excludeEmptyFiles && entry.length() == 0) {
                    continue;
                }
                if (filter == null || filter.accept(entry)) {
                    files.add(entry);
                }
            }
            if (comparator != null) {
                files.sort(comparator);
            }
        }
        return new Result(folder, files);
    }
}
