package amazon.platform.jms;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/**
 * Temporary queue that moves between protocols: it holds one provider temporary queue at a time,
 * for the protocol last passed to setImpl.
 */
public class AmznTemporaryQueue implements TemporaryQueue{
	private Queue tempQueue_;
	private Map sessionMap_;
	private AmznQueueReceiver uninitializedAmznSubscriber_;
	private String oldProtocolName_ = "";

	/** Create AmznTemporaryQueue from a Map of available QueueSessionImpls
	 * @param sessionMap
	 * @throws JMSException
	 */
	AmznTemporaryQueue(Map sessionMap) throws JMSException {
		sessionMap_ = sessionMap;
	}
	/** Create AmznTemporaryQueue usign a Queue provided
	 * @param temporaryQueueImpl
	 */
	public AmznTemporaryQueue(Queue temporaryQueueImpl) {
		tempQueue_ = temporaryQueueImpl;  // Associate Queue to AmznTemporaryQueue
	}
	
	/** Register uninitialized singleton QueueReceiver with AmznTemporaryQueue for subsequent QueueSession creation
	 * @param subscriber
	 */
	void registerUninitializedTemporaryQueueSubscriber(AmznQueueReceiver subscriber) {
		uninitializedAmznSubscriber_ = subscriber;
	}
	/** set QueueSessionImpl for specified protocol associated with AmznTemporaryQueue
	 * @param protocolName
	 * @throws JMSException
	 */
	void setImpl(String protocolName) throws JMSException {
		QueueSession sessionImpl = (QueueSession)sessionMap_.get(protocolName);
		// Repeating the current protocol is a no-op, so the existing queue and its receiver stay
		// in place.
		if (protocolName.equals(oldProtocolName_))
			return; // already set
		oldProtocolName_ = protocolName;
		// The previous protocol's queue is deleted before the new one is created; instanceof is
		// also false for null.
		if (tempQueue_ instanceof TemporaryQueue) {
			((TemporaryQueue)tempQueue_).delete(); // Delete the previous protocol's TemporaryQueue
		}
		tempQueue_ = sessionImpl.createTemporaryQueue();  // Create associated TemporaryQueue for QueueSessionImpl
		// The registered receiver is handed each new queue together with its session.
		if (uninitializedAmznSubscriber_ != null) {
			uninitializedAmznSubscriber_.initializeTemporaryQueue(sessionImpl, tempQueue_);
		}
	}
	
	/** Delete TemporaryQueue for whichever QueueSessionImpl is set
	 * @throws JMSException
	 */
	public void delete() throws JMSException { 
		if (tempQueue_ instanceof TemporaryQueue) {
			((TemporaryQueue)tempQueue_).delete();
		}
	}
	
	/** return name of TemporaryQueue
	 * @return String queueName
	 * @throws JMSException
	 */
	public String getQueueName() throws JMSException {
		// Only set once setImpl has run or the wrapping constructor supplied a queue.
		if (tempQueue_ != null)
			return tempQueue_.getQueueName();
		else
			throw new JMSException("TemporaryQueue impl not defined yet");
	}
	
	/** return Queue for TemporaryQueue
	 * @return Destination Queue
	 */
	public Destination getImpl() {
		return tempQueue_;
	}
}
