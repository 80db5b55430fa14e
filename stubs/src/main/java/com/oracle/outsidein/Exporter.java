/*
 * Stands in for com.oracle.outsidein.Exporter of the Outside In Technology Java API: converts the
 * source files into the destination format. The stand-in converts in process what served
 * packages can read: PDF pages are rendered with Apache PDFBox, images are read with Java Image
 * I/O (all frames of a multi-page file), and plain text is drawn in a monospaced font on letter
 * pages. Any other source fails the export with OutsideInException.
 *
 * For an image destination (TIFF, JPEG, PNG, GIF, BMP) each page goes to a file of its own: the
 * first to the destination file, page n to the destination name with "_n" before its extension
 * (scan.tiff, scan_2.tiff, ...). For a PDF destination (FI_PDF, FI_PDFA, FI_PDFA_2) all pages go
 * into the one destination file as page images; the stand-in writes plain PDF, not the PDF/A
 * conformance level. Every file written is reported to the callback in page order.
 *
 * Rendered pages (PDF, text) use the graphic output DPI, 96 when it is 0; image pages keep their
 * pixels and own resolution. Pages larger than the graphic width or height limit (pixels) are
 * scaled down to fit. The TIFF colour space and compression, the JPEG quality, the page range and
 * the export timeout (checked between pages) are applied. Font directories, time zone text, DST
 * handling, empty-cell suppression and BiDi reordering are accepted and have no effect here.
 */
package com.oracle.outsidein;

import com.oracle.outsidein.options.Options;
import com.oracle.outsidein.options.PageRange;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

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

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Exporter extends Document implements AutoCloseable {

    /** Resolution used for rendered pages when no output DPI is set, and for images without one. */
    private static final int DEFAULT_DPI = 96;

    /** Text pages: letter size with half-inch margins, 10 point type. */
    private static final float TEXT_PAGE_WIDTH_INCHES = 8.5f;
    private static final float TEXT_PAGE_HEIGHT_INCHES = 11f;
    private static final float TEXT_MARGIN_INCHES = 0.5f;
    private static final float TEXT_FONT_POINTS = 10f;
    private static final int TAB_WIDTH = 8;

    private static final String STANDARD_METADATA = "javax_imageio_1.0";
    private static final String JPEG_METADATA = "javax_imageio_jpeg_image_1.0";

    private Callback callback;
    private FileFormat destinationFormat;
    private File destinationFile;
    private long graphicOutputDPI;
    private long graphicWidthLimit;
    private long graphicHeightLimit;
    private Options.TIFFColorSpaceValue tiffColorSpace;
    private Options.TIFFCompressionValue tiffCompression;
    private PageRange pageRange;
    private int jpegQuality;
    private int exportTimeout;
    private ExportStatus exportStatus;

    Exporter() {
    }

    public void setFontDirectories(List<File> fontDirectories) {
    }

    public void setTimeZoneText(String timeZoneText) {
    }

    public void setDSTTimezone(boolean dstTimezone) {
    }

    public void setSuppressEmptyCells(boolean suppressEmptyCells) {
    }

    public void setBiDiReorderMethod(Options.BiDiReorderMethodValue method) {
    }

    public void setCallbackHandler(Callback callback) {
        this.callback = callback;
    }

    public void setDestinationFormat(FileFormat destinationFormat) {
        this.destinationFormat = destinationFormat;
    }

    public void setDestinationFile(File destinationFile) {
        this.destinationFile = destinationFile;
    }

    /**
     * @param dpi resolution of rendered pages; 0 renders at 96
     */
    public void setGraphicOutputDPI(long dpi) {
        this.graphicOutputDPI = dpi;
    }

    /**
     * @param limit the widest page in pixels, 0 for no limit
     */
    public void setGraphicWidthLimit(long limit) {
        this.graphicWidthLimit = limit;
    }

    /**
     * @param limit the tallest page in pixels, 0 for no limit
     */
    public void setGraphicHeightLimit(long limit) {
        this.graphicHeightLimit = limit;
    }

    public void setTIFFColorSpace(Options.TIFFColorSpaceValue colorSpace) {
        this.tiffColorSpace = colorSpace;
    }

    public void setTIFFCompression(Options.TIFFCompressionValue compression) {
        this.tiffCompression = compression;
    }

    public void setPageRange(PageRange pageRange) {
        this.pageRange = pageRange;
    }

    /**
     * @param quality 1 to 100; 0 or less keeps the writer's default
     */
    public void setJPEGQuality(int quality) {
        this.jpegQuality = quality;
    }

    /**
     * @param timeout milliseconds the export may take, 0 or less for no limit
     */
    public void setExportTimeout(int timeout) {
        this.exportTimeout = timeout;
    }

    /**
     * @return the status of the last export, null before the first
     */
    public ExportStatus getExportStatus() {
        return exportStatus;
    }

    /**
     * Converts the source files into the destination file(s).
     */
    public void export() throws OutsideInException {
        if (sourceFiles.isEmpty()) {
            throw new OutsideInException("No source file is set.");
        }
        if (destinationFormat == null || destinationFile == null) {
            throw new OutsideInException("No destination format or file is set.");
        }
        boolean toPdf = destinationFormat == FileFormat.FI_PDF || destinationFormat == FileFormat.FI_PDFA
            || destinationFormat == FileFormat.FI_PDFA_2;
        long deadline = exportTimeout > 0 ? System.currentTimeMillis() + exportTimeout : Long.MAX_VALUE;
        EnumSet<ExportStatus.ExportStatusFlags> flags = EnumSet.noneOf(ExportStatus.ExportStatusFlags.class);

        PDDocument pdf = null;
        int pageNumber = 0;
        int written = 0;
        try {
            if (toPdf) {
                pdf = new PDDocument();
            }
            for (File source : sourceFiles) {
                PageSource pages = open(source, flags);
                try {
                    for (int i = 0; i < pages.count(); i++) {
                        pageNumber++;
                        if (!inPageRange(pageNumber)) {
                            continue;
                        }
                        if (System.currentTimeMillis() > deadline) {
                            throw new OutsideInException("The export did not finish within " + exportTimeout + " ms.");
                        }
                        Page page = fitToLimits(pages.render(i));
                        written++;
                        if (toPdf) {
                            addPdfPage(pdf, page);
                        } else {
                            writeImagePage(page, written);
                        }
                    }
                } finally {
                    pages.close();
                }
            }
            if (written == 0) {
                throw new OutsideInException("The sources hold no page to export.");
            }
            if (toPdf) {
                Files.deleteIfExists(destinationFile.toPath());
                pdf.save(destinationFile);
                report(destinationFile, Callback.AssociationValue.ROOT);
            }
        } catch (IOException e) {
            throw new OutsideInException("The export failed: " + e.getMessage(), e);
        } finally {
            if (pdf != null) {
                try {
                    pdf.close();
                } catch (IOException e) {
                    // nothing is left to release
                }
            }
        }
        exportStatus = new ExportStatus(written, flags);
    }

    /**
     * Nothing stays open between exports, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    private boolean inPageRange(int pageNumber) {
        if (pageRange == null) {
            return true;
        }
        return (pageRange.getStart() <= 0 || pageNumber >= pageRange.getStart())
            && (pageRange.getEnd() <= 0 || pageNumber <= pageRange.getEnd());
    }

    private int renderDpi() {
        return graphicOutputDPI > 0 ? (int) graphicOutputDPI : DEFAULT_DPI;
    }

    private PageSource open(File source, EnumSet<ExportStatus.ExportStatusFlags> flags) throws OutsideInException,
                                                                                                IOException {
        FileFormat format = identify(source);
        switch (format) {
            case FI_PDF:
                return new PdfPages(source, renderDpi(), flags);
            case FI_TIFF:
            case FI_JPEGFIF:
            case FI_PNG:
            case FI_GIF:
            case FI_BMP:
                return new ImagePages(source);
            case FI_TEXT:
                return new TextPages(source, renderDpi());
            default:
                throw new OutsideInException("No display engine is available for the file type of " + source.getName() + ".");
        }
    }

    private Page fitToLimits(Page page) {
        int width = page.image.getWidth();
        int height = page.image.getHeight();
        double scale = 1.0;
        if (graphicWidthLimit > 0 && width > graphicWidthLimit) {
            scale = Math.min(scale, (double) graphicWidthLimit / width);
        }
        if (graphicHeightLimit > 0 && height > graphicHeightLimit) {
            scale = Math.min(scale, (double) graphicHeightLimit / height);
        }
        if (scale >= 1.0) {
            return page;
        }
        int newWidth = Math.max(1, (int) (width * scale));
        int newHeight = Math.max(1, (int) (height * scale));
        BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(page.image, 0, 0, newWidth, newHeight, Color.WHITE, null);
        g.dispose();
        return new Page(scaled, page.dpi);
    }

    private void addPdfPage(PDDocument pdf, Page page) throws IOException {
        PDImageXObject image = LosslessFactory.createFromImage(pdf, page.image);
        float width = page.image.getWidth() * 72f / page.dpi;
        float height = page.image.getHeight() * 72f / page.dpi;
        PDPage pdfPage = new PDPage(new PDRectangle(width, height));
        pdf.addPage(pdfPage);
        try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
            content.drawImage(image, 0, 0, width, height);
        }
    }

    private void writeImagePage(Page page, int pageNumber) throws IOException, OutsideInException {
        String formatName;
        BufferedImage image;
        boolean withResolution = true;
        switch (destinationFormat) {
            case FI_TIFF:
                formatName = "tiff";
                if (tiffColorSpace == Options.TIFFColorSpaceValue.BLACKWHITE) {
                    image = convert(page.image, BufferedImage.TYPE_BYTE_BINARY);
                } else if (tiffColorSpace == Options.TIFFColorSpaceValue.GRAYSCALE8BIT) {
                    image = convert(page.image, BufferedImage.TYPE_BYTE_GRAY);
                } else {
                    image = convert(page.image, BufferedImage.TYPE_INT_RGB);
                }
                break;
            case FI_JPEGFIF:
                formatName = "jpeg";
                image = convert(page.image, BufferedImage.TYPE_INT_RGB);
                break;
            case FI_PNG:
                formatName = "png";
                image = convert(page.image, BufferedImage.TYPE_INT_RGB);
                break;
            case FI_GIF:
                formatName = "gif";
                image = convert(page.image, BufferedImage.TYPE_INT_RGB);
                withResolution = false;
                break;
            case FI_BMP:
                formatName = "bmp";
                image = convert(page.image, BufferedImage.TYPE_INT_RGB);
                withResolution = false;
                break;
            default:
                throw new OutsideInException("The destination format " + destinationFormat + " is not supported.");
        }

        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(formatName);
        if (!writers.hasNext()) {
            throw new OutsideInException("No image writer is available for " + formatName + ".");
        }
        ImageWriter writer = writers.next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (destinationFormat == FileFormat.FI_TIFF && tiffCompression != null) {
                String compression = tiffCompression == Options.TIFFCompressionValue.CCITTGROUP4 ? "CCITT T.6"
                    : tiffCompression == Options.TIFFCompressionValue.LZW ? "LZW" : "PackBits";
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(compression);
            } else if (destinationFormat == FileFormat.FI_JPEGFIF && jpegQuality > 0) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(Math.min(100, jpegQuality) / 100f);
            }

            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
            if (withResolution && metadata != null && metadata.isStandardMetadataFormatSupported()
                && !metadata.isReadOnly()) {
                setResolution(metadata, page.dpi);
            }

            File file = pageNumber == 1 ? destinationFile : pageFile(pageNumber);
            // An image output stream does not truncate a file it opens, so an older file goes first.
            Files.deleteIfExists(file.toPath());
            try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
                writer.setOutput(out);
                writer.write(null, new IIOImage(image, null, metadata), param);
            }
            report(file, pageNumber == 1 ? Callback.AssociationValue.ROOT : Callback.AssociationValue.CHILD);
        } finally {
            writer.dispose();
        }
    }

    /**
     * The file of page n (n > 1): the destination name with "_n" before its extension.
     */
    private File pageFile(int pageNumber) {
        String name = destinationFile.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        return new File(destinationFile.getParentFile(), base + "_" + pageNumber + extension);
    }

    private void report(File file, Callback.AssociationValue association) throws IOException {
        if (callback != null) {
            callback.newFileInfo(destinationFormat, destinationFormat, association, file.getAbsolutePath(),
                                 destinationFile.getAbsolutePath());
        }
    }

    private static BufferedImage convert(BufferedImage image, int type) {
        if (image.getType() == type) {
            return image;
        }
        BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), type);
        Graphics2D g = converted.createGraphics();
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        return converted;
    }

    /**
     * Stores the resolution: for JPEG as dots per inch in the JFIF segment, for the other formats
     * as millimetres per pixel in the standard metadata format.
     */
    private static void setResolution(IIOMetadata metadata, float dpi) throws IOException {
        if (JPEG_METADATA.equals(metadata.getNativeMetadataFormatName())) {
            IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(JPEG_METADATA);
            NodeList jfif = tree.getElementsByTagName("app0JFIF");
            if (jfif.getLength() > 0) {
                IIOMetadataNode node = (IIOMetadataNode) jfif.item(0);
                node.setAttribute("resUnits", "1");
                node.setAttribute("Xdensity", Integer.toString(Math.round(dpi)));
                node.setAttribute("Ydensity", Integer.toString(Math.round(dpi)));
                try {
                    metadata.setFromTree(JPEG_METADATA, tree);
                } catch (IIOInvalidTreeException e) {
                    throw new IOException("Unable to set the image resolution: " + e.getMessage(), e);
                }
                return;
            }
        }
        String pixelSize = Float.toString(25.4f / dpi);
        IIOMetadataNode horizontal = new IIOMetadataNode("HorizontalPixelSize");
        horizontal.setAttribute("value", pixelSize);
        IIOMetadataNode vertical = new IIOMetadataNode("VerticalPixelSize");
        vertical.setAttribute("value", pixelSize);
        IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
        dimension.appendChild(horizontal);
        dimension.appendChild(vertical);
        IIOMetadataNode root = new IIOMetadataNode(STANDARD_METADATA);
        root.appendChild(dimension);
        try {
            metadata.mergeTree(STANDARD_METADATA, root);
        } catch (IIOInvalidTreeException e) {
            throw new IOException("Unable to set the image resolution: " + e.getMessage(), e);
        }
    }

    /**
     * @return the horizontal resolution in the image's metadata, or 0 when it has none
     */
    private static float readResolution(IIOMetadata metadata) {
        if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
            return 0;
        }
        for (Node node = metadata.getAsTree(STANDARD_METADATA).getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if ("Dimension".equals(node.getNodeName())) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if ("HorizontalPixelSize".equals(child.getNodeName())) {
                        float millimetres = Float.parseFloat(((IIOMetadataNode) child).getAttribute("value"));
                        return millimetres > 0 ? Math.round(25.4f / millimetres) : 0;
                    }
                }
            }
        }
        return 0;
    }

    /** One page image and its resolution in dots per inch. */
    private static final class Page {
        final BufferedImage image;
        final float dpi;

        Page(BufferedImage image, float dpi) {
            this.image = image;
            this.dpi = dpi;
        }
    }

    /** The pages of one source file. */
    private interface PageSource {
        int count() throws IOException;

        Page render(int index) throws IOException;

        void close() throws IOException;
    }

    private static final class PdfPages implements PageSource {
        private final PDDocument document;
        private final PDFRenderer renderer;
        private final int dpi;

        PdfPages(File file, int dpi, EnumSet<ExportStatus.ExportStatusFlags> flags) throws IOException {
            this.document = PDDocument.load(file);
            this.renderer = new PDFRenderer(document);
            this.dpi = dpi;
            if (usesType3Fonts()) {
                flags.add(ExportStatus.ExportStatusFlags.TYPETHREEFONT);
            }
        }

        private boolean usesType3Fonts() throws IOException {
            for (PDPage page : document.getPages()) {
                PDResources resources = page.getResources();
                if (resources == null) {
                    continue;
                }
                for (COSName name : resources.getFontNames()) {
                    if (resources.getFont(name) instanceof PDType3Font) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int count() {
            return document.getNumberOfPages();
        }

        @Override
        public Page render(int index) throws IOException {
            return new Page(renderer.renderImageWithDPI(index, dpi, ImageType.RGB), dpi);
        }

        @Override
        public void close() throws IOException {
            document.close();
        }
    }

    private static final class ImagePages implements PageSource {
        private final ImageInputStream input;
        private final ImageReader reader;

        ImagePages(File file) throws IOException {
            input = ImageIO.createImageInputStream(file);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                input.close();
                throw new IOException("No image reader is available for " + file.getName() + ".");
            }
            reader = readers.next();
            reader.setInput(input);
        }

        @Override
        public int count() throws IOException {
            return reader.getNumImages(true);
        }

        @Override
        public Page render(int index) throws IOException {
            BufferedImage image = reader.read(index);
            float dpi = readResolution(reader.getImageMetadata(index));
            return new Page(image, dpi > 0 ? dpi : DEFAULT_DPI);
        }

        @Override
        public void close() throws IOException {
            reader.dispose();
            input.close();
        }
    }

    /**
     * Plain text laid out on letter pages: tabs expanded, long lines wrapped, a form feed starts a
     * new page. UTF-8 is read, or ISO-8859-1 when the file is not valid UTF-8.
     */
    private static final class TextPages implements PageSource {
        private final int dpi;
        private final int width;
        private final int height;
        private final int margin;
        private final Font font;
        private final int ascent;
        private final int lineHeight;
        private final List<List<String>> pages = new ArrayList<List<String>>();

        TextPages(File file, int dpi) throws IOException {
            this.dpi = dpi;
            width = Math.round(TEXT_PAGE_WIDTH_INCHES * dpi);
            height = Math.round(TEXT_PAGE_HEIGHT_INCHES * dpi);
            margin = Math.round(TEXT_MARGIN_INCHES * dpi);
            font = new Font(Font.MONOSPACED, Font.PLAIN, Math.max(1, Math.round(TEXT_FONT_POINTS * dpi / 72f)));

            BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scratch.createGraphics();
            FontMetrics metrics = g.getFontMetrics(font);
            g.dispose();
            ascent = metrics.getAscent();
            lineHeight = Math.max(1, metrics.getHeight());
            int columns = Math.max(1, (width - 2 * margin) / Math.max(1, metrics.charWidth('m')));
            int rows = Math.max(1, (height - 2 * margin) / lineHeight);

            String text = read(file);
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            List<String> page = new ArrayList<String>();
            pages.add(page);
            String[] sheets = text.split("\f", -1);
            for (int s = 0; s < sheets.length; s++) {
                if (s > 0) {
                    page = new ArrayList<String>();
                    pages.add(page);
                }
                String[] lines = sheets[s].split("\r\n|\r|\n", -1);
                for (String line : lines) {
                    line = expandTabs(line);
                    do {
                        if (page.size() == rows) {
                            page = new ArrayList<String>();
                            pages.add(page);
                        }
                        int end = Math.min(columns, line.length());
                        page.add(line.substring(0, end));
                        line = line.substring(end);
                    } while (!line.isEmpty());
                }
            }
        }

        private static String read(File file) throws IOException {
            byte[] bytes = Files.readAllBytes(file.toPath());
            try {
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                return new String(bytes, StandardCharsets.ISO_8859_1);
            }
        }

        private static String expandTabs(String line) {
            if (line.indexOf('\t') < 0) {
                return line;
            }
            StringBuilder expanded = new StringBuilder();
            for (char c : line.toCharArray()) {
                if (c == '\t') {
                    char[] spaces = new char[TAB_WIDTH - expanded.length() % TAB_WIDTH];
                    Arrays.fill(spaces, ' ');
                    expanded.append(spaces);
                } else {
                    expanded.append(c);
                }
            }
            return expanded.toString();
        }

        @Override
        public int count() {
            return pages.size();
        }

        @Override
        public Page render(int index) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.BLACK);
            g.setFont(font);
            int y = margin + ascent;
            for (String line : pages.get(index)) {
                g.drawString(line, margin, y);
                y += lineHeight;
            }
            g.dispose();
            return new Page(image, dpi);
        }

        @Override
        public void close() {
        }
    }
}
