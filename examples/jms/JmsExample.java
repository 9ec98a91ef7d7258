/*
 * Initializes configuration, obtains a topic connection through JNDI, and for each of two subjects
 * publishes a map message with a string property on that subject's topic. It then receives the
 * message back on the same session and prints the payload, the property and, when present, the
 * service the message was signed for.
 */
import amazon.platform.config.AppConfig;
import amazon.platform.jms.AmznMessage;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/** Publishes a map on a configured subject and receives it, as a caller of the JMS facade does. */
public class JmsExample {
    public static void main(String[] args) throws Exception {
        AppConfig.initialize("JmsExample", "JmsExample",
                new String[] {"--root=examples/jms", "--domain=test", "--realm=USAmazon"});
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "amazon.platform.jms.JmsInitialContextFactory");
        InitialContext jndi = new InitialContext(env);
        TopicConnectionFactory factory = (TopicConnectionFactory) jndi.lookup("/jms/tcf/DefaultTopicConnectionFactory");
        TopicConnection connection = factory.createTopicConnection();
        // A JMS connection delivers nothing to its consumers until it is started.
        connection.start();
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        for (String subject : new String[] {"Example.Orders", "Example.Signed"}) {
            Topic topic = (Topic) jndi.lookup("/jms/topic/" + subject);
            // The subscriber is created before publishing because a nondurable topic subscriber
            // only gets messages sent after it exists.
            TopicSubscriber subscriber = session.createSubscriber(topic);
            // Map.of is immutable, so the message gets a mutable HashMap copy.
            AmznMessage message = new AmznMessage(new HashMap<>(Map.of("item", "book", "count", 2)));
            message.setStringProperty("origin", "example");
            session.createPublisher(topic).publish(message);
            // Waits up to 5000 ms and returns null if nothing arrives.
            AmznMessage received = (AmznMessage) subscriber.receive(5000);
            System.out.println(subject + ": " + received.getObject() + ", origin=" + received.getStringProperty("origin")
                    + (received.getAAAServiceName() == null ? "" : ", signed for " + received.getAAAServiceName()));
        }
        connection.close();
    }
}
