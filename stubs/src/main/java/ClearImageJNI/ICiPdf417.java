/*
 * Stand-in for ClearImageJNI.ICiPdf417 of the ClearImage barcode library, a native Windows
 * library that is not available here. The PDF417 recognizer.
 */
package ClearImageJNI;

public interface ICiPdf417 {

    public void setImage(ICiImage image) throws CiException;

    public void setEncodings(EBarcodeEncoding encodings) throws CiException;

    /**
     * @return how many barcodes were found on the image
     */
    public int Find(int maxBarcodes) throws CiException;

    public ICiBarcodes getBarcodes() throws CiException;
}
