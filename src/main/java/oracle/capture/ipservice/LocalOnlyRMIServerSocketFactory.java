/*
 * RMI server socket factory whose sockets listen on the loopback address only, so objects
 * exported with it accept connections from the same machine alone. All instances are equal, so
 * objects exported on one port with any instance share that port's listening socket.
 */
package oracle.capture.ipservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class LocalOnlyRMIServerSocketFactory implements RMIServerSocketFactory {

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // A backlog of 0 keeps the system default.
        return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }

    /**
     * RMI reuses a listening endpoint only for an equal factory, so the engines' own instances
     * can share the registry's port.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
