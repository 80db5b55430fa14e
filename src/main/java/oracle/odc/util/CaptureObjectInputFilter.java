/*
 * Restricts Java deserialization to one fixed allow-list pattern, built once and reused by the
 * singleton for every check.
 */
package oracle.odc.util;

import java.io.ObjectInputFilter;

public final class CaptureObjectInputFilter implements ObjectInputFilter {
    public static final CaptureObjectInputFilter INSTANCE = new CaptureObjectInputFilter();

    /**
     * The pattern caps graph depth, array length and reference count. `**` admits a package and
     * its subpackages, and `*` admits one package only. The trailing `!*` rejects every class that
     * no earlier entry matched.
     */
    private static final ObjectInputFilter DELEGATE = ObjectInputFilter.Config.createFilter(
        "maxdepth=20;maxarray=100000;maxrefs=100000;"
            + "oracle.odc.**;oracle.oddc.**;oracle.imaging.**;"
            + "java.lang.*;java.util.*;java.time.*;java.math.*;!*");

    private CaptureObjectInputFilter() { }

    @Override
    public Status checkInput(FilterInfo filterInfo) {
        return DELEGATE.checkInput(filterInfo);
    }
}
