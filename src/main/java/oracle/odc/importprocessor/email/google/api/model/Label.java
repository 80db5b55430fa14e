/*
 * Represents one mail label as a JsonData map holding an id, a name, a type and two visibility
 * properties, each read and written as a string under the key constants below. Setters store
 * through _put and return this for chaining. Getters go through _get, which trims the stored value
 * and returns null for a missing or blank entry. Instances come from create, which starts empty or
 * deep-copies a map, or from wrap, which shares the given map and is what JsonData's getters call
 * when they turn nested label maps into Label objects.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.Map;

/**
 * Defines the components of a Label object.
 *
 */
public final class Label extends JsonData {

    /**
     * These are the JSON property names, so changing one changes both what is read and what encode
     * writes.
     */
    public static final String ID_ATTRIBUTE_KEY                     = "id";
    public static final String NAME_ATTRIBUTE_KEY                   = "name";
    public static final String TYPE_ATTRIBUTE_KEY                   = "type";
    public static final String LABEL_LIST_VISIBILITY_ATTRIBUTE_KEY  = "labelListVisibility";
    public static final String MESSAGE_LIST_VISIBILITY_ATTRIBUTE_KEY  = "messageListVisibility";

    /**
     * Default Constructor.
     */
    protected Label() {
    }

    /**
     * Creates an instance of Label with copy data.
     *
     * @param from The map that provides the data to copy.
     */
    protected Label(Map<String, Object> from) {
        // Deep-copies from through JsonData; use wrap to share the map instead.
        super(from);
    }

    /**
     * Creates an instance of Label either with copy data or wrapped with that data.
     *
     * @param from The map that provides the data to copy or wrap.
     *
     * @param wrap Flag that indicates that the 'from' map should be wrapped and not copied.
     */
    protected Label(Map<String, Object> from, boolean wrap) {
        super(from, wrap);
    }

    /**
     * Is the name of the label.
     *
     * @return The label name.
     */
    public String name() {
        // A non-string stored value comes back in string form, so the number 5 reads as "5". A
        // stored " Work " comes back trimmed as "Work".
        return this._get(NAME_ATTRIBUTE_KEY, String.class);
    }

    /**
     * Sets the name of the label.
     *
     * @param value The String name for the label to set.
     *
     * @return This instance.
     */
    public Label name(String value) {
        // A null value keeps the key with a null entry rather than removing it.
        this._put(NAME_ATTRIBUTE_KEY, value);
        return this;
    }

    /**
     * Sets the Id attribute for this label.
     *
     * @param value The new id.
     *
     * @return This instance.
     */
    public Label id(String value) {
        this._put(ID_ATTRIBUTE_KEY, value);
        return this;
    }

    /**
     * Gets the id key value for this label.
     *
     * @return The label id.
     */
    public String id() {
        // A missing, null or whitespace-only id all read as null.
        return this._get(ID_ATTRIBUTE_KEY, String.class);
    }

    /**
     * Gets the type object.
     *
     * @return The type value for this label.
     */
    public String type() {
        return this._get(TYPE_ATTRIBUTE_KEY, String.class);
    }

    /**
     * Sets the type.
     *
     * @param value The type value to be set.
     *
     * @return This instance.
     */
    public Label type(String value) {
        this._put(TYPE_ATTRIBUTE_KEY, value);
        return this;
    }

    /**
     * Gets the labelListVisibility object.
     *
     * @return The labelListVisibility value for this label.
     */
    public String labelListVisibility() {
        return this._get(LABEL_LIST_VISIBILITY_ATTRIBUTE_KEY, String.class);
    }

    /**
     * Sets the labelListVisibility.
     *
     * @param value The labelListVisibility to be set.
     *
     * @return This instance.
     */
    public Label labelListVisibility(String value) {
        this._put(LABEL_LIST_VISIBILITY_ATTRIBUTE_KEY, value);
        return this;
    }

    /**
     * Gets the messageListVisibility object.
     *
     * @return The messageListVisibility value for this label.
     */
    public String messageListVisibility() {
        return this._get(MESSAGE_LIST_VISIBILITY_ATTRIBUTE_KEY, String.class);
    }

    /**
     * Sets the messageListVisibility.
     *
     * @param value The messageListVisibility to be set.
     *
     * @return This instance.
     */
    public Label messageListVisibility(String value) {
        this._put(MESSAGE_LIST_VISIBILITY_ATTRIBUTE_KEY, value);
        return this;
    }

    // Static build methods.

    /**
     * Creates an instance of Label.
     *
     * @return A newly created empty instance of Label.
     */
    public static Label create() {
        return new Label();
    }

    /**
     * Creates an instance of Label with copy of the provided data.
     *
     * @param data The map of data that provide the copy data for the new instance of Label.
     *
     * @return A newly created instance of Label with copy data.
     */
    public static Label create(Map<String, Object> data) {
        return new Label(data);
    }

    /**
     * Creates a wrapped instance of Label with the provided data.
     *
     * @param data The map of data that provide the data to be wrapped.
     *
     * @return A newly created instance of Label that wraps the provided data.
     */
    public static Label wrap(Map<String, Object> data) {
        // Must stay public static with this exact Map parameter. JsonData._wrap looks it up by
        // name when ListLabelsResponse.labels() converts each stored map, and the resulting Label
        // shares that map.
        return new Label(data, true);
    }
}
