/*
 * Stand-in for ClearImageJNI.ICiBarcodes of the ClearImage barcode library, a native Windows
 * library that is not available here. The barcodes found by the last Find of a recognizer,
 * numbered from 1.
 */
package ClearImageJNI;

public interface ICiBarcodes {

    public ICiBarcode getItem(int index) throws CiException;
}
