/*
 * Stands in for oracle.captureexportservice.oilink.FileInfo: tells which identified source file
 * types the conversion engine can display and therefore export. With the stand-in engine
 * (com.oracle.outsidein.Exporter) these are PDF, the common image formats and plain text.
 */
package oracle.captureexportservice.oilink;

import com.oracle.outsidein.FileFormat;

public class FileInfo {

    private static final FileInfo INSTANCE = new FileInfo();

    private FileInfo() {
    }

    public static FileInfo getInstance() {
        return INSTANCE;
    }

    /**
     * @param id the id of the identified source format (FileFormat.getId())
     * @return true when files of that type can be exported
     */
    public boolean checkValue(int id) {
        for (FileFormat format : FileFormat.values()) {
            if (format.getId() == id) {
                return format != FileFormat.FI_UNKNOWN;
            }
        }
        return false;
    }
}
