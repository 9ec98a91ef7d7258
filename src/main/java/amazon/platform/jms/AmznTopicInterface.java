/*
 * Marks a destination that is both a protocol destination and a JMS Topic.
 */
package amazon.platform.jms;

import javax.jms.Topic;

public interface AmznTopicInterface extends AmznDestinationInterface, Topic {
}
