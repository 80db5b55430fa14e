/*
 * Stands in for com.oracle.outsidein.Callback of the Outside In Technology Java API: the handler
 * an exporter tells about every output file it writes. Subclasses override newFileInfo; the base
 * method does nothing.
 */
package com.oracle.outsidein;

import java.io.IOException;

public abstract class Callback {

    /**
     * How a reported file relates to the export: ROOT is the destination file itself, CHILD a
     * further page file written next to it.
     */
    public enum AssociationValue {
        ROOT,
        CHILD
    }

    /**
     * Called once for each file written, in page order.
     *
     * @param fileId the format of the file
     * @param fileTypeString the format of the file
     * @param associationStatus ROOT for the destination file, CHILD for a further page file
     * @param name the absolute path of the file
     * @param assoc the absolute path of the destination file the file belongs to
     */
    public void newFileInfo(FileFormat fileId, FileFormat fileTypeString, AssociationValue associationStatus,
                            String name, String assoc) throws IOException {
    }
}
