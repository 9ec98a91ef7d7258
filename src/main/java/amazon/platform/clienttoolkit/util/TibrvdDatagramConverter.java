package amazon.platform.clienttoolkit.util;

import amazon.platform.jms.ObjectTransform;
import amazon.platform.jms.SerializedDatagram;

import java.util.Map;

import javax.jms.JMSException;

/**
 * Utility class providing access to the *Datagram conversion utilities.
 */
public class TibrvdDatagramConverter extends BufferDatagramConverter {
 
    //=============================================================
    // Deserialization
    //=============================================================
 
    /**
     * Deserialize an datagram from a byte[]
     * NOTE: This will map an arbitrarily large number of collection
     * levels. Use page or queue limits (if enabled) or the apps-
     * aware transport interceptors to ensure you don't blow heap
     * on the DE.
     *
     * @param buf datagram in byte encoding
     * @return Map representation of the datagram
     * @throws DecodingException in the event that the byte encoding is malformed
     */
    @Override
    public Map deserialize(byte[] buf) throws DatagramConverter.DecodingException {
        // Integer.MAX_VALUE as the depth means nesting is never cut off, so every collection level
        // is mapped into the result.
        return deserialize(buf, Integer.MAX_VALUE);
    }
 
    /**
     * Deserialize an datagram from a byte[]
     *
     * @param buf datagram in byte encoding
     * @param depth limits how many collection levels will be inspected.
     *        The lowest members of the collection hierarchy (if existant)
     *        will be represented as a byte[].
     * @return Map representation of the datagram
     * @throws DecodingException in the event that the byte encoding is malformed
     */
    @Override
    public Map deserialize(byte[] buf, int depth) throws DatagramConverter.DecodingException {
        // The whole array is decoded. A null buf throws NullPointerException here, before any
        // decoding starts.
        return deserialize(buf, 0, buf.length, depth);
    }

    @Override
    public Map deserialize(byte[] buf, int depth, String encoding) throws DatagramConverter.DecodingException {
        // The whole array is decoded using the given encoding. A null buf throws
        // NullPointerException here.
        return deserialize(buf, 0, buf.length, depth, encoding);
    }
 
 
    /**
     * Deserialize an datagram from a byte[]
     * NOTE: This will map an arbitrarily large number of collection
     * levels. Use page or queue limits (if enabled) or the apps-
     * aware transport interceptors to ensure you don't blow heap
     * on the DE.
     *
     * @param buf datagram in byte encoding
     * @param offset offset into byte array
     * @param length length of datagram
     * @return Map representation of the datagram
     * @throws DecodingException in the event that the byte encoding is malformed
     */
    public static Map deserialize(byte[] buf, int offset, int length) throws DatagramConverter.DecodingException {
        return deserialize(buf, offset, length, Integer.MAX_VALUE);
    }
 
    /**
     * Deserialize an datagram from a byte[]
     *
     * @param buf datagram in byte encoding
     * @param offset offset into byte array
     * @param length length of datagram
     * @param depth limits how many collection levels will be inspected.
     *        The lowest members of the collection hierarchy (if existant)
     *        will be represented as a byte[].
     * @return Map representation of the datagram
     * @throws DecodingException in the event that the byte encoding is malformed
     */
    public static Map deserialize(byte[] buf, int offset, int length, int depth)
            throws DatagramConverter.DecodingException {
        // A null encoding is passed on unchanged, so ObjectTransform decides which encoding
        // applies.
        return deserialize(buf, offset, length, depth, (String) null);
    }
 
    public static Map deserialize(byte[] buf, int offset, int length, int depth, String encoding)
            throws DatagramConverter.DecodingException {
        try {
            // A new ObjectTransform is built for every call, so no transform state is shared
            // between calls or threads.
            ObjectTransform objectTransform = new ObjectTransform(encoding);
            return objectTransform.convertByteArrayToMap(
                    buf, offset, length, depth);
        } catch (JMSException ex) {
            // JMSException is wrapped so callers only ever see DecodingException. The original
            // failure stays reachable through getCause().
            DatagramConverter.DecodingException decExc = new DatagramConverter.DecodingException();
            decExc.initCause(ex);
            throw decExc;
 
        }
    }
 
    //=============================================================
    // Serialization
    //=============================================================
 
    /**
     * Serializes the given datagram into byte[] format.
     *
     * @param message the datagram to serialize
     * @return byte[] representating the datagram recursively mapped
     * @throws EncodingException if one of the elements can't be encoded
     */
    @Override
    public byte[] serialize(Map message) throws DatagramConverter.EncodingException {
        // A null encoding lets ObjectTransform choose the encoding, the same as on the decoding
        // side.
        return serialize(message, null);
    }

    @Override
    public byte[] serialize(Map message, String encoding) throws DatagramConverter.EncodingException {
        try {
            ObjectTransform objectTransform = new ObjectTransform(encoding);
            return objectTransform.convertMapToByteArray(message);
        } catch (JMSException ex) {
            // JMSException is wrapped as EncodingException, with the original kept as its cause.
            DatagramConverter.EncodingException encExc = new DatagramConverter.EncodingException();
            encExc.initCause(ex);
            throw encExc;
        }
    }
 
    /**
     * Creates a wrapper for an already serialized byte[] datagram
     *
     * @param bytes the serialized datagram
     * @return an opaque @SerializedDatagram object which can be passed on to
     * passed to other datagram methods requiring a serialized datagram.
     */
    @Override
    public Object createSerialized(final byte[] bytes) {
        // The wrapper keeps the caller's array itself. Changes made to that array after this call
        // show up in getBytes().
        return new SerializedDatagram() {
            @Override
            public byte[] getBytes() {
                return bytes;
            }
 
            @Override
            public String toString() {
                // Only the length is reported, so logging a wrapper never prints its payload.
                return "SerializedDatagram(size=" + getBytes().length + ")";
            }
        };
    }
 
    /**
     *
     * @param element element to test for pre-serialized data
     * @return true if the element contains pre-serialized data,
     * false otherwise
     */
    @Override
    public boolean isSerialized(Object element) {
        // Only SerializedDatagram instances count as serialized. A bare byte[] returns false.
        return element instanceof SerializedDatagram;
    }
 
    /**
     * Extract the serialized bytes stored within a wrapper
     * generated by createSerialized(byte[]).
     *
     * @param serialized the serialized data which is stored within a @SerializedDatagram
     *        object.
     * @return the byte[] from within a prior createSerialized call.
     */
    @Override
    public byte[] getSerializedBytes(Object serialized) {
        // Precondition: check with isSerialized first. Any other type throws ClassCastException,
        // and null throws NullPointerException.
        return ((SerializedDatagram) serialized).getBytes();
    }
}
