/*
 * The program XslTransformationRunner starts in a JVM of its own (from oracle.oddc.xslt-engine.jar in the
 * oracle.odc.xslt_path folder) to apply a stylesheet: arguments are the stylesheet file, the XML file, the output
 * (STDOUT for standard output, else a file) and optionally the parameters file of "name"="value" lines. It uses
 * only the JDK and the TransformerFactory the runner names by system property. Success exits 0; any error is
 * written to standard error and exits 1, which the runner reports with that text.
 */
package oracle.odc.xsltransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XslTransformationEngine {

    private XslTransformationEngine() {
    }

    public static void main(String[] args) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(args[0])));
            if (args.length > 3) {
                for (String line : Files.readAllLines(new File(args[3]).toPath(), StandardCharsets.UTF_8)) {
                    // "name"="value": the name ends at the first "=" between quotes
                    int separator = line.indexOf("\"=\"");
                    if (line.startsWith("\"") && line.endsWith("\"") && separator > 0) {
                        transformer.setParameter(line.substring(1, separator), line.substring(separator + 3, line.length() - 1));
                    }
                }
            }
            boolean toStdout = "STDOUT".equals(args[2]);
            OutputStream out = toStdout ? System.out : new FileOutputStream(args[2]);
            try {
                transformer.transform(new StreamSource(new File(args[1])), new StreamResult(out));
            } finally {
                out.flush();
                if (!toStdout) {
                    out.close();
                }
            }
        } catch (Throwable t) {
            System.err.println(t.getMessage() != null ? t.getMessage() : t.toString());
            System.exit(1);
        }
        System.exit(0);
    }
}
