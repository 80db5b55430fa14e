package launcher;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.naming.InitialContext;

import org.glassfish.embeddable.GlassFish;
import org.glassfish.internal.data.ApplicationRegistry;

import com.sun.enterprise.security.ee.auth.login.ProgrammaticLogin;

/** Boots the built application once per test run, as the start does, and looks up its beans by their JNDI names. */
public final class CaptureHost {

    public static final int HTTP_PORT = Integer.getInteger("capture.http.port", 18080);
    private static GlassFish host;
    private static ClassLoader application;

    private CaptureHost() { }

    public static synchronized void start() throws Exception {
        if (host != null) {
            return;
        }
        Process postgres = new ProcessBuilder("bin/postgres").inheritIO().start();
        if (postgres.waitFor() != 0) {
            throw new IllegalStateException("bin/postgres failed");
        }
        if (System.getProperty("capture.db.url") == null) {
            // each test run starts from an empty database of its own: import jobs an earlier run left would run again
            try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:55432/postgres", "postgres", "");
                    Statement sql = admin.createStatement()) {
                sql.execute("DROP DATABASE IF EXISTS capture_it WITH (FORCE)");
                sql.execute("CREATE DATABASE capture_it OWNER capture");
            }
            System.setProperty("capture.db.url", "jdbc:postgresql://127.0.0.1:55432/capture_it");
        }
        File[] wars = new File("target").listFiles((dir, name) -> name.endsWith(".war"));
        if (wars == null || wars.length != 1) {
            throw new IllegalStateException("build the application first: mvn package");
        }
        host = CaptureServer.start(wars[0], HTTP_PORT);
        application = host.getService(ApplicationRegistry.class).get("oddc-core").getAppClassLoader();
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
        // The host generates the classes of a remote lookup for the thread's context class loader, once per name: made
        // for this loader too, they broke the application's own remote lookups (the management bean, the admin pages).
        // So the lookup runs with the application's loader, which finds the application's classes in this loader.
        Thread thread = Thread.currentThread();
        ClassLoader own = thread.getContextClassLoader();
        thread.setContextClassLoader(application);
        try {
            return (T) new InitialContext().lookup("java:global/oddc-core/" + bean + "!" + type.getName());
        } finally {
            thread.setContextClassLoader(own);
        }
    }
}
