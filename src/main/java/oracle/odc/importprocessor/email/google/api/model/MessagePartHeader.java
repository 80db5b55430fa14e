/*
 * Models one message header as a name/value pair stored under the name and value keys of the
 * JsonData map. MessagePart.headers() returns these objects, while MessagePart.headers(List)
 * writes entries that carry only the name key. The accessors are plain reads and chained writes,
 * with no parsing of header text.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.Map;

public final class MessagePartHeader extends JsonData {
  /**
   * These key strings must match the JSON field names exactly, because both accessors look up
   * these literals and nothing here changes their case.
   */
  public static final String NAME_ATTRIBUTE_KEY = "name";
  public static final String VALUE_ATTRIBUTE_KEY = "value";

  /**
   * Default Constructor.
   *
   * Constructs an empty instance of the {@code MessagePartHeader} class.
   */
  protected MessagePartHeader() {
    super();
  }

  /**
   * Constructs an instance of the {@code MessagePartHeader} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value pairs from
   *          which to create the {@code MessagePartHeader}
   */
  protected MessagePartHeader(final Map<String, Object> from) {
    super(from);
  }

  /**
   * Constructs an instance of the {@code MessagePartHeader} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   * <p>
   * <em>CAUTION: </em> Care should be taken when using the wrapped constructor
   * because the {@link Map} passed in might be backed by another data structure. In such a case,
   * that data structure is being altered.
   * </p>
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value
   *          pairs from which to create the {@code MessagePartHeader}
   * @param wrap
   *          a hint indicating whether to wrap the provided data, this
   *          should be {@code true}
   */
  protected MessagePartHeader(final Map<String, Object> from, final boolean wrap) {
    super(from, wrap);
  }

  /**
   * Returns the name of the header before the {@code :} separator.
   * <p>
   * <em>NOTE:</em> For example:
   * <pre>X-Forwarded-Proto: http</pre>
   * would give a header {@code name()} as {@code X-Forwarded-Proto} and a
   * header {@code value()} as {@code http}.
   *</p>
   *
   * @return the name of the header before the {@code :} separator
   */
  public String name() {
    // The name is returned exactly as stored, with no trimming or case change, so comparing header
    // names case-insensitively, for example "subject" against "Subject", is left to the caller.
    return _get(NAME_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the name of the header before the {@code :} separator.
   * <p>
   * <em>NOTE:</em> For example:
   * <pre>X-Forwarded-Proto: http</pre>
   * would give a header {@code name()} as {@code X-Forwarded-Proto} and a
   * header {@code value()} as {@code http}.
   *</p>
   *
   * @param name
   *          the name of the header before the {@code :} separator
   *
   * @return this {@link MessagePartHeader}
   */
  public MessagePartHeader name(final String name) {
    // This is the same key under which MessagePart.headers(List) writes names, so headers built
    // either way read back through name().
    _put(NAME_ATTRIBUTE_KEY, name);
    return this;
  }

  /**
   * Returns the value of the header after the {@code :} separator.
   * <p>
   * <em>NOTE:</em> For example:
   * <pre>X-Forwarded-Proto: http</pre>
   * would give a header {@code name()} as {@code X-Forwarded-Proto} and a
   * header {@code value()} as {@code http}.
   *</p>
   *
   * @return the value of the header after the {@code :} separator
   */
  public String value() {
    // The value is returned as stored; no decoding or unfolding is applied to the header text.
    return _get(VALUE_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the value of the header after the {@code :} separator.
   * <p>
   * <em>NOTE:</em> For example:
   * <pre>X-Forwarded-Proto: http</pre>
   * would give a header {@code name()} as {@code X-Forwarded-Proto} and a
   * header {@code value()} as {@code http}.
   *</p>
   *
   * @param value
   *          the value of the header after the {@code :} separator
   *
   * @return this {@link MessagePartHeader}
   */
  public MessagePartHeader value(final String value) {
    _put(VALUE_ATTRIBUTE_KEY, value);
    return this;
  }

  /**
   * Returns a new instance of the class {@code MessagePartHeader}.
   *
   * @return a {@code MessagePartHeader} instance
   */
  public static MessagePartHeader create() {
    return new MessagePartHeader();
  }

  /**
   * Returns a new instance of the class {@code MessagePartHeader} constructed
   * from the provided {@code Map} containing and JSON data.
   *
   * @param data
   *          a {@link Map} containing and JSON data
   *
   * @return a {@code MessagePartHeader} instance
   */
  public static MessagePartHeader create(final Map<String, Object> data) {
    // All three factories go through protected constructors, and since the class is final they are
    // the way to create headers outside this package; create(Map) uses the one-argument
    // constructor and wrap the two-argument one with true.
    return new MessagePartHeader(data);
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
  public static MessagePartHeader wrap(final Map<String, Object> data) {
    return new MessagePartHeader(data, true);
  }
}
