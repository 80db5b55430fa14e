/*
 * Unchecked exception carrying an OAuthErrorMessage, whose error description becomes the exception
 * message.
 */
package oracle.odc.importprocessor.email;

import oracle.odc.importprocessor.email.google.api.model.OAuthErrorMessage;

public class OAuthException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;
  
  private OAuthErrorMessage errorMessage;

  /**
   * A null errorMessage throws NullPointerException before construction completes.
   */
  public OAuthException(OAuthErrorMessage errorMessage) {
    super(errorMessage.errorDescription());
    this.errorMessage = errorMessage;
  }

  public OAuthErrorMessage getErrorMessage() {
    return errorMessage;
  }
}
