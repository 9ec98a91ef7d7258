/*
 * For an AmznQueue, opens one provider receiver per provider queue, taking the provider session of
 * the same tag from the session map. For an AmznTemporaryQueue, it leaves a single empty slot and
 * registers itself, so the temporary queue can fill that slot through initializeTemporaryQueue.
 * The array goes to the base class uncopied, so receive, close and setMessageListener see the
 * later fill.
 */
package amazon.platform.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

/**
 * Receives from every provider queue of an AmznQueue, or from the provider queue of a temporary
 * queue once a sender has made it.
 */
class AmznQueueReceiver extends AmznMessageConsumer implements QueueReceiver {

    private final Queue queue_;
    private final QueueReceiver[] queueReceiverImpls_;

    AmznQueueReceiver(Map sessionMap, Queue queue, AmznQueueSession session) throws JMSException {
        this(sessionMap, queue, null, session);
    }

    AmznQueueReceiver(Map sessionMap, Queue queue, String messageSelector, AmznQueueSession session) throws JMSException {
        super(messageSelector);
        queue_ = queue;
        if (queue instanceof AmznTemporaryQueue) {
            ((AmznTemporaryQueue) queue).registerUninitializedTemporaryQueueSubscriber(this);
            // The slot stays null until initializeTemporaryQueue runs, and the base class skips
            // null slots meanwhile.
            queueReceiverImpls_ = new QueueReceiver[1];
        } else {
            AmznDestinationInterface[] queues = ((AmznQueue) queue).getProtocolQueueImpls();
            queueReceiverImpls_ = new QueueReceiver[queues.length];
            for (int i = 0; i < queues.length; i++) {
                // Every provider queue's tag must have a session in sessionMap, and the selector
                // is passed to each provider receiver.
                queueReceiverImpls_[i] = ((QueueSession) sessionMap.get(queues[i].getImplName()))
                        .createReceiver((Queue) queues[i], messageSelector);
            }
        }
        setMessageConsumerImpls(queueReceiverImpls_);
    }

    public Queue getQueue() throws JMSException {
        return queue_;
    }

    void initializeTemporaryQueue(QueueSession sessionImpl, Queue queueImpl) throws JMSException {
        queueReceiverImpls_[0] = sessionImpl.createReceiver(queueImpl, getMessageSelector());
        // A listener set before the slot was filled was only kept in listener_, so it is applied
        // to the new receiver now.
        if (listener_ != null) {
            queueReceiverImpls_[0].setMessageListener(listener_);
        }
    }
}
