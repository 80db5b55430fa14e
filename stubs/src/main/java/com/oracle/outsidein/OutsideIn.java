/*
 * Stands in for com.oracle.outsidein.OutsideIn of the Outside In Technology Java API, the entry
 * point that is told where the native libraries are and hands out exporters. The stand-in needs
 * no native libraries: its exporters convert in process (see Exporter).
 */
package com.oracle.outsidein;

import java.io.File;

public final class OutsideIn {

    private OutsideIn() {
    }

    /**
     * Names the directory of the native libraries; the stand-in loads none, so it keeps nothing.
     */
    public static void setLocation(File directory) {
    }

    /**
     * @return a new exporter running in this process
     */
    public static Exporter newLocalExporter() throws OutsideInException {
        return new Exporter();
    }
}
