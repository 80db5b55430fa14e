/*
 * Stand-in for ClearImageJNI.EBarcodeEncoding of the ClearImage barcode library, a native Windows
 * library that is not available here. The character encodings a recognizer tries, as a numeric
 * code.
 */
package ClearImageJNI;

public class EBarcodeEncoding {

    private final int value;

    private EBarcodeEncoding(int value) {
        this.value = value;
    }

    public static EBarcodeEncoding fromInt(int value) {
        return new EBarcodeEncoding(value);
    }
}
