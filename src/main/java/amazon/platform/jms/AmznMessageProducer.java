/*
 * Holds the settings of a facade producer and passes each change to every provider producer a
 * subclass has handed over, skipping null slots. The getters answer from the fields kept here, not
 * from the providers. A setter calls the providers first and stores the value only after all of
 * them accept it. So a JMSException from one provider leaves the stored value unchanged, though
 * earlier providers already took the new one. Settings made before setMessageProducerImpls are
 * stored but never replayed to the providers.
 */
package amazon.platform.jms;

import javax.jms.JMSException;
import javax.jms.MessageProducer;

/**
 * A producer on every provider destination of a facade destination: the settings are handed to
 * each provider producer; subclasses send.
 */
abstract class AmznMessageProducer implements MessageProducer {

    /**
     * Starts empty, so forEach and close do nothing until a subclass hands its producers over.
     */
    private MessageProducer[] producerImpls_ = new MessageProducer[0];
    private boolean disableMessageID_;
    private boolean disableMessageTimestamp_;
    /**
     * These match the JMS defaults for a new producer. The getters return them, but they reach the
     * providers only through a setter call.
     */
    private int deliveryMode_ = javax.jms.DeliveryMode.PERSISTENT;
    private int priority_ = javax.jms.Message.DEFAULT_PRIORITY;
    private long timeToLive_ = javax.jms.Message.DEFAULT_TIME_TO_LIVE;

    private interface ProducerCall {
        void apply(MessageProducer producer) throws JMSException;
    }

    /** Hands the call to each provider producer. */
    private void forEach(ProducerCall call) throws JMSException {
        for (MessageProducer impl : producerImpls_) {
            if (impl != null) {
                call.apply(impl);
            }
        }
    }

    /** The array is kept, not copied: subclasses fill it after handing it over. */
    void setMessageProducerImpls(MessageProducer[] impls) {
        // A null array becomes an empty one, so forEach can iterate without checking it.
        producerImpls_ = impls == null ? new MessageProducer[0] : impls;
    }

    public void setDisableMessageID(boolean value) throws JMSException {
        forEach(impl -> impl.setDisableMessageID(value));
        disableMessageID_ = value;
    }

    public boolean getDisableMessageID() throws JMSException {
        return disableMessageID_;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException {
        forEach(impl -> impl.setDisableMessageTimestamp(value));
        disableMessageTimestamp_ = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        return disableMessageTimestamp_;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        forEach(impl -> impl.setDeliveryMode(deliveryMode));
        deliveryMode_ = deliveryMode;
    }

    public int getDeliveryMode() throws JMSException {
        return deliveryMode_;
    }

    public void setPriority(int priority) throws JMSException {
        forEach(impl -> impl.setPriority(priority));
        priority_ = priority;
    }

    public int getPriority() throws JMSException {
        return priority_;
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        forEach(impl -> impl.setTimeToLive(timeToLive));
        timeToLive_ = timeToLive;
    }

    public long getTimeToLive() throws JMSException {
        return timeToLive_;
    }

    public void close() throws JMSException {
        forEach(MessageProducer::close);
    }
}
