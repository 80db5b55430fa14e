/*
 * Exercises the capture object manager bean, which stores serializable objects under a workspace,
 * a product key and the object's class name. The one-time setup makes a workspace and a random
 * product key, so that listings by product and class see only this run's rows. One test stores a
 * parent and a child job, loads, lists, updates and deletes them. The other checks that an unknown
 * ID loads as null, and that an object stored with a class other than a capture object is kept but
 * cannot be rebuilt.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.captureobjectmanager.CaptureObjectManagerSessionRemote;
import oracle.odc.exception.CaptureException;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/** Job: capture objects, serialized per workspace, stored, loaded, listed and deleted. */
class CaptureObjectIT {

    /**
     * The stored class name, used as the type key when listing, finding and deleting entities.
     */
    private static final String JOB_CLASS = ImportJob.class.getName();
    private static CaptureObjectManagerSessionRemote objects;
    private static String workspaceID;
    private static String product;

    @BeforeAll
    static void workspace() throws Exception {
        CaptureHost.login("captureworkspace");
        // A random product key isolates this class's rows from every other caller of the same
        // workspace.
        product = UUID.randomUUID().toString();
        workspaceID = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class)
                .createWorkspace("CaptureObjectIT " + product, "capture objects").getWorkspaceID();
        objects = CaptureHost.lookup("CaptureObjectManagerSessionBean", CaptureObjectManagerSessionRemote.class);
    }

    private static ImportJob job(String id, String name) {
        ImportJob job = new ImportJob();
        job.setJobID(id);
        job.setJobName(name);
        return job;
    }

    @Test
    void objectsAreStoredLoadedListedUpdatedAndDeleted() throws Exception {
        String id = UUID.randomUUID().toString();
        String childID = UUID.randomUUID().toString();
        objects.createWorkspaceObject(workspaceID, product, id, job(id, "parent"));
        // The child is stored under the parent's ID as well as its own.
        objects.createWorkspaceObject(workspaceID, product, id, childID, job(childID, "child"));
        ImportJob loaded = objects.loadCaptureObject(id);
        assertEquals("parent", loaded.getJobName());
        // Listing by workspace, product and class returns the child too, hence 2.
        List<ImportJob> listed = objects.loadWorkspaceObjects(workspaceID, product, JOB_CLASS);
        assertEquals(2, listed.size());
        assertEquals(childID, objects.loadCaptureObjectChildEntities(product, JOB_CLASS, id).get(0).getObjectID());

        objects.updateWorkspaceObject(id, job(id, "renamed"));
        assertEquals("renamed", objects.<ImportJob>loadCaptureObject(id).getJobName());

        // Deleting the children by parent ID leaves only the parent entity behind.
        objects.deleteCaptureObjectChildEntities(product, JOB_CLASS, id);
        assertEquals(1, objects.loadCaptureObjectEntitiesForWorkspace(workspaceID, product, JOB_CLASS).size());
        objects.deleteCaptureObjectEntity(product, JOB_CLASS, id);
        assertEquals(0, objects.loadWorkspaceObjects(workspaceID, product, JOB_CLASS).size());
    }

    @Test
    void unknownIdIsNullAndObjectOfAnotherTypeIsNotRebuilt() throws Exception {
        String id = UUID.randomUUID().toString();
        // An ID that was never stored loads as null rather than throwing.
        assertNull(objects.loadCaptureObject(id));
        objects.createWorkspaceObject(workspaceID, product, id, "not a capture object");
        assertEquals(String.class.getName(),
                objects.findCaptureObjectEntityByID(product, String.class.getName(), id).getClassName());
        // Its row records String as the class, and loading it as a capture object throws instead
        // of rebuilding it.
        assertThrows(CaptureException.class, () -> objects.loadCaptureObject(id));
        objects.deleteCaptureObjectEntityByID(id);
        // Unlike loadCaptureObject, finding an entity that no longer exists throws.
        assertThrows(CaptureException.class, () -> objects.findCaptureObjectEntityByID(product, String.class.getName(), id));
    }
}
