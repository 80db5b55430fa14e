package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

import oracle.odc.bundlemanager.BundleManagerSessionRemote;

/**
 * Job: the bundle service over REST (BundleManagerService). The client lists the installed bundles, finds one by
 * name and version or by interface, and reads the system information; only a workspace manager deletes a bundle.
 */
class BundleServiceIT {

    private static final String REST = "/resources/BundleManager/";

    @Test
    void clientListsBundlesAndReadsTheSystemInfo() throws Exception {
        String name = "service" + System.currentTimeMillis();
        installBundle(name).delete();

        CaptureClient user = CaptureClient.signedIn("captureuser");
        assertTrue(user.get(REST + "getInstalledBundles").body().contains("<bundleSymbolicName>" + name + "</bundleSymbolicName>"));
        assertTrue(user.get(REST + "findBundleByNameandVersion?name=" + name + "&version=1.0.0").body()
                .contains("<fileName>" + name + ".jar</fileName>"));
        assertTrue(user.get(REST + "findBundleByInterface?interfaceName=test." + name).body().contains(name));
        assertTrue(user.get(REST + "getSystemInfo?clientOsName=Linux&clientOsArch=amd64").body()
                .contains("<systemID>Capture_01</systemID>"));
        // a Windows client also gets the build time of the installer whose properties the start put into the home
        assertTrue(user.get(REST + "getSystemInfo?clientOsName=Windows%2011&clientOsArch=amd64").body()
                .contains("<systemID>Capture_01</systemID><clientInstallerDate>0</clientInstallerDate>"));
        assertEquals("Capture_01", user.get(REST + "getBundleBaseDir").body());

        // deleting is for workspace managers
        assertEquals(500, user.send(CaptureClient.request(REST + "deleteBundle?bundleID=" + name).DELETE()).statusCode());
        CaptureClient manager = CaptureClient.signedIn("captureworkspace");
        assertEquals(204, manager.send(CaptureClient.request(REST + "deleteBundle?bundleID=" + name).DELETE()).statusCode());
        assertEquals(204, user.send(CaptureClient.request(REST + "findBundleByNameandVersion?name=" + name + "&version=1.0.0")
                .GET()).statusCode());
    }

    /** Puts a bundle jar (version 1.0.0, interface test.name) in the client-bundle directory and imports it. */
    static File installBundle(String name) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-SymbolicName", name);
        main.putValue("Bundle-Name", name);
        main.putValue("Bundle-Version", "1.0.0");
        main.putValue("ExtensionInterface", "test." + name);
        main.putValue("Snapshot", "0");
        CaptureHost.login("captureworkspace");
        File jar = new File(System.getProperty("oracle.odc.client_bundle_directory"), name + ".jar");
        jar.deleteOnExit();
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        CaptureHost.lookup("BundleManagerSessionBean", BundleManagerSessionRemote.class).importBundle(jar.getName());
        return jar;
    }
}
