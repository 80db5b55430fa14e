/*
 * Declares the storage operations for capture objects, which are keyed by product ID, class name
 * and object ID, may name a parent object and may belong to a workspace. Entity methods return or
 * remove CaptureObjectEntity rows directly. The generic methods convert between a caller's own
 * object and its stored row, so the caller picks the type T it expects back.
 */
package oracle.odc.captureobjectmanager;

import java.util.List;

import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.exception.CaptureException;

public interface CaptureObjectManager {
    /**
     * Removes the rows whose parent is the given object ID, within the given product and class.
     */
    void deleteCaptureObjectChildEntities(String productID, String className, String parentObjectID) throws CaptureException;

    void deleteCaptureObjectEntity(String productID, String className, String objectID) throws CaptureException;

    /**
     * Takes the object ID alone, without product or class.
     */
    void deleteCaptureObjectEntityByID(String objectID) throws CaptureException;

    CaptureObjectEntity findCaptureObjectEntityByID(String productID, String className, String objectID) throws CaptureException;

    List<CaptureObjectEntity> loadCaptureObjectChildEntities(String productID, String className, String parentObjectID) throws CaptureException;

    List<CaptureObjectEntity> loadCaptureObjectEntities(String productID, String className) throws CaptureException;

    List<CaptureObjectEntity> loadCaptureObjectEntitiesForWorkspace(String workspaceID, String productID, String className) throws CaptureException;

    /**
     * Returns the entity once it has been stored; a storage failure is reported as
     * CaptureException.
     */
    CaptureObjectEntity persistCaptureObject(CaptureObjectEntity entity) throws CaptureException;

    <T> T createWorkspaceObject(String workspaceID, String productID, String captureObjectID, T captureObject) throws CaptureException;

    <T> T createWorkspaceObject(String workspaceID, String productID, String parentObjectID, String captureObjectID,
                                T captureObject) throws CaptureException;

    <T> List<T> loadWorkspaceObjects(String workspaceID, String productID, String className) throws CaptureException;

    <T> List<T> loadWorkspaceObjectsByID(List<String> objectList) throws CaptureException;

    <T> T loadCaptureObject(String captureObjectID) throws CaptureException;

    <T> void updateWorkspaceObject(String captureObjectID, T captureObject) throws CaptureException;
}
