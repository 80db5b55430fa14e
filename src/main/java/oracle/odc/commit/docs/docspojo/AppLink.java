/*
 * Reply of the document server when an app link is created for a folder: the link URL that opens
 * the folder picker and the tokens that go with it. Read by DocsCommitConfiguration.createAppLink.
 */
package oracle.odc.commit.docs.docspojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Other properties in the reply are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppLink {

    private String appLinkUrl;
    private String accessToken;
    private String refreshToken;

    public String getAppLinkUrl() {
        return appLinkUrl;
    }

    public void setAppLinkUrl(String appLinkUrl) {
        this.appLinkUrl = appLinkUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
