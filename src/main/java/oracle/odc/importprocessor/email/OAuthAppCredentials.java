/*
 * Serializable holder that pairs an OAuth client ID with its secret; it can be filled empty
 * through setters, from explicit values, or from a PasswordCredential.
 */
package oracle.odc.importprocessor.email;

import java.io.Serializable;

import oracle.security.jps.service.credstore.PasswordCredential;

public class OAuthAppCredentials implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private String clientID;
  private char[] clientSecret;

  public OAuthAppCredentials() {
    super();
  }

  /**
   * Maps the credential's name to the client ID and its password to the secret.
   */
  public OAuthAppCredentials(PasswordCredential pc) {
    setClientID(pc.getName());
    setClientSecret(pc.getPassword());
  }
  
  public OAuthAppCredentials(String clientID, char[] clientSecret) {
    super();
    setClientID(clientID);
    setClientSecret(clientSecret);
  }

  public void setClientID(String clientID) {
    this.clientID = clientID;
  }

  public String getClientID() {
    return clientID;
  }

  /**
   * Keeps the given array itself, not a copy, so later changes the caller makes to it show here.
   */
  public void setClientSecret(char[] clientSecret) {
    this.clientSecret = clientSecret;
  }

  public char[] getClientSecret() {
    return clientSecret;
  }
}
