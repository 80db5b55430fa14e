/*
 * Drives the admin console's job pages over HTTP, then checks their effect outside the pages.
 * Remote session beans read back what a save stored, files dropped into import folders become
 * batches, and processors run on batches built by ProcessorBatches. Each test first signs in and
 * opens a workspace through openNewWorkspace or openWorkspace. Every later step reads the
 * inherited page field, which holds the page last seen. The helpers form, option, link and row all
 * parse that page, so each must be called after the page it inspects was fetched and before the
 * next request replaces it.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.docconverter.DocumentConversionManagerSessionRemote;
import oracle.odc.docconverterprocessor.DocumentConverterProcessor;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;
import oracle.odc.xsltransformation.XslTransformationBatchProcessor;
import oracle.odc.xsltransformation.XslTransformationJob;
import oracle.odc.xsltransformation.XslTransformationJobManagerSessionRemote;
import stubs.mail.SignInServer;

/**
 * Job: the admin console's job screens, driven as a browser does (GET a page, POST its form with
 * javax.faces.ViewState) in a workspace made and opened on the console: import jobs (screen 10), recognition settings
 * (11), document converter jobs (12), XSL transformation jobs (13).
 */
class AdminJobsIT extends ConsoleBrowser {



    @Test
    void folderListFileAndMailImportJobsAreMadeWithPasswordAccountsOrAccountsAuthorizedBySignIn() throws Exception {
        // A random eight-character suffix gives each run its own folder under target/import-root,
        // so files left there by earlier runs or by other tests are not picked up by this job.
        File folder = new File("target/import-root", "admin-" + UUID.randomUUID().toString().substring(0, 8)).getAbsoluteFile();
        folder.mkdirs();
        // ImportSupport is given the shared parent directory rather than this test's folder; the
        // job itself names the subfolder.
        ImportSupport.configure(folder.getParent());
        // The sign-in stub is kept so that, later in the test, it can issue the authorization code
        // that completes the mail account.
        SignInServer signIn = CloudMailSupport.signIn();
        CloudMailSupport.graph();
        openNewWorkspace();
        // Every job made in this test starts with this random token, and the final check that all
        // of them are gone searches for it.
        String job = "imp-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/importJobs.jspx");
        // Add answers with a 302 to the job page rather than drawing the job itself, so the job
        // page is then fetched with open.
        assertEquals(302, post("/faces/importJobs.jspx", "j", "add=Add").statusCode(), page);
        open("/faces/importJob.jspx");
        String general = "jobName=" + job + "&description=folder&batchPrefix=F&importFrequency=3600";
        // The first post sends only the general fields and the chosen source with Apply. The
        // folder-specific fields go in a second request, after the page has been redrawn for that
        // source.
        post("/faces/importJob.jspx", "g", general + "&source=oracle.odc.importprocessor.folder.FolderSource&apply=Apply");
        // A 302 after Save means the job was accepted and the console moved back to the list. A
        // refused save is redrawn with 200, and the page text in the assertion message then shows
        // why.
        assertEquals(302, post("/faces/importJob.jspx", "g", general + "&source=oracle.odc.importprocessor.folder.FolderSource&folder="
                + CaptureClient.encode(folder.getPath()) + "&fileMasks=*.pdf&processSubfolders=on&readyFile=ready.txt&batchCreation=1"
                + "&maxFiles=5&primarySortType=FileName&primarySortOrder=Descending&postProcessing=2&filePrefix=done_&save=Save").statusCode(), page);
        assertTrue(open("/faces/importJobs.jspx").contains("<td>folder</td>"), page);
        // row finds the selection key by the description column, because the descriptions here are
        // unique while the job names share the random token.
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "folder") + "&edit=Edit");
        open("/faces/importJob.jspx");
        // Each fragment is the markup of one saved setting as redrawn on the edit page, so a value
        // lost on save or reload fails with its own message.
        for (String shown : new String[] { "name=\"processSubfolders\" checked", "name=\"readyFile\" value=\"ready.txt\"",
                "<option value=\"1\" selected=\"selected\">One batch per folder", "name=\"maxFiles\" value=\"5\"",
                "<option value=\"FileName\" selected=\"selected\">", "<option value=\"Descending\" selected=\"selected\">",
                "<option value=\"2\" selected=\"selected\">Add a prefix", "name=\"filePrefix\" value=\"done_\"" }) {
            assertTrue(page.contains(shown), shown + " in " + page);
        }
        open("/faces/importJobs.jspx");
        post("/faces/importJobs.jspx", "j", "add=Add");
        open("/faces/importJob.jspx");
        // general is reassigned rather than appended to, so none of the folder job's fields are
        // carried into the list-file job's posts.
        general = "jobName=" + job + "-list&description=list&batchPrefix=L&importFrequency=3600&source=oracle.odc.importprocessor.listfile.ListFileSource";
        post("/faces/importJob.jspx", "g", general + "&apply=Apply");
        // fieldDelimiter is sent percent-encoded: %2C is a comma.
        assertEquals(302, post("/faces/importJob.jspx", "g", general + "&listFileFolder=" + CaptureClient.encode(folder.getPath())
                + "&listFileMasks=*.lst&fieldDelimiter=%2C&maxFieldsPerRecord=3&save=Save").statusCode(), page);
        assertTrue(open("/faces/importJobs.jspx").contains("<td>list</td>"), page);

        // a mail job reading Microsoft Graph, its account authorized through the sign-in page
        post("/faces/importJobs.jspx", "j", "add=Add");
        open("/faces/importJob.jspx");
        general = "jobName=" + job + "-mail&description=mail&batchPrefix=M&importFrequency=3600&source=oracle.odc.importprocessor.email.EmailSource";
        post("/faces/importJob.jspx", "g", general + "&apply=Apply");
        // The mail form is built up over several Apply posts. Connection type, security and folder
        // go first, then the service type, tenant and client credentials, each on the page redrawn
        // by the previous post.
        String mail = general + "&connectionType=MS_GRAPH&security=SSL_TLS&folderList=Inbox";
        post("/faces/importJob.jspx", "g", mail + "&apply=Apply");
        mail += "&serviceType=2&tenant=tenant-1&clientID=" + CloudMailSupport.CLIENT_ID + "&clientSecret=" + CloudMailSupport.CLIENT_SECRET;
        post("/faces/importJob.jspx", "g", mail + "&apply=Apply");
        // launchOAuthFlow makes the page emit a showAuthDialog script call that carries the
        // authorization URL, and the regex below pulls that URL out of the page.
        post("/faces/importJob.jspx", "g", mail + "&launchOAuthFlow=x");
        Matcher authorize = Pattern.compile("showAuthDialog\\(\"([^\"]*)\"\\)").matcher(page);
        assertTrue(authorize.find(), page);
        // The URL must begin with the configured login address, then the tenant posted above
        // (tenant-1), then the v2.0 authorize path.
        assertTrue(authorize.group(1).startsWith(System.getProperty("capture.microsoft.login.url") + "/tenant-1/oauth2/v2.0/authorize?"), authorize.group(1));
        assertTrue(page.contains("function showAuthDialog(url)") && page.contains("var auth = window.open(url, \"authorization\");"), page);
        // The redirect that the sign-in server would send the browser back to is built by hand
        // here, with a code the stub issues for the mailbox account.
        String redirect = CaptureClient.BASE + "/faces/completeAuthorization?code=" + signIn.authorizationCode("reader@example.com");
        // client.get takes a path, so the base address is cut off the front of the full redirect
        // URL.
        HttpResponse<String> back = client.get(redirect.substring(CaptureClient.BASE.length()));
        // The completion page is checked both for its text and for an HTML content type, since it
        // is what the popup window shows.
        assertTrue(back.body().contains("<body>Authorization complete.</body>")
                && back.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), back.body());
        // The whole redirect URL is posted back in authCodeReceived, as the dialog's script would
        // post it, and the page then lists the signed-in account.
        post("/faces/importJob.jspx", "g", mail + "&authCodeReceived=" + CaptureClient.encode(redirect));
        assertTrue(page.contains("<td>reader@example.com</td>"), page);
        assertEquals(302, post("/faces/importJob.jspx", "g", mail + "&save=Save").statusCode(), page);

        open("/faces/importJobs.jspx");
        // Reopening the saved mail job checks that the authorized account and the tenant were
        // stored, not just held in the page.
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "mail") + "&edit=Edit");
        assertTrue(open("/faces/importJob.jspx").contains("<td>reader@example.com</td>"), page);
        assertTrue(page.contains("value=\"tenant-1\""), page);

        // a mail job reading IMAP with a password account, whose password its edit dialog shows again
        open("/faces/importJobs.jspx");
        post("/faces/importJobs.jspx", "j", "add=Add");
        open("/faces/importJob.jspx");
        general = "jobName=" + job + "-imap&description=imap&batchPrefix=I&importFrequency=3600&source=oracle.odc.importprocessor.email.EmailSource";
        post("/faces/importJob.jspx", "g", general + "&apply=Apply");
        // The IMAP form carries the first filter row's switch and search text, the attachment
        // mask, the body and whole-message options and a success folder named Done. All of these
        // are checked again after reopening.
        mail = general + "&connectionType=IMAP&serverName=localhost&port=143&security=NONE&folderList=INBOX&protocol=POP3"
                + "&filters%3A1%3Afilter=on&filters%3A1%3AsearchText=invoice&searchOperator=1&attachmentsMask=*.pdf&includeMessageBodyFile=on"
                + "&includeMessageBodyOption=1&includeEntireEMLFile=on&noteMasks=8&successOption=1&successFolder=Done";
        // Add Account opens a dialog posted as form e. The password and then its confirmation are
        // sent in two posts, and the second, with OK, closes the dialog.
        post("/faces/importJob.jspx", "g", mail + "&addAccount=Add");
        post("/faces/importJob.jspx", "e", "account=reader&password=secret1");
        post("/faces/importJob.jspx", "e", "account=reader&confirmPassword=secret1&accountOK=OK");
        assertEquals(302, post("/faces/importJob.jspx", "g", mail + "&save=Save").statusCode(), page);
        open("/faces/importJobs.jspx");
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "imap") + "&edit=Edit");
        open("/faces/importJob.jspx");
        for (String shown : new String[] { "<option value=\"POP3\" selected=\"selected\">", "name=\"filters:1:filter\" checked",
                "name=\"filters:1:searchText\" value=\"invoice\"", "name=\"attachmentsMask\" value=\"*.pdf\"",
                "name=\"includeEntireEMLFile\" checked", "<option value=\"1\" selected=\"selected\">as .eml",
                "value=\"8\" type=\"checkbox\" checked", "<option value=\"1\" selected=\"selected\">Move",
                "name=\"successFolder\" value=\"Done\"" }) {
            assertTrue(page.contains(shown), shown + " in " + page);
        }
        // Editing account row 0 redraws the dialog with the stored password in its value
        // attribute.
        post("/faces/importJob.jspx", "g", mail + "&emailAccounts%3Aselect=0&editAccount=Edit");
        assertTrue(page.contains("name=\"password\" value=\"secret1\""), page);
        // the document order chosen (attachments, the body as .eml, the whole message; the options are the entries of the
        // body text, the body as .eml, attachments, the whole message) is shown first in its order, and an unchanged
        // Save as a browser posts the page keeps it
        open("/faces/importJob.jspx");
        // Three of the four document-order options are chosen, in the order 2, 1, 3, and are
        // posted together with the rest of the page as drawn.
        assertEquals(302, postAsDrawn("/faces/importJob.jspx", "g", "docOrders=2&docOrders=1&docOrders=3&save=Save").statusCode(), page);
        // Two reopen-and-save rounds check that a save without changes neither reorders nor drops
        // the choice. Each time the chosen options, marked with a star, come first in 2, 1, 3
        // order, and the unchosen 0 follows.
        for (int save = 0; save < 2; save++) {
            open("/faces/importJobs.jspx");
            post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "imap") + "&edit=Edit");
            open("/faces/importJob.jspx");
            assertEquals(List.of("2*", "1*", "3*", "0"), options("docOrders"));
            assertEquals(302, postAsDrawn("/faces/importJob.jspx", "g", "save=Save").statusCode(), page);
        }

        open("/faces/importJobs.jspx");
        // All four jobs are selected in one request by repeating the importJobs:select field, once
        // per row key, and are deleted together.
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "folder") + "&importJobs%3Aselect="
                + row("importJobs", "list") + "&importJobs%3Aselect=" + row("importJobs", "mail") + "&importJobs%3Aselect="
                + row("importJobs", "imap") + "&delete=Delete");
        // Delete only asks first; the confirmation dialog, form d, must be answered Yes before the
        // jobs are removed.
        post("/faces/importJobs.jspx", "d", "pDelJob%3Ayes=Yes");
        // Every job name begins with the shared token, so its absence from the list shows that all
        // four were removed.
        assertFalse(open("/faces/importJobs.jspx").contains(job), page);
    }

    @Test
    void recognitionJobsAreAddedTheirSymbologiesPatchCodesDocumentTypeAndSeparatorsSavedAndDeleted() throws Exception {
        String workspaceID = openNewWorkspace();
        // The document type is made through the workspace manager bean rather than the console,
        // after signing the bean client in as the workspace user.
        CaptureHost.login("captureworkspace");
        String invoice = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class)
                .createDocumentType(workspaceID, "Invoice", null).getDocTypeID();
        open("/faces/recognitionJobs.jspx");
        // The new-job form n creates the job, and the list then shows its description.
        post("/faces/recognitionJobs.jspx", "n", "newJobName=barcodes&newJobDescription=scans&add=Add");
        assertTrue(page.contains("<td>scans</td>"), page);
        // The job is opened by posting its link's client id as a field name, which is how a
        // command link is submitted.
        post("/faces/recognitionJobs.jspx", "j", CaptureClient.encode(link("recognitionJobs", "barcodes")) + "=x");
        // defaultDocType takes the document type's ID, not its name. patchCodes:0:barCode is
        // written already percent-encoded, as form expects of every changed field name.
        String settings = "decoder=1&autoDetect1D=1&twoD=20&patchCodes%3A0%3AbarCode=SEP1&dynamicDocType=2&batchOrganization=1&defaultDocType=" + invoice;
        // form adds every other field of form s as drawn, so settings not named here keep their
        // shown values.
        post("/faces/recognitionJobs.jspx", "s", form("s", settings + "&save=Save"));

        // Add Separator is posted with the current settings and answers 302, leading to the
        // separator page.
        assertEquals(302, post("/faces/recognitionJobs.jspx", "s", form("s", settings + "&addSeparator=x")).statusCode(), page);
        open("/faces/separator.jspx");
        post("/faces/separator.jspx", "g", "name=Cover&addRule=Add");
        // The rule dialog, form e, gives the rule a name and a patch code and is closed with Ok
        // before the separator is saved.
        post("/faces/separator.jspx", "e", "ruleName=first&patchCode=II&pRule%3Aok=Ok");
        assertTrue(open("/faces/separator.jspx").contains("<td>first</td>"), page);
        // Saving the separator redirects back, and the job is then saved again with its settings.
        assertEquals(302, post("/faces/separator.jspx", "g", "name=Cover&save=Save").statusCode(), page);
        open("/faces/recognitionJobs.jspx");
        post("/faces/recognitionJobs.jspx", "s", form("s", settings + "&save=Save"));

        open("/faces/recognitionJobs.jspx");
        post("/faces/recognitionJobs.jspx", "j", CaptureClient.encode(link("recognitionJobs", "barcodes")) + "=x");
        // The checkbox ids carry a generated row index, so a pattern matches them where a fixed
        // string could not.
        assertTrue(Pattern.compile("id=\"autoDetect1D:\\d+\" value=\"1\" type=\"checkbox\" checked").matcher(page).find(), page);
        assertTrue(Pattern.compile("id=\"twoD:\\d+\" value=\"20\" type=\"checkbox\" checked").matcher(page).find(), page);
        assertTrue(page.contains("value=\"SEP1\""), page);
        assertTrue(page.contains(">Cover</a>"), page);
        // dynamicDocType=2 is redrawn as Separator page, and the default type is redrawn by its
        // ID; both are selected.
        assertTrue(page.contains("<option value=\"2\" selected=\"selected\">Separator page</option>"), page);
        assertTrue(page.contains("<option value=\"" + invoice + "\" selected=\"selected\">Invoice</option>"), page);

        // The separator's delete link has the same client id as its edit link with only the last
        // part changed. It is therefore derived from the edit link found by the separator's name.
        post("/faces/recognitionJobs.jspx", "s", form("s", settings + "&" + CaptureClient.encode(link("separators", "Cover").replace(":editSeparator", ":deleteSeparator")) + "=Delete"));
        post("/faces/recognitionJobs.jspx", "s", form("s", settings + "&save=Save"));
        open("/faces/recognitionJobs.jspx");
        post("/faces/recognitionJobs.jspx", "j", CaptureClient.encode(link("recognitionJobs", "barcodes")) + "=x");
        assertFalse(page.contains(">Cover</a>"), page);
        // The job's delete link is derived the same way, from its open link.
        post("/faces/recognitionJobs.jspx", "j", CaptureClient.encode(link("recognitionJobs", "barcodes").replace(":open", ":delete")) + "=Delete");
        assertFalse(open("/faces/recognitionJobs.jspx").contains("barcodes"), page);
    }

    @Test
    void listFileJobMadeOnTheConsoleImportsIntoARecognitionJobMadeThere() throws Exception {
        File folder = new File("target/import-root", "admin-" + UUID.randomUUID().toString().substring(0, 8)).getAbsoluteFile();
        folder.mkdirs();
        ImportSupport.configure(folder.getParent());
        String workspaceID = openNewWorkspace();
        // The document type and index field are made through ImportSupport's workspace manager
        // rather than on the console.
        WorkspaceManagerSessionRemote workspaces = ImportSupport.workspaces();
        String invoice = workspaces.createDocumentType(workspaceID, "Invoice", null).getDocTypeID();
        workspaces.createIndexDefinition(workspaceID, "Number", IndexDefinitionEntity.FT_ALPHA_NUMERIC, true);
        open("/faces/recognitionJobs.jspx");
        post("/faces/recognitionJobs.jspx", "n", "newJobName=invoices&add=Add");
        post("/faces/recognitionJobs.jspx", "j", CaptureClient.encode(link("recognitionJobs", "invoices")) + "=x");
        // The final query looks for a document of this default type, Invoice, in a ready batch.
        String settings = "decoder=0&univ2D=21&online=on&dynamicDocType=0&defaultDocType=" + invoice;
        // The separator is added before the job's first save, with the job settings as they stand.
        post("/faces/recognitionJobs.jspx", "s", form("s", settings + "&addSeparator=x"));
        open("/faces/separator.jspx");
        post("/faces/separator.jspx", "g", "name=Sheet&addRule=Add");
        post("/faces/separator.jspx", "e", "ruleName=patch&patchCode=I&pRule%3Aok=Ok");
        assertEquals(302, post("/faces/separator.jspx", "g", "name=Sheet&save=Save").statusCode(), page);
        open("/faces/recognitionJobs.jspx");
        post("/faces/recognitionJobs.jspx", "s", form("s", settings + "&save=Save"));

        // the source first, then the name
        String prefix = ImportSupport.unique("C");
        open("/faces/importJobs.jspx");
        post("/faces/importJobs.jspx", "j", "add=Add");
        open("/faces/importJob.jspx");
        // Before a source is chosen, the job page draws no jobName field.
        assertFalse(page.contains("name=\"jobName\""), page);
        post("/faces/importJob.jspx", "g", "source=oracle.odc.importprocessor.listfile.ListFileSource&apply=Apply");
        // %7C is a pipe, the list's field delimiter. With two fields per record and the document
        // in field 2, the line INV-9|page1.png names page1.png as the document and leaves INV-9 as
        // field 1. Post-processing 1 with the extension done turns batch.lst into batch.done.
        String general = "source=oracle.odc.importprocessor.listfile.ListFileSource&jobName=" + prefix + "&online=on&batchPrefix=" + prefix
                + "&description=console&importFrequency=30&listFileFolder=" + CaptureClient.encode(folder.getPath()) + "&listFileMasks=*.lst&fieldDelimiter=%7C"
                + "&maxFieldsPerRecord=2&documentFieldPosition=2&listFileBatchCreation=0&listFilePostProcessing=1&listFileExtension=done"
                + "&batchProcessor=oracle.odc.recognitionprocessor.RecognitionProcessor";
        post("/faces/importJob.jspx", "g", general + "&apply=Apply");
        // After Apply with the recognition processor chosen, the processor-job list offers the job
        // made above. Its option value is what batchProcessorJob takes.
        Matcher job = Pattern.compile("<option value=\"([^\"]+)\">invoices</option>").matcher(page);
        assertTrue(job.find(), page);
        general += "&batchProcessorJob=" + job.group(1);
        // Editing mapping row 0 offers list fields such as %FIELD_1%. In the posted value, %25
        // encodes each percent sign.
        post("/faces/importJob.jspx", "g", general + "&mappings%3Aselect=0&editMapping=Edit");
        assertTrue(page.contains("<option value=\"%FIELD_1%\">"), page);
        post("/faces/importJob.jspx", "m", "mappingValue=%25FIELD_1%25&pEditMapping%3Aok=Ok");
        assertTrue(page.contains("<td>%FIELD_1%</td>"), page);
        assertEquals(302, post("/faces/importJob.jspx", "g", general + "&save=Save").statusCode(), page);

        open("/faces/importJobs.jspx");
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "console") + "&edit=Edit");
        open("/faces/importJob.jspx");
        // Reopening shows the document field position, the chosen recognition job, the mapping and
        // the rename option as saved.
        assertTrue(page.contains("name=\"documentFieldPosition\" value=\"2\""), page);
        assertTrue(page.contains("<option value=\"" + job.group(1) + "\" selected=\"selected\">invoices</option>"), page);
        assertTrue(page.contains("<td>%FIELD_1%</td>"), page);
        assertTrue(page.contains("<option value=\"1\" selected=\"selected\">Change the extension</option>"), page);
        // a second list-file job of that name is refused on its page
        open("/faces/importJobs.jspx");
        post("/faces/importJobs.jspx", "j", "add=Add");
        open("/faces/importJob.jspx");
        post("/faces/importJob.jspx", "g", "source=oracle.odc.importprocessor.listfile.ListFileSource&apply=Apply");
        // The only change is the lower-cased value. Both the job name and the batch prefix are
        // followed by & in general, so replace changes both. A 200 rather than a 302, with
        // Duplicate job name on the page, shows that the name check ignores case.
        assertEquals(200, post("/faces/importJob.jspx", "g", general.replace(prefix + "&", prefix.toLowerCase() + "&") + "&save=Save").statusCode(), page);
        assertTrue(page.contains("Duplicate job name"), page);

        // The image is written before the list, so the file the list names is already in the
        // folder when the list is read.
        Files.write(new File(folder, "page1.png").toPath(), RecognitionSupport.page());
        Files.writeString(new File(folder, "batch.lst").toPath(), "INV-9|page1.png\n");
        // The renamed list shows the job has read it. The next wait then polls for a READY batch
        // of this prefix that holds an Invoice document.
        ImportSupport.await("the list renamed", () -> new File(folder, "batch.done").exists());
        // Batch names are matched with LIKE on the prefix followed by %, since each name begins
        // with the prefix.
        ImportSupport.await("a recognized invoice", () -> !ImportSupport.query("SELECT d.ECDOCUMENTID FROM ECDOCUMENTS d JOIN ECBATCHES b"
                + " ON d.ECBATCHID = b.ECID WHERE b.ECNAME LIKE ? AND d.ECDOCTYPEID = ? AND b.ECSTATE = " + BatchEntity.BATCH_STATE_READY,
                prefix + "%", invoice).isEmpty());
    }

    @Test
    void recognitionJobMadeOnTheConsoleSplitsTypesIndexesAndDropsBlankPagesOfAFolderImportedBatchThenCommits() throws Exception {
        // ImportSupport.unique gives the folder its own name per run.
        File folder = new File("target/import-root", ImportSupport.unique("admin-")).getAbsoluteFile();
        folder.mkdirs();
        ImportSupport.configure(folder.getParent());
        // The commit profile writes its text files and document images into this folder, which
        // committed reads at the end.
        File text = CommitSupport.folder("console-text");
        String workspaceID = openNewWorkspace();
        WorkspaceManagerSessionRemote workspaces = ImportSupport.workspaces();
        // Two document types and two index fields are made through the bean, so the console lists
        // them in its selects.
        for (String type : List.of("Invoice", "Receipt")) {
            workspaces.createDocumentType(workspaceID, type, null);
        }
        for (String field : List.of("Number", "Customer")) {
            workspaces.createIndexDefinition(workspaceID, field, IndexDefinitionEntity.FT_ALPHA_NUMERIC, false);
        }
        // a text commit profile writing the two fields, the document type and the document's file
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "addProfile=Add");
        open("/faces/commitProfile.jspx");
        String profile = "profileName=Text&commitDriver=oracle.odc.commit.TextFileCommitDriver&exportDriver=oracle.odc.export.TIFFMultiImage";
        // Apply with the text commit driver draws that driver's fields, and the select options
        // used next are read from the redrawn page.
        post("/faces/commitProfile.jspx", "g", form("g", profile + "&apply=Apply"));
        profile += "&docFolder=" + CaptureClient.encode(text.getPath()) + "&textFileFolder=" + CaptureClient.encode(text.getPath())
                + "&textFileExtension=txt&formatFields=" + option("formatFields", "Number") + "&formatFields=" + option("formatFields", "Customer")
                + "&formatFields=" + CaptureClient.encode(option("formatFields", "Document Type Name")) + "&formatFields=%3CFile+Name+%28relative+path%29%3E";
        assertEquals(302, post("/faces/commitProfile.jspx", "g", form("g", profile + "&save=Save")).statusCode(), page);

        // the job: three barcodes, each page's Number barcode splitting the batch, Type giving the document type
        open("/faces/recognitionJobs.jspx");
        post("/faces/recognitionJobs.jspx", "n", "newJobName=split&add=Add");
        post("/faces/recognitionJobs.jspx", "j", CaptureClient.encode(link("recognitionJobs", "split")) + "=x");
        // At most three barcodes are read per page.
        String job = "decoder=0&univ2D=21&maxBarcodes=3&online=on";
        // Each add post adds one row and goes through form, so rows already added and the job
        // settings are carried on. The seven posts give three barcode rows, two type mappings and
        // two job fields.
        for (String add : List.of("addBarcode", "addBarcode", "addBarcode", "addDocTypeMapping", "addDocTypeMapping", "addJobField", "addJobField")) {
            post("/faces/recognitionJobs.jspx", "s", form("s", job + "&" + add + "=x"));
        }
        // Row 0, Type, uses rule 2 with INV|REC (%7C is a pipe). Row 1, Number, uses rule 1 with
        // N#### (%23 is #). Row 2, Customer, uses rule 0 with 4. Page values such as N1001 and
        // C001 fit the last two.
        job += "&barcodes%3A0%3AbarcodeName=Type&barcodes%3A0%3AvalidationRule=2&barcodes%3A0%3AvalidationRegularExpression=INV%7CREC"
                + "&barcodes%3A1%3AbarcodeName=Number&barcodes%3A1%3AvalidationRule=1&barcodes%3A1%3AvalidationMask=N%23%23%23%23"
                + "&barcodes%3A2%3AbarcodeName=Customer&barcodes%3A2%3AvalidationRule=0&barcodes%3A2%3AvalidationLength=4";
        // Apply names the barcodes, so the barcode selects read by option below list Type and
        // Number.
        post("/faces/recognitionJobs.jspx", "s", form("s", job + "&apply=x"));
        // batchOrganization=2 is shown later as Barcode value on each page. With Number as the
        // splitting barcode, both receipt pages, each carrying N1002, stay in one document. The
        // mapping value rec is lower case while the page carries REC, yet the committed line still
        // names Receipt.
        job += "&batchOrganization=2&multiPageDocBarcode=" + option("multiPageDocBarcode", "Number") + "&dynamicDocType=1&docTypeBarCode="
                + option("docTypeBarCode", "Type") + "&docTypeMappings%3A0%3AmappingValue=INV&docTypeMappings%3A0%3AmappingDocType="
                + option("docTypeMappings:0:mappingDocType", "Invoice") + "&docTypeMappings%3A1%3AmappingValue=rec&docTypeMappings%3A1%3AmappingDocType="
                + option("docTypeMappings:1:mappingDocType", "Receipt") + "&jobFields%3A0%3AindexDef=" + option("jobFields:0:indexDef", "Number")
                + "&jobFields%3A0%3AautoPopulate=1&jobFields%3A0%3ApopulateValue=Number&jobFields%3A1%3AindexDef="
                + option("jobFields:1:indexDef", "Customer") + "&jobFields%3A1%3AautoPopulate=1&removeBlankPages=on&blankPageThreshold=15000"
                + "&processor=oracle.odc.commitprocessor.CommitProcessor";
        // a field filled from a barcode that the job does not have is refused
        post("/faces/recognitionJobs.jspx", "s", form("s", job + "&jobFields%3A1%3ApopulateValue=Cust&save=Save"));
        // Cust names no barcode of the job, and the page answers with this message. With Customer
        // the message no longer appears.
        assertTrue(page.contains("A job field needs a metadata field"), page);
        post("/faces/recognitionJobs.jspx", "s", form("s", job + "&jobFields%3A1%3ApopulateValue=Customer&save=Save"));
        assertFalse(page.contains("A job field needs a metadata field"), page);
        open("/faces/recognitionJobs.jspx");
        post("/faces/recognitionJobs.jspx", "j", CaptureClient.encode(link("recognitionJobs", "split")) + "=x");
        assertTrue(page.contains("<option value=\"2\" selected=\"selected\">Number</option>") && page.contains("value=\"Customer\"")
                && page.contains("<option value=\"2\" selected=\"selected\">Barcode value on each page</option>"), page);

        String prefix = ImportSupport.unique("S");
        open("/faces/importJobs.jspx");
        post("/faces/importJobs.jspx", "j", "add=Add");
        open("/faces/importJob.jspx");
        String general = "source=oracle.odc.importprocessor.folder.FolderSource&jobName=" + prefix + "&online=on&batchPrefix=" + prefix
                + "&importFrequency=30&folder=" + CaptureClient.encode(folder.getPath()) + "&fileMasks=*.tif"
                + "&batchProcessor=oracle.odc.recognitionprocessor.RecognitionProcessor";
        // The folder job's form is applied twice with the same fields before the processor job
        // list is read for split.
        post("/faces/importJob.jspx", "g", form("g", general + "&apply=Apply"));
        post("/faces/importJob.jspx", "g", form("g", general + "&apply=Apply"));
        general += "&batchProcessorJob=" + option("batchProcessorJob", "split");
        assertEquals(302, post("/faces/importJob.jspx", "g", form("g", general + "&save=Save")).statusCode(), page);

        // pages: an invoice, a blank page, a receipt of two pages (grey, each stored by the import as a JPEG page whose
        // size tells a blank one)
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        // The file is written under a .tmp name and renamed once complete, so the *.tif mask
        // cannot match a half-written scan.
        File scan = new File(folder, "scan.tmp");
        try (ImageOutputStream out = ImageIO.createImageOutputStream(scan)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            // The pages are an invoice with type, number and customer barcodes, a blank page, a
            // receipt with all three, and a second receipt page with only its number, which joins
            // the receipt through the Number split.
            for (byte[] png : List.of(RecognitionSupport.page("INV", "N1001", "C001"), RecognitionSupport.page(),
                    RecognitionSupport.page("REC", "N1002", "C002"), RecognitionSupport.page("N1002"))) {
                // Each PNG is decoded to an image and appended as one page of the sequence.
                writer.writeToSequence(new IIOImage(ImageIO.read(new ByteArrayInputStream(png)), null, null), null);
            }
            writer.endWriteSequence();
        }
        scan.renameTo(new File(folder, "scan.tif"));
        // Two committed lines are expected, one per document.
        ImportSupport.await("the committed text file", () -> committed(text).size() == 2);
        List<String> lines = committed(text);
        assertTrue(lines.get(0).startsWith("N1001,C001,Invoice,") && lines.get(1).startsWith("N1002,C002,Receipt,"), lines.toString());
        // The invoice file has one page and the receipt file two, so the blank page was dropped
        // rather than committed.
        assertEquals(List.of(1, 2), List.of(CommitSupport.tiffPages(new File(text, lines.get(0).split(",")[3])),
                CommitSupport.tiffPages(new File(text, lines.get(1).split(",")[3]))));
    }

    /**
     * The fields the form of the page last seen sends as it is shown (its inputs, the checked boxes and each list's
     * chosen option), with those given in place of theirs: what a browser sends.
     */
    private String form(String form, String changes) {
        // The form's markup runs from its opening tag to the first </form> after it. If the form
        // is absent, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        String html = page.substring(page.indexOf("<form id=\"" + form + "\""));
        html = html.substring(0, html.indexOf("</form>"));
        // Changed names are taken exactly as written before the =. Callers must therefore write
        // them already percent-encoded so they match CaptureClient.encode of the drawn names, e.g.
        // patchCodes%3A0%3AbarCode for patchCodes:0:barCode.
        Set<String> changed = Arrays.stream(changes.split("&")).map(f -> f.split("=")[0]).collect(Collectors.toSet());
        // The given changes come first, and the drawn fields are appended after them.
        StringBuilder fields = new StringBuilder(changes);
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(html);
        while (input.find()) {
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(input.group(1));
            Matcher value = Pattern.compile(" value=\"([^\"]*)\"").matcher(input.group(1));
            // A checkbox counts only when drawn checked. One drawn checked without a value
            // attribute is sent as on.
            boolean box = input.group(1).contains("type=\"checkbox\"");
            // Skipped are names already in the changes, the hidden field named after the form
            // itself, javax.faces fields such as the view state, submit buttons (the changes name
            // the button pressed) and unchecked boxes.
            if (name.find() && !changed.contains(CaptureClient.encode(name.group(1))) && !name.group(1).equals(form)
                    && !name.group(1).startsWith("javax.faces") && !input.group(1).contains("type=\"submit\"")
                    && (!box || input.group(1).contains("checked"))) {
                // Attribute values are HTML-unescaped before encoding, so &amp; in a drawn value
                // is sent as a plain &.
                fields.append("&" + CaptureClient.encode(name.group(1)) + "=" + CaptureClient.encode(value.find() ? unescape(value.group(1)) : box ? "on" : ""));
            }
        }
        // DOTALL lets the options span lines, and the lazy .*? stops each match at the first
        // </select>.
        Matcher select = Pattern.compile("<select([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(html);
        while (select.find()) {
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(select.group(1));
            Matcher chosen = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(select.group(2));
            Matcher first = Pattern.compile("<option value=\"([^\"]*)\"").matcher(select.group(2));
            // With nothing selected, a single select sends its first option, as a browser does,
            // while a multiple select sends nothing.
            String value = chosen.find() ? chosen.group(1) : !select.group(1).contains("multiple") && first.find() ? first.group(1) : null;
            if (name.find() && !changed.contains(CaptureClient.encode(name.group(1))) && value != null) {
                fields.append("&" + CaptureClient.encode(name.group(1)) + "=" + CaptureClient.encode(unescape(value)));
                // chosen resumes from where its first find stopped, so each further selected
                // option of a multiple select is added as a repeated field.
                while (chosen.find()) {
                    fields.append("&" + CaptureClient.encode(name.group(1)) + "=" + CaptureClient.encode(unescape(chosen.group(1))));
                }
            }
        }
        return fields.toString();
    }

    /** The lines of the text files committed into the folder. */
    private static List<String> committed(File folder) {
        List<String> lines = new ArrayList<>();
        // A missing folder gives an empty list, so await can poll before the first commit. Only
        // .txt files are read, in the order listFiles returns them.
        for (File file : folder.exists() ? folder.listFiles((dir, name) -> name.endsWith(".txt")) : new File[0]) {
            try {
                lines.addAll(Files.readAllLines(file.toPath()));
            } catch (IOException e) {
                // The exception is rethrown unchecked, because the method declares no IOException
                // and is called from the lambda given to await.
                throw new UncheckedIOException(e);
            }
        }
        return lines;
    }

    private static String unescape(String html) {
        // &amp; is replaced last, so an escaped entity such as &amp;lt; becomes &lt; and is not
        // unescaped twice.
        return html.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    @Test
    void documentConverterJobIsAddedEditedAndDeleted() throws Exception {
        openNewWorkspace();
        String job = "dc-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/docConverterJobs.jspx");
        // Add redirects to the job page, which must show the script field.
        assertEquals(302, post("/faces/docConverterJobs.jspx", "j", "add=Add").statusCode(), page);
        assertTrue(open("/faces/docConverterJob.jspx").contains("name=\"script\""), page);
        assertEquals(302, post("/faces/docConverterJob.jspx", "g", "jobName=" + job + "&description=first&save=Save").statusCode(), page);
        assertTrue(open("/faces/docConverterJobs.jspx").contains("<td>first</td>"), page);

        // On this list each job's link id ends in :edit, and posting that id opens the job.
        assertEquals(302, post("/faces/docConverterJobs.jspx", "j", CaptureClient.encode(link("convertorJobs", job)) + "=x").statusCode(), page);
        assertTrue(open("/faces/docConverterJob.jspx").contains("value=\"" + job + "\""), page);
        // The second save changes only the description and turns online on; no redirect is
        // asserted here.
        post("/faces/docConverterJob.jspx", "g", "jobName=" + job + "&description=second&online=on&save=Save");
        assertTrue(open("/faces/docConverterJobs.jspx").contains("<td>second</td>"), page);

        // The delete link is the edit link's id with :delete. Unlike the import and XSL lists,
        // this list deletes without a confirmation post.
        post("/faces/docConverterJobs.jspx", "j", CaptureClient.encode(link("convertorJobs", job).replace(":edit", ":delete")) + "=Delete");
        assertFalse(open("/faces/docConverterJobs.jspx").contains(job), page);
    }

    @Test
    void xslTransformationJobIsAddedEditedAndDeleted() throws Exception {
        openNewWorkspace();
        String job = "xsl-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/xslTransformationJobs.jspx");
        assertEquals(302, post("/faces/xslTransformationJobs.jspx", "j", "add=Add").statusCode(), page);
        open("/faces/xslTransformationJob.jspx");
        assertEquals(302, post("/faces/xslTransformationJob.jspx", "g", "jobName=" + job + "&description=first&online=on&processDocuments=on&save=Save").statusCode(), page);
        assertTrue(open("/faces/xslTransformationJobs.jspx").contains("<td>first</td>"), page);

        // Only one job exists, so row key 0 selects it.
        assertEquals(302, post("/faces/xslTransformationJobs.jspx", "j", "xslJobs%3Aselect=0&edit=Edit").statusCode(), page);
        assertTrue(open("/faces/xslTransformationJob.jspx").contains("value=\"" + job + "\""), page);
        post("/faces/xslTransformationJob.jspx", "g", "jobName=" + job + "&description=second&processDocuments=on&save=Save");
        assertTrue(open("/faces/xslTransformationJobs.jspx").contains("<td>second</td>"), page);

        post("/faces/xslTransformationJobs.jspx", "j", "xslJobs%3Aselect=0&delete=Delete");
        // Deleting asks for confirmation in form d.
        post("/faces/xslTransformationJobs.jspx", "d", "pDelJob%3Ayes=Yes");
        assertFalse(open("/faces/xslTransformationJobs.jspx").contains(job), page);
    }

    @Test
    void documentConverterJobSelectsDocumentsConvertsExternallyAndRoutesErrorsAsSetOnTheConsole() throws Exception {
        // ProcessorBatches supplies the workspace instead of the console, and the test then opens
        // it on the console by name.
        ProcessorBatches batches = new ProcessorBatches("dc-console");
        // The workspace entity is found by ID among all loaded workspaces; get throws if none
        // matches.
        CaptureWorkspaceEntity workspace = batches.workspaces.loadWorkspaces().stream()
                .filter(w -> w.getWorkspaceID().equals(batches.workspaceID)).findFirst().get();
        DocumentTypeEntity invoice = new DocumentTypeEntity();
        invoice.setDocTypeName("Invoice");
        invoice.setWorkspaceEntity(workspace);
        batches.workspaces.createDocumentType(invoice);
        DocumentAttachmentTypeEntity scan = new DocumentAttachmentTypeEntity();
        scan.setName("Scan");
        scan.setWorkspace(workspace);
        batches.workspaces.createDocumentAttachmentType(scan);
        openWorkspace(workspace.getWorkspaceName());
        open("/faces/docConverterJobs.jspx");
        post("/faces/docConverterJobs.jspx", "j", "add=Add");
        open("/faces/docConverterJob.jspx");
        // documentTypes and attachmentTypes take the option values drawn for Invoice and Scan, and
        // /bin/sh is sent as %2Fbin%2Fsh. The error route renames with the prefix failed, sets
        // priority 9 and sends mail.
        String settings = "jobName=routed&description=console&online=on&documentTypes=" + option("documentTypes", "Invoice")
                + "&docFilter=on&filterPattern=*.pdf&attachmentTypes=" + option("attachmentTypes", "Scan")
                + "&attachmentFilterPattern=*.*&sor1=true&extConvFilterPattern=*.txt&extConvProgram=%2Fbin%2Fsh"
                + "&extConvMonitoringMethod=1&extConvSuccessReturnCode=3&extConvTimeout=5&processor=&processorJob=&renameStatus="
                + "&renamePrefix=done&renamePriority=&renameEmail=&errProcessor=&errProcessorJob=&errRenameStatus=&errRenamePrefix=failed"
                + "&errRenamePriority=9&errRenameEmail=ops%40example.com&script=";
        // the command line must name the input file
        post("/faces/docConverterJob.jspx", "g", settings + "&extConvCommandLine=-c+true&save=Save");
        // A command line that does not name <Input File> is refused, so the page is redrawn with
        // the field instead of redirecting.
        assertTrue(page.contains("name=\"extConvCommandLine\""), page);
        // The encoded value is <Input File> <Output File>.
        assertEquals(302, post("/faces/docConverterJob.jspx", "g", settings + "&extConvCommandLine=%3CInput+File%3E+%3COutput+File%3E&save=Save")
                .statusCode(), page);

        open("/faces/docConverterJobs.jspx");
        post("/faces/docConverterJobs.jspx", "j", CaptureClient.encode(link("convertorJobs", "routed")) + "=x");
        open("/faces/docConverterJob.jspx");
        assertTrue(page.contains("selected=\"selected\">Invoice</option>") && page.contains("selected=\"selected\">Scan</option>")
                && page.contains("value=\"/bin/sh\"") && page.contains("value=\"failed\"") && page.contains("value=\"ops@example.com\""), page);
        // The stored job is read back through the conversion manager bean as the workspace's first
        // job.
        CaptureHost.login("captureworkspace");
        DocConverterJob job = CaptureHost.lookup("DocumentConversionManagerSessionBean", DocumentConversionManagerSessionRemote.class)
                .loadDocumentConverterJobs(batches.workspaceID).get(0);
        // The expected values, in order, are: filter on, pattern, document type, attachment type,
        // external conversion on, command line, monitoring method 1, success code 3, timeout 5,
        // error priority 9 and the error mail address.
        assertEquals(List.of(true, "*.pdf", "Invoice", "Scan", true, "<Input File> <Output File>", 1, 3, 5, 9, "ops@example.com"),
                List.of(job.getDocFilter(), job.getFilterpattern(), job.getDocumentTypes().get(0).getDocTypeName(),
                        job.getAttachmentTypes().get(0).getName(), job.getExtConvEnabled(), job.getExtConvCommandLine(),
                        job.getExtConvMonitoringMethod(), job.getExtConvSuccessReturnCode(), job.getExtConvTimeout(),
                        job.getErrRenamePriority(), job.getErrRenameEmail()));

        // a document the job cannot read sends the batch on by the error route
        job.getDocumentTypes().clear();
        job.setDocFilter(false);
        CaptureHost.lookup("DocumentConversionManagerSessionBean", DocumentConversionManagerSessionRemote.class).updateDocumentConverterJob(job);
        batches.batch();
        // The document has a .bin name and a few bytes, and the run below ends in error on it.
        batches.document(null, "data.bin", "", new byte[] { 0, 1, 2, 3, 0, 0, 7 });
        BatchEntity batch = batches.run(DocumentConverterProcessor.class.getName(), job.getJobID());
        // The batch ends in the error state, renamed with the error prefix failed and given
        // priority 9, as set in the error route.
        assertEquals(BatchEntity.BATCH_STATE_ERROR, batch.getState().intValue());
        assertTrue(batch.getBatchName().startsWith("failed") && batch.getPriority() == 9, batch.getBatchName());
    }

    @Test
    void xslTransformationJobTransformsWithItsUploadedStylesheetParametersAndXPathMappingAsSetOnTheConsole() throws Exception {
        ProcessorBatches batches = new ProcessorBatches("xsl-console");
        // Total is a numeric index field, and its ID is matched against the document's index
        // values at the end.
        String total = batches.workspaces.createIndexDefinition(batches.workspaceID, "Total", IndexDefinitionEntity.FT_NUMERIC, false).getIndexFieldID();
        openWorkspace(batches.workspaces.loadWorkspaces().stream().filter(w -> w.getWorkspaceID().equals(batches.workspaceID))
                .findFirst().get().getWorkspaceName());
        open("/faces/xslTransformationJobs.jspx");
        post("/faces/xslTransformationJobs.jspx", "j", "add=Add");
        open("/faces/xslTransformationJob.jspx");
        // Transform and mapping are both on, and the .xml output replaces the original document.
        String general = "jobName=orders&description=console&online=on&processDocuments=on&documentDestination=ReplaceOriginal"
                + "&performTransform=on&performMapping=on&xtj_itOutputFileExtension=xml";
        // with Transform on, the output and the processor are chosen, then the stylesheet uploaded
        post("/faces/xslTransformationJob.jspx", "g", general + "&xsltVersion=1.0&apply=Apply");
        // The processor list appears only after the version has been applied, so Xalan is posted
        // in a second Apply.
        post("/faces/xslTransformationJob.jspx", "g", general + "&xsltVersion=1.0&xsltProcessor=Xalan&apply=Apply");
        // The stylesheet is uploaded as a multipart post of form us. It declares two parameters
        // and sums the amount attributes of the order's lines.
        postFile("/faces/xslTransformationJob.jspx", "us", "uploadXslt", "xsltUpload", "orders.xsl", "application/xml",
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:param name=\"greeting\"/>"
                + "<xsl:param name=\"reference\"/><xsl:template match=\"/order\"><result><greeting><xsl:value-of select=\"$greeting\"/>"
                + "</greeting><reference><xsl:value-of select=\"$reference\"/></reference><total><xsl:value-of select=\"sum(line/@amount)\"/>"
                + "</total></result></xsl:template></xsl:stylesheet>");
        // The page shows the uploaded text HTML-escaped.
        assertTrue(page.contains("xsl:param name=&quot;reference&quot;"), page);
        general += "&xsltVersion=1.0&xsltProcessor=Xalan";
        // a saved stylesheet's parameters must all have values
        assertEquals(200, post("/faces/xslTransformationJob.jspx", "g", general + "&save=Save").statusCode(), page);
        post("/faces/xslTransformationJob.jspx", "g", general + "&xtj_btnParamAdd=Add");
        // In the parameter dialog, form p, greeting gets the simple value Hello.
        post("/faces/xslTransformationJob.jspx", "p", "parameterName=greeting&xtj_sorEditParameterValue_Simple=on&simpleValue=Hello&delimiter=&pParameter%3Aok=Ok");
        post("/faces/xslTransformationJob.jspx", "g", general + "&xtj_btnParamAdd=Add");
        // reference is compound, built from the [Invoice] field joined by the delimiter / (%2F).
        post("/faces/xslTransformationJob.jspx", "p", "parameterName=reference&compound=on&simpleValue=&compoundFields="
                + option("compoundFields", "[Invoice]") + "&delimiter=%2F&pParameter%3Aok=Ok");
        assertTrue(page.contains("<td>Hello</td>") && page.contains("<td>reference</td>"), page);
        // Mapping row 1 is edited to take /result/total, and the batch run below shows it filling
        // Total with 7.
        post("/faces/xslTransformationJob.jspx", "g", general + "&xpathMappings%3Aselect=1&xtj_btnMetaEdit=Edit");
        post("/faces/xslTransformationJob.jspx", "m", "xpathExpression=%2Fresult%2Ftotal&parsingFormat=&xtj_puFieldMappingEdit%3Aok=Ok");
        assertTrue(page.contains("<td>/result/total</td>"), page);
        // The date format dialog, df, sets the value that then appears in the job's default date
        // format field.
        post("/faces/xslTransformationJob.jspx", "df", "dateFormat=yyyy-MM-dd&pDateFormat%3Aok=Ok");
        assertTrue(page.contains("name=\"xtj_itDefaultDateFormat\" value=\"yyyy-MM-dd\""), page);
        // the route on: a bad mail address is refused
        general += "&renamePrefix=transformed&renamePriority=4&successEmail=";
        post("/faces/xslTransformationJob.jspx", "g", general + "ops&save=Save");
        assertTrue(page.contains("name=\"successEmail\""), page);
        assertEquals(302, post("/faces/xslTransformationJob.jspx", "g", general + "ops%40example.com&save=Save").statusCode(), page);

        open("/faces/xslTransformationJobs.jspx");
        post("/faces/xslTransformationJobs.jspx", "j", "xslJobs%3Aselect=0&edit=Edit");
        assertTrue(open("/faces/xslTransformationJob.jspx").contains("<td>/result/total</td>") && page.contains("<td>greeting</td>")
                && page.contains("selected=\"selected\">Xalan</option>"), page);
        CaptureHost.login("captureworkspace");
        XslTransformationJob job = CaptureHost.lookup("XslTransformationJobManagerSessionBean", XslTransformationJobManagerSessionRemote.class)
                .loadXslTransformationJobs(batches.workspaceID).get(0);
        batches.batch();
        // The order has two lines with amounts 2 and 5, so the sum is 7. The third argument,
        // INV-9, appears in the output as the reference parameter.
        batches.document(null, "order.xml", "INV-9", "<order><line amount=\"2\"/><line amount=\"5\"/></order>".getBytes());
        BatchEntity batch = batches.run(XslTransformationBatchProcessor.class.getName(), job.getJobID());
        // ProcessorBatches.error supplies the failure message for the assertion.
        assertEquals(BatchEntity.BATCH_STATE_READY, batch.getState().intValue(), ProcessorBatches.error(batch));
        assertTrue(batch.getBatchName().startsWith("transformed") && batch.getPriority() == 4, batch.getBatchName());
        assertEquals(List.of("yyyy-MM-dd", "ops@example.com"), List.of(job.getDefaultDateFormat(), job.getSuccessEmail()));
        DocumentEntity document = batches.batches.loadDocuments(batch.getId()).get(0);
        // The transformed output replaced the original, so the document's first page holds it.
        String output = new String(ProcessorBatches.data(batches.batches.loadDocumentPages(document.getDocumentID()).get(0)), StandardCharsets.UTF_8);
        assertTrue(output.contains("<greeting>Hello</greeting><reference>INV-9") && output.contains("<total>7</total>"), output);
        // Total's index value must be 7, taken from the /result/total mapping.
        assertTrue(document.getIndexes().stream().anyMatch(v -> v.getFieldID().equals(total) && v.getFieldValue().equals("7")), output);
    }

    @Test
    void importJobIsCopiedOnTheListAndImportsOnlyWhileOnline() throws Exception {
        File folder = new File("target/import-root", "copy-" + UUID.randomUUID().toString().substring(0, 8)).getAbsoluteFile();
        folder.mkdirs();
        ImportSupport.configure(folder.getParent());
        openNewWorkspace();
        String prefix = ImportSupport.unique("C");
        open("/faces/importJobs.jspx");
        post("/faces/importJobs.jspx", "j", "add=Add");
        open("/faces/importJob.jspx");
        // No online field is posted, so the job is saved offline. It reads .txt files, with
        // postProcessing=0, under which the imported file leaves the folder.
        String general = "jobName=" + prefix + "&description=original&batchPrefix=" + prefix + "&importFrequency=30"
                + "&source=oracle.odc.importprocessor.folder.FolderSource";
        post("/faces/importJob.jspx", "g", general + "&apply=Apply");
        assertEquals(302, post("/faces/importJob.jspx", "g", general + "&folder=" + CaptureClient.encode(folder.getPath())
                + "&fileMasks=*.txt&batchCreation=0&maxFiles=5&primarySortType=None&primarySortOrder=Ascending&secondarySortType=None"
                + "&secondarySortOrder=Ascending&postProcessing=0&save=Save").statusCode(), page);

        // the copy is made from the selected job, offline as it is, and set online on the list
        open("/faces/importJobs.jspx");
        // Copy opens a dialog, form c, for the new job's name and description.
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "original") + "&copy=Copy");
        // A copy under the original's name is refused, and no copied row appears.
        post("/faces/importJobs.jspx", "c", "copyJobName=" + prefix + "&copyJobDesc=copied&pCopyImportJob%3Aok=Ok");
        assertTrue(page.contains("Duplicate job name") && !page.contains("<td>copied</td>"), page);
        post("/faces/importJobs.jspx", "c", "copyJobName=" + prefix + "-copy&copyJobDesc=copied&pCopyImportJob%3Aok=Ok");
        assertTrue(page.contains("<td>copied</td>"), page);
        // Toggle flips the selected copy online. The copy keeps the batch prefix, so its batches
        // are counted under prefix.
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "copied") + "&toggle=Online%2FOffline");
        Files.writeString(new File(folder, "a.txt").toPath(), "a");
        ImportSupport.awaitReadyBatches(prefix, 1);
        assertFalse(new File(folder, "a.txt").exists());

        // offline jobs leave a file in their folder; the original, set online, imports it
        open("/faces/importJobs.jspx");
        // The copy is set offline again.
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "copied") + "&toggle=Online%2FOffline");
        Files.writeString(new File(folder, "b.txt").toPath(), "b");
        // After a fixed 12 s wait, the file must still be in the folder and the ready-batch count
        // must still be 1.
        Thread.sleep(12_000);
        assertTrue(new File(folder, "b.txt").exists());
        assertEquals(1, ImportSupport.readyBatches(prefix).size());
        post("/faces/importJobs.jspx", "j", "importJobs%3Aselect=" + row("importJobs", "original") + "&toggle=Online%2FOffline");
        // The column after the description shows each job's online state.
        assertTrue(Pattern.compile("<td>original</td>\\s*<td>true</td>").matcher(page).find()
                && Pattern.compile("<td>copied</td>\\s*<td>false</td>").matcher(page).find(), page);
        ImportSupport.awaitReadyBatches(prefix, 2);
        assertFalse(new File(folder, "b.txt").exists());
    }

    @Test
    void xslTransformationJobPreviewShowsTheTestXmlTransformedByItsStylesheet() throws Exception {
        openNewWorkspace();
        open("/faces/xslTransformationJobs.jspx");
        post("/faces/xslTransformationJobs.jspx", "j", "add=Add");
        open("/faces/xslTransformationJob.jspx");
        String general = "jobName=preview&description=preview&processDocuments=on&documentDestination=ReplaceOriginal"
                + "&performTransform=on&xtj_itOutputFileExtension=xml&xsltVersion=1.0";
        post("/faces/xslTransformationJob.jspx", "g", general + "&apply=Apply");
        // The stylesheet and the test XML are posted inline in form fields instead of being
        // uploaded.
        general += "&xsltProcessor=Xalan&xmlStylesheet=" + CaptureClient.encode("<xsl:stylesheet version=\"1.0\" "
                + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/order\"><total>"
                + "<xsl:value-of select=\"sum(line/@amount)\"/></total></xsl:template></xsl:stylesheet>")
                + "&xmlTestContent=" + CaptureClient.encode("<order><line amount=\"2\"/><line amount=\"5\"/></order>");
        post("/faces/xslTransformationJob.jspx", "g", general + "&apply=Apply");
        post("/faces/xslTransformationJob.jspx", "g", general + "&preview=Preview");
        // 2 + 5 = 7, and the result is shown HTML-escaped.
        assertTrue(page.contains("&lt;total&gt;7&lt;/total&gt;"), page);
    }

    /** Signs in as a workspace manager, makes a workspace on the console and opens it; gives its ID. */
    private String openNewWorkspace() throws Exception {
        // signIn answers 302 on success.
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        String name = "ws-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/console.jspx");
        post("/faces/console.jspx", "cr", "workspaceName=" + name + "&workspaceDescription=jobs&create=Create");
        // The workspace's ID is the numeric value of its option in the console's list. The name is
        // random, so it matches one option.
        Matcher id = Pattern.compile("<option value=\"(\\d+)\"[^>]*>" + name + "<").matcher(open("/faces/console.jspx"));
        assertTrue(id.find(), page);
        // The workspace is opened by posting its link's client id, so the job pages that follow
        // work in it.
        post("/faces/console.jspx", "w", CaptureClient.encode(link("workspaces", name)) + "=x");
        assertTrue(page.contains(name), page);
        return id.group(1);
    }

    /** Signs in as a workspace manager and opens that workspace on the console. */
    private void openWorkspace(String name) throws Exception {
        // The same sign-in as openNewWorkspace, for a workspace made outside the console.
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        open("/faces/console.jspx");
        post("/faces/console.jspx", "w", CaptureClient.encode(link("workspaces", name)) + "=x");
        assertTrue(page.contains(name), page);
    }

    /** The value of the option of that label in the select of that name. */
    private String option(String select, String label) {
        // The search starts at the select's name attribute; a missing select gives -1, and
        // substring throws.
        String list = page.substring(page.indexOf("name=\"" + select + "\""));
        // Only options up to the first </select> after the name are searched, so an option with
        // the same label in another list is not taken. The label is quoted so that [Invoice] or
        // (relative path) matches literally.
        Matcher m = Pattern.compile("<option value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "<").matcher(list.substring(0, list.indexOf("</select>")));
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** The client id of the link of a table's row that shows that text. */
    private String link(String table, String text) {
        // The id has the form table:rowIndex:linkName, e.g. recognitionJobs:0:open, and callers
        // swap its last part to reach the row's delete link.
        Matcher m = Pattern.compile("id=\"(" + table + ":\\d+:\\w+)\"[^>]*>" + Pattern.quote(text) + "</a>").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** The row key of the selectable table's row that shows that text. */
    private String row(String table, String text) {
        // The selection checkbox's value is the row key. The text must sit in the second cell
        // after the checkbox's cell, which is where each list here shows the description.
        Matcher m = Pattern.compile("name=\"" + table + ":select\" value=\"(\\d+)\"\\s*/>\\s*</td>\\s*<td>[^<]*</td>\\s*<td>"
                + Pattern.quote(text) + "</td>").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }


}
