/*
 * Opens one provider TopicConnection per protocol from a map of protocol name to
 * TopicConnectionFactory, and keeps those that succeed in the inherited connectionMap_. Sessions
 * made from it receive that map, so each session spans the same protocols. Connection-consumer
 * methods are unsupported, and finalize closes a connection that was never closed.
 */
package amazon.platform.jms;

import java.util.Iterator;
import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AmznTopicConnection extends AmznConnection implements TopicConnection {
 
	private static Logger logger = LogManager.getLogger(AmznTopicConnection.class);	
	
	/**
	 * userName and password are not passed on; each factory's no-argument createTopicConnection is
	 * used. The factory map's lock is held while iterating, so its entries cannot change midway.
	 */
	AmznTopicConnection(Map topicConnectionFactoryMap, String userName, String password)	{
		
	    synchronized (topicConnectionFactoryMap) 
	    {	    			    	
	        Iterator it = topicConnectionFactoryMap.entrySet().iterator();
	        while (it.hasNext()) 
	        {
	            Map.Entry pairs = (Map.Entry) it.next();
	            String protocolName = (String) pairs.getKey();
	            TopicConnectionFactory topicConnectionFactoryImpl = (TopicConnectionFactory) pairs.getValue();
	            TopicConnection topicConnection = null;
	            try 
	            {
	            	topicConnection = topicConnectionFactoryImpl.createTopicConnection();   

	            } catch (Exception e) {

	            	// A failing protocol is logged only at debug level and left out of
	            	// connectionMap_. The connection may therefore cover fewer protocols than the
	            	// factory map, or none, without any error.
	            	if (logger.isDebugEnabled())
	            		logger.debug("(IGNORE if this is a TibrvException and YOU ARE NOT USING TIBCO !)Unable to create Topic connection for protocol: " + protocolName, e);
	            }
	            if (topicConnection != null) {
	            	connectionMap_.put(protocolName, topicConnection);	
	            }
	        }
	    }
	}
	
	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		
		throw new JMSException("Operation not supported");
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {

		throw new JMSException("Operation not supported");
	}

	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
	
		return new AmznTopicSession(connectionMap_, transacted, acknowledgeMode, this);
	}

	public Session createSession(boolean transacted, int acknowledgeMode) 
												throws JMSException {
		// Generic session requests come here too, so every session from this connection is an
		// AmznTopicSession.
		return createTopicSession(transacted, acknowledgeMode);
	}		
	
	/**
	 * Closes the connection if it is garbage collected without having been closed.
	 */
	@Override
	protected void finalize() throws Throwable {
		// super.finalize runs first. closed is checked afterwards, so a connection that was
		// already closed is left alone.
		super.finalize();
		if (!closed) {
			logger.error("You forgot to call close on this AmznTopicConnection: " + toString());
			close();
		}
	}
}
