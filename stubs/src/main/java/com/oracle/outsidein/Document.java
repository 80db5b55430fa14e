/*
 * Stands in for com.oracle.outsidein.Document of the Outside In Technology Java API: the source
 * files an exporter reads and the identification of their format. The stand-in identifies a
 * format from the first bytes of the file: PDF, TIFF, JPEG, PNG, GIF, BMP, plain text (no NUL and
 * no control characters other than tab, line feed, form feed and carriage return), else
 * FI_UNKNOWN.
 */
package com.oracle.outsidein;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class Document {

    public enum FileIdInfoFlagValue {
        NORMAL
    }

    /** How many leading bytes are looked at to identify a format. */
    private static final int PROBE_LENGTH = 4096;

    /** The source files in the order they are exported; the first one is the document itself. */
    final List<File> sourceFiles = new ArrayList<File>();

    /**
     * Makes the file the only source.
     */
    public void setSourceFile(File file) throws OutsideInException {
        sourceFiles.clear();
        sourceFiles.add(file);
    }

    /**
     * Adds a file whose pages follow those of the sources set before.
     */
    public void addSourceFile(File file) throws OutsideInException {
        sourceFiles.add(file);
    }

    /**
     * @return the format of the (first) source file
     */
    public FileFormat getFileId(FileIdInfoFlagValue flag) throws OutsideInException {
        if (sourceFiles.isEmpty()) {
            throw new OutsideInException("No source file is set.");
        }
        return identify(sourceFiles.get(0));
    }

    static FileFormat identify(File file) throws OutsideInException {
        byte[] head = new byte[PROBE_LENGTH];
        int length = 0;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while (length < head.length && (n = in.read(head, length, head.length - length)) > 0) {
                length += n;
            }
        } catch (IOException e) {
            throw new OutsideInException("Unable to read " + file + ": " + e.getMessage(), e);
        }

        // A PDF header may follow some leading bytes within the first kilobyte.
        String start = new String(head, 0, Math.min(length, 1024), StandardCharsets.ISO_8859_1);
        if (start.contains("%PDF-")) {
            return FileFormat.FI_PDF;
        }
        if (startsWith(head, length, 'I', 'I', 42, 0) || startsWith(head, length, 'M', 'M', 0, 42)) {
            return FileFormat.FI_TIFF;
        }
        if (startsWith(head, length, 0xFF, 0xD8, 0xFF)) {
            return FileFormat.FI_JPEGFIF;
        }
        if (startsWith(head, length, 0x89, 'P', 'N', 'G')) {
            return FileFormat.FI_PNG;
        }
        if (startsWith(head, length, 'G', 'I', 'F', '8')) {
            return FileFormat.FI_GIF;
        }
        // "BM" alone would also start ordinary text, so the size of the header that follows the
        // file header has to be one of the known ones as well.
        if (startsWith(head, length, 'B', 'M') && length >= 18) {
            int headerSize = (head[14] & 0xFF) | (head[15] & 0xFF) << 8 | (head[16] & 0xFF) << 16
                | (head[17] & 0xFF) << 24;
            if (headerSize == 12 || headerSize == 40 || headerSize == 52 || headerSize == 56
                || headerSize == 64 || headerSize == 108 || headerSize == 124) {
                return FileFormat.FI_BMP;
            }
        }
        for (int i = 0; i < length; i++) {
            int b = head[i] & 0xFF;
            if (b < 0x20 && b != '\t' && b != '\n' && b != '\f' && b != '\r') {
                return FileFormat.FI_UNKNOWN;
            }
        }
        return FileFormat.FI_TEXT;
    }

    private static boolean startsWith(byte[] head, int length, int... bytes) {
        if (length < bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if ((head[i] & 0xFF) != bytes[i]) {
                return false;
            }
        }
        return true;
    }
}
