/*
 * Drives the workspace manager session bean and its neighbouring beans through a workspace's whole
 * life. One workspace is filled with a field, a document type, a status, commit, extension and
 * client profiles and a script. It is then cloned, exported to a temporary XML file, cloned again
 * from that file, deleted along with both copies, and finally imported from the file. Other tests
 * clone pick-list links, grant and revoke read access for a user and a group, and store password
 * credentials. manager(user) logs in and looks the bean up, so every change of caller goes through
 * it; unique() adds a random suffix so that names do not collide between runs.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ExtensionProfileEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListLinkEntity;
import oracle.odc.entity.PickListLinkProfileEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistmanager.PickListManagerSessionRemote;
import oracle.odc.scriptmanager.ScriptManagerSessionRemote;
import oracle.odc.security.CaptureIdentity;
import oracle.odc.util.BlobManager;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;
import oracle.oddc.data.Profile;
import oracle.oddc.session.ODDCSessionRemote;
import oracle.security.jps.service.credstore.PasswordCredential;

/** Job: workspaces. Create, fill, clone, export, import and delete a workspace; grants; credentials. */
class WorkspaceIT {

    @Test
    void workspaceIsFilledClonedExportedDeletedAndImported() throws Exception {
        // Each workspace gets a unique name, because loadWorkspaces(name) is expected to find
        // exactly the one just made.
        WorkspaceManagerSessionRemote wm = manager("captureworkspace");
        String name = unique("ws");
        CaptureWorkspaceEntity ws = wm.createWorkspace(name, "a workspace");
        String id = ws.getWorkspaceID();
        assertEquals(name, wm.loadWorkspace(id).getWorkspaceName());
        assertEquals(List.of(id), map(wm.loadWorkspaces(name), CaptureWorkspaceEntity::getWorkspaceID));

        IndexDefinitionEntity field = wm.createIndexDefinition(id, "Invoice", IndexDefinitionEntity.FT_ALPHA_NUMERIC, true);
        DocumentTypeEntity type = wm.createDocumentType(id, "Invoice type", "invoices");
        wm.createBatchStatus(id, "Ready");
        CommitProfileEntity commit = new CommitProfileEntity();
        commit.setProfileName("commit");
        commit.setCommitDriverID("oracle.odc.commit.cs.ContentCommitDriver");
        // The commit profile is tied to the workspace entity rather than to its ID.
        // createCommitProfile returns the stored entity, whose profile ID is needed later for
        // deletion.
        commit.setWorkspaceEntity(ws);
        commit = wm.createCommitProfile(commit);
        // Extension profiles are found by owner, so a unique owner lets the count of 1 here, and
        // the empty check later, see only this profile.
        String owner = unique("client-profile");
        ExtensionProfileEntity extension = new ExtensionProfileEntity();
        extension.setOnwerID(owner);
        wm.createExtensionProfile(extension);
        assertEquals(List.of(field.getIndexFieldID()), map(wm.loadIndexDefinitions(id), IndexDefinitionEntity::getIndexFieldID));
        // the default document type "0" comes first
        assertEquals(List.of("0", type.getDocTypeID()),
                map(wm.loadDocumentTypes(id, Locale.ENGLISH), DocumentTypeEntity::getDocTypeID));
        assertEquals(1, wm.loadExtensionProfiles(owner).size());
        ODDCSessionRemote oddc = CaptureHost.lookup("ODDCSessionBean", ODDCSessionRemote.class);
        // The client profile is made through a second session bean and is expected to appear in
        // the clone as well.
        oddc.createProfile(id, "client", "a client profile");
        ScriptManagerSessionRemote scripts = CaptureHost.lookup("ScriptManagerSessionBean", ScriptManagerSessionRemote.class);
        ScriptEntity script = new ScriptEntity();
        script.setScriptName("totals");
        script.setProductID("DOCUMENTCONVERSIONPROCESSOR");
        script.setWorkspace(ws);
        script = scripts.createCaptureScript(script);
        // The script's text is streamed into its object after the script exists; the clone must
        // carry this content, as checked below.
        new BlobManager().streamObjectToDatabase(script.getScriptObjectEntity(),
                new ByteArrayInputStream("1 + 1;".getBytes(StandardCharsets.UTF_8)));

        String copyName = unique("copy");
        // The clone must keep each kind of content created above: one field, the default plus the
        // added document type (2), the status, the commit profile, the client profile and the
        // script.
        String copyID = wm.cloneWorkspace(id, copyName, "its copy").getWorkspaceID();
        assertEquals(List.of("Invoice"), map(wm.loadIndexDefinitions(copyID), IndexDefinitionEntity::getFieldName));
        assertEquals(2, wm.loadDocumentTypes(copyID, Locale.ENGLISH).size());
        assertEquals("Ready", wm.loadBatchStatuses(copyID).get(0).getValue());
        assertEquals(List.of("commit"), map(wm.loadCommitProfiles(copyID), CommitProfileEntity::getProfileName));
        // the client profile is stored in a transaction of its own, before the copy's workspace is committed
        assertEquals(List.of("client"), map(oddc.loadWorkspaceProfiles(copyID), Profile::getProfileName));
        assertEquals(List.of("totals"), map(scripts.loadAllScripts(copyID), ScriptEntity::getScriptName));
        // the copy's script has its own capture object, holding the script's text
        ScriptEntity copied = scripts.loadAllScripts(copyID).get(0);
        // The object IDs must differ, so the original and the copy do not share one stored script
        // text.
        assertFalse(copied.getScriptObjectEntity().getObjectID().equals(script.getScriptObjectEntity().getObjectID()));
        assertEquals("1 + 1;", new BlobManager().retriableStreamToString(copied.getScriptObjectEntity().getObjectID()));

        // The temporary file must outlive the deletes below, because importWorkspace reads it back
        // at the end.
        File file = File.createTempFile("workspace", ".xml");
        wm.exportWorkspace(id, file.getPath());
        // Cloning from the file takes a new name and a null description; fields and commit
        // profiles must survive the file round trip.
        String fromFile = wm.cloneWorkspaceFromFile(file.getPath(), unique("file"), null).getWorkspaceID();
        assertEquals(List.of("Invoice"), map(wm.loadIndexDefinitions(fromFile), IndexDefinitionEntity::getFieldName));
        assertEquals(List.of("commit"), map(wm.loadCommitProfiles(fromFile), CommitProfileEntity::getProfileName));
        // Extension and commit profiles are removed explicitly before the workspaces;
        // deleteWorkspaces then takes all three IDs in one call.
        wm.deleteExtensionProfiles(owner);
        wm.deleteCommitProfile(id, commit.getProfileID());
        wm.deleteWorkspaces(List.of(id, copyID, fromFile));
        // After deletion, loadWorkspace gives null and the name check gives false; neither throws.
        assertNull(wm.loadWorkspace(id));
        assertFalse(wm.workspaceExistsByName(copyName));
        assertTrue(wm.loadExtensionProfiles(owner).isEmpty());

        // Importing the exported file restores the workspace under its original ID, whereas
        // cloneWorkspaceFromFile made a new one.
        wm.importWorkspace(file.getPath());
        assertEquals(List.of(id), map(wm.loadWorkspaces(name), CaptureWorkspaceEntity::getWorkspaceID));
        assertEquals(List.of("Invoice"), map(wm.loadIndexDefinitions(id), IndexDefinitionEntity::getFieldName));
        assertEquals(List.of("Ready"), map(wm.loadBatchStatuses(id), s -> s.getValue()));
        wm.deleteWorkspace(id);
    }

    @Test
    void cloneCarriesPickListLinks() throws Exception {
        WorkspaceManagerSessionRemote wm = manager("captureworkspace");
        CaptureWorkspaceEntity ws = wm.createWorkspace(unique("ws"), null);
        PickListManagerSessionRemote plm = CaptureHost.lookup("PickListManagerSessionBean", PickListManagerSessionRemote.class);
        // Uses the first pick-list source listed for a new workspace, so a fresh workspace is
        // expected to have at least one.
        String source = plm.loadPickListSources(ws.getWorkspaceID()).get(0).getId();
        IndexDefinitionEntity field = wm.createIndexDefinition(ws.getWorkspaceID(), "Region", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false);
        // The field is updated after creation to point at the source, since createIndexDefinition
        // takes no source argument.
        field.setPickListSourceID(source);
        wm.updateIndexDefinition(field);
        PickListEntity parent = plm.createPickList(source, new PickListEntity());
        PickListEntity child = plm.createPickList(source, new PickListEntity());
        PickListItemEntity item = new PickListItemEntity();
        item.setDisplayValue("North");
        item.setPickListID(parent.getId());
        item = plm.createPickListItem(source, item);
        // The profile's ID is read right after createPickListLinkProfile, so that call is expected
        // to fill the ID into the entity passed in.
        PickListLinkProfileEntity profile = new PickListLinkProfileEntity();
        profile.setProfileName("regions");
        profile.setWorkspaceEntity(ws);
        plm.createPickListLinkProfile(profile);
        // The link ties one item of the parent list to the whole child list, both lists in the
        // same source.
        PickListLinkEntity link = new PickListLinkEntity();
        link.setProfileID(profile.getId());
        link.setParentSourceID(source);
        link.setParentListID(parent.getId());
        link.setParentItemID(item.getId());
        link.setChildSourceID(source);
        link.setChildListID(child.getId());
        plm.linkItemToList(link);

        String copyID = wm.cloneWorkspace(ws.getWorkspaceID(), unique("copy"), null).getWorkspaceID();
        List<PickListLinkProfileEntity> copied = plm.loadPickListLinkProfiles(copyID);
        assertEquals(List.of("regions"), map(copied, PickListLinkProfileEntity::getProfileName));
        // The cloned profile must carry its one link, found through the copy's own profile ID.
        assertEquals(1, plm.loadPickListProfileLinks(copied.get(0).getId()).size());
        // the copy's field takes its pick lists from the copy's source
        String copiedSource = wm.loadIndexDefinitions(copyID).get(0).getPickListSourceID();
        // The message argument shows the copied field's source ID if it belongs to none of the
        // copy's sources.
        assertTrue(map(plm.loadPickListSources(copyID), PickListSourceEntity::getId).contains(copiedSource), copiedSource);
        wm.deleteWorkspaces(List.of(ws.getWorkspaceID(), copyID));
    }

    @Test
    void accessIsGrantedAndRevokedForUsersAndGroups() throws Exception {
        WorkspaceManagerSessionRemote wm = manager("captureworkspace");
        String name = unique("ws");
        String id = wm.createWorkspace(name, null).getWorkspaceID();
        wm.grantUserWorkspaceAccess(id, "captureuser", List.of("read"));
        wm.grantGroupWorkspaceAccess(id, "CaptureAdministrator", List.of("read"));
        // Grants are expected in order: the creator first, then the user, then the group, as they
        // were granted.
        assertEquals(List.of("captureworkspace", "captureuser", "CaptureAdministrator"),
                map(wm.loadWorkspaceGrants(id), CaptureIdentity::getName));
        // Read access alone lets both grantees find the workspace by name.
        assertEquals(List.of(id), map(manager("captureuser").loadWorkspaces(name), CaptureWorkspaceEntity::getWorkspaceID));
        assertEquals(List.of(id), map(manager("captureadmin").loadWorkspaces(name), CaptureWorkspaceEntity::getWorkspaceID));
        // without the workspace manager role nothing may be changed
        assertThrows(CaptureException.class, () -> manager("captureuser").createWorkspace(unique("ws"), null));

        // manager is called again to log back in as the workspace manager, because the lambda
        // above switched the caller to the plain user.
        wm = manager("captureworkspace");
        wm.revokeUserWorkspaceAccess(id, "captureuser", List.of("read"));
        wm.revokeGroupWorkspaceAccess(id, "CaptureAdministrator", List.of("read"));
        // After revoking, the name search returns empty lists for both callers rather than an
        // error.
        assertTrue(manager("captureuser").loadWorkspaces(name).isEmpty());
        assertTrue(manager("captureadmin").loadWorkspaces(name).isEmpty());

        // a workspace named like another one's ID gets a resource of its own
        wm = manager("captureworkspace");
        // Passing the first workspace's ID as the new name must not merge grants: each workspace
        // is expected to list only its creator.
        String namedLikeID = wm.createWorkspace(id, null).getWorkspaceID();
        assertEquals(List.of("captureworkspace"), map(wm.loadWorkspaceGrants(namedLikeID), CaptureIdentity::getName));
        assertEquals(List.of("captureworkspace"), map(wm.loadWorkspaceGrants(id), CaptureIdentity::getName));
        wm.deleteWorkspaces(List.of(id, namedLikeID));
    }

    @Test
    void credentialsAreStoredLoadedAndDeleted() throws Exception {
        WorkspaceManagerSessionRemote wm = manager("captureworkspace");
        String id = wm.createWorkspace(unique("ws"), null).getWorkspaceID();
        // A credential is addressed by workspace, profile and key together.
        wm.createPasswordCredential(id, "profile1", "key1", "scott", "tiger".toCharArray());
        // loadCredential returns a general type, cast here to a password credential to read the
        // name and password.
        PasswordCredential credential = (PasswordCredential) wm.loadCredential(id, "profile1", "key1");
        assertEquals("scott", credential.getName());
        assertEquals("tiger", new String(credential.getPassword()));
        // Of the two keys asked for, only the stored one appears, so a missing key is left out of
        // the map rather than mapped.
        assertEquals(1, wm.loadCredentialMap(id, "profile1", List.of("key1", "key2")).size());
        wm.deleteCredential(id, "profile1", "key1");
        // A deleted credential loads as null.
        assertNull(wm.loadCredential(id, "profile1", "key1"));
        wm.deleteWorkspace(id);
    }

    /**
     * The login must come before the lookup so the returned bean acts as that user; call this
     * again to switch users.
     */
    private static WorkspaceManagerSessionRemote manager(String user) throws Exception {
        CaptureHost.login(user);
        return CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
    }

    /**
     * The first eight characters of a random UUID are hex digits, giving a short suffix with 32
     * random bits.
     */
    private static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Maps the list in order, so assertions compare order as well as content.
     */
    private static <T> List<String> map(List<T> list, Function<T, String> property) {
        return list.stream().map(property).collect(Collectors.toList());
    }
}
