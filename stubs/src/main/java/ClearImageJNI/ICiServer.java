/*
 * Stand-in for ClearImageJNI.ICiServer of the ClearImage barcode library, a native Windows
 * library that is not available here. The library's entry point: licensing, version and the
 * factory of images and recognizers.
 */
package ClearImageJNI;

public interface ICiServer {

    public void OpenServerUser(String user, String key, String options) throws CiException;

    public int getVerMajor() throws CiException;

    public int getVerMinor() throws CiException;

    public int getVerRelease() throws CiException;

    public ICiImage CreateImage() throws CiException;

    public ICiBarcodePro CreateBarcodePro() throws CiException;

    public ICiDataMatrix CreateDataMatrix() throws CiException;

    public ICiPdf417 CreatePdf417() throws CiException;

    public ICiQR CreateQR() throws CiException;
}
