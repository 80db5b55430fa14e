/*
 * Models a Gmail message as a typed view over the key/value map that JsonData keeps. Each getter
 * reads one key with _get or _getList and a target type. Each setter writes one key with _put and
 * returns this, so calls can be chained. Most fields pass straight through, label ids are
 * copied into a new list of plain strings, and the raw text is converted between bytes and base64 by
 * encodeRaw and decodeRaw. The payload is read back as a MessagePart, which in turn holds
 * MessagePartBody and MessagePartHeader values. Outside this package, instances come from the
 * static create and wrap factories, because every constructor is protected and the class is final.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public final class Message extends JsonData {
  public static final String[] FORMATS =
    {"minimal", "full", "raw", "metadata"};

  /**
   * These are the JSON key names used by the accessors below; each getter looks up exactly this
   * string, so a key spelled differently in the data is simply not found.
   */
  public static final String ID_ATTRIBUTE_KEY = "id";
  public static final String HISTORY_ID_ATTRIBUTE_KEY = "historyId";
  public static final String INTERNAL_DATE_ATTRIBUTE_KEY = "internalDate";
  public static final String LABEL_IDS_ATTRIBUTE_KEY = "labelIds";
  public static final String SIZE_ESTIMATE_ATTRIBUTE_KEY = "sizeEstimate";
  public static final String SNIPPET_ATTRIBUTE_KEY = "snippet";
  public static final String THREAD_ID_ATTRIBUTE_KEY = "threadId";

  /**
   * The whole message is kept here as base64 text, which encodeRaw writes and decodeRaw reads,
   * while payload holds the parsed MessagePart tree instead.
   */
  public static final String FORMAT_RAW_ATTRIBUTE_KEY = "raw";
  public static final String PAYLOAD_ATTRIBUTE_KEY = "payload";

  /**
   * Default Constructor.
   *
   * Constructs an empty instance of the {@code Message} class.
   */
  protected Message() {
    super();
  }

  /**
   * Constructs an instance of the {@code Message} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value pairs from which to create
   *          the {@code Message}
   */
  protected Message(final Map<String, Object> from) {
    super(from);
  }

  /**
   * Constructs an instance of the {@code Message} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   * <p>
   * <em>CAUTION: </em> Care should be taken when using the wrapped constructor
   * because the {@link Map} passed in might be backed by another data structure. In such a case,
   * that data structure is being altered.
   * </p>
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value
   *          pairs from which to create the {@code Message}
   * @param wrap
   *          a hint indicating whether to wrap the provided data, this
   *          should be {@code true}
   */
  protected Message(final Map<String, Object> from, final boolean wrap) {
    // Called by wrap with true; the flag is forwarded to JsonData unchanged.
    super(from, wrap);
  }

  /**
   * Returns the ID of the Gmail message.
   *
   * @return the ID of the Gmail message
   */
  public String id() {
    return _get(ID_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the ID of the Gmail message.
   *
   * @param id
   *          the ID of the Gmail message
   *
   * @return this {@code Message}
   */
  public Message id(final String id) {
    _put(ID_ATTRIBUTE_KEY, id);
    return this;
  }

  /**
   * Returns a short part of the message text.
   *
   * @return a short part of the message text
   */
  public String snippet() {
    return _get(SNIPPET_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets a short part of the message text.
   *
   * @param snippet
   *          the short part of the message text
   *
   * @return this {@code Message}
   */
  public Message snippet(final String snippet) {
    _put(SNIPPET_ATTRIBUTE_KEY, snippet);
    return this;
  }

  /**
   * Returns the ID of the thread the message belongs to.
   * <p>
   * <em>NOTE:</em> To add a message to a specific thread, the following
   * criteria must be met:
   * <ul>
   * <li>That the requested {@code threadId} must be specified on the
   * {@link Message} or {@code Draft} object you supply with the request.</li>
   * <li>The {@code Subject} headers must match.</li>
   * <li>The {@code References} and {@code In-Reply-To} headers must be set
   * in compliance with the RFC 2822 standard.</li>
   * </ul>
   * </p>
   *
   * @return the ID of the thread the message belongs to
   */
  public String threadId() {
    return _get(THREAD_ID_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the ID of the thread the message belongs to.
   *
   * <em>NOTE:</em> To add a message to a specific thread, the following
   * criteria must be met:
   * <ul>
   * <li>That the requested {@code threadId} must be specified on the
   * {@link Message} or {@code Draft} object you supply with the request.</li>
   * <li>The {@code Subject} headers must match.</li>
   * <li>The {@code References} and {@code In-Reply-To} headers must be set
   * in compliance with the RFC 2822 standard.</li>
   * </ul>
   *
   * @param threadId
   *          the ID of the thread the message belongs to
   *
   * @return this {@code Message}
   */
  public Message threadId(final String threadId) {
    _put(THREAD_ID_ATTRIBUTE_KEY, threadId);
    return this;
  }

  /**
   * Returns the entire email message in an RFC 2822 formatted string.
   *
   * @return the entire email message in an RFC 2822 formatted string
   */
  public String raw() {
    return _get(FORMAT_RAW_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the entire email message in an RFC 2822 formatted string.
   *
   * <strong>Attention:</strong>
   * When using the Gmail API, the entire email message in an RFC 2822
   * formatted string must be {@code base64url} encoded, it is recommended to
   * use the {@link #encodeRaw(byte[])} method to do this correctly.
   *
   * @param raw
   *          the entire email message in an RFC 2822 formatted string
   *
   * @return this {@code Message}
   */
  public Message raw(final String raw) {
    _put(FORMAT_RAW_ATTRIBUTE_KEY, raw);
    return this;
  }

  /**
   * Returns a historyId.
   *
   * @return the history ID
   */
  public BigInteger historyId() {
    // BigInteger has no fixed width, so a history id read as this type is held without overflow
    // whatever its size.
    return _get(HISTORY_ID_ATTRIBUTE_KEY, BigInteger.class);
  }

  /**
   * Sets the history ID.
   *
   * @param historyId
   *          the history ID
   *
   * @return this {@code Message}
   */
  public Message historyId(final BigInteger historyId) {
    _put(HISTORY_ID_ATTRIBUTE_KEY, historyId);
    return this;
  }

  /**
   * Returns the internal message creation timestamp.
   * <p>
   * <em>NOTE:</em> The internal system date and time that the Gmail
   * API server received the message. Measured in milliseconds since the UNIX
   * epoch.
   * </p>
   *
   * @return the internal Gmail API system representation of the date
   */
  public Long internalDate() {
    // The value is milliseconds since the epoch as a boxed Long, so 60000 is one minute after the
    // epoch; check for null before unboxing or passing it to Instant.ofEpochMilli.
    return _get(INTERNAL_DATE_ATTRIBUTE_KEY, Long.class);
  }

  /**
   * The internal Gmail API system representation of the date.
   *
   * @return this {@code Message}
   */
  public Message internalDate(final Long internalDate) {
    _put(INTERNAL_DATE_ATTRIBUTE_KEY, internalDate);
    return this;
  }

  /**
   * Returns the estimated size in bytes of the message.
   *
   * @return the estimated size in bytes of the message
   */
  public Integer sizeEstimate() {
    return _get(SIZE_ESTIMATE_ATTRIBUTE_KEY, Integer.class);
  }

  /**
   * Sets the estimated size in bytes of the message.
   *
   * @param sizeEstimate
   *          the estimated size of the entire email message
   *
   * @return this {@code Message}
   */
  public Message sizeEstimate(final Integer sizeEstimate) {
    _put(SIZE_ESTIMATE_ATTRIBUTE_KEY, sizeEstimate);
    return this;
  }

  /**
   * Returns a list containing all the label IDs currently applied
   * to the message.
   *
   * @return a list containing the user labels and/or
   *         system labels applied to the message
   */
  public List<String> labelIds() {
    // The key is read as a list of strings, and both a missing list and an empty one come back as
    // Collections.emptyList(), which is immutable, so callers must copy the result before adding
    // ids.
    List<String> labelIds = _getList(LABEL_IDS_ATTRIBUTE_KEY, String.class);
    return labelIds != null && labelIds.size() > 0
                ? labelIds
                : Collections.emptyList();
  }

  /**
   * Sets a list of IDs of labels applied to the message.
   *
   * @param labelIds
   *          the user labels and/or system labels applied to the message
   *
   * @return this {@code Message}
   */
  public Message labelIds(final List<String> labelIds) {
    // Each id is copied as a plain string into a new list, so ["x", "y"] is stored as ["x", "y"].
    if (labelIds != null && labelIds.size() != 0) {
      List<String> dataList = new ArrayList<>(labelIds.size());
      for (String id : labelIds) {
        dataList.add(id);
      }
      _put(LABEL_IDS_ATTRIBUTE_KEY, dataList);
    } else {
      // Null and empty input both store an empty list, so afterwards the key is present and any
      // older label ids are replaced rather than kept.
      _put(LABEL_IDS_ATTRIBUTE_KEY, Collections.emptyList());
    }
    return this;
  }

  /**
   * Returns the message payload.
   *
   * @return the parsed email structure in the message parts
   */
  public MessagePart payload() {
    // The payload is read as a MessagePart, which gives access to the headers, body and nested
    // child parts of the parsed message.
    return _get(PAYLOAD_ATTRIBUTE_KEY, MessagePart.class);
  }

  /**
   * Sets the parsed email structure in the message parts.
   *
   * @param payload
   *          the parsed email structure in the message parts
   *
   * @return this {@code Message}
   */
  public Message payload(final MessagePart payload) {
    _put(PAYLOAD_ATTRIBUTE_KEY, payload);
    return this;
  }

  /**
   * Returns the entire email message in an RFC 2822 formatted string converted
   * to binary data.
   *
   * @return the entire email message in an RFC 2822 formatted string
   * converted to binary data
   */
  public byte[] decodeRaw() {
    // Returns null when no raw text is set. Otherwise commons-codec decodes the text, and its
    // decoder accepts both the URL-safe alphabet that encodeRaw writes and the standard one, so
    // "-_8" and "+/8=" both give the bytes 0xFB 0xFF.
    return (raw() == null)
        ? null
        : Base64.decodeBase64(raw());
  }

  /**
   * Sets the entire email message in an RFC 2822 formatted string.
   * <p>
   * <strong>Attention:</strong>
   * When using the Gmail API, the entire email message in an RFC 2822
   * formatted string must be {@code base64url} encoded.
   * </p>
   *
   * @param raw
   *          the entire email message in an RFC 2822 formatted string
   *          converted to binary data
   *
   * @return this {@code Message}
   */
  public Message encodeRaw(final byte[] raw) {
    // Encodes with the URL-safe alphabet and no padding: the bytes 0xFB 0xFF become "-_8", where
    // standard base64 would give "+/8=". A null array stores null, which clears the raw field.
    String encodeValue =
      (raw == null)
        ? null
        : Base64.encodeBase64URLSafeString(raw);
    // Goes through raw(String) so the value lands under the same key that raw() and decodeRaw
    // read.
    raw(encodeValue);
    return this;
  }

  /**
  * Returns a new instance of the class {@code Message}.
  *
  * @return a {@code Message} instance
  */
  public static Message create() {
    return new Message();
  }

  /**
   * Returns a new instance of the class {@code Message} constructed from the
   * provided {@code Map} containing and JSON data.
   *
   * @param data
   *          a {@link Map} containing and JSON data
   *
   * @return a {@code Message} instance
   */
  public static Message create(final Map<String, Object> data) {
    // Builds through the one-argument constructor, while wrap instead passes true to the
    // two-argument one.
    return new Message(data);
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
  public static Message wrap(final Map<String, Object> data) {
    return new Message(data, true);
  }
}
