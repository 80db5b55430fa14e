/*
 * Models a message-deleted history event holding only the deleted Message under the "message" key;
 * History.messagesDeleted() returns a list of these.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.Map;

public final class HistoryMessageDeleted extends JsonData
{
  public final static String MESSAGE_ATTRIBUTE_KEY = "message";

  protected HistoryMessageDeleted()
  {
    super();
  }

  protected HistoryMessageDeleted(Map<String, Object> from)
  {
    super(from);
  }

  protected HistoryMessageDeleted(Map<String, Object> from, boolean wrap)
  {
    super(from, wrap);
  }

  /**
   * Returns this for chaining after create().
   */
  public HistoryMessageDeleted message(Message msg)
  {
    _put(MESSAGE_ATTRIBUTE_KEY, msg);
    return this;
  }

  /**
   * Reads the entry back as a Message via _get.
   */
  public Message message()
  {
    return _get(MESSAGE_ATTRIBUTE_KEY, Message.class);
  }

  public static HistoryMessageDeleted create()
  {
    return new HistoryMessageDeleted();
  }

  public static HistoryMessageDeleted create(Map<String, Object> data)
  {
    return new HistoryMessageDeleted(data);
  }

  /**
   * wrap passes true as JsonData's wrap flag, unlike create(Map).
   */
  public static HistoryMessageDeleted wrap(Map<String, Object> data)
  {
    return new HistoryMessageDeleted(data, true);
  }
}
