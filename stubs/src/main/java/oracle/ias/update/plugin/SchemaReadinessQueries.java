/*
 * Stand-in for oracle.ias.update.plugin.SchemaReadinessQueries, the standard readiness queries of a
 * schema upgrade assistant. The queries read the JDBC database metadata of the schema the
 * connection works in: tables and views (TABLE_NAME), the columns of all tables and views
 * (TABLE_NAME, COLUMN_NAME) or of one table (COLUMN_NAME, TYPE_NAME), the indexes of one table
 * (INDEX_NAME) and table privileges. runTest answers the tests that have no standard query.
 */
package oracle.ias.update.plugin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plugin.UpgradePlugin.TestResult;

public class SchemaReadinessQueries {

    /**
     * The readiness tests: whether each runs once per object (table) and whether it applies to
     * Oracle databases only.
     */
    public enum SchemaTests {
        TEST_REQUIRED_TABLES(false, false),
        TEST_REQUIRED_VIEWS(false, false),
        TEST_REQUIRED_INDEXES(true, false),
        TEST_MISSING_COLUMNS(false, false),
        TEST_UNEXPECTED_INDEXES(true, false),
        TEST_UNEXPECTED_COLUMNS(false, false),
        TEST_COLUMN_DATATYPES_V2(true, false),
        TEST_TABLE_GRANTS(false, false),
        TEST_DBA_TABLE_GRANTS(true, false),
        TEST_ENOUGH_TABLESPACE(false, true),
        TEST_USER_TABLESPACE_QUOTA(false, true),
        TEST_ONLINE_TABLESPACE(false, true),
        TEST_DATABASE_VERSION(false, false);

        private final boolean requiresObjectName;
        private final boolean oracleOnly;

        SchemaTests(boolean requiresObjectName, boolean oracleOnly) {
            this.requiresObjectName = requiresObjectName;
            this.oracleOnly = oracleOnly;
        }

        public boolean requiresObjectName() {
            return requiresObjectName;
        }

        public boolean isOracleOnly() {
            return oracleOnly;
        }
    }

    private final Connection connection;

    public SchemaReadinessQueries(Connection connection) {
        this.connection = connection;
    }

    public ResultSet runStandardQuery(SchemaTests test, String compId) throws SQLException, UpgradeException {
        return runStandardQuery(test, compId, null);
    }

    /**
     * The test's query over the schema (the component's schema is the connection's); objectName is
     * the table of a test that runs per object. The caller closes the result set.
     */
    public ResultSet runStandardQuery(SchemaTests test, String compId, String objectName)
            throws SQLException, UpgradeException {
        DatabaseMetaData metaData = connection.getMetaData();
        String schema = connection.getSchema();
        switch (test) {
        case TEST_REQUIRED_TABLES:
            return metaData.getTables(null, schema, "%", new String[] { "TABLE" });
        case TEST_REQUIRED_VIEWS:
            return metaData.getTables(null, schema, "%", new String[] { "VIEW" });
        case TEST_REQUIRED_INDEXES:
        case TEST_UNEXPECTED_INDEXES:
            return metaData.getIndexInfo(null, schema, objectName, false, true);
        case TEST_MISSING_COLUMNS:
        case TEST_UNEXPECTED_COLUMNS:
            return metaData.getColumns(null, schema, "%", "%");
        case TEST_COLUMN_DATATYPES_V2:
            return metaData.getColumns(null, schema, objectName, "%");
        case TEST_TABLE_GRANTS:
            return metaData.getTablePrivileges(null, schema, "%");
        case TEST_DBA_TABLE_GRANTS:
            return metaData.getTablePrivileges(null, schema, objectName);
        default:
            throw new UpgradeException("NO_STANDARD_QUERY", new Object[] { test.name() });
        }
    }

    /**
     * PASS when the test's outcome is in the check list. Only the database version test is
     * answered here, and with SUPPORTED: there is no list of certified versions to check against.
     */
    public TestResult runTest(SchemaTests test, String compId, String[] checkList) throws UpgradeException {
        if (test != SchemaTests.TEST_DATABASE_VERSION) {
            throw new UpgradeException("NO_TEST", new Object[] { test.name() });
        }
        return Arrays.asList(checkList).contains("SUPPORTED") ? TestResult.PASS : TestResult.FAIL;
    }
}
