/*
 * Models a label-added history event: the affected Message plus the ids of the labels added. Label
 * ids are stored as a list of one-key objects of the form {"id": value}. labelIds(List) builds
 * that shape, and labelIds() unpacks each object's "id" string back into a plain list.
 */
package oracle.odc.importprocessor.email.google.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class HistoryLabelAdded extends JsonData
{
  public final static String MESSAGE_ATTRIBUTE_KEY = "message";
  public final static String LABEL_IDS_ATTRIBUTE_KEY = "labelIds";

  protected HistoryLabelAdded()
  {
    super();
  }

  protected HistoryLabelAdded(Map<String, Object> from)
  {
    super(from);
  }

  protected HistoryLabelAdded(Map<String, Object> from, boolean wrap)
  {
    super(from, wrap);
  }

  public HistoryLabelAdded message(Message msg){
    _put(MESSAGE_ATTRIBUTE_KEY,msg);
    return this;
  }

  public Message message(){
    return _get(MESSAGE_ATTRIBUTE_KEY,Message.class);
  }

  public List<String> labelIds(){
    // Entries are read as AnonymousData and only their "id" string is kept, so any other keys in
    // an entry are dropped from the result.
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

  public HistoryLabelAdded labelIds(List<String> labelIds){
    // A null or empty list stores an empty list, so the key is present afterwards; labelIds() then
    // returns an empty list too.
    if(labelIds == null || labelIds.size() == 0){
      _put(LABEL_IDS_ATTRIBUTE_KEY,Collections.emptyList());

    }
    else{
      List<AnonymousData> dataList = new ArrayList<>(labelIds.size());

      for(String id : labelIds){
        dataList.add(AnonymousData.create().put("id",id));
      }
      _put(LABEL_IDS_ATTRIBUTE_KEY,dataList);
    }

    return this;
  }

  public static HistoryLabelAdded create()
  {
    return new HistoryLabelAdded();
  }

  public static HistoryLabelAdded create(Map<String, Object> data)
  {
    return new HistoryLabelAdded(data);
  }

  public static HistoryLabelAdded wrap(Map<String, Object> data)
  {
    return new HistoryLabelAdded(data, true);
  }
}
