/*
 * Stand-in for oracle.ias.update.plugin.UpgradePlugin, the base class of a schema upgrade
 * assistant's plug-ins. The assistant hands a plug-in one step of its plan; the plug-in reads the
 * step's schema through the getters here (each naming the schema by its tag), works over the
 * step's JDBC connection, runs SQL scripts, writes its readiness report and reports its progress.
 * PluginStatus and TestResult, what a plug-in and a readiness test report, are types of this class.
 */
package oracle.ias.update.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.core.ojdl.logging.ODLLogger;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;

public abstract class UpgradePlugin {

    /**
     * What examine, upgrade and readiness report to the assistant.
     */
    public enum PluginStatus {
        SUCCESS, FAILURE, ALREADY_UPGRADED
    }

    /**
     * The outcome of one readiness test.
     */
    public enum TestResult {
        PASS, FAIL
    }

    private final PlanStep planStep;

    private final ODLLogger logger = ODLLogger.getODLLogger("oracle.ias.update.plugin");

    /**
     * The readiness report goes to standard output.
     */
    private final ReadinessMessageWriter messageWriter = new ReadinessMessageWriter(System.out);

    protected UpgradePlugin(PlanStep planStep) {
        this.planStep = planStep;
    }

    protected ODLLogger getLogger() {
        return logger;
    }

    protected ReadinessMessageWriter getMessageWriter() {
        return messageWriter;
    }

    protected SchemaReadinessQueries getSchemaQueries() {
        return new SchemaReadinessQueries(planStep.getConnection());
    }

    protected void setProgressPercent(int percent) {
        logger.log(ODLLevel.TRACE, planStep.getComponentName() + " " + percent + "%");
    }

    protected String getComponentName() {
        return planStep.getComponentName();
    }

    protected String getComponentOracleHome() {
        return planStep.getOracleHome();
    }

    /**
     * The version the plan upgrades the schema to.
     */
    protected String getNewVersion(String schemaTag) throws UpgradeException {
        return schema(schemaTag).getNewVersion();
    }

    protected String getSchemaName(String schemaTag) throws UpgradeException {
        return schema(schemaTag).getSchemaUser();
    }

    protected String getSchemaPassword(String schemaTag) throws UpgradeException {
        return schema(schemaTag).getSchemaPassword();
    }

    protected String getDBAName(String schemaTag) throws UpgradeException {
        return schema(schemaTag).getDbaUser();
    }

    protected String getDBAPassword(String schemaTag) throws UpgradeException {
        return schema(schemaTag).getDbaPassword();
    }

    protected String getConnectionString(String schemaTag) throws UpgradeException {
        return schema(schemaTag).getConnectString();
    }

    protected PlanSchema.DbType getDatabaseTypeEnum(String schemaTag) throws UpgradeException {
        return schema(schemaTag).getDbType();
    }

    /**
     * The server name of the database type, e.g. Oracle or DB2.
     */
    protected String getDatabaseType(String schemaTag) throws UpgradeException {
        return schema(schemaTag).getDbType().svrName;
    }

    /**
     * Null: the plan names no edition (editions exist on EBR databases only).
     */
    protected String getEdition(String schemaTag) throws UpgradeException {
        schema(schemaTag);
        return null;
    }

    /**
     * The step's connection, which the assistant opened as the database administrator.
     */
    protected Connection getDBAConnection(String schemaTag) throws UpgradeException {
        schema(schemaTag);
        return planStep.getConnection();
    }

    /**
     * Runs a SQL script, given as its path followed by its arguments, separated by spaces. The
     * statements end with semicolons and lines starting with -- are comments; they run one by one
     * over the step's connection, whose user owns the schema, so the arguments (the schema's name)
     * are not needed here. A script that cannot be read or a statement that fails is logged and
     * gives false.
     */
    protected boolean executeJDBCEngineScript(String schemaTag, String scriptAndParams) throws UpgradeException {
        schema(schemaTag);
        String script = scriptAndParams.split(" ")[0];
        try (Statement statement = planStep.getConnection().createStatement()) {
            StringBuilder sql = new StringBuilder();
            for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
            for (String sqlStatement : sql.toString().split(";")) {
                if (!sqlStatement.trim().isEmpty()) {
                    statement.execute(sqlStatement.trim());
                }
            }
            return true;
        } catch (IOException | SQLException e) {
            logger.log(ODLLevel.ERROR, script, e);
            return false;
        }
    }

    /**
     * As executeJDBCEngineScript: the step's connection is the administrator's.
     */
    protected boolean executeJDBCEngineScriptAsDBA(String schemaTag, String scriptAndParams) throws UpgradeException {
        return executeJDBCEngineScript(schemaTag, scriptAndParams);
    }

    private PlanSchema schema(String schemaTag) throws UpgradeException {
        if (!planStep.getSchema().getName().equals(schemaTag)) {
            throw new UpgradeException("UNKNOWN_SCHEMA", new Object[] { schemaTag });
        }
        return planStep.getSchema();
    }
}
