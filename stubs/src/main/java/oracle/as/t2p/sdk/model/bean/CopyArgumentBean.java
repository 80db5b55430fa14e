/*
 * Stand-in for oracle.as.t2p.sdk.model.bean.CopyArgumentBean, the arguments of a test-to-production
 * configuration copy: where the source domain's administration server listens (host and JMX port)
 * and the administrator's name and password.
 */
package oracle.as.t2p.sdk.model.bean;

public class CopyArgumentBean {

    private final String domainHostname;
    private final int domainPort;
    private final String domainAdminUsername;
    private final String domainPassword;

    public CopyArgumentBean(String domainHostname, int domainPort, String domainAdminUsername, String domainPassword) {
        this.domainHostname = domainHostname;
        this.domainPort = domainPort;
        this.domainAdminUsername = domainAdminUsername;
        this.domainPassword = domainPassword;
    }

    public String getDomainHostname() {
        return domainHostname;
    }

    public int getDomainPort() {
        return domainPort;
    }

    public String getDomainAdminUsername() {
        return domainAdminUsername;
    }

    public String getDomainPassword() {
        return domainPassword;
    }
}
