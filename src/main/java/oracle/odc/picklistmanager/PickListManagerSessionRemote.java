/*
 * Remote EJB business interface of the choice list manager, bound by the admin console's choice
 * list, index field, profile and commit pages, with the list, item and link methods that the bean
 * marks as interface methods and guards for remote callers. Calls through it are checked against
 * the caller's roles and workspace grants.
 */
package oracle.odc.picklistmanager;

import java.util.List;

import javax.ejb.Remote;

import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListLinkEntity;
import oracle.odc.entity.PickListLinkProfileEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;

@Remote
public interface PickListManagerSessionRemote {

	List<PickListSourceEntity> loadPickListSources(String workspaceID) throws CaptureException;

	List<PickListLinkProfileEntity> loadPickListLinkProfiles(String workspaceID) throws CaptureException;

	void updatePickListSource(PickListSourceEntity source) throws CaptureException;

	PickListSourceEntity createPickListSource(PickListSourceEntity source) throws CaptureException;

	List<PickListEntity> loadPickLists(String sourceID) throws PickListDriverException, CaptureException;

	List<PickListItemEntity> loadPickListItems(String sourceID, String pickListID) throws PickListDriverException, CaptureException;

	PickListEntity createPickList(String sourceID, PickListEntity pickList) throws PickListDriverException, CaptureException;

	PickListItemEntity createPickListItem(String sourceID, PickListItemEntity item) throws PickListDriverException, CaptureException;

	PickListLinkProfileEntity createPickListLinkProfile(PickListLinkProfileEntity link) throws CaptureException;

	List<PickListLinkEntity> loadPickListProfileLinks(String profileID) throws CaptureException;

	void linkItemToList(PickListLinkEntity link) throws CaptureException;
}
