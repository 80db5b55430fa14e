/*
 * Drives the admin console's scripts, client-profile and commit-profile pages over HTTP the way a
 * browser does, using the open, post and signIn calls and the shared page field inherited from
 * ConsoleBrowser. Each test first opens a workspace, either a new one through openNewWorkspace or
 * the one a CommitSupport prepared through openWorkspace. It then alternates GETs with form posts,
 * asserting on the HTML left in page or on a 302 after Save. Several tests go on to make and
 * commit a batch with CommitSupport and check the files the configured driver wrote. A form is
 * posted only after the page that draws it was fetched, because each post carries the view state
 * of the page last seen.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import oracle.odc.data.IndexValue;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;


/**
 * Job: the admin console's scripts (screen 7), client profiles (screen 8) and commit profiles (screen 9) of a
 * workspace, driven as a browser does (GET a page, POST its form with javax.faces.ViewState).
 */
class AdminProfilesIT extends ConsoleBrowser {

    /**
     * A random UUID suffix makes it unlikely that the multipart delimiter appears inside a part's
     * text, such as uploaded script source. The value is fixed when the class loads, so every
     * multipart post uses the same boundary.
     */
    private static final String BOUNDARY = "----capture" + UUID.randomUUID();


    /**
     * Takes one script through add, upload, edit with a replacement file, export and confirmed
     * delete. Each step posts the page that the previous step left.
     */
    @Test
    void scriptIsMadeFromAFileEditedExportedAndDeleted() throws Exception {
        openNewWorkspace();
        open("/faces/scripts.jspx");
        // Add leads to the edit form, where the component list is drawn, so the assertion below
        // reads that list's options.
        post("/faces/scripts.jspx", "s", "addScript=Add");
        // the components to choose are the scriptable components installed (ServiceLoader)
        assertTrue(page.contains("<option value=\"DOCUMENTCONVERSIONPROCESSOR\">Document Conversion Processor</option>"), page);
        // The trailing arguments are name/value pairs, here scriptName=totals and
        // component=DOCUMENTCONVERSIONPROCESSOR. A multipart post is needed because the script
        // arrives as an uploaded file.
        postMultipart("/faces/editScript.jspx", "e", "save", "totals.js", "var total = 1;",
                "scriptName", "totals", "component", "DOCUMENTCONVERSIONPROCESSOR");
        assertTrue(page.contains("<td>totals</td>"), page);

        // scriptsTable:select=0 picks the first row, which is totals because it is the only script
        // in this new workspace.
        post("/faces/scripts.jspx", "s", "scriptsTable%3Aselect=0&editScript=Edit");
        assertTrue(page.contains("value=\"totals\""), page);
        // No component pair is sent on this edit, so only the name and the file change.
        postMultipart("/faces/editScript.jspx", "e", "save", "sums.js", "var total = 1 + 2;", "scriptName", "sums");
        assertTrue(page.contains("<td>sums</td>"), page);
        // Export answers with the stored script text as an attachment. A body equal to the second
        // upload shows that the edit replaced the content rather than keeping the first file.
        HttpResponse<String> export = post("/faces/scripts.jspx", "s", "scriptsTable%3Aselect=0&exportScript=Export");
        assertEquals("attachment; filename=\"script.txt\"", export.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals("var total = 1 + 2;", export.body());

        // The list is fetched again so that the delete post carries the view state of a fresh list
        // page.
        open("/faces/scripts.jspx");
        // Delete only opens a confirmation dialog (form d); the Yes post that follows performs the
        // removal.
        post("/faces/scripts.jspx", "s", "scriptsTable%3Aselect=0&deleteScript=Delete");
        post("/faces/scripts.jspx", "d", "pDelScript%3Ayes=Yes");
        assertFalse(open("/faces/scripts.jspx").contains("sums"), page);
    }

    @Test
    void clientProfileIsCreatedWithImageSettingsEditedAndDeleted() throws Exception {
        openNewWorkspace();
        open("/faces/profiles.jspx");
        // Add answers with a redirect rather than drawing the profile page, so the test follows it
        // with its own open.
        assertEquals(302, post("/faces/profiles.jspx", "p", "addProfile=Add").statusCode());
        assertTrue(open("/faces/profile.jspx").contains("New Client Profile"), page);
        // A successful Save also redirects. A 200 would mean the form was redrawn with a
        // validation message, and passing page as the assertion message shows that message.
        assertEquals(302, post("/faces/profile.jspx", "g", "profileName=Invoices&profileDesc=scans&scanningType=1"
                + "&maxPages=40&blankPage=1000&jpegQuality=70&maxSourceFileLength=0&defaultDPI=300&save=Save").statusCode(), page);
        assertTrue(open("/faces/profiles.jspx").contains("<td>40</td>"), page);

        // Client profiles are edited through a per-row link, posted here as the parameter
        // profileTable:0:edit for the first row, instead of through a selection plus an Edit
        // button.
        assertEquals(302, post("/faces/profiles.jspx", "p", "profileTable%3A0%3Aedit=x").statusCode());
        assertTrue(open("/faces/profile.jspx").contains("value=\"70\""), page);
        // a cleared JPEG quality goes back to 85
        post("/faces/profile.jspx", "g", "profileName=Invoices&maxPages=50&jpegQuality=&save=Save");
        assertTrue(open("/faces/profiles.jspx").contains("<td>50</td>"), page);
        post("/faces/profiles.jspx", "p", "profileTable%3A0%3Aedit=x");
        assertTrue(open("/faces/profile.jspx").contains("value=\"85\""), page);

        open("/faces/profiles.jspx");
        // Unlike scripts and commit profiles, deleting a client profile needs no confirmation
        // post.
        post("/faces/profiles.jspx", "p", "profileTable%3A0%3Adelete=Delete");
        assertFalse(open("/faces/profiles.jspx").contains("Invoices"), page);
    }

    @Test
    void clientProfileIsGrantedToItsUsersAndNamesTheirBatchesWithItsPrefix() throws Exception {
        openNewWorkspace();
        open("/faces/profiles.jspx");
        post("/faces/profiles.jspx", "p", "addProfile=Add");
        open("/faces/profile.jspx");
        // A unique name lets the later searches in the capture client's profile list land on this
        // profile and not on one left by another test.
        String name = "Granted-" + UUID.randomUUID().toString().substring(0, 8);
        // The general fields are sent again with every post on form g, as a browser sends the
        // whole form. profileStatus=true makes the profile active, and batchPrefix=GR is checked
        // later in the batch name.
        String general = "profileName=" + name + "&profileStatus=true&scanningType=1&batchPrefix=GR";
        // a release process to the commit processor, made in its dialog
        post("/faces/profile.jspx", "g", general + "&addRelease=Add");
        post("/faces/profile.jspx", "r", "releaseName=Commit&releaseProcessor=oracle.odc.commitprocessor.CommitProcessor&releaseApply=Apply");
        post("/faces/profile.jspx", "r", "releaseName=Commit&releaseDesc=to+the+repository"
                + "&releaseProcessor=oracle.odc.commitprocessor.CommitProcessor&releaseDefault=true&pRPEdit%3Aok=OK");
        assertTrue(page.contains("<td>to the repository</td>"), page);
        // The first release row is edited to a new description. The assertion that follows
        // requires the old text to be gone, which shows the row was replaced rather than a second
        // one added.
        post("/faces/profile.jspx", "g", general + "&releases%3Aselect=0&editRelease=Edit");
        post("/faces/profile.jspx", "r", "releaseName=Commit&releaseDesc=to+the+archive"
                + "&releaseProcessor=oracle.odc.commitprocessor.CommitProcessor&releaseDefault=true&pRPEdit%3Aok=OK");
        assertTrue(page.contains("<td>to the archive</td>") && !page.contains("<td>to the repository</td>"), page);
        // the capture users' group, found among the members of the role, is granted on Save
        post("/faces/profile.jspx", "g", general + "&searchRole=CaptureUser&searchText=capture*&search=Search");
        // The option value 0 is the position of the group in the search results, and found=0 posts
        // that position to add it to the grantees.
        assertTrue(page.contains("<option value=\"0\">CaptureUser (group)</option>"), page);
        post("/faces/profile.jspx", "g", general + "&found=0&addGrantee=Add");
        assertEquals(302, post("/faces/profile.jspx", "g", general + "&save=Save").statusCode(), page);

        open("/faces/profiles.jspx");
        assertEquals(302, post("/faces/profiles.jspx", "p", "profileTable%3A0%3Aedit=x").statusCode());
        open("/faces/profile.jspx");
        assertTrue(page.contains("value=\"GR\"") && page.contains("<td>Commit</td>")
                && page.contains("<option value=\"CaptureUser\">CaptureUser (group)</option>"), page);

        // A separate client signs in as the user captureuser and reads its profile list as a
        // capture client does.
        CaptureClient user = CaptureClient.signedIn("captureuser");
        String profiles = user.get("/resources/oddcClient/loadProfiles").body();
        assertTrue(profiles.contains("<profileName>" + name + "</profileName>"), profiles);
        // lastIndexOf searches back from the profile's name to the nearest <profileID>, which is
        // the start of this profile's record when the ID precedes the name. For example, in
        // "<profileID>12</profileID><profileName>Granted-ab12cd34</profileName>", the cut starts
        // at "<profileID>12".
        String profile = profiles.substring(profiles.lastIndexOf("<profileID>", profiles.indexOf(name)));
        // 11 is the length of "<profileID>", so the ID runs from there up to the next '<'; in the
        // example above it is "12".
        String id = profile.substring(11, profile.indexOf('<', 11));
        // 13 is the length of "<workspaceID>". Both searches run in the cut text, so they take the
        // first workspaceID that follows this profile's ID.
        String workspaceID = profile.substring(profile.indexOf("<workspaceID>") + 13, profile.indexOf("</workspaceID>"));
        // createBatch receives its parameters in the query string and is posted with an empty
        // body.
        String batch = user.send(CaptureClient.request("/resources/oddcClient/createBatch?workstationID=station1&profileID=" + id
                + "&workspaceID=" + workspaceID).POST(HttpRequest.BodyPublishers.noBody())).body();
        // The batch name is the profile's prefix followed by its number, and this first batch of
        // the profile becomes GR1.
        assertTrue(batch.contains("<batchName>GR1</batchName>"), batch);

        // removed and saved, the grant is revoked
        post("/faces/profile.jspx", "g", general + "&grantees=CaptureUser&removeGrantee=Remove");
        assertEquals(302, post("/faces/profile.jspx", "g", general + "&save=Save").statusCode(), page);
        assertFalse(user.get("/resources/oddcClient/loadProfiles").body().contains(name));
    }

    @Test
    void textFileCommitProfileIsCreatedEditedAndDeleted() throws Exception {
        openNewWorkspace();
        open("/faces/commitProfiles.jspx");
        // Add redirects to the commit-profile page, which is then opened to read its title.
        assertEquals(302, post("/faces/commitProfiles.jspx", "c", "addProfile=Add").statusCode());
        assertTrue(open("/faces/commitProfile.jspx").contains("New Commit Profile"), page);
        String general = "profileName=Text&commitDriver=oracle.odc.commit.TextFileCommitDriver"
                + "&exportDriver=oracle.odc.export.TIFFMultiImage&attachExportDriver=oracle.odc.export.TIFFMultiImage";
        // Apply with a driver chosen redraws the form with that driver's settings. The docFolder
        // field exists only after this step, so the Save below depends on it.
        post("/faces/commitProfile.jspx", "g", general + "&apply=Apply");
        assertTrue(page.contains("id=\"docFolder\""), page);
        // The folder values are URL-encoded, with %2F as "/", so docFolder is stored as /tmp/docs,
        // as the edit page shows afterwards.
        assertEquals(302, post("/faces/commitProfile.jspx", "g", general + "&docFolder=%2Ftmp%2Fdocs&textFileFolder=%2Ftmp%2Ftext"
                + "&textFileExtension=txt&save=Save").statusCode(), page);
        assertTrue(open("/faces/commitProfiles.jspx").contains("<td>Text</td>"), page);

        // Commit profiles are edited by selecting a row and pressing Edit, and a successful Edit
        // redirects like Add.
        assertEquals(302, post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=0&editProfile=Edit").statusCode());
        assertTrue(open("/faces/commitProfile.jspx").contains("value=\"/tmp/docs\""), page);
        post("/faces/commitProfile.jspx", "g", general + "&docFolder=%2Ftmp%2Fdocs2&textFileFolder=%2Ftmp%2Ftext"
                + "&textFileExtension=txt&save=Save");
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=0&editProfile=Edit");
        assertTrue(open("/faces/commitProfile.jspx").contains("value=\"/tmp/docs2\""), page);

        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=0&deleteProfile=Delete");
        // Delete opens the confirmation dialog d, and only Yes removes the profile.
        post("/faces/commitProfiles.jspx", "d", "pDelProfile%3Ayes=Yes");
        assertFalse(open("/faces/commitProfiles.jspx").contains("<td>Text</td>"), page);

        // content server and Docs profiles keep their settings, and their credential is shown again
        String[][] drivers = { { "oracle.odc.commit.cs.ContentCommitDriver", "cs", "" },
                               { "oracle.odc.commit.docs.DocsCommitDriver", "docs", "&docsParentFolderID=F42" } };
        for (String[] driver : drivers) {
            open("/faces/commitProfiles.jspx");
            post("/faces/commitProfiles.jspx", "c", "addProfile=Add");
            open("/faces/commitProfile.jspx");
            String fields = "profileName=" + driver[1] + "&commitDriver=" + driver[0]
                    + "&exportDriver=oracle.odc.export.TIFFMultiImage&attachExportDriver=oracle.odc.export.TIFFMultiImage";
            post("/faces/commitProfile.jspx", "g", fields + "&apply=Apply");
            // The field names are built from the prefix, so the cs row posts csServerURL,
            // csUserName and csPassword, and the docs row posts the same three with the docs
            // prefix plus docsParentFolderID=F42.
            assertEquals(302, post("/faces/commitProfile.jspx", "g", fields + "&" + driver[1] + "ServerURL=http%3A%2F%2Flocalhost%2F"
                    + driver[1] + "&" + driver[1] + "UserName=captureworkspace&" + driver[1] + "Password=secret" + driver[2]
                    + "&save=Save").statusCode(), page);
            // row looks up the profile's current position by its name instead of assuming one,
            // because both profiles live in the same list.
            post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=" + row(open("/faces/commitProfiles.jspx"), driver[1])
                    + "&editProfile=Edit");
            open("/faces/commitProfile.jspx");
            assertTrue(page.contains("value=\"http://localhost/" + driver[1] + "\"") && page.contains("value=\"captureworkspace\""), page);
        }

        // an imaging profile keeps the application chosen (by its index) once signed in to the server
        File imaging = CommitSupport.folder("console-imaging");
        imaging.mkdirs();
        Files.writeString(new File(imaging, "imaging.properties").toPath(), "application.1.name=Receipts\napplication.2.name=Invoices\n");
        System.setProperty("capture.imaging.dir", imaging.getPath());
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "addProfile=Add");
        open("/faces/commitProfile.jspx");
        String fields = "profileName=ipm&commitDriver=oracle.odc.commit.ipm.IPMCommitDriver&exportDriver=oracle.odc.export.TIFFMultiImage"
                + "&attachExportDriver=oracle.odc.export.TIFFMultiImage&ipmURL=http%3A%2F%2F127.0.0.1%3A16000%2Fimaging%2Fws"
                + "&ipmUserID=captureworkspace&ipmPassword=secret";
        post("/faces/commitProfile.jspx", "g", fields + "&apply=Apply");
        // Connect comes after Apply, because only the redrawn form carries the imaging fields it
        // uses, and it fills the list of applications.
        post("/faces/commitProfile.jspx", "g", fields + "&ipmConnect=Connect");
        assertTrue(page.contains("<option value=\"1\">Invoices</option>"), page);
        // ipmApp=1 picks Invoices, following the positions in the file written above.
        assertEquals(302, post("/faces/commitProfile.jspx", "g", fields + "&ipmApp=1&save=Save").statusCode(), page);
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=" + row(open("/faces/commitProfiles.jspx"), "ipm")
                + "&editProfile=Edit");
        // On reopening, Invoices is drawn as selected, so the stored index survived the save.
        assertTrue(open("/faces/commitProfile.jspx").contains("<option value=\"1\" selected=\"selected\">Invoices</option>"), page);
    }

    @Test
    void textFileCommitProfileWithFieldsCommitsKeepsPdfSettingsAndSwitchesDriver() throws Exception {
        // CommitSupport supplies the workspace, its index field and the batch, document and commit
        // steps used at the end of this test.
        CommitSupport commit = new CommitSupport("console");
        File docs = CommitSupport.folder("docs");
        File text = CommitSupport.folder("text");
        openWorkspace(commit.workspace.getWorkspaceName());
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "addProfile=Add");
        open("/faces/commitProfile.jspx");
        String general = "profileName=Lines&commitDriver=oracle.odc.commit.TextFileCommitDriver"
                + "&exportDriver=oracle.odc.export.TIFFMultiImage&attachExportDriver=oracle.odc.export.TIFFMultiImage";
        post("/faces/commitProfile.jspx", "g", general + "&apply=Apply");
        String fieldID = commit.field.getIndexFieldID();
        // formatFields is repeated, and the order of the repeats is the order of the output
        // columns: first the relative-path token, then the field's ID. The delimiter option is 1
        // and the text qualifier option is 0.
        String settings = general + "&docFolder=" + CaptureClient.encode(docs.getPath()) + "&textFileFolder="
                + CaptureClient.encode(text.getPath()) + "&textFileExtension=csv&formatFields=" + CaptureClient.encode("<File Name (relative path)>")
                + "&formatFields=" + fieldID + "&delimiterOption=1&textQualifier=0";
        assertEquals(302, post("/faces/commitProfile.jspx", "g", settings + "&save=Save").statusCode(), page);
        // saved twice unchanged, as a browser posts the page, it keeps its fields and their order
        for (int save = 0; save < 3; save++) {
            open("/faces/commitProfiles.jspx");
            post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=0&editProfile=Edit");
            open("/faces/commitProfile.jspx");
            // The first two entries are the chosen fields in saved order, and exactly two entries
            // end with "*", so a resave neither adds nor duplicates a field.
            assertEquals(List.of("<File Name (relative path)>*", fieldID + "*"), options("formatFields").subList(0, 2));
            assertEquals(2, options("formatFields").stream().filter(option -> option.endsWith("*")).count(), page);
            if (save < 2) {
                assertEquals(302, postAsDrawn("/faces/commitProfile.jspx", "g", "save=Save").statusCode(), page);
            }
        }

        // the profile made on the console commits its batches
        commit.batch();
        // The item returned here names the exported image, which forms the first column of the
        // output line.
        String item = commit.document("INV-7", 1);
        commit.commit();
        // The file is named by the batch ID with the csv extension from the settings. Its single
        // line "./<item>.tif;INV-7" shows the relative path, then the field value, separated by
        // ";" under delimiter option 1, with no qualifier around either value.
        assertEquals(List.of("./" + item + ".tif;INV-7"), Files.readAllLines(new File(text, commit.batchID + ".csv").toPath()));

        // a searchable PDF's language cleared, then TIFF chosen again: no language is asked for
        String pdf = settings.replace("exportDriver=oracle.odc.export.TIFFMultiImage&", "exportDriver=oracle.odc.export.PDFSearchable&");
        post("/faces/commitProfile.jspx", "g", pdf + "&apply=Apply");
        // Apply is posted with the language cleared. The Save below goes back to TIFF and still
        // sends an empty language, and its 302 shows that no language was required.
        post("/faces/commitProfile.jspx", "g", pdf + "&pdfLanguage=&apply=Apply");
        assertEquals(302, post("/faces/commitProfile.jspx", "g", settings + "&pdfLanguage=&save=Save").statusCode(), page);
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=0&editProfile=Edit");
        open("/faces/commitProfile.jspx");

        // a searchable PDF's language is kept
        post("/faces/commitProfile.jspx", "g", pdf + "&apply=Apply");
        // Language 7 and quality 2 are saved with the PDF driver, and the assertion after
        // reopening reads the language back from its drawn input.
        assertEquals(302, post("/faces/commitProfile.jspx", "g", pdf + "&pdfLanguage=7&pdfQuality=2&save=Save").statusCode(), page);
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=0&editProfile=Edit");
        assertTrue(open("/faces/commitProfile.jspx").contains("name=\"pdfLanguage\" value=\"7\""), page);

        // another driver for the saved profile is taken once confirmed
        String cs = pdf.replace("TextFileCommitDriver", "cs.ContentCommitDriver");
        // Changing the driver of a saved profile answers 200 with the confirmation dialog
        // pCommitDriverSwitch. The text-file fields stay on the page until the change is
        // confirmed.
        assertEquals(200, post("/faces/commitProfile.jspx", "g", cs + "&pdfLanguage=7&apply=Apply").statusCode(), page);
        assertTrue(page.contains("pCommitDriverSwitch:yes") && page.contains("id=\"docFolder\""), page);
        // Yes swaps the form to the content server's settings: csServerURL appears and docFolder
        // is gone.
        post("/faces/commitProfile.jspx", "sw", "pCommitDriverSwitch%3Ayes=Yes");
        assertTrue(page.contains("id=\"csServerURL\"") && !page.contains("id=\"docFolder\""), page);
    }

    @Test
    void contentServerAndImagingFieldMappingsAreEditedAndKept() throws Exception {
        File server = CommitSupport.folder("console-contentserver");
        server.mkdirs();
        // One server field, xInvoice of type Text, gives the content-server mapping table a single
        // row, which select=0 picks below.
        Files.writeString(new File(server, "fields.txt").toPath(), "xInvoice=Text\n");
        System.setProperty("capture.contentserver.dir", server.getPath());
        File imaging = CommitSupport.folder("console-imaging");
        imaging.mkdirs();
        // One application with one field, Number, gives the imaging mapping table a single row as
        // well.
        Files.writeString(new File(imaging, "imaging.properties").toPath(), "application.1.name=Invoices\napplication.1.field.1.name=Number\n");
        System.setProperty("capture.imaging.dir", imaging.getPath());
        openNewWorkspace();
        String output = "&exportDriver=oracle.odc.export.TIFFMultiImage&attachExportDriver=oracle.odc.export.TIFFMultiImage";
        // Each row holds the fields posted with Apply, the driver prefix used in field and dialog
        // names, and the name of its Connect button.
        String[][] drivers = { { "profileName=cs&commitDriver=oracle.odc.commit.cs.ContentCommitDriver" + output
                                 + "&csServerURL=http%3A%2F%2F127.0.0.1%3A16200%2Fcs%2Fidcplg&csUserName=captureworkspace", "cs", "csConnect" },
                               { "profileName=ipm&commitDriver=oracle.odc.commit.ipm.IPMCommitDriver" + output
                                 + "&ipmURL=http%3A%2F%2F127.0.0.1%3A16000%2Fimaging%2Fws&ipmUserID=captureworkspace", "ipm", "ipmConnect" } };
        for (String[] driver : drivers) {
            open("/faces/commitProfiles.jspx");
            post("/faces/commitProfiles.jspx", "c", "addProfile=Add");
            open("/faces/commitProfile.jspx");
            post("/faces/commitProfile.jspx", "g", driver[0] + "&apply=Apply");
            // The password is kept out of the first element so that the later reconnect can drop
            // it. The imaging row also picks ipmApp=0, the only application in its file.
            String fields = driver[0] + "&" + driver[1] + "Password=secret" + (driver[1].equals("ipm") ? "&ipmApp=0" : "");
            post("/faces/commitProfile.jspx", "g", fields + "&" + driver[2] + "=Connect");
            // Apply after Connect redraws the form with the mapping table that the next post
            // edits.
            post("/faces/commitProfile.jspx", "g", fields + "&apply=Apply");
            // a field of the server is given the batch's name
            post("/faces/commitProfile.jspx", "g", fields + "&" + driver[1] + "Mappings%3Aselect=0&" + driver[1] + "EditMapping=Edit");
            // %25BATCH_NAME%25 decodes to %BATCH_NAME%, which the table then shows as the option
            // Batch Name.
            post("/faces/commitProfile.jspx", driver[1] + "m", driver[1] + "m%3AcaptureField=%25BATCH_NAME%25&" + driver[1] + "m%3Aok=OK");
            assertTrue(batchNameMapped(driver[1]), page);
            assertEquals(302, post("/faces/commitProfile.jspx", "g", fields + "&save=Save").statusCode(), page);
            post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=" + row(open("/faces/commitProfiles.jspx"), driver[1])
                    + "&editProfile=Edit");
            open("/faces/commitProfile.jspx");
            // Connect is posted again without the password, so the connection works only from what
            // the profile stored, and the saved mapping must be drawn again.
            post("/faces/commitProfile.jspx", "g", fields.replace("&" + driver[1] + "Password=secret", "") + "&" + driver[2] + "=Connect");
            assertTrue(batchNameMapped(driver[1]), page);
        }
    }

    @Test
    void contentServerProfileMadeOnTheConsoleChecksInWithTitleFromTwoFieldsTypeAndSecurityGroup() throws Exception {
        File server = CommitSupport.folder("console-checkin");
        server.mkdirs();
        // These files give the lists the connection offers: two document types, two security
        // groups and one field.
        Files.writeString(new File(server, "doctypes.txt").toPath(), "Document\nInvoice\n");
        Files.writeString(new File(server, "securitygroups.txt").toPath(), "Public\nFinance\n");
        Files.writeString(new File(server, "fields.txt").toPath(), "xInvoice=Text\n");
        System.setProperty("capture.contentserver.dir", server.getPath());
        CommitSupport commit = new CommitSupport("console-checkin");
        String invoice = commit.field.getIndexFieldID();
        // A second alphanumeric field, Vendor, is created so that the title can join two fields.
        String vendor = commit.workspaces.createIndexDefinition(commit.workspace.getWorkspaceID(), "Vendor",
                IndexDefinitionEntity.FT_ALPHA_NUMERIC, false).getIndexFieldID();
        openWorkspace(commit.workspace.getWorkspaceName());
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "addProfile=Add");
        open("/faces/commitProfile.jspx");
        String fields = "profileName=Archive&commitDriver=oracle.odc.commit.cs.ContentCommitDriver&exportDriver=oracle.odc.export.TIFFMultiImage"
                + "&attachExportDriver=oracle.odc.export.TIFFMultiImage&errorHandlingPolicy=0&csServerURL=http%3A%2F%2F127.0.0.1%3A16200%2Fcs%2Fidcplg"
                + "&csUserName=csuser&csPassword=secret";
        post("/faces/commitProfile.jspx", "g", fields + "&apply=Apply");
        post("/faces/commitProfile.jspx", "g", fields + "&csConnect=Connect");
        // the title is built from two fields and a dash in the title builder
        post("/faces/commitProfile.jspx", "g", fields + "&csTitleBuilder=Title+Builder");
        assertTrue(page.contains("<option value=\"[" + vendor + "]\">[Vendor]</option>"), page);
        // Each Add posts the title text the dialog currently shows and appends the chosen token.
        // "" plus the invoice field gives "[Invoice]", plus "-" gives "[Invoice]-", and plus the
        // vendor field gives "[Invoice]-[Vendor]".
        post("/faces/commitProfile.jspx", "Document_Title", "Document_Title%3AdocTitle=&Document_Title%3AdocTitleFields="
                + CaptureClient.encode("[" + invoice + "]") + "&Document_Title%3Aadd=Add");
        post("/faces/commitProfile.jspx", "Document_Title", "Document_Title%3AdocTitle=%5BInvoice%5D&Document_Title%3AdocTitleFields=-"
                + "&Document_Title%3Aadd=Add");
        assertTrue(page.contains("value=\"[Invoice]-\""), page);
        post("/faces/commitProfile.jspx", "Document_Title", "Document_Title%3AdocTitle=%5BInvoice%5D-&Document_Title%3AdocTitleFields="
                + CaptureClient.encode("[" + vendor + "]") + "&Document_Title%3Aadd=Add");
        post("/faces/commitProfile.jspx", "Document_Title", "Document_Title%3AdocTitle=" + CaptureClient.encode("[Invoice]-[Vendor]")
                + "&Document_Title%3Aok=OK");
        // The OK button is gone from the page, so the dialog closed, and the built title remains
        // on the form.
        assertTrue(page.contains("[Invoice]-[Vendor]") && !page.contains("Document_Title:ok"), page);
        // type, security group and a field of the server, then saved
        String settings = fields + "&csDocType=Invoice&csSecurityGroup=Finance&csAccount=";
        post("/faces/commitProfile.jspx", "g", settings + "&csMappings%3Aselect=0&csEditMapping=Edit");
        // The only server field, xInvoice, is mapped to the invoice index field.
        post("/faces/commitProfile.jspx", "csm", "csm%3AcaptureField=" + invoice + "&csm%3Aok=OK");
        assertEquals(302, post("/faces/commitProfile.jspx", "g", settings + "&save=Save").statusCode(), page);
        // saved again unchanged, as a browser posts the page, it keeps its stored password
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=" + row(open("/faces/commitProfiles.jspx"), "Archive") + "&editProfile=Edit");
        open("/faces/commitProfile.jspx");
        assertEquals(302, postAsDrawn("/faces/commitProfile.jspx", "g", "save=Save").statusCode(), page);

        commit.batch();
        String item = commit.document("INV-8", 1);
        DocumentEntity document = commit.documents.get(0);
        // The first document gets INV-8 for the invoice field and ACME for the vendor field, so
        // the title built from [Invoice]-[Vendor] becomes INV-8-ACME.
        document.setIndexes(new ArrayList<>(List.of(new IndexValue(invoice, "INV-8", "INV-8"), new IndexValue(vendor, "ACME", "ACME"))));
        document.packIndexes();
        commit.commit();

        // The check-in is expected under documents/1 of the server folder, holding its metadata
        // and the primary file named by the item.
        File checkedIn = new File(server, "documents/1");
        assertEquals(Map.of("dDocTitle", "INV-8-ACME", "dDocType", "Invoice", "dSecurityGroup", "Finance", "xInvoice", "INV-8"),
                CommitSupport.pick(new File(checkedIn, "metadata.properties"), "dDocTitle", "dDocType", "dSecurityGroup", "xInvoice"));
        assertTrue(new File(checkedIn, "primaryFile/" + item + ".tif").exists());
        assertNull(commit.state());
    }

    @Test
    void copiedProfileCommitsWhereItsCopyNowSaysWhileTheDeactivatedOriginalDoesNot() throws Exception {
        CommitSupport commit = new CommitSupport("console-copy");
        String invoice = commit.field.getIndexFieldID();
        File original = CommitSupport.folder("original");
        File copy = CommitSupport.folder("copy");
        openWorkspace(commit.workspace.getWorkspaceName());
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "addProfile=Add");
        open("/faces/commitProfile.jspx");
        // The profile name is left out of these shared fields so that the original and the copy
        // can each post their own name.
        String general = "commitDriver=oracle.odc.commit.TextFileCommitDriver&exportDriver=oracle.odc.export.TIFFMultiImage"
                + "&attachExportDriver=oracle.odc.export.TIFFMultiImage&errorHandlingPolicy=0&textFileExtension=txt&formatFields=" + invoice;
        post("/faces/commitProfile.jspx", "g", "profileName=Original&" + general + "&apply=Apply");
        assertEquals(302, post("/faces/commitProfile.jspx", "g", "profileName=Original&" + general + "&docFolder="
                + CaptureClient.encode(original.getPath()) + "&textFileFolder=" + CaptureClient.encode(original.getPath()) + "&save=Save").statusCode(), page);

        // copied under a new name, which another profile may not have
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=0&copyProfile=Copy");
        // "original" differs from the existing "Original" only in case, yet the dialog stays open
        // and no such row appears, so the name check ignores case.
        post("/faces/commitProfiles.jspx", "pCopyCommitProfile", "pCopyCommitProfile%3AcopyName=original&pCopyCommitProfile%3Acopy%3Aok=Ok");
        assertTrue(page.contains("pCopyCommitProfile:copyName") && !page.contains("<td>original</td>"), page);
        post("/faces/commitProfiles.jspx", "pCopyCommitProfile", "pCopyCommitProfile%3AcopyName=Copy&pCopyCommitProfile%3Acopy%3Aok=Ok");
        assertTrue(page.contains("<td>Copy</td>") && !page.contains("pCopyCommitProfile:copyName"), page);
        // the copy names its documents by the field and files them under its value
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=" + row(open("/faces/commitProfiles.jspx"), "Copy") + "&editProfile=Edit");
        assertTrue(open("/faces/commitProfile.jspx").contains("value=\"" + original.getPath() + "\""), page);
        // The copy files documents in a subfolder named by the invoice field (option 3) and names
        // each document from the invoice field and the batch name joined by "_". INV-9 in batch B
        // therefore lands at copy/INV-9/INV-9_B.tif.
        assertEquals(302, post("/faces/commitProfile.jspx", "g", "profileName=Copy&" + general + "&docFolder=" + CaptureClient.encode(copy.getPath())
                + "&textFileFolder=" + CaptureClient.encode(copy.getPath()) + "&useDocSubFolder=true&docSubFolderOption=3&subFolderIndexes=" + invoice
                + "&nameDoc=true&docNameFields=" + invoice + "&docNameFields=%25BATCH_NAME%25&docNameDelimiter=_&save=Save").statusCode(), page);
        // the original deactivated, and the copy put first
        post("/faces/commitProfiles.jspx", "c", "commitprofileTable%3Aselect=" + row(open("/faces/commitProfiles.jspx"), "Original") + "&toggleStatus=x");
        assertTrue(page.contains("<td>Inactive</td>") && page.contains("<td>Active</td>"), page);
        post("/faces/commitProfiles.jspx", "c", "executionOrder=Execution+Order");
        // The order dialog posts the rows in their new order: Copy's current row first, then the
        // other row. With two profiles the other row is 1 - first, so if Copy is row 1 the post
        // sends 1, then 0.
        int first = row(page, "Copy");
        post("/faces/commitProfiles.jspx", "pOrder", "pOrder%3Aprofiles=" + first + "&pOrder%3Aprofiles=" + (1 - first) + "&pOrder%3Aorder%3Aok=Ok");
        assertEquals(0, row(open("/faces/commitProfiles.jspx"), "Copy"));

        commit.batch();
        commit.document("INV-9", 1);
        commit.commit();

        assertTrue(new File(copy, "INV-9/INV-9_" + commit.lock.getBatch().getBatchName() + ".tif").exists(), Arrays.toString(copy.list()));
        // The original's folder was never created, which shows that the deactivated profile wrote
        // nothing.
        assertFalse(original.exists());
        assertNull(commit.state());
    }

    @Test
    void commitScriptMadeOnTheScriptsPageRunsWhenTheProfileChoosingItCommits() throws Exception {
        CommitSupport commit = new CommitSupport("console-script");
        File text = CommitSupport.folder("scripted");
        openWorkspace(commit.workspace.getWorkspaceName());
        open("/faces/scripts.jspx");
        post("/faces/scripts.jspx", "s", "addScript=Add");
        assertTrue(page.contains("<option value=\"COMMITPROCESSOR\">Commit Processor</option>"), page);
        // preReleaseDocument sets the first index value of each document to SCRIPTED before it is
        // released.
        postMultipart("/faces/editScript.jspx", "e", "save", "commit.js",
                "function preReleaseDocument(event) { event.getDocument().getIndexes().get(0).setFieldValue('SCRIPTED'); }",
                "scriptName", "scripted", "component", "COMMITPROCESSOR");
        open("/faces/commitProfiles.jspx");
        post("/faces/commitProfiles.jspx", "c", "addProfile=Add");
        open("/faces/commitProfile.jspx");
        String general = "profileName=Scripted&commitDriver=oracle.odc.commit.TextFileCommitDriver&exportDriver=oracle.odc.export.TIFFMultiImage"
                + "&attachExportDriver=oracle.odc.export.TIFFMultiImage&errorHandlingPolicy=0";
        post("/faces/commitProfile.jspx", "g", general + "&apply=Apply");
        // The script is chosen by its option value, an ID not known in advance, so it is taken
        // from the option labelled scripted.
        Matcher script = Pattern.compile("<option value=\"([^\"]+)\">scripted</option>").matcher(page);
        assertTrue(script.find(), page);
        assertEquals(302, post("/faces/commitProfile.jspx", "g", general + "&docFolder=" + CaptureClient.encode(text.getPath())
                + "&textFileFolder=" + CaptureClient.encode(text.getPath()) + "&textFileExtension=txt&formatFields="
                + commit.field.getIndexFieldID() + "&script=" + script.group(1) + "&save=Save").statusCode(), page);

        commit.batch();
        commit.document("INV-10", 1);
        commit.commit();
        // The only line is SCRIPTED rather than INV-10, so the script changed the field before the
        // text file was written.
        assertEquals(List.of("SCRIPTED"), Files.readAllLines(new File(text, commit.batchID + ".txt").toPath()));
    }

    /** Whether the driver's mapping table shows the batch's name in its first row (by the field's name). */
    private boolean batchNameMapped(String driver) {
        // Row 0's selection box has an ID such as csMappings:0:captureField. row > 0 turns a
        // missing box (-1) into false.
        int row = page.indexOf("id=\"" + driver + "Mappings:0:captureField\"");
        // Cutting at the next </select> confines the search to that one box's options, so a
        // selection in another row does not count.
        return row > 0 && page.substring(row, page.indexOf("</select>", row)).contains("selected=\"selected\">Batch Name</option>");
    }

    /** The row index of the table row that shows this name in a cell. */
    private static int row(String page, String name) {
        // Everything from the first <tbody> is split on "<tr", so piece 0 is the text before the
        // first row and piece i is row i - 1. With rows A and B, B is found in piece 2 and gives
        // 1.
        String[] rows = page.substring(page.indexOf("<tbody>")).split("<tr");
        for (int i = 1; i < rows.length; i++) {
            // The whole-cell match "<td>name</td>" means that Copy does not match a cell such as
            // Copy2.
            if (rows[i].contains("<td>" + name + "</td>")) {
                return i - 1;
            }
        }
        // Failing with the page text in the message shows what was drawn instead.
        throw new AssertionError(name + " not in " + page);
    }

    /** Signs in a workspace manager, creates a workspace on the console and opens it. */
    private void openNewWorkspace() throws Exception {
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        // A random name gives each test its own workspace, so list rows such as select=0 refer
        // only to what that test created.
        String name = "ws-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/console.jspx");
        // Create is posted on the console's form cr, and the new workspace is then found by its
        // name.
        post("/faces/console.jspx", "cr", "workspaceName=" + name + "&workspaceDescription=profiles&create=Create");
        openWorkspace(name);
    }

    /** Opens the workspace of that name from the console (pageFlowScope.currWorkspace), signing in first. */
    private void openWorkspace(String name) throws Exception {
        // Signs in only while no page has been read yet, so openNewWorkspace, which has already
        // signed in, does not sign in twice.
        if (page == null) {
            assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        }
        open("/faces/console.jspx");
        // Finds the open link whose text is exactly the name. Pattern.quote makes characters like
        // "-" literal, and the captured ID looks like workspaces:3:open.
        Matcher link = Pattern.compile("id=\"(workspaces:\\d+:open)\"[^>]*>" + Pattern.quote(name) + "</a>").matcher(page);
        assertTrue(link.find(), page);
        // The link's ID is posted as a parameter name, encoded so that ":" is sent as %3A.
        post("/faces/console.jspx", "w", CaptureClient.encode(link.group(1)) + "=x");
    }


    /** Sends a multipart form of the page last seen with one file (no file: an empty name) and these fields (names and values). */
    private HttpResponse<String> postMultipart(String path, String form, String button, String fileName, String fileText,
                                               String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Parts are name/value pairs: the form name posted as its own value, the button likewise,
        // the view state, then the caller's pairs. With form e and button save this gives e=e,
        // save=save, then scriptName=totals and so on. An odd number of fields makes get(i + 1)
        // throw.
        List<String> parts = new ArrayList<String>(List.of(form, form, button, button, "javax.faces.ViewState", viewState()));
        parts.addAll(List.of(fields));
        for (int i = 0; i < parts.size(); i += 2) {
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(parts.get(i))
                    .append("\"\r\n\r\n").append(parts.get(i + 1)).append("\r\n");
        }
        // The file part always comes last and is named scriptFile. An empty fileName still sends
        // the part, with an empty filename.
        body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"scriptFile\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(fileText).append("\r\n");
        // The closing delimiter adds "--" after the boundary, which ends the multipart body.
        body.append("--").append(BOUNDARY).append("--\r\n");
        // The Content-Type header must carry the same boundary used in the body, which is sent as
        // UTF-8.
        HttpResponse<String> answer = client.send(CaptureClient.request(path)
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)));
        // The answer is kept in page, so the assertions and the row lookups that follow read this
        // response.
        page = answer.body();
        return answer;
    }
}
