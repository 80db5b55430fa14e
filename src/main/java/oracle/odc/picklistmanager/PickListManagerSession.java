/*
 * Local EJB business interface of the choice list manager. The workspace manager, the client
 * session, the processors and the content commit driver use it to read choice list sources,
 * lists, items, link profiles and drivers; the admin console's item page stores and deletes items.
 */
package oracle.odc.picklistmanager;

import java.util.List;

import javax.ejb.Local;

import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListLinkEntity;
import oracle.odc.entity.PickListLinkProfileEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriver;
import oracle.odc.picklistdrivers.PickListDriverException;

@Local
public interface PickListManagerSession {

	List<PickListSourceEntity> loadPickListSources(String workspaceID) throws CaptureException;

	List<PickListLinkProfileEntity> loadPickListLinkProfiles(String workspaceID) throws CaptureException;

	List<PickListDriver> loadPickListDrivers() throws CaptureException;

	List<PickListEntity> loadPickLists(String sourceID) throws PickListDriverException, CaptureException;

	List<PickListItemEntity> loadPickListItems(String sourceID, String pickListID) throws PickListDriverException, CaptureException;

	void updatePickListItem(String sourceID, PickListItemEntity pickListItem) throws PickListDriverException, CaptureException;

	void deletePickListItem(String sourceID, String itemID) throws PickListDriverException, CaptureException;

	List<PickListLinkEntity> loadPickListProfileLinks(String profileID) throws CaptureException;
}
