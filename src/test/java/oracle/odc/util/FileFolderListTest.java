/*
 * Checks that FileFolderList walks a folder tree one folder per call to next, starting with the
 * root and going depth first through the subfolders. Each Result pairs a folder with its files.
 * The files are filtered by a FilenameMasksFilter, ordered by the given comparator and, when
 * asked, stripped of empty files. A named ready file decides whether a folder's files are listed
 * at all.
 */
package oracle.odc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.odc.util.filefilters.FilenameMasksFilter;

class FileFolderListTest {

    @TempDir
    Path root;

    /**
     * Creates the parent folders first, so nested paths such as s1/inner/c.tif can be written in
     * one call.
     */
    private File file(String path, String content) throws IOException {
        Path p = root.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, content.getBytes());
        return p.toFile();
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<String>();
        for (File f : files) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    void walksTheFolderThenItsSubfoldersDepthFirst() throws IOException {
        file("b.tif", "x");
        file("a.tif", "x");
        // Zero bytes long, so setExcludeEmptyFiles(true) drops it although it matches *.tif.
        file("empty.tif", "");
        file("skip.txt", "x");
        file("s1/inner/c.tif", "x");
        file("s2/d.tif", "x");

        // No ready file is named (null). The name comparator puts a.tif before b.tif, although
        // b.tif was written first.
        FileFolderList list = new FileFolderList(root.toFile(), new FilenameMasksFilter("*.tif"), null,
                Comparator.comparing(File::getName));
        list.setExcludeEmptyFiles(true);
        List<String> folders = new ArrayList<String>();
        // The first Result is the root folder itself, taken without a hasNext check.
        FileFolderList.Result first = list.next();
        assertEquals(List.of("a.tif", "b.tif"), names(first.getFiles()));
        while (list.hasNext()) {
            FileFolderList.Result r = list.next();
            // Relativizing and replacing the separator make the expected strings the same on every
            // platform.
            folders.add(root.relativize(r.getFileFolder().toPath()).toString().replace(File.separatorChar, '/')
                    + "=" + names(r.getFiles()));
        }
        // s1 holds only a subfolder, so it appears with an empty list. Its child inner comes
        // before the sibling s2, which shows the depth-first order.
        assertEquals(List.of("s1=[]", "s1/inner=[c.tif]", "s2=[d.tif]"), folders);
    }

    @Test
    void aReadyFileGatesItsFolderAndIsNotListed() throws IOException {
        file("ready/go.rdy", "");
        file("ready/page.tif", "x");
        file("waiting/page.tif", "x");

        // A null mask accepts every file, so only the ready file decides what is listed.
        FileFolderList list = new FileFolderList(root.toFile(), new FilenameMasksFilter(null), "go.rdy");
        List<String> results = new ArrayList<String>();
        while (list.hasNext()) {
            FileFolderList.Result r = list.next();
            results.add(r.getFileFolder().getName() + "=" + names(r.getFiles()));
        }
        // The ready folder lists page.tif but not go.rdy itself. The waiting folder is still
        // visited, but without a go.rdy its page.tif is left out.
        assertEquals(List.of(root.toFile().getName() + "=[]", "ready=[page.tif]", "waiting=[]"), results);
        assertFalse(list.hasNext());
    }
}
