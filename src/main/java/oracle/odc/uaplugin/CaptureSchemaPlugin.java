/*
 * Runs the upgrade-assistant steps for the CAPTURE schema. It checks the schema registry, runs one
 * SQL upgrade script per version step, and runs a list of readiness tests against the live schema.
 * examine, upgrade and readiness are the entry points, and each one opens its own SchemaVersion
 * through the DBA connection. upgrade runs the same registry check as examine and then moves the
 * component through upgrading to valid or invalid. Some instance fields link the steps:
 * createSchemaVersionObject must run before performUpgrade, and upgradeCapture must run before
 * upgrade_capture_one_patchset. The readiness tests come from a static task list, run in list
 * order, and each task either runs once or runs once per matching table.
 */
package oracle.odc.uaplugin;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import oracle.core.ojdl.logging.MessageIdResourceBundle;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.ReadinessMessageWriter;
import oracle.ias.update.plugin.SchemaReadinessQueries;
import oracle.ias.update.plugin.SchemaReadinessQueries.SchemaTests;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;
import oracle.odc.internal.upgrade.CaptureDBSchemaValidator;
import oracle.odc.internal.upgrade.SchemaValidationResult;

public class CaptureSchemaPlugin extends UpgradePlugin {
    /**
     * Ordered oldest to newest, and each adjacent pair names one upgrade script. The last entry is
     * the target release, and the other entries are the versions an upgrade can start from.
     */
    protected static final String[] CAPTURE_SCHEMA_VERSIONS = new String[] { "11.1.1.8.0", "12.2.1.0.0" };
    /**
     * Component key passed to every inherited lookup (new version, connection string, database
     * type, edition) and to the script executors.
     */
    protected static String SCHEMA_NAME_TAG = "CAPTURE";
    static String RESOURCEBUNDLE =
        "oracle.odc.uaplugin.Resources";
    /**
     * Stays null if the static loader fails. getMessage then returns the raw keys instead of text.
     */
    static ResourceBundle s_captureResourceBundle = null;
    /**
     * Compared with equals against the registry status, so any other value, including a different
     * case, counts as not valid.
     */
    private static final String VALID_STATUS = "VALID";
    /**
     * With the two versions listed this is 1, which is both the index of the target release and
     * the number of upgrade steps.
     */
    protected static final int UPGRADE_TO_VERSION_INDEX =
        CaptureSchemaPlugin.CAPTURE_SCHEMA_VERSIONS.length - 1;
    /**
     * Joins the script directory to the script file name in upgrade_capture_one_patchset.
     */
    private static final String FS =
        File.separator;

    /* Load the plugin's resource bundle once for the class.
     */
    static {
        try {
             // Runs once when the class is initialised. A failure is printed to stderr instead of
             // thrown, so the class still loads without messages.
             s_captureResourceBundle = ResourceBundle.getBundle(RESOURCEBUNDLE);
          } catch (Exception ex) {
           System.err.println("Failed to find " + RESOURCEBUNDLE
                              + "resource bundle.");
           ex.printStackTrace();
          }
    }
    /**
     * Target version that the registry is compared against and that is written back on success. It
     * is set in the constructor and always non-null afterwards.
     */
    private String upgradeVersion;
    /**
     * Written by createSchemaVersionObject and read by performUpgrade when it creates a registry
     * entry. If the namespace lookup fails, the value from an earlier call, or null, is kept.
     */
    private String mrcNamespaceForSchema = null;
    /**
     * Set by upgradeCapture before any patchset runs. upgrade_capture_one_patchset builds script
     * paths from it, so it is null before that call.
     */
    private String captureUpgradeScriptDir = null;
    /**
     * Stays null, or keeps an earlier value, when the server name is none of the four recognised
     * types, and the script name then contains that value.
     */
    private String dbTypeInSqlFileName = null;
    /**
     * Local progress value used by upgrade. Progress is reported only through setProgressPercent.
     */
    private int progress;

    //Additional readiness check steps.
    private static List<ReadinessTestTask> sReadinessTestTasks;
    static {
        // Thirteen tasks are added: nine expert tasks that validate result sets, then four basic
        // tasks decided by queries.runTest.
        sReadinessTestTasks = new ArrayList<ReadinessTestTask>(20);
        //Schema Objects existence validation tests:
        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_REQUIRED_TABLES,
                        "CAPTURE_READINESS_CHECK_MISSING_TABLE",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tableName, ResultSet rSet
                            ) throws Exception {
                                // Ignores the table name: the whole result set of the
                                // required-tables query is compared with the expected table list.
                                return schemaValidator.containsAllTables(rSet);
                            }
                        })
        );

        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_REQUIRED_VIEWS,
                        "CAPTURE_READINESS_CHECK_MISSING_VIEW",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tabName, ResultSet rSet
                            ) throws Exception {
                                // Same pattern for views: the result set alone decides, and the
                                // name argument is unused.
                                return schemaValidator.containsAllViews(rSet);
                            }
                        })
        );

        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_REQUIRED_INDEXES,
                        "CAPTURE_READINESS_CHECK_MISSING_INDEX",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tableName, ResultSet rSet
                            ) throws Exception {
                                // Index checks are scoped to one table, so the current table name
                                // is passed with the rows.
                                return schemaValidator.containsAllIndexes(
                                        tableName, rSet);
                            }
                        })
        );
        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_MISSING_COLUMNS,
                        "CAPTURE_READINESS_CHECK_MISSING_COLUMN",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tableName, ResultSet rSet
                            ) throws Exception {
                                // The missing-column check takes only the result set, which the
                                // query has already limited to the current table.
                                return schemaValidator.containsRequiredColumns(
                                        rSet);
                            }
                        })
        );

        //Drop Schema Objects tests
        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_UNEXPECTED_INDEXES,
                        "CAPTURE_READINESS_CHECK_EXTRA_INDEX",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tableName, ResultSet rSet
                            ) throws Exception {
                                // The reverse of the required-index test: it reports indexes on
                                // this table that the validator does not expect.
                                return schemaValidator.containsUnexpectedIndexes(
                                        tableName, rSet);
                            }
                        })
        );
        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_UNEXPECTED_COLUMNS,
                        "CAPTURE_READINESS_CHECK_EXTRA_COLUMN",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tableName, ResultSet rSet
                            ) throws Exception {
                                // Reports columns present in the database but absent from the
                                // expected definition.
                                return schemaValidator.containsUnexpectedColumns(
                                        rSet);
                            }
                        })
        );
        //Data Validation tests
        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_COLUMN_DATATYPES_V2,
                        "CAPTURE_READINESS_CHECK_WRONG_DATATYPE",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tableName, ResultSet rSet
                            ) throws Exception {
                                // Compares each column's datatype for the given table with the
                                // expected definition.
                                return schemaValidator.containsTableColumnsWithProperDatatypes(
                                        tableName, rSet);
                            }
                        })
        );

        //Grants/Privileges Validation tests
        //Basic validation step for anchor object:
        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_TABLE_GRANTS,
                        "CAPTURE_READINESS_CHECK_MISSING_TABLE_GRANT",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tableName, ResultSet rSet
                            ) throws Exception {
                                // A null result counts as no mismatches in
                                // runReadinessTestExpertMode. This step fails only if its query
                                // returns null or something throws.
                                return null;
                            }
                        })
        );
        //Expert validation step for all capture tables:
        sReadinessTestTasks.add(
                new ReadinessTestExpertTask(
                        SchemaTests.TEST_DBA_TABLE_GRANTS,
                        "CAPTURE_READINESS_CHECK_MISSING_DBA_GRANT",
                        new ReadinessResultValidator() {
                            @Override
                            SchemaValidationResult validate(
                                    CaptureDBSchemaValidator schemaValidator,
                                    String tabName, ResultSet rSet
                            ) throws Exception {
                                // Same null contract as the table-grant step, so the outcome rests
                                // on the query running without error.
                                return null;
                            }
                        })
        );

        //Basic Tests:
        sReadinessTestTasks.add(
                new ReadinessTestTask(SchemaTests.TEST_ENOUGH_TABLESPACE)
        );
        // Basic tasks pass through runReadinessTestBasicMode, where queries.runTest turns the test
        // label and check list into PASS or FAIL.
        sReadinessTestTasks.add(
                new ReadinessTestTask(SchemaTests.TEST_USER_TABLESPACE_QUOTA)
        );
        sReadinessTestTasks.add(
                new ReadinessTestTask(SchemaTests.TEST_ONLINE_TABLESPACE)
        );
        // The only basic task with its own check list. The others use the default from
        // ReadinessTestTask.
        sReadinessTestTasks.add(
                new ReadinessTestTask(SchemaTests.TEST_DATABASE_VERSION) {
                    @Override
                    String[] getCheckList() {
                        // Overrides the default one-element list so that queries.runTest checks
                        // for this value instead.
                        return new String[]{ "SUPPORTED" };
                    }
                }
        );
    }

    /**
     * Works out the target version once, so examine, upgrade and readiness all compare against the
     * same value.
     */
    public CaptureSchemaPlugin(PlanStep planStep) {
        super(planStep);
        try {
            // Asks the upgrade framework which version CAPTURE should move to. It may differ from
            // the last entry of CAPTURE_SCHEMA_VERSIONS.
            upgradeVersion = getNewVersion(SCHEMA_NAME_TAG);
            getLogger().log(ODLLevel.NOTIFICATION, "USING_UPRADE_VERSION",
                            new Object[]{ upgradeVersion });
        } catch (UpgradeException e) {
            // fall back to the latest known schema version
            upgradeVersion = CAPTURE_SCHEMA_VERSIONS[UPGRADE_TO_VERSION_INDEX];
            // The fallback is logged at error level but does not stop the plugin from being built.
            getLogger().log(ODLLevel.ERROR, "VERSION_LOOKUP_ERROR",
                            new Object[]{ upgradeVersion }, e);
        }
    }

    /**
     * Read-only check used before an upgrade. Any exception, including failure to open the DBA
     * connection, yields the FAILURE default.
     */
    public PluginStatus examine() {
        PluginStatus pluginStatus = PluginStatus.FAILURE;
        String compID = "CAPTURE";
        try {
            // Also refreshes mrcNamespaceForSchema as a side effect.
            SchemaVersion sver = createSchemaVersionObject(compID);
            pluginStatus = checkStatus(compID, sver);
        }  catch(Exception e) {
            getLogger().log(ODLLevel.ERROR, "EXAMINE_ERROR", e);
        }
        return pluginStatus;
    }

    /**
     * Builds the registry accessor on the DBA connection and scopes it to the schema's MRC
     * namespace. A failed namespace lookup is not fatal and the accessor is still returned.
     */
    protected SchemaVersion createSchemaVersionObject(String compID) throws
        Exception {
        SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
        String schemaName = getSchemaName(compID);
        getLogger().log(ODLLevel.NOTIFICATION, "EXAMINING_SCHEMA_NAME", new Object[]{
                    schemaName });
        try {
            // A SQLException here is logged only at trace level. The field keeps its earlier
            // value, which is null on the first call.
            mrcNamespaceForSchema = sver.getMRCNamespaceForSchema(schemaName);
        } catch (SQLException e) {
            getLogger().log(ODLLevel.TRACE, "GET_MRCNAME_EXCEPTION_MSG", e);
        }
        getLogger().log(ODLLevel.NOTIFICATION, "USING_MRC_NAMESPACE",
                        new Object[]{ mrcNamespaceForSchema });
        // Must happen before any registry read, since the registry queries go through this
        // accessor.
        sver.setMRCNamespace(mrcNamespaceForSchema);
        return sver;
    }

    /**
     * Returns SUCCESS when there is no registry table or no CAPTURE entry, so a fresh install
     * continues. Otherwise the entry's status and version decide FAILURE, ALREADY_UPGRADED or
     * SUCCESS.
     */
    private PluginStatus checkStatus(String compID, SchemaVersion sver) {
        try {
            // Without a registry table there is nothing to check, and control falls through to
            // SUCCESS.
            if (!sver.registryTableExists()) {
                // does schema registry exist
                getLogger().log(ODLLevel.NOTIFICATION, "NO_REGISTRY_TABLE");
            } else if (sver.hasRegistryEntry(compID)) {
                // does a registry entry with this component exist
                // retrieve the version of the component from the registry
                String versionString = sver.getVersionFromRegistry(compID);
                // get status of the component from the registry
                String statusString = sver.getStatusFromRegistry(compID);
                // A null status skips both the validity test and the already-upgraded test and
                // goes straight to the version test.
                if(statusString != null) {
                    if(!statusString.equals(VALID_STATUS)){
                        // A non-VALID registry status is marked invalid again and ends the plugin
                        // with progress at 100.
                        getLogger().log(ODLLevel.NOTIFICATION, "CAPTURE_NOT_VALID");
                        sver.setComponentInvalid(compID);
                        setProgressPercent(100);
                        return PluginStatus.FAILURE;
                    }
                    // Equality with upgradeVersion is tested before the version-index test, so an
                    // entry already at the target returns ALREADY_UPGRADED instead of failing.
                    if(checkIfAlreadyUpgraded(versionString)){
                        return PluginStatus.ALREADY_UPGRADED;
                    }
                }
                //check version is valid by testing against known versions
                if (getVersionIndex(versionString) >= UPGRADE_TO_VERSION_INDEX) {
                    // Reached when getVersionIndex finds no upgradable entry. For example
                    // "12.2.1.0.0" reached here (status null) gives index 2 (≥1), and so does an
                    // unknown "10.1.3".
                    getLogger().log(ODLLevel.ERROR, "CAPTURE_INVALID_SCHEMA_VERSION",
                                    new Object[]{ versionString });
                    getLogger().log(ODLLevel.ERROR, "CAPTURE_VALID_SCHEMA_VERSIONS",
                                    new Object[]{ getVersions() });
                    sver.setComponentInvalid(compID);
                    setProgressPercent(100);
                    return PluginStatus.FAILURE;
                }
            }

        } catch (Exception e) {
            // exceptions propagate from SchemaVersion and is considered a failure
            getLogger().log(ODLLevel.ERROR, "CAPTURE_UPGRADE_ERROR", e);
            // A null version from the registry throws on equals, and that also ends up here as
            // FAILURE.
            return PluginStatus.FAILURE;
        }
        // Also returned when the registry table or entry is missing, which leaves registry setup
        // to performUpgrade.
        return PluginStatus.SUCCESS;
    }

    private boolean checkIfAlreadyUpgraded(String currentVersion){
        boolean alreadyUpgraded = false;
        if(currentVersion.equals(upgradeVersion)){
            getLogger().log(ODLLevel.NOTIFICATION, "CAPTURE_ALREADY_UPGRADED", upgradeVersion);
            alreadyUpgraded = true;
        }
        return alreadyUpgraded;
    }

    /**
     * Obtain the index in the versions list corresponding to the given version,
     * or an index that is greater than the largest entry in the list to indicate
     * that the version was not found.
     * @param version String version.
     * @return the index of the version within the list if valid, or any other value to
     * indicate that it is not valid.
     */
    protected static int getVersionIndex(String version){
        // Starts as one past the last index, so with two versions the not-found result is 2.
        int versionIndex = UPGRADE_TO_VERSION_INDEX + 1;
        // Stops before the target version, so the target itself returns the not-found value, just
        // like an unknown version. Only versions that still have a following step are found.
        for(int i = 0; i < UPGRADE_TO_VERSION_INDEX; i++){
            if(version.equals(CAPTURE_SCHEMA_VERSIONS[i])){
                versionIndex = i;
                break;
            }
        }
        return versionIndex;
    }

    /**
     * Lists only the versions an upgrade can start from, which omits the target. With the current
     * array the result is just "11.1.1.8.0".
     */
    private static String getVersions() {
        String versions = CAPTURE_SCHEMA_VERSIONS[0];
        for (int i = 1; i < UPGRADE_TO_VERSION_INDEX; i++)
            versions += ", " + CAPTURE_SCHEMA_VERSIONS[i];
        return versions;
    }

    /**
     * Runs checkStatus first, so ALREADY_UPGRADED or FAILURE from the registry check skips all
     * scripts. Any exception becomes FAILURE, and progress always ends at 100.
     */
    public PluginStatus upgrade() {
        String compID = "CAPTURE";
        PluginStatus status = PluginStatus.SUCCESS;
        // Obtain schema version object if possible, otherwise can
        // only update the Capture status in the registry.
        SchemaVersion sver = null;
        try {
            if (status == PluginStatus.SUCCESS) {
                // Resets progress so that a repeated call on the same instance starts from zero.
                progress = 0;
                sver = createSchemaVersionObject(compID);
                status = checkStatus(compID, sver);
                if (status == PluginStatus.SUCCESS) {
                    // 10% marks the end of the registry check. performUpgrade reports 75% after
                    // the scripts run.
                    progress = 10;
                    setProgressPercent(progress);
                    status = performUpgrade(compID, sver);
                }
            }
        } catch (Exception e) {
            getLogger().log(ODLLevel.INCIDENT_ERROR, "CAPTURE_UPGRADE_ERROR", e);
            status = PluginStatus.FAILURE;
        } finally { // ensure progress bar Ends properly and completes.
            // Runs on every path, including exceptions, so the progress bar always completes.
            setProgressPercent(100);
        }
        return status;
    }

    /**
     * Ensures a registry table and a CAPTURE entry exist, then marks the component upgrading, runs
     * the scripts, and records the outcome. The finally block always leaves the entry valid or
     * invalid.
     */
    private PluginStatus performUpgrade(String compID,
                                        SchemaVersion sver) throws UpgradeException,
                                                                  SQLException {
        PluginStatus status = PluginStatus.FAILURE;
        // Creates the registry table when missing, so the entry created next has somewhere to go.
        if (!sver.registryTableExists()) {
            sver.createRegistryTable();
        }
        // A new entry is written with upgradeVersion as its version and with the namespace from
        // createSchemaVersionObject.
        if (!sver.hasRegistryEntry("CAPTURE")) {
            // Add an entry for this component since it doesn't exist
            sver.createRegistryEntry(getComponentName(), getComponentName(),
                                     mrcNamespaceForSchema,
                                     "CAPTURE",                   // compid
                                     "CAPTURE",                   // compversion
                                     getSchemaName("CAPTURE"),    // schemaname
                                     upgradeVersion,              // schemaVersion
                                     "LOADED",                    // status
                                     true);                       // validstatus
        }
        // The schema name doubles as the schema user for the scripts.
        String yourSchema = getSchemaName(compID);
        // Read after any entry creation, so it is the newly written upgradeVersion when the entry
        // was just created.
        String versionString = sver.getVersionFromRegistry(compID);
        getLogger().log(ODLLevel.NOTIFICATION, "UPGRADING_CAPTURE_SCHEMA");
        // Mark component as upgrading. On exit, make sure it's either marked
        // valid or invalid, depending on what passed..
        sver.setComponentUpgrading(compID, yourSchema);

        // If upgradeCapture throws, status is still FAILURE when the finally block runs, so the
        // component is marked invalid before the exception reaches upgrade.
        try {
            // Perform the actual upgrade scripts
            boolean isUpgradeSuccessful = upgradeVersion.equals(versionString)
                    || upgradeCapture(versionString, yourSchema);
            // Fixed checkpoint after all scripts, whether or not they succeeded.
            setProgressPercent(75);
            // Mark the program as a success.
            if (isUpgradeSuccessful) {
                // Writes the new version only on success. On failure the stored version is left
                // unchanged.
                sver.setComponentUpgraded(compID, upgradeVersion);
                getLogger().log(ODLLevel.NOTIFICATION, "CAPTURE_UPGRADED");
                status = PluginStatus.SUCCESS;
            } else {
                getLogger().log(ODLLevel.INCIDENT_ERROR, "CAPTURE_UPGRADE_ERROR");
                status = PluginStatus.FAILURE;
            }
        } finally {
            // Runs even when an exception escapes, so the registry never stays in the upgrading
            // state.
            recordComponentStatus(sver, compID, status);
        }
        // Not reached when an exception escapes, but upgrade's finally block covers that path.
        setProgressPercent(100);
        return status;
    }

    /**
     * Turns the final plugin status into a registry status: SUCCESS gives valid and anything else
     * gives invalid. A SQLException is logged, not thrown, so it cannot hide an exception already
     * in flight.
     */
    private void recordComponentStatus(SchemaVersion sver, String compID,
                                       PluginStatus status) {
        // Defensive guard: with a null accessor nothing can be recorded, so the method logs and
        // returns.
        if (sver == null) {
            getLogger().log(ODLLevel.INCIDENT_ERROR, "NULL_SCHEMA_VERSION");
            return;
        }
        try {
            // ALREADY_UPGRADED or any status other than SUCCESS would mark the component invalid
            // here.
            if (status.equals(PluginStatus.SUCCESS)) {
                sver.setComponentValid(compID);
            } else {
                sver.setComponentInvalid(compID);
            }
        } catch (SQLException e) {
            // Logs the SQLState together with the exception for diagnosis.
            getLogger().log(ODLLevel.INCIDENT_ERROR, "COMPONENT_STATUS_ERROR",
                            e.getSQLState(), e);
        }
    }

    /**
     * Upgrade the Capture schema, supporting the upgrade of any prior release
     * to the latest release in the upgrade scripts. Each intermediate release
     * is upgraded sequentially.
     * @param fromSchemaVersion version to upgrade from
     * @param schemaUser user name of the Capture schema
     * @return status of the upgrade
     * @throws UpgradeException wraps any underlying exceptions
     */
    private boolean upgradeCapture(String fromSchemaVersion,
                                   String schemaUser) throws
                                                                     UpgradeException,
                                                                     SQLException {
        // Stays false if the loop body never runs, which happens when the starting version is the
        // target or unknown.
        boolean success = false;
        // retrieve all the environment variables required to locate and run the upgrade scripts
        String connectString = getConnectionString(SCHEMA_NAME_TAG);
        String sysUsername = getDBAName("CAPTURE");
        String sysPassword = getDBAPassword("CAPTURE");
        String schemaPassword = getSchemaPassword("CAPTURE");
        String oracleHome = getComponentOracleHome();
        PlanSchema.DbType dbType = getDatabaseTypeEnum(SCHEMA_NAME_TAG);
        // Forward slashes are used inside the directory path, and FS only separates it from the
        // script name.
        captureUpgradeScriptDir =
                oracleHome + "/common/sql/capture/upgrade";
        // Maps the server name to the suffix used in script file names, for example Oracle gives
        // "oracle" and EBR gives "oracleEbr".
        if (dbType.svrName.equals("Oracle"))
            dbTypeInSqlFileName = "oracle";
        else if (dbType.svrName.equals("Microsoft SQL Server"))
            dbTypeInSqlFileName = "mssql";
        else if (dbType.svrName.equals("DB2"))
            dbTypeInSqlFileName = "db2";
        else if (dbType.svrName.equals("EBR"))
            dbTypeInSqlFileName = "oracleEbr";

        // Sequentially upgrade capture from the current version to each subsequent release,
        // stopping at the first failure.
        for (int fromVersionIndex = getVersionIndex(fromSchemaVersion);
                 fromVersionIndex < UPGRADE_TO_VERSION_INDEX; fromVersionIndex++) {
            // Each step moves one index forward. From "11.1.1.8.0" (index 0) the loop runs once,
            // for step 0 to 1, and then stops at index 1.
            success =
                    upgrade_capture_one_patchset(fromVersionIndex, dbType,
                                                 connectString, sysUsername,
                                                 sysPassword, schemaUser,
                                                 schemaPassword);
            if (!success) {
                // stop, future versions can only execute successfully
                // if the prior version was completed first.
                return success; // immediately returns false - failure;
            }
        }
        // True only when every step in the chain succeeded.
        return success;
    }

    /**
     * Upgrade a single patchset worth of capture changes.
     * @param fromVersionIndex the index of the starting release for the
     * upgrade operation. Expected to be an index to an element within
     * array CAPTURE_SCHEMA_VERSIONS, which holds a member for each
     * released version of capture schema.
     * @param dbType the current database type of the repository.
     * @param connectString the jdbc connect string for the database.
     * @param sysUsername the user name of the system user
     * @param sysPassword the password of the system user
     * @param schemaUser the capture repository user name
     * @param schemaPassword the password of the capture repository user
     * @return whether the upgrade was successful
     * @throws UpgradeException general error in the upgrade
     * @throws SQLException thrown if the script returns an error code
     */
    private boolean upgrade_capture_one_patchset(int fromVersionIndex,
                                                 PlanSchema.DbType dbType,
                                                 String connectString,
                                                 String sysUsername,
                                                 String sysPassword,
                                                 String schemaUser,
                                                 String schemaPassword) throws
                                                                               UpgradeException,
                                                                               SQLException {

        // The caller keeps fromVersionIndex below UPGRADE_TO_VERSION_INDEX, so fromVersionIndex +
        // 1 on the next line stays inside the array.
        String fromVersion = CAPTURE_SCHEMA_VERSIONS[fromVersionIndex]; // starting schema version to update from
        String toVersion = CAPTURE_SCHEMA_VERSIONS[fromVersionIndex + 1];
        // script names use the versions without dots, e.g. 111180_122100
        String fromVersion_toVersion =
            fromVersion.replaceAll("\\.", "") + "_" +
            toVersion.replaceAll("\\.", "");

        // Logs the two parts that pick the script: the version pair and the database suffix.
        getLogger().log(ODLLevel.NOTIFICATION, "GET_SCRIPT_PATH",
                        new Object[]{
                            fromVersion_toVersion, dbTypeInSqlFileName });

        String upgradeDbUser = schemaUser;
        String upgradeDbPassword = schemaPassword;
        // For index 0 on Oracle this is the upgrade directory plus
        // "upgrade_capture_111180_122100_oracle.sql".
        String upgradeScript = captureUpgradeScriptDir + FS + "upgrade_capture_" + fromVersion_toVersion + "_" + dbTypeInSqlFileName + ".sql";
        getLogger().log(ODLLevel.NOTIFICATION, "START_SCRIPT_EXEC",
                                     upgradeScript);

        // The script engine receives the path and its arguments as one space-separated string.
        StringBuffer scriptAndParams = new StringBuffer (upgradeScript);

        if (dbType.svrName.equals("Oracle") ||
            dbType.svrName.equals("EBR")    ) {
            upgradeDbUser = sysUsername;
            upgradeDbPassword = sysPassword;
        }

        // SQL Server scripts take the database name parsed from the connect string and the schema
        // name. Other types take the schema user, plus the edition for EBR.
        if(dbType.svrName.equals("Microsoft SQL Server")){
            String databaseName = getDatabaseName(connectString);
            String schemaName = getSchemaName("CAPTURE");
            scriptAndParams.append(" ").append(databaseName);
            scriptAndParams.append(" ").append(schemaName);
        }else{
            scriptAndParams.append(" ").append(schemaUser);
            if (dbType.svrName.equals("EBR")){
                // The edition chosen for this component is appended as the second script argument.
                String selectedEditionName = getEdition(SCHEMA_NAME_TAG);
                scriptAndParams.append(" ") ;
                scriptAndParams.append(selectedEditionName) ;
                getLogger().log(ODLLevel.TRACE, "Using edition name " + selectedEditionName + 
                                ", full script and params string: " + 
                                 scriptAndParams.toString());
            }
        }

        getLogger().log(ODLLevel.NOTIFICATION, "CAPTURE_UPGRADE_FROM_TO",
                        new Object[]{ fromVersion, toVersion, connectString,
                                      schemaUser });

        boolean result = false;
        // SQL Server scripts run through the DBA executor. Every other type runs through the
        // standard executor.
        if ( dbType.svrName.equals("Microsoft SQL Server")){
           result = executeJDBCEngineScriptAsDBA(SCHEMA_NAME_TAG, scriptAndParams.toString());
        }else{
           result = executeJDBCEngineScript(SCHEMA_NAME_TAG, scriptAndParams.toString());
        }

        getLogger().log(ODLLevel.NOTIFICATION, "FINISH_SCRIPT_EXEC", upgradeScript);
        // The script's boolean result becomes the step's success, which upgradeCapture uses to
        // decide whether to continue.
        return result;
    }

    /**
     Returns the database name from a connect string for sql server, it specifically
     assumes a "DatabaseName=" or "databaseName=" element is present.
     <p>it expects one of two forms amongst others:</p>
     <pre>    &quot;jdbc:sqlserver://[serverName[\*instanceName][:portNumber]];property=value[;property=value]&quot;
    &quot;jdbc:sqlserver://dbhost.example:1433;DatabaseName=SAMPLEDB&quot;</pre>
     @param connectString JDBC connect string
     @return the database name
     */
    private static String getDatabaseName(String connectString){
        // Stays null when no matching property is found, and that null is then appended to the
        // script arguments.
        String databaseName = null;
        // eagerly assume connection string is a jdbc string to sql server,
        // as stated by the upstream callee
        String dbProps[] = connectString.split(";");

        // at least 1 property must be supplied
        for(int i = 0; i < dbProps.length; i++){
            // Case matters beyond the first letter: "DATABASENAME=x" is not matched.
            if(dbProps[i].startsWith("DatabaseName") || dbProps[i].startsWith("databaseName")){
                String dbNameProp[] = dbProps[i].split("=");
                // A property with more than one "=", such as "databaseName=a=b", splits into three
                // parts, so it is skipped and the search continues.
                if(dbNameProp.length == 2) {
                    // first match will win over subsequent matches, for the occasion
                    // where the same field is listed twice.
                if(databaseName != null) {
                    return databaseName;
                }
                        databaseName = dbNameProp[1];
                    return databaseName;
                }
            }
        }
        // Reached only when no property matched. For example the part "DatabaseName=SAMPLEDB"
        // returns "SAMPLEDB" earlier, inside the loop.
        return databaseName;
    }

    /**
     * Decides in order: already upgraded, then version compatibility, then the full test list, and
     * writes a version message for the report at each stage. Any exception, such as a null
     * registry status, ends with FAILURE.
     */
    public PluginStatus readiness() {
        getLogger().log(ODLLevel.NOTIFICATION, "CAPTURE_READINESS_CHECK_START");
        String compID = SCHEMA_NAME_TAG;
        setProgressPercent(0);
        try {
            getLogger().log(ODLLevel.TRACE, "compID = " + compID);
            String schemaName = getSchemaName(compID);
            getLogger().log(ODLLevel.TRACE, "schemaname = " + schemaName);

            // Plain type string, compared later with "EBR" and "Oracle" by shouldSkip.
            String dbType = getDatabaseType(compID);
            getLogger().log(ODLLevel.TRACE, "type = " + dbType);

            // Built separately from createSchemaVersionObject, so readiness leaves
            // mrcNamespaceForSchema untouched.
            SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
            sver.setMRCNamespace(
                    sver.getMRCNamespaceForSchema(getSchemaName(compID)));

            String versionString = sver.getVersionFromRegistry(compID);
            getLogger().log(ODLLevel.TRACE, "version = " + versionString);


            if(dbType.equals("EBR")) {
                getLogger().log(ODLLevel.TRACE, "editionname = " + getEdition(compID));
            }
            String statusString = sver.getStatusFromRegistry(compID);
            // An invalid status is only logged here and does not stop the readiness check.
            if (!statusString.equals(VALID_STATUS))
                getLogger().log(ODLLevel.NOTIFICATION, "CAPTURE_INVALID_STATUS");

            // Write the version messages for the readiness report.
            ReadinessMessageWriter messageWriter = getMessageWriter();

            // The already-upgraded check comes first, so a schema at the target version never
            // reaches the compatibility test, which would reject it.
            if(checkIfAlreadyUpgraded(versionString)){
                messageWriter.writeCurrentVersionMessage(schemaName, versionString);
                return PluginStatus.ALREADY_UPGRADED;
            } else if(!checkRepositoryCompatibility(versionString)) {
                // A version outside the supported range ends readiness without running any schema
                // tests.
                messageWriter.writeUnsupportedVersionMessage(schemaName, versionString);
                return PluginStatus.FAILURE;
            }
            else {
                messageWriter.writeSupportedVersionMessage(schemaName, versionString);
            }

            // Reached only for versions from "11.1.1.8.0" up to, but not including, the new
            // version.
            return doReadinessCheck(compID, schemaName, versionString, dbType) ? PluginStatus.SUCCESS : PluginStatus.FAILURE;
        } catch (Exception e) {
            getLogger().log(ODLLevel.INCIDENT_ERROR, "CAPTURE_READINESS_CHECK_ERROR", e);
            return PluginStatus.FAILURE;
        }
    }


    /**
     * Compatible means not older than "11.1.1.8.0" and strictly older than the framework's new
     * version. A null on either side is incompatible.
     */
    private boolean checkRepositoryCompatibility(String currentVersion) throws UpgradeException{
        boolean isCompatible = false;
        // Fetched again instead of reusing upgradeVersion, so this throws if the lookup fails, and
        // readiness catches that.
        String newVersion = getNewVersion(SCHEMA_NAME_TAG);
        if( currentVersion != null && newVersion != null){
            // For "11.1.1.8.0" against "12.2.1.0.0", the first call sees equal parts and returns
            // true, and the second sees 11 < 12 and returns true.
            if(compareVersions(currentVersion,"11.1.1.8.0",false) &&
               compareVersions(currentVersion,newVersion,true)) {
                isCompatible = true;
            }
        }
        if(!isCompatible){
            getLogger().log(ODLLevel.ERROR, "CAPTURE_INCOMPATIBLE_REPOSITORY", new Object[]{
                currentVersion });
        }
        return isCompatible;
    }

    /**
     * An empty part counts as 0. A non-numeric part throws NumberFormatException.
     */
    private int compareNumbers(String n1, String n2){
      Integer i1 = n1.equals("") ? new Integer(0) : new Integer(n1);
      Integer i2 = n2.equals("") ? new Integer(0) : new Integer(n2);
      return i1.compareTo(i2);
    }

    private boolean compareVersions(String ver1, String ver2, boolean lessThan){
        String[] vn1 = ver1.split("\\.");
        String[] vn2 = ver2.split("\\.");
        // Runs to the longer of the two arrays, so the shorter version is padded with empty parts.
        for(int i=0;i<vn1.length||i<vn2.length;i++){
            String n1 = i<vn1.length ? vn1[i] : "";
            String n2 = i<vn2.length ? vn2[i] : "";
            int r = compareNumbers(n1,n2);
            if(r < 0){
              return lessThan;
            }else if(r>0){
              return !lessThan;
            }
        }
        // Equal versions give !lessThan, which makes a "less than" test strict and a "not less
        // than" test include equality.
        return !lessThan;
    }

    /**
     * Performs the actual repository readiness check by running every readiness test step.
     * @param compID -  Capture registry component Id.
     * @param schemaName - repository user name
     * @param ver - version of the repository
     * @param dbType - database type (Oracle, Oracle EBR, Microsoft SQL Server).
     * @return true if validation was successful otherwise false.
     */
    private boolean doReadinessCheck(String compID, String schemaName, String ver, String dbType) {
        getMessageWriter();
        // A single query helper is shared by every test step and by the table lookup.
        SchemaReadinessQueries queries = getSchemaQueries();
        List<String> captureTablesInSchema = null;
        boolean bSuccess = true;
        try {
          // The validator is chosen for the current repository version and database type, and
          // supplies the expected object lists.
          CaptureDBSchemaValidator schemaValidator = CaptureDBSchemaValidator.getOrCreateInstance(ver, dbType);
          // More expert tests need to iterate over capture tables:
           captureTablesInSchema = getCaptureTablesInSchema(compID, queries, schemaValidator);
           int nPct = 0;
           // Each of the 13 tasks gets 100/13 = 7 percent, and the final 100 is set after the
           // loop. The step below uses int division before widening, so with 3 tables it is 7/4 =
           // 1.0.
           int nInc = 100/sReadinessTestTasks.size();
           //will be used to increase progress bar in small increments of 1 percent maximum within expert tasks:
           float nTabIncStep = (nInc/(captureTablesInSchema.size()+1));
          
           //all test steps are bound to sReadinessTestTasks:
           for(ReadinessTestTask testTask : sReadinessTestTasks) {
                // Whether a task runs per table depends on its test step, not on whether it is an
                // expert task. An expert task whose step needs no name runs once with a null
                // table.
                SchemaTests testLabel = testTask.getTestStep();
                //for expert readiness tasks, start iteration over capture tables:
                if(testLabel.requiresObjectName()) {
                   //used to increase progress bar for expert test steps over objects:
                   float nTabInc = nTabIncStep;
                   //Keeps track of previous bar increase as float in order to have a 1% difference:
                   float nPrevUpdatedTabInc = 0f;
                   // Per-table progress example with step 1.0: at 1.0, 0+1<1 fails; at 2.0 the bar
                   // goes to nPct+2; at 3.0, 3<3 fails.
                   for(String table: captureTablesInSchema) {
                     // &= still evaluates the call after a failure, so every table and every test
                     // runs and the report is complete.
                     bSuccess &= runReadinessTest(compID, dbType, queries, schemaValidator, testTask, table);
                     //1 percent at a time progress bar increase, prevents useless increase calls:
                     if(((int)nTabInc) < nInc && (nPrevUpdatedTabInc + 1) < nTabInc) {
                        // Moves the bar only when the value stays below this task's share and has
                        // grown by more than one percent since the last update.
                        setProgressPercent(nPct + ((int)nTabInc));
                     nPrevUpdatedTabInc = nTabInc;
                     }
                   nTabInc=nTabInc + nTabIncStep;
                   }
                 //and run one time for basic test scenarios:
               } else {
                 // Basic tasks run once, with no table name.
                 bSuccess  &= runReadinessTest(compID, dbType, queries, schemaValidator, testTask, null);
               }
               // Advances by the full share whatever the per-table updates reached.
               nPct = nPct + nInc;
               setProgressPercent(nPct);
           }//foreach readiness test step.
           // Covers the remainder lost to integer division: after 13 tasks nPct is 91.
           setProgressPercent(100);
        } catch (Exception e) {
            getLogger().log(ODLLevel.ERROR, e.getLocalizedMessage());
            bSuccess = false;
        } finally {
           // Clearing the list happens after all tasks, including when an exception aborts the
           // loop.
           if(captureTablesInSchema != null) {
            captureTablesInSchema.clear();
           }
        }
        
        getLogger().log(ODLLevel.NOTIFICATION,  "CAPTURE_READINESS_CHECK_END");
        
        return bSuccess;
    }
    
    /**
     * Closes the result set.
     * @param rSet JDBC result set to be closed.
     */
    private void closeResultSet(ResultSet rSet) {
       // Null is accepted because callers close in finally blocks, where the query may have failed
       // before assignment.
       if (rSet == null) {
          return;
       }
       try {
            // Skipping an already closed set avoids a second close call.
            if(!rSet.isClosed()) {
               rSet.close();
            }
       } catch(SQLException e) {
           getLogger().log(ODLLevel.INCIDENT_ERROR,
                           getMessage("CAPTURE_UNEXPECTED_ERROR"), e);
       }
    }

    private List<String> getCaptureTablesInSchema(String compId,
                                                  SchemaReadinessQueries queries,
                                                  CaptureDBSchemaValidator schemaValidator) throws Exception {
        // Table names come from the required-tables query, in the order the query returns them.
        List<String> captureTables = new ArrayList<String>(30);
        ResultSet rSet = null;
        try {
           SchemaTests testLabel = SchemaTests.TEST_REQUIRED_TABLES;
           // The same standard query the required-tables test uses, here run once to list
           // candidate tables.
           rSet = queries.runStandardQuery(testLabel,compId);
           while(rSet.next()) {
              String table = rSet.getString("TABLE_NAME");
              captureTables.add(table);
           }
           //intersect db tables with expected tables:
           List<String> expTables = schemaValidator.getExpectedTables();
           // Keeps only tables the validator expects, so the per-table tests never run on
           // unrelated tables in the schema.
           captureTables.retainAll(expTables);
        } finally {
           closeResultSet(rSet);
        }
        
        return captureTables;
    }
    
    /**
      * 
      * Made to decouple expert validation from task iteration as well as to allow 
      * smoother progress bar increase.
      * is a wrapper around both expert and basic validation methods 
      * which determines what to run for each case as per 
      * the task class instance and its properties
      */
    private boolean runReadinessTest(String compId, String dbType,
                                     SchemaReadinessQueries queries,
                                     CaptureDBSchemaValidator schemaValidator,
                                     ReadinessTestTask testTask,
                                     String tableName                           // used for expert tests only.
    ) {
       // A skipped test counts as passed, so it never lowers the overall result.
       if(testTask.shouldSkip(dbType)) {
          return true;
       }
       // Expert tasks need the validator and a table name. Basic tasks need only the test label.
       if(testTask instanceof ReadinessTestExpertTask) {
          return runReadinessTestExpertMode(compId, dbType, queries, schemaValidator, (ReadinessTestExpertTask)testTask, tableName);
       }
       // The validator, database type and table name are not needed for basic tests.
       return runReadinessTestBasicMode(compId, queries, testTask);
    }
    
    /**
      * Validation method for expert readiness logic.
      */
    private boolean runReadinessTestExpertMode(String compId, String dbType,
                                               SchemaReadinessQueries queries,
                                               CaptureDBSchemaValidator schemaValidator,
                                               ReadinessTestExpertTask testTask,
                                               String tableName) {
        // Starts as passed and is cleared by mismatches or exceptions. The completion message is
        // written on every path.
        boolean bSuccess = true;
        SchemaTests testLabel = testTask.getTestStep();
        ReadinessMessageWriter messageWriter = getMessageWriter();
           // Start and completion messages bracket every expert run, so each table gets its own
           // report section.
           messageWriter.writeStartMessage(testLabel, tableName);
           ResultSet rSet = null;
           try {
               // Passes the table name, which is null when the step is not per-table.
               rSet = queries.runStandardQuery(testLabel, compId, tableName);
               // A null result set becomes an exception and is reported through the catch below.
               if(rSet == null) {
                   throw new UpgradeException("CAPTURE_READINESS_STANDARD_QUERY_FAILED", new Object[] {
                      testLabel.name()});
               }
                 
              SchemaValidationResult valRlt =
                       testTask.getValidator().validate(schemaValidator, tableName, rSet);
              // Null results (the grant steps) and passing results leave bSuccess true.
              if(valRlt != null && !valRlt.isTestPassed()) {
                 String msgID = testTask.getMsgID();
                 String msg = getMessage(msgID);
                 bSuccess = false;
                 // One report line per mismatched object, made of the localized message text
                 // followed by the object name.
                 for(String obj : valRlt.getMismatchedObjects()) {
                     messageWriter.writeExceptionMessage("    " + msg + obj);
                 }
             }
           } catch (Throwable ex) {
               // Catches Throwable, so even errors from a validator are reported as a failed step
               // instead of ending the whole check.
               bSuccess = false;
               messageWriter.writeExceptionMessage(ex.getLocalizedMessage());
               getLogger().log(ODLLevel.INCIDENT_ERROR,
                               "CAPTURE_UNEXPECTED_ERROR", ex);
           } finally {
              closeResultSet(rSet);
           }
        // Written after the finally block, so it follows the result-set close on every path.
        messageWriter.writeCompletionMessage(testLabel, tableName, (bSuccess ? TestResult.PASS : TestResult.FAIL));
        return bSuccess;
    }
    
    private boolean runReadinessTestBasicMode(String compId,
                                              SchemaReadinessQueries queries,
                                              ReadinessTestTask testTask) {
        boolean bSuccess = true;
        try {
          SchemaTests testLabel = testTask.getTestStep();
          // The pass or fail decision rests entirely on queries.runTest with this task's check
          // list.
          TestResult result = queries.runTest(testLabel, compId, testTask.getCheckList());
          // Only PASS counts as success, and any other TestResult fails the step.
          bSuccess = (result == TestResult.PASS);
        } catch (Throwable ex) {
            bSuccess = false;
            getMessageWriter().writeExceptionMessage(ex.getLocalizedMessage());
            getLogger().log(ODLLevel.INCIDENT_ERROR,
                            "CAPTURE_UNEXPECTED_ERROR", ex);
        }
        return bSuccess;
    }



    /**
     * Retrieves a message from the resource bundle.
     * @param msgKey Message key
     * @return the message
     */
    private String getMessage(String msgKey) {
       // Shorthand with no format arguments, so the bundle text is returned unformatted.
       return getMessage(msgKey, null);
    }

    /**
     * Retrieves and formats a message from the resource bundle.
     * @param msgKey Message key
     * @param args optional params for MessageFormat
     * @return the formatted message
     */
    private String getMessage(String msgKey, Object[] args) {
        String msgId = null;
        // Without a bundle the key itself is returned, so report lines show keys instead of text.
        if(s_captureResourceBundle == null) {
             return msgKey;
        }
        String msg;
        try {
           // A missing key throws, and the outer catch then returns the key.
           msg = s_captureResourceBundle.getString(msgKey);
           if(args != null) {
              MessageFormat formatter = new MessageFormat("");
              formatter.applyPattern(msg);
              msg = formatter.format(args);
           }
           try {
              // When the bundle is a MessageIdResourceBundle with an id for this key, the id is
              // prefixed, as in "id: text". A failed cast is ignored and leaves the plain text.
              msgId = ((MessageIdResourceBundle) s_captureResourceBundle).getMessageId(msgKey);
              if(msgId != null) {
                 msg = msgId + ": " + msg;
              }
           } catch(Exception e) {
              //ignore rsrc bundle collection error.
           }
        } catch(Exception e){
            getLogger().log(ODLLevel.ERROR, e.getLocalizedMessage());
            // The key is used as the message so that callers always get a non-null string.
            msg = msgKey;
        }
        return msg;
    }
    
    /**
     * A simple logic holder which used to decide what to run for a readiness test step.
     */
    private static class ReadinessTestTask {
        /**
         * Identifies the test, and decides whether the test needs a table name and whether it is
         * Oracle-only.
         */
        private SchemaTests mTestStep;
        ReadinessTestTask(SchemaTests testTask) {
           mTestStep = testTask;
        }
        
        SchemaTests getTestStep() {
           return mTestStep;
        }
        
        /**
         * Default for basic tasks: a one-element list passed to queries.runTest. Subclasses
         * override it with specific values.
         */
        String [] getCheckList() {
           return new String[] { "" };
        }
        
        /**
         * Decides whether the validation step should skipped depending on DB type.
         * @param dbType Database type (Oracle, Oracle EBR, Microsoft SQL Server.
         * @return true if this validation step should be skipped for the dbType param value.
         */
        boolean shouldSkip(String dbType) {
          // Oracle-only steps run only for "EBR" and "Oracle". SQL Server and every other type
          // skip them.
          if(getTestStep().isOracleOnly() &&
             !dbType.equals("EBR") &&
             !dbType.equals("Oracle")) {
              return true;
          }
          return false;
        }
    }
    
    /**
     * Associates a test step with the message id to report mismatches with
     * and defines how should results be validated.
     */
    private static class ReadinessTestExpertTask extends ReadinessTestTask {
        /**
         * Turns a result set into a SchemaValidationResult. Null results are treated as no
         * mismatches.
         */
        private ReadinessResultValidator mValidator;
        private String mMsgID;
        
        ReadinessTestExpertTask(SchemaTests testTask, String msgID, ReadinessResultValidator validator) {
            super(testTask);
            mMsgID = msgID;
            mValidator = validator;
        }
        
        ReadinessResultValidator getValidator() {
            return mValidator;
        }
        
        String getMsgID() {
            return mMsgID;
        }
    }
    
    /**
     * Validates the result set of a readiness query against the expected schema.
     */
    private static abstract class ReadinessResultValidator {
        /**
         * Implementations may ignore tableName or rSet. Any exception they throw is reported by
         * runReadinessTestExpertMode as a failed step.
         */
        abstract SchemaValidationResult validate(CaptureDBSchemaValidator schemaValidator, String tableName, ResultSet rSet) throws Exception;
    }

}
