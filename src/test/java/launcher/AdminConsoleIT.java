package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Job: the admin console, driven as a browser does (GET a page, POST its form with javax.faces.ViewState). Login,
 * help, preferences and logout (screen 1); workspaces and their batch statuses (screen 2).
 */
class AdminConsoleIT extends ConsoleBrowser {



    @Test
    void adminSignsInUsesHelpAndPreferencesAndSignsOut() throws Exception {
        assertEquals(200, signIn("captureadmin", "wrong").statusCode());
        assertTrue(page.contains("Invalid user name or password."), page);
        HttpResponse<String> in = signIn("captureadmin", "welcome1");
        assertEquals(302, in.statusCode(), in.body());
        assertTrue(in.headers().firstValue("Location").get().endsWith("/capture/faces/console.jspx"));
        open("/faces/console.jspx");
        assertTrue(page.contains("Signed in as captureadmin"), page);

        post("/faces/console.jspx", "c", "help=Help");
        assertTrue(page.contains("window.open("), page);
        assertEquals(302, post("/faces/console.jspx", "c", "screenReader=on&pAP%3Aok=Ok").statusCode());
        assertTrue(open("/faces/console.jspx").contains("Accessibility: screenReader"), page);
        assertEquals(302, post("/faces/console.jspx", "c", "pAP%3Aok=Ok").statusCode());
        assertTrue(open("/faces/console.jspx").contains("Accessibility: default"), page);

        HttpResponse<String> out = post("/faces/console.jspx", "c", "logout=Sign+Out");
        assertEquals(302, out.statusCode());
        assertTrue(out.headers().firstValue("Location").get().endsWith("/capture/faces/console.jspx"));
        assertFalse(open("/faces/console.jspx").contains("Signed in as"), page);

        // a capture user without an admin role is refused the console
        CaptureClient user = CaptureClient.signedIn("captureuser");
        assertEquals(403, user.get("/faces/console.jspx").statusCode());
    }

    @Test
    void workspaceIsCreatedGivenStatusesEditedCopiedAndDeleted() throws Exception {
        assertEquals(302, signIn("captureworkspace", "welcome1").statusCode());
        String name = "ws-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/console.jspx");
        post("/faces/console.jspx", "w", "workspaceName=" + name + "&workspaceDescription=first&create=Create");
        assertTrue(open("/faces/console.jspx").contains(name), page);

        post("/faces/console.jspx", "w", CaptureClient.encode(link(name)) + "=x");
        assertTrue(page.contains("value=\"first\""), page);
        assertTrue(page.contains("href=\"/capture/faces/xslTransformationJobs.jspx\""), page);
        post("/faces/workspace.jspx", "g", "description=second&save=Save");
        post("/faces/workspace.jspx", "s", "addStatus=Add");
        post("/faces/workspace.jspx", "e", "statusValue=Ready&pEditStatus%3Aok=Ok");
        assertTrue(open("/faces/workspace.jspx").contains("<td>Ready</td>"), page);
        post("/faces/workspace.jspx", "s", "statusTable%3Aselect=0&deleteStatus=Delete");
        post("/faces/workspace.jspx", "d", "pDelStatus%3Ayes=Yes");
        assertFalse(open("/faces/workspace.jspx").contains("<td>Ready</td>"), page);

        open("/faces/console.jspx");
        assertTrue(page.contains("second"), page);
        Matcher id = Pattern.compile("<option value=\"(\\d+)\"[^>]*>" + name + "<").matcher(page);
        assertTrue(id.find(), page);
        post("/faces/console.jspx", "cp", "copyFromID=" + id.group(1) + "&copyName=" + name + "-copy&copyDescription=c&copy=Copy");
        assertTrue(open("/faces/console.jspx").contains(name + "-copy"), page);
        for (String ws : new String[] { name + "-copy", name }) {
            open("/faces/console.jspx");
            post("/faces/console.jspx", "w", CaptureClient.encode(link(ws).replace(":open", ":delete")) + "=Delete");
        }
        assertFalse(open("/faces/console.jspx").contains(name), page);
    }

    private String link(String workspace) {
        Matcher m = Pattern.compile("id=\"(workspaces:\\d+:open)\"[^>]*>" + Pattern.quote(workspace) + "</a>").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }


}
