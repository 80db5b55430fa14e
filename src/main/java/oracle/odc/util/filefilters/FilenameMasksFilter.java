/*
 * Accepts files by name against a list of masks separated by ',' or ';', such as "*.tif; *.pdf".
 * In a mask '*' stands for any run of characters and '?' for one character, and case is ignored,
 * so "*.TIF" accepts "scan.tif". A file is accepted when its name matches one of the masks, or
 * when no mask is given, and matches none of the exclude masks.
 */
package oracle.odc.util.filefilters;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import oracle.odc.util.WildCardStringFinder;

public class FilenameMasksFilter implements FileFilter {

    private final WildCardStringFinder finder = new WildCardStringFinder();
    private final List<String> fileMasks;
    private List<String> excludeFileMasks = new ArrayList<String>();

    public FilenameMasksFilter(String fileMasks) {
        this.fileMasks = splitMasks(fileMasks);
    }

    /**
     * Names matching this mask, or list of masks, are refused even when an include mask matches.
     */
    public void setExcludeFileMask(String excludeFileMask) {
        this.excludeFileMasks = splitMasks(excludeFileMask);
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        if (!fileMasks.isEmpty() && !matchesAny(name, fileMasks)) {
            return false;
        }
        return !matchesAny(name, excludeFileMasks);
    }

    private boolean matchesAny(String name, List<String> masks) {
        for (String mask : masks) {
            if (finder.isStringMatching(name, mask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-cased, trimmed masks; blank pieces are dropped.
     */
    private static List<String> splitMasks(String masks) {
        List<String> list = new ArrayList<String>();
        if (masks != null) {
            for (String mask : masks.split("[,;]")) {
                String trimmed = mask.trim();
                if (!trimmed.isEmpty()) {
                    list.add(trimmed.toLowerCase());
                }
            }
        }
        return list;
    }
}
