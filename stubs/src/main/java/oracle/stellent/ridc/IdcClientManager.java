/*
 * Stand-in for oracle.stellent.ridc.IdcClientManager, which makes content server clients from a
 * server URL. Every client it makes is the folder stand-in IdcClient, working on the folder named
 * by the system property capture.contentserver.dir (default: capture-contentserver under
 * java.io.tmpdir), whatever server the URL names.
 */
package oracle.stellent.ridc;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import oracle.stellent.ridc.protocol.http.IdcHttpClientConfig;

public class IdcClientManager {

    public static final String FOLDER_PROPERTY = "capture.contentserver.dir";

    public IdcClientManager() {
    }

    /**
     * An http or https URL gives a client with an IdcHttpClientConfig; a URL that does not parse
     * or has no scheme fails.
     */
    public IdcClient createClient(String serverURL) throws IdcClientException {
        String scheme;
        try {
            scheme = new URI(serverURL).getScheme();
        } catch (URISyntaxException | NullPointerException e) {
            throw new IdcClientException(e);
        }
        if (scheme == null) {
            throw new IdcClientException("No protocol in the server URL: " + serverURL);
        }
        IdcClientConfig config;
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            config = new IdcHttpClientConfig();
        } else {
            config = new IdcClientConfig();
        }
        File folder = new File(System.getProperty(FOLDER_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "capture-contentserver").getPath()));
        return new IdcClient(config, folder);
    }
}
