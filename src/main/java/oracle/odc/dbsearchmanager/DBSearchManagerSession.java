/*
 * Local EJB business interface of the database lookup manager. The client session bean uses it
 * to keep lookup profiles with their search and return fields and to list schemas, tables and
 * columns of a JDBC source; the import manager, the index phase and the client session run
 * lookups through execDBSearch. Calls through this interface skip the remote access checks.
 */
package oracle.odc.dbsearchmanager;

import java.util.List;

import javax.ejb.Local;

import oracle.odc.data.DBSearchResults;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.exception.CaptureException;

@Local
public interface DBSearchManagerSession {

    void createDBReturnField(DBReturnFieldEntity field, String dbSearchID, String dbSearchFieldName) throws CaptureException;

    void createDBSearchField(DBSearchFieldEntity field, String dbSearchID) throws CaptureException;

    DBSearchEntity createDBSearchProfile(DBSearchEntity search, String workspaceID) throws CaptureException;

    DBSearchEntity loadDBSearchProfile(String searchID) throws CaptureException;

    List<DBSearchEntity> loadDBSearchProfiles(String workspaceID) throws CaptureException;

    void deleteDBSearchProfile(String profileID) throws CaptureException;

    List<DBSearchFieldEntity> loadDBSearchFields(String searchID) throws CaptureException;

    List<DBReturnFieldEntity> loadDBReturnFields(String searchID, String searchFieldName) throws CaptureException;

    void deleteDBReturnField(String searchID, String searchFieldName, String returnFieldName) throws CaptureException;

    void deleteDBSearchField(String profileID, String fieldID) throws CaptureException;

    DBSearchFieldEntity persistDBSearchField(DBSearchFieldEntity entity, String dbSearchID) throws CaptureException;

    DBReturnFieldEntity persistDBReturnField(DBReturnFieldEntity entity, String dbSearchID, String dbSearchFieldName) throws CaptureException;

    List<String> loadDBSchemas(String jndiSource) throws CaptureException;

    List<String> loadDBTableFields(String jndiSource, String schema, String table) throws CaptureException;

    List<String> loadDBTables(String jndiSource, String schemaName) throws CaptureException;

    /**
     * Runs the lookup of profile primaryKey on search field fieldID for value, sorted by up to two
     * fields, returning at most maxRows rows.
     */
    DBSearchResults execDBSearch(String primaryKey, String fieldID, String value, Boolean exactMatch,
                                 String primarySortField, Integer primarySortOrder,
                                 String secondarySortField, Integer secondarySortOrder,
                                 Integer maxRows) throws CaptureException;

    DBSearchEntity persistDBSearchProfile(DBSearchEntity entity, String workspaceID) throws CaptureException;
}
