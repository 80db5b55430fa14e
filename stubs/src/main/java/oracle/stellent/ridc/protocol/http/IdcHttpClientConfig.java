/*
 * Stand-in for oracle.stellent.ridc.protocol.http.IdcHttpClientConfig, the settings of a content
 * server client reached over http or https. The HTTP library choice is kept but changes nothing,
 * because the folder stand-in sends no HTTP.
 */
package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.common.http.utils.RIDCHttpConstants;

public class IdcHttpClientConfig extends IdcClientConfig {

    private RIDCHttpConstants.HttpLibrary httpLibrary;

    public IdcHttpClientConfig() {
    }

    public void setHttpLibrary(RIDCHttpConstants.HttpLibrary httpLibrary) {
        this.httpLibrary = httpLibrary;
    }
}
