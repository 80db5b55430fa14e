/*
 * Remote EJB business interface of the database lookup manager, bound by the admin console's
 * lookup, import job and profile pages. Calls through it are checked against the caller's roles
 * and workspace grants.
 */
package oracle.odc.dbsearchmanager;

import java.util.List;

import javax.ejb.Remote;

import oracle.odc.data.DBSearchResults;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.exception.CaptureException;

@Remote
public interface DBSearchManagerSessionRemote {

    void createDBSearchField(DBSearchFieldEntity field, String dbSearchID) throws CaptureException;

    DBSearchEntity createDBSearchProfile(DBSearchEntity search, String workspaceID) throws CaptureException;

    List<DBSearchEntity> loadDBSearchProfiles(String workspaceID) throws CaptureException;

    void deleteDBSearchProfile(String profileID) throws CaptureException;

    List<DBSearchFieldEntity> loadDBSearchFields(String searchID) throws CaptureException;

    /** Runs a lookup; the bean checks read access on the profile's workspace for remote callers. */
    DBSearchResults execDBSearch(String primaryKey, String fieldID, String value, Boolean exactMatch,
                                 String primarySortField, Integer primarySortOrder,
                                 String secondarySortField, Integer secondarySortOrder,
                                 Integer maxRows) throws CaptureException;
}
