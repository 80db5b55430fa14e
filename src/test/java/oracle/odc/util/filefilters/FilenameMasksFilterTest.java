/*
 * Checks FilenameMasksFilter. Masks are separated by semicolons or commas, trimmed, and empty
 * entries are skipped. A file is accepted when its name matches any mask, ignoring case. The
 * exclude mask overrides a match, and a null mask accepts every name.
 */
package oracle.odc.util.filefilters;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class FilenameMasksFilterTest {

    @Test
    void acceptsNamesMatchingAnyMaskIgnoringCase() {
        // Leading spaces, both separators and a trailing semicolon all have to be tolerated.
        FilenameMasksFilter filter = new FilenameMasksFilter(" *.TIF; *.pdf ,scan?.jpg;");
        // Only the name is matched, not the "in" folder, and *.TIF matches page.tif because case
        // is ignored.
        assertTrue(filter.accept(new File("in/page.tif")));
        assertTrue(filter.accept(new File("in/Report.PDF")));
        assertTrue(filter.accept(new File("in/scan1.jpg")));
        // The question mark takes exactly one character, so scan12 fails.
        assertFalse(filter.accept(new File("in/scan12.jpg")));
        assertFalse(filter.accept(new File("in/notes.txt")));
    }

    @Test
    void excludeMaskWinsAndNoMaskAcceptsEverything() {
        FilenameMasksFilter filter = new FilenameMasksFilter("*.tif");
        filter.setExcludeFileMask("done_*");
        assertFalse(filter.accept(new File("done_page.tif")));
        assertTrue(filter.accept(new File("page.tif")));

        FilenameMasksFilter all = new FilenameMasksFilter(null);
        all.setExcludeFileMask("*.bak");
        assertTrue(all.accept(new File("anything")));
        // The exclude mask also ignores case: *.bak excludes old.BAK.
        assertFalse(all.accept(new File("old.BAK")));
    }
}
