/*
 * The TIFF reader of the jai-imageio plug-in, created for whichever TIFF reader provider ImageIO
 * picked. ImageFileExtractor reads TIFF pages and their metadata through it, so the metadata is
 * always the plug-in's TIFF metadata, also when the JDK's own TIFF reader was picked.
 */
package oracle.odc.util.imageio;

import javax.imageio.spi.ImageReaderSpi;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReader;

public class TiffImageReader extends TIFFImageReader {

    public TiffImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }
}
