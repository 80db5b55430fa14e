/*
 * Models a user profile with an id, a display name, an email address and a verified flag, each
 * kept under one key of the JsonData map. Getters read the key with a target type, and setters
 * write it and return this for chaining. Unlike the other model classes here, this class is not
 * final, so subclasses may add fields and can reach the protected constructors.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.Map;

public class UserInfo extends JsonData {
  public static final String ID_ATTRIBUTE_KEY = "id";
  public static final String NAME_ATTRIBUTE_KEY = "name";
  public static final String EMAIL_ATTRIBUTE_KEY = "email";
  /**
   * The key verified_email is snake_case while the Java accessor is emailVerified; the constant,
   * not the method name, decides which key is read and written.
   */
  public static final String EMAIL_VERIFIED_ATTRIBUTE_KEY = "verified_email";

  /**
   * Default Constructor.
   *
   * Constructs an empty instance of the {@code UserInfo} class.
   */
  protected UserInfo() {
    super();
  }

  /**
   * Constructs an instance of the {@code UserInfo} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value pairs from
   *          which to create the {@code UserInfo}
   */
  protected UserInfo(final Map<String, Object> from) {
    super(from);
  }

  /**
   * Constructs an instance of the {@code UserInfo} class from the
   * provided {@code Map} of JSON data in the form of key/value pairs.
   * <p>
   * <em>CAUTION: </em> Care should be taken when using the wrapped constructor
   * because the {@link Map} passed in might be backed by another structure. In such a case,
   * that data structure is being altered.
   * </p>
   *
   * @param from
   *          the {@code Map} of JSON data in the form of key/value
   *          pairs from which to create the {@code UserInfo}
   * @param wrap
   *          a hint indicating whether to wrap the provided data, this
   *          should be {@code true}
   */
  protected UserInfo(final Map<String, Object> from, final boolean wrap) {
    super(from, wrap);
  }

  /**
   * Returns the user's name.
   *
   * @return the user's name
   */
  public String name() {
    return _get(NAME_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the user's name.
   *
   * @param name
   *          the user's name
   *
   * @return this {@link UserInfo}
   */
  public UserInfo name(final String name) {
    _put(NAME_ATTRIBUTE_KEY, name);
    return this;
  }

  /**
   * Sets the user's ID.
   *
   * @param id
   *          the user's ID
   *
   * @return this {@link UserInfo}
   */
  public UserInfo id(final String id) {
    _put(ID_ATTRIBUTE_KEY, id);
    return this;
  }

  /**
   * Returns the user's ID.
   *
   * @return the user's id
   */
  public String id() {
    // The id is read as a String, so it is passed around as text rather than parsed as a number.
    return _get(ID_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Returns the user's email.
   *
   * @return the user's email
   */
  public String email() {
    // The address is returned as stored, with no format check or lower-casing applied.
    return _get(EMAIL_ATTRIBUTE_KEY, String.class);
  }

  /**
   * Sets the user's email.
   *
   * @param email
   *          the user's email
   *
   * @return this {@link UserInfo}
   */
  public UserInfo email(final String email) {
    _put(EMAIL_ATTRIBUTE_KEY, email);
    return this;
  }

  /**
   * Returns if the user's email is verified.
   *
   * @return if the user's email is verified
   */
  public Boolean emailVerified() {
    // The flag is a boxed Boolean, and unboxing a null result into a boolean throws
    // NullPointerException, so test it with Boolean.TRUE.equals(...) when it may be unset.
    return _get(EMAIL_VERIFIED_ATTRIBUTE_KEY, Boolean.class);
  }

  /**
   * Sets if the user's email is verified.
   *
   * @param emailVerified
   *          whether the user's email is verified
   *
   * @return this {@link UserInfo}
   */
  public UserInfo emailVerified(final Boolean emailVerified) {
    _put(EMAIL_VERIFIED_ATTRIBUTE_KEY, emailVerified);
    return this;
  }

  /**
   * Returns a new instance of the class {@code UserInfo}.
   *
   * @return a {@code UserInfo} instance
   */
  public static UserInfo create() {
    // create and wrap always build a plain UserInfo and never a subclass instance, so a subclass
    // needs its own factory.
    return new UserInfo();
  }

  /**
   * Returns a new instance of the class {@code UserInfo} constructed
   * from the provided {@code Map} containing and JSON data.
   *
   * @param data
   *          a {@link Map} containing and JSON data
   *
   * @return a {@code UserInfo} instance
   */
  public static UserInfo create(final Map<String, Object> data) {
    return new UserInfo(data);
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
  public static UserInfo wrap(final Map<String, Object> data) {
    // Passes true to the two-argument constructor, while create(Map) uses the one-argument form
    // instead.
    return new UserInfo(data, true);
  }
}
