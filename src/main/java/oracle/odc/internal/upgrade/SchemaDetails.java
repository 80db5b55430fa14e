/*
 * Reads the tables, views, columns and indexes of one database schema through the JDBC
 * database metadata of a connection. The schema is the one the connection works in: the user's
 * own on Oracle, where each user's schema is named after the user, and public for the capture
 * user on PostgreSQL. Each method returns the driver's metadata result set, which the caller closes:
 * tables and views carry TABLE_NAME, columns COLUMN_NAME and TYPE_NAME, indexes INDEX_NAME.
 */
package oracle.odc.internal.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SchemaDetails {

    private final DatabaseMetaData mMetaData;

    private final String mSchema;

    /**
     * @param userName the user the connection logged in as; the connection itself names its schema
     */
    public SchemaDetails(Connection conn, String userName) throws SQLException {
        mMetaData = conn.getMetaData();
        mSchema = conn.getSchema();
    }

    public ResultSet getAllTablesNames() throws SQLException {
        return mMetaData.getTables(null, mSchema, "%", new String[] { "TABLE" });
    }

    public ResultSet getViews() throws SQLException {
        return mMetaData.getTables(null, mSchema, "%", new String[] { "VIEW" });
    }

    /**
     * The columns of a table or a view.
     */
    public ResultSet getColumnsForTable(String tableName) throws SQLException {
        return mMetaData.getColumns(null, mSchema, tableName, "%");
    }

    /**
     * One row per indexed column, so an index on several columns has several rows; unique and
     * non-unique indexes alike.
     */
    public ResultSet getIndexesForTable(String tableName) throws SQLException {
        return mMetaData.getIndexInfo(null, mSchema, tableName, false, true);
    }
}
