/*
 * Remote interface of a barcode recognition engine hosted by IPServer. A client configures the
 * engine once with initialize, then hands it image files one by one; cleanup releases what the
 * engine holds.
 */
package oracle.capture.barcoderecognition;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;

/**
 * A barcode recognition service reached through RMI.
 */
public interface RecognitionService extends Remote {

    /**
     * Sets the recognition options; must be called before processFile.
     */
    public void initialize(RSConfig config) throws RemoteException;

    /**
     * @return the barcodes found on the image in the file
     */
    public List<RSBarcode> processFile(File file) throws RemoteException;

    /**
     * @return the display name of the engine
     */
    public String getServiceName() throws RemoteException;

    public void setLogLevel(Level level) throws RemoteException;

    /**
     * Releases what the engine holds after the last file.
     */
    public void cleanup() throws RemoteException;
}
