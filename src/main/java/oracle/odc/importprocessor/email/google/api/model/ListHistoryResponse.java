/*
 * Models a page of history results: a history id, a token for the next page, and a list of History
 * entries, all kept in the JsonData map. historyId is rebuilt on every read from the string form
 * of the stored value. history wraps each stored map as a History that shares the map with this
 * response. create starts empty or copies the given map, and wrap shares the caller's map.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Defines the components of a ListHistoryResponse.
 *
 */
public final class ListHistoryResponse extends JsonData {

    public static final String HISTORY_ID_ATTRIBUTE_KEY               = "historyId";
    public static final String NEXT_PAGE_TOKEN_ATTRIBUTE_KEY          = "nextPageToken";
    public static final String HISTORY_LIST_ATTRIBUTE_KEY             = "history";

    /**
     * Default Constructor.
     */
    protected ListHistoryResponse() {
    }

    /**
     * Creates an instance of ListHistoryResponse with copy data.
     *
     * @param from The map that provides the data to copy.
     */
    protected ListHistoryResponse(Map<String, Object> from) {
        super(from);
    }

    /**
     * Creates an instance of ListHistoryResponse either with copy data or wrapped with that data.
     *
     * @param from The map that provides the data to copy or wrap.
     *
     * @param wrap Flag that indicates that the 'from' map should be wrapped and not copied.
     */
    protected ListHistoryResponse(Map<String, Object> from, boolean wrap) {
        super(from, wrap);
    }

    /**
     * Gets the history id of the ListHistoryResponse.
     *
     * @return The history id.
     */
    public BigInteger historyId() {
        // BigInteger has no valueOf(String), so _parseValue falls back to its String constructor.
        // A stored "12345" or number 12345 becomes new BigInteger("12345"), and non-numeric text
        // throws RuntimeException.
        return this._get(HISTORY_ID_ATTRIBUTE_KEY, BigInteger.class);
    }

    /**
     * Sets the history id of the ListHistoryResponse.
     *
     * @param bi The history id to set.
     *
     * @return This instance.
     */
    public ListHistoryResponse historyId(BigInteger bi) {
        // BigInteger is a Number other than BigDecimal, so it is stored unchanged.
        this._put(HISTORY_ID_ATTRIBUTE_KEY, bi);
        return this;
    }

    /**
     * Gets the next page token for this ListHistoryResponse.
     *
     * @return The next page token.
     */
    public String nextPageToken() {
        return this._get(NEXT_PAGE_TOKEN_ATTRIBUTE_KEY, String.class);
    }

    /**
     * Sets the next page token for this ListHistoryResponse.
     *
     * @param value The next page token.
     *
     * @return This instance.
     */
    public ListHistoryResponse nextPageToken(String value) {
        this._put(NEXT_PAGE_TOKEN_ATTRIBUTE_KEY, value);
        return this;
    }

    /**
     * Gets the history list.
     *
     * @return The history list.
     */
    public List<History> history() {
        // Each element must be a map, and History must declare a static wrap(Map), or
        // JsonData._wrap throws.
        List<History> history = this._getList(HISTORY_LIST_ATTRIBUTE_KEY, History.class);
        if ( (history != null) && (history.size() > 0) ){
            return history;

        } else {
            // Missing, null and empty lists all give the immutable empty list, so callers must not
            // add to the result.
            return Collections.emptyList();
        }
    }

    // Static build methods.

    /**
     * Creates an instance of ListHistoryResponse.
     *
     * @return A newly created empty instance of ListHistoryResponse.
     */
    public static ListHistoryResponse create() {
        return new ListHistoryResponse();
    }

    /**
     * Creates an instance of ListHistoryResponse with copy of the provided data.
     *
     * @param data The map of data that provide the copy data for the new instance of ListHistoryResponse.
     *
     * @return A newly created instance of ListHistoryResponse with copy data.
     */
    public static ListHistoryResponse create(Map<String, Object> data) {
        return new ListHistoryResponse(data);
    }

    /**
     * Creates a wrapped instance of ListHistoryResponse with the provided data.
     *
     * @param data The map of data that provide the data to be wrapped.
     *
     * @return A newly created instance of ListHistoryResponse that wraps the provided data.
     */
    public static ListHistoryResponse wrap(Map<String, Object> data) {
        // The reflective hook JsonData uses whenever a getter asks for this type; the new instance
        // shares data rather than copying it.
        return new ListHistoryResponse(data, true);
    }
}
