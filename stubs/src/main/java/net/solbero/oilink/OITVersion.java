/*
 * Stands in for net.solbero.oilink.OITVersion of the OILink bridge to Outside In Technology: the
 * version of the conversion engine, as major.minor.patch[.build]. The stand-in engine is Apache
 * PDFBox with Java Image I/O, so it reports the PDFBox version.
 */
package net.solbero.oilink;

public class OITVersion {

    private final String versionString;

    OITVersion(String versionString) {
        this.versionString = versionString;
    }

    public String getVersionString() {
        return versionString;
    }

    @Override
    public String toString() {
        return versionString;
    }
}
