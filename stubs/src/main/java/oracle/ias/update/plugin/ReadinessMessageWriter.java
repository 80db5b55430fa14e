/*
 * Stand-in for oracle.ias.update.plugin.ReadinessMessageWriter, which writes a plug-in's readiness
 * report: the schema's version, one line per test (and per object for tests that run per object)
 * with its result, and the problems found, each on a line of its own.
 */
package oracle.ias.update.plugin;

import java.io.PrintStream;

import oracle.ias.update.plugin.SchemaReadinessQueries.SchemaTests;
import oracle.ias.update.plugin.UpgradePlugin.TestResult;

public class ReadinessMessageWriter {

    private final PrintStream out;

    public ReadinessMessageWriter(PrintStream out) {
        this.out = out;
    }

    public void writeCurrentVersionMessage(String schemaName, String version) {
        out.println("Schema " + schemaName + " is already at version " + version);
    }

    public void writeSupportedVersionMessage(String schemaName, String version) {
        out.println("Schema " + schemaName + " is at version " + version + ", which can be upgraded");
    }

    public void writeUnsupportedVersionMessage(String schemaName, String version) {
        out.println("Schema " + schemaName + " is at version " + version + ", which cannot be upgraded");
    }

    /**
     * Writes nothing: the completion line names the test and the object.
     */
    public void writeStartMessage(SchemaTests test, String objectName) {
    }

    public void writeCompletionMessage(SchemaTests test, String objectName, TestResult result) {
        out.println(test.name() + (objectName == null ? "" : " " + objectName) + ": " + result);
    }

    public void writeExceptionMessage(String message) {
        out.println(message);
    }
}
