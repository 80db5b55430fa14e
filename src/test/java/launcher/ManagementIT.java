/*
 * Manages the capture host over JMX. connect starts the host, logs in to its JMX connector on
 * loopback port 8686 as the server administrator, and finds the one MBean matching
 * oracle.capture:type=config. The connection and that ObjectName are static and shared by the
 * three tests, and close releases the connector at the end. The tests read and write setting
 * attributes and check them against the system manager. They call the token check, and export a
 * workspace to a file and import an edited copy of it.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.systemmanager.SystemManagerRemote;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/** Job: management over JMX, through the host's JMX connector to the configuration MBean. */
class ManagementIT {

    private static JMXConnector connector;
    private static MBeanServerConnection jmx;
    private static ObjectName config;

    @BeforeAll
    static void connect() throws Exception {
        CaptureHost.start();
        // the host's JMX connector, as the server's administrator weblogic (capture-users.properties)
        connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:8686/jmxrmi"),
                Map.of(JMXConnector.CREDENTIALS, new String[] { "weblogic", "welcome1" }));
        jmx = connector.getMBeanServerConnection();
        // The wildcard pattern allows many names, so the assertion requires exactly one
        // configuration MBean.
        Set<ObjectName> names = jmx.queryNames(new ObjectName("oracle.capture:type=config,*"), null);
        assertEquals(1, names.size());
        config = names.iterator().next();
    }

    @AfterAll
    static void close() throws Exception {
        // Null when connect failed before the connector was made.
        if (connector != null) {
            connector.close();
        }
    }

    @Test
    void settingsAreReadAndWrittenAsAttributes() throws Exception {
        Integer days = (Integer) jmx.getAttribute(config, "DefaultDaysToRetainBatches");
        // The value is raised by one, and the finally block puts the original back so the host
        // keeps its setting after the test.
        jmx.setAttribute(config, new Attribute("DefaultDaysToRetainBatches", days + 1));
        try {
            assertEquals(days + 1, jmx.getAttribute(config, "DefaultDaysToRetainBatches"));
            CaptureHost.login("captureadmin");
            // The same setting seen through the system manager comes back as a string, so days + 1
            // is compared as text.
            assertEquals(String.valueOf(days + 1), CaptureHost.lookup("SystemManagerSessionBean", SystemManagerRemote.class)
                    .getSetting("oracle.odc.days_to_retain_batches"));
        } finally {
            jmx.setAttribute(config, new Attribute("DefaultDaysToRetainBatches", days));
        }
        Integer timeout = (Integer) jmx.getAttribute(config, "OITTimeout");
        // The refusal arrives wrapped by the remote call; the loop below walks getCause to the
        // innermost throwable, whose message carries the check.
        Throwable refused = assertThrows(Exception.class, () -> jmx.setAttribute(config, new Attribute("OITTimeout", 0)));
        while (refused.getCause() != null) {
            refused = refused.getCause();
        }
        assertEquals("value can not be less than 1", refused.getMessage());
        // The refused write leaves the old timeout in place.
        assertEquals(timeout, jmx.getAttribute(config, "OITTimeout"));
        // the mail login given half by half is stored once both halves came; once removed, neither half comes back
        for (String[] halves : new String[][] { { "SMTPUserID", "SMTPPassword" }, { "SMTPPassword", "SMTPUserID" } }) {
            // First pass gives the user ID first, second pass the password first; either way the
            // login only shows once both are set.
            jmx.setAttribute(config, new Attribute(halves[0], "mailer"));
            jmx.setAttribute(config, new Attribute(halves[1], "mailer"));
            assertEquals("mailer", jmx.getAttribute(config, "SMTPUserID"));
            // After clearing, one half set to "other" alone must not bring back a user ID.
            jmx.setAttribute(config, new Attribute("SMTPUserID", ""));
            jmx.setAttribute(config, new Attribute(halves[1], "other"));
            assertEquals("", jmx.getAttribute(config, "SMTPUserID"));
            // Setting the other half and clearing again leaves an empty login for the next pass.
            jmx.setAttribute(config, new Attribute(halves[0], "other"));
            jmx.setAttribute(config, new Attribute("SMTPUserID", ""));
        }
    }

    @Test
    void anUnknownImportTokenDoesNotExist() throws Exception {
        // invoke needs the parameter types by class name; the operation answers false for a token
        // it does not know.
        assertEquals(false, jmx.invoke(config, "checkImportHATokenExists", new Object[] { "no-such-token" },
                new String[] { String.class.getName() }));
    }

    @Test
    void workspaceConfigurationIsExportedAndImported() throws Exception {
        CaptureHost.login("captureworkspace");
        WorkspaceManagerSessionRemote workspaces = CaptureHost.lookup("WorkspaceManagerSessionBean",
                WorkspaceManagerSessionRemote.class);
        // A random name keeps workspaces and export files of repeated runs apart.
        String name = "jmx-" + UUID.randomUUID();
        String workspaceID = workspaces.createWorkspace(name, "exported over JMX").getWorkspaceID();
        // Made absolute so the server, which writes the file, does not resolve it against its own
        // working directory.
        File file = new File("target/" + name + ".xml").getAbsoluteFile();
        String[] signature = { String.class.getName(), String.class.getName() };

        jmx.invoke(config, "exportWorkspace", new Object[] { workspaceID, file.getPath() }, signature);
        String exported = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file content is the failure message, so a failing run shows what was exported.
        assertTrue(exported.contains(name), exported);
        // Its parent folders do not exist, so the export cannot write there.
        File nowhere = new File(file.getParentFile(), name + "/missing/ws.xml");
        assertThrows(Exception.class, () -> jmx.invoke(config, "exportWorkspace", new Object[] { workspaceID, nowhere.getPath() }, signature),
                "an export that could not be written is reported");

        // Only the description is changed in the file; importing it updates the workspace with the
        // same ID.
        Files.write(file.toPath(), exported.replace("exported over JMX", "imported over JMX").getBytes("UTF-8"));
        jmx.invoke(config, "importWorkspace", new Object[] { file.getPath() }, new String[] { String.class.getName() });
        assertEquals("imported over JMX", workspaces.loadWorkspace(workspaceID).getDescription());
    }
}
