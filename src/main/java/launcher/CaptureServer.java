package launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.glassfish.embeddable.CommandResult;
import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishProperties;
import org.glassfish.embeddable.GlassFishRuntime;

import oracle.odc.xsltransformation.XslTransformationEngine;
import oracle.odc.xsltransformation.XslTransformationXPathEngine;
import stubs.export.NativePdfExport;

/**
 * The start: boots the embedded Java EE host, creates the resources the application looks up (data source,
 * JMS connection factory and queues, the users and groups of capture-users.properties) and deploys the built
 * application, after putting the XSL transformation engine and the Windows client installer's properties into the
 * server's home; once deployed, it puts the stand-ins of the native PDF export programs into the capture native path.
 * Settings are system properties: capture.http.port (8080), capture.db.url, capture.db.user,
 * capture.db.password, capture.app (the built archive), oracle.capture.home (the server's home folder).
 */
public final class CaptureServer {

    public static final String DATA_SOURCE = "jdbc/CaptureDS";
    public static final String CONNECTION_FACTORY = "jms/capture-connection-factory";
    public static final String[] QUEUES = { "jms/capture-batchinput-queue", "jms/capture-commitprocessor",
            "jms/capture-recognitionprocessor", "jms/capture-documentconversionprocessor",
            "jms/capture-xsltprocessor-queue", "jms/capture-emaildelivery-queue" };

    private CaptureServer() { }

    public static GlassFish start(File app, int httpPort) throws Exception {
        if (System.getProperty("oracle.capture.home") == null) {
            System.setProperty("oracle.capture.home", new File("target/capture-home").getAbsolutePath());
        }
        new File(System.getProperty("oracle.capture.home"), "capture/clientbundles").mkdirs();
        installXslEngine(new File(System.getProperty("oracle.capture.home"), "capture/xslt"));
        File installer = new File(System.getProperty("oracle.capture.home"), "capture/clientinstall/win64/capture-installer.properties");
        if (!installer.exists()) {
            installer.getParentFile().mkdirs();
            try (InputStream in = CaptureServer.class.getResourceAsStream("/capture/clientinstall/win64/capture-installer.properties")) {
                Files.copy(in, installer.toPath());
            }
        }
        // the host's class path holds a second copy of the application's classes; sent without EnumDesc, an enum
        // constant reaching a remote bean is resolved through the bean's own field type, not that copy
        System.setProperty("com.sun.corba.ee.ORBUseEnumDesc", "false");
        GlassFishProperties props = new GlassFishProperties();
        props.setPort("http-listener", httpPort);
        GlassFish host = GlassFishRuntime.bootstrap().newGlassFish(props);
        host.start();
        String url = System.getProperty("capture.db.url", "jdbc:postgresql://127.0.0.1:55432/capture");
        run(host, "create-jdbc-connection-pool", "--driverclassname=org.postgresql.Driver",
                "--restype=java.sql.Driver", "--property", "URL=" + url.replace(":", "\\:")
                        + ":user=" + System.getProperty("capture.db.user", "capture")
                        + ":password=" + System.getProperty("capture.db.password", "capture") + ":stringtype=unspecified",
                "CapturePool");
        run(host, "create-jdbc-resource", "--connectionpoolid=CapturePool", DATA_SOURCE);
        run(host, "create-jms-resource", "--restype=javax.jms.QueueConnectionFactory", CONNECTION_FACTORY);
        for (String queue : QUEUES) {
            String physical = queue.substring(4).replace('-', '_');
            run(host, "create-jms-resource", "--restype=javax.jms.Queue", "--property=Name=" + physical, queue);
        }
        Properties users = new Properties();
        try (InputStream in = CaptureServer.class.getResourceAsStream("/capture-users.properties")) {
            if (in == null) {
                throw new IOException("capture-users.properties is not on the class path");
            }
            users.load(in);
        }
        for (String user : users.stringPropertyNames()) {
            String[] passwordAndGroups = users.getProperty(user).split(",", 2);
            File passwordFile = File.createTempFile("capture-user", ".txt");
            Files.write(passwordFile.toPath(), ("AS_ADMIN_USERPASSWORD=" + passwordAndGroups[0]).getBytes("UTF-8"));
            run(host, "create-file-user", "--passwordfile=" + passwordFile,
                    "--groups=" + (passwordAndGroups.length > 1 ? passwordAndGroups[1].replace(',', ':') : ""), user);
            if (("," + users.getProperty(user) + ",").contains(",Administrators,")) {
                // the server's administrators also log in to the host's JMX connector (port 8686)
                run(host, "create-file-user", "--authrealmname=admin-realm", "--passwordfile=" + passwordFile,
                        "--groups=asadmin", user);
            }
            passwordFile.delete();
        }
        // groups map to the application roles of the same name
        run(host, "set", "configs.config.server-config.security-service.activate-default-principal-to-role-mapping=true");
        if (host.getDeployer().deploy(app, "--name=oddc-core", "--contextroot=capture") == null) {
            throw new IllegalStateException("deployment of " + app + " failed, see the log");
        }
        // the PDF export drivers' native programs, in the capture native path the application set for this platform
        String nativePath = System.getProperty("oracle.odc.native_path_capture", "");
        if (!nativePath.isEmpty()) {
            NativePdfExport.install(new File(nativePath));
        }
        return host;
    }

    /**
     * Puts what an administrator installs for XSL transformation into the server's xslt folder (the setting
     * oracle.odc.xslt_path): the engine jar the transformation JVM runs and the policy it runs under.
     */
    private static void installXslEngine(File xslt) throws IOException {
        xslt.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(xslt, "oracle.oddc.xslt-engine.jar")))) {
            for (Class<?> engine : List.of(XslTransformationEngine.class, XslTransformationXPathEngine.class)) {
                String name = engine.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(name));
                try (InputStream in = engine.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo(jar);
                }
            }
        }
        Files.writeString(new File(xslt, "java.policy").toPath(), "grant codeBase \"file:${capture.dir}/oracle.oddc.xslt-engine.jar\" {\n"
                + "  permission java.io.FilePermission \"${capture.tmp.dir}${/}-\", \"read\";\n"
                + "  permission java.util.PropertyPermission \"*\", \"read\";\n};\n");
    }

    private static void run(GlassFish host, String command, String... args) throws Exception {
        CommandResult result = host.getCommandRunner().run(command, args);
        if (result.getExitStatus() == CommandResult.ExitStatus.FAILURE) {
            throw new IllegalStateException(command + " failed: " + result.getOutput(), result.getFailureCause());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("capture.http.port", 8080);
        File app = new File(System.getProperty("capture.app", "target/oddc-core-1.0-SNAPSHOT.war"));
        start(app, port);
        System.out.println("Capture server listening on http://localhost:" + port + "/capture/");
        Thread.currentThread().join();
    }
}
