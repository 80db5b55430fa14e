/*
 * Stand-in for oracle.imaging.SearchValue, the value a search argument compares a field with.
 */
package oracle.imaging;

public class SearchValue {

    /**
     * The kind of value; the Java types are those of FieldType.
     */
    public enum Type {
        TEXT,
        NUMBER,
        DECIMAL,
        DATE,
        DATETIME
    }

    private final Object value;

    public SearchValue(Type type, Object value) {
        this.value = value;
    }

    public SearchValue(TypedValue typedValue) {
        this.value = typedValue.getValue();
    }

    Object getValue() {
        return value;
    }
}
