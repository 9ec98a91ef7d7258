package amazon.platform.jms;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Temporary topic that moves between protocols: it holds one provider temporary topic at a time,
 * for the protocol last passed to setImpl.
 */
public class AmznTemporaryTopic implements TemporaryTopic {
    private Topic tempTopicImpl_;
    private Map sessionMap_;
    private AmznTopicSubscriber uninitializedAmznSubscriber_;
    private String oldProtocolName_ = "";
    private static Logger logger = LogManager.getLogger(AmznTemporaryTopic.class);

	/**
	 * Constructor for AmznTemporaryTopic
	 * 
	 * @param sessionMap TopicSession Map
	 * @throws JMSException
	 */
	AmznTemporaryTopic(Map sessionMap) throws JMSException {
		sessionMap_ = sessionMap;
	}

	/**Constructor for AmznTemporaryTopic which wraps a provided Topic
	 * 
	 * @param temporaryTopicImpl Topic implementation
	 */
	public AmznTemporaryTopic(Topic temporaryTopicImpl) {
		tempTopicImpl_ = temporaryTopicImpl;
	}

	/** Register uninitialized singleton TopicSubscriber with AmznTemporaryTopic
	 * @param subscriber
	 */
	void registerUninitializedTemporaryTopicSubscriber(AmznTopicSubscriber subscriber) {
		uninitializedAmznSubscriber_ = subscriber;
	}

	/** Set TemporaryTopic implementation for specified protocol
	 * @param protocolName
	 * @throws JMSException
	 */
	void setImpl(String protocolName) throws JMSException {
		TopicSession sessionImpl = (TopicSession)sessionMap_.get(protocolName);
		// Repeating the current protocol is a no-op, so the existing topic and its subscriber are
		// kept.
		if (protocolName.equals(oldProtocolName_))
			return; // already set
		oldProtocolName_ = protocolName;
		// Deletes the old protocol's topic first; instanceof is false for null, so the first call
		// deletes nothing.
		if (tempTopicImpl_ instanceof TemporaryTopic) {
			logger.debug("DELETING TemporaryTopic ");
			((TemporaryTopic)tempTopicImpl_).delete();
		}
		tempTopicImpl_ = sessionImpl.createTemporaryTopic();
		// The registered subscriber is given the new topic together with the session it belongs
		// to.
		if (uninitializedAmznSubscriber_ != null) {
			uninitializedAmznSubscriber_.initializeTemporaryTopic(sessionImpl, tempTopicImpl_);
		}
	}

	/** delete TemporaryTopic
	 * @throws JMSException
	 */
	public void delete() throws JMSException {
		if (tempTopicImpl_ instanceof TemporaryTopic)
			((TemporaryTopic)tempTopicImpl_).delete();
	}

	/** return String TopicName of TemporaryTopic
	 * @return String topicName
	 * @throws JMSException
	 */
	public String getTopicName() throws JMSException {
		// Null until setImpl runs or the wrapping constructor supplies a topic.
		if (tempTopicImpl_ != null)
			return tempTopicImpl_.getTopicName();
		else
			throw new JMSException("TemporaryTopic impl not defined yet");
	}

	/** return Topic implementation for this TemporaryTopic
	 * @return Destination Topic
	 */
	public Destination getImpl() {
		return tempTopicImpl_;
	}
}
