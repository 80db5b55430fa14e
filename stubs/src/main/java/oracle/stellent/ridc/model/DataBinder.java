/*
 * Stand-in for oracle.stellent.ridc.model.DataBinder, the data of one content server request or
 * answer: local values (the service name and the document's metadata), files to send, result sets
 * and option lists.
 */
package oracle.stellent.ridc.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataBinder {

    private final DataObject localData = new DataObject();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, DataResultSet> resultSets = new HashMap<>();
    private final Map<String, List<String>> optionLists = new HashMap<>();

    public DataBinder() {
    }

    public void putLocal(String name, String value) {
        localData.put(name, value);
    }

    public DataObject getLocalData() {
        return localData;
    }

    /**
     * Adds a file to send under the given name; fails when it is not a readable file.
     */
    public void addFile(String name, File file) throws IOException {
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        files.put(name, file);
    }

    /**
     * The files added, by name, in the order they were added.
     */
    public Map<String, File> getFiles() {
        return files;
    }

    /**
     * Returns the result set of that name, or null when the binder has none.
     */
    public DataResultSet getResultSet(String name) {
        return resultSets.get(name);
    }

    public void putResultSet(String name, DataResultSet resultSet) {
        resultSets.put(name, resultSet);
    }

    /**
     * Returns a copy of the option list of that name, or null when the binder has none.
     */
    public List<String> getOptionList(String name) {
        List<String> list = optionLists.get(name);
        return (list == null) ? null : new ArrayList<>(list);
    }

    public void setOptionList(String name, List<String> list) {
        optionLists.put(name, list);
    }
}
