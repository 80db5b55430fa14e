/*
 * Checks the schema tool against the live capture schema in two ways. The first test runs
 * XMLSchemaGenerator.main into a temporary directory and reads the written reference back with
 * SchemaDetailsReader. The second has CaptureDBSchemaValidator compare the live SchemaDetails with
 * the reference it holds for 11.1.1.8.0 on DB2. It then drops a column, a constraint and a table
 * inside one transaction, to see each loss reported by name before the rollback.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.odc.internal.upgrade.CaptureDBSchemaValidator;
import oracle.odc.internal.upgrade.SchemaDetails;
import oracle.odc.internal.upgrade.SchemaDetailsReader;
import oracle.odc.internal.upgrade.XMLSchemaGenerator;

/** Jobs: schema generation (the tool writes the reference XML of the live schema) and schema validation against it. */
class SchemaToolIT {

    /**
     * The capture.db.url system property overrides the URL; SchemaPluginIT connects with it too.
     */
    static final String URL = System.getProperty("capture.db.url", "jdbc:postgresql://127.0.0.1:55432/capture");

    @BeforeAll
    static void boot() throws Exception {
        CaptureHost.start();
    }

    @Test
    void toolWritesTheReferenceOfTheLiveSchema(@TempDir Path dir) throws Exception {
        // The output file name comes from the same getSchemaFileName call used below, so the test
        // opens the file the tool wrote for this version and database type.
        XMLSchemaGenerator.main(new String[] { "capture", "capture", URL, dir + "/", "11.1.1.8.0", "DB2" });
        SchemaDetailsReader reference;
        try (InputStream in = new FileInputStream(
                dir.resolve(SchemaDetailsReader.getSchemaFileName("11.1.1.8.0", "DB2")).toFile())) {
            // The reader is built while the stream is open, and the try closes the file once
            // parsing is done.
            reference = new SchemaDetailsReader(in);
        }
        // mapped tables and a table of capture-schema.sql, with their columns, types and indexes
        assertTrue(reference.getTables().containsAll(List.of("ecbatches", "ecsystemparameters", "ecitembarcodes")));
        // Names come back lower-case because PostgreSQL folds unquoted identifiers.
        assertEquals(List.of("eckey", "ecvalue"), reference.getColumnsInATable("ecsystemparameters"));
        assertEquals("varchar", reference.getColumnType("ecsystemparameters", "ecvalue"));
        assertEquals(List.of("ecsystemparameters_pkey"), reference.getIndexes("ecsystemparameters"));
    }

    @Test
    void liveSchemaMatchesTheShippedReferenceAndDifferencesAreReported() throws Exception {
        CaptureDBSchemaValidator validator = CaptureDBSchemaValidator.getOrCreateInstance("11.1.1.8.0", "DB2");
        try (Connection connection = DriverManager.getConnection(URL, "capture", "capture")) {
            SchemaDetails live = new SchemaDetails(connection, "capture");
            assertTrue(validator.containsAllTables(live.getAllTablesNames()).isTestPassed());
            assertTrue(validator.containsAllViews(live.getViews()).isTestPassed());
            // "%" is passed as the table name to match every table, so the column checks cover the
            // whole schema.
            assertTrue(validator.containsRequiredColumns(live.getColumnsForTable("%")).isTestPassed());
            assertTrue(validator.containsUnexpectedColumns(live.getColumnsForTable("%")).isTestPassed());
            // Index and datatype checks run per table, over each table the reference expects; the
            // table name is the assertion message, so a failure names the table.
            for (String table : validator.getExpectedTables()) {
                assertTrue(validator.containsAllIndexes(table, live.getIndexesForTable(table)).isTestPassed(), table);
                assertTrue(validator.containsUnexpectedIndexes(table, live.getIndexesForTable(table)).isTestPassed(), table);
                assertTrue(validator.containsTableColumnsWithProperDatatypes(table, live.getColumnsForTable(table))
                        .isTestPassed(), table);
            }

            // the same checks on a schema lacking a column, an index and a table, undone by the rollback
            connection.setAutoCommit(false);
            // With auto-commit off, PostgreSQL keeps this DDL in the transaction, so the rollback
            // in finally restores the column, constraint and table even when an assertion fails.
            try (Statement ddl = connection.createStatement()) {
                ddl.execute("ALTER TABLE ECDBRETURNFIELDS DROP COLUMN ECFIELDORDER");
                assertEquals(List.of("Table : ecdbreturnfields , Column : ecfieldorder"),
                        validator.containsRequiredColumns(live.getColumnsForTable("%")).getMismatchedObjects());
                // Dropping the primary-key constraint also drops its index, which is then reported
                // missing by its index name.
                ddl.execute("ALTER TABLE ECDBRETURNFIELDS DROP CONSTRAINT ECDBRETURNFIELDS_PKEY");
                assertEquals(List.of("ecdbreturnfields_pkey"), validator
                        .containsAllIndexes("ecdbreturnfields", live.getIndexesForTable("ecdbreturnfields")).getMismatchedObjects());
                ddl.execute("DROP TABLE ECITEMBARCODES");
                assertEquals(List.of("ecitembarcodes"), validator.containsAllTables(live.getAllTablesNames()).getMismatchedObjects());
            } finally {
                connection.rollback();
            }
        }
    }
}
