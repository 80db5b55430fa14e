package launcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import oracle.as.t2p.sdk.model.bean.CopyArgumentBean;
import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigGroup;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.capture.t2p.DCT2PCopyConfigImpl;

/**
 * The test-to-production copy framework's part for the capture configuration-copy plug-in, against the running
 * program: gives the plug-in the copy arguments (the server's JMX connector and administrator) and a repository
 * folder, lets it validate the source and copy the configuration, and prints the move-plan groups it builds and the
 * configuration it stored in the repository (DC/dct2pexportdata.xml).
 * Arguments, all optional: host (localhost), JMX port (8686), administrator (weblogic, of the group Administrators in
 * capture-users.properties) and password (welcome1), repository folder (a new temporary folder).
 */
public final class ConfigCopyExample {

    private ConfigCopyExample() { }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8686;
        String user = args.length > 2 ? args[2] : "weblogic";
        String password = args.length > 3 ? args[3] : "welcome1";
        File repository = args.length > 4 ? new File(args[4]) : Files.createTempDirectory("t2p-repository").toFile();
        List<MovableComponent> components = copy(new CopyArgumentBean(host, port, user, password), repository);
        if (components == null) {
            System.out.println("no capture configuration to copy");
            return;
        }
        for (MovableComponent component : components) {
            System.out.println(component.getComponentType() + " (" + component.getDescription() + ")");
            for (ConfigGroup group : component.getMoveDescriptor().getConfigGroup()) {
                System.out.println("  " + group.getType());
                for (ConfigProperty property : group.getConfigProperty()) {
                    System.out.println("    " + property.getName() + " = " + property.getValue() + " ("
                            + property.getDataType() + ")");
                }
            }
        }
        File stored = new File(repository, "DC/dct2pexportdata.xml");
        System.out.println(stored + ":");
        System.out.println(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    static List<MovableComponent> copy(CopyArgumentBean arguments, File repository) throws FMWT2PCopyConfigException {
        DCT2PCopyConfigImpl plugin = new DCT2PCopyConfigImpl();
        plugin.setRepository(repository);
        FMWT2PCopyBean copyBean = new FMWT2PCopyBean(arguments);
        plugin.doCopyConfigValidation(copyBean);
        List<MovableComponent> components = plugin.doCopyConfig(copyBean);
        plugin.doPostCopyConfig(copyBean);
        return components;
    }
}
