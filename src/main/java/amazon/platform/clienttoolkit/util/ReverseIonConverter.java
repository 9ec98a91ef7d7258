/*
 * Adapts a separate datagram converter held in a field to this converter interface. Serialization
 * and the five-argument deserialize delegate to it and turn any exception into an
 * EncodingException or DecodingException with an empty message. The other deserialize overloads
 * narrow down to that static method with the whole array, unlimited depth and a null encoding.
 */
package amazon.platform.clienttoolkit.util;

import amazon.platform.jms.SerializedDatagram;

import java.util.Map;

public class ReverseIonConverter extends BufferDatagramConverter
{
  private final ReverseIonDatagramConverter converter = new ReverseIonDatagramConverter();

  @Override
  public byte[]serialize(Map message, String encoding)
      throws EncodingException
  {
    try {
      return converter.serialize(message, encoding);
    } catch (Exception e) {
      throw new EncodingException("", e);
    }
  }

  /**
   * Static, so it calls the wrapped class's static method and not the instance field.
   */
  public static Map deserialize(byte[] buf, int offset, int length,
                                int depth, String encoding)
      throws DecodingException
  {
    try {
      return ReverseIonDatagramConverter.deserialize(buf, offset, length, depth, encoding);
    } catch (Exception e) {
      throw new DecodingException("", e);
    }
  }

  @Override
  public Object createSerialized(byte[] bytes)
  {
    // Building a serialized object from raw bytes is not supported.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isSerialized(Object element) {
    return (element instanceof SerializedDatagram);
  }

  @Override
  public byte[] getSerializedBytes(Object serialized) {
    return ((SerializedDatagram)serialized).getBytes();
  }

  @Override
  public Map deserialize(byte[] buf)
      throws DecodingException {
    // Integer.MAX_VALUE as depth places no limit on nesting.
    return deserialize(buf, Integer.MAX_VALUE);
  }

  @Override
  public Map deserialize (byte[] buf, int depth)
      throws DecodingException {
    return deserialize(buf, 0, buf.length, depth);
  }

  @Override
  public Map deserialize (byte[] buf, int depth, String encoding)
      throws DecodingException {
    return deserialize(buf, 0, buf.length, depth, encoding);
  }

  public static Map deserialize(byte[] buf, int offset, int length)
      throws DecodingException {
    return deserialize(buf, offset, length, Integer.MAX_VALUE);
  }

  public static Map deserialize(byte[] buf, int offset, int length, int depth)
      throws DecodingException {
    return deserialize(buf, offset, length, depth, null);
  }

  @Override
  public byte[] serialize(Map message)
      throws EncodingException {
    return serialize(message, null);
  }
}
