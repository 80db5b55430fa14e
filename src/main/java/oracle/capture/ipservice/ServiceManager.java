/*
 * Remote management object that IPServer binds in its registry as "Service Manager". Clients ask
 * it for the provider classes of a service type, for a new instance of one provider, to change
 * the server's log level, or to shut the server down.
 */
package oracle.capture.ipservice;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;

import oracle.capture.barcoderecognition.RecognitionService;

public interface ServiceManager extends Remote {

    /**
     * Unbinds every object from the registry and ends the server's JVM.
     */
    public void shutDown() throws RemoteException;

    /**
     * @param serviceName a service type name the server was started with
     * @return the provider class names found for it in META-INF/services
     */
    public List<String> getServiceProiderNames(String serviceName) throws RemoteException;

    public void setLogLevel(Level level) throws RemoteException;

    /**
     * @param serviceName the class name of one registered provider
     * @return a new instance of the provider, exported on the registry's port
     */
    public RecognitionService createServiceInstance(String serviceName) throws RemoteException;
}
