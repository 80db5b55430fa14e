/*
 * Runs the capture client's REST session end to end against the running server, once as a granted
 * user and once as one without grants. A one-time setup, signed in to the remote beans as the
 * workspace account, builds a fresh workspace with an Invoice field, a profile whose one release
 * process is the commit processor, a pick list with one item, and a database lookup into the
 * Invoice field. It grants captureuser read on the workspace and on the profile. The static IDs it
 * keeps are read by both tests, which sign in over HTTP and check XML replies by text match or by
 * JAXB unmarshalling.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.http.HttpRequest;
import java.sql.Types;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.commitprocessor.CommitProcessor;
import oracle.odc.data.IndexValue;
import oracle.odc.dbsearchmanager.DBSearchManagerSessionRemote;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.picklistmanager.PickListManagerSessionRemote;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;
import oracle.oddc.data.Profile;
import oracle.oddc.data.ReleaseProcess;
import oracle.oddc.session.ODDCSessionRemote;

/**
 * Job: the client session over REST (ODDCClientSession, ODDCSessionBean). A capture user granted a workspace and a
 * profile loads them, reads a pick list and runs a database lookup, creates a batch with an indexed document and
 * releases it to the profile's next process; a user without grants sees neither.
 */
class ClientSessionIT {

    /**
     * Prefix of every REST call below; method names and query strings are appended to it.
     */
    private static final String REST = "/resources/oddcClient/";
    private static String workspaceID;
    private static String workspaceName;
    private static String profileID;
    private static String invoiceID;
    private static String sourceID;
    private static String listID;
    private static String searchID;

    @BeforeAll
    static void workspaceWithProfile() throws Exception {
        CaptureHost.login("captureworkspace");
        WorkspaceManagerSessionRemote wm = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
        ODDCSessionRemote oddc = CaptureHost.lookup("ODDCSessionBean", ODDCSessionRemote.class);
        // The random eight-character suffix keeps the name unique per run, so the loadWorkspaces
        // match on the name can only hit this workspace.
        workspaceName = "ClientSessionIT-" + UUID.randomUUID().toString().substring(0, 8);
        workspaceID = wm.createWorkspace(workspaceName, "client").getWorkspaceID();
        IndexDefinitionEntity invoice = wm.createIndexDefinition(workspaceID, "Invoice", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false);
        invoiceID = invoice.getIndexFieldID();
        // Read access on the workspace for the user the tests sign in as; the profile needs its
        // own grant further down.
        wm.grantUserWorkspaceAccess(workspaceID, "captureuser", List.of("read"));

        Profile profile = new Profile();
        profile.setWorkspaceID(workspaceID);
        profile.setProfileName("Invoices");
        // The first batch created from this profile is expected to be named with this prefix plus
        // a counter, INV1.
        profile.setBatchPrefix("INV");
        ReleaseProcess commit = new ReleaseProcess();
        commit.setName("Commit");
        commit.setProcessorID(CommitProcessor.class.getName());
        // Commit is the only release process, so index 0 in the tests always picks this one.
        commit.setDefaultRelease(true);
        profile.getReleaseProcesses().add(commit);
        profileID = oddc.createProfile(profile).getProfileID();
        // Without this object grant loadProfiles would not list the profile for captureuser, which
        // is what the stranger check relies on.
        wm.grantUserObjectAccess(profileID, "captureuser", List.of("read"));

        PickListManagerSessionRemote plm = CaptureHost.lookup("PickListManagerSessionBean", PickListManagerSessionRemote.class);
        // Takes the workspace's first pick-list source; get(0) throws if the workspace has none.
        sourceID = plm.loadPickListSources(workspaceID).get(0).getId();
        PickListEntity regions = new PickListEntity();
        regions.setPickListName("Regions");
        regions.setListType(0);
        listID = plm.createPickList(sourceID, regions).getId();
        PickListItemEntity north = new PickListItemEntity();
        north.setPickListID(listID);
        // Value N with display North is what loadPickListItems must return, as adjacent elements.
        north.setItemValue("N");
        north.setDisplayValue("North");
        plm.createPickListItem(sourceID, north);

        // a lookup in the server's settings table: the value of a key goes into the Invoice field
        DBSearchManagerSessionRemote db = CaptureHost.lookup("DBSearchManagerSessionBean", DBSearchManagerSessionRemote.class);
        DBSearchEntity search = new DBSearchEntity();
        search.setDbSearchName("Settings");
        // The lookup runs on the server's own data source, so the ecsystemparameters table is the
        // server's.
        search.setConnectionJNDI(CaptureServer.DATA_SOURCE);
        searchID = db.createDBSearchProfile(search, workspaceID).getSearchID();
        DBSearchFieldEntity key = new DBSearchFieldEntity();
        key.setIndexField(invoice);
        key.setTable("ecsystemparameters");
        // The text typed into the Invoice field is matched against eckey; the ecvalue of the
        // matching row is returned into the same field by the return field below.
        key.setDatabaseField("eckey");
        key.setFieldType(Types.VARCHAR);
        db.createDBSearchField(key, searchID);
        DBReturnFieldEntity value = new DBReturnFieldEntity();
        value.setDbFieldName("ecvalue");
        value.setDbReturnIndexDefID(invoiceID);
        value.setFieldType(Types.VARCHAR);
        // The return field is tied both to the search and to the Invoice search field made just
        // above.
        oddc.createDBReturnField(value, searchID, key.getDbSearchFieldID());
    }

    @Test
    void userLoadsProfilesWorkspacesPickListsAndLookups() throws Exception {
        // Each user gets its own client, so the sessions of the user and the stranger stay apart.
        CaptureClient user = CaptureClient.signedIn("captureuser");
        assertTrue(user.get(REST + "getUserSessionInfo").body().contains("<principalName>captureuser</principalName>"));
        assertTrue(user.get(REST + "loadProfiles").body().contains("<profileID>" + profileID + "</profileID>"));
        // Unmarshalling the reply, rather than matching text, checks the nested release process as
        // well as the name.
        Profile profile = JAXB.unmarshal(new StringReader(user.get(REST + "findProfileByID?id=" + profileID).body()), Profile.class);
        assertEquals("Invoices", profile.getProfileName());
        assertEquals(CommitProcessor.class.getName(), profile.getReleaseProcesses().get(0).getProcessorID());
        assertTrue(user.get(REST + "loadWorkspaces").body().contains("<workspaceName>" + workspaceName + "</workspaceName>"));
        assertTrue(user.get(REST + "loadPickLists?pickListSourceID=" + sourceID).body().contains("<pickListName>Regions</pickListName>"));
        assertTrue(user.get(REST + "loadPickListItems?sourceID=" + sourceID + "&pickListID=" + listID).body()
                .contains("<itemValue>N</itemValue><displayValue>North</displayValue>"));
        assertTrue(user.get(REST + "loadDBSearchProfiles?workspaceID=" + workspaceID).body().contains(searchID));
        // The value is searched in eckey, and the test expects the matching ecvalue, Capture_01,
        // in the results element.
        assertTrue(user.get(REST + "execDBSearch?searchID=" + searchID + "&fieldID=" + invoiceID + "&value=oracle.odc.systemid")
                .body().contains("<results>Capture_01</results>"));

        // a user with neither grant gets no profile
        CaptureClient stranger = CaptureClient.signedIn("captureworkspace");
        // The setup's workspace account holds neither of captureuser's grants, so its profile list
        // must not hold profileID.
        assertFalse(stranger.get(REST + "loadProfiles").body().contains(profileID));
    }

    @Test
    void userCreatesABatchWithAnIndexedDocumentAndReleasesIt() throws Exception {
        CaptureClient user = CaptureClient.signedIn("captureuser");
        // createBatch is a POST with no body; the reply is the batch lock, whose ID every later
        // write to the batch must carry.
        BatchLockEntity lock = JAXB.unmarshal(new StringReader(user.send(CaptureClient.request(REST
                + "createBatch?workstationID=station1&profileID=" + profileID + "&workspaceID=" + workspaceID)
                .POST(HttpRequest.BodyPublishers.noBody())).body()), BatchLockEntity.class);
        // Prefix INV from the profile plus 1 for the first batch.
        assertEquals("INV1", lock.getBatch().getBatchName());
        String batchID = lock.getBatch().getId();

        DocumentEntity document = new DocumentEntity();
        document.setDocumentTitle("first");
        // createDocument answers with the new document's ID as plain text; it is set back on the
        // entity so the PUT below updates that document.
        document.setDocumentID(user.send(xml(REST + "createDocument?batchLockID=" + lock.getId(), document, "POST")).body());
        document.setDocumentNumber(1);
        // Same text as value and display value for the Invoice field.
        document.getIndexes().add(new IndexValue(invoiceID, "INV-1", "INV-1"));
        // A successful persist answers 204 with no body.
        assertEquals(204, user.send(xml(REST + "persistDocument?batchLockID=" + lock.getId(), document, "PUT")).statusCode());
        String documents = user.get(REST + "loadDocuments?batchID=" + batchID).body();
        assertTrue(documents.contains("<documentID>" + document.getDocumentID() + "</documentID>"), documents);
        assertTrue(documents.contains("<fieldValue>INV-1</fieldValue>"), documents);
        // no document goes into a batch under a lock it does not hold
        assertEquals(500, user.send(xml(REST + "createDocument?batchLockID=" + UUID.randomUUID(), new DocumentEntity(), "POST"))
                .statusCode());

        // The release target is read back from the server, so the processor ID used is the one
        // that was stored.
        ReleaseProcess next = JAXB.unmarshal(new StringReader(user.get(REST + "findProfileByID?id=" + profileID).body()),
                Profile.class).getReleaseProcesses().get(0);
        // The job ID parameter is sent empty; the batch goes on to the commit processor under the
        // same lock.
        BatchEntity released = JAXB.unmarshal(new StringReader(user.send(CaptureClient.request(REST + "releaseBatch?batchLockID="
                + lock.getId() + "&batchProcessID=" + next.getProcessorID() + "&batchProcessJobID=")
                .PUT(HttpRequest.BodyPublishers.noBody())).body()), BatchEntity.class);
        // After the release the batch is expected in the processing state.
        assertEquals(BatchEntity.BATCH_STATE_PROCESSING, released.getState().intValue());
    }

    /**
     * Marshals the entity with JAXB into a text/xml body and sends it with the given method, POST
     * for createDocument and PUT for persistDocument.
     */
    private static HttpRequest.Builder xml(String path, Object entity, String method) {
        StringWriter out = new StringWriter();
        JAXB.marshal(entity, out);
        return CaptureClient.request(path).header("Content-Type", "text/xml")
                .method(method, HttpRequest.BodyPublishers.ofString(out.toString()));
    }
}
