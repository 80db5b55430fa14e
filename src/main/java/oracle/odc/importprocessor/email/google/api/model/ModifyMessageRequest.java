/*
 * Builds the body of a label change request: one list of label ids to add and one to remove, each
 * stored in the JsonData map as single-entry maps keyed "id". The setters wrap each id string in
 * such a map, and the getters unwrap them into a fresh list of strings. A list that is set and
 * then read returns the same ids in the same order. A missing or empty list reads as an immutable
 * empty list, and null or empty input writes an empty list.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ModifyMessageRequest extends JsonData {

  public static final String ADD_LABEL_IDS_ATTRIBUTE_KEY = "addLabelIds";
  public static final String REMOVE_LABEL_IDS_ATTRIBUTE_KEY = "removeLabelIds";

  /**
   * Default Constructor.
   *
   * Constructs an empty instance of the {@code ModifyMessageRequest} class.
   */
  protected ModifyMessageRequest() {
    super();
  }

  /**
   * Constructs an instance of the {@code ModifyMessageRequest} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value pairs from
   *          which to create the {@code ModifyMessageRequest}
   */
  protected ModifyMessageRequest(final Map<String, Object> from) {
    super(from);
  }

  /**
   * Constructs an instance of the {@code ModifyMessageRequest} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   * <p>
   * <em>CAUTION: </em> Care should be taken when using the wrapped constructor
   * because the {@link Map} passed in might be backed by another data structure. In such a case,
   * that data structure is being altered.
   * </p>
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value
   *          pairs from which to create the {@code ModifyMessageRequest}
   * @param wrap
   *          a hint indicating whether to wrap the provided data, this
   *          should be {@code true}
   */
  protected ModifyMessageRequest(final Map<String, Object> from, final boolean wrap) {
    super(from, wrap);
  }

  /**
   * Returns the label IDs to add.
   *
   * @return the label IDs to add
   */
  public List<String> addLabelIds() {
    // The entries are read as AnonymousData, the shape that addLabelIds(List) writes, so that each
    // entry's "id" can be pulled out.
    List<AnonymousData> dataList = _getList(ADD_LABEL_IDS_ATTRIBUTE_KEY, AnonymousData.class);
    if (dataList != null && dataList.size() > 0) {
      // Builds a new mutable list sized to the entries, so [{id: x}, {id: y}] yields ["x", "y"].
      List<String> addLabelIds = new ArrayList<>(dataList.size());
      for (AnonymousData data : dataList) {
        addLabelIds.add(data.getString("id"));
      }
      return addLabelIds;
    } else {
      // This list is immutable, so adding to it throws UnsupportedOperationException, unlike the
      // list built above.
      return Collections.emptyList();
    }
  }

  /**
   * Sets the label IDs to add.
   *
   * @param addLabelIds
   *          the label IDs to add
   *
   * @return this {@link ModifyMessageRequest}
   */
  public ModifyMessageRequest addLabelIds(final List<String> addLabelIds) {
    if (addLabelIds != null && addLabelIds.size() != 0) {
      List<AnonymousData> dataList = new ArrayList<>(addLabelIds.size());
      for (String id : addLabelIds) {
        // One map is added per id, in input order, and duplicates are kept, so ["x", "x"] stores
        // two entries.
        dataList.add(AnonymousData.create().put("id", id));
      }
      _put(ADD_LABEL_IDS_ATTRIBUTE_KEY, dataList);
    } else {
      // An empty list is stored rather than the key being dropped, so addLabelIds() then returns
      // the empty list.
      _put(ADD_LABEL_IDS_ATTRIBUTE_KEY, Collections.emptyList());
    }
    return this;
  }

  /**
   * Returns the label IDs to remove.
   *
   * @return the label IDs to remove
   */
  public List<String> removeLabelIds() {
    // Same conversion as addLabelIds(), but on the remove key; the two lists are independent, so
    // nothing here stops an id from appearing in both.
    List<AnonymousData> dataList = _getList(REMOVE_LABEL_IDS_ATTRIBUTE_KEY, AnonymousData.class);
    if (dataList != null && dataList.size() > 0) {
      List<String> removeLabelIds = new ArrayList<>(dataList.size());
      for (AnonymousData data : dataList) {
        removeLabelIds.add(data.getString("id"));
      }
      return removeLabelIds;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Sets the label IDs to remove.
   *
   * @param removeLabelIds
   *          the label IDs to remove
   *
   * @return this {@link ModifyMessageRequest}
   */
  public ModifyMessageRequest removeLabelIds(final List<String> removeLabelIds) {
    if (removeLabelIds != null && removeLabelIds.size() != 0) {
      List<AnonymousData> dataList = new ArrayList<>(removeLabelIds.size());
      for (String id : removeLabelIds) {
        dataList.add(AnonymousData.create().put("id", id));
      }
      _put(REMOVE_LABEL_IDS_ATTRIBUTE_KEY, dataList);
    } else {
      _put(REMOVE_LABEL_IDS_ATTRIBUTE_KEY, Collections.emptyList());
    }
    return this;
  }

  /**
   * Returns a new instance of the class {@code ModifyMessageRequest}.
   *
   * @return a {@code ModifyMessageRequest} instance
   */
  public static ModifyMessageRequest create() {
    return new ModifyMessageRequest();
  }

  /**
   * Returns a new instance of the class {@code ModifyMessageRequest} constructed
   * from the provided {@code Map} containing and JSON data.
   *
   * @param data
   *          a {@link Map} containing and JSON data
   *
   * @return a {@code ModifyMessageRequest} instance
   */
  public static ModifyMessageRequest create(final Map<String, Object> data) {
    // create(Map) uses the one-argument constructor, while wrap passes true to the two-argument
    // one.
    return new ModifyMessageRequest(data);
  }

  /**
   * Wraps a {@code Map} of JSON data in the form of key/value pairs to create
   * and return a JSON data representation of the provided {@code Map}.
   * <p>
   * <em>CAUTION:</em> Care should be taken when using the wrapped method
   * because the {@link Map} passed in might be backed by another data
   * structure. In such a case, that data structure is being altered.
   * </p>
   *
   * @param data
   *          the {@code Map} containing the JSON data to be wrapped
   *
   * @return a JSON data representation of the {@code Map} of data
   */
  public static ModifyMessageRequest wrap(final Map<String, Object> data) {
    return new ModifyMessageRequest(data, true);
  }
}
