/*
 * Tests how the bundle manager catalogues client bundle jars that appear in the host's
 * client-bundle directory. Jars are written by drop, which sets the manifest headers the scan
 * reads: symbolic name, display name, optional version and extension interface. The main test
 * drops jars, scans, and checks which version each record ends up naming. It then edits and
 * deletes the record and removes the jars from disk. A second test checks that a user without the
 * workspace role, and a path outside the directory, are refused.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.bundlemanager.BundleManagerSessionRemote;
import oracle.odc.entity.BundleEntity;
import oracle.odc.exception.CaptureException;

/**
 * Job: client bundles. A jar dropped in the client-bundle directory is read, checked and catalogued by a scan; a
 * newer version of it updates the record, an older one and a jar without a version do not; update and delete.
 */
class BundleIT {

    /**
     * The host's home comes from oracle.capture.home, otherwise target/capture-home, and bundles
     * live under its capture/clientbundles.
     */
    private static final File DIR = new File(System.getProperty("oracle.capture.home", "target/capture-home"),
            "capture/clientbundles");
    private static BundleManagerSessionRemote bundles;

    @BeforeAll
    static void boot() throws Exception {
        CaptureHost.login("captureworkspace");
        bundles = CaptureHost.lookup("BundleManagerSessionBean", BundleManagerSessionRemote.class);
    }

    @Test
    void droppedJarIsCataloguedUpdatedAndDeleted() throws Exception {
        CaptureHost.login("captureworkspace");
        // The time stamp keeps symbolic names and file names from clashing with bundles left by
        // earlier runs.
        String name = "bundleit" + System.currentTimeMillis();
        File first = drop(name + "-1.jar", name, "1.0.0");
        // This jar has no Bundle-Version header, and the scan must not catalogue it, as the check
        // below shows.
        File noVersion = drop(name + "-bad.jar", name + ".bad", null);
        bundles.scanForBundles();
        // The lookup key is the ExtensionInterface header, "test." plus the symbolic name.
        BundleEntity bundle = bundles.findBundleByInterface("test." + name).get(0);
        assertEquals("1.0.0", bundle.getBundleVersion());
        assertEquals(first.getName(), bundle.getFileName());
        // Lookup by name uses the Bundle-Name header, which drop builds as "BundleIT " plus the
        // symbolic name.
        assertEquals(name, bundles.findBundleByNameandVersion("BundleIT " + name, "1.0.0").getBundleSymbolicName());
        assertTrue(bundles.getInstalledBundles().stream()
                .noneMatch(b -> b.getBundleSymbolicName().equals(name + ".bad")));

        // The versions compare part by part as numbers: 1.0.10 is newer than 1.0.9 because 10 > 9,
        // though as text "1.0.10" sorts before "1.0.9".
        File newer = drop(name + "-2.jar", name, "1.0.10");
        bundles.scanForBundles();
        File older = drop(name + "-0.jar", name, "1.0.9");
        // scanForBundles returns the file names it took in, and the older jar must not be among
        // them.
        assertTrue(!bundles.scanForBundles().contains(older.getName()));
        BundleEntity updated = bundles.findBundleByNameandVersion("BundleIT " + name, "1.0.10");
        assertEquals(newer.getName(), updated.getFileName());

        updated.setBundleName("edited " + name);
        bundles.updateBundleEntity(updated);
        assertEquals(newer.getName(), bundles.findBundleByNameandVersion("edited " + name, "1.0.10").getFileName());
        // A file name that climbs out of the directory with "../" has to be rejected on update.
        updated.setFileName("../" + newer.getName());
        assertThrows(CaptureException.class, () -> bundles.updateBundleEntity(updated));

        // All four jars are removed from disk before the record, so a later scan cannot catalogue
        // them again.
        for (File jar : new File[] { first, noVersion, newer, older }) {
            Files.delete(jar.toPath());
        }
        bundles.deleteBundle(name);
        assertTrue(bundles.lookupBundles("'" + name + "'").isEmpty());
    }

    @Test
    void callersWithoutTheRoleAndPathsOutsideTheDirectoryAreRefused() throws Exception {
        CaptureHost.login("captureuser");
        assertThrows(CaptureException.class, () -> bundles.deleteBundle("any"));
        // A user without the workspace role may neither delete nor import a bundle.
        assertThrows(CaptureException.class, () -> bundles.importBundle("any.jar"));
        CaptureHost.login("captureworkspace");
        assertThrows(CaptureException.class, () -> bundles.importBundle("../outside.jar"));
    }

    /** Writes a bundle jar under a temporary name and moves it into the directory, so no scan reads it half written. */
    private static File drop(String fileName, String symbolicName, String version) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-SymbolicName", symbolicName);
        main.putValue("Bundle-Name", "BundleIT " + symbolicName);
        if (version != null) {
            main.putValue("Bundle-Version", version);
        }
        main.putValue("ExtensionInterface", "test." + symbolicName);
        main.putValue("Snapshot", "1");
        // The temporary file sits in the target directory itself, so the atomic move below stays
        // within one file system.
        File tmp = File.createTempFile("bundleit", ".tmp", DIR);
        // The jar holds only its manifest; the scan needs nothing more.
        new JarOutputStream(new FileOutputStream(tmp), manifest).close();
        File jar = new File(DIR, fileName);
        // ATOMIC_MOVE makes the jar appear whole under its final name, or the move fails.
        Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return jar;
    }
}
