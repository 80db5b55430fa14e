/*
 * Wraps an arbitrary JSON object in JsonData and exposes typed reads and chainable writes by key.
 * Each getter passes the requested class to _get, _getList or _getMap. Each put returns this so
 * calls can be chained, as History does with AnonymousData.create().put("id", id). Instances come
 * only from the static factories because every constructor is private.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Models an arbitrary JSON data object
 *
 */
public class AnonymousData extends JsonData
{
  private AnonymousData()
  {
    super();
  }

  private AnonymousData(Map<String, Object> from)
  {
    super(from);
  }

  private AnonymousData(Map<String, Object> from, boolean wrap)
  {
    super(from, wrap);
  }

  /**
   * Generic read used by UsersApi to pull the "error" object out as a GmailErrorMessage.
   */
  public <T> T get(String key, Class<T> objClass)
  {
    return _get(key, objClass);
  }

  public String getString(String key)
  {
    return _get(key, String.class);
  }

  public Integer getInteger(String key)
  {
    return _get(key, Integer.class);
  }

  public Long getLong(String key)
  {
    return _get(key, Long.class);
  }

  public Double getDouble(String key)
  {
    return _get(key, Double.class);
  }

  public Float getFloat(String key)
  {
    return _get(key, Float.class);
  }

  public Boolean getBoolean(String key)
  {
    return _get(key, Boolean.class);
  }

  public Instant getInstant(String key)
  {
    return _get(key, Instant.class);
  }

  public Object getValue(String key)
  {
    return _get(key, Object.class);
  }

  public <T> List<T> getList(String key, Class<T> itemClass)
  {
    return _getList(key, itemClass);
  }

  /**
   * Same as getMap(key, Object.class).
   */
  public Map<String, Object> getMap(String key)
  {
    return _getMap(key, Object.class);
  }

  public <V> Map<String, V> getMap(String key, Class<V> valueClass)
  {
    return _getMap(key, valueClass);
  }

  public <K, V> Map<K, V> getMap(String key, Class<K> keyClass, Class<V> valueClass)
  {
    return _getMap(key, keyClass, valueClass);
  }

  /**
   * The put overloads are chosen at compile time by the value's static type; a value declared as
   * Object goes to put(String, Object) even if it is a String at run time.
   */
  public AnonymousData put(String key, String value)
  {
    _put(key, value);

    return this;
  }

  public AnonymousData put(String key, Integer value)
  {
    _put(key, value);

    return this;
  }

  public AnonymousData put(String key, Long value)
  {
    _put(key, value);

    return this;
  }

  public AnonymousData put(String key, Double value)
  {
    _put(key, value);

    return this;
  }

  public AnonymousData put(String key, Float value)
  {
    _put(key, value);

    return this;
  }

  public AnonymousData put(String key, Boolean value)
  {
    _put(key, value);

    return this;
  }

  public AnonymousData put(String key, Instant value)
  {
    _put(key, value);

    return this;
  }

  public AnonymousData put(String key, Object value)
  {
    _put(key, value);

    return this;
  }

  /**
   * List and map values go to _put unchanged by this class.
   */
  public <T> AnonymousData putList(String key, List<T> list)
  {
    _put(key, list);

    return this;
  }

  public <K, V> AnonymousData putMap(String key, Map<K, V> map)
  {
    _put(key, map);

    return this;
  }

  public static AnonymousData create()
  {
    return new AnonymousData();
  }

  /**
   * create(Map) uses the one-argument JsonData constructor, while wrap(Map) passes the wrap flag
   * as true; the difference between them lives in JsonData.
   */
  public static AnonymousData create(Map<String, Object> data)
  {
    return new AnonymousData(data);
  }

  public static AnonymousData wrap(Map<String, Object> data)
  {
    return new AnonymousData(data, true);
  }
}
