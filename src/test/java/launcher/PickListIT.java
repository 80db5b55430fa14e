/*
 * Stores and reads pick lists through the pick list manager in a new workspace per test, made by
 * workspace. One test fills a workspace's native source with two lists and their items and links
 * an item of one list to the other through a link profile. It also checks that a user with only a
 * read grant is refused. The other test creates a table through the server's data source and
 * points a Database source at it with settings from config, serialized by settings. It reads back
 * the list and its items, then checks that a table setting carrying extra SQL is refused.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListLinkEntity;
import oracle.odc.entity.PickListLinkProfileEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.DbPickListDriver;
import oracle.odc.picklistdrivers.PickListMetaData;
import oracle.odc.picklistmanager.PickListManagerSessionRemote;
import oracle.odc.util.DBUtil;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/** Job: pick lists. Native lists and items, links between lists, and a database source read from a table. */
class PickListIT {

    @BeforeAll
    static void boot() throws Exception {
        CaptureHost.start();
    }

    /**
     * Logs in as captureworkspace and names the workspace with the first 8 characters of a random
     * UUID.
     */
    private static CaptureWorkspaceEntity workspace() throws Exception {
        CaptureHost.login("captureworkspace");
        return CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class)
                .createWorkspace("picklists-" + UUID.randomUUID().toString().substring(0, 8), null);
    }

    /**
     * Looked up anew on each call, so the call at 372 is made after the login as captureuser.
     */
    private static PickListManagerSessionRemote manager() throws Exception {
        return CaptureHost.lookup("PickListManagerSessionBean", PickListManagerSessionRemote.class);
    }

    @Test
    void nativeListsItemsAndLinksAreStoredAndRead() throws Exception {
        CaptureWorkspaceEntity ws = workspace();
        PickListManagerSessionRemote plm = manager();
        // a workspace's first look at its sources creates the native "Capture Source"
        List<PickListSourceEntity> sources = plm.loadPickListSources(ws.getWorkspaceID());
        // Exactly one source exists, so its ID below is the native source's.
        assertEquals(List.of("Document Capture"), sources.stream().map(PickListSourceEntity::getDriverName).collect(Collectors.toList()));
        String source = sources.get(0).getId();

        PickListEntity states = plm.createPickList(source, list("States"));
        PickListEntity cities = plm.createPickList(source, list("Cities"));
        // Sequence numbers: CA 2, NY 1, Fresno 0.
        PickListItemEntity ca = plm.createPickListItem(source, item(states, "CA", 2));
        plm.createPickListItem(source, item(states, "NY", 1));
        plm.createPickListItem(source, item(cities, "Fresno", 0));
        // Sorted here so the check does not depend on the order loadPickLists returns.
        assertEquals(List.of("Cities", "States"), plm.loadPickLists(source).stream()
                .map(PickListEntity::getPickListName).sorted().collect(Collectors.toList()));
        // Items come back by sequence: NY (1) before CA (2), although CA was created first.
        assertEquals(List.of("NY", "CA"), values(plm.loadPickListItems(source, states.getId())));

        // choosing CA in States leads to the Cities list
        PickListLinkProfileEntity profile = new PickListLinkProfileEntity();
        profile.setProfileName("State to city");
        profile.setWorkspaceEntity(ws);
        plm.createPickListLinkProfile(profile);
        PickListLinkEntity link = new PickListLinkEntity();
        link.setProfileID(profile.getId());
        // Parent and child are in the same source: the CA item of States leads to the Cities list.
        link.setParentSourceID(source);
        link.setParentListID(states.getId());
        link.setParentItemID(ca.getId());
        link.setChildSourceID(source);
        link.setChildListID(cities.getId());
        plm.linkItemToList(link);
        assertEquals(List.of(profile.getId()), plm.loadPickListLinkProfiles(ws.getWorkspaceID()).stream()
                .map(PickListLinkProfileEntity::getId).collect(Collectors.toList()));
        // The link read back under the profile equals the one written.
        assertEquals(List.of(link), plm.loadPickListProfileLinks(profile.getId()));

        // only workspace managers may touch pick lists, whatever their grant on the workspace
        CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class)
                .grantUserWorkspaceAccess(ws.getWorkspaceID(), "captureuser", List.of("read"));
        CaptureHost.login("captureuser");
        assertThrows(CaptureException.class, () -> manager().loadPickListItems(source, states.getId()));
        // Back to the manager login, which may delete the workspace.
        CaptureHost.login("captureworkspace");
        CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class).deleteWorkspace(ws.getWorkspaceID());
    }

    @Test
    void databaseSourceReadsItsListFromATable() throws Exception {
        // The same JNDI data source the server uses, so the server's driver sees the table made
        // here.
        DataSource ds = (DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE);
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // Dropped first so a table left by an earlier run does not break CREATE.
            st.executeUpdate("DROP TABLE IF EXISTS picklist_colors");
            st.executeUpdate("CREATE TABLE picklist_colors (code VARCHAR(8), label VARCHAR(40))");
            st.executeUpdate("INSERT INTO picklist_colors VALUES ('R', 'Red'), ('G', 'Green'), ('B', 'Blue')");
            // the source page lists an ordinary (lower-case) table's columns
            assertEquals(List.of("code", "label"), DBUtil.loadTableFields(c, "public", "picklist_colors").stream()
                    .map(f -> f.split("\t")[0]).collect(Collectors.toList()));
        }
        CaptureWorkspaceEntity ws = workspace();
        PickListManagerSessionRemote plm = manager();
        // The driver name "Database" selects the database driver, whose settings come from config.
        PickListSourceEntity source = new PickListSourceEntity("Colors", "colors from a table", "Database");
        source.setWorkspaceEntity(ws);
        source.setConfiguration(config("picklist_colors"));
        plm.createPickListSource(source);

        List<PickListEntity> lists = plm.loadPickLists(source.getId());
        // One list, whose ID is the PROP_LISTID value "colors".
        assertEquals(List.of("colors"), lists.stream().map(PickListEntity::getId).collect(Collectors.toList()));
        List<PickListItemEntity> items = plm.loadPickListItems(source.getId(), "colors");
        // Sorted by label descending: Red, Green, Blue, so the codes come as R, G, B.
        assertEquals(List.of("R", "G", "B"), values(items));
        assertEquals(List.of("Red", "Green", "Blue"),
                items.stream().map(PickListItemEntity::getDisplayValue).collect(Collectors.toList()));

        // a table setting that smuggles in SQL is refused before any query runs
        source.setConfiguration(config("picklist_colors;DROP TABLE picklist_colors"));
        // The update itself is accepted; the refusal comes when the lists are loaded.
        plm.updatePickListSource(source);
        assertThrows(CaptureException.class, () -> plm.loadPickLists(source.getId()));
        CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class).deleteWorkspace(ws.getWorkspaceID());
    }

    private static PickListEntity list(String name) {
        PickListEntity list = new PickListEntity();
        list.setPickListName(name);
        // List type 0, as the native lists here use.
        list.setListType(0);
        return list;
    }

    private static PickListItemEntity item(PickListEntity list, String value, int sequence) {
        PickListItemEntity item = new PickListItemEntity();
        item.setPickListID(list.getId());
        item.setItemValue(value);
        // The value is also shown as is.
        item.setDisplayValue(value);
        item.setSequence(sequence);
        return item;
    }

    private static List<String> values(List<PickListItemEntity> items) {
        return items.stream().map(PickListItemEntity::getItemValue).collect(Collectors.toList());
    }

    /** The database driver's settings: one list "colors" of column code shown as label, by label descending. */
    private static byte[] config(String table) throws Exception {
        // Pairs of name and value; the list properties end in the list's index, and PROP_LISTNAME
        // + 0 is string concatenation, the name followed by "0", for the single list that
        // PROP_LISTCOUNT 1 declares.
        Object[] values = { DbPickListDriver.PROP_JNDI, CaptureServer.DATA_SOURCE, DbPickListDriver.PROP_LISTCOUNT, 1,
                DbPickListDriver.PROP_LISTNAME + 0, "Colors", DbPickListDriver.PROP_LISTID + 0, "colors",
                DbPickListDriver.PROP_SCHEMA + 0, "", DbPickListDriver.PROP_TABLE + 0, table,
                DbPickListDriver.PROP_VALUE + 0, "code", DbPickListDriver.PROP_DATATYPE + 0, 0,
                DbPickListDriver.PROP_DISPLAY + 0, "label", DbPickListDriver.PROP_SORTORDER + 0, DbPickListDriver.SORT_DESC };
        return settings(values);
    }

    /** The database driver's settings, serialized as the driver stores them, from pairs of name and value. */
    static byte[] settings(Object... values) throws Exception {
        // With an odd number of values, values[i + 1] throws on the last name; a repeated name
        // keeps its last value, as put replaces it.
        HashMap<String, PickListMetaData> settings = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            PickListMetaData data = new PickListMetaData();
            data.setName((String) values[i]);
            data.setValue(values[i + 1]);
            settings.put(data.getName(), data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed by the try before toByteArray, so every written byte is in the
        // array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(settings);
        }
        return bytes.toByteArray();
    }
}
