package amazon.platform.jms.amq;

import amazon.platform.jms.AmznDestinationInterface;

import org.apache.activemq.command.ActiveMQTempQueue;

/**
 * An ActiveMQ temporary queue that the facade can send to, as a reply destination.
 */
public class AmqTempQueue extends ActiveMQTempQueue implements AmznDestinationInterface {

    public AmqTempQueue() {
    }

    AmqTempQueue(ActiveMQTempQueue queue) {
        super(queue.getPhysicalName());
        setConnection(queue.getConnection());
    }

    public String getImplName() {
        return AmqProvider.TAG;
    }
}
