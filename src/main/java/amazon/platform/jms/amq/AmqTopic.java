/*
 * The topic counterpart of AmqQueue: an ActiveMQ topic that reports the "amq" tag and carries the
 * AAA flag AmqProvider checks when a message is published to it.
 */
package amazon.platform.jms.amq;

import amazon.platform.jms.AmznAAAEnabled;
import amazon.platform.jms.AmznTopicInterface;

import org.apache.activemq.command.ActiveMQTopic;

/**
 * An ActiveMQ topic behind the facade, with its AAA setting.
 */
public class AmqTopic extends ActiveMQTopic implements AmznTopicInterface, AmznAAAEnabled {

    /**
     * False by default, and dropped when AmqProvider hands ActiveMQ a plain ActiveMQTopic copy.
     */
    private boolean aaaEnabled;

    public AmqTopic() {
    }

    public AmqTopic(String name) {
        super(name);
    }

    public String getImplName() {
        return AmqProvider.TAG;
    }

    public void enableAAA(boolean useAAA) {
        aaaEnabled = useAAA;
    }

    public boolean isAAAEnabled() {
        return aaaEnabled;
    }
}
