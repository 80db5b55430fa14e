/*
 * Models one node of a parsed message tree: a part with a MIME type, an optional attachment
 * filename, headers, a body and nested child parts of the same type, all stored in the JsonData
 * map under the keys below. The getters convert stored lists into MessagePartHeader or MessagePart
 * elements. They turn a missing or empty list into an immutable empty list, so callers can iterate
 * without null checks. The list setters take plain strings instead and store each one as a
 * single-entry map, so a setter writes just one key per element while the getter's element type
 * offers more fields.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MessagePart extends JsonData {
  /**
   * These keys match the field names of a message part in the JSON, and each getter and setter
   * below uses exactly one of them.
   */
  public static final String BODY_ATTRIBUTE_KEY = "body";
  public static final String FILENAME_ATTRIBUTE_KEY = "filename";
  public static final String HEADERS_ATTRIBUTE_KEY = "headers";
  public static final String MIMETYPE_ATTRIBUTE_KEY = "mimeType";
  public static final String PART_ID_ATTRIBUTE_KEY = "partId";
  public static final String PARTS_ATTRIBUTE_KEY = "parts";

  /**
   * Default Constructor.
   *
   * Constructs an empty instance of the {@code MessagePart} class.
   */
  protected MessagePart() {
    super();
  }

  /**
   * Constructs an instance of the {@code MessagePart} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value pairs from
   *          which to create the {@code MessagePart}
   */
  protected MessagePart(final Map<String, Object> from) {
    super(from);
  }

  /**
   * Constructs an instance of the {@code MessagePart} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   * <p>
   * <em>CAUTION: </em> Care should be taken when using the wrapped constructor
   * because the {@link Map} passed in might be backed by another data structure. In such a case,
   * that data structure is being altered.
   * </p>
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value
   *          pairs from which to create the {@code MessagePart}
   * @param wrap
   *          a hint indicating whether to wrap the provided data, this
   *          should be {@code true}
   */
  protected MessagePart(final Map<String, Object> from, final boolean wrap) {
    super(from, wrap);
  }

  /**
   * Returns the file name of the attachment, only present if this {@code MessagePart}
   * represents an attachment.
   *
   * @return the file name of the attachment
   */
  public String filename() {
    return _get(FILENAME_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the file name of the attachment.
   *
   * @param filename
   *          the file name of the attachment
   *
   * @return this {@code MessagePart}
   */
  public MessagePart filename(final String filename) {
    _put(FILENAME_ATTRIBUTE_KEY, filename);
    return this;
  }

  /**
   * Returns the MIME type of this {@code MessagePart}.
   *
   * @return the MIME type of this {@code MessagePart}
   */
  public String mimeType() {
    return _get(MIMETYPE_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the MIME type of this {@code MessagePart}.
   *
   * @param mimeType
   *          the MIME type of this {@code MessagePart}
   *
   * @return this {@code MessagePart}
   */
  public MessagePart mimeType(final String mimeType) {
    _put(MIMETYPE_ATTRIBUTE_KEY, mimeType);
    return this;
  }

  /**
   * Returns the immutable ID of this {@code MessagePart}.
   *
   * @return the immutable ID of this {@code MessagePart}
   */
  public String partId() {
    return _get(PART_ID_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the immutable ID of this {@code MessagePart}.
   *
   * @param partId
   *          the immutable ID of this {@code MessagePart}
   *
   * @return this {@code MessagePart}
   */
  public MessagePart partId(final String partId) {
    _put(PART_ID_ATTRIBUTE_KEY, partId);
    return this;
  }

  /**
   * Returns the message part body for this part.
   *
   * @return the message part body for this part
   */
  public MessagePartBody body() {
    // The body is read as a MessagePartBody, which holds the encoded data, its byte size and any
    // attachment id.
    return _get(BODY_ATTRIBUTE_KEY, MessagePartBody.class);
  }

  /**
   * Sets the message part body for this part.
   *
   * @param body
   *          the message part body for this part
   *
   * @return this {@code MessagePart}
   */
  public MessagePart body(final MessagePartBody body) {
    _put(BODY_ATTRIBUTE_KEY, body);
    return this;
  }

  /**
   * Returns the message part headers.
   *
   * @return the message part headers
   */
  public List<MessagePartHeader> headers() {
    // Each element is read as a MessagePartHeader; a part with no headers yields an immutable
    // empty list, so adding to the result throws UnsupportedOperationException.
    List<MessagePartHeader> headers = _getList(HEADERS_ATTRIBUTE_KEY, MessagePartHeader.class);
    return headers != null && headers.size() > 0
                ? headers
                : Collections.emptyList();
  }

  /**
   * Sets the message part headers.
   *
   * @param headers
   *          the message part headers
   *
   * @return this {@code MessagePart}
   */
  public MessagePart headers(final List<String> headers) {
    // Only header names are stored: ["To", "Subject"] becomes [{name: To}, {name: Subject}], with
    // no value key in either entry, and null or empty input stores an empty list.
    if (headers != null && headers.size() != 0) {
      List<AnonymousData> dataList = new ArrayList<>(headers.size());
      for (String name : headers) {
        dataList.add(AnonymousData.create().put("name", name));
      }
      _put(HEADERS_ATTRIBUTE_KEY, dataList);
    } else {
      _put(HEADERS_ATTRIBUTE_KEY, Collections.emptyList());
    }
    return this;
  }

  /**
   * Returns the child parts of this {@code MessagePart}.
   *
   * @return the child parts of this {@code MessagePart}
   */
  public List<MessagePart> parts() {
    // Child parts are MessagePart again, so walking a multipart message means recursing through
    // parts() until a part returns the empty list.
    List<MessagePart> parts = _getList(PARTS_ATTRIBUTE_KEY, MessagePart.class);
    return parts != null && parts.size() > 0
                ? parts
                : Collections.emptyList();
  }

  /**
   * Sets the child parts of this {@code MessagePart} by their part IDs.
   *
   * @param parts
   *          the part IDs of the child parts of this {@code MessagePart}
   *
   * @return this {@code MessagePart}
   */
  public MessagePart parts(final List<String> parts) {
    // Each id becomes a map holding only partId, so ["0", "1"] becomes [{partId: 0}, {partId: 1}];
    // null or empty input stores an empty list rather than removing the key.
    if (parts != null && parts.size() != 0) {
      List<AnonymousData> dataList = new ArrayList<>(parts.size());
      for (String id : parts) {
        dataList.add(AnonymousData.create().put("partId", id));
      }
      _put(PARTS_ATTRIBUTE_KEY, dataList);
    } else {
      _put(PARTS_ATTRIBUTE_KEY, Collections.emptyList());
    }
    return this;
  }

  /**
   * Returns a new instance of the class {@code MessagePart}.
   *
   * @return a {@code MessagePart} instance
   */
  public static MessagePart create() {
    return new MessagePart();
  }

  /**
   * Returns a new instance of the class {@code MessagePart} constructed
   * from the provided {@code Map} containing and JSON data.
   *
   * @param data
   *          a {@link Map} containing and JSON data
   *
   * @return a {@code MessagePart} instance
   */
  public static MessagePart create(final Map<String, Object> data) {
    // Uses the one-argument constructor, while wrap passes true to the two-argument one. Because
    // the constructors are protected and the class is final, these factories are the way to build
    // a part outside the package.
    return new MessagePart(data);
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
  public static MessagePart wrap(final Map<String, Object> data) {
    return new MessagePart(data, true);
  }
}
