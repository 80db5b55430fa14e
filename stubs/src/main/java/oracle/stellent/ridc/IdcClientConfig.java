/*
 * Stand-in for oracle.stellent.ridc.IdcClientConfig, the settings of a content server client.
 * The folder stand-in has none of its own; IdcHttpClientConfig is the one for http and https
 * server URLs.
 */
package oracle.stellent.ridc;

public class IdcClientConfig {

    public IdcClientConfig() {
    }
}
