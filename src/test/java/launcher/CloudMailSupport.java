package launcher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.importmanager.ImportManagerSessionRemote;
import oracle.odc.importprocessor.FieldMappingInfo;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.email.EmailSource;
import oracle.odc.importprocessor.email.EmailSourceConfiguration;

import stubs.mail.GraphServer;
import stubs.mail.SignInServer;

/**
 * What the Exchange, Graph and Gmail import tests share: one sign-in stand-in for the JVM (the
 * Google and Microsoft sign-in addresses point at it), the messages they put in the mailboxes, and
 * a job made as the admin pages make it.
 */
final class CloudMailSupport {

    static final String APP = "capture-app";
    static final String CLIENT_ID = "client-1";
    static final String CLIENT_SECRET = "client-secret";

    /** The documents a message of message() becomes, as with IMAP. */
    static final List<String> DOCUMENTS = List.of("_Message_Body_.txt", "a.txt", "b.pdf", "nested.txt", "_Email_Message_.eml");

    private static SignInServer signIn;
    private static GraphServer graph;

    private CloudMailSupport() { }

    static synchronized SignInServer signIn() throws Exception {
        if (signIn == null) {
            signIn = new SignInServer(0);
            signIn.registerClient(CLIENT_ID, CLIENT_SECRET);
            System.setProperty("capture.google.accounts.url", signIn.getUrl());
            System.setProperty("capture.microsoft.login.url", signIn.getUrl());
        }
        return signIn;
    }

    /** The one Graph stand-in of the JVM: the program reads its address (capture.graph.url) once. */
    static synchronized GraphServer graph() throws Exception {
        if (graph == null) {
            graph = new GraphServer(0, signIn());
            System.setProperty("capture.graph.url", graph.getUrl());
        }
        return graph;
    }

    /** A workspace with a Subject index field; returns { workspaceID, fieldID }. */
    static String[] workspace() throws Exception {
        ImportSupport.configure(FolderImportIT.ROOT.getPath());
        String workspaceID = ImportSupport.workspace();
        String field = ImportSupport.workspaces()
                .createIndexDefinition(workspaceID, "Subject", IndexDefinitionEntity.FT_ALPHA_NUMERIC, true).getIndexFieldID();
        return new String[] { workspaceID, field };
    }

    /** Body file, attachments by masks (*.txt, *.pdf but not secret*), nested mail, the whole EML; subjects with "Invoice". */
    static EmailSourceConfiguration config(String account, String folder) {
        EmailSourceConfiguration config = new EmailSourceConfiguration();
        config.setFolderList(new ArrayList<>(List.of(folder)));
        config.setEmailAccounts(new ArrayList<>(List.of(account)));
        config.setAppClientId(APP);
        config.setIncludeMessageBodyFile(true);
        config.setIncludeEntireEMLFile(true);
        config.setAttachmentsMask("*.txt, *.pdf");
        config.setAttachmentsExcludeMask("secret*");
        config.setProcessAttachedEmail(true);
        config.setFilterSubjectEnabled(true);
        config.setFilterSubject("Invoice");
        config.setPostProcessingSuccessOption(EmailSourceConfiguration.POST_PROCESSING_MOVE);
        config.setPostProcessingSuccessMoveFolder("Processed");
        return config;
    }

    /** Creates the job offline, stores the accounts' credentials (passwords in account order) and the application's, then puts it online. */
    static ImportJob create(String[] workspace, EmailSourceConfiguration config, String prefix, String... passwords)
            throws Exception {
        ImportJob job = ImportSupport.job(workspace[0], EmailSource.class.getName(), config, prefix);
        job.getFieldMappings().put(workspace[1], new FieldMappingInfo("%SUBJECT%"));
        job.setIsJobOnline(false);
        ImportManagerSessionRemote imports = ImportSupport.imports("captureworkspace");
        job = imports.createImportJob(job);
        for (int i = 0; i < passwords.length; i++) {
            String account = config.getEmailAccounts().get(i);
            ImportSupport.workspaces().createPasswordCredential(workspace[0], job.getJobID(), account, account,
                    passwords[i].toCharArray());
        }
        ImportSupport.workspaces().createPasswordCredential(workspace[0], job.getJobID(), APP, CLIENT_ID,
                CLIENT_SECRET.toCharArray());
        job.setIsJobOnline(true);
        ImportSupport.imports("captureworkspace").updateImportJob(job);
        return job;
    }

    static void delete(String[] workspace, ImportJob job) throws Exception {
        ImportSupport.imports("captureworkspace").deleteImportJob(workspace[0], job.getJobID());
    }

    /** A message with a body, attachments of which two match the masks, and an attached message (as mail clients attach it) with a file. */
    static byte[] message(String to, String subject) throws Exception {
        Session session = Session.getInstance(new Properties());
        MimeMessage nested = new MimeMessage(session);
        nested.setSubject("forwarded");
        nested.setContent(multipart(text("see attached"), file("nested.txt", "nested")));
        nested.saveChanges();
        MimeBodyPart attached = new MimeBodyPart();
        attached.setContent(nested, "message/rfc822");
        attached.setFileName("forwarded.eml");
        attached.setDisposition(MimeBodyPart.ATTACHMENT);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("alice@example.com", "Alice"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject);
        message.setSentDate(new java.util.Date());
        message.setContent(multipart(text("Please find the papers attached."), file("a.txt", "first"),
                file("b.pdf", "%PDF-1.4 second"), file("c.exe", "no"), file("secret.txt", "no"), attached));
        message.saveChanges();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(bytes);
        return bytes.toByteArray();
    }

    static MimeMultipart multipart(MimeBodyPart... parts) throws Exception {
        MimeMultipart multipart = new MimeMultipart();
        for (MimeBodyPart part : parts) {
            multipart.addBodyPart(part);
        }
        return multipart;
    }

    static MimeBodyPart text(String body) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(body);
        return part;
    }

    static MimeBodyPart file(String name, String content) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(content.getBytes(StandardCharsets.UTF_8),
                "application/octet-stream")));
        part.setFileName(name);
        part.setDisposition(MimeBodyPart.ATTACHMENT);
        return part;
    }
}
