/*
 * Stands in for com.oracle.outsidein.FileFormat of the Outside In Technology Java API: the file
 * formats an exporter identifies in its source and writes as its destination. The stand-in knows
 * the formats it can read (PDF, the common image formats, plain text) and FI_UNKNOWN for the
 * rest; the ids are its own.
 */
package com.oracle.outsidein;

public enum FileFormat {

    FI_UNKNOWN(0),
    FI_TEXT(1),
    FI_PDF(2),
    FI_PDFA(3),
    FI_PDFA_2(4),
    FI_TIFF(5),
    FI_JPEGFIF(6),
    FI_PNG(7),
    FI_GIF(8),
    FI_BMP(9);

    private final int id;

    FileFormat(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
