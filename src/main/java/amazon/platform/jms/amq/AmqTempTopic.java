package amazon.platform.jms.amq;

import amazon.platform.jms.AmznTopicInterface;

import org.apache.activemq.command.ActiveMQTempTopic;

/**
 * An ActiveMQ temporary topic that the facade can publish to, as a reply destination.
 */
public class AmqTempTopic extends ActiveMQTempTopic implements AmznTopicInterface {

    public AmqTempTopic() {
    }

    AmqTempTopic(ActiveMQTempTopic topic) {
        super(topic.getPhysicalName());
        setConnection(topic.getConnection());
    }

    public String getImplName() {
        return AmqProvider.TAG;
    }
}
