/*
 * Models a page of message results: a list of messages, a next page token and an estimated result
 * count, all stored in the JsonData map. Reading messages wraps each stored map as a Message that
 * shares it. Writing takes plain message ids and builds one AnonymousData entry per id under the
 * key id. The count is kept as a Long and parsed back through the cached Long.valueOf.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Defines the components of a ListMessagesResponse object.
 *
 */
public final class ListMessagesResponse extends JsonData {

    public static final String MESSAGES_ATTRIBUTE_KEY = "messages";
    public static final String NEXT_PAGE_TOKEN_ATTRIBUTE_KEY = "nextPageToken";
    public static final String RESULT_SIZE_EST_ATTRIBUTE_KEY = "resultSizeEstimate";

    /**
     * Default Constructor.
     */
    protected ListMessagesResponse() {
    }

    /**
     * Creates an instance of ListMessagesResponse with copy data.
     *
     * @param from The map that provides the data to copy.
     */
    protected ListMessagesResponse(Map<String, Object> from) {
        super(from);
    }

    /**
     * Creates an instance of ListMessagesResponse either with copy data or wrapped with that data.
     *
     * @param from The map that provides the data to copy or wrap.
     *
     * @param wrap Flag that indicates that the 'from' map should be wrapped and not copied.
     */
    protected ListMessagesResponse(Map<String, Object> from, boolean wrap) {
        super(from, wrap);
    }
    /**
     * Gets the token to retrieve the next page of results in the list.
     *
     * @return The token to retrieve the next page of results in the list.
     */
    public String nextPageToken() {
        // A blank or missing token both read as null.
        return this._get(NEXT_PAGE_TOKEN_ATTRIBUTE_KEY, String.class);
    }

    /**
     * Sets the token to retrieve the next page of results in the list.
     *
     * @param value The String token to retrieve the next page of results in the list to set.
     *
     * @return This instance.
     */
    public ListMessagesResponse nextPageToken(String value) {
        this._put(NEXT_PAGE_TOKEN_ATTRIBUTE_KEY, value);
        return this;
    }

    /**
     * Sets the estimated total number of results.
     *
     * @param value The estimated total number of results to set.
     *
     * @return This instance.
     */
    public ListMessagesResponse resultSizeEstimate(Long value) {
        // Long is a plain Number and is stored unchanged; a null value stores a null entry.
        this._put(RESULT_SIZE_EST_ATTRIBUTE_KEY, value);
        return this;
    }

    /**
     * Gets the estimated total number of results.
     *
     * @return The estimated total number of results.
     */
    public Long resultSizeEstimate() {
        // A stored Integer 25 from parsed JSON reads as "25", and Long.valueOf then gives 25L.
        // Non-numeric text makes _invoke throw RuntimeException rather than return null.
        return this._get(RESULT_SIZE_EST_ATTRIBUTE_KEY, Long.class);
    }

    /**
     * Gets the messages list.
     *
     * @return The messages list.
     */
    public List<Message> messages() {
        // Message must declare a static wrap(Map) and each element must be a map, or
        // JsonData._wrap throws. A fresh list is built on each call.
        List<Message> messages = this._getList(MESSAGES_ATTRIBUTE_KEY, Message.class);
        if ( messages != null && messages.size() > 0 ) {
            return messages;

        } else {
            // Missing, null and empty lists all give the immutable empty list, which rejects
            // additions.
            return Collections.emptyList();
        }
    }

    /**
     * Sets the messages from the given message ids.
     *
     * @param messages The message ids list.
     *
     * @return This instance.
     */
    public ListMessagesResponse messages(List<String> messages) {
        // Null or empty ids store an empty list, which keeps the key present.
        if ( messages != null && messages.size() != 0 ) {
            List<AnonymousData> dataList = new ArrayList<AnonymousData>(messages.size());
            for (String id: messages) {
                // Duplicate ids produce duplicate entries, and the order follows the input list.
                dataList.add(AnonymousData.create().put("id", id));
            }

            this._put(MESSAGES_ATTRIBUTE_KEY, dataList);

        } else {
            this._put(MESSAGES_ATTRIBUTE_KEY, Collections.emptyList());
        }

        return this;
    }

    // Static build methods.

    /**
     * Creates an instance of ListMessagesResponse.
     *
     * @return A newly created empty instance of ListMessagesResponse.
     */
    public static ListMessagesResponse create() {
        return new ListMessagesResponse();
    }

    /**
     * Creates an instance of ListMessagesResponse with copy of the provided data.
     *
     * @param data The map of data that provide the copy data for the new instance of ListMessagesResponse.
     *
     * @return A newly created instance of ListMessagesResponse with copy data.
     */
    public static ListMessagesResponse create(Map<String, Object> data) {
        return new ListMessagesResponse(data);
    }

    /**
     * Creates a wrapped instance of ListMessagesResponse with the provided data.
     *
     * @param data The map of data that provide the data to be wrapped.
     *
     * @return A newly created instance of ListMessagesResponse that wraps the provided data.
     */
    public static ListMessagesResponse wrap(Map<String, Object> data) {
        // The public static wrap(Map) is the hook JsonData._wrap calls by reflection whenever a
        // getter asks for this type. The new instance shares data rather than copying it.
        return new ListMessagesResponse(data, true);
    }
}
