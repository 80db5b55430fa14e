/*
 * Manages saved database lookup profiles, their search fields and their return fields through JPA,
 * and runs a lookup against an external JDBC source named by a profile. Every public method wraps
 * its work in a try block that logs and rethrows a CaptureException, so callers see one exception
 * type. Access checks run only when the bean is reached through DBSearchManagerSessionRemote: they
 * resolve the workspace that owns a profile and compare it with the caller's OPSS roles and
 * granted workspace actions. Local callers skip these checks, but profile connections and
 * search-field index definitions are validated on every path. Lookups and schema listing pass
 * through a RetriableTask keyed on SQLRecoverableException, and each open JDBC connection is
 * closed in a finally block.
 */
package oracle.odc.dbsearchmanager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.data.DBSearchResults;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.DBSearchFieldEntityPK;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.DBUtil;
import oracle.odc.util.EjbInvocationUtil;
import oracle.odc.util.ResourceBundleManager;
import oracle.odc.util.RetriableTask;
import oracle.odc.util.logger.LoggerUtil;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.util.SubjectUtil;

/**
 * Stateless EJB implementation of the DB search manager.
 *
 */
@Stateless(name = "DBSearchManagerSessionBean", mappedName = "DBSearchManagerSessionBean")
public class DBSearchManagerSessionBean implements DBSearchManagerSession, DBSearchManagerSessionRemote {
    /**
     * Root of the DMS noun path for this bean's performance metrics.
     */
    private static final String DMSBASE = "/DC";
    /**
     * Prefix joined with a profile's search name to build the DMS noun in execDBSearch; a profile
     * named "Vendors" yields "/DC/DBSearchManagerSessionBean/Vendors".
     */
    private static final String DMS_DBLOOKUP_BASE = DMSBASE + "/DBSearchManagerSessionBean/";
    /**
     * Shared logger; every failure is logged at SEVERE before it is rethrown.
     */
    private static final Logger LOGGER = LoggerUtil.CORE_LOGGER;

    /**
     * Supplies the phase description text for the DMS event created in execDBSearch.
     */
    private static final ResourceBundle dmsLiterals = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    /**
     * Message bundle loaded for the default locale and used for log text and access-violation
     * messages; user-facing not-found messages instead go through
     * ResourceBundleManager.getLocalizedBundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");

    /**
     * Container-managed persistence context for unit capture-ds; all entity lookups, persists,
     * merges and bulk deletes go through it.
     */
    @PersistenceContext(unitName = "capture-ds")
    private EntityManager em;

    /**
     * Used only by isRemoteInvocation to tell whether the current call arrived through the remote
     * business interface.
     */
    @Resource private SessionContext sessionContext;

    /**
     * create a new capture return field
     *
     * @param field the capture return field
     * @param dbSearchID the search ID
     * @param dbSearchFieldName the search field name
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public void createDBReturnField(DBReturnFieldEntity field, String dbSearchID, String dbSearchFieldName) throws CaptureException {
        // Return fields hang off a search field whose key combines search ID and field name, so
        // the parent is looked up by that composite key before anything is checked or written.
        try {
            DBSearchFieldEntityPK pk = new DBSearchFieldEntityPK(dbSearchID, dbSearchFieldName);
            DBSearchFieldEntity searchField = em.find(DBSearchFieldEntity.class, pk);
            if (searchField == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
                // This Exception is caught by the catch below, logged and wrapped, so the caller
                // receives it as the cause of a CaptureException.
                throw new Exception(bundle.getString("CAPTURE-10158"));
            }
            // Access is judged on the profile that owns the search field, needing the update
            // action on its workspace for remote callers.
            requireDBSearchAccessForRemote(searchField.getSearchEntity(), "update");
            // The parent link is set before persist so the new row is tied to the stored search
            // field rather than to anything the caller attached.
            field.setDbSearchFieldEntity(searchField);
            em.persist(field);
        } catch (Throwable t) {
            // Access violations thrown above are also caught here and wrapped a second time, so
            // their CaptureException becomes the cause of the one thrown.
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10034"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * create a new capture search field
     *
     * @param field search field
     * @param dbSearchID the search ID
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public void createDBSearchField(DBSearchFieldEntity field, String dbSearchID) throws CaptureException {
        try {
            // The profile must exist before a field can be added; a missing ID produces message
            // CAPTURE-10159.
            DBSearchEntity search = em.find(DBSearchEntity.class, dbSearchID);
            if (search == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
                throw new Exception(bundle.getString("CAPTURE-10159"));
            }
            requireDBSearchAccessForRemote(search, "update");
            // Runs for local and remote callers alike: the field's index definition must exist and
            // belong to the same workspace as the profile, and the caller's index object is
            // swapped for the stored one.
            validateSearchFieldWorkspace(field, search);
            field.setSearchEntity(search);
            em.persist(field);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10035"), t);
            throw new CaptureException(t);
        }

    }

    /**
     * create the capture search profile
     *
     * @param search the search profile
     * @param workspaceID the capture workspace
     * @return DBSearchEntity the newly created DBSearchEntity
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public DBSearchEntity createDBSearchProfile(DBSearchEntity search, String workspaceID) throws CaptureException {

        try {
            // The access check runs before the workspace is loaded, so a remote caller without
            // create rights gets an access violation even for a workspace ID that does not exist.
            requireWorkspaceAccessForRemote(workspaceID, "create");
            // Rejects a null profile and checks its connection JNDI name through DBUtil before
            // anything is stored.
            validateDBSearchConnection(search);
            CaptureWorkspaceEntity workspace =
                em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));

            if (workspace == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
                throw new Exception(bundle.getString("CAPTURE-10160"));
            }
            // A null or empty search ID is replaced by a random UUID string, so a new profile
            // always has a key; a caller-supplied ID is kept as given.
            if (search.getSearchID() == null || search.getSearchID().length() == 0) {
                search.setSearchID(UUID.randomUUID().toString());
            }
            search.setWorkspaceEntity(workspace);
            em.persist(search);
            // The same object passed in is returned, now managed by the persistence context and
            // carrying the generated ID and workspace link.
            return search;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10036"), t);
            throw new CaptureException(t);
        }

    }

    /**
     * load the DB search profile
     *
     * @param searchID the profile ID
     * @return DBSearchEntity the DB search profile
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public DBSearchEntity loadDBSearchProfile(String searchID) throws CaptureException {
        try {
            // A missing ID gives null; a local caller receives that null, while a remote caller
            // gets an access violation because getWorkspaceID rejects a null profile.
            DBSearchEntity entity = em.find(DBSearchEntity.class, searchID);
            requireDBSearchAccessForRemote(entity, "read");
            return entity;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10049"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * load all the profiles for the specified workspace
     *
     * @param workspaceID the workspace identifier
     * @return List the list of capture search profiles
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public List<DBSearchEntity> loadDBSearchProfiles(String workspaceID) throws CaptureException {
        try {
            // Read access to the workspace is enough for remote callers; the ID is parsed to
            // Integer because the workspace key is numeric, and results are sorted by search name.
            requireWorkspaceAccessForRemote(workspaceID, "read");
            Query qry =
                em.createQuery("SELECT c FROM DBSearchEntity c WHERE c.workspaceEntity.workspaceID = ?1 ORDER BY c.dbSearchName");
            qry.setParameter(1, Integer.valueOf(Integer.parseInt(workspaceID)));
            return qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10050"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * load all persisted DB search profiles for privileged administrative use.
     *
     * @return List the list of persisted DB search profiles
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public List<DBSearchEntity> loadDBSearchProfiles() throws CaptureException {
        try {
            // Lists profiles from every workspace, so remote callers must hold the administrator
            // or workspace-manager role; no per-workspace grant is consulted.
            requirePrivilegedRemoteCaller();
            Query qry = em.createQuery("SELECT c FROM DBSearchEntity c ORDER BY c.dbSearchName");
            return qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10050"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * delete the specified capture DB search profile
     *
     * @param profileID the profile ID
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public void deleteDBSearchProfile(String profileID) throws CaptureException {
        try {
            // The profile is loaded only for the remote delete check; the bulk deletes below run
            // by ID and affect no rows when the ID matches nothing.
            DBSearchEntity search = em.find(DBSearchEntity.class, profileID);
            requireDBSearchAccessForRemote(search, "delete");
            // Return fields are removed first, then search fields, then the profile, so no child
            // row is left pointing at a deleted parent.
            Query qryReturn = em.createQuery("DELETE FROM DBReturnFieldEntity c WHERE c.dbSearchID = ?1");
            qryReturn.setParameter(1, profileID);
            // JPQL bulk deletes bypass cascade rules and do not update entities already held in
            // this persistence context.
            qryReturn.executeUpdate();
            
            Query qrySearch = em.createQuery("DELETE FROM DBSearchFieldEntity c WHERE c.searchEntity.searchID = ?1");
            qrySearch.setParameter(1, profileID);
            qrySearch.executeUpdate();
            
            
            Query qry = em.createQuery("DELETE FROM DBSearchEntity c WHERE c.searchID = ?1");
            qry.setParameter(1, profileID);
            qry.executeUpdate();
            
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10051"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * load the capture DB search fields
     *
     * @param searchID the profile ID
     * @return List the list of capture DB search field entities
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public List<DBSearchFieldEntity> loadDBSearchFields(String searchID) throws CaptureException {
        try {
            // The profile is found only to resolve its workspace for the remote read check; the
            // query itself filters by search ID alone.
            requireDBSearchAccessForRemote(em.find(DBSearchEntity.class, searchID), "read");
            Query qry = em.createQuery("SELECT c FROM DBSearchFieldEntity c WHERE c.searchEntity.searchID = ?1");
            qry.setParameter(1, searchID);
            return qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10052"), t);
            throw new CaptureException(t);
        }

    }

    /**
     * load the capture DB return fields
     *
     * @param searchID the profile ID
     * @param searchFieldName the search field name
     * @return List the list of capture DB return field entities
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public List<DBReturnFieldEntity> loadDBReturnFields(String searchID, String searchFieldName) throws CaptureException {
        try {
            // Results cover one search field of one profile and come back in fieldOrder order.
            requireDBSearchAccessForRemote(em.find(DBSearchEntity.class, searchID), "read");
            Query qry =
                em.createQuery("SELECT c FROM DBReturnFieldEntity c WHERE c.dbSearchID = ?1 And c.dbSearchFieldEntity.dbSearchFieldID = ?2 ORDER BY c.fieldOrder");
            qry.setParameter(1, searchID);
            qry.setParameter(2, searchFieldName);
            return qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10053"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * delete the specified DB return field
     *
     * @param searchID the search ID
     * @param searchFieldName the search field name
     * @param returnFieldName the return field name
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public void deleteDBReturnField(String searchID, String searchFieldName,
                                    String returnFieldName) throws CaptureException {
        try {
            // The three IDs together name one return field; its return index definition ID is
            // matched against returnFieldName.
            requireDBSearchAccessForRemote(em.find(DBSearchEntity.class, searchID), "update");
            Query qry = em.createQuery("DELETE FROM DBReturnFieldEntity c WHERE c.dbSearchID = ?1 AND c.searchFieldID = ?2 AND c.dbReturnIndexDefID = ?3");
            qry.setParameter(1, searchID);
            qry.setParameter(2, searchFieldName);
            qry.setParameter(3, returnFieldName);
            qry.executeUpdate();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10054"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * delete the specified DB search field
     *
     * @param profileID the profile ID
     * @param fieldID the field ID
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public void deleteDBSearchField(String profileID, String fieldID) throws CaptureException {
        try {
            requireDBSearchAccessForRemote(em.find(DBSearchEntity.class, profileID), "update");
            // Return fields belonging to the search field are deleted before the field itself so
            // none are left orphaned.
            Query qryReturn = em.createQuery("DELETE FROM DBReturnFieldEntity c WHERE c.dbSearchID = ?1  And c.searchFieldID = ?2");
            qryReturn.setParameter(1, profileID);
            qryReturn.setParameter(2, fieldID);
            qryReturn.executeUpdate();

            // The same fieldID is matched against searchFieldID in the first delete and against
            // databaseField in this one.
            Query qrySearch = em.createQuery("DELETE FROM DBSearchFieldEntity c WHERE c.searchEntity.searchID = ?1 AND c.databaseField = ?2");
            qrySearch.setParameter(1, profileID);
            qrySearch.setParameter(2, fieldID);
            qrySearch.executeUpdate();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10055"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * persist the changes to the DB search field
     *
     * @param entity the DB search field entity
     * @param dbSearchID the DB search ID
     * @return DBSearchFieldEntity the persisted DB search field
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public DBSearchFieldEntity persistDBSearchField(DBSearchFieldEntity entity, String dbSearchID) throws CaptureException {
        try {
            // Unlike createDBSearchField this path merges, so it updates an existing field or
            // inserts a detached one under the given profile.
            DBSearchEntity search = em.find(DBSearchEntity.class, dbSearchID);
            if (search == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
                throw new Exception(bundle.getString("CAPTURE-10159"));
            }
            requireDBSearchAccessForRemote(search, "update");
            // Same workspace check as on create: the referenced index definition must belong to
            // the profile's workspace, and the stored definition replaces the caller's.
            validateSearchFieldWorkspace(entity, search);
            entity.setSearchEntity(search);
            em.merge(entity);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10056"), t);
            throw new CaptureException(t);
        }

        // The caller's instance is returned, not the managed copy that merge produces, so later
        // changes to it are not tracked by the persistence context.
        return entity;
    }

    /**
     * persist the DB return field changes
     *
     * @param entity the DB return field entity
     * @param dbSearchID the DB search ID
     * @param dbSearchFieldName the DB search field name
     * @throws oracle.odc.exception.CaptureException on failure
     * @return the persisted DBReturnFieldEntity return field
     */
    public DBReturnFieldEntity persistDBReturnField(DBReturnFieldEntity entity, String dbSearchID,
                                                    String dbSearchFieldName) throws CaptureException {
        try {
            // The composite key of search ID and field name locates the parent field; a missing
            // field yields message CAPTURE-10158.
            DBSearchFieldEntityPK pk = new DBSearchFieldEntityPK(dbSearchID, dbSearchFieldName);
            DBSearchFieldEntity searchField = em.find(DBSearchFieldEntity.class, pk);
            if (searchField == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
                throw new Exception(bundle.getString("CAPTURE-10158"));
            }
            requireDBSearchAccessForRemote(searchField.getSearchEntity(), "update");
            entity.setDbSearchFieldEntity(searchField);
            // The caller's entity is returned below, not the managed instance merge creates.
            em.merge(entity);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10057"), t);
            throw new CaptureException(t);
        }
        return entity;
    }

    /**
     * @param jndiSource the database JNDI source
     * @return a list of database schemas
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public List<String> loadDBSchemas(final String jndiSource) throws CaptureException {
        // Reading catalog metadata from a data source needs a privileged remote caller; the JNDI
        // name is validated before any connection is opened.
        requirePrivilegedRemoteCaller();
        validateJDBCSource(jndiSource);
        // The schema read is wrapped in a RetriableTask keyed on SQLRecoverableException, and
        // execLoadDBSchemas lets SQLExceptions through unwrapped so the task sees their original
        // type.
        RetriableTask task = new RetriableTask(SQLRecoverableException.class, new Callable() {
            public Object call() throws Exception {
                return execLoadDBSchemas(jndiSource);
            }
        });
        List<String> schemas = null;
        try {
            schemas = (List<String>) task.call();
        } catch (CaptureException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10058"), ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10058"), ex);
            throw new CaptureException(ex);
        }
        return schemas;
    }

    /**
     * Opens a connection from the named source, returns its schemas and always closes the
     * connection before returning.
     */
    private List<String> execLoadDBSchemas(String jndiSource) throws SQLException, CaptureException {
        Connection conn = null;
        try {
            conn = DBUtil.getJDBCConnection(jndiSource);
            return DBUtil.loadSchemas(conn);
        } catch (SQLException ex) {
            // SQLExceptions, including SQLRecoverableException, pass through unwrapped so the
            // RetriableTask built in loadDBSchemas can recognise them.
            throw ex;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10058"), t);
            throw new CaptureException(t);
        } finally {
            if (conn != null) {
                try {
                    // A failure on close throws a CaptureException from the finally block, which
                    // replaces the schema list or any exception from the try.
                    conn.close();
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10058"), t);
                    throw new CaptureException(t);
                }
            }
        }
    }

    /**
     * @param jndiSource the database JNDI source
     * @param schema the schema name
     * @return a list of database table fields
     * @param table the database table name
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public List<String> loadDBTableFields(String jndiSource, String schema, String table) throws CaptureException {
        // Same privileged-caller and JNDI checks as loadDBSchemas, but without a retry wrapper, so
        // a recoverable SQL error fails at once.
        requirePrivilegedRemoteCaller();
        validateJDBCSource(jndiSource);
        Connection conn = null;
        try {
            conn = DBUtil.getJDBCConnection(jndiSource);
            // Column names come from DBUtil for the given schema and table; the connection is
            // closed in the finally block whatever happens.
            return DBUtil.loadTableFields(conn, schema, table);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10059"), t);
            throw new CaptureException(t);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10059"), t);
                throw new CaptureException(t);
            }
        }
    }

    /**
     * @param jndiSource the database JNDI source
     * @return a list of database tables
     * @param schemaName the database schema name
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public List<String> loadDBTables(String jndiSource, String schemaName) throws CaptureException {
        // Privileged remote caller and a valid JNDI name are required; there is no retry on
        // recoverable SQL errors here.
        requirePrivilegedRemoteCaller();
        validateJDBCSource(jndiSource);
        Connection conn = null;
        try {
            conn = DBUtil.getJDBCConnection(jndiSource);
            // The true flag is passed through to DBUtil.loadSchemaTables unchanged.
            return DBUtil.loadSchemaTables(conn, schemaName, true);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10060"), t);
            throw new CaptureException(t);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10060"), t);
                throw new CaptureException(t);
            }
        }

    }

    /**
     * @param primaryKey the search key
     * @param fieldID the search field ID
     * @param value the value to search for
     * @param exactMatch true if so
     * @param primarySortField the primary sort field
     * @param primarySortOrder the primary sort order
     * @param secondarySortField the secondary sort field
     * @param secondarySortOrder the secondary sort field
     * @param maxRows the maximum number of rows to fetch
     * @throws oracle.odc.exception.CaptureException on failure
     * @return DBSearchResults DB search results
     */
    public DBSearchResults execDBSearch(String primaryKey, String fieldID, String value, Boolean exactMatch,
                                        String primarySortField, Integer primarySortOrder, String secondarySortField,
                                        Integer secondarySortOrder, Integer maxRows) throws CaptureException {

        // Token and event start empty so the finally block can tell whether timing ever began; an
        // early failure skips the stop call.
        long token = 0;
        PhaseEvent execDB = null;
        try {
            DBSearchEntity search = em.find(DBSearchEntity.class, primaryKey);
            // Remote callers need read access on the profile's workspace, and a missing profile
            // fails here as an access violation.
            requireDBSearchAccessForRemote(search, "read");
            // The profile's stored connection name is validated again before use, even though it
            // was checked when the profile was saved.
            validateDBSearchConnection(search);
            // Fields are loaded through the public method, which repeats the read check and
            // returns fields filtered by this profile's ID.
            List<DBSearchFieldEntity> fields = loadDBSearchFields(primaryKey);
            
            // The DMS noun is built per search name, so each profile gets its own metric node
            // under DMS_DBLOOKUP_BASE.
            Noun dblookupBase = Noun.create(DMS_DBLOOKUP_BASE + search.getDbSearchName(), "DC_DBLookup");
            execDB = PhaseEvent.create(dblookupBase, "execDBSearch", dmsLiterals.getString("EXECUTE_DBSEARCH_PHASE"));
            execDB.deriveMetric(511);
            // Timing starts only once the profile and its fields are loaded, so profile loading is
            // left out of the measured phase.
            token = execDB.start();
            // The loaded fields are attached to the profile before the search so execSearch works
            // from the stored field list.
            search.setSearchFields(fields);
            // fieldID is compared with each field's index field ID; when nothing matches, a null
            // field is passed on to the search.
            DBSearchFieldEntity field = locateSearchField(fields, fieldID);
            return retriableDBSearch(search, field, value, exactMatch, primarySortField, primarySortOrder,
                                     secondarySortField, secondarySortOrder, maxRows);
        } catch (CaptureException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10061"), ex);
            throw ex;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10061"), t);
            throw new CaptureException(t);
        } finally {
            // The event is stopped whether the search succeeds or fails, but only when it was
            // created, using the token from start.
            if (execDB != null) {
                execDB.stop(token);
            }
        }
    }

    /**
     * Wraps dbSearch in a RetriableTask keyed on SQLRecoverableException; each call to dbSearch
     * opens and closes its own connection, so nothing from an earlier attempt is reused.
     */
    private DBSearchResults retriableDBSearch(final DBSearchEntity search, final DBSearchFieldEntity field, final String value,
                                              final Boolean exactMatch, final String primarySortField,
                                              final Integer primarySortOrder, final String secondarySortField,
                                              final Integer secondarySortOrder,
                                              final Integer maxRows) throws Exception {
        RetriableTask task = new RetriableTask(SQLRecoverableException.class, new Callable() {
            public Object call() throws Exception {
                return dbSearch(search, field, value, exactMatch, primarySortField, primarySortOrder,
                                secondarySortField, secondarySortOrder, maxRows);
            }
        });
        return (DBSearchResults) task.call();
    }

    /**
     * Runs the profile's query on a fresh connection from its JNDI source and turns the ResultSet
     * into DBSearchResults for the chosen field.
     */
    private DBSearchResults dbSearch(DBSearchEntity search, DBSearchFieldEntity field, String value, Boolean exactMatch,
                                     String primarySortField, Integer primarySortOrder, String secondarySortField,
                                     Integer secondarySortOrder, Integer maxRows) throws Exception {
        Connection dbConn = null;
        DBSearchResults results = null;
        try {
            dbConn = DBUtil.getJDBCConnection(search.getConnectionJNDI());
            ResultSet rs =
                search.execSearch(dbConn, field, value, exactMatch, primarySortField, primarySortOrder, secondarySortField,
                                  secondarySortOrder, maxRows);
            // When execSearch returns no ResultSet the method returns null rather than an empty
            // results object, and the finally block still closes the connection.
            if (rs == null) {
                return null;
            }

            results = new DBSearchResults();
            // Rows are copied out before the connection closes in the finally block, so the
            // returned object does not depend on the open ResultSet.
            try {
                results.populateResults(rs, field);
            } finally {
                rs.getStatement().close();
            }
        } finally {
            if (dbConn != null) {
                // A failure on close is not caught here, so it propagates to the RetriableTask and
                // then to execDBSearch.
                dbConn.close();
            }
        }

        return results;
    }

    /**
     * persist any changes to the specified DB search profile
     *
     * @param entity the DB search profile entity
     * @param workspaceID the capture workspace identifier
     * @return DBSearchEntity the persisted DB search entity
     * @throws oracle.odc.exception.CaptureException on failure
     */
    public DBSearchEntity persistDBSearchProfile(DBSearchEntity entity, String workspaceID) throws CaptureException {
        try {
            // Remote callers need update on the target workspace and, for a stored profile, on the
            // workspace that currently owns it.
            requireWorkspaceAccessForRemote(workspaceID, "update");
            validateDBSearchConnection(entity);
            DBSearchEntity existing =
                entity.getSearchID() == null ? null : em.find(DBSearchEntity.class, entity.getSearchID());
            if (existing != null) {
                requireDBSearchAccessForRemote(existing, "update");
            }
            CaptureWorkspaceEntity workspace =
                em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));

            if (workspace == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
                throw new Exception(bundle.getString("CAPTURE-10160"));
            }
            entity.setWorkspaceEntity(workspace);
            // Every search field's index definition must belong to the same workspace and is
            // replaced by the stored one before merge; a profile without a field list fails here
            // and is wrapped like any other error.
            for (DBSearchFieldEntity sf : entity.getSearchFields()) {
                validateSearchFieldWorkspace(sf, entity);
            }
            // The caller's instance is returned below, not the managed copy that merge returns.
            em.merge(entity);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10046"), t);
            throw new CaptureException(t);
        }
        return entity;
    }

    /**
     * Linear scan returning the first field whose index field ID equals fieldID, or null when none
     * match or the list is empty.
     */
    private DBSearchFieldEntity locateSearchField(List<DBSearchFieldEntity> searchFields, String fieldID) {
        DBSearchFieldEntity returnField = null;

        for (DBSearchFieldEntity entity : searchFields) {
            if (entity.getIndexField().getIndexFieldID().equals(fieldID)) {
                returnField = entity;
                break;
            }
        }
        return returnField;
    }

    /**
     * Local calls return at once; remote calls resolve the owning workspace, which rejects a null
     * profile or one without a workspace.
     */
    private void requireDBSearchAccessForRemote(DBSearchEntity search, String action) throws CaptureException {
        if (!isRemoteInvocation())
            return;
        requireWorkspaceAccessForRemote(getWorkspaceID(search), action);
    }

    /**
     * The check applies only to calls that came through DBSearchManagerSessionRemote; local calls
     * pass with no OPSS lookup.
     */
    private void requireWorkspaceAccessForRemote(String workspaceID, String action) throws CaptureException {
        if (!isRemoteInvocation())
            return;
        requireWorkspaceAccess(workspaceID, action, false);
    }

    /**
     * A null workspace and action with privilegedOnly set means only the role test in
     * requireWorkspaceAccess applies.
     */
    private void requirePrivilegedRemoteCaller() throws CaptureException {
        if (!isRemoteInvocation())
            return;
        requireWorkspaceAccess(null, null, true);
    }

    /**
     * CaptureAdministrator passes outright; otherwise CaptureWorkspaceManager is required for any
     * action other than read and for privileged calls, and non-privileged calls must then hold a
     * grant on the named workspace that allows the action.
     */
    private void requireWorkspaceAccess(String workspaceID, String action, boolean privilegedOnly) throws CaptureException {
        CaptureOPSS opss = CaptureOPSS.getInstance();
        if (opss.isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureAdministrator")) {
            return;
        }

        boolean workspaceManager =
            opss.isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureWorkspaceManager");
        // Example: a caller without the manager role asking for "update" fails here, while the
        // same caller asking for "read" moves on to the grant check.
        if ((privilegedOnly || !"read".equals(action)) && !workspaceManager) {
            throwAccessViolation();
        }
        if (privilegedOnly) {
            return;
        }
        // A blank workspace ID can never match a grant, so it is rejected before OPSS is queried.
        if (workspaceID == null || workspaceID.trim().length() == 0) {
            throwAccessViolation();
        }

        Set<ResourceActionsEntry> resources;
        try {
            resources = opss.findCurrentUserGrantedResources("CaptureWorkspace", workspaceID);
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
        // A grant counts only when its resource name equals the workspace ID exactly and it either
        // covers all actions or lists this one; a manager whose grant on workspace "12" lists only
        // read is refused "update" on it.
        for (ResourceActionsEntry resource : resources) {
            if (resource.getResourceEntry() != null && resource.getResourceEntry().getName() != null &&
                workspaceID.equals(resource.getResourceEntry().getName())) {
                Set<String> actions = resource.getActions();
                if (resource.isAllAction() || (actions != null && actions.contains(action))) {
                    return;
                }
            }
        }
        // Reached when no grant matched, so the caller gets the generic access-violation message.
        throwAccessViolation();
    }

    private boolean isRemoteInvocation() {
        // Checks the interface the current invocation came through, so the same bean skips access
        // checks for local callers.
        return EjbInvocationUtil.isInvokedThrough(sessionContext, DBSearchManagerSessionRemote.class);
    }

    /**
     * throwAccessViolation always throws, so the return is reached only when the profile and its
     * workspace are both present.
     */
    private String getWorkspaceID(DBSearchEntity search) throws CaptureException {
        if (search == null || search.getWorkspaceEntity() == null) {
            throwAccessViolation();
        }
        return search.getWorkspaceEntity().getWorkspaceID();
    }

    /**
     * A null profile is reported as an access violation rather than as not found, matching the
     * other checks in this bean.
     */
    private void validateDBSearchConnection(DBSearchEntity search) throws CaptureException {
        if (search == null) {
            throwAccessViolation();
        }
        validateJDBCSource(search.getConnectionJNDI());
    }

    /**
     * Delegates the name check to DBUtil and wraps any failure, so an invalid name always surfaces
     * as a CaptureException.
     */
    private void validateJDBCSource(String jndiSource) throws CaptureException {
        try {
            DBUtil.validateJDBCSourceName(jndiSource);
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
    }

    /**
     * Runs for every caller, local or remote, so a search field can never refer to an index
     * definition from another workspace.
     */
    private void validateSearchFieldWorkspace(DBSearchFieldEntity field, DBSearchEntity search) throws CaptureException {
        if (field == null || search == null || field.getIndexField() == null ||
            field.getIndexField().getIndexFieldID() == null) {
            throwAccessViolation();
        }
        // The stored definition is loaded by the ID the caller gave; fields other than the ID in
        // the caller's index object are ignored.
        IndexDefinitionEntity storedIndex =
            em.find(IndexDefinitionEntity.class, field.getIndexField().getIndexFieldID());
        if (storedIndex == null || storedIndex.getWorkspaceEntity() == null ||
            !getWorkspaceID(search).equals(storedIndex.getWorkspaceEntity().getWorkspaceID())) {
            throwAccessViolation();
        }
        // The managed index definition replaces the caller's, so the field is persisted or merged
        // against the stored row.
        field.setIndexField(storedIndex);
    }

    /**
     * Always throws; callers write it as a statement, so code after a call to it never runs on
     * that path.
     */
    private void throwAccessViolation() throws CaptureException {
        throw new CaptureException(RESOURCES.getString("CAPTURE-10144"));
    }

}
