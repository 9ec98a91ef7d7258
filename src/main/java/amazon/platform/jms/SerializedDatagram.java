package amazon.platform.jms;

/**
 * Interface used for tunneling a TibrvMsg object across the JMS API
 * as its serialized bytes.
 */
public interface SerializedDatagram {
	/**
	 * This is where we get the binary content of the datagram
	 */
	abstract public byte[] getBytes();
}
