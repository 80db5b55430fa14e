package launcher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;
import oracle.odc.uaplugin.CaptureSchemaPlugin;

/**
 * The schema upgrade assistant's part for the CAPTURE schema plug-in: opens a JDBC connection to the schema, builds
 * the plan step and the schema version registry over it, registers the schema as the earlier release left it
 * (11.1.1.8.0, valid), then calls examine, readiness and upgrade and prints what the plug-in reports; the readiness
 * report goes to standard output, and a failed readiness check ends the run before the upgrade (status 1). The plan names the database DB2, a type the plug-in knows that has no Oracle-only
 * readiness tests and runs its scripts as the schema user; the scripts are read from
 * ORACLE_HOME/common/sql/capture/upgrade.
 * Arguments, all optional: JDBC URL, user, password, ORACLE_HOME (target/classes, where the build puts the scripts).
 */
public final class SchemaUpgradeExample {

    static final String FROM_VERSION = "11.1.1.8.0";
    static final String NEW_VERSION = "12.2.1.0.0";

    private SchemaUpgradeExample() { }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:postgresql://127.0.0.1:55432/capture";
        String user = args.length > 1 ? args[1] : "capture";
        String password = args.length > 2 ? args[2] : "capture";
        String oracleHome = args.length > 3 ? args[3] : "target/classes";
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            SchemaVersion registry = register(connection, user);
            CaptureSchemaPlugin plugin = new CaptureSchemaPlugin(plan(connection, url, user, password, oracleHome));
            System.out.println("examine: " + plugin.examine());
            UpgradePlugin.PluginStatus readiness = plugin.readiness();
            System.out.println("readiness: " + readiness);
            // an upgrade assistant stops at a failed readiness check
            if (readiness == UpgradePlugin.PluginStatus.FAILURE) {
                System.exit(1);
            }
            System.out.println("upgrade: " + plugin.upgrade());
            System.out.println("registry: CAPTURE " + registry.getVersionFromRegistry("CAPTURE") + " "
                    + registry.getStatusFromRegistry("CAPTURE"));
        }
    }

    static PlanStep plan(Connection connection, String url, String user, String password, String oracleHome) {
        return new PlanStep("Capture", oracleHome, new PlanSchema("CAPTURE", PlanSchema.DbType.DB2, url, user, password,
                user, password, NEW_VERSION), connection);
    }

    /** The registry as the earlier release left it: CAPTURE at 11.1.1.8.0, valid (an entry of an earlier run is set back). */
    static SchemaVersion register(Connection connection, String user) throws SQLException {
        SchemaVersion registry = new SchemaVersion(connection);
        if (!registry.registryTableExists()) {
            registry.createRegistryTable();
        }
        if (!registry.hasRegistryEntry("CAPTURE")) {
            registry.createRegistryEntry("Capture", "Capture", null, "CAPTURE", "CAPTURE", user, FROM_VERSION, "VALID", true);
        } else {
            registry.setComponentUpgraded("CAPTURE", FROM_VERSION);
            registry.setComponentValid("CAPTURE");
        }
        return registry;
    }
}
