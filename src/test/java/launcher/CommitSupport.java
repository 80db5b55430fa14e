package launcher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.commitprocessor.CommitProcessor;
import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.util.BlobManager;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/** What the commit tests share: a workspace with one required field, a commit profile, a batch, and the commit run. */
final class CommitSupport {

    static final File OUT = new File("target/commit-out").getAbsoluteFile();

    final CaptureWorkspaceEntity workspace;
    final IndexDefinitionEntity field;
    final WorkspaceManagerSessionRemote workspaces;
    final BatchManagerSessionRemote batches;
    BatchLockEntity lock;
    final List<DocumentEntity> documents = new ArrayList<>();
    String batchID;

    CommitSupport(String name) throws Exception {
        CaptureHost.login("captureworkspace");
        workspaces = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
        batches = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        workspace = workspaces.createWorkspace(ImportSupport.unique(name + "-"), "commit");
        field = workspaces.createIndexDefinition(workspace.getWorkspaceID(), "Invoice", IndexDefinitionEntity.FT_ALPHA_NUMERIC, true);
    }

    /** An active profile committing every document type, going on with the next document after a failure. */
    CommitProfileEntity profile(String driver, byte[] config, String exportDriver, byte[] exportData) throws Exception {
        CommitProfileEntity profile = new CommitProfileEntity();
        profile.setProfileName(ImportSupport.unique("profile-"));
        profile.setWorkspaceEntity(workspace);
        profile.setActive(true);
        profile.setCommitDriverID(driver);
        profile.setConfigData(config);
        profile.setExportDriverID(exportDriver);
        profile.setDocExportData(exportData);
        profile.setErrorHandlingPolicy(0);
        profile.setExecutionOrder(1);
        return workspaces.createCommitProfile(profile);
    }

    /** Stores the profile's user and password as the profile pages do, and returns the profile's ID. */
    String credential(CommitProfileEntity profile, String user) throws Exception {
        workspaces.createPasswordCredential(workspace.getWorkspaceID(), profile.getProfileID(), profile.getProfileID(),
                user, "secret".toCharArray());
        return profile.getProfileID();
    }

    /** A new locked batch in the workspace, for the documents to come. */
    void batch() throws Exception {
        CaptureHost.login("captureworkspace");
        lock = batches.createBatch("Commit", "station1", "p", "C", workspace.getWorkspaceID(), null);
        batchID = lock.getBatch().getId();
    }

    /**
     * Adds a document of that many TIFF pages with its Invoice value and native attachments to the batch; returns the
     * ID of its first item, which names its files.
     */
    String document(String invoice, int pages, String... attachments) throws Exception {
        DocumentEntity document = new DocumentEntity();
        document.setDocumentTitle(invoice);
        document.setDocumentID(batches.createDocument(lock.getId(), document, null));
        documents.add(document);
        String firstItem = null;
        for (int i = 1; i <= pages; i++) {
            String item = item(null, tiff(invoice + " page " + i)).getItemID();
            batches.linkItemToDocument(lock.getId(), item, document.getDocumentID(), i);
            firstItem = (firstItem == null) ? item : firstItem;
        }
        // stored as the server stores them (a list of values sent to a bean in this process would arrive as the
        // test's classes, not the application's)
        document.setIndexes(new ArrayList<>(List.of(new IndexValue(field.getIndexFieldID(), invoice, invoice))));
        document.packIndexes();
        for (String name : attachments) {
            DocumentEntity attachment = new DocumentEntity();
            attachment.setDocumentTitle(name);
            DocumentEntity parent = new DocumentEntity();
            parent.setDocumentID(document.getDocumentID());
            attachment.setParentDocument(parent);
            String id = batches.createDocument(lock.getId(), attachment, null);
            batches.linkItemToDocument(lock.getId(), item(name, ("content of " + name).getBytes()).getItemID(), id, 1);
        }
        return firstItem;
    }

    /** A batch item holding the bytes; a named one is a native file, kept in its source format. */
    BatchItemEntity item(String sourceName, byte[] data) throws Exception {
        BatchItemEntity item = batches.createBatchItem(lock.getId());
        item.setFileLength((long) data.length);
        if (sourceName != null) {
            item.setSourceFileName(sourceName);
            item.setSourceFormat(sourceName.substring(sourceName.lastIndexOf('.') + 1).toUpperCase());
        }
        batches.persistBatchItem(lock.getId(), item);
        new BlobManager().retriableStreamBatchItemToDatabase(item, new ByteArrayInputStream(data), Logger.getLogger("CommitIT"));
        return item;
    }

    /** Releases the batch to the commit processor as the client does and waits until the processor let it go. */
    void commit() throws Exception {
        batches.releaseBatch(lock.getId(), CommitProcessor.class.getName(), null);
        ImportSupport.await("commit of batch " + batchID, () -> ImportSupport.query(
                "SELECT ECLOCKID FROM ECBATCHLOCKS WHERE ECBATCHID = ?", Integer.parseInt(batchID)).isEmpty());
    }

    /** The batch's state after the commit, or null once the batch was deleted. */
    Integer state() {
        List<String> state = ImportSupport.query("SELECT ECSTATE FROM ECBATCHES WHERE ECID = ?", Integer.parseInt(batchID));
        return state.isEmpty() ? null : Integer.valueOf(state.get(0));
    }

    static byte[] tiff(String text) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            BufferedImage page = new BufferedImage(400, 100, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = page.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 400, 100);
            g.setColor(Color.BLACK);
            g.drawString(text, 20, 50);
            writer.write(new IIOImage(page, null, null));
        }
        return bytes.toByteArray();
    }

    /** The number of pages of a TIFF file or stream. */
    static int tiffPages(Object tiff) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(tiff)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            return reader.getNumImages(true);
        }
    }

    /** The values of those keys in the properties file, null for a missing one. */
    static Map<String, String> pick(File file, String... keys) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            properties.load(reader);
        }
        Map<String, String> picked = new HashMap<>();
        for (String key : keys) {
            picked.put(key, properties.getProperty(key));
        }
        return picked;
    }

    static File folder(String name) {
        return new File(OUT, ImportSupport.unique(name + "-"));
    }
}
