/*
 * Models a topic destination that resolves to one or more provider topics, reporting "topic" as
 * its type for the inherited lookup. createAmznTopic picks the route by name: names beginning
 * "PTP." are fetched from the tibco JNDI context and flagged point-to-point, and all others go
 * through the configured-destination superclass. getProtocolTopicImpls copies the superclass's
 * destination array into AmznTopicInterface form, which durable subscription then uses.
 */
package amazon.platform.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.NamingException;

public class AmznTopic extends AmznConfiguredDestination implements Topic {
  public static final String PTP = "PTP.";

  /**
   * Example: "PTP.orders" is looked up as "/jms/tibco/topic/PTP.orders". A NamingException is
   * rethrown as a JMSException carrying its text.
   */
  static AmznTopic createAmznTopic(String topicName) throws JMSException {
    if(isPointToPointTopic(topicName)) {
      try {
        return getPointToPointAmznTopic(topicName);     
      } catch (NamingException ne) {
        throw new JMSException(ne.toString());
      }
    }
    else {
      return new AmznTopic(topicName);
    }
  }
  
  private AmznTopic(String topicName) throws JMSException{
        super(topicName);
        logger.info("Created AmznTopic " + topicName);
  }
  
  public AmznTopic(AmznTopicInterface topicImpl) throws JMSException{
      super(topicImpl);
  }

  private AmznTopic(AmznTopicInterface tibcoTopic, boolean isPointToPoint) 
  {
      super(tibcoTopic, isPointToPoint);
  }

  public static boolean isPointToPointTopic(String name) {
    return name.startsWith(PTP);
  }
  
  private static AmznTopic getPointToPointAmznTopic(String name) 
	throws NamingException
  {
    // The context is closed in finally, so a failed lookup does not leave it open. A null lookup
    // result becomes a NamingException.
    Context ctx = JmsInitialContextFactory.newInitialContext(
      null, "amazon.platform.jms.tibco.JmsJndiContext");
    AmznTopicInterface tibcoTopic;
    try {
      tibcoTopic = (AmznTopicInterface)ctx.lookup("/jms/tibco/topic/" + name);
    } finally {
      ctx.close();
    }
    if(tibcoTopic == null) {
      throw new NamingException("Failed to create PointToPoint AmznTopic");
    }
    return new AmznTopic(tibcoTopic, true);
  }

  @Override
	public String getTopicName() throws JMSException { return getSubjectKey(); }
	
  @Override
  AmznDestinationInterface createUdpDestination(String destnKey) throws JMSException {
	  return lookupDestination(destnKey, destType(), "udp");
  }
  
  @Override
  String destType() {
	  return "topic";
  }
  public AmznTopicInterface[] getProtocolTopicImpls() {
  	Destination[] destImpls = getProtocolDestinationImpls();
  	return convertToAmznTopicImpls(destImpls);
  }
  

    AmznTopicInterface[] getDepProtocolTopicImpls() {
        Destination[] destImpls = getDepProtocolDestinationImpls();
        return convertToAmznTopicImpls(destImpls);
    }
    
    private AmznTopicInterface[] convertToAmznTopicImpls(Destination[] destImpls) {
      AmznTopicInterface[] amznTopicImpls = new AmznTopicInterface[destImpls.length];
      // arraycopy checks each element's type at runtime, so a destination that is not an
      // AmznTopicInterface raises ArrayStoreException.
      System.arraycopy(destImpls, 0, amznTopicImpls, 0, destImpls.length);        
      return amznTopicImpls;
    }
}
