/*
 * Stateless EJB that creates, lists, updates, deletes and looks up scripts that belong to capture
 * workspaces. It uses bean-managed transactions. Nearly every entry point first checks two things:
 * the caller's role, and the caller's grant on the target workspace, both through CaptureOPSS.
 * Creation stores each script together with a new CaptureObjectEntity in one user transaction.
 * Update and delete first reload the stored script, so the workspace and object link come from the
 * database and not from the caller's copy. The read methods run named queries that take the
 * workspace ID as an integer.
 */
package oracle.odc.scriptmanager;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.systemmanager.SystemManagerSessionBean;
import oracle.odc.util.EjbInvocationUtil;
import oracle.odc.util.logger.LoggerUtil;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.util.SubjectUtil;

/**
 * Transactions are bean-managed, so each write method begins and commits its own UserTransaction
 * through ctx.
 */
@Stateless(name = "ScriptManagerSessionBean", mappedName = "ScriptManagerSessionBean")
@TransactionManagement(TransactionManagementType.BEAN)
public class ScriptManagerSessionBean implements ScriptManagerSession, ScriptManagerSessionRemote {
    protected static final String PROCESS_ID = "SCRIPTMANAGER-SESSION";
    private static final Logger LOGGER = LoggerUtil.CORE_LOGGER;
    /**
     * Bundle from which every logged error message is read by key.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");
    /**
     * Every authorization failure throws this one text. So do a missing script and a blank ID in
     * loadScriptForUpdate. A caller therefore gets the same answer for an unknown script as for a
     * denied one.
     */
    private static final String ACCESS_VIOLATION_MESSAGE =
        "The current user is not authorized to perform this action.";
    
    /**
     * Entity manager for the capture-ds unit. The write methods call it between begin and commit
     * of the bean's user transaction.
     */
    @PersistenceContext (unitName = "capture-ds")
    protected EntityManager em;

    /**
     * Supplies the caller principal and the user transaction. isRemoteInvocation also inspects it.
     */
    @Resource
    protected SessionContext ctx;


    public ScriptManagerSessionBean() {
        super();
    }

    /**create a script associated with the workspace
     *
     * @param script the script to be created
     * @return the created script
     */
    public ScriptEntity createCaptureScript(ScriptEntity script) throws CaptureException {
        // The check runs before any field is set, so a denied call leaves the passed entity
        // unchanged.
        assertWorkspaceManager(script);
        // A caller-supplied ID is kept as given. Only a null ID is replaced with a random UUID
        // string.
        if (script.getScriptID() == null) {
            script.setScriptID(UUID.randomUUID().toString());
        }
        // The audit fields take the caller principal's name and the current server time.
        Principal userInfo = ctx.getCallerPrincipal();
        script.setLastModifiedUserID(userInfo.getName());
        script.setLastModifiedDateTime(new Date());

        // Each script gets its own capture object with a fresh UUID, the same workspace and
        // product, and ScriptEntity's class name.
        CaptureObjectEntity coe = new CaptureObjectEntity();
        coe.setWorkspace(script.getWorkspace());
        coe.setProductID(script.getProductID());
        coe.setObjectID(UUID.randomUUID().toString());
        coe.setClassName(ScriptEntity.class.getName());
        try {
            // The capture object is persisted before the script links to it, and both happen in
            // one transaction, so the commit stores them together.
            ctx.getUserTransaction().begin();
            em.persist(coe);
            script.setScriptObjectEntity(coe);
            em.persist(script);
            ctx.getUserTransaction().commit();
        } catch (NotSupportedException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10086"), ex);
            throw new CaptureException(ex);
        } catch (SystemException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10086"), ex);
            throw new CaptureException(ex);
        } catch (RollbackException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10086"), ex);
            throw new CaptureException(ex);
        } catch (HeuristicMixedException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10086"), ex);
            throw new CaptureException(ex);
        } catch (HeuristicRollbackException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10086"), ex);
            throw new CaptureException(ex);
        }
        return script;
    }

    /**load all scripts of a workspace
     *
     * @param workspaceID the unique identifier of the workspace the script applies to
     * @return List<ScriptEntity>
     */
    @Override
    public List<ScriptEntity> loadAllScripts(String workspaceID) throws CaptureException {
        // Viewers may list scripts. The workspace ID is parsed as an int inside the try, so a
        // non-numeric ID such as "ws1" is rethrown as a CaptureException.
        assertWorkspaceViewerOrManager(workspaceID);
        try {
            Query qry = em.createNamedQuery("ScriptEntity.loadAllOrderByName");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            return (List<ScriptEntity>)qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10087"), t);
            throw new CaptureException(t);
        }
    }


    /**load all scripts for a product in a workspace
     *
     * @param workspaceID the unique identifier of the workspace the script applies to
     * @param productID the component ID that the scripts are executed on
     * @return List<ScriptEntity>
     */

    public List<ScriptEntity> loadScriptsForProduct(String workspaceID, String productID) throws CaptureException {
        assertWorkspaceViewerOrManager(workspaceID);
        try {
            // Parameter 1 is the numeric workspace ID, as in loadAllScripts. The product ID is
            // passed as a string.
            Query qry = em.createNamedQuery("ScriptEntity.findScriptsForProduct");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            qry.setParameter(2, productID);
            return qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10087"), t);
            throw new CaptureException(t);
        }
    }


    /**update script
     *
     * @param script the script to be updated
     */
    @Override
    public void updateCaptureScript(ScriptEntity script) throws CaptureException {
        // Authorization uses the stored script's workspace, not whatever workspace the caller's
        // entity names.
        ScriptEntity existingScript = loadScriptForUpdate(script);
        assertWorkspaceManager(existingScript);
        // Both values are copied from the stored copy. This keeps an update from moving the script
        // to another workspace or re-pointing its capture object.
        script.setWorkspace(existingScript.getWorkspace());
        script.setScriptObjectEntity(existingScript.getScriptObjectEntity());
        Principal userInfo = ctx.getCallerPrincipal();
        script.setLastModifiedUserID(userInfo.getName());
        script.setLastModifiedDateTime(new Date());
        try {
            ctx.getUserTransaction().begin();
            // merge copies the state of the detached script onto a managed instance. The fields
            // set above are what gets written.
            em.merge(script);
            ctx.getUserTransaction().commit();
        } catch (NotSupportedException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10088"), ex);
            throw new CaptureException(ex);
        } catch (SystemException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10088"), ex);
            throw new CaptureException(ex);
        } catch (RollbackException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10088"), ex);
            throw new CaptureException(ex);
        } catch (HeuristicMixedException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10088"), ex);
            throw new CaptureException(ex);
        } catch (HeuristicRollbackException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10088"), ex);
            throw new CaptureException(ex);
        } catch (Throwable t ) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10088"), t);
            throw new CaptureException(t);           
        }
    }

    /** delete script
     * @param script the script to be deleted
     */

    public void deleteCaptureScript(ScriptEntity script) throws CaptureException {
        // This is the same reload-and-check as update. The ID used for removal comes from the
        // stored copy.
        ScriptEntity existingScript = loadScriptForUpdate(script);
        assertWorkspaceManager(existingScript);
        String scriptID = existingScript.getScriptID();
        try {
            ctx.getUserTransaction().begin();
            // The script is re-found inside the transaction so that remove acts on an instance
            // managed there. The null check skips removal if the row is already gone.
            ScriptEntity managedScript = em.find(ScriptEntity.class, scriptID);
            if (managedScript != null) {
                em.remove(managedScript);
                // flush sends the delete before commit, so a database error raised here reaches
                // the Throwable branch and is wrapped.
                em.flush();
            }
            ctx.getUserTransaction().commit();
        } catch (NotSupportedException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10089"), ex);
            throw new CaptureException(ex);
        } catch (SystemException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10089"), ex);
            throw new CaptureException(ex);
        } catch (RollbackException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10089"), ex);
            throw new CaptureException(ex);
        } catch (HeuristicMixedException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10089"), ex);
            throw new CaptureException(ex);
        } catch (HeuristicRollbackException ex) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10089"), ex);
            throw new CaptureException(ex);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10089"), t);
                throw new CaptureException(t);
        }
    }

    /** load script by ID
     *
     * @param scriptID the unique identifier of the script
     */
    @Override
    public ScriptEntity loadScriptByID(String scriptID) throws CaptureException {
        try {
            ScriptEntity script = em.find(ScriptEntity.class, scriptID);
            // Local callers get the script with no check. Only calls through the remote interface
            // need the manager role and grant. An unknown ID returns null, not an exception.
            if (script != null && isRemoteInvocation()) {
                assertWorkspaceManager(script);
            }
            return script;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10090"), t);           
            throw new CaptureException(t); 
        }
    }

    public ScriptEntity loadReadableScriptByID(String scriptID) throws CaptureException {
        // Returns null for an unknown ID. A script with no workspace ID raises an error. A caller
        // granted an active profile in the workspace skips the role check, and anyone else needs
        // viewer or manager access.
        ScriptEntity script = em.find(ScriptEntity.class, scriptID);
        if (script == null) {
            return null;
        }
        if (script.getWorkspace() == null || script.getWorkspace().getWorkspaceID() == null) {
            throw new CaptureException(RESOURCES.getString("CAPTURE-10144"));
        }
        String workspaceID = script.getWorkspace().getWorkspaceID();
        if (!hasGrantedActiveProfileInWorkspace(workspaceID)) {
            assertWorkspaceViewerOrManager(workspaceID);
        }
        return script;
    }

    protected boolean hasGrantedActiveProfileInWorkspace(String workspaceID) throws CaptureException {
        // Passes this bean's entity manager, so the profile lookup uses the same persistence
        // context.
        return CaptureOPSS.getInstance().hasCurrentUserGrantedActiveProfileInWorkspace(em, workspaceID);
    }

    /**list of scriptable components found by the ServiceLoader whose feature is supported
     *
     * @return supported components
     */
    public List<ScriptableComponent> loadScriptableComponents() throws CaptureException {
        // Components are found again on every call. One is kept only if SystemManagerSessionBean
        // reports its product ID's feature as supported.
        List<ScriptableComponent> components = new ArrayList<ScriptableComponent>();
        SystemManagerSessionBean sms = new SystemManagerSessionBean();

        // ServiceLoader.load uses the thread context class loader to find providers.
        ServiceLoader sl = ServiceLoader.load(ScriptableComponent.class);
        Iterator ps = sl.iterator();
        while (ps.hasNext()) {
            ScriptableComponent sc = (ScriptableComponent)ps.next();
            if (sms.isFeatureSupported(sc.getProductID())) {
                components.add(sc);
            }
        }
        return components;
    }


    /**findScriptByName
     * @param workspaceID the workspaceID
     * @param scriptName the script Name for the search
     * @return the ScriptEntity; a CaptureException is thrown if none was found
     */
    public ScriptEntity findScriptByName(String workspaceID, String scriptName) throws CaptureException {
        // Even this lookup needs the manager role. The workspace ID is parsed as an integer and the
        // name is passed as a string. getSingleResult throws when there are no
        // rows or several, and both cases become a CaptureException.
        assertWorkspaceManager(workspaceID);
        try {
            Query qry = em.createNamedQuery("ScriptEntity.findScriptByName");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            qry.setParameter(2, scriptName);
            return (ScriptEntity)qry.getSingleResult();
        } catch(Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10087"), t);
            throw new CaptureException(t);
        }

    }

    private ScriptEntity loadScriptForUpdate(ScriptEntity script) throws CaptureException {
        // A null script and a null or blank ID are denied before any database access.
        if (script == null || script.getScriptID() == null || script.getScriptID().trim().isEmpty()) {
            throw new CaptureException(ACCESS_VIOLATION_MESSAGE);
        }
        // The lookup uses the ID exactly as given; trimming applies only to the blank check above.
        ScriptEntity existingScript = em.find(ScriptEntity.class, script.getScriptID());
        if (existingScript == null || existingScript.getWorkspace() == null) {
            throw new CaptureException(ACCESS_VIOLATION_MESSAGE);
        }
        return existingScript;
    }

    private void assertWorkspaceManager(ScriptEntity script) throws CaptureException {
        // A script with no workspace gives nothing to check a grant against, so the call is
        // denied.
        if (script == null || script.getWorkspace() == null) {
            throw new CaptureException(ACCESS_VIOLATION_MESSAGE);
        }
        assertWorkspaceManager(script.getWorkspace().getWorkspaceID());
    }

    private void assertWorkspaceManager(String workspaceID) throws CaptureException {
        assertWorkspaceRole(workspaceID, true);
    }

    private void assertWorkspaceViewerOrManager(String workspaceID) throws CaptureException {
        assertWorkspaceRole(workspaceID, false);
    }

    // The caller needs the required role and a grant on this particular workspace.
    private void assertWorkspaceRole(String workspaceID, boolean managerOnly) throws CaptureException {
        // A null or blank ID is denied before any call to CaptureOPSS.
        if (workspaceID == null || workspaceID.trim().isEmpty()) {
            throw new CaptureException(ACCESS_VIOLATION_MESSAGE);
        }

        CaptureOPSS captureOPSS = CaptureOPSS.getInstance();
        // The manager role always passes this step, and the viewer role only when managerOnly is
        // false. Example: a viewer-only caller of updateCaptureScript reaches here with
        // managerOnly true, hasRole is false, and the call is denied.
        boolean hasRole = captureOPSS.isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureWorkspaceManager") ||
            (!managerOnly && captureOPSS.isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureWorkspaceViewer"));
        if (!hasRole) {
            throw new CaptureException(ACCESS_VIOLATION_MESSAGE);
        }

        try {
            // A role alone is not enough. An entry counts only if its resource name equals
            // workspaceID exactly, so a grant on "12" does not satisfy a request for "120".
            for (Object oResourceActions : captureOPSS.findCurrentUserGrantedResources("CaptureWorkspace", workspaceID)) {
                ResourceActionsEntry resourceActions = (ResourceActionsEntry)oResourceActions;
                if (resourceActions.getResourceEntry() != null &&
                    workspaceID.equals(resourceActions.getResourceEntry().getName())) {
                    return;
                }
            }
        } catch (CaptureException e) {
            throw e;
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
        // Reached when no granted entry matches, including when the result is empty.
        throw new CaptureException(ACCESS_VIOLATION_MESSAGE);
    }

    private boolean isRemoteInvocation() {
        // True when the call came in through ScriptManagerSessionRemote. loadScriptByID uses it to
        // check only remote callers.
        return EjbInvocationUtil.isInvokedThrough(ctx, ScriptManagerSessionRemote.class);
    }
}
