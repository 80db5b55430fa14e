/*
 * The driver of the picklists kept in the capture database itself ("Document Capture" sources):
 * lists and items are PickListEntity and PickListItemEntity rows, read and changed through the
 * entity manager that PickListManagerSessionBean puts into the static em field before it uses the
 * driver. The driver has no configuration of its own and allows changes.
 */
package oracle.odc.picklistdrivers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.EntityManager;

import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListSourceEntity;

public class CapturePickListDriver implements Serializable, PickListDriver {

    private static final long serialVersionUID = 1L;

    private static final String DRIVER_NAME = "Document Capture";
    private static final String DRIVER_VERSION = "11.1.3.0";

    /**
     * Entity manager of the calling session bean, set before every use of the driver.
     */
    public static EntityManager em;

    private byte[] configData;

    public CapturePickListDriver() {
    }

    public String getDriverName() {
        return DRIVER_NAME;
    }

    public String getVersion() {
        return DRIVER_VERSION;
    }

    /**
     * Lists and items of this driver can be changed, so MODIFY is supported.
     */
    public Boolean driverCap(String cap) {
        return "MODIFY".equals(cap);
    }

    /**
     * The driver needs no configuration; the bytes are only kept for GetDriverState.
     */
    public void initDriverState(byte[] config) throws PickListDriverException {
        configData = config;
    }

    public byte[] GetDriverState() {
        return configData;
    }

    public List<PickListMetaData> getDriverMetaData() {
        return new ArrayList<PickListMetaData>();
    }

    public PickListMetaData getMetaDataValue(String propertyName) {
        return null;
    }

    /**
     * The lists of the source, read again from the database; an unknown source has none.
     */
    public List<PickListEntity> loadLists(String sourceID) {
        List<PickListEntity> pickLists = new ArrayList<PickListEntity>();
        PickListSourceEntity source = em.find(PickListSourceEntity.class, sourceID);
        if (source != null) {
            em.refresh(source);
            if (source.getPickListEntities() != null) {
                pickLists.addAll(source.getPickListEntities());
            }
        }
        return pickLists;
    }

    /**
     * Stores a new list under the source named by its source ID.
     */
    public void createPickList(PickListEntity pickList) {
        pickList.setParentSource(em.find(PickListSourceEntity.class, pickList.getSourceID()));
        em.persist(pickList);
    }

    public void updatePickList(PickListEntity pickList) {
        em.merge(pickList);
    }

    /**
     * Removes the list together with its items.
     */
    public void deletePickList(String pickListID) {
        PickListEntity pickList = em.find(PickListEntity.class, pickListID);
        if (pickList != null) {
            em.refresh(pickList);
            if (pickList.getPickListItemEntities() != null) {
                for (PickListItemEntity item : new ArrayList<PickListItemEntity>(pickList.getPickListItemEntities())) {
                    em.remove(item);
                }
            }
            em.remove(pickList);
        }
    }

    /**
     * The items of the list in sequence order, read again from the database; an unknown list has
     * none.
     */
    public List<PickListItemEntity> loadListItems(String listID) {
        List<PickListItemEntity> items = new ArrayList<PickListItemEntity>();
        PickListEntity pickList = em.find(PickListEntity.class, listID);
        if (pickList != null) {
            em.refresh(pickList);
            if (pickList.getPickListItemEntities() != null) {
                items.addAll(pickList.getPickListItemEntities());
            }
        }
        Collections.sort(items, new Comparator<PickListItemEntity>() {
            public int compare(PickListItemEntity item1, PickListItemEntity item2) {
                return Integer.compare(sequenceOf(item1), sequenceOf(item2));
            }
        });
        return items;
    }

    /**
     * Items added without a sequence sort first.
     */
    private static int sequenceOf(PickListItemEntity item) {
        Integer sequence = item.getSequence();
        return sequence != null ? sequence : 0;
    }

    /**
     * Stores a new item under the list named by its list ID.
     */
    public void createPickListItem(PickListItemEntity pickListItem) {
        pickListItem.setParentPickList(em.find(PickListEntity.class, pickListItem.getPickListID()));
        em.persist(pickListItem);
    }

    public void updatePickListItem(PickListItemEntity item) {
        em.merge(item);
    }

    public void deletePickListItem(String pickListItemID) {
        PickListItemEntity item = em.find(PickListItemEntity.class, pickListItemID);
        if (item != null) {
            em.remove(item);
        }
    }
}
