/*
 * Holds one shared string constant, a pipe character, used as a delimiter.
 */
package oracle.odc.util;

public final class Constants {
    public static final String KEY_DELIM = "|";

    private Constants() { }
}
