/*
 * Stand-in for oracle.security.jps.search.SearchQuery, the base of the policy store's search
 * queries, with the rules for matching a searched string.
 */
package oracle.security.jps.search;

public abstract class SearchQuery {

    /**
     * EXACT matches equal strings; BEGINS_WITH matches strings that start with the searched value.
     */
    public enum MATCHER {
        EXACT,
        BEGINS_WITH
    }

    protected SearchQuery() {
    }

    /**
     * Tells whether candidate matches value under the matcher; a null candidate never matches.
     */
    protected static boolean matches(String candidate, String value, MATCHER matcher) {
        if (candidate == null) {
            return false;
        }
        return matcher == MATCHER.BEGINS_WITH ? candidate.startsWith(value) : candidate.equals(value);
    }
}
