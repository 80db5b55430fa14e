/*
 * Models the error object of a Gmail error response, reading and writing its numeric "code" and
 * text "message" entries through JsonData. UsersApi.isValidResponse extracts it from the
 * response's "error" key and logs its message before throwing.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.Map;

public final class GmailErrorMessage extends JsonData
{
  public final static String STATUS_CODE_ATTRIBUTE_KEY = "code";
  public final static String ERR_MSG_ATTRIBUTE_KEY = "message";

  protected GmailErrorMessage()
    {
      super();
    }

  protected GmailErrorMessage(Map<String, Object> from)
  {
    super(from);
  }

  protected GmailErrorMessage(Map<String, Object> from, boolean wrap)
  {
    super(from, wrap);
  }

  public Integer code()
  {
    return _get(STATUS_CODE_ATTRIBUTE_KEY, Integer.class);
  }

  /**
   * Setters return this so code and message can be chained after create().
   */
  public GmailErrorMessage code(Integer i)
  {
    _put(STATUS_CODE_ATTRIBUTE_KEY, i);

    return this;
  }

  public GmailErrorMessage message(String msg)
  {
    _put(ERR_MSG_ATTRIBUTE_KEY, msg);

    return this;
  }

  public String message()
  {
    return _get(ERR_MSG_ATTRIBUTE_KEY, String.class);
  }

  public static GmailErrorMessage create()
  {
    return new GmailErrorMessage();
  }

  public static GmailErrorMessage create(Map<String, Object> data)
  {
    return new GmailErrorMessage(data);
  }

  public static GmailErrorMessage wrap(Map<String, Object> data)
  {
    return new GmailErrorMessage(data, true);
  }
}
