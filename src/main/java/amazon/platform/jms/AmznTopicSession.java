package amazon.platform.jms;

import java.util.Iterator;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * AmznTopicSession is a cross protocol stub
 * for topicSession implementation
 *
 * This Session instance must not be used by multiple threads at once.
 */
class AmznTopicSession
extends AmznSession
implements TopicSession {

    private final AmznTopicConnection connection;

    /**
     * Given a map of protocol name to connection instances
     * and a flag indicating if the session is to be transacted
     * or not.
     */
    AmznTopicSession(
            Map topicConnectionMap,
            boolean transacted,
            int acknowledgeMode,
            AmznTopicConnection connection
    ) {
        super(transacted, acknowledgeMode);
        this.connection = connection;
        /* need to parse the topicConnectionMap to retrieve the map of
           session impl */
        synchronized (topicConnectionMap) {
            // Iterates while holding the map's monitor, so writers that lock the same map cannot
            // change it mid-loop.
            Iterator it = topicConnectionMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                String protocolName = (String) pairs.getKey();
                TopicConnection topicConnectionImpl =
                    (TopicConnection)pairs.getValue();
                // A protocol whose session cannot be created is logged at debug level only and
                // left out of sessionMap_. The constructor never throws for it, and later
                // publishers or subscribers on that protocol find no session.
                try {
                    sessionMap_.put(protocolName,
                            topicConnectionImpl.createTopicSession(transacted,
                                                            acknowledgeMode));
                }
                catch(Exception e) {
                    if (logger.isDebugEnabled()){
                        logger.debug("(IGNORE if this is a TibrvException and YOU ARE NOT USING TIBCO !)"
                            + "Unable to create Topic Session for protocol: "
                            + protocolName, e);
                    }
                }

            }
        }
    }


   /**
    * @see javax.jms.Session#createConsumer(Destination)
    */
   public MessageConsumer createConsumer(Destination destination)
   throws JMSException
   {
       return createSubscriber((Topic)destination);
   }

   /**
    * @see javax.jms.Session#createConsumer(Destination, String)
    */
   public MessageConsumer createConsumer(Destination destination, String messageSelector)
   throws JMSException
   {
       return createSubscriber((Topic)destination, messageSelector, false);
   }

   /**
    * @see javax.jms.Session#createConsumer(Destination, String, boolean)
    */
   public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
   throws JMSException
   {
       return createSubscriber((Topic)destination, messageSelector, noLocal);
   }

   /**
    * @see javax.jms.Session#createProducer(Destination)
    */
   public MessageProducer createProducer(Destination destination) throws JMSException {
       return createPublisher((Topic)destination);
   }

   /**
    * @see javax.jms.TopicSession#createPublisher(Topic)
    */
   public TopicPublisher createPublisher(Topic amznTopic) throws JMSException {
       // Any Topic that is not an AmznTemporaryTopic is cast to AmznTopic, and other
       // implementations throw ClassCastException. A null topic takes the AmznTopic branch and
       // yields a publisher with no protocol impls.
       if ( amznTopic instanceof AmznTemporaryTopic) {
           return new AmznTopicPublisher(this, sessionMap_, (AmznTemporaryTopic)amznTopic);
       } else {
           return new AmznTopicPublisher(this, sessionMap_, (AmznTopic)amznTopic);
       }
   }

    /**
     * @see javax.jms.TopicSession#createSubscriber(Topic, String, boolean)
     */
   public TopicSubscriber createSubscriber(Topic amznTopic, String messageSelector, boolean noLocal) throws JMSException {
       return new AmznTopicSubscriber(
                       sessionMap_,      		// map of protocol specific session implementations
                       amznTopic,      	 		// 'Topic' you want to subscribe too.
                       messageSelector,   		// subscriber selector
                       noLocal,
                       this);                   // owning session
   }

   /**
    * @see javax.jms.TopicSession#createSubscriber(Topic)
    */
   public TopicSubscriber createSubscriber(Topic amznTopic) throws JMSException {
       // Same as the three-argument form with a null selector and noLocal false.
       return new AmznTopicSubscriber(
                       sessionMap_,      				// map of protocol specific session implementations
                       amznTopic,       				// 'Topic' you want to subscribe too.
                       this);                           // owning session
   }

   /**
    * @see javax.jms.TopicSession#createTemporaryTopic()
    */
   public TemporaryTopic createTemporaryTopic() throws JMSException {
       // The temporary topic gets this session's protocol sessions and creates its underlying
       // topic later, when a subscriber or publisher binds it.
       return new AmznTemporaryTopic(sessionMap_);
   }





    /**
     * Closes the session only if it is still open when it is finalized. This is a last resort: it
     * runs only if and when the garbage collector finalizes the object.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (!closed) {
            logger.error("You forgot to call close on this AmznTopicSession: "+this.toString());
            close();
        }
    }

}
