/*
 * Stand-in for oracle.igf.ids.ResultSet, the results of an identity directory search, read one by
 * one. The results are all in memory, so there is no paging.
 */
package oracle.igf.ids;

import java.util.Iterator;
import java.util.List;

public class ResultSet<T> {

    private final Iterator<T> results;

    ResultSet(List<T> results) {
        this.results = results.iterator();
    }

    public boolean hasMore() {
        return results.hasNext();
    }

    public T getNext() {
        return results.next();
    }
}
