/*
 * Message-driven bean that listens on the jms/capture-recognitionprocessor queue and passes each message to a
 * BatchProcessorBean (see BatchProcessorMessageBean).
 */
package oracle.odc.batchprocessor;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * Receives JMS messages from the recognition processor queue.
 */
@MessageDriven(mappedName = "jms/capture-recognitionprocessor", activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
    })
@TransactionManagement(TransactionManagementType.BEAN)
public class RecognitionProcessorBean extends BatchProcessorMessageBean
{
}
