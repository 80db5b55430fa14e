/*
 * Keeps a JSON object as an ordered map of property names to values, and gives subclasses typed
 * read and write access to it. Jackson fills the map through the any-setter add and writes it out
 * through the any-getter map, so encode produces exactly the stored entries. Writes go through
 * _put, which stores enums, dates, time zones and locales as strings. Reads go through _get,
 * _getList and _getMap, which turn stored strings and numbers back into the requested type, or
 * wrap nested maps in a JsonData subclass by calling that class's static wrap method. A shared
 * cache of valueOf methods, grown as needed, backs the string-to-number conversions.
 */
package oracle.odc.importprocessor.email.google.api.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for JSON data that is backed by a property map.
 */
public abstract class JsonData {

    /**
     * Writes offset date-times with milliseconds and a colon-separated offset. The xxx pattern
     * gives +00:00 at UTC rather than Z, so this text differs from the ISO_INSTANT form used for
     * Instant values.
     */
    private static final DateTimeFormatter CUSTOM_OFFSET_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

	/**
	 * The property map.
	 */
	private Map<String, Object> propertyMap;

	/**
	 * Default Constructor.
	 */
	protected JsonData() {
		// LinkedHashMap keeps insertion order, so encoded JSON lists the properties in the order
		// they were added.
		this.propertyMap = new LinkedHashMap<String, Object>();
	}

	/**
	 * Constructor that accepts the property map.
	 * 
	 * @param from The property map used to copy the Map data.
	 */
	protected JsonData(Map<String, Object> from) {
		// Copies rather than shares, so later changes to from do not show in this instance.
		this(from, false);
	}

	/**
	 * Constructor that accepts the property map.
	 * 
	 * @param from The property map used to copy the Map data.
	 * 
	 * @param wrap If the 'from' Map is to be set instead of copied.
	 */
	protected JsonData(Map<String, Object> from, boolean wrap) {
		// Wrapping stores from itself, so this instance and the caller see each other's changes.
		if ( wrap ) {
			this.propertyMap = from;
			
		} else {
			this.propertyMap = new LinkedHashMap<String, Object>();
			// Deep copy: nested maps, lists and JsonData values become new LinkedHashMaps and
			// ArrayLists, and enums and date types become strings. Any other type throws
			// IllegalStateException, and from must not be null on this path.
			_copy(from, propertyMap);
		}
	}
	
	/**
	 * Gets the internal property map.
	 * 
	 * @return The property map data containing 0 or more key/value pairs.
	 */
	@JsonAnyGetter
	public final Map<String, Object> map() {
		// Returns the live map, not a copy, so callers and Jackson serialization see and change
		// the same entries that the typed accessors use.
		return this.propertyMap;
	}
	
	/**
	 * Adds the key/value pair to the internal map.
	 * 
	 * @param key The map key.
	 * 
	 * @param value The map value.
	 */
	@JsonAnySetter
	public void add(String key, Object value) {
		// Stores the value exactly as given, without the conversion _put applies. Jackson-parsed
		// nested objects therefore arrive as plain maps and lists, which the getters convert when
		// they are read.
		this.propertyMap.put(key, value);		
	}
	
	/**
	 * Transforms the data of this instance to a JSON string.
	 * 
	 * @return The JSON string or <code>null</code>.
	 */
	public String encode() {
	    // Delegates to _toString, which cannot return null here because this instance is not null.
	    return _toString(this);
	}

	/**
	 * Helper method to get the value for the specified key and return it as a class based off the value type.
	 * 
	 * @param key The key to retrieve the value.
	 * 
	 * @param valClass The class of the expected return value.
	 * 
	 * @return The value as a class built off a string, list, map of data, or <code>null</code> is returned.
	 */
	@SuppressWarnings("unchecked")
	protected final <T> T _get(String key, Class<T> valClass) {
		// _getValue returns null for a missing key or a null value. Otherwise the cast checks the
		// converted value: a stored Integer 5 read as Long becomes "5", and Long.valueOf then
		// gives 5L.
		Object val = _getValue(this.propertyMap.get(key), valClass);
		return val != null ? valClass.cast(val) : null;
	}
	
	/**
	 * Helper method used to retrieve list data.
	 * 
	 * @param key The property map key used to retrieve the value.
	 * 
	 * @param valClass The class that the object in the list should be converted to.
	 * 
	 * @return The list of data or <code>null</code> is returned.
	 */
	@SuppressWarnings("unchecked")
	protected final <T> List<T> _getList(String key, Class<T> valClass) {
		// The cast is unchecked. For a JsonData element class the result is a fresh ArrayList of
		// wrappers that share the stored element maps; for any other element class it is the
		// stored list itself.
		Object val = _getValue(this.propertyMap.get(key), valClass);
		return val != null ? (List<T>) val : null;
	}
	
	/**
	 * Helper method used to retrieve map data where the map keys are strings.
	 * 
	 * @param key The property map key used to retrieve the value.
	 * 
	 * @param valClass The class that the object in the map should be converted to.
	 * 
	 * @return The map data or <code>null</code> is returned.
	 */
	@SuppressWarnings("unchecked")
	protected final <V> Map<String, V> _getMap(String key, Class<V> valClass) {
		// Keys become strings through String.valueOf. Unless valClass is Object or a JsonData
		// type, each value is rebuilt through a public String constructor of valClass rather than
		// valueOf, so a stored Long value 7 becomes new Long("7").
		Object val = _getMapValue(this.propertyMap.get(key), valClass);
		return val != null ? (Map<String, V>) val : null;
	}
	
	/**
	 * Helper method used to retrieve map data where the map keys are any value type.
	 * 
	 * @param key The property map key used to retrieve the value.
	 * 
	 * @param keyClass The class that the key value in the map should be converted to.
	 * 
	 * @param valClass The class that the object in the map should be converted to.
	 * 
	 * @return The map data or <code>null</code> is returned.
	 */
	@SuppressWarnings("unchecked")
	protected final <K, V> Map<K, V> _getMap(String key, Class<K> keyClass, Class<V> valClass) {
		// Each key is parsed with _parseValue, so key "3" with keyClass Integer becomes 3. Values
		// are converted the same way as in the string-keyed form.
		Object val = _getMapValue(this.propertyMap.get(key), keyClass, valClass);
		return val != null ? (Map<K, V>) val : null;
	}

	/**
	 * Puts (i.e. <code>set</code>) a specific value to this instance.
	 * 
	 * @param key The key where the value is to be stored.
	 * 
	 * @param val The value to be stored.
	 */
	protected <T> void _put(String key, T val) {
		// With copy false, maps and lists are stored by reference, and a JsonData value is stored
		// as its own property map, so later changes on either side show through. Enums, Instant,
		// OffsetDateTime, TimeZone and Locale are stored as strings.
		Object value = _checkAndCopy(val, false);
		this.propertyMap.put(key, value);		
	}

	/**
	 * The primitive->object map of outer classes.
	 */
	private static final Map<Class<?>, Class<?>> PRIMITIVE_MAP;

	/**
	 * The value->object map of outer classes for either the valueOf or construct methods.
	 */
	private static final Map<Class<?>, Method> VALUE_OF_MAP;
	
	static {
		// Lets _parseValue map a primitive class such as int to its wrapper class before it looks
		// up a conversion.
		Map<Class<?>, Class<?>> tmpPrims = new HashMap<Class<?>, Class<?>>();

		tmpPrims.put(Boolean.TYPE, Boolean.class);
		tmpPrims.put(Character.TYPE, Character.class);
		tmpPrims.put(Byte.TYPE, Byte.class);
		tmpPrims.put(Short.TYPE, Short.class);
		tmpPrims.put(Integer.TYPE, Integer.class);
		tmpPrims.put(Long.TYPE, Long.class);
		tmpPrims.put(Float.TYPE, Float.class);
		tmpPrims.put(Double.TYPE, Double.class);
		PRIMITIVE_MAP = Collections.unmodifiableMap(tmpPrims);
		
		// To ensure "valueOf" is called on the proper "class".
		Map<Class<?>, Method> tmpValueOf = new ConcurrentHashMap<Class<?>, Method>();
		// Seeds valueOf(String) for the numeric wrappers only. Boolean is not seeded because
		// _parseValue handles it before it consults this map.
		try {
			tmpValueOf.put(Byte.class, Byte.class.getMethod("valueOf", String.class));
			tmpValueOf.put(Short.class, Short.class.getMethod("valueOf", String.class));
			tmpValueOf.put(Integer.class, Integer.class.getMethod("valueOf", String.class));
			tmpValueOf.put(Long.class, Long.class.getMethod("valueOf", String.class));
			tmpValueOf.put(Float.class, Float.class.getMethod("valueOf", String.class));
			tmpValueOf.put(Double.class, Double.class.getMethod("valueOf", String.class));

		} catch ( Throwable t ) {
		}
		
		// Kept as a mutable ConcurrentHashMap because _parseNumber and _parseValue add entries
		// later, from any thread, with putIfAbsent.
		VALUE_OF_MAP = tmpValueOf;
	}
	
	/**
	 * Transforms the data of the given instance to a JSON string.
	 * 
	 * @return The JSON string or <code>null</code>.
	 */
	public static String _toString(JsonData jsonData) {
		// A null instance yields a null reference rather than the JSON text null.
		if ( jsonData == null ) {
			return null;

		} else {
			// A new ObjectMapper is created on every call. Serialization goes through the
			// @JsonAnyGetter map, so the output holds the property map entries, and any failure is
			// rethrown unchecked with the runtime class name.
			ObjectMapper objectMapper = new ObjectMapper();

			try {
				return objectMapper.writeValueAsString(jsonData);
				
			} catch ( Throwable t ) {
				throw new RuntimeException("Unable to transform data of instance '" + jsonData.getClass().getSimpleName() + "' to a JSON string", t);
			}
		}
	}

	/**
	 * Parses a string into a {@link java.lang.Boolean} value.
	 * 
	 * @param str The value to be parsed.
	 * 
	 * @return The calculated value. If the string is <code>null</code> or empty, {@link Boolean#FALSE} is returned.
	 */
	protected static Boolean _parseBoolean(String str) {
		// Defaults to FALSE, so a null or blank string reads as false.
		return _parseBoolean(str, Boolean.FALSE);
	}

	/**
	 * Parses a string into a {@link java.lang.Boolean} value.
	 * 
	 * @param str The value to be parsed.
	 * 
	 * @param def The default value to be returned if the string is <code>null</code> or empty.
	 * 
	 * @return The calculated {@link java.lang.Boolean}. If the string is <code>null</code> or empty, the specified default value is returned.
	 */
	protected static Boolean _parseBoolean(String str, Boolean def) {
		Boolean value = null;
		// The trimmed string is used from here on, so " yes " is treated as "yes".
		if ( str != null && (str = str.trim()).length() > 0 ) {
			// Strings that start with a digit are tried as integers first: "0" gives FALSE and "2"
			// gives TRUE. A leading sign, as in "-1", skips this step and takes the text path,
			// which gives false.
			if ( Character.isDigit(str.charAt(0)) ) {
				try {
					Integer i = Integer.valueOf(str);
					value = (i.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE);

				} catch ( NumberFormatException e ) {
					value = null;
				}
			}

			if ( value == null ) {
				String upper = str.toUpperCase();
				// Matches TRUE, YES or ON regardless of case. Any other text gives false, never
				// null, so def applies only to null or blank input.
				value = (upper.equals("TRUE") || upper.equals("YES") || upper.equals("ON"));
			}
		}

		if ( value == null ) {
			value = def.booleanValue();
		}

		return value;
	}

	/**
	 * Parses a string into a numeric value of the specified class number type.
	 * 
	 * @param numClass The class number type to parse.
	 * 
	 * @param str The string to be parsed.
	 * 
	 * @return The parse numeric value of the specified class number type. If the string is <code>null</code> or empty, a null value is return.
	 */
	protected static <T extends Number> T _parseNumber(Class<T> numClass, String str) {
		// With a null default, blank input yields null.
		return _parseNumber(numClass, str, null);
	}

	/**
	 * Parses a string into a numeric value of the specified class number type.
	 * 
	 * @param numClass The class number type to parse.
	 * 
	 * @param str The string to be parsed.
	 * 
	 * @param def The default value to be returned if the string is <code>null</code> or empty, or no value can be determined.
	 * 
	 * @return The parse numeric value of the specified class number type. If no value can be determined, the specified default value is returned.
	 */
	protected static <T extends Number> T _parseNumber(Class<T> numClass, String str, T def) {
		T value = null;
		if ( str != null && (str = str.trim()).length() > 0 ) {
			Method valueOf = null;
			
			// The cached valueOf is used first. A string that the method rejects, such as "12x"
			// for Integer, makes _invoke throw RuntimeException instead of returning def.
			if ( (valueOf = VALUE_OF_MAP.get(numClass)) != null ) {
				value = _invoke(valueOf, str);
				
			} else {
				try {
					// Number classes not yet cached are looked up by a public static
					// valueOf(String) and then cached. A class without one, such as BigInteger,
					// gets no value, and def is returned.
					valueOf = numClass.getMethod("valueOf", String.class);
					
				} catch ( Throwable t ) {
					valueOf = null;
				}

				if ( valueOf != null ) {
					VALUE_OF_MAP.putIfAbsent(numClass, valueOf);
					value = _invoke(valueOf, str);
				}
			}
		}

		if ( value == null ) {
			value = def;
		}

		return value;
	}
	
	/**
	 * Parses the string value into an object of the provided class.
	 * 
	 * @param strValue The string value to parse.
	 * 
	 * @param clz The class of the object.
	 * 
	 * @return The object created from parsing the string value. Note that <code>String</code> returns the same value, Number types return their respective parsed values,
	 *         {@link Boolean} are resolved with the {@link #_parseBoolean(String, Boolean)} method, {@link Instant} and {@link OffsetDateTime} are parsed, but the results
	 *         may vary depending on the format of the parsed value, {@link TimeZone} uses the {@link TimeZone#getTimeZone(String)} method, and Enums are matched by their
	 *         string value or resolved with the {@link #_get(Class, String)} method. Otherwise, all other types will attempt to call <code>valueOf</code> or
	 *         <code>constructor</code> method.
	 */
	protected static <T> T _parseValue(String strValue, Class<T> clz) {
		return _parseValue(strValue, clz, null);
	}

	/**
	 * Parses the string value into an object of the provided class.
	 * 
	 * @param strValue The string value to parse.
	 * 
	 * @param clz The class of the object.
	 * 
	 * @param defaultValue The default value if the string value is <code>null</code> or empty, or no value can be determined.
	 * 
	 * @return The object created from parsing the string value. Note that <code>String</code> returns the same value, Number types return their respective parsed values,
	 *         {@link Boolean} are resolved with the {@link #_parseBoolean(String, Boolean)} method, {@link Instant} and {@link OffsetDateTime} are parsed, but the results
	 *         may vary depending on the format of the parsed value, {@link TimeZone} uses the {@link TimeZone#getTimeZone(String)} method, and Enums are matched by their
	 *         string value or resolved with the {@link #_get(Class, String)} method. Otherwise, all other types will attempt to call <code>valueOf</code> or
	 *         <code>constructor</code> method.
	 */
	protected static <T> T _parseValue(String strValue, Class<T> clz, T defaultValue) {
		// Blank input and a null class both return the default without parsing. Every branch below
		// parses the trimmed string.
		if ( strValue == null || (strValue = strValue.trim()).length() == 0 ) {
			return defaultValue;

		} else if ( clz == null ) {
			return defaultValue;
		}

		Method valueOfMethod = null;
		// Primitive targets use their wrapper class, so int.class follows the Integer valueOf
		// path.
		Class<?> clazz = clz.isPrimitive() ? PRIMITIVE_MAP.get(clz) : clz;

		@SuppressWarnings("unchecked")
		T result = null;
		if ( clazz.equals(String.class) ) {
			@SuppressWarnings("unchecked")
			T strResult = (T) strValue;
			result = strResult;

		} else if ( clazz.equals(Boolean.class) ) {
			// The default is turned into a Boolean through its string form, so a Boolean default
			// keeps its value.
			if ( defaultValue != null ) {
				@SuppressWarnings("unchecked")
				T boolResult = (T) _parseBoolean(strValue, Boolean.valueOf(String.valueOf(defaultValue)));
				result = boolResult;

			} else {
				@SuppressWarnings("unchecked")
				T boolResult = (T) _parseBoolean(strValue);
				result = boolResult;
			}

		} else if ( clazz.equals(Instant.class) ) {
			// Tries the UTC form ending in Z first, then falls back to a string with an offset and
			// converts it to the same instant. If both parsers fail, the second parser's exception
			// propagates.
			try {
				@SuppressWarnings("unchecked")
				T inst = (T) Instant.parse(strValue);
				result = inst;
				
			} catch ( Throwable t ) {				
				OffsetDateTime odt = OffsetDateTime.parse(strValue);
				
				@SuppressWarnings("unchecked")
				T inst = (T) odt.toInstant();
				result = inst;
			}

		} else if ( clazz.equals(OffsetDateTime.class) ) {
			// Parses the string and keeps its offset. If that fails, the string is read as an
			// Instant and placed at UTC, and a failure there propagates.
			try {				
				@SuppressWarnings("unchecked")
				T odt = (T) OffsetDateTime.parse(strValue);
				result = odt;
				
			} catch ( Throwable t ) {
				Instant inst = Instant.parse(strValue);

				@SuppressWarnings("unchecked")
				T odt = (T) inst.atOffset(ZoneOffset.UTC);
				result = odt;
			}

		} else if ( clazz.equals(TimeZone.class) ) {
			// TimeZone.getTimeZone returns GMT for an unknown id rather than null, so the default
			// is not applied for time zones.
			@SuppressWarnings("unchecked")
			T tzResult = (T) TimeZone.getTimeZone(strValue);
			result = tzResult;

		} else if ( clazz.equals(Locale.class) ) {
			// Locale.forLanguageTag expects a BCP 47 tag such as en-US.
			@SuppressWarnings("unchecked")
			T tzResult = (T) Locale.forLanguageTag(strValue);
			result = tzResult;

		} else if ( clz.isEnum() ) {
			// Enum text is first matched exactly, including case, against each constant's
			// toString. If nothing matches, the enum's static get(String) is called, and an enum
			// without that method throws RuntimeException.
			T[] values = clz.getEnumConstants();
			for (T value : values) {
				if ( strValue.equals(value.toString()) ) {
					result = value;
					break;
				}
			}

			if ( result == null ) {
				result = _get(clz, strValue);
			}

		} else if ( (valueOfMethod = VALUE_OF_MAP.get(clazz)) != null ) {
			result = _invoke(valueOfMethod, strValue);

		} else {
			try {
				// getDeclaredMethod looks only at clz itself, so an inherited valueOf is not
				// found. A method that is found is cached under the wrapper class and invoked
				// statically.
				valueOfMethod = clz.getDeclaredMethod("valueOf", String.class);

			} catch ( Throwable t ) {
				valueOfMethod = null;
			}

			if ( valueOfMethod != null ) {
				VALUE_OF_MAP.putIfAbsent(clazz, valueOfMethod);
				result = _invoke(valueOfMethod, strValue);

			} else {
				// With no valueOf(String), a public String constructor is used instead, so
				// BigInteger "123" becomes new BigInteger("123"). A class without such a
				// constructor causes a RuntimeException.
				result = (T) _construct(clazz, strValue);
			}
		}

		// Only a null result from the conversion falls back to the default; exceptions are not
		// caught here.
		if ( result == null ) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Copies the data from the source and puts it into the target. If any embedded <code>maps</code> or <code>list</code> are encountered, they are also
	 * copied properly.
	 * 
	 * @param map The object to copy.
	 * 
	 * @param to The destination map.
	 */
	@SuppressWarnings("unchecked")
	private static void _copy(Map<String, Object> map, Map<String, Object> to) {
		String key = null;
		Object val = null;

		// Keys are kept as they are, in the source's iteration order. Each value is converted with
		// copy true, so nothing nested is shared with the source.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			key = entry.getKey();
			val = entry.getValue();
			
			val = _checkAndCopy(val, true);
			to.put(key, val);
		}
	}

	/**
	 * Copies the List data to the provided list.
	 * 
	 * @param list The data list to copy.
	 * 
	 * @param to The destination list.
	 */
	private static void _copy(List<Object> list, List<Object> to) {
		// Element order is preserved, and each element is deep-copied in the same way as map
		// values.
		for (Object val : list) {
			val = _checkAndCopy(val, true);
			to.add(val);
		}
	}

	/**
	 * Converts the property map retrieved value to the specified class type. If the value does not exist, null is returned. If the class is a
	 * {@link JsonData} class, then map values (and lists of map values) are wrapped with the <code>wrap</code> method of that class.
	 * 
	 * @param val The propertyMap value retrieved from the internal map with the given key.
	 * 
	 * @param valClass The class type to return the value as.
	 * 
	 * @return If no value can be retrieved, then null is returned. Otherwise, the value is returned as is if the value class is {@link Object} or the value is
	 *         an instance of {@link JsonData}, {@link Map} or {@link List} (wrapped when a {@link JsonData} class is specified), or the value is parsed from its string form.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Object _getValue(Object val, Class<T> valClass) {
		// Checks run in this order. An Object target returns the stored value unconverted.
		// JsonData values, maps and lists pass through unless a JsonData target asks for wrapping.
		// Any other value is converted through its string form.
		Object newVal = null;
		if ( val == null ) {
			newVal = null;

		} else if ( valClass.equals(Object.class) ) {
			newVal = val;
		
		/**
		 * If the value is another Json Object.
		 */
		} else if ( val instanceof JsonData ) {
			newVal = val;

		} else if ( val instanceof Map ) {
			newVal = val;

			// Wrapping calls the target's static wrap, which shares the stored map, so changes
			// made through the wrapper update this instance.
			if ( JsonData.class.isAssignableFrom(valClass) ) {
				newVal = _wrap(valClass, (Map<String, Object>) val);
			}

		} else if ( val instanceof List ) {
			newVal = val;

			// Every element is cast to a Map for wrapping. The list is rebuilt on each call, but
			// its wrappers share the stored element maps.
			if ( JsonData.class.isAssignableFrom(valClass) ) {
				List<T> list = new ArrayList<T>();

				for (Object obj : (List<Object>) val) {
					list.add(_wrap(valClass, (Map<String, Object>) obj));
				}

				newVal = list;
			}

		} else {
			// A stored Integer 42 read as String gives "42". A blank string gives null, because
			// _parseValue trims it and returns its null default.
			newVal = _parseValue(String.valueOf(val), valClass);
		}

		return newVal;
	}

	/**
	 * Converts the property map retrieved value into a map with string keys and values of the specified class type. If the value does not exist, null is returned.
	 * If the class is a {@link JsonData} class, then each map entry value is wrapped with the <code>wrap</code> method of that class.
	 * 
	 * @param val The propertyMap value retrieved from the internal map with the given key.
	 * 
	 * @param valClass The class type to return the value as.
	 * 
	 * @return If no value can be retrieved, then null is returned. Otherwise, the value is returned as is if the value class is {@link Object} or the value is an
	 *         instance of {@link JsonData}. Otherwise, a new map with the converted entries is returned.
	 * 
	 * @throws IllegalStateException If the value is not a {@link Map}.
	 */
	private static <T> Object _getMapValue(Object val, Class<T> valClass) {
		Object newVal = null;
		if ( val == null ) {
			newVal = null;

		} else if ( valClass.equals(Object.class) ) {
			newVal = val;

		} else if ( val instanceof JsonData ) {
			newVal = val;

		} else {
			if ( val instanceof Map ) {
				// A new LinkedHashMap keeps the source order. Keys that turn into the same string
				// overwrite earlier entries, so Integer 1 and String "1" collapse into one entry.
				Map<String, T> tmpMap = new LinkedHashMap<String, T>();
				String key = null;
				T value = null;

				for (Object entry : ((Map<Object, Object>) val).entrySet()) {
					key = String.valueOf(((Map.Entry<Object, Object>) entry).getKey());

					if ( JsonData.class.isAssignableFrom(valClass) ) {
						value = _wrap(valClass, (Map<String, Object>) ((Map.Entry<Object, Object>) entry).getValue());

					} else if ( valClass.equals(Object.class) ) {
						value = valClass.cast(((Map.Entry<Object, Object>) entry).getValue());

					} else {
						value = _construct(valClass, String.valueOf(((Map.Entry<Object, Object>) entry).getValue()));
					}

					tmpMap.put(key, value);
				}

				newVal = tmpMap;

			} else {
				// A value that is neither a map nor a JsonData is rejected rather than converted.
				throw new IllegalStateException("Value is not a Map object: " + val.getClass());
			}
		}

		return newVal;
	}

	/**
	 * Converts the property map retrieved value into a map with keys and values of the specified class types. If the value does not exist, null is returned.
	 * If the value class is a {@link JsonData} class, then each map entry value is wrapped with the <code>wrap</code> method of that class.
	 * 
	 * @param val The propertyMap value retrieved from the internal map with the given key.
	 * 
	 * @param keyClass The class type to return the key value as.
	 * 
	 * @param valClass The class type to return the value as.
	 * 
	 * @return If no value can be retrieved, then null is returned. Otherwise, the value is returned as is if the value class is {@link Object} or the value is an
	 *         instance of {@link JsonData}. Otherwise, a new map with the converted entries is returned.
	 * 
	 * @throws IllegalStateException If the value is not a {@link Map}.
	 */
	@SuppressWarnings("unchecked")
	private static <K, V> Object _getMapValue(Object val, Class<K> keyClass, Class<V> valClass) {
		Object newVal = null;
		if ( val == null ) {
			newVal = null;

		} else if ( valClass.equals(Object.class) ) {
			newVal = val;

		} else if ( val instanceof JsonData ) {
			newVal = val;

		} else {
			if ( val instanceof Map ) {
				Map<K, V> tmpMap = new LinkedHashMap<K, V>();
				K key = null;
				V value = null;

				for (Object entry : ((Map<Object, Object>) val).entrySet()) {
					// Keys that parse to the same value collapse into one entry, and the later
					// entry wins.
					key = _parseValue(String.valueOf(((Map.Entry<Object, Object>) entry).getKey()), keyClass);

					if ( JsonData.class.isAssignableFrom(valClass) ) {
						value = _wrap(valClass, ((Map<String, Object>) ((Map.Entry<Object, Object>) entry).getValue()));

					} else if ( valClass.equals(Object.class) ) {
						value = valClass.cast(((Map.Entry<Object, Object>) entry).getValue());

					} else {
						value = _construct(valClass, String.valueOf(((Map.Entry<Object, Object>) entry).getValue()));
					}

					tmpMap.put(key, value);
				}

				newVal = tmpMap;

			} else {
				throw new IllegalStateException("Value is not a Map object: " + val.getClass());
			}
		}

		return newVal;
	}

	/**
	 * Checks the object type and if it's a collection, it's copied into a new collection via the <code>_copy</code> methods.
	 * 
	 * @param val The object to check and copy if necessary.
	 * 
	 * @param copy If the object is a collection (i.e. Map or List), then it is copied into a new instance if the value is <code>true</code>. Otherwise, the collection is
	 *        reused.
	 * 
	 * @return The appropriate instance based on the elements of the processed object.
	 */
	@SuppressWarnings("unchecked")
	private static Object _checkAndCopy(Object val, boolean copy) {
		// Plain scalars pass through unchanged. BigDecimal is excluded here, matches no later
		// branch, and so reaches the IllegalStateException at the end.
		if ( val == null ||
		     ((val instanceof Number) && !(val instanceof BigDecimal)) ||
		     (val instanceof Boolean) ||
		     (val instanceof String) ||
		     (val instanceof Character) ) {
			
		// Check for an enum which may require special serialization.
		} else if ( val instanceof Enum ) {
			// An enum is stored as its getNameValue string when the enum declares that method, and
			// as name() otherwise.
			Object tmpVal = _getNameValue((Enum<?>) val);

			if ( tmpVal == null ) {
				tmpVal = ((Enum<?>) val).name();
			}

			val = tmpVal;

		} else if ( val instanceof CharSequence ) {
			// Other CharSequence types, such as StringBuilder, are stored as immutable String
			// snapshots.
			val = val.toString();

		} else if ( val instanceof JsonData ) {
			// A JsonData value is always stored as a plain property map, deep-copied when copy is
			// true and shared when it is false.
			if ( copy ) {
				Map<String, Object> newVal = new LinkedHashMap<String, Object>();
				_copy(((JsonData) val).propertyMap, newVal);
				val = newVal;

			} else {
				val = ((JsonData) val).propertyMap;
			}

		} else if ( val instanceof Map ) {
			if ( copy ) {
				Map<String, Object> newVal = new LinkedHashMap<String, Object>();
				_copy((Map<String, Object>) val, newVal);
				val = newVal;
			}

		} else if ( val instanceof List ) {
			if ( copy ) {
				List<Object> newVal = new ArrayList<Object>();
				_copy((List<Object>) val, newVal);
				val = newVal;
			}

		} else if ( val instanceof Instant ) {
			// An Instant becomes ISO-8601 UTC text ending in Z, with fractional seconds written
			// only when they are non-zero.
			val = DateTimeFormatter.ISO_INSTANT.format((Instant) val);

		} else if ( val instanceof OffsetDateTime ) {
			val = CUSTOM_OFFSET_DATE_TIME.format((OffsetDateTime) val);		
		
		} else if ( val instanceof TimeZone ) {
			val = ((TimeZone) val).getID();

		} else if ( val instanceof Locale ) {
	        val = ((Locale) val).toLanguageTag();
	        
		} else {
			// Any other type is refused, so only the handled value types reach the map.
			throw new IllegalStateException("Illegal type in JsonObject: " + val.getClass());
		}

		return val;
	}

	/**
	 * Invokes the method with the single String argument.
	 * 
	 * @param method The method to invoke.
	 * 
	 * @param value The value to be converted.
	 * 
	 * @return The calculated value based on the invocation of the method provided.
	 */
	private static <T> T _invoke(Method method, String value) {
		try {
			@SuppressWarnings("unchecked")
			T result = (T) method.invoke(null, value);
			return result;

		} catch ( Throwable t ) {
			throw new RuntimeException(String.format("Unable to determine valueOf {%s} to a {%s} class.", value, method.getDeclaringClass()), t);
		}
	}
	
	/**
	 * Creates a new instance of the given class with a single String constructor.
	 * 
	 * @param clz The class to be constructed.
	 * 
	 * @param strValue The string used to build the value.
	 * 
	 * @return The created instance of the specified class.
	 */
	private static <T> T _construct(Class<T> clz, String strValue) {
		if ( clz == null ) {
			throw new NullPointerException("The 'clz' argument cannot be null.");
		}

		try {
			// Only a public constructor that takes a single String qualifies.
			Constructor<? extends T> con = clz.getConstructor(String.class);
			return con.newInstance(strValue);

		} catch ( Throwable t ) {
			throw new RuntimeException(String.format("Unable to construct instance of {%s} class for value {%s}.", clz, strValue), t);
		}
	}

	/**
	 * Wraps the Property data into a new instance of the specified JsonData class.
	 * 
	 * @param clz The class type to create and wrap the data.
	 * 
	 * @param map The map data to wrap.
	 * 
	 * @return The instance of the new wrapped class.
	 */
	@SuppressWarnings("rawtypes")
	private static <T> T _wrap(Class<T> clz, Map map) {
		if ( clz == null ) {
			throw new NullPointerException("The 'clz' argument cannot be null.");
		}

		try {
			// clz must itself declare a static wrap(Map), as the model subclasses do.
			Method wrap = clz.getDeclaredMethod("wrap", Map.class);
			return clz.cast(wrap.invoke(null, map));

		} catch ( Throwable t ) {
			throw new RuntimeException(String.format("Unable to construct instance of {%s} class from map data.", clz), t);
		}
	}
	
	/**
	 * Gets an enum for a class with the provided String value.
	 *
	 * @param clz The class to be constructed.
	 *
	 * @param strValue The string used to build the value.
	 *
	 * @return The created instance of the specified class.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> T _get(Class<T> clz, String strValue) {
		if ( clz == null ) {
			throw new NullPointerException("The 'clz' argument cannot be null.");
		}

		try {
			// The enum must declare a static get(String). A null return passes the cast, and
			// _parseValue then falls back to its default.
			Method wrap = clz.getDeclaredMethod("get", String.class);
			return clz.cast(wrap.invoke(null, strValue));

		} catch ( Throwable t ) {
			throw new RuntimeException(String.format("Unable to construct instance of {%s} class for value {%s}.", clz, strValue), t);
		}
	}
	
	/**
	 * Handles enums that are decorated with specific String values.
	 * 
	 * @param theEnum The Enum to be processed.
	 * 
	 * @return The result of the enum's <code>getNameValue</code> call, or <code>null</code> if the enum has no such method.
	 */
	private static String _getNameValue(Enum<?> theEnum) {
		try {
			Class<?> clz = theEnum.getClass();
			// The method is looked up on the constant's runtime class. NoSuchMethodException means
			// there is no custom name, while any other failure, including a non-String return, is
			// rethrown.
			Method wrap = clz.getDeclaredMethod("getNameValue");
			return (String) wrap.invoke(theEnum);

		} catch ( java.lang.NoSuchMethodException e ) {
			return null;
			
		} catch ( Throwable t ) {
			throw new RuntimeException(String.format("Unable to invoke 'getNameValue' on enum of {%s} class for value {%s}.", theEnum.getClass(), theEnum), t);
		}
	}
}
