/*
 * The contract of a picklist driver: the source of the picklists and items of a picklist source.
 * PickListManagerSessionBean keeps one driver per driver name, hands it the source's configuration
 * through initDriverState and then reads or changes lists and items through it. Drivers that do
 * not allow changes (driverCap("MODIFY") is false) leave the create, update and delete methods
 * empty.
 */
package oracle.odc.picklistdrivers;

import java.util.List;

import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;

public interface PickListDriver {

    /**
     * The name a picklist source stores to select this driver.
     */
    public String getDriverName();

    public String getVersion();

    /**
     * Whether the driver supports a capability, such as "MODIFY".
     */
    public Boolean driverCap(String cap);

    /**
     * Loads the configuration of a picklist source; must run before the other methods.
     *
     * @param config the serialized configuration, may be null or empty
     * @throws PickListDriverException if the configuration cannot be loaded
     */
    public void initDriverState(byte[] config) throws PickListDriverException;

    /**
     * @return the configuration last given to initDriverState
     */
    public byte[] GetDriverState();

    public List<PickListMetaData> getDriverMetaData();

    public PickListMetaData getMetaDataValue(String propertyName);

    public List<PickListEntity> loadLists(String sourceID) throws PickListDriverException;

    public void createPickList(PickListEntity pickList) throws PickListDriverException;

    public void updatePickList(PickListEntity pickList) throws PickListDriverException;

    public void deletePickList(String pickListID) throws PickListDriverException;

    public List<PickListItemEntity> loadListItems(String listID) throws PickListDriverException;

    public void createPickListItem(PickListItemEntity pickListItem) throws PickListDriverException;

    public void updatePickListItem(PickListItemEntity item) throws PickListDriverException;

    public void deletePickListItem(String pickListItemID) throws PickListDriverException;
}
