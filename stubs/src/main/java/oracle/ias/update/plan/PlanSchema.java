/*
 * Stand-in for oracle.ias.update.plan.PlanSchema, one schema of an upgrade assistant's plan: the
 * tag plug-ins name it by, the database type, the connect string, the schema user, the database
 * administrator and the version the schema is to reach.
 */
package oracle.ias.update.plan;

public class PlanSchema {

    /**
     * The database types, each with the server name plug-ins compare against.
     */
    public enum DbType {
        ORACLE("Oracle"), EBR("EBR"), SQLSERVER("Microsoft SQL Server"), DB2("DB2");

        public final String svrName;

        DbType(String svrName) {
            this.svrName = svrName;
        }
    }

    private final String name;
    private final DbType dbType;
    private final String connectString;
    private final String schemaUser;
    private final String schemaPassword;
    private final String dbaUser;
    private final String dbaPassword;
    private final String newVersion;

    public PlanSchema(String name, DbType dbType, String connectString, String schemaUser, String schemaPassword,
                      String dbaUser, String dbaPassword, String newVersion) {
        this.name = name;
        this.dbType = dbType;
        this.connectString = connectString;
        this.schemaUser = schemaUser;
        this.schemaPassword = schemaPassword;
        this.dbaUser = dbaUser;
        this.dbaPassword = dbaPassword;
        this.newVersion = newVersion;
    }

    public String getName() {
        return name;
    }

    public DbType getDbType() {
        return dbType;
    }

    public String getConnectString() {
        return connectString;
    }

    public String getSchemaUser() {
        return schemaUser;
    }

    public String getSchemaPassword() {
        return schemaPassword;
    }

    public String getDbaUser() {
        return dbaUser;
    }

    public String getDbaPassword() {
        return dbaPassword;
    }

    public String getNewVersion() {
        return newVersion;
    }
}
