/*
 * Drives two email import jobs against the ExchangeServer from stubs.mail. One signs in with a
 * Basic password, the other with OAuth tokens from the shared sign-in server. Messages are
 * delivered to per-account folders, and the import scheduler turns them into batches that
 * ImportSupport waits for. The test then checks batch contents, the batch comment and what became
 * of the source messages. Both jobs are deleted in a finally block, so they are removed even when
 * an assertion fails.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import stubs.mail.ExchangeServer;
import stubs.mail.SignInServer;

/** Job: mail import through Exchange Web Services from its stand-in, with Basic and with OAuth credentials. */
class ExchangeImportIT {

    private static ExchangeServer exchange;
    private static String[] workspace;

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the server pick a free port; exchange.getUrl() later passes the chosen
        // address to the job configuration.
        exchange = new ExchangeServer(0, CloudMailSupport.signIn());
        // The two accounts are set up on different sides. Ed's password is held by the Exchange
        // server for Basic sign-in, while olga is registered with the sign-in server for the
        // password grant.
        exchange.setPassword("ed@contoso.test", "ed-pass");
        CloudMailSupport.signIn().registerUser("olga@contoso.test", "olga-pass");
        workspace = CloudMailSupport.workspace();
    }

    @AfterAll
    static void tearDown() throws Exception {
        exchange.stop();
        // Undoes the 300-second token lifetime that the test sets on the shared sign-in server.
        CloudMailSupport.signIn().setTokenLifetime(3599);
    }

    @Test
    void messagesBecomeBatchesThenAreMovedWithBasicOrDeletedWithRefreshedOAuthTokens() throws Exception {
        // The IDs returned by deliver are used later to look up each message's read flag and
        // folder.
        String edInvoice = exchange.deliver("ed@contoso.test", "Inbox", CloudMailSupport.message("ed@contoso.test", "Invoice 42"));
        String edHello = exchange.deliver("ed@contoso.test", "Inbox", CloudMailSupport.message("ed@contoso.test", "Hello"));
        String olgaInvoice = exchange.deliver("olga@contoso.test", "Inbox/Orders",
                CloudMailSupport.message("olga@contoso.test", "Invoice 7"));
        EmailSourceConfiguration basic = config("ed@contoso.test", "Inbox", 0);
        EmailSourceConfiguration oauth = config("olga@contoso.test", "Inbox/Orders", 1);
        // Only the OAuth job deletes its message after import; the Basic job is expected to move
        // its message to Processed instead.
        oauth.setPostProcessingSuccessOption(EmailSourceConfiguration.POST_PROCESSING_DELETE);
        // tokens that last five minutes are refreshed before each message (ten minutes ahead)
        SignInServer signIn = CloudMailSupport.signIn();
        signIn.setTokenLifetime(300);
        // The count is taken before the jobs exist, so the check near the end counts only tokens
        // issued during this run.
        int tokens = signIn.getTokensIssued();
        // Unique prefixes tell the two jobs' batches apart, since both import into the same
        // workspace.
        String basicPrefix = ImportSupport.unique("E");
        String oauthPrefix = ImportSupport.unique("O");
        ImportJob basicJob = CloudMailSupport.create(workspace, basic, basicPrefix, "ed-pass");
        ImportJob oauthJob = CloudMailSupport.create(workspace, oauth, oauthPrefix, "olga-pass");

        try {
            List<String> batches = ImportSupport.awaitReadyBatches(basicPrefix, 1);
            BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
            List<DocumentEntity> docs = bm.loadDocuments(batches.get(0));
            assertEquals(CloudMailSupport.DOCUMENTS, FolderImportIT.titles(docs));
            // The subject lands in the second document's index value for the field keyed by
            // workspace[1].
            assertEquals("Invoice 42", docs.get(1).getIndexMap().get(workspace[1]).getFieldValue());
            assertTrue(new String(bm.findBatchByID(batches.get(0)).getComment(), StandardCharsets.UTF_8).contains("SUBJ: Invoice 42"));
            ImportSupport.await("message moved", () -> "Processed".equals(
                    exchange.path("ed@contoso.test", exchange.mail("ed@contoso.test", edInvoice).folderID)));
            // Only Invoice 42 was imported: it is marked read and moved, while Hello stays unread.
            assertTrue(exchange.mail("ed@contoso.test", edInvoice).read);
            assertFalse(exchange.mail("ed@contoso.test", edHello).read);
            batches = ImportSupport.awaitReadyBatches(oauthPrefix, 1);
            assertEquals(CloudMailSupport.DOCUMENTS, FolderImportIT.titles(bm.loadDocuments(batches.get(0))));
            ImportSupport.await("message deleted", () -> exchange.mail("olga@contoso.test", olgaInvoice) == null);
            // At least two tokens are expected. The first comes from the password grant, then a
            // refresh follows because five-minute tokens fall inside the ten-minute refresh
            // window.
            assertTrue(signIn.getTokensIssued() >= tokens + 2, "password grant, then a refresh");
            // the next runs find nothing new
            Thread.sleep(10_000);
            assertEquals(1, ImportSupport.readyBatches(basicPrefix).size());
            assertEquals(1, ImportSupport.readyBatches(oauthPrefix).size());
        } finally {
            CloudMailSupport.delete(workspace, basicJob);
            CloudMailSupport.delete(workspace, oauthJob);
        }
    }

    /** Service type 0 signs in with Basic credentials, 1 with the password grant of the application. */
    private static EmailSourceConfiguration config(String account, String folder, int serviceType) {
        // Starts from the shared mail configuration and switches it to EWS at the local server's
        // URL, with a tenant ID and scope for the OAuth sign-in.
        EmailSourceConfiguration config = CloudMailSupport.config(account, folder);
        config.setIsExchangeMailOption(true);
        config.setConnectionType(EmailConnectionType.EWS);
        config.setExchangeServiceURL(exchange.getUrl());
        config.setExchangeServiceType(serviceType);
        config.setAppTenantId("contoso");
        config.setAppScope("https://outlook.office365.com/EWS.AccessAsUser.All");
        return config;
    }
}
