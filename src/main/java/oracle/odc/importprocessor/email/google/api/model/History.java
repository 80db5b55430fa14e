/*
 * Models one Gmail history record under fixed JSON keys in JsonData: a BigInteger id plus lists of
 * messages, message additions and deletions, and label additions and removals. Every list getter
 * turns a missing or empty entry into an immutable empty list, so callers can iterate without null
 * checks. Message ids written through messages(List) are stored as one-key objects, which
 * messages() then reads back as Message items.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class History extends JsonData{

  public final static String[] HISTORY_TYPES = {"messageAdded", "messageDeleted", "labelAdded", "labelRemoved"};

  public final static String ID_ATTRIBUTE_KEY = "id";
  public final static String LABELS_ADDED_ATTRIBUTE_KEY = "labelsAdded";
  public final static String LABELS_REMOVED_ATTRIBUTE_KEY = "labelsRemoved";
  public final static String MESSAGES_ATTRIBUTE_KEY = "messages";
  public final static String MESSAGES_DELETED_ATTRIBUTE_KEY = "messagesDeleted";
  public final static String MESSAGES_ADDED_ATTRIBUTE_KEY = "messagesAdded";

  protected History()
  {
    super();
  }

  protected History(Map<String, Object> from)
  {
    super(from);
  }

  protected History(Map<String, Object> from, boolean wrap)
  {
    super(from, wrap);
  }

  /**
   * The id is a BigInteger, so values beyond the long range are kept exactly.
   */
  public History id(BigInteger bi){
    _put(ID_ATTRIBUTE_KEY,bi);
    return this;
  }

  public BigInteger id(){
    return _get(ID_ATTRIBUTE_KEY, BigInteger.class);
  }

  /**
   * Returns the stored list only when it has items; null and empty both become
   * Collections.emptyList(), which rejects add calls.
   */
  public List<HistoryLabelAdded> labelsAdded(){
    List<HistoryLabelAdded> labelsAdded = _getList(LABELS_ADDED_ATTRIBUTE_KEY, HistoryLabelAdded.class);

    if(labelsAdded != null && labelsAdded.size() >0 ){
      return labelsAdded;
    }
    return Collections.emptyList();
  }

  public List<HistoryLabelRemoved> labelsRemoved(){
    List<HistoryLabelRemoved> labelsRemoved = _getList(LABELS_REMOVED_ATTRIBUTE_KEY,HistoryLabelRemoved.class);

    if(labelsRemoved != null && labelsRemoved.size() >0 ){
      return labelsRemoved;
    }

    return Collections.emptyList();
  }

  public List<Message> messages(){
    List<Message> messages = _getList(MESSAGES_ATTRIBUTE_KEY,Message.class);

    if(messages != null && messages.size() > 0){
      return messages;
    }

    return Collections.emptyList();
  }

  /**
   * Null or empty input stores an empty list rather than removing the key. Otherwise ids become
   * objects, e.g. ["a", "b"] is stored as [{"id":"a"},{"id":"b"}].
   */
  public History messages(List<String> messages){
    if(messages == null || messages.size() == 0){
      _put(MESSAGES_ATTRIBUTE_KEY, Collections.emptyList());
    }
    else{
      List<AnonymousData> dataList = new ArrayList<>(messages.size());

      for(String id : messages){
        dataList.add(AnonymousData.create().put("id",id));
      }

      _put(MESSAGES_ATTRIBUTE_KEY,dataList);
    }

    return this;
  }

  public List<HistoryMessageAdded> messagesAdded(){
    List<HistoryMessageAdded> messagesAdded = _getList(MESSAGES_ADDED_ATTRIBUTE_KEY,HistoryMessageAdded.class);

    if(messagesAdded != null && messagesAdded.size() > 0){
      return messagesAdded;
    }

    return Collections.emptyList();
  }

  /**
   * Each entry wraps a deleted message under the message key of HistoryMessageDeleted.
   */
  public List<HistoryMessageDeleted> messagesDeleted(){
    List<HistoryMessageDeleted> messagesDeleted = _getList(MESSAGES_DELETED_ATTRIBUTE_KEY,HistoryMessageDeleted.class);

    if(messagesDeleted != null && messagesDeleted.size() > 0){
      return messagesDeleted;
    }

    return Collections.emptyList();
  }

  public static History create()
  {
    return new History();
  }

  public static History create(Map<String, Object> data)
  {
    return new History(data);
  }

  public static History wrap(Map<String, Object> data)
  {
    return new History(data, true);
  }
}
