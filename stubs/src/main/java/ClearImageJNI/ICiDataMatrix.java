/*
 * Stand-in for ClearImageJNI.ICiDataMatrix of the ClearImage barcode library, a native Windows
 * library that is not available here. The Data Matrix recognizer.
 */
package ClearImageJNI;

public interface ICiDataMatrix {

    public void setImage(ICiImage image) throws CiException;

    public void setEncodings(EBarcodeEncoding encodings) throws CiException;

    /**
     * @return how many barcodes were found on the image
     */
    public int Find(int maxBarcodes) throws CiException;

    public ICiBarcodes getBarcodes() throws CiException;
}
