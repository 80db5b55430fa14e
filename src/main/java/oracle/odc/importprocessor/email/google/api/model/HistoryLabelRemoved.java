/*
 * Models a label-removed history event, pairing the affected Message with the ids of the removed
 * labels. It mirrors HistoryLabelAdded: ids are written as a list of {"id": value} objects and
 * read back by taking each object's "id" string.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Models the history label removed event for a provided email message
 */
public final class HistoryLabelRemoved extends JsonData
{
  public final static String LABEL_IDS_ATTRIBUTE_KEY = "labelIds";
  public final static String MESSAGE_ATTRIBUTE_KEY = "message";

  protected HistoryLabelRemoved()
  {
    super();
  }

  protected HistoryLabelRemoved(Map<String, Object> from)
  {
    super(from);
  }

  protected HistoryLabelRemoved(Map<String, Object> from, boolean wrap)
  {
    super(from, wrap);
  }

  /**
   * Returns a new ArrayList in stored order when entries exist; otherwise it returns an immutable
   * empty list, so callers should not add to the empty result.
   */
  public List<String> labelIds(){

    List<AnonymousData> dataList = _getList(LABEL_IDS_ATTRIBUTE_KEY,AnonymousData.class);

    if(dataList != null && dataList.size() > 0){
      List<String> labelIds = new ArrayList<>(dataList.size());

      for(AnonymousData data : dataList){
        labelIds.add(data.getString("id"));
      }

      return labelIds;
    }

    return Collections.emptyList();
  }

  public HistoryLabelRemoved labelIds(List<String> labelIds){

    // Empty or null input stores an empty list instead of leaving the key unset.
    if(labelIds == null || labelIds.size() == 0){
      _put(LABEL_IDS_ATTRIBUTE_KEY,Collections.emptyList());

    }
    else{
      // For example ["L1", "L2"] becomes [{"id":"L1"},{"id":"L2"}], keeping the input order.
      List<AnonymousData> dataList = new ArrayList<>(labelIds.size());

      for(String id : labelIds){
        dataList.add(AnonymousData.create().put("id",id));
      }

      _put(LABEL_IDS_ATTRIBUTE_KEY,dataList);
    }

    return this;
  }

  /**
   * Chainable with labelIds(List) after create().
   */
  public HistoryLabelRemoved message(Message msg){
    _put(MESSAGE_ATTRIBUTE_KEY,msg);
    return this;
  }

  public Message message(){
    return _get(MESSAGE_ATTRIBUTE_KEY, Message.class);
  }

  public static HistoryLabelRemoved create()
  {
    return new HistoryLabelRemoved();
  }

  public static HistoryLabelRemoved create(Map<String, Object> data)
  {
    return new HistoryLabelRemoved(data);
  }

  public static HistoryLabelRemoved wrap(Map<String, Object> data)
  {
    return new HistoryLabelRemoved(data, true);
  }
}
