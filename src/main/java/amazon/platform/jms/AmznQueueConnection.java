/*
 * Opens one provider queue connection per entry of the factory map and keeps them in
 * connectionMap_ under the same provider tag. Each session created here then opens its provider
 * sessions from that map. A provider whose connection fails is logged at debug level and left out,
 * so a connection may cover fewer providers than the factory loaded, or none at all.
 */
package amazon.platform.jms;

import java.util.Iterator;
import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A queue connection to every loaded provider.
 */
class AmznQueueConnection extends AmznConnection implements QueueConnection {

    private static Logger logger = LogManager.getLogger(AmznQueueConnection.class);

    AmznQueueConnection(Map queueConnectionFactoryMap, String userName, String password) {
        // The map is a Hashtable, which locks on itself, so holding its lock keeps other threads
        // from changing it while its entries are iterated.
        synchronized (queueConnectionFactoryMap) {
            for (Iterator it = queueConnectionFactoryMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry pair = (Map.Entry) it.next();
                try {
                    QueueConnectionFactory factory = (QueueConnectionFactory) pair.getValue();
                    // A null user name selects the no-credential call, and the password is then
                    // ignored.
                    connectionMap_.put(pair.getKey(), userName == null
                            ? factory.createQueueConnection() : factory.createQueueConnection(userName, password));
                } catch (Exception e) {
                    logger.debug("Unable to create Queue connection for protocol: " + pair.getKey(), e);
                }
            }
        }
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return new AmznQueueSession(connectionMap_, transacted, acknowledgeMode, this);
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createQueueSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("Operation not supported");
    }
}
