package amazon.platform.jms.amq;

import amazon.platform.config.AppConfig;

import java.util.Hashtable;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Names of the ActiveMQ provider: /jms/amq/tcf/DefaultTopicConnectionFactory and
 * /jms/amq/qcf/DefaultQueueConnectionFactory give a connection factory for the broker at the
 * configured URL (amq.brokerURL; by default an embedded, non-persistent broker in this JVM),
 * /jms/amq/topic/&lt;name&gt; and /jms/amq/queue/&lt;name&gt; its destinations. Other names give
 * null; the context is read-only, as the facade's is.
 */
public class JmsJndiContext extends amazon.platform.jms.JmsJndiContext {

    static final String BROKER_URL_KEY = "amq.brokerURL";
    static final String DEFAULT_BROKER_URL = "vm://localhost?broker.persistent=false";
    private static final String PREFIX = "/jms/amq/";

    public JmsJndiContext(Hashtable env) {
        super(env);
    }

    @Override
    public Object lookup(String name) {
        if (name.equals(PREFIX + "tcf/DefaultTopicConnectionFactory")
                || name.equals(PREFIX + "qcf/DefaultQueueConnectionFactory")) {
            String url = AppConfig.isInitialized() ? AppConfig.findString(BROKER_URL_KEY) : null;
            return AmqProvider.wrap(new ActiveMQConnectionFactory(url == null ? DEFAULT_BROKER_URL : url));
        } else if (name.startsWith(PREFIX + "topic/")) {
            return new AmqTopic(name.substring(PREFIX.length() + "topic/".length()));
        } else if (name.startsWith(PREFIX + "queue/")) {
            return new AmqQueue(name.substring(PREFIX.length() + "queue/".length()));
        }
        return null;
    }
}
