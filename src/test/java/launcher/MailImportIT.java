/*
 * Sends mail to a GreenMail server over SMTP and lets mail import jobs read it back over IMAP or
 * POP3. Each job files the qualifying messages of a run as batches. setUp starts the server on
 * loopback and creates the workspace and its Subject field once, and both tests share them. Each
 * test makes its own mailbox user, sends through send, builds the job from config and registers it
 * through create, then waits for ready batches under its unique prefix. It checks the document
 * titles, then the mailbox folders through count. tearDown stops the server after both tests.
 */
package launcher;

import static launcher.CloudMailSupport.file;
import static launcher.CloudMailSupport.multipart;
import static launcher.CloudMailSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import oracle.odc.batchmanager.BatchManagerSessionRemote;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.importmanager.ImportManagerSessionRemote;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.email.EmailConnectionSecurity;
import oracle.odc.importprocessor.email.EmailProtocol;
import oracle.odc.importprocessor.email.EmailSource;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;

/** Job: mail import over IMAP and POP3 from a GreenMail server on loopback, each qualifying message a batch. */
class MailImportIT {

    /**
     * One server for both tests; each test logs in as its own user, so the two inboxes never mix.
     */
    private static GreenMail mail;
    private static String workspaceID;
    private static String subjectField;

    @BeforeAll
    static void setUp() throws Exception {
        // Runs before any workspace or job is made, with the root folder that FolderImportIT also
        // uses.
        ImportSupport.configure(FolderImportIT.ROOT.getPath());
        // Port 0 asks for any free port; the ports actually bound are read back through getSmtp,
        // getImap and getPop3.
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
                new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3") });
        mail.start();
        workspaceID = ImportSupport.workspace();
        // An alphanumeric Subject index field in the shared workspace, which the IMAP job fills
        // from %SUBJECT%.
        subjectField = ImportSupport.workspaces()
                .createIndexDefinition(workspaceID, "Subject", IndexDefinitionEntity.FT_ALPHA_NUMERIC, true).getIndexFieldID();
    }

    @AfterAll
    static void tearDown() {
        mail.stop();
    }

    @Test
    void imapMessagesBecomeBatchesOfBodyAttachmentsAndEmlThenAreMoved() throws Exception {
        // The password matches the one create stores as the job's credential.
        GreenMailUser user = mail.setUser("imap@localhost", "imapuser", "secret");
        // Of the two messages only "Invoice 42" passes the subject filter set below, so one batch
        // is expected and "Hello" stays in the INBOX.
        send("imap@localhost", "Invoice 42");
        send("imap@localhost", "Hello");
        EmailSourceConfiguration config = config(EmailProtocol.IMAP, mail.getImap().getPort(), "imapuser");
        config.setFilterSubjectEnabled(true);
        config.setFilterSubject("Invoice");
        // Adds the whole message as a document of its own, the last of the expected titles.
        config.setIncludeEntireEMLFile(true);
        // attached messages are left unopened here: the test server's IMAP structure omits the disposition of their
        // parts, which the import reads to find attachments (the POP3 job opens them); the .eml is outside the masks
        config.setProcessAttachedEmail(false);
        // On success the message goes to the Processed folder, which count finds; until it exists
        // count reports 0.
        config.setPostProcessingSuccessOption(EmailSourceConfiguration.POST_PROCESSING_MOVE);
        config.setPostProcessingSuccessMoveFolder("Processed");
        // The prefix names this job's batches, so awaitReadyBatches and readyBatches see only this
        // run.
        String prefix = ImportSupport.unique("M");
        ImportJob job = ImportSupport.job(workspaceID, EmailSource.class.getName(), config, prefix);
        job.getFieldMappings().put(subjectField, new FieldMappingInfo("%SUBJECT%"));
        job = create(job, "imapuser");

        List<String> batches = ImportSupport.awaitReadyBatches(prefix, 1);
        BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        List<DocumentEntity> docs = bm.loadDocuments(batches.get(0));
        // Body first, then a.txt and b.pdf; c.exe misses the include mask and secret.txt is
        // dropped by secret*; the attached message is not opened, so there is no nested.txt, and
        // the .eml comes last.
        assertEquals(List.of("_Message_Body_.txt", "a.txt", "b.pdf", "_Email_Message_.eml"),
                FolderImportIT.titles(docs));
        // Checked on the second document, a.txt, which carries the mapped subject.
        assertEquals("Invoice 42", docs.get(1).getIndexMap().get(subjectField).getFieldValue());
        // The batch comment is stored as bytes and read here as UTF-8 text.
        assertTrue(new String(bm.findBatchByID(batches.get(0)).getComment(), StandardCharsets.UTF_8).contains("SUBJ: Invoice 42"));
        // moved: copied, then expunged from the inbox when the folder is closed
        ImportSupport.await("message moved", () -> count(user, "Processed") == 1 && count(user, "INBOX") == 1);
        // the next runs find nothing new: the moved message is not imported again, the filtered one stays
        Thread.sleep(10_000);
        // Still one batch after the wait, so neither the moved nor the filtered message made
        // another.
        assertEquals(1, ImportSupport.readyBatches(prefix).size());
        // Removes the job so nothing of this test is left in the workspace for the next one.
        ImportSupport.imports("captureworkspace").deleteImportJob(workspaceID, job.getJobID());
    }

    @Test
    void pop3MessagesBecomeBatchesWithTheFilesOfAttachedMessagesThenAreDeleted() throws Exception {
        // A separate user and inbox, so the IMAP test's messages and folders don't count here.
        GreenMailUser user = mail.setUser("pop@localhost", "popuser", "secret");
        send("pop@localhost", "Order 7");
        // The defaults from config are kept: attached messages are opened, no .eml is added and no
        // post-processing option is set.
        EmailSourceConfiguration config = config(EmailProtocol.POP3, mail.getPop3().getPort(), "popuser");
        String prefix = ImportSupport.unique("P");
        ImportJob job = create(ImportSupport.job(workspaceID, EmailSource.class.getName(), config, prefix), "popuser");

        List<String> batches = ImportSupport.awaitReadyBatches(prefix, 1);
        BatchManagerSessionRemote bm = CaptureHost.lookup("BatchManagerSessionBean", BatchManagerSessionRemote.class);
        // nested.txt comes from the attached message, which this job opens; the attachment masks
        // apply to it too.
        assertEquals(List.of("_Message_Body_.txt", "a.txt", "b.pdf", "nested.txt"),
                FolderImportIT.titles(bm.loadDocuments(batches.get(0))));
        // count reads the server's IMAP store, which also holds the mailbox this job read over
        // POP3.
        ImportSupport.await("message deleted", () -> count(user, "INBOX") == 0);
        ImportSupport.imports("captureworkspace").deleteImportJob(workspaceID, job.getJobID());
    }

    /**
     * Shared settings: plain connection to loopback, the INBOX only, one account, the body as a
     * file and the attachment masks.
     */
    private static EmailSourceConfiguration config(EmailProtocol protocol, int port, String account) {
        EmailSourceConfiguration config = new EmailSourceConfiguration();
        config.setProtocol(protocol);
        config.setImapConnectSecurity(EmailConnectionSecurity.NONE);
        config.setServerName("127.0.0.1");
        config.setPort(port);
        // List.of gives a list that cannot be changed, so both lists are copied into ArrayLists.
        config.setFolderList(new ArrayList<>(List.of("INBOX")));
        config.setEmailAccounts(new ArrayList<>(List.of(account)));
        config.setIncludeMessageBodyFile(true);
        // Of the five attachments sent, a.txt, b.pdf and secret.txt fit these masks; the exclude
        // mask then removes secret.txt.
        config.setAttachmentsMask("*.txt, *.pdf");
        config.setAttachmentsExcludeMask("secret*");
        config.setProcessAttachedEmail(true);
        return config;
    }

    /** Creates the job, then its account's credential in the job's credential map, as the admin pages do. */
    private static ImportJob create(ImportJob job, String account) throws Exception {
        ImportManagerSessionRemote imports = ImportSupport.imports("captureworkspace");
        // The job is created offline, because its credential needs the job ID that only exists
        // after createImportJob.
        job.setIsJobOnline(false);
        job = imports.createImportJob(job);
        // The account name is passed twice; the password is the one setUser gave each mailbox
        // user.
        ImportSupport.workspaces().createPasswordCredential(workspaceID, job.getJobID(), account, account,
                "secret".toCharArray());
        // Put online only once its credential exists.
        job.setIsJobOnline(true);
        ImportSupport.imports("captureworkspace").updateImportJob(job);
        return job;
    }

    /** A message with a body, attachments of which two match the masks, and an attached message with a file. */
    private static void send(String to, String subject) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        // A mail session aimed at the test server's SMTP port.
        Session session = Session.getInstance(props);
        MimeMessage nested = new MimeMessage(session);
        nested.setSubject("forwarded");
        nested.setContent(multipart(text("see attached"), file("nested.txt", "nested")));
        // saveChanges sets the nested message's headers before it is wrapped as a part.
        nested.saveChanges();
        MimeBodyPart attached = new MimeBodyPart();
        // Embedded whole as message/rfc822 and marked as an attachment, so the import can see it
        // as an attached message.
        attached.setContent(nested, "message/rfc822");
        attached.setDisposition(MimeBodyPart.ATTACHMENT);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("alice@example.com", "Alice"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject);
        // The body part and five attachments: two pass the masks, c.exe fails the include mask,
        // secret.txt hits the exclude mask, and the last is the attached message.
        message.setContent(multipart(text("Please find the papers attached."), file("a.txt", "first"),
                file("b.pdf", "%PDF-1.4 second"), file("c.exe", "no"), file("secret.txt", "no"), attached));
        Transport.send(message);
    }

    private static int count(GreenMailUser user, String folder) {
        // A folder that does not exist yet, such as Processed before the move, counts as 0 instead
        // of throwing.
        return mail.getManagers().getImapHostManager().getFolder(user, folder) == null ? 0
                : mail.getManagers().getImapHostManager().getFolder(user, folder).getMessageCount();
    }
}
