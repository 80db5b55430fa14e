/*
 * Stand-in for oracle.ias.update.plan.PlanStep, the step of an upgrade assistant's plan that one
 * plug-in carries out: the component, its Oracle home (the folder holding common/sql), the schema
 * it upgrades and the JDBC connection the assistant has opened to that schema's database.
 */
package oracle.ias.update.plan;

import java.sql.Connection;

public class PlanStep {

    private final String componentName;
    private final String oracleHome;
    private final PlanSchema schema;
    private final Connection connection;

    public PlanStep(String componentName, String oracleHome, PlanSchema schema, Connection connection) {
        this.componentName = componentName;
        this.oracleHome = oracleHome;
        this.schema = schema;
        this.connection = connection;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getOracleHome() {
        return oracleHome;
    }

    public PlanSchema getSchema() {
        return schema;
    }

    public Connection getConnection() {
        return connection;
    }
}
