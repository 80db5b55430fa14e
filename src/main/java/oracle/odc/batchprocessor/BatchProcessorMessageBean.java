/*
 * What the message-driven beans of the recognition, document conversion and commit queues share, on
 * the model of XslTransformationProcessorBean: the container injects the session beans, and every
 * message is handed to a fresh BatchProcessorBean.
 */
package oracle.odc.batchprocessor;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.jms.Message;
import javax.jms.MessageListener;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.dbsearchmanager.DBSearchManagerSession;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

public abstract class BatchProcessorMessageBean implements MessageListener
{
    @EJB
    private BatchManagerSession batchManager;
    @EJB
    private WorkspaceManagerSession workspaceManager;
    @EJB
    private SystemManagerSession systemManager;
    @EJB
    private CaptureObjectManagerSession captureObjectManager;
    @EJB
    private DBSearchManagerSession databaseSearchManager;
    @EJB
    private PickListManagerSession picklistManager;
    @EJB
    private ScriptManagerSession scriptManager;

    public void onMessage(Message message) throws EJBException {
        BatchProcessorBean bpb = new BatchProcessorBean(batchManager, workspaceManager, systemManager,
                                                        picklistManager, databaseSearchManager,
                                                        captureObjectManager, scriptManager);
        bpb.processMessage(message);
    }
}
