/*
 * Exchange Web Services credentials for an OAuth access token: every request the service sends
 * carries the header "Authorization: Bearer <access token>". The refresh token, the token's expiry
 * time and the account it belongs to travel along, so ExchangeEmailSource can read them back from
 * the service and refresh the token between messages.
 */
package oracle.odc.importprocessor.email;

import microsoft.exchange.webservices.data.core.request.HttpWebRequest;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;

import oracle.odc.importprocessor.email.google.OAuthEmailAccountCredentials;

public class OAuthCredentials extends ExchangeCredentials {

    private final String accessToken;
    private final String refreshToken;
    private final long expiryTime;
    private final String user;

    /**
     * @param accessToken the token sent with each request
     * @param refreshToken the token that gets a new access token
     * @param expiryTime when the access token expires, as OAuthToken keeps it
     * @param user the email account the token was issued for
     */
    public OAuthCredentials(String accessToken, String refreshToken, long expiryTime, String user) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTime = expiryTime;
        this.user = user;
    }

    /**
     * Adds the bearer token to the request's headers, which the service turns into HTTP headers
     * once the credentials have prepared the request.
     */
    @Override
    public void prepareWebRequest(HttpWebRequest request) {
        request.getHeaders().put("Authorization", OAuthEmailAccountCredentials.BEARER_AUTH_TYPE + " " + accessToken);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public String getUser() {
        return user;
    }
}
