/*
 * Unchecked exception carrying a GmailErrorMessage, whose message becomes the exception message.
 */
package oracle.odc.importprocessor.email.google;

import oracle.odc.importprocessor.email.google.api.model.GmailErrorMessage;

public class GmailApiException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private GmailErrorMessage errorMessage;

  /**
   * A null errorMessage throws NullPointerException before construction completes.
   */
  public GmailApiException(GmailErrorMessage errorMessage) {
    super(errorMessage.message());
    this.errorMessage = errorMessage;
  }

  public GmailErrorMessage getErrorMessage() {
    return errorMessage;
  }
}
