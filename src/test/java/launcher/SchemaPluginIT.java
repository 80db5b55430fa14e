/*
 * Drives CaptureSchemaPlugin through examine, readiness and upgrade against the capture database,
 * and checks the results in the version registry returned by SchemaUpgradeExample.register. One
 * test plans with the scripts under target/classes and expects 12.2.1.0.0 marked VALID. The other
 * plans with a temporary home whose upgrade script fails, then resets the registry to a version
 * with no upgrade path.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;
import oracle.ias.version.SchemaVersion;
import oracle.odc.uaplugin.CaptureSchemaPlugin;

/** Job: the upgrade-assistant plug-in's examine, readiness and upgrade, as SchemaUpgradeExample calls them. */
class SchemaPluginIT {

    @BeforeAll
    static void boot() throws Exception {
        CaptureHost.start();
    }

    @Test
    void schemaAtTheEarlierReleaseIsCheckedAndUpgraded() throws Exception {
        try (Connection connection = DriverManager.getConnection(SchemaToolIT.URL, "capture", "capture")) {
            // The registry is read after the plugin's calls to see the version and status they
            // recorded for CAPTURE.
            SchemaVersion registry = SchemaUpgradeExample.register(connection, "capture");
            CaptureSchemaPlugin plugin = new CaptureSchemaPlugin(
                    SchemaUpgradeExample.plan(connection, SchemaToolIT.URL, "capture", "capture", "target/classes"));
            assertEquals(PluginStatus.SUCCESS, plugin.examine());
            assertEquals(PluginStatus.SUCCESS, plugin.readiness());
            assertEquals(PluginStatus.SUCCESS, plugin.upgrade());
            assertEquals("12.2.1.0.0", registry.getVersionFromRegistry("CAPTURE"));
            assertEquals("VALID", registry.getStatusFromRegistry("CAPTURE"));
            // Once upgraded, a second examine reports ALREADY_UPGRADED instead of SUCCESS.
            assertEquals(PluginStatus.ALREADY_UPGRADED, plugin.examine());
        }
    }

    @Test
    void failingScriptLeavesTheSchemaInvalidAndUnknownVersionsAreRefused(@TempDir Path home) throws Exception {
        // Creates, under the temporary home given to plan, the upgrade script the plan reads; its
        // one statement alters a table that does not exist.
        Path script = home.resolve("common/sql/capture/upgrade/upgrade_capture_111180_122100_db2.sql");
        Files.createDirectories(script.getParent());
        Files.writeString(script, "ALTER TABLE NO_SUCH_TABLE ADD COLUMN ECX INTEGER;\n");
        try (Connection connection = DriverManager.getConnection(SchemaToolIT.URL, "capture", "capture")) {
            SchemaVersion registry = SchemaUpgradeExample.register(connection, "capture");
            CaptureSchemaPlugin plugin = new CaptureSchemaPlugin(
                    SchemaUpgradeExample.plan(connection, SchemaToolIT.URL, "capture", "capture", home.toString()));
            // The failed script leaves the registry at the earlier version marked INVALID, and
            // examine then fails as well.
            assertEquals(PluginStatus.FAILURE, plugin.upgrade());
            assertEquals("11.1.1.8.0", registry.getVersionFromRegistry("CAPTURE"));
            assertEquals("INVALID", registry.getStatusFromRegistry("CAPTURE"));
            assertEquals(PluginStatus.FAILURE, plugin.examine());

            // A valid registry entry at a version the plugin has no path from makes readiness and
            // upgrade refuse, and upgrade marks it INVALID again.
            registry.setComponentUpgraded("CAPTURE", "10.1.3.0.0");
            registry.setComponentValid("CAPTURE");
            assertEquals(PluginStatus.FAILURE, plugin.readiness());
            assertEquals(PluginStatus.FAILURE, plugin.upgrade());
            assertEquals("INVALID", registry.getStatusFromRegistry("CAPTURE"));
        }
    }
}
