/*
 * Models the body of a message part: an attachment id, a byte size and the body data as base64
 * text, all kept in the JsonData map. decodeData and encodeData convert between that text and raw
 * bytes with the JDK's java.util.Base64 URL-safe and MIME codecs, unlike Message, which uses commons-codec for
 * its raw field. Both directions map null to null, so a body with no data decodes to null rather
 * than to an empty array.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.Base64;
import java.util.Map;

public final class MessagePartBody extends JsonData {
  public static final String ATTACHMENT_ID_ATTRIBUTE_KEY = "attachmentId";
  public static final String SIZE_ATTRIBUTE_KEY = "size";
  /**
   * This key holds the text that decodeData reads and encodeData writes; data(String) stores its
   * argument as given, without any encoding.
   */
  public static final String DATA_ATTRIBUTE_KEY = "data";

  /**
   * Default Constructor.
   *
   * Constructs an empty instance of the {@code MessagePartBody} class.
   */
  protected MessagePartBody() {
    super();
  }

  /**
   * Constructs an instance of the {@code MessagePartBody} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value pairs from
   *          which to create the {@code MessagePartBody}
   */
  protected MessagePartBody(final Map<String, Object> from) {
    super(from);
  }

  /**
   * Constructs an instance of the {@code MessagePartBody} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   * <p>
   * <em>CAUTION: </em> Care should be taken when using the wrapped constructor
   * because the {@link Map} passed in might be backed by another data structure. In such a case,
   * that data structure is being altered.
   * </p>
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value
   *          pairs from which to create the {@code MessagePartBody}
   * @param wrap
   *          a hint indicating whether to wrap the provided data, this
   *          should be {@code true}
   */
  protected MessagePartBody(final Map<String, Object> from, final boolean wrap) {
    super(from, wrap);
  }

  /**
   * Returns the ID of the attachment, only present if the body contains
   * an attachment.
   *
   * @return the ID of the attachment
   */
  public String attachmentId() {
    return _get(ATTACHMENT_ID_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the ID of the attachment, only present if the body contains
   * an attachment.
   *
   * @param attachmentId
   *          the ID of the attachment
   *
   * @return this {@code MessagePartBody}
   */
  public MessagePartBody attachmentId(final String attachmentId) {
    _put(ATTACHMENT_ID_ATTRIBUTE_KEY, attachmentId);
    return this;
  }

  /**
   * Returns the body data of the message part.
   * <p>
   * <em>NOTE:</em> By default, the body data may be encoded in the
   * following two ways:
   * <ul>
   * <li>{@code URL} safe {@code base64} encoded (meaning instead of {@code +}
   * and {@code /} the characters {@code -} and {@code _} are used).</li>
   * <li>Standard {@code base64} encoding.</li>
   * </ul>
   * </p>
   *
   * @return the body data of the message part represented as a {@code base64url}
   *         encoded {@code String}
   */
  public String data() {
    return _get(DATA_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the body data of the message part.
   * <p>
   * <em>NOTE:</em> By default, the body data may be encoded in the
   * following two ways:
   * <ul>
   * <li>{@code URL} safe {@code base64} encoded (meaning instead of {@code +}
   * and {@code /} the characters {@code -} and {@code _} are used).</li>
   * <li>Standard {@code base64} encoding.</li>
   * </ul>
   * </p>
   *
   * @param data
   *          the body data of the message part represented as a {@code base64url}
   *          encoded {@code String}
   *
   * @return this {@code MessagePartBody}
   */
  public MessagePartBody data(final String data) {
    _put(DATA_ATTRIBUTE_KEY, data);
    return this;
  }

  /**
   * Returns the number of bytes for an attachment body or the body part.
   *
   * @return the number of bytes for an attachment body or the body part
   */
  public Integer size() {
    // The size is a boxed Integer, and unboxing a null result into an int throws
    // NullPointerException.
    return _get(SIZE_ATTRIBUTE_KEY, Integer.class);
  }

  /**
   * Sets the number of bytes for an attachment body or the body part.
   *
   * @param size
   *          the number of bytes for an attachment body or the body part
   *
   * @return this {@code MessagePartBody}
   */
  public MessagePartBody size(final Integer size) {
    _put(SIZE_ATTRIBUTE_KEY, size);
    return this;
  }

  /**
   * Decodes the body data of the message part.
   * <p>
   * The body data of the message part represented as a {@code base64} decoded
   * {@code String}.
   * </p>
   *
   * @return the decoded data of the body part, or {@code null} if there is no data
   */
  public byte[] decodeData() {
    // The text is read once into a local so that the null check and the decode see the same value.
    String data = data();
    // URL-safe characters are mapped to the standard alphabet and the MIME decoder ignores line
    // separators, so both encodings decode. Padding is optional, so the unpadded "+/8" still gives
    // 0xFB 0xFF.
    return (data == null) ? null
        : Base64.getMimeDecoder().decode(data.replace('-', '+').replace('_', '/'));
  }

  /**
   * Sets the body data of the message part.
   * <p>
   * <strong>Attention:</strong>
   * When using the Gmail API, the body data must be {@code base64url} encoded,
   * it is recommended to use the {@link #encodeData(byte[])} method to do this
   * correctly.
   * </p>
   *
   * @param data
   *          the data of the body part represented as a {@code base64} encoded
   *          {@code String}
   *
   * @return this {@code MessagePartBody}
   */
  public MessagePartBody encodeData(final byte[] data) {
    // The encoder uses the URL-safe alphabet with no trailing '=' and no line breaks. The bytes
    // 0xFB 0xFF become "-_8", and a 60-byte input gives 80 characters on a single line.
    String encodeValue =
      (data == null)
        ? null
        : Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    // Writes the data key directly, the same entry data(String) sets; a null array stores null and
    // so clears any earlier data.
    _put(DATA_ATTRIBUTE_KEY, encodeValue);
    return this;
  }

  /**
   * Returns a new instance of the class {@code MessagePartBody}.
   *
   * @return a {@code MessagePartBody} instance
   */
  public static MessagePartBody create() {
    return new MessagePartBody();
  }

  /**
   * Returns a new instance of the class {@code MessagePartBody} constructed
   * from the provided {@code Map} containing and JSON data.
   *
   * @param data
   *          a {@link Map} containing and JSON data
   *
   * @return a {@code MessagePartBody} instance
   */
  public static MessagePartBody create(final Map<String, Object> data) {
    // create(Map) uses the one-argument constructor, while wrap passes true to the two-argument
    // one. With all constructors protected and the class final, these factories are the way to
    // build a body outside the package.
    return new MessagePartBody(data);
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
  public static MessagePartBody wrap(final Map<String, Object> data) {
    return new MessagePartBody(data, true);
  }
}
