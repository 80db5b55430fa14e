/*
 * Recognition options a client passes to RecognitionService.initialize: the client's locale for
 * messages, the enabled symbologies (RSBarcode.BARCODE_* codes), and the engine settings. The
 * universal engine reads the barcode count, length and size limits and the patch code mapping;
 * the Windows engine reads auto-detection and checksum validation. Sent through RMI, so it is
 * serializable.
 */
package oracle.capture.barcoderecognition;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class RSConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Locale clientLocale;
    private List<Integer> symbologies;
    /**
     * Most barcodes to look for on one image; 0 or less means no limit.
     */
    private int maxBarcodes;
    /**
     * Results with fewer characters are dropped.
     */
    private int minChars;
    /**
     * Unit of minHeight and maxWidth: 0 inches, 1 centimetres.
     */
    private int unitMeasure;
    private double minHeight;
    private double maxWidth;
    /**
     * Barcode texts standing for patch codes I, II, III, IV, VI and T, in that order.
     */
    private String[] patchCodeMapping;
    private boolean autoDetectBarcodes;
    private boolean validateCheckSum;

    public Locale getClientLocale() {
        return clientLocale;
    }

    public void setClientLocale(Locale clientLocale) {
        this.clientLocale = clientLocale;
    }

    public List<Integer> getSymbologies() {
        return symbologies;
    }

    public void setSymbologies(List<Integer> symbologies) {
        this.symbologies = symbologies;
    }

    public int getMaxBarcodes() {
        return maxBarcodes;
    }

    public void setMaxBarcodes(int maxBarcodes) {
        this.maxBarcodes = maxBarcodes;
    }

    public int getMinChars() {
        return minChars;
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public int getUnitMeasure() {
        return unitMeasure;
    }

    public void setUnitMeasure(int unitMeasure) {
        this.unitMeasure = unitMeasure;
    }

    public double getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(double minHeight) {
        this.minHeight = minHeight;
    }

    public double getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(double maxWidth) {
        this.maxWidth = maxWidth;
    }

    public String[] getPatchCodeMapping() {
        return patchCodeMapping;
    }

    public void setPatchCodeMapping(String[] patchCodeMapping) {
        this.patchCodeMapping = patchCodeMapping;
    }

    public boolean getAutoDetectBarcodes() {
        return autoDetectBarcodes;
    }

    public void setAutoDetectBarcodes(boolean autoDetectBarcodes) {
        this.autoDetectBarcodes = autoDetectBarcodes;
    }

    public boolean getValidateCheckSum() {
        return validateCheckSum;
    }

    public void setValidateCheckSum(boolean validateCheckSum) {
        this.validateCheckSum = validateCheckSum;
    }
}
