/*
 * Stand-in for ClearImageJNI.FBarcodeType of the ClearImage barcode library, a native Windows
 * library that is not available here. A set of 1D symbologies to look for, as bit flags.
 */
package ClearImageJNI;

public class FBarcodeType {

    public static final FBarcodeType cibfAddon2 = new FBarcodeType(1 << 0);
    public static final FBarcodeType cibfAddon5 = new FBarcodeType(1 << 1);
    public static final FBarcodeType cibfAirline2of5 = new FBarcodeType(1 << 2);
    public static final FBarcodeType cibfCodabar = new FBarcodeType(1 << 3);
    public static final FBarcodeType cibfCode128 = new FBarcodeType(1 << 4);
    public static final FBarcodeType cibfCode32 = new FBarcodeType(1 << 5);
    public static final FBarcodeType cibfCode39 = new FBarcodeType(1 << 6);
    public static final FBarcodeType cibfCode93 = new FBarcodeType(1 << 7);
    public static final FBarcodeType cibfDatalogic2of5 = new FBarcodeType(1 << 8);
    public static final FBarcodeType cibfEan13 = new FBarcodeType(1 << 9);
    public static final FBarcodeType cibfEan8 = new FBarcodeType(1 << 10);
    public static final FBarcodeType cibfIndustrial2of5 = new FBarcodeType(1 << 11);
    public static final FBarcodeType cibfInterleaved2of5 = new FBarcodeType(1 << 12);
    public static final FBarcodeType cibfMatrix2of5 = new FBarcodeType(1 << 13);
    public static final FBarcodeType cibfPatch = new FBarcodeType(1 << 14);
    public static final FBarcodeType cibfPostnet = new FBarcodeType(1 << 15);
    public static final FBarcodeType cibfUcc128 = new FBarcodeType(1 << 16);
    public static final FBarcodeType cibfUpca = new FBarcodeType(1 << 17);
    public static final FBarcodeType cibfUpce = new FBarcodeType(1 << 18);

    private final int value;

    private FBarcodeType(int value) {
        this.value = value;
    }

    /**
     * The union of the given sets.
     */
    public FBarcodeType(FBarcodeType[] types) {
        int flags = 0;
        for (FBarcodeType type : types) {
            flags |= type.value;
        }
        this.value = flags;
    }
}
