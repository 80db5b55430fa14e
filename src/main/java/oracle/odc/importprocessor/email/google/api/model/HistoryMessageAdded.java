/*
 * Models a message-added history event whose only entry is the added Message under the "message"
 * key; History.messagesAdded() reads its list of these.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.Map;

public final class HistoryMessageAdded extends JsonData
{
  public final static String MESSAGE_ATTRIBUTE_KEY = "message";

  protected HistoryMessageAdded()
  {
    super();
  }

  protected HistoryMessageAdded(Map<String, Object> from)
  {
    super(from);
  }

  protected HistoryMessageAdded(Map<String, Object> from, boolean wrap)
  {
    super(from, wrap);
  }

  /**
   * Returns this so the call can follow create() in one expression.
   */
  public HistoryMessageAdded message(Message msg)
  {
    _put(MESSAGE_ATTRIBUTE_KEY, msg);
    return this;
  }

  /**
   * Converts the stored "message" entry to Message through JsonData's _get.
   */
  public Message message()
  {
    return _get(MESSAGE_ATTRIBUTE_KEY, Message.class);
  }

  public static HistoryMessageAdded create()
  {
    return new HistoryMessageAdded();
  }

  public static HistoryMessageAdded create(Map<String, Object> data)
  {
    return new HistoryMessageAdded(data);
  }

  public static HistoryMessageAdded wrap(Map<String, Object> data)
  {
    return new HistoryMessageAdded(data, true);
  }
}
