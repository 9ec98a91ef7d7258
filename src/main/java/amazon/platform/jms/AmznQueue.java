/*
 * A facade queue whose JMS name is its subject key; destType gives the base class the "queue"
 * kind, and createUdpDestination looks up a UDP provider queue under that kind.
 */
package amazon.platform.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * A queue configured under FLSubject.&lt;name&gt;, delivered by the providers its protocol names.
 */
public class AmznQueue extends AmznConfiguredDestination implements Queue {

    public AmznQueue(String queueName) throws JMSException {
        super(queueName);
    }

    @Override
    public String getQueueName() throws JMSException {
        return getSubjectKey();
    }

    @Override
    AmznDestinationInterface createUdpDestination(String destnKey) throws JMSException {
        return lookupDestination(destnKey, destType(), "udp");
    }

    @Override
    String destType() {
        return "queue";
    }

    /** The provider queues of the current protocol. */
    AmznDestinationInterface[] getProtocolQueueImpls() {
        // Copied element by element into the narrower array type; System.arraycopy throws
        // ArrayStoreException if any provider destination does not implement
        // AmznDestinationInterface.
        Destination[] impls = getProtocolDestinationImpls();
        AmznDestinationInterface[] queues = new AmznDestinationInterface[impls.length];
        System.arraycopy(impls, 0, queues, 0, impls.length);
        return queues;
    }
}
