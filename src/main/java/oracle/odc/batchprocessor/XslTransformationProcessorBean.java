/*
 * Message-driven bean that listens on the jms/capture-xsltprocessor-queue queue and passes each
 * message to a BatchProcessorBean. The container injects the eight session beans into the fields
 * below. Every onMessage call builds a fresh BatchProcessorBean from them, so no processing state
 * carries over between messages. Transaction management is set to BEAN, so the container starts no
 * transaction around onMessage and any transactional work is left to the processor.
 */
package oracle.odc.batchprocessor;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Message;
import javax.jms.MessageListener;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.dbsearchmanager.DBSearchManagerSession;
import oracle.odc.picklistmanager.PickListManagerSession;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.odc.xsltransformation.XslTransformationJobManagerSession;

/**
 * XSL transform message processor Bean:
 * This class receives JMS messages from the XSLT processor queue and hands
 * them to a BatchProcessorBean for processing.
 */
@MessageDriven(mappedName = "jms/capture-xsltprocessor-queue", activationConfig = { 
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
    })
    @TransactionManagement(TransactionManagementType.BEAN)
    public class XslTransformationProcessorBean implements MessageListener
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
        @EJB
        private XslTransformationJobManagerSession xsltManager;
    	
        public XslTransformationProcessorBean(){
        }	
    	
        public void onMessage(Message message) throws EJBException {
            // The constructor takes the pick list manager before the database search manager,
            // which is not the field order above, so keep these arguments matched to its parameter
            // list when either one changes.
            BatchProcessorBean bpb = new BatchProcessorBean(batchManager, workspaceManager, systemManager,
                                                            picklistManager, databaseSearchManager,
                                                            captureObjectManager, scriptManager, xsltManager);
            // Any runtime exception thrown during processing propagates out of onMessage to the
            // container.
            bpb.processMessage(message);
        }

    }
