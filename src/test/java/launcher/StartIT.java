/*
 * Checks the state left once CaptureHost.start has run. It reads a setting row straight from the
 * data source over JDBC, checks two system properties, and reads a setting back through the system
 * manager bean after an administrator login. It also counts the MBeans that match the config
 * pattern. The start runs once for the whole class, so both tests see the same started host and
 * may run in either order.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.systemmanager.SystemManagerRemote;

/** Job: the start. The lifecycle listener writes the default settings, registers the MBeans and scans bundles. */
class StartIT {

    @BeforeAll
    static void boot() throws Exception {
        CaptureHost.start();
    }

    @Test
    void listenerWritesDefaultSettingsAndPublishesThem() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE);
        try (Connection c = ds.getConnection();
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT ECVALUE FROM ECSYSTEMPARAMETERS WHERE ECKEY = 'oracle.odc.poll_for_client_bundles'")) {
            // next() must be checked first, because with no matching row getString would throw
            // instead of failing the value check.
            assertTrue(rs.next());
            assertEquals("30", rs.getString(1));
        }
        assertEquals("jdbc/CaptureDS", System.getProperty("oracle.odc.capturedsn"));
        assertNotNull(System.getProperty("oracle.odc.startTime"));
        // Reading the system ID needs the administrator login; SystemSettingsIT shows that a plain
        // user is refused for this key.
        CaptureHost.login("captureadmin");
        SystemManagerRemote system = CaptureHost.lookup("SystemManagerSessionBean", SystemManagerRemote.class);
        assertEquals("Capture_01", system.getSetting("oracle.odc.systemid"));
    }

    @Test
    void managementBeansAreRegistered() throws Exception {
        // The pattern allows any key properties besides type=config, and the exact count of 1 also
        // catches a second registration of the same bean.
        assertEquals(1, ManagementFactory.getPlatformMBeanServer()
                .queryNames(new ObjectName("oracle.capture:type=config,*"), null).size());
    }
}
