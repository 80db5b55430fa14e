/*
 * Stands in for net.solbero.oilink.OILink of the OILink bridge to Outside In Technology: starts
 * the conversion engine and tells its status and version. The stand-in engine runs in process
 * (com.oracle.outsidein.Exporter), so there is nothing to start; init and getStatus both give the
 * engine's status.
 */
package net.solbero.oilink;

import org.apache.pdfbox.util.Version;

public class OILink {

    private static final OILink STATUS = new OILink();

    private final OITVersion versionInfo;

    private OILink() {
        String version = Version.getVersion();
        versionInfo = new OITVersion(version != null ? version : "0.0.0");
    }

    public static OILink init() {
        return STATUS;
    }

    public static OILink getStatus() {
        return STATUS;
    }

    public OITVersion getVersionInfo() {
        return versionInfo;
    }
}
