package launcher;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.naming.InitialContext;

import org.glassfish.embeddable.GlassFish;

import com.sun.enterprise.security.ee.auth.login.ProgrammaticLogin;

/** Boots the built application once per test run, as the start does, and looks up its beans by their JNDI names. */
public final class CaptureHost {

    public static final int HTTP_PORT = Integer.getInteger("capture.http.port", 18080);
    private static GlassFish host;

    private CaptureHost() { }

    public static synchronized void start() throws Exception {
        if (host != null) {
            return;
        }
        Process postgres = new ProcessBuilder("bin/postgres").inheritIO().start();
        if (postgres.waitFor() != 0) {
            throw new IllegalStateException("bin/postgres failed");
        }
        File[] wars = new File("target").listFiles((dir, name) -> name.endsWith(".war"));
        if (wars == null || wars.length != 1) {
            throw new IllegalStateException("build the application first: mvn package");
        }
        host = CaptureServer.start(wars[0], HTTP_PORT);
        // The host generates the classes of a remote lookup for the first lookup's class loader. Once this JVM's test
        // classes looked up a remote view first, the application's own remote lookups (the management bean, the admin
        // pages) failed ("object is not an instance of declaring class"); so the application makes the first one, as
        // in a server of its own: the management bean's workspace list looks up the workspace manager's remote view.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            server.invoke(server.queryNames(new ObjectName("oracle.capture:type=config,*"), null).iterator().next(),
                    "listWorkspaces", null, null);
        } catch (MBeanException | RuntimeOperationsException | RuntimeMBeanException refused) {
            // no caller here: the list itself is refused
        }
    }

    /** Logs the current thread in as a user of capture-users.properties, as a remote client would. */
    public static void login(String user) throws Exception {
        start();
        if (!new ProgrammaticLogin().login(user, "welcome1".toCharArray(), "file", true)) {
            throw new IllegalStateException("login of " + user + " failed");
        }
    }

    /** A bean's remote business interface by its portable JNDI name. */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(String bean, Class<T> type) throws Exception {
        start();
        return (T) new InitialContext().lookup("java:global/oddc-core/" + bean + "!" + type.getName());
    }
}
