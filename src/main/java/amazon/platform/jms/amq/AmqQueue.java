/*
 * A named ActiveMQ queue that reports the "amq" tag, so the facade picks the ActiveMQ provider
 * session for it. It also carries the AAA flag that AmqProvider reads when a message is sent to
 * it.
 */
package amazon.platform.jms.amq;

import amazon.platform.jms.AmznAAAEnabled;
import amazon.platform.jms.AmznDestinationInterface;

import org.apache.activemq.command.ActiveMQQueue;

/**
 * An ActiveMQ queue behind the facade, with its AAA setting.
 */
public class AmqQueue extends ActiveMQQueue implements AmznDestinationInterface, AmznAAAEnabled {

    /**
     * False until enableAAA(true) is called.
     */
    private boolean aaaEnabled;

    public AmqQueue() {
    }

    public AmqQueue(String name) {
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
