/*
 * Tests the FileExchange servlet's handlers with a signed-in CaptureClient: bundle and script
 * downloads, then batch item upload and download, both in one workspace created before all tests.
 * Transfers are checked byte for byte and against CRC32 values computed locally by crc, in the
 * same decimal form the server writes into its SUCCESS|crc| answers. Refusals show up as HTTP 500
 * answers. A malformed chunked upload is sent through chunkedUpload over a raw socket, since the
 * request is written by hand there.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.scriptmanager.ScriptManagerSessionRemote;
import oracle.odc.util.BlobManager;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/**
 * Job: file exchange (FileExchange and its handlers). The client downloads bundles and scripts, and uploads and
 * downloads batch items, checking each transfer against the CRC32 the server reports; a broken upload is refused.
 */
class FileExchangeIT {

    /**
     * Handler names are appended to this prefix, and the exop parameter picks the operation each
     * request asks for.
     */
    private static final String HANDLER = "/FileExchange?handler=oracle.oddc.handlerimpl.";
    private static CaptureWorkspaceEntity workspace;

    @BeforeAll
    static void workspace() throws Exception {
        // The workspace is created once and shared by both tests; its random suffix keeps names
        // distinct across runs.
        CaptureHost.login("captureworkspace");
        workspace = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class)
                .createWorkspace("FileExchangeIT-" + UUID.randomUUID().toString().substring(0, 8), "file exchange");
    }

    @Test
    void bundleAndScriptAreDownloaded() throws Exception {
        String name = "exchange" + System.currentTimeMillis();
        File jar = BundleServiceIT.installBundle(name);
        ScriptEntity script = new ScriptEntity();
        script.setScriptName("client script");
        script.setProductID("CLIENT");
        script.setWorkspace(workspace);
        script = CaptureHost.lookup("ScriptManagerSessionBean", ScriptManagerSessionRemote.class).createCaptureScript(script);
        byte[] text = "function scanned() {}".getBytes(StandardCharsets.UTF_8);
        // The script text is streamed straight into the script's blob, so the download below can
        // be compared with these exact bytes.
        new BlobManager().streamObjectToDatabase(script.getScriptObjectEntity(), new ByteArrayInputStream(text));

        CaptureClient client = CaptureClient.signedIn("captureworkspace");
        // The exop=p request only has to answer 200; its body is not checked.
        assertEquals(200, client.get(HANDLER + "BundleExchangeHandler&exop=p").statusCode());
        // with crc=1 the bundle is followed by the CRC32 of its bytes
        byte[] body = client.sendForBytes(CaptureClient.request(
                HANDLER + "BundleExchangeHandler&exop=d&crc=1&bundlename=" + name + "&bundleversion=1.0.0")).body();
        byte[] bundle = Files.readAllBytes(jar.toPath());
        String trailer = "SUCCESS|" + crc(bundle) + "|\n";
        // The body must begin with the jar's exact bytes; whatever follows is the trailer.
        assertArrayEquals(bundle, Arrays.copyOf(body, bundle.length));
        // Example: a bundle of N bytes gives a body of N bytes followed by "SUCCESS|", the decimal
        // CRC32, "|" and a newline, read here from offset N to the end.
        assertEquals(trailer, new String(body, bundle.length, body.length - bundle.length, StandardCharsets.US_ASCII));
        // Without crc=1, the script comes back as bare text with no trailer.
        assertArrayEquals(text, client.sendForBytes(CaptureClient.request(
                HANDLER + "ScriptExchangeHandler&exop=d&sid=" + script.getScriptID())).body());

        // an unknown bundle and a handler outside the allowed list
        assertEquals(500, client.get(HANDLER + "BundleExchangeHandler&exop=d&bundlename=" + name + "&bundleversion=9").statusCode());
        assertEquals(500, client.get("/FileExchange?handler=java.lang.Object&exop=d").statusCode());
        jar.delete();
    }

    @Test
    void batchItemIsUploadedAndDownloadedWithItsChecksum() throws Exception {
        CaptureHost.login("captureworkspace");
        BatchManagerSessionRemote batches = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        // The lock's ID is the batchLockID an upload must present; the random value tried below is
        // refused.
        BatchLockEntity lock = batches.createBatch("CLIENT", "station1", "p", "FX", workspace.getWorkspaceID(), null);
        BatchItemEntity item = batches.createBatchItem(lock.getId());
        byte[] image = new byte[20000];
        // A fixed seed makes the 20000 bytes the same in every run.
        new Random(7).nextBytes(image);

        CaptureClient client = CaptureClient.signedIn("captureworkspace");
        // The lock ID is left off the end, so the same string serves both the valid upload and the
        // one with a random lock.
        String upload = HANDLER + "BatchItemExchangeHandler&exop=u&fileDate=1700000000000&batchItemID=" + item.getItemID()
                + "&batchLockID=";
        // The server answers with the CRC32 of what it stored; trimming drops trailing whitespace
        // such as a newline.
        assertEquals("SUCCESS|" + crc(image) + "|", client.send(CaptureClient.request(upload + lock.getId())
                .POST(HttpRequest.BodyPublishers.ofByteArray(image))).body().trim());
        BatchItemEntity stored = batches.findBatchItemByID(item.getItemID());
        assertEquals(20000L, stored.getFileLength());
        // The fileDate parameter is stored as the item's last-modified time.
        assertEquals(1700000000000L, stored.getLastModified());
        String download = HANDLER + "BatchItemExchangeHandler&exop=d&batchItemID=" + item.getItemID();
        assertArrayEquals(image, client.sendForBytes(CaptureClient.request(download)).body());

        // refused: an upload under a lock the batch does not hold, and one whose body breaks off in a bad chunk
        assertEquals(500, client.send(CaptureClient.request(upload + UUID.randomUUID())
                .POST(HttpRequest.BodyPublishers.ofByteArray(new byte[] { 1, 2, 3 }))).statusCode());
        // A valid 5-byte chunk, abcde, is followed by the size line zz, which is not hexadecimal,
        // so the body breaks off. The hand-written request carries the /capture path and the
        // session cookie itself.
        String answer = chunkedUpload("POST /capture" + upload + lock.getId() + " HTTP/1.1\r\nHost: localhost\r\nCookie: "
                + client.sessionCookie() + "\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nabcde\r\nzz\r\n");
        assertFalse(answer.startsWith("HTTP/1.1 200") || answer.contains("SUCCESS"), answer);
        // The refused uploads left the stored item unchanged.
        assertArrayEquals(image, client.sendForBytes(CaptureClient.request(download)).body());
        batches.deleteBatch(lock.getId());
    }

    /** Sends a request written by hand and returns the answer's text. */
    private static String chunkedUpload(String request) throws Exception {
        // Because the request asks for Connection: close, the server ends the stream and
        // readAllBytes can return; the 30-second timeout bounds the read if it does not.
        try (Socket socket = new Socket("localhost", CaptureHost.HTTP_PORT)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 maps each char to one byte and back, so the request and the answer pass
            // through unchanged.
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // getValue returns the 32-bit checksum as a non-negative long, so it prints as the same
        // unsigned decimal that the server's answers hold.
        return crc.getValue();
    }
}
