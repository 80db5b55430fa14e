/*
 * Runs ConfigCopyExample.copy against the host, which is started once for the class. The first
 * test connects on port 8686 and checks the move plan components, their config groups and property
 * data types, and the export file written to a temporary repository. The second uses port 1 and
 * expects validation to fail with a known message. Because the copy changes the JVM's naming URL,
 * the value seen when the class loaded is put back after each test.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.as.t2p.sdk.model.bean.CopyArgumentBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigGroup;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.DataType;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;

/** Job: the configuration-copy plug-in over JMX, as ConfigCopyExample runs it against the host. */
class ConfigCopyIT {

    /**
     * Read when the class loads, before any copy has changed it; null when the property was never
     * set.
     */
    private static final String NAMING_URL = System.getProperty("java.naming.provider.url");

    @BeforeAll
    static void boot() throws Exception {
        // Starts the host once for both tests.
        CaptureHost.start();
    }

    /** The plug-in sets the JVM's naming URL for the framework; the host's own lookups need it as it was. */
    @AfterEach
    void restoreNamingUrl() {
        // Cleared rather than set, because System.setProperty throws a NullPointerException for a
        // null value.
        if (NAMING_URL == null) {
            System.clearProperty("java.naming.provider.url");
        } else {
            System.setProperty("java.naming.provider.url", NAMING_URL);
        }
    }

    @Test
    void configurationIsExportedStoredAndTurnedIntoMovePlanGroups(@TempDir Path repository) throws Exception {
        // The temporary repository receives the exported data checked at the end of the test.
        List<MovableComponent> components = ConfigCopyExample.copy(new CopyArgumentBean("localhost", 8686, "weblogic", "welcome1"),
                repository.toFile());
        assertEquals(1, components.size());
        assertEquals("Capture", components.get(0).getComponentType());
        List<ConfigGroup> groups = components.get(0).getMoveDescriptor().getConfigGroup();
        // The groups are expected in this order: MBean settings first, then property settings.
        assertEquals("MBean Settings", groups.get(0).getType());
        assertEquals("Property Settings", groups.get(1).getType());
        // Indexed by name so the checks below do not depend on the order of properties.
        Map<String, ConfigProperty> settings = new HashMap<>();
        for (ConfigProperty property : groups.get(0).getConfigProperty()) {
            settings.put(property.getName(), property);
        }
        // The value is held as the string "30" while its declared type is INTEGER.
        assertEquals("30", settings.get("oracle.odc.poll_for_client_bundles").getValue());
        assertEquals(DataType.INTEGER, settings.get("oracle.odc.poll_for_client_bundles").getDataType());
        assertEquals(DataType.BOOLEAN, settings.get("oracle.odc.emailbroadcast.smtp_ssl").getDataType());
        assertEquals(DataType.STRING, settings.get("oracle.odc.systemid").getDataType());
        ConfigProperty placeholder = groups.get(1).getConfigProperty().get(0);
        // The property group's first entry is a pipe-separated header row beginning with 0, not a
        // real setting.
        assertEquals("0|WorkspaceName|ClassName|ObjectId|Property|UpdateValue", placeholder.getName());
        String stored = Files.readString(repository.resolve("DC/dct2pexportdata.xml"));
        assertTrue(stored.contains("<key>oracle.odc.poll_for_client_bundles</key>"), stored);
    }

    @Test
    void unreachableDomainFailsValidation(@TempDir Path repository) {
        // Nothing is expected to listen on port 1, so the copy fails and the message must start
        // with the validation text.
        FMWT2PCopyConfigException failure = assertThrows(FMWT2PCopyConfigException.class, () -> ConfigCopyExample
                .copy(new CopyArgumentBean("localhost", 1, "weblogic", "welcome1"), repository.toFile()));
        assertTrue(failure.getMessage().startsWith("The capture configuration copy could not be validated."),
                failure.getMessage());
    }
}
