/*
 * Turns a source file into one or more output image files, one per page, for a caller that walks
 * them with ImageFileIterator. wrapFile must run first: it sets the source, chooses pass-through
 * or extraction, opens the shared ImageInputStream and reader, sets numImages and builds the
 * iterator. Each next() calls extractImage, which reads a page, removes PNG alpha, downsamples,
 * picks a TIFF or JPEG writer and writes into a new temp directory. The output files are recorded
 * in extractedFiles so that close(true) can delete them.
 */
package oracle.odc.util;

import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFDirectory;
import com.github.jaiimageio.plugins.tiff.TIFFField;
import com.github.jaiimageio.plugins.tiff.TIFFTag;
import com.github.jaiimageio.impl.plugins.tiff.TIFFStreamMetadata;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.odc.exception.ImageFormatException;
import oracle.odc.util.imageio.TiffImageReader;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Wraps the provided File object. Iterates through a multi-page image file. Extracts image pages
 *  @ingroup PUBLIC
 */
public class ImageFileExtractor {

    /**
     * Written into the TIFF Artist tag of every bitonal page this class writes.
     */
    protected static final String ARTIST_VALUE = "Oracle WebCenter Enterprise Capture";

    /**
     * Values for downsampleMethod and for the downSampleOption argument of extractImage and
     * downSampleImage; a null option is handled separately from DOWNSAMPLE_NONE.
     */
    public static final Integer DOWNSAMPLE_NONE = 0;
    public static final Integer DOWNSAMPLE_GRAYSCALE = 1;
    public static final Integer DOWNSAMPLE_BITONAL = 2;


    /**
     * Set to true only once wrapFile has assigned an image reader; it decides whether a failure in
     * wrapFile is rethrown or only logged.
     */
    protected Boolean isImage = false;
    protected ImageReader imageReader;
    /**
     * Page count: 1 for pass-through files and JPEGs, the reader's count for other images, and 0
     * when no reader matched, which leaves the iterator empty.
     */
    protected Integer numImages = 0;
    protected ImageFileIterator iterator;
    /**
     * Index of the last page handed out; -1 means none yet, so the first next() extracts page 0.
     */
    protected Integer currentFileIndex = -1;
    protected File sourceFile;
    protected String imageFormat;

    /**
     * Stream shared by the reader across all page reads; it stays open until close is called.
     */
    protected ImageInputStream iis;
    /**
     * Percentage from 0 to 100, divided by 100 when the JPEG compression quality is set; 85 gives
     * 0.85.
     */
    protected Integer jpegQuality = 85;
    protected Logger logger;
    protected Integer downsampleMethod = DOWNSAMPLE_NONE;

    public Logger createLogger() {
        return Logger.getLogger(this.getClass().getName());
    }

    public Logger getLogger() {
        // Created lazily so that a logger injected through setLogger takes precedence over the
        // class-named default.
        if (logger == null) {
            logger = createLogger();
        }
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }


    /**
     * Walks the pages by advancing the outer currentFileIndex, so it shares its position with
     * getCurrentFileIndex and setCurrentFileIndex. A failed page does not stop iteration; the
     * error is kept until the next call and can be read through getException.
     */
    public class ImageFileIterator implements Iterator<FileWrapper> {

        private Exception extractException;

        @Override
        public boolean hasNext() {
            // With numImages 3, indexes 0, 1 and 2 are returned; after that -1 + 1 < 3 no longer
            // holds once the index reaches 2.
            return currentFileIndex + 1 < numImages;
        }

        @Override
        public FileWrapper next() {
            // Past the end it returns null instead of throwing NoSuchElementException, so callers
            // must check hasNext or test for null.
            if (!hasNext()) {
                return null;
            }

            Integer currentFileIdx = currentFileIndex;
            // The index is advanced before extraction, so a page that fails to extract is skipped
            // and is not retried.
            currentFileIndex++;
            extractException = null;
            File outFile = null;
            FileWrapper fileWrapper = null;
            // On failure fileWrapper stays null and the exception is only kept and logged, so the
            // caller gets null and must check getException.
            if (imageReader != null) {
                try {
                    fileWrapper = extractImage(getDownsampleMethod(), currentFileIndex);
                    outFile = fileWrapper.getOutFile();
                    extractedFiles.add(outFile);
                } catch (Exception ex) {
                    extractException = ex;
                    getLogger().severe("Error [" + ex.getMessage() + "] extracting image [" + currentFileIndex + "] from file" + sourceFile);
                }
            } else {
                // No reader means pass-through: the file is preserved, or it was not recognized as
                // a supported image.
                fileWrapper = new FileWrapper();

                // A file that claims an image extension but failed the content check is reported
                // as invalid, and the wrapper is returned with no output file. With
                // preserveImageFiles set, the source is always returned as is.
                if (!preserveImageFiles &&
                        ImageUtil.hasNativeImageExtension(sourceFile.getAbsolutePath())) {
                    extractException = new ImageFormatException("Invalid image file.");
                } else {
                    fileWrapper.setOutFile(sourceFile);
                }
            }
            return fileWrapper;
        }

        /**
         * Does nothing; pages cannot be removed through the iterator.
         */
        @Override
        public void remove() {

        }

        public Exception getException() {
            return extractException;
        }
    }

    /**
     * Every page file written by the iterator; close(true) deletes these files and empties the
     * list.
     */
    protected ArrayList<File> extractedFiles = new ArrayList<File>();
    protected boolean preserveImageFiles;
    protected boolean removeBlankImages;

    public Boolean getIsImage() {
        return isImage;
    }

    public Integer getNumImages() {
        return numImages;
    }

    /**
     * Create an iterator to iterate through a multi-page image file, for example a tiff file.
     * @return iterator
     */
    public ImageFileIterator createImageFileIterator() {
        return new ImageFileIterator();
    }

    public ImageFileIterator getIterator() {
        return iterator;
    }

    /**
     * Wraps up the provided file.
     * @param sourceFile source file
     * @param preserveImageFiles true to keep the source file as is instead of extracting its pages
     * @param removeBlankImages true if remove blank image
     * @throws IOException
     * @throws ImageFormatException
     */
    public void wrapFile(File sourceFile,
                         boolean preserveImageFiles,
                         boolean removeBlankImages) throws IOException, ImageFormatException {
        // These flags are stored before anything can fail, because the iterator reads them later
        // even when detection throws.
        this.sourceFile = sourceFile;
        this.preserveImageFiles = preserveImageFiles;
        this.removeBlankImages = removeBlankImages;

        try {
            // Preserved or unrecognized files are treated as a single page and passed through
            // unchanged, and no reader is opened. A failure inside isSupportedImageFile, such as a
            // missing file, goes to the catch below.
            if (preserveImageFiles || ! ImageUtil.isSupportedImageFile(sourceFile)) {
                numImages = 1;
            } else {
                iis = ImageIO.createImageInputStream (sourceFile);
                Iterator iter = ImageIO.getImageReaders(iis);
                if (iter.hasNext()) {
                    ImageReader ir = (ImageReader)iter.next();
                    String formatName = ir.getFormatName();
                    // TIFF files are read through TiffImageReader built on the same provider
                    // instead of the reader that ImageIO chose.
                    if (formatName.equalsIgnoreCase("tif")) {
                        ir = new TiffImageReader(ir.getOriginatingProvider());
                    }
                    ir.setInput(iis);
                    isImage = true;
                    imageReader = ir;
                    imageFormat = ir.getFormatName();
                    // The reader's class name decides this, so numImages is set to 1 without
                    // scanning the stream.
                    if (ir.getClass().getSimpleName().startsWith("JPEG")) {
                        // JPEG files never hold more than one image
                        numImages = 1;
                    } else {
                        // Passing true allows a search of the whole stream, which for a multi-page
                        // TIFF can walk every directory before returning.
                        numImages = ir.getNumImages(true);
                    }
                }
            }
            // The iterator is only built on success; after an exception it keeps its earlier
            // value, which is null on a fresh instance.
            iterator = createImageFileIterator();

        } catch (Exception e) {
            // Clean up
            try {
                close(true);
            } catch (IOException ex) {
                getLogger().info(ex.getMessage());
            }
            // Once a reader was found, the failure is treated as a corrupt image and rethrown.
            // Before that point it is assumed to be an unsupported input and only logged, leaving
            // numImages unchanged.
            if (isImage) {
                throw new ImageFormatException(e);
            }
            getLogger().info(e.getMessage());
            // Ignore the error. This is likely an unsupported input file.
        }
    }

    /**
     * Close files.
     * @param purgeExtractedFiles true if remove extracted files
     * @throws IOException
     */
    public void close(boolean purgeExtractedFiles) throws IOException {
        // A close failure is logged and not propagated, so purging still takes place.
        if (iis != null) {
            try {
                iis.close();
            } catch (IOException ex) {
                getLogger().info(ex.getMessage());
            }
        }
        if (imageReader != null) {
            imageReader.dispose();
        }
        // After deleting each page file it deletes that file's directory, then the path returned by
        // getExtractionFilePath at this moment; File.delete removes a directory only when it is empty.
        if (purgeExtractedFiles) {
            for (File file : extractedFiles) {
                file.delete();
                file.getParentFile().delete();
            }
            File extractionPath = getExtractionFilePath();
            extractionPath.delete();
            extractedFiles.clear();
        }
    }

    /**
     * Create file directory. If this file exists, return it. Otherwise, create it and return
     * @return directory file
     * @throws IOException
     */
    private File createExtractionFilePath() throws IOException {

        // Every call gets a new path, because getExtractionFilePath is time-based, so each
        // extracted page lands in its own directory.
        File extractPath = getExtractionFilePath();
        if (!extractPath.exists()) {
            if (!extractPath.mkdirs()) {
                throw new IOException("Failed to create extract path " + extractPath.getAbsolutePath());
            }
        }
        return extractPath;
    }

    protected File getExtractionFilePath() {
        String tempDir = System.getProperty("java.io.tmpdir");


        // The directory name is System.nanoTime() in decimal under java.io.tmpdir, for example
        // tmpdir/123456789012345.
        return new File(tempDir, Long.toString(System.nanoTime()));
    }

    /**
     * Returns {x, y} dots per inch from the standard metadata tree, defaulting to 96 when there is
     * no Dimension node or no pixel-size child. Pixel sizes are read as millimetres per pixel.
     */
    protected int[] readDpi(IIOMetadata meta)  {
        int[] result = new int[2];
        result[0] = 96;
        result[1] = 96;
        Node node = meta.getAsTree("javax_imageio_1.0");

        // find the Dimensions node
        node = node.getFirstChild();
        while (node != null) {
            if (node.getNodeName().equals("Dimension")) {
                for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
                    if (childNode.getNodeName().equals("HorizontalPixelSize")) {
                        NamedNodeMap attribs = childNode.getAttributes();
                        Node attrib = attribs.item(0);
                        float hps = Float.parseFloat(attrib.getNodeValue());
                        // 25.4 mm per inch divided by mm per pixel: a value of 0.0847 gives
                        // round(299.9) = 300. A value of 0 would give Infinity, which Math.round
                        // clamps to Integer.MAX_VALUE.
                        result[0] = Math.round(25.4f / hps);
                    }
                    if (childNode.getNodeName().equals("VerticalPixelSize")) {
                        NamedNodeMap attribs = childNode.getAttributes();
                        Node attrib = attribs.item(0);
                        float vps = Float.parseFloat(attrib.getNodeValue());
                        result[1] = Math.round(25.4f / vps);
                    }
                }
                // Only the first Dimension node is used.
                break;
            }
            node = node.getNextSibling();
        }

        return result;
    }

    /**
     * Builds a standard-format fragment holding only Dimension and merges it, so the other default
     * metadata entries are kept.
     */
    protected void setDpi(IIOMetadata meta, int xDpi, int yDpi) throws IIOInvalidTreeException {
        Node root = new IIOMetadataNode("javax_imageio_1.0");

        // Dimension
        Node dimensionNode = new IIOMetadataNode("Dimension");
        root.appendChild(dimensionNode);
        IIOMetadataNode horizPixelSize = new IIOMetadataNode("HorizontalPixelSize");
        // The value written is 0.254 divided by dpi; for 300 dpi that is about 0.000847.
        float dpi = .254f / xDpi;
        horizPixelSize.setAttribute("value", Float.toString(dpi));
        dimensionNode.appendChild(horizPixelSize);
        IIOMetadataNode vertPixelSize = new IIOMetadataNode("VerticalPixelSize");
        dpi = .254f / yDpi;
        vertPixelSize.setAttribute("value", Float.toString(dpi));
        dimensionNode.appendChild(vertPixelSize);

        meta.mergeTree("javax_imageio_1.0", root);
    }

    /**
     * Uses the TIFF plugin's native stream metadata format; the enum's toString supplies the
     * value, such as LITTLE_ENDIAN.
     */
    protected void setTIFFStreamByteOrder(IIOMetadata streamMeta, ByteOrder byteOrder) throws IIOInvalidTreeException {
        Node root = new IIOMetadataNode("com_sun_media_imageio_plugins_tiff_stream_1.0");
        IIOMetadataNode byteOrderNode = new IIOMetadataNode("ByteOrder");
        root.appendChild(byteOrderNode);
        byteOrderNode.setAttribute("value", byteOrder.toString());
        streamMeta.mergeTree("com_sun_media_imageio_plugins_tiff_stream_1.0", root);
    }

    /**
     * Extract the specified imageIndex. Bitonal images are written as TIFF, all others as JPEG.
     *
     * @param downSampleOption specifies the method used to downsample the image, by specifying
     *                         whether greyscale or bi-tonal downsampling is done.
     * @param imageIndex specifies the image index to extract
     * @return created file
     * @throws IOException
     * @throws ImageFormatException
     */
    protected FileWrapper extractImage(Integer downSampleOption, Integer imageIndex) throws IOException, ImageFormatException {

        // Reads one page, optionally measures its pre-downsampling size for blank detection,
        // downsamples it and writes it to a new temp file. The returned FileWrapper carries the
        // file, that size and whether the page was 1-bit before downsampling.
        File extractionPath = createExtractionFilePath();

        String fileName = sourceFile.getAbsolutePath();
        File fileSource = new File(fileName);
        String extension = null;
        String baseFileName = fileSource.getName();
        // The extension is cut off and a trailing underscore added; with the 1-based page number
        // and the writer suffix, page index 2 of scan.tif becomes scan_3.tif, or scan_3.jpg when
        // written as JPEG.
        int pos = baseFileName.lastIndexOf(".");
        if (pos >= 0) {
            baseFileName = baseFileName.substring(0, pos) + "_";
        }
        else {
            baseFileName += "_";
        }

        BufferedImage bi = null;
        ImageWritingMetaData imageWritingMetaData = null;

        long originalImageLength = 0;
        boolean imageIsBlackAndWhite = false;

        try {

            // PNG alpha removal happens before everything else, so both the blank-detection size
            // and the output use the flattened image.
            bi = removeAlphaChannel(imageReader.read(imageIndex));
        } catch (RuntimeException e) {
            throw new ImageFormatException("RuntimeError reading image file. Possible out of memory error.", e);
        } catch (Exception e) {
            throw new ImageFormatException("Error reading image file.", e);
        }

        // originalImageLength is the reference size for blank detection and stays 0 when
        // removeBlankImages is off.
        if (removeBlankImages) {
            if(bi.getColorModel().getPixelSize() == 1) {
                imageIsBlackAndWhite = true;
            }

            // A single-page source is measured by its file size on disk.
            if(numImages == 1) {
                originalImageLength = sourceFile.length();
            } else if(numImages > 1 && (downSampleOption == null || !downSampleOption.equals(DOWNSAMPLE_NONE))) {
                imageWritingMetaData = getImageWritingMetaData(bi, imageIndex);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageOutputStream ios = null;
                try {
                    ios = ImageIO.createImageOutputStream(baos);
                    writeImage(imageWritingMetaData, bi, ios);
                    originalImageLength = baos.toByteArray().length;
                }
                finally {
                    try {
                        if (ios != null) ios.close();
                    } catch (IOException ex) {
                        getLogger().log(Level.WARNING, ex.getMessage(), ex);
                    }
                }
                // The in-memory settings are dropped so the output uses settings rebuilt for the
                // downsampled image, whose bit depth can choose a different writer.
                imageWritingMetaData = null;
            }
        }

        // Writer choice follows the downsampled image: a bitonal result is written as TIFF even if
        // the source was colour.
        bi = downSampleImage(bi, downSampleOption);
        imageWritingMetaData = getImageWritingMetaData(bi, imageIndex);

        // The first suffix the writer's provider lists becomes the file extension.
        extension = "." + imageWritingMetaData.getWriter().getOriginatingProvider().getFileSuffixes()[0];
        String destFileName = baseFileName + (imageIndex + 1) + extension;
        File outFile = new File(extractionPath, destFileName);

        ImageOutputStream ios = null;
        try {
            ios = ImageIO.createImageOutputStream(outFile);
            writeImage(imageWritingMetaData, bi, ios);
        } finally {
            try {
                if (ios != null) ios.close();
            } catch (IOException ex) {
                getLogger().log(Level.WARNING, ex.getMessage(), ex);
            }
        }

        // With DOWNSAMPLE_NONE the output equals the original page, so its size on disk is used
        // instead of a second in-memory encode.
        if(removeBlankImages && numImages > 1 && downSampleOption != null && downSampleOption.equals(DOWNSAMPLE_NONE)) {
            originalImageLength = outFile.length();
        }

        return new FileWrapper(outFile, originalImageLength, imageIsBlackAndWhite);
    }

    /**
     * Applies a settings bundle to a stream; TIFF output always gets little-endian stream
     * metadata.
     */
    private void writeImage(ImageWritingMetaData imageWritingMetaData, BufferedImage bi, ImageOutputStream ios) throws IOException {
        ImageWriter writer = imageWritingMetaData.getWriter();
        ImageWriteParam iwp = imageWritingMetaData.getIwp();

        IIOMetadata streamMeta = writer.getDefaultStreamMetadata(iwp);
        // Only TIFF stream metadata is changed; for JPEG the default stream metadata is passed
        // unchanged.
        if (streamMeta instanceof TIFFStreamMetadata) {
            setTIFFStreamByteOrder(streamMeta, (ByteOrder.LITTLE_ENDIAN));
        }
        try {
            writer.setOutput(ios);
            IIOImage iioImage = new IIOImage(bi, null, imageWritingMetaData.getDestMeta());
            writer.write(streamMeta, iioImage, iwp);
        } finally {
            writer.dispose();
        }
    }

    /**
     * Builds writer, parameters and image metadata for one page: 1-bit images become CCITT Group 4
     * TIFF and all others JPEG, each stamped with the source page's dpi. The dpi comes from the
     * reader's metadata at imageIndex, so the reader must still be open.
     */
    private ImageWritingMetaData getImageWritingMetaData(BufferedImage bi, Integer imageIndex) throws IOException {
        // Fall back to 96 dpi when the image metadata can't be read.
        int[] dpiValues = {96, 96};
        try {
            IIOMetadata meta = imageReader.getImageMetadata(imageIndex);
            dpiValues = readDpi(meta);
        } catch (IIOException iioException) {
            // Log the error and move on with the default resolution
            getLogger().warning("Error occurred while reading image metadata in getImageWritingMetaData, ignoring and moving forward.");
            getLogger().log(Level.SEVERE,"error logged only for reference purpose",iioException);
            dpiValues[0] = 96;
            dpiValues[1] = 96;
        }

        ImageTypeSpecifier imageTypeSpecifier = new ImageTypeSpecifier(bi);

        IIOMetadata destMeta = null;
        ImageWriter writer = null;
        ImageWriteParam iwp = null;

        // The decision uses the bit depth of the image about to be written, not of the source
        // page.
        int pixelSize = bi.getColorModel().getPixelSize();
        if (pixelSize == 1) {
            // the jai-imageio TIFF writer, whose metadata the directory below is built from (the JDK has its own)
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
            writer = writers.next();
            while (!writer.getClass().getName().startsWith("com.github.jaiimageio.") && writers.hasNext())
                writer = writers.next();
            iwp = writer.getDefaultWriteParam();
            destMeta = writer.getDefaultImageMetadata(imageTypeSpecifier, iwp);
            TIFFDirectory ifd = TIFFDirectory.createFromMetadata(destMeta);
            BaselineTIFFTagSet tagset = BaselineTIFFTagSet.getInstance();
            TIFFTag tag = tagset.getTag(BaselineTIFFTagSet.TAG_NEW_SUBFILE_TYPE);
            // Each field is added to a directory built from the default metadata, replacing any
            // default entry with the same tag.
            ifd.addTIFFField(new TIFFField(tag, 0));
            tag = tagset.getTag(BaselineTIFFTagSet.TAG_COMPRESSION);
            ifd.addTIFFField(new TIFFField(tag, BaselineTIFFTagSet.COMPRESSION_CCITT_T_6));
            tag = tagset.getTag(BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION);
            ifd.addTIFFField(new TIFFField(tag, 0));
            tag = tagset.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT);
            ifd.addTIFFField(new TIFFField(tag, BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
            // TIFF resolution is a rational number: 300 dpi is stored as 300/1, with the inch unit
            // set above.
            long[][] xdpi = {{dpiValues[0], 1}};
            long[][] ydpi = {{dpiValues[1], 1}};
            tag = tagset.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION);
            ifd.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_RATIONAL, 1, xdpi));
            tag = tagset.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION);
            ifd.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_RATIONAL, 1, ydpi));
            tag = tagset.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP);
            // Setting rows per strip to the image height makes the whole page a single strip.
            TIFFField tiffField = new TIFFField(tag, TIFFTag.TIFF_LONG, 1, new long[]{bi.getHeight()});
            ifd.addTIFFField(tiffField);

            tag = tagset.getTag(BaselineTIFFTagSet.TAG_ARTIST);
            tiffField = new TIFFField(tag, TIFFTag.TIFF_ASCII, 1, new String[]{ARTIST_VALUE});
            ifd.addTIFFField(tiffField);

        } else {
            // Gather JPEG writers
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            writer = writers.next();
            iwp = writer.getDefaultWriteParam();
            destMeta = writer.getDefaultImageMetadata(imageTypeSpecifier, iwp);
            // Explicit mode is required before the compression type and quality can be set on the
            // parameters.
            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwp.setCompressionType("JPEG");
            iwp.setCompressionQuality(this.jpegQuality / 100f);

            setDpi(destMeta, dpiValues[0], dpiValues[1]);

        }
        return new ImageWritingMetaData(destMeta, writer, iwp);
    }

    /**
     * Bundles the writer, its parameters and the matching image metadata, which are built together
     * and must stay paired when writeImage uses them.
     */
    private class ImageWritingMetaData {
        IIOMetadata destMeta;
        ImageWriter writer;
        ImageWriteParam iwp;

        private ImageWritingMetaData(IIOMetadata destMeta, ImageWriter writer, ImageWriteParam iwp) {
            this.destMeta = destMeta;
            this.writer = writer;
            this.iwp = iwp;
        }

        private void setDestMeta(IIOMetadata destMeta) {
            this.destMeta = destMeta;
        }

        private IIOMetadata getDestMeta() {
            return destMeta;
        }

        private void setWriter(ImageWriter writer) {
            this.writer = writer;
        }

        private ImageWriter getWriter() {
            return writer;
        }

        private void setIwp(ImageWriteParam iwp) {
            this.iwp = iwp;
        }

        private ImageWriteParam getIwp() {
            return iwp;
        }


    }


    /**
	 * This downsamples the input image according to the given option and returns the converted image.
	 * 32 bit images are converted to RGB.
	 * @param source - Input Source image
	 * @param downSampleOption - Method of downsampling (0="none", 1="grayscale", 2="bi-tonal")
	 * @return BufferedImage after the conversion. If no conversion is needed then returns the input image.
	 */
	protected BufferedImage downSampleImage(BufferedImage source, Integer downSampleOption) {

		// An image that needs converting is redrawn into a new image of the target type; otherwise
		// the source object itself is returned.
		BufferedImage bi = null;

		int pixelSize = source.getColorModel().getPixelSize();
		// With no option, only 32-bit images are changed, flattened to RGB by the branch further
		// down.
		if(downSampleOption == null && pixelSize != 32) {
			return source;
		} else if (downSampleOption != null && downSampleOption.equals(DOWNSAMPLE_GRAYSCALE) && source.getType() != BufferedImage.TYPE_BYTE_GRAY && pixelSize > 1) {
			bi = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		} else if (downSampleOption != null && downSampleOption.equals(DOWNSAMPLE_BITONAL) && source.getType() != BufferedImage.TYPE_BYTE_BINARY) {
			bi = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		} else if(pixelSize == 32) {
			bi = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
		} else {
			return source;
		}

		// drawImage converts the pixels into the target type; for TYPE_BYTE_BINARY each pixel is
		// mapped to black or white.
		Graphics2D g2d = bi.createGraphics();
		g2d.drawImage(source, 0, 0, null);
		g2d.dispose();

		return bi;
    }

    /**
     * This will remove all the alpha component of the source image. This happens only if the source
     * image is png format, and if an alpha channel or more than 8 bits per sample have been detected
     * @param img source image
     * @return the modified image
     */
    private BufferedImage removeAlphaChannel(BufferedImage img) {
        // imageFormat is set by wrapFile from the reader, so this is only called after a reader
        // exists.
        if(!imageFormat.equalsIgnoreCase("png")) {
            return img;
        }
        boolean repair = false;
        // Sample size is checked on band 0 only; a 16-bit PNG triggers conversion even without
        // alpha.
        if(img.getSampleModel().getNumBands() > 0 && img.getSampleModel().getSampleSize(0) > 8) {
            repair = true;
        }

        if (img.getColorModel().hasAlpha()) {
            repair = true;
        }

        if(!repair) {
            return img;
        }

        System.out.println("Removing alpha channel");
        // The result is always 8-bit RGB without alpha, whatever the source depth was.
        BufferedImage target = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();

        // With the Src rule, drawImage's white background colour fills transparent pixels, so they
        // come out white instead of black.
        g.setComposite(AlphaComposite.Src);
        // first fill target with the background color
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        // draw the source over a white background
        g.drawImage(img, 0, 0, Color.WHITE, null);
        g.dispose();

        return target;
    }

    public Integer getCurrentFileIndex() {
        return currentFileIndex;
    }

    /**
     * Repositions the shared iterator: setting 4 makes the next call to next() extract page 5, and
     * hasNext compares against numImages from there.
     */
    public void setCurrentFileIndex(Integer currentFileIndex) {
        this.currentFileIndex = currentFileIndex;
    }

    /**
     * Takes effect for JPEG pages built after the call; see the range on the jpegQuality field.
     */
    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public void setDownsampleMethod(Integer downsampleMethod)
    {
        this.downsampleMethod = downsampleMethod;
    }

    public Integer getDownsampleMethod() {
        return downsampleMethod;
    }

    public String getImageFormat() {
        return imageFormat;
    }
}
