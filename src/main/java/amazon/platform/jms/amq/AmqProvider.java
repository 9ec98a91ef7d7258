/*
 * Builds every ActiveMQ object the facade reaches through wrap or its helpers, each a dynamic
 * proxy over all public interfaces in the target's class chain. wrap starts at the connection
 * factory and follows its results. Arguments are turned back into ActiveMQ classes, connections
 * and sessions are wrapped again, producers and consumers get their own proxies, and new temporary
 * destinations come back as facade classes. A producer proxy remembers the session and destination
 * it was created with; they decide which BytesMessage is built and whether it is signed.
 */
package amazon.platform.jms.amq;

import amazon.platform.jms.AmznAAAEnabled;
import amazon.platform.jms.AmznMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTempQueue;
import org.apache.activemq.command.ActiveMQTempTopic;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * The glue between the facade and ActiveMQ. ActiveMQ's factories, connections, sessions, producers
 * and consumers are handed out behind proxies that: turn an AmznMessage into a BytesMessage with
 * AmznMessage.serializeAndCopyMessage before it is sent (signed when the destination has AAA on);
 * hand ActiveMQ its own destination classes for the facade's; give temporary destinations, made or
 * received as reply-to, the facade's view (AmqTempTopic, AmqTempQueue); hand received messages on
 * as AmznMessage. Everything else goes straight to ActiveMQ.
 */
final class AmqProvider {

    static final String TAG = "amq";

    private AmqProvider() {
    }

    static Object wrap(Object target) {
        // first is read before the arguments are replaced. So a producer made on a facade
        // destination remembers that object, with its AAA flag, not the plain ActiveMQ copy.
        return proxy(target, (method, args) -> {
            Object first = args != null && args.length > 0 ? args[0] : null;
            for (int i = 0; args != null && i < args.length; i++) {
                args[i] = plain(args[i]);
            }
            Object result = method.invoke(target, args);
            String name = method.getName();
            if (result instanceof Session) {
                return wrap(result);
            } else if (result instanceof MessageProducer) {
                // Only sessions create producers, so target is a Session whenever this branch is
                // reached.
                return producer((MessageProducer) result, (Session) target, (Destination) first);
            } else if (result instanceof MessageConsumer) {
                return consumer((MessageConsumer) result);
            } else if (result instanceof ActiveMQTempTopic) {
                return new AmqTempTopic((ActiveMQTempTopic) result);
            } else if (result instanceof ActiveMQTempQueue) {
                return new AmqTempQueue((ActiveMQTempQueue) result);
            } else if (name.startsWith("create") && name.endsWith("Connection")) {
                return wrap(result);
            }
            return result;
        });
    }

    private static Object producer(MessageProducer target, Session session, Destination destination) {
        return proxy(target, (method, args) -> {
            if (args != null && (method.getName().equals("send") || method.getName().equals("publish"))) {
                // For send(destination, message), the explicit destination decides signing.
                // Otherwise the destination the producer was made on is used, which is null for a
                // producer created without one.
                Destination to = args[0] instanceof Destination ? (Destination) args[0] : destination;
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof AmznMessage) {
                        // Each AmznMessage argument is replaced by a new BytesMessage from the
                        // producer's session. Signing applies only when the destination is
                        // AmznAAAEnabled and has AAA on; the destination itself is made plain
                        // after it was read for this test.
                        BytesMessage bytes = session.createBytesMessage();
                        ((AmznMessage) args[i]).serializeAndCopyMessage(bytes,
                                to instanceof AmznAAAEnabled && ((AmznAAAEnabled) to).isAAAEnabled());
                        args[i] = bytes;
                    }
                    args[i] = plain(args[i]);
                }
            }
            return method.invoke(target, args);
        });
    }

    private static Object consumer(MessageConsumer target) {
        return proxy(target, (method, args) -> {
            // A null listener passes through unchanged, which clears the listener on the ActiveMQ
            // consumer.
            if (method.getName().equals("setMessageListener") && args[0] != null) {
                MessageListener listener = (MessageListener) args[0];
                args[0] = (MessageListener) message -> {
                    try {
                        // onMessage cannot throw JMSException, so the exception is rethrown
                        // unchecked with the message in the text.
                        listener.onMessage(inbound(message));
                    } catch (JMSException e) {
                        throw new IllegalStateException("Cannot read message " + message, e);
                    }
                };
            }
            Object result = method.invoke(target, args);
            // Covers receive, receive(timeout) and receiveNoWait; a null result from a timeout
            // passes through, because null is not a Message.
            return result instanceof Message ? inbound((Message) result) : result;
        });
    }

    /**
     * ActiveMQ knows its destinations by class and name, so the facade's view of one is handed back
     * to it as its own class.
     */
    private static Object plain(Object arg) {
        // The copy carries only the physical name. The AAA flag does not carry over, and for
        // temporary destinations neither does the connection the facade copy held.
        if (arg instanceof AmqTempTopic) {
            return new ActiveMQTempTopic(((AmqTempTopic) arg).getPhysicalName());
        } else if (arg instanceof AmqTempQueue) {
            return new ActiveMQTempQueue(((AmqTempQueue) arg).getPhysicalName());
        } else if (arg instanceof AmqTopic) {
            return new ActiveMQTopic(((AmqTopic) arg).getPhysicalName());
        } else if (arg instanceof AmqQueue) {
            return new ActiveMQQueue(((AmqQueue) arg).getPhysicalName());
        }
        return arg;
    }

    /**
     * A message as the facade's consumers hand it on: read as an AmznMessage (verified when signed),
     * with a temporary reply-to the facade can answer on.
     */
    private static Message inbound(Message message) throws JMSException {
        Destination replyTo = message.getJMSReplyTo();
        // The second test keeps a reply-to that is already a facade class from being wrapped
        // again.
        if (replyTo instanceof ActiveMQTempTopic && !(replyTo instanceof AmqTempTopic)) {
            message.setJMSReplyTo(new AmqTempTopic((ActiveMQTempTopic) replyTo));
        } else if (replyTo instanceof ActiveMQTempQueue && !(replyTo instanceof AmqTempQueue)) {
            message.setJMSReplyTo(new AmqTempQueue((ActiveMQTempQueue) replyTo));
        }
        // A plain message is wrapped with its own destination; an AmznMessage is returned as it
        // is.
        return message instanceof AmznMessage ? message : new AmznMessage(message, message.getJMSDestination());
    }

    private interface Call {
        Object invoke(Method method, Object[] args) throws Exception;
    }

    private static Object proxy(Object target, Call call) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        // Walks the superclasses too, because getInterfaces lists only the interfaces each class
        // declares directly. The LinkedHashSet drops repeats, which Proxy.newProxyInstance
        // rejects, and only public interfaces are kept.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> i : type.getInterfaces()) {
                if (java.lang.reflect.Modifier.isPublic(i.getModifiers())) {
                    interfaces.add(i);
                }
            }
        }
        // The interfaces must be visible from this class's loader. InvocationTargetException is
        // unwrapped, so callers see the exception the target itself threw.
        return Proxy.newProxyInstance(AmqProvider.class.getClassLoader(), interfaces.toArray(new Class<?>[0]),
                (proxy, method, args) -> {
                    try {
                        return call.invoke(method, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
