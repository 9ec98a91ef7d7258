/*
 * The known provider table is reduced by the configured exclude list. Each remaining provider's
 * queue connection factory is then looked up in a JNDI context built from that provider's initial
 * context factory class. The factories found are stored by provider tag in one map that every
 * connection created here shares. Every create call ends in createQueueConnection(userName,
 * password), with null credentials when none are given.
 */
package amazon.platform.jms;

import amazon.platform.config.AppConfig;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the queue connection factory of each known JMS provider, as AmznTopicConnectionFactory
 * does for topics; a provider that is not there is skipped with a warning.
 */
public class AmznQueueConnectionFactory implements QueueConnectionFactory {

    static Logger logger = LogManager.getLogger(AmznQueueConnectionFactory.class);

    /**
     * Each entry gives a provider tag, the initial context factory class to load, and the JNDI
     * name of its queue connection factory.
     */
    private static final Map KNOWN_JMS_PROVIDERS_INDEX = JmsConnectionFactoryHelper.buildIndex(Arrays.asList(
            new JmsProvider("udp", "amazon.platform.jms.udp.JmsInitialContextFactory", "/jms/udp/qcf/DefaultQueueConnectionFactory"),
            new JmsProvider("amq", "amazon.platform.jms.amq.JmsInitialContextFactory", "/jms/amq/qcf/DefaultQueueConnectionFactory"),
            new JmsProvider("tibco", "amazon.platform.jms.tibco.JmsInitialContextFactory", "/jms/tibco/qcf/DefaultQueueConnectionFactory")));

    /**
     * A Hashtable, so its own lock is the one AmznQueueConnection takes while iterating it.
     */
    private final Map queueConnectionFactoryMap_ = new Hashtable();

    AmznQueueConnectionFactory() throws JMSException {
        Map providers = JmsConnectionFactoryHelper.filter(KNOWN_JMS_PROVIDERS_INDEX,
                AppConfig.findVector(JmsConnectionFactoryHelper.JMS_PROVIDERS_TO_EXCLUDE_KEY));
        for (Iterator it = providers.values().iterator(); it.hasNext();) {
            JmsProvider provider = (JmsProvider) it.next();
            try {
                Properties env = new Properties();
                env.put(Context.INITIAL_CONTEXT_FACTORY, provider.getInitialContextFactory());
                queueConnectionFactoryMap_.put(provider.getTag(),
                        new InitialContext(env).lookup(provider.getConnectionFactory()));
            } catch (NamingException e) {
                // Only NamingException is caught, so the factory still builds with the other
                // providers, even if none load. Any other exception from the lookup leaves the
                // constructor.
                logger.warn("AmznQueueConnectionFactory failed to load: \"" + provider.getTag() + "\" protocol");
            }
        }
    }

    public QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(null, null);
    }

    public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
        return new AmznQueueConnection(queueConnectionFactoryMap_, userName, password);
    }

    public Connection createConnection() throws JMSException {
        return createQueueConnection();
    }

    public Connection createConnection(String userName, String password) throws JMSException {
        return createQueueConnection(userName, password);
    }
}
