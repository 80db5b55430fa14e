/*
 * Stand-in for ClearImageJNI.ICiImage of the ClearImage barcode library, a native Windows library
 * that is not available here. An image the recognizers read.
 */
package ClearImageJNI;

public interface ICiImage {

    /**
     * @return whether the bitmap file was opened
     */
    public boolean OpenFromFileBMP(String fileName) throws CiException;

    public EBoolean getIsValid() throws CiException;

    public void Close() throws CiException;
}
