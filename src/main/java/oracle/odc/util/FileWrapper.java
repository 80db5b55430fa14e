/*
 * One output file of ImageFileExtractor, with what blank-page detection needs to know about it:
 * the size of the page before downsampling and whether it was black and white.
 */
package oracle.odc.util;

import java.io.File;

public class FileWrapper {

    private File outFile;
    private long originalSize;
    private boolean imageBlackAndWhite;

    public FileWrapper() {
    }

    public FileWrapper(File outFile, long originalSize, boolean imageBlackAndWhite) {
        this.outFile = outFile;
        this.originalSize = originalSize;
        this.imageBlackAndWhite = imageBlackAndWhite;
    }

    /**
     * Null when the page could not be extracted.
     */
    public File getOutFile() {
        return outFile;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    /**
     * 0 unless blank-image removal was asked for.
     */
    public long getOriginalSize() {
        return originalSize;
    }

    public boolean isImageBlackAndWhite() {
        return imageBlackAndWhite;
    }
}
