/*
 * Pick-list lookups for barcode validation and document classification, for the pick-list sources
 * of one workspace. A barcode passes a pick-list rule when a pick list item has it as its value.
 * The items of each list are loaded once per validator, which the recognition processor creates
 * anew for every batch.
 */
package oracle.odc.recognitionprocessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.picklistmanager.PickListManagerSession;

public class PickListValidator {
    private PickListManagerSession pms;
    private String workspaceID;
    /**
     * Items already loaded, keyed by source ID and pick list ID.
     */
    private Map<String, List<PickListItemEntity>> items = new HashMap<String, List<PickListItemEntity>>();

    public PickListValidator(PickListManagerSession pms, String workspaceID) {
        this.pms = pms;
        this.workspaceID = workspaceID;
    }

    /**
     * @return the name of the workspace's pick-list source, or an empty string when there is none
     */
    public String getSourceName(String sourceID) throws CaptureException {
        if (sourceID == null)
            return "";
        for (PickListSourceEntity source : pms.loadPickListSources(workspaceID)) {
            if (sourceID.equals(source.getId()))
                return source.getSourceName();
        }
        return "";
    }

    /**
     * @return the name of the pick list in the source, or an empty string when there is none
     */
    public String getPicklistName(String sourceID, String pickListID) throws CaptureException, PickListDriverException {
        if (sourceID == null || pickListID == null)
            return "";
        for (PickListEntity pickList : pms.loadPickLists(sourceID)) {
            if (pickListID.equals(pickList.getId()))
                return pickList.getPickListName();
        }
        return "";
    }

    /**
     * @return the first barcode read, in read order, that is a value of the pick list, or null
     */
    public String findPickListItem(String sourceID, String pickListID, String[] barcodesRead)
            throws CaptureException, PickListDriverException {
        if (barcodesRead == null)
            return null;
        for (String barcode : barcodesRead) {
            if (isItemInPicklist(sourceID, pickListID, barcode))
                return barcode;
        }
        return null;
    }

    /**
     * @return true when an item of the pick list has exactly this value
     */
    public boolean isItemInPicklist(String sourceID, String pickListID, String value)
            throws CaptureException, PickListDriverException {
        if (sourceID == null || pickListID == null || value == null)
            return false;
        for (PickListItemEntity item : loadItems(sourceID, pickListID)) {
            if (value.equals(item.getItemValue()))
                return true;
        }
        return false;
    }

    private List<PickListItemEntity> loadItems(String sourceID, String pickListID)
            throws CaptureException, PickListDriverException {
        String key = sourceID + "/" + pickListID;
        List<PickListItemEntity> list = items.get(key);
        if (list == null) {
            list = pms.loadPickListItems(sourceID, pickListID);
            items.put(key, list);
        }
        return list;
    }
}
