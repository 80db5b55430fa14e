/*
 * Static helpers that classify image files. isSupportedImageFile checks the content and
 * hasNativeImageExtension checks only the name; the extractor uses both, and a file that passes
 * the name check but fails the content check is reported as invalid.
 */
package oracle.odc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * ImageUtil contains static methods to manipulate images.
 *
 */
public class ImageUtil {
    /** The list of native image file extensions. */
    private static final String[] NATIVE_FILE_EXTENSIONS = new String[] {"TIF", "TIFF", "JPG", "JPEG", "PNG", "GIF", "BMP" };

    /**
     * Reads the magic number of the file. Returns true if the file is a
     * supported image file.
     * 
     * @param inputFile
     *            the input image file
     * @return true if is an image file, false else
     * @throws Exception
     */
    public static boolean isSupportedImageFile(File inputFile) throws Exception {

        // Returns true only when the first four bytes match one of the listed signatures. A read
        // of fewer than four bytes gives false, even for the formats whose check uses only two or
        // three bytes.
        boolean supported = false;

        // Opened outside the try, so a missing or unreadable file throws straight to the caller.
        FileInputStream fis = new FileInputStream(inputFile);
        Exception ex = null;
        try {
            byte[] buffer = new byte[4];
            int bytesRead = fis.read(buffer);
            if (bytesRead == buffer.length) {
                if (buffer[0] == (byte) 'I' && buffer[1] == (byte) 'I'
                    && buffer[2] == (byte) 42 && buffer[3] == 0) {
                    // little endian TIFF
                    supported = true;
                } else if (buffer[0] == (byte) 'M' && buffer[1] == (byte) 'M'
                    && buffer[2] == 0 && buffer[3] == (byte) 42) {
                    // big endian TIFF
                    supported = true;
                } else if (buffer[0] == (byte) 0xFF
                    && buffer[1] == (byte) 0xD8) {
                    // JPEG
                    supported = true;
                } else if (buffer[0] == (byte) 0x89 && buffer[1] == (byte) 0x50
                    && buffer[2] == (byte) 0x4E && buffer[3] == (byte) 0x47) {
                    // PNG
                    supported = true;
                } else if (buffer[0] == (byte) 'G' && buffer[1] == (byte) 'I'
                    && buffer[2] == (byte) 'F') {
                    // GIF
                    supported = true;
                } else if (buffer[0] == (byte) 'B' && buffer[1] == (byte) 'M') {
                    // BMP
                    supported = true;
                }
            }
        } catch (IOException e) {
            // A read error is held until the stream is closed, then rethrown from the finally
            // block.
            ex = e;
        } finally {
            try {
                fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (ex != null) {
                throw ex;
            }
        }
        return supported;
    }

    /**
     * Helper method to determine whether this file is of a supported image type with an official
     * extension. We do not read the start of the file to check the magic number or other
     * hidden data, it is only based on the extension itself.
     * @param filename the name of the file in question
     *
     * @return true if this file has an extension which indicates a supported image type.
     */
    public static boolean hasNativeImageExtension(String filename)
    {
        // The dot only counts when it follows the last path separator, so a dot in a directory
        // name is not taken as an extension.
        boolean isNative = false;
        // As soon as we find a match, we are done.
        int dotPos = filename.lastIndexOf('.');
        int slashPos = filename.lastIndexOf(File.separatorChar);
        if (dotPos>-1 && (slashPos==-1 || slashPos<dotPos))
        {
            String ext = filename.substring(dotPos+1);
            for(String nativeExt : NATIVE_FILE_EXTENSIONS)
            {
                // Case-insensitive: page.Tif matches, while archive.tif.gz checks GZ and fails.
                if (ext.toUpperCase().equals(nativeExt))
                {
                    isNative = true;
                    break;
                }
            }

        }
        return isNative;
    }

   /**
     * Removes the extension from the file name
     * @param fileName the file name with the extension
     * @return the name of the file without the extension
     */
    public static String getFileNameWithoutExtension(String fileName) {
        if(fileName == null) {
            return null;
        }
        // Only the text after the last dot is removed: a.b.tif becomes a.b, and .tif becomes an
        // empty string.
        int pos = fileName.lastIndexOf(".");
        if(pos == -1) {
            return fileName;
        }
        return fileName.substring(0, pos);
    }


    /**
     * Return the status of file type
     * @param extension the file extension which needs to validate
     * @return the status of file
     */
    public static boolean isNativeImageExtension(String extension)
    {
        // Expects the extension without its dot: tif or TIF match, while .tif does not. Null or
        // blank input gives false, and surrounding spaces are not trimmed before the comparison.
        boolean isNative = false;
        if (extension != null && !extension.trim().isEmpty()) {
            for(String nativeExt : NATIVE_FILE_EXTENSIONS)
            {
                if (extension.toUpperCase().equals(nativeExt))
                {
                    isNative = true;
                    break;
                }
            }
        }
        return isNative;
    }
}
