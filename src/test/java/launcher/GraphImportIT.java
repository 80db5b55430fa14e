/*
 * Runs a Microsoft Graph mail import job over a nested folder of one mailbox. It checks the first
 * batch, which messages are marked read, and that a later delivery yields exactly one more batch.
 * Setup takes the Graph server from CloudMailSupport, registers the user's password with the
 * sign-in and creates the workspace, and the job is later given that same password.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.email.EmailConnectionType;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;

import stubs.mail.GraphServer;

/** Job: mail import through Microsoft Graph from its stand-in, a folder of the tree read by delta, each new message a batch. */
class GraphImportIT {

    /**
     * The mailbox every delivery, lookup and sign-in in this class uses.
     */
    private static final String USER = "gina@contoso.test";

    private static GraphServer graph;
    private static String[] workspace;

    @BeforeAll
    static void setUp() throws Exception {
        graph = CloudMailSupport.graph();
        CloudMailSupport.signIn().registerUser(USER, "gina-pass");
        workspace = CloudMailSupport.workspace();
    }

    @Test
    void newMessagesOfANestedFolderBecomeBatchesAndAreMarkedReadWhileTheDeltaTokenPassesOverOldOnes() throws Exception {
        String first = graph.deliver(USER, "Inbox/Orders", CloudMailSupport.message(USER, "Invoice 1"));
        String hello = graph.deliver(USER, "Inbox/Orders", CloudMailSupport.message(USER, "Hello"));
        // Delivered to the parent Inbox, outside the configured Inbox/Orders folder, so no batch
        // may come from it.
        graph.deliver(USER, "Inbox", CloudMailSupport.message(USER, "Invoice 9"));
        EmailSourceConfiguration config = CloudMailSupport.config(USER, "Inbox/Orders");
        config.setIsExchangeMailOption(true);
        config.setConnectionType(EmailConnectionType.MS_GRAPH);
        config.setExchangeServiceType(1);
        config.setAppTenantId("contoso");
        config.setAppScope("https://graph.microsoft.com/.default");
        // With DO_NOT_DELETE the processed message is not removed, which is why the test later
        // finds it still in its folder.
        config.setPostProcessingSuccessOption(EmailSourceConfiguration.POST_PROCESSING_DO_NOT_DELETE);
        String prefix = ImportSupport.unique("R");
        ImportJob job = CloudMailSupport.create(workspace, config, prefix, "gina-pass");

        try {
            List<String> batches = ImportSupport.awaitReadyBatches(prefix, 1);
            BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
            List<DocumentEntity> docs = bm.loadDocuments(batches.get(0));
            assertEquals(CloudMailSupport.DOCUMENTS, FolderImportIT.titles(docs));
            assertEquals("Invoice 1", docs.get(1).getIndexMap().get(workspace[1]).getFieldValue());
            // Polled because marking read follows the batch release; the Hello message must stay
            // unread.
            ImportSupport.await("message marked read", () -> graph.mail(USER, first).read);
            assertFalse(graph.mail(USER, hello).read);
            // Confirms the processed message was not moved: its folder ID still resolves to the
            // path Inbox/Orders.
            assertEquals("Inbox/Orders", graph.path(USER, graph.mail(USER, first).folderID));
            // the read messages stay in the folder; the kept delta token lets only the new one through
            graph.deliver(USER, "Inbox/Orders", CloudMailSupport.message(USER, "Invoice 2"));
            // Waits until two batches are released in total; readyBatches sorts by ECID, and
            // get(1) below is the second in that order.
            batches = ImportSupport.awaitReadyBatches(prefix, 2);
            assertEquals("Invoice 2", bm.loadDocuments(batches.get(1)).get(0).getIndexMap().get(workspace[1]).getFieldValue());
            // The 10 s pause covers at least one more 5 s run, and the count must stay at 2, so
            // neither the read messages nor the one in the parent Inbox come back.
            Thread.sleep(10_000);
            assertEquals(2, ImportSupport.readyBatches(prefix).size());
        } finally {
            // Deleting in finally removes the job even when an assertion fails.
            CloudMailSupport.delete(workspace, job);
        }
    }
}
