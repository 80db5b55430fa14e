/*
 * Orders files by up to several sort levels, each a sort type and a direction, tried in the order
 * they were added: the first level that tells two files apart decides. FileName compares the names
 * as strings, FileExtension the text after the last dot (empty when there is none),
 * FileModifiedDate the last-modified times. Files equal on every level compare as equal.
 */
package oracle.odc.importprocessor.folder;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FileComparator implements Comparator<File>
{
    public enum SortType
    {
        FileName, FileExtension, FileModifiedDate
    }

    public enum SortOrder
    {
        Ascending, Descending
    }

    private final List<SortType> sortTypes = new ArrayList<SortType>();
    private final List<SortOrder> sortOrders = new ArrayList<SortOrder>();

    /**
     * Adds a level after those already added.
     */
    public void addSortLevel(SortType sortType, SortOrder sortOrder)
    {
        sortTypes.add(sortType);
        sortOrders.add(sortOrder);
    }

    @Override
    public int compare(File file1, File file2)
    {
        for (int level = 0; level < sortTypes.size(); level++)
        {
            int result;
            switch (sortTypes.get(level))
            {
                case FileExtension:
                    result = extensionOf(file1).compareTo(extensionOf(file2));
                    break;
                case FileModifiedDate:
                    result = Long.compare(file1.lastModified(), file2.lastModified());
                    break;
                default:
                    result = file1.getName().compareTo(file2.getName());
                    break;
            }
            if (result != 0)
            {
                return sortOrders.get(level) == SortOrder.Descending ? -result : result;
            }
        }
        return 0;
    }

    private static String extensionOf(File file)
    {
        String name = file.getName();
        int dotPos = name.lastIndexOf('.');
        return dotPos >= 0 ? name.substring(dotPos + 1) : "";
    }
}
