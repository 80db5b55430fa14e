/*
 * Stands in for com.oracle.outsidein.options.Options of the Outside In Technology Java API: the
 * values of the exporter options the callers set (TIFF colour space and compression, BiDi
 * reordering).
 */
package com.oracle.outsidein.options;

public final class Options {

    private Options() {
    }

    public enum TIFFColorSpaceValue {
        /** 1 bit per pixel. */
        BLACKWHITE,
        /** 8-bit gray. */
        GRAYSCALE8BIT,
        /** 24-bit RGB. */
        RGB24BIT
    }

    public enum TIFFCompressionValue {
        /** CCITT Group 4 (T.6), for black and white pages. */
        CCITTGROUP4,
        LZW,
        PACKBITS
    }

    public enum BiDiReorderMethodValue {
        /** Reorder right-to-left text to left-to-right by the Unicode rules. */
        UNICODELTOR
    }
}
