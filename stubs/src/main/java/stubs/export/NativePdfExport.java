/*
 * Stands in for the native programs that the PDF export drivers start from the capture native path
 * (oracle.odc.native_path_capture, capture/bin/<platform> of the server's home): PDFExport
 * (image-only PDF, PDFImageOnly) and ocr2file (searchable PDF, PDFSearchable), which can't be had
 * here. The start (launcher.CaptureServer) puts the scripts install writes there, each running
 * this class in a JVM of its own. It puts the images the list file (-x) names as the pages of the
 * PDF (-o) with PDFBox and exits with 1, their code for success; PDFExport's font folder (-f) and
 * the other options go unused. As ocr2file it lays each page's text under the image, invisible, and
 * with a text format (-f) also writes the text beside the PDF, as name.txt. No OCR engine is
 * served, so a page's text is the name of its image file.
 */
package stubs.export;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;

public final class NativePdfExport {

    private NativePdfExport() { }

    /** Writes the two programs into the folder, each a script running this class in a JVM of its own. */
    public static void install(File folder) throws Exception {
        folder.mkdirs();
        for (String program : new String[] {"PDFExport64", "ocr2file"}) {
            File script = new File(folder, program);
            Files.writeString(script.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                    + System.getProperty("java.class.path") + "' " + NativePdfExport.class.getName() + " " + program + " \"$@\"\n");
            script.setExecutable(true);
        }
    }

    public static void main(String[] args) throws Exception {
        boolean ocr = args[0].equals("ocr2file");
        String output = null;
        String list = null;
        boolean text = false;
        for (String arg : args) {
            if (arg.startsWith("-o")) {
                output = arg.substring(2);
            } else if (arg.startsWith("-x")) {
                list = arg.substring(2);
            } else if (arg.startsWith("-f") && ocr) {
                text = true;
            }
        }
        StringBuilder recognized = new StringBuilder();
        try (PDDocument pdf = new PDDocument()) {
            for (String line : Files.readAllLines(new File(list).toPath())) {
                if (line.isBlank()) {
                    continue;
                }
                BufferedImage image = ImageIO.read(new File(line));
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    if (ocr) {
                        String pageText = new File(line).getName();
                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA, 12);
                        content.setRenderingMode(RenderingMode.NEITHER);
                        content.newLineAtOffset(10, 10);
                        content.showText(pageText);
                        content.endText();
                        recognized.append(pageText).append('\n');
                    }
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0);
                }
            }
            pdf.save(output);
        }
        if (text) {
            Files.writeString(new File(output.substring(0, output.lastIndexOf('.')) + ".txt").toPath(), recognized);
        }
        System.exit(1);
    }
}
