package amazon.platform.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/** AmznTopicSubscriber is a cross protocol stub for the TopicSubscriber implementation.
 */
class AmznTopicSubscriber
extends AmznMessageConsumer
implements TopicSubscriber {

    /**
     * @param sessionMap protocol->sessionImpl.
     * @param topic : Instance of 'AmznTopic' you want to subscribe too.
     * @param messageSelector
     */
    AmznTopicSubscriber(
            Map sessionMap,
            Topic topic,
            String messageSelector,
            boolean noLocal,
            AmznTopicSession session) throws  JMSException {

        // The fields are set before the branch because the temporary-topic path hands this object
        // to the topic while the constructor is still running.
        super(messageSelector);
    	this.session = session;
        topic_ = topic;
        noLocal_ = noLocal;

        // A temporary topic gets a single null slot, filled only when initializeTemporaryTopic is
        // called. Until then, the superclass holds an array whose only entry is null.
        if (topic instanceof TemporaryTopic) {
            ((AmznTemporaryTopic)topic).registerUninitializedTemporaryTopicSubscriber(this);
            topicSubscriberImpls_ = new TopicSubscriber[1];
            super.setMessageConsumerImpls(topicSubscriberImpls_);

        } else {
            AmznTopicInterface[] protocolTopics = ((AmznTopic)topic).getProtocolTopicImpls();
            AmznTopicInterface[] depProtocolTopics = ((AmznTopic)topic).getDepProtocolTopicImpls();
            // Sized for the worst case of every protocol and dep protocol getting a subscriber.
            // Regular protocol topics are not null-checked, so a missing session throws
            // NullPointerException. Dep topics without a session are skipped.
            int totalProtocols = protocolTopics.length + depProtocolTopics.length;
            TopicSubscriber[] topicSubscriberImpls = new TopicSubscriber[totalProtocols];

            int index = 0;
            for (int i=0; i<protocolTopics.length; i++) {
                AmznTopicInterface topicImpl = protocolTopics[i];
                topicSubscriberImpls[index++] =
                    ((TopicSession)sessionMap.get(
                            topicImpl.getImplName()
                    )).createSubscriber(topicImpl, messageSelector, noLocal);
            }

            for (int i=0; i<depProtocolTopics.length; i++) {
                AmznTopicInterface topicImpl = depProtocolTopics[i];
                TopicSession topicSession =
                (TopicSession)sessionMap.get(topicImpl.getImplName());
                // A skipped dep topic lowers totalProtocols without advancing index, so the filled
                // slots stay contiguous from 0.
                if(topicSession == null){
                    totalProtocols--;
                }else
                    topicSubscriberImpls[index++] =
                        topicSession.createSubscriber(topicImpl, messageSelector, noLocal);
                }


            // Trims to the slots actually filled. For example, with 2 protocols and 2 dep
            // protocols of which one has no session, the array has length 4 and 3 entries are
            // copied.
            topicSubscriberImpls_ = new TopicSubscriber[totalProtocols];
            System.arraycopy(topicSubscriberImpls, 0, topicSubscriberImpls_, 0, totalProtocols);

            super.setMessageConsumerImpls(topicSubscriberImpls_);
        }

    }


    /**
     * @param sessionMap protocol->sessionImpl.
     * @param topic : Instance of 'AmznTopic' you want to subscribe too.
     */
    AmznTopicSubscriber(
            Map sessionMap,
            Topic topic,
            AmznTopicSession session) throws JMSException {
           this(sessionMap, topic, null, false, session);
    }
    /**
     * @see javax.jms.TopicSubscriber#getNoLocal()
     */
    public boolean getNoLocal() throws  JMSException {
        return noLocal_;
    }
    /**
     * @see javax.jms.TopicSubscriber#getTopic()
     */
    public Topic getTopic() throws  JMSException {
        return topic_;
    }



    /**
     * This is called by AmznTemporaryTopic, which is what we pass
     * in as the Temporary Destination to TopicPublisher.
     * AmznTemporaryTopic waits until the last possible minute to create the actual underlying
     * Temporary Topic. So it creates the objects to represent the destination which will be
     * used, and we patch up the subscriber instances when someone actually tries to start listening
     * for objects.
     *
     * Note, this should only be called once, it has not been designed for someone to repeatedly
     * create publishers/subscribers on a temporary destination
     * TODO: Throw an exception if someone tries to call this twice.
     * TODO; If we want to support someone registering a TemporaryTopic with multiple AmznTopicSubscriber
     * instances, we would need to maintain a list of the TemporaryTopic's, and instatiate each topics
     * temporary topic as needed
     *
     * @param sessionImpl
     * @param topicImpl protocol topic impl
     * @throws JMSException
     */
    void initializeTemporaryTopic(TopicSession sessionImpl, Topic topicImpl) throws JMSException {
        // Replaces the placeholder slot. A listener set on this wrapper earlier is copied onto the
        // new impl because the impl did not exist when it was set.
        topicSubscriberImpls_[0] = sessionImpl.createSubscriber(topicImpl, getMessageSelector(), noLocal_);
        if (listener_ != null) {
            topicSubscriberImpls_[0].setMessageListener(listener_);
        }
    }

    /**
     * List of topic subscriber implementations for each handled protocol.
     */
    private TopicSubscriber[] topicSubscriberImpls_;
    private boolean noLocal_;
    private Topic topic_;
 	private AmznTopicSession session;

}
