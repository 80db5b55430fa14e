/*
 * Models an OAuth error response body with a short error code and a free-text description, stored
 * under snake_case keys in the JsonData map. Each accessor reads or writes one key, and the
 * setters return this for chaining.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.Map;

public final class OAuthErrorMessage extends JsonData {

  /**
   * These keys are error and error_description in snake_case, not camelCase like the Gmail model
   * classes, so they must be kept verbatim to match the response body.
   */
  public static final String ERROR_CODE_ATTRIBUTE_KEY = "error";
  public static final String ERR_DESC_ATTRIBUTE_KEY = "error_description";

  /**
   * Default Constructor.
   *
   * Constructs an empty instance of the {@code OAuthErrorMessage} class.
   */
  protected OAuthErrorMessage() {
    super();
  }

  /**
   * Constructs an instance of the {@code OAuthErrorMessage} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value pairs from
   *          which to create the {@code OAuthErrorMessage}
   */
  protected OAuthErrorMessage(final Map<String, Object> from) {
    super(from);
  }

  /**
   * Constructs an instance of the {@code OAuthErrorMessage} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   * <p>
   * <em>CAUTION: </em> Care should be taken when using the wrapped constructor
   * because the {@link Map} passed in might be backed by another data structure. In such a case,
   * that data structure is being altered.
   * </p>
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value
   *          pairs from which to create the {@code OAuthErrorMessage}
   * @param wrap
   *          a hint indicating whether to wrap the provided data, this
   *          should be {@code true}
   */
  protected OAuthErrorMessage(final Map<String, Object> from, final boolean wrap) {
    super(from, wrap);
  }

  /**
   * Returns the error code.
   *
   * @return the error code
   */
  public String error() {
    // The code is returned as stored and is not checked against any fixed set of codes, so any
    // string is accepted.
    return _get(ERROR_CODE_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the error code.
   *
   * @param error
   *          the error
   *
   * @return this {@link OAuthErrorMessage}
   */
  public OAuthErrorMessage error(final String error) {
    _put(ERROR_CODE_ATTRIBUTE_KEY, error);
    return this;
  }

  /**
   * Sets the error description.
   *
   * @param errorDescription
   *          the error description
   *
   * @return this {@link OAuthErrorMessage}
   */
  public OAuthErrorMessage errorDescription(final String errorDescription) {
    // This writes error_description independently of error, so either one can be set without the
    // other.
    _put(ERR_DESC_ATTRIBUTE_KEY, errorDescription);
    return this;
  }

  /**
   * Returns the error description.
   *
   * @return the error description
   */
  public String errorDescription() {
    // The description is free text; only error() holds the code, so match on that instead of
    // parsing this value.
    return _get(ERR_DESC_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Returns a new instance of the class {@code OAuthErrorMessage}.
   *
   * @return a {@code OAuthErrorMessage} instance
   */
  public static OAuthErrorMessage create() {
    return new OAuthErrorMessage();
  }

  /**
   * Returns a new instance of the class {@code OAuthErrorMessage} constructed
   * from the provided {@code Map} containing and JSON data.
   *
   * @param data
   *          a {@link Map} containing and JSON data
   *
   * @return a {@code OAuthErrorMessage} instance
   */
  public static OAuthErrorMessage create(final Map<String, Object> data) {
    // create(Map) uses the one-argument constructor and wrap passes true to the two-argument one.
    // With protected constructors and a final class, these factories are the way to build one
    // outside the package.
    return new OAuthErrorMessage(data);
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
  public static OAuthErrorMessage wrap(final Map<String, Object> data) {
    return new OAuthErrorMessage(data, true);
  }
}
