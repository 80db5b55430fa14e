package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import oracle.capture.barcoderecognition.RSBarcode;
import oracle.capture.barcoderecognition.RSConfig;
import oracle.capture.barcoderecognition.RecognitionService;
import oracle.capture.barcoderecognition.universal.UniversalRecognitionEngine;
import oracle.capture.barcoderecognition.windows.WindowsRecognitionEngine;
import oracle.capture.ipservice.ServiceManager;
import oracle.odc.util.IPServerUtil;
import oracle.odc.util.NetworkUtil;
import oracle.odc.util.logger.BatchProcessorLogger;

/**
 * Job: the IPServer program. Started by IPServerUtil as its own JVM, it serves recognition services on the loopback
 * address only, decodes the chosen symbologies from an image file and ends itself once its parent is gone.
 */
class IPServerIT {

    @Test
    void ipServerDecodesChosenSymbologiesOnLoopbackAndEndsWhenOrphaned() throws Exception {
        // a parent JVM starts the IPServer through IPServerUtil and exits, as a server that went away
        int port = NetworkUtil.findNextAvailablePort();
        String zxing = RecognitionSupport.jar(BarcodeFormat.class) + File.pathSeparator
                + RecognitionSupport.jar(MatrixToImageWriter.class);
        Process parent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Doracle.odc.ipservice.jvmargs=-Xbootclasspath/a:" + zxing, "-cp", System.getProperty("java.class.path"),
                IPServerIT.class.getName(), Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(new File("target/ipserver-it.log")).start();
        assertEquals(0, parent.waitFor());

        ServiceManager manager = (ServiceManager) LocateRegistry.getRegistry("localhost", port).lookup("Service Manager");
        assertEquals(List.of(UniversalRecognitionEngine.class.getName(), WindowsRecognitionEngine.class.getName()),
                manager.getServiceProiderNames(RecognitionService.class.getName()).stream().sorted().collect(Collectors.toList()));
        assertThrows(RemoteException.class, () -> manager.createServiceInstance("java.lang.Thread"));
        RecognitionService service = manager.createServiceInstance(UniversalRecognitionEngine.class.getName());
        RSConfig config = new RSConfig();
        config.setSymbologies(List.of(RSBarcode.BARCODE_CODE128));
        config.setMaxBarcodes(5);
        config.setMinChars(1);
        config.setMinHeight(0.5);
        config.setMaxWidth(2.0);
        service.initialize(config);
        File image = File.createTempFile("page", ".png");
        Files.write(image.toPath(), RecognitionSupport.page(
                new BarcodeFormat[] {BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE}, new String[] {"C128-42", "QR-42"}));
        List<RSBarcode> found = service.processFile(image);
        assertEquals(List.of("C128-42"), found.stream().map(RSBarcode::getText).collect(Collectors.toList()));

        // nothing listens on the machine's other addresses
        for (NetworkInterface nic : NetworkInterface.networkInterfaces().collect(Collectors.toList())) {
            for (InetAddress address : nic.inetAddresses().filter(a -> !a.isLoopbackAddress()).collect(Collectors.toList())) {
                assertThrows(IOException.class, () -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, port), 2000);
                    }
                });
            }
        }

        // orphaned and idle, the server is ended by its monitor, which looks for a lost parent once a minute
        ImportSupport.await("the orphaned IPServer to end", () -> {
            try (Socket socket = new Socket("localhost", port)) {
                return false;
            } catch (IOException gone) {
                return true;
            }
        });
    }

    /** The parent: starts the IPServer on the given port as the recognition processor does, then exits. */
    public static void main(String[] args) throws Exception {
        IPServerUtil.startIPServerForRecognition(Integer.valueOf(args[0]),
                new BatchProcessorLogger(null, Logger.getLogger(IPServerIT.class.getName())));
        System.exit(0);
    }
}
