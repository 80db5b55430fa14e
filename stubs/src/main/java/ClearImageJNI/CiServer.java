/*
 * Stand-in for ClearImageJNI.CiServer of the ClearImage barcode library, a native Windows library
 * that is not available here. Creating one throws CiException, so the Windows engine reports that
 * it cannot initialize.
 */
package ClearImageJNI;

public class CiServer {

    static final String NOT_AVAILABLE = "native ClearImage library not available";

    public CiServer() throws CiException {
        throw new CiException(NOT_AVAILABLE);
    }

    public ICiServer getICiServer() throws CiException {
        throw new CiException(NOT_AVAILABLE);
    }
}
