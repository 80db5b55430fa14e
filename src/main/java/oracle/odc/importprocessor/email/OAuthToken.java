package oracle.odc.importprocessor.email;

import java.io.Serializable;

/**
 * Wrapper for storing oauth access token details
 * 
 */
public final class OAuthToken implements Serializable {

  private static final long serialVersionUID = -123767468531488575L;

  private final String accessToken;
  private final String refreshToken;
  private String idToken = null;
  public void setIdToken(String idToken) {
    this.idToken = idToken;
  }


  private final long expiryTime;

  /**
   * Create an OAuthToken object
   */
  public OAuthToken(String accessToken, String refreshToken, long expiryTime) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiryTime = expiryTime;
  }

  public OAuthToken(String accessToken, String refreshToken, String idToken, long expiryTime) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.idToken = idToken;
    this.expiryTime = expiryTime;
  }

  /**
   * create an instance of OauthToken with null tokens and a zero expiry time.
   */
  public OAuthToken() {
    this.accessToken = null;
    this.refreshToken = null;
    this.idToken = null;
    this.expiryTime = 0;
  }

  /**
   * Return the access token
   * 
   * @return the access token
   */
  public String getAccessToken() {
    return accessToken;
  }

  /**
   * Return the refresh token
   * 
   * @return the refresh token
   */
  public String getRefreshToken() {
    return refreshToken;
  }

  /**
   * Return the expiry time
   * 
   * @return the expiry time
   */
  public long getExpiryTime() {
    return expiryTime;
  }
  
  public String getIdToken() {
    return idToken;
  }  

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("token= ").append("****").append(", refreshToken= ").append("****").append(", expiryTime= ")
        .append(getExpiryTime());
    return sb.toString();
  }
}
