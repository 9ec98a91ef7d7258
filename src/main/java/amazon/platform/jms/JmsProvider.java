/*
 * Holds one JMS provider's tag with its initial context factory class name and connection factory
 * name, all fixed at construction; JmsConnectionFactoryHelper indexes and excludes providers by
 * this tag.
 */
package amazon.platform.jms;

class JmsProvider {
    private final String tag;
    private final String initialContextFactoryClazz;
    private final String connectionFactory;

    public JmsProvider(String tag, String initialContextFactoryClazz, String topicConnectionFactory) {
        this.tag = tag;
        this.initialContextFactoryClazz = initialContextFactoryClazz;
        // The topicConnectionFactory argument is what getConnectionFactory returns.
        this.connectionFactory = topicConnectionFactory;
    }

    public String getTag() {
        return tag;
    }

    public String getInitialContextFactory() {
        return initialContextFactoryClazz;
    }

    public String getConnectionFactory() {
        return connectionFactory;
    }

    public String toString() {
        return "Tag: " + tag + ", InitialContextFactoryClass: " + initialContextFactoryClazz + ", ConnectionFactory: " + connectionFactory;
    }


}
