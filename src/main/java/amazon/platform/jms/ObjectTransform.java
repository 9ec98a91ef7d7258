/*
 * Converts between Java maps, lists and scalar values and Tibco Rendezvous messages and their byte
 * form. On the way out, packMap walks the map entries and wireObjectFor turns each value into
 * something a TibrvMsg can hold: nested maps recurse into packMap, collections go to
 * ListTransform.packList, and SerializedDatagram bytes are parsed back into messages. On the way
 * in, bytes are parsed into a TibrvMsgPrime and tibrvMsgToObject walks its fields, calling
 * objectOfField with depth reduced by one and switching to ListTransform.unpackList when a list
 * length marker is found. Instances differ only in the per-message string encoding; the static
 * helpers use DEFAULT_INSTANCE or one cached instance per encoding in OBJECT_TRANSFORMS.
 */
package amazon.platform.jms;

import amazon.platform.config.AppConfig;
import amazon.platform.jms.codec.BinaryMsgDecoder;
import amazon.platform.jms.codec.BinaryMsgEncoder;

import com.tibco.tibrv.TibrvDate;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class that transforms both ways between the Java object & Tibrv binary format.
 */

public class ObjectTransform {
	
	/** Configuration key to set Tibco RV datagram encoding. */
	public static final String TIBRV_DATAGRAM_ENCODING =
		"java.TibrvDatagramEncoding";
	
	/**
	 * Null leaves each message on the library's default encoding, because setEncoding returns
	 * early on null.
	 */
	String encoding_ = null;
	
	public static final ObjectTransform DEFAULT_INSTANCE = new ObjectTransform();
	
	/**
	 * Guarded by synchronizing on the map itself in getObjectTransformByEncoding; a null encoding
	 * is a valid HashMap key and gets its own instance.
	 */
	public static final Map OBJECT_TRANSFORMS = new HashMap();
	
	
	/** data type ID for binary data */
	public static final short TIBRVMSG_BINARY = 129;
	
	/**
	 * TibrvMsg subclass that sets a per-message string encoding by writing the library's private
	 * encoding field through reflection.
	 */
	static class TibrvMsgPrime extends TibrvMsg {
		
		private static final String ENCODING_FIELD_NAME = "_encoding";
		private static final Field encodingField_;
		static {
			try {
				// If the field is not present, the RuntimeException aborts class initialization,
				// so every later use of TibrvMsgPrime fails.
				encodingField_ = TibrvMsg.class.getDeclaredField(
						ENCODING_FIELD_NAME);
				encodingField_.setAccessible(true);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(
						"Field \"" + ENCODING_FIELD_NAME + " \" does not exist.", e);
			}
			// Registers the encoder and decoder for the custom type 129 that getTypeForWireObject
			// assigns to ByteBuffer values; this runs before the first TibrvMsgPrime constructor,
			// so packMap and convertByteArrayToMap have the handlers in place.
			TibrvMsg.setHandlers(TIBRVMSG_BINARY, new BinaryMsgEncoder(),
					new BinaryMsgDecoder());
		}
		
		TibrvMsgPrime(String encoding) throws JMSException {
			setEncoding(this, encoding);
		}
		
		TibrvMsgPrime(byte[] bytes, int offset, int length, String encoding)
			throws TibrvException, JMSException {
			
			// Parses length bytes starting at offset; the encoding is applied only after parsing.
			super(bytes, offset, length);
			setEncoding(this, encoding);
		}
		
		static void setEncoding(TibrvMsg msg, String encoding)
			throws JMSException {
			
			if (null == encoding) {
				return;
			}
			try {
				encodingField_.set(msg, encoding);
			} catch (IllegalAccessException e) {
				JMSException e2 = new JMSException(
						"Cannot access field: " + msg);
				e2.initCause(e);
				throw e2;
			}
		}
	}

	
	private static Logger logger = LogManager.getLogger(ObjectTransform.class);

	static {
		if (AppConfig.isInitialized()) {
			String encoding = AppConfig.findString(TIBRV_DATAGRAM_ENCODING);
			if (encoding != null) {
				try {
					TibrvMsg.setStringEncoding(encoding);
				} catch (UnsupportedEncodingException e) {
					logger.error("Invalid value of \"" + TIBRV_DATAGRAM_ENCODING
							+ "\" configuration", e);
				}
			}
		}
	}
	
	/**
	 * Changes the library-wide encoding, unlike encoding_, which is applied per message.
	 */
	public static void setStringEncoding(String enc)
		throws UnsupportedEncodingException {
		TibrvMsg.setStringEncoding(enc);
	}
	


	/**
	 * @return a byte array on success
	 * @throws JMSException
	 */
	public static byte[] mapToByteArray(Map map) throws JMSException {
		return DEFAULT_INSTANCE.convertMapToByteArray(map);
	}

	public static byte[] mapToByteArray(Map map, String encoding)
		throws JMSException {
		return getObjectTransformByEncoding(encoding).convertMapToByteArray(map);
	}
	
	public static Map byteArrayToMap(byte[] bytes) throws JMSException {
		return DEFAULT_INSTANCE.convertByteArrayToMap(bytes);
	}
	
	public static Map byteArrayToMap(byte[] bytes, String encoding)
		throws JMSException {
		return getObjectTransformByEncoding(encoding).convertByteArrayToMap(bytes);
	}
	
	
	/**
	 * Check and insert happen under one lock, so concurrent callers with the same encoding share
	 * one instance; entries are never removed, so the cache grows with each distinct encoding
	 * string.
	 */
	private static ObjectTransform getObjectTransformByEncoding(String encoding) {
		ObjectTransform objectTransform;
		synchronized (OBJECT_TRANSFORMS) {
			objectTransform = (ObjectTransform) OBJECT_TRANSFORMS.get(encoding);
			if (objectTransform == null) {
				objectTransform = new ObjectTransform(encoding);
				OBJECT_TRANSFORMS.put(encoding, objectTransform);
			}
		}
		return objectTransform;
	}
	
	public static Map byteArrayToMap(byte[] bytes, int offset, int length) throws JMSException {
		return DEFAULT_INSTANCE.convertByteArrayToMap(bytes, offset, length);
	}
	
	/**
	 * Convenience method limiting the decoding depth; deeper messages
	 * are returned as SerializedDatagram.
	 */
	public static Map byteArrayToMap(byte[] bytes, int offset, int length, int depth)
		throws JMSException {
		return DEFAULT_INSTANCE.convertByteArrayToMap(bytes, offset, length, depth);
	}

	/**
	 * Convenience method limiting the decoding depth; deeper messages
	 * are returned as SerializedDatagram.
	 */
	public static Map byteArrayToMap(byte[] bytes, int depth) throws JMSException {
		return DEFAULT_INSTANCE.convertByteArrayToMap(bytes, depth);
	}
	
	
	public ObjectTransform() {
	}
	
	public ObjectTransform(String encoding) {
		encoding_ = encoding;
	}
	
	/**
	 * @return a byte array on success
	 * @throws JMSException
	 */
	public byte[] convertMapToByteArray(Map map) throws JMSException {
		try {
			TibrvMsg msg = packMap(map);
			return msg.getAsBytes();
		} catch (TibrvException e) {
			JMSException e2 = new JMSException("Map->byte[] conversion failed: ");
			e2.initCause(e);
			throw e2;
		}
	}
	
	public Map convertByteArrayToMap(byte[] bytes) throws JMSException {
		return convertByteArrayToMap(bytes, 0, bytes.length);
	}

	public Map convertByteArrayToMap(byte[] bytes, int offset, int length) throws JMSException {
		// Integer.MAX_VALUE as depth means nesting is decoded fully in practice.
		return convertByteArrayToMap(bytes, offset, length, Integer.MAX_VALUE);
	}
	
	public Map convertByteArrayToMap(byte[] bytes, int offset, int length, int depth)
		throws JMSException {
		try {
			TibrvMsgPrime msg =	new TibrvMsgPrime(bytes, offset, length, encoding_);
			return tibrvMsgToMap(msg, depth);
		} catch (TibrvException e) {
			JMSException e2 = new JMSException("Map->byte[] conversion failed: ");
			e2.initCause(e);
			throw e2;
		}
	}
	
	public Map convertByteArrayToMap(byte[] bytes, int depth) throws JMSException {
		return convertByteArrayToMap(bytes, 0, bytes.length, depth);
	}
	
	public HashMap tibrvMsgToMap(TibrvMsg msg) throws JMSException {
		return tibrvMsgToMap(msg, Integer.MAX_VALUE);
	}
		
	/**
	 *	depth:
	 *       1 - get root object only, the rest will be serialized RV datagrams
	 *       Integer.MAX_VALUE - get the whole thing
	 */
	HashMap tibrvMsgToMap(TibrvMsg msg, int depth) throws JMSException {
		// With depth 1 the root fields are read with depth 0, so any nested message comes back as
		// a SerializedDatagram.
		if (depth < 1) {
			throw new ObjectTransformException(
					"depth cannot be less then 1: " + depth);
		}
		
		// The result is a List when the root message is itself a packed list, and that case is
		// rejected below.
		Object result = tibrvMsgToObject(msg, depth);
		if (!(result instanceof HashMap)) {
			throw new JMSException("tibrvMsgToMap -> object is not a Map");
		}
		return (HashMap) result;
	}

	
	Object tibrvMsgToObject(final TibrvMsg msg, int depth) throws JMSException {
		
		// Bytes are produced again on every getBytes call; TibrvException is wrapped in
		// RuntimeException because the interface method declares no checked exceptions.
		if (depth == 0) {
			return new SerializedDatagram() {
				public byte[] getBytes() {
					try {
						return msg.getAsBytes();
					} catch (TibrvException e) {
						throw new RuntimeException("Failure getting message bytes", e);
					}
				}
				public String toString() {
					return "SerializedDatagram(size=" + getBytes().length + ")";
				}
			};
		}
		
		try {
			int numFields = msg.getNumFields();
			HashMap retMap = new HashMap(numFields);
			for (int i = 0; i < numFields; i++) {
				// A list marker at any index converts the whole message into a List, discarding
				// the map entries already collected.
				TibrvMsgField field = msg.getFieldByIndex(i);

				// Check whether it is a packed-list
				if (field.name.equals(ListTransform.VECTOR_LENGTH)) {
					// Return list directly w/o putting it into the hash map
					return ListTransform.unpackList(this, msg, depth);
				}

				// Look for the vector pack marked differently for Datagen encoded messages
				if (field.name.equals(ListTransform.lengthKey) && field.id == ListTransform.lengthId) {
					// Return list directly w/o putting it into the hash map
					return ListTransform.unpackList(this, msg, depth);
				}


				// If a name repeats, the later field replaces the earlier value in the map.
				retMap.put(field.name, objectOfField(field, (depth - 1)));
			}
			return retMap;
			
		} catch (TibrvException e) {
			logger.error("Caught in tibrvMsgToObject", e);
			JMSException error = new JMSException("Failed converting TibrvMsg to Object: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
		
	}
	
	public TibrvMsg mapToTibrvMsg(Map map) throws JMSException {
		return packMap(map);
	}
	
	TibrvMsg packMap(Map map) throws ObjectTransformException {
		TibrvMsgPrime retMsg = null;
		
		Set entrySet = map.entrySet();
		Iterator iter = entrySet.iterator();
		Object key = null;
		Map.Entry entry = null;
		try {
			retMsg = new TibrvMsgPrime(encoding_);
			while (iter.hasNext()) {
				entry =  (Map.Entry) iter.next();
				key = entry.getKey();
				// Field names must be strings, so null and non-String keys are rejected before
				// anything is added.
				if (null == key) {
					throw new ObjectTransformException(" of outbound datagram contains an unsupported NULL key.");
				} else if (!(key instanceof String)) {
					throw new ObjectTransformException(" of outbound datagram contains an unsupported key type:"
						+ key.getClass().getName());
				}
				
				Object wireObject = wireObjectFor(entry.getValue());
				// Type 0 lets the library pick the field type from the Java class; ByteBuffer
				// values get the custom binary type instead.
				retMsg.add((String) key, wireObject, getTypeForWireObject(wireObject));
			}
		} catch (TibrvException ex) {
			// key is still null here if the message constructor failed before the first entry.
			throw new ObjectTransformException("Failed to create map for incoming TibrvMsg while processing key: " + key, ex);
		} catch(ObjectTransformException ote) {
			// More specific problem has occured - add key name if we have it
			if (key != null) {
				// The key is pushed onto the exception's message stack; for example, key "price"
				// with a null value gives "Field price of outbound datagram contains an
				// unsupported NULL value.".
				ote.prependFieldName(key.toString());
			}
			throw ote;
		} catch (JMSException ex) {
			throw new ObjectTransformException("Failed to create map for incoming TibrvMsg: ", ex);
		}

		return retMsg;
	}
	
	
	static short getTypeForWireObject(Object wireObject) {
		short type;
		if (wireObject instanceof ByteBuffer) {
			type = TIBRVMSG_BINARY;
		} else {
			type = 0;
		}
		
		return type;
	}

	Object wireObjectFor(Object o) throws ObjectTransformException {
		Object retObject = null;
		try {
			if (null == o) {
				throw new ObjectTransformException(" of outbound datagram contains an unsupported NULL value.");
			} else if (o instanceof Map) {
				// Nested maps become sub-messages through the same entry checks.
				retObject = packMap((Map) o);
			} else if (o instanceof Collection) {
				retObject = ListTransform.packList(this, (Collection) o);
			} else if ((o instanceof String) ||
					   (o instanceof Integer) ||
					   (o instanceof Date) ||
					   (o instanceof Long) ||
					   (o instanceof Short) ||
					   (o instanceof Boolean) ||
					   (o instanceof Double) ||
					   (o instanceof byte[]) ||
					   (o instanceof ByteBuffer)
					) {
				// Supported scalar and byte types are handed to the library as they are, without
				// conversion.
				retObject = o;
			} else if (o instanceof SerializedDatagram) {
				byte[] payload = ((SerializedDatagram) o).getBytes();
				// The stored bytes are parsed back into a message so they nest as a sub-message,
				// not as opaque data.
				retObject = new TibrvMsg(payload);
			} else {
				throw new ObjectTransformException(" of outbound datagram contains an unsupported "
						+ o.getClass().getName() + " type for conversion to wire format.");
			}
		} catch (TibrvException e) {
			throw new ObjectTransformException(
					" of outbound datagram contains SerializedDatagram with invalid content", e);
		} catch (NullPointerException npe) {
			// Any NullPointerException raised during conversion is reported as the same null-value
			// error, with the original attached.
			throw new ObjectTransformException(" of outbound datagram contains an unsupported NULL value.", npe);
		}
		
		return retObject;
	}
		
	Object objectOfField(TibrvMsgField field, int depth) throws JMSException {

		Object retObject;
		
		short fieldType = field.type;
		switch (fieldType) {

		default:
			throw new JMSException("Unexpected type in inbound TibrvMsg: " 
				+ TibrvMsg.getTypeName(fieldType)
				+ " for key "
				+ field.name);

		// The nested message receives this instance's encoding before decoding; depth was already
		// reduced by the caller, so the depth 0 check in tibrvMsgToObject decides whether it is
		// decoded.
		case TibrvMsg.MSG:
			TibrvMsg data = (TibrvMsg) field.data;
			TibrvMsgPrime.setEncoding(data, encoding_);
			retObject = tibrvMsgToObject(data, depth);
			break;
			
		case TibrvMsg.DATETIME:
			TibrvDate d = (TibrvDate) field.data;
			// Converted through milliseconds since the epoch.
			retObject = new Date(d.getTime());
			break;
			
		case TibrvMsg.BOOL:
		case TibrvMsg.I16:
		case TibrvMsg.U16:
		case TibrvMsg.I32:
		case TibrvMsg.U32:
		case TibrvMsg.I64:
		case TibrvMsg.F64:
		case TibrvMsg.STRING:
		// Binary fields come back as whatever the registered BinaryMsgDecoder produced.
		case TIBRVMSG_BINARY:
		
			// these are all straight copies
			retObject = field.data;
			break;
			
		case TibrvMsg.U64: {
			Long value = (Long) field.data;
			// U64 values above Long.MAX_VALUE wrap to negative numbers, for example 2^63 arrives
			// as Long.MIN_VALUE; this is only logged and the value is returned unchanged.
			if (value < 0) {
				logger.warn("Unsigned U64 value is out of range for java.lang.Long");
			}
			retObject = field.data;
			break; }
			
		// Opaque data is returned as the raw value the library decoded.
		case TibrvMsg.OPAQUE:
			retObject = field.data;
			break;
		
		}

		return retObject;		
	}
	
	public static void main(String[] args) {
		try {
			Map foo = new HashMap();
			foo.put ("bar", "hello");
			foo.put ("foo", new Double(12.4));

			byte[] bytes = ObjectTransform.mapToByteArray(foo);
			// Copies the bytes with one leading and one trailing spare byte, so the second decode
			// uses offset 1 and the true length.
			byte[] bytes2 = new byte[bytes.length+2];
			System.arraycopy(bytes, 0, bytes2, 1, bytes.length);

			Map bar = ObjectTransform.byteArrayToMap(bytes);
			Map baz = ObjectTransform.byteArrayToMap(bytes2, 1, bytes.length);
			// Each line prints whether a value survived the round trip, for the plain array and
			// for the offset slice.
			System.out.println("hello".equals(bar.get("bar")));	
			System.out.println("hello".equals(baz.get("bar")));	
			Double d = new Double(12.4);
			System.out.println(d.equals(bar.get("foo")));	
			System.out.println(d.equals(baz.get("foo")));	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
}
