/*
 * Stand-in for ClearImageJNI.ICiBarcodePro of the ClearImage barcode library, a native Windows
 * library that is not available here. The 1D barcode recognizer.
 */
package ClearImageJNI;

public interface ICiBarcodePro {

    public void setImage(ICiImage image) throws CiException;

    public void setAutoDetect1D(EBoolean value) throws CiException;

    public void setType(FBarcodeType types) throws CiException;

    public void setValidateOptChecksum(EBoolean value) throws CiException;

    public void setEncodings(EBarcodeEncoding encodings) throws CiException;

    /**
     * @return how many barcodes were found on the image
     */
    public int Find(int maxBarcodes) throws CiException;

    public ICiBarcodes getBarcodes() throws CiException;
}
