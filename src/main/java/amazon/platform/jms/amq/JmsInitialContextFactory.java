package amazon.platform.jms.amq;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * The initial context of the ActiveMQ provider ("amq"), which AmznTopicConnectionFactory and
 * AmznQueueConnectionFactory load by name.
 */
public class JmsInitialContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable env) {
        return new JmsJndiContext(env);
    }
}
