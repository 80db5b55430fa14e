/*
 * Runs three commit drivers end to end through CommitSupport, checking what each receiving server
 * records after a commit. Each test stores a profile for one driver in a CommitSupport workspace,
 * captures a batch with one indexed two-page document, commits it, and reads back the server's
 * files or in-memory state. The content server and imaging tests point their server at a folder
 * through a system property, which must be set before the profile is used, and seed it with choice
 * lists or a properties file. The docs test runs a DocsServer in this JVM on a free port. Each
 * test ends by checking that CommitSupport reports no remaining state.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import oracle.docs.server.DocsServer;
import oracle.odc.commit.cs.CaptureToContentFieldMapping;
import oracle.odc.commit.cs.ContentAttributeMappingInfo;
import oracle.odc.commit.cs.ContentCommitConfiguration;
import oracle.odc.commit.cs.ContentCommitDriver;
import oracle.odc.commit.docs.DocsCommitConfiguration;
import oracle.odc.commit.docs.DocsCommitDriver;
import oracle.odc.commit.ipm.FieldMapping;
import oracle.odc.commit.ipm.FieldMappings;
import oracle.odc.commit.ipm.IPMCommitConfiguration;
import oracle.odc.commit.ipm.IPMCommitDriver;
import oracle.odc.export.TIFFMultiImage;

/** Job: commit to the servers of the content server, imaging and docs drivers, each played by its stand-in. */
class CommitTargetsIT {

    /**
     * The export class name given to every profile, so committed documents arrive as multipage
     * TIFF files whose pages the tests count.
     */
    private static final String TIFF = TIFFMultiImage.class.getName();

    @Test
    void contentServerCommitChecksInWithMappedMetadataAndTheProfileScreensListTheServersChoices() throws Exception {
        // The server reads its choices from text files in this folder, one entry per line, with
        // fields written as name=type.
        File server = CommitSupport.folder("contentserver");
        server.mkdirs();
        Files.writeString(new File(server, "doctypes.txt").toPath(), "Document\nInvoice\n");
        Files.writeString(new File(server, "securitygroups.txt").toPath(), "Public\nFinance\n");
        Files.writeString(new File(server, "accounts.txt").toPath(), "ap/2024\n");
        Files.writeString(new File(server, "fields.txt").toPath(), "xInvoice=Text\n");
        // Set before the profile is loaded or committed, since both reach the server through this
        // folder.
        System.setProperty("capture.contentserver.dir", server.getPath());
        CommitSupport commit = new CommitSupport("cs");
        // The workspace's capture field ID, used below as the title pattern, as the dynamic
        // mapping key and as the source of xInvoice.
        String field = commit.field.getIndexFieldID();
        ContentCommitConfiguration config = new ContentCommitConfiguration();
        config.setServerURL("http://127.0.0.1:16200/cs/idcplg");
        // The field ID in square brackets makes the title take that field's value, so the
        // checked-in title is "INV-2".
        config.setDocumentTitle("[" + field + "]");
        config.setDocumentType("Document");
        config.setDocumentSecurityGroup("Public");
        config.setDocumentAccount("");
        // With dynamic assignment by index field, a document whose field value matches an
        // attribute mapping takes that mapping's type, group and account instead of the defaults
        // set above.
        config.setDynamicAssignment(true);
        config.setDynamicMappingOption(ContentCommitConfiguration.DYNAMIC_MAP_BY_INDEX_FIELD);
        config.setDynamicMappingIndexField(field);
        // The document's value INV-2 matches this entry, so the check-in expects Invoice and
        // Finance, not Document and Public.
        ContentAttributeMappingInfo invoices = new ContentAttributeMappingInfo();
        invoices.setFieldValue("INV-2");
        invoices.setDocType("Invoice");
        invoices.setDocSecurityGroup("Finance");
        invoices.setDocAccount("ap/2024");
        config.getAttributeMappingList().add(invoices);
        config.getFieldMappingList().add(new CaptureToContentFieldMapping(field, "xInvoice"));
        // The credential's user name comes back as dDocAuthor in the checked-in metadata.
        String profile = commit.credential(commit.profile(ContentCommitDriver.class.getName(), config.serializeToByteArray(), TIFF, null), "csuser");

        // Loading the profile for viewing fetches the server's choice lists, which are expected in
        // the order the files list them.
        ContentCommitConfiguration screen = commit.workspaces.loginContentCommitProfileForViewing(
                commit.workspace.getWorkspaceID(), profile, new ContentCommitConfiguration());
        assertEquals(List.of("Document", "Invoice"), screen.getContentServerDocumentTypes());
        assertEquals(List.of("Public", "Finance"), screen.getContentServerSecurityGroups());
        assertEquals(List.of("ap/2024"), screen.getContentServerAccounts());
        assertEquals("xInvoice", screen.getContentServerFields().get(0).getName());

        commit.batch();
        // The third argument adds receipt.txt as an attachment, which is checked in as a
        // rendition; the returned item ID names the primary TIFF.
        String item = commit.document("INV-2", 2, "receipt.txt");
        commit.commit();

        // The first check-in is stored under documents/1, with its request fields in
        // metadata.properties.
        File checkedIn = new File(server, "documents/1");
        Map<String, String> metadata = CommitSupport.pick(new File(checkedIn, "metadata.properties"), "dDocTitle", "dDocType",
                "dSecurityGroup", "dDocAccount", "xInvoice", "dDocAuthor", "IdcService", "addRendition0.file");
        // The rendition's stored file name is not fixed, so it is taken out before the map is
        // compared and used to find the file.
        String rendition = metadata.remove("addRendition0.file");
        assertEquals(Map.of("dDocTitle", "INV-2", "dDocType", "Invoice", "dSecurityGroup", "Finance", "dDocAccount", "ap/2024",
                "xInvoice", "INV-2", "dDocAuthor", "csuser", "IdcService", "CHECKIN_NEW_WITH_RENDITIONS"), metadata);
        assertEquals(2, CommitSupport.tiffPages(new File(checkedIn, "primaryFile/" + item + ".tif")));
        assertEquals("content of receipt.txt", Files.readString(new File(checkedIn, "addRendition0.file/" + rendition).toPath()));
        assertNull(commit.state());
    }

    @Test
    void imagingCommitCreatesTheDocumentInItsApplicationAndWritesInputAgentRecordsAndImages() throws Exception {
        File server = CommitSupport.folder("imaging");
        server.mkdirs();
        // Defines application 1 with one required field, and input 1, which reads files matching
        // Invoice*.txt, splits lines on '|', fills field 1 from column 1 and takes the image path
        // from column 2.
        Files.writeString(new File(server, "imaging.properties").toPath(), String.join("\n",
                "application.1.name=Invoices", "application.1.field.1.name=Invoice Number", "application.1.field.1.required=true",
                "input.1.name=Invoice Input", "input.1.application=1", "input.1.dataSource=Invoice*.txt",
                "input.1.property.Delimiter=|", "input.1.column.1.field=1", "input.1.fileColumn=2",
                "preference.InputAgentInputDirectories=IPM/InputAgent/Input", ""));
        System.setProperty("capture.imaging.dir", server.getPath());
        File input = CommitSupport.folder("input");
        CommitSupport commit = new CommitSupport("ipm");
        // Two profiles share the workspace and both run in the single commit below: this one
        // creates the document directly in the application (mapping mode 1), the other writes
        // input agent files (mode 2).
        IPMCommitConfiguration direct = new IPMCommitConfiguration();
        direct.setUrl("http://127.0.0.1:16000/imaging/ws");
        direct.setMappings(mappings(1, "Invoices", commit.field.getIndexFieldID()));
        commit.credential(commit.profile(IPMCommitDriver.class.getName(), direct.serializeToByteArray(), TIFF, null), "ipmuser");
        IPMCommitConfiguration agent = new IPMCommitConfiguration();
        agent.setUrl("http://127.0.0.1:16000/imaging/ws");
        agent.setCommitMethod(IPMCommitConfiguration.COMMIT_METHOD_FILER);
        agent.setInputDir(input.getPath());
        // This directory prefixes each image path written into the records, as the expected record
        // line shows.
        agent.setInputAgentDir("IPM/InputAgent/Input");
        agent.setMappings(mappings(2, "Invoice Input", commit.field.getIndexFieldID()));
        commit.credential(commit.profile(IPMCommitDriver.class.getName(), agent.serializeToByteArray(), TIFF, null), "ipmuser");
        commit.batch();
        String item = commit.document("INV-3", 2);

        commit.commit();

        // Exactly one document is expected, the one made by the direct profile.
        File[] documents = new File(server, "documents").listFiles();
        assertEquals(1, documents.length);
        Map<String, String> document = CommitSupport.pick(new File(documents[0], "document.properties"), "application", "field.1", "page.1");
        // page.1 holds the image file's path relative to the document folder; it is removed so the
        // rest compares as a plain map.
        assertEquals(2, CommitSupport.tiffPages(new File(documents[0], document.remove("page.1"))));
        assertEquals(Map.of("application", "1", "field.1", "INV-3"), document);
        // The filer profile writes each batch's images and records into a subfolder named by the
        // batch ID.
        File images = new File(input, commit.batchID);
        // The record file is named "Invoice", the batch ID, today's date as yyMMdd, then ".txt".
        String records = "Invoice" + commit.batchID + new SimpleDateFormat("yyMMdd").format(new Date()) + ".txt";
        // One record line per document: the field value, '|', then the agent directory, batch ID
        // and the item's TIFF name.
        assertEquals(List.of("INV-3|IPM/InputAgent/Input/" + commit.batchID + "/" + item + ".tif"),
                Files.readAllLines(new File(images, records).toPath()));
        assertEquals(2, CommitSupport.tiffPages(new File(images, item + ".tif")));
        assertNull(commit.state());
    }

    @Test
    void docsCommitCreatesTheFolderUploadsDocumentAndAttachmentAndAssignsAndUpdatesTheCollection() throws Exception {
        int port;
        // Port 0 asks the system for a free port; the socket is closed so DocsServer can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DocsServer docs = new DocsServer(port, "docsuser", "secret");
        try {
            // The folder's returned ID becomes the profile's parent folder.
            String parent = docs.createFolder("self", "Capture");
            CommitSupport commit = new CommitSupport("docs");
            // a collection made by an earlier commit, with a field the workspace no longer has
            String collection = commit.workspace.getWorkspaceName() + "-Default";
            docs.collections.put(collection, new LinkedHashSet<>(Set.of("Old")));
            DocsCommitConfiguration config = new DocsCommitConfiguration();
            config.setServerURL("http://127.0.0.1:" + port);
            config.setParentFolderID(parent);
            // Subfolders are named by the field's value, so the document lands in a folder called
            // INV-4.
            config.setCreateSubFolders(true);
            config.setSubFolderFields(new ArrayList<>(List.of(commit.field.getIndexFieldID())));
            config.setEnableMetadata(true);
            // Attachments go into an "Attachments" subfolder of the document's folder, where they
            // are listed below.
            config.setAttachmentOption(DocsCommitConfiguration.ATTACHMENT_SUBFOLDERS);
            commit.credential(commit.profile(DocsCommitDriver.class.getName(), config.serializeToByteArray(), TIFF, null), "docsuser");
            commit.batch();
            String item = commit.document("INV-4", 2, "receipt.txt");

            commit.commit();

            DocsServer.Item folder = docs.find(parent, "INV-4");
            DocsServer.Item file = docs.find(folder.id, item + ".tif");
            // The uploaded file carries its collection and the Invoice field as metadata.
            assertEquals(Map.of("collection", collection, "Invoice", "INV-4"), file.metadata);
            assertEquals(2, CommitSupport.tiffPages(new ByteArrayInputStream(file.content)));
            // The document folder is expected to be assigned to that one collection.
            assertEquals(Set.of(collection), docs.assignments.get(folder.id));
            assertEquals(Set.of("Invoice"), docs.collections.get(collection));
            List<DocsServer.Item> attachments = docs.list(docs.find(folder.id, "Attachments").id);
            assertEquals(1, attachments.size());
            assertEquals("content of receipt.txt", new String(attachments.get(0).content));
            assertNull(commit.state());
        } finally {
            // Stops the server even when an assertion fails, so its port is released.
            docs.stop();
        }
    }

    /**
     * Builds imaging mappings with id 1, which matches application.1 and input.1, mapping the
     * server field "Invoice Number" to the given capture field; mode is 1 for the direct profile
     * and 2 for the filer profile above.
     */
    private static FieldMappings mappings(int mode, String name, String captureField) {
        FieldMappings mappings = new FieldMappings();
        mappings.setMode(mode);
        mappings.setName(name);
        mappings.setId(1);
        mappings.put("Invoice Number", new FieldMapping("Invoice Number", captureField, true));
        return mappings;
    }
}
