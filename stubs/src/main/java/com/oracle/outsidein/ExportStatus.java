/*
 * Stands in for com.oracle.outsidein.ExportStatus of the Outside In Technology Java API: the
 * outcome of an export, its page count and the conditions met on the way. The stand-in reports
 * TYPETHREEFONT for a PDF source that uses Type 3 fonts; it never sets the other flags.
 */
package com.oracle.outsidein;

import java.util.EnumSet;

public class ExportStatus {

    public enum ExportStatusFlags {
        ISBIDI,
        TYPETHREEFONT,
        MISSINGMAP,
        UNSUPPORTEDCOLORSPACE,
        UNSUPPORTEDFONT
    }

    private final long pageCount;
    private final EnumSet<ExportStatusFlags> statusFlags;

    ExportStatus(long pageCount, EnumSet<ExportStatusFlags> statusFlags) {
        this.pageCount = pageCount;
        this.statusFlags = statusFlags;
    }

    /**
     * @return the number of pages exported
     */
    public long getPageCount() {
        return pageCount;
    }

    public EnumSet<ExportStatusFlags> getStatusFlags() {
        return EnumSet.copyOf(statusFlags);
    }
}
