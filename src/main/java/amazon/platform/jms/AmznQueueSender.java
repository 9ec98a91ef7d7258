/*
 * Each send fans out to one provider sender per provider queue. For an AmznQueue, there is one
 * sender per provider queue of the current protocol, and the first provider's tag becomes the
 * reply-to protocol. For an AmznTemporaryQueue, there is a single sender on its provider queue.
 * Before the provider senders run, prepare binds a temporary reply-to queue to that protocol and
 * applies the queue's AAA settings. Sends to an explicit queue use a short-lived sender from the
 * facade session instead.
 */
package amazon.platform.jms;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/**
 * Sends to every provider queue of an AmznQueue, or to the provider queue of a temporary queue.
 */
class AmznQueueSender extends AmznMessageProducer implements QueueSender {

    private final Queue queue_;
    private final QueueSession amznQueueSession_;
    private final String replyToProtocolName_;
    private final AAADestinationConfig aaaDestinationConfig_;
    private final QueueSender[] queueSenderImpls_;

    AmznQueueSender(QueueSession amznQueueSession, Map sessionMap, AmznQueue amznQueue) throws JMSException {
        amznQueueSession_ = amznQueueSession;
        queue_ = amznQueue;
        // Kept for prepare. The temporary-queue constructor stores null, so sends to a temporary
        // queue skip the AAA step.
        aaaDestinationConfig_ = amznQueue.getAAADestinationConfig();
        AmznDestinationInterface[] queues = amznQueue.getProtocolQueueImpls();
        queueSenderImpls_ = new QueueSender[queues.length];
        for (int i = 0; i < queues.length; i++) {
            queueSenderImpls_[i] = ((QueueSession) sessionMap.get(queues[i].getImplName())).createSender((Queue) queues[i]);
        }
        // With no provider queues, there is no protocol to bind a reply-to to, and each send loops
        // over nothing.
        replyToProtocolName_ = queues.length == 0 ? null : queues[0].getImplName();
        setMessageProducerImpls(queueSenderImpls_);
    }

    AmznQueueSender(QueueSession amznQueueSession, Map sessionMap, AmznTemporaryQueue amznTempQueue) throws JMSException {
        amznQueueSession_ = amznQueueSession;
        queue_ = amznTempQueue;
        aaaDestinationConfig_ = null;
        // getImpl must already return a provider queue; its tag picks the session that creates the
        // sender.
        AmznDestinationInterface queueImpl = (AmznDestinationInterface) amznTempQueue.getImpl();
        replyToProtocolName_ = queueImpl.getImplName();
        queueSenderImpls_ = new QueueSender[] {
            ((QueueSession) sessionMap.get(replyToProtocolName_)).createSender((Queue) queueImpl)};
        setMessageProducerImpls(queueSenderImpls_);
    }

    public Destination getDestination() throws JMSException {
        return queue_;
    }

    public Queue getQueue() throws JMSException {
        return queue_;
    }

    /** A temporary queue to reply to gets its provider queue here, on the provider that sends. */
    private void prepare(Message message) throws JMSException {
        Destination replyTo = message.getJMSReplyTo();
        // A TemporaryQueue reply-to must be an AmznTemporaryQueue here, since it is cast to one
        // before being bound to this sender's protocol.
        if (replyTo instanceof TemporaryQueue && replyToProtocolName_ != null) {
            ((AmznTemporaryQueue) replyTo).setImpl(replyToProtocolName_);
        }
        // Only AmznMessage instances get the AAA settings; other message types pass through
        // unchanged.
        if (aaaDestinationConfig_ != null && message instanceof AmznMessage) {
            aaaDestinationConfig_.applyToMessage((AmznMessage) message);
        }
    }

    public void send(Message message) throws JMSException {
        prepare(message);
        // The same message object goes to each provider sender in turn, and an exception from one
        // stops the senders after it.
        for (QueueSender sender : queueSenderImpls_) {
            sender.send(message);
        }
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        prepare(message);
        for (QueueSender sender : queueSenderImpls_) {
            sender.send(message, deliveryMode, priority, timeToLive);
        }
    }

    public void send(Queue queue, Message message) throws JMSException {
        // This sender comes from the facade session, not from this sender's providers, and none of
        // this sender's settings are applied to it. It is closed even when the send throws.
        QueueSender sender = amznQueueSession_.createSender(queue);
        try {
            sender.send(message);
        } finally {
            sender.close();
        }
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        QueueSender sender = amznQueueSession_.createSender(queue);
        try {
            sender.send(message, deliveryMode, priority, timeToLive);
        } finally {
            sender.close();
        }
    }

    public void send(Destination destination, Message message) throws JMSException {
        // Casts to Queue, so a destination that is not a Queue throws ClassCastException.
        send((Queue) destination, message);
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send((Queue) destination, message, deliveryMode, priority, timeToLive);
    }
}
