/*
 * Stand-in for oracle.ias.version.SchemaVersion, the schema version registry: one row per
 * component schema in the table SCHEMA_VERSION_REGISTRY, giving the schema's owner, its prefix
 * namespace (MRC name), its version and its status (VALID, INVALID, UPGRADING, UPGRADED, ...).
 * The table lives in the schema the connection works in. Once a namespace is set, entries are
 * looked up within it; without one, by component id alone.
 */
package oracle.ias.version;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SchemaVersion {

    private static final String TABLE = "SCHEMA_VERSION_REGISTRY";

    private final Connection connection;

    private String mrcNamespace;

    public SchemaVersion(Connection connection) {
        this.connection = connection;
    }

    /**
     * The namespace of the schema owned by that user, or null when it has none or no entry.
     */
    public String getMRCNamespaceForSchema(String schemaName) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("SELECT MRC_NAME FROM " + TABLE + " WHERE OWNER = ?")) {
            query.setString(1, schemaName);
            try (ResultSet rs = query.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void setMRCNamespace(String mrcNamespace) {
        this.mrcNamespace = mrcNamespace;
    }

    public boolean registryTableExists() throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String name = metaData.storesLowerCaseIdentifiers() ? TABLE.toLowerCase() : TABLE;
        try (ResultSet rs = metaData.getTables(null, connection.getSchema(), name, new String[] { "TABLE" })) {
            return rs.next();
        }
    }

    public void createRegistryTable() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE " + TABLE + " (COMP_ID VARCHAR(100) NOT NULL, COMP_NAME VARCHAR(100),"
                    + " PROD_NAME VARCHAR(100), MRC_NAME VARCHAR(100), COMP_VERSION VARCHAR(100), OWNER VARCHAR(100),"
                    + " VERSION VARCHAR(30), STATUS VARCHAR(20), VALID_STATUS VARCHAR(1))");
        }
    }

    public boolean hasRegistryEntry(String compId) throws SQLException {
        return get(compId, "COMP_ID") != null;
    }

    public void createRegistryEntry(String compName, String prodName, String mrcName, String compId, String compVersion,
                                    String schemaName, String schemaVersion, String status, boolean validStatus)
            throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + TABLE + " (COMP_ID, COMP_NAME,"
                + " PROD_NAME, MRC_NAME, COMP_VERSION, OWNER, VERSION, STATUS, VALID_STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            insert.setString(1, compId);
            insert.setString(2, compName);
            insert.setString(3, prodName);
            insert.setString(4, mrcName);
            insert.setString(5, compVersion);
            insert.setString(6, schemaName);
            insert.setString(7, schemaVersion);
            insert.setString(8, status);
            insert.setString(9, validStatus ? "Y" : "N");
            insert.executeUpdate();
        }
    }

    public String getVersionFromRegistry(String compId) throws SQLException {
        return get(compId, "VERSION");
    }

    public String getStatusFromRegistry(String compId) throws SQLException {
        return get(compId, "STATUS");
    }

    /**
     * Marks the component's entry as being upgraded by that schema user.
     */
    public void setComponentUpgrading(String compId, String schemaName) throws SQLException {
        set(compId, "STATUS = ?, OWNER = ?", "UPGRADING", schemaName);
    }

    /**
     * Records the version the component's schema was upgraded to.
     */
    public void setComponentUpgraded(String compId, String version) throws SQLException {
        set(compId, "STATUS = ?, VERSION = ?", "UPGRADED", version);
    }

    public void setComponentValid(String compId) throws SQLException {
        set(compId, "STATUS = ?", "VALID");
    }

    public void setComponentInvalid(String compId) throws SQLException {
        set(compId, "STATUS = ?", "INVALID");
    }

    private String where() {
        return " WHERE COMP_ID = ?" + (mrcNamespace == null ? "" : " AND MRC_NAME = ?");
    }

    private String get(String compId, String column) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("SELECT " + column + " FROM " + TABLE + where())) {
            query.setString(1, compId);
            if (mrcNamespace != null) {
                query.setString(2, mrcNamespace);
            }
            try (ResultSet rs = query.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private void set(String compId, String assignments, String... values) throws SQLException {
        try (PreparedStatement update = connection.prepareStatement("UPDATE " + TABLE + " SET " + assignments + where())) {
            int i = 1;
            for (String value : values) {
                update.setString(i++, value);
            }
            update.setString(i++, compId);
            if (mrcNamespace != null) {
                update.setString(i, mrcNamespace);
            }
            update.executeUpdate();
        }
    }
}
