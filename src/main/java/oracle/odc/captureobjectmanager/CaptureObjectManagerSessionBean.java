/*
 * Implements capture object storage as a stateless EJB over the JPA unit capture-ds.
 * CaptureObjectEntity.captureObjectToByteArray turns objects into bytes, which BlobManager writes.
 * Objects are read back through em.find or named queries, then rebuilt with
 * CaptureObjectEntity.captureEntityToObject. Each row records the object's runtime class name, so
 * later loads by class must pass that fully qualified name. The create and update methods run in a
 * new transaction of their own, while the rest use the container default. Most failures are logged
 * at SEVERE and rethrown wrapped in CaptureException.
 */
package oracle.odc.captureobjectmanager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.util.BlobManager;
import oracle.odc.util.logger.LoggerUtil;

@Stateless(name = "CaptureObjectManagerSessionBean", mappedName = "CaptureObjectManagerSessionBean")
public class CaptureObjectManagerSessionBean implements CaptureObjectManagerSession,
                                                        CaptureObjectManagerSessionRemote {
    private static final Logger LOGGER = LoggerUtil.CORE_LOGGER;

    /**
     * The container injects a transaction-scoped entity manager, and every lookup, query and
     * delete in this bean goes through it.
     */
    @PersistenceContext(unitName = "capture-ds")
    private EntityManager em;

    @Override
    public CaptureObjectEntity findCaptureObjectEntityByID(String productID, String className, String id) throws CaptureException {
        CaptureObjectEntity coe = null;
        try {
            // getSingleResult throws when no row or more than one row matches, so a missing object
            // surfaces here as a CaptureException rather than a null return.
            Query qry = em.createNamedQuery("CaptureObjectEntity.findObjectByID");
            qry.setParameter(1, productID);
            qry.setParameter(2, className);
            qry.setParameter(3, id);
            coe = (CaptureObjectEntity)qry.getSingleResult();
            return coe;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10011", t);
            throw new CaptureException(t);
        }
    }

    @Override
    public <T> T loadCaptureObject(String captureObjectID) throws CaptureException {
        T captureObject = null;

        try {
            //Get capture object entity
            CaptureObjectEntity coe = em.find(CaptureObjectEntity.class, captureObjectID);
            // find returns null for an unknown id, and the method then returns null instead of
            // throwing.
            if (coe != null) {
                // refresh rereads the row from the database, so the rebuilt object reflects what
                // is stored now rather than state already held by the persistence context.
                em.refresh(coe);
                if (coe != null) {
                    // The cast to T is unchecked; if the stored class differs from what the caller
                    // expects, the ClassCastException appears at the caller's assignment, not
                    // here.
                    captureObject = CaptureObjectEntity.captureEntityToObject(coe);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10013", e);
            throw new CaptureException(e);
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10013", e);
            throw new CaptureException(e);
        }

        return captureObject;
    }


    public List<CaptureObjectEntity> loadCaptureObjectChildEntities(String productID, String className, String parentObjectID) throws CaptureException {
        try {
            // Product, class and parent id are bound as positional parameters 1 to 3, and the
            // returned entities are not refreshed.
            Query qry = em.createNamedQuery("CaptureObjectEntity.findObjectChildren");
            qry.setParameter(1, productID);
            qry.setParameter(2, className);
            qry.setParameter(3, parentObjectID);
            @SuppressWarnings("unchecked")
            List<CaptureObjectEntity> entities = qry.getResultList();
            return entities;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10012", t);
            throw new CaptureException(t);
        }
    }

    @Override
    public List<CaptureObjectEntity> loadCaptureObjectEntities(String productID,
                                                               String className) throws CaptureException {
        try {
            Query qry = em.createNamedQuery("CaptureObjectEntity.loadObjectsByType");
            qry.setParameter(1, productID);
            qry.setParameter(2, className);
            @SuppressWarnings("unchecked")
            List<CaptureObjectEntity> entities = qry.getResultList();
            return entities;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10013", t);
            throw new CaptureException(t);
        }
    }


    /**
     * REQUIRES_NEW suspends any caller transaction, so the new row commits on its own and stays
     * even if the caller later rolls back.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public <T> T createWorkspaceObject(String workspaceID, String productID, String captureObjectID,
                                       T captureObject) throws CaptureException {
        // parseInt runs outside the try, so a non-numeric workspace id escapes as
        // NumberFormatException, not CaptureException; for an unknown numeric id, find returns
        // null and the entity gets a null workspace.
        CaptureWorkspaceEntity cwe = em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));
        CaptureObjectEntity coe = new CaptureObjectEntity();
        coe.setObjectID(captureObjectID);
        // Records the runtime class: an ArrayList argument is stored under java.util.ArrayList,
        // the name that loadWorkspaceObjects must later be given. A null captureObject fails here
        // with NullPointerException, before the try.
        coe.setClassName(captureObject.getClass().getName());
        coe.setWorkspace(cwe);
        coe.setProductID(productID);

        try {
            byte[] objectData = CaptureObjectEntity.captureObjectToByteArray(captureObject);
            ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
            BlobManager bm = new BlobManager();
            // The unsaved entity and the serialized bytes go to BlobManager as a stream; this
            // method never persists the entity through em itself.
            bm.retriableInsertObjectIntoDatabase(coe,bais);
            LOGGER.finest("Writing capture object " + captureObjectID + " with a size of " +
                    objectData.length + " bytes");
        } catch (Throwable e) {
            // Any Throwable is wrapped without being logged, unlike the query methods.
            throw new CaptureException(e);
        }
        // Returns the same instance it was given, not a copy read back from storage.
        return captureObject;
    }

    /**
     * Works like the four-argument overload, except that the row also records parentObjectID, the
     * column that deleteCaptureObjectChildEntities matches on.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public <T> T createWorkspaceObject(String workspaceID, String productID, String parentObjectID,
                                       String captureObjectID, T captureObject) throws CaptureException {
        CaptureWorkspaceEntity cwe = em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));
        CaptureObjectEntity coe = new CaptureObjectEntity();
        coe.setObjectID(captureObjectID);
        coe.setClassName(captureObject.getClass().getName());
        coe.setWorkspace(cwe);
        coe.setProductID(productID);
        coe.setParentObjectID(parentObjectID);
        try {
            byte[] objectData = CaptureObjectEntity.captureObjectToByteArray(captureObject);
            ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
            BlobManager bm = new BlobManager();
            bm.retriableInsertObjectIntoDatabase(coe,bais);
            LOGGER.finest("Writing capture object " + captureObjectID + " with a size of " +
                    objectData.length + " bytes");
        } catch (Throwable e) {
            throw new CaptureException(e);
        }
        return captureObject;
    }

    @Override
    public List<CaptureObjectEntity> loadCaptureObjectEntitiesForWorkspace(String workspaceID, String productID,
                                                                           String className) throws CaptureException {
        try {
            Query qry = em.createNamedQuery("CaptureObjectEntity.loadObjectsForWorkspace");
            // The workspace id is bound as an Integer, matching the integer key used for
            // CaptureWorkspaceEntity lookups.
            qry.setParameter(1, Integer.parseInt(workspaceID));
            qry.setParameter(2, productID);
            qry.setParameter(3, className);
            @SuppressWarnings("unchecked")
            List<CaptureObjectEntity> entities = qry.getResultList();
            return entities;
        }  catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10013", t);
            throw new CaptureException(t);
        }
    }

    @Override
    public <T> List<T> loadWorkspaceObjects(String workspaceID, String productID,
                                            String className) throws CaptureException {
        List<T> objects = new ArrayList<T>();
        try {
            Query qry = em.createNamedQuery("CaptureObjectEntity.loadObjectsForWorkspace");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            qry.setParameter(2, productID);
            qry.setParameter(3, className);
            @SuppressWarnings("unchecked")
            List<CaptureObjectEntity> entities = qry.getResultList();
            // Each entity is refreshed before it is rebuilt; the first failure stops the loop, and
            // its CaptureException is caught by the outer handler, logged and wrapped once more.
            for (CaptureObjectEntity coe: entities) {
                try {
                    em.refresh(coe);
                    objects.add(CaptureObjectEntity.captureEntityToObject(coe));
                } catch (IOException e) {
                    throw new CaptureException(e);
                } catch (ClassNotFoundException e) {
                    throw new CaptureException(e);
                }
            }
        }  catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10013", t);
            throw new CaptureException(t);
        }
        // Comes back empty, not null, when no rows match.
        return objects;
    }

    @Override
    public <T> List<T> loadWorkspaceObjectsByID(List<String> objectList) throws CaptureException {
        List<T> objects = new ArrayList<T>();
        // There is no outer try here, so query failures propagate as their own runtime exceptions
        // and only rebuild errors become CaptureException. The whole id list is bound as one
        // parameter, and entities are not refreshed.
        Query qry = em.createNamedQuery("CaptureObjectEntity.loadObjectsByID");
        qry.setParameter(1, objectList);
        @SuppressWarnings("unchecked")
        List<CaptureObjectEntity> entities = qry.getResultList();
        for (CaptureObjectEntity coe: entities) {
            try {
                objects.add(CaptureObjectEntity.captureEntityToObject(coe));
            } catch (IOException e) {
                throw new CaptureException(e);
            } catch (ClassNotFoundException e) {
                throw new CaptureException(e);
            }
        }
        return objects;
    }


    public CaptureObjectEntity persistCaptureObject(CaptureObjectEntity entity) throws CaptureException {
        try {
            // merge copies the entity's state into a managed instance, and the method returns the
            // argument rather than that managed instance.
            em.merge(entity);
            return entity;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10045", t);
            throw new CaptureException(t);
        }
    }

    @Override
    public void deleteCaptureObjectChildEntities(String productID, String className, String parentObjectID) throws CaptureException {
        try {
            // A bulk JPQL delete runs straight against the database and bypasses the persistence
            // context, so entities already loaded are not marked removed. Only rows matching all
            // three values go, with no cascade to their own children.
            Query qry =
                em.createQuery("DELETE FROM CaptureObjectEntity c WHERE c.productID = ?1 AND c.className=?2 AND c.parentObjectID=?3");
            qry.setParameter(1, productID);
            qry.setParameter(2, className);
            qry.setParameter(3, parentObjectID);
            qry.executeUpdate();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10047", t);
            throw new CaptureException(t);
        }
    }

    /**
     * Uses the same bulk delete, keyed on objectID instead of parentObjectID; when no row matches,
     * executeUpdate's count is ignored and no error is raised.
     */
    public void deleteCaptureObjectEntity(String productID, String className, String objectID) throws CaptureException {
        try {
            Query qry =
                em.createQuery("DELETE FROM CaptureObjectEntity c WHERE c.productID = ?1 AND c.className=?2 AND c.objectID=?3");
            qry.setParameter(1, productID);
            qry.setParameter(2, className);
            qry.setParameter(3, objectID);
            qry.executeUpdate();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10048", t);
            throw new CaptureException(t);
        }
    }

    @Override
    public void deleteCaptureObjectEntityByID(String objectID) throws CaptureException {
        // find followed by remove goes through the entity lifecycle. A missing id is a silent
        // no-op, and nothing here catches or logs failures.
        CaptureObjectEntity coe = em.find(CaptureObjectEntity.class, objectID);
        if (coe != null)
            em.remove(coe);
    }


    /**
     * Like the create methods, this runs in a new transaction, so the update commits independently
     * of the caller.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public <T> void updateWorkspaceObject(String captureObjectID, T captureObject) throws CaptureException {
        try {
            CaptureObjectEntity coe = em.find(CaptureObjectEntity.class, captureObjectID);
            // An unknown id does nothing and raises no error.
            if (coe != null) {
                byte[] objectData = CaptureObjectEntity.captureObjectToByteArray(captureObject);
                ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
                BlobManager bm = new BlobManager();
                // Writes to the existing entity through the streaming call, not the insert call
                // used when creating.
                bm.retriableStreamObjectToDatabase(coe,bais);

                LOGGER.finest("Writing capture object " + captureObjectID + " with a size of " +
                    objectData.length + " bytes");
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "CAPTURE-10045", t);
            throw new CaptureException(t);
        }
    }
}
