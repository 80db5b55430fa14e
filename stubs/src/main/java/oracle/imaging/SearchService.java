/*
 * Stand-in for oracle.imaging.SearchService, which lists, reads and runs the imaging server's saved
 * searches; here the searches come from the folder stand-in's definitions file and run over the
 * documents stored in the folder.
 */
package oracle.imaging;

import java.util.List;

public class SearchService {

    private final ImagingStore store;

    SearchService(ImagingStore store) {
        this.store = store;
    }

    public List<NameId> listSearches(Search.Ability ability) throws ImagingException {
        return store.listSearches();
    }

    /**
     * Finds the search by the id of the NameId.
     */
    public Search getSearch(NameId searchId, Search.SectionSet sections) throws ImagingException {
        return store.getSearch(searchId.getId());
    }

    /**
     * Runs the search with one argument per parameter, matched by parameter name.
     */
    public Search.ResultSet executeSavedSearch(NameId searchId, List<SearchArgument> arguments)
            throws ImagingException {
        return store.executeSearch(searchId.getId(), arguments);
    }
}
