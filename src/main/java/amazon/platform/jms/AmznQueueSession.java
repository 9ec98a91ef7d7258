package amazon.platform.jms;

import java.util.Iterator;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/**
 * Session that fans each operation out to one QueueSession per protocol, stored in sessionMap_
 * under the protocol name.
 */
class AmznQueueSession extends AmznSession implements QueueSession {

	private final AmznQueueConnection connection;

	/**
	 * Constructor for combining existing QueueSessions
	 * 
	 * @param queueConnectionMap  QUeue Connection Map
	 * @param transacted transacted flag
	 * @param acknowledgeMode Acknowledgement mode
	 * @param connection parent AmznQueueConnection
	 */
	AmznQueueSession(Map queueConnectionMap, boolean transacted, int acknowledgeMode, 
			AmznQueueConnection connection) {
					
		super(transacted, acknowledgeMode);
		this.connection = connection;
		
		// Locks the connection map so the set of protocols cannot change while it is being walked.
		synchronized (queueConnectionMap) {
			Iterator it = queueConnectionMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String protocolName = (String) pairs.getKey();
				QueueConnection queueConnectionImpl = (QueueConnection) pairs.getValue();
				// A protocol whose session cannot be created is logged and skipped, so sessionMap_
				// holds only the protocols that succeeded and may be empty.
				try {
					sessionMap_.put(protocolName, queueConnectionImpl.createQueueSession(transacted, acknowledgeMode));
				} catch (Exception e) {
					logger.warn("(IGNORE if this is a TibrvException and YOU ARE NOT USING TIBCO !)Unable to create Queue Session for protocol: " + protocolName, e);
				}
			}
		}
	}
	
	@Override
	public MessageConsumer createConsumer(Destination destination) throws JMSException {
		// Any Destination that is not a Queue fails here with ClassCastException.
		return createReceiver((Queue) destination);
	}
	
	@Override
	public MessageConsumer createConsumer(Destination destination, 
			String messageSelector) throws JMSException {
		return createReceiver((Queue) destination, messageSelector);
	}

	@Override
	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {				
		return createReceiver((Queue) destination, messageSelector);
	}	

	@Override
	public MessageProducer createProducer(Destination destination) throws JMSException {
		return createSender((Queue) destination);
	}
	
	@Override
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return new AmznTemporaryQueue(sessionMap_);
	}
	
    /** Create QueueReceiver for a specified Queue
     * @param queue Queue
     * @return QueueReceiver
     * @throws JMSException
     */
	@Override
	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		return new AmznQueueReceiver(sessionMap_, queue, this);
	}
	
    /** Create QueueReceiver for a specified Queue and message selector
     * @param queue Queue
     * @param messageSelector String
     * @return QueueReceiver
     * @throws JMSException
     */

	@Override
	public QueueReceiver createReceiver(	Queue 	queue,
											String messageSelector) throws JMSException {
		return new AmznQueueReceiver(sessionMap_, queue, messageSelector, this);
	}

	
    /** Create QueueSender for a specified Queue
     * @param queue Queue
     * @return QueueSender
     * @throws JMSException
     */
	
	@Override
	public QueueSender createSender(Queue queue) throws JMSException {
		// Any queue that is not an AmznTemporaryQueue is cast to AmznQueue, so other Queue types
		// throw ClassCastException.
		if(queue instanceof AmznTemporaryQueue)
			return new AmznQueueSender(this, sessionMap_, (AmznTemporaryQueue) queue);
		else
			return new AmznQueueSender(this, sessionMap_, (AmznQueue) queue);
	}
	

	/**
	 * Closes the session if it is garbage collected without having been closed.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// The closed check keeps an explicit close() from being repeated at collection time.
		if (!closed) {
			logger.error("You forgot to call close on this AmznQueueSession: " + toString());
			close();
		}
	}	
}
