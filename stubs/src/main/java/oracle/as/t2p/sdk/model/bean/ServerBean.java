/*
 * Stand-in for oracle.as.t2p.sdk.model.bean.ServerBean, a server of the domain: its name, listen
 * address and its listen, SSL and administration ports (0 where the server has none).
 */
package oracle.as.t2p.sdk.model.bean;

public class ServerBean {

    private final String serverName;
    private String listenAddress;
    private final int listenPort;
    private final int sslPort;
    private final int administrationPort;

    public ServerBean(String serverName, String listenAddress, int listenPort, int sslPort, int administrationPort) {
        this.serverName = serverName;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
        this.sslPort = sslPort;
        this.administrationPort = administrationPort;
    }

    public String getServerName() {
        return serverName;
    }

    public String getListenAddress() {
        return listenAddress;
    }

    public void setListenAddress(String listenAddress) {
        this.listenAddress = listenAddress;
    }

    public int getListenPort() {
        return listenPort;
    }

    public int getSslPort() {
        return sslPort;
    }

    public int getAdministrationPort() {
        return administrationPort;
    }

    /**
     * Prints the server's name, address and ports to standard output.
     */
    public void print() {
        System.out.println("Server " + serverName + ": listen address " + listenAddress + ", listen port " + listenPort
                + ", SSL port " + sslPort + ", administration port " + administrationPort);
    }
}
