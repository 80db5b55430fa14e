/*
 * Stand-in for oracle.igf.ids.ReadOptions, the options of reading an entry from the identity
 * directory. The directory's entries carry only their names, so there is nothing to choose.
 */
package oracle.igf.ids;

public class ReadOptions {
}
