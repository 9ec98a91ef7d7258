/*
 * Fans each Session call out to one provider session per protocol, held in sessionMap_ under
 * protocol names such as "amq", so one object drives several JMS providers at once. Subclasses
 * fill the map in their constructors. close, commit, recover, rollback, run and setMessageListener
 * then walk every entry while holding the map's lock. Message and destination factories return
 * this package's own types, durable subscriptions go only to the "amq" session, and unsupported
 * factories throw JMSException.
 */
package amazon.platform.jms;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class AmznSession implements Session {

	static Logger logger = LogManager.getLogger(AmznSession.class);

	private MessageListener listener_;

	private boolean transacted_;

	private int acknowledgeMode_;

	/**
	 * Maps protocol name to provider Session. Hashtable locks on itself, so synchronizing on it
	 * while iterating also blocks puts from other threads and avoids
	 * ConcurrentModificationException.
	 */
	final Map sessionMap_ = new Hashtable();
	
	/**
	 * volatile so that finalize, which runs on the finalizer thread, sees a close made on another
	 * thread.
	 */
	protected volatile boolean closed = false;
	
	AmznSession(boolean transacted, int acknowledgeMode) {

		transacted_ 		= transacted;
		acknowledgeMode_ 	= acknowledgeMode;
	}
		
	public void close() throws JMSException {
		// Set before the loop, so finalize will not retry. A protocol session whose close throws
		// does not stop the others from closing; the last failure is thrown afterwards.
		closed = true;
		JMSException failure = null;
		synchronized (sessionMap_) {
			Iterator it = sessionMap_.values().iterator();
			while (it.hasNext()) {
				Session sessionImpl = (Session) it.next();
				try {
					sessionImpl.close();
				} catch (JMSException e) {
					failure = e;
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
	 
	/**
	 * An exception from one provider session ends the loop, so sessions later in the map are left
	 * uncommitted. Unlike close, nothing further is attempted.
	 */
	public void commit() throws JMSException {
		synchronized (sessionMap_) {
			Iterator it = sessionMap_.values().iterator();
			while (it.hasNext()) {
				Session sessionImpl = (Session) it.next();
				sessionImpl.commit();
			}
		}
	}
	 
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		
		throw new JMSException("Operation not supported");
	}
		 
	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {

		throw new JMSException("Operation not supported");
	}
		 
	public BytesMessage createBytesMessage() throws JMSException {
		
		throw new JMSException("Operation not supported");
	}
		 
	public MapMessage createMapMessage() throws JMSException {
		
		throw new JMSException("Operation not supported");		
	}
		 
	public Message createMessage() throws JMSException {

		// Plain and object messages are the same AmznMessage type; only the Serializable overload
		// sets a payload at creation.
		return new AmznMessage();
	}
		 
	public ObjectMessage createObjectMessage() throws JMSException {
		
		return new AmznMessage();
	}
		 
	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
	
		return new AmznMessage(object);
	}
		 
	public Queue createQueue(String queueName) throws JMSException {
		
		return new AmznQueue(queueName);
	}
	 		 
	public StreamMessage createStreamMessage() throws JMSException {
		
		throw new JMSException("Operation not supported");
	}
	
	/**
	 * Throws here; the queue session subclass overrides it to build an AmznTemporaryQueue over its
	 * session map.
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		
		throw new JMSException("Operation not supported");
	}
		 
	public TemporaryTopic createTemporaryTopic() throws JMSException {

		throw new JMSException("Operation not supported");
	}
		 
	public TextMessage createTextMessage() throws JMSException {
	
		throw new JMSException("Operation not supported");
	}
		 
	public TextMessage createTextMessage(String message) throws JMSException {
		
		throw new JMSException("Operation not supported");
	}
		 
	 public Topic createTopic(String topicName) throws JMSException {
		 
		// Names beginning "PTP." resolve through JNDI to a point-to-point topic; any other name
		// becomes a plain AmznTopic.
		return AmznTopic.createAmznTopic(topicName);		
	 }
		 
	public int getAcknowledgeMode() throws JMSException {
		return acknowledgeMode_;
	}
		 
	public MessageListener getMessageListener() throws JMSException {
		return listener_;
	}
		 
	public boolean getTransacted() throws JMSException {
		return transacted_;
	}
		 
	public void recover() throws JMSException {
		synchronized (sessionMap_) {
			Iterator it = sessionMap_.values().iterator();
			while (it.hasNext()) {
				Session sessionImpl = (Session) it.next();
				sessionImpl.recover();
			}
		}
	}
		 
	public void rollback() throws JMSException {
		synchronized (sessionMap_) {
			Iterator it = sessionMap_.values().iterator();
			while (it.hasNext()) {
				Session sessionImpl = (Session) it.next();
				sessionImpl.rollback();
			}
		}
	}
		 
	public void run() {
		synchronized (sessionMap_) {
			Iterator it = sessionMap_.values().iterator();
			while (it.hasNext()) {
				Session sessionImpl = (Session) it.next();
				sessionImpl.run();
			}
		}
	}

	
	/**
	 * The listener is stored and handed to each provider session under the map lock. If a provider
	 * rejects it, the loop stops, and sessions earlier in the map keep the new listener.
	 */
	public void setMessageListener(MessageListener listener) throws JMSException {
		synchronized (sessionMap_) {
			listener_ = listener;
			Iterator it = sessionMap_.values().iterator();
			while (it.hasNext()) {
				Session sessionImpl = (Session) it.next();
				sessionImpl.setMessageListener(listener);
			}
		}
	}
	

    /**
     * Picks the single provider topic behind an AmznTopic. Zero impls, or more than one (as with a
     * realm set), fails, so a durable subscription binds to exactly one destination.
     */
    private Topic getAMQTopic(AmznTopic topic) throws JMSException {
    	
        Topic[] topicImpls_ = topic.getProtocolTopicImpls();
        if (topicImpls_.length < 1)
            throw new JMSException("AmznTopic is empty, must have 1 AmqTopic");
        if (topicImpls_.length > 1)
            throw new JMSException("Durable does not support realmsets");
        return topicImpls_[0];
    }
	 
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
        throws JMSException
    {
        // Defaults to no message selector and noLocal false.
        return createDurableSubscriber(topic, name, null, false);
    }
		 
    /**
     * @throws JMSException
     * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic, java.lang.String, java.lang.String, boolean)
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
        throws JMSException
    {
    	
        // The cast needs an AmznTopic, so passing a provider's own Topic raises
        // ClassCastException. Both the unwrapped topic and the call go to the session stored under
        // "amq".
        Topic amqTopic = getAMQTopic((AmznTopic) topic);
        Session sessionImpl = (Session) sessionMap_.get("amq");
        return sessionImpl.createDurableSubscriber(amqTopic, name, messageSelector, noLocal);
    }
		 
    /**
     * @throws JMSException
     * @see javax.jms.Session#unsubscribe(java.lang.String)
     */
    public void unsubscribe(String name) throws JMSException {
        // Goes only to the "amq" session, the same session where createDurableSubscriber registers
        // subscription names.
        Session sessionImpl = (Session) sessionMap_.get("amq");
        sessionImpl.unsubscribe(name);
    }
}
