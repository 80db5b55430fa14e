/*
 * Remote EJB business interface of the capture client session bean: creating batch names and
 * items, keeping capture profiles (bound by the admin console's profile and workspace pages), and
 * keeping database lookup profiles with their search and return fields.
 */
package oracle.oddc.session;

import java.util.List;

import javax.ejb.Remote;

import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.oddc.data.Profile;

@Remote
public interface ODDCSessionRemote {

    String createBatchName(String profileID) throws CaptureException;

    BatchItemEntity createItem(String batchLockID) throws BatchLockException, CaptureException;

    void deleteProfile(String profileID) throws CaptureException;

    DBSearchEntity persistDBSearchProfile(DBSearchEntity entity, String workspaceID) throws CaptureException;

    void deleteDBSearchEntity(String id) throws CaptureException;

    List<String> loadDBSchemas(String jndiSource) throws CaptureException;

    List<String> loadDBTableFields(String jndiSource, String schema, String table) throws CaptureException;

    List<String> loadDBTables(String jndiSource, String schemaName) throws CaptureException;

    void createDBSearchField(DBSearchFieldEntity field, String dbSearchID) throws CaptureException;

    void createDBReturnField(DBReturnFieldEntity field, String dbSearchID, String dbSearchFieldName) throws CaptureException;

    String createDBSearchProfile(DBSearchEntity search, String workspaceID) throws CaptureException;

    void deleteDBSearchField(String searchID, String fieldName) throws CaptureException;

    void deleteDBReturnField(String searchID, String searchFieldName, String returnFieldName) throws CaptureException;

    DBSearchFieldEntity persistDBSearchField(DBSearchFieldEntity entity, String dbSearchID) throws CaptureException;

    DBReturnFieldEntity persistDBReturnField(DBReturnFieldEntity entity, String dbSearchID, String dbSearchFieldName) throws CaptureException;

    Profile createProfile(String workspaceID, String profileName, String profileDescription) throws CaptureException;

    Profile cloneProfile(String sourceID, String profileName, String profileDescription) throws CaptureException;

    Profile createProfile(Profile profile) throws CaptureException;

    void updateProfile(Profile profile) throws CaptureException;

    List<Profile> loadWorkspaceProfiles(String workspaceID) throws CaptureException;
}
