package amazon.platform.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * A consumer on every provider destination of a facade destination. Each provider message is
 * handed on as an AmznMessage, to the listener or from receive.
 */
abstract class AmznMessageConsumer implements MessageConsumer {

    /** Polling step of receive when more than one provider consumer is open. */
    private static final long POLL_MILLIS = 20;

    private final String messageSelector_;
    private MessageConsumer[] consumerImpls_ = new MessageConsumer[0];
    private MessageListener userListener_;
    /** The listener set on the provider consumers: it converts, then calls the user's listener. */
    protected MessageListener listener_;

    AmznMessageConsumer(String messageSelector) {
        messageSelector_ = messageSelector;
    }

    /** The array is kept, not copied: subclasses may fill it later. */
    void setMessageConsumerImpls(MessageConsumer[] impls) {
        consumerImpls_ = impls;
    }

    static AmznMessage toAmznMessage(Message raw) throws JMSException {
        return raw == null || raw instanceof AmznMessage ? (AmznMessage) raw : new AmznMessage(raw, raw.getJMSDestination());
    }

    public String getMessageSelector() throws JMSException {
        return messageSelector_;
    }

    public MessageListener getMessageListener() throws JMSException {
        return userListener_;
    }

    public void setMessageListener(final MessageListener listener) throws JMSException {
        userListener_ = listener;
        listener_ = listener == null ? null : raw -> {
            try {
                listener.onMessage(toAmznMessage(raw));
            } catch (JMSException e) {
                throw new IllegalStateException("Cannot read message " + raw, e);
            }
        };
        for (MessageConsumer impl : consumerImpls_) {
            if (impl != null) {
                impl.setMessageListener(listener_);
            }
        }
    }

    public Message receive() throws JMSException {
        return receive(0);
    }

    public Message receiveNoWait() throws JMSException {
        for (MessageConsumer impl : consumerImpls_) {
            Message raw = impl == null ? null : impl.receiveNoWait();
            if (raw != null) {
                return toAmznMessage(raw);
            }
        }
        return null;
    }

    /** A timeout of 0 waits for ever. */
    public Message receive(long timeout) throws JMSException {
        if (consumerImpls_.length == 1 && consumerImpls_[0] != null) {
            return toAmznMessage(consumerImpls_[0].receive(timeout));
        }
        long deadline = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < deadline) {
            for (MessageConsumer impl : consumerImpls_) {
                Message raw = impl == null ? null : impl.receive(POLL_MILLIS);
                if (raw != null) {
                    return toAmznMessage(raw);
                }
            }
        }
        return null;
    }

    public void close() throws JMSException {
        for (MessageConsumer impl : consumerImpls_) {
            if (impl != null) {
                impl.close();
            }
        }
    }
}
