/*
 * Stand-in for oracle.imaging.TypedValue, a field value together with its field type, as the
 * imaging server returns it in search results. The static helpers give the text form the folder
 * stand-in stores values in: dates as ISO-8601 instants (e.g. 2024-03-01T00:00:00Z), decimals as
 * plain numbers, other values as their toString; the empty text stands for no value.
 */
package oracle.imaging;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;

public class TypedValue {

    private final FieldType type;
    private final Object value;

    public TypedValue(FieldType type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * @return the value in text form, "" when there is no value
     */
    public String getStringValue() {
        return toText(value);
    }

    FieldType getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return Instant.ofEpochMilli(((Date) value).getTime()).toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /**
     * Reads a value of the given type from its text form; "" and null give null.
     */
    static Object fromText(FieldType type, String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        switch (type) {
            case NUMBER:
                return Long.valueOf(text);
            case DECIMAL:
                return new BigDecimal(text);
            case DATE:
                return new Date(Instant.parse(text).toEpochMilli());
            case DATETIME:
                return new Timestamp(Instant.parse(text).toEpochMilli());
            default:
                return text;
        }
    }

    /**
     * Numbers compare by numeric value (so 12.30 equals 12.3), dates by their instant, anything
     * else by text.
     */
    static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return toText(a).equals(toText(b));
    }
}
