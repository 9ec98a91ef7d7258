package amazon.platform.jms;

import javax.jms.JMSException;
import javax.jms.MessageProducer;

/**
 * A producer on every provider destination of a facade destination: the settings are handed to
 * each provider producer; subclasses send.
 */
abstract class AmznMessageProducer implements MessageProducer {

    private MessageProducer[] producerImpls_ = new MessageProducer[0];
    private boolean disableMessageID_;
    private boolean disableMessageTimestamp_;
    private int deliveryMode_ = javax.jms.DeliveryMode.PERSISTENT;
    private int priority_ = javax.jms.Message.DEFAULT_PRIORITY;
    private long timeToLive_ = javax.jms.Message.DEFAULT_TIME_TO_LIVE;

    /** The array is kept, not copied: subclasses fill it after handing it over. */
    void setMessageProducerImpls(MessageProducer[] impls) {
        producerImpls_ = impls == null ? new MessageProducer[0] : impls;
    }

    public void setDisableMessageID(boolean value) throws JMSException {
        for (MessageProducer impl : producerImpls_) {
            impl.setDisableMessageID(value);
        }
        disableMessageID_ = value;
    }

    public boolean getDisableMessageID() throws JMSException {
        return disableMessageID_;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException {
        for (MessageProducer impl : producerImpls_) {
            impl.setDisableMessageTimestamp(value);
        }
        disableMessageTimestamp_ = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        return disableMessageTimestamp_;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        for (MessageProducer impl : producerImpls_) {
            impl.setDeliveryMode(deliveryMode);
        }
        deliveryMode_ = deliveryMode;
    }

    public int getDeliveryMode() throws JMSException {
        return deliveryMode_;
    }

    public void setPriority(int priority) throws JMSException {
        for (MessageProducer impl : producerImpls_) {
            impl.setPriority(priority);
        }
        priority_ = priority;
    }

    public int getPriority() throws JMSException {
        return priority_;
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        for (MessageProducer impl : producerImpls_) {
            impl.setTimeToLive(timeToLive);
        }
        timeToLive_ = timeToLive;
    }

    public long getTimeToLive() throws JMSException {
        return timeToLive_;
    }

    public void close() throws JMSException {
        for (MessageProducer impl : producerImpls_) {
            if (impl != null) {
                impl.close();
            }
        }
    }
}
