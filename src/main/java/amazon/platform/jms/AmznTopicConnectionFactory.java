/*
 * Builds the TopicConnectionFactory that fronts the configured JMS providers. At construction it
 * starts from three known providers (udp, amq and tibco) and drops those named in the exclusion
 * setting. For each remaining provider it looks up that provider's connection factory through its
 * own JNDI initial context and stores it under the provider tag. Each connection then opens one
 * provider connection per stored factory, and providers whose lookup failed are simply absent.
 */
package amazon.platform.jms;

import amazon.platform.config.AppConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AmznTopicConnectionFactory implements
javax.jms.TopicConnectionFactory {

  static Logger logger = LogManager.getLogger(AmznTopicConnectionFactory.class);

  /**
   * Maps provider tag to its looked-up TopicConnectionFactory. It is filled only in the
   * constructor and handed to every AmznTopicConnection, which locks it while iterating.
   */
  private Map topicConnectionFactoryMap_ = new Hashtable();
  
    /**
     * Each entry pairs a tag with its initial-context factory class and the JNDI name of its
     * default topic connection factory.
     */
    private static final List KNOWN_JMS_PROVIDERS = new LinkedList() {{
      add(
        new JmsProvider("udp",
          "amazon.platform.jms.udp.JmsInitialContextFactory",
          "/jms/udp/tcf/DefaultTopicConnectionFactory"));
      add(
        new JmsProvider("amq",
          "amazon.platform.jms.amq.JmsInitialContextFactory",
          "/jms/amq/tcf/DefaultTopicConnectionFactory"));
      add(
        new JmsProvider("tibco",
          "amazon.platform.jms.tibco.JmsInitialContextFactory",
          "/jms/tibco/tcf/DefaultTopicConnectionFactory"));
    }};

    private static Map KNOWN_JMS_PROVIDERS_INDEX =
      JmsConnectionFactoryHelper.buildIndex(KNOWN_JMS_PROVIDERS);

	AmznTopicConnectionFactory() throws JMSException {
		super();
	

    // Start from the known providers, minus any configured exclusions
    // Providers named in the jmsProvidersToExclude setting are removed before any lookup.
    Map jmsProvidersToLoad = JmsConnectionFactoryHelper.filter(
      KNOWN_JMS_PROVIDERS_INDEX,
      AppConfig.findVector(JmsConnectionFactoryHelper.JMS_PROVIDERS_TO_EXCLUDE_KEY));

    if(logger.isDebugEnabled()) {
      logger.debug("Loading jms providers: " +
        jmsProvidersToLoad.keySet().toString());
    }

    // Load each provider, storing in map for later use...
    Set tagsToLoad = jmsProvidersToLoad.keySet();
    Iterator tagsToLoadIterator = tagsToLoad.iterator();
    while(tagsToLoadIterator.hasNext()) {
      String tag = (String)tagsToLoadIterator.next();
      JmsProvider j = (JmsProvider)jmsProvidersToLoad.get(tag);
      try {
        // A fresh environment per provider means each lookup uses only that provider's context
        // factory.
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
          j.getInitialContextFactory()
        );
        Context ctx = new InitialContext(env);
        TopicConnectionFactory factory =
          (TopicConnectionFactory) ctx.lookup(
            j.getConnectionFactory());
        topicConnectionFactoryMap_.put(j.getTag(), factory);
        if (logger.isDebugEnabled()) {
          logger.debug("Initialized jms provider for protocol: \"" +
            j.getTag() + "\"");
        }
      } catch (NamingException e) {
        // Only NamingException is caught, so the provider is skipped with a warning. Other
        // exceptions, such as a failed cast, propagate out of the constructor.
        logger.warn("AmznTopicConnectionFactory failed to load: \"" +
          j.getTag() + "\" protocol");
      }
    }
  }

	public TopicConnection createTopicConnection() throws JMSException {
		// Passes null for both credentials, and AmznTopicConnection does not use them.
		return createTopicConnection(null, null);
	}

	public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
		
		return new AmznTopicConnection(topicConnectionFactoryMap_, userName, password);
	}

	/**
	 * Generic Connection requests also yield an AmznTopicConnection.
	 */
	public Connection createConnection() throws JMSException {
	
		return createTopicConnection();
	}

	public Connection createConnection(String userName, String password)
										throws JMSException {
		
		return createTopicConnection(userName, password);
	}	
}
