/*
 * Models a label listing: a single labels property holding a list that reads back as Label objects
 * wrapped around the stored entry maps. The setter takes plain names and builds one AnonymousData
 * entry per name under the key name. create and wrap copy or share the source map, as in the other
 * models.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Defines the components of a ListLabelsResponse object.
 *
 */
public final class ListLabelsResponse extends JsonData {

    public static final String LABELS_ATTRIBUTE_KEY = "labels";

    /**
     * Default Constructor.
     */
    protected ListLabelsResponse() {
    }

    /**
     * Creates an instance of ListLabelsResponse with copy data.
     *
     * @param from The map that provides the data to copy.
     */
    protected ListLabelsResponse(Map<String, Object> from) {
        super(from);
    }

    /**
     * Creates an instance of ListLabelsResponse either with copy data or wrapped with that data.
     *
     * @param from The map that provides the data to copy or wrap.
     *
     * @param wrap Flag that indicates that the 'from' map should be wrapped and not copied.
     */
    protected ListLabelsResponse(Map<String, Object> from, boolean wrap) {
        super(from, wrap);
    }
    /**
     * Gets the labels list.
     *
     * @return The labels list.
     */
    public List<Label> labels() {
        // Wrapped labels share the stored entry maps, so renaming a returned Label changes this
        // response.
        List<Label> labels = this._getList(LABELS_ATTRIBUTE_KEY, Label.class);
        if ( labels != null && labels.size() > 0 ) {
            return labels;

        } else {
            // Missing, null and empty lists all give the immutable empty list.
            return Collections.emptyList();
        }
    }

    /**
     * Sets the labels from the given label names.
     *
     * @param labels The label names list.
     *
     * @return This instance.
     */
    public ListLabelsResponse labels(List<String> labels) {
        // A null or empty input stores an empty list rather than removing the key.
        if ( labels != null && labels.size() != 0 ) {
            List<AnonymousData> dataList = new ArrayList<AnonymousData>(labels.size());
            for (String name: labels) {
                dataList.add(AnonymousData.create().put("name", name));
            }

            // _put keeps the list by reference without copying, so its AnonymousData elements are
            // stored as they are.
            this._put(LABELS_ATTRIBUTE_KEY, dataList);

        } else {
            this._put(LABELS_ATTRIBUTE_KEY, Collections.emptyList());
        }

        return this;
    }

    // Static build methods.

    /**
     * Creates an instance of ListLabelsResponse.
     *
     * @return A newly created empty instance of ListLabelsResponse.
     */
    public static ListLabelsResponse create() {
        return new ListLabelsResponse();
    }

    /**
     * Creates an instance of ListLabelsResponse with copy of the provided data.
     *
     * @param data The map of data that provide the copy data for the new instance of ListLabelsResponse.
     *
     * @return A newly created instance of ListLabelsResponse with copy data.
     */
    public static ListLabelsResponse create(Map<String, Object> data) {
        return new ListLabelsResponse(data);
    }

    /**
     * Creates a wrapped instance of ListLabelsResponse with the provided data.
     *
     * @param data The map of data that provide the data to be wrapped.
     *
     * @return A newly created instance of ListLabelsResponse that wraps the provided data.
     */
    public static ListLabelsResponse wrap(Map<String, Object> data) {
        return new ListLabelsResponse(data, true);
    }
}
