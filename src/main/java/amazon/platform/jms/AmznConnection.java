/*
 * Fans each JMS connection call out to every provider connection held in connectionMap_, under a
 * lock on that map. The client ID and exception listener are also cached locally, but only after
 * every provider has accepted them. Metadata comes from a single provider connection, and
 * connection consumers are not supported.
 */
package amazon.platform.jms;

import java.util.Iterator;
import java.util.Map;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * A connection to every loaded provider: each call is handed to each provider connection.
 */
abstract class AmznConnection implements Connection {

    /** Provider tag to provider connection. */
    final Map connectionMap_ = new Hashtable();
    /**
     * volatile so other threads see the flag without the map lock. It is set before the providers
     * are closed, so it is already true even if closing one of them throws.
     */
    protected volatile boolean closed = false;
    private String clientID_;
    private ExceptionListener exceptionListener_;

    /**
     * A separate interface because the java.util.function types cannot throw the checked
     * JMSException.
     */
    private interface ConnectionCall {
        void apply(Connection connection) throws JMSException;
    }

    /** Hands the call to each provider connection. */
    private void forEach(ConnectionCall call) throws JMSException {
        // Hashtable's own methods lock this same object, so the map cannot change during the loop.
        // If one call throws, the connections after it are not called.
        synchronized (connectionMap_) {
            for (Iterator it = connectionMap_.values().iterator(); it.hasNext();) {
                call.apply((Connection) it.next());
            }
        }
    }

    public void close() throws JMSException {
        closed = true;
        forEach(Connection::close);
    }

    public void start() throws JMSException {
        forEach(Connection::start);
    }

    public void stop() throws JMSException {
        forEach(Connection::stop);
    }

    public String getClientID() throws JMSException {
        return clientID_;
    }

    public void setClientID(String clientID) throws JMSException {
        // Cached only after every provider accepts the ID. If one throws, the earlier providers
        // already hold the new ID while getClientID still returns the old one.
        forEach(connection -> connection.setClientID(clientID));
        clientID_ = clientID;
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        return exceptionListener_;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        forEach(connection -> connection.setExceptionListener(listener));
        exceptionListener_ = listener;
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        synchronized (connectionMap_) {
            if (connectionMap_.isEmpty()) {
                throw new JMSException("No JMS provider is connected");
            }
            // Uses whichever connection the Hashtable's iteration yields first, and that order is
            // unspecified.
            return ((Connection) connectionMap_.values().iterator().next()).getMetaData();
        }
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("Operation not supported");
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
            String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("Operation not supported");
    }
}
