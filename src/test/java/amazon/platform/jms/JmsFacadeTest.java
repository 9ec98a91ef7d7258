/*
 * Runs the JMS facade against an in-VM ActiveMQ broker. Topics, queues and connection factories
 * come from JNDI, resolved from subject entries written to config before any test runs. One topic
 * connection and session are opened in start, shared by all tests and closed in stop. AppConfig
 * runs with domain "test" and realm "R1", and the wire names seen by plain broker clients have the
 * form "test.R1.<subject>". Tests cover publish/subscribe, durable subscribers, signing and tamper
 * checks, interop with a raw broker client, queues, request-reply, selectors, property conversions
 * and subject lookup rules.
 */
package amazon.platform.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.platform.config.AppConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JmsFacadeTest {

    @TempDir static Path root;
    private static InitialContext jndi;
    private static TopicConnection topics;
    private static TopicSession session;

    /**
     * All four subjects use the activemq protocol. Only Signed turns on signing, naming a service
     * and an operation, and the signing key sits under its own config entry.
     */
    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(root.resolve("brazil-config/app"));
        Files.writeString(root.resolve("brazil-config/app/JmsTest.cfg"), String.join("\n",
                "*.*.FLSubject.Test.Plain = { protocol = activemq; };",
                "*.*.FLSubject.Test.Signed = { protocol = activemq; enableAAA = true; AAAService = Svc; AAAOperation = Op; };",
                "*.*.FLSubject.Test.Family = { protocol = activemq; };",
                "*.*.FLSubject.Test.Work = { protocol = activemq; };",
                "*.*.AmznJmsAAA.signingKey = test-key;", ""));
        // AppConfig is global, so any tree left by another test class is destroyed before this
        // class's own initialization.
        AppConfig.destroy();
        AppConfig.initialize("JmsTest", "JmsTest", new String[] {"--root=" + root, "--domain=test", "--realm=R1"});
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JmsInitialContextFactory.class.getName());
        jndi = new InitialContext(env);
        topics = ((TopicConnectionFactory) jndi.lookup("/jms/tcf/DefaultTopicConnectionFactory")).createTopicConnection();
        // JMS requires the client ID to be set before the connection is used. Durable
        // subscriptions, used below, need it.
        topics.setClientID("jms-test");
        topics.start();
        session = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterAll
    static void stop() throws Exception {
        topics.close();
        AppConfig.destroy();
    }

    /**
     * The payload is copied into a HashMap, so the message holds a mutable map rather than the
     * immutable one from Map.of.
     */
    private static AmznMessage message(String key, Object value) throws JMSException {
        return new AmznMessage(new HashMap<>(Map.of(key, value)));
    }

    @Test
    void publishAndSubscribeOnATopic() throws Exception {
        Topic topic = (Topic) jndi.lookup("/jms/topic/Test.Plain");
        BlockingQueue<Message> heard = new LinkedBlockingQueue<>();
        // The asynchronous listener gets its own session, since JMS does not allow synchronous
        // receive on a session that also has a message listener. One publish reaches both
        // subscribers.
        TopicSession listening = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber listener = listening.createSubscriber(topic);
        listener.setMessageListener(heard::add);
        TopicSubscriber polled = session.createSubscriber(topic);
        AmznMessage sent = message("item", "book");
        sent.setIntProperty("count", 3);
        session.createPublisher(topic).publish(sent);

        AmznMessage viaListener = (AmznMessage) heard.poll(5, TimeUnit.SECONDS);
        assertEquals(Map.of("item", "book"), viaListener.getObject());
        assertEquals(3, viaListener.getIntProperty("count"));
        // The int property set on the sent message reads back as the string "3".
        assertEquals("3", ((AmznMessage) polled.receive(5000)).getStringProperty("count"));
        listener.close();
        polled.close();

        // Messages published while the durable subscriber "away" is closed are kept, and they are
        // delivered once a subscriber with the same name returns. Unsubscribe runs only after
        // close and removes the subscription, so it does not carry into other tests.
        TopicSubscriber durable = session.createDurableSubscriber(topic, "away");
        durable.close();
        session.createPublisher(topic).publish(message("while", "away"));
        TopicSubscriber back = session.createDurableSubscriber(topic, "away");
        assertEquals(Map.of("while", "away"), ((AmznMessage) back.receive(5000)).getObject());
        back.close();
        session.unsubscribe("away");

        Topic signed = (Topic) jndi.lookup("/jms/topic/Test.Signed");
        TopicSubscriber signedDurable = listening.createDurableSubscriber(signed, "signed");
        signedDurable.setMessageListener(heard::add);
        session.createPublisher(signed).publish(message("pay", 5));
        AmznMessage verified = (AmznMessage) heard.poll(5, TimeUnit.SECONDS);
        assertEquals(Map.of("pay", 5), verified.getObject());
        // The service context is filled in on the receiving side from the signed subject's
        // configured service.
        assertEquals("Svc", verified.getAAAServiceContext());
        signedDurable.close();
        listening.unsubscribe("signed");
    }

    @Test
    void anotherClientOfTheBrokerExchangesWithTheFacade() throws Exception {
        // The raw client connects to the same in-VM broker by URL and knows only the wire names.
        // For the topic and then the queue, it sends a BytesMessage holding an unsigned serialized
        // AmznMessage, with a temporary reply queue set. The facade receives the message, decodes
        // it and replies to that destination. The raw client then decodes the reply with the
        // AmznMessage(Message, Destination) constructor.
        Connection outside = new ActiveMQConnectionFactory("vm://localhost").createConnection();
        QueueConnection queues = ((QueueConnectionFactory) jndi.lookup("/jms/qcf/DefaultQueueConnectionFactory"))
                .createQueueConnection();
        outside.start();
        queues.start();
        try {
            Session raw = outside.createSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSession queueSession = queues.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Both consumers exist before anything is sent, because a non-durable topic subscriber
            // only receives messages published after it was created.
            MessageConsumer[] facade = {session.createSubscriber((Topic) jndi.lookup("/jms/topic/Test.Plain")),
                queueSession.createReceiver((Queue) jndi.lookup("/jms/queue/Test.Work"))};
            Destination[] wireNames = {new ActiveMQTopic("test.R1.Test.Plain"), new ActiveMQQueue("test.R1.Test.Work")};
            for (int i = 0; i < facade.length; i++) {
                TemporaryQueue replies = raw.createTemporaryQueue();
                BytesMessage wire = raw.createBytesMessage();
                message("from", "outside").serializeAndCopyMessage(wire, false);
                wire.setJMSReplyTo(replies);
                raw.createProducer(wireNames[i]).send(wire);
                AmznMessage asked = (AmznMessage) facade[i].receive(5000);
                assertEquals(Map.of("from", "outside"), asked.getObject(), wireNames[i].toString());
                queueSession.createSender((Queue) asked.getJMSReplyTo()).send(message("answer", "outside"));
                assertEquals(Map.of("answer", "outside"), new AmznMessage(raw.createConsumer(replies).receive(5000), replies).getObject());
            }
        } finally {
            outside.close();
            queues.close();
        }
    }

    @Test
    void queueSendReceiveAndRequestReply() throws Exception {
        QueueConnection connection = ((QueueConnectionFactory) jndi.lookup("/jms/qcf/DefaultQueueConnectionFactory"))
                .createQueueConnection();
        connection.start();
        try {
            QueueSession queues = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue work = (Queue) jndi.lookup("/jms/queue/Test.Work");
            TemporaryQueue replies = queues.createTemporaryQueue();
            // The reply receiver is created before the request is sent, so the answer has a
            // consumer waiting for it.
            var replyReceiver = queues.createReceiver(replies);
            AmznMessage request = message("ask", "queue");
            request.setJMSReplyTo(replies);
            queues.createSender(work).send(request);
            AmznMessage received = (AmznMessage) queues.createReceiver(work).receive(5000);
            assertEquals(Map.of("ask", "queue"), received.getObject());
            queues.createSender((Queue) received.getJMSReplyTo()).send(message("answer", "queue"));
            assertEquals(Map.of("answer", "queue"), ((AmznMessage) replyReceiver.receive(5000)).getObject());
        } finally {
            connection.close();
        }

        Topic topic = (Topic) jndi.lookup("/jms/topic/Test.Plain");
        TopicSubscriber server = session.createSubscriber(topic);
        TemporaryTopic replies = session.createTemporaryTopic();
        // The reply subscriber must exist before the answer is published on the temporary topic,
        // or the answer would not be delivered to it.
        TopicSubscriber replyListener = session.createSubscriber(replies);
        AmznMessage request = message("ask", "topic");
        request.setJMSReplyTo(replies);
        session.createPublisher(topic).publish(request);
        AmznMessage asked = (AmznMessage) server.receive(5000);
        session.createPublisher((Topic) asked.getJMSReplyTo()).publish(message("answer", "topic"));
        assertEquals(Map.of("answer", "topic"), ((AmznMessage) replyListener.receive(5000)).getObject());

        TemporaryTopic selected = session.createTemporaryTopic();
        // With selector "kind = 'answer'" and noLocal set to false, messages published on this
        // same connection still arrive. Of the two replies only "answer" passes, so the first
        // message received is that one.
        TopicSubscriber selective = session.createSubscriber(selected, "kind = 'answer'", false);
        request.setJMSReplyTo(selected);
        session.createPublisher(topic).publish(request);
        Topic replyTo = (Topic) ((AmznMessage) server.receive(5000)).getJMSReplyTo();
        for (String kind : new String[] {"other", "answer"}) {
            AmznMessage reply = message("kind", kind);
            reply.setStringProperty("kind", kind);
            session.createPublisher(replyTo).publish(reply);
        }
        assertEquals(Map.of("kind", "answer"), ((AmznMessage) selective.receive(5000)).getObject());

        // The broker's producer count for the plain topic is sampled before three sends through an
        // unidentified publisher. The loop then polls up to 50 times at 100 ms (5 s) until the
        // count returns to the sampled value, showing that producers opened for each send are
        // released again.
        var wire = BrokerRegistry.getInstance().lookup("localhost").getDestination(new ActiveMQTopic("test.R1.Test.Plain"));
        long producers = wire.getDestinationStatistics().getProducers().getCount();
        TopicPublisher publisher = session.createPublisher(null);
        for (int i = 0; i < 3; i++) {
            publisher.publish(topic, message("again", i));
        }
        for (int i = 0; i < 50 && wire.getDestinationStatistics().getProducers().getCount() > producers; i++) {
            Thread.sleep(100);
        }
        assertEquals(producers, wire.getDestinationStatistics().getProducers().getCount());
    }

    @Test
    void signedMessagesAreVerifiedAndTamperingIsRefused() throws Exception {
        Topic topic = (Topic) jndi.lookup("/jms/topic/Test.Signed");
        TopicSubscriber subscriber = session.createSubscriber(topic);
        session.createPublisher(topic).publish(message("pay", 10));
        AmznMessage received = (AmznMessage) subscriber.receive(5000);
        assertEquals(Map.of("pay", 10), received.getObject());
        assertEquals("Svc", received.getAAAServiceName());
        assertEquals("Op", received.getAAAOperation());
        assertEquals("Svc", received.getAAAServiceContext());
        assertNull(received.getStringProperty("AMZN-AAA-SIGNATURE"));

        AmznMessage original = message("pay", 10);
        original.setAAAServiceName("Svc");
        original.setAAAOperation("Op");
        ActiveMQBytesMessage wire = new ActiveMQBytesMessage();
        // "true" signs during serialization. The operation property is then changed after signing.
        // reset switches the ActiveMQ bytes message to read mode, so the constructor can read the
        // body and check the signature, which no longer matches.
        original.serializeAndCopyMessage(wire, true);
        wire.setStringProperty("AMZN-AAA-OPERATION-NAME", "Other");
        wire.reset();
        JMSException refused = assertThrows(JMSException.class, () -> new AmznMessage(wire, topic));
        assertEquals("AAA signature does not match the message", refused.getMessage());
    }

    @Test
    void messagesOnTheirOwnAndPropertyConversions() throws Exception {
        AmznMessage message = message("a", List.of("x", "y"));
        message.setStringProperty("text", "42");
        // Rebuilding from getFullBytes keeps both the map body and the string properties.
        AmznMessage copy = new AmznMessage(message.getFullBytes());
        assertEquals(Map.of("a", List.of("x", "y")), copy.getObject());
        assertEquals("42", copy.getStringProperty("text"));

        message.setLongProperty("big", 1L << 40);
        message.setShortProperty("small", (short) 2);
        // 1L << 40 is 1099511627776, and it converts to text without loss.
        assertEquals("1099511627776", message.getStringProperty("big"));

        // Conversions only widen: a short reads as a long, and the text "42" parses as an int or a
        // double. A long read as an int, or a short read as a boolean, throws
        // IllegalArgumentException. Text that does not parse, or a missing property, throws
        // NumberFormatException.
        assertEquals(2L, message.getLongProperty("small"));
        assertEquals(42, message.getIntProperty("text"));
        assertEquals(42.0, message.getDoubleProperty("text"));
        assertThrows(IllegalArgumentException.class, () -> message.getIntProperty("big"));
        assertThrows(IllegalArgumentException.class, () -> message.getBooleanProperty("small"));
        message.setStringProperty("word", "abc");
        assertThrows(NumberFormatException.class, () -> message.getIntProperty("word"));
        assertThrows(NumberFormatException.class, () -> message.getIntProperty("missing"));
    }

    @Test
    void subjectConfigurationRules() throws Exception {
        // Subjects without a config entry are refused, both through JNDI and when an ActiveMQ
        // topic with an unconfigured wire name is wrapped.
        NamingException unknown = assertThrows(NamingException.class, () -> jndi.lookup("/jms/topic/Test.Unknown"));
        assertTrue(unknown.getMessage().contains("Invalid or missing subject configuration"), unknown.getMessage());
        assertThrows(JMSException.class, () -> new AmznTopic(new amazon.platform.jms.amq.AmqTopic("test.R1.Nothing.Here")));
        // "Test.Family.Child" has no entry of its own but resolves through the "Test.Family"
        // entry, and its wire name keeps the full child subject.
        AmznTopic child = (AmznTopic) jndi.lookup("/jms/topic/Test.Family.Child");
        assertEquals("amq", child.getProtocolTopicImpls()[0].getImplName());
        assertEquals("test.R1.Test.Family.Child", child.getProtocolTopicImpls()[0].getTopicName());
        AmznTopic signed = (AmznTopic) jndi.lookup("/jms/topic/Test.Signed");
        assertTrue(signed.useAAA());
        assertTrue(((AmznAAAEnabled) signed.getProtocolTopicImpls()[0]).isAAAEnabled());

        // buildIndex keys providers by their first name. With a null list, filter keeps "amq" and
        // "udp". Excluding "amq" leaves the second and third providers, and an empty list still
        // includes the second provider. Key order matters in the assertions.
        Map index = JmsConnectionFactoryHelper.buildIndex(List.of(new JmsProvider("amq", "a", "b"),
                new JmsProvider("tibco", "c", "d"), new JmsProvider("udp", "e", "f")));
        assertEquals(List.of("amq", "udp"), List.copyOf(JmsConnectionFactoryHelper.filter(index, null).keySet()));
        assertEquals(List.of("tibco", "udp"), List.copyOf(JmsConnectionFactoryHelper.filter(index, List.of("amq")).keySet()));
        assertNotNull(JmsConnectionFactoryHelper.filter(index, List.of()).get("tibco"));
    }
}
