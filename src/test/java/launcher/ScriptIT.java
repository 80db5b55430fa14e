/*
 * Exercises the script manager bean under two logins: captureworkspace, which may create, update,
 * load and delete scripts, and captureuser, which is refused. The first test stores a script's
 * text through BlobManager in the script's capture object and reads it back. It evaluates the text
 * with CaptureScriptEngines twice: once passing the class filter and once refused. The second test
 * checks refusals for the wrong role, an unknown workspace and an unknown script. Both tests share
 * the workspace made once in workspace(), so the loadAllScripts checks assume no other script
 * remains in it.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.scriptmanager.ScriptManagerSessionRemote;
import oracle.odc.util.BlobManager;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/**
 * Job: scripts. A workspace manager creates, updates, loads and deletes a script; its text is stored in the
 * script's capture object as the admin console uploads it, and read and evaluated as the processors do, where
 * the class filter lets a built-in class through and refuses a denied one.
 */
class ScriptIT {

    private static ScriptManagerSessionRemote scripts;
    private static CaptureWorkspaceEntity workspace;

    @BeforeAll
    static void workspace() throws Exception {
        // Logs in as a user with the workspace role, so the workspace can be created.
        CaptureHost.login("captureworkspace");
        scripts = CaptureHost.lookup("ScriptManagerSessionBean", ScriptManagerSessionRemote.class);
        workspace = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class)
                .createWorkspace("ScriptIT-" + System.currentTimeMillis(), "scripts");
    }

    @Test
    void storedScriptIsKeptAndEvaluatedUnderTheClassFilter() throws Exception {
        // Logs in again so this test does not depend on which user the other test left logged in.
        CaptureHost.login("captureworkspace");
        ScriptEntity script = new ScriptEntity();
        script.setScriptName("totals");
        script.setProductID("DOCUMENTCONVERSIONPROCESSOR");
        script.setWorkspace(workspace);
        // The returned entity carries the ID and the capture object that upload writes into.
        script = scripts.createCaptureScript(script);
        assertNotNull(script.getScriptID());
        // Evaluates to the list size, 2 after two adds; Java.type of ArrayList passes the class
        // filter.
        upload(script, "var list = new (Java.type('java.util.ArrayList'))(); list.add(2); list.add(3); list.size();");

        ScriptEntity loaded = scripts.loadScriptByID(script.getScriptID());
        assertEquals("captureworkspace", loaded.getLastModifiedUserID());
        assertEquals(script.getScriptObjectEntity().getObjectID(), loaded.getScriptObjectEntity().getObjectID());
        assertEquals(1, scripts.loadScriptsForProduct(workspace.getWorkspaceID(), "DOCUMENTCONVERSIONPROCESSOR").size());
        ScriptEngine engine = CaptureScriptEngines.newScriptEngine();
        // eval returns the script's last value; it is cast to Number instead of a fixed boxed type
        // so the check holds whatever numeric type comes back.
        assertEquals(2, ((Number) CaptureScriptEngines.eval(engine, text(loaded))).intValue());

        loaded.setScriptName("exec");
        scripts.updateCaptureScript(loaded);
        // Java.type of Runtime is refused by the filter, so the script fails with the message
        // checked below.
        upload(loaded, "Java.type('java.lang.Runtime').getRuntime().exec('true');");
        // get(0) relies on the shared workspace holding only this script.
        loaded = scripts.loadAllScripts(workspace.getWorkspaceID()).get(0);
        assertEquals("exec", loaded.getScriptName());
        // Copied to a local because loaded is reassigned and so cannot be used inside the lambda.
        String source = text(loaded);
        ScriptException refused = assertThrows(ScriptException.class,
                () -> CaptureScriptEngines.eval(CaptureScriptEngines.newScriptEngine(), source));
        assertEquals("Capture script cannot access Java class: java.lang.Runtime", refused.getMessage());

        scripts.deleteCaptureScript(loaded);
        // After delete, loadScriptByID returns null instead of throwing.
        assertNull(scripts.loadScriptByID(script.getScriptID()));
        assertTrue(scripts.loadAllScripts(workspace.getWorkspaceID()).isEmpty());
    }

    @Test
    void callersWithoutTheRoleOrGrantAndUnknownScriptsAreRefused() throws Exception {
        ScriptEntity script = new ScriptEntity();
        script.setScriptName("denied");
        script.setWorkspace(workspace);
        // captureuser lacks the role, so both create and load are refused.
        CaptureHost.login("captureuser");
        assertThrows(CaptureException.class, () -> scripts.createCaptureScript(script));
        assertThrows(CaptureException.class, () -> scripts.loadAllScripts(workspace.getWorkspaceID()));
        CaptureHost.login("captureworkspace");
        // An unknown workspace ID is refused even for a user with the role.
        assertThrows(CaptureException.class, () -> scripts.loadAllScripts("999999999"));
        // An ID that matches no stored script, so update and delete both fail.
        script.setScriptID("no-such-script");
        assertThrows(CaptureException.class, () -> scripts.updateCaptureScript(script));
        assertThrows(CaptureException.class, () -> scripts.deleteCaptureScript(script));
    }

    /** Stores the script's text in its capture object, as the admin console's upload does. */
    private static void upload(ScriptEntity script, String text) throws Exception {
        // Writes the UTF-8 bytes of the text over the script's capture object.
        new BlobManager().streamObjectToDatabase(script.getScriptObjectEntity(),
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reads the script's text, as the processors do before evaluating it. */
    private static String text(ScriptEntity script) throws Exception {
        return new BlobManager().retriableStreamToString(script.getScriptObjectEntity().getObjectID());
    }
}
