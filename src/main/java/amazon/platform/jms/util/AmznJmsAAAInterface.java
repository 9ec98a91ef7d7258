package amazon.platform.jms.util;

import javax.jms.JMSException;

/** A simple AAA interface for use by the JMS client. */
public interface AmznJmsAAAInterface
{

  /** Encodes a message before it is sent. */
  AAAMessage encodeMessage(String clientName, String messageEncodingScheme, AAAMessage message) throws JMSException;

  /** Encodes a notification message before it is sent. */
  AAAMessage encodeNotification(String clientName, AAAMessage message) throws JMSException;

  /** Decodes a received message. */
  AAADecodeOutput decodeMessage(AAAMessage message) throws JMSException;

  /** Decodes a received notification. */
  AAADecodeOutput decodeNotification(AAAMessage message) throws JMSException;

  /** Returns the default service context for decoded output when none is known. */
  Object getDefaultUnknownServiceContext();

}
