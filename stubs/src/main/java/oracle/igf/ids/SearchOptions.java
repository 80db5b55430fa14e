/*
 * Stand-in for oracle.igf.ids.SearchOptions, the options of an identity directory search. Results
 * are read from memory in one go, so the page size is only kept.
 */
package oracle.igf.ids;

public class SearchOptions {

    private int pageSize;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
