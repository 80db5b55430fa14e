/*
 * Stand-in for oracle.stellent.ridc.common.http.utils.RIDCHttpConstants; holds the names of the
 * HTTP libraries a content server client over http can use.
 */
package oracle.stellent.ridc.common.http.utils;

public class RIDCHttpConstants {

    public enum HttpLibrary {
        oracle
    }
}
