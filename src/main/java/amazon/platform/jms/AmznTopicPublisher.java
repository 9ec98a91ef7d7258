package amazon.platform.jms;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/** AmznTopicPublisher is a cross protocol stub for the TopicPublisher implementation.
 *  It applies the destination's AAA config to AmznMessages before publishing them.
 */
class AmznTopicPublisher
extends AmznMessageProducer
implements TopicPublisher {

    private final Topic topic_;
    private final TopicSession amznTopicSessionImpl_;

    /** This is the name of the protocol that will be put in the replyTo destination if we have
     *  a temporary topic.
     */
    private final String replyToProtocolName_;

    /**
     * AAA config of the destination; null for temporary topics or a null topic.
     */
    private final AAADestinationConfig aaaDestinationConfig_;

    /**
     * An array of TopicPublishers, one per protocol.
     * Null if the publisher was created with a null topic.
     */
    private final TopicPublisher[] topicPublisherImpls_;

    /**
     * @param amznTopicSession backpointer of TopicSession to which this TopicPublisher object is associated with
     * @param sessionMap protocol->sessionImpl.
     * @param amznTopic : Instance of 'AmznTopic' you want to publish to
     */
    AmznTopicPublisher(
            TopicSession amznTopicSession,
            Map sessionMap,
            AmznTopic amznTopic) throws  JMSException {
        amznTopicSessionImpl_ = amznTopicSession;
        topic_ = amznTopic;

        // A null topic leaves every per-protocol field null, including the producer impls handed
        // to the superclass. Only the publish and send overloads that take an explicit Topic go
        // through the session instead.
        if (amznTopic == null) {
            super.setMessageProducerImpls(null);
            replyToProtocolName_ = null;
            aaaDestinationConfig_ = null;
            topicPublisherImpls_ = null;
        } else {
            aaaDestinationConfig_ = amznTopic.getAAADestinationConfig();

            // Get the protocol specific topic instances implementing the given Destination for
            // this specific destination instance.
            AmznTopicInterface[] topics = amznTopic.getProtocolTopicImpls();
            // Has one slot per protocol topic, in the order returned by getProtocolTopicImpls. The
            // array is handed to the superclass before its slots are filled below.
            topicPublisherImpls_ = new TopicPublisher[topics.length];
            super.setMessageProducerImpls(topicPublisherImpls_);

            // The first protocol in the list becomes the replyTo protocol. With zero protocol
            // topics, replyToProtocolName_ stays null and the array is empty.
            String replyToProtocolName = null;
            for (int i = 0; i < topics.length; i++) {
                String protocolName = topics[i].getImplName();
                // There can be multiple protocol topic impls & destination has only one. Use the first protocol from
                // the multiple protocols as the one to be used in replyTo
                if (replyToProtocolName == null) {
                    replyToProtocolName = protocolName;
                }

                // If sessionMap has no session for this protocol, the cast yields null and
                // createPublisher throws NullPointerException. AmznTopicSession leaves out any
                // protocol whose session could not be created.
                topicPublisherImpls_[i] =
                    ((TopicSession)sessionMap.get(protocolName)).createPublisher(topics[i]);
            }
            replyToProtocolName_ = replyToProtocolName;
        }
    }

    /**
     * A temporary topic gets exactly one publisher, on the protocol of its own impl. That protocol
     * is also used for replyTo bindings, and no AAA config applies.
     */
    AmznTopicPublisher(
            TopicSession amznTopicSession,
            Map sessionMap,
            AmznTemporaryTopic amznTempTopic) throws  JMSException {
        amznTopicSessionImpl_ = amznTopicSession;
        aaaDestinationConfig_ = null;
        topic_ = amznTempTopic;
        topicPublisherImpls_ = new TopicPublisher[1];
        super.setMessageProducerImpls(topicPublisherImpls_);

        AmznTopicInterface topicImpl = (AmznTopicInterface)amznTempTopic.getImpl();
        replyToProtocolName_ = topicImpl.getImplName();
        topicPublisherImpls_[0] = ((TopicSession)sessionMap.get(replyToProtocolName_)).createPublisher(topicImpl);
    }


    /**
     * @see javax.jms.MessageProducer#getDestination()
     *
     * Note, even though the returned object is a standard Topic, it actually
     * is our AmznTopic, which contains a configured list of protocol topic implementations.
     */
    public Destination getDestination() throws JMSException {
        return getTopic();
    }

    /**
     * @see javax.jms.TopicPublisher#getTopic()
     * Note, even though the returned object is a standard Topic, it actually
     * is our AmznTopic, which contains a configured list of protocol topic implementations.
     */
    public Topic getTopic () throws JMSException {
        return topic_;
    }


    /**
     * Bind a JMSReplyTo of type TemporaryTopic to the reply protocol of this publisher.
     *
     * @param message
     * @throws JMSException
     */
    private void setupTemporaryJMSReplyTo(Message message) throws JMSException {
        Destination replyTo = message.getJMSReplyTo();
        // The instanceof test also rejects null. A TemporaryTopic that is not an
        // AmznTemporaryTopic throws ClassCastException on the cast below.
        if (replyTo != null && replyTo instanceof TemporaryTopic) {
            // Binds the reply topic to this publisher's protocol before sending, so receivers get
            // a reply destination on a protocol this publisher uses.
            TemporaryTopic tempTopic = (TemporaryTopic)replyTo;
            ((AmznTemporaryTopic)tempTopic).setImpl(replyToProtocolName_);
        }
    }

    /**
     * @see javax.jms.TopicPublisher#publish(Message message)
     */
    public void publish(Message message) throws JMSException {
        // The replyTo binding and AAA config are applied once, before any protocol publish, so
        // every protocol sends the same prepared message.
        setupTemporaryJMSReplyTo(message);

        // Messages that are not AmznMessages are published without AAA config.
        if ( aaaDestinationConfig_ != null && message instanceof AmznMessage ) {
            aaaDestinationConfig_.applyToMessage((AmznMessage)message);
        }

        // Publishes once per protocol in array order. An exception stops the loop, so protocols
        // earlier in the array have already sent the message.
        for (int i = 0; i < topicPublisherImpls_.length; i++) {
            topicPublisherImpls_[i].publish(message);
        }
    }


    /**
     * @see javax.jms.TopicPublisher#publish(Topic, Message)
     * Creates a new publisher on the session for the given topic, publishes through it and closes it.
     */
    public void publish(Topic topic, Message message)
    throws  JMSException {
        // A new publisher is created and closed on every call, so this publisher's replyTo protocol
        // and AAA config do not apply. When the session is an AmznTopicSession, the new publisher
        // applies its own.
        TopicPublisher publisher = amznTopicSessionImpl_.createPublisher(topic);
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
    }

    /**
     * @see javax.jms.TopicPublisher#publish(Message, int, int, long)
     */
    public void publish(
            Message m,
            int msgDeliveryMode,
            int msgPriority,
            long msgTimeToLive
    ) throws JMSException {
        setupTemporaryJMSReplyTo(m);


        if ( aaaDestinationConfig_ != null && m instanceof AmznMessage ) {
            aaaDestinationConfig_.applyToMessage((AmznMessage)m);

        }

        for (int i = 0; i < topicPublisherImpls_.length; i++) {
            topicPublisherImpls_[i].publish(m, msgDeliveryMode, msgPriority, msgTimeToLive);
        }
    }

    /**
     * @see javax.jms.TopicPublisher#publish(Topic, Message, int, int, long)
     * Creates a new publisher on the session for the given topic, publishes through it and closes it.
     */
    public void publish(
            Topic topic,
            Message m,
            int msgDeliveryMode,
            int msgPriority,
            long msgTimeToLive
    ) throws JMSException {
        TopicPublisher publisher = amznTopicSessionImpl_.createPublisher(topic);
        try {
            publisher.publish(m, msgDeliveryMode, msgPriority, msgTimeToLive);
        } finally {
            publisher.close();
        }
    }

    /**
     * @see javax.jms.MessageProducer#send(Message)
     */
    public void send(Message message) throws JMSException {
        publish(message);
    }


    /**
     * @see javax.jms.MessageProducer#send(javax.jms.Destination, Message)
     */
    public void send(Destination destination, Message message)
    throws JMSException {
        // A Destination that is not a Topic throws ClassCastException.
        publish((Topic)destination, message);
    }

    /**
     * @see javax.jms.MessageProducer#send(Message, int, int, long)
     */
    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        publish(message, deliveryMode, priority, timeToLive);
    }

    /**
     * @see javax.jms.MessageProducer#send(javax.jms.Destination, Message, int, int, long)
     */
    public void send(
            Destination destination,
            Message message,
            int deliveryMode,
            int priority,
            long timeToLive
    )  throws JMSException
   {
        publish((Topic)destination, message, deliveryMode, priority, timeToLive);
    }
}
