/*
 * Stand-in for weblogic.jms.extensions.WLMessageProducer, the host's JMS producer with a delayed
 * delivery setting. On this host the delay is the JMS 2.0 delivery delay.
 */
package weblogic.jms.extensions;

import javax.jms.JMSException;
import javax.jms.MessageProducer;

public interface WLMessageProducer extends MessageProducer {

    /**
     * Messages sent afterwards are delivered no sooner than this many milliseconds after sending.
     */
    default void setTimeToDeliver(long timeToDeliver) throws JMSException {
        setDeliveryDelay(timeToDeliver);
    }
}
