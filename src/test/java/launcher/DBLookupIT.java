/*
 * Exercises database lookup profiles end to end. The first test seeds a vendors table through the
 * capture server's JDBC data source and builds a workspace with three index fields. It attaches a
 * profile whose search field is the code column and whose return fields are name and city, runs
 * exact and prefix lookups, then deletes everything. The second test checks permissions by
 * switching the signed-in user with CaptureHost.login: a reader without a workspace grant is
 * refused, and with a read grant can run and list lookups but cannot create or delete profiles.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.data.DBSearchFieldInfo;
import oracle.odc.data.DBSearchResults;
import oracle.odc.dbsearchmanager.DBSearchManagerSessionRemote;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;
import oracle.oddc.session.ODDCSessionRemote;

/** Job: database lookups. A lookup profile with search and return fields, run against a table of a JDBC source. */
class DBLookupIT {

    @BeforeAll
    static void boot() throws Exception {
        // Runs once for the class, before any session bean is looked up through CaptureHost.
        CaptureHost.start();
    }

    /**
     * Looked up anew on each call; nothing is cached between calls or tests.
     */
    private static DBSearchManagerSessionRemote lookups() throws Exception {
        return CaptureHost.lookup("DBSearchManagerSessionBean", DBSearchManagerSessionRemote.class);
    }

    private static WorkspaceManagerSessionRemote workspaces() throws Exception {
        return CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
    }

    @Test
    void profileWithFieldsRunsALookupOnATable() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE);
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // Dropping the table first lets the test rerun against a database that kept it from an
            // earlier run. V3 gets a NULL city so the prefix lookup can show how NULL comes back.
            st.executeUpdate("DROP TABLE IF EXISTS lookup_vendors");
            st.executeUpdate("CREATE TABLE lookup_vendors (code VARCHAR(8), name VARCHAR(40), city VARCHAR(40))");
            st.executeUpdate("INSERT INTO lookup_vendors VALUES ('V1', 'Alpha', 'Oslo'), ('V2', 'Beta', 'Bern'), ('V3', 'Gamma', NULL)");
        }
        CaptureHost.login("captureworkspace");
        WorkspaceManagerSessionRemote wm = workspaces();
        // An eight-character random suffix keeps workspace names distinct across runs.
        String ws = wm.createWorkspace("lookups-" + UUID.randomUUID().toString().substring(0, 8), null).getWorkspaceID();
        // The three index fields take the lookup's input (code) and its two outputs (name, city).
        // Each is alphanumeric, with the last flag false.
        IndexDefinitionEntity code = wm.createIndexDefinition(ws, "Vendor", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false);
        IndexDefinitionEntity name = wm.createIndexDefinition(ws, "Vendor name", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false);
        IndexDefinitionEntity city = wm.createIndexDefinition(ws, "Vendor city", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false);

        DBSearchManagerSessionRemote db = lookups();
        String searchID = db.createDBSearchProfile(profile(CaptureServer.DATA_SOURCE), ws).getSearchID();
        DBSearchFieldEntity field = new DBSearchFieldEntity();
        field.setIndexField(code);
        field.setTable("lookup_vendors");
        field.setDatabaseField("code");
        field.setFieldType(Types.VARCHAR);
        // The search field ties the Vendor index field to the code column, typed VARCHAR to match
        // the table.
        db.createDBSearchField(field, searchID);
        ODDCSessionRemote oddc = CaptureHost.lookup("ODDCSessionBean", ODDCSessionRemote.class);
        // Return fields are created through the ODDC session. Field orders 0 and 1 set their order
        // in the results, which the field-info assertion below expects as name then city.
        oddc.createDBReturnField(returnField("name", name, 0), searchID, field.getDbSearchFieldID());
        oddc.createDBReturnField(returnField("city", city, 1), searchID, field.getDbSearchFieldID());
        assertEquals(List.of(searchID), db.loadDBSearchProfiles(ws).stream().map(DBSearchEntity::getSearchID).collect(Collectors.toList()));
        assertEquals(List.of(field.getDbSearchFieldID()),
                db.loadDBSearchFields(searchID).stream().map(DBSearchFieldEntity::getDbSearchFieldID).collect(Collectors.toList()));

        // Looks up code V2 on the Vendor field with every other option null. Exactly one row
        // matches, and its values come back in return-field order.
        DBSearchResults exact = db.execDBSearch(searchID, code.getIndexFieldID(), "V2", null, null, null, null, null, null);
        assertEquals(List.of(name.getIndexFieldID(), city.getIndexFieldID()),
                exact.getFieldInfoList().stream().map(DBSearchFieldInfo::getCaptureIndexDefID).collect(Collectors.toList()));
        assertEquals(List.of(List.of("Beta", "Bern")), rows(exact));
        // a prefix match sorted by name descending, cut to two rows; a NULL column reads as ""
        DBSearchResults prefix = db.execDBSearch(searchID, code.getIndexFieldID(), "V", false, "name", 1, null, null, 2);
        // Trace: all three codes start with V. Sorted by name descending they are Gamma, Beta,
        // Alpha, and the limit of two drops Alpha, while Gamma's NULL city shows as an empty
        // string.
        assertEquals(List.of(List.of("Gamma", ""), List.of("Beta", "Bern")), rows(prefix));

        db.deleteDBSearchProfile(searchID);
        // With its only profile deleted, the workspace lists none, and only then is the workspace
        // itself removed.
        assertTrue(db.loadDBSearchProfiles(ws).isEmpty());
        wm.deleteWorkspace(ws);
    }

    @Test
    void readersRunLookupsOnlyWithAGrantAndNeverChangeProfiles() throws Exception {
        CaptureHost.login("captureworkspace");
        String ws = workspaces().createWorkspace("lookups-" + UUID.randomUUID().toString().substring(0, 8), null).getWorkspaceID();
        // a connection name that is a URL rather than a JNDI name is refused
        assertThrows(CaptureException.class, () -> lookups().createDBSearchProfile(profile("ldap://evil/x"), ws));
        // A valid profile under the server's data source name is kept for the permission checks
        // below; it has no search fields.
        String searchID = lookups().createDBSearchProfile(profile(CaptureServer.DATA_SOURCE), ws).getSearchID();

        CaptureHost.login("captureuser");
        // Without a grant on the workspace, the reader's lookup is refused, even though the field
        // ID matches nothing.
        assertThrows(CaptureException.class, () -> lookups().execDBSearch(searchID, "none", "V1", null, null, null, null, null, null));
        CaptureHost.login("captureworkspace");
        // The grant is made as captureworkspace; the test then signs in again as captureuser.
        workspaces().grantUserWorkspaceAccess(ws, "captureuser", List.of("read"));
        CaptureHost.login("captureuser");
        // no search field matches: the lookup runs and finds nothing to return
        lookups().execDBSearch(searchID, "none", "V1", null, null, null, null, null, null);
        // Listing profiles works with read access, while deleting or creating them is refused
        // below.
        assertEquals(1, lookups().loadDBSearchProfiles(ws).size());
        assertThrows(CaptureException.class, () -> lookups().deleteDBSearchProfile(searchID));
        assertThrows(CaptureException.class, () -> lookups().createDBSearchProfile(profile(CaptureServer.DATA_SOURCE), ws));
        CaptureHost.login("captureworkspace");
        // Cleanup runs as captureworkspace, the user that created the workspace.
        workspaces().deleteWorkspace(ws);
    }

    private static DBSearchEntity profile(String jndi) {
        // Builds an unsaved profile with only a name and a connection JNDI name. The search ID is
        // read from the entity that createDBSearchProfile returns.
        DBSearchEntity search = new DBSearchEntity();
        search.setDbSearchName("Vendors");
        search.setConnectionJNDI(jndi);
        return search;
    }

    private static DBReturnFieldEntity returnField(String column, IndexDefinitionEntity target, int order) {
        // Maps one table column to the index field that receives its value; the field order sets
        // that column's position in each result row.
        DBReturnFieldEntity field = new DBReturnFieldEntity();
        field.setDbFieldName(column);
        field.setDbReturnIndexDefID(target.getIndexFieldID());
        field.setFieldType(Types.VARCHAR);
        field.setFieldOrder(order);
        return field;
    }

    private static List<List<String>> rows(DBSearchResults results) {
        // Keeps the server's row order and, within each row, its value order, so assertions can
        // compare whole nested lists.
        return results.getResultsList().stream().map(r -> r.getResults()).collect(Collectors.toList());
    }
}
