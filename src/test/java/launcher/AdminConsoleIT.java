package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/**
 * Job: the admin console, driven as a browser does (GET a page, POST its form with javax.faces.ViewState). Login,
 * help, preferences and logout (screen 1); workspaces and their batch statuses (screen 2); the page flows of its
 * screens (a workspace chosen or a New opened starts afresh) and the messages of refused operations.
 */
class AdminConsoleIT extends ConsoleBrowser {

    @Test
    void adminSignsInUsesHelpAndPreferencesAndSignsOut() throws Exception {
        CaptureHost.start();
        // the console's address without a login gives the console's own login page, which goes on to the console
        assertTrue(open("/faces/console.jspx").contains("<title>Capture Administration</title>"), page);
        assertEquals(200, post("/faces/login.jspx", "login", "userName=captureadmin&password=wrong&signIn=Sign+In").statusCode());
        assertTrue(page.contains("Invalid user name or password."), page);
        HttpResponse<String> in = signIn("captureadmin", "welcome1");
        assertEquals(302, in.statusCode(), in.body());
        assertTrue(in.headers().firstValue("Location").get().endsWith("/capture/faces/console.jspx"));
        open("/faces/console.jspx");
        assertTrue(page.contains("Signed in as captureadmin"), page);

        post("/faces/console.jspx", "c", "help=Help");
        assertTrue(page.contains("window.open("), page);
        assertEquals(302, post("/faces/console.jspx", "pt_pAP", "screenReader=on&pAP%3Aok=Ok").statusCode());
        assertTrue(open("/faces/console.jspx").contains("Accessibility: screenReader"), page);
        assertEquals(302, post("/faces/console.jspx", "pt_pAP", "pAP%3Aok=Ok").statusCode());
        assertTrue(open("/faces/console.jspx").contains("Accessibility: default"), page);
        // workspaces are made by workspace managers: the refusal is shown
        post("/faces/console.jspx", "cr", "workspaceName=refused&workspaceDescription=x&create=Create");
        assertTrue(page.contains("not authorized"), page);

        // sign-out goes through the console's logout filter, which lets it go back to the console only
        String out = post("/faces/console.jspx", "c", "logout=Sign+Out").headers().firstValue("Location").get();
        assertTrue(out.endsWith("/capture/console/adfAuthentication?logout=true&end_url=%2Ffaces%2Fconsole.jspx"), out);
        assertEquals(404, client.get("/console/adfAuthentication?logout=true&end_url=/faces/dc-client.jspx").statusCode());
        HttpResponse<String> back = client.get(out.substring(out.indexOf("/console/")));
        assertTrue(back.headers().firstValue("Location").get().endsWith("/capture/faces/console.jspx"));
        assertTrue(open("/faces/console.jspx").contains("<title>Capture Administration</title>"), page);
        assertFalse(page.contains("Signed in as"), page);

        // a capture user without an admin role is refused the console
        CaptureClient user = CaptureClient.signedIn("captureuser");
        assertEquals(403, user.get("/faces/console.jspx").statusCode());
    }

    @Test
    void workspaceIsCreatedGivenStatusesEditedCopiedAndDeleted() throws Exception {
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        String name = "ws-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/console.jspx");
        post("/faces/console.jspx", "cr", "workspaceName=" + name + "&workspaceDescription=first&create=Create");
        post("/faces/console.jspx", "cr", "workspaceName=" + name + "-other&workspaceDescription=other&create=Create");
        assertTrue(open("/faces/console.jspx").contains(name), page);
        post("/faces/console.jspx", "cr", "workspaceName=" + name + "&workspaceDescription=again&create=Create");
        assertTrue(page.contains("A workspace of that name already exists."), page);

        // a workspace is opened, and deleted below, from the list as a browser posts it (every input of its form)
        postAsDrawn("/faces/console.jspx", "w", CaptureClient.encode(link(name)) + "=x");
        assertTrue(page.contains("value=\"first\""), page);
        assertTrue(page.contains("href=\"/capture/faces/xslTransformationJobs.jspx\""), page);
        post("/faces/workspace.jspx", "g", "description=second&save=Save");
        post("/faces/workspace.jspx", "s", "addStatus=Add");
        post("/faces/workspace.jspx", "e", "statusValue=Ready&pEditStatus%3Aok=Ok");
        assertTrue(open("/faces/workspace.jspx").contains("<td>Ready</td>"), page);
        // another workspace chosen shows its own statuses
        open("/faces/console.jspx");
        post("/faces/console.jspx", "w", CaptureClient.encode(link(name + "-other")) + "=x");
        assertTrue(page.contains("value=\"other\""), page);
        assertFalse(page.contains("<td>Ready</td>"), page);
        open("/faces/console.jspx");
        post("/faces/console.jspx", "w", CaptureClient.encode(link(name)) + "=x");
        post("/faces/workspace.jspx", "s", "statusTable%3Aselect=0&deleteStatus=Delete");
        post("/faces/workspace.jspx", "d", "pDelStatus%3Ayes=Yes");
        assertFalse(open("/faces/workspace.jspx").contains("<td>Ready</td>"), page);
        // a screen's help topic is shown by the console's showHelp
        open("/faces/fields.jspx");
        post("/faces/fields.jspx", "t", "addField=Add");
        open("/faces/console.jspx");
        post("/faces/console.jspx", "c", "help=Help");
        assertTrue(page.contains("function showHelp(") && page.contains("showHelp(\"http://"), page);

        open("/faces/console.jspx");
        assertTrue(page.contains("second"), page);
        Matcher id = Pattern.compile("<option value=\"(\\d+)\"[^>]*>" + name + "<").matcher(page);
        assertTrue(id.find(), page);
        post("/faces/console.jspx", "cp", "copyFromID=" + id.group(1) + "&copyName=" + name + "-copy&copyDescription=c&copy=Copy");
        assertTrue(open("/faces/console.jspx").contains(name + "-copy"), page);
        // Delete takes the row shown, though another session adds a workspace listed before it meanwhile
        ConsoleBrowser other = new ConsoleBrowser() { };
        other.signIn("captureworkspace", "welcome1");
        other.open("/faces/console.jspx");
        other.post("/faces/console.jspx", "cr", "workspaceName=0" + name + "&workspaceDescription=x&create=Create");
        for (String ws : new String[] { name + "-copy", name, name + "-other", "0" + name }) {
            postAsDrawn("/faces/console.jspx", "w", CaptureClient.encode(link(ws).replace(":open", ":delete")) + "=Delete");
            assertFalse(page.contains(">" + ws + "<"), page);
        }
        assertFalse(page.contains(name), page);
    }

    @Test
    void workspaceGrantedToTheCaptureUsersIsListedInTheirClientUntilRevoked() throws Exception {
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        String name = "gr-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/console.jspx");
        post("/faces/console.jspx", "cr", "workspaceName=" + name + "&workspaceDescription=granted&create=Create");
        post("/faces/console.jspx", "w", CaptureClient.encode(link(name)) + "=x");
        post("/faces/workspace.jspx", "u", "searchRole=CaptureUser&searchText=&searchMembers=Search");
        post("/faces/workspace.jspx", "u", CaptureClient.encode(button("CaptureUser (group)", "grant")) + "=Grant");
        CaptureClient user = CaptureClient.signedIn("captureuser");
        assertTrue(user.get("/resources/oddcClient/loadWorkspaces").body().contains("<workspaceName>" + name + "<"));

        post("/faces/workspace.jspx", "u", CaptureClient.encode(button("CaptureUser (group)", "revoke")) + "=Revoke");
        assertFalse(Pattern.compile("CaptureUser \\(group\\)</td>\\s*<td><input id=\"workspaceUserTable").matcher(page).find(), page);
        assertFalse(user.get("/resources/oddcClient/loadWorkspaces").body().contains("<workspaceName>" + name + "<"));
    }

    @Test
    void secondNewLookupStartsWithoutTheFirstsFields() throws Exception {
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        try (Connection c = ((DataSource)new InitialContext().lookup(CaptureServer.DATA_SOURCE)).getConnection();
             Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS \"CONSOLE_CODES\" (\"CODE\" VARCHAR(8))");
        }
        String name = "lk-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/console.jspx");
        post("/faces/console.jspx", "cr", "workspaceName=" + name + "&workspaceDescription=lookups&create=Create");
        Matcher id = Pattern.compile("<option value=\"(\\d+)\"[^>]*>" + name + "<").matcher(page);
        assertTrue(id.find(), page);
        CaptureHost.login("captureworkspace");
        String code = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class)
                .createIndexDefinition(id.group(1), "Code", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false).getIndexFieldID();
        post("/faces/console.jspx", "w", CaptureClient.encode(link(name)) + "=x");
        for (String lookup : new String[] { "First", "Second" }) {
            open("/faces/fields.jspx");
            String location = post("/faces/fields.jspx", "l", "newLookup=x").headers().firstValue("Location").get();
            assertFalse(open(location.substring(location.indexOf("/faces/"))).contains("CONSOLE_CODES"), page);
            post("/faces/lookup.jspx", "g", "lookupName=" + lookup + "&jndiText=jdbc%2FCaptureDS&connect=Connect");
            post("/faces/lookup.jspx", "s", "addSearch=Add");
            String field = "searchCapture=" + code + "&searchSchema=public";
            post("/faces/lookup.jspx", "p", field);
            post("/faces/lookup.jspx", "p", field += "&searchTable=CONSOLE_CODES");
            Matcher column = Pattern.compile("<option value=\"(CODE(\t|&#9;)[^\"]*)\"").matcher(page);
            assertTrue(column.find(), page);
            post("/faces/lookup.jspx", "p", field + "&searchColumn=" + CaptureClient.encode(column.group(1).replace("&#9;", "\t")) + "&searchOK=OK");
            assertEquals(302, post("/faces/lookup.jspx", "g", "lookupName=" + lookup + "&jndiText=jdbc%2FCaptureDS&finish=Finish").statusCode(), page);
        }
        open("/faces/fields.jspx");
        assertTrue(Pattern.compile(">First</a>\\s*</td>\\s*<td>1</td>").matcher(page).find(), page);
        assertTrue(Pattern.compile(">Second</a>\\s*</td>\\s*<td>1</td>").matcher(page).find(), page);
    }

    @Test
    void preferencesChosenInTheDialogComeBackAtTheNextSignIn() throws Exception {
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        open("/faces/console.jspx");
        post("/faces/console.jspx", "c", "preferences=Preferences");
        // the choices stored by an earlier run are turned round, so each run stores new ones
        boolean contrast = page.contains("name=\"highContrast\" checked=\"checked\"");
        Matcher skin = Pattern.compile("<option value=\"([\\w.-]+\\.desktop)\">").matcher(page);
        assertTrue(skin.find(), page);
        assertEquals(302, post("/faces/console.jspx", "pt_pAP", (contrast ? "" : "highContrast=on&") + "skin=" + skin.group(1) + "&pAP%3Aok=Ok").statusCode(), page);

        client = new CaptureClient();
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        open("/faces/console.jspx");
        post("/faces/console.jspx", "c", "preferences=Preferences");
        assertEquals(!contrast, page.contains("name=\"highContrast\" checked=\"checked\""), page);
        assertTrue(page.contains("<option value=\"" + skin.group(1) + "\" selected=\"selected\">"), page);
    }

    /** The button of that id in the row of a granted or found user or group. */
    private String button(String member, String button) {
        Matcher m = Pattern.compile(Pattern.quote(member) + "</td>\\s*<td><input id=\"([A-Za-z]+:\\d+:" + button + ")\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    private String link(String workspace) {
        Matcher m = Pattern.compile("id=\"(workspaces:\\d+:open)\"[^>]*>" + Pattern.quote(workspace) + "</a>").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }
}
