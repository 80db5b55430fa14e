/*
 * Provides static string helpers: joining arrays and lists with a delimiter, splitting on a
 * character, trimming a chosen character, counting characters, encoding strings into one byte
 * array, and parsing strings into booleans, numbers, enums or other types. Every join overload
 * ends in one of three workers that append a delimiter after each element and then cut the final
 * one off. The parsers share two tables built once in static initializers: primitive classes map
 * to their wrappers, and wrapper classes map to their reflective valueOf(String) methods, with a
 * public String constructor used for any other type. A private growable byte stream collects the
 * encoded bytes for getBytes.
 */
package oracle.odc.util;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * This class provides convenience methods which perform common String 
 * operations.
 *
 */
public final class StringUtil {
  
  
  /** 
   * The system specific line separator.
   */
  public static final String NEWLINE = System.lineSeparator();
  
  /** 
   * An empty string.
   */
  public static final String EMPTY_STRING = "";
  
  
  /** 
   * An empty array of strings.
   */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  
  /** 
   * An empty array of bytes.
   */
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  
  
  /** 
   * The default character used to join objects together in a string.
   */
  public static final char DEFAULT_JOIN_DELIMITER = ',';
  
  
  /**
   * A map from a primitive type to a wrapper class.
   */
  private static final Map<Class<?>, Class<?>> PRIMITIVE_MAP;
  static {
    // The table is filled here and then wrapped unmodifiable, so after class initialization it is
    // only ever read.
    final Map<Class<?>, Class<?>> map = new HashMap<>();
    
    // Keys are the primitive class objects such as int.class, so a caller passing int.class to
    // parseNumber or parseValue is served by Integer's methods.
    map.put(Boolean.TYPE, Boolean.class);
    map.put(Character.TYPE, Character.class);
    map.put(Byte.TYPE, Byte.class);
    map.put(Short.TYPE, Short.class);
    map.put(Integer.TYPE, Integer.class);
    map.put(Long.TYPE, Long.class);
    map.put(Float.TYPE, Float.class);
    map.put(Double.TYPE, Double.class);
    
    PRIMITIVE_MAP = Collections.unmodifiableMap(map);
  }
  
  
  /**
   * A map from a class to a non-string value resolution method.
   */
  private static final Map<Class<?>, Method> VALUE_OF_MAP;
  static {
    // Boolean, String and Character are absent as well as Byte; parseValue handles Boolean and
    // String itself and sends any type missing here to its String constructor.
    final Map<Class<?>, Method> map = new HashMap<>();
    
    // Any reflective failure is swallowed and leaves the entries added before it; a type not found
    // here simply takes the constructor path in parseValue.
    try {
      // Byte is handled as a special case.
      map.put(Short.class, Short.class.getMethod("valueOf", String.class));
      map.put(Integer.class, Integer.class.getMethod("valueOf", String.class));
      map.put(Long.class, Long.class.getMethod("valueOf", String.class));
      map.put(Float.class, Float.class.getMethod("valueOf", String.class));
      map.put(Double.class, Double.class.getMethod("valueOf", String.class));
    } catch (Throwable t) {
      // Error can be ignored.
    }
    
    VALUE_OF_MAP = Collections.unmodifiableMap(map);
  }
  
  
  /**
   * Joins the given string tokens using commas and returns the 
   * joined String.
   * 
   * @param strs          The string tokens to be joined.
   * 
   * @return              The joined String.
   */
  public static String joinStrings(final String... strs) {
    return join(DEFAULT_JOIN_DELIMITER, strs);
  }
  
  
  /**
   * Joins the given string tokens using the character delimiter 
   * and returns the joined String.
   * 
   * @param delimiter     The character to use for the
   *                      join delimiter.
   * @param strs          The string tokens to be joined.
   * 
   * @return              The joined String.
   */
  public static String join(final char delimiter, final String... strs) {
    // Concatenating with an empty string turns the char into a one-character delimiter string for
    // the String overload.
    return join(delimiter + "", strs);
  }
  

  /**
   * Joins the given string tokens using the string delimiter 
   * and returns the joined String.
   * 
   * @param delimiter     The string to use for the
   *                      join delimiter.
   * @param strs          The string tokens to be joined.
   * 
   * @return              The joined String.
   */
  public static String join(String delimiter, final String... strs) {
    // A null or empty array gives the empty string, whatever the delimiter.
    if (strs == null || strs.length == 0) {
      return EMPTY_STRING;
    }    
    
    // A null delimiter falls back to a comma.
    if (delimiter == null) {
      delimiter = DEFAULT_JOIN_DELIMITER + "";
    }
    
    // The capacity is only a starting guess of 32 characters plus one delimiter per element; the
    // builder grows on its own if that is too small.
    int len = (strs.length * 32) + strs.length * delimiter.length();
    final StringBuilder buffer = new StringBuilder(len);
    
    // A null element adds nothing but still gets its delimiter, so positions are kept: {"a", null,
    // "b"} becomes "a,,b,".
    for (final String str: strs) {
      if (str != null) {
        buffer.append(str);
      }
      buffer.append(delimiter);
    }
    
    len = buffer.length();
    // Removing the trailing delimiter turns "a,,b," (length 5) into "a,,b".
    if (len >=  delimiter.length()) {
      buffer.setLength(len - delimiter.length());
    }
        
    return buffer.toString();
  }
  
  
  /**
   * Joins the given objects using commas and returns the 
   * joined String.
   * 
   * @param objs          The custom objects to be joined.
   * 
   * @return              The joined String.
   */
  public static String join(final Object... objs) {
    // Goes through the char overload and then the String worker, so the result is the same as
    // join(",", objs).
    return join(DEFAULT_JOIN_DELIMITER, objs);
  }
  
  
  /**
   * Joins the given string tokens using the character delimiter 
   * and returns the joined String.
   * 
   * @param delimiter     The character to use for the
   *                      join delimiter.
   * @param objs          The custom objects to be joined.
   * 
   * @return              The joined String.
   */
  public static String join(final char delimiter, final Object... objs) {
    return join(delimiter + "", objs);
  }
  

  /**
   * Joins the given string tokens using the string delimiter 
   * and returns the joined String.
   * 
   * @param delimiter     The string to use for the
   *                      join delimiter.
   * @param objs          The custom objects to be joined.
   * 
   * @return              The joined String.
   */
  public static String join(String delimiter, final Object... objs) {
    if (objs == null || objs.length == 0) {
      return EMPTY_STRING;
    }    
    
    if (delimiter == null) {
      delimiter = DEFAULT_JOIN_DELIMITER + "";
    }
    
    int len = (objs.length * 32) + objs.length * delimiter.length();
    final StringBuilder buffer = new StringBuilder(len);
    
    // Non-null objects are rendered with String.valueOf, i.e. their toString; nulls leave an empty
    // slot between delimiters.
    for (final Object obj: objs) {
      if (obj != null) {
        buffer.append(String.valueOf(obj));
      }
      buffer.append(delimiter);
    }
    
    len = buffer.length();
    // As in the String worker, only the delimiter appended after the last element is removed.
    if (len >=  delimiter.length()) {
      buffer.setLength(len - delimiter.length());
    }
        
    return buffer.toString();
  }
  
  
  /**
   * Joins the given string tokens using commas and returns the 
   * joined String.
   * 
   * @param data          The data to be joined.
   * 
   * @return              The joined String.
   */
  public static <T> String join(final List<T> data) {
    // The null converter is replaced by String.valueOf inside the worker.
    return join(DEFAULT_JOIN_DELIMITER, data, null);
  }
  
  

  /**
   * Joins the given string tokens using commas and returns the 
   * joined String.
   * 
   * @param data                  The data to be joined.
   * @param stringFunction        The function which will handle converting
   *                              from an object to a String.
   * 
   * @return                      The joined String.
   */
  public static <T> String join(final List<T> data
                               ,final Function<T, String> stringFunction) {
    
    return join(DEFAULT_JOIN_DELIMITER, data, stringFunction);
  }
  
  
  
  /**
   * Joins the given string tokens using the character delimiter 
   * and returns the joined String.
   * 
   * @param delimiter     The character to use for the
   *                      join delimiter.
   * @param data          The data to be joined.
   * 
   * @return              The joined String.
   */
  public static <T> String join(final char delimiter, final List<T> data) {
    return join(delimiter + "", data, null);
  }
  

  /**
   * Joins the given string tokens using the character delimiter 
   * and returns the joined String.
   * 
   * @param delimiter             The character to use for the
   *                              join delimiter.
   * @param data                  The data to be joined.
   * @param stringFunction        The function which will handle converting
   *                              from an object to a String.
   * 
   * @return                      The joined String.
   */
  public static <T> String join(final char delimiter
                               ,final List<T> data
                               ,final Function<T, String> stringFunction) {
    return join(delimiter +"", data, stringFunction);
  }
  


  /**
   * Joins the given string tokens using the string delimiter 
   * and returns the joined String.
   * 
   * @param delimiter     The string to use for the
   *                      join delimiter.
   * @param data          The data to be joined.
   * 
   * @return              The joined String.
   */
  public static <T> String join(final String delimiter, final List<T> data) {
    return join(delimiter, data, null);
  }
  
    

  /**
   * Joins the given string tokens using the string delimiter 
   * and returns the joined String.
   * 
   * @param delimiter             The string to use for the
   *                              join delimiter.
   * @param data                  The data to be joined.
   * @param stringFunction        The function which will handle converting
   *                              from an object to a String.
   * 
   * @return                      The joined String.
   */
  public static <T> String join(String delimiter
                                ,final List<T> data
                                ,Function<T, String> stringFunction) {
    
    // A null or empty list gives the empty string.
    if (data == null || data.size() == 0) {
      return EMPTY_STRING;
    }    
    
    if (delimiter == null) {
      delimiter = DEFAULT_JOIN_DELIMITER + "";
    }
    
    
    // Without a converter each element is rendered with String.valueOf.
    if (stringFunction == null) {
      stringFunction = (x) -> String.valueOf(x) ;
    }
    
    
    int len = (data.size() * 32) + data.size() * delimiter.length();
    final StringBuilder buffer = new StringBuilder(len);
    
    // The converter is called only for non-null elements, so it never has to handle null; a null
    // element leaves an empty slot.
    for (final T obj: data) {
      if (obj != null) {
        buffer.append(stringFunction.apply(obj));
      }
      buffer.append(delimiter);
    }
    
    len = buffer.length();
    // Cuts the delimiter appended after the last element, e.g. "x;y;" becomes "x;y" with ";".
    if (len >=  delimiter.length()) {
      buffer.setLength(len - delimiter.length());
    }
        
    return buffer.toString();
  }
  
  
  /**
   * Breaks the given string into tokens.
   * 
   * @param str           The string to be tokenized.
   * @param delimiter     The delimiter character used for tokenizing
   *                      the string.
   * @return              The string tokens.
   */
  public static String[] tokenize(final String str, final char delimiter) {
    // A null input gives an empty array rather than one empty token.
    if (str == null) {
      return EMPTY_STRING_ARRAY;
    }
    
    String[] strs = null;
    // Leading and trailing delimiters are removed first, so ",a,b," is split as "a,b" and yields
    // no empty end tokens.
    String ctxStr = trim(str, delimiter);
    
    // Get the count of the tokens
    int count = 0, begin = 0, end = -1;
    // First pass only counts delimiters; n delimiters mean n + 1 tokens.
    while ((end = ctxStr.indexOf(delimiter, end + 1)) > -1) {
      ++count;
    }
    
    if (count > 0) {
      strs = new String[++count];
      
      count = 0;
      begin = 0;
      end = 0;
      // Starting the search at index 1 misses nothing, because after the trim the first character
      // is never the delimiter.
      while ((end = ctxStr.indexOf(delimiter, end + 1)) > -1) {
        strs[count] = ctxStr.substring(begin, end);
        // Each token is whitespace-trimmed and interior empty tokens are kept: "a, ,b" with ','
        // gives "a", "" and "b".
        strs[count] = strs[count].trim();
        begin = end + 1;
        ++count;
      }
      
      // The text after the last delimiter becomes the final token.
      strs[count] = ctxStr.substring(begin);
      strs[count] = strs[count].trim();
      
      return strs;
    } else {
      // With no delimiter the whole trimmed string is the single token, so "" gives an array
      // holding one empty string.
      strs = new String[]{ctxStr};
    }

    return strs;
  }
  
  
  /**
   * Trims the given character from the beginning of the string.
   * 
   * @param ctxStr                The string to be modified.
   * @param c                     The character to be trimmed.
   *
   * @return                      The modified string.
   */
  public static String trimBeginning(final String ctxStr, final char c) {
    // A null input gives the empty string.
    if (ctxStr == null) {
      return EMPTY_STRING;
    }
        
    int begin = 0;
    final char[] ctxChars = ctxStr.toCharArray();
    final int len = ctxChars.length;
    
    // Advances past every leading occurrence of c; an all-c string stops at its length.
    for (; begin < len && ctxChars[begin] == c; ++begin)
      ;
    
    
    // The length of the kept remainder: "xxab" with 'x' gives begin 2 and length 2, hence "ab".
    int keptLength = len - begin;          
    // When nothing was removed the original instance is returned.
    return begin > 0 ? new String(ctxChars, begin, keptLength) : ctxStr;
  }
  
  
  /**
   * Trims the given character from the ending of the string.
   * 
   * @param ctxStr                The string to be modified.
   * @param c                     The character to be trimmed.
   *
   * @return                      The modified string.
   */
  public static String trimEnding(final String ctxStr, final char c) {
    if (ctxStr == null) {
      return EMPTY_STRING;
    }
        
    int begin = 0;
    final char[] ctxChars = ctxStr.toCharArray();
    int end = ctxChars.length;
    
    // Steps back over trailing occurrences of c: "abxx" with 'x' stops at end 2, giving "ab".
    for (; end > 0 && ctxChars[end - 1] == c; --end)
      ;
          
    return end < ctxChars.length 
            ? new String(ctxChars, begin, end) : ctxStr;
  }
  
  
  /**
   * Trims the given character from the string.
   * 
   * @param ctxStr                The string to be modified.
   * @param c                     The character to be trimmed.
   *
   * @return                      The modified string.
   */
  public static String trim(final String ctxStr, final char c) {
    if (ctxStr == null) {
      return EMPTY_STRING;
    }
        
    int begin = 0;
    final char[] ctxChars = ctxStr.toCharArray();
    int end = ctxChars.length;
    
    // Both loops stop at begin < end, so for a string made only of c they meet at its length and
    // nothing is read out of bounds.
    for (; begin < end && ctxChars[begin] == c; ++begin) {
    }
    
    for (; begin < end && ctxChars[end - 1] == c; --end) {
    }
    
    // Turns end into the length of the kept range: "xaxx" with 'x' has begin 1 and end 2, so the
    // length is 1 and the result is "a".
    end -= begin;
    // An all-c string becomes a zero-length new String, and an empty input becomes EMPTY_STRING;
    // an unchanged string is returned as the same instance.
    return (begin > 0 || end < ctxChars.length)
            ? new String(ctxChars, begin, end) : begin == ctxChars.length ? EMPTY_STRING : ctxStr;
  }
  
  
  /**
   * Get the count of occurrences for the given character in the 
   * given string.
   * 
   * @param str           The string to be scanned.
   * @param c             The character to be found.
   * 
   * @return              The number of occurrences of the character.
   */
  public static int count(final String str, final char c) {
    int counter = 0;
    if (str != null) {
      // Each search resumes just after the previous hit, so "a,b,,c" with ',' counts 3; a null
      // string counts 0.
      for (int index = -1; (index = str.indexOf(c, index + 1)) >= 0; ++counter)
        ;
    }
    return counter;
  }
  
  
  /**
   * Returns true if the given string is null or empty and false 
   * otherwise.
   * 
   * @param msg           The string to be checked.
   
   * @return              True or false based on whether or not
   *                      the specified string is not null and
   *                      not empty.
   */
  public static boolean isEmpty(String msg) {
    // Only null and zero length count as empty; a string of spaces does not.
    return (msg == null) || (msg.isEmpty());
  }
  
  
  /**
   * Converts multiple strings into a single byte array using 
   * the default character set.
   * 
   * @param strs                  The strings to be converted into
   *                              a single byte array.
   * @return                      The converted byte array.
   */
  public static byte[] getBytes(final String... strs) {
    // The JVM's default charset is used, so the bytes can differ between platforms.
    return getBytes(Charset.defaultCharset(), strs);
  }
  
  
  /**
   * Converts multiple strings into a single byte array using a 
   * character set.
   * 
   * @param charset               The character set used to read
   *                              bytes from strings
   * @param strs                  The strings to be converted into
   *                              a single byte array.
   * @return                      The converted byte array.
   */
  public static byte[] getBytes(final Charset charset, final String... strs) {
    ByteArrayOutputStream buffer = null;
    
    try {
      // The empty check comes first, so a null charset with no strings still returns an empty
      // array.
      if (strs == null || strs.length == 0) {
        return EMPTY_BYTE_ARRAY;
      } else if (charset == null) {
        // This exception is caught by the catch below and reaches the caller wrapped in a
        // RuntimeException.
        throw new IllegalArgumentException("The character set cannot be null");
      }
      
      // The sum of character counts is only the initial capacity; multi-byte encodings make the
      // buffer grow as it is written.
      int size = 0;
      for (final String s: strs) {
        if (s != null) {
          size += s.length();
        }
      }
      
      buffer = new ByteArrayOutputStream(size);
      for (final String s: strs) {
        if (s != null) {
          // OutputStream.write(byte[]) forwards to the overridden write(byte[], int, int), which
          // grows the buffer; null strings are skipped.
          buffer.write(s.getBytes(charset));
        }
      }
      
      return buffer.toByteArray();
    } catch (Throwable t) {
      // Every failure, including the null-charset check above, is reported as an unchecked
      // exception.
      throw new RuntimeException("Error while writing to a memory stream.", t);
    } finally {
      try {
        if (buffer != null) { buffer.close(); }
      } catch (Exception e) {
      }
    }
  }
  
  
  /** 
   * Converts a given string into a non-null value. A null value is
   * converted to an empty string.
   *
   * @param str                   The string to be checked.
   * @return                      The converted string.
   */  
  public static String getNonNullValue(final String str) {
    return str == null ? EMPTY_STRING : str;
  }
  
  
  
  /**  
   * <p>Converts an object of {@code String} type into a {@code Boolean}
   * type. A string holding an integer is converted to {@code false}
   * if the integer is zero and to {@code true} otherwise.
   * In addition, the following keywords are converted to {@code true}. 
   * Note: The keyword is case insensitive.
   * <ul>
   * <li>true</li>
   * <li>yes</li>
   * <li>on</li>
   * </ul>
   * For any other non-empty arguments, a value of {@code false} is returned.
   * If a {@code null} or empty value is given, {@code false} 
   * is returned.
   * </p>
   *                      
   * @param str           The string to be converted
   *
   * @return              The {@code Boolean} value representation
   *                      of the specified object.
   */
  public static Boolean parseBoolean(final String str) {
    // Blank or null input gives FALSE.
    return parseBoolean(str, Boolean.FALSE);
  }
  
  
  /**  
   * <p>Converts an object of {@code String} type into a {@code Boolean}
   * type. A string holding an integer is converted to {@code false}
   * if the integer is zero and to {@code true} otherwise.
   * In addition, the following keywords are converted to {@code true}. 
   * Note: The keyword is case insensitive.
   * <ul>
   * <li>true</li>
   * <li>yes</li>
   * <li>on</li>
   * </ul>
   * For any other non-empty arguments, a value of {@code false} is returned.
   * If a {@code null} or empty string is given, the default value 
   * is returned.
   * </p>
   *                      
   * @param str           The string to be converted
   * @param def           The default value if the string
   *                      is null or empty.
   *
   * @return              The {@code Boolean} value representation
   *                      of the specified object.
   */
  public static Boolean parseBoolean(String str, Boolean def) {    
    Boolean value = null;
    
    // Surrounding whitespace is ignored; blank input falls through to the default.
    if (str != null && (str = str.trim()).length() > 0) {
      
      // Numeric parsing is tried only when the text starts with a digit or a sign followed by a
      // digit, e.g. "-0" gives FALSE and "+5" gives TRUE.
      if (Character.isDigit(str.charAt(0)) 
              || (str.length() >= 2 && 
                    (str.charAt(0) == '+' || str.charAt(0) == '-') &&
                    Character.isDigit(str.charAt(1)))) {
        
        try {
          // Text that starts like a number but is not an int, such as "1.5" or "99999999999",
          // throws here and is passed on to the keyword check.
          Integer i = Integer.valueOf(str);
          value = (i.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE);
        } catch (NumberFormatException nfe) {
        }
      }
      
      if (value == null) {
        final String upper = str.toUpperCase();
        // Upper-casing makes the keywords case-insensitive, so "Yes" and "on" are TRUE and any
        // other text is FALSE.
        value = (upper.equals("TRUE") || upper.equals("YES") || upper.equals("ON"));
      }
    }
    
    if (value == null) {
      // Only null or blank input reaches here with no value, so def must be non-null for such
      // input.
      value = def.booleanValue();
    }
    
    return value;
  }
  
  
  /**
   * Converts an object of {@code String} type into the specified
   * {@link java.lang.Number} object, using the {@code valueOf(String)}
   * method of the target type, or its {@code String} constructor
   * for {@code Byte}.
   * A {@code null} is returned if an unsupported class type is given
   * or if a string value could not be parsed.
   * 
   * @param numClass      The target number type.
   * @param str           The {@code String} representation of 
   *                      the number to be converted.
   * @return             The number representation of the string.
   */
  public static <T extends Number> T parseNumber(Class<T> numClass, final String str) {
    // Returns null when the text is blank or cannot be parsed.
    return parseNumber(numClass, str, null);
  }
  
  
  /**
   * Converts an object of {@code String} type into the specified
   * {@link java.lang.Number} object, using the {@code valueOf(String)}
   * method of the target type, or its {@code String} constructor
   * for {@code Byte}.
   * The default value is returned if an unsupported class type is given
   * or if a string value could not be parsed.
   * 
   * @param numClass      The target number type.
   * @param str           The {@code String} representation of 
   *                      the number to be converted.
   * @param def           The default value.
   * @return             The number representation of the string.
   */
  public static <T extends Number> T parseNumber(Class<T> numClass, String str, T def) {
    T value = null;
    
    // Whitespace around the number is ignored; blank text goes straight to the default.
    if (str != null && (str = str.trim()).length() > 0) {
      
      try {
        // A primitive class such as long.class is swapped for its wrapper so the wrapper's methods
        // can be found.
        Class<?> clazz = numClass.isPrimitive() ? PRIMITIVE_MAP.get(numClass) : numClass;
        if(clazz.equals(Byte.class)) {
          // Byte is built through its public String constructor.
          value = (T) constructObject(clazz, new Class[]{String.class}, str);
        } else {  
          // Other types need a public static valueOf(String); a type without one, such as
          // BigInteger, throws NoSuchMethodException and ends up with the default.
          Method valueOf = clazz.getMethod("valueOf", String.class);
          final Object obj = valueOf.invoke(null, str);
          // The unchecked cast relies on valueOf returning the requested type.
          value = (T)obj;
        }
      } catch (Throwable t) {    
      }
    }
    
    // Parse errors, missing methods and unsupported types were all swallowed above and end here
    // with def.
    if (value == null) {
      value = def;
    }
    
    return value;
  }
  
  
  /**
   * Parses a string value representation into the given type and returns
   * a value of that type. A {@code null} is returned if the value is
   * null or empty or the type is null; a {@code RuntimeException} is
   * thrown if the value could not be parsed.
   * @param strValue              The value to be parsed. 
   * @param clz                   The type {@link java.lang.Class} object
   *                              representing the type of value to be 
   *                              returned.
   * @return                      The type representation of the string.
   */   
  public static <T> T parseValue(final String strValue, final Class<T> clz) {
    // A blank value gives null, while text that cannot be parsed throws.
    return parseValue(strValue, clz, null);
  }
  
  
  
  /**
   * Parses a string value representation into the given type and returns
   * a value of that type. The default value is returned if the value is
   * null or empty or the type is null; a {@code RuntimeException} is
   * thrown if the value could not be parsed.
   * @param strValue              The value to be parsed. 
   * @param clz                   The type {@link java.lang.Class} object
   *                              representing the type of value to be 
   *                              returned.
   * @param defaultValue          The default value.
   * @return                      The type representation of the string.
   */  
  public static <T> T parseValue(String strValue, final Class<T> clz, final T defaultValue) {
    // The value is trimmed before use; blank text or a null type returns the default without
    // attempting a parse.
    if (strValue == null 
         || (strValue = strValue.trim()).length() == 0 
         || clz == null) {
      return defaultValue; 
    }
    
    Method valueOfMethod = null;
    Class<?> clazz = clz.isPrimitive() ? PRIMITIVE_MAP.get(clz) : clz;
    T result = null;
    
    // Target types are checked in order: String, Boolean, enum, the valueOf table, then a String
    // constructor.
    if (clazz.equals(String.class)) {
      // The trimmed text is returned as is.
      result = (T)strValue;
    } else if (clazz.equals(Boolean.class)) {
      if (defaultValue != null) {
        // The default is passed to parseBoolean through its text form, so a TRUE default becomes
        // Boolean TRUE.
        result = (T)parseBoolean(strValue, Boolean.valueOf(String.valueOf(defaultValue)));
      } else {
        // The text is non-blank here, so parseBoolean never falls back to its default;
        // unrecognized text gives FALSE.
        result = (T)parseBoolean(strValue);
      }
    }  else if (clz.isEnum()) {
      // Matching uses each constant's toString and is exact and case-sensitive; with no match the
      // result stays null.
      T[] values = clz.getEnumConstants();
      for(T value : values) {
        if(strValue.equals(value.toString())) {
          result = value;
          return result;
        }
      }
    }
      
    else if ((valueOfMethod = VALUE_OF_MAP.get(clazz)) != null) {
      try {
        // For Short, Integer, Long, Float and Double, e.g. "12" with Integer.class gives 12; text
        // like "abc" makes valueOf throw, and the exception arrives wrapped in
        // InvocationTargetException.
        result = (T)valueOfMethod.invoke(null, strValue);
      } catch (Throwable t) {
        throw new RuntimeException(
              String.format("Unable to determine valueOf {%s} " + "to a {%s} class.", strValue, clz)
                                  , t);
      }
    } else {
      try {
        // Every other type, including Byte, needs a public constructor taking one String; a type
        // without one throws NoSuchMethodException, which is wrapped below.
        result = (T) constructObject(clazz, new Class[]{String.class}, strValue); 
      } catch (Throwable t) {
        throw new RuntimeException(
                String.format("Unable to parse value {%s} " + "to a {%s} class.", strValue, clz)
                                    , t);
      }
    }
    
    return result;
  }
  
  
  /**
   * Looks up a public constructor whose parameter types match argTypes exactly and calls it with
   * args; an exception thrown by the constructor itself arrives wrapped in
   * InvocationTargetException.
   */
  private static <T> T constructObject(final Class<T> clz
                                      ,final Class<?>[] argTypes
                                      ,final Object... args)
                                          throws ClassNotFoundException
                                                ,SecurityException
                                                ,NoSuchMethodException
                                                ,IllegalArgumentException
                                                ,InstantiationException
                                                ,IllegalAccessException
                                                ,InvocationTargetException {
    if (clz == null) {
      throw new NullPointerException("The 'clz' argument cannot be null.");
    }
    
    final Constructor<? extends T> con = clz.getConstructor(argTypes);
    final T obj = con.newInstance(args);
    
    return obj;
  }
  
  
  
  /**
   * Returns the trimmed string based on the given allowed length.
   *
   * @param str                   The string to be trimmed.
   * @param charCount             The number of characters the string
   *                              must have.
   *
   * @return                      The trimmed string.
   */
  public static String trim(final String str, final int charCount) {
    if (str == null) {
      return EMPTY_STRING;
    }
    // charCount must be non-negative; "abcdef" with 3 gives "abc" and shorter strings come back
    // whole.
    return str.substring(0, Math.min(str.length(), charCount));
  }
  
  
  /**
   * A dynamically growable buffer like
   * {@link java.io.ByteArrayOutputStream}.
   */
  private static class ByteArrayOutputStream extends OutputStream {
    
    
    /**
     * The default buffer size.
     */
    private static final int DEFAULT_BUFFER_SIZE = 32;
    
    
    /**
     * An array of bytes.
     */
    protected byte[] buf;
    
    
    /**
     * The number of valid bytes in the buffer.
     */
    protected int count;
  
    
    /**
     * Creates a new {@code ByteArrayOutputStream}. The buffer capacity is
     * initially {@code 32} bytes.
     */
    private ByteArrayOutputStream() {
      // Creates a stream whose buffer starts at DEFAULT_BUFFER_SIZE bytes.
      this(DEFAULT_BUFFER_SIZE);
    }
    
    
    /**
     * Creates a new {@code ByteArrayOutputStream}, with a buffer capacity of
     * the specified size, in bytes.
     *
     * @param  size               The initial size.
     * 
     * @throws IllegalArgumentException
     *                            If {@code size} is negative.
     */
    private ByteArrayOutputStream(final int size) {
      // A zero size is allowed; getBytes passes 0 when every string is empty or null.
      if (size < 0) {
        throw new IllegalArgumentException("Negative initial size: "
                                           + size);
      }
      buf = new byte[size];
    }
    
    
    /**
     * Ensures that we have at least the given number of bytes of storage
     * available.  This method is intended for use by method that intend to
     * increase the byte count by the given amount.
     *
     * @param  minCapacity        the desired minimum total capacity
     * @throws OutOfMemoryError   if {@code minCapacity < 0} and it is
     *                            unable to grow the internal buffer
     */
    private void ensureCapacity(final int minCapacity) {
      // Grows only when the needed total exceeds the current array length.
      if (minCapacity - buf.length > 0)
        grow(minCapacity);
    }
    
    
    /**
     * Increases the capacity to ensure that it can hold at least the
     * number of elements specified by the minimum capacity argument.
     *
     * @param minCapacity         the desired minimum capacity
     * 
     * @throws OutOfMemoryError   If the capacity overflows.
     */
    private void grow(final int minCapacity) {
      // overflow-conscious code
      int oldCapacity = buf.length;
      // Doubling gives amortized constant cost per byte; from 0 it stays 0 and the next check
      // takes over.
      int newCapacity = oldCapacity << 1;
      // When doubling is not enough the exact need is used: with 32 bytes, a need of 40 gives 64
      // but a need of 100 gives 100.
      if (newCapacity - minCapacity < 0)
        newCapacity = minCapacity;
      // A negative size means doubling passed Integer.MAX_VALUE; the cap is used unless
      // minCapacity itself overflowed, in which case no array can hold it.
      if (newCapacity < 0) {
        if (minCapacity < 0) // overflow
          throw new OutOfMemoryError();
        newCapacity = Integer.MAX_VALUE;
      }
      // The copy keeps the bytes already written at the front of the larger array.
      buf = Arrays.copyOf(buf, newCapacity);
    }
    
    
    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this output stream and the valid contents of the buffer
     * have been copied into it.
     *
     * @return  Returns a the contents of this {@code ByteArrayOutputStream}
     *          as a byte array.
     */
    private byte[] toByteArray() {
      // Only the count valid bytes are copied, so spare capacity never appears in the result.
      return Arrays.copyOf(buf, count);
    }
    
    
    /**
     * Writes the specified byte to this {@code ByteArrayOutputStream}.
     *
     * @param b                   The byte to be written.
     */
    @Override
    public void write(final int b) {
      // Capacity is secured before storing, and count advances only after the byte is in place.
      ensureCapacity(count + 1);
      buf[count] = (byte) b;
      count += 1;
    }
    
    
    /**
     * <p>
     * Writes {@code len} bytes from the specified byte array
     * starting at offset {@code off} to this {@code 
     * ByteArrayOutputStream}.
     *
     * @param b                   The data.
     * @param off                 The start offset.
     * @param len                 The number of bytes to write.
     * 
     * @throws NullPointerException
     *                            If the given array is null.
     * @throws IndexOutOfBoundsException
     *                            If {@code off < 0} or  
     *                            {@code len < 0} or   
     *                            {@code off + len} is greater than 
     *                            {@code b.length}.
     */
    @Override
    public  void write(final byte b[], final int off, final int len) {
      // The sum is tested as a difference against b.length; a negative offset or length, or a
      // range past the array's end, is refused before anything is copied.
      if ((off < 0) || (off > b.length) || (len < 0) ||
          ((off + len) - b.length > 0)) {
        throw new IndexOutOfBoundsException();
      }
      
      // Capacity is secured first so the arraycopy always fits; count then marks the new end of
      // valid data.
      ensureCapacity(count + len);
      System.arraycopy(b, off, buf, count, len);
      count += len;
    }
    
    
    /**
     * Does nothing.
     * 
     * @throws IOException        If an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
      // Does nothing
    }
    
    
    /**
     * Does nothing. Calling this has no effect.
     * 
     * @throws IOException        If an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
      // Does nothing
    }        
  }
}
