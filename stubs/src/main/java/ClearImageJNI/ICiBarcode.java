/*
 * Stand-in for ClearImageJNI.ICiBarcode of the ClearImage barcode library, a native Windows
 * library that is not available here. One barcode found by a recognizer.
 */
package ClearImageJNI;

public interface ICiBarcode {

    public EBarcodeType getType() throws CiException;

    public String getText() throws CiException;
}
