/*
 * One barcode found by a recognition service: the file it was found in, its symbology as one of
 * the BARCODE_* codes, and its text. Patch codes carry the patch name ("I", "II", "III", "IV",
 * "VI" or "T") as text. Sent back to the client through RMI, so it is serializable.
 */
package oracle.capture.barcoderecognition;

import java.io.File;
import java.io.Serializable;

public class RSBarcode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Symbology codes of the recognition service.
     */
    public static final Integer BARCODE_CODEABAR = 0;
    public static final Integer BARCODE_CODE128 = 1;
    public static final Integer BARCODE_CODE39 = 2;
    public static final Integer BARCODE_CODE93 = 3;
    public static final Integer BARCODE_EAN13 = 4;
    public static final Integer BARCODE_EAN8 = 5;
    public static final Integer BARCODE_INTERLEAVED25 = 6;
    public static final Integer BARCODE_UCCEAN128 = 7;
    public static final Integer BARCODE_UPCA = 8;
    public static final Integer BARCODE_UPCE = 9;
    public static final Integer BARCODE_AIRLINE25 = 10;
    public static final Integer BARCODE_CODE32 = 11;
    public static final Integer BARCODE_DATALOGIC25 = 12;
    public static final Integer BARCODE_INDUSTRIAL25 = 13;
    public static final Integer BARCODE_ISBNADDON2 = 14;
    public static final Integer BARCODE_ISBNADDON5 = 15;
    public static final Integer BARCODE_MATRIX25 = 16;
    public static final Integer BARCODE_POSTNETPLANET = 17;
    public static final Integer BARCODE_PATCHCODE = 18;
    public static final Integer BARCODE_DATAMATRIX = 19;
    public static final Integer BARCODE_PDF417 = 20;
    public static final Integer BARCODE_QRCODE = 21;

    private File file;
    private int type;
    private String text;

    public void setFile(File file) {
        this.file = file;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
