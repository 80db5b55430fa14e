/*
 * Network helpers: the local host's name, and a free TCP port for a server that is about to
 * start.
 */
package oracle.odc.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * @return the host name of this machine, or null when it cannot be resolved
     */
    public static String getComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Asks the system for a free port by opening a server socket on port 0 and closing it again.
     * The port is free when this returns, but another process may take it before it is used.
     */
    public static int findNextAvailablePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
