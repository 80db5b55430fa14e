/*
 * Stand-in for oracle.imaging.FieldType, the type of a field of an imaging application. Values of
 * each type are kept as String (TEXT), Long (NUMBER), BigDecimal (DECIMAL), java.util.Date (DATE)
 * and java.sql.Timestamp (DATETIME).
 */
package oracle.imaging;

public enum FieldType {
    TEXT,
    NUMBER,
    DECIMAL,
    DATE,
    DATETIME
}
