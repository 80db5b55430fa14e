/*
 * Declares the bundle catalogue operations: reading stored bundle records, updating and deleting
 * them, importing jar bundles from disk, and reporting server and client-install information.
 * Every operation reports failure as CaptureException, except getClientUserDataLocation.
 */
package oracle.odc.bundlemanager;

import java.util.List;

import oracle.odc.bundlemanager.data.SystemInfo;
import oracle.odc.entity.BundleEntity;
import oracle.odc.exception.CaptureException;

public interface BundleManager
{

    public List<BundleEntity> getInstalledBundles() throws CaptureException;
    /**
     * Uses the name and version together as the lookup key and yields a single record.
     */
    public BundleEntity findBundleByNameandVersion(String name, String version) throws CaptureException;
    public List<BundleEntity> findBundleByInterface(String interfaceName) throws CaptureException;
    public void updateBundleEntity(BundleEntity bundleEntity) throws CaptureException;
    public void deleteBundle(String bundleID) throws CaptureException;
    public List<BundleEntity> lookupBundles(String bundles) throws CaptureException;
    public List<String> scanForBundles() throws CaptureException;
    public void importBundle(String bundleFile) throws CaptureException;
    /**
     * Receives the client's OS name and architecture so the answer can depend on the client
     * platform.
     */
    public SystemInfo getSystemInfo(String clientOsName, String clientOsArch) throws CaptureException;
    public String getClientUserDataLocation();

}
