/*
 * Runs a Gmail-connected mail import job against a local Gmail API server. It checks what the
 * scheduler makes of three messages spread over two accounts. Setup starts the server with the
 * sign-in from CloudMailSupport, publishes its URL as a system property and creates one workspace
 * for the class, and teardown stops the server. The test then reads the released batch through the
 * batch manager and reads the labels back from the server.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.email.EmailConnectionType;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;

import stubs.mail.GmailServer;

/** Job: mail import through the Gmail API from its stand-in, each message a search finds a batch, then relabelled. */
class GmailImportIT {

    /**
     * Shared by setUp, the test and tearDown; tearDown calls stop on it with no null check, so
     * setUp must have succeeded first.
     */
    private static GmailServer gmail;
    private static String[] workspace;

    @BeforeAll
    static void setUp() throws Exception {
        gmail = new GmailServer(0, CloudMailSupport.signIn());
        System.setProperty("capture.gmail.url", gmail.getUrl());
        // workspace[1] is the key the test uses to look up the subject in a document's index map.
        workspace = CloudMailSupport.workspace();
    }

    @AfterAll
    static void tearDown() {
        gmail.stop();
    }

    @Test
    void foundMessagesBecomeBatchesThenMoveToTheirLabelWhileAnAccountThatCannotSignInIsSkipped() throws Exception {
        String ann = "ann@gmail.test";
        String invoice = gmail.deliver(ann, CloudMailSupport.message(ann, "Invoice 42"), "INBOX", "UNREAD");
        String hello = gmail.deliver(ann, CloudMailSupport.message(ann, "Hello"), "INBOX");
        String bobs = gmail.deliver("bob@gmail.test", CloudMailSupport.message("bob@gmail.test", "Invoice 7"), "INBOX");
        EmailSourceConfiguration config = CloudMailSupport.config("bob@gmail.test", "INBOX");
        config.getEmailAccounts().add(ann);
        config.setConnectionType(EmailConnectionType.GOOGLE);
        String prefix = ImportSupport.unique("G");
        // the stored password is the token JSON the consent left; bob's refresh token is not known to the sign-in
        ImportJob job = CloudMailSupport.create(workspace, config, prefix, "{\"refreshToken\":\"revoked\"}",
                "{\"refreshToken\":\"" + CloudMailSupport.signIn().refreshToken(ann) + "\"}");

        try {
            // Waits up to ImportSupport.DEADLINE_MS (150 s), polling every 500 ms, for one
            // released batch with the prefix.
            List<String> batches = ImportSupport.awaitReadyBatches(prefix, 1);
            BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
            List<DocumentEntity> docs = bm.loadDocuments(batches.get(0));
            assertEquals(CloudMailSupport.DOCUMENTS, FolderImportIT.titles(docs));
            // The second document carries the message subject as its value for the workspace[1]
            // index field.
            assertEquals("Invoice 42", docs.get(1).getIndexMap().get(workspace[1]).getFieldValue());
            assertTrue(new String(bm.findBatchByID(batches.get(0)).getComment(), StandardCharsets.UTF_8).contains("SUBJ: Invoice 42"));
            // Polled rather than asserted at once, because relabelling happens after the batch is
            // released: INBOX is gone, Processed is added and UNREAD is kept, in that list order.
            ImportSupport.await("message relabelled", () -> gmail.labelsOf(ann, invoice).equals(List.of("UNREAD", "Processed")));
            assertEquals(List.of("INBOX"), gmail.labelsOf(ann, hello));
            // The account whose stored refresh token is unknown to the sign-in is skipped, so its
            // message keeps only INBOX.
            assertEquals(List.of("INBOX"), gmail.labelsOf("bob@gmail.test", bobs));
            // the next runs find nothing new: the relabelled message is out of INBOX, the other does not match
            Thread.sleep(10_000);
            // The job runs every 5 s, so the 10 s pause covers at least one more run, and that run
            // must add no batch.
            assertEquals(1, ImportSupport.readyBatches(prefix).size());
        } finally {
            // Deleting in finally removes the job even when an assertion fails, so it stops
            // importing into the shared workspace.
            CloudMailSupport.delete(workspace, job);
        }
    }
}
